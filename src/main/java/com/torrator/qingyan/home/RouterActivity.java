/*
 * Routes every external launch (deep links, push notifications, share intents and link-library
 * callbacks) to MainActivity with matching extras, then finishes itself. onCreate and onNewIntent
 * first let pending MobLink scene data win; otherwise handleIncomingIntent decodes the data URI,
 * checks trust, and tries back-url, shared text, copied files and push in a fixed order before
 * handing the URI to JMLinkAPI.routerV2. That library answers through WeakActivityResponse, which
 * reaches dispatchMobLinkParams and then either handleTargetRoute or navigateToHome. The fields
 * currentUri, pushPayload and pendingMobLinkParams carry state between these steps, and shared
 * files are copied into the cache and exposed through FileProvider.
 */
package com.torrator.qingyan.home;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.content.FileProvider;

import app.agent.AgentLaunchState;
import app.agent.share.AgentShareCallback;
import app.agent.share.AgentShareLoader;
import app.logging.Logger;
import app.moblink.MobLinkData;
import app.moblink.MobLinkManager;
import app.util3.FileUtils;
import app.util.JMLinkTracker;
import app.util.StringUtils;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.IntentTrustGuard;
import app.util3.JsonUtils;
import app.util3.ToastUtils;
import app.util3.UrlUtils;

import cn.jiguang.jmlinksdk.api.JMLinkAPI;
import cn.jiguang.jmlinksdk.api.JMLinkResponse;
import cn.jiguang.jmlinksdk.api.JMLinkResponseObj;

import com.mob.moblink.MobLink;
import com.mob.moblink.Scene;
import com.mob.moblink.SceneRestorable;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import push.MobPushManager;

public class RouterActivity extends BaseActivity implements SceneRestorable {

    /**
     * Reset by every handleIncomingIntent call and read later by navigateToHome, so a push payload
     * reaches the home intent only if it was parsed before the routing callback arrives.
     */
    public String pushPayload;
    /**
     * Filled by onReturnSceneData and consumed once by handleMobLinkScene, which clears it so a
     * second call returns false.
     */
    public MobLinkData pendingMobLinkParams;
    /**
     * Normally the decoded data URI of the latest intent, but handleMobLinkScene stores the raw
     * intent data instead; navigateToHome and isTrustedLaunch both read it.
     */
    public Uri currentUri;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * JMLink 的 WeakReference 包装，避免 Activity 销毁后长期持有
     */
    public static final class WeakActivityResponse implements JMLinkResponse {
        public final WeakReference<RouterActivity> activityRef;

        public WeakActivityResponse(RouterActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void response(JMLinkResponseObj responseObj) {
            // Because only a weak reference is held, a callback after the activity is gone or
            // finishing is dropped instead of starting screens from a dead activity.
            RouterActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Logger.warn("RouterActivity", "--- JMLinkApi -RouterActivity- response after gone, drop");
                return;
            }
            Logger.debug("RouterActivity","--- JMLinkApi -RouterActivity- response: "+ JsonUtils.toJson(responseObj));
            // A null response yields null params and a null uri, which ends in navigateToHome with
            // no parameters.
            Map<String, String> params = responseObj != null ? responseObj.paramMap : null;
            routeFromResponse(activity, params,
                    responseObj != null ? responseObj.uri : null,
                    params != null ? JsonUtils.toJson(params) : null);
        }
    }

    /** JMLink 回调分发 */
    public static void routeFromResponse(RouterActivity activity, Map<String, String> params, Uri uri, String jsonData) {
        activity.dispatchMobLinkParams(params, uri, jsonData);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must run first so that handleMobLinkScene and any later getIntent calls see
        // the new intent rather than the one that created the activity.
        setIntent(intent);
        MobLink.updateNewIntent(intent, this);

        // Pending scene data takes priority, and the intent itself is then not routed at all.
        if (handleMobLinkScene()) {
            return;
        }
        handleIncomingIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.info("RouterActivity", " RouterActivity = onCreate");
        if (handleMobLinkScene()) {
            return;
        }
        // The callback is registered only when no scene is pending, just before routerV2 can be
        // called from handleIncomingIntent.
        JMLinkAPI.getInstance().register(new WeakActivityResponse(this));
        handleIncomingIntent(getIntent());
    }

