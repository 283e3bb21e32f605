/*
 * Pages card rows out of the AT table, fifteen at a time, newest ldt first, and wraps each row in
 * a HomeCardData. One shared instance comes from newInstance and keeps search state across calls.
 * srchLoad records the search text and sets lastSrch, and the no-notebook initLoad clears it. The
 * two-argument contiLoad picks its query from that flag, so it must follow one of those two calls.
 * The notebook-scoped initLoad and contiLoad take nbid directly and ignore the flag. Every loader
 * closes its cursor in finally.
 */
package com.ixdavio.models;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//在小卡片中加载实际信息
public class HomeCardLoader {
    /**
     * Created on the first newInstance call and reused afterwards, so srchsql and lastSrch persist
     * between callers.
     */
    static HomeCardLoader homeCardLoader = null;
    String srchsql;
    /**
     * Boxed Boolean starting false, read only by contiLoad(Context,int).
     */
    Boolean lastSrch=false;

    public static HomeCardLoader newInstance(){
        if(homeCardLoader==null){
            homeCardLoader = new HomeCardLoader();
        }
        return homeCardLoader;
    }

    public List<HomeCardData> initLoad(Context context){
        lastSrch=false;
        List<HomeCardData> mdata = new ArrayList<HomeCardData>();
        Cursor cursor = null;
        DataPrivateDB db=DataPrivateDB.newInstance(context);
        try {
            // Keeps rows whose notebook Ninfo ends in 0, plus rows with a null Ninfo or with no
            // matching NB, since the left join yields null there.
            cursor = db.query("select AT.ATid,AT.title,AT.content,AT.vdt,AT.sig,AT.loc,AT.type from AT " +
                    "left join NB on AT.nbid=NB.NBid " +
                    "where NB.Ninfo like '%0' or NB.Ninfo is null " +
                    "order by AT.ldt desc limit 15",null);
            while(cursor.moveToNext()){
                mdata.add(new HomeCardData(cursor.getString(0),cursor.getString(1),cursor.getString(2),
                        cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getInt(6)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return mdata;
    }

    /**
     * i is a row offset into the query's result and is appended to the SQL as a number.
     */
    public List<HomeCardData> contiLoad(Context context,int i){
        List<HomeCardData> mdata = new ArrayList<HomeCardData>();
        Cursor cursor = null;
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        try {
            if(lastSrch){
                // Repeats srchLoad's query with an offset. The offset counts rows matched by SQL
                // before the JSON filter below drops any, so a page can hold fewer than 15 cards
                // while more rows remain.
                cursor = dpdb.query("select AT.ATid,AT.title,AT.content,AT.vdt,AT.sig,AT.loc,AT.type from AT " +
                        "where content like ? or title like ? or loc like ? "
                                +" order by AT.ldt desc limit 15 offset "+i,
                        new String[]{"%cont%"+srchsql+"%format%","%"+srchsql+"%","%"+srchsql+"%"});
                while(cursor.moveToNext()) {
                    JSONArray jsonArray = new JSONArray(cursor.getString(2));
                    Boolean inserted = false;
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        String contStr = jsonObject.getString("cont");
                        if (contStr.contains(srchsql)) {
                            inserted=true;
                            break;
                        }
                    }
                    if (inserted) {
                        mdata.add(new HomeCardData(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
                    }
                }
            } else {
                // The same notebooks as initLoad's first page, so the offset counts the same rows.
                cursor = dpdb.query("select AT.ATid,AT.title,AT.content,AT.vdt,AT.sig,AT.loc,AT.type from AT " +
                        "left join NB on AT.nbid=NB.NBid " +
                        "where NB.Ninfo like '%0' or NB.Ninfo is null " +
                        "order by AT.ldt desc limit 15 offset "+i,null);
                while (cursor.moveToNext()) {
                    mdata.add(new HomeCardData(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return mdata;
    }

    /**
     * Loads the first 15 cards of one notebook by nbid, without changing lastSrch.
     */
    public List<HomeCardData> initLoad(Context context,String nbid){
        List<HomeCardData> mdata = new ArrayList<HomeCardData>();
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try {
            cursor = dpdb.query("select ATid,title,content,vdt,sig,loc,type from AT " +
                    "where nbid=? "+
                    "order by ldt desc limit 15",new String[]{nbid});
            while(cursor.moveToNext()) {
                mdata.add(new HomeCardData(cursor.getString(0),cursor.getString(1),cursor.getString(2),
                        cursor.getString(3),cursor.getString(4),
                        cursor.getString(5),cursor.getInt(6)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return mdata;
    }

    /**
     * Follows initLoad(Context,String) for the same nbid; with i = 15 it returns rows 16 to 30 of
     * that notebook.
     */
    public List<HomeCardData> contiLoad(Context context,int i,String nbid){
        List<HomeCardData> mdata = new ArrayList<HomeCardData>();
        Cursor cursor = null;
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        try {
            cursor = dpdb.query("select ATid,title,content,vdt,sig,loc,type from AT "+
                    "where nbid=? "+
                    "order by ldt desc limit 15 offset "+i,new String[]{nbid});
            while (cursor.moveToNext()) {
                mdata.add(new HomeCardData(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getInt(6)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();

        }
        return mdata;
    }

    /**
     * Reads one card through getAT. It passes columns 1 to 6 in the same order as the select lists
     * above and uses atid itself in place of column 0.
     */
    public HomeCardData loadone(Context context,String atid){
        HomeCardData data = null;
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        Cursor cursor = null;
        try {
            cursor = dpdb.getAT(atid);
            cursor.moveToFirst();
            data = new HomeCardData(atid,cursor.getString(1),cursor.getString(2),
                    cursor.getString(3),cursor.getString(4),
                    cursor.getString(5),cursor.getInt(6));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return data;
    }

    /**
     * Stores str in srchsql and sets lastSrch, so later contiLoad(Context,int) calls page through
     * the same search.
     */
    public List<HomeCardData> srchLoad(Context context,String str){
        lastSrch=true;
        srchsql = str;
        List<HomeCardData> mdata = new ArrayList<HomeCardData>();
        Cursor cursor = null;
        DataPrivateDB dpdb = DataPrivateDB.newInstance(context);
        try {
            cursor = dpdb.query("select AT.ATid,AT.title,AT.content,AT.vdt,AT.sig,AT.loc,AT.type from AT " +
                    "where content like ? or title like ? or loc like ? "
                            +" order by AT.ldt desc limit 15",
                    new String[]{"%cont%"+str+"%format%","%"+str+"%","%"+str+"%"});
            while(cursor.moveToNext()) {
                // Each SQL hit is kept only if some element's cont string literally contains str,
                // so a match in title or loc alone is dropped. A content value that is not a JSON
                // array, or an element without cont, throws and ends the loop, but cards added
                // before it are still returned.
                JSONArray jsonArray = new JSONArray(cursor.getString(2));
                Boolean inserted = false;
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    String contStr = jsonObject.getString("cont");
                    if (contStr.contains(str)) {
                        inserted=true;
                        break;
                    }
                }
                if (inserted) {
                    mdata.add(new HomeCardData(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor!=null)
                cursor.close();
        }
        return mdata;
    }
}
