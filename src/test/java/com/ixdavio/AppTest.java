package com.ixdavio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdavio.adapters.HomeRclAdapter;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.ExBitmap;
import com.ixdavio.models.HomeCardData;
import com.ixdavio.models.HomeCardLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Shared by the tests: a fresh app state for each test, and ways to wait for the app's
 * AsyncTasks and timers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Before
    public void resetStatics() throws Exception {
        // The app's singletons outlive one test in the same sandbox; a new test has a new data dir.
        setStatic(DataPrivateDB.class, "dpdb", null);
        setStatic(HomeCardLoader.class, "homeCardLoader", null);
        ExBitmap.bitmaphdbg = null;
        ExBitmap.bitmaptxhdbg = null;
        HomeRclAdapter.canload = true;
        IxdavioActivity.HomeFragment.homeRclAdapter = null;
        IxdavioActivity.HomeFragment.delCount = 0;
        InsNBActivity.homeRclAdapter = null;
        // The native graphics set up their JNI classes on first use; two threads doing that at
        // once abort the JVM, so the main thread does it before any AsyncTask starts.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeFile(writeBytes(png.toByteArray()).getPath())
                .compress(Bitmap.CompressFormat.JPEG, 80, new ByteArrayOutputStream());
    }

    static File writeBytes(byte[] data) throws Exception {
        File f = File.createTempFile("warm", ".png");
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    @After
    public void finishBackgroundTasks() throws Exception {
        // A task still in native code when the sandbox is torn down takes the JVM with it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        Field dpdb = DataPrivateDB.class.getDeclaredField("dpdb");
        dpdb.setAccessible(true);
        if (dpdb.get(null) != null) ((DataPrivateDB) dpdb.get(null)).close();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background tasks go on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Lets timers and delayed tasks of the given length run out. */
    static void settle(long ms) throws Exception {
        for (long done = 0; done < ms; done += 20) {
            // app timers run on real threads, its animations on the looper's clock: move both
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app as the launcher does and waits until the home list holds its notes. */
    static IxdavioActivity launch() throws Exception {
        IxdavioActivity a = Robolectric.buildActivity(IxdavioActivity.class).setup().get();
        waitFor(() -> IxdavioActivity.HomeFragment.homeRclAdapter != null
                && IxdavioActivity.HomeFragment.homeRclAdapter.mData.size() > 1);
        return a;
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The first column of the first row a query gives, or null. */
    static String one(String sql, String... args) {
        Cursor c = DataPrivateDB.newInstance(app()).query(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    static HomeRclAdapter home() {
        return IxdavioActivity.HomeFragment.homeRclAdapter;
    }

    static List<String> titles(HomeRclAdapter adapter) {
        List<String> t = new ArrayList<>();
        for (HomeCardData d : adapter.mData) t.add(d.title);
        return t;
    }

    /** The item view at an adapter position, scrolling it into view first. */
    static View item(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        settle(50);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
