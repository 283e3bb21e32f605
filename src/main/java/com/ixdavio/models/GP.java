/*
 * Reads the G table and its join with the NB table through DataPrivateDB queries. getGP and getdt
 * fill the current object's fields from the row whose Gid equals iid, so iid must be set first,
 * for example through the one-argument constructor. getGPs and getGPsNBs ignore the instance's
 * fields and build fresh lists, newest ldt first. Each method closes its cursor in finally and
 * only prints exceptions, so a failed read leaves fields unchanged or returns a shorter list.
 */
package com.ixdavio.models;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

//Gp数据模型
public class GP {
    public String iid;
    public String GN;//note group name
    public String background;//note group background path
    /**
     * Both values are read from the cdt and ldt columns as longs, and ldt sets the descending
     * order in getGPs.
     */
    public long cdt,ldt;//currentTime, lastUpdateTime

    public GP() {
    }

    public GP(String _iid) {
        this.iid = _iid;
    }

    public GP(String _iid,String _GN,String _background) {
        this.iid = _iid;
        this.GN = _GN;
        this.background = _background;
    }

    public GP(String _iid, String _GN, String _background, long _cdt, long _ldt) {
        this.iid = _iid;
        this.GN = _GN;
        this.background = _background;
        this.cdt = _cdt;
        this.ldt = _ldt;
    }

    //获取Gp条目
    public void getGP(Context context){
        Cursor cursor = null;
        try {
            DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
            // limit 1 keeps at most one row. When no row matches, moveToFirst fails and reading
            // column 0 throws; the catch prints it and leaves GN, background and the times as they
            // were.
            cursor = dpdb.query("select GN,Gbackground,cdt,ldt from G where Gid=? limit 1",new String[]{iid});
            cursor.moveToFirst();
            this.GN = cursor.getString(0);
            this.background = cursor.getString(1);
            this.cdt = cursor.getLong(2);
            this.ldt = cursor.getLong(3);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
    }

    //获取条目的创建与更新时间
    public GP getdt(Context context){
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try {
            cursor = dpdb.query("select cdt,ldt from G where Gid=?",new String[]{iid});
            cursor.moveToFirst();
            this.cdt = cursor.getLong(0);
            this.ldt = cursor.getLong(1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        // Returns this so the refreshed times can be chained, as in new GP(id).getdt(ctx).ldt.
        return this;
    }

    //获取本地所有gp条目
    public List<GP> getGPs(Context context){
        List<GP> temp = new ArrayList<GP>();
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try
        {
            cursor = dpdb.query("select Gid,GN,Gbackground,cdt,ldt from G order by ldt desc",null);
            while(cursor.moveToNext())
            {
                //加入本地缓存数据
                temp.add(new GP(cursor.getString(0),cursor.getString(1),
                        cursor.getString(2),cursor.getLong(3),cursor.getLong(4)));
            }
        }
        catch(Exception e){ e.printStackTrace();}
        finally{if(cursor!=null)cursor.close();}
        return temp;
    }

    //获取珠串（由Note组成）
    public List<NB> getGPsNBs(Context context){
        List<NB> mdata = new ArrayList<NB>();
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try
        {
            // The left join keeps every NB row. A row whose gid matches no Gid gets a null GN, and
            // rows come newest NB.ldt first.
            cursor = dpdb.query("select NBid,NBN,Nbackground,GN from NB left join G on NB.gid=G.Gid order by NB.ldt desc",null);
            while(cursor.moveToNext()) {
                NB nb = new NB(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3));
                mdata.add(nb);
            }
        }
        catch(Exception e){ e.printStackTrace();}
        finally{if(cursor!=null)cursor.close();}
        return mdata;
    }
}
