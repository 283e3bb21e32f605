/*
 * Reads and updates rows of the NB table through DataPrivateDB, either filling the current object
 * or building lists of new NB objects. The setters write the object's own field to the row whose
 * NBid equals iid, so that field must be assigned before the call, and getNB(Context,Boolean)
 * likewise needs iid set. getLatestNB and getNB(Context,String) instead overwrite iid from the row
 * they find. List methods order rows by ldt, newest first.
 */
package com.ixdavio.models;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

//NB数据模型
public class NB {
    /**
     * info holds the Ninfo column and gn a group name read through a join. In the code here, info
     * is filled only by getNB(Context,Boolean) and gn only by the four-argument constructor.
     */
    public String iid,nbn,bg,info,gn;//note name,note background path
    public long cdt,ldt;//current datetime, last datetime
    /**
     * atCount is filled only when getNB is called with needCount true.
     */
    public int gpid,atCount;

    public NB() {
    }

    public NB(String _iid){
        this.iid=_iid;
    }

    public NB(String _iid, String _bg) {
        this.iid = _iid;
        this.bg = _bg;
    }

    public NB(String _iid, String _nbn, String _bg,String _gn) {
        this.iid = _iid;
        this.nbn = _nbn;
        this.bg = _bg;
        this.gn = _gn;
    }

    public NB(String _iid, String _nbn, String _bg) {
        this.iid = _iid;
        this.nbn = _nbn;
        this.bg = _bg;
    }

    public NB(String _iid, String _nbn, String _bg, long _cdt, long _ldt) {
        this.iid = _iid;
        this.nbn = _nbn;
        this.bg = _bg;
        this.cdt = _cdt;
        this.ldt = _ldt;
    }

    // 设置笔记信息
    public void setNinfo(Context context, String _Ninfo){
        DataPrivateDB dataPrivateDB=DataPrivateDB.newInstance(context);
        // _Ninfo is passed in rather than taken from a field, and info is not updated here.
        dataPrivateDB.excute("update NB set Ninfo=? where NBid=?",new String[]{_Ninfo,this.iid});
    }

    //设置笔记背景
    public void setBg(Context context){
        DataPrivateDB dataPrivateDB=DataPrivateDB.newInstance(context);
        // Writes whatever bg currently holds, so assign it before calling.
        dataPrivateDB.excute("update NB set Nbackground=? where NBid=?",new String[]{this.bg,this.iid});
    }

    //设置笔记名称
    public void setNBN(Context context){
        DataPrivateDB dataPrivateDB=DataPrivateDB.newInstance(context);
        dataPrivateDB.excute("update NB set NBN=? where NBid=?",new String[]{this.nbn,this.iid});
    }

    //从笔珠（即Gp）中获取Note列表
    public List<NB> getNBs(Context context,String gpid){
        DataPrivateDB dpdb=DataPrivateDB.newInstance(context);
        List<NB> mdata = new ArrayList<NB>();
        Cursor cursor = null;
        try {
            // gpid is matched against NB.gid as a string, and no match gives an empty list.
            cursor = dpdb.query("select NBid,NBN,Nbackground from NB where gid=? order by ldt desc", new String[]{gpid});
            while(cursor.moveToNext()){
                mdata.add(new NB(cursor.getString(0),cursor.getString(1),cursor.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return mdata;
    }

    //获取本地所有的笔记
    public List<NB> getAllNBs(Context context){
        DataPrivateDB dpdb=DataPrivateDB.newInstance(context);
        List<NB> mdata = new ArrayList<NB>();
        Cursor cursor = null;
        try {
            cursor = dpdb.query("select NBid,NBN,Nbackground from NB order by ldt desc", null);
            while(cursor.moveToNext()){
                mdata.add(new NB(cursor.getString(0),cursor.getString(1),cursor.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return mdata;
    }

    //获取所有笔记，加入弹出菜单和列表
    public void getNBs(Context context,PopupMenu pop,List<NB> nbs){
        // Adds one menu item per row, with id and order equal to the row index, and appends the
        // matching NB to nbs. Ids match positions in nbs only when nbs starts empty. There is no
        // try block, so a failed query or read reaches the caller.
        DataPrivateDB db = DataPrivateDB.newInstance(context);
        String sql = "select NBid,NBN,Nbackground from NB order by ldt desc";
        Cursor cursor = db.query(sql, null);
        int num = 0;
        while (cursor.moveToNext()) {
            pop.getMenu().add(0, num, num, cursor.getString(1));
            num++;
            nbs.add(new NB(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
    }

    //根据ID获取笔记的信息
    public NB getNB(Context context,Boolean needCount){
        DataPrivateDB dpdb=DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try {
            cursor = dpdb.query("select NBN,Nbackground,Ninfo,cdt,ldt from NB where NBid=?", new String[]{this.iid});
            cursor.moveToFirst();
            this.nbn = cursor.getString(0);
            this.bg = cursor.getString(1);
            this.info = cursor.getString(2);
            this.cdt=cursor.getLong(3);
            this.ldt=cursor.getLong(4);
            if(needCount){
                // The first cursor is closed before the variable is reused, because finally closes
                // only the cursor the variable holds at the end.
                cursor.close();
                // Counts AT rows whose nbid equals iid. count always returns one row, which is
                // zero when the notebook has none.
                cursor=dpdb.query("select count(ATid) as count from AT where nbid=?",new String[]{this.iid});
                cursor.moveToFirst();
                this.atCount=cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return this;
    }

    //获取最新的笔记
    public NB getLatestNB(Context context) {
        DataPrivateDB dpdb=DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try {
            // On an empty NB table, reading column 0 throws; the catch prints it and the object
            // keeps its earlier fields.
            cursor = dpdb.query("select NBid,NBN,Nbackground from NB order by ldt desc limit 1", null);
            cursor.moveToFirst();
            this.iid=cursor.getString(0);
            this.nbn = cursor.getString(1);
            this.bg = cursor.getString(2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return this;
    }

    //根据AT的ID获取其所属笔记的信息
    public NB getNB(Context context,String atid){
        DataPrivateDB dpdb=DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try {
            // If the AT row has no matching NB, the left join gives nulls and iid, nbn and bg all
            // become null. If no AT row matches, the empty catch leaves the fields unchanged
            // without any trace.
            cursor = dpdb.query("select NBN,Nbackground,NB.NBid from AT left join NB on AT.nbid=NB.NBid where ATid=?", new String[]{atid});
            cursor.moveToFirst();
            this.iid=cursor.getString(2);
            this.nbn = cursor.getString(0);
            this.bg = cursor.getString(1);
        } catch (Exception e) {
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return this;
    }
}
