/*
 * Turns one stored row into the fields a card shows, parsing the content JSON array once in the
 * constructor.
 */
package com.ixdavio.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//卡片数据
public class HomeCardData {
    public String iid;
    public String title;
    public String content;//第一段的文字内容
    public String datetime;
    public String sig;
    public String loc;
    public String picUri;//第一段的图片uri
    public int type;//0-文字与图片，1-文字
    public int chosen;
    public String oCont;//original content
    public String owner;

    public HomeCardData() {
    }

    public HomeCardData(String _iid, String _title, String _content,
                        String _datetime,
                        String _sig,
                        String _loc,
                        int _type) {
        this.iid = _iid;
        this.title = _title;
        this.datetime = _datetime;
        this.sig = _sig;
        this.loc = _loc;
        this.type = _type;
        // oCont keeps the raw JSON string, while content receives only the first element's cont
        // text.
        this.oCont = _content;
        JSONArray jArray;
        JSONObject jObject;
        // Any type other than 0 or 1 matches no case, so content and picUri stay null.
        switch (this.type){
            case 0:
                //在type为0（图文混排）时，取出第一段的pic的uri和文本内容
                try {
                    // If the first element lacks uri, getString throws and the catch retries for
                    // cont alone. If the string is not a JSON array, both attempts fail and
                    // content stays null.
                    jArray = new JSONArray(_content);
                    jObject = jArray.getJSONObject(0);
                    this.picUri=jObject.getString("uri");
                    this.content=jObject.getString("cont");
                } catch (JSONException e1) {
                    try {
                        jArray = new JSONArray(_content);
                        jObject = jArray.getJSONObject(0);
                        content=jObject.getString("cont");
                    } catch (JSONException e) {

                    }
                }
                //没有图片时按纯文字处理
                if(picUri==null||picUri.equals("")){
                    // Example: [{"uri":"","cont":"hi"}] yields an empty picUri and content hi, so
                    // the card is switched to type 1.
                    type=1;
                    break;
                }
                break;
            case 1:
                try {
                    jArray = new JSONArray(_content);
                    jObject = jArray.getJSONObject(0);
                    this.content=jObject.getString("cont");
                } catch (JSONException e) {
                }
                break;
        }
    }
}
