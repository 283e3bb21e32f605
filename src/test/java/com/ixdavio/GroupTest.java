/*
 * Robolectric tests of groups and notebooks. They cover the groups page, adding groups and
 * notebooks, deleting a group only when it is empty, notebook settings, and deleting a notebook
 * together with its notes and pictures. Helpers read row names straight from the static adapters
 * of the groups page and of GroupActivity. They start each next activity from the intent its
 * parent queued and let 100 ms of timers run. Confirmation goes through a real DialogActivity
 * whose result code is handed back to the asking activity.
 */
package com.ixdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.GP;
import com.ixdavio.models.HomeCardData;
import com.ixdavio.models.NB;
import com.ixdavio.utils.FileOp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GroupTest extends AppTest {

    /**
     * Returns the database singleton for the app, which AppTest clears before each test.
     */
    static DataPrivateDB db() {
        return DataPrivateDB.newInstance(app());
    }

    /**
     * Row names in adapter order, including the 空 rows that fill sections with no group.
     */
    static List<String> groupRows() {
        List<String> names = new ArrayList<>();
        for (GP gp : IxdavioActivity.KitchenFragment.expViewAdapter.mData) names.add(gp.GN);
        return names;
    }

    /** Launches the app and swipes to the groups page. */
    static IxdavioActivity groupsPage() throws Exception {
        // ViewPager page 1 is the groups page. Its adapter fills in later, so the helper waits for
        // rows.
        IxdavioActivity a = launch();
        ((ViewPager) a.findViewById(R.id.container)).setCurrentItem(1);
        waitFor(() -> IxdavioActivity.KitchenFragment.expViewAdapter.mData.size() > 0);
        return a;
    }

    /**
     * Checks that the intent targets the expected class, builds the activity through setup and
     * lets its timers and animations run.
     */
    static <T extends Activity> T start(Class<T> c, Intent intent) throws Exception {
        assertEquals(c.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(c, intent).setup().get();
        settle(100);
        return activity;
    }

    /** Taps the group with that name on the groups page and opens its GroupActivity. */
    static GroupActivity openGroup(IxdavioActivity a, String name) throws Exception {
        // item() scrolls the row into view before it is tapped.
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.kitchen_content);
        item(rv, groupRows().indexOf(name)).performClick();
        return start(GroupActivity.class, shadowOf(a).getNextStartedActivity());
    }

    static List<String> notebookRows() {
        List<String> names = new ArrayList<>();
        for (NB nb : GroupActivity.groupNBListAdapter.mData) names.add(nb.nbn);
        return names;
    }

    /** Confirms the DialogActivity that an activity started and hands its result back. */
    static void confirm(Activity from) throws Exception {
        // Builds the dialog from the intent the activity started for a result and taps confirm
        // (dlqr). It then returns the dialog's result code to the activity for that same request.
        Intent ask = shadowOf(from).getNextStartedActivityForResult().intent;
        DialogActivity dialog = start(DialogActivity.class, ask);
        dialog.findViewById(R.id.dlqr).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(from).receiveResult(ask, shadowOf(dialog).getResultCode(), null);
    }

    @Test
    public void theGroupsPageListsTheStoredGroupsAndItsFabAddsOne() throws Exception {
        IxdavioActivity a = groupsPage();
        List<String> rows = groupRows();
        // The seeded groups in order, with 空 marking a section that has no group.
        assertEquals("[私人组, 默认组, 合作组, 空, 公开组, 空]", rows.toString());
        // Tapping the FAB starts AddGPActivity and hides the button. Adding a group shows it
        // again, as the next test checks.
        IxdavioActivity.fab.performClick();
        assertEquals(AddGPActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.INVISIBLE, IxdavioActivity.fab.getVisibility());
    }

    @Test
    public void aNewGroupIsAddedToTheListAndABlankNameGetsTheDefault() throws Exception {
        groupsPage();
        AddGPActivity add = Robolectric.buildActivity(AddGPActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.newgp)).setText(" 旅行 ");
        add.findViewById(R.id.button).performClick();
        assertTrue(add.isFinishing());
        assertEquals(View.VISIBLE, IxdavioActivity.fab.getVisibility());
        // A new group appears at row 1 of the list and is also stored in table G.
        assertEquals("旅行", groupRows().get(1));
        assertTrue(one("select Gid from G where GN=?", "旅行") != null);

        add = Robolectric.buildActivity(AddGPActivity.class).setup().get();
        add.findViewById(R.id.button).performClick();
        assertEquals("新建组", groupRows().get(1));
        assertTrue(one("select Gid from G where GN=?", "新建组") != null);
    }

    @Test
    public void aGroupShowsItsNotebooksAndItsFabCreatesOne() throws Exception {
        IxdavioActivity a = groupsPage();
        GroupActivity g = openGroup(a, "默认组");
        assertEquals(2, notebookRows().size());
        assertTrue(notebookRows().contains("提醒笔记本"));
        assertTrue(((TextView) g.findViewById(R.id.cdt)).getText().toString().startsWith("创建时间：20"));

        g.findViewById(R.id.fab).performClick();
        AddNBActivity add = start(AddNBActivity.class, shadowOf(g).getNextStartedActivity());
        // oldColor is filled in asynchronously and 0 means not yet. The header card shows that
        // color, and it is stored in Nbackground as a decimal string.
        waitFor(() -> add.oldColor != 0);
        assertEquals(add.oldColor, ((CardView) add.findViewById(R.id.cardheader)).getCardBackgroundColor().getDefaultColor());
        ((EditText) add.findViewById(R.id.newnb)).setText("读书");
        add.findViewById(R.id.button).performClick();
        // A newly added notebook appears first in the group's list, linked to the group's Gid.
        assertEquals("读书", notebookRows().get(0));
        assertEquals(View.VISIBLE, g.findViewById(R.id.fab).getVisibility());
        String gid = one("select Gid from G where GN=?", "默认组");
        assertEquals(gid, one("select gid from NB where NBN=?", "读书"));
        assertEquals("" + add.oldColor, one("select Nbackground from NB where NBN=?", "读书"));

        // An AddNBActivity started with a plain intent and no name entered stores 新建笔记本.
        AddNBActivity blank = start(AddNBActivity.class, new Intent(g, AddNBActivity.class));
        blank.findViewById(R.id.button).performClick();
        assertEquals("新建笔记本", notebookRows().get(0));
    }

    @Test
    public void anEmptyGroupIsDeletedOnConfirm() throws Exception {
        // two empty groups are the only ones
        db().excute("delete from G", new String[]{});
        db().addG("空组", null, false);
        db().addG("旧组", null, false);
        IxdavioActivity a = groupsPage();
        // The row view is taken before deletion so it can be tapped while it leaves the list.
        View leaving = item((RecyclerView) a.findViewById(R.id.kitchen_content), groupRows().indexOf("空组"));
        GroupActivity g = openGroup(a, "空组");
        // The long press returns true for an empty group and asks for confirmation through
        // DialogActivity.
        assertTrue(g.findViewById(R.id.del_group).performLongClick());
        confirm(g);
        assertTrue(g.isFinishing());
        assertNull(one("select Gid from G where GN=?", "空组"));
        assertEquals("[私人组, 旧组, 合作组, 空, 公开组, 空]", groupRows().toString());
        // a tap on its row while it leaves the list opens nothing
        shadowOf(a).clearNextStartedActivities();
        leaving.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // the last group of the section leaves 空 in its place
        g = openGroup(a, "旧组");
        assertTrue(g.findViewById(R.id.del_group).performLongClick());
        confirm(g);
        assertEquals("[私人组, 空, 合作组, 空, 公开组, 空]", groupRows().toString());
    }

    @Test
    public void aGroupWithNotebooksIsNotDeleted() throws Exception {
        GroupActivity g = openGroup(groupsPage(), "默认组");
        // For a group with notebooks, the long press returns false and no DialogActivity is
        // started.
        assertFalse(g.findViewById(R.id.del_group).performLongClick());
        for (Intent i; (i = shadowOf(g).getNextStartedActivity()) != null; ) {
            assertNotEquals(DialogActivity.class.getName(), i.getComponent().getClassName());
        }
    }

    /** Opens NBActivity for a notebook of 默认组 from its GroupActivity. */
    static NBActivity openNotebook(GroupActivity g, String name) throws Exception {
        RecyclerView rv = (RecyclerView) g.findViewById(R.id.gplist);
        item(rv, notebookRows().indexOf(name)).performClick();
        return start(NBActivity.class, shadowOf(g).getNextStartedActivity());
    }

    @Test
    public void notebookSettingsRenameRecolourAndStoreTheSwitchesInNinfo() throws Exception {
        GroupActivity g = openGroup(groupsPage(), "默认组");
        NBActivity n = openNotebook(g, "提醒笔记本");
        String nbid = one("select NBid from NB where NBN=?", "提醒笔记本");
        // The reminder notebook holds one seeded note.
        assertEquals("含笔记数目  1", ((TextView) n.findViewById(R.id.ttat)).getText().toString());

        ((EditText) n.findViewById(R.id.newnbn)).setText("待办");
        n.findViewById(R.id.button2).performClick();
        assertEquals("待办", one("select NBN from NB where NBid=?", nbid));
        assertTrue(notebookRows().contains("待办"));

        String oldBg = one("select Nbackground from NB where NBid=?", nbid);
        n.findViewById(R.id.supercolor).performClick();
        // Recolouring writes Nbackground asynchronously, so the test waits for the stored value to
        // change.
        waitFor(() -> !oldBg.equals(one("select Nbackground from NB where NBid=?", nbid)));

        Switch neg = (Switch) n.findViewById(R.id.switchNBshowinneg);
        Switch tx = (Switch) n.findViewById(R.id.switchNBshowintx);
        assertTrue(neg.isChecked());
        assertTrue(tx.isChecked());
        // With the 'show in neg' switch off and tx on, Ninfo is "11". Turning both off gives "1",
        // and neg on with tx off gives "0". Turning neg off also removes the notebook's 提醒 card
        // from the home list.
        neg.setChecked(false);
        assertEquals("11", one("select Ninfo from NB where NBid=?", nbid));
        for (HomeCardData d : home().mData) assertNotEquals("提醒", d.title);
        tx.setChecked(false);
        assertEquals("1", one("select Ninfo from NB where NBid=?", nbid));
        neg.setChecked(true);
        assertEquals("0", one("select Ninfo from NB where NBid=?", nbid));
        // With neg back on, the home list holds 7 entries again.
        assertEquals(7, home().mData.size());
    }

    @Test
    public void deletingANotebookDeletesItsNotesAndPictures() throws Exception {
        GroupActivity g = openGroup(groupsPage(), "默认组");
        // The row view is taken before deletion so a tap during its removal can be checked.
        View leaving = item((RecyclerView) g.findViewById(R.id.gplist), notebookRows().indexOf("默认笔记本"));
        NBActivity n = openNotebook(g, "默认笔记本");
        String nbid = one("select NBid from NB where NBN=?", "默认笔记本");
        assertTrue(n.findViewById(R.id.del_nb).performLongClick());
        confirm(n);
        // a tap on its row while it leaves the list opens nothing
        shadowOf(g).clearNextStartedActivities();
        leaving.performClick();
        assertNull(shadowOf(g).getNextStartedActivity());
        assertTrue(n.isFinishing());
        // The notebook row and all its notes are gone from the database. The home list drops to 2
        // entries, and the files for sample pictures 0 to 3 are deleted.
        assertNull(one("select NBid from NB where NBid=?", nbid));
        assertNull(one("select ATid from AT where nbid=?", nbid));
        assertEquals("[提醒笔记本]", notebookRows().toString());
        assertEquals(2, home().mData.size());
        String pics = new FileOp(n).getPicPath();
        for (int i = 0; i < 4; i++) assertFalse(new File(pics + "/" + i + "_1000").exists());
    }
}
