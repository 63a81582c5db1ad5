/*
 * Collects device, app and user details and reports tracking events to a remote endpoint as JSON.
 * A lazily created singleton reads brand, model, OS and package versions once in its constructor
 * and keeps a UUID persisted through AppConfig, while dfid and androidId are static and shared.
 * Each send method builds a small event map keyed by short codes such as "bt", "md" and "ct" and
 * passes it to sendAsync, which runs postPayload on BackgroundExecutor. postPayload puts the
 * common fields at the top level, wraps the event map in "data_list", and posts to the test or
 * production endpoint AppConfig selects.
 */
package app.util3;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import app.util.ChannelUtils;
import app.util.StringUtils;

public class Analytics {
    public static Analytics instance;
    public String deviceModel;
    public String osRelease;
    public int sdkVersion;
    public String brand;
    public String appVersionName;
    public int appVersionCode;
    /**
     * Holds the channel string from ChannelUtils.getChannel, sent as "fr"; it stays null when the
     * package lookup fails, since it is set inside that try.
     */
    public String processId;
    /**
     * Fixed once at construction, so every event shares one "reid", while "t" is read anew for
     * each payload.
     */
    public String requestId;
    public String uuid;
    /**
     * Static and shared by all instances: loaded from AppConfig when the class initializes,
     * replaced and persisted by setDfid, sent as "dfid".
     */
    public static String dfid = "";
    public static String portal = "";
    public static String androidId = "";
    /** The advertising id (OAID); no provider of it runs in this app, so it stays empty. */
    public static String oaid = "";
    public boolean androidIdLoaded = false;


    static {
        // Runs when the class is first used, so AppContext must already hold a context by then.
        dfid = AppConfig.getInstance().getDfid(AppContext.getInstance().getContext(), "");
    }

