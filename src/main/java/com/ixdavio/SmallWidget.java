package com.ixdavio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

import com.ixdavio.models.DataPrivateDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class SmallWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                String gmt, String todo) {

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.small_widget);
        if (todo == null) {
            DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
            Cursor cursor = null;
            try {
                cursor = dpdb.query("select AT.title,AT.content from AT left join NB on AT.nbid= NB.NBid where NB.Ninfo like '%1_' order by AT.ldt desc limit 1", null);
                while (cursor.moveToNext()) {
                    try {
                        // The content column holds a JSON array, and only the "cont" field of its
                        // first object is shown; a parse error leaves the text view as the layout
                        // defines it.
                        JSONArray ja = new JSONArray(cursor.getString(1));
                        JSONObject jo = ja.getJSONObject(0);
                        views.setTextViewText(R.id.todo, jo.getString("cont"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Closing in finally releases the cursor even when the query or the parsing
                // throws.
                if(cursor!=null){
                    cursor.close();
                }
            }
        } else {
            views.setTextViewText(R.id.todo, todo);
        }

        if (gmt != null) {
            // A null gmt skips this call, so the clock keeps the zone its layout gives it.
            views.setString(R.id.textClock7, "setTimeZone", gmt);
        }

        Intent mIntent = new Intent(context, IxdavioActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for the main
        // activity instead of stacking new ones.
        PendingIntent pi = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widgetLayout, pi);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(new ComponentName(context, SmallWidget.class), views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, null, null);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context,
                widgetManager, intent.getStringExtra("gmt"), intent.getStringExtra("todo"));
    }
}
