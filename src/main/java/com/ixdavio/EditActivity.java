/*
 * Runs the screen for writing a new note or editing an existing one, built as a column of cards
 * that each hold an optional picture above a text box. onCreate uses the intent extras to choose
 * the notebook and the mode, and builds the first card. It then either rebuilds a stored note from
 * its JSON content in superEditIn, or starts a one-shot location lookup whose parsed address ends
 * up in loc. A picture picked from the gallery is scaled into three bitmaps that wait in simages
 * until save. The save button walks cards and edits in step, writes the picture files, stores a
 * JSON array with the date, time, location and notebook through DataPrivateDB, refreshes the list
 * screens and widgets, and then backs out. cards, edits and simages are shared state that the add
 * and delete paths keep aligned by position.
 */
package com.ixdavio;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.InputFilter;
import android.transition.Explode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.NB;
import com.ixdavio.models.Simages;
import com.ixdavio.utils.AToast;
import com.ixdavio.utils.FileOp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends AppCompatActivity {
    /**
     * Request code for the combined location and phone-state permission request;
     * onRequestPermissionsResult matches on it.
     */
    private static final int READ_PHONE_STATE = 100;
    Context mContext;
    Button add, save, cancel, bNB;
    /**
     * Notebook colour as an int, shown as the text colour of the notebook button; it is 0 when the
     * bg extra is missing.
     */
    int color;
    /**
     * nbn is the notebook name shown on bNB, and nbid is the id of the notebook the note is saved
     * into.
     */
    String nbn, nbid;
    EditText titke;
    CardView addpic, addtodo, popc;
    FrameLayout poph;
    PopupMenu popup;
    List<NB> nbs;
    LinearLayout editHolder;
    /**
     * One card per block on screen, in screen order. newCard creates exactly one EditText per
     * card, so edits holds each card's text box at the same index.
     */
    List<CardView> cards;
    List<EditText> edits;
    List<ImageView> imgs;
    /**
     * One entry per picture card, in the same order as those cards; save takes them one after
     * another as it meets picture cards.
     */
    List<Simages> simages;
    /**
     * editin is true only when an existing note is being edited. addFlag is cleared by gun, and
     * while it is true, back only closes the popup.
     */
    Boolean editin = false, addFlag = false;
    /**
     * Content JSON, note id and title of the note being edited; they are set only in edit mode.
     */
    String oCont, iid, title;
    /**
     * Placeholder location that is kept when no address is obtained.
     */
    String loc = "某地";
    /**
     * Paths of pictures removed from the note; in edit mode they are deleted from storage only
     * when the note is saved.
     */
    List<String> predelpics = null;
    /**
     * Notebook name fixed by the caller; while it is set, the notebook menu does not open.
     */
    String lockNB = null;
    /**
     * Card armed for deletion by a long press, or null when none is armed.
     */
    View predel = null;
    /**
     * Set when the screen is left; background tasks and picker results check it and then do
     * nothing.
     */
    Boolean isQuit = false;

    AMapLocationClient mLocationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Every window transition is an explode that lasts 120 ms.
        getWindow().setExitTransition(new Explode().setDuration(120));
        getWindow().setReenterTransition(new Explode().setDuration(120));
        getWindow().setEnterTransition(new Explode().setDuration(120));
        getWindow().setReturnTransition(new Explode().setDuration(120));
        setContentView(R.layout.activity_edit);

        Intent intent = getIntent();
        nbid = intent.getStringExtra("nbid");
        lockNB = intent.getStringExtra("lockNB");
        // Three start modes: a new note in a fixed notebook, editing an existing note (nbid
        // given), or a new note in the newest notebook.
        if (lockNB != null && !lockNB.equals("")) {
            nbn = lockNB;
            color = intent.getIntExtra("bg", 0);
        } else if (nbid != null && !nbid.equals("")) {
            editin = true;
            nbn = intent.getStringExtra("nbn");
            color = intent.getIntExtra("bg", 0);
            oCont = intent.getStringExtra("ocont");
            iid = intent.getStringExtra("iid");
            title = intent.getStringExtra("title");
        } else {
            NB n = new NB();
            // getLatestNB fills n's fields from storage.
            n.getLatestNB(this);
            try {
                nbid = n.iid;
                nbn = n.nbn;
                // A bg value that is not an integer is treated as no notebook: a dialog says so
                // and this activity finishes.
                color = Integer.parseInt(n.bg);
            } catch (NumberFormatException e) {
                e.printStackTrace();

                Intent dintent = new Intent(this, DialogActivity.class)
                        .putExtra("title", "没有笔记本")
                        .putExtra("cont", "请先创建至少一个笔记本")
                        .putExtra("qr", "明白")
                        .putExtra("action", "-1")
                        .putExtra("iid", "");
                startActivityForResult(dintent, 127, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                finish();
            }

        }

        // The lists must exist before newCard runs, because newCard appends to cards and edits.
        cards = new ArrayList<CardView>();
        edits = new ArrayList<EditText>();
        imgs = new ArrayList<ImageView>();
        simages = new ArrayList<Simages>();
        predelpics = new ArrayList<>();

        mContext = this;
        titke = (EditText) findViewById(R.id.titke);
        editHolder = (LinearLayout) findViewById(R.id.edit_container);
        titke.clearFocus();
        //--- btns
        add = (Button) findViewById(R.id.buttonadd);
        cancel = (Button) findViewById(R.id.bcancel);
        save = (Button) findViewById(R.id.bsave);
        bNB = (Button) findViewById(R.id.bNB);
        //--- pop
        poph = (FrameLayout) findViewById(R.id.poph);
        popc = (CardView) findViewById(R.id.popc);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spins the button 540 degrees over 500 ms; gun later sets it to 450 and animates
                // it back to 0.
                ObjectAnimator oa = ObjectAnimator.ofFloat(v, "rotation", 540).setDuration(500);
                oa.setInterpolator(new AccelerateDecelerateInterpolator());
                oa.start();
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 0 is the only one onActivityResult handles.
                startActivityForResult(intent, 0);
            }
        });

        poph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gun();
            }
        });

        bNB.setText(nbn);
        bNB.setTextColor(color);

        nbs = new ArrayList<>();
        popup = new PopupMenu(mContext, bNB);
        // getNBs fills both the popup menu and nbs, which the menu listener indexes into.
        new NB().getNBs(mContext, popup, nbs);

        bNB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locked notebook cannot be changed, so the menu is shown only when lockNB is
                // empty.
                if (lockNB == null || lockNB.equals("")) {
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The menu item id is used as the index into nbs, so getNBs has to
                            // give each item its list position as its id.
                            int index = item.getItemId();

                            nbn = item.getTitle() + "";
                            // The colour comes from the chosen notebook's bg string, parsed as an
                            // int.
                            color = Integer.parseInt(nbs.get(index).bg);

                            nbid = nbs.get(index).iid;

                            bNB.setText(nbn);
                            bNB.setTextColor(color);
                            return true;
                        }
                    });
                    popup.show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel behaves like back: close the popup, disarm a pending deletion, or leave.
                onBackPressed();
            }

        });

        addpic = (CardView) findViewById(R.id.fromgallery);
        addtodo = (CardView) findViewById(R.id.addtodo);

        addpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 0);
                // The popup is closed right after the picker is started.
                gun();
            }
        });
        addtodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gun();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one JSON object per card, in screen order, with an optional picture path
                // and the card's text.
                JSONArray ja = new JSONArray();
                int l = 0;
                for (int i = 0; i < edits.size(); i++) {
                    JSONObject j = new JSONObject();
                    // l counts the picture cards met so far, so it walks simages in the same order
                    // as the cards.
                    if (((LinearLayout) cards.get(i).getChildAt(0)).getChildAt(0) instanceof ImageView) {
                        try {//path
                            j.put("uri", simages.get(l).path);
                            // Writes the new bitmaps to disk. Pictures restored from a stored note
                            // carry no bitmaps, so nothing is rewritten for them.
                            savePics(simages.get(l++));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // The Editable is stored as is; when the array is turned into a string it
                        // is written as its text.
                        j.put("cont", edits.get(i).getText());
                        j.put("format", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ja.put(j);
                }
                // The type is 0 as soon as any picture entry is left in simages.
                int type = 1;// 0 = with pictures, 1 = text only
                if (simages.size() > 0) {
                    type = 0;
                }


                Calendar c = Calendar.getInstance();
                // The month is not padded but the day is: the fifth day of the third month gives
                // year/3/05.
                String vdt = c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/";
                if (c.get(Calendar.DAY_OF_MONTH) < 10) {
                    vdt += "0" + c.get(Calendar.DAY_OF_MONTH);
                } else {
                    vdt += "" + c.get(Calendar.DAY_OF_MONTH);
                }
                String vwd = "";
                // Calendar numbers the days of the week 1 for Sunday through 7 for Saturday; each
                // day is mapped to its short Chinese name.
                switch (c.get(Calendar.DAY_OF_WEEK)) {
                    case 1:
                        vwd = "周日";
                        break;
                    case 2:
                        vwd = "周一";
                        break;
                    case 3:
                        vwd = "周二";
                        break;
                    case 4:
                        vwd = "周三";
                        break;
                    case 5:
                        vwd = "周四";
                        break;
                    case 6:
                        vwd = "周五";
                        break;
                    case 7:
                        vwd = "周六";
                        break;
                }
                String vhour, vmin;
                int h = c.get(Calendar.HOUR_OF_DAY);
                if (h < 10) {
                    vhour = "0" + h;
                } else {
                    vhour = h + "";//get the 24 hours time
                }
                int m = c.get(Calendar.MINUTE);
                if (m < 10) {
                    vmin = "0" + m;
                } else {
                    vmin = m + "";
                }
                // For example, 9:05 on a Monday gives "09:05 , 周一".
                String vtt = vhour + ":" + vmin + " , " + vwd;
                String vtl = titke.getText() + "";
                vtl = vtl.trim();
                // A blank or whitespace-only title is saved as the default "无标题".
                if (vtl == null || vtl.equals("")) {
                    vtl = "无标题";
                }
                DataPrivateDB db = DataPrivateDB.newInstance(mContext);
                if (editin) {
                    // Pictures removed during editing are deleted from storage only here, just
                    // before the database update.
                    new FileOp(mContext).delpics(predelpics);
                    db.updateAT(iid, vtl, ja.toString(), type, nbid);

                    // The list screens are refreshed through static calls, and any exception from
                    // them is swallowed so that saving still completes.
                    try {
                        IxdavioActivity.HomeFragment.reloadone(iid);
                    } catch (Exception e) {
                    }
                    try {
                        InsNBActivity.reloadone(iid, nbid);
                    } catch (Exception e) {
                    }
                } else {
                    // addAT returns the new note's id, which is passed on so the list screens can
                    // insert the note without reloading.
                    String neiid = db.addAT(vtl, ja.toString(), vdt, vtt, loc, type, nbid, null, true);

                    try {
                        IxdavioActivity.HomeFragment.quickAT(neiid, vtl, ja.toString(), vdt, vtt, loc, type);
                    } catch (Exception e) {
                    }
                    try {
                        InsNBActivity.quickAT(neiid, vtl, ja.toString(), vdt, vtt, loc, type);
                    } catch (Exception e) {
                    }
                }
                // Two broadcasts tell the home-screen widgets to refresh.
                Intent i = new Intent("com.ixdavio.widgettx");
                getApplicationContext().sendBroadcast(i);

                Intent j = new Intent("com.ixdavio.widgetall");
                getApplicationContext().sendBroadcast(j);

                // Leaves through onBackPressed. If a card is armed for deletion, this call only
                // disarms it and the screen stays open.
                onBackPressed();
            }
        });


        // The first card must exist before superEditIn, which fills it with the first stored
        // block.
        newCard();//初始
        if (editin) {
            superEditIn();
        } else {
            // From API 23 all three permissions must already be granted; otherwise they are
            // requested and gdpos runs from the permission callback.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    gdpos();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE);
                }
            } else {
                gdpos();
            }
        }


        titke.requestFocus();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case READ_PHONE_STATE:
                // Only the first result, coarse location, decides whether the lookup starts.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gdpos();
                } else {
                    Toast.makeText(getApplicationContext(), "获取位置权限失败，请手动开启", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Rebuilds the cards from the stored JSON array. The first element fills the card made in
     * onCreate, and each later element that has a readable picture gets a new card. Text from an
     * element without a picture is added to the last text box.
     */
    void superEditIn() {
        titke.setText(title);
        // Puts the cursor at the end of the title.
        titke.setSelection(title.length());
        JSONArray ja = null;
        try {
            ja = new JSONArray(oCont);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ja != null) {
            Bitmap bitmap = null;
            JSONObject j;
            String jsimg;
            String jscont;
            try {
                j = ja.getJSONObject(0);
                jsimg = null;
                // uri is optional; a text-only block has none.
                try {
                    jsimg = j.getString("uri");
                } catch (JSONException e) {
                }
                jscont = j.getString("cont");
                if (jsimg != null && !jsimg.trim().equals("")) {
                    // The stored picture is read from the "_1000" file that savePics writes next
                    // to the base path.
                    bitmap = BitmapFactory.decodeFile(jsimg + "_1000", null);
                }
                if (jscont != null && !jscont.trim().equals("")) {
                    edits.get(0).setText(jscont);
                }
                if (bitmap != null) {
                    addpict(bitmap);

                    // This entry holds only the path, so save writes the same uri back and creates
                    // no files for it.
                    final Simages simages1 = new Simages();
                    simages1.path = jsimg;
                    simages.add(simages1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 1; i < ja.length(); i++) {
                // Stops rebuilding once the screen has been left.
                if (isQuit) return;

                try {
                    bitmap = null;
                    j = ja.getJSONObject(i);
                    jsimg = null;
                    try {
                        jsimg = j.getString("uri");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jscont = j.getString("cont");

                    if (jsimg != null && !jsimg.trim().equals("")) {
                        bitmap = BitmapFactory.decodeFile(jsimg + "_1000", null);
                    }

                    if (bitmap != null) {
                        // addpict puts the picture into the first card that has no picture yet.
                        newCard();
                        addpict(bitmap);

                        final Simages simages1 = new Simages();
                        simages1.path = jsimg;
                        simages.add(simages1);
                    }
                    // Text joins the last text box: a blank box takes it as is, otherwise it is
                    // added on a new line. For example, blocks "a" and "b" without pictures end up
                    // as "a\nb" in one box.
                    if (jscont != null) {
                        String t = "" + edits.get(edits.size() - 1).getText();
                        if (t.trim().equals("")) {
                            edits.get(edits.size() - 1).setText(jscont);
                        } else {
                            edits.get(edits.size() - 1).setText(t + "\n" + jscont);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // After the cards are built, Immm hides the keyboard after a short delay.
            new Immm().execute();
        }
    }

    /**
     * Starts a single AMap location fix. On success ProcGD turns the address into loc and then
     * stops the client; on an error or a null result the client is stopped and destroyed right in
     * the listener.
     */
    void gdpos() {
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        new ProcGD().execute(aMapLocation);
                    } else {
                        mLocationClient.stopLocation();
                        mLocationClient.onDestroy();
                    }
                } else {
                    mLocationClient.stopLocation();
                    mLocationClient.onDestroy();
                }
            }
        });

        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        // One fix in battery-saving mode, with the street address included and a 3000 ms network
        // timeout.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setHttpTimeOut(3000);

        mLocationClient.setLocationOption(mLocationOption);

        mLocationClient.startLocation();
    }

    /**
     * Shortens city, district and street into a compact address in loc, off the main thread;
     * onPostExecute releases the location client.
     */
    class ProcGD extends AsyncTask<AMapLocation, Integer, Integer> {
        @Override
        protected Integer doInBackground(AMapLocation... params) {
            String city_gd = "";
            String dst_gd = "";
            String str_gd = "";
            if (!isQuit) {
                AMapLocation aMapLocation = params[0];
                try {
                    city_gd = aMapLocation.getCity();
                    // Each suffix is cut only when it is not the first character; for example "甲市"
                    // becomes "甲".
                    if (city_gd.indexOf("市") > 0)
                        city_gd = city_gd.substring(0, city_gd.indexOf("市"));
                    dst_gd = aMapLocation.getDistrict();
                    // The first matching suffix in the order 区, 县, 镇, 乡 is cut off: "乙区" becomes
                    // "乙".
                    if (dst_gd.indexOf("区") > 0)
                        dst_gd = dst_gd.substring(0, dst_gd.indexOf("区"));
                    else if (dst_gd.indexOf("县") > 0)
                        dst_gd = dst_gd.substring(0, dst_gd.indexOf("县"));
                    else if (dst_gd.indexOf("镇") > 0)
                        dst_gd = dst_gd.substring(0, dst_gd.indexOf("镇"));
                    else if (dst_gd.indexOf("乡") > 0)
                        dst_gd = dst_gd.substring(0, dst_gd.indexOf("乡"));
                    str_gd = aMapLocation.getStreet();
                    // The street is kept up to and including 路, 街 or 道; otherwise the first four
                    // characters are kept. For example "丙路9号" becomes "丙路".
                    if (str_gd.indexOf("路") > 0)
                        str_gd = str_gd.substring(0, str_gd.indexOf("路") + 1);
                    else if (str_gd.indexOf("街") > 0)
                        str_gd = str_gd.substring(0, str_gd.indexOf("街") + 1);
                    else if (str_gd.indexOf("道") > 0)
                        str_gd = str_gd.substring(0, str_gd.indexOf("道") + 1);
                    else if (str_gd.length() >= 4)
                        str_gd = str_gd.substring(0, 4);

                    // With the examples above this gives "甲 乙▪丙路". A null part throws, and the
                    // catch leaves loc unchanged.
                    String address = city_gd + " " + dst_gd + "▪" + str_gd;
                    loc = address;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // With every part empty the address is " ▪", which trims to "▪" and falls back to
                // "某地".
                if (loc.trim().equals("") || loc == null || (loc.trim() + "").length() < 1 || loc.trim().equals("▪")) {
                    loc = "某地";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            super.onPostExecute(integer);
        }
    }

    /**
     * Closes the add popup: it shrinks the card to zero, hides the holder, spins the add button
     * from 450 back to 0 degrees over 400 ms, and clears addFlag.
     */
    void gun() {
        popc.setScaleX(0);
        popc.setScaleY(0);
        poph.setVisibility(View.GONE);
        add.setRotation(450);
        ObjectAnimator oa = ObjectAnimator.ofFloat(add, "rotation", 0).setDuration(400);
        oa.setInterpolator(new AccelerateDecelerateInterpolator());
        oa.start();
        addFlag = false;
    }

    /**
     * Places a picture at the top of the first card without one, or in a new card when every card
     * has one; in that case the new card's text box takes focus.
     */
    void addpict(Bitmap bitmap) {
        Boolean added = false;
        for (int i = 0; i < cards.size(); i++) {
            if (!(((LinearLayout) cards.get(i).getChildAt(0)).getChildAt(0) instanceof ImageView)) {
                ((LinearLayout) cards.get(i).getChildAt(0)).addView(newImage(bitmap), 0);
                added = true;
                break;
            }
        }
        if (!added) {
            ((LinearLayout) (newCard().getChildAt(0))).addView(newImage(bitmap), 0);
            edits.get(edits.size() - 1).requestFocus();
        }
    }


    /**
     * Builds a white, square-cornered card with a vertical layout holding a text box, appends it
     * to editHolder and cards, and returns it. A long press arms the card for deletion.
     */
    CardView newCard() {
        CardView cd = new CardView(mContext);
        cd.setCardBackgroundColor(getResources().getColor(R.color.white));
        cd.setRadius(0f);
        cd.addView(newll());

        cd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // While another card is armed, the long press is not consumed and nothing changes.
                if (predel != null) {
                    return false;
                }
                // An armed card is shown shrunk and faded; onBackPressed restores it.
                v.setScaleX(0.8f);
                v.setScaleY(0.8f);
                v.setAlpha(0.5f);
                AToast.tstl(mContext, "再次点击图片将删除该图文块，后退键取消");
                predel = v;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only one card can wait for deletion at a time. The second tap on that
                        // card removes its text box, its image entry and the card itself. The
                        // image path is queued in predelpics, and the files are only deleted when
                        // the note is saved. cards and edits are in step, and pictures fill the
                        // first cards, so a picture card's index is also its simages index.
                        int removeAt = cards.indexOf(v);
                        edits.remove(removeAt);
                        if (((LinearLayout) ((CardView) v).getChildAt(0)).getChildAt(0) instanceof ImageView) {
                            predelpics.add(simages.get(removeAt).path);
                            simages.remove(removeAt);
                        }
                        cards.remove(v);
                        editHolder.removeView(v);
                        if (editHolder.getChildCount() < 1) {
                            newCard();
                        }
                        AToast.tsts(mContext, "已删除，如后悔，不要保存");
                        predel = null;
                    }
                });
                return true;
            }
        });
        ((LinearLayout) (cd.getChildAt(0))).addView(newEdit(getResources().getString(R.string.edithint)));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each card has a 6 dp margin above and below.
        param.setMargins(0, dp2px(6), 0, dp2px(6));
        editHolder.addView(cd, param);
        cards.add(cd);
        return cd;
    }

    LinearLayout newll() {
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        return ll;
    }

    /**
     * Creates a text box and registers it in edits, which keeps edits in step with cards.
     */
    EditText newEdit(String hint) {
        final EditText edit = new EditText(mContext);
        edit.setTextColor(getResources().getColor(R.color.dk_font));
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        edit.setBackground(null);
        edit.setHint(hint);
        edit.setFocusableInTouchMode(true);
        edit.setFocusable(true);
        // Each block holds at most 2000 characters.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2000)});
        edit.setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16));
        edit.setMinLines(7);
        edit.setGravity(Gravity.TOP);

        edits.add(edit);
        return edit;
    }

    ImageView newImage(Bitmap bitmap) {
        final ImageView iv = new ImageView(mContext);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Caps the displayed height at 1200 px; the view bounds follow the bitmap's aspect ratio.
        iv.setMaxHeight(1200);
        iv.setImageBitmap(bitmap);
        return iv;
    }

    /**
     * Converts dp to px and rounds to the nearest pixel: 6 dp at density 2.75 gives 16.5 + 0.5,
     * which is 17.
     */
    public int dp2px(float dpValue) {
        final float scale = this.mContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the popup, then cancels a pending deletion, and only then leaves.
        // isQuit is set when it leaves; from then on picker results, note loading and location
        // parsing are skipped for the rest of this activity.
        if (addFlag) {
            gun();
        } else {
            if (predel != null) {
                predel.setScaleY(1f);
                predel.setScaleX(1f);
                predel.setAlpha(1f);
                predel.setOnClickListener(null);
                predel = null;
            } else {
                isQuit = true;
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isQuit) {
            super.onActivityResult(requestCode, resultCode, data);
            // Any result first closes the add popup.
            gun();
            switch (requestCode) {
                case 0:
                    if (resultCode == RESULT_OK && data != null) {

                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);
                        // A provider may answer no cursor, no row or no DATA column. Such a pick
                        // is no readable file and adds no picture.
                        if (cursor == null) break;
                        boolean found = cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String imagePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                        cursor.close();

                        FileOp fo = new FileOp(getApplicationContext());
                        int i = 0;
                        String simk;
                        // Draws random seven-character names under the picture folder until one is
                        // free. After 11 tries the last name is used even if it exists.
                        do {
                            simk = fo.getPicPath() + "/" + fo.getRadom(7) + ".png";
                            i++;
                        } while (fo.exist(simk) && i <= 10);
                        final Simages simages1 = new Simages();
                        simages1.path = simk;

                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, null);//原
                        // If the file cannot be decoded, no picture is added and the prepared
                        // entry is dropped.
                        if (bitmap == null) break;
                        double h0 = bitmap.getHeight();
                        double w0 = bitmap.getWidth();
                        double h = h0, w = w0;
                        // Only widths above 1100 are scaled, to 1000 wide: 3000 by 4000 becomes
                        // 1000 by 1333. Narrower pictures keep their size.
                        if (w0 > 1100.0) {
                            w = 1000.0;
                            h = 1000.0 * h0 / w0;
                        }
                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, false);//普图

                        simages1.bitmap1000 = bitmap;

                        addpict(bitmap);

                        Bitmap bmpCrop = null;
                        // A picture at least 1.1 times as tall as it is wide is cropped to its top
                        // square: 1000 by 1333 gives 1000 by 1000. Other pictures use the scaled
                        // bitmap as is for the cropped version.
                        if (h >= w * 1.1) {
                            h = w;
                            bmpCrop = Bitmap.createBitmap(bitmap, 0, 0, (int) w, (int) h, null, false);//裁图
                            simages1.bitmapc = bmpCrop;
                        } else {
                            simages1.bitmapc = bitmap;
                        }


                        // Builds a 10 px high thumbnail with the same aspect ratio: 1000 by 600
                        // gives 16 by 10, and a cropped square gives 10 by 10. The width is never
                        // below 1.
                        double hh = 10;
                        double ww = hh * w / h;
                        if (ww < 1) {
                            ww = 1;
                        }

                        if (bmpCrop != null) {
                            bitmap = Bitmap.createScaledBitmap(bmpCrop, (int) ww, (int) hh, false);
                        } else {
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) ww, (int) hh, false);
                        }
                        simages1.bitmap10 = bitmap;
                        simages.add(simages1);
                    }
                    break;
            }
        }
    }

    /**
     * Writes each bitmap the entry holds to its base path plus "_1000", "_cropped" or "_10", as
     * JPEG at quality 80. Bitmaps that are null are skipped, and an I/O error is logged and skips
     * only that file.
     */
    void savePics(Simages s) {
        String opath = s.opath;
        File f;
        String partname = s.path;

        if (s.bitmap1000 != null) {
            f = new File(partname + "_1000");
            try {
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                s.bitmap1000.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (s.bitmapc != null) {
            f = new File(partname + "_cropped");
            try {
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                s.bitmapc.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (s.bitmap10 != null) {
            f = new File(partname + "_10");
            try {
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                s.bitmap10.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Waits 120 ms off the main thread, then hides the soft keyboard unless the screen has been
     * left.
     */
    class Immm extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            if (!isQuit) {
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (!isQuit) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titke.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                super.onPostExecute(integer);
            }
        }
    }
}
