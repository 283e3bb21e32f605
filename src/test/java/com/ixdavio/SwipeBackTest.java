/*
 * Checks the swipe-back gesture on WebDavActivity by feeding a synthetic touch sequence straight
 * into its SwipeBackLayout. With the gesture disabled nothing moves, a short drag returns the
 * content to left 0, and a long drag leaves the content shifted by the full layout width with the
 * activity finishing.
 */
package com.ixdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixdavio.SwipeBack.SwipeBackLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SwipeBackTest extends AppTest {

    /** A finger put down at the left edge and moved right to x, then lifted. */
    static void dragFromLeftEdge(SwipeBackLayout layout, int x) throws Exception {
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 3, 200, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten evenly spaced moves over 300 ms from x=3 to x. Multiplying before dividing keeps
            // the integer steps even: for x=60, step 1 gives 3+57/10=8 and step 10 gives 60.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 30, MotionEvent.ACTION_MOVE, 3 + (x - 3) * step / 10, 200, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, 200, 0));
        settle(300);
    }

    @Test
    public void aDragFromTheLeftEdgeClosesTheScreenUnlessTurnedOff() throws Exception {
        WebDavActivity open = Robolectric.buildActivity(WebDavActivity.class).setup().get();
        open.setSwipeBackEnable(false);
        dragFromLeftEdge(open.getSwipeBackLayout(), 250);
        assertFalse(open.isFinishing());
        assertEquals(0, open.getSwipeBackLayout().getChildAt(0).getLeft());

        WebDavActivity closing = Robolectric.buildActivity(WebDavActivity.class).setup().get();
        // The same content view is checked after both drags, so the second drag starts from
        // wherever the first one left it.
        View content = closing.getSwipeBackLayout().getChildAt(0);
        // a short, slow drag slides back
        dragFromLeftEdge(closing.getSwipeBackLayout(), 60);
        assertFalse(closing.isFinishing());
        assertEquals(0, content.getLeft());
        dragFromLeftEdge(closing.getSwipeBackLayout(), 250);
        assertTrue(closing.isFinishing());
        assertEquals(closing.getSwipeBackLayout().getWidth(), content.getLeft());
    }
}