    @Override
    public void onReturnSceneData(Scene scene) {
        pendingMobLinkParams = MobLinkData.fromScene(scene);
        // Handling is posted to the main looper rather than run inline, so it happens after the
        // current callback returns and on the UI thread.
        mainHandler.post(this::handleMobLinkScene);
    }

    public final boolean handleMobLinkScene() {
        MobLinkData mobLinkData = pendingMobLinkParams;
        if (mobLinkData == null) {
            return false;
        }
        pendingMobLinkParams = null;
        Intent intent = getIntent();
        if (intent != null) {
            currentUri = intent.getData();
        }
        // Server-originated scenes are handed to MobLinkManager and the activity finishes without
        // opening the home screen itself.
        boolean fromServer = intent != null && intent.getBooleanExtra("moblink_intent_from_server", false);
        Logger.debug("RouterActivity", "--- MobLink -RouterActivity- fromServer=" + fromServer + " params: " + JsonUtils.toJson(mobLinkData.params));
        if (fromServer) {
            MobLinkManager.dispatchFromServer(mobLinkData);
            finish();
            return true;
        }
        dispatchMobLinkParams(mobLinkData.params, currentUri, mobLinkData.toJsonString());
        return true;
    }


    public final void handleIncomingIntent(Intent intent) {
        Uri uri = decodeUri(intent != null ? intent.getData() : null);
        currentUri = uri;
        // A bare scheme link while MainActivity is already the top or base of a task only closes
        // this router, so no second home screen is stacked.
        if (uri != null  && TextUtils.equals("torrator://qingyan", uri.toString()) && isTaskTopOrBaseOf(MainActivity.class)){
            finish();
            return;
        }
        Logger.info("RouterActivity","url = " + currentUri);
        MobPushManager.ParsedPush parsedPush = MobPushManager.parseNotificationIntent(intent);
        pushPayload = parsedPush != null ? parsedPush.payload : null;

        // A launch counts as untrusted only when both checks fail; it then opens home with no
        // parameters and skips every handler below.
        if (!IntentTrustGuard.isLaunchTrusted(this) && !isTrustedLaunch(intent, parsedPush)) {
            Logger.warn("RouterActivity", "untrusted external launch, open home only. action="
                    + (intent != null ? intent.getAction() : null)
                    + ", uri=" + currentUri);
            navigateToHome(null, null);
            return;
        }

        // Order matters: an ACTION_SEND carrying text is consumed by handleSendText before
        // handleShareIntent, and the file-host check runs before the generic share handler.
        if (handleBackUrl(currentUri)) return;
        if (handleSendText(intent)) return;

        if (handleWxConversationFile(intent)) return;

        if (handleShareIntent(intent)) return;
        // A push without a data URI goes straight home, where navigateToHome still attaches
        // pushPayload.
        if (parsedPush != null && intent.getData() == null) {
            navigateToHome(null, null);
            return;
        }
        // The undecoded data URI is passed here, not currentUri; the result comes back through the
        // WeakActivityResponse registered in onCreate.
        JMLinkAPI.getInstance().routerV2(intent != null ? intent.getData() : null);
    }

