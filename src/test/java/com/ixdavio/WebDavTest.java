/*
 * Runs the WebDAV backup screen against a real Tomcat WebdavServlet, started for each test on a
 * loopback port. A valve in front of the servlet counts every request and answers 401 unless the
 * Basic credentials me/secret are sent. Each test fills WebDavActivity's server, user and password
 * fields through davScreen and taps the upload card (button3) or the download card (button4)
 * through run. It then checks the served directory, the local picture folder, the database, the
 * saved preference or the latest toast. The server and its temp root are created in @Before and
 * torn down in @After, so no test sees another's uploaded files or request count.
 */
package com.ixdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.NB;
import com.ixdavio.utils.FileOp;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebDavTest extends AppTest {

    Tomcat tomcat;
    File root;
    String url;
    /**
     * Incremented before the credential check, so rejected requests count too;
     * aBlankUserMakesNoRequest needs it to stay 0. It is atomic because the valve runs on Tomcat's
     * request threads.
     */
    final AtomicInteger requests = new AtomicInteger();

    /** A real WebDAV server on a free port of this machine. */
    @Before
    public void startServer() throws Exception {
        Logger.getLogger("org.apache").setLevel(Level.WARNING);
        root = Files.createTempDirectory("dav").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the OS pick a free port; the real one is read back after start() to build
        // url.
        tomcat.setPort(0);
        org.apache.catalina.Context ctx = tomcat.addContext("", root.getPath());
        Wrapper dav = Tomcat.addServlet(ctx, "dav", new WebdavServlet());
        // Without readonly=false the servlet refuses writes, and the upload test needs files
        // written into root.
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true");
        ctx.addServletMappingDecoded("/*", "dav");
        ctx.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(org.apache.catalina.connector.Request request,
                               org.apache.catalina.connector.Response response) throws java.io.IOException,
                    jakarta.servlet.ServletException {
                requests.incrementAndGet();
                // the account is me / secret
                if (!("Basic " + Base64.getEncoder().encodeToString("me:secret".getBytes())).equals(request.getHeader("Authorization"))) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"dav\"");
                    response.sendError(401);
                    return;
                }
                getNext().invoke(request, response);
            }
        });
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        tomcat.start();
        // Ends with a slash; the upload test expects the saved DAVServer preference to equal this
        // exact string.
        url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/";
    }

    @After
    public void stopServer() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    static WebDavActivity davScreen(String server, String user) throws Exception {
        WebDavActivity w = Robolectric.buildActivity(WebDavActivity.class).setup().get();
        ((EditText) w.findViewById(R.id.server)).setText(server);
        ((EditText) w.findViewById(R.id.serveru)).setText(user);
        ((EditText) w.findViewById(R.id.serverp)).setText("secret");
        return w;
    }

    /** Taps a card and waits for its transfer to end. */
    static void run(WebDavActivity w, int card, int bar) throws Exception {
        w.findViewById(card).performClick();
        // The failure test also goes through run, so a failed transfer must still end with proc
        // false and the bar at 120.
        waitFor(() -> !w.proc && ((ProgressBar) w.findViewById(bar)).getProgress() == 120);
    }

    /** Saves a picture note, as the editor does, with its picture file. */
    static String pictureNote(String title) throws Exception {
        String pic = new FileOp(app()).getPicPath() + "/backup";
        // Copies the existing picture 0_1000 to backup_1000, while the note's JSON uri is the path
        // without the _1000 suffix; the download test later checks that backup_1000 comes back.
        Files.copy(new File(new FileOp(app()).getPicPath() + "/0_1000").toPath(), new File(pic + "_1000").toPath());
        // The returned string is later used as the ATid to look the note up.
        return DataPrivateDB.newInstance(app()).addAT(title, "[{\"uri\":\"" + pic + "\",\"cont\":\"山顶\",\"format\":0}]",
                "2026/12/17", "10:00 , 周四", "某地", 0, new NB().getLatestNB(app()).iid, null, true);
    }

    @Test
    public void theProfileOpensAndItsCardOpensWebDav() throws Exception {
        IxdavioActivity a = launch();
        a.findViewById(R.id.tximg).performClick();
        MeActivity me = GroupTest.start(MeActivity.class, shadowOf(a).getNextStartedActivity());
        assertNotNull(((ImageView) me.findViewById(R.id.metx)).getDrawable());
        me.findViewById(R.id.medav).performClick();
        assertEquals(WebDavActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadPutsTheDatabaseAndEveryPicture() throws Exception {
        launch();
        pictureNote("备份前的笔记");
        run(davScreen(url, "me"), R.id.button3, R.id.progressBar3);
        // Upload must leave a non-empty Ixdavio/DB and a same-named copy of every local picture
        // under Ixdavio/DATA; the equal counts rule out extra files.
        assertTrue(new File(root, "Ixdavio/DB").length() > 0);
        String[] local = new File(new FileOp(app()).getPicPath()).list();
        for (String name : local) assertTrue(name, new File(root, "Ixdavio/DATA/" + name).isFile());
        assertEquals(local.length, new File(root, "Ixdavio/DATA").list().length);
        assertEquals(url, app().getSharedPreferences("com.ixdavio.dubhe", Context.MODE_PRIVATE).getString("DAVServer", null));
    }

    @Test
    public void aBlankUserMakesNoRequest() throws Exception {
        // A user of a single space counts as blank: neither card may start a transfer, contact the
        // server or store the server address.
        WebDavActivity w = davScreen(url, " ");
        w.findViewById(R.id.button3).performClick();
        w.findViewById(R.id.button4).performClick();
        settle(300);
        assertFalse(w.proc);
        assertEquals(0, requests.get());
        assertFalse(app().getSharedPreferences("com.ixdavio.dubhe", Context.MODE_PRIVATE).contains("DAVServer"));
    }

    @Test
    public void downloadMergesTheBackupIntoAFreshInstall() throws Exception {
        launch();
        String backedUp = pictureNote("备份前的笔记");
        // Read before the backup, so this id is the one the uploaded database holds.
        String reminder = one("select ATid from AT where title='提醒'");
        run(davScreen(url, "me"), R.id.button3, R.id.progressBar3);

        // a fresh install: no database, no pictures, newly seeded
        DataPrivateDB.newInstance(app()).close();
        app().deleteDatabase("DBP");
        for (File f : new File(new FileOp(app()).getPicPath()).listFiles()) f.delete();
        resetStatics();
        launch();
        assertEquals(7, home().mData.size());
        // one row the fresh install shares with the backup, changed locally
        DataPrivateDB.newInstance(app()).excute("update AT set ATid=?, title='本地提醒' where title='提醒'", new String[]{reminder});

        run(davScreen(url, "me"), R.id.button4, R.id.progressBar4);
        assertTrue(new File(new FileOp(app()).getPicPath() + "/backup_1000").exists());
        assertFalse(app().getDatabasePath("DBr").exists());
        assertEquals("备份前的笔记", one("select title from AT where ATid=?", backedUp));
        // group_concat returning only the local title means the colliding id kept a single row,
        // and the local change won over the backup's.
        assertEquals("本地提醒", one("select group_concat(title) from AT where ATid=?", reminder));
        assertEquals("12", one("select count(*) from AT"));
        assertEquals(13, home().mData.size());
        assertTrue(titles(home()).contains("备份前的笔记"));
    }

    @Test
    public void aWrongPasswordOrABackupWithoutItsDatabaseIsReportedAsFailed() throws Exception {
        launch();
        WebDavActivity w = davScreen(url, "me");
        ((EditText) w.findViewById(R.id.serverp)).setText("wrong");
        run(w, R.id.button3, R.id.progressBar3);
        assertEquals("云端备份失败", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "Ixdavio/DB").exists());
        // The failed upload left nothing on the server, so the download must fail too.
        run(w, R.id.button4, R.id.progressBar4);
        assertEquals("同步失败", ShadowToast.getTextOfLatestToast());

        run(davScreen(url, "me"), R.id.button3, R.id.progressBar3);
        assertEquals("云端备份完成", ShadowToast.getTextOfLatestToast());
        // Deleting only the database from a good backup leaves the pictures in place; the download
        // must still fail and leave no DBr behind.
        new File(root, "Ixdavio/DB").delete();
        run(davScreen(url, "me"), R.id.button4, R.id.progressBar4);
        assertEquals("同步失败", ShadowToast.getTextOfLatestToast());
        assertFalse(app().getDatabasePath("DBr").exists());
    }
}
