/*
 * Turns epoch-millisecond timestamps into text in the device's default time zone and locale: one
 * form is for display, the other is a filename suffix.
 */
package com.ixdavio.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DT {
	public static String ts2dt(long ts){
	    Calendar calendar = Calendar.getInstance(); 
        calendar.setTimeInMillis(ts); 
        // HH is the 24-hour clock, so 14:05:09 prints as 14:05:09.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd  HH:mm:ss",Locale.getDefault()); 
	    return simpleDateFormat.format(calendar.getTime()); 
	}
	public static String ts2dtfilename(long ts){
	    Calendar calendar = Calendar.getInstance(); 
        calendar.setTimeInMillis(ts); 
        // M and d are unpadded and hyphens replace colons, so month 3, day 5 at 14:07 gives
        // _YYYY-3-5_14-07, which is safe to use in a file name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("_yyyy-M-d_HH-mm",Locale.getDefault()); 
	    return simpleDateFormat.format(calendar.getTime()); 
	}
}
