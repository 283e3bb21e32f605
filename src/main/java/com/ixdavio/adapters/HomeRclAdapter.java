/*
 * Feeds a RecyclerView with cards built from a list of HomeCardData, choosing one of four layouts
 * by each item's type: image cards, text cards, a row whose button opens SXActivity, and an empty
 * placeholder. Binding fills the text views, shows a small "_10" image file at once, and starts an
 * ImageLoadTask that swaps in a larger bitmap from a shared in-memory cache or from a "_cropped"
 * or "_1000" file on disk, writing the cropped file when it is missing. Binding the second-to-last
 * row asks the scroll-bottom listener for more data once, until reload resets the static canload
 * flag. Click, long-click and card-menu events are mapped back to the item's iid and adapter
 * position before they reach the listeners.
 */
package com.ixdavio.adapters;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavio.R;
import com.ixdavio.SXActivity;
import com.ixdavio.models.HomeCardData;
import com.ixdavio.utils.NotifyControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeRclAdapter extends RecyclerView.Adapter {

    /**
     * Backing list, indexed by adapter position; addItem, removeItem and multiDel change it in
     * place, while reload swaps in a new list.
     */
    public List<HomeCardData> mData;
    /**
     * Also cast to Activity when the menu row starts SXActivity with a scene transition, so it
     * must be an Activity for that button to work.
     */
    public Context mContext;
    /**
     * Used by every holder to turn a clicked view back into an adapter position, and by addItem to
     * scroll to a new row.
     */
    public RecyclerView mRecyclerView=null;
    /**
     * Taken from the RecyclerView in the constructor, so the RecyclerView's layout manager must
     * already be set and be a LinearLayoutManager, or the cast fails.
     */
    public LinearLayoutManager manager;

    /**
     * Bitmaps keyed by iid, kept near 27 entries by the six-at-a-time eviction in the tasks.
     * Synchronized, because the tasks fill it on a worker thread while binding reads it.
     */
    public Map<String,Bitmap> piccache;
    /**
     * Static, so one flag is shared by every instance of this adapter; binding clears it when the
     * load-more callback fires and only reload sets it back to true.
     */
    public static Boolean canload=true;

    //点击的接口
    public interface OnClickListener {
        /**
         * Receives the item's iid and adapter position; the card menu's share entry also calls it,
         * passing the fixed string "-127" in place of the iid and the card view instead of the
         * item view.
         */
        void onClickListener(View view, String iid, int position);
    }

    // 长按的接口
    public interface OnLongClickListener {
        void onLongClickListener(View view, String iid, int position);
    }

    // 上滑至最低部时的接口
    public interface OnScrollBottomListener {
        /**
         * The argument is the index of the last item at the moment the second-to-last row was
         * bound.
         */
        void onScrollBottomListener(int position);
    }

    private OnClickListener clickListener = null;
    private OnLongClickListener longClickListener=null;
    private OnScrollBottomListener scrollBottomListener=null;

    //设置监听器
    public void setOnClickListener(OnClickListener _clickListener) {
        clickListener=_clickListener;
    }

    public void setOnLongClickListener(OnLongClickListener _longClickListener) {
        longClickListener=_longClickListener;
    }

    public void  setOnScrollBottomListener(OnScrollBottomListener _scrollBottomListener){
        scrollBottomListener=_scrollBottomListener;
    }

    //构造函数
    public HomeRclAdapter(Context context, List<HomeCardData> _mData, RecyclerView _mRecyclerView){
        // The RecyclerView must be passed in, because the holders and addItem use it directly and
        // the constructor reads its layout manager.
        mContext=context;
        mData=_mData;
        mRecyclerView=_mRecyclerView;
        // Wrapped so that single get, put and remove calls from the worker-thread tasks and the UI
        // thread do not corrupt the map.
        piccache=Collections.synchronizedMap(new HashMap<String,Bitmap>());
        manager=(LinearLayoutManager) mRecyclerView.getLayoutManager();
    }

    @Override
    public int getItemViewType(int position) {
        // The type field picks the layout: 0 image card, 1 text card, -1 SXActivity row, -2 empty
        // placeholder.
        return mData.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder=null;
        View view;
        // Each view type gets its own holder class, and onBindViewHolder casts by the same type,
        // so the two switches must stay in step.
        switch (viewType){
            case 0:
                view=LayoutInflater.from(mContext).inflate(R.layout.home_card_item_img,parent,false);
                holder=new ImgHolder(view);
                break;
            case 1:
                view=LayoutInflater.from(mContext).inflate(R.layout.home_card_item_txt,parent,false);
                holder=new TxtHolder(view);
                break;
            case -1:
                view=LayoutInflater.from(mContext).inflate(R.layout.sxmenu,parent,false);
                holder=new SxHolder(view);
                break;
            case -2:
                view=LayoutInflater.from(mContext).inflate(R.layout.sxplaceholder,parent,false);
                holder=new SxpHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so each branch must set every view it changes, including the scale
        // and alpha reset in the else branches.
        switch (getItemViewType(position)){
            case 0:
                ((ImgHolder) holder).dt.setText(mData.get(position).datetime);
                ((ImgHolder) holder).title.setText(mData.get(position).title);
                ((ImgHolder) holder).iid=mData.get(position).iid;

                // The holder's iid is set first because the task compares it before showing its
                // bitmap; a holder reused for another row by then keeps the newer image.
                new ImageLoadTask(mData.get(position).iid, mData.get(position).picUri,(ImgHolder) holder,position).execute();
                ((ImgHolder) holder).img.setImageBitmap(BitmapFactory.decodeFile(mData.get(position).picUri+"_10",null));

                ((ImgHolder) holder).cont.setText(mData.get(position).content);
                ((ImgHolder) holder).sig.setText(mData.get(position).sig+"      "+mData.get(position).loc);

                ((ImgHolder) holder).cdm.setImageResource(R.drawable.cdm);
                // A chosen value of 7 shrinks the card to 80%, fades it to 70% and shifts it 50 px
                // right; any other value restores full size, opacity and position on the recycled
                // view.
                if (mData.get(position).chosen==7) {
                    ((ImgHolder) holder).cd.setScaleX(0.8f);
                    ((ImgHolder) holder).cd.setScaleY(0.8f);
                    ((ImgHolder) holder).cd.setAlpha(0.7f);
                    ((ImgHolder) holder).cd.setTranslationX(50);
                }

                else {
                    ((ImgHolder) holder).cd.setScaleX(1);
                    ((ImgHolder) holder).cd.setScaleY(1);
                    ((ImgHolder) holder).cd.setAlpha(1);
                    ((ImgHolder) holder).cd.setTranslationX(0);
                }

                break;
            case 1:
                ((TxtHolder) holder).dt.setText(mData.get(position).datetime);
                ((TxtHolder) holder).title.setText(mData.get(position).title);
                ((TxtHolder) holder).cont.setText(mData.get(position).content);
                ((TxtHolder) holder).sig.setText(mData.get(position).sig+"      "+mData.get(position).loc);

                ((TxtHolder) holder).cdm.setImageResource(R.drawable.cdm);
                if (mData.get(position).chosen==7) {
                    ((TxtHolder) holder).cd.setScaleX(0.8f);
                    ((TxtHolder) holder).cd.setScaleY(0.8f);
                    ((TxtHolder) holder).cd.setAlpha(0.7f);
                    ((TxtHolder) holder).cd.setTranslationX(50);
                }
                else {
                    ((TxtHolder) holder).cd.setScaleX(1);
                    ((TxtHolder) holder).cd.setScaleY(1);
                    ((TxtHolder) holder).cd.setAlpha(1);
                    ((TxtHolder) holder).cd.setTranslationX(0);
                }
                break;
            case -1:
                ((SxHolder) holder).img.setImageResource(R.drawable.pull);

                break;
            case -2:

                break;
        }

        // With 20 items, binding position 18 fires the callback with 19; canload is cleared first
        // so rebinding the same row does not fire it again before reload.
        if ((position==mData.size()-2)&&canload) {
            canload = false;
            if (scrollBottomListener != null) {
                // Exceptions from the listener are caught and printed so that a failing load does
                // not break the bind pass; canload stays false afterwards.
                try {
                    scrollBottomListener.onScrollBottomListener(mData.size() - 1);
                }
                catch (Exception e){e.printStackTrace();
                }
            }
        }
    }



    /**
     * Builds the display bitmap for a position without touching piccache: it reads an existing
     * "_cropped" file, or else scales and crops the original file and saves the result as
     * "_cropped". If neither file exists it returns null.
     */
    public Bitmap getpic(int position){
        Bitmap bm=null;
        if (new File(mData.get(position).picUri+"_cropped").exists())
            bm=BitmapFactory.decodeFile(mData.get(position).picUri+"_cropped",null);
        else {
            if (new File(mData.get(position).picUri).exists()) {
                Bitmap source = BitmapFactory.decodeFile(mData.get(position).picUri, null);
                double h = source.getHeight();
                double w = source.getWidth();

                // Only widths above 1100 are scaled, to a width of 1000 with the same aspect
                // ratio; 2000×1500 becomes 1000×750.
                if (w>1100){
                    h=1000/w*h;
                    w=1000;
                }

                bm=Bitmap.createScaledBitmap(source,(int) w,(int) h,false);

                // Anything at least 0.7 times as tall as wide keeps only its top part, 0.7·w high:
                // the 1000×750 example becomes 1000×700.
                if (h>=(0.7*w)){
                    h=w*0.7;
                    bm=Bitmap.createBitmap(bm,0,0,(int) w,(int) h,null,false);
                }

                // createScaledBitmap can hand back the same object when the size does not change,
                // so the source is only recycled when it differs from the returned bitmap.
                if (source!=null && !source.equals(bm) && !source.isRecycled()){
                    source.recycle();
                }

                File f=new File(mData.get(position).picUri+"_cropped");
                // A failed write is printed and ignored; the bitmap is still returned and the next
                // call will try again because no "_cropped" file exists.
                try {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    //把位图的压缩信息写入到字节输出流中
                    bm.compress(Bitmap.CompressFormat.PNG, 50, fo);
                    //刷新输出流
                    fo.flush();
                    //关闭输出流
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * Returns the bitmap for iid from piccache, or else from the "_cropped" file, or else from the
     * original file after the same scale-to-1000 and 0.7 crop as getpic. Cache filling and file
     * writing run in tasks, so the bitmap is returned before they finish; null means neither file
     * exists.
     */
    public Bitmap getCache(String iid,String path){
        Bitmap bm=piccache.get(iid);
        if (bm==null){
            if (new File(path+"_cropped").exists()){
                bm=BitmapFactory.decodeFile(path+"_cropped",null);
                // DealCache adds the decoded bitmap to piccache on a worker thread, evicting first
                // if the map has grown past 27 entries.
                new DealCache(iid,bm).execute();
            }
            else{
                if (new File(path).exists()) {

                    bm = BitmapFactory.decodeFile(path, null);
                    double h = bm.getHeight();
                    double w = bm.getWidth();

                    if (w>1100){
                        h=1000/w*h;
                        w=1000;
                    }

                    bm=Bitmap.createScaledBitmap(bm,(int) w,(int) h,false);

                    if (h>=(0.7*w)){
                        h=w*0.7;
                        bm=Bitmap.createBitmap(bm,0,0,(int) w,(int) h,null,false);
                    }

                    // SavePic puts the bitmap in piccache and writes it to "_cropped" as JPEG, so
                    // the next call finds it in memory or on disk.
                    new SavePic(iid,path,bm).execute();
                }
            }
        }
        return bm;
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }


    public class ImgHolder extends RecyclerView.ViewHolder{

        public TextView dt,title,cont,sig;
        public ImageView img,cdm;
        public CardView cd;
        public String iid;


        public ImgHolder(View view){
            super(view);

            dt=(TextView)view.findViewById(R.id.date);
            title=(TextView)view.findViewById(R.id.title);
            img=(ImageView) view.findViewById(R.id.img);
            cont=(TextView) view.findViewById(R.id.cont);
            sig=(TextView) view.findViewById(R.id.sig);
            cdm=(ImageView)view.findViewById(R.id.cdm);
            cd=(CardView) view.findViewById(R.id.cd);

            // Each listener looks up the position at click time instead of capturing it at
            // creation, because the holder is reused for other rows; a view no longer in the
            // adapter is ignored.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int idx=mRecyclerView.getChildAdapterPosition(v);
                    if (idx==RecyclerView.NO_POSITION) return true;
                    String iid=mData.get(idx).iid;
                    if (longClickListener!=null)
                        longClickListener.onLongClickListener(v,iid,idx);
                    // Returns true even with no listener set, so a long press never also triggers
                    // the click.
                    return true;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx=mRecyclerView.getChildAdapterPosition(v);
                    if (idx==RecyclerView.NO_POSITION) return;
                    String iid=mData.get(idx).iid;
                    if (clickListener!=null)
                        clickListener.onClickListener(v,iid,idx);

                }
            });

            ((CardView)cdm.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = mRecyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
                    if (position == RecyclerView.NO_POSITION) return;

                    PopupMenu popup = new PopupMenu(mContext, (View) v.getParent().getParent().getParent());
                    popup.setGravity(Gravity.END);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.poupup_menu_card, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.notify:
                                    // The notification text is read from the views as they are
                                    // shown now, turned into Strings by concatenation with "".
                                    String tit="" + title.getText();
                                    String content=""+cont.getText();
                                    new NotifyControl(mContext,tit,content,0);
                                    break;
                                case R.id.share:
                                    // Unlike the item click, this call has no null check, so the
                                    // click listener must be set before this menu is used.
                                    clickListener.onClickListener(cd, "-127",position);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
                });



        }
    }

    /**
     * Same wiring as ImgHolder but with no image view and no iid field, since text cards start no
     * image task.
     */
    public class TxtHolder extends RecyclerView.ViewHolder{

        public TextView dt,title,cont,sig;
        public ImageView cdm;
        public CardView cd;

        public TxtHolder(View view){
            super(view);

            dt=(TextView)view.findViewById(R.id.date);
            title=(TextView)view.findViewById(R.id.title);
            cont=(TextView) view.findViewById(R.id.cont);
            sig=(TextView) view.findViewById(R.id.sig);
            cdm=(ImageView)view.findViewById(R.id.cdm);
            cd=(CardView) view.findViewById(R.id.cd);


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int idx=mRecyclerView.getChildAdapterPosition(v);
                    if (idx==RecyclerView.NO_POSITION) return;
                    String iid=mData.get(idx).iid;
                    if (clickListener!=null)
                        clickListener.onClickListener(v,iid,idx);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int idx=mRecyclerView.getChildAdapterPosition(v);
                    if (idx==RecyclerView.NO_POSITION) return true;
                    String iid=mData.get(idx).iid;
                    if (longClickListener!=null)
                        longClickListener.onLongClickListener(v,iid,idx);

                    return true;
                }
            });

            ((CardView)cdm.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = mRecyclerView.getChildAdapterPosition((View) v.getParent().getParent().getParent());
                    if (position == RecyclerView.NO_POSITION) return;

                    PopupMenu popup = new PopupMenu(mContext, (View) v.getParent().getParent().getParent());
                    popup.setGravity(Gravity.END);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.poupup_menu_card, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.notify:
                                    String tit="" + title.getText();
                                    String content=""+cont.getText();
                                    new NotifyControl(mContext,tit,content,0);
                                    break;

                                case R.id.share:
                                    clickListener.onClickListener(cd, "-127",position);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();

                }
            });
        }
    }

    public class SxHolder extends RecyclerView.ViewHolder{

        public ImageView img;
        public CardView sxbtn;

        public SxHolder(View view){
            super(view);
            img=(ImageView)view.findViewById(R.id.sximg);
            sxbtn=(CardView)view.findViewById(R.id.sxbtn);

            sxbtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The target activity gets, as a String extra "y", the window y of the
                    // button's bottom edge minus 12 px; with the button at y 300 and 80 px high it
                    // gets "368".
                    int[] location=new int[2];
                    v.getLocationInWindow(location);
                    mContext.startActivity(new Intent(mContext, SXActivity.class).
                            putExtra("y",""+(location[1]+v.getMeasuredHeight()-12)),
                            ActivityOptions.makeSceneTransitionAnimation((Activity)mContext).toBundle());
                }
            });
        }
        /**
         * Works on the outer list and notifications like the adapter's own addItem; this holder's
         * removeItem sends no widget broadcast, unlike the adapter's.
         */
        public void addItem(HomeCardData data, int position) {
            mData.add(position, data);
            notifyItemInserted(position);
            mRecyclerView.scrollToPosition(position);
        }

        public void removeItem(int position) {
            mData.remove(position);
            notifyItemRemoved(position);
        }
    }
    /**
     * Has no views to bind; onBindViewHolder does nothing for type -2 beyond the load-more check.
     */
    public class SxpHolder extends RecyclerView.ViewHolder{

        public SxpHolder(View view){
            super(view);
        }
    }



    public void addItem(HomeCardData data, int position) {
        mData.add(position, data);
        notifyItemInserted(position);
        // Scrolls so that the inserted row is on screen.
        mRecyclerView.scrollToPosition(position);
    }

    /**
     * Every removal here sends the "com.ixdavio.widgetall" broadcast; addItem sends none.
     */
    public void removeItem(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        Intent pro=new Intent("com.ixdavio.widgetall");
        mContext.sendBroadcast(pro);
    }

    /**
     * For each iid, scans the list and removes only the first match, then breaks, so the shifted
     * indices after a removal are never reused in the same scan. An iid with no match is skipped,
     * and one broadcast is sent at the end even if nothing was removed.
     */
    public void multiDel(List<String> preDeli) {
        for (int i=0;i<preDeli.size();i++){
            for (int j=0;j<mData.size();j++){
                if (preDeli.get(i).equals(mData.get(j).iid)){
                    try {
                        // The cached bitmap is dropped with the row, so piccache does not keep
                        // images of deleted items.
                        if (piccache.containsKey(mData.get(j).iid))
                            piccache.remove(mData.get(j).iid);
                        mData.remove(j);
                        notifyItemRemoved(j);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        Intent pro=new Intent("com.ixdavio.widgetall");
        mContext.sendBroadcast(pro);
    }

    /**
     * Replaces the list with a full refresh and rearms the load-more trigger for the new data.
     */
    public void reload(List<HomeCardData> _mData){
        mData=_mData;
        notifyDataSetChanged();
        canload=true;
    }


    /**
     * Loads the larger bitmap for one image card on a worker thread and shows it through
     * publishProgress, which runs onProgressUpdate on the UI thread. It reads piccache, then the
     * "_cropped" file, then the "_1000" file, and fills the cache and the "_cropped" file as it
     * goes.
     */
    class ImageLoadTask extends AsyncTask<Integer,Integer,Integer>{

        String iid,path;
        Bitmap bitmap;
        ImgHolder holder;
        int position;
        public ImageLoadTask(String _iid, String _path,ImgHolder _holder,int _position){
            iid=_iid;
            path = _path;
            holder=_holder;
            position=_position;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Shows the bitmap only if the holder still belongs to this task's iid; a recycled
            // holder now showing another row keeps its own image.
            if (iid.equals(holder.iid)){
                holder.img.setImageBitmap(bitmap);
            }

            super.onProgressUpdate(values);
        }
        @Override
        protected Integer doInBackground(Integer... integers) {
            // A cache hit is shown at once; the "_cropped" check below still runs afterwards and
            // may publish a freshly decoded copy.
            if (piccache.containsKey(iid)){
                bitmap=piccache.get(iid);
                publishProgress();
            }
            if (new File(path+"_cropped").exists()) {
                bitmap=BitmapFactory.decodeFile(path+"_cropped",null);

                publishProgress();

                piccache.put(iid, bitmap);
                // The six removals run under the map's own lock, which a synchronizedMap needs for
                // iteration; each takes the current first key of the HashMap, which is in hash
                // order, not the oldest entry. At 28 entries this leaves 22.
                if (piccache.size() > 27) synchronized (piccache) {
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                    }
            }
            else{
                if (new File(path+"_1000").exists()) {

                    bitmap = BitmapFactory.decodeFile(path+"_1000", null);
                    double h = bitmap.getHeight();
                    double w = bitmap.getWidth();

                    // Only here is the bitmap rescaled; a 1200×1200 image becomes 1000×1000 and,
                    // being less than 1.1 times as tall as wide, is not cut.
                    if (w>1100){
                        h=1000/w*h;
                        w=1000;
                        bitmap=Bitmap.createScaledBitmap(bitmap,(int) w,(int) h,false);
                    }


                    // Images at least 1.1 times as tall as wide are cut to the top w×w square,
                    // so 1000×1500 becomes 1000×1000.
                    if (h>=(1.1*w)){
                        h=w;
                        bitmap=Bitmap.createBitmap(bitmap,0,0,(int) w,(int) h,null,false);
                    }

                    // Published before the slower file write so the card updates as soon as the
                    // bitmap is ready.
                    publishProgress();

                    piccache.put(iid,bitmap);

                    File f=new File(path+"_cropped");
                    try {
                        f.createNewFile();

                        FileOutputStream fo = new FileOutputStream(f);

                        // Saved as JPEG at quality 80; the next bind finds this file in the
                        // "_cropped" branch instead of redoing the scale and crop.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fo);
                        //刷新输出流
                        fo.flush();
                        //关闭输出流
                        fo.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Here the eviction runs after the put, so the new bitmap can itself be among
                    // the six removed keys.
                    if (piccache.size()>27) synchronized (piccache) {
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                        piccache.remove(piccache.keySet().iterator().next());
                    }
                }
            }
            return null;
        }
    }
    /**
     * Puts a prepared bitmap into piccache and writes it to the "_cropped" file as JPEG at quality
     * 80, both on a worker thread; a failed write is printed and the cache entry stays.
     */
    class SavePic extends AsyncTask<Integer,Integer,Integer>{

        String iid,path;
        Bitmap bitmap;

        public SavePic(String _iid, String _path,Bitmap _bitmap){
            iid=_iid;
            bitmap=_bitmap;
            path = _path;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            try {
                Thread.sleep(0);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }

            // No size check runs here, so entries added by this task can leave piccache above 27
            // until another task evicts.
            piccache.put(iid,bitmap);

            File f=new File(path+"_cropped");
            try {
                f.createNewFile();

                FileOutputStream fo = new FileOutputStream(f);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fo);
                //刷新输出流
                fo.flush();
                //关闭输出流
                fo.close();
            } catch (IOException e) {
                e.printStackTrace();

            }

            return null;
        }
    }
    /**
     * Adds a bitmap decoded from a "_cropped" file to piccache on a worker thread.
     */
    class DealCache extends AsyncTask<Integer,Integer,Integer>{

        String iid;
        Bitmap bitmap;

        public DealCache(String _iid, Bitmap _bitmap){
            iid=_iid;
            bitmap=_bitmap;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            try {
                Thread.sleep(0);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Eviction runs before the put, so at 28 entries the map drops to 22 and then holds 23
            // with this bitmap, which is never among the evicted keys.
            if (piccache.size()>27) synchronized (piccache) {
                piccache.remove(piccache.keySet().iterator().next());
                piccache.remove(piccache.keySet().iterator().next());
                piccache.remove(piccache.keySet().iterator().next());
                piccache.remove(piccache.keySet().iterator().next());
                piccache.remove(piccache.keySet().iterator().next());
                piccache.remove(piccache.keySet().iterator().next());
            }

            piccache.put(iid,bitmap);

            return null;
        }
    }

}
