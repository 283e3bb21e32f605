/*
 * Stores groups (G), notebooks (NB) and articles (AT) in a SQLite database named DBP, linked by
 * string ids: NB.gid holds a Gid and AT.nbid holds an NBid. The first open creates the three
 * tables and seeds one group, two notebooks and six articles. The add methods insert rows with a
 * random UUID id and millisecond timestamps. Adding or updating an article pushes the current time
 * into ldt of its notebook and then its group, through updatenbldt and updategpldt. Each method
 * first fills the shared db handle from getWritableDatabase when it is null, and close clears it
 * so the next call reopens.
 */
package com.ixdavio.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;

import com.ixdavio.R;
import com.ixdavio.utils.FileOp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPrivateDB extends SQLiteOpenHelper {
    private static final String dbName="DBP";
    private static final int version=1;
    private SQLiteDatabase db;
    Context mContext;
    /**
     * cdt and ldt are declared varchar but receive System.currentTimeMillis longs. With text
     * affinity SQLite keeps them as digit strings. ldt is the last-change time that article writes
     * cascade into.
     */
    private static final String initDBG=
            "Create table G(Gid varchar(100),GN varchar(50),Gbackground varchar(200)," +
                    "Gsig varchar(100),Ginfo varchar(200),cdt varchar(100),ldt varchar(100),extra varchar(200))";

    /**
     * gid is declared int but receives UUID strings. SQLite's type affinity keeps non-numeric text
     * as text, so lookups by Gid still match. AT.nbid works the same way.
     */
    private static final String initDBN="Create table NB(NBid varchar(100),NBN varchar(50)," +
            "Nbackground varchar(200),Nsig varchar(100),Ninfo varchar(200),gid int,cdt varchar(100),ldt varchar(100)," +
            "extra varchar(200))";

    /**
     * content holds a JSON array of objects with cont, optional uri and optional format keys. delN
     * treats type 0 articles as the ones whose uri entries name picture files.
     */
    private static final String initDBA="Create table AT(ATid varchar(100),title varchar(100),content text," +
            "vdt varchar(50),type int,sig varchar(50),loc varchar(50),nbid int,cdt varchar(100),ldt varchar(100),extra varchar(200))";


    /**
     * The first Context passed is the one kept. Later calls return the cached instance whatever
     * context they pass.
     */
    public static DataPrivateDB newInstance(Context context) {
        if(dpdb==null){dpdb=new DataPrivateDB(context);}
        return dpdb;
    }
    static DataPrivateDB dpdb=null;
    /**
     * The public constructor builds a separate helper that skips the cache in newInstance.
     */
    public DataPrivateDB(Context context) {
        super(context, dbName, null, version);
        mContext=context;
    }

    @Override
    public void onCreate(SQLiteDatabase _db) {
        // The seeded articles below build their picture uris from fileop.getPicPath().
        FileOp fileop=new FileOp(mContext);
        fileop.init();
        // Keeping the handle passed to onCreate lets addG, addN and addAT reuse it. Without it,
        // their null check would call getWritableDatabase while the helper is still creating the
        // database.
        db = _db;
        if(db==null){
            db=this.getWritableDatabase();
        }
        db.execSQL(initDBG);
        db.execSQL(initDBN);
        db.execSQL(initDBA);
        // returnId is true so the new Gid comes back and can link both seeded notebooks.
        String cgid=addG("默认组",null,true);
        // addN keeps extra columns in the values it is given, so this Ninfo value is stored with
        // the first notebook.
        ContentValues contentValuesN = new ContentValues();
        // Color.parseColor returns an ARGB int, negative here because alpha is FF. The adapters
        // read that int back with Integer.parseInt.
        int tnbbg=Color.parseColor("#78909c");
        contentValuesN.put("Ninfo",10);
        String nbid=addN("提醒笔记本",tnbbg,cgid,contentValuesN,true);

        // Content is an array with one object: the cont text and format 0.
        JSONObject LJson=new JSONObject();
        try {
            LJson.put("cont",mContext.getString(R.string.txtxtx));
            LJson.put("format",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray LJsonArray=new JSONArray().put(LJson);
        ContentValues content1=new ContentValues();
        // addAT sets ldt to now only when the caller left it unset, so this preset value is the
        // one stored.
        content1.put("ldt","015");
        // returnId is false because the article id is not needed.
        addAT("提醒",LJsonArray.toString(), "2017/6/02","21:00 , 周日", "成都 武侯▪天顺路",1,nbid,content1,false);

        // nbid now points to the second notebook, and every later seeded article goes there.
        nbid=addN("默认笔记本",Color.parseColor("#9f7773"),cgid,null,true);
        JSONObject eJson=new JSONObject();
        try {
            // A uri entry like this, in a type 0 article, is what delN later gathers so it can
            // delete the picture file.
            eJson.put("uri",fileop.getPicPath()+"/2");
            eJson.put("cont",mContext.getString(R.string.intro6));
        } catch (JSONException e) {

        }
        LJsonArray=new JSONArray().put(eJson);
        ContentValues content3=new ContentValues();
        content3.put("ldt","01");
        addAT("示例",LJsonArray.toString(), "2017/6/02","21:00 , 周日", "成都 武侯▪天顺路",0,nbid,content3,false);

        eJson=new JSONObject();
        try {
            eJson.put("uri",fileop.getPicPath()+"/3");
            eJson.put("cont",mContext.getString(R.string.intro5));
        } catch (JSONException e) {

        }
        LJsonArray=new JSONArray().put(eJson);
        ContentValues content4=new ContentValues();
        content4.put("ldt","012");
        addAT("示例",LJsonArray.toString(), "2017/6/02","21:00 , 周日", "成都 武侯▪天顺路",0,nbid,content4,false);

        eJson=new JSONObject();
        try {
            eJson.put("uri",fileop.getPicPath()+"/0");
            eJson.put("cont",mContext.getString(R.string.intro3));
        } catch (JSONException e) {

        }
        LJsonArray=new JSONArray().put(eJson);

        // A second object is appended below, so this article's array carries two uri and cont
        // pairs.
        eJson=new JSONObject();
        try {
            eJson.put("uri",fileop.getPicPath()+"/1");
            eJson.put("cont",mContext.getString(R.string.intro4));
        } catch (JSONException e) {

        }
        LJsonArray.put(eJson);
        ContentValues content5=new ContentValues();
        content5.put("ldt","02");
        addAT("示例",LJsonArray.toString(), "2017/6/02","21:00 , 周日", "成都 武侯▪天顺路",0,nbid,content5,false);

        // eJson was already written into the previous article as a string at the addAT call.
        // Changing it now does not alter that stored row.
        eJson.remove("uri");
        try {
            eJson.put("format","");
            eJson.put("cont",mContext.getString(R.string.intro1));
        } catch (JSONException e) {

        }
        LJsonArray=new JSONArray().put(eJson);
        ContentValues content2=new ContentValues();
        content2.put("ldt","03");
        // Type 1 means delN's picture scan, which reads only type 0, skips this article.
        addAT("示例",LJsonArray.toString(), "2017/6/02","21:00 , 周日", "成都 武侯▪天顺路",1,nbid,content2,false);

        eJson=new JSONObject();
        try {
            eJson.put("format","");
            eJson.put("cont",mContext.getString(R.string.intro2));
        } catch (JSONException e) {

        }
        LJsonArray=new JSONArray().put(eJson);
        ContentValues content6=new ContentValues();
        content6.put("ldt","04");
        addAT("示例",LJsonArray.toString(), "2017/6/02","21:00 , 周日", "成都 武侯▪天顺路",1,nbid,content6,false);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }


    /**
     * Inserts a group with a fresh UUID and current cdt/ldt. The caller's values object is filled in
     * place and any extra columns in it are kept. The Gid is returned only when returnId is true;
     * otherwise the result is null.
     */
    public String addG(String gn, ContentValues values, boolean returnId){
        if(db==null){
            db=this.getWritableDatabase();
        }
        if(values==null){ values=new ContentValues();}
        values.put("Gid",UUID.randomUUID()+"");
        values.put("GN",gn);
        values.put("cdt", System.currentTimeMillis());
        values.put("ldt", System.currentTimeMillis());
        long rowid=db.insert("G", null, values);
        String id=null;
        Cursor cursor =null;
        if(returnId){
            try {
                String sql="select Gid from G where rowid=?";
                cursor=db.rawQuery(sql,new String[]{rowid+""});
                if(cursor!=null && cursor.getCount()>0){
                    cursor.moveToFirst();
                    id=cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return id;
    }


    /**
     * Only the G row is removed. Notebooks whose gid matches it stay in NB.
     */
    public void delGGonly(String iid){
        if(db==null){
            db=this.getWritableDatabase();
        }
        db.execSQL("delete from G where Gid=?",new String[]{iid});
    }

    /**
     * Same pattern as addG. nbbg is stored as an int colour, gid links the notebook to its group,
     * and the NBid is returned only when returnId is true.
     */
    public String addN(String nbn,int nbbg,String gid, ContentValues values,boolean returnId){
        if(db==null){
            db=this.getWritableDatabase();
        }
        if(values==null){ values=new ContentValues();}
        values.put("NBid",UUID.randomUUID()+"");
        values.put("NBN",nbn);
        values.put("Nbackground",nbbg);
        values.put("gid",gid);
        values.put("cdt", System.currentTimeMillis());
        values.put("ldt", System.currentTimeMillis());
        long rowid=db.insert("NB", null, values);

        String id=null;
        Cursor cursor =null;
        if(returnId){
            try {
                String sql="select NBid from NB where rowid=?";
                cursor=db.rawQuery(sql,new String[]{rowid+""});
                if(cursor!=null && cursor.getCount()>0){
                    cursor.moveToFirst();
                    id=cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }

        return id;
    }

    /**
     * Picture uris are read from the notebook's type 0 articles before any rows go. Deleting the
     * AT rows first would lose the content that names those files. A row with bad JSON is skipped,
     * and deletion of files, articles and then the notebook goes ahead even if the scan fails.
     */
    public void delN(Context context, String iid){
        if(db==null){
            db=this.getWritableDatabase();
        }
        List<String> mPicToDel= new ArrayList<String>();
        Cursor cursor =null;
        try {
            String sql="select content from AT where type=0 and nbid=?";
            cursor=db.rawQuery(sql,new String[]{iid});
            while(cursor.moveToNext()){
                try {
                    JSONArray larr=new JSONArray(cursor.getString(0));
                    for(int ii=0;ii<larr.length();ii++){
                        JSONObject item=larr.getJSONObject(ii);
                        // has() alone would accept a JSON null uri. isNull keeps it out of the
                        // delete list.
                        if (item.has("uri") && !(item.isNull("uri"))){
                            mPicToDel.add(item.getString("uri"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        FileOp fop =new FileOp(context);
        fop.delpics(mPicToDel);
        db.execSQL("delete from AT where nbid=?",new String[]{iid});
        db.execSQL("delete from NB where NBid=?",new String[]{iid});
    }


    /**
     * All five fields are overwritten, and ldt is set to now. When nbid moves the article, the
     * cascade touches only the new notebook and its group.
     */
    public void updateAT(String iid,String  title,String j,int level,String nbid){
        ContentValues contentValuesA = new ContentValues();
        contentValuesA.put("ldt",System.currentTimeMillis());
        contentValuesA.put("title",title);
        contentValuesA.put("content",j);
        contentValuesA.put("type",level);
        contentValuesA.put("nbid",nbid);
        if(db==null){
            db=this.getWritableDatabase();
        }
        db.update("AT", contentValuesA,"ATid=?", new String[]{iid});
        updatenbldt(nbid);
    }


    /**
     * Inserts an article and then touches its notebook and group ldt. As with the other add
     * methods, the ATid is returned only when returnId is true.
     */
    public String addAT(String title, String content, String vdt, String sig, String loc, int type, String nbid, ContentValues values,boolean returnId){
        if(db==null){
            db=this.getWritableDatabase();
        }
        if(values==null){ values=new ContentValues();}
        values.put("ATid",UUID.randomUUID()+"");
        values.put("title",title);
        values.put("content",content);
        values.put("vdt",vdt);
        values.put("sig",sig);
        values.put("loc",loc);
        values.put("type",type);
        values.put("nbid",nbid);
        values.put("cdt", System.currentTimeMillis());
        // Seeding relies on this to store preset ldt values instead of the current time.
        if(values.get("ldt")==null){
            values.put("ldt", System.currentTimeMillis());
        }
        long rowid=db.insert("AT", null, values);
        // The cascade runs before the id lookup, so notebook and group ldt change whether or not
        // returnId is set.
        updatenbldt(nbid);
        String id=null;
        Cursor cursor =null;
        if(returnId){
            try {
                String sql="select ATid from AT where rowid=?";
                cursor=db.rawQuery(sql,new String[]{rowid+""});
                if(cursor!=null && cursor.getCount()>0){
                    cursor.moveToFirst();
                    id=cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * The cursor is returned still open and the caller must close it. Columns come in the order
     * ATid, title, content, vdt, sig, loc, type. The result is null when the query throws.
     */
    public Cursor getAT(String id){
        if(db==null){
            db=this.getWritableDatabase();
        }
        Cursor cursor =null;
        try {
            String sql="select ATid,title,content,vdt,sig,loc,type from AT where ATid=?";
            cursor=db.rawQuery(sql,new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
            if(cursor != null){
                cursor.close();
            }
            cursor=null;

        }
        return cursor;
    }


    public void delAT(String iid){
        if(db==null){
            db=this.getWritableDatabase();
        }
        db.execSQL("delete from AT where ATid=?",new String[]{iid});
    }

    /**
     * ids is appended to the SQL text as is, with no binding. It must already be a valid SQL
     * value, such as a quoted id string.
     */
    public void delATs(String ids){
            if(db==null){
                db=this.getWritableDatabase();
            }
            db.execSQL("delete from AT where ATid="+ids);
    }

    /**
     * When no notebook has this NBid, moveToFirst fails and getString throws inside the try. gid
     * then stays null and is passed on as null.
     */
    public void updatenbldt(String nbid){
        if(db==null){
            db=this.getWritableDatabase();
        }
        String gid =null;
        ContentValues nbcontend = new ContentValues();
        nbcontend.put("ldt",System.currentTimeMillis());
        try {
            db.update("NB", nbcontend,"NBid=?", new String[]{nbid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cursor cursor =null;
        try {
            String sql="select gid from NB where NBid=?";
            cursor=db.rawQuery(sql,new String[]{nbid});
            cursor.moveToFirst();
            gid = cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
        updategpldt(gid);
    }


    /**
     * Failures in the update are caught and printed, so a missing or null gid does not reach the
     * caller.
     */
    public void updategpldt(String gid){
        if(db==null){
            db=this.getWritableDatabase();
        }
        ContentValues gcontend = new ContentValues();
        gcontend.put("ldt",System.currentTimeMillis());
        try {
            db.update("G", gcontend,"Gid=?", new String[]{gid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs any SELECT with bind values. The caller owns and must close the returned cursor.
     */
    public Cursor query(String query,String[] values){
        if(db==null){
            db=this.getWritableDatabase();
        }
        return db.rawQuery(query,values);
    }
    /**
     * execSQL returns nothing, so this suits statements that change data rather than read it.
     */
    public void excute(String sentence,String[] values){
        if(db==null){
            db=this.getWritableDatabase();
        }
        db.execSQL(sentence,values);
    }
    /**
     * Matches on the table's id column, named after it: Gid, NBid or ATid. iids fills the single ?
     * placeholder, so it must hold exactly one value.
     */
    public int delete(String table,String[] iids){
        if(db==null){
            db=this.getWritableDatabase();
        }
        // Returns the number of rows removed, 0 when no id matched. Example: table "NB" builds the
        // clause NBid=?.
        return db.delete(table,table+"id=?",iids);
    }

    @Override
    public void close(){
        // With no open handle, one is opened first so that db.close always has a handle to act on.
        if(db==null){
            db=this.getWritableDatabase();
        }
        db.close();
        // The next call opens a new handle.
        db=null;
    }

}
