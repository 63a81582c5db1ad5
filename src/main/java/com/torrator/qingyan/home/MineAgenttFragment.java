/*
 * Hosts a web page in an AMWebview and acts as a two-way bridge between that page and the native
 * app. The page calls callNative through a JavaScript interface, and the fragment dispatches on
 * the method name to start activities, post EventBus events, show dialogs or log. Native code
 * calls back into the page through callJs, which evaluates a calljs script with URL-encoded data
 * on the main thread. The jsBridgeReady flag is set when the page announces itself and cleared on
 * reload, recreation and destroy, and it gates the "visible" signal sent on resume. A voice-call
 * launcher is registered in onCreate; enterVoiceCall starts the call and handleVoiceCallResult
 * resets the call state and may show a feedback dialog.
 */
package com.torrator.qingyan.home;

import app.util3.VibrateUtils;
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
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.util3.ActionThrottle;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.BottomSheetMenu;
import app.util3.HttpUtils;
import app.util3.MainThreadRunner;
import app.util3.PermissionPageUtils;
import app.util3.ShortcutCompat;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WebUrls;

import app.dialog.CustomAlertDialog;

import app.util.StringUtils;

import app.logging.Logger;

import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.OriginWebViewActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.MainActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.QuadeRioCenterActivity;
import com.torrator.qingyan.homepager.ToolsCenterActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.setting.CWebviewNightModeActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * 我的智能体
 */
