/*
 * Tests the quick-input screen started from the home view iinp. Text typed into qkinp is saved as
 * a note in whichever notebook row is tapped, and blank text is refused with a toast. openFromHome
 * builds QuickInpActivity from the intent the freshly launched home activity recorded, so both
 * tests start with the six seeded notes.
 */
package com.ixdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.NB;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QuickInpTest extends AppTest {

    static QuickInpActivity openFromHome() throws Exception {
        IxdavioActivity a = launch();
        a.findViewById(R.id.iinp).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(QuickInpActivity.class.getName(), intent.getComponent().getClassName());
        QuickInpActivity q = Robolectric.buildActivity(QuickInpActivity.class, intent).setup().get();
        settle(100);
        return q;
    }

    @Test
    public void aQuickNoteIsSavedInTheTappedNotebookAndShowsFirst() throws Exception {
        QuickInpActivity q = openFromHome();
        ((EditText) q.findViewById(R.id.qkinp)).setText("买牛奶");
        RecyclerView nbs = (RecyclerView) q.findViewById(R.id.qknbs);
        // The test relies on getAllNBs listing notebooks in the same order as the qknbs rows, so
        // index 1 is the row tapped next.
        NB target = new NB().getAllNBs(q).get(1);
        // A single tap on a notebook row both picks the notebook and saves the note, and that
        // finishes the screen.
        item(nbs, 1).performClick();

        assertTrue(q.isFinishing());
        assertEquals("买牛奶", home().mData.get(1).content);
        // With no title typed, the note is stored under 无标题 at index 1, below the header.
        assertEquals("无标题", home().mData.get(1).title);
        Cursor c = DataPrivateDB.newInstance(q).query("select nbid,type,loc from AT where ATid=?",
                new String[]{home().mData.get(1).iid});
        c.moveToFirst();
        assertEquals(target.iid, c.getString(0));
        // A quick note is stored with type 1 and loc 某地.
        assertEquals(1, c.getInt(1));
        assertEquals("某地", c.getString(2));
        c.close();
        // Saving sends broadcasts carrying both the widgettx and widgetall actions.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.ixdavio.widgettx".equals(i.getAction())));
        assertTrue(sent.stream().anyMatch(i -> "com.ixdavio.widgetall".equals(i.getAction())));
    }

    @Test
    public void blankTextStoresNothing() throws Exception {
        QuickInpActivity q = openFromHome();
        ((EditText) q.findViewById(R.id.qkinp)).setText("   ");
        item((RecyclerView) q.findViewById(R.id.qknbs), 0).performClick();
        // Text of spaces only counts as blank: the screen stays open, the toast shows, and AT
        // keeps its 6 seeded rows.
        assertFalse(q.isFinishing());
        assertEquals("先写点什么", ShadowToast.getTextOfLatestToast());
        assertEquals("6", one("select count(*) from AT"));
    }
}
