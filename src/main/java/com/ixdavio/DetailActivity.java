/*
 * Shows one entry's title, date, signature, location, main text and optional image from Intent
 * extras, then appends further text and image blocks parsed from the JSON array in "ocont".
 * Delayed AsyncTasks stage the rest: ContIn fades the text in, ContinueLoad fetches the notebook
 * record for iid and reveals the controls, and ContinueLoadi makes each added block selectable.
 * Sharing runs as the chain ShareTask, CooShare, CooShareNext, each started from the previous
 * one's onPostExecute; it renders the card to a bitmap, saves it and opens a share chooser. An iid
 * of "-127" starts that chain at once instead of loading the notebook. The shared isQuit flag, set
 * by each exit path, makes pending tasks return without touching views.
 */
package com.ixdavio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdavio.models.NB;
import com.ixdavio.utils.FileOp;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    /**
     * Off-screen snapshot of the card, created by CooShare and recycled by CooShareNext once it
     * has been saved.
     */
    Bitmap bitmap = null;
    /**
     * Each task checks this flag before and after its delay, so nothing updates the views of a
     * closing screen.
     */
    Boolean isQuit = false;
    TextView sig;
    TextView dt;
    TextView title;
    TextView atnbn;
    ImageView img;
    TextView cont;
    ProgressBar pb;
    CardView cd;
    CardView layout;
    /**
     * nbid, nbn and bg are filled by ContinueLoad and forwarded to EditActivity; until that load
     * finishes they are still null or 0.
     */
    String nbid;
    String nbn;
    /**
     * Raw JSON array of the entry's blocks, parsed below and passed unchanged to EditActivity.
     */
    String oCont;
    int bg;//颜色
    String iid;
    String _title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Intent intent = getIntent();
        iid = intent.getStringExtra("iid");

        _title = intent.getStringExtra("title");
        String _cont = intent.getStringExtra("cont");
        String _picuri = intent.getStringExtra("pic");
        String _dt = intent.getStringExtra("dt");
        String _sig = intent.getStringExtra("sig");
        String _loc = intent.getStringExtra("loc");
        oCont = intent.getStringExtra("ocont");
        int _type = intent.getIntExtra("type", 0);

        atnbn = (TextView) findViewById(R.id.atnbn);
        dt = (TextView) findViewById(R.id.date);
        title = (TextView) findViewById(R.id.title);
        img = (ImageView) findViewById(R.id.img);
        cont = (TextView) findViewById(R.id.cont);
        sig = (TextView) findViewById(R.id.sig);
        cd = (CardView) findViewById(R.id.cd);

        dt.setText(_dt);
        title.setText(_title);
        sig.setText(_sig + "         " + _loc);

        // A local variable, separate from the bitmap field used for sharing.
        Bitmap bitmap = null;
        switch (_type) {
            case 0:
                // For type 0 the image is read from the picture path plus "_1000", and only if
                // that file exists; other types show no image.
                if (_picuri != null && !_picuri.trim().equals("")) {
                    if (!new File(_picuri + "_1000").exists()) break;
                    bitmap = BitmapFactory.decodeFile(_picuri + "_1000", null);
                    img.setImageBitmap(bitmap);
                }
                break;
        }

        cont.setText(_cont);
        Button b1 = (Button) findViewById(R.id.dbclose);
        Button b2 = (Button) findViewById(R.id.dbedit);
        Button b3 = (Button) findViewById(R.id.dbshare);
        b2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent it = new Intent(DetailActivity.this, EditActivity.class);
                        // nbn, bg and nbid hold real values only after ContinueLoad has finished.
                        it.putExtra("ocont", oCont).putExtra("nbn", nbn).putExtra("bg", bg).putExtra("iid", iid).putExtra("nbid", nbid).putExtra("title", _title);
                        startActivity(it, ActivityOptions.makeSceneTransitionAnimation(DetailActivity.this).toBundle());
                        // Each callback sits in its own try, so a failure in one does not stop the
                        // other or the finish below.
                        try {
                            IxdavioActivity.HomeFragment.backfromdt();
                        } catch (Exception e) {
                        }
                        try {
                            InsNBActivity.backfromdt();
                        } catch (Exception e) {
                        }

                        // Set before finish so that tasks still pending return without touching
                        // views.
                        isQuit = true;
                        finish();
                    }
                }
        );

        b1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        b3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new ShareTask().execute(0);
                    }
                }
        );
        // ContIn fades the text in after about 100 ms, while the longer delays below run.
        new ContIn().execute();
        // An iid of "-127" skips the notebook lookup and starts sharing after 500 ms; otherwise
        // the notebook record loads after 600 ms.
        if (iid.equals("-127")) {
            new ShareTask().execute(500);
        } else {
            new ContinueLoad().execute(600);
        }

        JSONArray ctjary = null;
        try {
            // A parse failure leaves ctjary null, and no extra blocks are added.
            ctjary = new JSONArray(oCont); //解开cont
        } catch (JSONException jse) {
            jse.printStackTrace();
        }

        if (ctjary != null) {

            // Entry 0 is never rendered here because the loop starts at 1. A newline is added to
            // the main text only when further blocks follow.
            if (ctjary.length() > 1) cont.setText(cont.getText() + "\n");

            for (int i = 1; i < ctjary.length(); i++) {
                try {
                    String cntin = null;
                    String uriin = null;
                    JSONObject entry = ctjary.getJSONObject(i);
                    try {
                        // A missing "uri" is logged and the block shows text only, while a missing
                        // "cont" throws to the outer catch and drops the whole block.
                        uriin = entry.getString("uri");
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    }
                    cntin = entry.getString("cont");
                    Bitmap bitmapin = null;
                    if (uriin != null && !uriin.trim().equals("")) {
                        bitmapin = BitmapFactory.decodeFile(uriin + "_1000", null);
                    }
                    TextView cc = new TextView(DetailActivity.this);

                    if (cntin != null && !cntin.trim().equals("")) {
                        // In share mode the blocks stay non-selectable.
                        if (!iid.equals("-127")) {
                            new ContinueLoadi(cc).execute();
                        }
                    } else cntin = "";
                    // Every block except the last ends with a newline.
                    if (i < ctjary.length() - 1) cc.setText(cntin + "\n");
                    else cc.setText(cntin);
                    cc.setFocusableInTouchMode(true);
                    cc.setFocusable(true);
                    cc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    cc.setTextColor(getResources().getColor(R.color.black27));
                    cc.setPadding(dp2px(24), dp2px(16), dp2px(24), 0);
                    ((LinearLayout) cd.getChildAt(0)).addView(cc, ((LinearLayout) cd.getChildAt(0)).getChildCount() - 1);

                    // The text was inserted just before the layout's last child. The image goes at
                    // count minus 2, just before that text, so [A, B, T] becomes [A, B, cc, T] and
                    // then [A, B, iv, cc, T].
                    if (bitmapin != null) {
                        ImageView iv = new ImageView(DetailActivity.this);
                        iv.setAdjustViewBounds(true);
                        iv.setImageBitmap(bitmapin);
                        iv.setFocusableInTouchMode(true);
                        iv.setFocusable(true);
                        ((LinearLayout) cd.getChildAt(0)).addView(iv, ((LinearLayout) cd.getChildAt(0)).getChildCount() - 2);
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        }

    }

    public int dp2px(float dpValue) {
        // For example, at density 1.5, 15 dp gives 22.5 + 0.5 = 23 px; adding 0.5 rounds to
        // nearest instead of truncating.
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onBackPressed() {
        // Set first so that every pending task stops; the main text is then hidden as the screen
        // leaves.
        isQuit = true;
        cont.setVisibility(View.GONE);
        try {
            IxdavioActivity.HomeFragment.backfromdt();
        } catch (Exception e) {
        }
        try {
            InsNBActivity.backfromdt();
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    /**
     * Adds the blocks of a JSON array one at a time with an entrance animation. The background
     * loop decodes each block's image and publishes it about 100 ms apart, and onProgressUpdate
     * builds the views on the UI thread.
     */
    class NewCont extends AsyncTask<Integer, Bitmap, Integer> {
        JSONArray ctjary;
        String cntin;

        public NewCont(JSONArray j) {
            ctjary = j;
        }

        @Override
        protected Integer doInBackground(Integer... param) {
            for (int i = 1; i < ctjary.length(); i++) {
                if (isQuit) break;
                String uritmp = null;
                // Reset for each block, and onProgressUpdate reads this field for the block's
                // text. Unlike in onCreate, a missing "uri" here throws and skips the whole block.
                cntin = null;
                JSONObject entry = null;
                try {
                    entry = ctjary.getJSONObject(i);
                    uritmp = entry.getString("uri");
                    cntin = entry.getString("cont");
                    Bitmap bitmapin = null;
                    if (uritmp != null && !uritmp.trim().equals("")) {
                        bitmapin = BitmapFactory.decodeFile(uritmp + "_1000", null);
                    }
                    publishProgress(bitmapin);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... bitmapin) {
            if (isQuit) return;
            if (cntin != null) {
                TextView cc = new TextView(DetailActivity.this);
                cc.setText(cntin);
                cc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                cc.setTextColor(getResources().getColor(R.color.black27));
                cc.setPadding(dp2px(24), dp2px(16), dp2px(24), 0);
                cc.setTextIsSelectable(true);
                // Starts collapsed and invisible with its pivot at the top-left corner, then grows
                // to full size in 200 ms while fading in over 700 ms.
                cc.setScaleY(0);
                cc.setScaleX(0);
                cc.setPivotX(0);
                cc.setPivotY(0);
                cc.setAlpha(0);
                ((LinearLayout) cd.getChildAt(0)).addView(cc, ((LinearLayout) cd.getChildAt(0)).getChildCount() - 1);

                ObjectAnimator oa = ObjectAnimator.ofFloat(cc, "alpha", 0, 1).setDuration(700);
                oa.setInterpolator(new AccelerateDecelerateInterpolator());

                ObjectAnimator ooy = ObjectAnimator.ofFloat(cc, "scaleY", 1).setDuration(200);
                ObjectAnimator oox = ObjectAnimator.ofFloat(cc, "scaleX", 1).setDuration(200);

                AnimatorSet aa = new AnimatorSet();
                aa.play(oox).with(ooy).with(oa);
                aa.start();
            }

            if (bitmapin[0] != null) {
                ImageView iv = new ImageView(DetailActivity.this);
                iv.setAdjustViewBounds(true);
                iv.setImageBitmap(bitmapin[0]);
                iv.setScaleX(0);
                iv.setScaleY(0);
                iv.setPivotX(0);
                iv.setPivotY(0);
                iv.setAlpha(0);
                // With text just added, count minus 2 puts the image before that text; without
                // text, count minus 1 puts it before the layout's last child.
                if (cntin != null)
                    ((LinearLayout) cd.getChildAt(0)).addView(iv, ((LinearLayout) cd.getChildAt(0)).getChildCount() - 2);
                else
                    ((LinearLayout) cd.getChildAt(0)).addView(iv, ((LinearLayout) cd.getChildAt(0)).getChildCount() - 1);
                ObjectAnimator oa = ObjectAnimator.ofFloat(iv, "Alpha", 0, 1).setDuration(700);
                ObjectAnimator ooy = ObjectAnimator.ofFloat(iv, "scaleY", 1).setDuration(200);
                ObjectAnimator oox = ObjectAnimator.ofFloat(iv, "scaleX", 1).setDuration(200);
                AnimatorSet aa = new AnimatorSet();
                aa.play(oox).with(ooy).with(oa);
                aa.start();

            }
            super.onProgressUpdate(bitmapin);
        }
    }

    class ContIn extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Waits about 100 ms; onPostExecute then fades the main text to full opacity.
            if (isQuit) return null;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            if (isQuit) return;
            cont.animate().alpha(1f).setDuration(200).start();
            super.onPostExecute(i);
        }
    }

    class ContinueLoad extends AsyncTask<Integer, Integer, Integer> {
        NB nbx;

        @Override
        protected Integer doInBackground(Integer... params) {
            if (isQuit) return null;
            try {
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isQuit) return null;
            // Loads the notebook record for this entry's iid off the UI thread.
            nbx = new NB();
            nbx.getNB(DetailActivity.this, iid);
            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            if (isQuit) return;
            try {
                nbn = nbx.nbn;
                // If bg is not a number, parsing throws after nbn is set, which leaves nbid and
                // the notebook name label unset; the controls are still shown below.
                bg = Integer.parseInt(nbx.bg);
                nbid = nbx.iid;
                atnbn.setText(nbn);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            cont.setTextIsSelectable(true);
            // The ctrls view becomes visible only once this load has finished.
            findViewById(R.id.ctrls).setVisibility(View.VISIBLE);
            super.onPostExecute(i);
        }
    }

    class ShareTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the delay: it squares the corners, turns off selection,
            // hides the controls and shows a progress bar, so these changes are in place when the
            // card is drawn.
            cd.setRadius(0);
            cont.setTextIsSelectable(false);
            findViewById(R.id.ctrls).setVisibility(View.INVISIBLE);
            pb = (ProgressBar) findViewById(R.id.progressBar);
            pb.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (isQuit) return null;
            try {
                // The delay is 0 from the share button and 500 ms in share mode.
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (isQuit) return null;
            layout = (CardView) findViewById(R.id.cd);

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (isQuit) return;
            // Falls back to the laid-out size when the measured size is under 100 px; for example,
            // a measured width of 0 uses getWidth().
            int width = layout.getMeasuredWidth();
            if (width < 100) width = layout.getWidth();
            int height = layout.getMeasuredHeight();
            if (height < 100) height = layout.getHeight();

            // Each stage starts the next from its onPostExecute, so the bitmap exists before
            // drawing and is drawn before it is saved.
            new CooShare().execute(width, height);
            super.onPostExecute(integer);
        }
    }

    class CooShare extends AsyncTask<Integer, Integer, Canvas> {
        @Override
        protected Canvas doInBackground(Integer... integers) {
            Canvas canvas = null;
            if (isQuit) return null;
            // The bitmap is sized to the card. ARGB_8888 uses 4 bytes per pixel, so 1080×3000
            // takes about 13 MB.
            bitmap = Bitmap.createBitmap(integers[0], integers[1], Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            return canvas;
        }

        @Override
        protected void onPostExecute(Canvas canvas) {
            if (isQuit) return;
            // Drawing happens on the UI thread, into the canvas backed by the bitmap field.
            layout.draw(canvas);
            new CooShareNext().execute();
            super.onPostExecute(canvas);
        }
    }

    class CooShareNext extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            if (isQuit) return null;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            // FileOp.saveShare writes the bitmap to a file, and that file's Uri becomes the image
            // stream of the ACTION_SEND chooser.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile((new FileOp(DetailActivity.this.getApplicationContext())).saveShare(bitmap)));
            if (isQuit) return null;
            DetailActivity.this.startActivity(Intent.createChooser(shareIntent, "分享到"));
            // Recycled right after the chooser starts, since the saved file is what gets shared.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // After sharing, the screen closes with the same callbacks and flag as the edit
            // button.
            if (isQuit) return;
            try {
                IxdavioActivity.HomeFragment.backfromdt();
            } catch (Exception e) {
            }
            try {
                InsNBActivity.backfromdt();
            } catch (Exception e) {
            }
            isQuit = true;
            finish();
            super.onPostExecute(integer);
        }
    }

    class ContinueLoadi extends AsyncTask<Integer, Integer, Integer> {
        TextView tv ;
        public ContinueLoadi(TextView tvx){
            tv=tvx;

        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (isQuit) return null;
            try {
                // Waits half a second before the added text block becomes selectable.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (isQuit) return;
            tv.setTextIsSelectable(true);
            super.onPostExecute(integer);
        }
    }
}
