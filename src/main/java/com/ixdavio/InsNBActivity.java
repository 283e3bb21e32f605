/*
 * An activity that shows one notebook's notes as cards in a RecyclerView, under a header with the
 * notebook's name, colour, dates and note count. Loading is chained: load reads the intent extras
 * and puts a menu card at index 0, LoadNBHeader reads the notebook in the background, then starts
 * HomeFLoader, which appends the first page of notes and installs the click, long-click,
 * scroll-bottom and delete listeners. A long click enters a selection mode in which taps toggle
 * cards, and delAll removes the selected notes' pictures, database rows and adapter rows. Static
 * fields hold the latest instance's list, adapter, notebook id and count so that the static
 * methods can change this screen from outside it.
 */
package com.ixdavio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavio.SwipeBack.SwipeBackActivity;
import com.ixdavio.adapters.HomeRclAdapter;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.HomeCardData;
import com.ixdavio.models.HomeCardLoader;
import com.ixdavio.models.NB;
import com.ixdavio.utils.DT;
import com.ixdavio.utils.FileOp;

import java.util.ArrayList;
import java.util.List;

public class InsNBActivity extends SwipeBackActivity {
    /**
     * Static so that reloadone and the background tasks can read it; set on each load from the
     * "iid" extra.
     */
    static String nbid;
    String nbn;
    int color;
    AppBarLayout appBar;
    TextView insnbn, cdt, ldt, ttat;
    LinearLayout colorContainer;
    DataPrivateDB dpdb;
    FloatingActionButton fab;
    static RecyclerView mRecyclerView;
    static HomeRclAdapter homeRclAdapter;
    HomeRclAdapter.OnClickListener clickListenerDel;
    HomeRclAdapter.OnClickListener clickListenerNormal;
    HomeRclAdapter.OnLongClickListener longClickListener;
    /**
     * Note count shown in the header: set from the notebook by LoadNBHeader, lowered by deletions
     * and set back to 0 whenever it drops below 1.
     */
    static int atCount;
    CardView homeAllDel;
    TextView homealldeltxt;
    static TextView kong;
    /**
     * Number of currently selected cards; a value above 0 means selection mode is on, which
     * onBackPressed checks.
     */
    int delCount = 0;
    //打开详情前appbar是否处于展开状态
    Boolean exped = true;
    /**
     * Holds this activity statically so the static methods can build intents and loaders and, in
     * reloadone, cast back to reach ttat.
     */
    static Context mContext;
    /**
     * Parallel lists for the selection: note ids in preDeli and adapter positions in preDelp,
     * appended on select and removed by value on deselect.
     */
    List<String> preDeli;
    List<Integer> preDelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ins_nb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        insnbn = (TextView) findViewById(R.id.insnbn);
        colorContainer = (LinearLayout) findViewById(R.id.color_container);
        cdt = (TextView) findViewById(R.id.cdt);
        ldt = (TextView) findViewById(R.id.ldt);
        ttat = (TextView) findViewById(R.id.ttat);
        mRecyclerView = (RecyclerView) findViewById(R.id.innbmm);
        // Assigned before load, because load and every task it starts use mContext.
        mContext = this;
        homeAllDel = (CardView) findViewById(R.id.home_all_del);
        homealldeltxt = (TextView) findViewById(R.id.homealldeltxt);
        kong = (TextView) findViewById(R.id.textView4);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Created before any listener exists, because the selection listeners append to them.
        preDeli = new ArrayList<>();
        preDelp = new ArrayList<>();
        Intent intent = getIntent();
        load(intent);
    }

    void load(Intent intent) {
        nbid = intent.getStringExtra("iid");
        nbn = intent.getStringExtra("nbn");
        insnbn.setText(nbn);
        // The colour arrives as a String extra and is parsed, so a missing or non-numeric "bg"
        // throws NumberFormatException here.
        color = Integer.parseInt(intent.getStringExtra("bg"));
        colorContainer.setBackgroundColor(color);
        dpdb = DataPrivateDB.newInstance(mContext);
        // Starts the loading chain; the note list itself is filled only after the header task
        // finishes.
        new LoadNBHeader().execute();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        List<HomeCardData> mdata = new ArrayList<>();
        // Placeholder card with type -2 at index 0, so real notes start at position 1; quickAT
        // inserts at 1 and HomeFLoader reports its rows from 1.
        HomeCardData menucard = new HomeCardData();
        menucard.type = -2;
        menucard.iid = "-1";
        mdata.add(menucard);
        homeRclAdapter = new HomeRclAdapter(mContext, mdata, mRecyclerView);
        mRecyclerView.setAdapter(homeRclAdapter);
        //两个按钮
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 7200; onActivityResult only reacts to code 0, so returning from the
                // editor changes nothing there.
                startActivityForResult(new Intent(mContext, EditActivity.class).putExtra("lockNB", nbn)
                        .putExtra("nbid", nbid)
                        .putExtra("bg", color), 7200
                        , ActivityOptions.makeSceneTransitionAnimation(InsNBActivity.this).toBundle());

            }
        });

        insnbn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(InsNBActivity.this, NBActivity.class)
                        .putExtra("nbid", nbid).putExtra("nbn", "" + nbn)
                        .putExtra("bg", "" + color));
            }
        });

    }

    //在标题卡片下方插入一条新卡片
    public static void quickAT(String ATid, String title, String content, String vdt, String sig, String loc, int type) {
        // Before any load has run the adapter is null and the call does nothing.
        if (homeRclAdapter != null) {
            homeRclAdapter.addItem(new HomeCardData(ATid, title, content, vdt, sig, loc, type), 1);
        }
    }

    @Override
    public void onBackPressed() {

        // Back while cards are selected restores them and leaves selection mode instead of closing
        // the screen.
        if (delCount > 0) {
            cancelDel(true);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    static void backfromdt() {
        // Brings the list back to full opacity after it was faded to 0.2 when a detail screen was
        // opened.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRecyclerView, "Alpha", 1).setDuration(100);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
    }

    @Override
    public void onActivityResult(int req, int res, Intent intent) {
        // Code 0 is the detail screen; if the app bar was collapsed before opening it, collapse it
        // again, since the tap handler had expanded it.
        if (req == 0) {
            if (!exped) {
                appBar.setExpanded(false, true);
            }
        }

        super.onActivityResult(req, res, intent);
    }


    //撤销删除

    public void cancelDel(Boolean back) {
        // With back true, each selected card's chosen flag is reset and its visible card animated
        // back; with false, as after delAll or after deselecting the last card, only the mode and
        // lists are reset.
        homeAllDel.setVisibility(View.GONE);
        homealldeltxt.setText("全部删除");
        delCount = 0;
        //更改点击事件
        homeRclAdapter.setOnClickListener(clickListenerNormal);
        homeRclAdapter.setOnLongClickListener(longClickListener);
        //复原卡片
        for (int i = 0; i < preDelp.size() && back == true; i++) {
            homeRclAdapter.mData.get(preDelp.get(i)).chosen = 0;
            // Returns null for cards scrolled off screen, which then match neither holder type and
            // only get their data flag reset.
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(preDelp.get(i));
            if (viewHolder instanceof HomeRclAdapter.TxtHolder) {
                HomeRclAdapter.TxtHolder txtHolder = (HomeRclAdapter.TxtHolder) viewHolder;
                getPreDelBack(txtHolder.cd);
            } else if (viewHolder instanceof HomeRclAdapter.ImgHolder) {
                HomeRclAdapter.ImgHolder imgHolder = (HomeRclAdapter.ImgHolder) viewHolder;
                getPreDelBack(imgHolder.cd);
            }
        }
        //归零
        preDeli = null;
        preDeli = new ArrayList<>();
        preDelp = null;
        preDelp = new ArrayList<>();

    }

    /**
     * Undoes the selection look (scale 0.8, alpha 0.7, shift 50) over 200 ms.
     */
    public static void getPreDelBack(View cd) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator Xanimator = ObjectAnimator.ofFloat(cd, "scaleX", 1f);
        ObjectAnimator Yanimator = ObjectAnimator.ofFloat(cd, "scaleY", 1f);
        ObjectAnimator Aanimator = ObjectAnimator.ofFloat(cd, "alpha", 1f);
        ObjectAnimator Lanimator = ObjectAnimator.ofFloat(cd, "translationX", 0);
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(Xanimator).with(Yanimator).with(Aanimator).with(Lanimator);
        animatorSet.start();
    }


    //删除所有项目
    public void delAll() {
        // The count is lowered by the number of selected ids before the empty-state check below.
        atCount -= preDeli.size();
        if (preDeli.size() > 0) {
            String delids = "";
            // Joins the ids; for ids a, b, c the result is "'a' or ATid='b' or ATid='c'".
            for (int i = 0; i < preDeli.size(); i++) {
                if (i == preDeli.size() - 1)
                    delids += "'" + preDeli.get(i) + "'";
                else
                    delids += "'" + preDeli.get(i) + "' or ATid=";
            }
            //删除预览图
            List<String> picsdel = new ArrayList<>();
            // Picture paths are read through the stored positions before multiDel, since removing
            // rows shifts later positions.
            for (int i = 0; i < preDelp.size(); i++) {
                String tmp = homeRclAdapter.mData.get(preDelp.get(i)).picUri;
                if (tmp != null && tmp != "" && tmp.length() != 0) {
                    picsdel.add(tmp);
                }
            }
            // Order of removal: picture files first, then database rows, then adapter rows.
            FileOp fileOp = new FileOp(mContext);
            fileOp.delpics(picsdel);
            //SQL删除
            dpdb.delATs(delids);
            //适配器删除
            homeRclAdapter.multiDel(preDeli);
            // Below 1 shows the empty hint and clamps the count at 0.
            if (atCount < 1) {
                kong.setVisibility(View.VISIBLE);
                atCount = 0;
            }else{
                kong.setVisibility(View.INVISIBLE);
            }
            ttat.setText("含笔记数目  " + atCount);

            //重置选中项目的数据
            preDelp = null;
            preDelp = new ArrayList<>();
            //更改状态
            cancelDel(false);
            IxdavioActivity.HomeFragment.reload();
        }
    }

    public static void reloadone(String atid, String _nbid) {
        // A note whose notebook id differs from this notebook's is removed from the list and the
        // count drops by one; otherwise the card is reloaded and replaced in place. Requires nbid
        // to be set by a prior load.
        if (!nbid.equals(_nbid)) {
            //不在同一个记事本中，仅通知自身数据更改
            for (int i = 0; i < homeRclAdapter.mData.size(); i++) {
                if (homeRclAdapter.mData.get(i).iid.equals(atid)) {
                    homeRclAdapter.mData.remove(i);
                    homeRclAdapter.notifyItemRemoved(i);
                    break;
                }
            }
            // Decremented even when no row with that id was found in the list.
            if (--atCount < 1) {
                kong.setVisibility(View.VISIBLE);
                atCount = 0;
            }else{
                kong.setVisibility(View.INVISIBLE);
            }
            ((InsNBActivity) mContext).ttat.setText("含笔记数目  " + atCount);
        } else {
            // The fresh card is loaded once before searching, then put at the same index so
            // neighbouring positions do not shift.
            HomeCardData homeCardData = HomeCardLoader.newInstance().loadone(mContext, atid);
            for (int i = 0; i < homeRclAdapter.mData.size(); i++) {
                if (homeRclAdapter.mData.get(i).iid.equals(atid)) {
                    homeRclAdapter.mData.remove(i);
                    homeRclAdapter.mData.add(i, homeCardData);
                    homeRclAdapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Loads the next page of notes after a given position when the list is scrolled to its bottom.
     */
    class SBTask extends AsyncTask<Integer, Integer, Integer> {
        List<HomeCardData> data;
        int position;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Kept for onPostExecute, which inserts the page right after this position.
            position = params[0];
            data = HomeCardLoader.newInstance().contiLoad(mContext, params[0], nbid);
            return data.size();
        }

        @Override
        protected void onPostExecute(Integer i) {
            if (i > 0) {
                HomeRclAdapter.canload = true;
                // New rows go right after the reported position, here on the UI thread that reads
                // the list. canload is set back to true only when rows came back, so an empty page
                // stops further loading.
                homeRclAdapter.mData.addAll(position + 1, data);
                homeRclAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(i);
        }
    }


    /**
     * Loads the first page of notes for this notebook and then wires every interaction on the
     * list.
     */
    class HomeFLoader extends AsyncTask<Integer, HomeCardData, List<HomeCardData>> {
        @Override
        protected List<HomeCardData> doInBackground(Integer... params) {
            try {
                Thread.sleep(27);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            List<HomeCardData> mdata = new ArrayList<>();

            mdata.addAll(HomeCardLoader.newInstance().initLoad(mContext, nbid));
            return mdata;
        }

        @Override
        protected void onPostExecute(List<HomeCardData> mdata) {
            homeRclAdapter.mData.addAll(mdata);
            // The list held only the menu card, so n new rows occupy positions 1 to n.
            homeRclAdapter.notifyItemRangeInserted(1, mdata.size());
            //itemView点击事件接收回调写在这
            clickListenerNormal = new HomeRclAdapter.OnClickListener() {
                @Override
                public void onClickListener(View view, String iid, int position) {
                    //启动详情界面
                    Intent intent = new Intent(mContext, DetailActivity.class);
                    // The card's fields travel as extras so the detail screen can show them
                    // without reloading.
                    intent.putExtra("iid", "" + iid);
                    intent.putExtra("cont", homeRclAdapter.mData.get(position).content);
                    intent.putExtra("pic", homeRclAdapter.mData.get(position).picUri);
                    intent.putExtra("dt", homeRclAdapter.mData.get(position).datetime);
                    intent.putExtra("sig", homeRclAdapter.mData.get(position).sig);
                    intent.putExtra("title", homeRclAdapter.mData.get(position).title);
                    intent.putExtra("loc", homeRclAdapter.mData.get(position).loc);
                    intent.putExtra("type", homeRclAdapter.mData.get(position).type);
                    intent.putExtra("ocont", homeRclAdapter.mData.get(position).oCont);
                    startActivityForResult(intent, 0
                            , ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) mContext, view, "toD").toBundle());
                    // Fades the list during the shared-element transition; backfromdt restores it.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRecyclerView, "Alpha", 0.2f).setDuration(100);
                    objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    objectAnimator.start();
                    //设置展开状态
                    if (appBar.getY() < -200) {
                        exped = false;
                    } else {
                        exped = true;
                    }
                    appBar.setExpanded(true, true);
                }
            };
            //itemview 事件监听

            clickListenerDel = new HomeRclAdapter.OnClickListener() {
                @Override
                public void onClickListener(View view, String iid, int position) {
                    //半透明的卡片已被选中，再次点击取消选中
                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator Xanimator;
                    ObjectAnimator Yanimator;
                    ObjectAnimator Aanimator;
                    ObjectAnimator Lanimator;
                    // Selection animates alpha to 0.7, so an alpha under 0.9 is read as already
                    // selected; a tap toggles it off, otherwise on.
                    if (view.getAlpha() < 0.9) {

                        homeRclAdapter.mData.get(position).chosen = 0;
                        delCount--;
                        preDeli.remove(iid);
                        // Cast to Integer so List.remove removes by value, not by index.
                        preDelp.remove((Integer) position);
                        Xanimator = ObjectAnimator.ofFloat(view, "scaleX", 1f);
                        Yanimator = ObjectAnimator.ofFloat(view, "scaleY", 1f);
                        Aanimator = ObjectAnimator.ofFloat(view, "alpha", 1f);
                        Lanimator = ObjectAnimator.ofFloat(view, "translationX", 0);
                    } else {

                        // 7 marks the card selected in the data; 0 means not selected.
                        homeRclAdapter.mData.get(position).chosen = 7;
                        delCount++;
                        preDeli.add(iid);
                        preDelp.add(position);
                        Xanimator = ObjectAnimator.ofFloat(view, "scaleX", 0.8f);
                        Yanimator = ObjectAnimator.ofFloat(view, "scaleY", 0.8f);
                        Aanimator = ObjectAnimator.ofFloat(view, "alpha", 0.7f);
                        Lanimator = ObjectAnimator.ofFloat(view, "translationX", 50f);
                    }
                    animatorSet.setDuration(200);
                    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animatorSet.play(Xanimator).with(Yanimator).with(Aanimator).with(Lanimator);
                    animatorSet.start();


                    // Deselecting the last card leaves selection mode; false because nothing is
                    // left to animate back.
                    if (delCount <= 0) {
                        cancelDel(false);
                    } else {
                        homealldeltxt.setText("全部删除（" + delCount + "）");
                    }

                }

            };

            // A long click starts selection with that one card, setting the count to 1 rather than
            // adding to it.
            longClickListener = new HomeRclAdapter.OnLongClickListener() {
                @Override
                public void onLongClickListener(View view, String iid, int position) {
                    //弹出删除控件
                    homeAllDel.setVisibility(View.VISIBLE);
                    homealldeltxt.setText("全部删除（1）");
                    delCount = 1;
                    preDeli.add(iid);
                    preDelp.add(position);
                    homeRclAdapter.mData.get(position).chosen = 7;
                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator Xanimator = ObjectAnimator.ofFloat(view, "scaleX", 0.8f);
                    ObjectAnimator Yanimator = ObjectAnimator.ofFloat(view, "scaleY", 0.8f);
                    ObjectAnimator Aanimator = ObjectAnimator.ofFloat(view, "alpha", 0.7f);
                    ObjectAnimator Lanimator = ObjectAnimator.ofFloat(view, "translationX", 50f);
                    animatorSet.setDuration(200);
                    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animatorSet.play(Xanimator).with(Yanimator).with(Aanimator).with(Lanimator);
                    animatorSet.start();
                    //卡片设置
                    homeRclAdapter.setOnClickListener(clickListenerDel);
                    homeRclAdapter.setOnLongClickListener(null);
                }

            };
            homeRclAdapter.setOnClickListener(clickListenerNormal);
            homeRclAdapter.setOnLongClickListener(longClickListener);
            // pos is handed to SBTask, which appends the next page after it.
            homeRclAdapter.setOnScrollBottomListener(new HomeRclAdapter.OnScrollBottomListener() {
                @Override
                public void onScrollBottomListener(int pos) {
                    new SBTask().execute(pos);
                }
            });


            // The delete card removes every selected note at once.
            homeAllDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delAll();
                }
            });
            super.onPostExecute(mdata);
        }
    }

    /**
     * Reads the notebook record off the UI thread, then fills the header and starts the list load.
     */
    class LoadNBHeader extends AsyncTask<Integer, Integer, Integer> {
        NB nb;

        @Override
        protected Integer doInBackground(Integer... params) {
            // The result is kept in a field because doInBackground returns null and onPostExecute
            // reads nb.
            nb = new NB(nbid).getNB(mContext, true);
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            cdt.setText("创建时间：" + DT.ts2dt(nb.cdt));
            ldt.setText("最近修改：" + DT.ts2dt(nb.ldt));
            // Seeds the count that delAll and reloadone later lower.
            atCount = nb.atCount;
            ttat.setText("含笔记数目  " + atCount);
            if (atCount < 1) {
                kong.setVisibility(View.VISIBLE);
            } else {
                kong.setVisibility(View.GONE);
            }
            // Started only here, so the note list always loads after the header and count are set.
            new HomeFLoader().execute();
            super.onPostExecute(integer);
        }
    }

}
