/*
 * Shows the given text as a toast on that context, with one static call for a short toast and one
 * for a long one.
 */
package com.ixdavio.utils;

import android.content.Context;
import android.widget.Toast;

public class AToast {
    //短提示
    public static void tsts(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    //长提示
    public static void tstl(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
