/*
 * Covers the notebook overlay opened from the home header card and the per-notebook note screen,
 * InsNBActivity. It lists notebooks with their group, opens a notebook's settings, pages and opens
 * notes, writes a note from the fab, and deletes chosen notes. openOverlay, overlayRow and
 * openNotes chain together: each builds the next activity from the intent the one before it
 * recorded. notes() reads the static InsNBActivity.homeRclAdapter, and deletions there are also
 * checked against the home adapter. A last test checks the timestamp format of DT.ts2dt.
 */
package com.ixdavio;

import static com.ixdavio.GroupTest.confirm;
import static com.ixdavio.GroupTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavio.adapters.HomeRclAdapter;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.utils.DT;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NotebookTest extends AppTest {

    /** Taps the button on the home list's menu card and opens the notebook overlay. */
    static SXActivity openOverlay(IxdavioActivity a) throws Exception {
        // The sxbtn button sits in the card at position 0, the home list's header card.
        item(HomeTest.list(), 0).findViewById(R.id.sxbtn).performClick();
        return start(SXActivity.class, shadowOf(a).getNextStartedActivity());
    }

    /**
     * Finds a notebook row by its shown name and fails the test when no row matches.
     */
    static android.view.View overlayRow(SXActivity sx, String name) throws Exception {
        RecyclerView rv = (RecyclerView) sx.findViewById(R.id.sxrcl);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            android.view.View row = item(rv, i);
            if (name.equals(((TextView) row.findViewById(R.id.nblisttext)).getText().toString())) return row;
        }
        throw new AssertionError("no notebook " + name);
    }

    static InsNBActivity openNotes(String name) throws Exception {
        SXActivity sx = openOverlay(launch());
        overlayRow(sx, name).performClick();
        InsNBActivity ins = start(InsNBActivity.class, shadowOf(sx).getNextStartedActivity());
        // Waits until the adapter holds more than its first entry, which is a header of type -2,
        // so at least one note has loaded.
        waitFor(() -> InsNBActivity.homeRclAdapter.mData.size() > 1);
        return ins;
    }

    static HomeRclAdapter notes() {
        return InsNBActivity.homeRclAdapter;
    }

    @Test
    public void theOverlayListsEveryNotebookWithItsGroup() throws Exception {
        SXActivity sx = openOverlay(launch());
        RecyclerView rv = (RecyclerView) sx.findViewById(R.id.sxrcl);
        // Only the two seeded notebooks exist, and both belong to 默认组.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("默认组", ((TextView) overlayRow(sx, "提醒笔记本").findViewById(R.id.nbbelong)).getText().toString());
        assertEquals("默认组", ((TextView) overlayRow(sx, "默认笔记本").findViewById(R.id.nbbelong)).getText().toString());
    }

    @Test
    public void aLongPressInTheOverlayOpensTheNotebooksSettings() throws Exception {
        SXActivity sx = openOverlay(launch());
        overlayRow(sx, "默认笔记本").performLongClick();
        NBActivity n = start(NBActivity.class, shadowOf(sx).getNextStartedActivity());
        // 默认笔记本 holds 5 of the 6 seeded notes.
        assertEquals("含笔记数目  5", ((TextView) n.findViewById(R.id.ttat)).getText().toString());
        // Deleting needs a long press followed by confirmation in the dialog.
        n.findViewById(R.id.del_nb).performLongClick();
        confirm(n);
        assertNull(one("select NBid from NB where NBN=?", "默认笔记本"));
        // Deleting the notebook takes its 5 notes off home, leaving the header and the one note
        // kept elsewhere.
        assertEquals(2, home().mData.size());
    }

    @Test
    public void aNotebooksNotesAreListedPagedAndOpened() throws Exception {
        DataPrivateDB db = DataPrivateDB.newInstance(RuntimeEnvironment.getApplication());
        String nbid = one("select NBid from NB where NBN=?", "默认笔记本");
        for (int i = 0; i < 20; i++) {
            db.addAT("n" + i, "[{\"cont\":\"note " + i + "\",\"format\":0}]", "2026/12/17", "10:00 , 周四", "某地", 1, nbid, null, false);
        }
        InsNBActivity ins = openNotes("默认笔记本");
        // The first page has 16 entries, the header plus 15 notes, while the count line shows all
        // 25 notes: 5 seeded plus 20 added.
        assertEquals(16, notes().mData.size());
        assertEquals(-2, notes().mData.get(0).type);
        assertEquals("含笔记数目  25", ((TextView) ins.findViewById(R.id.ttat)).getText().toString());
        RecyclerView rv = (RecyclerView) ins.findViewById(R.id.innbmm);
        rv.scrollToPosition(15);
        // After paging there are 26 entries: the header plus all 25 notes.
        waitFor(() -> notes().mData.size() == 26);
        List<String> titles = titles(notes());
        assertTrue(!titles.contains("提醒"));

        item(rv, 1).performClick();
        Intent detail = shadowOf(ins).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the iid of the tapped note.
        assertEquals(notes().mData.get(1).iid, detail.getStringExtra("iid"));
    }

    @Test
    public void itsFabWritesANoteLockedToTheNotebook() throws Exception {
        InsNBActivity ins = openNotes("提醒笔记本");
        ins.findViewById(R.id.fab).performClick();
        EditActivity e = start(EditActivity.class, shadowOf(ins).getNextStartedActivityForResult().intent);
        Button bNB = (Button) e.findViewById(R.id.bNB);
        // The notebook button already shows the notebook this screen was opened for.
        assertEquals("提醒笔记本", bNB.getText().toString());
        e.edits.get(0).setText("交房租");
        e.findViewById(R.id.bsave).performClick();
        // The new note shows first, at index 1 below the header, and its stored nbid matches
        // 提醒笔记本.
        assertEquals("交房租", notes().mData.get(1).content);
        assertEquals(one("select NBid from NB where NBN=?", "提醒笔记本"),
                one("select nbid from AT where ATid=?", notes().mData.get(1).iid));
    }

    @Test
    public void chosenNotesOfTheNotebookAreDeleted() throws Exception {
        InsNBActivity ins = openNotes("默认笔记本");
        RecyclerView rv = (RecyclerView) ins.findViewById(R.id.innbmm);
        String first = notes().mData.get(1).iid;
        item(rv, 1).performLongClick();
        settle(300);
        ins.findViewById(R.id.home_all_del).performClick();
        // Deleting one of 6 entries, the header plus 5 notes, leaves 5. The count drops from 5 to
        // 4, and the home list drops from 7 entries to 6.
        assertEquals(5, notes().mData.size());
        assertNull(one("select ATid from AT where ATid=?", first));
        assertEquals("含笔记数目  4", ((TextView) ins.findViewById(R.id.ttat)).getText().toString());
        assertEquals(6, home().mData.size());
    }

    @Test
    public void timesShowOnTheTwentyFourHourClock() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the DECEMBER constant. Hour 14 checks the 24-hour
        // clock, and minute 5 and second 9 check zero padding.
        c.set(2026, Calendar.DECEMBER, 17, 14, 5, 9);
        assertEquals("2026.12.17  14:05:09", DT.ts2dt(c.getTimeInMillis()));
    }
}
