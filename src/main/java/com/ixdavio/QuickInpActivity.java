/*
 * Saves the typed text as a new one-block text note in whichever notebook the user taps, then adds
 * it to the live home and notebook lists, sends the two widget broadcasts and closes. The notebook
 * list comes from NB.getAllNBs, and all the saving work happens in the adapter's tap callback.
 * That callback builds the content, stamps the date and time, and stores the note through
 * DataPrivateDB.addAT. The id it returns is then handed to both lists.
 */
package com.ixdavio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.ixdavio.adapters.QuickNBAdapter;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.NB;
import com.ixdavio.utils.AToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick input: type a text, tap a notebook, and it is saved there as a text note.
 */
public class QuickInpActivity extends AppCompatActivity {

    EditText qkinp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_inp);
        qkinp = (EditText) findViewById(R.id.qkinp);

        RecyclerView rv = (RecyclerView) findViewById(R.id.qknbs);
        rv.setLayoutManager(new LinearLayoutManager(this));
        QuickNBAdapter quickNBAdapter = new QuickNBAdapter(this, new NB().getAllNBs(this), rv);
        rv.setAdapter(quickNBAdapter);
        quickNBAdapter.setOnClickListener(new QuickNBAdapter.OnClickListener() {
            @Override
            public void onClick(String iid) {
                // Prefixing with "" turns the Editable into a String. Text that is empty or only
                // whitespace shows a toast, saves nothing and leaves the screen open.
                String text = "" + qkinp.getText();
                if (text.trim().equals("")) {
                    AToast.tsts(QuickInpActivity.this, "先写点什么");
                    return;
                }
                JSONObject j = new JSONObject();
                try {
                    j.put("cont", text);
                    j.put("format", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The stored content is a JSON array of blocks, here one text block such as
                // [{"cont":"abc","format":0}].
                String content = new JSONArray().put(j).toString();
                // The same date and time formats as EditActivity: "2017/6/02" and "21:00 , 周日".
                Calendar c = Calendar.getInstance();
                String vdt = new SimpleDateFormat("yyyy/M/dd", Locale.getDefault()).format(c.getTime());
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus 1 indexes the
                // seven characters: Sunday gives index 0, which is 日.
                String vtt = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(c.getTime())
                        + " , 周" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1);
                String neiid = DataPrivateDB.newInstance(QuickInpActivity.this)
                        .addAT("无标题", content, vdt, vtt, "某地", 1, iid, null, true);
                // The note is already stored at this point, so any exception from updating a list
                // is swallowed and the broadcasts and finish still run.
                try {
                    IxdavioActivity.HomeFragment.quickAT(neiid, "无标题", content, vdt, vtt, "某地", 1);
                } catch (Exception e) {
                }
                try {
                    InsNBActivity.quickAT(neiid, "无标题", content, vdt, vtt, "某地", 1);
                } catch (Exception e) {
                }
                // These are the same two broadcast actions that EditTest expects after an editor
                // save.
                getApplicationContext().sendBroadcast(new Intent("com.ixdavio.widgettx"));
                getApplicationContext().sendBroadcast(new Intent("com.ixdavio.widgetall"));
                finish();
            }
        });
    }
}
