/*
 * Backs up local data to a WebDAV server and restores it from there. Server, user and password
 * load from shared preferences into three fields, and saveServer checks and stores them on each
 * button tap. After that, PutTask uploads the database file and the picture directory, or GetTask
 * downloads them and merges the missing rows into the local database. The proc flag allows one
 * transfer at a time. The tasks report through two static progress bars, and each finished task
 * bumps taskid, so a delayed Pbm resets the bars only if no later task has finished since.
 */
package com.ixdavio;

import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ixdavio.SwipeBack.SwipeBackActivity;
import com.ixdavio.models.DataPrivateDB;
import com.ixdavio.utils.AToast;
import com.ixdavio.utils.FileOp;
import com.ixdavio.webdav.DavClient;

import java.io.File;
import java.io.IOException;

import org.apache.jackrabbit.webdav.DavException;

public class WebDavActivity extends SwipeBackActivity {

    CardView put;
    CardView get;
    /**
     * These are static so that the static progress methods, called from task callbacks, can reach
     * the bars.
     */
    static ProgressBar pb;
    static ProgressBar pb1;

    EditText server;
    EditText serveru;
    EditText serverp;
    String _server;
    String _serveru;
    String _serverp;
    /**
     * Set when a transfer starts, and cleared in the task's onPostExecute or when saveServer
     * rejects the input.
     */
    Boolean proc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_dav);
        put = (CardView) findViewById(R.id.button3);
        get = (CardView) findViewById(R.id.button4);
        pb = (ProgressBar) findViewById(R.id.progressBar3);
        pb1 = (ProgressBar) findViewById(R.id.progressBar4);
        server = (EditText) findViewById(R.id.server);
        serveru = (EditText) findViewById(R.id.serveru);
        serverp = (EditText) findViewById(R.id.serverp);

        get.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a running transfer are ignored; otherwise both bars restart from
                // zero.
                if (proc) {
                    return;
                } else {
                    proc = true;
                    pb.setProgress(0);
                    pb1.setProgress(0);
                }
                if (saveServer()) {
                    new GetTask().execute();
                } else {
                    // Rejected input clears the flag so the user can correct the fields and tap
                    // again.
                    proc = false;
                }
            }
        });

        put.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (proc) {
                    return;
                } else {
                    proc = true;
                    pb.setProgress(0);
                    pb1.setProgress(0);
                }
                if (saveServer()) {
                    new PutTask().execute();
                } else {
                    proc = false;
                }
            }
        });

        // An empty stored server falls back to a built-in default address, while user and password
        // stay empty.
        SharedPreferences sp = getSharedPreferences("com.ixdavio.dubhe", MODE_PRIVATE);
        _server = sp.getString("DAVServer", "");
        _serveru = sp.getString("DAVServerU", "");
        _serverp = sp.getString("DAVServerP", "");
        if (_server == null || _server.equals("")) {
            _server = "https://dav.jianguoyun.com/dav/";
        }
        server.setText(_server);
        serveru.setText(_serveru);
        serverp.setText(_serverp);
    }

    public Boolean saveServer() {
        Boolean rb = false;
        _server = (server.getText() + "").trim();
        _serveru = (serveru.getText() + "").trim();
        _serverp = (serverp.getText() + "").trim();
        // Server and user are required, but the password may be empty.
        if (_server == null || _server.equals("") || _serveru == null || _serveru.equals("")) {
            rb = false;
        } else {
            rb = true;
            // The tasks append "Ixdavio" to this, so "x/dav" becomes "x/dav/Ixdavio" and not
            // "x/davIxdavio".
            if (!_server.endsWith("/")) {
                _server += "/";
            }
            SharedPreferences sp = getSharedPreferences("com.ixdavio.dubhe", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("DAVServer", _server);
            editor.putString("DAVServerU", _serveru);
            editor.putString("DAVServerP", _serverp);
            // commit writes synchronously, so the values are stored before a task starts.
            editor.commit();
        }
        return rb;
    }

    public static void progress(int vp) {
        try {
            pb.setProgress(vp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void progress1(int vp) {
        try {
            pb1.setProgress(vp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts finished transfers; Pbm compares its own number against it to decide whether it is
     * still the latest.
     */
    int taskid = 0;

    /**
     * Sleeps 700 ms off the UI thread, then clears both bars only if no task has finished since.
     * For example, a put finishes and sets taskid to 1; if a get finishes within 700 ms and sets
     * taskid to 2, Pbm(1) sees 1 ≠ 2 and leaves the bars, and Pbm(2) clears them.
     */
    class Pbm extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                Thread.sleep(700);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer integer) {
            if (taskid == integer) {
                pb.setProgress(0);
                pb1.setProgress(0);
            }
            super.onPostExecute(integer);
        }
    }

    class PutTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            publishProgress(5);
            // Everything lives under an "Ixdavio" collection. saveServer has already ended the
            // server URL with a slash, so the two join correctly.
            DavClient davClient = new DavClient(_server + "Ixdavio", _serveru, _serverp);
            publishProgress(10);
            try {
                // DBP is read from the databases directory, a sibling of the files directory, and
                // stored remotely as "/DB" before the picture directory is uploaded.
                davClient.put("/DB", new File(getFilesDir().getAbsolutePath() + "/../databases/DBP"));
                publishProgress(13);
                davClient.putDir(new FileOp(WebDavActivity.this).getPicPath());
            } catch (IOException e) {
                e.printStackTrace();
                // Any I/O or DAV failure returns 0, which selects the failure toast.
                return 0;
            } catch (DavException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            taskid++;
            new Pbm().execute(taskid);
            // 120 marks the upload bar as finished until Pbm resets it.
            progress(120);
            proc = false;
            AToast.tsts(WebDavActivity.this, integer == 1 ? "云端备份完成" : "云端备份失败");
            super.onPostExecute(integer);
        }
    }

    class GetTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress1(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            DavClient davClient = new DavClient(_server + "Ixdavio", _serveru, _serverp);
            try {
                // Pictures come first; the remote database is then saved as DBr, apart from the
                // live database.
                davClient.getDir(new FileOp(WebDavActivity.this).getPicPath());
                davClient.get("/DB", getFilesDir().getAbsolutePath() + "/../databases/DBr");
                publishProgress(113);
                // When DBr exists, it is attached and only AT, NB and G rows whose ids are absent
                // locally are copied, so local rows are never overwritten. For example, with local
                // ATid 1 and 2 and remote ATid 2 and 3, only row 3 is inserted.
                if (new File(getDatabasePath("DBr").getAbsolutePath()).exists()) {
                    // Merge rows from the downloaded database that are missing locally
                    DataPrivateDB dpdb = DataPrivateDB.newInstance(WebDavActivity.this);
                    SQLiteDatabase db = dpdb.getReadableDatabase();
                    db.execSQL("attach database '" + getDatabasePath("DBr").getAbsolutePath() + "' as dbr");
                    db.execSQL("insert into AT(ATid,title,content,vdt,type,sig,loc,nbid,cdt,ldt,extra) select dbr.AT.ATid,dbr.AT.title,dbr.AT.content,dbr.AT.vdt,dbr.AT.type,dbr.AT.sig,dbr.AT.loc,dbr.AT.nbid,dbr.AT.cdt,dbr.AT.ldt,DBr.AT.extra from dbr.AT where not exists (select 1 from AT where ATid=dbr.AT.ATid)");
                    db.execSQL("insert into NB(NBid,NBN,Nbackground,Nsig,Ninfo,gid,cdt,ldt,extra) select dbr.NB.NBid,dbr.NB.NBN,dbr.NB.Nbackground,dbr.NB.Nsig,dbr.NB.Ninfo,dbr.NB.gid,dbr.NB.cdt,dbr.NB.ldt,dbr.NB.extra from dbr.NB where not exists (select 1 from NB where NBid=dbr.NB.NBid)");
                    db.execSQL("insert into G(Gid,GN,Gbackground,Gsig,Ginfo,cdt,ldt,extra) select dbr.G.Gid,dbr.G.GN,dbr.G.Gbackground,dbr.G.Gsig,dbr.G.Ginfo,dbr.G.cdt,dbr.G.ldt,dbr.G.extra from dbr.G where not exists (select 1 from G where Gid=dbr.G.Gid)");
                    try {
                        // Detaching comes before deleting the file; failures in either step are
                        // logged and do not change the task's result.
                        db.execSQL("detach database dbr");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    try {
                        new File(getDatabasePath("DBr").getAbsolutePath()).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            } catch (DavException e) {
                e.printStackTrace();
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            taskid++;
            new Pbm().execute(taskid);
            proc = false;
            progress1(120);
            try {
                // Reloads the home list so merged rows appear; if the reload throws, the error is
                // logged and the toast still shows.
                IxdavioActivity.HomeFragment.reload();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AToast.tsts(WebDavActivity.this, integer == 1 ? "同步完成" : "同步失败");
            super.onPostExecute(integer);
        }
    }
}
