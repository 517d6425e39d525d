/*
 * Hosts the Unity game view and decides from manifest metadata and a stored consent flag when to
 * create it. onCreate either builds the player at once, shows a consent dialog whose acceptance
 * builds it, or returns without one; a background request meanwhile fetches the links that the
 * dialog's link buttons open. Lifecycle, memory, configuration, focus and input callbacks reach
 * the player only once it exists. Game-facing methods package event codes as JSON and send them
 * through UnityPlayer.UnitySendMessage, permission checks can run on resume, and several public
 * methods are empty hooks.
 */
package com.privozo.zombies;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.privozo.zombies.utils.SPUtils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessagePack;
import org.msgpack.value.ImmutableMapValue;

public class UnityPlayerActivity extends Activity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSON_REQUESTCODE = 0;
    public String address;
    public int cc;

    public String packageName;

    public String privacy_policy;
    /**
     * Null until initUnity runs, and it stays null while consent is pending or refused or handled
     * elsewhere, so every forwarding callback checks it.
     */
    protected SelfUnityPlayer mUnityPlayer;
    Bundle metaData;

    /**
     * Permissions checked on each resume while needCheckPermisson is true.
     */
    protected String[] needPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE

    };
    /**
     * Set from the check_permissions metadata in initUnity and cleared only once no permission is
     * left to request.
     */
    public boolean needCheckPermisson = false;

    public String user_agreement;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Metadata must load first because the storage name, server address and consent switches
        // below all come from it; a missing key reads as an empty string or 0.
        initMeta();
        SPUtils.SetSpName(packageName);
        address = getMetaString("address");
        cc = getMetaInt("apptype");

        int check_privacy = getMetaInt("check_privacy");
        int by_othersdk = getMetaInt("check_privacy_by_other");



        // With check_privacy_by_other set to 1 the activity returns without creating the player,
        // so the null-guarded callbacks do nothing until initUnity is called.
        if(by_othersdk == 1) {
            return;
        }

        // A check_privacy of 0 skips consent; otherwise the stored KEY_PRIVACY flag decides
        // between starting at once and asking.
        if (check_privacy == 0) {
            initUnity(false);
        } else {
            if(SPUtils.getBoolean(this,"KEY_PRIVACY",false)) {
                initUnity(false);
            } else {
                showPrivacyDialog();
            }
        }
    }


    /**
     * isOnRe is true only on the consent path: there the activity is already resumed and its
     * onResume ran while the player was null, so onResume is called again to resume the new player
     * and start any permission check.
     */
    public void initUnity(Boolean isOnRe){
        mUnityPlayer = new SelfUnityPlayer(this);
        mUnityPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // Read before the manual onResume so that call already sees the permission flag.
        needCheckPermisson = needPermissions();
        if(isOnRe){
            onResume();
        }

        // The init hook runs once the view is attached; it runs again from checkPermissions when
        // nothing is left to request.
        init();
        Log.d("Unity", "initUnity");
    }



    /**
     * Unlike onPause, this sets the player's sticky flag, so later activity resumes don't resume
     * Unity until ResumeUnity.
     */
    protected void PauseUnity()
    {
        if (this.mUnityPlayer != null) {
            this.mUnityPlayer.SetPause();
        }
    }

    protected void ResumeUnity() {
        if (this.mUnityPlayer != null) {
            this.mUnityPlayer.SetResume();
        }
    }

    /**
     * Empty hook, called after the player is created and after permissions clear.
     */
    public void init() {

    }

    public void showPrivacyDialog() {
        // Starts the link fetch in the background; until it finishes, both link fields are null
        // and the link buttons do nothing.
        httpGet();
        PrivacyDialog.Builder builder = new PrivacyDialog.Builder(this);
        builder.setMessage("我们非常重视您的个人信息和隐私保护，为了更好的保障您的个人权力，在您使用前，请务必阅读我们的用户协议和隐私政策，并请点击\"同意\"开始使用我们的服务。如您拒绝，将无法进入游戏。");
        builder.setTitle("提示");
        builder.setPositiveButton("同意", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Consent is saved before starting, so the next launch goes straight to
                // initUnity(false).
                SPUtils.putBoolean(UnityPlayerActivity.this,"KEY_PRIVACY",true);

                AgreePrivacy();
            }
        });

        builder.setNegativeButton("拒绝", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Refusing closes the activity without storing consent, so the dialog returns on
                // the next launch.
                finish();
            }
        });


        // The first listener opens the user agreement link and the second the privacy policy link.
        builder.setyinsixieyiButton( new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                 showMessageUrl(user_agreement,"用户协议");
            }
        },new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showMessageUrl(privacy_policy,"隐私政策");
            }
        });

        builder.create().show();
    }


    public void AgreePrivacy() {
        initUnity(true);
    }

    public void showMessageUrl(String url,String title){
        // A null or empty URL, as before the fetch completes or when the server omitted the key,
        // shows nothing.
        if(isStringEmply(url))
            return;

         MessageDialog.Builder builder = new MessageDialog.Builder(this);
         builder.setUrl(url);
            builder.setTitle( title);
         builder.setCloseButton(


                                new android.content.DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            }
                                            });
         builder.create().show();

        }
    private void httpGet() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // The query carries the app type from metadata, e.g. address X and apptype 5
                    // give X/api/v1/sdk/cfgs/?cc=5; an empty address has no protocol, so the URL
                    // constructor throws and the catch below logs it.
                    String urlString = address + "/api/v1/sdk/cfgs/?cc=" + cc;
                    Log.d("MainActivity", "httpGet: " + urlString);
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.getResponseCode();
                    if (conn.getResponseCode() == 200) {
                        InputStream is = conn.getInputStream();
                        // The body is a MessagePack map, converted to JSON text so org.json can
                        // pick out the d object; a non-map body fails the cast and is caught
                        // below.
                        ImmutableMapValue mapValue = (ImmutableMapValue) MessagePack.newDefaultUnpacker(is).unpackValue();
                        String json_string = mapValue.toJson();
                        JSONObject json = new JSONObject(json_string);
                        if (json.has("d")) {
                            JSONObject jdata = json.getJSONObject("d");

                            // Both fields are written on this worker thread and read by dialog
                            // clicks on the main thread; each key is optional.
                            if(jdata.has("user_agreement")){
                                user_agreement = jdata.getString("user_agreement");
                            }

                            if(jdata.has("privacy_policy")){
                                privacy_policy = jdata.getString("privacy_policy");
                            }

                        }
                        is.close();
                    } else {
                        // Any status but 200 becomes an exception so it takes the same logged path
                        // as parse failures.
                        throw new RuntimeException("请求url失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // Also closes the response stream when parsing threw.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    private byte[] read(InputStream inputStream) throws Exception{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while((len = inputStream.read(buffer)) != -1){
            baos.write(buffer, 0, len);
        }
        inputStream.close();
        return baos.toByteArray();
    }


    @Override protected void onNewIntent(Intent intent)
    {
        // Stores the new intent so getIntent returns it; nothing else reacts here.
        setIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy()
    {
        // The player is destroyed before the activity's own teardown.
        if(mUnityPlayer != null) mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();

        if(mUnityPlayer != null) mUnityPlayer.onPause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();

        // A player paused through PauseUnity ignores this call until ResumeUnity.
        if(mUnityPlayer != null) mUnityPlayer.onResume();

        // Permission checks repeat on every resume until checkPermissions finds nothing left to
        // request.
        if(needCheckPermisson) {
            checkPermissions(needPermissions);
        }
    }

    // Low Memory Unity
    @Override public void onLowMemory()
    {
        super.onLowMemory();

        if(mUnityPlayer != null) mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Only the running-critical level is treated as low memory; other trim levels are not
        // forwarded.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            if(mUnityPlayer != null) mUnityPlayer.lowMemory();
        }
    }

    // Notify Unity of the configuration change.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(mUnityPlayer != null) mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(mUnityPlayer != null) mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Inject multiple-key events directly into Unity.
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events don't arrive through onKeyDown or onKeyUp, so they are sent to
        // Unity here; other key events take the normal path.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && mUnityPlayer != null)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer == null ? false : mUnityPlayer.injectEvent(event); }
    /**
     * Without a player these report the event as unhandled.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer == null ? false : mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer == null ? false : mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer == null ? false : mUnityPlayer.injectEvent(event); }



    /**
     * Every event method funnels here; the JSON string goes to the AndroidJsonData method of the
     * GameManager object in the Unity scene.
     */
    public void SendJsonToUnity(String json){
        Log.w("Unity","SendJsonToUnity");
        UnityPlayer.UnitySendMessage("GameManager", "AndroidJsonData",json);
    }

    public void login(String json){}

    /**
     * keys and values pair by index, so values must be at least as long as keys or the loop throws
     * an uncaught ArrayIndexOutOfBoundsException; e.g. ty 2, keys [a], values [1] sends event
     * 10000099, ty 2 and a "1". A key named event or ty overwrites those fields, and a later
     * duplicate key overwrites an earlier one.
     */
    public void sdkLoginSuccess(int ty, String[] keys, String[] values) {
        JSONObject json = new JSONObject();

        try {
            json.put("event",10000099);
            json.put("ty",ty);
            for(int i = 0;i<keys.length;i++){
                json.put(keys[i],values[i]);
            }
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    public void guestLogin() {
        JSONObject json = new JSONObject();
        try {
            Log.d("Unity","guestLogin: ");
            json.put("event",10000090);
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    /**
     * Sends the switch event first, then, if isLogin, calls login() 300 ms later on the main
     * thread; login() is empty in this class.
     */
    public void switchAccountSuccess(boolean isLogin) {
        JSONObject json = new JSONObject();
        try {
            json.put("event",20000010);
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }

        if(isLogin) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            }, 300);
        }
    }

    /**
     * Same as switchAccountSuccess, plus resetPolicy 1 in the event when resetPolicy is true.
     */
    public void switchAccountSuccess2(boolean isLogin,boolean resetPolicy) {
        JSONObject json = new JSONObject();
        try {
            json.put("event",20000010);
            if(resetPolicy){
                json.put("resetPolicy",1);
            }
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }

        if(isLogin) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    login();
                }
            }, 300);
        }
    }

    public void login2(String json){};
    public void login(){};

    /**
     * Sends any event code with a content string as the fields event and content.
     */
    public void SendEvent(int eventtype,String content) {
        JSONObject json = new JSONObject();
        try {
            json.put("event",eventtype);
            json.put("content",content);
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    //退出 画面跳转
    public void exitByUnity() {
        // Finishing leads to onDestroy, which destroys the player.
        finish();
    }

    public void PaySuccess() {
        JSONObject json = new JSONObject();
        try {
            json.put("event",20000003);
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    public void exitPay() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", 20000002);
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    public void showGameExit() {
        JSONObject json = new JSONObject();
        try {
            json.put("event", 20000008);
            SendJsonToUnity(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();;
        }
    }

    /**
     * True only when check_permissions metadata is present and equals 1; missing metadata, a
     * non-integer value or a lookup failure all give false.
     */
    public  Boolean needPermissions(){
        String packageName = this.getPackageName();
        try {
            ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            if(applicationInfo.metaData != null && applicationInfo.metaData.get("check_permissions") != null && ((Integer)applicationInfo.metaData.get("check_permissions")) == 1){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    private void checkPermissions(String... permissions) {
        // With nothing to request the flag is cleared and init runs; otherwise the system dialog
        // is shown and the flag stays set, so the next resume checks again.
        List<String> needRequestPermissonList = findDeniedPermissions(permissions);
        if (null != needRequestPermissonList
                && needRequestPermissonList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    needRequestPermissonList.toArray(
                            new String[needRequestPermissonList.size()]),
                    PERMISSON_REQUESTCODE);
        } else {
            this.needCheckPermisson = false;
            this.init();
        }
    }

    /**
     * 获取权限集中需要申请权限的列表
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        // A permission is listed when it isn't granted or when a rationale should be shown for it.
        List<String> needRequestPermissonList = new ArrayList<String>();
        for (String perm : permissions) {
            checkPermission(perm,Process.myPid(),Process.myUid());
            if (ContextCompat.checkSelfPermission(this,
                    perm) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    perm)) {
                needRequestPermissonList.add(perm);
            }
        }
        return needRequestPermissonList;
    }

    /**
     * 检测是否所有的权限都已经授权
     */
    private boolean verifyPermissions(int[] grantResults) {
        // Any non-granted result fails the check; an empty results array counts as granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A denial only shows a toast; needCheckPermisson stays set, so the next resume asks
        // again.
        if (requestCode == PERMISSON_REQUESTCODE) {
            if (!verifyPermissions(grantResults)) {
                showToast("请先允许权限,否则会影响程序正常使用");

            }
        }
    }

    public void showToast(String txt){
        Toast.makeText(this, txt, Toast.LENGTH_LONG).show();;
    }

    /**
     * On failure or absent metadata, metaData stays null and the getters return their defaults.
     */
    public void initMeta(){
        try {
            packageName = this.getPackageName();
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                metaData = applicationInfo.metaData;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * A missing key or missing metadata gives an empty string; a value stored as another type
     * throws ClassCastException.
     */
    public String getMetaString(String key){
        if(metaData != null && metaData.containsKey(key)){
            return (String) metaData.get(key);
        }
        return "";
    }

    /**
     * A missing key or missing metadata gives 0; the cast unboxes an Integer, so a value stored as
     * another type throws ClassCastException.
     */
    public int getMetaInt(String key){
        if(metaData != null && metaData.containsKey(key)){
            return (int) metaData.get(key);
        }
        return 0;
    }

    /**
     * Login type from the login_type_id metadata, 0 when absent.
     */
    public   int   GetLoginTypeId(){
            return   getMetaInt("login_type_id");
    }

    /**
     * Whitespace-only strings count as non-empty.
     */
    public  static  boolean     isStringEmply(String str){
        if( str == null ||  str.length() == 0 )
            return true;

        return  false;
    }

    //复制文字到剪切板
    public void CopyTextToClipboard(String text) {
        // Replaces the clipboard's primary clip with plain text under the label Label.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label",text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns an empty string here; this and the tracking methods below are empty hooks.
     */
    public String getUniqueId(){
        return "";
    }

    public void track(String eventName, String properties){}

    public void track2(String eventName, String properties){}


    public void timeEvent(String eventName){}

    public void timeEvent2(String eventName){}

    public void setSuperProperties(String properties){}

    public void setSuperProperties2(String properties){}


}
