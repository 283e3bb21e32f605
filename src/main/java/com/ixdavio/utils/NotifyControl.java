/*
 * Posts a status-bar notification as a side effect of construction, so the object itself holds
 * nothing. The builder sets the title and text, default sound and vibration, and a tap that
 * launches IxdavioActivity. The caller's iid becomes the notification id, so reusing an id
 * replaces the earlier notification instead of adding another.
 */
package com.ixdavio.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.ixdavio.IxdavioActivity;
import com.ixdavio.R;

public class NotifyControl {

	@SuppressWarnings("deprecation")
	public NotifyControl(Context mContext, String title, String content, int iid) {
		
		NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
		Intent intentForContentIntent =  new Intent(mContext, IxdavioActivity.class);
		// Request code 0 with no flags means every notification from here shares one PendingIntent
		// that opens IxdavioActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,intentForContentIntent, 0);

        mBuilder.setContentTitle(title)
            	.setContentText(content)
            	.setContentIntent(pendingIntent)
            	.setTicker("已飞到状态栏")
            	.setPriority(Notification.PRIORITY_DEFAULT)
            	.setOngoing(false)
            	.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            	.setSmallIcon(R.drawable.icon);

        Notification notification = mBuilder.build();
        // Assigning rather than OR-ing replaces any flags that build() set, leaving only
        // auto-cancel so a tap removes the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(iid, notification);

	}

}
