/*
 * Maps each persisted setting to a fixed key in one SharedPreferences file, through a few typed
 * helpers (str, bool, num, lng, put). While no file is open, these helpers return the caller's
 * default or drop the write. The file is opened lazily by load, which getInstance, sp() and
 * sp(Context) all reach; the first usable context wins, and each opening bumps launch_count.
 * baseUrl, shortUrlHost and shareBaseUrl are recomputed from h5_url, test_env and pre_env on load
 * and after each setter of those keys. Getters that take a Context use it only to open the file;
 * the stored values do not depend on it.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.user.SubAccount;

import app.util.ChannelUtils;

/**
 * The app's one configuration and session holder. Values that must outlive the process (tokens,
 * user, login and privacy state, environment and URLs, switches, member state, timbre, model
 * choice ...) are kept in the SharedPreferences file "app_config" and read back by a new
 * AppConfig; the public fields are per-process state.
 *
 * baseUrl is the host of the app's API and H5 pages. It is the H5 URL set on the environment
 * screen (EnvirSettingActivity, setH5Url), else the host of the chosen environment.
 */
public class AppConfig {

    /**
     * Changing this file name makes every getter start from its defaults, because the stored
     * values stay in the old file.
     */
    public static final String PREFS_NAME = "app_config";
    /**
     * envHost picks among these three hosts; RELEASE_HOST is also the fallback while no context
     * exists.
     */
    public static final String RELEASE_HOST = "https://service.example/";
    public static final String PRE_HOST = "https://pre.service.example/";
    public static final String TEST_HOST = "https://test5.service.example/";
    /**
     * In this class, only get4oUrl uses this host, as its default in the test environment.
     */
    public static final String TEST_4O_HOST = "https://test.service.example/";

    /**
     * The constructor runs at class initialization; if AppContext has no context then, it only
     * fills the URLs with RELEASE_HOST, and getInstance opens the file later.
     */
    public static final AppConfig instance = new AppConfig();

    // per-process values shared by many screens
    public static String byteId = "";
    /**
     * These statics live only in memory: any code can reassign them, every screen sees the change,
     * and a new process starts again from these initial values.
     */
    public static String ssid = "";
    public static String volcanoByteId = "";
    public static String volcanoSsid = "";
    /** The "code" of the link that opened the app; H5 pages get it as their "code" parameter. */
    public static String inviteCode = "";
    public static String agentShareCode = "";
    public static int launchSource;
    /**
     * Gesture distances as floats; nothing in this class reads or writes them after
     * initialization.
     */
    public static float touchThreshold = 150f;
    public static float minFlingDistance = 200f;
    public static float closeSwipeThreshold = 150f;

    /**
     * Set by load and by the environment setters. A direct assignment lasts only until the next of
     * those calls, and shortUrlHost and shareBaseUrl do not follow it.
     */
    public String baseUrl;
    public String shortUrlHost;
    public String shareBaseUrl;
    public String domain;
    public String currentDomain;

    public Activity currentActivity;
    public boolean inBackground;
    /**
     * Starts at 1 and changes only through setDensity or direct assignment; it is not stored.
     */
    public float density = 1f;
    /**
     * Both coordinates start at -1.0 in each process, and this class never assigns them.
     */
    public double latitude = -1.0;
    public double longitude = -1.0;

    public String loginType;
    public String loginMethod;
    public boolean loginReDirect;
    /**
     * The login country starts as +86 / 中国 in every process and is not stored.
     */
    public String countryCode = "+86";
    public String countryName = "中国";
    public boolean codeTimerRunning;
    public String codeTimerPhoneNum;
    public String captchaId;
    public boolean captchaSent;
    public boolean isCodeSending;
    public boolean isTimering;
    public String pendingCode;
    public String verifyToken;
    public boolean weiboAuthPending;
    public boolean remoteConfigLoaded;

    public String currentConversationId = "";
    public boolean needRequestData;
    public boolean refreshOnResume;
    public boolean hasUnreadSubscribe;
    public boolean subscribeReadMarked;
    public boolean subscribed;
    public boolean pendingSubscribeRefresh;
    public boolean pendingNotifyFetch;
    public boolean agentStatusChanged;
    public boolean homeAgentStatusChanged;
    public boolean homeDataChanged;
    public boolean agentTaskRead;
    public boolean clawReset;
    public boolean enteringClawChat;
    public boolean firstOpenHandled;
    public boolean disableModeClick;
    public boolean disablePopupFocus;
    public boolean popupClicked;
    public boolean pinClicked;
    public boolean keyboardShown;
    public boolean voiceInitGifPending;
    public boolean voiceInitGifShown;
    /**
     * Unlike the other flags, these two start as true.
     */
    public boolean plusModelAvailable = true;
    public boolean plusQuotaAvailable = true;
    public boolean paySucceeded;
    public boolean vipPaySuccess;
    public String signOrderNo;

