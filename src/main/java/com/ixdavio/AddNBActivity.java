/*
 * Lets the user name a notebook and pick a random header colour, then passes both to
 * GroupActivity.createNB. A ColorTask runs once when the screen opens and again on each tap of the
 * colour button. Its background step draws a colour; its onPostExecute animates the header and
 * tints the button. oldColor holds the colour last shown, which is both where the next animation
 * starts and the colour saved on create. Every exit goes through onBackPressed, which reports stat
 * to GroupActivity.backFromNewNB.
 */
package com.ixdavio;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.transition.Fade;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class AddNBActivity extends AppCompatActivity {
    CardView colorbt;
    CardView cardH;
    /**
     * Starts at 0, so the first animation fades in from fully transparent. A create pressed before
     * any ColorTask finishes passes 0 as the colour.
     */
    int oldColor;
    /**
     * Stays 0 until the create button sets it to 1, so backFromNewNB can tell a created notebook
     * from a cancelled screen.
     */
    int stat = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setExitTransition(new Fade().setDuration(180));
        getWindow().setReenterTransition(new Fade().setDuration(180));
        getWindow().setEnterTransition(new Fade().setDuration(180));
        getWindow().setReturnTransition(new Fade().setDuration(180));

        setContentView(R.layout.activity_add_nb);
        Button btclose = (Button) findViewById(R.id.bt_close);
        btclose.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        Button createbt = (Button) findViewById(R.id.button);
        createbt.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newnb = "" + ((EditText) findViewById(R.id.newnb)).getText();
                        if (newnb != null && newnb.trim().equals("")) newnb = "新建笔记本";
                        else newnb = newnb.trim();
                        GroupActivity.createNB(newnb, oldColor);
                        stat = 1;
                        onBackPressed();
                    }
                }
        );
        colorbt = (CardView) findViewById(R.id.colorbt);
        colorbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorTask().execute();
            }
        });

        cardH = (CardView) findViewById(R.id.cardheader);
        new ColorTask().execute();

    }

    @Override
    public void onBackPressed() {
        GroupActivity.backFromNewNB(stat);
        super.onBackPressed();
    }

    class ColorTask extends AsyncTask<Integer, Integer, Integer> {
        int r, g, b;

        @Override
        protected Integer doInBackground(Integer... param) {
            // Each channel falls in 0..254, because floor(random * 255) never reaches 255.
            r = (int) Math.floor(Math.random() * 255);
            g = (int) Math.floor(Math.random() * 255);
            b = (int) Math.floor(Math.random() * 255);
            // Draws again until the colour is not near white (a sum above 720, e.g.
            // 250+240+235=725) and not a strong green with weak blue, such as (0,210,90).
            while (r + g + b > 720 || (g > 200 && b < 100) || (g > 220 && b < 150)) {
                r = (int) Math.floor(Math.random() * 255);
                g = (int) Math.floor(Math.random() * 255);
                b = (int) Math.floor(Math.random() * 255);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            int newc = Color.rgb(r, g, b);
            // The button gets a darker shade: each channel is divided by 1.2 and truncated, so
            // (120,200,60) becomes (100,166,50).
            colorbt.setCardBackgroundColor(Color.rgb((int) (r / 1.2), (int) (g / 1.2), (int) (b / 1.2)));
            ObjectAnimator oa = ObjectAnimator.ofArgb(cardH, "cardBackgroundColor", oldColor, newc).setDuration(300);
            oa.start();
            // Stored after the animation starts, so the next run animates from this colour and
            // createNB receives it.
            oldColor = newc;
        }
    }
}
