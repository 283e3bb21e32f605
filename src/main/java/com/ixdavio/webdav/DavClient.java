/*
 * Talks to a WebDAV server through one static commons-httpclient HttpClient that carries basic
 * credentials, and mirrors a local folder against the server's DATA collection. Every remote path
 * is built by appending to url. The sync methods list url+"/DATA" with a PROPFIND and cut each
 * href after its last slash. They then PUT, GET or DELETE file by file, reporting progress through
 * static WebDavActivity methods while putDir and getDir run.
 */
package com.ixdavio.webdav;

import com.ixdavio.WebDavActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;

/**
 * 用httpclient对webdav服务器进行操作
 */

public class DavClient {

    /**
     * Cached instance from newInstance; it is replaced only when it or the shared client is null,
     * so later calls with another server or other credentials still get the first one.
     */
    static DavClient dav = null;
    
    //server path
    String url;
    
    //login
    String username;
    String password;
    
    //webdav response
    MultiStatusResponse[] responses; 

    /**
     * Static, so all instances share it; each constructor call swaps in a new client that holds
     * that instance's credentials.
     */
    static HttpClient client = null;

	public static DavClient newInstance(String serverUrl, String user, String pass) {
		if (dav == null || client == null)
            dav = new DavClient(serverUrl, user, pass);

        return dav;
    }

    public DavClient(String serverUrl, String user, String pass) {
        client = new HttpClient();
        // provide basic user credentials
        Credentials creds = new UsernamePasswordCredentials(user, pass);
        // AuthScope.ANY offers these credentials to any host or realm that asks.
        client.getState().setCredentials(AuthScope.ANY, creds);
        
    	url	= serverUrl;
    	username = user;
    	password = pass;
    }

    /**
     * 新建一个文件夹
     * 
     * @throws DavException 
     */
    public void mkCol() throws IOException, DavException {
        DavMethod mkCol = new MkColMethod(url);
        client.executeMethod(mkCol);
        // The status is read but never compared, so a failed MKCOL, such as 405 for a collection
        // that already exists, throws nothing here.
        mkCol.getStatusCode();
        mkCol.getStatusText();
        mkCol.getStatusLine();
    }
    
    /**
     * 新建一个文件夹
     * 
     * @param dir
     *            : 文件夹名称
     * @throws DavException 
     */
    public void mkCol(String dir) throws IOException, DavException {
        // dir is appended to url as given, so it needs its own leading slash, as putDir's "/DATA"
        // has.
        DavMethod mkCol = new MkColMethod(url + dir);
        client.executeMethod(mkCol);
        mkCol.getStatusCode();
        mkCol.getStatusText();
        mkCol.getStatusLine();
    }

    /**
     * 上传文件
     * 
     * @param fileName
     *            : 服务器文件名
     * @param file
     *            : 上传的文件
     * @throws DavException 
     */
    public void put(String fileName, File file) throws IOException, DavException {
        //建立文件夹以存放附件
    	mkCol();

    	//建立put目的地址
    	PutMethod put = new PutMethod(url + fileName);
        // The second argument is the content type sent with the file body.
        put.setRequestEntity(new FileRequestEntity(file, "db"));
        client.executeMethod(put);
        // checkSuccess throws DavException when the PUT did not succeed, so a failed upload
        // reaches the caller.
        put.checkSuccess();
    }
    
    /**
     * 上传文件
     * 
     * @param fileName
     *            : 服务器文件名
     * @param file
     *            : 上传的文件
     * @param mk
     *            : 是否先建立文件夹
     * @throws DavException 
     */
    public void put(String fileName, File file, Boolean mk) throws IOException, DavException {
        
    	//判断是否需要建立文件夹以存放附件
    	if(mk)
    		mkCol();

    	//建立put目的地址
    	PutMethod put = new PutMethod(url + fileName);
        put.setRequestEntity(new FileRequestEntity(file, "db"));
        client.executeMethod(put);
        put.checkSuccess();
    }

    /**
     * 下载文件
     * @throws DavException 
     */
    public void get(String collectionName, String uri) throws IOException, DavException {
        // collectionName is appended to url as the remote path; uri is the local path the body is
        // written to.
        geti(url + collectionName, new File(uri));
    }
    
    /**
     * 下载文件
     * @throws DavException 
     */
    public void geti(String fileUrl, File file) throws IOException, DavException {
        GetMethod get = new GetMethod(fileUrl);
        client.executeMethod(get);
        // An error answer, such as 404 or 401, is no file: nothing is saved.
        if (get.getStatusCode() != HttpStatus.SC_OK) {
            // The connection is released before throwing, because the finally block below is never
            // reached on this path.
            get.releaseConnection();
            throw new DavException(get.getStatusCode(), get.getStatusText());
        }
        InputStream is = get.getResponseBodyAsStream();
        FileOutputStream fs = new FileOutputStream(file);
        try {
            int bytesum = 0;
            int byteread = 0;
            byte[] array = new byte[1444];
            // Copies the body in chunks until read returns -1; the finally block closes both
            // streams and frees the connection even if a write fails.
            while ((byteread = is.read(array)) != -1) {
                bytesum += byteread;
                fs.write(array, 0, byteread);
            }
        } finally {
            is.close();
            fs.close();
            get.releaseConnection();
        }
    }
    
