/*
 * Shows and edits the settings of one notebook, given by the nbid, nbn and bg extras: its name, a
 * random accent color, two visibility flags packed into the Ninfo number, and deletion. onCreate
 * reads the extras, loads the stored record and sets the switches, and only then attaches the
 * switch listeners, so restoring the saved state writes nothing back. Each edit is saved through
 * NB. Other screens then hear of it through GroupActivity and IxdavioActivity.HomeFragment, and
 * widgets through broadcasts. Deletion goes through DialogActivity and returns in
 * onActivityResult, and WaitTask grows the app bar shortly after the screen opens.
 */
package com.ixdavio;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ixdavio.SwipeBack.SwipeBackActivity;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.NB;
import com.ixdavio.utils.AToast;
import com.ixdavio.utils.DT;

public class NBActivity extends SwipeBackActivity {

    Toolbar toolbar;
    TextView tBtitle;
    /**
     * Notebook id from the nbid extra. It can be null, and then no delete long press is set up.
     */
    String nbid;
    TextView delNBHint;
    EditText editText;
    String nbn;
    LinearLayout colorContainer;
    CardView superColor;
    AppBarLayout appbar;
    CoordinatorLayout.LayoutParams cl;
    TextView ldt;
    /**
     * Ninfo as a number. A ones digit of 1 keeps the notebook out of the NegativeOneWidget query,
     * which wants a Ninfo ending in 0. A tens digit of 1 puts it in the OneLineWidget query
     * ('%1_'). A switch rewrites only its own digit.
     */
    int ninfo;

    int atCount;
    int color;

