/*
 * Fills a home-screen widget with the titles and text of up to seven recent notes from notebooks
 * whose Ninfo ends in 0 or is null. It also sets taps to open quick input or the main screen.
 * updateAppWidget does the work, and onUpdate and onReceive both call it. It pushes one
 * RemoteViews to every instance of this provider.
 */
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
public class NegativeOneWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager ) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.negative_one_widget);

        RemoteViews test = new RemoteViews(context.getPackageName(), R.layout.test);
        test.setTextViewText(R.id.testid,"123");
        // Title and content view ids in pairs, seven notes in all. i always points at the title of
        // the next free pair.
        int ids[] = {R.id.no1t,R.id.no1c,R.id.no2t,R.id.no2c,R.id.no3t,R.id.no3c,
                R.id.no4t,R.id.no4c,R.id.no5t,R.id.no5c,R.id.no6t,R.id.no6c,R.id.no7t,R.id.no7c};
        int i = 0;
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        //latest notes of the notebooks shown on the negative one screen
        Cursor cursor = null;
        try {
            // Rows come newest first by ldt. Up to 18 are read, so notes with empty text can be
            // skipped while the seven slots still fill. The left join keeps notes with no matching
            // notebook, whose Ninfo is then null.
            cursor = dpdb.query("select AT.title,AT.content from AT left join NB on AT.nbid=NB.NBid where NB.Ninfo like '%0' or NB.Ninfo is null order by AT.ldt desc limit 18"
                    , null);
            atc:
            while (cursor.moveToNext()) {
                try {
                    // content is a JSON array whose first object holds the text under "cont". A
                    // row that fails to parse is skipped.
                    String cont = (new JSONArray(cursor.getString(1)).getJSONObject(0).getString("cont"));
                    if (cont != null && !cont.equals("")) {
                        views.setTextViewText(ids[i++], cursor.getString(0));
                        views.setTextViewText(ids[i++], cont);
                        // After the seventh pair, i is 14, the array length, so the loop stops
                        // before an index could run past the end.
                        if (i >= ids.length) break atc;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null) cursor.close();
        }

        Intent intent = new Intent(context, QuickInpActivity.class);
        // Both pending intents use request code 0. They stay separate because they target
        // different activities.
        views.setOnClickPendingIntent(R.id.nobutton,PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT));

        intent = new Intent(context, IxdavioActivity.class);
        views.setOnClickPendingIntent(R.id.nolayout,PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widget = new ComponentName(context, NegativeOneWidget.class);
        // Updating by ComponentName gives every placed instance the same views, which is why no
        // widget id is needed.
        appWidgetManager.updateAppWidget(widget,views);

    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager);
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
        // super handles standard widget actions. The update after it redraws on any broadcast this
        // receiver gets.
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateAppWidget(context,appWidgetManager);
    }
}