    /**
     * Null until load has a context. Every read and write helper checks it and falls back to
     * defaults or to NoPrefsEditor.
     */
    private SharedPreferences prefs;
    /** The application context the values were read from; a new one (a new process) reads them again. */
    private Context loadedFrom;
    /**
     * Serializes SubAccount and TimbreItem to JSON strings for storage and parses them back.
     */
    private final Gson gson = new Gson();

    /**
     * Every new AppConfig opens the file on its own once a context exists, which also bumps
     * launch_count again.
     */
    public AppConfig() {
        load(null);
    }

    /**
     * Use this rather than reading instance directly: it opens the file first when the earlier
     * load had no context.
     */
    public static AppConfig getInstance() {
        Context context = AppContext.getInstance().getContext();
        // Reloads when no file is open yet, or when AppContext now gives a context other than the
        // one the file was opened from. A null context keeps the current state.
        if (instance.prefs == null || (context != null && context != instance.loadedFrom)) {
            // Clearing prefs is what makes load reopen the file; without it, load would only
            // recompute the URLs.
            instance.prefs = null;
            instance.load(null);
        }
        return instance;
    }

    /**
     * Returns the same object as getInstance.
     */
    public static AppConfig getConfig() {
        return getInstance();
    }

    /** Reads the stored values; does nothing while no context is known yet. */
    private synchronized void load(Context context) {
        // Only a call that finds prefs null opens the file; later calls skip straight to
        // recomputing the URLs from the stored settings.
        if (prefs == null) {
            Context c = context != null ? context : AppContext.getInstance().getContext();
            if (c == null) {
                // Without any context, the URLs take the release host and prefs stays null, so the
                // next accessor tries to open the file again.
                baseUrl = RELEASE_HOST;
                shortUrlHost = RELEASE_HOST;
                shareBaseUrl = RELEASE_HOST;
                return;
            }
            // Keeping the application context rather than c means an activity passed in as c is
            // not retained here.
            loadedFrom = c.getApplicationContext();
            prefs = loadedFrom.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // launch_count rises by one each time this object opens the file, so once per process
            // for instance unless getInstance reloads; getLaunchCount reads it.
            prefs.edit().putInt("launch_count", prefs.getInt("launch_count", 0) + 1).apply();
        }
        // The two derived hosts always copy baseUrl; the environment setters repeat these three
        // lines.
        baseUrl = computeBaseUrl();
        shortUrlHost = baseUrl;
        shareBaseUrl = baseUrl;
    }

    /**
     * While no context exists, each call tries load again and may still return null.
     */
    private SharedPreferences sp() {
        if (prefs == null) {
            load(null);
        }
        return prefs;
    }

    /**
     * The context is used only when the file is not open yet; once it is open, passing a different
     * context changes nothing.
     */
    private SharedPreferences sp(Context context) {
        if (prefs == null) {
            load(context);
        }
        return prefs;
    }

    /**
     * Each helper returns def when no file is open. As usual with SharedPreferences, a key stored
     * with another type throws ClassCastException.
     */
    private String str(String key, String def) {
        SharedPreferences p = sp();
        return p == null ? def : p.getString(key, def);
    }

    private boolean bool(String key, boolean def) {
        SharedPreferences p = sp();
        return p == null ? def : p.getBoolean(key, def);
    }

    private int num(String key, int def) {
        SharedPreferences p = sp();
        return p == null ? def : p.getInt(key, def);
    }

    private long lng(String key, long def) {
        SharedPreferences p = sp();
        return p == null ? def : p.getLong(key, def);
    }

