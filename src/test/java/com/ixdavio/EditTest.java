/*
 * Robolectric tests of the note editor. They cover a new note with a picture and a chosen
 * notebook, deleting cards, the untitled default, the location text, the no-notebook case, and
 * editing a stored note. The nested Gallery provider answers the editor's gallery pick with a real
 * image file, or with none. Helpers open the editor through the home screen's long press and read
 * a note's stored row by id. Assertions check both the database and the home list from
 * AppTest.home().
 */
package com.ixdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.amap.api.location.AMapLocation;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.NB;
import com.ixdavio.utils.FileOp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EditTest extends AppTest {

    /** The phone's gallery: answers a picked Uri's DATA column with a real image file. */
    public static class Gallery extends ContentProvider {
        /**
         * The file the next query reports. When it is null the DATA column is null, so the editor
         * gets no file.
         */
        static String path;

        /**
         * Answers the gallery pick that the activity started with that picture, as RESULT_OK. With
         * no picture, the gallery has no file to give for the Uri.
         */
        static void answer(Activity a, Bitmap picture) throws Exception {
            // Cleared first, so a picture from an earlier answer in the same test is never reused.
            path = null;
            if (picture != null) {
                File file = new File(a.getCacheDir(), "picked.png");
                FileOutputStream out = new FileOutputStream(file);
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                path = file.getPath();
            }
            Robolectric.buildContentProvider(Gallery.class).create("gallery");
            // Takes the pick the activity started for a result, checks that it is ACTION_PICK and
            // delivers RESULT_OK for that same request.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns one row with only the DATA column, whatever projection is asked for.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A long press on the home input starts EditActivity for a result. The editor is built from
     * that exact intent.
     */
    static EditActivity newNoteFromHome(IxdavioActivity a) throws Exception {
        a.findViewById(R.id.iinp).performLongClick();
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    /**
     * The column order gives indexes 0 to 5 for title, content, type, loc, nbid and ldt. The
     * cursor is left on its first row and the caller closes it.
     */
    static Cursor row(String atid) {
        Cursor c = DataPrivateDB.newInstance(RuntimeEnvironment.getApplication())
                .query("select title,content,type,loc,nbid,ldt from AT where ATid=?", new String[]{atid});
        c.moveToFirst();
        return c;
    }

    @Test
    public void aNewNoteWithAPictureIsSavedAndShowsFirst() throws Exception {
        IxdavioActivity a = launch();
        EditActivity e = newNoteFromHome(a);
        Button bNB = (Button) e.findViewById(R.id.bNB);
        // The notebook button starts out showing the most recent notebook.
        assertEquals(new NB().getLatestNB(e).nbn, bNB.getText().toString());

        bNB.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = HomeTest.findList(popup.getContentView());
        int reminder = 0;
        while (!"提醒笔记本".equals(menu.getAdapter().getItem(reminder).toString())) reminder++;
        menu.performItemClick(null, reminder, reminder);
        assertEquals("提醒笔记本", bNB.getText().toString());

        // the gallery answers with a 1200x1500 picture
        Bitmap photo = Bitmap.createBitmap(1200, 1500, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        e.findViewById(R.id.buttonadd).performClick();
        Gallery.answer(e, photo);
        // One picked picture adds exactly one entry to simages.
        assertEquals(1, e.simages.size());

        ((EditText) e.findViewById(R.id.titke)).setText("周末");
        e.edits.get(0).setText("去爬山");
        e.findViewById(R.id.bsave).performClick();

        assertTrue(e.isFinishing());
        // The saved note is expected at position 1 of the home list.
        assertEquals("周末", home().mData.get(1).title);
        Cursor c = row(home().mData.get(1).iid);
        // A note with a picture is stored with type 0, whereas QuickInpActivity's text-only note
        // passes 1.
        assertEquals(0, c.getInt(2));
        // No location fix arrived, so loc keeps the default text.
        assertEquals("某地", c.getString(3));
        NB nb = new NB(c.getString(4)).getNB(e, false);
        assertEquals("提醒笔记本", nb.nbn);
        // The picture block's "uri" is a path inside FileOp's picture folder, and all three of its
        // size files must exist.
        String uri = new JSONArray(c.getString(1)).getJSONObject(0).getString("uri");
        c.close();
        assertTrue(uri.startsWith(new FileOp(e).getPicPath() + "/"));
        for (String suffix : new String[]{"_1000", "_cropped", "_10"}) {
            assertTrue(suffix, new File(uri + suffix).exists());
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "com.ixdavio.widgettx".equals(i.getAction())));
        assertTrue(sent.stream().anyMatch(i -> "com.ixdavio.widgetall".equals(i.getAction())));
    }

    @Test
    public void aCardWithoutAPictureIsDeletedAndBackOnlyCancelsAPendingDeletion() throws Exception {
        EditActivity e = newNoteFromHome(launch());
        // the blank first card: a long press, then a tap deletes it and a fresh card takes its place
        CardView first = e.cards.get(0);
        first.performLongClick();
        first.performClick();
        assertEquals(1, e.cards.size());
        assertNotSame(first, e.cards.get(0));

        e.cards.get(0).performLongClick();
        // Back pressed while a deletion is pending only cancels that deletion, and the editor
        // stays open.
        e.onBackPressed();
        assertFalse(e.isFinishing());
        e.findViewById(R.id.buttonadd).performClick();
        Gallery.answer(e, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        assertEquals(1, e.simages.size());
        // a pick that the gallery can't give as a file adds nothing
        e.findViewById(R.id.buttonadd).performClick();
        // A null path gives no decodable file, so simages stays at 1.
        Gallery.answer(e, null);
        assertEquals(1, e.simages.size());
    }

    @Test
    public void aNoteWithNoTitleIsStoredAsUntitled() throws Exception {
        EditActivity e = newNoteFromHome(launch());
        e.edits.get(0).setText("只有正文");
        e.findViewById(R.id.bsave).performClick();
        // An empty title is saved as 无标题, while the body text is kept as content.
        assertEquals("无标题", home().mData.get(1).title);
        assertEquals("只有正文", home().mData.get(1).content);
    }

    @Test
    public void aLocationFixBecomesTheNotesPlace() throws Exception {
        // Location and phone-state permissions are granted so the editor is allowed to start
        // locating.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        EditActivity e = newNoteFromHome(launch());
        AMapLocation fix = new AMapLocation("lbs");
        fix.setCity("成都市");
        fix.setDistrict("武侯区");
        fix.setStreet("天顺路");
        // Runs ProcGD directly on a fix that has a city, a district and a street, then waits until
        // loc leaves its default.
        e.new ProcGD().execute(fix);
        waitFor(() -> !"某地".equals(e.loc));
        e.edits.get(0).setText("在外面");
        e.findViewById(R.id.bsave).performClick();
        // From 成都市, 武侯区 and 天顺路, the expected place drops the trailing 市 and 区 and joins the
        // street with ▪.
        assertEquals("成都 武侯▪天顺路", home().mData.get(1).loc);
    }

    @Test
    public void withNoNotebookTheEditorSaysSoAndCloses() throws Exception {
        // Removes every notebook before the editor starts.
        DataPrivateDB.newInstance(RuntimeEnvironment.getApplication()).excute("delete from NB", new String[]{});
        EditActivity e = Robolectric.buildActivity(EditActivity.class).setup().get();
        assertTrue(e.isFinishing());
        Intent dialog;
        // Skips started intents that have no component until it reaches the DialogActivity one.
        do {
            dialog = shadowOf(e).getNextStartedActivityForResult().intent;
        } while (dialog.getComponent() == null);
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("没有笔记本", dialog.getStringExtra("title"));
    }

    @Test
    public void editingANoteUpdatesItInPlaceAndDeletesRemovedPictures() throws Exception {
        IxdavioActivity a = launch();
        int p = HomeTest.positionOf(a.getString(R.string.intro3));
        String atid = home().mData.get(p).iid;
        Cursor before = row(atid);
        // The old ldt is kept so the test can show that a save changes it.
        String oldLdt = before.getString(5);
        before.close();
        DetailActivity d = HomeTest.openDetail(a, p);
        // The detail screen's controls must be visible before the edit button is tapped.
        waitFor(() -> d.findViewById(R.id.ctrls).getVisibility() == android.view.View.VISIBLE);
        d.findViewById(R.id.dbedit).performClick();
        Intent intent = shadowOf(d).getNextStartedActivity();
        EditActivity e = Robolectric.buildActivity(EditActivity.class, intent).setup().get();

        // The seeded note opens with title 示例, two text blocks and two pictures.
        assertEquals("示例", ((EditText) e.findViewById(R.id.titke)).getText().toString());
        assertEquals(a.getString(R.string.intro3), e.edits.get(0).getText().toString());
        assertEquals(a.getString(R.string.intro4), e.edits.get(1).getText().toString());
        assertEquals(2, e.simages.size());

        // remove the second picture card: long-press, then tap it
        e.cards.get(1).performLongClick();
        e.cards.get(1).performClick();
        e.edits.get(0).setText("改过的文字");
        e.findViewById(R.id.bsave).performClick();

        Cursor c = row(atid);
        JSONArray blocks = new JSONArray(c.getString(1));
        assertEquals(1, blocks.length());
        assertEquals("改过的文字", blocks.getJSONObject(0).getString("cont"));
        assertNotEquals(oldLdt, c.getString(5));
        c.close();
        // The same id stays at the same position, so the note was updated in place rather than
        // added again.
        assertEquals(atid, home().mData.get(p).iid);
        assertEquals("改过的文字", home().mData.get(p).content);
        String pics = new FileOp(e).getPicPath();
        // The removed card's picture "1" loses its files, while the kept picture "0" keeps them.
        assertFalse(new File(pics + "/1_1000").exists());
        assertFalse(new File(pics + "/1_10").exists());
        assertTrue(new File(pics + "/0_1000").exists());
    }
}