    /**
     * Uploads files in oldPath whose names are missing from the server, then deletes server files
     * with no local match; a changed file under an existing name is not uploaded again.
     */
    public void putDir(String oldPath) throws IOException, DavException {
    	
    	//建立文件夹以存放附件
    	mkCol("/DATA");
        
        //服务器原list
        MultiStatus multiStatus = null;
        try {
            // jackrabbit's PropFindMethod takes property-find type 1, meaning all properties, and
            // depth Integer.MAX_VALUE, meaning infinite, so entries nested below DATA are listed
            // too.
            DavMethod find=new PropFindMethod(url+"/DATA",1,Integer.MAX_VALUE);
            client.executeMethod(find);
            multiStatus = find.getResponseBodyAsMultiStatus();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (DavException e) {
            e.printStackTrace();
            throw e;
        }   
        MultiStatusResponse[] responses=multiStatus.getResponses();
        List<String> up = new ArrayList<String>();
        for(int i=0;i<responses.length;i++){ 
        	//只保留文件名
            if(responses[i].getHref().lastIndexOf("/")==-1){} 
            else{
            	try {
					// Keeps the text after the last slash: "/dav/DATA/a.db" gives "a.db". The
					// collection itself ends in "/" and gives "", which is no file.
					String name = responses[i].getHref().substring(responses[i].getHref().lastIndexOf("/")+1);
					if(!name.equals("")) up.add(name);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
        
        //本地list
        File dir = new File(oldPath);
        // oldPath must be an existing directory, because list() returns null otherwise.
        String[] file = dir.list();

        // Progress runs from 13 toward 100 in integer math: with 10 entries, i=5 gives 87*5/10+13
        // = 56.
        for (int i = 0; i < file.length; i++) {
        	//进度动画
        	WebDavActivity.progress(87*i/file.length+13);
        	
        	File temp = null;
        	if (oldPath.endsWith(File.separator)) { //路径结尾加
                temp = new File(oldPath + file[i]);
            } else { //路径结尾不加
                temp = new File(oldPath + File.separator + file[i]);
            }
           
            //判断非文件夹
            if (temp.isFile()) {
            	
            	// A match is removed from up, so after this loop up holds only remote names that
            	// have no local file.
            	int flag = 0;
            	
            	//遍历比对是否存在，存在就从待删除列表中移除
            	for(int j=0;j<up.size();j++){
            		if(up.get(j).equals(temp.getName())){
            			up.remove(j);
            			flag = 1;
            			break;
            		}
            			
            	}
            	//没有就上传
            	if(flag==0)
            		put("/DATA/" + temp.getName(), temp, false);
            }
        }
        
        //剩下的进行删除
        for(int i=0;i<up.size();i++){
        	// Progress continues past 100 toward 120: with 4 names to delete, i=2 gives 100+40/4 =
        	// 110.
        	WebDavActivity.progress(100+20*i/up.size());
        	// Deleting the leftovers makes the server's DATA match the local folder's file names.
        	deli(up.get(i));
        }
        
    }

    /**
     * 下载服务器DATA目录下的所有文件
     * 
     * @param uri
     *            : 本地目录
     * @throws DavException 
     */
    public void getDir(String uri) throws IOException, DavException {

        //本地生成文件夹
        new File(uri).mkdirs();
        //服务端文件夹
        MultiStatus multiStatus = null;
        try {
            DavMethod find=new PropFindMethod(url+"/DATA",1,Integer.MAX_VALUE);
            client.executeMethod(find);
            multiStatus = find.getResponseBodyAsMultiStatus();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (DavException e) {
            e.printStackTrace();
            throw e;
        }   
        MultiStatusResponse[] responses=multiStatus.getResponses();
        
        // progress1 runs from 0 toward 110: with 11 responses, i=5 gives 110*5/11 = 50.
        for(int i=0;i<responses.length;i++) {
            // Here the cut keeps the leading slash, so an href ending in /DATA/a.db gives /a.db
            // for both uri and url+"/DATA". The collection's own href ends in "/" and maps to the
            // directory made above, which exists and is skipped.
            if(responses[i].getHref().lastIndexOf("/")==-1){} else {
            	
            	//进度动画
            	WebDavActivity.progress1(110*i/responses.length);
            	
                //只保留文件名
                File file=new File(uri+responses[i].getHref().substring(responses[i].getHref().lastIndexOf("/")));    
                
                //判断是否已经下载过
                if(!file.exists()){
                    // Only names missing locally are fetched, so a file that changed on the server
                    // is not downloaded again.
                    String file_url = url + "/DATA"+responses[i].getHref().substring(responses[i].getHref().lastIndexOf("/"));    
                    geti(file_url, file); 
                }
            }
        }
    }

    /**
     * 查看目录内的文件
     * @throws IOException
     * @throws DavException
     */ 
    public void list() throws IOException, DavException {
        MultiStatus multiStatus = null;
        try {
            // Uses the same all-properties, infinite-depth PROPFIND as the sync methods, but on
            // url itself rather than on DATA.
            DavMethod find=new PropFindMethod(url,1,Integer.MAX_VALUE);
            client.executeMethod(find);
            multiStatus = find.getResponseBodyAsMultiStatus();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (DavException e) {
            e.printStackTrace();
            throw e;
        }   
        MultiStatusResponse[] responses=multiStatus.getResponses();
        
        for(int i=0;i<responses.length;i++) {
        }
    }


    /**
     * 删除服务器DATA目录
     * @throws DavException 
     */
    public void del() throws IOException, DavException {

        // DELETE on a WebDAV collection removes DATA together with everything inside it; the
        // status is not read.
        DavMethod delete = new DeleteMethod(url+"/DATA/");
        client.executeMethod(delete);
    }
    
    /**
     * 删除DATA目录下的某个文件
     * @throws IOException 
     * @throws DavException 
     */
    public void deli(String name) throws IOException, DavException {

        // name is appended unencoded under /DATA/.
        DavMethod delete = new DeleteMethod(url+"/DATA/"+name);
        
        // The status is not read, so deleting a name that does not exist raises no exception here.
        client.executeMethod(delete);
    }
}
