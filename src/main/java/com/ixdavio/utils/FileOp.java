package com.ixdavio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixdavio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

//笔记图片的文件操作
public class FileOp {
    Context mContext;

    public FileOp(Context context) {
        mContext = context;
    }

    /**
     * The folder of the note pictures, without a trailing slash. Each picture is stored as
     * <name>_1000, <name>_cropped and <name>_10.
     */
    public String getPicPath() {
        return mContext.getFilesDir().getAbsolutePath() + "/pics";
    }

    /**
     * Makes the picture folder and writes the sample pictures 0 to 3 that the seeded notes name.
     */
    public void init() {
        new File(getPicPath()).mkdirs();
        Bitmap sample = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sample);
        Bitmap tiny = Bitmap.createScaledBitmap(sample, Math.max(1, 10 * sample.getWidth() / sample.getHeight()), 10, true);
        for (int i = 0; i < 4; i++) {
            save(sample, new File(getPicPath() + "/" + i + "_1000"));
            save(tiny, new File(getPicPath() + "/" + i + "_10"));
        }
    }

    //删除图片及其三个版本
    public void delpics(List<String> pics) {
        for (String pic : pics) {
            new File(pic).delete();
            new File(pic + "_1000").delete();
            new File(pic + "_cropped").delete();
            new File(pic + "_10").delete();
        }
    }

    //n位随机字母与数字
    public String getRadom(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public boolean exist(String path) {
        return new File(path).exists();
    }

    /**
     * Writes the bitmap as a PNG into the app's external cache (or files) dir, where the app that
     * receives the share can read it.
     */
    public File saveShare(Bitmap bitmap) {
        File dir = mContext.getExternalCacheDir();
        if (dir == null) dir = mContext.getExternalFilesDir(null);
        File f = new File(dir, "share.png");
        save(bitmap, f);
        return f;
    }

    void save(Bitmap bitmap, File f) {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
