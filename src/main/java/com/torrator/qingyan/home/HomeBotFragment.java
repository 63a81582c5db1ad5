/*
 * Hosts the home web page in a web view and acts as the two-way bridge between that page and
 * native screens. onCreateView inflates the layout, installs the bridge and listeners through
 * initWebView, and then loads the home URL. The page calls callNative, which dispatches on a
 * method string and usually moves to the main thread to start an activity, post an EventBus
 * ChatEvent or show a dialog. Native code talks back through sendToJs, which runs callJs on the
 * main thread to evaluate a URL-encoded script call. isJsBridgeReady gates visibility notices:
 * initWebView and page reloads clear it, and only the page's "jsBridgeReady" message sets it.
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

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.util.StringUtils;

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

import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.dialog.CustomAlertDialog;

import app.util3.ActionThrottle;
import app.util3.AgentTypeChecker;
import app.util3.AppContext;
import app.util3.AppConfig;
import app.util3.MainThreadRunner;
import app.util.NetworkUtils;
import app.util3.BottomSheetMenu;
import app.util3.ShortcutCompat;
import app.util3.ToastUtils;
import app.util3.WebUrls;
import app.util3.Analytics;
import app.util3.VibrateUtils;

import to.WebResourceCache;

import pub.devrel.easypermissions.AfterPermissionGranted;

import app.logging.Logger;

public class HomeBotFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    public final String setTokenMethod;

    public Context ctx;
    public AMWebview wvMain;
    /**
     * Starts true and is cleared by the first onPageFinished callback; later page loads leave it
     * false.
     */
    public boolean isEnterPage = true;
    public View rootView;
    public Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    public boolean isRequestSuccess = false;
    /**
     * 是否注入JsBridge成功
     */
    public boolean isJsBridgeReady = false;
    public ActivityResultLauncher<Intent> mVoiceCallActivityResultLauncher;
    /**
     * mDailyType, mSceneId and mDailyMode are read by enterVoiceCall to pick the call mode and
     * scene, and onVoiceCallResult resets all three once a call returns.
     */
    public String mDailyType;
    public String mSceneId;
    public CallMode mDailyMode = CallMode.Audio;
    /**
     * Holds the explanation dialog shown next to the system microphone prompt, so
     * onRequestPermissionsResult can close it; it is null whenever no such dialog is open.
     */
    public PermissionsDescriptionDialogFragment mPermissionsDescriptionDialogFragment;

    public HomeBotFragment() {
        setTokenMethod = "setToken";
    }

    public static HomeBotFragment newInstance() {
        return new HomeBotFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration has to happen while the fragment is being created, because the Activity
        // Result API rejects registration once the fragment is STARTED; moving this into a click
        // handler would throw.
        registerVoiceCallLauncher();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_community, container, false);
        wvMain = rootView.findViewById(R.id.wv_main_amwebview_cm);
        wvMain.setFragmenManager(getParentFragmentManager());
        wvMain.setWebTypeName("homebot");
        // initWebView runs before loadHomePage so the JavaScript interface and listeners exist
        // before the first load; an interface added with addJavascriptInterface only appears in
        // the page after the next load.
        initWebView();
        loadHomePage();
        return rootView;
    }

    public final void registerVoiceCallLauncher() {
        // The launcher routes every finished call activity to onVoiceCallResult, whatever its
        // result code.
        mVoiceCallActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onVoiceCallResult(result));
    }

    public final void loadHomePage() {
        // Stops here if the host activity is gone or finishing, so no URL is loaded into a dying
        // screen.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        String url = WebUrls.agentSquareUrl();
        wvMain.loadUrl(url);

        // When the web view replaces its inner WebView, onWebViewReCreated installs the bridge and
        // listeners on the new one; without this the page could no longer reach callNative.
        wvMain.setOnWebViewReCreateListener(() -> onWebViewReCreated());
    }

    private void onWebViewReCreated() {

        // Re-running initWebView also clears isJsBridgeReady, so no visibility notice is sent
        // until the new page reports that it is ready.
        initWebView();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits onMoonEvent to the resumed period;
        // the two calls must stay paired, because EventBus throws if the same subscriber registers
        // twice.
        EventBus.getDefault().register(this);
        // Sends "visible" only if the page has already reported that its bridge is ready;
        // otherwise the "jsBridgeReady" branch of callNative sends it later.
        notifyVisible();
        // A load that failed earlier is retried each time the user comes back to this screen.
        if (wvMain.loadFailed) {
            wvMain.getWebView().reload();
        }
        Logger.info("HomeBotFragment ", "onResume: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isJsBridgeReady = false;
        // wvMain is null if the view was never created, for example when the fragment is destroyed
        // before onCreateView runs.
        if (wvMain != null) {
            wvMain.destroyWebView();
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
        // Unlike notifyVisible, "hidden" is sent without checking isJsBridgeReady, so the page
        // gets it on every pause.
        sendToJs("visibilityState", "hidden");
        Logger.info("HomeBotFragment ", "onPause: ");
    }

    /**
     * 进入对话页前，先去请求权限
     */
    @AfterPermissionGranted(1002)
    public void initVoiceRecord() {
        // The click is logged before the network check, so it is counted even when the method
        // stops offline. Because of the annotation above, EasyPermissions calls this method again
        // once request 1002 is granted, and on that second pass it reaches gotoVoiceChat.
        Analytics.getInstance().sendClick("home", "voice_btn");
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.show(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }

        String[] perms = new String[]{Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            gotoVoiceChat();
        } else {
            // somePermissionDenied is true when the user has refused before; in that case
            // EasyPermissions shows its own rationale dialog with the text below, so the
            // description dialog is shown only for a first request.
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showFromFragment(this, "麦克风权限使用说明", "请授权麦克风权限，以便使用语音功能", "tag_audio_permission_info");
            }
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, 1002, perms)
                            .setRationale("请授权麦克风权限，以便使用语音功能")
                            .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());

            // Logged on every path that issues a request, whether or not the description dialog
            // was shown.
            Analytics.getInstance().sendPageView("yuyin", "voice_guide");
        }
    }

    public final void gotoVoiceChat() {
        // Payload "3" marks the permission-checked voice path; the buttons in onClick post 0, 1, 2
        // and 4 for their own entries.
        EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(3)));
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only a permanent refusal of request 1002 gets this dialog, because the system no longer
        // shows its own prompt then; an ordinary refusal needs no extra step.
        if (requestCode == 1002 && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new CustomAlertDialog(getActivity()).build().setCancelable(false).setTitle("麦克风权限未开启")
                    .setMessage("请授权麦克风权限，以便使用语音功能")
                    .setNegativeButton("取消", R.color.phone_code_resend, null)
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens BottomSheetMenu from the host activity when the user agrees to
                            // turn the permission on.
                            new BottomSheetMenu(getActivity()).open();
                        }
                    }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The description dialog is closed before the result is forwarded, so it does not linger
        // behind the denial dialog that EasyPermissions may trigger.
        dismissPermissionsDescriptionDialog();
        // This forwarding is what drives onPermissionsGranted, onPermissionsDenied and the
        // annotated initVoiceRecord; without it none of them would run.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onClick(View view) {
        // Each known button posts a ChatEvent and logs a click; the chat pager payloads are 0 for
        // text, 1 for voice, 2 for photo and 4 for voice call. An unknown view id does nothing.
        if (view.getId() == R.id.ll_history_open_cm) {
            Analytics.getInstance().sendClick("cebianlan", "en_sdbar");
            EventBus.getDefault().post(new ChatEvent("open_history_page"));
        } else if (view.getId() == R.id.ll_backchat_btn) {
            EventBus.getDefault().post(new ChatEvent("back_to_chat_pager"));
            Analytics.getInstance().sendClick("home", "backto_chat");
        } else if (view.getId() == R.id.iv_voice) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(1)));
            Analytics.getInstance().sendClick("home", "voice");
        } else if (view.getId() == R.id.iv_text) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(0)));
            Analytics.getInstance().sendClick("home", "text");
        } else if (view.getId() == R.id.iv_select_photo) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(2)));
            Analytics.getInstance().sendClick("home", "photo");
        } else if (view.getId() == R.id.iv_voice_call) {
            EventBus.getDefault().post(new ChatEvent("goto_chat_pager", String.valueOf(4)));
            Analytics.getInstance().sendClick("home", "voice_call_click");
        }
    }

    private void runCallJs(String method, String token) {
        callJs(method, token);
    }

    public void sendToJs(String method, String token) {
        // WebView calls must run on the main thread, and callers can run on the page's bridge
        // thread, so the script call is always moved to the main thread.
        new MainThreadRunner(() -> runCallJs(method, token)).runOnMainThread();
    }

    public void notifyVisible() {
        // A notice is sent only when both conditions hold, so whichever comes last sends it: if
        // the page reports ready while paused, nothing goes out until the next onResume.
        if (!isJsBridgeReady) return;

        if (!isResumed()) {
            return;
        }
        sendToJs("visibilityState", "visible");

    }

    public final void initWebView() {
        //核心配置开始
        isJsBridgeReady = false;
        // Only methods marked @JavascriptInterface, here callNative, are reachable from the page
        // under this name.
        wvMain.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
        wvMain.setOnWebviewListener(new AMWebview.OnWebviewListener() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                //页面首次刷新完成回调
                if (isEnterPage) {
                    isEnterPage = false;
                }
                // The cache size is measured after every finished load, and the result arrives in
                // logCacheSize.
                WebResourceCache.INSTANCE.reportCacheSize(getActivity(), cacheSizeMb -> logCacheSize(cacheSizeMb));

            }

            private void logCacheSize(double cacheSizeMb) {
                Logger.info("HomeBotFragment ", "Cache size: " + cacheSizeMb + "MB");

                // 检查Cache大小是否超过100MB
                if (cacheSizeMb > 100 && getActivity() != null && !getActivity().isFinishing()) {
                    WebResourceCache.INSTANCE.clearWebCache(getActivity(), () -> {
                        Logger.info("HomeBotFragment ", "webview缓存删除");
                        Analytics.getInstance().sendPerf("home", "cache_del");
                        // The cleanup callback returns null because its interface expects a return
                        // value.
                        return null;
                    });
                }
            }
        });

        wvMain.setOnReloadListener(new AMWebview.OnReloadListener() {
            @Override
            public void onReload() {
                //js Bridge 重新刷新
                isJsBridgeReady = false;
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {

            }
        });
    }


    public final void callJs(String method, String token) {
        // An empty method name sends nothing, not even the analytics event below.
        if (TextUtils.isEmpty(method)) return;

        String eventType = "jsb";

        // The token is logged only for "visibilityState" calls; every other method is logged with
        // an empty value.
        Analytics.getInstance().sendEvent("pf",  eventType,  method, TextUtils.equals(method, "visibilityState") ? token : "");

        //整理url参数
        try {
            // URLEncoder turns spaces into '+', which is then replaced by %20, so "a b" becomes
            // "a%20b". Apostrophes become %27, so the token cannot close the single-quoted literal
            // below, and the page receives the encoded form. If encoding throws, the raw token is
            // used.
            token = URLEncoder.encode(token, "UTF-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.error("HomeBotFragment  failed to evaluateJavascript, because occur e:" + e);
        }

        // For example sendToJs("visibilityState", "hidden") produces calljs('visibilityState',
        // 'hidden'). The method name is inserted as given, without encoding.
        final String logCallJs = "javascript:ChatglmOpenNativeBridge.calljs('" + method + "', '" + token + "')";
        Logger.debug("HomeBotFragment " + method + "callJs: " + logCallJs);
        // wvMain is null before onCreateView has run, and getWebView is checked next as well;
        // either case drops the call.
        if (wvMain == null) {
            Logger.error("HomeBotFragment  failed to evaluateJavascript, because occur e: webview is null");
            return;
        }

        WebView web = wvMain.getWebView();
        if (web == null) return;
        // The value the script returns is passed to onJsResult.
        web.evaluateJavascript(logCallJs, value -> onJsResult(value));
    }

    public static void onJsResult(final String jsonValue) {

    }

    @JavascriptInterface
    public void callNative(String method, String param) {
        // The page calls this on a WebView background thread, not the main thread, so branches
        // that touch views or dialogs post to the main looper or use runOnUiThread. Method names
        // must match exactly, and an unknown name runs no branch.
        Logger.info("HomeBotFragment ", "jsBridgeParma... " + method + "..." + param);

        Analytics.getInstance().sendEvent("pf", "jsb", method, "homeBot");

        Logger.debug("HomeBotFragment jsCallNative: " + method);
        if (!TextUtils.isEmpty(param)) {
            Logger.debug("HomeBotFragment jsCallNative param: " + param);
        }

        if (TextUtils.isEmpty(method)) {
            return;
        } else if (TextUtils.equals(method, "home_collection_card_action")) {
            if (TextUtils.isEmpty(param)) {
                Logger.error("HomeBotFragment  failed to handle home_collection_card_action, because params is empty.");
                return;
            }
            // The raw param is forwarded unparsed as the payload of a
            // "home_page_collect_tab_entry" event.
            new Handler(Looper.getMainLooper()).post(() -> postCollectTabEntry(param));
        } else if (TextUtils.equals(method, "web_base_open_with_browser")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parse errors, and start failures such as no app handling jump_url, are
                    // caught and only logged; a missing jump_url becomes an empty string.
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        String jumpUrl = jsonObject.optString("jump_url");

                        Context context = getContext();
                        if (context == null) return;

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri content_url = Uri.parse(jumpUrl);
                        intent.setData(content_url);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.error("HomeBotFragment  failed to open to outer browser.");
                    }
                }
            });
        } else if (TextUtils.equals(method, "homepage_text_to_text")) {
            if (TextUtils.isEmpty(param)) {
                Logger.error("HomeBotFragment  failed to handle homepage_text_to_text, because params is empty.");
                return;
            }
            // The param string goes to the chat page as bot_data exactly as received, without
            // parsing.
            Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
            intent.putExtra("bot_key", "homepage_to_text_to_text_bot");
            intent.putExtra("bot_data", param);
            getActivity().startActivity(intent);
        } else if (method.equals("prompt_text")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    // getString throws when "text" is missing, and the empty catch drops the call;
                    // for {"text":"hi"} the main thread runs sendCommunityPrompt("hi").
                    String text = jsonObject.getString("text");
                    if (!TextUtils.isEmpty(text)) {
                        new Handler(Looper.getMainLooper()).post(() -> sendCommunityPrompt(text));
                    }
                } catch (JSONException jse) {
                }
            }
        } else if (method.equals("prompt_edit")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    String text = jsonObject.getString("text");
                    if (!TextUtils.isEmpty(text)) {
                        // Same input rules as prompt_text, but the chat page opens under bot_key
                        // "edit_community_prompt" after a 300 ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String value = StringUtils.encodeSpaces(text);
                                Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                                intent.putExtra("bot_key", "edit_community_prompt");
                                intent.putExtra("bot_data", value);
                                getActivity().startActivity(intent);
                            }
                        }, 300);
                    }
                } catch (JSONException jse) {
                }
            }
        } else if (method.equals("img_conversation")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    // A non-empty share_convo_id opens the chat with the whole param as a preset.
                    // Otherwise the text comes from real_prompt, falling back to text:
                    // {"real_prompt":"","text":"cat"} opens with "cat". If both are missing,
                    // getString throws and the stack trace is printed.
                    String shareId = jsonObject.has("share_convo_id") ? jsonObject.getString("share_convo_id") : "";
                    if (!TextUtils.isEmpty(shareId)) {
                        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                        intent.putExtra("bot_key", "preset_community_prompt");
                        intent.putExtra("bot_data", param);
                        getActivity().startActivity(intent);
                    } else {
                        String text = jsonObject.optString("real_prompt");
                        if (TextUtils.isEmpty(text)) {
                            text = jsonObject.getString("text");
                        }
                        if (!TextUtils.isEmpty(text)) {
                            String value = StringUtils.encodeSpaces(text);
                            Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                            intent.putExtra("bot_key", "edit_community_prompt");
                            intent.putExtra("bot_data", value);
                            getActivity().startActivity(intent);
                        }
                    }
                } catch (JSONException jse) {
                    jse.printStackTrace();
                }
            }
        } else if (method.equals("aiu_conversation")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    // The object is built only to reject malformed JSON; valid input is forwarded
                    // as the original string.
                    new JSONObject(param);
                    new Handler(Looper.getMainLooper()).post(() -> openAiuConversation(param));
                } catch (JSONException jse) {
                }
            }
        } else if (method.equals("news_conversation")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    // Same check as aiu_conversation: malformed JSON is dropped silently, and
                    // valid JSON goes unchanged to openNewsConversation.
                    new JSONObject(param);
                    new Handler(Looper.getMainLooper()).post(() -> openNewsConversation(param));
                } catch (JSONException jse) {
                }
            }
        } else if (method.equals("openNewsPagerDetail")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                // Both keys are required, and the list order matters: the abstract URL is at index
                // 0 and the article URL at index 1.
                ArrayList<String> urls = new ArrayList<>();
                urls.add(jsonObject.getString("abstract"));
                urls.add(jsonObject.getString("article"));
                getActivity().runOnUiThread(() -> openNewsDetail(urls));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else if (method.equals("user_not_login")) {
            // The login screen opens only with a working network; otherwise the user gets a toast
            // and stays here.
            if (NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                LoginActivity.gotoLoginActivity(getActivity());
            } else {
                ToastUtils.show(AppContext.getInstance().getContext(), "网络异常，请检查网络");
            }
        } else if (method.equals("open_new_web")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String jumpUrl = jsonObject.getString("url");
                // url is required; backColor defaults to "" and both flags default to false when
                // absent. Empty-URL and repeated-tap checks happen later, in openNewWeb.
                String backColor = jsonObject.has("backColor") ? jsonObject.getString("backColor") : "";
                boolean canBack = jsonObject.has("canback") ? jsonObject.getBoolean("canback") : false;
                boolean isHideBack = jsonObject.has("isHideBack") ? jsonObject.getBoolean("isHideBack") : false;
                getActivity().runOnUiThread(() -> openNewWeb(jumpUrl, backColor, canBack, isHideBack));
            } catch (JSONException jse) {
                Logger.error("HomeBotFragment  failed to open new web, e:" + jse.getMessage());
            }
        } else if (method.equals("openWebviewWithTitle")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String jumpUrl = jsonObject.getString("url");
                // Defaults when keys are absent: title null, canback false, link_type "",
                // night_mode false, req_noti_auth false and forceDarkAllowed true.
                String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
                boolean canBack = jsonObject.has("canback") ? jsonObject.getBoolean("canback") : false;

                String link_type = jsonObject.optString("link_type", "");
                boolean isNightMode = jsonObject.optBoolean("night_mode", false);

                boolean requestAuth = jsonObject.optBoolean("req_noti_auth", false);

                boolean forceDarkAllowed = jsonObject.optBoolean("forceDarkAllowed", true); // 默认开启深色模式;

                // The activity is captured once here, so the static opener receives a non-null
                // reference even if the fragment detaches before the posted task runs.
                Activity activity = getActivity();
                if (activity == null) return;
                boolean safeCanBack = canBack;
                activity.runOnUiThread(() -> openWebviewWithTitle(jumpUrl, activity, isNightMode, link_type, title, safeCanBack, requestAuth, forceDarkAllowed));

            } catch (JSONException jse) {
                Logger.error("HomeBotFragment  failed to open webview with title, e:" + jse.getMessage());
            }
        } else if (method.equals("homepage_to_bot_settings_center")) {
            new Handler(Looper.getMainLooper()).post(() -> openToolsCenter());
        } else if (TextUtils.equals(method, "chatglm_log")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        // Forwards the page's level, tag and message to Logger; a missing field
                        // becomes an empty string.
                        Logger.log(jsonObject.optString("level"), jsonObject.optString("tag"), jsonObject.optString("msg"));
                    } catch (Exception e) {
                        Logger.logException("HomeBotFragment ", "failed to print chatglm_log.", e);
                    }
                }
            });


        } else if (method.equals("agent_to_bot_settings_center")) {
            AppConfig.getInstance().homeDataChanged = true;
            getActivity().runOnUiThread(() -> openAgentCenterSearch(param));
        } else if (method.equals("web_base_open_full_screen_web")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String jumpUrl = jsonObject.optString("url");
                // An empty or missing url stops the branch before anything is posted; the other
                // options fall back to "" or false.
                if (TextUtils.isEmpty(jumpUrl)) {
                    Logger.error("HomeBotFragment  failed to open h5 page, create agent failed.");
                    return;
                }

                String url = jumpUrl;
                String keyboardChange = jsonObject.optString("keyboardChange");
                boolean hideLoading = jsonObject.optBoolean("hideLoading", false);
                boolean showDarkBg = jsonObject.optBoolean("showDarkBg", false);

                getActivity().runOnUiThread(() -> openFullScreenWeb(url, keyboardChange, hideLoading, showDarkBg));
            } catch (JSONException jsonException) {
                Logger.error("HomeBotFragment  failed to open h5 page, create agent failed.");
            }
        } else if (method.equals("open_agent_share_panel")) {

            try {
                JSONObject jsonObject = new JSONObject(param);
                // Missing agent_id or agent_status become empty strings before the share panel is
                // shown.
                String agentId = jsonObject.optString("agent_id", "");
                String status = jsonObject.optString("agent_status", "");

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AgentManagerDialogFragment fragment = AgentManagerDialogFragment.showShareFragment(HomeBotFragment.this, agentId, status, "我的智能体");
                        // showShareFragment can return null, and then no listener is attached and
                        // nothing more happens.
                        if (fragment == null) {
                            return;
                        }
                        fragment.setOnAgentManagerListener(new AgentManagerDialogFragment.ShareActionListener() {
                            @Override
                            public void onImageToChat(String agentId) {

                            }

                            @Override
                            public void onImageToMoments(String agentId) {

                            }

                            @Override
                            public void onImageSaveToPhoto(String agentId) {

                            }

                            @Override
                            public void onEditAgent(String agentId) {
                                // For agentId "a1" the page receives editAgent with
                                // {"agent_id":"a1"}, which callJs encodes to
                                // %7B%22agent_id%22%3A%22a1%22%7D.
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("agent_id", agentId);
                                    String paramsString = params.toString();
                                    sendToJs("editAgent", paramsString);
                                } catch (JSONException jsonException) {
                                    Logger.error("HomeBotFragment  failed to edit agent, e:" + jsonException.getMessage());
                                }
                                fragment.dismiss();
                            }

                            @Override
                            public void onDeleteAgent(String agentId, String title) {

                                // The share panel is closed before the confirmation dialog opens,
                                // so only one of them is on screen at a time.
                                fragment.dismiss();

                                // An empty title keeps the plain form; a non-empty title, such as
                                // "X", is shown inside curly quotes.
                                String titleString = "删除" + title + "后，历史记录将会被一起删除";
                                if (!TextUtils.isEmpty(title)) {
                                    titleString = "删除\u201C" + title + "\u201D后，历史记录将会被一起删除";
                                }
                                CustomAlertDialog dlg = new CustomAlertDialog(getContext()).build();
                                dlg.setTitle(titleString).setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Analytics.getInstance().sendClick("glmsstore", "glms_delet_cancle");
                                        if (dlg != null && dlg.isShowing()) {
                                            dlg.dismiss();
                                        }
                                    }
                                }).setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Analytics.getInstance().sendClick("glmsstore", "glms_delet_done");
                                        if (dlg != null && dlg.isShowing()) {
                                            dlg.dismiss();
                                        }

                                        // Deletion itself is left to the page: native code only
                                        // sends deleteAgent with the agent id after the user
                                        // confirms.
                                        JSONObject params = new JSONObject();
                                        try {
                                            params.put("agent_id", agentId);
                                            String paramsString = params.toString();
                                            sendToJs("deleteAgent", paramsString);
                                        } catch (JSONException e) {
                                            Logger.error("HomeBotFragment  failed to delete agent, e:" + e.getMessage());
                                        }
                                    }
                                }).show();
                            }

                            @Override
                            public void onCreateShortcut(String agentId, String title, String avatarUrl) {
                                // The tip dialog appears whether or not the shortcut request
                                // succeeds, since nothing here checks its outcome.
                                showShortcutTipDialog();
                                ShortcutCompat.addShortcut(getActivity(), agentId, title, avatarUrl);
                            }
                        });
                    }
                });
            } catch (Exception e) {

                Logger.error("HomeBotFragment  failed to open agent share panel, e:" + e.getMessage());
            }
        } else if (TextUtils.equals(method, "agent_to_recommend_list")) {
            // Missing url or title become empty strings, and any failure is swallowed without
            // logging.
            try {
                JSONObject jsonObject = new JSONObject(param);
                String url = jsonObject.optString("url");
                String title = jsonObject.optString("title");
                Intent intent = new Intent(rootView.getContext(), CWebviewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                startActivity(intent);
            } catch (Exception e) {
            }
        } else if (method.equals("homepage_left_slide_show")) {
            // Asks the host to switch its view pager, with an empty payload.
            EventBus.getDefault().post(new ChatEvent("goto_chat_viewpager", ""));
        } else if (method.equals("bot_left_slide_show")) {

        } else if (method.equals("bot_right_slide_show")) {

        } else if (method.equals("web_base_vibrate")) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
        } else if (TextUtils.equals("jsBridgeReady", method)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is set on the main thread, where onResume and notifyVisible read
                    // it, and the visibility notice is tried straight away.
                    isJsBridgeReady = true;
                    notifyVisible();
                }
            });
        } else if (method.equals("homepage_to_detail_bot")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        JSONObject result = new JSONObject(param);
                        // from_source is added before the launch, so the agent screen receives it
                        // together with the page's own fields.
                        result.put("from_source", "glms_tab");
                        String agentId = result.optString("assistant_id", "");

                        // Agents that AgentTypeChecker marks as special go to a voice call instead
                        // of the agent screen, using whatever mDailyType and mSceneId hold at that
                        // moment.
                        if (AgentTypeChecker.isSpecialAgent(agentId)) {
                            enterVoiceCall();
                            return;
                        }
                        AgentUtils.startAgentActivity(getActivity(), agentId, result);

                    } catch (Exception e) {
                        Logger.logException("HomeBotFragment ", "failed to homepage_to_detail_bot, ", e);
                    }

                }
            });
        } else if (TextUtils.equals(method, "open_to_video_bot")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject result = new JSONObject(param);
                        // A fixed agent id is passed, and the page's JSON is forwarded as the
                        // launch data.
                        AgentUtils.startAgentActivity(getActivity(), "668d03b2e99d661ed3c32516", result);
                    } catch (Exception e) {
                        Logger.error("HomeBotFragment  failed to open to video bot.");
                    }
                }
            });
        } else if (method.equals("home_agent_status_change")) {
            AppConfig.getInstance().homeDataChanged = true; //用来监听智能体按钮状态发生变化
        }
    }

    private void openNewWeb(String jumpUrl, String backColor, boolean canBack, boolean isHideBack) {
        // An empty URL is ignored before the throttle is checked, so an empty request does not
        // count as a tap.
        if (StringUtils.isEmptyOrNull(jumpUrl)) {
            return;
        }

        // ActionThrottle rejects a second tap that comes too soon, so a quick double tap opens one
        // landing page.
        if (ActionThrottle.isRepeatedTap()) {
            return;
        }

        openLandingPage(jumpUrl, backColor, canBack, isHideBack);
    }

    public static void openWebviewWithTitle(final String urlAddress, final Activity activity, boolean isNightMode, String linkType,
                          final String title, boolean canBack, boolean requestAuth, boolean forceDarkAllowed) {
        // Checks run in order: empty URL, repeated tap, then a dead activity; a later check still
        // runs after an earlier one has let the tap count.
        if (StringUtils.isEmptyOrNull(urlAddress)) {
            return;
        }

        if (ActionThrottle.isRepeatedTap()) {
            return;
        }

        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        Intent intent;
        // Night mode wins over link type. Without it, "external_link" opens OriginWebViewActivity
        // and any other link_type opens CWebviewActivity.
        if (isNightMode) {
            intent = new Intent(activity, CWebviewNightModeActivity.class);
        } else {

            if (TextUtils.equals(linkType, "external_link")) {
                //外部链接
                intent = new Intent(activity, OriginWebViewActivity.class);
            } else {
                intent = new Intent(activity, CWebviewActivity.class);
            }
        }

        intent.putExtra("url", urlAddress);
        intent.putExtra("title", title);
        // The extra is the inverse of canBack: canBack false sends isdelback true.
        intent.putExtra("isdelback", !canBack);
        intent.putExtra("req_noti_auth", requestAuth);
        intent.putExtra("forceDarkAllowed", forceDarkAllowed);


        activity.startActivity(intent);
    }

    public final void enterVoiceCall() {
        // Only the exact string "video" selects video; null, empty or any other value selects
        // audio.
        if (TextUtils.equals(mDailyType, "video")) {
            mDailyMode = CallMode.Video;
        } else {
            mDailyMode = CallMode.Audio;
        }
        try {
            // Without the launcher the call could not report back to onVoiceCallResult, so the
            // call is skipped with a warning.
            if (mVoiceCallActivityResultLauncher == null) {
                Logger.warn("HomeBotFragment ", "failed to enterVoiceCall4o, e:mVoiceCallActivityResultLauncher is null.");
                return;
            }
            String sceneId = "";
            if (!TextUtils.isEmpty(mSceneId)) {
                sceneId = mSceneId;
            }
            Logger.debug("-----> enterVoiceCall4o launch mSceneId = " + sceneId);
            // The call goes through the launcher so its result comes back to onVoiceCallResult;
            // any exception here is logged rather than thrown.
            MainActivity.startCallActivity(getActivity(), mDailyMode.name(), sceneId, false, mVoiceCallActivityResultLauncher);
        } catch (Exception e) {
            Logger.logException("HomeBotFragment ", "failed to enterVoiceCall4o, e:", e);
        }
    }

    public final void showShortcutTipDialog() {
        // The cancel button only closes the dialog; the confirm button opens BottomSheetMenu and
        // then closes it.
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("已尝试添加到桌面")
                .setMessage("若添加失败，请开通添加桌面快捷方式权限后重试")
                .setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }).setPositiveButton("去开通", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new BottomSheetMenu(getActivity()).open();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }


    private void openAgentCenterSearch(String param) {
        JSONObject result = null;
        try {
            result = new JSONObject(param);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // A missing url becomes an empty string, and the search type extra is always the same
        // fixed value.
        String url = result.optString("url");

        Intent intent = new Intent(getActivity(), QuadeRioCenterActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("intelligent_agent_type", "intelligent_agent_search_type");
        getActivity().startActivity(intent);

    }

    private void openToolsCenter() {
        Intent intent = new Intent(getActivity(), ToolsCenterActivity.class);
        getActivity().startActivity(intent);
    }

    private void openFullScreenWeb(String fullScreenUrl, String keyboardChange, boolean hideLoading, boolean showDarkBg) {
        Intent intent = new Intent(getActivity(), FullScreenWebViewContainerActivity.class);
        intent.putExtra("url", fullScreenUrl);

        // keyboardChange is left out when empty, so the full-screen activity sees no extra at all
        // instead of an empty string.
        if (!TextUtils.isEmpty(keyboardChange)) {
            intent.putExtra("keyboardChange", keyboardChange);
        }

        intent.putExtra("hideLoading", hideLoading);
        intent.putExtra("showDarkBg", showDarkBg);
        getActivity().startActivity(intent);
    }

    public final void openLandingPage(String jumpUrl, String backColor, boolean canBack, boolean isHideBack) {
        // With a non-empty inviteCode, the code is appended as a query parameter: "page?a=1" with
        // code "abc" becomes "page?a=1&code=abc". Without one, the URL is passed unchanged.
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            Uri.Builder builder = Uri.parse(jumpUrl).buildUpon();
            builder.appendQueryParameter("code", AppConfig.inviteCode);
            jumpUrl = builder.build().toString();
        }
        Intent intent = new Intent(getActivity(), LandingPageActivity.class);
        intent.putExtra("url", jumpUrl);
        intent.putExtra("backColor", backColor);
        intent.putExtra("canBack", canBack);
        intent.putExtra("hideBack", isHideBack);
        getActivity().startActivity(intent);
    }

    /**
     * Static, so it only posts the event and needs no fragment state.
     */
    public static void postCollectTabEntry(String params) {
        EventBus.getDefault().post(
                new ChatEvent("home_page_collect_tab_entry", params)
        );
    }

    private void sendCommunityPrompt(String param) {
        // The text goes through StringUtils.encodeSpaces before it is handed to the chat page
        // under bot_key "send_community_prompt".
        String value = StringUtils.encodeSpaces(param);
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "send_community_prompt");
        intent.putExtra("bot_data", value);
        getActivity().startActivity(intent);
    }

    private void openAiuConversation(String param) {
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "aiu_community_prompt");
        intent.putExtra("bot_data", param);
        getActivity().startActivity(intent);
    }

    private void openNewsConversation(String param) {
        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
        intent.putExtra("bot_key", "news_community_prompt");
        intent.putExtra("bot_data", param);
        getActivity().startActivity(intent);
    }

    private void openNewsDetail(ArrayList<String> param) {

        Intent intent = new Intent(getActivity(), DataHelperDetailActivity.class);
        // The list keeps the order set in callNative, with the abstract URL first and the article
        // URL second.
        intent.putStringArrayListExtra("urls", param);
        startActivity(intent);
    }

    private void onVoiceCallResult(ActivityResult result) {
        // The call state is reset before any check, so every later call starts in audio mode with
        // no scene, whatever this result was.
        mSceneId = "";
        mDailyType = "";
        mDailyMode = CallMode.Audio;

        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null)
            return;
        // The timestamp defaults to 0 when the extra is missing, and 0 means no feedback dialog;
        // roomId may be null and is passed on as is.
        long timestamp = data.getLongExtra("param_voice_call_timestamp", 0);

        String roomId = data.getStringExtra("param_voice_call_room_id");

        if (timestamp == 0) {
            return;
        }

        VoiceCallFeedbackDialogFragment.showFromFragment(this, timestamp, roomId, "tag_voice_call_feedback_info");
    }

    // 注册您需要使用的事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent event) {
        // Runs on the main thread, and only while the fragment is resumed. Only
        // "goto_agent_center" is handled: it sends change_agent_tab with {"index":0} to the page,
        // and other titles are ignored.
        String title = event.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }
        if (title.equals("goto_agent_center")) {
            JSONObject result = new JSONObject();
            try {
                result.put("index", 0);
                sendToJs("change_agent_tab", result.toString());
            } catch (Exception e) {

            }

        }
    }


    public final void dismissPermissionsDescriptionDialog() {
        // Calling this again is harmless, because the reference is cleared after the first
        // dismissal.
        if (mPermissionsDescriptionDialogFragment != null) {
            mPermissionsDescriptionDialogFragment.dismiss();
            mPermissionsDescriptionDialogFragment = null;
        }
    }

}
