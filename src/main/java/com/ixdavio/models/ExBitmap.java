/*
 * Two process-wide static Bitmap slots that start as null and are shared by whatever code assigns
 * them.
 */
package com.ixdavio.models;

import android.graphics.Bitmap;

public class ExBitmap {
    public static Bitmap bitmaphdbg=null;
    public static Bitmap bitmaptxhdbg=null;
}
