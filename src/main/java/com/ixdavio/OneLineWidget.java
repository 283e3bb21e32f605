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

/**
 * Implementation of App Widget functionality.
 */
public class OneLineWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                String todo) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.one_line_widget);

        if(todo==null) {

            //latest note of the notebooks shown in reminders
            DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
            Cursor cursor = null;
            try {
                // '%1_' matches a Ninfo whose second-to-last character is 1, the tens digit
                // NBActivity sets for reminders, e.g. "10" or "11". With limit 1 the loop runs at
                // most once, and with no row the line keeps the layout's own text.
                cursor = dpdb.query("select AT.title,AT.content from AT left join NB on AT.nbid= NB.NBid where NB.Ninfo like '%1_' order by AT.ldt desc limit 1"
                        , null);
                while (cursor.moveToNext()) {
                    try {
                        // The text comes from "cont" in the first object of the content JSON
                        // array. A parse error leaves the line unset.
                        views.setTextViewText(R.id.todo1, (new JSONArray(cursor.getString(1)).getJSONObject(0).getString("cont")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        } else {
            views.setTextViewText(R.id.todo1,todo);
        }

        Intent intent = new Intent(context, IxdavioActivity.class);
        views.setOnClickPendingIntent(R.id.widgetLayout1,PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widget = new ComponentName(context, OneLineWidget.class);
        // Updating by ComponentName applies the views to every instance at once.
        appWidgetManager.updateAppWidget(widget,views);

    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager,null);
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
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context,appWidgetManager,intent.getStringExtra("todo"));
    }
}
