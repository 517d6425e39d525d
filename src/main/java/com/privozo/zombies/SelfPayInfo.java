/*
 * Parses a JSON payment payload into public string fields and keeps the parsed object so getValue
 * can read further keys; before init runs, getValue returns an empty string.
 */
package com.privozo.zombies;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfPayInfo {
    public String amt;
    public String ext;
    public String h;
    public String i;
    public String level;

    public String notice_url;
    public String order_id;
    private JSONObject payJson;
    public String productDesc;
    public String productName;
    public String product_id;
    public String role_id;
    public String role_name;
    public String serverId;
    public String serverName;
    public String uid;
    public String vip;

    public void init(String payData) {
        try {
            // Stored before any field is read, so getValue still works when a required key further
            // down throws.
            payJson = new JSONObject(payData);
            // Required keys use getString, which throws when the key is absent; the catch leaves
            // earlier fields set and later ones null, e.g. a payload without "level" fills
            // product_id through role_name but leaves level onward unset.
            product_id = payJson.getString("a");
            if (payJson.has("c")) order_id = payJson.getString("c");
            productName = payJson.getString("productName");
            productDesc = payJson.getString("productDesc");
            role_id = payJson.getString("ucid");
            if (payJson.has("uid")) uid = payJson.getString("uid");
            role_name = payJson.getString("userName");
            level = payJson.getString("level");
            vip = payJson.getString("vip");
            amt = payJson.getString("d");
            serverId = payJson.getString("serverId");
            serverName = payJson.getString("serverName");
            // Keys checked with has are optional, so their absence never aborts the parse.
            if (payJson.has("e")) ext = payJson.getString("e");
            if (payJson.has("f")) notice_url = payJson.getString("f");
            if (payJson.has("h")) h = payJson.getString("h");
            if (payJson.has("i")) i = payJson.getString("i");
            Log.d("Unity", "payData:" + payData);
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public String getValue(String key) {
        try {
            if (payJson != null && payJson.has(key)) {
                return payJson.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

}
