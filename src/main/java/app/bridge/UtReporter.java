/*
 * Builds and sends analytics events over HTTP. A lazily created singleton gathers device and app
 * facts once in its constructor: brand and model, OS and SDK version, app version, channel, a
 * persisted uuid and a start-time requestId. getCommonParams merges these with values read fresh
 * from AppConfig on each call. report takes up to seven business fields out of a Flutter
 * MethodCall, postAsync moves the work to BackgroundExecutor, and post puts the common params at
 * the top level of a JSON body, wraps the business map as the single element of data_list, and
 * posts it. The static deviceFingerprint, portal and deviceIdOverride are shared and can be set by
 * other code before an event is built.
 */
package app.bridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.util.ChannelUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util3.HttpUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.BackgroundExecutor;

import io.flutter.plugin.common.MethodCall;

import app.logging.Logger;

// UT 上报
// body 扁平 commonParams + data_list 数组（元素为业务参数）
// 业务参数 key: bt / md / ct / ctid / ctvl / extra / ctnm
public class UtReporter {

    /**
     * Set by getInstance on first use; it is public, so other code can read or replace it.
     */
    public static UtReporter instance;
    /** 设备指纹 id（dfid） */
    public static String deviceFingerprint = "";

    /**
     * Returns the shared static value, which the static initializer loads from AppConfig once,
     * with an empty default; it changes later only if the static field is reassigned.
     */
    public String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    /** _s_portal 上报参数 */
    public static String portal = "";

    static {
        // 读取本地保存的设备指纹
        deviceFingerprint = AppConfig.getInstance().getDfid(AppContext.getInstance().getContext(), "");
    }

    public boolean initialized = false;
    public String build;
    public String model;
    public int sdkVersion;
    public String osVersion;
    public String versionName;
    public int versionCode;
    /** 设备 ID 覆盖值：非空时优先于 uuid。 */
    public static String deviceIdOverride = "";

    /** 当前生效的设备 ID（deid）：有覆盖值时返回覆盖值，否则返回 uuid。 */
    public String getDeviceId() {
        // Reads the static into a local so that the emptiness check and the returned value refer
        // to the same string.
        String o = deviceIdOverride;
        return TextUtils.isEmpty(o) ? uuid : o;
    }
    /** 设备唯一 id */
    public String uuid;
    /** reid：实例创建时的时间戳 */
    public String requestId;
    /** 包渠道 id */
    public String processId;

