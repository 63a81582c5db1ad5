/*
 * Hosts the agent-center page in an AMWebview and bridges it both ways. The page calls callNative
 * through the ChatglmOpenJSBridge interface; each call is posted to the UI thread, where
 * internalCallNative dispatches it by event name to screen openers, the clipboard, vibration,
 * login or a voice call. Native code answers through callJS, which passes URL-encoded JSON to
 * ChatglmOpenNativeBridge.calljs, and through callJsByHash in pushStateToJs. The search box moves
 * agentType between the normal and search strings, and updateUiForType then swaps the back and
 * cancel buttons and re-sends that state to the page.
 */
package com.torrator.qingyan.homepager;

import app.util3.VibrateUtils;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.StringUtils;

import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.MainActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.login.LoginActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.AgentTypeChecker;
import app.util3.AgentTypeMapper;
import app.util3.Analytics;
import app.util3.ActionThrottle;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.CreateAgentHelper;
import app.util3.HttpUtils;
import app.util3.MainThreadRunner;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.UrlGuard;
import app.util3.WindowUtils;

import app.logging.Logger;

// 智能体中心Activity，支持通用与搜索类型页面
public class QuadeRioCenterActivity extends BaseActivity {

    public ImageView backButton;            // 返回按钮
    public EditText searchEditText;         // 搜索输入框
    public TextView cancelButton;           // 取消按钮
    public AMWebview webView;
    public ImageView deleteButton;          // 清除按钮
    /**
     * Holds a type string read from the intent or set by the search box; a value that is neither
     * normal nor search falls to the last branch of updateUiForType.
     */
    public String agentType;                // 当前类型
    /**
     * Cleared whenever the bridge is configured or the page reloads, and set true only by the
     * page's jsBridgeReady event; pushStateToJs adds jsbReady only while it is true.
     */
    public boolean jsBridgeReady = false;   // JS 代理是否就绪
    /**
     * While true, onSearchFocusChanged ignores focus changes, so a clearFocus made by the search
     * key or a page touch does not flip agentType back to normal; it stays set until onCancelClick
     * resets it.
     */
    public boolean focusHandled = false;    // 已处理聚焦
    /**
     * True only when the screen was opened as the search type, so cancel then closes the activity
     * instead of returning to the normal type.
     */
    public boolean finishOnBack = false;    // 点击取消时是否直接结束

    public final String setTokenEvent = "setToken";

    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires;
     * enterVoiceCall4o refuses to launch while it is null.
     */
    public ActivityResultLauncher<Intent> voiceCallLauncher;

    public CallMode callMode = CallMode.Audio;

    /**
     * callType and sceneId are filled by the open_4o event and read by enterVoiceCall4o, also when
     * a voice-call agent is opened from the detail event.
     */
    public String callType;

    public String sceneId;

    // 将状态同步给H5
    public final void pushStateToJs() {
        // Sent on every type change and again after the page reports readiness; before that, the
        // map carries only agentCenterState, the code AgentTypeMapper gives for the current type.
        Map<String, String> params = new HashMap<>();
        // 仅当JS已就绪时才设置ready标志
        if (jsBridgeReady) {
            params.put("jsbReady", "true");
        }
        // 对外上报的智能体中心状态
        String reportedType = AgentTypeMapper.INSTANCE.resolveCode(agentType);
        params.put("agentCenterState", reportedType);
        webView.callJsByHash(params);
    }

    // 调用JS
    public final void callJS(String eventName, String parma) {
        // WebView methods must be called on the main thread, so the evaluation is handed to
        // MainThreadRunner whatever thread the caller is on.
        new MainThreadRunner(() -> evaluateJavascript(eventName, parma)).runOnMainThread();
    }

    // Js交互逻辑
    @JavascriptInterface
    public void callNative(final String eventName, final String jsBridgeParma) {
        // As a @JavascriptInterface method this runs on a WebView background thread, not the UI
        // thread.
        Logger.info("agentdev2025", "jsBridgeParma... " + eventName + "..." + jsBridgeParma);

        Analytics.getInstance().sendEvent("pf", "jsb", eventName, "intelligent_agent_center");

        // The event is reported to Analytics before this check, so empty names are still counted
        // and then dropped.
        if (TextUtils.isEmpty(eventName)) {
            Logger.error("agentdev2025 callNative called, event:" + eventName);
            return;
        }
        // All handling, including the page check, happens in internalCallNative on the UI thread.
        runOnUiThread(() -> internalCallNative(eventName, jsBridgeParma));
    }

