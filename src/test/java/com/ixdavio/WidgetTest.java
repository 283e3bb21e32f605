/*
 * Renders the app's three home-screen widgets in Robolectric's widget host and checks that they
 * follow the app. They start with the seeded texts and show a note saved through the quick-input
 * screen that the negative-one widget's button opens. The small widget's clock applies a time zone
 * sent by broadcast, and the negative-one widget drops that notebook's notes once its switch in
 * NBActivity is turned off. HostShadow, registered through @Config, makes provider-wide widget
 * updates reach the rendered widgets.
 */
package com.ixdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = WidgetTest.HostShadow.class)
public class WidgetTest extends AppTest {

    /**
     * The widget host's part: Robolectric 4.18.1 drops updateAppWidget(ComponentName, views), so
     * it is handed on to the ids bound to that provider.
     */
    @Implements(AppWidgetManager.class)
    public static class HostShadow extends ShadowAppWidgetManager {
        @RealObject
        AppWidgetManager real;

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns the ids that createWidget bound to this provider, so a
            // provider-wide update redraws each of those widgets.
            real.updateAppWidget(real.getAppWidgetIds(provider), views);
        }
    }

    static String text(ShadowAppWidgetManager widgets, int id, int view) {
        // Throws NullPointerException if the widget's layout has no such view, so a missing id
        // fails the test instead of comparing text.
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }

    @Test
    public void theWidgetsShowTheLatestNotesAndFollowTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        IxdavioActivity a = launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int negative = widgets.createWidget(NegativeOneWidget.class, R.layout.negative_one_widget);
        int oneLine = widgets.createWidget(OneLineWidget.class, R.layout.one_line_widget);
        int small = widgets.createWidget(SmallWidget.class, R.layout.small_widget);

        // Asserted right after createWidget, so each provider must fill its views as soon as it is
        // bound.
        assertEquals(app.getString(R.string.intro2), text(widgets, negative, R.id.no1c));
        assertEquals("提醒", text(widgets, negative, R.id.no4t));
        assertEquals(app.getString(R.string.txtxtx), text(widgets, negative, R.id.no4c));
        assertEquals(app.getString(R.string.intro6), text(widgets, negative, R.id.no6c));
        assertEquals(app.getString(R.string.txtxtx), text(widgets, oneLine, R.id.todo1));
        assertEquals(app.getString(R.string.txtxtx), text(widgets, small, R.id.todo));

        // the widget's button opens quick input; a note saved into the reminder notebook shows
        widgets.getViewFor(negative).findViewById(R.id.nobutton).performClick();
        Intent quick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        QuickInpActivity q = GroupTest.start(QuickInpActivity.class, quick);
        ((EditText) q.findViewById(R.id.qkinp)).setText("明早八点开会");
        RecyclerView nbs = (RecyclerView) q.findViewById(R.id.qknbs);
        // Only the first two rows of the notebook list are checked; the reminder notebook has to
        // be among them, or the click that saves the note never happens.
        for (int i = 0; i < 2; i++) {
            View row = item(nbs, i);
            if ("提醒笔记本".equals(((TextView) row.findViewById(R.id.qknbname)).getText().toString())) row.performClick();
        }
        settle(100);
        assertEquals("明早八点开会", text(widgets, oneLine, R.id.todo1));
        assertEquals("明早八点开会", text(widgets, small, R.id.todo));
        assertEquals("明早八点开会", text(widgets, negative, R.id.no1c));

        // the small widget's clock takes a time zone from the broadcast
        app.sendBroadcast(new Intent("com.ixdavio.widgettx").putExtra("gmt", "Asia/Tokyo"));
        settle(100);
        // The gmt extra carries a time-zone id, which the clock view must report back unchanged.
        assertEquals("Asia/Tokyo", ((TextClock) widgets.getViewFor(small).findViewById(R.id.textClock7)).getTimeZone());

        // hiding the reminder notebook from home takes its notes off the negative-one widget
        SXActivity sx = NotebookTest.openOverlay(a);
        NotebookTest.overlayRow(sx, "提醒笔记本").performLongClick();
        NBActivity n = GroupTest.start(NBActivity.class, shadowOf(sx).getNextStartedActivity());
        ((Switch) n.findViewById(R.id.switchNBshowinneg)).setChecked(false);
        settle(100);
        // With the notebook hidden, the first slot falls back to the same intro text as a fresh
        // install, and none of the five title slots may show either of the two titles checked
        // here.
        assertEquals(app.getString(R.string.intro2), text(widgets, negative, R.id.no1c));
        for (int id : new int[]{R.id.no1t, R.id.no2t, R.id.no3t, R.id.no4t, R.id.no5t}) {
            assertNotEquals("无标题", text(widgets, negative, id));
            assertNotEquals("提醒", text(widgets, negative, id));
        }
    }
}
