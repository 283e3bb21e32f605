/*
 * Runs the main screen, a two-page ViewPager with a home card list and a kitchen group list that
 * share one floating button, a search field and a toolbar header. onCreate sets the static
 * context, starts AppLoader to bind the views and shows the header bitmaps, either read from
 * private files or built by TxLoader. AppLoader then calls loadApp, which attaches the pager
 * adapter and every listener. The activity and its static nested fragments share state through
 * static fields (views, adapters, the delete selection), so a fragment method can change activity
 * views, and the reverse. Delayed UI steps run through a one-shot Timer that posts to a Handler
 * made on the UI thread.
 */
package com.ixdavio;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavio.adapters.ExpViewAdapter;
import com.ixdavio.adapters.HomeRclAdapter;
import com.ixdavio.anim.SrchAnim;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.models.ExBitmap;
import com.ixdavio.models.GP;
import com.ixdavio.models.HomeCardData;
import com.ixdavio.models.HomeCardLoader;
import com.ixdavio.utils.BlurUtil;
import com.ixdavio.utils.FileOp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxdavioActivity extends AppCompatActivity{

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Whether the app bar was expanded when a card detail was opened; onActivityResult collapses
     * the bar again only when this is false.
     */
    static Boolean exped = true;
    /**
     * fake is the card shown in place of the button while search is open, and its visibility is
     * how other methods tell that search is open. iinp is the quick-input card, hidden while the
     * detail screen, delete mode or the kitchen page is up.
     */
    static CardView fake,iinp;
    /**
     * Static so the nested static fragments and the background tasks can reach the activity; it is
     * set in onCreate before any task starts.
     */
    static Context mContext;
    /**
     * Width of the search card's layout params, saved when search opens and passed to reverseAnim
     * when it closes.
     */
    int srchwidth;
    EditText editText;
    ImageView hdbg;
    static CardView homeAllDel;
    static TextView homealldeltxt;
    CardView tximg;
    /**
     * Index of the last selected page, updated at the end of onPageSelected; onBackPressed reads
     * it to go back to the home page from the kitchen page.
     */
    int from=0;
    ImageView txhd;
    static AppBarLayout appbar;
    static FloatingActionButton fab;
    FrameLayout kitchenHeader;
    /**
     * The two behaviours of the shared floating button; returnKitchen and leaveKitchen swap
     * between them.
     */
    View.OnClickListener fabclickhome,fabclickkitchen;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is set before AppLoader runs because AppLoader and loadApp use it through the
        // fragments.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ixdavio);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        mContext = this;

        // The pager and the other views are bound in AppLoader, so loadApp, and with it every
        // listener, runs only after that task posts its result.
        AppLoader al = new AppLoader();
        al.execute("");

        appbar = (AppBarLayout)findViewById(R.id.appbar);
        hdbg = (ImageView)findViewById(R.id.hd);
        txhd = (ImageView) findViewById(R.id.img);

        // Reads the saved head image from the private file. If the file is missing, TxLoader fills
        // in the static bitmaps and later calls loadTX.
        try{
            FileInputStream fistx = mContext.openFileInput("txhd");
            ExBitmap.bitmaptxhdbg = BitmapFactory.decodeStream(fistx);
            txhd.setImageBitmap(ExBitmap.bitmaptxhdbg);
            fistx.close();
        }catch (FileNotFoundException e){
            new TxLoader().execute();
        }catch (IOException e){

        }

        // Reads the blurred header image. If only this file is missing, the bitmap above is
        // already set, so the TxLoader started here takes its blur-and-save branch. AsyncTask runs
        // tasks one after another by default, so a second TxLoader from the block above finishes
        // first.
        try{
            FileInputStream fisbg = mContext.openFileInput("tx");
            ExBitmap.bitmaphdbg = BitmapFactory.decodeStream(fisbg);
            hdbg.setImageBitmap(ExBitmap.bitmaphdbg);
            ((CollapsingToolbarLayout)findViewById(R.id.toolbar_layout)).setContentScrim(new BitmapDrawable(mContext.getResources(),ExBitmap.bitmaphdbg));
            fisbg.close();
        }catch (FileNotFoundException e){
            new TxLoader().execute();
        }catch (IOException e){

        }
    }

    /**
     * Applies the static bitmaps to the head image, the header background and the collapsing
     * toolbar scrim. TxLoader calls it on the UI thread once the bitmaps exist.
     */
    void loadTX(){
        txhd.setImageBitmap(ExBitmap.bitmaptxhdbg);
        hdbg.setImageBitmap(ExBitmap.bitmaphdbg);
        ((CollapsingToolbarLayout)findViewById(R.id.toolbar_layout)).setContentScrim(new BitmapDrawable(mContext.getResources(),ExBitmap.bitmaphdbg));
    }

    /**
     * Wires the pager, the quick-input card, both button behaviours, search, delete-all and the
     * avatar card. It must run after AppLoader has bound these fields, since it dereferences each
     * of them.
     */
    private void loadApp(){
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Moving to the kitchen page hides the home controls, switches the button to its
                // add behaviour and ends any delete selection without keeping the marks. Moving
                // back restores the home controls.
                switch (position){
                    case 1:
                        leaveHome();
                        returnKitchen();
                        if(HomeFragment.delCount>0){
                            HomeFragment.cancelDel(true);
                        }
                        break;
                    case 0:
                        // leaveKitchen uses kitchenHeader, which only returnKitchen assigns, so
                        // the kitchen look is undone only when the previous page was the kitchen.
                        if(from == 1) {
                            leaveKitchen();
                        }
                        returnHome();
                        break;
                }
                from = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // A tap opens quick input. A long press opens EditActivity for a result with request code
        // 7200. Both use a scene transition.
        iinp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IxdavioActivity.this,QuickInpActivity.class);
                startActivity(intent,
                        ActivityOptions.makeSceneTransitionAnimation(IxdavioActivity.this).toBundle());
            }
        });
        iinp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                IxdavioActivity.this.startActivityForResult(new Intent(mContext,EditActivity.class),7200,
                        ActivityOptions.makeSceneTransitionAnimation(IxdavioActivity.this).toBundle());
                return true;
            }
        });

        // Opening search takes two delayed steps: after 100 ms the button is swapped for the
        // search card and the card widens to screen width, and 180 ms later the text field gets
        // focus and the soft keyboard is toggled. The Timer thread only posts messages, so the
        // view work runs on the UI thread where the handlers were created.
        fabclickhome = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Timer timer = new Timer();

                final Handler handler1 = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        editText.setFocusable(true);
                        editText.setFocusableInTouchMode(true);
                        editText.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) editText.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        super.handleMessage(msg);
                    }
                };

                final Handler handler = new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        fake = (CardView) findViewById(R.id.fakefab);
                        fake.setVisibility(View.VISIBLE);
                        fab.setVisibility(View.INVISIBLE);

                        CoordinatorLayout.LayoutParams pa = (CoordinatorLayout.LayoutParams) fake.getLayoutParams();

                        srchwidth = pa.width;

                        // A zero width skips the animation and the keyboard step, which leaves the
                        // search card shown with the button hidden.
                        if(srchwidth!=0) {
                            DisplayMetrics dm = new DisplayMetrics();
//获取屏幕信息
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // The animation target is the full screen width in pixels, taken from
                            // the resources' display metrics.
                            int swidth = getResources().getDisplayMetrics().widthPixels;

                            SrchAnim srchAnim = new SrchAnim(mContext, fake);
                            srchAnim.startAnim(swidth);

                            ImageView close = (ImageView) findViewById(R.id.ssrch);
                            close.setVisibility(View.INVISIBLE);

                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message message = new Message();
                                    message.what = 0;
                                    handler1.sendMessage(message);
                                    // Cancelling from inside the task ends the Timer thread after
                                    // its single run.
                                    timer.cancel();
                                }
                            }, 180);
                            super.handleMessage(msg);
                        }
                    }
                };

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 0;
                        handler.sendMessage(message);
                        timer.cancel();
                    }
                },100);

            }
        };

        // On the kitchen page the button opens AddGPActivity and hides itself; backfromnewgp shows
        // it again.
        fabclickkitchen = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                IxdavioActivity.this.startActivity(new Intent(IxdavioActivity.mContext,AddGPActivity.class),
                        ActivityOptions.makeSceneTransitionAnimation(IxdavioActivity.this).toBundle());
                v.setVisibility(View.INVISIBLE);
            }
        };

        fab.setOnClickListener(fabclickhome);

        ImageView clssrch = (ImageView) findViewById(R.id.closeSrch);
        clssrch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clrsrch(0);
            }
        });

        homeAllDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.delAll();
            }
        });

        // The avatar card acts as a back control first: it ends delete mode if cards are marked,
        // else closes an open search, and only otherwise opens MeActivity with the shared element
        // "toMe".
        tximg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(HomeFragment.delCount>0){
                    HomeFragment.cancelDel(true);
                }else if(fake != null && fake.getVisibility() == View.VISIBLE){
                    clrsrch(0);}
                else {
                    startActivity(new Intent(mContext,MeActivity.class),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(((Activity) mContext),v,"toMe").toBundle());
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each edit reloads the home list at once: trimmed non-empty text runs a search load,
            // and empty text, including the clear done by clrsrch, restores the full list.
            @Override
            public void afterTextChanged(Editable s) {
                if((""+s).trim().length()>0){
                    HomeFragment.reload((""+s).trim());
                }else{
                    HomeFragment.reload();
                }
            }
        });
    }

    /**
     * Closes search: clearing the text reloads the full list through the watcher, the card shrinks
     * back to the saved width, and 180 ms later the search icon returns and the card hides. The
     * button is shown again only when i is 0, which is the value every caller passes.
     */
    public void clrsrch(int i){
        this.editText.setText("");
        SrchAnim srchAnim = new SrchAnim(mContext,fake);
        srchAnim.reverseAnim(srchwidth);

        final int finalI = i;
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                ImageView close = (ImageView) findViewById(R.id.ssrch);
                close.setVisibility(View.VISIBLE);
                if(finalI == 0){
                    fab.setVisibility(View.VISIBLE);
                }
                fake.setVisibility(View.INVISIBLE);
                super.handleMessage(msg);
            }
        };

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
                timer.cancel();
            }
        }, 180);
    }

    public static void backfromnewgp(){
        fab.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the kitchen page is selected: hides quick input, makes sure the button is
     * visible after an AddGPActivity launch hid it, and closes search if it is open.
     */
    public void leaveHome(){
        iinp.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        if(fake != null && fake.getVisibility() == View.VISIBLE){
            clrsrch(0);
        }
    }

    public void returnHome(){
        iinp.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the home look of the button (search icon, white tint, search behaviour). Alpha is
     * set to 0 so the next fade-in in returnKitchen starts from transparent.
     */
    public void leaveKitchen(){
        fab.setImageResource(R.drawable.ssrch);
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        kitchenHeader.setVisibility(View.GONE);

        kitchenHeader.setAlpha(0);

        fab.setOnClickListener(fabclickhome);

    }

    /**
     * Gives the button the kitchen look and fades the kitchen header to full alpha in 200 ms. It
     * asks the kitchen fragment to reload, which needs that fragment's view to exist; the pager
     * creates the page next to the current one ahead of time.
     */
    public void returnKitchen(){
        fab.setImageResource(R.drawable.add);
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
        kitchenHeader = (FrameLayout)findViewById(R.id.header_kitchen);
        kitchenHeader.setVisibility(View.VISIBLE);
        ObjectAnimator anim = ObjectAnimator.ofFloat(kitchenHeader,"alpha",1f).setDuration(200);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();

        KitchenFragment.kitchenFragment.load();

        fab.setOnClickListener(fabclickkitchen);
    }

    /**
     * Back goes through the same order as the avatar card: end delete mode, then leave the kitchen
     * page with a smooth scroll, then close search, and only then the default back handling.
     */
    @Override
    public void onBackPressed() {
        if(HomeFragment.delCount>0){
            HomeFragment.cancelDel(true);
        }else if(from == 1) {
            mViewPager.setCurrentItem(0,true);
        }else if(fake != null && fake.getVisibility() == View.VISIBLE){
            clrsrch(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the home adapter ask for more rows on scroll again. SBTask sets this flag itself
        // only after a non-empty page.
        HomeFragment.homeRclAdapter.canload = true;
    }

    /**
     * Two pages: 0 is the home list and 1 is the kitchen list. Any other position falls back to a
     * new home fragment, though getCount never allows one.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return HomeFragment.newInstance();
                case 1:
                    return KitchenFragment.newInstance();
            }
            return HomeFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * A fragment that only inflates fragment_hall, with no state or listeners.
     */
    public static class HallFragment extends Fragment{

        public static HallFragment newInstance(){
            HallFragment fragment = new HallFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_hall,container,false);
            return rootView;
        }
    }

    /**
     * Lists groups. onCreateView stores the live instance and the adapter in static fields, so
     * returnKitchen, newgp and ongroupdeled can reach them without holding a reference.
     */
    public static class KitchenFragment extends Fragment{
        RecyclerView recyclerView;
        static ExpViewAdapter expViewAdapter ;
        static KitchenFragment kitchenFragment;

        public static KitchenFragment newInstance(){
            KitchenFragment fragment = new KitchenFragment();
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_kitchen,container,false);
            kitchenFragment = KitchenFragment.this;
            List<GP> sdata = new ArrayList<>();
            recyclerView = (RecyclerView)rootView.findViewById(R.id.kitchen_content);
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            // Starts with an empty list; rows arrive only when load runs KitLoadTask.
            expViewAdapter = new ExpViewAdapter(mContext,sdata,recyclerView);
            recyclerView.setAdapter(expViewAdapter);
            expViewAdapter.setOnClickListener(new ExpViewAdapter.OnClickListener() {
                @Override
                public void onClickListener(GP gp) {
                    // Passes the tapped group's id, name and background as strings, plus its cdt
                    // and ldt values, to GroupActivity.
                    KitchenFragment.this.startActivity(new Intent(mContext,GroupActivity.class)
                            .putExtra("iid",""+gp.iid)
                            .putExtra("gn",""+gp.GN)
                            .putExtra("bg",""+gp.background)
                            .putExtra("cdt",gp.cdt)
                            .putExtra("ldt",gp.ldt));
                }
            });
            return rootView;
        }

        void load(){
            new KitLoadTask().execute();
        }

        /**
         * Builds the whole row list off the UI thread and swaps it into the adapter in
         * onPostExecute. Rows made with "-2" are placed first and between blocks, and a "-1" row
         * stands in for each empty block. The first block holds the stored groups, and the two
         * later blocks always get a "-1" row. For example, two stored groups give seven rows: -2,
         * g1, g2, -2, -1, -2, -1.
         */
        class KitLoadTask extends AsyncTask<Integer,Integer,Integer>{
            List<GP> sdata;
            @Override
            protected Integer doInBackground(Integer... params) {
                sdata = new ArrayList<>();
                sdata.add(new GP("-2","私人组",null));
                List<GP> temp = new GP().getGPs(mContext);
                if(temp.size()<1){
                    sdata.add(new GP("-1","空",null));
                }else {
                    sdata.addAll(temp);
                }
                sdata.add(new GP("-2","合作组",null));
                sdata.add(new GP("-1","空",null));
                sdata.add(new GP("-2","公开组",null));
                sdata.add(new GP("-1","空",null));
                return null;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                expViewAdapter.mData = sdata;
                expViewAdapter.notifyDataSetChanged();
                super.onPostExecute(integer);
            }
        }

        /**
         * Stores the trimmed name as a new group and gets back its id, then adds a row built from
         * that id and the untrimmed text through the adapter's addSRItem.
         */
        static void newgp(String text){
            DataPrivateDB dpdb = DataPrivateDB.newInstance(mContext);
            String iid = dpdb.addG(text.trim(),null,true);
            expViewAdapter.addSRItem(new GP(iid,text,null));
        }

        /**
         * Removes the first row whose id, in string form, equals _iid. The count is read after the
         * removal: with one stored group mData holds six rows and drops to five, so a "-1" row is
         * put back in the same slot and that slot is redrawn. With more groups the row is simply
         * removed. A missing id changes nothing.
         */
        static void ongroupdeled(String _iid){
            if(expViewAdapter.mData!=null) {
                int j = expViewAdapter.mData.size();
                for (int i = 0; i < j; i++) {
                    if (_iid.equals("" + expViewAdapter.mData.get(i).iid)) {
                        expViewAdapter.mData.remove(i);
                        if(expViewAdapter.getItemCount()<=5){
                            expViewAdapter.mData.add(i,new GP("-1","空",null));
                            expViewAdapter.notifyItemChanged(i);
                        }else{
                            expViewAdapter.notifyItemRemoved(i);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows the home cards. The list, the adapter, the listeners and the delete selection are all
     * static, so the activity's search, back and delete controls work on them directly. Index 0
     * always holds a leading card (type -1, id "-1"), and real cards start at index 1.
     */
    public static class HomeFragment extends Fragment{

        static RecyclerView mRecyclerView;
        /**
         * preDeli holds the ids and preDelp the list positions of the cards marked for deletion,
         * added in the same order. delCount is the number marked, and delCount > 0 is how every
         * caller tells that delete mode is on.
         */
        static List<String> preDeli;
        static List<Integer> preDelp;
        static HomeRclAdapter.OnClickListener clickListenerDel,clickListenerNormal;
        static HomeRclAdapter.OnLongClickListener longClickListener;
        static HomeRclAdapter homeRclAdapter = null;
        static int delCount = 0;
        public static HomeFragment newInstance(){
            HomeFragment fragment = new HomeFragment();
            return fragment;
        }

        /**
         * Loads the next page of cards for the scroll-bottom listener, passing the reported index
         * to contiLoad and keeping it for the insert.
         */
        class SBTask extends AsyncTask<Integer,Integer,Integer>{
            List<HomeCardData> data;
            int position;

            @Override
            protected Integer doInBackground(Integer... params) {
                try {
                    // A zero-length sleep, so the task starts loading without any delay.
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                position = params[0];
                data = HomeCardLoader.newInstance().contiLoad(mContext,params[0]);
                return data.size();
            }

            @Override
            protected void onPostExecute(Integer i) {
                if(i>0){
                    homeRclAdapter.canload = true;
                    // New rows go just after position, the index passed by the scroll-bottom
                    // listener, here on the UI thread that reads the list. canload is set again
                    // only when a page came back non-empty.
                    homeRclAdapter.mData.addAll(position+1,data);
                    homeRclAdapter.notifyDataSetChanged();
                }
                super.onPostExecute(i);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_ixdavio,container,false);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.mm);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

            // The adapter starts with only the leading card; HomeFLoader adds the stored cards
            // after it.
            List<HomeCardData> mdata = new ArrayList<>();
            HomeCardData menucard = new HomeCardData();
            menucard.type = -1;
            menucard.iid = "-1";
            mdata.add(menucard);

            homeRclAdapter = new HomeRclAdapter(mContext,mdata,mRecyclerView);
            mRecyclerView.setAdapter(homeRclAdapter);
            preDeli = new ArrayList<String>();
            preDelp = new ArrayList<Integer>();

            // A normal tap opens the card in DetailActivity with request code 0, passing the
            // card's fields as extras. It removes the click listener first so a second tap cannot
            // open another detail before onActivityResult puts it back.
            clickListenerNormal = new HomeRclAdapter.OnClickListener() {
                @Override
                public void onClickListener(View v,String iid, final int position) {
                    homeRclAdapter.setOnClickListener(null);
                    Intent intent = new Intent(mContext, DetailActivity.class);
                    intent.putExtra("iid",""+iid);
                    intent.putExtra("cont",homeRclAdapter.mData.get(position).content);
                    intent.putExtra("pic",homeRclAdapter.mData.get(position).picUri);
                    intent.putExtra("dt",homeRclAdapter.mData.get(position).datetime);
                    intent.putExtra("sig",homeRclAdapter.mData.get(position).sig);
                    intent.putExtra("title",homeRclAdapter.mData.get(position).title);
                    intent.putExtra("loc",homeRclAdapter.mData.get(position).loc);
                    intent.putExtra("type",homeRclAdapter.mData.get(position).type);
                    intent.putExtra("ocont",homeRclAdapter.mData.get(position).oCont);

                    HomeFragment.this.startActivityForResult(intent,0,ActivityOptionsCompat.makeSceneTransitionAnimation
                            (getActivity(),v,"toD").toBundle());
                    // Fades the list to 0.2 alpha for the transition; backfromdt fades it back.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRecyclerView, "Alpha", 0.2f).setDuration(100);
                    objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    objectAnimator.start();

                    // A y below -200 px means the bar was scrolled well up, so it is recorded as
                    // collapsed. The bar is then expanded for the detail view and collapsed again
                    // on return.
                    if(appbar.getY()<-200){
                        exped = false;
                    }else{
                        exped = true;
                    }
                    appbar.setExpanded(true, true);
                    iinp.setVisibility(View.GONE);
                }
            };

            // In delete mode a tap toggles a card. Marked cards sit at alpha 0.7, so alpha under
            // 0.9 means the card is already marked and is restored. Otherwise it is marked: chosen
            // 7, scaled to 0.8 and moved 50 px right.
            clickListenerDel = new HomeRclAdapter.OnClickListener() {
                @Override
                public void onClickListener(View v, String iid, final int position) {
                    AnimatorSet animatorSet = new AnimatorSet();  //组合动画
                    ObjectAnimator Xanimator;
                    ObjectAnimator Yanimator;
                    ObjectAnimator Aanimator;
                    ObjectAnimator Lanimator;
                    if(v.getAlpha()<0.9){
                        homeRclAdapter.mData.get(position).chosen = 0;
                        delCount--;
                        preDeli.remove(iid);
                        // The Integer cast makes this remove the matching value, not the element
                        // at that index.
                        preDelp.remove((Integer)position);

                        Xanimator = ObjectAnimator.ofFloat(v, "scaleX",1f);
                        Yanimator = ObjectAnimator.ofFloat(v, "scaleY",1f);
                        Aanimator = ObjectAnimator.ofFloat(v, "alpha",1f);
                        Lanimator = ObjectAnimator.ofFloat(v, "translationX",0f);

                    }else{
                        homeRclAdapter.mData.get(position).chosen = 7;
                        delCount++;
                        preDeli.add(iid);
                        preDelp.add(position);
                        Xanimator = ObjectAnimator.ofFloat(v, "scaleX", 0.8f);
                        Yanimator = ObjectAnimator.ofFloat(v, "scaleY", 0.8f);
                        Aanimator = ObjectAnimator.ofFloat(v, "alpha", 0.7f);
                        Lanimator = ObjectAnimator.ofFloat(v, "translationX", 50f);

                    }
                    animatorSet.setDuration(200);
                    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animatorSet.play(Xanimator).with(Yanimator).with(Aanimator).with(Lanimator);//四个动画同时开始
                    animatorSet.start();

                    // Unmarking the last card leaves delete mode. back is false here because the
                    // card just unmarked is already animating back.
                    if(delCount<=0){
                        cancelDel(false);
                    }else{
                        // Updates the delete-all label with the count, e.g. three marked cards
                        // show (3).
                        homealldeltxt.setText("全部删除（" + delCount +"）");
                    }
                }
            };

            // A long press starts delete mode with the pressed card as the only mark. Taps then
            // toggle marks, and further long presses are off until cancelDel.
            longClickListener = new HomeRclAdapter.OnLongClickListener() {

                @Override
                public void onLongClickListener(View v, String iid, int position) {
                    homeAllDel.setVisibility(View.VISIBLE);
                    iinp.setVisibility(View.GONE);
                    homealldeltxt.setText("全部删除（1）");
                    delCount = 1;
                    preDeli.add(iid);
                    preDelp.add(position);
                    homeRclAdapter.mData.get(position).chosen = 7;

                    AnimatorSet animatorSet = new AnimatorSet();  //组合动画
                    ObjectAnimator Xanimator = ObjectAnimator.ofFloat(v, "scaleX", 0.8f);
                    ObjectAnimator Yanimator = ObjectAnimator.ofFloat(v, "scaleY", 0.8f);
                    ObjectAnimator Aanimator = ObjectAnimator.ofFloat(v, "alpha",0.7f);
                    ObjectAnimator Lanimator = ObjectAnimator.ofFloat(v, "translationX",50f);

                    animatorSet.setDuration(200);
                    animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
                    animatorSet.play(Xanimator).with(Yanimator).with(Aanimator).with(Lanimator);//四个动画同时开始
                    animatorSet.start();

                    homeRclAdapter.setOnClickListener(clickListenerDel);
                    homeRclAdapter.setOnLongClickListener(null);
                }
            };

            homeRclAdapter.setOnClickListener(clickListenerNormal);
            homeRclAdapter.setOnLongClickListener(longClickListener);

            // The stored cards load in the background and are appended after the leading card.
            new HomeFLoader().execute();

            return rootView;
        }

        /**
         * Reloads one card by id and swaps it in at the first matching index, redrawing only that
         * row. The load runs on the calling thread, and an id not in the list changes nothing.
         */
        public static void reloadone(String atid){
            HomeCardData homeCardData = HomeCardLoader.newInstance().loadone(mContext,atid);
            for(int i=0;i<homeRclAdapter.mData.size();i++){
                if(homeRclAdapter.mData.get(i).iid.equals(atid)){
                    homeRclAdapter.mData.remove(i);
                    homeRclAdapter.mData.add(i,homeCardData);
                    homeRclAdapter.notifyItemChanged(i);
                    break;
                }
            }

        }

        /**
         * Rebuilds the list from the leading card plus the initial load and hands it to the
         * adapter; the variant below does the same with a search load for s. Both run on the
         * calling thread, which for the text watcher is the UI thread.
         */
        public static void reload(){
            List<HomeCardData> mdata = new ArrayList<>();
            HomeCardData menucard = new HomeCardData();
            menucard.type = -1;
            menucard.iid = "-1";
            mdata.add(menucard);

            mdata.addAll(HomeCardLoader.newInstance().initLoad(mContext));
            homeRclAdapter.reload(mdata);
        }

        public static void reload(String s){
            List<HomeCardData> mdata = new ArrayList<>();
            HomeCardData menucard = new HomeCardData();
            menucard.type = -1;
            menucard.iid = "-1";
            mdata.add(menucard);

            mdata.addAll(HomeCardLoader.newInstance().srchLoad(mContext,s));
            homeRclAdapter.reload(mdata);
        }

        /**
         * Handles return from the detail view (request code 0): collapses the bar again if it was
         * collapsed, shows quick input and restores tap-to-open.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(requestCode == 0){
                if(!exped){
                    appbar.setExpanded(false,true);
                }
                iinp.setVisibility(View.VISIBLE);
                homeRclAdapter.setOnClickListener(clickListenerNormal);

            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        static void backfromdt(){
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mRecyclerView, "Alpha", 1f).setDuration(100);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.start();
        }

        /**
         * Leaves delete mode, resetting the button bar, the label, the count and both listeners.
         * When back is true, each recorded position has its chosen flag reset, and cards with a
         * visible holder are animated back. Positions without a holder on screen are skipped by
         * the animation but still have the flag reset. The selection lists are replaced with empty
         * ones at the end.
         */
        public static void cancelDel(Boolean back){
            homeAllDel.setVisibility(View.GONE);
            iinp.setVisibility(View.VISIBLE);
            homealldeltxt.setText("全部删除");
            delCount = 0;
            homeRclAdapter.setOnClickListener(clickListenerNormal);
            homeRclAdapter.setOnLongClickListener(longClickListener);
            for(int i=0;i<preDelp.size()&&back;i++){
                homeRclAdapter.mData.get(preDelp.get(i)).chosen = 0;
                RecyclerView.ViewHolder vh =  mRecyclerView.findViewHolderForAdapterPosition(preDelp.get(i));
                if(vh instanceof HomeRclAdapter.TxtHolder) {
                    HomeRclAdapter.TxtHolder h = (HomeRclAdapter.TxtHolder) vh;
                    getPreDelBack(h.cd);
                }else if(vh instanceof HomeRclAdapter.ImgHolder){
                    HomeRclAdapter.ImgHolder h = (HomeRclAdapter.ImgHolder) vh;
                    getPreDelBack(h.cd);
                }
            }
            preDeli = null;
            preDeli = new ArrayList<>();
            preDelp = null;
            preDelp = new ArrayList<>();
        }

        /**
         * Runs the reverse of the mark animation (full scale and alpha, no offset) over 200 ms.
         */
        public static void getPreDelBack(View v){
            AnimatorSet animatorSet = new AnimatorSet();  //组合动画
            ObjectAnimator Xanimator = ObjectAnimator.ofFloat(v, "scaleX", 1f);
            ObjectAnimator Yanimator = ObjectAnimator.ofFloat(v, "scaleY", 1f);
            ObjectAnimator Aanimator = ObjectAnimator.ofFloat(v, "alpha", 1f);
            ObjectAnimator Lanimator = ObjectAnimator.ofFloat(v, "translationX",0f);

            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.play(Xanimator).with(Yanimator).with(Aanimator).with(Lanimator);//四个动画同时开始
            animatorSet.start();
        }

        /**
         * Deletes every marked card. preDeli ["a","b"] gives the string 'a' or ATid='b', which is
         * passed to delATs. The picture uris are read from each card's oCont before multiDel,
         * because preDelp holds list positions that the removal would shift. The files go first,
         * then the stored rows, then the adapter rows. Nothing happens when no card is marked.
         */
        public static void delAll(){
            if(preDeli.size()>0) {
                String del = "";
                for(int i=0;i<preDeli.size();i++){
                    if(i==preDeli.size()-1){
                        del = del + "'" + preDeli.get(i) + "'";
                    }else {
                        del = del + "'" + preDeli.get(i) + "' or ATid=";
                    }
                }

                List<String> picsdel = new ArrayList<>();
                for(int i=0;i<preDelp.size();i++){
                    String tmp = homeRclAdapter.mData.get(preDelp.get(i)).oCont;
                    // oCont is treated as a JSON array of objects. Entries without a "uri" key or
                    // with an empty one are skipped, and an unparsable array is logged and left
                    // out.
                    if(tmp!=null&&tmp!=""&&tmp.length()!=0){
                        try{
                            JSONArray ja = new JSONArray(tmp);
                            for(int j=0;j<ja.length();j++){
                                JSONObject jo = ja.getJSONObject(j);
                                String uri = null;
                                try{
                                    uri = jo.getString("uri");
                                }catch (JSONException e){

                                }
                                if(uri!=null&&!uri.equals("")){
                                    picsdel.add(uri);
                                }
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }

                FileOp fileOp = new FileOp(mContext);
                fileOp.delpics(picsdel);

                DataPrivateDB dpdb = DataPrivateDB.newInstance(mContext);
                dpdb.delATs(del);
                homeRclAdapter.multiDel(preDeli);
                preDelp = null;
                preDelp = new ArrayList<>();
                cancelDel(false);
            }
        }

        /**
         * Puts a new card at index 1, just after the leading card. Nothing happens if the home
         * fragment has not built its adapter yet.
         */
        public static void quickAT(String ATid, String title, String content, String vdt, String sig, String loc, int type){
            if(homeRclAdapter != null){
                homeRclAdapter.addItem(new HomeCardData(ATid,title,content,vdt,sig,loc,type),1);
            }
        }

        /**
         * Sleeps 27 ms, then loads the first page of cards in the background. The scroll-bottom
         * listener is set only after that page is inserted, so no next-page load can start before
         * the first one lands.
         */
        class HomeFLoader extends AsyncTask<Integer,HomeCardData, List<HomeCardData>> {

            @Override
            protected List<HomeCardData> doInBackground(Integer... params) {
                try {
                    Thread.sleep(27);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                List<HomeCardData> mdata = new ArrayList<>();

                mdata.addAll(HomeCardLoader.newInstance().initLoad(mContext));
            return mdata;
            }

            @Override
            protected void onPostExecute(List<HomeCardData> mdata) {
                homeRclAdapter.mData.addAll(mdata);
                // Rows are counted from index 1 because index 0 is the leading card.
                homeRclAdapter.notifyItemRangeInserted(1,mdata.size());

                homeRclAdapter.setOnScrollBottomListener(new HomeRclAdapter.OnScrollBottomListener() {
                    @Override
                    public void onScrollBottomListener(int i) {
                        new SBTask().execute(i);
                    }
                });

                super.onPostExecute(mdata);
            }
        }
    }

    /**
     * Fills the static header bitmaps. With no head image, both come from bundled drawables and
     * nothing is saved. With a head image but no header image, the header is a blur of the head
     * image (BlurUtil.doBlur with 7 and 20), saved as PNG to the private file "tx" so onCreate can
     * read it next time. loadTX applies the result on the UI thread.
     */
    class TxLoader extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... params) {
            if(ExBitmap.bitmaptxhdbg == null){
                ExBitmap.bitmaptxhdbg = BitmapFactory.decodeResource(getResources(), R.drawable.hd);
                ExBitmap.bitmaphdbg = BitmapFactory.decodeResource(getResources(), R.drawable.tx);
            }
            else if(ExBitmap.bitmaphdbg == null){
                ExBitmap.bitmaphdbg = BlurUtil.doBlur(ExBitmap.bitmaptxhdbg,7,20);
                FileOutputStream fos;
                try {
                    fos = mContext.openFileOutput("tx", Context.MODE_PRIVATE);
                    ExBitmap.bitmaphdbg.compress(Bitmap.CompressFormat.PNG,100,fos);
                    fos.close();
                } catch (FileNotFoundException e){
                    e.printStackTrace();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            loadTX();
            super.onPostExecute(s);
        }
    }

    /**
     * Binds the views that loadApp and the fragments use. onPostExecute then calls loadApp, so the
     * listeners are attached only after these fields are set.
     */
    class AppLoader extends AsyncTask<String,String,String>{
        @Override
        protected String doInBackground(String... params) {
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mViewPager = (ViewPager) findViewById(R.id.container);
            iinp = (CardView)findViewById(R.id.iinp);
            editText = (EditText)findViewById(R.id.editText);
            fab = (FloatingActionButton)findViewById(R.id.fab);
            homeAllDel = (CardView)findViewById(R.id.home_all_del);
            homealldeltxt = (TextView)findViewById(R.id.homealldeltxt);
            tximg = (CardView)findViewById(R.id.tximg);
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            loadApp();
            super.onPostExecute(s);
        }
    }
}