    /**
     * Trusts any parsed push and any single or multiple share action; otherwise the decision rests
     * on currentUri, so handleIncomingIntent must set that field before calling this.
     */
    public final boolean isTrustedLaunch(Intent intent, MobPushManager.ParsedPush parsedPush) {
        if (parsedPush != null) {
            return true;
        }
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return true;
        }
        return IntentTrustGuard.isDeepLinkTrusted(currentUri);
    }

    /**
     * 处理内部执行目标路由。
     */
    public final boolean handleTargetRoute(Map<String, String> params) {
        // The caller guarantees params is non-null; a missing or unknown target returns false so
        // dispatchMobLinkParams falls back to navigateToHome.
        String target = params.get("target");
        if (TextUtils.isEmpty(target)) {
            return false;
        }
        Intent intent = createMainIntent();
        if (TextUtils.equals(target, "homechat")) {
            putExtraIfNotEmpty(intent, "flag_enter_fullscreen_need_login", params.get("need_login"));
            intent.putExtra("flag_chat", "flag_chat");

        } else if (TextUtils.equals(target, "homepage")) {
            String tab = params.get("tab");
            // A missing tab defaults to "0", and the new-conversation flag is always set for this
            // target.
            intent.putExtra("flag_homepage_tab", TextUtils.isEmpty(tab) ? "0" : tab);
            intent.putExtra("flag_homepage_new_conversation", true);
        } else if (TextUtils.equals(target, "agentCommunity_fullscreenH5")) {
            intent.putExtra("flag_enter_agentcommunity_fullscreen_h5", params.get("path"));
            putExtraIfNotEmpty(intent, "flag_enter_fullscreen_need_login", params.get("need_login"));
            putExtraIfNotEmpty(intent, "flag_enter_fullscreen_h5_keyboard_change", params.get("keyboardChange"));
        } else if (TextUtils.equals(target, "fullscreenH5")) {
            String path = buildFullscreenH5Path(params.get("path"), params.get("sourceParams"));
            // A rejected or empty H5 path makes the whole route fail, so the link opens plain home
            // instead.
            if (path == null) {
                return false;
            }
            intent.putExtra("flag_enter_fullscreen_h5", path);
            putExtraIfNotEmpty(intent, "flag_enter_fullscreen_need_login", params.get("need_login"));
            putExtraIfNotEmpty(intent, "flag_enter_fullscreen_h5_keyboard_change", params.get("keyboardChange"));
        } else {
            return false;
        }
        // The activity finishes only after a recognised target has started MainActivity.
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * 构造首页基础 Intent。
     */
    public final Intent createMainIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // setFlags replaces any flags already on the intent with exactly these two, and every
        // route to MainActivity in this class builds its intent here.
        IntentTrustGuard.attachLaunchToken(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public final boolean isTaskTopOrBaseOf(Class<?> clazz) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // Scans at most 10 running tasks; a match needs both top and base set, the base in this
        // package, and either top or base named after the given class.
        for (ActivityManager.RunningTaskInfo taskInfo : activityManager.getRunningTasks(10)) {
            if (taskInfo.topActivity != null && taskInfo.baseActivity != null) {
                if (taskInfo.baseActivity.getPackageName().equals(this.getPackageName())
                        && (taskInfo.topActivity.getClassName().equals(clazz.getName())
                        || taskInfo.baseActivity.getClassName().equals(clazz.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 返回链接
     *
     * @param uri 输入参数
     * @return 是否处理。
     */
    public final boolean handleBackUrl(Uri uri) {
        if (uri == null) {
            return false;
        }

        String backUrl = uri.getQueryParameter("backurl");
        String backText = uri.getQueryParameter("btn_name");

        // Both query values are required, for example backurl=x and btn_name=Back; with only one
        // of them the link continues to the next handler.
        if (TextUtils.isEmpty(backUrl) || TextUtils.isEmpty(backText)) {
            return false;
        }

        Intent intent = createMainIntent();
        // An empty router_params extra is added here, as navigateToHome also does.
        intent.putExtra("router_params", "");

        putExtraIfNotEmpty(intent, "jmlink_back_btn_name", backText);
        putExtraIfNotEmpty(intent, "jmlink_back_url", backUrl);
        startActivity(intent);

        finish();
        return true;
    }

    /**
     * 分享文本
     *
     * @param intent 输入参数
     * @return 是否处理。
     */
    public final boolean handleSendText(Intent intent) {
        // Only ACTION_SEND with non-empty EXTRA_TEXT is handled, so a send carrying only a stream
        // falls through to handleShareIntent.
        if (intent == null || !TextUtils.equals(intent.getAction(), Intent.ACTION_SEND)) {
            return false;
        }

        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        Intent mainIntent = createMainIntent();
        mainIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(mainIntent);

        // find accepts a URL anywhere inside the text, so a sentence that contains a link also
        // triggers the analytics event.
        if (Patterns.WEB_URL.matcher(text).find()) {
            Map<String, String> perfParams = new HashMap<>();
            perfParams.put("ct", "sys_url_channel");
            perfParams.put("pds", "对话页");
            perfParams.put("asid", "65940acff94777010aa6b796");
            Analytics.getInstance().sendPerfWithParams("chat", perfParams);
        }
        finish();
        return true;
    }

    /**
     * 分享文件
     *
     * @param intent 输入参数
     * @return 是否处理。
     */
    public final boolean handleShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        // For a single share the method always finishes and returns true, even when no stream is
        // attached, the copy fails or an exception is caught and logged.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_SEND)) {
            try {
                Uri uri = getSharedStreamUri(intent);
                if (uri != null) {
                    ArrayList<Uri> uris = new ArrayList<>();
                    Uri copyUri = copySharedFileToCache(uri,intent);
                    if (copyUri != null) {
                        uris.add(copyUri);
                    }
                    forwardFilesToMain(uris);
                }
            } catch (Exception e) {
                Logger.info("RouterActivity", "--->系统文件权限错误 单选:" + e.getMessage());
            }
            finish();
            return true;
        }

        // Each URI is copied separately and failed copies are skipped; the 10-file limit in
        // forwardFilesToMain applies only after all copies were made.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_SEND_MULTIPLE)) {
            try {
                ArrayList<Uri> uris = getSharedStreamUris(intent);
                if (uris != null && !uris.isEmpty()) {
                    ArrayList<Uri> copyUris = new ArrayList<>();
                    for (Uri uri : uris) {
                        Uri copyUri = copySharedFileToCache(uri,intent);
                        if (copyUri != null) {
                            copyUris.add(copyUri);
                        }
                    }
                    forwardFilesToMain(copyUris);
                }
            } catch (Exception e) {
                Logger.info("RouterActivity", "--->系统文件权限错误 多选:" + e.getMessage());
            }
            finish();
            return true;
        }

        return false;
    }

    /**
     * 微信原始文件 处理
     *
     * @param intent 输入参数
     * @return 是否处理。
     */
    public final boolean handleWxConversationFile(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        String fromPack = uri != null ? uri.getHost() : null;
        // Only a data URI whose host contains com.tencent.mm is copied; if the copy fails or
        // throws, false is returned and the later handlers still run.
        if (fromPack != null && fromPack.contains("com.tencent.mm")) {
            Logger.info("RouterActivity", "--->微信会话 文件 isFromWxFileOpenActive 拷贝文件到App");
            try {
                Uri copyUri = copySharedFileToCache(uri,intent);
                if (copyUri != null) {
                    Intent mainIntent = createMainIntent();
                    mainIntent.putExtra("flag_wx_conversation_file", copyUri.toString());
                    Logger.info("RouterActivity", "--->微信会话 文件 go HomePagerActivity");
                    startActivity(mainIntent);
                    finish();
                    return true;
                }
            } catch (Exception e) {
                Logger.info("RouterActivity", "--->微信文件权限错误:" + e.getMessage());
            }
        }
        return false;
    }

    /**
     * 跳转首页，并带上外部传入的参数
     *
     * @param params 输入参数
     * @param uri 输入参数
     */
    public final void navigateToHome(Map<String, String> params, Uri uri) {
        Intent homeIntent = createMainIntent();
        homeIntent.putExtra("router_params", "");

        // from stays empty unless a push payload is parsed, and agentId stays null when params is
        // null.
        String from = "", agentId = null;
        if (params != null) {
            // String.valueOf turns a null uri into the text "null" in the analytics extra.
            if ("push".equals(params.get("from"))){
                Map<String, String> perParams = new HashMap<>();
                perParams.put("ct", "push_pop");
                perParams.put("extra", String.valueOf(uri));
                Analytics.getInstance().sendPageViewWithParams("jpush",perParams);
            }
            // The invite code is overwritten on every call with params, becoming null when the
            // link has no code.
            AppConfig.inviteCode = params.get("code");
            // Text and image extras are copied only when the last path segment of currentUri is
            // "home".
            if (currentUri != null && TextUtils.equals(UrlUtils.getLastPathSegment(currentUri), "home")) {
                // 外部传参，文本&图片，
                putExtraIfNotEmpty(homeIntent, "jmlink_text", params.get("text"));
                putExtraIfNotEmpty(homeIntent, "jmlink_image", params.get("imageUri"));
            }
            String link_source = params.get("link_source");
            putExtraIfNotEmpty(homeIntent, "jmlink_link_source", link_source);
            agentId = params.get("agentId");
            AgentLaunchState.getInstance().setLaunchParams(link_source, agentId, params.get("user_id"));
        }
        // The push payload is attached unless the link names that one agent id; its "action"
        // field, if the payload is valid JSON, becomes from.
        if (!StringUtils.isEmptyOrNull(pushPayload) && !TextUtils.equals("69a8eb8b07d52ba3d6ba0baf",agentId)){
            Logger.info("RouterActivity", "push payload = " + pushPayload);
            homeIntent.putExtra("open_value_param_key", pushPayload);
            try {
                JSONObject jsonObject = new JSONObject(pushPayload);
                from = jsonObject.optString("action");
            }catch (JSONException e){
                Logger.info("RouterActivity", "parse push extra failed: " + e.getMessage());
            }
        }

        // With params present, and unless the push action is open_agentmore, starting the home
        // screen waits for the asynchronous share load; the return below keeps the intent from
        // being started twice.
        if (params != null && !TextUtils.equals("open_agentmore", from)){
            AgentShareLoader.load(params, new AgentShareCallback() {
                @Override
                public void onFailure(int code, String msg) {
                    // This code starts home without any share extras, while every other failure
                    // marks the launch as an agent share.
                    if (code == -999999) {
                        startActivity(homeIntent);
                        finish();
                        return;
                    }
                    homeIntent.putExtra("jmlink_from", "jmlink_from_intelligent_agent_share");
                    // Only code 10011 also passes the server message on to the home screen.
                    if (code == 10011) {
                        homeIntent.putExtra("jmlink_error_message", msg);
                    }
                    startActivity(homeIntent);
                    finish();
                }

                @Override
                public void onSuccess(String data) {
                    homeIntent.putExtra("jmlink_from", "jmlink_from_intelligent_agent_share");
                    homeIntent.putExtra("jmlink_data", data);
                    startActivity(homeIntent);
                    finish();
                }
            });
            return;
        }
        startActivity(homeIntent);
        finish();
    }

    public final void dispatchMobLinkParams(Map<String, String> params, Uri uri, String jsonData) {
        Map<String, String> mobLinkParams = new HashMap<>();
        // The "huiliu" report is sent for every dispatch, but its extra and Analytics.portal are
        // set only when params exist.
        mobLinkParams.put("ct", "huiliu");
        if (params != null){
            mobLinkParams.put("extra", jsonData);
            Analytics.portal = params.get("from");
        }
        JMLinkTracker.report(mobLinkParams);
        // A recognised target wins; anything else, including null params, ends in navigateToHome.
        if (params != null && handleTargetRoute(params)) {
            return;
        }

        navigateToHome(params, uri);
    }

    public static void putExtraIfNotEmpty(Intent intent, String key, String value) {
        // Both null and empty values are skipped, so the receiver sees no key instead of an empty
        // one.
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }

    /**
     * 转发文件到首页
     *
     * @param uris 输入参数
     */
    public final void forwardFilesToMain(ArrayList<Uri> uris) {
        if (uris == null || uris.isEmpty()) {
            return;
        }
        // More than 10 files only shows a toast and starts nothing, and the caller still finishes;
        // 11 shared files therefore open nothing.
        if (uris.size() > 10) {
            ToastUtils.showToastAsync("最多支持上传10个文件，请重选");
            return;
        }
        Intent mainIntent = createMainIntent();
        mainIntent.putParcelableArrayListExtra("flag_file_system", uris);
        startActivity(mainIntent);
    }

    public final Uri copySharedFileToCache(Uri uri, Intent intent) {
        if (uri == null || intent == null) {
            return null;
        }

        // Only the last name part is kept, so a reported name such as a/b/c.pdf becomes c.pdf, and
        // the names "." and ".." are rejected below.
        String fileName = file.MediaUtils.getFileName(this, uri);
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
            Logger.info("RouterActivity", "文件拷贝出错: 无法获取文件名 " + uri);
            return null;
        }

        // Each copy goes into a folder named after the current time in milliseconds under
        // cache/router_share.
        File dir = new File(getCacheDir(), "router_share/" + System.currentTimeMillis());
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.info("RouterActivity", "文件拷贝出错: 创建目录失败 " + dir);
            return null;
        }

        File cacheFile = new File(dir, fileName);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(cacheFile)) {
            if (in == null) {
                Logger.info("RouterActivity", "微信文件权限错误（openInputStream）为 null");
                return null;
            }

            // The stream is copied in 8 KB chunks, and try-with-resources closes both streams on
            // every path.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (SecurityException e) {
            Logger.error("RouterActivity", "微信文件权限错误（openInputStream）:", e);
            return null;
        } catch (IOException e) {
            Logger.error("RouterActivity", "文件拷贝出错:", e);
            return null;
        }
        // The returned content URI uses the authority built from the package name plus
        // ".fileprovider".
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cacheFile);
    }

    public static Uri getSharedStreamUri(Intent intent) {
        // From API 33 the typed overload is used; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    public static ArrayList<Uri> getSharedStreamUris(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * H5 拼装
     *
     * @param path 输入参数
     * @param sourceParams 输入参数
     * @return 拼装后的路径，路径不安全时为 null。
     */
    public static String buildFullscreenH5Path(String path, String sourceParams) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // Example: a path of %2Fpage%3Fa%3D1 decodes to /page?a=1, and sourceParams x%3D1 is
            // decoded to x=1 and re-encoded, giving /page?a=1&sourceParams=x%3D1.
            path = URLDecoder.decode(path, "UTF-8");
            if (!TextUtils.isEmpty(sourceParams)) {
                String decodedSourceParams = URLDecoder.decode(sourceParams, "UTF-8");
                path = path + (path.contains("?") ? "&" : "?")
                        + "sourceParams=" + URLEncoder.encode(decodedSourceParams, "UTF-8");
            }
            Logger.debug("RouterActivity", "routerToTarget: " + path);
        } catch (Exception e) {
            Logger.info("RouterActivity", "decode fullscreenH5 path failed: " + e.getMessage());
        }

        if (isDangerousPath(path)) {
            Logger.info("RouterActivity", "reject dangerous h5 path: " + path);
            return null;
        }
        return path;
    }

    /**
     * 检查路径是否不安全
     *
     * @param path 输入参数
     */
    public static boolean isDangerousPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }

        String normalized = path;
        // Decodes up to three times until the value stops changing, so %252F%252Fhost becomes
        // %2F%2Fhost, then //host, and is rejected.
        for (int i = 0; i < 3; i++) {
            String decoded;
            try {
                decoded = URLDecoder.decode(normalized, "UTF-8");
            } catch (Exception e) {
                // A malformed escape such as %zz makes the path count as dangerous.
                return true;
            }
            if (TextUtils.equals(decoded, normalized)) {
                break;
            }
            normalized = decoded;
        }

        String lowerCase = normalized.toLowerCase();
        // Rejects protocol-relative starts, any scheme separator, user-info markers, backslashes
        // and line breaks, all checked on the fully decoded form.
        return lowerCase.startsWith("//")
                || lowerCase.contains("://")
                || normalized.contains("@")
                || normalized.contains("\\")
                || normalized.contains("\n")
                || normalized.contains("\r");
    }

    public static Uri decodeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            // URLDecoder also turns a plus sign into a space, and encoded delimiters become real
            // ones before parsing; on failure the original URI is returned unchanged.
            String decoded = URLDecoder.decode(uri.toString(), "UTF-8");
            return Uri.parse(decoded);
        } catch (Exception e) {
            Logger.info("RouterActivity", "decode uri failed: " + e.getMessage());
            return uri;
        }
    }
}