public class MineAgenttFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private static final String TAG = "MineAgenttFragment";

    public Context context;
    public View rootView;
    /**
     * Assigned in onCreateView; getWebView() returns the inner WebView that carries the bridge
     * object and evaluates scripts.
     */
    public AMWebview webView;
    public boolean pageVisible = true;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean webViewLoaded = false;
    /**
     * True only after the page sends "jsBridgeReady". initWebView, the reload listener and
     * onDestroy clear it, so "visible" is never sent to a page whose bridge is not yet set up.
     */
    public boolean jsBridgeReady = false;

    /**
     * Registered in onCreate and read by enterVoiceCall; results are routed to
     * handleVoiceCallResult.
     */
    public ActivityResultLauncher<Intent> voiceCallLauncher;
    /**
     * Read by enterVoiceCall, where null or empty becomes "". handleVoiceCallResult clears it
     * after every call result.
     */
    public String sceneId;
    /**
     * Recomputed from callType on each enterVoiceCall and reset to Audio when a call result
     * arrives.
     */
    public CallMode callMode = CallMode.Audio;
    /**
     * Explanation dialog shown before the first microphone request. dismissPermissionDialog
     * dismisses it and nulls it once the permission result comes back.
     */
    public PermissionsDescriptionDialogFragment permissionDialog;
    /**
     * "video" selects CallMode.Video in enterVoiceCall; any other value, null included, selects
     * Audio.
     */
    public String callType;
    public final String setTokenMethod = "setToken";

    /**
     * Exposes this fragment to page scripts under the name "ChatglmOpenJSBridge", which is how the
     * page reaches callNative. It also clears jsBridgeReady, because a freshly attached or
     * recreated WebView must announce readiness again. loadInitialUrl registers it as the recreate
     * listener, so a replacement WebView gets the interface too.
     */
    public final void initWebView() {
        jsBridgeReady = false;
        webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
        // A reload discards the page's bridge, so the flag is dropped until the reloaded page
        // sends "jsBridgeReady" again. The success and error callbacks take no action.
        webView.setOnReloadListener(new AMWebview.OnReloadListener() {
            @Override
            public void onReload() {
                jsBridgeReady = false;
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Plain factory; the fragment takes no arguments bundle.
     */
    public static MineAgenttFragment newInstance() {
        return new MineAgenttFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult must be called before the fragment reaches STARTED, otherwise
        // it throws IllegalStateException, so the launcher is created here rather than when a call
        // starts.
        registerVoiceLauncher();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout supplies the AMWebview, which is given the parent fragment manager.
        rootView = inflater.inflate(R.layout.fragment_home_community, container, false);
        webView = rootView.findViewById(R.id.wv_main_amwebview_cm);
        webView.setFragmenManager(this.getParentFragmentManager());
        // The interface is attached before the URL loads because objects added with
        // addJavascriptInterface only appear in pages loaded afterwards.
        initWebView();
        loadInitialUrl();
        return rootView;
    }

    /**
     * Does nothing if the host activity is missing or finishing; in that case the recreate
     * listener is not registered either.
     */
    public final void loadInitialUrl() {
        if (getActivity() == null || getActivity().isFinishing())
            return;
        String url = WebUrls.myAgentsUrl();
        webView.loadUrl(url);
        // Whenever AMWebview replaces its inner WebView, initWebView re-adds the bridge object to
        // the new instance and resets jsBridgeReady.
        webView.setOnWebViewReCreateListener(this::initWebView);
    }

    @Override
    public void onDestroy() {
        // The flag is cleared so any later visibility call is dropped. The null check covers a
        // fragment whose view was never created.
        super.onDestroy();
        jsBridgeReady = false;
        if (webView != null)
            this.webView.destroyWebView();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent event) {
        String msgType = event.getTitle();
        if (TextUtils.isEmpty(msgType)) return;
        if (msgType.equals("goto_agent_center")) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("index", 0);
                callJs("change_agent_tab", obj.toString());
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register call in onResume. EventBus throws if the same
        // subscriber is registered twice, so the two calls must stay balanced. "hidden" is sent
        // without checking jsBridgeReady, unlike "visible".
        EventBus.getDefault().unregister(this);
        super.onPause();
        callJs("visibilityState", "hidden");
        Logger.debug(TAG, "onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume and is balanced by the unregister call in onPause.
        EventBus.getDefault().register(this);
        refreshVisibilityState();
        // If AMWebview recorded a failed load, the page is reloaded each time the fragment comes
        // back to the foreground.
        if (webView.loadFailed) {
            webView.getWebView().reload();
        }


        Logger.debug(TAG, "onResume: ");
    }


    /**
     * Sends "visible" only when the page is ready and the fragment is resumed. It is called from
     * onResume and from the jsBridgeReady branch, so whichever of the two events happens second
     * triggers the call. For example, a page that becomes ready while the fragment is paused gets
     * "visible" on the next onResume.
     */
    public void refreshVisibilityState() {
        if (!jsBridgeReady)
            return;
        if (!isResumed())
            return;
        MineAgenttFragment.this.callJs("visibilityState", "visible");
    }

    /**
     * Runs on the main thread via callJs and simply forwards to callJsInWebView.
     */
    private void callJsAsync(String method, String jsonData) {
        callJsInWebView(method, jsonData);
    }

    public void callJs(String method, String jsonData) {
        // WebView methods must be called on the UI thread, so the script is run through
        // MainThreadRunner. This lets the bridge thread and dialog listeners call callJs directly.
        new MainThreadRunner(() -> callJsAsync(method, jsonData)).runOnMainThread();
    }

    /**
     * Builds and evaluates the script javascript:ChatglmOpenNativeBridge.calljs('method', 'data').
     * The data is URL-encoded, which also removes quotes that would otherwise end the
     * single-quoted literal. For example, {"index":0} becomes %7B%22index%22%3A0%7D, and "hidden"
     * is passed through unchanged.
     */
    public final void callJsInWebView(String method, String jsonData) {
        if (TextUtils.isEmpty(method)) return;
        // For analytics, only visibilityState events carry their payload as the value; every other
        // method reports an empty string.
        Analytics.getInstance().sendEvent("pf", "jsb", method, TextUtils.equals(method, "visibilityState") ? jsonData : "");
        try {
            jsonData = URLEncoder.encode(jsonData, "UTF-8");
            // URLEncoder turns spaces into "+", so they are rewritten as %20; for example, "a b"
            // becomes "a+b" and then "a%20b". If encoding throws, the data is used unencoded.
            jsonData = jsonData.replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.error(TAG + " failed to evaluateJavascript, because occur e:" + e);
        }

        String jsBridgeParma = "javascript:ChatglmOpenNativeBridge" + ".calljs('" + method + "', '" + jsonData + "')";
        Logger.info(TAG + method + "callJs: " + jsBridgeParma);
        if (webView == null) {
            Logger.error(TAG + " failed to evaluateJavascript, because occur e: webview is null");
            return;
        }
        WebView view = webView.getWebView();
        if (view == null) return;
        // The script's return value goes to onJsResult, which takes no action on it.
        view.evaluateJavascript(jsBridgeParma, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                onJsResult(value);
            }
        });
    }

    public static void onJsResult(String value) {

    }


    /**
     * 可以和js交互的对象
     */
    @JavascriptInterface
    public void callNative(final String method, final String params) {
        // method 指的方法名 params=传过来的值

        Logger.debug(TAG, "jsBridgeParma... " + method + "..." + params);

        // Every bridge call is counted in analytics with the label "homeBot", even before the
        // method is checked. Params is usually a JSON string, and each branch below parses only
        // the fields it needs. Calls with an empty method name return after logging.
        Analytics.getInstance().sendEvent("pf", "jsb", method, "homeBot");
        Logger.info(TAG + "jsCallNative: " + method);
        if (!TextUtils.isEmpty(params)) {
            Logger.info(TAG + "jsCallNative param: " + params);
        }
        if (TextUtils.isEmpty(method)) return;
        // The raw params string is forwarded unparsed as a "home_page_collect_tab_entry"
        // ChatEvent, posted from the main thread. Empty params are rejected.
        if (TextUtils.equals(method, "home_collection_card_action")) { // 监听收藏tab事件
            if (TextUtils.isEmpty(params)) {
                Logger.error(TAG + " failed to handle home_collection_card_action, because params is empty.");
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    postCollectTabEntry(params);
                }
            });
        } else if (TextUtils.equals(method, "web_base_open_with_browser")) { // 使用外部浏览器打开
            // Opens jump_url with ACTION_VIEW; a missing field gives "" through optString. Bad
            // JSON and a failure to start the activity are both caught and logged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(params);
                        String jumpUrl = obj.optString("jump_url");
                        if (getContext() == null) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(jumpUrl));
                        startActivity(intent);

                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to outer browser.");
                    }
                }
            });
        } else if (TextUtils.equals(method, "homepage_text_to_text")) {
            // The whole params string becomes bot_data for ChatPagerActivity under bot_key
            // "homepage_to_text_to_text_bot".
            if (TextUtils.isEmpty(params)) {
                Logger.error(TAG + " failed to handle homepage_text_to_text, because params is empty.");
                return;
            }
            Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
            intent.putExtra("bot_key", "homepage_to_text_to_text_bot");
            intent.putExtra("bot_data", params);
            getActivity().startActivity(intent);
        } else if (method.equals("prompt_text")) {
            // getString throws if "text" is missing, and that exception is swallowed, so nothing
            // opens. A non-empty text goes to sendCommunityPrompt on the main thread.
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject json = new JSONObject(params);
                    String prompt = json.getString("text");
                    if (!TextUtils.isEmpty(prompt)) {
                        mainHandler.post(() -> sendCommunityPrompt(prompt));
                    }
                } catch (JSONException e) {
                }
            }
        } else if (method.equals("prompt_edit")) {
            // Same parsing as prompt_text, but the chat screen opens after a 300 ms delay. Its
            // bot_key is "edit_community_prompt", and the text is passed after encodeSpaces.
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject json = new JSONObject(params);
                    String prompt = json.getString("text");
                    if (!TextUtils.isEmpty(prompt)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String encodeStr = StringUtils.encodeSpaces(prompt);
                                Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                                intent.putExtra("bot_key", "edit_community_prompt");
                                intent.putExtra("bot_data", encodeStr);
                                getActivity().startActivity(intent);
                            }
                        }, 300);
                    }
                } catch (JSONException e) {
                }
            }
        } else if (method.equals("img_conversation")) {
            // A non-empty share_convo_id forwards the whole params string with bot_key
            // "preset_community_prompt". Otherwise the prompt is real_prompt, falling back to
            // text; for example, {"real_prompt":"","text":"hi there"} opens an edit session with
            // "hi there". If both fields are absent, getString throws and the stack trace is
            // printed.
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject json = new JSONObject(params);
                    String share_convo_id;
                    if (json.has("share_convo_id")) {
                        share_convo_id = json.getString("share_convo_id");
                    } else {
                        share_convo_id = "";
                    }
                    if (!TextUtils.isEmpty(share_convo_id)) {
                        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                        intent.putExtra("bot_key", "preset_community_prompt");
                        intent.putExtra("bot_data", params);
                        getActivity().startActivity(intent);
                    } else {
                        String prompt = json.optString("real_prompt");
                        if (TextUtils.isEmpty(prompt)) {
                            prompt = json.getString("text");
                        }
                        if (!TextUtils.isEmpty(prompt)) {
                            String encodeStr = StringUtils.encodeSpaces(prompt);
                            Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                            intent.putExtra("bot_key", "edit_community_prompt");
                            intent.putExtra("bot_data", encodeStr);
                            getActivity().startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (method.equals("aiu_conversation")) {
            // The JSON is parsed only to check that it is valid; the original params string is
            // what sendAiuPrompt receives. Invalid JSON results in no action.
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject json = new JSONObject(params);
                    mainHandler.post(() -> sendAiuPrompt(params));
                } catch (JSONException e) {
                }
            }
        } else if (method.equals("news_conversation")) {
            // Same pattern as aiu_conversation, validating the JSON and then passing the raw
            // params to sendNewsPrompt.
            if (!TextUtils.isEmpty(params)) {
                try {
                    JSONObject json = new JSONObject(params);
                    mainHandler.post(() -> sendNewsPrompt(params));
                } catch (JSONException e) {
                }
            }
        } else if (method.equals("openNewsPagerDetail")) {
            // Both "abstract" and "article" are required, and they are stored in that order, so
            // the detail screen receives [abstract, article]. A parse failure is rethrown as a
            // RuntimeException on the bridge thread.
            try {
                JSONObject json = new JSONObject(params);
                final ArrayList<String> urls = new ArrayList<>();
                String abstractStr = json.getString("abstract");
                String articleStr = json.getString("article");
                urls.add(abstractStr);
                urls.add(articleStr);
                getActivity().runOnUiThread(() -> openNewsDetail(urls));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (method.equals("user_not_login")) {
            // With no network a toast is shown on the main thread; otherwise the login screen
            // opens.
            if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络");
            } else {
                LoginActivity.gotoLoginActivity(getActivity());
            }
        } else if (method.equals("open_new_web")) {
            // "url" is required. backColor defaults to "", and canback and isHideBack default to
            // false. The landing page opens on the UI thread through the repeat-tap guard.
            try {
                JSONObject json = new JSONObject(params);
                String url = json.getString("url");
                String backColor = json.has("backColor") ? json.getString("backColor") : "";
                boolean canback = false;
                boolean isHideBack = false;
                if (json.has("canback")) {
                    canback = json.getBoolean("canback");
                }
                if (json.has("isHideBack")) {
                    isHideBack = json.getBoolean("isHideBack");
                }

                // Copies into effectively final locals so the lambda can capture them.
                boolean finalCanback = canback;
                boolean finalIsHideBack = isHideBack;
                getActivity().runOnUiThread(() -> openLandingPageIfAllowed(url, backColor, finalCanback, finalIsHideBack));

            } catch (JSONException e) {
            }
        } else if (method.equals("openWebviewWithTitle")) {
            // "url" is required. title defaults to null, canback to false, link_type to "",
            // night_mode and req_noti_auth to false, and forceDarkAllowed to true. The activity is
            // captured and null-checked before being handed to the static openWebPage.
            try {
                JSONObject json = new JSONObject(params);
                String url = json.getString("url");
                String title = null;
                if (json.has("title")) {
                    title = json.getString("title");
                }
                boolean canback = false;
                if (json.has("canback")) {
                    canback = json.getBoolean("canback");
                }

                String linkType = json.optString("link_type", "");
                boolean nightMode = json.optBoolean("night_mode", false);

                boolean reqNotiAuth = json.optBoolean("req_noti_auth", false);
                boolean forceDarkAllowed = json.optBoolean("forceDarkAllowed", true);

                final Activity activity = getActivity();
                if (activity == null) return;
                String finalTitle = title;
                boolean finalCanback1 = canback;
                activity.runOnUiThread(() -> openWebPage(url, activity, nightMode, linkType, finalTitle, finalCanback1, reqNotiAuth, forceDarkAllowed));
            } catch (JSONException e) {
            }
        } else if (method.equals("homepage_to_bot_settings_center")) {
            // Params are ignored; the tools center opens on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> openToolsCenter());
        } else if (TextUtils.equals(method, "chatglm_log")) {
            // Relays a log line from the page into Logger with the page's level, tag and msg;
            // missing fields become "". Parse errors are logged as exceptions.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(params);
                        String level = json.optString("level");
                        String tag = json.optString("tag");
                        String msg = json.optString("msg");
                        Logger.log(level, tag, msg);
                    } catch (Exception e) {
                        Logger.exception(TAG, "failed to print chatglm_log.", e);
                    }
                }
            });
        } else if (method.equals("agent_to_bot_settings_center")) {
            // Marks the shared AppConfig flag before opening the center. openAgentCenter throws on
            // params that are not valid JSON.
            AppConfig.getInstance().agentStatusChanged = true;
            getActivity().runOnUiThread(() -> openAgentCenter(params));
        } else if (method.equals("web_base_open_full_screen_web")) {
            // Without a url, the call is logged and dropped. keyboardChange is passed on only when
            // non-empty, and hideLoading and showDarkBg default to false.
            try {
                JSONObject json = new JSONObject(params);
                String url = json.optString("url");
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG + " failed to open h5 page, create agent failed.");
                    return;
                }
                String keyboardChange = json.optString("keyboardChange");
                boolean hideLoading = json.optBoolean("hideLoading", false);
                boolean showDarkBg = json.optBoolean("showDarkBg", false);
                getActivity().runOnUiThread(() -> openFullScreenWeb(url, keyboardChange, hideLoading, showDarkBg));

            } catch (JSONException e) {
                Logger.error(TAG + " failed to open h5 page, create agent failed.");
            }
        } else if (method.equals("open_agent_share_panel")) {
            // agent_id and agent_status default to "". The share panel opens on the UI thread; if
            // showShareFragment returns null, no listener is attached. The outer catch only covers
            // the parsing done here, because exceptions in the posted runnable are thrown later,
            // outside this try block.
            try {
                JSONObject json = new JSONObject(params);
                String agentId = json.optString("agent_id", "");
                String agentStatus = json.optString("agent_status", "");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String from = "我的智能体";
                        AgentManagerDialogFragment agentManagerDialogFragment = AgentManagerDialogFragment.showShareFragment(
                                MineAgenttFragment.this,
                                agentId, agentStatus,
                                from);
                        if (agentManagerDialogFragment == null) return;
                        // Edit and delete send their result back to the page with callJs, using
                        // {"agent_id": id}. Delete goes through a confirmation dialog first.
                        agentManagerDialogFragment.setOnAgentManagerListener(new AgentManagerDialogFragment.ShareActionListener() {
                            @Override
                            public void onEditAgent(String agentId) {
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("agent_id", agentId);
                                    String data = params.toString();
                                    callJs("editAgent", data);
                                } catch (JSONException e) {
                                    Logger.error("MineAgenttFragment failed to edit agent, e:" +
                                            e.getMessage());
                                }
                                agentManagerDialogFragment.dismiss();
                            }

                            @Override
                            public void onDeleteAgent(String agentId, String agentName) {
                                agentManagerDialogFragment.dismiss();
                                // With an empty name, the message starts "删除后"; otherwise the name
                                // is wrapped in quotes, so agentName "A" gives
                                // "删除“A”后，历史记录将会被一起删除".
                                String title = "删除" + agentName + "后，历史记录将会被一起删除";
                                if (!TextUtils.isEmpty(agentName))
                                    title = "删除“" + agentName + "”后，历史记录将会被一起删除";
                                // The button listeners refer to this dialog, which is already
                                // assigned by the time any click can run them.
                                CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
                                dialog.setTitle(title)
                                        .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Analytics.getInstance().sendClick("glmsstore", "glms_delet_cancle");
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        })
                                        .setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The confirm click is recorded, the dialog is
                                                // dismissed, and then deleteAgent is sent so the
                                                // page performs the actual removal.
                                                Analytics.getInstance().sendClick("glmsstore", "glms_delet_done");
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                                JSONObject params = new JSONObject();
                                                try {
                                                    params.put("agent_id", agentId);
                                                    String data = params.toString();
                                                    callJs("deleteAgent",
                                                            data);
                                                } catch (JSONException e) {
                                                    Logger.error("MineAgenttFragment failed to delete agent, " +
                                                            "e:" + e.getMessage());
                                                }
                                            }
                                        })
                                        .show();
                            }

                            @Override
                            public void onImageToChat(String base64Str) {

                            }

                            @Override
                            public void onImageToMoments(String base64Str) {

                            }

                            @Override
                            public void onImageSaveToPhoto(String base64Str) {

                            }

                            @Override
                            public void onCreateShortcut(String descInfo, String url, String bitmapUrl) {
                                // The tip dialog is shown first, then the shortcut request is
                                // made. The dialog offers a route to the permission page for
                                // launchers that refuse the shortcut.
                                MineAgenttFragment.this.showShortcutTipDialog();
                                ShortcutCompat.addShortcut(getActivity(), descInfo, url, bitmapUrl);
                            }
                        });

                    }
                });
            } catch (Exception e) {
                Logger.error("MineAgenttFragment failed to open agent share panel, e:" +
                        e.getMessage());
            }
        } else if (TextUtils.equals(method, "agent_to_recommend_list")) {
            // Opens CWebviewActivity with the url and title, each "" if missing, using the root
            // view's context. Any failure is ignored.
            try {
                JSONObject json = new JSONObject(params);
                String url = json.optString("url");
                String title = json.optString("title");
                Intent intent = new Intent(rootView.getContext(), CWebviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                this.startActivity(intent);
            } catch (Exception e) {

            }
        } else if (method.equals("homepage_left_slide_show")) {
            // The left-slide gesture is turned into a "goto_chat_viewpager" ChatEvent. The
            // bot_left_slide_show branch below matches the name and does nothing.
            EventBus.getDefault().post(new ChatEvent("goto_chat_viewpager", ""));
        } else if (method.equals("bot_left_slide_show")) {
        } else if (method.equals("bot_right_slide_show")) {
            // The right-slide gesture is turned into a "goto_community" ChatEvent.
            EventBus.getDefault().post(new ChatEvent("goto_community", ""));
        } else if (method.equals("web_base_vibrate")) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
        } else if (TextUtils.equals("jsBridgeReady", method)) {
            // The flag is set on the UI thread, the same thread that reads it, and
            // refreshVisibilityState is called right away. If the fragment is resumed, "visible"
            // goes out immediately; otherwise onResume sends it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jsBridgeReady = true;
                    refreshVisibilityState();
                }
            });
        } else if (method.equals("homepage_to_detail_bot")) {
            // Adds from_source "glms_tab" to the params before using them. When
            // AgentTypeChecker.isInvalidAgentId returns true for assistant_id (a missing id is
            // checked as ""), a voice call starts instead of an agent screen.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(params);
                        obj.put("from_source", "glms_tab");
                        String assistant_id = obj.optString("assistant_id", "");
                        boolean invalidAgentId = AgentTypeChecker.isInvalidAgentId(assistant_id);
                        if (invalidAgentId) {
                            MineAgenttFragment.this.enterVoiceCall();
                            return;
                        }
                        AgentUtils.startAgentActivity(getActivity(), assistant_id, obj);
                    } catch (Exception e) {
                        Logger.exception(TAG, "failed to homepage_to_detail_bot, ", e);
                    }
                }
            });
        } else if (TextUtils.equals(method, "open_to_video_bot")) {
            // Opens an agent screen with a fixed id, passing the page's params unchanged; failures
            // are logged.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = new JSONObject(params);
                        AgentUtils.startAgentActivity(getActivity(), "668d03b2e99d661ed3c32516", obj);
                    } catch (Exception e) {
                        Logger.error("MineAgenttFragment failed to open to video bot.");
                    }
                }
            });
        } else if (method.equals("home_agent_status_change")) {
            // Only the shared AppConfig flag changes; nothing opens.
            AppConfig.getInstance().agentStatusChanged = true;
        }
    }

    /**
     * EasyPermissions calls this method again once request 1002 is granted, so the analytics click
     * and the network check run on that second call too. The explanation dialog is shown only if
     * no permission was denied before. The request and the "voice_guide" page view happen whenever
     * the permission is missing.
     */
    @AfterPermissionGranted(1002)
    public void initVoiceRecord() {
        String toolbox_voice = "home";
        Analytics.getInstance().sendClick(toolbox_voice, "voice_btn");
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            startVoiceRecording();
        } else {
            // Do not have permissions, request them now
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(this, "麦克风权限使用说明", "请授权麦克风权限，以便使用语音功能", "tag_audio_permission_info");
            }
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, 1002, perms).
                            setRationale("请授权麦克风权限，以便使用语音功能").setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
            Analytics.getInstance().sendPageView("yuyin", "voice_guide");
        }
    }

    public final void startVoiceRecording() {
        // Recording is not started here; a "goto_chat_pager" ChatEvent with data "3" is posted for
        // a subscriber to act on.
        EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(3)));
    }

    /**
     * Cancel just closes the dialog. The positive button opens the permission settings page
     * through PermissionPageUtils and then closes it.
     */
    public final void showShortcutTipDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("已尝试添加到桌面")
                .setMessage("若添加失败，请开通添加桌面快捷方式权限后重试")
                .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("去开通", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionPageUtils.openPermissionPage(MineAgenttFragment.this.getActivity());
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, @androidx.annotation.NonNull List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, @androidx.annotation.NonNull List<String> perms) {
        // Only request 1002 is handled, and only when the permission is permanently denied. In
        // that case a dialog offers to open BottomSheetMenu. The cancel button has no listener.
        if (requestCode == 1002) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                CustomAlertDialog dialog = new CustomAlertDialog(getActivity()).build();
                dialog.reset().setTitle("麦克风权限未开启").setMessage("请授权麦克风权限，以便使用语音功能").setNegativeButton("取消", R.color.phone_code_resend, null).setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BottomSheetMenu bottomSheetMenu = new BottomSheetMenu(getActivity());
                        bottomSheetMenu.open();
                    }
                }).show();

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
        // The explanation dialog is closed before the result is forwarded, so it does not stay
        // over the system outcome. EasyPermissions then dispatches to onPermissionsGranted,
        // onPermissionsDenied and the annotated method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dismissPermissionDialog();
        EasyPermissions
                .onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public final void enterVoiceCall() {
        // For example, callType "video" gives CallMode.Video, and its enum name "Video" is what
        // startCallActivity receives.
        callMode = TextUtils.equals(callType, "video") ? CallMode.Video : CallMode.Audio;
        try {
            // A null launcher means onCreate has not registered it, so the call is logged and
            // skipped. Any exception from starting the call is logged, not thrown.
            if (voiceCallLauncher == null) {
                Logger.warn(TAG, "failed to enterVoiceCall4o, e:" + "mVoiceCallActivityResultLauncher is null.");
                return;
            }
            String sceneId = "";
            if (!TextUtils.isEmpty(this.sceneId)) {
                sceneId = this.sceneId;
            }
            Logger.info("-----> enterVoiceCall4o launch mSceneId = " + sceneId);
            MainActivity.startCallActivity(this.getActivity(), callMode.name(), sceneId, false, this.voiceCallLauncher);
        } catch (Exception e) {
            Logger.exception(TAG, "failed to enterVoiceCall4o, e:", e);
        }
    }

    public final void registerVoiceLauncher() {
        // Each call's result is routed to handleVoiceCallResult.
        voiceCallLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleVoiceCallResult);
    }

    /**
     * Safe to call repeatedly, because the reference is nulled after the first dismiss.
     */
    public final void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Starts ToolsCenterActivity from the host activity.
     */
    private void openToolsCenter() {
        Intent intent = new Intent(getActivity(), ToolsCenterActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * A JSON parse failure is rethrown unchecked. A missing url is passed as "", together with the
     * fixed intelligent_agent_type extra.
     */
    private void openAgentCenter(String params) {
        JSONObject json;
        try {
            json = new JSONObject(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        String url = json.optString("url");
        Intent intent = new Intent(getActivity(), QuadeRioCenterActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("intelligent_agent_type", "intelligent_agent_search_type");
        getActivity().startActivity(intent);
    }

    /**
     * The keyboardChange extra is omitted when empty, so the receiving activity sees it as absent
     * rather than "".
     */
    private void openFullScreenWeb(String url, String keyboardChange, boolean hideLoading, boolean showDarkBg) {
        Intent intent = new Intent(getActivity(), FullScreenWebViewContainerActivity.class);
        intent.putExtra("url", url);
        if (!TextUtils.isEmpty(keyboardChange))
            intent.putExtra("keyboardChange", keyboardChange);
        intent.putExtra("hideLoading", hideLoading);
        intent.putExtra("showDarkBg", showDarkBg);
        getActivity().startActivity(intent);
    }

    /**
     * Static, so it needs no fragment state; the params string is posted untouched.
     */
    public static void postCollectTabEntry(String params) {
        EventBus.getDefault().post(new ChatEvent("home_page_collect_tab_entry", params));
    }

    private void sendCommunityPrompt(String prompt) {
        // Spaces are transformed by StringUtils.encodeSpaces before the prompt is handed to
        // ChatPagerActivity under bot_key "send_community_prompt".
        String encodeStr = StringUtils.encodeSpaces(prompt);
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "send_community_prompt");
        intent.putExtra("bot_data", encodeStr);
        getActivity().startActivity(intent);
    }

    /**
     * The raw JSON params string is passed as bot_data under bot_key "aiu_community_prompt".
     */
    private void sendAiuPrompt(String prompt) {
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "aiu_community_prompt");
        intent.putExtra("bot_data", prompt);
        getActivity().startActivity(intent);
    }

    /**
     * The raw JSON params string is passed as bot_data under bot_key "news_community_prompt".
     */
    private void sendNewsPrompt(String prompt) {
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "news_community_prompt");
        intent.putExtra("bot_data", prompt);
        getActivity().startActivity(intent);
    }

    /**
     * The receiving screen gets the list as "urls", in the order [abstract, article].
     */
    private void openNewsDetail(ArrayList<String> params) {
        Intent intent = new Intent(getActivity(), DataHelperDetailActivity.class);
        intent.putStringArrayListExtra("urls", params);
        startActivity(intent);
    }

    /**
     * An empty url or a tap that ActionThrottle treats as repeated is dropped before anything
     * opens.
     */
    private void openLandingPageIfAllowed(String url, String backColor, boolean canback, boolean isHideBack) {
        if (StringUtils.isEmptyOrNull(url)) return;
        if (ActionThrottle.isRepeatedTap()) return;
        openLandingPage(url, backColor, canback, isHideBack);
    }

    public final void openLandingPage(String url, String backColor, boolean canback, boolean isHideBack) {
        // When an invite code is set, it is appended as a "code" query parameter, so a URL ending
        // in ?a=1 gains &code= plus the code. An empty code leaves the URL as it is.
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter("code", AppConfig.inviteCode);
            url = builder.build().toString();
        }
        Intent intentOpenWeb = new Intent(getActivity(), LandingPageActivity.class);
        intentOpenWeb.putExtra("url", url);
        intentOpenWeb.putExtra("backColor", backColor);
        intentOpenWeb.putExtra("canBack", canback);
        intentOpenWeb.putExtra("hideBack", isHideBack);
        getActivity().startActivity(intentOpenWeb);
    }

    /**
     * Static guard sequence: empty url, repeated tap, null activity, finishing activity, destroyed
     * activity. Night mode outranks link_type, so night_mode true with "external_link" still opens
     * CWebviewNightModeActivity. isdelback is the inverse of the back-icon flag, so canback true
     * sends isdelback false.
     */
    public static void openWebPage(String url, Activity activity, boolean nightMode, String linkType, String title, boolean backIconVisibility, boolean req_noti_auth, boolean forceDarkAllowed) {
        if (StringUtils.isEmptyOrNull(url)) return;
        if (ActionThrottle.isRepeatedTap()) return;
        if (activity == null) return;
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        Intent intentOpenWeb;
        if (nightMode) {
            intentOpenWeb = new Intent(activity, CWebviewNightModeActivity.class);
        } else if (TextUtils.equals(linkType, "external_link")) {
            intentOpenWeb = new Intent(activity, OriginWebViewActivity.class);
        } else {
            intentOpenWeb = new Intent(activity, CWebviewActivity.class);
        }
        intentOpenWeb.putExtra("url", url);
        intentOpenWeb.putExtra("title", title);
        intentOpenWeb.putExtra("isdelback", !backIconVisibility);
        intentOpenWeb.putExtra("req_noti_auth", req_noti_auth);
        intentOpenWeb.putExtra("forceDarkAllowed", forceDarkAllowed);
        activity.startActivity(intentOpenWeb);
    }

    private void handleVoiceCallResult(ActivityResult result) {
        // Call settings are reset before any check, so every result clears them, including a
        // cancelled call. The feedback dialog appears only for RESULT_OK with data and a non-zero
        // timestamp; roomId may be null.
        sceneId = "";
        callType = "";
        callMode = CallMode.Audio;
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }

        Intent data = result.getData();
        if (data == null) {
            return;
        }
        long timestamp = data.getLongExtra("param_voice_call_timestamp", 0L);
        String roomId = data.getStringExtra("param_voice_call_room_id");
        if (timestamp == 0L) {
            return;
        }

        VoiceCallFeedbackDialogFragment.showFromFragment(this, timestamp, roomId,
                "tag_voice_call_feedback_info");
    }
}