    /**
     * Static so that delNB can reach a Context without an instance. It holds the most recently
     * created NBActivity.
     */
    static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nb);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        Intent intent = getIntent();
        nbn = intent.getStringExtra("nbn");
        tBtitle = (TextView) findViewById(R.id.nbtitle);
        tBtitle.setText(nbn);
        setSupportActionBar(toolbar);
        // bg carries the color as a signed decimal int, e.g. "-16777216" for opaque black
        // (0xFF000000).
        color = Integer.parseInt(intent.getStringExtra("bg"));
        nbid = intent.getStringExtra("nbid");
        tBtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color goes back out as a string, so the receiving screen can parse it the
                // same way as above.
                startActivity(new Intent(mContext, InsNBActivity.class).
                        putExtra("iid", nbid).putExtra("nbn", nbn).
                        putExtra("bg", color+""));
            }
        });
        colorContainer = (LinearLayout) findViewById(R.id.color_container);
        colorContainer.setBackgroundColor(color);
        TextView cdt = (TextView) findViewById(R.id.cdt);
        ldt = (TextView) findViewById(R.id.ldt);
        superColor = (CardView) findViewById(R.id.supercolor);
        superColor.setCardBackgroundColor(color);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.del_nb);
        fab.setBackgroundTintList(ColorStateList.valueOf(color));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        delNBHint = (TextView) findViewById(R.id.del_nb_hint);
        delNBHint.setTextColor(color);
        // Shows the delete hint while a finger is on the button and hides it on release or cancel.
        // Returning false leaves the event unconsumed, so the long-press listener still receives
        // it.
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    delNBHint.setVisibility(View.VISIBLE);
                }
                if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) {
                    delNBHint.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });


        if(nbid!=null) {
            // Returning true consumes the long press, so no click follows it.
            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // atCount is read at press time. By then onCreate has filled it, because a
                    // long press can only happen after onCreate returns.
                    Intent intent = new Intent(NBActivity.this, DialogActivity.class).
                            putExtra("title", "确认删除笔记本").
                            putExtra("cont", "即将删除  1个笔记本 , " + atCount + "条笔记").
                            putExtra("qr", "确认,删除").putExtra("action", "1")
                            .putExtra("iid", nbid + "");
                    // onActivityResult acts only when request 127 comes back with result code 1.
                    NBActivity.this.startActivityForResult(intent, 127,
                            ActivityOptions.makeSceneTransitionAnimation(NBActivity.this).toBundle());
                    return true;
                }
            });
        }

        appbar = (AppBarLayout) findViewById(R.id.app_bar);
        cl = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();

        // Must be set before the NB lookup below, which is passed mContext.
        mContext = this;
        NB nb = new NB(nbid).getNB(mContext, true);
        atCount = nb.atCount;
        ((TextView)findViewById(R.id.ttat)).setText("含笔记数目  "+atCount);

        // Waits 320 ms off the UI thread, then animates the app bar taller.
        new WaitTask().execute(320);
        Button buttonqr = (Button)findViewById(R.id.button2);
        final Switch switchneg = (Switch) findViewById(R.id.switchNBshowinneg);
        final Switch switchtx = (Switch) findViewById(R.id.switchNBshowintx);
        editText = (EditText)findViewById(R.id.newnbn);
        cdt.setText("创建时间："+ DT.ts2dt(nb.cdt));
        ldt.setText("最近修改："+DT.ts2dt(nb.ldt));
        String info = nb.info;
        // A null, empty or blank info counts as 0. That checks switchneg and leaves switchtx as
        // the layout has it.
        if(info!=null&&!info.trim().equals("")) {
            ninfo = Integer.parseInt(info);
        } else {
            ninfo = 0;
        }
        // A ones digit of 1 means hidden, so the switch shows the inverse. Any other ones digit
        // counts as shown.
        if(ninfo%10==1) {
            switchneg.setChecked(false);
        } else {
            switchneg.setChecked(true);
        }
        // ninfo%100/10 picks the tens digit. For example, 215 gives 15/10 = 1, so the reminder
        // switch starts checked.
        if(ninfo%100/10==1) {
            switchtx.setChecked(true);
        }
        // Both listeners are attached after the setChecked calls above, so setting the initial
        // state fires no save or broadcast.
        switchneg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // ninfo/10*10 zeroes the ones digit and keeps the rest. Turning the switch on
                    // makes 11 into 10, and turning it off below makes 10 into 11.
                    new NB(nbid).setNinfo(mContext, ninfo/10*10+"");
                    ninfo = ninfo/10*10;
                    AToast.tsts(mContext,"插件与主页显示 开启");
                } else {
                    new NB(nbid).setNinfo(mContext, (ninfo/10*10+1)+"");
                    ninfo = ninfo/10*10+1;
                    AToast.tsts(mContext,"插件与主页显示 关闭");
                }

                // Both the home list reload and the widget broadcast follow a change to the ones
                // digit.
                IxdavioActivity.HomeFragment.reload();
                Intent intent = new Intent("com.ixdavio.widgetall");

                // Send the broadcast
                getApplicationContext().sendBroadcast(intent);
            }
        });
        switchtx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // Sets the tens digit to 1 and keeps the hundreds and up plus the ones digit:
                    // 1 becomes 0+10+1 = 11. Turning it off below makes 11 into 0+1 = 1.
                    new NB(nbid).setNinfo(mContext, (ninfo/100*100+10+ninfo%10)+"");
                    ninfo = ninfo/100*100+10+ninfo%10;
                    AToast.tsts(mContext,"提醒显示 开启");
                } else {
                    new NB(nbid).setNinfo(mContext, (ninfo/100*100+ninfo%10)+"");
                    ninfo = ninfo/100*100+ninfo%10;
                    AToast.tsts(mContext,"提醒显示 关闭");
                }

                Intent intent = new Intent("com.ixdavio.widgettx");

                // Send the broadcast
                getApplicationContext().sendBroadcast(intent);
            }
        });

        superColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ColorTask().execute();
            }
        });
        buttonqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Concatenating with "" turns the Editable into a String. An entry that is blank
                // after trim is ignored.
                String newn = (editText.getText()+"").trim();
                if(newn!=null&&!newn.equals("")) {
                    new NB(nbid,newn,"").setNBN(mContext);
                    tBtitle.setText(newn);
                    // The rename is already saved, so a failure while notifying GroupActivity is
                    // only printed.
                    try {
                        GroupActivity.onNBNChanged(nbid,newn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deletes through DataPrivateDB using the static mContext, so an NBActivity must have been
     * created first.
     */
    public static void delNB(String nbid) {
        DataPrivateDB dpdb= DataPrivateDB.newInstance(mContext);
        dpdb.delN(mContext,nbid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 127 matches the delete dialog started from the long press, and result code 1 is taken as
        // confirmation.
        if(requestCode==127&&resultCode==1) {
            try {
                GroupActivity.onNBdeled(nbid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each notification has its own try, so a failure in the first still lets this one run
            // and the screen close.
            try {
                IxdavioActivity.HomeFragment.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }
            onBackPressed();
        }
    }
    /**
     * Converts dp to pixels, rounding to the nearest pixel for positive values. For example, 210
     * dp at density 2.625 is 551.25, plus 0.5 is 551.75, truncated to 551.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Picks a random color off the UI thread, then applies, animates and saves it on the UI
     * thread. Each tap on the card starts a new task.
     */
    class ColorTask extends AsyncTask<Integer,Integer,Integer> {

        int red,green,blue;
        /**
         * Captured when the task is created, so the fade starts from the color shown at tap time.
         */
        int oldColor = color;
        public ColorTask() {
            super();
        }
        @Override
        protected Integer doInBackground(Integer... params) {
            // floor(random*255) gives 0 to 254 for each channel.
            red = (int) Math.floor(Math.random()*255);
            green = (int) Math.floor(Math.random()*255);
            blue = (int) Math.floor(Math.random()*255);
            // Redraws until the color is neither too light nor a strong green with little blue.
            // (250,240,240) sums to 730 and is rejected. (50,230,120) fails green>220 with
            // blue<150. (50,230,160) passes.
            while(red+green+blue>720||(green>200&&blue<100)||(green>220&&blue<150)) {
                red = (int) Math.floor(Math.random()*255);
                green = (int) Math.floor(Math.random()*255);
                blue = (int) Math.floor(Math.random()*255);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Integer integer) {
            // Color.rgb sets alpha to 255. This local hides the field, hence NBActivity.this.color
            // below.
            int color = Color.rgb(red,green,blue);
            superColor.setCardBackgroundColor(color);
            // ofArgb interpolates each ARGB channel, fading the container from the old color to
            // the new one over 300 ms, while the card changes at once.
            ObjectAnimator animator = ObjectAnimator.ofArgb(colorContainer,"backgroundColor",oldColor,color)
                    .setDuration(300);
            animator.start();
            oldColor = color;
            // Updates the field so the title click and later ColorTasks use the new color.
            NBActivity.this.color = color;
            // Stored as a signed decimal string, the form onCreate parses.
            new NB(nbid,""+color).setBg(mContext);
            try {
                GroupActivity.onNBBgChanged(nbid,color);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class WaitTask extends AsyncTask<Integer,Integer,Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Runs on the UI thread after the wait and grows the app bar from 210 to 320 dp over
            // 120 ms, easing in and out.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(210,320).setDuration(120);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Converts each animated dp value to pixels and sets the same params object
                    // again so the layout takes the new height.
                    cl.height = dp2px(NBActivity.this,((Integer)animation.getAnimatedValue()));
                    appbar.setLayoutParams(cl);
                }
            });
            valueAnimator.start();
            super.onPostExecute(integer);
        }
    }
}
