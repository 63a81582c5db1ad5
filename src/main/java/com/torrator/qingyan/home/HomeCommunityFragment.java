/*
 * Hosts a community web page in an embedded web view and bridges that page to native screens. The
 * page calls callNative with a function name and a parameter string, usually JSON. Each recognised
 * name becomes an activity launch, an EventBus ChatEvent, a log line or a flag change, and most of
 * that work is moved onto the main thread. Native-to-page calls go through evaluateJs. Visibility
 * is pushed to the page only after the page reports its bridge ready and the fragment is resumed.
 * Page loading waits three seconds after view creation or starts earlier on a change_tab event,
 * and webLoaded keeps it to one load.
 */
package com.torrator.qingyan.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.dialog.CustomAlertDialog;
import app.util.StringUtils;
import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.BottomSheetMenu;
import app.util3.HttpUtils;
import app.util3.MainThreadRunner;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.VibrateUtils;

import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.OriginWebViewActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.ToolsCenterActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.setting.CWebviewNightModeActivity;

import androidx.activity.result.ActivityResultLauncher;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.AfterPermissionGranted;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Acts as click listener for the home entry buttons and as the EasyPermissions callback target for
 * the microphone request.
 */
public class HomeCommunityFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = "HomeCommunityFragment ";
    private final static int RC_RECORD_VOICE = 1002;
    /**
     * Starts at STATE_IDLE (0); nothing in this class assigns it afterwards.
     */
    public int state = STATE_IDLE;
    private final static int STATE_IDLE = 0;
    /**
     * Kept so onRequestPermissionsResult can dismiss the explanation dialog once the system
     * answers; null when no dialog is showing.
     */
    public PermissionsDescriptionDialogFragment permissionDialog;
    public AMWebview webView;

    public View rootView;

    public Context context;

    /**
     * Used to start the tools centre on a goto_tools_center event; nothing in this class assigns
     * it, so it must be set before that event arrives.
     */
    public ActivityResultLauncher activityLauncher;

    public boolean pageVisible = true;

    /**
     * Main-looper handler that holds the delayed page load, so a change_tab event can cancel it
     * with removeCallbacks.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public Runnable loadWebRunnable;

    /**
     * Guard that limits loadWebPage to one successful load per fragment instance, whichever
     * trigger fires first.
     */
    public boolean webLoaded = false;

    public final String setTokenFunction;

    /**
     * The page bridge starts not ready, so notifyVisible stays silent until the page announces
     * itself.
     */
    public HomeCommunityFragment() {
        // Required public no-arg constructor
        setTokenFunction = "setToken";
        jsBridgeReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires the web view and bridge at once, but defers loading the URL by
     * 3000 ms.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_home_community, container, false);
        webView = rootView.findViewById(R.id.wv_main_amwebview_cm);
        webView.setFragmenManager(getParentFragmentManager());
        webView.setWebTypeName("homecommunity");
        // Runs before any URL is loaded so the JavaScript interface is already registered when the
        // page starts executing.
        setupWebView();
        loadWebRunnable = () -> loadWebPageDelayed();
        // If a change_tab event arrives within these 3000 ms, onMoonEvent loads the page itself
        // and removes this runnable.
        mainHandler.postDelayed(loadWebRunnable, 3000);
        return rootView;
    }

    /**
     * Recreate callback for the web view: re-registers the JavaScript interface and listeners and
     * resets jsBridgeReady, but loads no URL itself.
     */
    private void reloadWebView() {
        setupWebView();
    }

    private void loadWebPageDelayed() {
        loadWebPage();
    }

    /**
     * Loads only while an activity is attached and not finishing. When it declines, webLoaded
     * stays false, so a later call can still load.
     */
    public final void loadWebPage() {
        if (getActivity() != null && !getActivity().isFinishing() && !webLoaded) {
            String url = WebUrls.glmsUrl();
            webView.loadUrl(url);
            // The recreate listener is attached only after the first successful load.
            webView.setOnWebViewReCreateListener(this::reloadWebView);
            // Set last, so the delayed runnable and change_tab both become no-ops after one load.
            webLoaded = true;
        }
    }

    /**
     * True only after the page sends jsBridgeReady; reset by setupWebView, by a reload and by
     * onDestroy.
     */
    public boolean jsBridgeReady;

    /**
     * Posts the same goto_chat_pager event as the entry buttons in onClick, with argument "3";
     * subscribers decide what it opens.
     */
    public final void gotoChatPager() {
        EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(3)));
    }

    /**
     * Entry point the page calls through the registered JavaScript interface. The WebView runs
     * such calls on a background thread, not the UI thread, which is why most branches post to the
     * main thread before launching screens. Dispatch is by exact function name; unmatched names
     * are only logged and counted.
     */
    @JavascriptInterface
    public void callNative(final String function, final String params) {
        Logger.info(TAG, "jsBridgeParma... " + function + "..." + params);
        // The analytics event is sent for every call, before the name or params are validated.
        Analytics.getInstance().sendEvent("pf", "jsb", function, "homepage");
        Logger.debug(TAG + "jsCallNative: " + function);
        if (!TextUtils.isEmpty(params)) {
            Logger.debug(TAG + "jsCallNative param: " + params);
        }
        if (TextUtils.isEmpty(function)) {
            return;
        }
        // params is forwarded unparsed as the ChatEvent payload of home_page_collect_tab_entry.
        if (TextUtils.equals(function, "home_collection_card_action")) {
            if (TextUtils.isEmpty(params)) {
                Logger.error(TAG + " failed to handle home_collection_card_action, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                sendCollectTabEvent(params);
            });
        } else if (TextUtils.equals(function, "homepage_text_to_text")) {
            if (TextUtils.isEmpty(params)) {
                Logger.error(TAG + " failed to handle homepage_text_to_text, because params is empty.");
                return;
            }
            Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
            intent.putExtra("bot_key", "homepage_to_text_to_text_bot");
            intent.putExtra("bot_data", params);
            getActivity().startActivity(intent);
        } else if (TextUtils.equals(function, "homepage_to_detail_bot")) {
            if (TextUtils.isEmpty(params)) {
                Logger.error(TAG + " failed to handle homepage_to_detail_bot, because params is empty.");
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                sendDetailBotEvent(params);
            });
        } else if (TextUtils.equals(function, "chatglm_log")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        String level = jsonObject.optString("level");
                        String tag = jsonObject.optString("tag");
                        String msg = jsonObject.optString("msg");
                        Logger.log(level, tag, msg);
                    } catch (Exception e) {
                        Logger.exception(TAG, "failed to print chatglm_log.", e);
                    }
                }
            });
        } else if (TextUtils.equals(function, "web_base_open_with_browser")) {
            // h5打开外部浏览器
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(params);
                        // optString yields "" when jump_url is absent. Bad JSON, or an intent no
                        // installed app can handle, throws inside this try and is only logged.
                        String url = jsonObject.optString("jump_url");
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        // Implicit VIEW intent, so the system picks the app that opens the URL.
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to outer browser.");
                    }
                }
            });
        } else
        if (function.equals("prompt_text")) {
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject jsonParam = new JSONObject(params);
                    String text = jsonParam.getString("text");
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> startPromptChat(text));
                } catch (JSONException e) {

                }
            }
        } else if (function.equals("prompt_edit")) {
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject jsonParam = new JSONObject(params);
                    String text = jsonParam.getString("text");
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }
                    // Opens the chat pager with the edit bot key after a 300 ms delay, with spaces
                    // in the text encoded by StringUtils.encodeSpaces.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String encodedText = StringUtils.encodeSpaces(text);
                            final Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                            intent.putExtra("bot_key", "edit_community_prompt");
                            intent.putExtra("bot_data", encodedText);
                            getActivity().startActivity(intent);
                        }
                    }, 300);
                } catch (JSONException e) {

                }
            }
        } else if (function.equals("img_conversation")) {
            // Two paths. A non-empty share_convo_id forwards the whole params string with the
            // preset key. Otherwise real_prompt is used, falling back to text, and is encoded and
            // sent with the edit key. Example: {"real_prompt":"","text":"a cat"} sends "a cat"
            // encoded; {"share_convo_id":"x"} sends params as is.
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject jsonParam = new JSONObject(params);
                    boolean hasShareId = jsonParam.has("share_convo_id");
                    String shareId = "";
                    if (hasShareId)
                        shareId = jsonParam.getString("share_convo_id");
                    if (TextUtils.isEmpty(shareId)) {
                        String realText = jsonParam.optString("real_prompt");
                        if (TextUtils.isEmpty(realText)) {
                            realText = jsonParam.optString("text");
                        }
                        if (TextUtils.isEmpty(realText)) {
                            return;
                        }
                        String encodedText = StringUtils.encodeSpaces(realText);
                        final Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                        intent.putExtra("bot_key", "edit_community_prompt");
                        intent.putExtra("bot_data", encodedText);
                        getActivity().startActivity(intent);
                    } else {
                        final Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                        intent.putExtra("bot_key", "preset_community_prompt");
                        intent.putExtra("bot_data", params);
                        getActivity().startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (function.equals("aiu_conversation")) {
            if (!TextUtils.isEmpty(params)) {
                try {
                    // The JSON is parsed only to reject malformed input; startAiuChat receives the
                    // original string.
                    JSONObject jsonParam = new JSONObject(params);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> startAiuChat(params));
                } catch (JSONException e) {

                }
            }
        } else if (function.equals("news_conversation")) {
            if (!TextUtils.isEmpty(params)) {
                try {
                    // As with aiu_conversation, parsing only validates; startNewsChat gets the raw
                    // params.
                    JSONObject jsonParam = new JSONObject(params);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> startNewsChat(params));
                } catch (JSONException e) {

                }
            }
            // 跳转AI报
        } else if (function.equals("openNewsPagerDetail")) {
            // Both abstract and article are required, because getString throws otherwise. The list
            // handed to the detail screen is ordered abstract first, then article.
            try {
                JSONObject jsonParam = new JSONObject(params);
                ArrayList<String> urls = new ArrayList<>();
                String abs = jsonParam.getString("abstract");
                urls.add(abs);
                String article = jsonParam.getString("article");
                urls.add(article);
                getActivity().runOnUiThread(() -> openNewsDetail(urls));
            } catch (JSONException e) {
                Logger.exception(TAG, "failed to open news detail.", e);
            }
        } else if (function.equals("user_not_login")) {
            // Only when the network is up is the logged-in flag cleared and the login screen
            // opened; offline, only a toast appears and the flag is left unchanged.
            if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                AppConfig.getInstance().setLoggedIn(false);
                LoginActivity.gotoLoginActivity(getActivity());
            } else {
                ToastUtils.show(AppContext.getInstance().getContext(), "网络异常，请检查网络");
            }
        } else if (function.equals("open_new_web")) {
            // url is required and a missing one ends in the silently caught JSONException.
            // backColor defaults to "", canback to false and isHideBack to false.
            try {
                JSONObject jsonParam = new JSONObject(params);
                String url = jsonParam.getString("url");
                String backColor = "";
                if (jsonParam.has("backColor")) {
                    backColor = jsonParam.getString("backColor");
                }
                boolean canBack = false;
                if (jsonParam.has("canback")) {
                    canBack = jsonParam.getBoolean("canback");
                }
                boolean hideBack = false;
                if (jsonParam.has("isHideBack")) {
                    hideBack = jsonParam.getBoolean("isHideBack");
                }
                // Final copies are needed because the lambda below can capture only effectively
                // final locals, and the originals are reassigned.
                final String backColorF = backColor;
                final boolean canBackF = canBack;
                final boolean hideBackF = hideBack;
                getActivity().runOnUiThread(() -> openPage(url, backColorF, canBackF, hideBackF));
            } catch (JSONException e) {

            }
        } else if (function.equals("openWebviewWithTitle")) {
            // Defaults when keys are absent: title null, canback false, link_type "", night_mode
            // false, req_noti_auth false, forceDarkAllowed true. A missing url aborts through the
            // swallowed JSONException.
            try {
                JSONObject jsonParam = new JSONObject(params);
                String url = jsonParam.getString("url");
                String title = null;
                if(jsonParam.has("title")){
                    title = jsonParam.getString("title");
                }
                boolean canBack = false;
                if (jsonParam.has("canback")) {
                    canBack = jsonParam.getBoolean("canback");
                }
                String linkType = jsonParam.optString("link_type", "");
                boolean nightMode = jsonParam.optBoolean("night_mode", false);
                boolean reqNotiAuth = jsonParam.optBoolean("req_noti_auth", false);
                boolean forceDarkAllowed = jsonParam.optBoolean("forceDarkAllowed", true);
                // The activity is read once and passed into the static openWebPage, which checks
                // it again when the posted lambda runs.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                final String titleF = title;
                final boolean canBackF = canBack;
                activity.runOnUiThread(() -> openWebPage(url, activity, nightMode, linkType, titleF, canBackF, reqNotiAuth, forceDarkAllowed));
            } catch (JSONException e) {

            }
        } else if (function.equals("homepage_to_bot_settings_center")) {
            new Handler(Looper.getMainLooper()).post(() -> {
                openToolsCenter();
            });
        } else if (function.equals("homepage_left_slide_show")) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_viewpager", ""));
        } else if (function.equals("web_base_vibrate")) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
        } else if (TextUtils.equals("jsBridgeReady", function)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jsBridgeReady = true;
                    notifyVisible();
                }
            });
        } else if (TextUtils.equals(function, "web_base_open_full_screen_web")) {
            // url must be non-empty. The other keys are optional: params "", forceDarkAllowed
            // true, keyboardChange "", hideLoading false, showDarkBg false (passed on as
            // showDarkWhite).
            try {
                JSONObject jsonObject = new JSONObject(params);
                String url = jsonObject.optString("url");
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG + " failed to open h5 page.");
                    return;
                }
                String queryParameters = jsonObject.optString("params");
                boolean forceDarkAllowed = jsonObject.optBoolean("forceDarkAllowed", true);
                String keyboardChange = jsonObject.optString("keyboardChange");
                boolean hideLoading = jsonObject.optBoolean("hideLoading", false);
                boolean showDarkWhite = jsonObject.optBoolean("showDarkBg", false);
                getActivity().runOnUiThread(() -> openFullScreenWeb(url, queryParameters, forceDarkAllowed, hideLoading, showDarkWhite, keyboardChange));
            } catch (JSONException e) {
                Logger.error(TAG + " failed to open h5 pag.");
            }
        }
    }

    /**
     * Drops empty URLs and taps that ActionThrottle reports as repeated before delegating to
     * openLandingPage.
     */
    private void openPage(String url, String backColor, boolean canBack, boolean hideBack) {
        if (StringUtils.isEmptyOrNull(url) || ActionThrottle.isRepeatedTap()) {
            return;
        }
        openLandingPage(url, backColor, canBack, hideBack);
    }

    /**
     * Static so it needs only the passed activity. The throttle check runs first, then the
     * activity is rechecked because it may have finished between posting and running. Night mode
     * wins over link type: nightMode false with linkType "external_link" picks
     * OriginWebViewActivity, and any other linkType picks CWebviewActivity.
     */
    public static void openWebPage(String url, Activity activity, boolean nightMode,
                                   String linkType, String title, boolean canBack, boolean reqNotiAuth, boolean forceDarkAllowed) {
        if (StringUtils.isEmptyOrNull(url) || ActionThrottle.isRepeatedTap()) {
            return;
        }
        // 防止获取RunOnUiThread回调时,宿主已经销毁了
        if (activity == null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Intent toWebIntent;
        if (nightMode) {
            toWebIntent = new Intent(activity, CWebviewNightModeActivity.class);
        } else {
            if (TextUtils.equals(linkType, "external_link")) {
                toWebIntent = new Intent(activity, OriginWebViewActivity.class);
            } else {
                toWebIntent = new Intent(activity, CWebviewActivity.class);
            }
        }
        toWebIntent.putExtra("url", url);
        toWebIntent.putExtra("title", title);
        // The extra is the inverse of canBack: canBack true puts isdelback false.
        toWebIntent.putExtra("isdelback", !canBack);
        // 请求权限
        toWebIntent.putExtra("req_noti_auth", reqNotiAuth);
        toWebIntent.putExtra("forceDarkAllowed", forceDarkAllowed);
        activity.startActivity(toWebIntent);
    }

    private void openToolsCenter() {
        Intent intent = new Intent(getActivity(), ToolsCenterActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * keyboardChange is added only when non-empty, so the receiver sees the extra absent rather
     * than empty.
     */
    private void openFullScreenWeb(String url, String queryParams, boolean forceDarkAllowed, boolean hideLoading, boolean showDarkWhite, String keyboardChange) {
        Intent intent = new Intent(getActivity(), FullScreenWebViewContainerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("params", queryParams);
        intent.putExtra("forceDarkAllowed", forceDarkAllowed);
        intent.putExtra("hideLoading", hideLoading);
        intent.putExtra("showDarkBg", showDarkWhite);
        if (!TextUtils.isEmpty(keyboardChange)) {
            intent.putExtra("keyboardChange", keyboardChange);
        }
        getActivity().startActivity(intent);
    }

    public static void sendCollectTabEvent(String prompt) {
        EventBus.getDefault().post(new ChatEvent("home_page_collect_tab_entry", prompt));
    }

    public static void sendDetailBotEvent(String prompt) {
        EventBus.getDefault().post(new ChatEvent("homepage_to_detail_bot", prompt));
    }

    /**
     * evaluateJs passes each script's return value here, where it is discarded.
     */
    public static void onJsResult(String result) {

    }

    /**
     * Encodes spaces with StringUtils.encodeSpaces, then opens the chat pager with the send bot
     * key.
     */
    private void startPromptChat(String text) {
        String encodedText = StringUtils.encodeSpaces(text);
        final Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "send_community_prompt");
        intent.putExtra("bot_data", encodedText);
        getActivity().startActivity(intent);
    }

    /**
     * Forwards the page's original JSON string unchanged as bot_data.
     */
    private void startAiuChat(String text) {
        final Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "aiu_community_prompt");
        intent.putExtra("bot_data", text);
        getActivity().startActivity(intent);
    }

    private void startNewsChat(String text) {
        final Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "news_community_prompt");
        intent.putExtra("bot_data", text);
        getActivity().startActivity(intent);
    }

    /**
     * Starts through the fragment's own startActivity, unlike most handlers here, which use the
     * host activity.
     */
    private void openNewsDetail(ArrayList<String> urls) {
        Intent intent = new Intent(getActivity(), DataHelperDetailActivity.class);
        intent.putStringArrayListExtra("urls", urls);
        startActivity(intent);
    }

    /**
     * Registers this fragment as the page-side bridge object, which makes callNative callable from
     * JavaScript. It also resets jsBridgeReady, because a fresh or recreated page must announce
     * readiness again. The page-finished, error and success callbacks do nothing.
     */
    public final void setupWebView() {
        jsBridgeReady = false;
        webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
        webView.setOnWebviewListener(new AMWebview.OnWebviewListener() {
            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
        webView.setOnReloadListener(new AMWebview.OnReloadListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onReload() {
                // A reload wipes the page's script state, so visibility pushes wait for the page's
                // next jsBridgeReady call.
                jsBridgeReady = false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The four media buttons each post goto_chat_pager with a different index string (0, 1, 2,
        // 4) plus an analytics click; the history and back buttons post their own event titles.
        if (v.getId() == R.id.ll_history_open_cm) { // 打开全屏历史记录
            Analytics.getInstance().sendClick("cebianlan", "en_sdbar");
            EventBus.getDefault().post(new ChatEvent("open_history_page"));
        } else if (v.getId() == R.id.ll_backchat_btn) { // 跳转chatpager界面
            EventBus.getDefault().post(new ChatEvent("back_to_chat_pager"));
            Analytics.getInstance().sendClick("home", "backto_chat");
        } else if (v.getId() == R.id.iv_voice) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(1)));
            Analytics.getInstance().sendClick("home", "voice");
        } else if (v.getId() == R.id.iv_text) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(0)));
            Analytics.getInstance().sendClick("home", "text");
        } else if (v.getId() == R.id.iv_select_photo) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(2)));
            Analytics.getInstance().sendClick("home", "photo");
        } else if (v.getId() == R.id.iv_voice_call) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(4)));
            Analytics.getInstance().sendClick("home", "voice_call_click");
        }
    }

    @AfterPermissionGranted(RC_RECORD_VOICE)
    public void initVoiceRecord() {
        Analytics.getInstance().sendClick("home", "voice_btn");
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.show(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            gotoChatPager();
        } else {
            // The explanation dialog appears only when no permission in perms has been denied
            // before; after a denial only the request's own rationale is used.
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(this, "麦克风权限使用说明", "请授权麦克风权限，以便使用语音功能", "tag_audio_permission_info");
            }
            PermissionRequest request = new PermissionRequest.Builder(this, RC_RECORD_VOICE, perms)
                    .setRationale("请授权麦克风权限，以便使用语音功能")
                    .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build();
            EasyPermissions.requestPermissions(request);
            Analytics.getInstance().sendPageView("yuyin", "voice_guide");
        }
    }

    /**
     * Receives events on the main thread, and only while resumed, because registration happens in
     * onResume and ends in onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent event) {
        String eventType = event.getTitle();
        if (TextUtils.isEmpty(eventType)) {
            return;
        }
        if (eventType.equals("goto_tools_center")) {
            final Intent intent = new Intent(getActivity(), ToolsCenterActivity.class);
            activityLauncher.launch(intent);
        } else if (eventType.equals("change_tab")) {
            if (!webLoaded) {
                // Loads at once instead of waiting for the 3000 ms timer. The pending runnable is
                // removed even if loadWebPage declined to load.
                loadWebPage();
                if (loadWebRunnable != null) {
                    mainHandler.removeCallbacks(loadWebRunnable);
                }
            }
        }
    }

    /**
     * Empty because the annotated initVoiceRecord is what EasyPermissions re-runs on success.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * Acts only for the microphone request code, and only when the denial is permanent; the
     * positive button opens a BottomSheetMenu and the negative one has no action.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == RC_RECORD_VOICE) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new CustomAlertDialog(getActivity()).build().reset().setTitle("麦克风权限未开启").setMessage("请授权麦克风权限，以便使用语音功能").setNegativeButton("取消",
                        R.color.phone_code_resend, null).setPositiveButton("去打开",
                        R.color.phone_code_resend, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new BottomSheetMenu(getActivity()).open();
                            }
                        }).show();
            }
        }
    }

    /**
     * Dismisses the explanation dialog first, then forwards the result. Without the forwarding,
     * neither the callbacks nor the annotated method would run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dismissPermissionDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Unregistering here keeps EventBus registration paired with onResume, since EventBus rejects
     * registering a subscriber twice. The hidden state is sent even if the bridge is not ready,
     * unlike notifyVisible.
     */
    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
        evaluateJsAsync("visibilityState", "hidden");
        Logger.info(TAG, "onPause: ");
    }

    /**
     * Registers for events, pushes the visible state if the bridge is ready, and reloads the page
     * if its last load failed.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        notifyVisible();
        if (webView.loadFailed) {// 重新刷新页面
            webView.getWebView().reload();
        }
        Logger.info(TAG, "onResume: ");
    }

    /**
     * Wraps evaluateJs in a MainThreadRunner and triggers it through runOnMainThread, because
     * WebView script calls must run on the UI thread.
     */
    public void evaluateJsAsync(String function, String params) {
        MainThreadRunner mainThreadRunner = new MainThreadRunner(() -> evaluateJsOnUi(function, params));
        mainThreadRunner.runOnMainThread();
    }

    private void evaluateJsOnUi(String function, String params) {
        evaluateJs(function, params);
    }

    /**
     * Needs both the page's readiness and a resumed fragment. Early calls from onResume are
     * no-ops, and a readiness message that arrives while paused is covered by the next onResume.
     */
    public final void notifyVisible() {
        if (!jsBridgeReady) {
            return;
        }
        if (!isResumed()) {
            return;
        }
        evaluateJsAsync("visibilityState", "visible");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        jsBridgeReady = false;
        // The null check covers a fragment destroyed before onCreateView assigned the web view.
        if (webView != null) {
            webView.destroyWebView();
        }
    }

    /**
     * Clears the reference after dismissing, so repeated calls do nothing.
     */
    public final void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Sends the analytics event before any null checks, then runs a javascript: URL that passes
     * the name and the encoded parameter as two single-quoted strings to the page-side calljs
     * function.
     */
    public final void evaluateJs(String jsName, String parma) {
        if (TextUtils.isEmpty(jsName)) {
            return;
        }
        Analytics.getInstance().sendEvent("pf", "jsb", jsName, "");
        try {
            // URL-encoding keeps quotes and spaces from breaking the quoted literal, and '+' is
            // rewritten so spaces arrive as %20. Example: "a b'c" becomes "a%20b%27c". A null
            // parma makes encode throw; that is logged and the literal text null is sent.
            parma = URLEncoder.encode(parma, "UTF-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.error(TAG + " failed to evaluateJavascript, because occur e:" + e);
        }
        String jsParam = "javascript:ChatglmOpenNativeBridge.calljs('" + jsName + "', '" + parma + "')";
        Logger.debug(TAG + jsName + "callJs: " + jsParam);
        if (webView == null) {
            Logger.error(TAG + " failed to evaluateJavascript, because occur e: webview is null");
            return;
        }
        WebView webViewAMW = webView.getWebView();
        if (webViewAMW == null) {
            return;
        }
        // The script's return value goes to onJsResult.
        webViewAMW.evaluateJavascript(jsParam, s -> onJsResult(s));
    }

    /**
     * When AppConfig.inviteCode is non-empty it is appended as a code query parameter; with
     * inviteCode AB, a url ending in ?a=1 becomes ?a=1&code=AB.
     */
    public final void openLandingPage(String url, String backColor, boolean canback, boolean hideBack) {
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("code", AppConfig.inviteCode);
            url = builder.build().toString();
        }
        Intent intent = new Intent(getActivity(), LandingPageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("backColor", backColor);
        intent.putExtra("canBack", canback);
        intent.putExtra("hideBack", hideBack);
        getActivity().startActivity(intent);
    }
}
