// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's user-api, member-api, backend-api endpoints, answered from in-memory state.
package server;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Login besides SMS, and the calls the app makes right after a login (login part): carrier one-tap
 * (user-api/user/jiguang_login, mob_login), WeChat (wechat_login), national network identity
 * (cyber_identity_login), a phone bound to a WeChat / identity account on phone_login, device info,
 * the daily login points, the client config and the experiment groups.
 * The outside services these logins rest on are played here too: oneTapToken(phone) is the token
 * the carrier gateway would hand the SDK for the SIM's number, wechatCode(unionId) the code
 * WeChat would hand the app for that WeChat account, identityPid(authData) the person an identity
 * check names.
 */
public final class LoginApi {

    private static final Map<StandInServer, LoginApi> BY_SERVER = new WeakHashMap<>();

    /** This server's login state (for tests and the SDK stand-ins' side of a login). */
    public static synchronized LoginApi of(StandInServer s) {
        return BY_SERVER.get(s);
    }

    private final StandInServer server;
    private final Map<String, String> carrierTokens = new ConcurrentHashMap<>();
    private final Map<String, String> wechatCodes = new ConcurrentHashMap<>();
    private final Map<String, String> phoneOfUnionId = new ConcurrentHashMap<>();
    private final Map<String, String> phoneOfPid = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Set<String> scoredToday = ConcurrentHashMap.newKeySet();
    /**
     * The privacy texts as clientConfig announces them: their update dates in epoch milliseconds
     * (as PrivacyUpdateChecker reads them; both 2024-01-01 00:00 +08:00 at first) and how an update
     * is announced (type "0" not at all, "1" a dialog at the app's next start, else red dots in settings).
     */
    private static final long FIRST_TEXTS = 1704038400000L;
    private volatile long privacyUpdated = FIRST_TEXTS;
    private volatile String privacyNotice = "0";
    private volatile String privacyText = "";

    private LoginApi(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer s) {
        LoginApi api = new LoginApi(s);
        synchronized (LoginApi.class) {
            BY_SERVER.put(s, api);
        }
        s.post("user-api/user/jiguang_login", api::oneTapLogin);
        s.post("user-api/user/mob_login", api::oneTapLogin);
        s.post("user-api/user/wechat_login", api::wechatLogin);
        s.post("user-api/user/cyber_identity_login", api::identityLogin);
        s.post("user-api/device/info", api::deviceInfo);
        s.post("member-api/member/daily_login_score", api::dailyLoginScore);
        s.get("backend-api/v1/client_config_list", call -> clientConfigList(call));
        s.get("operation-api/experimental/groups", call -> experimentGroups(call));
        s.get("operation-api/config/client_exp", call -> clientExp(call));
        s.get("operation-api/config/operation_data", api::operationData);
    }

    /** The privacy policy is updated now and announced with a dialog that says text. */
    public void updatePrivacy(String text) {
        privacyText = text;
        privacyUpdated = System.currentTimeMillis();
        privacyNotice = "1";
    }

    /** The one-tap token the carrier gateway gives for this SIM's number (used once). */
    public String oneTapToken(String phone) {
        String token = "ot-" + UUID.randomUUID();
        carrierTokens.put(token, phone);
        return token;
    }

    /** The auth code WeChat gives the app for this WeChat account (used once). */
    public String wechatCode(String unionId) {
        String code = "wx-" + UUID.randomUUID();
        wechatCodes.put(code, unionId);
        return code;
    }

    /** The WeChat account a code names (the code is used up), or null: for binding WeChat to an account. */
    String redeemWechatCode(String code) {
        return code == null ? null : wechatCodes.remove(code);
    }

    /** A WeChat account bound to (null: unbound from) the phone's account, so wechat_login finds it. */
    void bindWechat(String unionId, String phone) {
        if (phone == null) phoneOfUnionId.remove(unionId); else phoneOfUnionId.put(unionId, phone);
    }

    /** The person an identity check's auth data names. */
    public static String identityPid(String authData) {
        return "pid-" + Integer.toHexString(authData.hashCode());
    }

    /** The device info last sent for the phone's user, or null. */
    public Map<String, String> deviceOf(String phone) {
        Accounts.User user = server.accounts.userOfPhone(phone);
        return user == null ? null : devices.get(user.id);
    }

    private Object oneTapLogin(StandInServer.Call call) {
        String token = call.field("login_token");
        String phone = token == null ? null : carrierTokens.remove(token);
        if (phone == null) {
            throw new StandInServer.ApiError(10004, "一键登录失败，请使用验证码登录");
        }
        return server.accounts.loginVerified(phone);
    }