    /**
     * Without a file, the editor is a NoPrefsEditor, so put calls made before the first context
     * are dropped rather than failing.
     */
    private SharedPreferences.Editor edit() {
        SharedPreferences p = sp();
        return p == null ? new NoPrefsEditor() : p.edit();
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after put already sees the new value.
     */
    private void put(String key, String value) {
        edit().putString(key, value).apply();
    }

    private void put(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        edit().putInt(key, value).apply();
    }

    private void put(String key, long value) {
        edit().putLong(key, value).apply();
    }

    // ---- environment and URLs ----

    private String computeBaseUrl() {
        // A non-empty h5_url wins over the environment flags. Example: with h5_url empty and
        // test_env true, baseUrl is TEST_HOST; once h5_url is set, it takes over whatever test_env
        // says.
        String h5 = str("h5_url", "");
        if (!TextUtils.isEmpty(h5)) {
            return h5;
        }
        return envHost();
    }

    private String envHost() {
        // test_env is checked first, so with both test_env and pre_env true the host is TEST_HOST.
        if (isTestEnv()) {
            return TEST_HOST;
        }
        return isPreEnv() ? PRE_HOST : RELEASE_HOST;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** True when the base URL is not the chosen environment's own host (a URL typed on the environment screen). */
    public boolean isCustomBaseUrl() {
        // Compares the current baseUrl with the host the flags alone would pick. It is true when a
        // non-empty h5_url differs from that host, and false when h5_url equals it.
        return !TextUtils.equals(baseUrl, envHost());
    }

    public boolean isTestEnv() {
        return bool("test_env", false);
    }

    /**
     * Each environment setter stores its flag and recomputes baseUrl at once, so later reads of
     * the public fields see the new host without a reload.
     */
    public void setTestEnv(boolean testEnv) {
        put("test_env", testEnv);
        baseUrl = computeBaseUrl();
        shortUrlHost = baseUrl;
        shareBaseUrl = baseUrl;
    }

    public boolean isPreEnv() {
        return bool("pre_env", false);
    }

    public void setPreEnv(boolean preEnv) {
        put("pre_env", preEnv);
        baseUrl = computeBaseUrl();
        shortUrlHost = baseUrl;
        shareBaseUrl = baseUrl;
    }

    public String getH5Url() {
        // envHost is only the default for a missing key: after setH5Url(""), this returns "" while
        // computeBaseUrl falls back to envHost.
        return str("h5_url", envHost());
    }

    public void setH5Url(String url) {
        put("h5_url", url);
        baseUrl = computeBaseUrl();
        shortUrlHost = baseUrl;
        shareBaseUrl = baseUrl;
    }

    public String get4oUrl() {
        // Without a stored 4o_url, this gives TEST_4O_HOST in the test environment and otherwise
        // the pre or release host from envHost.
        return str("4o_url", isTestEnv() ? TEST_4O_HOST : envHost());
    }

    public void set4oUrl(String url) {
        put("4o_url", url);
    }

    public boolean is4oEnabled() {
        return bool("4o_enabled", false);
    }

    public void set4oEnabled(boolean enabled) {
        put("4o_enabled", enabled);
    }

    public boolean is4oEnabled(Context context) {
        return isDebugEnabled(context);
    }

    public void set4oEnabled(Context context, boolean enabled) {
        sp(context);
        put("debug_enabled", enabled);
    }

    public boolean isDebugEnabled(Context context) {
        // sp(context) has just set prefs whenever it returns non-null, so prefs is read directly
        // only when a file is open; the result is false when none is open.
        return sp(context) != null && prefs.getBoolean("debug_enabled", false);
    }

    public boolean isWebviewCacheEnabled(Context context) {
        // Defaults to true both when the key is missing and when no file can be opened.
        return sp(context) == null || prefs.getBoolean("webview_cache", true);
    }

    public void setWebviewCacheEnabled(Context context, boolean enabled) {
        sp(context);
        put("webview_cache", enabled);
    }

    public boolean isAlipaySandboxEnabled(Context context) {
        return sp(context) != null && prefs.getBoolean("alipay_sandbox", false);
    }

    public void setAlipaySandboxEnabled(Context context, boolean enabled) {
        sp(context);
        put("alipay_sandbox", enabled);
    }

    public void setDefaultSplashEnabled(Context context, boolean enabled) {
        sp(context);
        put("default_splash", enabled);
    }

    // ---- login, tokens, user ----

    public boolean isLoggedIn() {
        return bool("is_login", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        put("is_login", loggedIn);
    }

    public void saveLoginType(String type) {
        put("login_type", type);
    }

    public String getAccessToken(Context context) {
        // The context-taking getters open the file with their argument if needed, then read
        // through the usual helper.
        sp(context);
        return str("access_token", "");
    }

    /** Clearing the token (account deletion, environment switch) signs out as well. */
    public void setAccessToken(Context context, String token) {
        sp(context);
        put("access_token", token);
        // A null token is stored as null, which SharedPreferences treats as removing the key, so
        // getAccessToken then returns "".
        if (TextUtils.isEmpty(token)) {
            setLoggedIn(false);
        }
    }

    public String getRefreshToken(Context context) {
        sp(context);
        return str("refresh_token", "");
    }

    public void setRefreshToken(Context context, String token) {
        sp(context);
        put("refresh_token", token);
    }

    public void setSessionToken(String token) {
        put("session_token", token);
    }

    public String getSessionId() {
        return str("session_token", "");
    }

    public String getUserId() {
        return str("user_id", "");
    }

    public void setUserId(String userId) {
        put("user_id", userId);
    }

    public String getNickName() {
        return str("nickname", "");
    }

    public void setNickName(String nickName) {
        put("nickname", nickName);
    }

    public String getPhone() {
        return str("phone", "");
    }

    public void setPhone(String phone) {
        put("phone", phone);
    }

    public String getAvatarUrl() {
        return str("avatar", "");
    }

    public void setAvatar(String avatar) {
        put("avatar", avatar);
    }

    public void setBindEmail(String email) {
        put("bind_email", email);
    }

    public void setRealName(String realName) {
        put("real_name", realName);
    }

    public void setThirdPartyAccount(String account) {
        put("third_party_account", account);
    }

    public void setUserTag(String tag) {
        put("user_tag", tag);
    }

    public int getUserType(Context context) {
        sp(context);
        return num("user_type", 0);
    }

    public void setUserType(int type) {
        put("user_type", type);
    }

    public void setInviteCode(String code) {
        // Only updates the static inviteCode; unlike the neighbouring setters it stores nothing,
        // so the code is lost with the process.
        inviteCode = code;
    }

    public void setBlocked(boolean blocked) {
        put("blocked", blocked);
    }

    public void setBlockWarningText(String text) {
        put("block_warning_text", text);
    }

    public void setAllowAppeal(boolean allow) {
        put("allow_appeal", allow);
    }

    public void setAppealButtonText(String text) {
        put("appeal_button_text", text);
    }

    public boolean isStatDisallowed() {
        return bool("stat_disallowed", false);
    }

    public void setStatDisallowed(boolean disallowed) {
        put("stat_disallowed", disallowed);
    }

    public void setSyncStorage(boolean sync) {
        put("sync_storage", sync);
    }

    public void setWebQrLogin(boolean webQrLogin) {
        put("web_qr_login", webQrLogin);
    }

    public void setScoreBalance(int balance) {
        put("score_balance", balance);
    }

    public void setScoreTaskPending(boolean pending) {
        put("score_task_pending", pending);
    }

    // ---- teen (study) mode ----

    public boolean isTeenMode() {
        return bool("teen_mode", false);
    }

    public void setTeenMode(Context context, boolean teenMode) {
        sp(context);
        put("teen_mode", teenMode);
    }

    public void setSubAccount(SubAccount subAccount) {
        // A null sub-account is stored as "", so isGuardianBound sees no JSON; a non-null one is
        // stored as its Gson JSON.
        put("sub_account", subAccount == null ? "" : gson.toJson(subAccount));
        // teen_mode follows the sub-account and overwrites any value set by setTeenMode; with null
        // it becomes false.
        put("teen_mode", subAccount != null && subAccount.is_teen());
    }

    public boolean isGuardianBound() {
        // An empty string, whether never set or stored for a null sub-account, means no guardian.
        String json = str("sub_account", "");
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        // Parses the stored JSON on every call; guardian-bound means the parsed main_id is
        // non-empty.
        SubAccount subAccount = gson.fromJson(json, SubAccount.class);
        return subAccount != null && !TextUtils.isEmpty(subAccount.getMain_id());
    }

    // ---- privacy ----

    public boolean hasAgreedPrivacy(Context context) {
        return sp(context) != null && prefs.getBoolean("privacy_agreed", false);
    }

    public void setPrivacyAgreed(Context context, boolean agreed) {
        sp(context);
        put("privacy_agreed", agreed);
    }

    public void markPrivacyShown(Context context) {
        sp(context);
        put("privacy_shown", true);
    }

    public void setFirstPrivacyTime(long time) {
        // Keeps only the first time: a stored 0 counts as unset, so after setFirstPrivacyTime(t1)
        // a later setFirstPrivacyTime(t2) changes nothing.
        if (lng("first_privacy_time", 0L) == 0L) {
            put("first_privacy_time", time);
        }
    }

    public void setLastPrivacyTime(long time) {
        put("last_privacy_time", time);
    }

    /** The update notice covers both documents: reading it is the agreement's read time too. */
    public void setPrivacyReadTime(long time) {
        put("agreement_update_time", time);
    }

    public long getPrivacyUpdateTime() {
        return lng("privacy_update_time", 0L);
    }

    public void setPrivacyUpdateTime(long time) {
        put("privacy_update_time", time);
    }

    public long getAgreementUpdateTime() {
        return lng("agreement_update_time", 0L);
    }

    public void setAgreementTipTime(long time) {
        // Writes the same key as setPrivacyReadTime, so whichever of the two runs last sets what
        // getAgreementUpdateTime returns.
        put("agreement_update_time", time);
    }

    public long getPersonInfoUpdateTime() {
        return lng("person_info_update_time", 0L);
    }

    public void setPersonInfoTipTime(long time) {
        put("person_info_update_time", time);
    }

    public long getThirdShareUpdateTime() {
        return lng("third_share_update_time", 0L);
    }

    public void setThirdShareTipTime(long time) {
        put("third_share_update_time", time);
    }

    public String getUpdatePrivacyJson(Context context) {
        sp(context);
        return str("privacy_config", "");
    }

    public void setPrivacyConfig(String json) {
        put("privacy_config", json);
    }

    public boolean isNotificationTipShown(String key) {
        // Each tip has its own key: isNotificationTipShown("chat") reads notification_tip_chat and
        // is false while that key is missing.
        return bool("notification_tip_" + key, false);
    }

    // ---- device and channel ----

    public String getUuid(Context context) {
        sp(context);
        return str("uuid", "");
    }

    public void saveUuid(Context context, String uuid) {
        sp(context);
        put("uuid", uuid);
    }

    public String getDfid(Context context, String def) {
        // Returns def only while no dfid is stored; unlike the other string getters, the caller
        // chooses the default here.
        sp(context);
        return str("dfid", def);
    }

    public void saveDfid(Context context, String dfid) {
        sp(context);
        put("dfid", dfid);
    }

    public String getChannel(Context context) {
        return ChannelUtils.getChannel(context);
    }

    /** The channel of the first install, kept from the first call on. */
    public String getFfrCode(Context context) {
        sp(context);
        String ffr = str("ffr", "");
        // The channel is stored only when nothing is stored yet and a context is given. If
        // ChannelUtils returns an empty channel, it is stored as "" and asked for again on the
        // next call.
        if (TextUtils.isEmpty(ffr) && context != null) {
            ffr = ChannelUtils.getChannel(context);
            put("ffr", ffr);
        }
        return ffr;
    }

    public String getPushId(Context context) {
        sp(context);
        return str("registration_id", "");
    }

    public void saveRegistrationId(Context context, String registrationId) {
        sp(context);
        put("registration_id", registrationId);
    }

    public int getLaunchCount(Context context) {
        sp(context);
        return num("launch_count", 0);
    }

    public String getCookieName(Context context) {
        // Gives "access_token" only while a non-empty token is stored, and "" otherwise.
        return TextUtils.isEmpty(getAccessToken(context)) ? "" : "access_token";
    }

    public float getDensity() {
        return density;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    // ---- member ----

    /** Member status: 2 is a member, -1 unknown (logged out). */
    public int getMemberStatus() {
        return num("member_status", -1);
    }

    public void setMemberStatus(int status) {
        put("member_status", status);
    }

    /** Member level: "vip" or "svip". */
    public String getMemberLevel() {
        return str("member_level", "");
    }

    public void setMemberLevel(String level) {
        put("member_level", level);
    }

    /** Seconds since the epoch; -1 while unknown. */
    public long getMemberExpireTime() {
        return lng("member_expiration_time", -1L);
    }

    public void setMemberExpirationTime(long time) {
        put("member_expiration_time", time);
    }

    public void setGlm4PlusEnabled(boolean enabled) {
        put("glm4plus_enabled", enabled);
    }

    public boolean isPlusModel() {
        return bool("glm4plus_selected", false);
    }

    public void setGlm4PlusSelected(boolean selected) {
        put("glm4plus_selected", selected);
    }

    public boolean isFirstReward() {
        return bool("first_reward", true);
    }

    public void setFirstReward(boolean first) {
        put("first_reward", first);
    }

    public boolean needShowWalletSignDialog() {
        return bool("wallet_sign_dialog", false);
    }

    // ---- chat, model, thinking ----

    public String getChatMode() {
        return str("chat_mode", "");
    }

    public String getModelName(Context context) {
        sp(context);
        return str("model_name", "");
    }

    public void setModelName(Context context, String modelName) {
        sp(context);
        put("model_name", modelName);
    }

    public String getSelectedModel() {
        return str("selected_model", "");
    }

    public String getSelectedEffort() {
        return str("selected_effort", "");
    }

    public boolean isSelectionSaved() {
        // contains is true even when an earlier saveSelection stored ""; saving a null modelId
        // removes the key, so this turns false again.
        return sp() != null && prefs.contains("selected_model");
    }

    public boolean isUserSelected() {
        return bool("user_selected", false);
    }

    public void saveSelection(String modelId, String effort, boolean userSelected) {
        // One editor carries all three keys, so a single apply stores the model, the effort and
        // the user flag together.
        edit().putString("selected_model", modelId).putString("selected_effort", effort)
                .putBoolean("user_selected", userSelected).apply();
    }

    public String getAvailableModelsJson() {
        return str("available_models", "");
    }

    public void setAvailableModelsJson(String json) {
        put("available_models", json);
    }

    public boolean isThinkMode() {
        return bool("think_mode", false);
    }

    public void setThinkMode(boolean thinkMode) {
        put("think_mode", thinkMode);
    }

    /** 0 standard, 1 deep. */
    public int getThinkLevel() {
        return num("think_level", 0);
    }

    public void setThinkLevel(int level) {
        put("think_level", level);
    }

    /** Whether a mode switch goes on without asking (the "do not ask again" choice of the switch dialog). */
    public boolean isModeSwitchConfirmSkipped() {
        // Either of the two remembered choices is enough to skip asking.
        return bool("switch_new_chat", false) || bool("switch_keep_chat", false);
    }

    public void setSwitchNewChat(boolean checked) {
        put("switch_new_chat", checked);
    }

    public void setSwitchKeepChat(boolean checked) {
        put("switch_keep_chat", checked);
    }

    public boolean isModeSwitchLocked() {
        return bool("mode_switch_locked", false);
    }

    public int getAgentRemainingCount(Context context) {
        sp(context);
        return num("agent_remaining_count", 0);
    }

    public void setAssistantDescription(String description) {
        put("assistant_description", description);
    }

    public void setHomeAssistant(String json) {
        put("home_assistant", json);
    }

    public String getHomeAssistant() {
        return str("home_assistant", "");
    }

    public void setWelcomeInfo(String json) {
        put("welcome_info", json);
    }

    public String getSubtitle() {
        return str("subtitle", "");
    }

    public int getStartMode() {
        return num("start_mode", 0);
    }

    public void setFirstOpen(boolean first) {
        put("first_open", first);
    }

    public String getSearchHistory() {
        return str("search_history", "");
    }

    public void setSearchHistory(String json) {
        put("search_history", json);
    }

    public boolean isBackLimited() {
        return bool("back_limited", false);
    }

    public boolean shouldCleanupFragments() {
        return bool("cleanup_fragments", false);
    }

    public boolean shouldReturnHome() {
        return bool("return_home", false);
    }

    public boolean isOldHomePage() {
        return bool("old_home_page", false);
    }

    // ---- input, voice, tts ----

    /** 0 text, 1 voice. */
    public int getInputMode(Context context) {
        sp(context);
        return num("input_mode", 0);
    }

    public void setInputMode(Context context, int mode) {
        sp(context);
        put("input_mode", mode);
    }

    public int getTtsMode(Context context) {
        sp(context);
        return num("tts_mode", 3);
    }

    public void setTtsMode(Context context, int mode) {
        sp(context);
        put("tts_mode", mode);
    }

    public boolean isTtsEnabled() {
        // Reads auto_speak, the key that setAutoSpeakEnabled writes.
        return bool("auto_speak", false);
    }

    public void setAutoSpeakEnabled(boolean enabled) {
        put("auto_speak", enabled);
    }

    public void setTtsSampleRate(int sampleRate) {
        put("tts_sample_rate", sampleRate);
    }

    /** The TTS stream's PCM sample rate (tts_config's sample_rate), 24000 until the server sent one. */
    public int getTtsSampleRate() {
        return num("tts_sample_rate", 24000);
    }

    public void setVoiceCallEnabled(Context context, boolean enabled) {
        sp(context);
        // Stored as 2 for on and 1 for off; isVoiceCallEnabled compares with 2, and a missing key
        // defaults to 1.
        put("voice_call_mode", enabled ? 2 : 1);
    }

    /** The voice-call entry is shown (feature_config's enable_voice_call, saved by setVoiceCallEnabled). */
    public boolean isVoiceCallEnabled(Context context) {
        sp(context);
        return num("voice_call_mode", 1) == 2;
    }

    /** The "back to chat" label has slid out once (it shows by itself only the first time). */
    public boolean isBackToChatGuideShown(Context context) {
        sp(context);
        return bool("back_to_chat_guide_shown", false);
    }

    public void setBackToChatGuideShown(Context context, boolean shown) {
        sp(context);
        put("back_to_chat_guide_shown", shown);
    }

    public void setVoiceCollectedEnabled(boolean enabled) {
        put("voice_collected", enabled);
    }

    public String getVoiceType() {
        return str("voice_type", "");
    }

    public void saveVoiceType(Context context, String voiceType) {
        sp(context);
        put("voice_type", voiceType);
    }

    public boolean isVoiceOn() {
        return bool("voice_on", true);
    }

    public void setVoiceOn(boolean on) {
        put("voice_on", on);
    }

    public void setVoiceInputShowing(boolean showing) {
        put("voice_input_showing", showing);
    }

    public void setRecordAudioGranted(boolean granted) {
        put("record_audio_granted", granted);
    }

    public boolean isMusicEnabled() {
        return bool("music_enabled", true);
    }

    public void setMusicEnabled(boolean enabled) {
        put("music_enabled", enabled);
    }

    public boolean shouldPlayGreeting() {
        // The stored key records that the greeting was played, so this returns its negation: true
        // until markGreetingPlayed runs.
        return !bool("greeting_played", false);
    }

    public void markGreetingPlayed() {
        put("greeting_played", true);
    }

    public boolean shouldSkipResume() {
        return bool("skip_resume", false);
    }

    // ---- timbre ----

    public TimbreItem getTimbreItem() {
        // A chosen timbre wins. When timbre_item is empty (never set or cleared), default_timbre
        // is used, and null comes back only when both are empty.
        String json = str("timbre_item", "");
        if (TextUtils.isEmpty(json)) {
            json = str("default_timbre", "");
        }
        // Gson builds a new TimbreItem on every call, so changes to the returned object are not
        // stored until setTimbreItem is called.
        return TextUtils.isEmpty(json) ? null : gson.fromJson(json, TimbreItem.class);
    }

    public void setTimbreItem(TimbreItem item) {
        // null is stored as "", which makes getTimbreItem fall back to default_timbre instead of
        // returning null.
        put("timbre_item", item == null ? "" : gson.toJson(item));
    }

    public void setDefaultTimbre(TimbreItem item) {
        put("default_timbre", item == null ? "" : gson.toJson(item));
    }

    public void clearTimbreItem() {
        // Writes "" rather than removing the key; getTimbreItem treats both the same way and falls
        // back to default_timbre.
        put("timbre_item", "");
    }

    // ---- theme ----

    /** AppCompatDelegate night mode; follows the system until chosen. */
    public int getDarkMode(Context context) {
        sp(context);
        return num("dark_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public void setDarkMode(Context context, int mode) {
        sp(context);
        put("dark_mode", mode);
    }

    // ---- server client config, experiments, switches ----

    public String getExpGroups() {
        return str("exp_groups", "");
    }

    public void setExperimentGroups(String groups) {
        put("exp_groups", groups);
    }

    public String getHomeBottomData() {
        return str("home_bottom_data", "");
    }

    public void cacheHomeBottomData(String json) {
        put("home_bottom_data", json);
    }

    public String getAgentToolsJson() {
        return str("agent_tools", "");
    }

    public void setAgentToolsJson(String json) {
        put("agent_tools", json);
    }

    public String getLljConfig() {
        return str("llj_fun_config", "");
    }

    public void setLljFunConfig(String json) {
        put("llj_fun_config", json);
    }

    public String getCaptureExampleConfig(Context context) {
        sp(context);
        return str("capture_example_config", "");
    }

    public void setCaptureExampleConfig(String json) {
        put("capture_example_config", json);
    }

    public String getCustomCameraConfig() {
        return str("custom_camera_config", "");
    }

    public void setCustomCameraConfig(String json) {
        put("custom_camera_config", json);
    }

    public String getGuideDialogConfig() {
        return str("guide_tip_config", "");
    }

    public void setGuideTipConfig(String json) {
        put("guide_tip_config", json);
    }

    public long getGuideDialogShownTime() {
        return lng("guide_dialog_shown_time", 0L);
    }

    public void setGuideDialogShownTime(long time) {
        put("guide_dialog_shown_time", time);
    }

    /**
     * False until setShowHomeGuide(true) is called. NewUserGuide.show stores false before showing
     * its dialog, unless the activity is finishing or destroyed.
     */
    public boolean isNewUserGuideEnabled() {
        return bool("show_home_guide", false);
    }

    public void setShowHomeGuide(boolean show) {
        put("show_home_guide", show);
    }

    public void setHistoryDayCheckEnabled(boolean enabled) {
        put("history_day_check", enabled);
    }

    public boolean isMemoryEnabled() {
        return bool("memory_enabled", false);
    }

    public void setMemoryEnabled(boolean enabled) {
        put("memory_enabled", enabled);
    }

    public void setNativeEnabled(boolean enabled) {
        put("native_enabled", enabled);
    }

    public boolean isCloudSaveEnabled() {
        return bool("cloud_save", false);
    }

    public void setCloudSaveEnabled(boolean enabled) {
        put("cloud_save", enabled);
    }

    public boolean isMessageStateOn() {
        return bool("message_state", false);
    }

    public void setMessageStateOn(boolean on) {
        put("message_state", on);
    }

    public long getNoticeCloseTime() {
        return lng("notice_close_time", 0L);
    }

    public void setNoticeCloseTime(long time) {
        put("notice_close_time", time);
    }

    public boolean isBadgeNumberEnabled() {
        return bool("badge_number", true);
    }

    public boolean isNewShareEnabled() {
        return bool("new_share", false);
    }

    public boolean isFeatureEnabled() {
        return bool("feature_enabled", false);
    }

    public boolean isSearchEnabled() {
        return bool("search_enabled", false);
    }

    /** The server switch for the agent's periodic-task query; nothing in the app turns it off, so it is on. */
    public boolean isQueryEnabled() {
        return bool("query_enabled", true);
    }

    public boolean isSpecialEnabled() {
        return bool("special_enabled", false);
    }

    public boolean isTaskCenterEnabled() {
        return bool("task_center", false);
    }

    public boolean isClawAgentGuideReported() {
        return bool("claw_agent_guide_reported", false);
    }

    public void setClawAgentGuideReported(boolean reported) {
        put("claw_agent_guide_reported", reported);
    }

    /**
     * Both pending flags start as true, so each dialog counts as pending until its setter stores
     * false.
     */
    public boolean isClawSelectDialogPending() {
        return bool("claw_select_dialog_pending", true);
    }

    public void setClawSelectDialogPending(boolean pending) {
        put("claw_select_dialog_pending", pending);
    }

    public boolean isExpiredDialogPending() {
        return bool("expired_dialog_pending", true);
    }

    public void setExpiredDialogPending(boolean pending) {
        put("expired_dialog_pending", pending);
    }

    /** Whether taking a photo still asks to confirm the use of face information. */
    public boolean isFaceInfoConfirmEnabled() {
        return bool("face_info_confirm", true);
    }

    public void setFaceInfoConfirmEnabled(boolean enabled) {
        put("face_info_confirm", enabled);
    }

    // ---- location ----

    public boolean isLocationEnabled() {
        return bool("location_enabled", false);
    }

    public void setLocationReady(boolean ready) {
        // Writes location_enabled, the key that isLocationEnabled reads.
        put("location_enabled", ready);
    }

    public void setLocationPending(boolean pending) {
        put("location_pending", pending);
    }

    public int getLocationDeniedCount() {
        // 0 until setLocationDeniedCount stores a count; nothing in this class increments it.
        return num("location_denied_count", 0);
    }

    public void setLocationDeniedCount(int count) {
        put("location_denied_count", count);
    }

    // ---- update dialog ----

    public String getDismissedUpdateId(Context context) {
        sp(context);
        return str("dismissed_update_id", "");
    }

    public void setDismissedUpdateId(Context context, String id) {
        sp(context);
        put("dismissed_update_id", id);
    }

    public int getDismissedUpdateTime(Context context) {
        sp(context);
        return num("dismissed_update_time", 0);
    }

    public void setDismissedUpdateTime(Context context, int minutes) {
        sp(context);
        // Stored as an int under dismissed_update_time; the getter returns 0 while nothing has
        // been stored.
        put("dismissed_update_time", minutes);
    }

    /** Swallows writes while no context is known (before the application has started). */
    private static final class NoPrefsEditor implements SharedPreferences.Editor {
        /**
         * Each put returns this, so chained calls such as those in saveSelection still work and
         * simply store nothing.
         */
        public SharedPreferences.Editor putString(String k, String v) { return this; }
        public SharedPreferences.Editor putStringSet(String k, java.util.Set<String> v) { return this; }
        public SharedPreferences.Editor putInt(String k, int v) { return this; }
        public SharedPreferences.Editor putLong(String k, long v) { return this; }
        public SharedPreferences.Editor putFloat(String k, float v) { return this; }
        public SharedPreferences.Editor putBoolean(String k, boolean v) { return this; }
        public SharedPreferences.Editor remove(String k) { return this; }
        public SharedPreferences.Editor clear() { return this; }
        /**
         * commit reports failure with false, and apply does nothing.
         */
        public boolean commit() { return false; }
        public void apply() { }
    }
}
