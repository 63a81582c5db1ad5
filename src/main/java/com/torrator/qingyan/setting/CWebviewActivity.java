/*
 * Hosts a web page in an AMWebview, registers itself as the page's JavaScript interface, and turns
 * named bridge events from the page into native screens, dialogs, downloads, payments and
 * permission prompts. A call from the page enters through callNative on a bridge thread and is
 * re-posted to the UI thread. There the current page URL is checked, the event is passed to
 * NativeCallUtil, and then it is matched against this class's own chain of event names. Messages
 * going the other way pass through callJS, which evaluates a page-side calljs function on the main
 * thread with a URL-encoded parameter. onCreate reads intent extras to set up the toolbar, share
 * button and notice strip, and registers the activity-result launchers. The bridge-ready flag, the
 * pending file-chooser callback, the video URL and name kept across a permission request, and the
 * m4o fields read when a banner routes to a call are state shared between these paths.
 */
package com.torrator.qingyan.setting;

import app.util3.VibrateUtils;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import app.dialog.CustomAlertDialog;
import auth.LoginCallback;
import auth.LoginManager;
import androidx.activity.result.contract.ActivityResultContracts;
import app.filechooser.FileChooserHelper;
import app.util.ChatNavigator;
import app.util.DateUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import preview.PreviewActionListener;
import jsbridge.NativeCallUtil;
import listener.BottomItemClickListener;
import navigation.BannerNavigator;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCallback;
import app.dialog.LoadingDialogManager;
import app.logging.Logger;
import pub.devrel.easypermissions.AfterPermissionGranted;
import app.ui.popup.AlertDialogBuilder;
import popup.VipPopupHelper;
import app.util3.ActionThrottle;
import app.util3.AgentIdChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.DebugUtils;
import app.util3.DownloadUtil;
import app.util3.FlutterMessageEvent;
import app.util3.HttpUtils;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;
import app.util3.NotificationHelper;
import app.util3.PermissionPageUtils;
import util.SettingsNavigator;
import app.util3.ShortcutCompat;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.UrlGuard;
import app.util3.UrlUtils;
import app.util3.Analytics;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.OriginWebViewActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.aiimage.AIEditActivity;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.order.TradeInfo;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.MainActivity;
import com.torrator.qingyan.community.AgentCommunityActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.FestivalActivity;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.history.AddPartnerActivity;
import com.torrator.qingyan.history.ClawChatRoute;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.login.LoginEvent;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.ShareParams;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.pay.PayDialogFragment;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CWebviewActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "CWebviewActivity";
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;
    public static final int DOWN_VIDEO_TO_ALBUM = 1003;
    /**
     * Read from the "isdelback" extra. When true, the back icon becomes the delete icon and
     * onBackPressed closes the activity instead of walking back through the web history.
     */
    private boolean isDelBack;
    /**
     * Read from the "is_show_more" extra. It gates the notification-permission strip, the
     * long-press suppression on the page, and the read-all call made when the screen closes.
     */
    private boolean isShowMore;
    private View mLayoutMore;
    private ImageView mPreView;
    private PopupWindow mMorePopupWindow;
    /**
     * Read from the "voice_id" extra. A non-empty value shows the subtitle button, which opens a
     * full-screen web page with voice_id appended as a query parameter.
     */
    private String voiceId;
    /**
     * The save_video branch writes this and mDownloadVideoName before it asks for storage
     * permission. downVideoToAlbum can then restart the same download after the grant arrives
     * asynchronously.
     */
    private String mVideoUrl = "";
    private String mDownloadVideoName = "";
    /**
     * Kept so that a successful result from aiEditLauncher can dismiss the preview dialog that
     * started the edit.
     */
    private ImagePreviewBuilder photoView;
    private Uri[] results;
    /**
     * The WebView's pending file-chooser callback. onShowFileChooser stores it, and
     * FileChooserHelper reads it and clears it through the getCallback and clearCallback pair
     * registered in onCreate.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ActivityResultLauncher aiEditLauncher;

    /**
     * Opens the agent community page. When that page returns refresh=true, the result is forwarded
     * as this activity's own result and this activity finishes.
     */
    private ActivityResultLauncher publishAgentCommunity;
    /**
     * Launches the notification settings screen. On return, the notice strip is re-evaluated so it
     * hides once the permission has been granted.
     */
    private ActivityResultLauncher seetingtLauncher;
    private ActivityResultLauncher mUpload;

    /**
     * Starts the call screen. A returned non-zero call timestamp opens the voice-call feedback
     * dialog.
     */
    private ActivityResultLauncher mVoiceCallActivityResultLauncher;

    /**
     * The jump_page branch writes this from params.live_type. enterVoiceCall4o selects the Video
     * call mode only when the value is exactly "video".
     */
    private String m4oType;
    /**
     * The jump_page branch writes this from params.live_scene. When it is non-empty,
     * enterVoiceCall4o passes it as the scene id; otherwise it passes an empty id.
     */
    private String m4oVideoSceneId;
    /**
     * JSBridge是否准备好了
     */
    private boolean mJsJsBridgeReady;

    private WebView webView;
    private boolean isToast;
    /**
     * Shared by both download call sites. It shows the saving dialog through the activity's
     * fragment manager when the download starts and dismisses it when the download stops.
     */
    private final DownloadUtil.ProgressListener mOnDownloadVideoListener =
            new DownloadUtil.ProgressListener() {
        @Override
        public void onStart() {
            LoadingDialogManager.getInstance().show(CWebviewActivity.this.getFragmentManager(), "保存中");
        }

        @Override
        public void onStop() {
            LoadingDialogManager.getInstance().dismiss();
        }
    };

    /**
     * Sends "visible" to the page only after the page has declared its bridge ready and only while
     * the activity is not destroyed. onResume sends the same message directly, without checking
     * the flag.
     */
    private void callVisibilityState() {
        if (!mJsJsBridgeReady) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        callJS("visibilityState", "visible");
    }

    // 配置获取事件
    private void configWebView() {
        // Exposes this activity to page scripts under a fixed object name. Of its methods, only
        // the ones annotated with @JavascriptInterface, which here means callNative, can be called
        // from the page.
        mWebView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
    }

    private void initWebViewListener() {
        // AMWebview reports when it replaces its inner WebView. The replacement has no JavaScript
        // interface yet, so configWebView registers it again.
        mWebView.setOnWebViewReCreateListener(this::configWebView);
    }

    AMWebview mWebView;
    private final String CALL_JS_SETTOKEN = "setToken";

    /**
     * May be called from any thread. MainThreadRunner moves the work to the main thread, because
     * WebView methods such as evaluateJavascript must run on the UI thread.
     */
    public void callJS(final String event, final String param) {
        new MainThreadRunner(new MainThreadRunner.Callback() {
            @Override
            public void execute() {
                evaluateJavascript(event, param);
            }
        }).runOnMainThread();
    }

    /**
     * js调用Android
     *
     * @param eventName
     * @param jsBridgeParam
     */
    @JavascriptInterface
    public void callNative(String eventName, String jsBridgeParam) {
        // An empty event name is logged and dropped before any thread switch or URL check.
        if (TextUtils.isEmpty(eventName)) {
            Logger.error(TAG + " callNative called, event:" + eventName);
            return;
        }
        // The page's url can be read on the UI thread only; only the app's own pages get the bridge.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posting calls this same method on the UI thread, so everything below it runs on
            // the main thread. Later Handler.post calls therefore queue a follow-up step instead
            // of changing threads.
            runOnUiThread(() -> callNative(eventName, jsBridgeParam));
            return;
        }
        // When there is no inner WebView or the URL is rejected, the call returns silently and the
        // page gets no reply.
        if (mWebView.webView == null || !UrlGuard.isAppPage(mWebView.webView.getUrl())) {
            return;
        }

        Logger.info(TAG, "jsBridgeParma... " + eventName + "..." + jsBridgeParam);
        if (!TextUtils.isEmpty(jsBridgeParam)) {
            Logger.debug(TAG + "jsCallNative param: " + jsBridgeParam);
        }

        // This code already runs on the main thread, so runOnUiThread executes the runnable at
        // once. NativeCallUtil therefore sees each accepted event before the name checks below,
        // and both handlers can act on the same event.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NativeCallUtil.handleBridgeCall(eventName, jsBridgeParam, CWebviewActivity.this, CWebviewActivity.this.mWebView.webView);
            }
        });

        // Event names are compared in order and the first match wins. A name that matches none of
        // them is handled only by NativeCallUtil above.
        if (TextUtils.equals(eventName, "homepage_to_detail_bot")) {
            navigateToQuadeRioDetails(eventName, jsBridgeParam);
        } else if (TextUtils.equals(eventName, "homepage_to_detail_bot_needlogin")) {
            // Navigation happens only after a successful login. Closing the login screen or
            // failing to log in leaves the user on this page.
            LoginManager.getInstance().login(this, new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    navigateToQuadeRioDetails(eventName, jsBridgeParam);
                }

                @Override
                public void onLoginActivityClose() {

                }

                @Override
                public void onLoginFail() {

                }
            });
        } else if (eventName.equals("preview_image")) {
            // 预览图片地址
            if (!TextUtils.isEmpty(jsBridgeParam)) {
                // The preview is queued on the main looper, so it runs after this call returns.
                // requireLogin decides whether the preview opens at all.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (ChatNavigator.INSTANCE.requireLogin(this)){
                        parseAndLookBigImage(jsBridgeParam);
                    }
                });
            }
        } else if (TextUtils.equals(eventName, "web_base_close")) {
            finish();
        } else if (TextUtils.equals(eventName, "close_current_h5_page")) {
            finish();
        } else if (TextUtils.equals(eventName, "open_new_web")) {
            try {
                // The "url" key is required: getString throws when it is missing, and the empty
                // catch below drops the event with no log. Optional keys fall back to defaults.
                // For example, {"url":"a","canback":true} gives backColor "", canBack true and
                // isHideBack false.
                JSONObject jsonObj = new JSONObject(jsBridgeParam);
                final String url = jsonObj.getString("url");
                final String backColor = jsonObj.has("backColor") ? jsonObj.getString("backColor") : "";
                final boolean canBack = jsonObj.has("canback") ? jsonObj.getBoolean("canback") : false;
                final boolean isHideBack = jsonObj.has("isHideBack") ? jsonObj.getBoolean("isHideBack") : false;

                runOnUiThread(() -> {
                    if (!StringUtils.isEmptyOrNull(url)) {

                        // Rapid repeated requests are dropped, so a double trigger from the page
                        // opens only one landing page.
                        if (!ActionThrottle.isRepeatedTap()) {
                            gotoLandActivity(url, backColor, canBack, isHideBack);
                        }
                    }
                });
            } catch (JSONException e) {
            }
        } else if (eventName.equals("openWebviewWithTitle")) {
            // content={url:'',title:''}
            try {
                // Picks the target screen in order: night_mode true opens
                // CWebviewNightModeActivity, link_type "external_link" opens
                // OriginWebViewActivity, and anything else opens another CWebviewActivity. A
                // missing url throws and the event is ignored.
                JSONObject jsonObj = new JSONObject(jsBridgeParam);
                final String url = jsonObj.getString("url");
                final String title = jsonObj.has("title") ? jsonObj.getString("title") : null;
                final boolean canBack = jsonObj.has("canback") ? jsonObj.getBoolean("canback") : false;
                final String linkType = jsonObj.optString("link_type", "");
                final boolean isNightMode = jsonObj.optBoolean("night_mode", false);
                final boolean req_noti_auth = jsonObj.optBoolean("req_noti_auth", false);
                final boolean forceDarkAllowed = jsonObj.optBoolean("forceDarkAllowed", true);
                CWebviewActivity _this = this;
                runOnUiThread(() -> {
                    if (!StringUtils.isEmptyOrNull(url)) {
                        if (ActionThrottle.isRepeatedTap()) {
                            return;
                        }
                        if (_this == null) {
                            return;
                        }
                        // The UI-thread step can run after the activity has started closing, so a
                        // finishing or destroyed activity starts nothing.
                        if (_this.isFinishing() || _this.isDestroyed()) {
                            return;
                        }
                        Intent intent;
                        if (isNightMode) { //夜间模式
                            intent = new Intent(_this, CWebviewNightModeActivity.class);
                        } else {
                            // 如果链接是外跳链接
                            if (TextUtils.equals(linkType, "external_link")) {
                                intent = new Intent(_this, OriginWebViewActivity.class);
                            } else {
                                intent = new Intent(_this, CWebviewActivity.class);
                            }

                        }
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                        // canback is inverted into isdelback. canback true gives isdelback false,
                        // so in the new screen the back key walks through the web history; canback
                        // false or missing makes back close the screen.
                        intent.putExtra("isdelback", !canBack);
                        intent.putExtra("req_noti_auth", req_noti_auth);
                        intent.putExtra("forceDarkAllowed", forceDarkAllowed);
                        _this.startActivity(intent);
                    }

                });
            } catch (JSONException e) {
            }
        } else if (TextUtils.equals(eventName, "chatglm_log")) {
            try {
                // Forwards a log line from the page to the native logger. Missing level, tag or
                // msg keys become empty strings, and invalid JSON is logged as an exception.
                JSONObject jsonObj = new JSONObject(jsBridgeParam);
                String logLevel = jsonObj.optString("level");
                String logTag = jsonObj.optString("tag");
                String logMsg = jsonObj.optString("msg");
                Logger.print(logLevel, logTag, logMsg);
            } catch (Exception e) {
                Logger.exception(TAG, "failed to print " + eventName + ".", e);
            }
        } else if (eventName.equals("web_base_open_full_screen_web")) {//打开h5 content=url
            openFullScreenWeb(jsBridgeParam);
        } else if (eventName.equals("delete_msg")) {
            try {
                // Reads feed_id, with an empty default, and asks the user for confirmation. Only
                // the dialog's confirm button sends the id back to the page as delete_msg.
                JSONObject json = new JSONObject(jsBridgeParam);
                String id = json.optString("feed_id");
                runOnUiThread(() -> showDelDialog(id));
            } catch (Exception e) {
                Logger.exception(TAG, "failed to print chatglm_log.", e);
            }
        } else if (TextUtils.equals(eventName, "web_base_open_with_browser")) {
            try {
                // Opens jump_url with ACTION_VIEW. When no app can handle it, startActivity
                // throws, and the exception is caught and logged.
                JSONObject json = new JSONObject(jsBridgeParam);
                String url = json.optString("jump_url");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Logger.error(TAG + " failed to open to outer browser.");
            }
        } else if (eventName.equals("web_base_open_full_screen_web")) {//打开h5 content=url
            try {
                JSONObject json = new JSONObject(jsBridgeParam);
                String url = json.optString("url");
                boolean hideLoading = json.optBoolean("hideLoading", false);
                boolean showDarkBg = json.optBoolean("showDarkBg", false);
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG + " failed to open h5 page, create agent failed.");
                    return;
                }
                runOnUiThread(() -> {
                    Intent intent = new Intent(CWebviewActivity.this, FullScreenWebViewContainerActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("hideLoading", hideLoading);
                    intent.putExtra("showDarkBg", showDarkBg);
                    startActivity(intent);
                });
            } catch (JSONException e) {
                Logger.error(TAG + " failed to open h5 page, create agent failed.");
            }
        } else if (eventName.equals("user_not_login")) {
            // Opens the login screen only when a network is available; otherwise it shows a
            // network-error toast and stays on the page.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {//是否有网络
                    LoginActivity.gotoLoginActivity(this);
                } else {//网络无法访问
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络");
                }
            });
        } else if (eventName.equals("web_base_vibrate")) {
            //震动
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VibrateUtils.vibrate(AppContext.getInstance().getContext());
                }
            });

        } else if (TextUtils.equals(eventName, "promotional_spend")) {
            runOnUiThread(this::handlePromotionalSpend);
        } else if (TextUtils.equals("jsBridgeReady", eventName)) {
            // Sets the ready flag and then sends the visibility state, so the page's first
            // visibility message comes right after it declares itself ready.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mJsJsBridgeReady = true;
                    callVisibilityState();
                }
            });
        } else if (eventName.equals("home_agent_status_change")) {
            // Only raises the shared flag that the home agent list changed; no dialog or page call
            // follows.
            AppConfig.getInstance().homeAgentStatusChanged = true;
        } else if (eventName.equals("open_agent_share_panel")) {
            //打开智能体分享弹框
            Logger.warn("open_agent_share_panel", "isDarkMode:" + ThemeUtils.isDarkMode(this));
            try {
                JSONObject json = new JSONObject(jsBridgeParam);
                AppConfig.getInstance().homeAgentStatusChanged = true;
                final String assistantId = json.optString("agent_id", "");
                String agentStatus = json.optString("agent_status", "");
                boolean isToolkitTop = json.optBoolean("is_toolkit_top", false);
                // The scene type comes from two inputs. agent_status "1" gives "13" when the agent
                // is pinned to the toolkit top and "12" otherwise; any other status gives "15" or
                // "14". For example, {"agent_status":"2","is_toolkit_top":true} gives "15".
                String sceneType;
                if (agentStatus.equals("1")) {
                    if (isToolkitTop) {
                        sceneType = "13";
                    } else {
                        sceneType = "12";
                    }
                } else {
                    if (isToolkitTop) {
                        sceneType = "15";
                    } else {
                        sceneType = "14";
                    }
                }
                final String finalStatus = sceneType;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AgentManagerDialogFragment dialogFragment = AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(), assistantId, finalStatus, "我的智能体");
                        // showShareFragment can return null, in which case no listener is attached
                        // and the panel's actions have no effect here.
                        if (dialogFragment == null) {
                            return;
                        }
                        dialogFragment.setOnAgentManagerListener(new AgentManagerDialogFragment.ShareActionListener() {
                            public void onAddToHomePageSuc(String agentId) {
                                // Tells the page about the new pinned state through
                                // homeAgentStatusChange, using the same agent_id and
                                // is_toolkit_top fields the page sent, and then closes the panel.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("agent_id", agentId);
                                    json.put("is_toolkit_top", true);
                                    String param = json.toString();
                                    callJS("homeAgentStatusChange", param);
                                } catch (JSONException e) {
                                    Logger.error(TAG + " failed to add agent, e:" + e.getMessage());
                                }
                                dialogFragment.dismiss();
                            }

                            @Override
                            public void onRemovedFromHomePageSuc(String agentId) {

                                JSONObject json = new JSONObject();
                                try {
                                    json.put("agent_id", agentId);
                                    json.put("is_toolkit_top", false);
                                    String param = json.toString();
                                    callJS("homeAgentStatusChange", param);
                                } catch (JSONException e) {
                                    Logger.error(TAG + " failed to remove agent, e:" + e.getMessage());
                                }
                                dialogFragment.dismiss();
                            }

                            @Override
                            public void onImageSaveToPhoto(String imageId) {
                            }

                            @Override
                            public void onImageToChat(String imageId) {
                            }

                            @Override
                            public void onImageToMoments(String imageId) {
                            }

                            @Override
                            public void onCreateShortcut(String assistantId, String pds, String assistantName) {
                                // The explanatory dialog is shown before the shortcut request,
                                // because the shortcut call cannot report whether the launcher
                                // accepted it.
                                showShortcutDialog();
                                ShortcutCompat.addShortcut(CWebviewActivity.this, assistantId, pds, assistantName);
                            }

                            @Override
                            public void onEditAgent(String agentId) {
                                // The edit itself happens in the page. Native code only sends
                                // editAgent with the agent id and closes the panel.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("agent_id", agentId);
                                    String param = json.toString();
                                    callJS("editAgent", param);
                                } catch (JSONException e) {
                                    Logger.error(TAG + " failed to edit agent, e:" + e.getMessage());
                                }
                                dialogFragment.dismiss();

                            }

                            // Opens a second share panel with scene type "5" for the same agent
                            // and leaves the current panel open.
                            public void onGenerateCard(String agentId) {
                                AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(), agentId, "5", "我的智能体");
                            }

                            @Override
                            public void onDeleteAgent(String assistantId, String assistantName) {
                                dialogFragment.dismiss();
                                // The unquoted title is kept only when assistantName is empty. Any
                                // non-empty name is replaced by a title that shows the name
                                // between quote marks.
                                String title = "删除" + assistantName + "后，历史记录将会被一起删除";
                                if (!TextUtils.isEmpty(assistantName)) {
                                    title = "删除“" + assistantName + "”后，历史记录将会被一起删除";
                                }

                                CustomAlertDialog dialog = new CustomAlertDialog(CWebviewActivity.this).build();
                                // An effectively final copy that lets the button listeners,
                                // created inside the builder chain, dismiss the dialog.
                                CustomAlertDialog finalDialog = dialog;
                                dialog.setTitle(title).setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Analytics.getInstance().sendClick("glmsstore", "glms_delet_cancle");

                                        if (finalDialog != null && finalDialog.isShowing()) {
                                            finalDialog.dismiss();
                                        }
                                    }
                                }).setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The page performs the deletion. Native code records the
                                        // click, closes the dialog and sends deleteAgent with the
                                        // agent id.
                                        Analytics.getInstance().sendClick("glmsstore", "glms_delet_done");

                                        if (finalDialog != null && finalDialog.isShowing()) {
                                            finalDialog.dismiss();
                                        }
                                        JSONObject json = new JSONObject();
                                        try {
                                            json.put("agent_id", assistantId);
                                            String param = json.toString();
                                            callJS("deleteAgent", param);
                                        } catch (JSONException e) {
                                            Logger.error(TAG + " failed to delete agent, e:" + e.getMessage());
                                        }
                                    }
                                }).show();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG + " failed to open agent share panel, e:" + e.getMessage());
            }
        } else if (TextUtils.equals(eventName, "request_notification_permission")) {
            runOnUiThread(() -> requestNotificationPermission(jsBridgeParam));
        } else if (eventName.equals("guide_to_open_vip")) {
            runOnUiThread(this::guideToOpenVip);
        } else if (TextUtils.equals(eventName, "show_accelerate_dialog")) {
            try {
                // Both "source" and "from" are required by getString. When either is missing, the
                // empty catch drops the event silently. An empty source shows a toast instead of
                // the pay screen.
                JSONObject json = new JSONObject(jsBridgeParam);
                String payInfo = json.getString("source");
                String from = json.getString("from");
                if (!TextUtils.isEmpty(payInfo)) {
                    new Handler(Looper.getMainLooper()).post(() -> showVideoPayDialogFragment(payInfo, from));
                } else {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "请透传支付来源");
                }
            } catch (JSONException e) {
            }
        } else if (TextUtils.equals(eventName, "open_to_video_bot")) {
            //打开 智能体详情页
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Opens the agent screen from assistant_id, defaulting to an empty string,
                        // and then closes this page so that back returns past it.
                        JSONObject json = new JSONObject(jsBridgeParam);
                        String aiID = json.optString("assistant_id", "");
                        AgentUtils.startAgentActivity(CWebviewActivity.this, aiID, json);
                        finish();
                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to video bot.");
                    }
                }
            });

        } else if (TextUtils.equals(eventName, "close_and_reload_video")) {
            try {
                JSONObject json = new JSONObject(jsBridgeParam);
                // Both prompt and closeHistory are required. The event is posted as sticky, so a
                // subscriber that registers after this activity finishes still receives it.
                String originPrompt = json.getString("prompt");
                String closeHistory = json.getString("closeHistory");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().postSticky(new FlutterMessageEvent("reload_video", originPrompt, closeHistory));
                        finish();
                    }
                });

            } catch (JSONException e) {
            }
        } else if (TextUtils.equals(eventName, "save_video")) {
            //js调native 下载视频
            try {
                // Stores the URL and name in fields before the permission check, so the
                // granted-permission path downloads the same video. A missing name becomes
                // "video_", then the current epoch milliseconds, then ".mp4".
                JSONObject json = new JSONObject(jsBridgeParam);
                mVideoUrl = json.optString("video_url");
                mDownloadVideoName = json.optString("name", "");
                if (mDownloadVideoName.isEmpty()) {
                    mDownloadVideoName = "video_" + System.currentTimeMillis() + ".mp4";
                }
                if (hasStoragePermission(this)) {
                    DownloadUtil.downloadVideo(mVideoUrl, mDownloadVideoName, mOnDownloadVideoListener);
                } else {
                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    // The explanation dialog appears only when no requested permission has been
                    // denied before. The system request follows either way, and a grant reaches
                    // downVideoToAlbum through the annotation.
                    if (!EasyPermissions.somePermissionDenied(this, perms)) {
                        PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(), "媒体权限使用说明", "请授权相册权限，以便将图片保存至相册", "tag_write_storage_permission_info");
                    }
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, DOWN_VIDEO_TO_ALBUM, perms)
                            .setRationale("请授权相册权限，以便将视频保存至相册").setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
                }
            } catch (Exception e) {
                Logger.error("CWebviewActivity failed to save video, e:" + e.getMessage());
            }
        } else if (TextUtils.equals(eventName, "open_video_share_panel")) {
            //分享
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Builds share parameters for a video with scene status "8" and an empty
                        // pds, using video_id as the assistant id. Errors are only logged.
                        JSONObject json = new JSONObject(jsBridgeParam);
                        String videoId = json.optString("video_id");
                        String coverUrl = json.optString("cover_url");
                        String videoUrl = json.optString("video_url");
                        //设置分享
                        ShareParams params = new ShareParams();
                        params.setVideoUrl(videoUrl);
                        params.setCoverUrl(coverUrl);
                        params.setAssistantId(videoId);
                        params.setStatus("8");
                        params.setPds("");
                        AgentManagerDialogFragment.showShareFragment(CWebviewActivity.this.getSupportFragmentManager(), params);
                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to video share panel.");
                    }
                }
            });

        } else if (TextUtils.equals(eventName, "copy_to_clipboard")) {
            try {
                // "value" is required. Because this runs on the main thread, the clipboard is
                // written directly and the confirmation toast follows at once.
                JSONObject json = new JSONObject(jsBridgeParam);
                String value = json.getString("value");
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", value);
                clipboardManager.setPrimaryClip(clip);
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "复制成功");
            } catch (JSONException e) {
            }
        } else if (TextUtils.equals(eventName, "goto_spring_main_page")) {
            try {
                // A missing "from" becomes an empty string. Only invalid JSON stops the
                // navigation, and that case is logged as a warning.
                JSONObject json = new JSONObject(jsBridgeParam);
                String from = json.optString("from", "");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FestivalActivity.startFestivalActivity(CWebviewActivity.this, from);
                    }
                });
            } catch (JSONException e) {
                Logger.warn(TAG, " failed to go to spring main page");
            }

        } else if (eventName.equals("openAgentCommunityFullWebPage")) {
            //打开h5 content=url
            try {
                // An empty url is logged and ignored. Launching through publishAgentCommunity lets
                // a refresh result from that page close this one and pass the result on to the
                // caller.
                JSONObject json = new JSONObject(jsBridgeParam);
                String url = json.optString("url");
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG + " failed to open h5 page.");
                    return;
                }
                String params = json.optString("params");
                boolean forceDarkAllowed = json.optBoolean("forceDarkAllowed", true);
                runOnUiThread(() -> {
                    Intent intent = new Intent(this, AgentCommunityActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("params", params);
                    intent.putExtra("forceDarkAllowed", forceDarkAllowed);
                    publishAgentCommunity.launch(intent);
                });
            } catch (JSONException e) {
                Logger.error(TAG + " failed to open h5 pag.");
            }
        } else if (eventName.equals("isInstallApp")) {
            try {
                // Replies under the same event name with the type echoed back and value "1" or
                // "0". Types other than the two handled ones get no reply at all.
                JSONObject json = new JSONObject(jsBridgeParam);
                String type = json.optString("type");

                JSONObject jsonCallback = new JSONObject();
                jsonCallback.put("type", type);
                if (TextUtils.equals("xiaohs", type)) {
                    jsonCallback.put("value", DebugUtils.isXhsInstalled(AppContext.getInstance().getContext()) ? "1" : "0");
                    callJS(eventName, jsonCallback.toString());
                } else if (TextUtils.equals("weibo", type)) {
                    jsonCallback.put("value", DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext()) ? "1" : "0");
                    callJS(eventName, jsonCallback.toString());
                }
            } catch (JSONException e) {
            }
        } else if (eventName.equals("payOrder")) {
            // The TradeInfo is created outside the try block, so creatOrder still runs when the
            // JSON fails to parse, with the object holding whatever defaults TradeInfo has. For
            // example, is_continue true sets is_wechat false, while is_ali is always set to true.
            TradeInfo tradeInfo = new TradeInfo();
            try {
                JSONObject json = new JSONObject(jsBridgeParam);
                tradeInfo.trade_order_number = json.optString("out_trade_number", "");
                tradeInfo.trade_cost = json.optString("product_value", "");
                tradeInfo.is_ali = true;
                tradeInfo.is_wechat = !json.optBoolean("is_continue", false);
            } catch (JSONException exception) {
            }
            runOnUiThread(() -> creatOrder(tradeInfo));
        } else if (eventName.equals("jump_page")) {
            try {
                // Builds a banner from the page's jump description and sends a message-center
                // click event with the title. The optional params object supplies the prompt, the
                // topic id, the m4o call fields and the drawing options.
                JSONObject jsonObject = new JSONObject(jsBridgeParam);
                int linkType = jsonObject.optInt("type");
                boolean login = jsonObject.optBoolean("need_login");
                String link = jsonObject.optString("target");
                String title = jsonObject.optString("title");
                Map<String, Object> params = new HashMap<>();
                params.put("ct", "message_center_click");
                params.put("extra", title);
                Analytics.getInstance().sendClickWithParams("home", params);
                HomeWelcomeData.BannerBean banner = new HomeWelcomeData.BannerBean();
                JSONObject paramObject = jsonObject.optJSONObject("params");
                if (paramObject != null) {
                    m4oType = paramObject.optString("live_type");
                    m4oVideoSceneId = paramObject.optString("live_scene");// 4o视频场景id
                    banner.setSendPrompt(paramObject.optString("prompt"));
                    banner.setTopic_id(paramObject.optInt("forum_topic_id"));
                    HomeBottomData.Params params1 = (HomeBottomData.Params) JsonUtils.fromJson(paramObject.toString(), HomeBottomData.Params.class);
                    banner.setParams(params1);
                    if (params1 != null) {
                        // Only non-empty drawing options are copied, under renamed keys:
                        // drawing_scale becomes ratio, drawing_effect becomes reference, imgUrl
                        // becomes referenceImg and drawing_style becomes style. With none set, the
                        // extra params are "{}".
                        JSONObject extraParamObject = new JSONObject();
                        if (!TextUtils.isEmpty(params1.getDrawing_scale())) {
                            extraParamObject.put("ratio", params1.getDrawing_scale());
                        }
                        if (!TextUtils.isEmpty(params1.getDrawing_effect())) {
                            extraParamObject.put("reference", params1.getDrawing_effect());
                        }
                        if (!TextUtils.isEmpty(params1.getImgUrl())) {
                            extraParamObject.put("referenceImg", params1.getImgUrl());
                        }
                        if (!TextUtils.isEmpty(params1.getDrawing_style())) {
                            extraParamObject.put("style", params1.getDrawing_style());
                        }
                        banner.setExtraParams(extraParamObject.toString());
                    }
                }
                banner.setLink_type(linkType);
                banner.setLink(link);
                banner.setNeed_login(login);
                banner.setTitle(title);
                // Only the on4oClick route does anything here. It starts a call using the m4o
                // fields stored just above, so those fields must be written before navigate runs.
                BannerNavigator.navigate(banner, this, new BottomItemClickListener() {
                    @Override
                    public void on4oClick(String sceneId) {
                        enterVoiceCall4o();
                    }

                    @Override public void onTextClick(String name) { }
                    @Override public void onItemClickToMemory() { }
                    @Override public void onBottomItemClick(HomeBottomData.BottomData bottomData) { }
                });
            } catch (Exception e) {

            }

        }
    }

    private void enterVoiceCall4o() {
        // Any m4oType other than "video", including null, selects an audio call.
        if (TextUtils.equals(m4oType, "video")) {
            // 4o视频通话
            m4oCallMode = CallMode.Video;
        } else {
            // 4o语音通话
            m4oCallMode = CallMode.Audio;
        }
        try {
            // The launcher is registered in onCreate, so the guard only matters if this runs
            // before registration. In that case the call is skipped with a warning.
            if (mVoiceCallActivityResultLauncher == null) {
                Logger.warn(TAG, "failed to enterVoiceCall4o, e:mVoiceCallActivityResultLauncher is null.");
                return;
            }
            String sceneId = "";
            // 4o场景
            if (!TextUtils.isEmpty(m4oVideoSceneId)) {
                sceneId = m4oVideoSceneId;
            }
            Logger.debug("-----> enterVoiceCall4o launch mSceneId = " + sceneId);
            MainActivity.startCallActivity(this, m4oCallMode.name(), sceneId, false, mVoiceCallActivityResultLauncher);
        } catch (Exception e) {
            Logger.exception(TAG, "failed to enterVoiceCall4o, e:", e);
        }
    }

    /**
     * Defaults to Audio. It is overwritten on each call to enterVoiceCall4o.
     */
    private CallMode m4oCallMode = CallMode.Audio;


    private void parseAndLookBigImage(String param) {
        Analytics.getInstance().sendClick("chatbox", "img_click");
        String assistantId = "";
        // A param that fails to parse leaves assistantId empty. The preview still opens from the
        // raw param, and only the AI-edit flag is affected.
        try {
            JSONObject jsonObject = new JSONObject(param);
            assistantId = jsonObject.optString("assistantId", "");
        } catch (Exception e) {
            Logger.exception(TAG, "parseAndLookBigImage failed", e);
        }
        final String finalAgentId = assistantId;
        photoView = ChatNavigator.INSTANCE.createImagePreview(this, param, new PreviewActionListener() {
            @Override
            public void onClickAIEdit(String uri) {
                Intent intent = new Intent(CWebviewActivity.this, AIEditActivity.class);
                intent.putExtra("image_uri", uri);
                // Tells the editor whether the image came from an agent that AgentIdChecker marks
                // as special. The launcher's result then opens a chat with the edited image.
                intent.putExtra("from_ai_image", AgentIdChecker.isSpecialAgent(finalAgentId));
                aiEditLauncher.launch(intent);
            }

            @Override
            public void onBuyVipClick() {
                Intent intent = new Intent(CWebviewActivity.this, ActivateMemberActivity.class);
                intent.putExtra("from", "bigImage");
                intent.putExtra("param_pay_source", "vip_app_image_big_picture");
                startActivity(intent);
            }

            @Override
            public void onDismiss() {
                Map<String, Object> params = new HashMap<>();
                params.put("ct", "preview_image_close");
                Analytics.getInstance().sendClickWithParams("detail", params);
            }

            @Override
            public void onShareClick(String imageUrl) {
                AgentManagerDialogFragment.showShareFragment(CWebviewActivity.this.getSupportFragmentManager(), "", "16", "bigImage", imageUrl);
            }

            @Override
            public void onClickGenerateVideo(String imageUrl, String imageName) {
                ChatNavigator.INSTANCE.openImageDraw(imageUrl, imageName, CWebviewActivity.this);
            }
        });
        // createImagePreview can return null, and then nothing is shown.
        if (photoView != null) {
            photoView.show(mPreView);
        }
    }

    /**
     * An empty event name sends nothing. Each call that is sent is also reported as a jsb
     * analytics event.
     */
    private void evaluateJavascript(final String event, final String param) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        Logger.debug(TAG + event + ": " + param);

        Analytics.getInstance().sendEvent("pf", "jsb", event, "");
        String encodeParam = param;
        try {
            // The parameter is URL-encoded so that quotes cannot break the single-quoted
            // JavaScript string, and the page must decode it. For example, b c encodes to b+c and
            // becomes b%20c after the replace. If encoding throws, the raw parameter is sent
            // unchanged. The event name is never encoded.
            encodeParam = URLEncoder.encode(param, "UTF-8");
            encodeParam = encodeParam.replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.error(TAG + " failed to evaluateJavascript, because occur e:" + e);
        }
        String javascript = "javascript:ChatglmOpenNativeBridge.calljs('" + event + "', '" + encodeParam + "')";
        Logger.debug(TAG + event + "callJs: " + javascript);
        // The script's return value is ignored. Replies from the page arrive as new callNative
        // calls.
        mWebView.getWebView().evaluateJavascript(javascript, value -> {

        });
    }

    private void gotoLandActivity(String url, String backColor, boolean can_back, boolean isHide) {
        // A non-empty invite code is appended as the "code" query parameter. For example, "a?x=1"
        // with code "K" becomes "a?x=1&code=K".
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            uriBuilder.appendQueryParameter("code", AppConfig.inviteCode);
            url = uriBuilder.build().toString();
        }
        Intent intent = new Intent(this, LandingPageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("backColor", backColor);
        intent.putExtra("canBack", can_back);
        intent.putExtra("hideBack", isHide);
        startActivity(intent);
    }

    private void guideToOpenVip() {
        // The dark-mode background is used when the system is in dark mode; the other arguments
        // stay the same.
        boolean isDarkMode = ThemeUtils.isDarkMode(this);
        int bgResId = com.torrator.qingyan.common.R.drawable.bg_upgrade_vip_qingying;
        if (isDarkMode) {
            bgResId = com.torrator.qingyan.common.R.drawable.bg_upgrade_vip_qingying_night;
        }
        VipPopupHelper.INSTANCE.showVipPopup(this, 2, bgResId, isDarkMode, R.string.vip_benefits_generate_video);
    }

    private void handlePromotionalSpend() {
        // Asks for the first page of at most 100 agent conversations. Both callbacks return early
        // if the activity is already closing, so no screen is started from a dead activity.
        AMServer.getAgentMoreConversationListForPage(1, 100, true, new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (data != null && data.list != null && !data.list.isEmpty()) {
                    // Only the first entry is used, and it needs a non-empty id. agent_id falls
                    // back to assistant_id. Deletion is allowed unless meta_data is missing or its
                    // type is "main".
                    ClawAgentData.ClawData clawData = data.list.get(0);
                    if (clawData != null && !TextUtils.isEmpty(clawData.id)) {
                        String assistantId = clawData.agent_id;
                        if (TextUtils.isEmpty(assistantId)) {
                            assistantId = clawData.assistant_id;
                        }
                        boolean canDelete = false;
                        ClawAgentData.ClawData.MetaData metaData = clawData.meta_data;
                        if (metaData != null) {
                            canDelete = !TextUtils.equals("main", metaData.type);
                        }
                        ClawChatRoute.open(CWebviewActivity.this, assistantId, clawData.id, false, canDelete);
                        return;
                    }
                    // An empty list, a missing first entry, a first entry without an id, or a
                    // failed request all lead to the add-partner screen.
                    AddPartnerActivity.start(CWebviewActivity.this);
                    return;
                }
                AddPartnerActivity.start(CWebviewActivity.this);
            }

            @Override
            public void failed(int code, String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                AddPartnerActivity.start(CWebviewActivity.this);
            }
        });
    }

    private void showShortcutDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(this).build();
        dialog.setTitle("已尝试添加到桌面")
                .setMessage("若添加失败，请开通添加桌面快捷方式权限后重试").setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons close the dialog. The positive button first opens the app's
                        // permission page so the user can allow shortcuts.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }).setPositiveButton("去开通", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionPageUtils.openPermissionPage(CWebviewActivity.this);
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }).show();
    }

    public void creatOrder(TradeInfo tradeInfo) {
        // Opens the pay dialog with a no-op completion callback, so nothing in this activity
        // changes after payment.
        PayDialogFragment.show(tradeInfo, this, false,true,()->{});
    }

    private boolean hasStoragePermission(Context context) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage permission is checked only below API 29. From API 29 on this always returns
        // true, and the download starts without a request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return EasyPermissions.hasPermissions(context, perms);
        } else {
            return true;
        }
    }

    /**
     * EasyPermissions calls this after every permission in request DOWN_VIDEO_TO_ALBUM is granted.
     * The check is repeated before the download reuses the stored URL and name.
     */
    @AfterPermissionGranted(DOWN_VIDEO_TO_ALBUM)
    public void downVideoToAlbum() {
        if (hasStoragePermission(this)) {
            DownloadUtil.downloadVideo(mVideoUrl, mDownloadVideoName, mOnDownloadVideoListener);
        }
    }

    private void showVideoPayDialogFragment(String source, String from) {
        // An empty source opens nothing. Otherwise the member activation screen gets the pay
        // source and entry point as extras.
        if (TextUtils.isEmpty(source)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(this, ActivateMemberActivity.class.getName());
        intent.putExtra("param_pay_source", source);
        intent.putExtra("from", from);
        startActivity(intent);
    }

    private void navigateToQuadeRioDetails(String eventName, String jsBridgeParam) {
        try {
            // A missing assistant_id becomes an empty string. Invalid JSON is logged together with
            // the event name, and nothing opens.
            JSONObject jsonObject = new JSONObject(jsBridgeParam);
            String agentId = jsonObject.optString("assistant_id", "");
            AgentUtils.startAgentActivity(this, agentId, jsonObject);
        } catch (Exception e) {
            Logger.error(TAG + " failed to deal event: + " + eventName + ", e:" + e);
        }
    }

    private void openFullScreenWeb(String jsBridgeParam) {
        try {
            JSONObject json = new JSONObject(jsBridgeParam);
            // An empty url is logged and ignored. keyboardChange is attached only when non-empty,
            // so the receiving screen sees the extra as absent otherwise.
            String url = json.optString("url");
            if (TextUtils.isEmpty(url)) {
                Logger.error(TAG + " failed to open h5 page, create agent failed.");
                return;
            }
            String params = json.optString("params");
            boolean forceDarkAllowed = json.optBoolean("forceDarkAllowed", true);
            boolean hideLoading = json.optBoolean("hideLoading", false);
            boolean showDarkBg = json.optBoolean("showDarkBg", false);
            String keyboardChange = json.optString("keyboardChange");
            runOnUiThread(() -> {
                Intent intent = new Intent(CWebviewActivity.this, FullScreenWebViewContainerActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("params", params);
                intent.putExtra("forceDarkAllowed", forceDarkAllowed);
                intent.putExtra("hideLoading", hideLoading);
                intent.putExtra("showDarkBg", showDarkBg);
                if (!TextUtils.isEmpty(keyboardChange)) {
                    intent.putExtra("keyboardChange", keyboardChange);
                }
                startActivity(intent);
            });
        } catch (JSONException e) {
            Logger.error(TAG + " failed to open h5 page, create agent failed.");
        }
    }

    private void showDelDialog(String feed_id) {
        // An empty feed_id comes from the delete-all menu item. Besides sending delete_msg with an
        // empty id, that case also posts clear_profile_dot to clear the profile badge.
        CustomAlertDialog dialog = new CustomAlertDialog(this).build();
        dialog.reset().setMessage("删除消息后，不可恢复及撤销，是否确认删除？").setNegativeButton("取消", R.color.phone_code_tip, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callJS("delete_msg", feed_id);
                if (TextUtils.isEmpty(feed_id)) {
                    EventBus.getDefault().post(new ChatEvent("clear_profile_dot"));
                }
                Analytics.getInstance().sendClickWithValue("home", "announcement_click", "confirm_delete");
            }
        }).show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The navigation bar is hidden before super.onCreate and before the layout is inflated.
        WindowUtils.hideNavigationBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cwebview);
        Window window = getWindow();
        // The net effect of these three lines leaves the translucent status flag cleared and
        // system-bar background drawing enabled, so the status bar color set below applies.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        window.setStatusBarColor(Color.TRANSPARENT);

        mWebView = findViewById(R.id.wv_cwebview_webview);
        mWebView.setFragmenManager(getSupportFragmentManager());
        mWebView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Error display is turned off and both the container and the inner WebView get a
        // transparent background, so the activity background shows until the page paints.
        mWebView.setShowError(false);
        mWebView.webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        mPreView = findViewById(R.id.img_big_photo);
        // The same launch url is loaded here and later passed to the share button, so sharing
        // always uses the first URL and not the page currently shown.
        String url = getIntent().getStringExtra("url");
        mWebView.loadUrl(url);
        configWebView();
        initWebViewListener();

        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        String title = getIntent().getStringExtra("title");
        TextView tvCWebviewTitle = findViewById(R.id.tv_cwebview_title);
        if (!TextUtils.isEmpty(title)) {
            tvCWebviewTitle.setText(title);
        }
        isDelBack = getIntent().getBooleanExtra("isdelback", false);
        voiceId = getIntent().getStringExtra("voice_id");
        ImageView ivCwebviewBack = findViewById(R.id.iv_cwebview_back);
        TextView tv_cwebview_subtitle = findViewById(R.id.tv_cwebview_subtitle);
        if (!TextUtils.isEmpty(voiceId)) {
            tv_cwebview_subtitle.setVisibility(View.VISIBLE);
            tv_cwebview_subtitle.setOnClickListener(v -> {
                Analytics.getInstance().sendClick("detail", "voice_createagent_click");
                JSONObject jsonCallback = new JSONObject();
                try {
                    jsonCallback.put("url", UrlUtils.appendQueryParam(WebUrls.glmsUrl(), "voice_id", voiceId));
                    openFullScreenWeb(jsonCallback.toString());
                } catch (JSONException e) {
                }

            });
        } else {
            tv_cwebview_subtitle.setVisibility(View.GONE);
        }

        if (isDelBack) {
            ivCwebviewBack.setImageResource(R.drawable.ic_back_del);
        } else {
            ivCwebviewBack.setImageResource(R.drawable.ic_back);
        }
        // The toolbar back button marks notifications read and closes the screen directly,
        // skipping the web history that the back key walks.
        findViewById(R.id.ll_cwebview_back).setOnClickListener(v -> {
            markNotificationsReadIfNeeded();
            finish();
        });
        LinearLayout llCwebviewShare = findViewById(R.id.ll_cwebview_share);
        llCwebviewShare.setOnClickListener(v -> {
            Map<String, Object> params = new HashMap<>();
            params.put("ct", "share_btn_click");
            params.put("extra", url);
            params.put("pds", "三方网页");
            Analytics.getInstance().sendClickWithParams("glms", params);
            AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(), "", "17", "三方网页", url);
        });
        boolean isShare = getIntent().getBooleanExtra("is_share", false);
        if (isShare) {
            llCwebviewShare.setVisibility(View.VISIBLE);
        } else {
            llCwebviewShare.setVisibility(View.GONE);
        }
        isShowMore = getIntent().getBooleanExtra("is_show_more", false);
        mLayoutMore = findViewById(R.id.layout_more);
        LinearLayout llOpenNotice = findViewById(R.id.ll_notice_open);
        LinearLayout llCloseNotice = findViewById(R.id.ll_notice_close);
        // In notice mode, long presses on the page are consumed by returning true, so the
        // WebView's default long-press handling does not run.
        if (isShowMore) {
            mLayoutMore.setVisibility(View.GONE);
            llOpenNotice.setOnClickListener(v -> {
                goSetNotification(this);
            });
            showSettingNotice(llOpenNotice);
            llCloseNotice.setOnClickListener(v -> {
                // Records when the strip was closed. showSettingNotice keeps it hidden for the
                // rest of that calendar day.
                AppConfig.getInstance().setNoticeCloseTime(System.currentTimeMillis());
                llOpenNotice.setVisibility(View.GONE);
            });
            mWebView.webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
        } else {
            mLayoutMore.setVisibility(View.GONE);
            llOpenNotice.setVisibility(View.GONE);
        }
        mLayoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMorePopupMenu(CWebviewActivity.this, mLayoutMore);
            }
        });

        // Activity result launchers must be registered before the activity is started, which is
        // why all of them are created here in onCreate.
        aiEditLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback<ActivityResult>) result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (photoView != null) {
                    photoView.getDialog().requestDismiss(true, true);
                }
                Intent intent = result.getData();
                if (intent != null) {
                    String uri = intent.getStringExtra("result_info");
                    ChatNavigator.INSTANCE.openChatWithInput(this, uri);
                }
            }
        });
        seetingtLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback<ActivityResult>) result -> {
            showSettingNotice(llOpenNotice);
        });
        mUpload = FileChooserHelper.registerChooser(this, new FileChooserHelper.FileChooserCallback() {
            @Override
            public ValueCallback<Uri[]> getCallback() {
                return filePathCallback;
            }

            @Override
            public void clearCallback() {
                filePathCallback = null;
            }
        });
        publishAgentCommunity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Intent data = result.getData();
                if (data != null && data.getBooleanExtra("refresh", false)) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });
        // Replaces the WebView's chrome client. Progress is forwarded to mWebView.onProgressUpdate
        // so the container's progress UI keeps working.
        mWebView.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mWebView.onProgressUpdate(view, newProgress);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An older pending request is answered with null first, so the page's earlier file
                // input completes before a new one begins.
                if (CWebviewActivity.this.filePathCallback != null) {
                    CWebviewActivity.this.filePathCallback.onReceiveValue(null);
                }
                CWebviewActivity.this.filePathCallback = filePathCallback;

                // When the helper declines, the stored callback is cleared and false is returned,
                // so the WebView does not wait for a result.
                if (!FileChooserHelper.handleFileChooser(CWebviewActivity.this, webView, fileChooserParams, mUpload, "image/*")) {
                    CWebviewActivity.this.filePathCallback = null;
                    return false;
                }
                return true;
            }
        });
        mVoiceCallActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (ActivityResultCallback<ActivityResult>) result -> {
            // The feedback dialog appears only for an OK result whose data carries a non-zero call
            // timestamp. The room id may be null.
            if (result.getResultCode() != RESULT_OK) {
                return;
            }
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            long voiceCallTimestamp = data.getLongExtra("param_voice_call_timestamp", 0L);
            String roomId = data.getStringExtra("param_voice_call_room_id");
            if (voiceCallTimestamp == 0) {
                return;
            }
            VoiceCallFeedbackDialogFragment.showInManager(getSupportFragmentManager(), voiceCallTimestamp, roomId, "tag_voice_call_feedback_info");
        });
    }

    @Override
    public void onDestroy() {
        // Tears the web view down before the activity's own destruction runs.
        mWebView.destroyWebView();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(LoginEvent event) {
        String message = event.getMessage();
        // Any login event closes this screen. An empty message closes it at once, and the
        // beta-apply-success message first sets an OK result carrying INTERNAL_BETA_SUCCESS_KEY.
        if (TextUtils.isEmpty(message)) {
            finish();
            Logger.debug(TAG + " onLoginEvent called, but ");
            return;
        }
        Logger.debug(TAG + " onLoginEvent called, event:" + event);
        if (message.equals("internal_beta_go_login")) {

        } else if (TextUtils.equals(message, "internal_beta_apply_success")) {
            Intent intent = new Intent();
            intent.putExtra("INTERNAL_BETA_SUCCESS_KEY", "internal_beta_apply_success");
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onPause() {
        // The EventBus subscription lasts only from onResume to onPause. Unregistering here pairs
        // with the register call in onResume, so each register has a matching unregister.
        EventBus.getDefault().unregister(this);
        callJS("visibilityState", "hidden");
        mWebView.getWebView().onPause();
        super.onPause();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A recreated activity closes itself instead of restoring its page.
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends "visible" without waiting for the ready flag, and registers for events only after
        // super.onResume.
        callJS("visibilityState", "visible");
        EventBus.getDefault().register(this);
        mWebView.getWebView().onResume();
        mWebView.simulateTouchOn(mWebView);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A settings dialog is shown only for the video-save request, and only when a permission
        // is permanently denied. Other denials are ignored.
        if (requestCode == DOWN_VIDEO_TO_ALBUM && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this);
            builder.build().reset().setTitle("存储权限未开启").setMessage("请授权相册权限，以便将视频保存至相册").setNegativeButton
                    ("取消", R.color.phone_code_resend, null).setPositiveButton("去打开", R.color.phone_code_resend, new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SettingsNavigator(CWebviewActivity.this).openAppSettings();
                }
            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks through the web history unless isDelBack is set or the page has no history.
        // Otherwise it marks notifications read and closes.
        if (!isDelBack && mWebView != null && mWebView.getWebView().canGoBack()) {
            mWebView.getWebView().goBack();
        } else {
            markNotificationsReadIfNeeded();
            super.onBackPressed();
        }
    }

    private void showStatusUI(ImageView iv_message_state) {
        // With message state on, the icon is icon_turn_off; with it off, the icon is icon_turn_on.
        if (AppConfig.getInstance().isMessageStateOn()) {
            iv_message_state.setImageResource(R.drawable.icon_turn_off);
        } else {
            iv_message_state.setImageResource(R.drawable.icon_turn_on);
        }
    }

    private void markNotificationsReadIfNeeded() {
        // Runs only in notice mode. The server result is ignored, and any Throwable from issuing
        // the call is logged, so closing is never blocked.
        if (!isShowMore) {
            return;
        }
        try {
            AMServer.readAllNotification(new AMRetrofitCallback<Object>() {
                @Override
                public void success(Object obj) {
                }

                @Override
                public void failed(int result, String errorCode) {
                }
            });
        } catch (Throwable e) {
            Logger.exception(TAG, "readAllNotification failed", e);
        }
    }

    public void showMorePopupMenu(Activity activity, View anchorView) {
        Analytics.getInstance().sendClickWithValue("home", "announcement_click", "more");
        // A new popup is built on each call and stored in the field, so onConfigurationChanged can
        // detect a showing menu and rebuild it. It is placed at 20dp and 80dp from the top-right
        // corner of the window.
        mMorePopupWindow = new PopupWindow(activity);
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.more_menu_layout, null);
        mMorePopupWindow.setContentView(menuView);
        Drawable backgroundDrawable =
                activity.getResources().getDrawable(R.drawable.more_popup_window_bg);
        mMorePopupWindow.setBackgroundDrawable(backgroundDrawable);
        // 显示阴影
        mMorePopupWindow.setElevation(50);
        mMorePopupWindow.setFocusable(true);
        mMorePopupWindow.setOutsideTouchable(true);
        ImageView iv_message_state = menuView.findViewById(R.id.iv_message_state);
        LinearLayout ll_clear_read = menuView.findViewById(R.id.ll_clear_read);
        LinearLayout ll_del_all = menuView.findViewById(R.id.ll_del_all);
        ll_clear_read.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMorePopupWindow.dismiss();
                // Closes the menu, asks the page to mark everything read with an empty parameter,
                // and clears the profile badge through the event bus.
                callJS("read_all", "");
                EventBus.getDefault().post(new ChatEvent("clear_profile_dot"));
                Analytics.getInstance().sendClickWithValue("home", "announcement_click", "allread");
            }
        });
        ll_del_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMorePopupWindow.dismiss();
                showDelDialog("");
                Analytics.getInstance().sendClickWithValue("home", "announcement_click", "all_delete");
            }
        });
        showStatusUI(iv_message_state);
        iv_message_state.setOnClickListener(v -> {
            // Flips the stored message state and redraws the icon. An analytics event is sent only
            // when the state has just been turned off.
            boolean isOpen = !AppConfig.getInstance().isMessageStateOn();
            AppConfig.getInstance().setMessageStateOn(isOpen);
            showStatusUI(iv_message_state);
            if (!AppConfig.getInstance().isMessageStateOn()) {
                Analytics.getInstance().sendClickWithValue("home", "announcement_click", "without_disturbing");
                return;
            }
        });

        mMorePopupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.RIGHT,
                ScreenUtils.dpToPx(activity, 20), ScreenUtils.dpToPx(activity, 80));
    }

    private void showSettingNotice(LinearLayout llOpenNotice) {
        //先判断时间是否在一天以内显示 打开设置
        long currentTimeMillis = System.currentTimeMillis();
        long lastTime = AppConfig.getInstance().getNoticeCloseTime();
        // The strip shows only when the notification permission is missing and the last close time
        // falls on a different day from now. For example, a strip closed earlier today stays
        // hidden.
        boolean match = !EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS) &&
                DateUtils.isDifferentDay(currentTimeMillis, lastTime);
        llOpenNotice.setVisibility(match ? View.VISIBLE : View.GONE);
        if (match) {
            Analytics.getInstance().sendPageView("home", "announcement_push_show");
        }
    }

    /**
     * 跳转通知设置页
     */
    public void goSetNotification(final Context context) {
        Analytics.getInstance().sendClickWithValue("home", "announcement_click", "open_push");
        Intent intent = new Intent();
        // From API 26 the standard package extra is used. Older versions get the legacy
        // app_package and app_uid extras. The launch goes through seetingtLauncher so the strip is
        // re-checked on return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }

        seetingtLauncher.launch(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A visible popup is dismissed and rebuilt so it inflates with the new theme's resources.
        // The background then switches between white and near-black before super runs.
        WindowUtils.setLightStatusBar(getWindow(), !ThemeUtils.isDarkMode(this));
        // 在 onConfigurationChanged 中手动调用刷新操作
        if (mMorePopupWindow != null && mMorePopupWindow.isShowing()) {
            mMorePopupWindow.dismiss();
            showMorePopupMenu(this, mLayoutMore);
        }
        if (!ThemeUtils.isDarkMode(this)) {
            findViewById(R.id.ll_cb_bg).setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            findViewById(R.id.ll_cb_bg).setBackgroundColor(Color.parseColor("#101010"));
        }
        super.onConfigurationChanged(newConfig);
    }

    private void requestNotificationPermission(String jsBridgeParam) {
        // {"content":"请开启通知权限 xxx"}
        String content = "请开启通知权限";
        try {
            JSONObject jsonObject = new JSONObject(jsBridgeParam);
            content = jsonObject.optString("content", "请开启通知权限");
        } catch (Exception e) {
            Logger.exception(TAG, " failed to requestNotificationPermission ", e);
        }
        checkNotificationPermission("show_notification_request_dialog",
                "通知权限未开启",
                content,
               null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Analytics.getInstance().sendClick("detail", "video_push_open_click");
                        NotificationHelper.openNotificationSettings(CWebviewActivity.this);
                    }
                });
    }
}