    // 配置WebView与JS桥
    public final void configWebView() {
        // Runs at startup and again from onWebViewRecreated, so a recreated WebView gets the
        // interface too; the flag is cleared because the page has not yet announced itself.
        jsBridgeReady = false;
        webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
        webView.setOnReloadListener(new AMWebview.OnReloadListener() {
            @Override
            public void onReload() {
                // A reload discards the page's bridge state, so readiness must be announced again
                // by a new jsBridgeReady event.
                jsBridgeReady = false;
                Logger.debug("agentdev2025 onUrlReload called. mJsJsBridgeReady：" + jsBridgeReady);
            }

            @Override
            public void onError() {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    // 复制到剪切板
    public final void copyToClipboard(String eventName, String jsBridgeParma) {
        try {
            // A malformed parameter string only logs; missing value or toastText keys read as
            // empty strings through optString, so an empty value is still copied and the fallback
            // toast is shown.
            JSONObject parma = new JSONObject(jsBridgeParma);

            String value = parma.optString("value");
            String toastText = parma.optString("toastText");

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", value);
            clipboard.setPrimaryClip(clip);
            ToastUtils.showToastOnMain(this, TextUtils.isEmpty(toastText) ? "网址复制成功" : toastText);
        } catch (JSONException er) {
            Logger.error("agentdev2025 failed to deal event: + " + eventName + ", e:" + er);
        }
    }

    public final void registerVoiceCallLauncher() {
        voiceCallLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onVoiceCallResult(result)
        );
    }

    // 语音通话结束后展示反馈弹窗
    private void onVoiceCallResult(ActivityResult result) {
        // The feedback dialog needs an OK result, an Intent and a non-zero timestamp; a missing
        // timestamp extra reads as 0, and any failed check returns silently.
        if (result.getResultCode() != RESULT_OK) {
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
        VoiceCallFeedbackDialogFragment.showInManager(getSupportFragmentManager(), timestamp, roomId,
                "tag_voice_call_feedback_info");
    }

    // 进入语音通话界面
    public final void enterVoiceCall4o() {
        // TextUtils.equals is null-safe, so any callType other than exactly "video", including
        // null, starts an audio call.
        if (TextUtils.equals(callType, "video")) {
            callMode = CallMode.Video;
        } else {
            callMode = CallMode.Audio;
        }
        try {
            if (voiceCallLauncher == null) {
                Logger.warn("agentdev2025", "failed to enterVoiceCall4o, e:mVoiceCallActivityResultLauncher is null.");
                return;
            }
            // A null or empty sceneId field is passed on as an empty string.
            String sceneId = "";
            if (!TextUtils.isEmpty(this.sceneId)) {
                sceneId = this.sceneId;
            }
            Logger.debug("-----> enterVoiceCall4o launch mSceneId = " + sceneId);
            MainActivity.startCallActivity(this, callMode.name(), sceneId, false, voiceCallLauncher);
        } catch (Exception er) {
            Logger.exception("agentdev2025", "failed to enterVoiceCall4o, e:", er);
        }
    }

    //调用js方法
    public final void evaluateJavascript(String jsMethod, String resultJson) {
        // Empty method names return before any analytics or encoding.
        if (TextUtils.isEmpty(jsMethod)) {
            return;
        }
        Analytics.getInstance().sendEvent("pf", "jsb", jsMethod, "");

        try {
            // The JSON is URL-encoded so its quotes cannot end the single-quoted JS string below;
            // URLEncoder turns spaces into +, which is rewritten to %20, e.g. {"k":"a b"} becomes
            // %7B%22k%22%3A%22a%20b%22%7D. If encoding throws, the text is inserted unencoded.
            resultJson = URLEncoder.encode(resultJson, "UTF-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.error("agentdev2025 failed to evaluateJavascript, because occur e:" + e);
        }
        String js = "javascript:ChatglmOpenNativeBridge.calljs('" + jsMethod + "', '" + resultJson + "')";
        Logger.debug("agentdev2025" + jsMethod + "callJs: " + js);
        // The JS return value is ignored by the empty callback.
        webView.getWebView().evaluateJavascript(js, s -> { });
    }

    // 打开落地页
    public final void gotoLandActivity(String url, String backColor, boolean canback, boolean isHideBack) {
        Intent intent = new Intent(this, LandingPageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("backColor", backColor);
        intent.putExtra("canBack", canback);
        intent.putExtra("hideBack", isHideBack);
        startActivity(intent);
    }

    // 初始化监听
    public final void initListener() {
        // Needs initView to have found every view first; the text watcher attached below runs on
        // programmatic setText calls as well as typing.
        backButton.setOnClickListener(this::onBackClick);

        deleteButton.setOnClickListener(this::onClearClick);

        cancelButton.setOnClickListener(this::onCancelClick);

        webView.setOnWebViewReCreateListener(this::onWebViewRecreated);

        searchEditText.setOnFocusChangeListener(this::onSearchFocusChanged);

        searchEditText.setOnEditorActionListener(this::onEditorAction);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.debug("agentdev2025beforeTextChanged, s: " + s + ", count:" + count
                        + ", after: " + after + ", edit text len:" + searchEditText.getText().length());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.debug("agentdev2025onTextChanged, s:" + s + ", count:" + count + ","
                        + "  edit text len:" + searchEditText.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.debug("agentdev2025afterTextChanged, s:" + s);
                // Every change sends the whole current text to the page, so the setText("") calls
                // in onClearClick and updateUiForType also send an empty keyword.
                String query = s.toString();
                // 根据输入内容显示或隐藏清除按钮
                deleteButton.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
                // 以当前输入执行搜索
                performSearch(query);
            }
        });

        webView.webView.setOnTouchListener(this::onSearchTouch);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onClearClick(View view) {
        // The empty text reaches the watcher, which hides this button and sends an empty search.
        searchEditText.setText("");
    }

    // 取消搜索，恢复常规类型
    private void onCancelClick(View view) {
        // A search-type entry closes here; otherwise focusHandled is reset so later focus changes
        // switch types again, the keyboard is hidden and the screen returns to the normal type
        // without first-time focus handling.
        if (finishOnBack) {
            finish();
            return;
        }
        finishOnBack = false;
        focusHandled = false;
        searchEditText.clearFocus();
        ViewCompat.getWindowInsetsController(searchEditText).hide(WindowInsetsCompat.Type.ime());
        agentType = "intelligent_agent_normal_type";
        updateUiForType(false);
    }

    private void onWebViewRecreated() {
        configWebView();
    }

    // 输入框聚焦时切换为搜索类型，失焦时恢复常规类型
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        Logger.debug("agentdev2025 edit text focus change, hasFocus:" + hasFocus);
        // Set by the search key or a page touch right before their clearFocus, so that loss of
        // focus keeps the search type.
        if (focusHandled) {
            return;
        }
        if (hasFocus) {
            ViewCompat.getWindowInsetsController(searchEditText).show(WindowInsetsCompat.Type.ime());
            agentType = "intelligent_agent_search_type";
        } else {
            ViewCompat.getWindowInsetsController(searchEditText).hide(WindowInsetsCompat.Type.ime());
            agentType = "intelligent_agent_normal_type";
        }
        // isFirst is false, so focus is neither requested nor cleared again from inside this focus
        // callback.
        updateUiForType(false);
    }

    // 键盘搜索键触发搜索
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        Logger.debug("agentdev2025 onEditorAction called. actionId:" + actionId);
        // Only the keyboard search action is consumed; focusHandled is set before clearFocus so
        // the focus listener leaves agentType as search, and the full text is sent once more.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Logger.debug("agentdev2025 onEditorAction called. actionId:");
            focusHandled = true;
            searchEditText.clearFocus();
            ViewCompat.getWindowInsetsController(searchEditText).hide(WindowInsetsCompat.Type.ime());
            performSearch(searchEditText.getText().toString());
            return true;
        }
        return false;
    }

    // 搜索类型下触摸页面时收起键盘
    private boolean onSearchTouch(View view, MotionEvent event) {
        Logger.debug("agentdev2025 onTouch called.");
        // In the normal type the touch is left alone.
        if (AgentTypeMapper.INSTANCE.isNormalType(agentType)) {
            return false;
        }
        focusHandled = true;
        searchEditText.clearFocus();
        ViewCompat.getWindowInsetsController(searchEditText).hide(WindowInsetsCompat.Type.ime());
        // Returns false in both branches so the WebView still handles the touch.
        return false;
    }

    // 初始化视图
    public final void initView() {
        // All views must be found before updateUiForType runs, since it touches each of them and
        // the WebView; listeners are attached only later, so its setText and focus calls here
        // reach no watcher or focus callback.
        backButton = findViewById(R.id.iv_back);
        searchEditText = findViewById(R.id.et_search);
        cancelButton = findViewById(R.id.tv_cancel);
        webView = findViewById(R.id.webview_content);

        deleteButton = findViewById(R.id.iv_delete);
        updateUiForType(true);
    }

    // 内部 JS 调用分发
    public final void internalCallNative(String eventName, String jsBridgeParma) {
        // Runs on the UI thread (callNative posts it there); only the app's own pages get the bridge.
        if (!UrlGuard.isAppPage(webView.getWebView().getUrl())) {
            return;
        }
        // Events are matched by exact name; unknown names do nothing.
        if (TextUtils.equals(eventName, "web_base_open_full_screen_web")) {
            try {
                JSONObject parma = new JSONObject(jsBridgeParma);
                // 取出目标链接
                String url = parma.optString("url");
                // An empty or missing url stops the request; keyboardChange is forwarded only when
                // non-empty, and the two flags default to false.
                if (TextUtils.isEmpty(url)) {
                    Logger.error("agentdev2025 failed to open h5 page, create agent failed.");
                    return;
                }
                String keyboardChange = parma.optString("keyboardChange");
                boolean hideLoading = parma.optBoolean("hideLoading", false);
                boolean showDarkBg = parma.optBoolean("showDarkBg", false);

                Intent intent = new Intent(this, FullScreenWebViewContainerActivity.class);
                intent.putExtra("url", url);
                if (!TextUtils.isEmpty(keyboardChange)) {
                    intent.putExtra("keyboardChange", keyboardChange);
                }
                intent.putExtra("hideLoading", hideLoading);
                intent.putExtra("showDarkBg", showDarkBg);
                startActivity(intent);
            } catch (JSONException er) {
                Logger.error("agentdev2025 failed to open h5 page, create agent failed.");
            }
        } else if (TextUtils.equals(eventName, "create_agent_dialog")) {
            CreateAgentHelper.showCreateAgentDialog(this);
        } else if (TextUtils.equals(eventName, "copy_to_clipboard")) {
            copyToClipboard(eventName, jsBridgeParma);
        } else if (TextUtils.equals(eventName, "homepage_to_detail_bot")) {
            navigateToQuadeRioDetails(eventName,jsBridgeParma);
        } else if (TextUtils.equals(eventName, "jsBridgeReady")) {
            // Readiness handshake: state is pushed again right away so the page now receives
            // jsbReady=true.
            jsBridgeReady = true;
            pushStateToJs();
        } else if (TextUtils.equals(eventName, "chatglm_log")) {
            try {
                JSONObject parma = new JSONObject(jsBridgeParma);
                String level = parma.optString("level");
                String tag = parma.optString("tag");
                String msg = parma.optString("msg");

                // Logs on the page's behalf with its own level, tag and message; bad parameters
                // only log an exception.
                Logger.log(level, tag, msg);
            } catch (Exception er) {
                Logger.exception("agentdev2025", "failed to print chatglm_log.", er);
            }
        } else if (eventName.equals("open_new_web")) {
            try {
                JSONObject jsonObject = new JSONObject(jsBridgeParma);
                // getString throws when url is missing, which lands in the catch; the optional
                // keys are read only when present, so their defaults otherwise stay.
                String url = jsonObject.getString("url");
                String backColor = "";
                if (jsonObject.has("backColor")) {
                    backColor = jsonObject.getString("backColor");
                }
                boolean canback = false;
                if (jsonObject.has("canback")) {
                    canback = jsonObject.getBoolean("canback");
                }
                boolean isHideBack = false;
                if (jsonObject.has("isHideBack")) {
                    isHideBack = jsonObject.getBoolean("isHideBack");
                }
                String finalBackColor = backColor;
                boolean finalCanback = canback;
                boolean finalIsHideBack = isHideBack;
                // This handler already runs on the UI thread, so runOnUiThread runs the block at
                // once; the page opens only for a non-empty url that ActionThrottle does not count
                // as a repeated tap.
                runOnUiThread(() -> {
                    // 链接非空且非频繁触发时才打开落地页
                    if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
                        gotoLandActivity(url, finalBackColor, finalCanback, finalIsHideBack);
                    }
                });
            } catch (JSONException ex) {
                Logger.error("agentdev2025 failed to deal event: + " + eventName + ", e:" + ex);
            }
        } else if (TextUtils.equals(eventName, "web_base_open_with_browser")) {
            try {
                JSONObject paramsJson = new JSONObject(jsBridgeParma);
                // A missing jump_url becomes an empty string; any failure to start the view intent
                // is caught and only logged.
                String jumpUrl = paramsJson.optString("jump_url");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(jumpUrl));
                startActivity(intent);
            } catch (Exception e) {
                Logger.error("agentdev2025 failed to open to outer browser.");
            }
        } else if (eventName.equals("web_base_vibrate")) {
            // 震动
            Context ctx = AppContext.getInstance().getContext();
            // Uses the application context from AppContext rather than this activity.
            VibrateUtils.vibrate(ctx);
        } else if (TextUtils.equals(eventName, "open_to_video_bot")) {
            openVideoBot(jsBridgeParma);
        } else if (eventName.equals("user_not_login")) {
            // Login opens only when the network is available; otherwise a toast is shown.
            if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                LoginActivity.gotoLoginActivity(this);
            } else {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络");
            }
        } else if (eventName.equals("home_agent_status_change")) {
            // 标记智能体状态发生变化
            AppConfig.getInstance().agentStatusChanged = true;
        }  else if (eventName.equals("home_agent_status_change")) {
            // 标记智能体状态发生变化
            AppConfig.getInstance().agentStatusChanged = true;
        } else if (TextUtils.equals(eventName, "open_4o")) {
            try {
                JSONObject parma = new JSONObject(jsBridgeParma);
                callType = parma.optString("type");
                sceneId = parma.optString("video_scene_id");
            } catch (Exception er) {
                Logger.exception("agentdev2025", " failed to fetch url", er);
            }
            // If the parameters fail to parse, the previous callType and sceneId are kept and the
            // call is still started.
            enterVoiceCall4o();
        }

    }

    // 跳转到助手详情
    public final void navigateToQuadeRioDetails(String eventName,String jsBridgeParma) {
        try {
            JSONObject parma = new JSONObject(jsBridgeParma);
            String assistantId = parma.optString("assistant_id", "");

            // Assistants AgentTypeChecker marks as voice-call agents skip the detail screen and
            // start a call with the current callType and sceneId; others go to AgentUtils with the
            // whole parameter object.
            if (AgentTypeChecker.isVoiceCallAgent(assistantId)) {
                enterVoiceCall4o();
                return;
            }

            AgentUtils.startAgentActivity(this, assistantId, parma);

        } catch (Exception er) {
            Logger.error("agentdev2025 failed to deal event: + " + eventName + ", e:" + er);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are read again after a configuration change such as a light or dark mode
        // switch, so the search box, root background and status bar follow the new values; status
        // bar lightness follows the dark-mode check.
        getWindow().getDecorView().postInvalidate();
        //设置搜索框的背景
        searchEditText.setBackground(getDrawable(R.drawable.intelligent_agent_center_et_bg));
        searchEditText.setTextColor(getResources().getColor(R.color.nav_background));
        // 统一刷新根视图背景
        findViewById(R.id.cl_parent).setBackgroundColor(getResources().getColor(R.color.background));
        boolean isDarkMode = ThemeUtils.isDarkMode(this);
        WindowUtils.setLightStatusBar(getWindow(), !isDarkMode);
        WindowUtils.setStatusBarColor(this, R.color.background);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Status bar styling is applied before super.onCreate and before the content view is set.
        WindowUtils.setLightStatusBarIcons(getWindow());
        // 设置状态栏颜色
        WindowUtils.setStatusBarColor(this, R.color.background);
        boolean isDarkMode = ThemeUtils.isDarkMode(this);
        WindowUtils.setLightStatusBar(getWindow(), !isDarkMode);
        super.onCreate(savedInstanceState);
        // 注册语音通话启动器
        registerVoiceCallLauncher();
        // 设置内容视图
        setContentView(R.layout.activity_intelligent_agent_center);

        // 读取入参并解析类型
        parseArguments();

        // 初始化视图并设置监听
        initView();

        // 加载页面地址
        String url = getIntent().getStringExtra("url");
        webView.webView.setBackgroundColor(getColor(R.color.background_gray));
        // parseArguments must run before initView, whose updateUiForType reads agentType; the
        // pushStateToJs call at the end sends state again while jsBridgeReady is still false.
        webView.loadUrl(url);
        configWebView();
        initListener();

        // 初始化后立即同步状态到H5
        pushStateToJs();
    }

    // 通知H5当前智能体状态
    public final void notifyH5AgentState() {
        JSONObject parma = new JSONObject();
        try {
            // H5 约定的状态码：搜索类=2，其余=1
            String state = !AgentTypeMapper.INSTANCE.isNormalType(agentType)
                    && AgentTypeMapper.INSTANCE.isSearchType(agentType) ? "2" : "1";
            parma.put("state", state);
            // Unlike pushStateToJs, this goes through callJS as the agentCenterState event, e.g.
            // {"state":"1"} URL-encoded into ChatglmOpenNativeBridge.calljs.
            callJS("agentCenterState", parma.toString());
        } catch (JSONException jSONException) {
            Logger.error("agentdev2025 failed to notifyH5AgentState, because occur e:" + jSONException);
        }
    }

    // 解析入参，决定类型
    public final void parseArguments() {
        // agentType never stays empty: a missing intent or an empty extra both fall back to the
        // normal type, and finishOnBack is set true only here.
        Intent intent = getIntent();
        if (intent == null) {
            agentType = "intelligent_agent_normal_type"; // 默认常规
            return;
        }

        agentType = intent.getStringExtra("intelligent_agent_type");
        if (TextUtils.isEmpty(agentType)) {
            agentType = "intelligent_agent_normal_type";
        }

        // 搜索类点击取消时直接结束 Activity
        if (AgentTypeMapper.INSTANCE.isSearchType(agentType)) {
            finishOnBack = true;
        }
    }

    // 打开视频智能体详情页
    public final void openVideoBot(String jsBridgeParma) {
        Logger.error("agentdev2025 openQingyingPage called.");

        try {
            JSONObject parma = new JSONObject(jsBridgeParma);
            // Opens the agent screen for a fixed assistant id with the page's parameters; parse
            // failures only log.
            AgentUtils.startAgentActivity(this, "668d03b2e99d661ed3c32516", parma);
        } catch (Exception e) {
            Logger.error("agentdev2025 failed to open to video bot.");
        }
    }

    // 同步当前搜索词并通知JS
    public final void performSearch(String query) {
        // Called from the text watcher on every edit and from the search key, so the page can
        // receive the same keyword more than once.
        Logger.error("agentdev2025 performSearch called. contentSearchKeyword:" + query);
        JSONObject parma = new JSONObject();
        try {
            parma.put("keyword", query);
            callJS("agentSearch", parma.toString());
        } catch (JSONException jSONException) {
            Logger.error("agentdev2025 failed to performSearch, because occur e:" + jSONException);
        }
    }

    // 按类型更新界面
    public final void updateUiForType(boolean isFirst) {
        // 同步状态到H5
        pushStateToJs();
        // 同步智能体状态到H5
        notifyH5AgentState();

        // Both state senders run before the views change. The normal and fallback branches show
        // back, hide cancel and empty the box, which sends an empty search once the watcher is
        // attached; only the fallback hides the delete button directly.
        if (AgentTypeMapper.INSTANCE.isNormalType(agentType)) {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);

            if (isFirst) {
                searchEditText.clearFocus();
            }
            // 清空输入
            searchEditText.setText("");
        } else if (AgentTypeMapper.INSTANCE.isSearchType(agentType)) {
            // 仅在第一次时请求聚焦
            backButton.setVisibility(View.GONE);
            // The search type keeps the typed text, and focus is requested only on first setup,
            // because later calls come from focus or cancel handling.
            cancelButton.setVisibility(View.VISIBLE);
            if (isFirst) {
                searchEditText.requestFocus();
            }
        } else {
            backButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            if (isFirst) {
                searchEditText.clearFocus();
            }
            // 清空输入
            searchEditText.setText("");
        }
    }


}
