package com.ixdavio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixdavio.models.HomeCardData;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The app's start here: launches IxdavioActivity as Android would, prints the home list and saves
 * a screenshot to target/start.png. Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        IxdavioActivity activity = launch();
        settle(500);
        for (HomeCardData d : home().mData) {
            if (d.title != null) System.out.println(d.title + " | " + d.content);
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: target/start.png");
    }
}
