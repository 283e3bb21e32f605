/*
 * Lists the notebooks of one group, shows the group's creation and last-modified times, and offers
 * buttons to add a notebook and to delete the group. The group id, adapter, notebook count,
 * empty-list label, context and database are static, so other screens update this list through the
 * static methods here. Those methods only work after onCreate has filled these fields. The field
 * nbCount tracks the list size. It decides whether the empty label shows and whether deleting the
 * group is allowed. Deleting runs from a long press to DialogActivity with action "0", which calls
 * delG and returns result 1 here.
 */
package com.ixdavio;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixdavio.SwipeBack.SwipeBackActivity;
import com.ixdavio.adapters.GroupNBListAdapter;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.GP;
import com.ixdavio.models.NB;
import com.ixdavio.utils.DT;

import java.util.List;

public class GroupActivity extends SwipeBackActivity {

    /**
     * Id of the group on screen; static so that delG's caller, the notebook callbacks and createNB
     * all use the same group.
     */
    static String iid;
    String gn;
    static FloatingActionButton fab;
    TextView ldt, cdt, delGHint;
    /**
     * Kept equal to the number of notebooks in the list; when it is below 1 the empty label is
     * shown and the group may be deleted.
     */
    static int nbCount;
    static DataPrivateDB dpdb;

    static GroupNBListAdapter groupNBListAdapter;
    /**
     * Label shown only while the group has no notebooks.
     */
    static TextView kong;
    /**
     * Set in onCreate and read by delG and by GroupDTTask on its background thread.
     */
    static Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Intent intent = getIntent();
        iid = intent.getStringExtra("iid");
        gn = intent.getStringExtra("gn");
        RecyclerView rv;
        toolbar.setTitle(gn);
        setSupportActionBar(toolbar);
        kong = (TextView) findViewById(R.id.textView4);
        cdt = ((TextView) findViewById(R.id.cdt));
        ldt = ((TextView) findViewById(R.id.ldt));
        // Times are first shown from the intent extras, using 0 when an extra is absent.
        // GroupDTTask later replaces them with the values it reads for this group.
        cdt.setText("创建时间：" + DT.ts2dt(intent.getLongExtra("cdt", 0)));
        ldt.setText("最近修改：" + DT.ts2dt(intent.getLongExtra("ldt", 0)));

        // Stored statically because createNB, called from another screen, writes new notebooks
        // through it.
        dpdb = DataPrivateDB.newInstance(this);

        List<NB> mdata = (new NB()).getNBs(this, iid);
        nbCount = mdata.size();
        if (nbCount < 1) kong.setVisibility(View.VISIBLE);


        rv = (RecyclerView) findViewById(R.id.gplist);
        rv.setLayoutManager(new LinearLayoutManager(this));
        groupNBListAdapter = new GroupNBListAdapter(this, mdata, rv);
        rv.setAdapter(groupNBListAdapter);
        groupNBListAdapter.setOnClickListener(new GroupNBListAdapter.OnClickListener() {
            @Override
            public void onClick(NB nb) {
                // Id, name and background are passed as strings by joining each with an empty
                // string.
                startActivity(new Intent(GroupActivity.this, NBActivity.class).
                        putExtra("nbid", "" + nb.iid).
                        putExtra("nbn", "" + nb.nbn).
                        putExtra("bg", "" + nb.bg));
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add button stays hidden while the add screen is open; backFromNewNB shows it
                // again. The empty label is hidden too, and stat 0 of backFromNewNB restores it.
                fab.setVisibility(View.INVISIBLE);
                if (nbCount < 1) kong.setVisibility(View.INVISIBLE);
                startActivity(new Intent(GroupActivity.this, AddNBActivity.class),
                        ActivityOptions.makeSceneTransitionAnimation(GroupActivity.this).toBundle()
                );
            }
        });

