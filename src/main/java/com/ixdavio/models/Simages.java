/*
 * Holds two path strings and three Bitmap fields, with no behaviour of its own.
 */
package com.ixdavio.models;

import android.graphics.Bitmap;

public class Simages {
    public String path,opath;
    public Bitmap bitmap10,bitmap1000,bitmapc;
}
