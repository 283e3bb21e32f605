/*
 * Drives the home screen of IxdavioActivity under Robolectric, starting from the notes seeded on
 * first launch. It checks the seeded cards and pictures, the avatar flow and its blurred header,
 * paging, search, opening and sharing a card's detail, the card popup menu, and choosing cards to
 * delete. Tests read the home list through the static HomeFragment.mRecyclerView and the adapter
 * from home(), so each assertion on mData sees whatever the activity last loaded. openDetail
 * stores the intent it starts in detailIntent, so a later result can be handed back to the home
 * activity for that same request.
 */
package com.ixdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixdavio.adapters.HomeRclAdapter;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.ExBitmap;
import com.ixdavio.models.HomeCardData;
import com.ixdavio.utils.FileOp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTest {

    /**
     * Read on each call from the static HomeFragment field rather than cached in the test.
     */
    static RecyclerView list() {
        return IxdavioActivity.HomeFragment.mRecyclerView;
    }

    /**
     * Linear search by card content that returns the first match. It fails the test with an
     * AssertionError instead of returning -1, so callers can pass the result straight to item().
     */
    static int positionOf(String content) {
        for (int i = 0; i < home().mData.size(); i++) {
            if (content.equals(home().mData.get(i).content)) return i;
        }
        throw new AssertionError("no card " + content);
    }

    @Test
    public void firstLaunchShowsTheSeededNotesNewestFirstWithTheirPictures() throws Exception {
        IxdavioActivity a = launch();
        // Seven entries: index 0 is a header card with no title, followed by six seeded notes. The
        // note titled 提醒 is at index 4, and its content is checked below.
        assertEquals(Arrays.asList(null, "示例", "示例", "示例", "提醒", "示例", "示例"), titles(home()));
        assertEquals(app().getString(R.string.intro2), home().mData.get(1).content);
        assertEquals(app().getString(R.string.txtxtx), home().mData.get(4).content);
        // Sorting by name fixes the row order, so the two seeded notebook names can be checked by
        // position.
        Cursor c = DataPrivateDB.newInstance(app()).query("select NBN from NB order by NBN", null);
        c.moveToFirst();
        assertEquals("提醒笔记本", c.getString(0));
        c.moveToNext();
        assertEquals("默认笔记本", c.getString(0));
        c.close();

        String pics = new FileOp(app()).getPicPath();
        // Each of the four seeded pictures, numbered 0 to 3, is expected on disk as two files, one
        // with the suffix _1000 and one with _10.
        for (int i = 0; i < 4; i++) {
            assertTrue(new File(pics + "/" + i + "_1000").exists());
            assertTrue(new File(pics + "/" + i + "_10").exists());
        }
        // The intro3 card is the one with a picture, so its holder is cast to ImgHolder; any other
        // holder type would throw ClassCastException.
        int picCard = positionOf(app().getString(R.string.intro3));
        HomeRclAdapter.ImgHolder holder = (HomeRclAdapter.ImgHolder)
                list().getChildViewHolder(item(list(), picCard));
        assertNotNull(holder.img.getDrawable());
        // the header falls back to the bundled pictures
        assertNotNull(ExBitmap.bitmaptxhdbg);
        assertNotNull(((ImageView) a.findViewById(R.id.hd)).getDrawable());
        assertNotNull(((ImageView) a.findViewById(R.id.img)).getDrawable());
    }

    @Test
    public void anAvatarPickedOnTheProfileGetsABlurredHeaderSavedAsTx() throws Exception {
        // the gallery answers with a two-tone avatar: the blur must mix its colours
        Bitmap avatar = Bitmap.createBitmap(140, 140, Bitmap.Config.ARGB_8888);
        avatar.eraseColor(Color.BLACK);
        // Columns 70 to 139 become white. Pixel (100, 10) of the unblurred avatar is therefore
        // white, while a blur across the seam mixes black and white.
        for (int x = 70; x < 140; x++) for (int y = 0; y < 140; y++) avatar.setPixel(x, y, Color.WHITE);

        IxdavioActivity a = launch();
        a.findViewById(R.id.tximg).performClick();
        MeActivity me = GroupTest.start(MeActivity.class, shadowOf(a).getNextStartedActivity());
        // An empty tx file is created first, so the later assertFalse(tx.exists()) shows that
        // picking an avatar removes the old header.
        File tx = new File(app().getFilesDir(), "tx");
        new FileOutputStream(tx).close();
        // a pick that the gallery can't give as a file changes nothing
        me.findViewById(R.id.metx).performClick();
        EditTest.Gallery.answer(me, null);
        assertFalse(new File(app().getFilesDir(), "txhd").exists());
        me.findViewById(R.id.metx).performClick();
        EditTest.Gallery.answer(me, avatar);
        Bitmap shown = ((BitmapDrawable) ((ImageView) me.findViewById(R.id.metx)).getDrawable()).getBitmap();
        assertEquals(Color.WHITE, shown.getPixel(100, 10));
        // txhd keeps the avatar at its full 140-pixel width, while tx has been deleted.
        assertEquals(140, BitmapFactory.decodeFile(new File(app().getFilesDir(), "txhd").getPath()).getWidth());
        assertFalse(tx.exists());

        // A fresh launch has to rebuild tx. waitFor is given a condition that holds once tx is
        // non-empty and ExBitmap.bitmaphdbg is set.
        a = launch();
        waitFor(() -> tx.exists() && tx.length() > 0 && ExBitmap.bitmaphdbg != null);
        Bitmap blurred = BitmapFactory.decodeStream(new FileInputStream(tx));
        // The header is stored 20 pixels wide from a 140-pixel avatar, so pixel (10, 10) lies on
        // the black and white seam: column 70 scaled by 20/140 is 10.
        assertEquals(20, blurred.getWidth());
        int middle = Color.red(blurred.getPixel(10, 10));
        // Bounds of 10 and 245 leave a margin at both ends, so only a nearly pure black or white
        // pixel fails.
        assertTrue("not blurred: " + middle, middle > 10 && middle < 245);
        // The home header's img shows the avatar unblurred, white at (100, 10).
        assertEquals(Color.WHITE, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.img)).getDrawable()).getBitmap().getPixel(100, 10));
    }

    @Test
    public void theSharedDatabaseReopensAfterCloseAndDeletesByEachTablesId() throws Exception {
        DataPrivateDB db = DataPrivateDB.newInstance(app());
        String reminder = one("select ATid from AT where title=?", "提醒");
        db.close();
        // The delete runs after close(), so it passes only if the shared instance can still reach
        // its database. A count of 1 means exactly one AT row matched the id.
        assertEquals(1, db.delete("AT", new String[]{reminder}));
        assertNull(one("select ATid from AT where ATid=?", reminder));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextNotes() throws Exception {
        DataPrivateDB db = DataPrivateDB.newInstance(app());
        String nbid = one("select NBid from NB where NBN=?", "默认笔记本");
        for (int i = 0; i < 20; i++) {
            // Twenty new notes plus the six seeded ones give 26 notes. Each note's content is a
            // JSON array of blocks with cont and format keys.
            db.addAT("n" + i, "[{\"cont\":\"note " + i + "\",\"format\":0}]", "2026/12/17", "10:00 , 周四", "某地", 1, nbid, null, false);
        }
        // the reminder notebook is kept off the home list, on every page
        db.excute("update NB set Ninfo='11' where NBN=?", new String[]{"提醒笔记本"});
        launch();
        // The first page holds 16 entries: the header card plus 15 notes.
        assertEquals(16, home().mData.size());
        // Scrolling to position 15, the last loaded entry, is expected to load the next page.
        list().scrollToPosition(15);
        waitFor(() -> home().mData.size() > 16);
        // 26 entries are the header plus 25 notes, which is the 26 stored notes minus the one in
        // the hidden notebook. A seeded 示例 note ends the list at index 25.
        assertEquals(26, home().mData.size());
        assertFalse(titles(home()).contains("提醒"));
        assertEquals("示例", home().mData.get(25).title);
    }

    @Test
    public void searchFiltersTheCardsAndClosingRestoresThem() throws Exception {
        IxdavioActivity a = launch();
        // fab is a static field of IxdavioActivity. Search is treated as open once fakefab becomes
        // visible.
        IxdavioActivity.fab.performClick();
        waitFor(() -> a.findViewById(R.id.fakefab).getVisibility() == View.VISIBLE);
        // Setting the text filters the list without any submit. The list then has two entries,
        // with the matching intro1 note at index 1.
        a.editText.setText("快速");
        assertEquals(2, home().mData.size());
        assertEquals(app().getString(R.string.intro1), home().mData.get(1).content);
        a.findViewById(R.id.closeSrch).performClick();
        // The pause gives the close time to finish before the test checks that all 7 entries
        // return and the two fabs swap back.
        settle(400);
        assertEquals(7, home().mData.size());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.fakefab).getVisibility());
        assertEquals(View.VISIBLE, IxdavioActivity.fab.getVisibility());
    }

    /**
     * Intent of the last detail screen opened by openDetail. It is kept so receiveResult can
     * answer that exact request.
     */
    static Intent detailIntent;

    /** Taps a card and starts the DetailActivity it asks for. */
    static DetailActivity openDetail(IxdavioActivity a, int position) throws Exception {
        item(list(), position).performClick();
        // The card starts DetailActivity for a result, so the intent comes from
        // getNextStartedActivityForResult. The activity is then built and set up by hand, because
        // Robolectric only records the start.
        Intent intent = detailIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    @Test
    public void tappingACardShowsTheNoteAndBackRestoresTheList() throws Exception {
        IxdavioActivity a = launch();
        int p = positionOf(app().getString(R.string.intro3));
        DetailActivity d = openDetail(a, p);
        assertEquals("示例", ((TextView) d.findViewById(R.id.title)).getText().toString());
        // The date and the place below are the seeded values of the intro3 note.
        assertEquals("2017/6/02", ((TextView) d.findViewById(R.id.date)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.sig)).getText().toString().contains("成都 武侯▪天顺路"));
        assertTrue(((TextView) d.findViewById(R.id.cont)).getText().toString().startsWith(app().getString(R.string.intro3)));
        // the second block of the note is added below the first
        ViewGroup blocks = (ViewGroup) ((ViewGroup) d.findViewById(R.id.cd)).getChildAt(0);
        // The intro4 block is the second-to-last child of the first child of cd, so one more view
        // follows it.
        assertEquals(app().getString(R.string.intro4), ((TextView) blocks.getChildAt(blocks.getChildCount() - 2)).getText().toString());
        assertNotNull(((ImageView) d.findViewById(R.id.img)).getDrawable());
        // The notebook name is waited for rather than asserted at once.
        waitFor(() -> "默认笔记本".equals(((TextView) d.findViewById(R.id.atnbn)).getText().toString()));
        assertEquals(View.VISIBLE, d.findViewById(R.id.ctrls).getVisibility());

        d.onBackPressed();
        assertTrue(d.isFinishing());
        // Hands RESULT_CANCELED with no data back for the request in detailIntent. The list must
        // then return to full alpha and open a card on the next tap.
        shadowOf(a).receiveResult(detailIntent, Activity.RESULT_CANCELED, null);
        settle(200);
        assertEquals(1f, list().getAlpha(), 0.01);
        item(list(), p).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /** Waits for the detail screen to share its card, and returns the share intent. */
    static Intent sharedBy(DetailActivity d) throws Exception {
        // The detail screen finishes once it has shared, so waiting for isFinishing means the
        // chooser has already been started.
        waitFor(() -> d.isFinishing());
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The ACTION_SEND intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The path of the EXTRA_STREAM Uri is opened as a file on disk.
        File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(png);
        in.read(head);
        in.close();
        // The first four bytes must be the PNG signature: 0x89 followed by the ASCII letters P, N
        // and G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        return send;
    }

    @Test
    public void theDetailShareButtonSharesTheCardAsAPicture() throws Exception {
        IxdavioActivity a = launch();
        // Position 1 is the first note below the header card.
        DetailActivity d = openDetail(a, 1);
        waitFor(() -> d.findViewById(R.id.ctrls).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.dbshare).performClick();
        sharedBy(d);
    }

    /** Opens a card's menu and taps the item with the given title. */
    static void cardMenu(int position, String itemTitle) throws Exception {
        View cdm = item(list(), position).findViewById(R.id.cdm);
        ((View) cdm.getParent()).performClick();
        // Robolectric's shadow application keeps the most recent popup window, which holds the
        // card's menu.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findList(popup.getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (itemTitle.equals(menu.getAdapter().getItem(i).toString())) {
                // The id passed equals the position. The null view still reaches the list's item
                // click listener.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemTitle);
    }

    /**
     * Depth-first search of the view tree. It returns the first ListView found, or null when there
     * is none.
     */
    static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void aCardMenuSharesTheCardThroughTheDetailScreen() throws Exception {
        IxdavioActivity a = launch();
        cardMenu(1, "分享");
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Sharing from the menu reuses DetailActivity, whose intent carries the iid of the card at
        // position 1, here "-127".
        assertEquals("-127", intent.getStringExtra("iid"));
        sharedBy(Robolectric.buildActivity(DetailActivity.class, intent).setup().get());
    }

    @Test
    public void aCardMenuPostsAReminderWithTheCardsTitleAndText() throws Exception {
        launch();
        // Position 4 holds the seeded note titled 提醒 with the txtxtx text, and the notification
        // carries both.
        cardMenu(4, "提醒");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first posted notification is read, so the test relies on no earlier
        // notification existing.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("提醒", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app().getString(R.string.txtxtx), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void chosenNotesAreDeletedWithTheirPictures() throws Exception {
        IxdavioActivity a = launch();
        int pic = positionOf(app().getString(R.string.intro3));
        HomeCardData picNote = home().mData.get(pic);
        HomeCardData textNote = home().mData.get(1);
        // The long press starts choosing with this card chosen. The next tap then chooses a second
        // card instead of opening it.
        item(list(), pic).performLongClick();
        settle(300);
        item(list(), 1).performClick();
        settle(300);
        // The delete bar counts the chosen cards, here 2.
        assertEquals("全部删除（2）", ((TextView) a.findViewById(R.id.homealldeltxt)).getText().toString());
        a.findViewById(R.id.home_all_del).performClick();

        assertFalse(home().mData.contains(picNote));
        assertFalse(home().mData.contains(textNote));
        // 7 entries minus the 2 deleted leave 5.
        assertEquals(5, home().mData.size());
        assertNull(one("select ATid from AT where ATid=?", picNote.iid));
        assertNull(one("select ATid from AT where ATid=?", textNote.iid));
        String pics = new FileOp(app()).getPicPath();
        // All files of pictures 0 and 1 must be gone, including 0_cropped, while 2_1000 must
        // remain.
        for (String name : new String[]{"0_1000", "0_10", "0_cropped", "1_1000", "1_10"}) {
            assertFalse(name, new File(pics + "/" + name).exists());
        }
        assertTrue(new File(pics + "/2_1000").exists());
        assertEquals(View.GONE, a.findViewById(R.id.home_all_del).getVisibility());
    }

    @Test
    public void aSecondTapUnchoosesAndBackCancelsTheChoice() throws Exception {
        IxdavioActivity a = launch();
        item(list(), 1).performLongClick();
        settle(300);
        item(list(), 2).performClick();
        settle(300);
        // A second tap on the same card unchooses it. Only the long-pressed card stays chosen, and
        // chosen reads 0 for the card that was unchosen.
        item(list(), 2).performClick();
        settle(300);
        assertEquals("全部删除（1）", ((TextView) a.findViewById(R.id.homealldeltxt)).getText().toString());
        assertEquals(0, home().mData.get(2).chosen);

        // While choosing, back cancels the choice instead of finishing the activity.
        a.onBackPressed();
        settle(300);
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.findViewById(R.id.home_all_del).getVisibility());
        assertEquals(0, home().mData.get(1).chosen);
        // An alpha back at 1 shows that the card's chosen look was undone.
        assertEquals(1f, item(list(), 1).findViewById(R.id.cd).getAlpha(), 0.01);
        assertEquals(7, home().mData.size());
        // a tap opens notes again
        item(list(), 1).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