        delGHint = (TextView) findViewById(R.id.del_g_hint);
        FloatingActionButton delG = (FloatingActionButton) findViewById(R.id.del_group);
        // Shows a hint while the finger is down and hides it on release. It returns false so that
        // the long-click listener still receives the events.
        delG.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (nbCount > 0) {
                        delGHint.setText("仅在组内不存在笔记本时可删除组");
                        delGHint.setVisibility(View.VISIBLE);
                    } else {
                        delGHint.setText("长按删除当前组");
                        delGHint.setVisibility(View.VISIBLE);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    delGHint.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });
        delG.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false with notebooks present makes the long press do nothing.
                if (nbCount > 0) return false;
                Intent intent = new Intent(GroupActivity.this, DialogActivity.class)
                        .putExtra("title", "确认删除组")
                        .putExtra("cont", "即将删除组  " + gn)
                        .putExtra("qr", "确认,删除")
                        .putExtra("action", "0")
                        .putExtra("iid", "" + iid);
                // Request code 127 is the one onActivityResult checks to learn the dialog's
                // outcome.
                startActivityForResult(intent
                        , 127
                        , ActivityOptions.makeSceneTransitionAnimation(GroupActivity.this).toBundle());
                return true;
            }
        });
        // mContext must be set before the task starts, because doInBackground reads it.
        mContext = this;
        (new GroupDTTask()).execute();
    }

    /**
     * Reads the group's times away from the main thread. onPostExecute then writes them to the
     * labels on the UI thread.
     */
    class GroupDTTask extends AsyncTask<Integer, Integer, Integer> {
        GP gp;

        @Override
        protected Integer doInBackground(Integer... params) {
            gp = new GP(iid);
            gp.getdt(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            cdt.setText("创建时间：" + DT.ts2dt(gp.cdt));
            ldt.setText("最近修改：" + DT.ts2dt(gp.ldt));
            super.onPostExecute(integer);
        }
    }

    /**
     * Called from DialogActivity when the user confirms; it opens the database with the context of
     * the most recently created GroupActivity.
     */
    static public void delG(String gid) {
        DataPrivateDB dpdb = DataPrivateDB.newInstance(mContext);
        dpdb.delGGonly(gid);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 1 means the group was deleted; a cancel leaves this screen open. A failure
        // while telling the kitchen fragment is printed, and the screen still closes.
        if (requestCode == 127) {
            if (resultCode == 1) {
                try {
                    IxdavioActivity.KitchenFragment.ongroupdeled(iid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                onBackPressed();
            }
        }
    }

    /**
     * Finds the first notebook whose id, as a string, equals _iid, removes it, then resyncs
     * nbCount from the list size. Any exception, such as the adapter not yet being set, is printed
     * and ignored.
     */
    static public void onNBdeled(String _iid) {
        try {
            if(groupNBListAdapter.mData!=null) {
                int i =0;
                int j = groupNBListAdapter.mData.size();
                for (; i < j; i++) {
                    if (_iid.equals("" + groupNBListAdapter.mData.get(i).iid)) {
                        groupNBListAdapter.mData.remove(i);
                        break;
                    }
                }
                // i is the matched item's position, which the adapter uses to animate the removal;
                // an id that is not in this list removed nothing.
                if (i < j) groupNBListAdapter.notifyItemRemoved(i);
                nbCount = groupNBListAdapter.mData.size();
            }else{
                nbCount = 0;
            }
            if(nbCount<1) kong.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same search as onNBdeled, stores the colour as a string, and refreshes only the
     * matching row; an unknown id changes nothing.
     */
    static public void onNBBgChanged(String _iid, int bg) {
        try {
            if(groupNBListAdapter.mData!=null) {
                int i = 0;
                int j = groupNBListAdapter.mData.size();
                for (; i < j; i++) {
                    if (_iid.equals("" + groupNBListAdapter.mData.get(i).iid)) {
                        groupNBListAdapter.mData.get(i).bg="" + bg;
                        break;
                    }
                }
                if (i < j) groupNBListAdapter.notifyItemChanged(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames the matching notebook in place and redraws only that row; when no id matches,
     * nothing is updated.
     */
    static public void onNBNChanged(String _iid, String nbn) {
        try {
            if(groupNBListAdapter.mData!=null) {
                int i = 0;
                int j = groupNBListAdapter.mData.size();
                for (; i < j; i++) {
                    if (_iid.equals("" + groupNBListAdapter.mData.get(i).iid)) {
                        groupNBListAdapter.mData.get(i).nbn=nbn;
                        break;
                    }
                }
                if (i < j) groupNBListAdapter.notifyItemChanged(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on return from the add screen. Stat 0 means no notebook was made, so the empty label
     * hidden by the add button comes back if the list is empty. Stat 1 leaves it alone, because
     * createNB has already set it.
     */
    static void backFromNewNB(int stat) {
        fab.setVisibility(View.VISIBLE);
        switch (stat) {
            case 0://keep
                if (nbCount < 1) kong.setVisibility(View.VISIBLE);
                break;
            case 1://clean
                break;
        }
    }

    /**
     * Writes the notebook under this group and adds it to the list with the id the database
     * returns. After the increment, a count of 0 becomes 1, so the empty label is set to GONE. A
     * failure is printed, and the list is left unchanged.
     */
    static void createNB(String NBN, int background) {
        try {
            String id = dpdb.addN(NBN, background, iid, null, true);
            nbCount++;
            if (nbCount < 1) kong.setVisibility(View.VISIBLE);
            else kong.setVisibility(View.GONE);
            groupNBListAdapter.addNB(new NB("" + id, NBN, "" + background));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