    private Object wechatLogin(StandInServer.Call call) {
        String code = call.field("login_code");
        String unionId = code == null ? null : wechatCodes.remove(code);
        if (unionId == null) {
            throw new StandInServer.ApiError(10005, "微信授权已失效");
        }
        String phone = phoneOfUnionId.get(unionId);
        if (phone == null) {
            return Map.of("has_login", false, "wechat_union_id", unionId);
        }
        return server.accounts.loginVerified(phone);
    }

    private Object identityLogin(StandInServer.Call call) {
        String authData = call.field("auth_data");
        if (authData == null || authData.isEmpty()) {
            throw new StandInServer.ApiError(10006, "身份认证失败");
        }
        String pid = identityPid(authData);
        String phone = phoneOfPid.get(pid);
        if (phone == null) {
            return Map.of("has_login", false, "cyber_identity_pid", pid);
        }
        return server.accounts.loginVerified(phone);
    }

    /**
     * phone_login's second half: a WeChat / identity account named in the request is bound to the
     * phone that just signed in, so its next login finds the account.
     */
    static Map<String, Object> bindThirdParty(StandInServer.Call call, Map<String, Object> tokens) {
        LoginApi api = of(call.server);
        String phone = call.field("phone");
        String unionId = call.field("wechat_union_id");
        String pid = call.field("cyber_identity_pid");
        if (api != null && unionId != null && !unionId.isEmpty()) api.phoneOfUnionId.put(unionId, phone);
        if (api != null && pid != null && !pid.isEmpty()) api.phoneOfPid.put(pid, phone);
        return tokens;
    }

    private Object deviceInfo(StandInServer.Call call) {
        Accounts.User user = call.user();
        Map<String, String> device = new LinkedHashMap<>();
        for (String key : List.of("device_id", "brand", "model", "os", "os_version", "app_version", "mob_id")) {
            device.put(key, call.field(key));
        }
        devices.put(user.id, device);
        return null;
    }

    /** Points for the first login of the day; later calls that day answer 10001 (already claimed). */
    private Object dailyLoginScore(StandInServer.Call call) {
        Accounts.User user = call.user();
        String key = user.id + "@" + Calendar.getInstance().get(Calendar.YEAR) + "-" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        if (!scoredToday.add(key)) {
            throw new StandInServer.ApiError(10001, "今日已领取");
        }
        return Map.of("score", "10");
    }

    /** Feature switches for this app version (none is off on the stand-in). */
    private static Object clientConfigList(StandInServer.Call call) {
        Map<String, Object> feature = new LinkedHashMap<>();
        feature.put("enable_voice_call", true);
        feature.put("enable_default_splash", true);
        feature.put("enable_voice_collected", false);
        return Map.of("platform", String.valueOf(call.query("platform")),
                "app_version", String.valueOf(call.query("app_version")), "feature_config", feature);
    }

    /** The caller's experiment groups: every device is in the memory experiment. */
    private static Object experimentGroups(StandInServer.Call call) {
        return Map.of("group_names", List.of("memory_common:exp:enable"));
    }

    private static Object clientExp(StandInServer.Call call) {
        return Map.of("configs", List.of(
                Map.of("exp_task", "na_glm4plus_config", "config", Map.of("use_glm4plus", true)),
                Map.of("exp_task", "na_android_config", "config", Map.of("is_native", true))));
    }

    /**
     * operation_data by tag; clientConfig: the privacy texts' dates and the LLJ digital human's page
     * settings (llj_fun: calls allowed, its background picture served here, its colours); other
     * tags: their parts add them here.
     */
    private Object operationData(StandInServer.Call call) {
        String tag = call.query("tag");
        if ("clientConfig".equals(tag)) {
            Map<String, Object> privacy = new LinkedHashMap<>();
            privacy.put("platform", "android");
            privacy.put("update_time_privacy", String.valueOf(privacyUpdated));
            privacy.put("update_time_agreement", String.valueOf(FIRST_TEXTS));
            privacy.put("type", privacyNotice);
            privacy.put("update_text", privacyText);
            Map<String, Object> llj = new LinkedHashMap<>();
            llj.put("call_enable", true);
            llj.put("modify_info_enable", true);
            llj.put("llj_bg", server.baseUrl() + "llj-api/v1/reference/background");
            llj.put("input_bg_color", "#CBCFD5");
            llj.put("bottom_gradient_end_color", "#B2B7C0");
            llj.put("ai_usagestatement_bg_color", "#B2B7C0");
            return Map.of("privacy", privacy, "llj_fun", llj);
        }
        throw new StandInServer.ApiError(404, "no operation data for tag " + tag);
    }
}