    public UtReporter() {
        // initUuid runs first, so uuid is already set for the debug log below and for any params
        // built later.
        initUuid();

        build = Build.BRAND;
        // For example, brand "Foo" and model "X 1" give "Foo_X 1", which becomes "Foo_X1" once all
        // whitespace is removed.
        model = build + "_" + Build.MODEL;
        // 去除所有空白符
        model = model.replaceAll("\\s", "");
        sdkVersion = Build.VERSION.SDK_INT;
        osVersion = Build.VERSION.RELEASE;

        // 获取 app 版本信息
        PackageManager pm = AppContext.getInstance().getContext().getPackageManager();
        // If the package lookup throws, versionName and processId stay null and versionCode stays
        // 0. Those values then go into every later event, because the constructor runs only once.
        try {
            PackageInfo pi = pm.getPackageInfo(AppContext.getInstance().getContext().getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            // 获取渠道 id
            processId = ChannelUtils.getChannel(AppContext.getInstance().getContext());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 初始化 reid：当前时间戳
        requestId = String.valueOf(System.currentTimeMillis());
        // 打印 ut 公共参数
        Logger.debug("UTReporter version: " + versionName
                + ", code: " + versionCode
                + ", pid: " + processId
                + ", reid: " + requestId
                + ", did: " + deviceIdOverride
                + ", uid: " + uuid
                + ", OSSdkVer:" + sdkVersion
        );
    }

    /**
     * Creates the singleton on first use. The second null check inside the lock stops two threads
     * that both saw null from each constructing one. The constructor reads AppContext, so a
     * context must already be set there.
     */
    public static UtReporter getInstance() {
        if (instance == null) {
            synchronized (UtReporter.class) {
                if (instance == null) {
                    instance = new UtReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the same map as getCommonParams without _s_portal and _n_is_vip; post uses
     * getCommonParams, not this method. t, usid, ffr and _n_is_guest are read at call time, while
     * the constructor-set fields stay fixed.
     */
    public Map<String, String> getBaseParams() {
        Map<String, String> params = new HashMap<>();
        // ----------------- 公共参数 -------------------

        // tm:平台
        params.put("tm", "android");
        // pd:产品名称
        params.put("pd", "zpqy");
        // deid:设备 id（覆盖值或 uuid）
        params.put("deid", getDeviceId());
        // dfid:设备 id 指纹
        params.put("dfid", getDeviceFingerprint());
        // usid:用户 id
        params.put("usid", AppConfig.getInstance().getUserId());
        // reid:请求 id
        params.put("reid", requestId);

        // vs:App 版本号
        params.put("vs", versionName);
        // fr:（APP） 渠道
        params.put("fr", processId);
        // ffr:首次渠道
        params.put("ffr", AppConfig.getInstance().getFfrCode(AppContext.getInstance().getContext()));
        // t:当前时间戳，单位毫秒
        params.put("t", String.valueOf(System.currentTimeMillis()));
        // dmodel：设备型号
        params.put("dmodel", model);

        // ----------------- 手机部分上报 补充字段 -------------------
        // vercode:App 版本号
        params.put("vercode", String.valueOf(versionCode));
        // uuid:设备唯一 id
        params.put("uuid", uuid);
        // osv:系统版本号
        params.put("osv", osVersion);
        // abi:进程位数，固定 "64"
        params.put("abi", "64");
        // ossdk:系统 sdk 版本号
        params.put("ossdk", String.valueOf(sdkVersion));
        // pf:平台标识
        params.put("pf", "android");

        // _n_is_guest:是否游客
        params.put("_n_is_guest", AppConfig.getInstance().isLoggedIn() ? "0" : "1");
        // Both values are AppConfig static fields read on each call; if either is null, HashMap
        // stores the null as is.
        params.put("_s_byte_id", AppConfig.byteId);
        params.put("_s_ssid", AppConfig.ssid);
        return params;
    }

    /**
     * UT 上报的公共参数：在 getBaseParams() 的字段之外还带 _s_portal 与 _n_is_vip。
     */
    public final Map<String, String> getCommonParams() {
        // Returns a new map on every call, so callers can change it without affecting later
        // events.
        Map<String, String> params = new HashMap<>();

        // tm:平台
        params.put("tm", "android");
        // pd:产品名称
        params.put("pd", "zpqy");
        // deid:设备 id（覆盖值或 uuid）
        params.put("deid", getDeviceId());
        // dfid:设备 id 指纹
        params.put("dfid", getDeviceFingerprint());
        // usid:用户 id
        params.put("usid", AppConfig.getInstance().getUserId());
        // reid:请求 id
        params.put("reid", requestId);

        // vs:App 版本号
        params.put("vs", versionName);
        // fr:（APP） 渠道
        params.put("fr", processId);
        // ffr:首次渠道
        params.put("ffr", AppConfig.getInstance().getFfrCode(AppContext.getInstance().getContext()));
        // t:当前时间戳，单位毫秒
        params.put("t", String.valueOf(System.currentTimeMillis()));
        // dmodel：设备型号
        params.put("dmodel", model);

        // ----------------- 手机部分上报 补充字段 -------------------
        // vercode:App 版本号
        params.put("vercode", String.valueOf(versionCode));
        // uuid:设备唯一 id
        params.put("uuid", uuid);
        // osv:系统版本号
        params.put("osv", osVersion);
        // abi:进程位数，固定 "64"
        params.put("abi", "64");
        // ossdk:系统 sdk 版本号
        params.put("ossdk", String.valueOf(sdkVersion));
        // pf:平台标识
        params.put("pf", "android");

        // _s_portal
        params.put("_s_portal", portal);
        // _n_is_vip:会员状态
        params.put("_n_is_vip", getVipStatus());
        // _n_is_guest:是否游客
        params.put("_n_is_guest", AppConfig.getInstance().isLoggedIn() ? "0" : "1");
        params.put("_s_byte_id", AppConfig.byteId);
        params.put("_s_ssid", AppConfig.ssid);
        return params;
    }

    //设备唯一id 为uuid
    public final void initUuid() {
        // 读取本地uuid 没有的话创建
        uuid = AppConfig.getInstance().getUuid(AppContext.getInstance().getContext());
        // A new id is generated and saved only when none is stored, so the same uuid is reused
        // across restarts while AppConfig keeps it. For example, the 36-character random form with
        // four hyphens becomes 32 uppercase hex characters.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(uuid)) {
                // 去掉 "-" 并转大写
                uuid = uuid.replace("-", "");
                uuid = uuid.toUpperCase();
            }
            // 保存
            AppConfig.getInstance().saveUuid(AppContext.getInstance().getContext(), uuid);
        }
    }

    /**
     * 会员状态：类型为 2 时返回 "1"，为 -1 时返回空串，其余返回 "0"。
     */
    public final String getVipStatus() {
        // For example, status 2 gives "1" and any other value except -1 gives "0"; -1 still puts
        // the _n_is_vip key in the map, with an empty value.
        int type = AppConfig.getInstance().getMemberStatus();
        if (type == 2) {
            return "1";
        } else if (type == -1) {
            return "";
        } else {
            return "0";
        }
    }

    /**
     * UT 上报入口。
     * @param params 业务参数：取 bt/md/ct/ctid/ctvl/extra/ctnm，空值跳过
     */
    public void report(MethodCall params) {
        Map<String, String> businessParams = new HashMap<>();
        // MethodCall.argument casts to the assigned type, so a non-String value from Dart throws
        // ClassCastException here, before anything is queued.
        String bt = params.argument("bt");
        String md = params.argument("md");
        String ct = params.argument("ct");
        String ctid = params.argument("ctid");
        String ctvl = params.argument("ctvl");
        String extra = params.argument("extra");
        String ctnm = params.argument("ctnm");
        // Null arguments are left out rather than sent, so the data_list element holds only the
        // keys Dart supplied; empty strings are kept.
        if (bt != null) businessParams.put("bt", bt);
        if (md != null) businessParams.put("md", md);
        if (ct != null) businessParams.put("ct", ct);
        if (ctid != null) businessParams.put("ctid", ctid);
        if (ctvl != null) businessParams.put("ctvl", ctvl);
        if (extra != null) businessParams.put("extra", extra);
        if (ctnm != null) businessParams.put("ctnm", ctnm);
        // Returns immediately after queueing, so report does no network I/O on the calling thread.
        postAsync(businessParams);
    }

    // 上报信息
    public final void postAsync(final Map<String, String> businessParams) {
        // The task captures the map itself, not a copy, so it must not be changed after posting.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                post(businessParams);
            }
        };
        // 异步任务
        BackgroundExecutor.getExecutor().execute(task);
    }

    public final void post(Map<String, String> businessParams) {
        String url = "https://stats.example/bdms/p.gif";
        // step1：扁平公共 commonParams 到顶层
        JSONObject jsonObject = new JSONObject();
        // Reads the common params through getInstance rather than this, so they always come from
        // the singleton.
        Set<Map.Entry<String, String>> entries = getInstance().getCommonParams().entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Android's JSONObject.put drops a key whose value is null, so a null versionName or
            // processId is left out of the body. A JSONException is only logged, and the loop goes
            // on to the next key.
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                Logger.error("UTReporter ", "failed to put commonParams, key:" + key + ", value:" + value);
            }
        }
        // A null or empty business map sends only the common fields, without a data_list key.
        if (businessParams != null && !businessParams.isEmpty()) {
            // step2：业务参数到 data_list
            JSONArray businessParamsArray = new JSONArray();
            JSONObject businessParamsMap = new JSONObject();
            Set<Map.Entry<String, String>> entrySet = businessParams.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    businessParamsMap.put(key, value);
                } catch (JSONException e) {
                    Logger.error("UTReporter ", "failed to put businessParams, key:" + key + ", value:" + value);
                }
            }
            // Each post sends exactly one element. For example, bt "click" and md "home" give
            // data_list [{"bt":"click","md":"home"}] alongside the flat common keys.
            businessParamsArray.put(businessParamsMap);
            try {
                jsonObject.put("data_list", businessParamsArray);
            } catch (JSONException e) {
                Logger.error("UTReporter ", "failed to put array, businessParamsArray:" + businessParamsArray);
            }
        }

        // Runs on the executor thread, and the result of the HTTP call is not checked here.
        HttpUtils.postJson(url, jsonObject);
    }
}