    /**
     * Builds the shared instance. initUuid runs first so the log line below can show uuid, while
     * androidId there holds whatever the static field has, as the constructor never calls
     * initAndroidId.
     */
    public Analytics() {
        // 初始化唯一标识
        initUuid();

        // 初始化设备信息
        brand = Build.BRAND;
        // Joined before the whitespace strip, so brand "Foo" and model "Bar 5 Pro" become "Foo_Bar
        // 5 Pro" and then "Foo_Bar5Pro".
        deviceModel = brand + "_" + Build.MODEL;
        deviceModel = deviceModel.replaceAll("\\s", "");
        sdkVersion = Build.VERSION.SDK_INT;
        osRelease = Build.VERSION.RELEASE;

        // 获取App版本信息
        PackageManager packageManager = AppContext.getInstance().getContext().getPackageManager();
        // If the lookup throws, appVersionName and processId stay null, which JSONObject.put later
        // drops, and "vercode" is sent as "0".
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(AppContext.getInstance().getContext().getPackageName(), 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
            processId = ChannelUtils.getChannel(AppContext.getInstance().getContext());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        requestId = String.valueOf(System.currentTimeMillis());

        Logger.info("UTReporter version: " + appVersionName + ", code: " + appVersionCode + ", pid: " + processId + ", reid: " + requestId +
                ", did: " + androidId + ", uid: " + uuid + ", OSSdkVer:" + sdkVersion);
    }

    public static Analytics getInstance() {
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null) {
                    instance = new Analytics();
                }
            }
        }
        return instance;
    }

    public static boolean isReady() {
        return AppConfig.getInstance().hasAgreedPrivacy(AppContext.getInstance().getContext());
    }

    /**
     * Reuses the UUID stored in AppConfig; only when none is stored does it generate one, strip
     * the hyphens and upper-case it, 36 characters becoming 32, then persist it so later launches
     * send the same "uuid".
     */
    public final void initUuid() {
        uuid = AppConfig.getInstance().getUuid(AppContext.getInstance().getContext());
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(uuid)) {
                uuid = uuid.replace("-", "");
                uuid = uuid.toUpperCase();
            }
            AppConfig.getInstance().saveUuid(AppContext.getInstance().getContext(), uuid);
        }
    }

    /**
     * Matches when the URL contains either tracking host followed by "/", so the endpoint
     * postPayload posts to matches but a bare host does not; null or empty gives false.
     */
    public static boolean isTrackingUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            String sdataHost = "sdata.tracker.example";
            String sdataTestHost = "sdata-test.tracker.example";
            return url.contains(sdataHost + "/")
                    || url.contains(sdataTestHost + "/");
        }
        return false;
    }

    /**
     * Returns the Android ID once initAndroidId has loaded a non-empty one, otherwise the
     * persisted uuid; sent as "deid".
     */
    public String getDeviceId() {
        if (TextUtils.isEmpty(androidId)) {
            return uuid;
        }
        return androidId;
    }

    /**
     * Loads the Android ID into the shared static field, at most once per instance and only after
     * isReady reports privacy consent; an early call leaves androidIdLoaded false so a later call
     * can retry.
     */
    public void initAndroidId() {
        if (androidIdLoaded) {
            return;
        }
        if (!isReady()) {
            return;
        }

        // Marked before the lookup, so a lookup that returns null is not retried and getDeviceId
        // keeps using uuid.
        androidIdLoaded = true;
        androidId = android.provider.Settings.System.getString(
                AppContext.getInstance().getContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public String getDfid() {
        return dfid;
    }

    /**
     * Writes the shared static field, so every reader sees the new value; null and empty both
     * become "" and that value is persisted through AppConfig for the next class load.
     */
    public void setDfid(String dfid) {
        if (!TextUtils.isEmpty(dfid)) {
            Analytics.dfid = dfid;
        }else {
            Analytics.dfid = "";
        }

        AppConfig.getInstance().saveDfid(AppContext.getInstance().getContext(), Analytics.dfid);
    }

    // 2 means VIP, -1 means unknown
    public final String getVipFlag() {
        // Maps the member status to the "_n_is_vip" value: 2 gives "1", -1 gives "", and any other
        // status, such as 0 or 1, gives "0".
        int state = AppConfig.getInstance().getMemberStatus();
        if (state == 2) {
            return "1";
        } else if (state == -1) {
            return "";
        }
        return "0";
    }

    /**
     * Same common fields as getCommonParamsWithPortal without "_s_portal" and "_n_is_vip";
     * "_n_is_guest" is "0" for a logged-in user and "1" otherwise.
     */
    public Map<String, String> getCommonParams() {
        Map<String, String> queueParams = new HashMap<>();
        queueParams.put("tm", "android");
        queueParams.put("pd", "zpqy");
        queueParams.put("deid", getDeviceId());
        queueParams.put("dfid", getDfid());
        queueParams.put("usid", AppConfig.getInstance().getUserId());
        queueParams.put("reid", requestId);
        queueParams.put("vs", appVersionName);
        queueParams.put("fr", processId);
        queueParams.put("ffr", AppConfig.getInstance().getFfrCode(AppContext.getInstance().getContext()));
        queueParams.put("t", String.valueOf(System.currentTimeMillis()));
        queueParams.put("dmodel", deviceModel);
        queueParams.put("vercode", String.valueOf(appVersionCode));
        queueParams.put("uuid", uuid);
        queueParams.put("osv", osRelease);
        queueParams.put("abi",  "64");
        queueParams.put("ossdk", String.valueOf(sdkVersion));
        queueParams.put("pf", "android");
        queueParams.put("_n_is_guest", AppConfig.getInstance().isLoggedIn() ? "0" : "1");
        queueParams.put("_s_byte_id", AppConfig.byteId);
        queueParams.put("_s_ssid", AppConfig.ssid);
        return queueParams;

    }

    /**
     * Built anew by each postPayload on the background thread, so user id, login state, VIP flag
     * and "t" reflect when the event is posted, not when it was queued.
     */
    public final Map getCommonParamsWithPortal() {
        Map queueParams = new HashMap();
        queueParams.put("tm", "android");
        queueParams.put("pd", "zpqy");
        queueParams.put("deid", getDeviceId());
        queueParams.put("dfid", getDfid());
        queueParams.put("usid", AppConfig.getInstance().getUserId());
        queueParams.put("reid", requestId);
        queueParams.put("vs", appVersionName);
        queueParams.put("fr", processId);
        queueParams.put("ffr", AppConfig.getInstance().getFfrCode(AppContext.getInstance().getContext()));
        queueParams.put("t", String.valueOf(System.currentTimeMillis()));
        queueParams.put("dmodel", deviceModel);
        queueParams.put("vercode", String.valueOf(appVersionCode));
        queueParams.put("uuid", uuid);
        queueParams.put("osv", osRelease);
        queueParams.put("abi", "64");
        queueParams.put("ossdk", String.valueOf(sdkVersion));
        queueParams.put("pf", "android");
        queueParams.put("_s_portal", portal);
        queueParams.put("_n_is_vip", getVipFlag());
        queueParams.put("_n_is_guest", AppConfig.getInstance().isLoggedIn() ? "0" : "1");
        queueParams.put("_s_byte_id", AppConfig.byteId);
        queueParams.put("_s_ssid", AppConfig.ssid);
        return queueParams;
    }

    /**
     * Sends a "pv" event; content longer than 256 characters is cut to its first 256, and an empty
     * module or content is left out rather than sent empty.
     */
    public void sendPageView(String module, String content) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "pv");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        sendAsync(params);
    }

    /**
     * Copies every entry of data after "bt" and "md", so such keys in data replace them; data must
     * not be null, and its keys and values must be Strings because postPayload reads them as such.
     */
    public void sendPageViewWithParams(String module, Map data) {
        Map params = new HashMap();
        params.put("bt", "pv");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            params.put(entry.getKey(), entry.getValue());
        }
        sendAsync(params);
    }

    /**
     * Like sendPageView, plus "pdt" when pdt is non-empty; pdt is not truncated.
     */
    public void sendPageViewWithPdt(String module, String content, String pdt) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "pv");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        if (!TextUtils.isEmpty(pdt)) {
            params.put("pdt", pdt);
        }
        sendAsync(params);
    }

    public void sendPerf(String module, String content) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "pf");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        sendAsync(params);
    }

    /**
     * Adds "ctvl" when value is non-empty; only content is capped at 256 characters.
     */
    public void sendPerfWithValue(String module, String content, String value) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "pf");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        if (!TextUtils.isEmpty(value)) {
            params.put("ctvl", value);
        }
        sendAsync(params);
    }

    /**
     * bizType goes into "md" while "bt" is "pf"; data entries are copied after both and can
     * override them.
     */
    public void sendPerfWithParams(String bizType, Map data) {
        Map params = new HashMap();
        params.put("bt", "pf");
        if (!TextUtils.isEmpty(bizType)) {
            params.put("md", bizType);
        }
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            params.put(entry.getKey(), entry.getValue());
        }
        sendAsync(params);
    }

    /**
     * bizType becomes "bt" unchecked, so a null one leaves "bt" out of the JSON; a "bt" key in
     * data overrides it.
     */
    public void sendCustomWithParams(String bizType, Map data) {
        Map params = new HashMap();
        params.put("bt", bizType);
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            params.put(entry.getKey(), entry.getValue());
        }
        sendAsync(params);
    }

    /**
     * Puts each argument only when StringUtils.isEmptyOrNull rejects it; with all four empty,
     * postPayload sends only the common fields.
     */
    public void sendEvent(String bt, String md, String ct, String extra) {
        Map params = new HashMap();
        if (!StringUtils.isEmptyOrNull(bt)) {
            params.put("bt", bt);
        }
        if (!StringUtils.isEmptyOrNull(md)) {
            params.put("md", md);
        }
        if (!StringUtils.isEmptyOrNull(ct)) {
            params.put("ct", ct);
        }
        if (!StringUtils.isEmptyOrNull(extra)) {
            params.put("extra", extra);
        }
        sendAsync(params);
    }

    /**
     * Fixed "pf" start event; a null extra ends up absent because JSONObject.put drops null
     * values, and "ctnm" carries AppConfig's launch count.
     */
    public void sendAppStart(String extra) {
        Map params = new HashMap();
        params.put("bt", "pf");
        params.put("ct", "app_start");
        params.put("md", "start");
        params.put("extra", extra);
        params.put("ctnm", String.valueOf(AppConfig.getInstance().getLaunchCount(AppContext.getInstance().getContext())));
        sendAsync(params);
    }


    public void sendLaunch() {
        Map params = new HashMap();
        params.put("bt", "pv");
        params.put("ct", "launch");
        sendAsync(params);
    }

    public void sendError(String module, String content) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "er");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        sendAsync(params);
    }

    
    /**
     * Adds "erdt" when code is non-zero or errMsg non-empty: 500 with "timeout" gives
     * "code:500;msg:timeout", 0 with "timeout" gives "code:;msg:timeout", 0 with no message adds
     * nothing.
     */
    public void sendErrorWithCode(String module, String content, int code, String errMsg) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "er");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }

        if (code != 0 || !TextUtils.isEmpty(errMsg)) {
            String errdt = "code:" + (code != 0 ? code : "") + ";msg:" + (TextUtils.isEmpty(errMsg) ? "" : errMsg);
            params.put("erdt", errdt);
        }
        sendAsync(params);
    }


    /**
     * Same as sendErrorWithCode plus "extra", capped at its first 512 characters, twice the
     * content limit.
     */
    public void sendErrorWithExtra(String module, String content, int code, String errMsg, String extra) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }

        Map params = new HashMap();
        params.put("bt", "er");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }

        if (code != 0 || !TextUtils.isEmpty(errMsg)) {
            String errdt = "code:" + (code != 0 ? code : "") + ";msg:" + (TextUtils.isEmpty(errMsg) ? "" : errMsg);
            params.put("erdt", errdt);
        }
        if (!TextUtils.isEmpty(extra)) {
            if (extra.length() > 512) {
                extra = extra.substring(0, 512);
            }
            params.put("extra", extra);
        }
        sendAsync(params);
    }

    /**
     * The parameter named bt is sent as "md" and "bt" is set to "cl"; data entries copied
     * afterwards may replace either key.
     */
    public void sendClickWithParams(String bt, Map data) {
        Map params = new HashMap();
        params.put("bt", "cl");
        if (!TextUtils.isEmpty(bt)) {
            params.put("md", bt);
        }
        Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            params.put(entry.getKey(), entry.getValue());
        }
        sendAsync(params);
    }

    /**
     * Click counterpart of sendPerfWithValue, with "bt" set to "cl".
     */
    public void sendClickWithValue(String module, String content, String value) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "cl");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        if (!TextUtils.isEmpty(value)) {
            params.put("ctvl", value);
        }
        sendAsync(params);
    }

    public void sendClick(String module, String content) {
        if (!TextUtils.isEmpty(content) && content.length() > 256) {
            content = content.substring(0, 256);
        }
        Map params = new HashMap();
        params.put("bt", "cl");
        if (!TextUtils.isEmpty(module)) {
            params.put("md", module);
        }
        if (!TextUtils.isEmpty(content)) {
            params.put("ct", content);
        }
        sendAsync(params);
    }

    /**
     * Returns at once and posts on BackgroundExecutor, so the map is read on another thread later;
     * a caller passing its own map must not change it afterwards.
     */
    public final void sendAsync(final Map params) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                postPayload(params);
            }
        });
    }

    /**
     * Puts common fields from the singleton at the top level and, when params has entries, a
     * "data_list" array holding one object with them. A key JSONObject rejects is logged and
     * skipped rather than aborting the post.
     */
    public final void postPayload(Map params) {
        JSONObject payload = new JSONObject();
        Map commonParams = getInstance().getCommonParamsWithPortal();
        Iterator<Map.Entry<String, String>> iterator = commonParams.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                payload.put(key, value);
            } catch (JSONException e) {
                Logger.error("UTReporter ", "failed to put commonParams, key:" + key + ", value:" + value);
            }
        }
        if (params != null && !params.isEmpty()) {
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    obj.put(key, value);
                } catch (JSONException e) {
                    Logger.error("UTReporter ", "failed to put businessParams, key:" + key + ", value:" + value);
                }
            }

            array.put(obj);
            try {
                payload.put("data_list", array);
            } catch (JSONException e) {
                Logger.error("UTReporter ", "failed to put array, businessParamsArray:" + array);
            }
        }

        // Chosen per post from AppConfig.isTestEnv, so switching environments takes effect on the
        // next event.
        String postUrl = AppConfig.getInstance().isTestEnv()
                ? "https://sdata-test.tracker.example/frontend/app/track"
                : "https://sdata.tracker.example/frontend/app/track";
        HttpUtils.postJson(postUrl, payload);
    }
}
