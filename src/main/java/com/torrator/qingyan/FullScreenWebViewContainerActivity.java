/*
 * Hosts one web page full screen in an AMWebview and acts as the native side of its JavaScript
 * bridge. The page calls callNative with an event name and a JSON string; the call is moved to the
 * UI thread, given to NativeCallUtil, and then matched against the event names in
 * internalCallNative. Most events start another screen, a permission request, an image
 * pick/crop/upload chain, a camera scan or TTS playback. Their outcomes return to the page through
 * callJS, which URL-encodes the payload and evaluates a calljs call in the WebView. The handlers
 * share mutable fields that one event sets and a later result callback reads, chiefly scene,
 * photoUploadMode, imgUri, assistantId, eduSource, monitorSource and processType, so a newer event
 * overwrites what a pending result will see.
 */
package com.torrator.qingyan;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import loginutils.LoginUtils;

import com.torrator.qingyan.aiimage.AIEditActivity;
import com.torrator.qingyan.bean.CaptureQuestionOutputData;
import com.torrator.qingyan.bean.FilePreviewData;
import com.torrator.qingyan.bean.OnceCaptureOutputData;
import com.torrator.qingyan.bean.OneQuestionOutputData;
import com.torrator.qingyan.bean.haipai.ImageToTextData;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.tts.TimbreInfoFrom;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.community.AgentCommunityActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import com.torrator.qingyan.core.widget.ucrop.UcropRatioTypeDataSource;
import com.torrator.qingyan.history.AddPartnerActivity;
import com.torrator.qingyan.history.ClawChatRoute;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.home.DocReaderDialogFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.ShareParams;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.setting.ConfirmDialog;
import com.torrator.qingyan.setting.UserInfoSetActivity;
import com.torrator.qingyan.setting.timbre.TimbreSettingsActivity;

import app.ui.popup.AlertDialogBuilder;
import popup.VipPopupHelper;

import app.util.ChannelUtils;
import app.util.ChatNavigator;
import app.util.NetworkUtils;
import app.util.StringUtils;
import app.util.UriUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsbridge.NativeCallUtil;


import app.logging.Logger;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.CustomAlertDialog;
import app.dialog.ImagePickDialog;
import app.dialog.LoadingDialogManager;

import preview.PreviewActionListener;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import player.AudioPlayer;
import player.TtsStateListener;

import app.util3.ActionThrottle;
import app.util3.ActivityStateHelper;
import app.util3.CreateAgentHelper;
import app.util3.AgentIdChecker;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.DebugUtils;
import app.util3.BottomSheetMenu;
import app.util3.CameraUtils;
import app.util3.CollectionUtils;
import app.util3.DownloadUtil;
import app.util3.FlutterMessageEvent;
import app.util3.HttpUtils;
import app.util3.ImageUtils;
import app.util3.JsonUtils;
import app.util3.MainThreadHandler;
import app.util3.MainThreadRunner;
import app.util3.MediaUtils;
import app.util3.NotificationHelper;
import app.util3.OpenVideoEvent;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.UploadUtil;
import app.util3.UrlGuard;
import app.util3.Analytics;
import app.util3.VibrateUtils;

import app.agent.reference.ReferenceProvider;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import kotlin.Pair;
import pub.devrel.easypermissions.AfterPermissionGranted;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * 使用AMWebview 显示网页的Activity
 */
public class FullScreenWebViewContainerActivity extends BaseActivity
    implements EasyPermissions.PermissionCallbacks {

  /**
   * Intent extra keys read in parseArguments; openFullScreenWeb writes the same literal keys when
   * it starts a new instance of this activity.
   */
  private static final String EXTRA_URL = "url";
  private static final String EXTRA_PARAM = "params";
  private static final String EXTRA_ISCLOSE = "isClose";//传参h5打开控制是否点击返回需要关闭页面

  /**
   * Set in initView; evaluateJavascript and onBackPressed check it and its WebView for null before
   * use.
   */
  public AMWebview webViewContainer;
  public String url;
  /**
   * When true, back closes the activity even if the WebView has pages to go back to.
   */
  public boolean isClose;
  /**
   * Feature name used in the custom camera permission texts. openCustomCamera overwrites it for
   * known eduSource values and leaves it unchanged otherwise, so it keeps the last hint across
   * calls.
   */
  public String cameraHint = "请授权相机权限，以便拍照上传";
  /**
   * Fallback assistant id used by realOpenCustomCamera when none was passed, and always written as
   * assistant_id by openChatWithImage.
   */
  private static final String ASSISTDNT_ID = "65940acff94777010aa6b796";

  /**
   * Inputs of downPDFToStorage; pdfSource is also echoed back as the id in export_pdf_finish.
   */
  public String pdfUrl = "";
  public String pdfFileName = "";
  public String pdfSource = "";
  /**
   * forceDarkAllowed is applied to the WebView only on jsBridgeReady and only on API 29 and later;
   * hideLoading also keeps the back button hidden when a load fails.
   */
  public boolean forceDarkAllowed = true;
  public boolean hideLoading = false;
  public boolean showDarkBg = false;
  /**
   * Enables the layout listener in initView that resizes the WebView around the soft keyboard.
   */
  public boolean keyboardChange = false;

  /**
   * Shown when a load fails (unless hideLoading is set) and hidden again on reload; a click
   * finishes the activity.
   */
  public View backView;
  public View rootView;

  /**
   * Last keypad height seen by the layout listener; when the same value comes again,
   * onGlobalLayout returns without touching the layout.
   */
  public final int[] keypadHeight = new int[] { 0 };
  /**
   * Created on the first upload_image_pick and reused after that.
   */
  public ImagePickDialog uploadImageDialog;

  /**
   * 0:未知来源
   * 1：主对话区域，单图,隐藏选中框
   * 2：主对话区域，多图,显示选中框和选中数量
   * 3：人脸校验个性化上传
   */
  public int scene = 0;

  /**
   * Permissions of the current album request, set by uploadPhotoAlbum and checked again by
   * OpenImageAlbum after request 1000 is granted, so both use the same array.
   */
  public String[] permissions;
  /**
   * Camera permission checked by takePhoto and again by capturePhotoImage after request 1001.
   */
  public String[] cameraPermissions = {
      Manifest.permission.CAMERA
  };

  /**
   * Last picked or captured image. The camera writes its output Uri here before the photo exists,
   * onEditPageResult then crops it, and handlePhotoCropEvent reuses it when the page asks to crop
   * the same URL; it is set to null when a pick is rejected.
   */
  public Uri imgUri;
  /**
   * True after photo_upload, false after photo_crop and upload_image_pick. Together with scene 2
   * it chooses the crop shape, whether the upload asks for a face check, and which JS callback
   * receives the uploaded URL.
   */
  public boolean photoUploadMode = false;

  /**
   * Written by photo_upload, upload_image_pick, open_custom_camera and stream_tts_play, and read
   * later by uploads, the camera intent and the TTS player factory, so the newest event wins.
   */
  public String assistantId;

  /**
   * Scan options parsed by openCustomCamera, defaulting to "single" and "url".
   */
  public String scanType;

  public String scanResultType;

  /**
   * Shows a blocking loading dialog while a video is saved; shared by the save_video event and
   * downVideoToAlbum.
   */
  public final DownloadUtil.ProgressListener downloadProgressListener = new DownloadUtil.ProgressListener() {
    @Override
    public void onStart() {
      LoadingDialogManager.getInstance().show(getFragmentManager(), "保存中");
    }

    @Override
    public void onStop() {
      LoadingDialogManager.getInstance().dismiss();
    }
  };

  /**
   * Source tags of the current camera scan. They travel with the scan result and are cleared when
   * the scan is cancelled or handleScanResult finishes, so the next scan starts empty.
   */
  public String eduSource = "";
  public String monitorSource = "";

  /**
   * Kept so downVideoToAlbum can run the download after storage permission (request 1003) is
   * granted.
   */
  public String videoUrl = "";
  public String videoName = "";
  /**
   * Parsed from the voice call event; videoType "video" selects CallMode.Video in
   * enterVoiceCall4o, any other value Audio.
   */
  public String videoType;
  public String sceneId;
  /**
   * 根据传入的mode，开始通话
   */
  public CallMode callMode = CallMode.Audio;

  /**
   * 预览图片fragment
   */
  public ImagePreviewBuilder photoPreviewFragment;
  /**
   * Anchor view passed to the image preview when it is shown.
   */
  public ImageView bigPhotoView;
  /**
   * Description dialog shown next to a system permission prompt; onRequestPermissionsResult and
   * the denial dialogs close it through dismissPermissionInfoDialog.
   */
  public PermissionsDescriptionDialogFragment permissionDialog;

  /**
   * When non-empty, finish returns RESULT_OK with this value under "result_key" to the caller.
   */
  public String resultKey;

  private static final String RESULT_KEY = "result_key";
  /**
   * Created on the first stream_tts_play with the assistantId current at that moment, and released
   * in onPause.
   */
  public AudioPlayer ttsPlayer;
  /**
   * Copy of the last TTS state forwarded to the page; notifyTtsState compares each new state with
   * it to drop states of another item and repeated play or fail states.
   */
  public TTSData currentTtsData;

  /**
   * Activity Result Launcher
   */
  public ActivityResultLauncher pickImageLauncher;
  /**
   * cropImageLauncher carries the camera result to onEditPageResult and aiEditLauncher the AI edit
   * result to onSettingsResult. UCrop is started through pickImageLauncher, so crop output also
   * ends in onPickImageResult.
   */
  public ActivityResultLauncher cropImageLauncher;
  public ActivityResultLauncher aiEditLauncher;
  public ActivityResultLauncher voiceCallLauncher;
  public ActivityResultLauncher customCameraLauncher;
  public ActivityResultLauncher timbreLauncher;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The night theme is set before setContentView so the inflated layout is built with it.
    if (ThemeUtils.isDarkMode(this)) {
      setTheme(R.style.NightTheme);
    }
    setContentView(R.layout.activity_full_screen_webview_container);
    rootView = findViewById(R.id.ll_landing_rootview);
    if (ThemeUtils.isDarkMode(this)) {
      rootView.setBackgroundColor(Color.parseColor("#111111"));
    }

    // androidx requires launchers to be registered before the activity reaches STARTED;
    // registering in onCreate meets that.
    registerActivityResultListener();

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    // Dark mode leaves out SYSTEM_UI_FLAG_LIGHT_STATUS_BAR so status bar icons stay light on the
    // dark background; both branches lay the page out behind the system bars and hide the
    // navigation bar in sticky immersive mode.
    if (ThemeUtils.isDarkMode(this)) {
      getWindow().getDecorView()
          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else {
      getWindow().getDecorView()
          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    window.setStatusBarColor(Color.TRANSPARENT);
    // Arguments are read before initView because initView loads url and reads keyboardChange,
    // hideLoading and showDarkBg.
    parseArguments();
    this.initView();
    this.initListener();//注册监听
  }

  /**
   * Registers the voice call, custom camera and voice-selection launchers. The voice-selection
   * callback sends a returned TimbreItem to the page as JSON through onVoiceSelected, and ignores
   * a cancelled result, a missing intent or a missing item.
   */
  public final void registerActivityResultListener() {
    voiceCallLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onVoiceCallResult
    );
    customCameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onScanImageResult
    );
    // A raw ActivityResultCallback receives an Object, so onActivityResult casts it and hands it
    // to handleResult.
    timbreLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
      public void handleResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
          return;
        }
        Intent data = result.getData();
        if (data == null) {
          return;
        }
        TimbreItem timbreItem = data.getParcelableExtra("param_timbre_item");
        if (timbreItem == null) {
          return;
        }
        String timbreJson = JsonUtils.toJson(timbreItem);
        FullScreenWebViewContainerActivity.this.callJS("onVoiceSelected", timbreJson);
      }

      @Override
      public void onActivityResult(Object output) {
        handleResult((ActivityResult) output);
      }
    });
  }

  /**
   * 解析Activity参数
   */
  public final void parseArguments() {
    // Reads all launch options from the intent; with no intent it shows an error toast and
    // finishes the activity.
    Intent it = this.getIntent();
    if (it == null) {
      ToastUtils.showToastOnMain(getApplicationContext(), "系统错误，请稍后再试！");
      finish();
      return;
    }

    this.url = it.getStringExtra(EXTRA_URL);
    Log.d("FullScreenWebViewContainerActivity","parseArguments: "+ url);
    this.params = it.getStringExtra(EXTRA_PARAM);
    this.forceDarkAllowed = it.getBooleanExtra("forceDarkAllowed", true);
    this.hideLoading = it.getBooleanExtra("hideLoading", false);
    this.showDarkBg = it.getBooleanExtra("showDarkBg", false);
    this.isClose = it.getBooleanExtra(EXTRA_ISCLOSE, false);
    // Only the exact string "1" turns this on; a missing extra or any other value leaves it false.
    this.keyboardChange = TextUtils.equals("1", it.getStringExtra("keyboardChange"));
  }

  /**
   * 初始化视图
   */
  public final void initView() {

    this.bigPhotoView = findViewById(R.id.img_big_photo);

    //显示webview
    this.webViewContainer = findViewById(R.id.layout_webview);
    this.webViewContainer.setShowError(false);//不显示错误页
    // The JavaScript interface is added before loadUrl so it is present when the page first loads.
    configWebView();
    Logger.debug("FullScreenWebViewContainerActivity before loadUrl, url:" + url + ",  params:" + params + ", mForceDarkAllowed:" + forceDarkAllowed);

    this.webViewContainer.loadUrl(url);

    backView = findViewById(R.id.rl_back);
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FullScreenWebViewContainerActivity.this.finish();
      }
    });

    // Derives the keyboard height on each layout pass as root height minus the bottom of the
    // visible frame. Example: root 2400 px, visible bottom 1500 gives 900, above 15% of 2400
    // (360), so the WebView is set to 1500 px tall; when the keyboard closes the value drops to 0
    // and the WebView gets back 2400.
    if (keyboardChange) {
      final View activityRootView = findViewById(android.R.id.content);
      activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              //r will be populated with the coordinates of your view that area still visible.
              Rect r = new Rect();
              activityRootView.getWindowVisibleDisplayFrame(r);

              int screenHeight = activityRootView.getHeight();
              int keypadHeight = screenHeight - r.bottom;

              if (keypadHeight == FullScreenWebViewContainerActivity.this.keypadHeight[0]) {
                //键盘高度没有发生变化，直接返回
                return;
              }
              // Stored before the branch, so a small nonzero height is also remembered and not
              // processed again on the next pass.
              FullScreenWebViewContainerActivity.this.keypadHeight[0] = keypadHeight;
              if (keypadHeight > screenHeight * 0.15) {
                // if more than 15% of the screen, its probably a keyboard...
                //webview表示键盘弹起
                FullScreenWebViewContainerActivity.this.webViewContainer.getWebView()
                    .getLayoutParams().height =
                    screenHeight - keypadHeight;
                FullScreenWebViewContainerActivity.this.webViewContainer.getWebView()
                    .requestLayout();
                if (ThemeUtils.isDarkMode(FullScreenWebViewContainerActivity.this)) {
                  rootView.setBackgroundColor(Color.parseColor("#111111"));
                }
                Logger.warn(TAG, "onGlobalLayout called, 软键盘弹起, screenHeight:" + screenHeight + ", keypadHeight:" + keypadHeight);
              } else {
                // keyboard is closed
                //webview表示键盘收起
                //这里不能直接去掉webview高度限制，否则软键盘弹起，webview收起后，键盘再次弹，webview不会变大
                if (keypadHeight != 0) {
                  // Heights between 1 px and 15% of the screen leave the last WebView height in
                  // place; only an exact 0 restores full height.
                  return;
                }
                FullScreenWebViewContainerActivity.this.webViewContainer.getWebView()
                    .getLayoutParams().height = screenHeight;
                FullScreenWebViewContainerActivity.this.webViewContainer.getWebView()
                    .requestLayout();
                if (ThemeUtils.isDarkMode(FullScreenWebViewContainerActivity.this)) {
                  rootView.setBackgroundColor(Color.parseColor("#111111"));
                }
                Logger.warn(TAG, "onGlobalLayout called, 软键盘收回, screenHeight:" + screenHeight + ", keypadHeight:" + keypadHeight);
              }
            }
          });
    }
    //隐藏加载中界面
    if (hideLoading){
      webViewContainer.hideLoading();
    }
    //webview显示背景为 #111111
    if (showDarkBg) {
      webViewContainer.applyDarkTheme();
    }
  }

  /**
   * 注册监听事件
   */
  public final void initListener() {
    // Registers the three image-flow launchers; this runs in onCreate for the same reason as
    // registerActivityResultListener.
    pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPickImageResult);
    cropImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEditPageResult);
    aiEditLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSettingsResult);
  }

  /**
   * Each TTS state from the player is reported to analytics and then, after filtering, forwarded
   * to the page.
   */
  public final void initTtsListener() {
    ttsPlayer = createTtsPlayer();
    ttsPlayer.registerTTSStateListener(new TtsStateListener() {
      @Override
      public void onStateResult(TTSData ttsData) {
        reportTtsStatus(ttsData);
        notifyTtsState(ttsData);
      }
    });
  }

  public AudioPlayer createTtsPlayer() {
    // Binds the player to the assistantId held at creation; stream_tts_play creates it only while
    // ttsPlayer is null, so later assistant ids do not reach an existing player.
    return ReferenceProvider.INSTANCE.create(null, assistantId);
  }

  /**
   * 配置WebView设置
   */
  public final void configWebView() {
    // Exposes this activity's @JavascriptInterface methods, of which callNative is the only one,
    // to page scripts under the given global name.
    this.webViewContainer.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");
    this.webViewContainer.setOnlyCopy(false);
    this.webViewContainer.setOnReloadListener(new AMWebview.OnReloadListener() {
      @Override public void onSuccess() {

      }

      // On a failed load the back button becomes the way out, unless hideLoading asked for a bare
      // page.
      @Override public void onError() {
        if (!hideLoading){
          backView.setVisibility(View.VISIBLE);
        }
      }

      @Override public void onReload() {
        backView.setVisibility(View.GONE);
      }

    });
  }

  /**
   * Callable from any thread, including upload and player callbacks; MainThreadRunner moves
   * evaluateJavascript to the main thread, where WebView calls must run.
   */
  public final void callJS(final String apiName, final String data) {
    new MainThreadRunner(() -> evaluateJavascript(apiName, data)).runOnMainThread();
  }

  @JavascriptInterface
  public void callNative(final String event, final String data) {
    Logger.debug("FullScreenWebViewContainerActivity jsBridgeParma... " + event + "..." + data);
    Analytics.getInstance()
        .sendEvent("pf", "jsb", event, "full_screen_webview_container");

    if (TextUtils.isEmpty(event)) {
      Logger.warn(TAG+" callNative called, event:" + event);
      return;
    }

    runOnUiThread(() -> internalCallNative(event, data));

  }

  /**
   * 供WebView内部进行回调
   *
   * @param event : 事件Event
   * @param data  ： 数据data
   */
  public final void internalCallNative(final String event, final String data) {
    // Runs on the UI thread (callNative posts it there); only the app's own pages get the bridge.
    if (!UrlGuard.isAppPage(webViewContainer.getWebView().getUrl())) {
      return;
    }
    // Already on the UI thread here, so runOnUiThread runs the shared NativeCallUtil handler at
    // once, before the local event chain below handles the same event.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        NativeCallUtil.handleBridgeCall(event, data, FullScreenWebViewContainerActivity.this,
            webViewContainer.getWebView());
      }
    });

    if (TextUtils.equals(event, "photo_upload")) {
      handlePhotoUploadEvent(data);
    }

    // Only records the key; it is returned to the caller whenever the page later finishes.
    if (TextUtils.equals(event, "updateClawConfig")) {
      resultKey = "updateClawConfig";
    }

    // resultKey is set before finish so the finish override can put it in the result intent.
    if (TextUtils.equals(event, "resetClaw")) {
      resultKey = "resetClaw";
      finish();
    } else if (TextUtils.equals(event, "photo_crop")) {
      handlePhotoCropEvent(data);
    } else if (TextUtils.equals(event, "web_base_close")) {
      finish();
    } else if (TextUtils.equals(event, "close_page_and_open_agent_detail")) {
      handleDetailEvent(event, data, true, false);
    } else if (TextUtils.equals(event, "homepage_to_detail_bot")) {
      //     弹出聊天页 ---》 详情页
      handleDetailEvent(event, data, false, false);
      AppConfig.getInstance().homeDataChanged = true;
    } else if (TextUtils.equals(event, "navigate_to_agent_clear_top")) {
      //     弹出聊天页 ---》 详情页
      handleDetailEvent(event, data, false, true);
    } else if (event.equals("web_base_vibrate")) {
      VibrateUtils.vibrate(AppContext.getInstance().getContext());
    } else if (TextUtils.equals(event, "jsBridgeReady")) {
      // Once the page reports its bridge ready, the dark-mode flag is applied (setForceDarkAllowed
      // exists from API 29) and the launch params are pushed to the page.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        webViewContainer.setForceDarkAllowed(forceDarkAllowed);
      }
      onH5ParamsCallback();
    } else if (TextUtils.equals(event, "open_new_web")) {
      openLandingPage(data);
    } else if (TextUtils.equals(event, "openWebviewWithTitle")) {
      openNewWebWithTitle(data);
    } else if (TextUtils.equals(event, "preview_image")) {
      previewImage(data);
    } else if (TextUtils.equals(event, "filePreview")) {
      parseFilePreview(data);
    } else if (TextUtils.equals(event, "open_album_share_panel")) {
      openAlbumSharePanel(data);
    } else if (TextUtils.equals(event, "open_to_video_bot")) {
      openVideoBot(data);
    } else if (event.equals("web_base_open_full_screen_web")) {
      openFullScreenWeb(data);
    } else if (event.equals("create_agent_dialog")) {
      CreateAgentHelper.showCreateAgentDialog(this);
    } else if (event.equals("show_captured_image_view")) {
      showCapturedImageShare(data);
    } else if (event.equals("go_update_user_info")) {
      //跳转更新用户信息页面
      startActivity(new Intent(this, UserInfoSetActivity.class));
    } else if (event.equals("home_agent_status_change")) {
      //首页广场和历史记录有更新
      AppConfig.getInstance().homeDataChanged = true;
    } else if (TextUtils.equals(event, "web_base_open_with_browser")) {
      // Opens jump_url with an ACTION_VIEW intent; a missing key gives an empty Uri, and any
      // failure, including no app to handle it, is only logged.
      try {
        JSONObject jsonObject = new JSONObject(data);
        String url = jsonObject.optString("jump_url");
        Intent mIntent = new Intent("android.intent.action.VIEW");
        mIntent.setData(Uri.parse(url));
        startActivity(mIntent);
      } catch (Exception e) {
        Logger.warn(TAG+" failed to open to outer browser.");
      }
    } else if (TextUtils.equals(event, "chatglm_log")) {
      try {
        JSONObject jsonObject = new JSONObject(data);
        Logger.log(jsonObject.optString("level"), jsonObject.optString("tag"), jsonObject.optString("msg"));
      } catch (Exception e) {
        Logger.error(TAG, "failed to print chatglm_log.", e);
      }
    } else if (TextUtils.equals(event, "open_4o")){
      //打开4o并接通
      try {
        JSONObject jsonObject = new JSONObject(data);
        videoType = jsonObject.optString("type");
        sceneId = jsonObject.optString("video_scene_id");
      } catch (Exception e) {
        Logger.error(TAG, " failed to fetch url", e);
      }
      // The call starts even when parsing failed, then with the videoType and sceneId left from
      // before.
      enterVoiceCall4o();
    } else if (TextUtils.equals(event, "enter_auto_glm")){
      //点击，进入AutoGlm
      enterAutoGlm(data);
    } else if (TextUtils.equals(event, "request_notification_permission")){
      //请求通知权限
      requestNotificationPermission(data);
    } else if (TextUtils.equals(event, "spring_activity_share")){
      //春节活动分享
      onSpringActivityShare(data);
    } else if (TextUtils.equals(event, "copy_to_clipboard")) {
      //复制内容到剪贴板
      copyToClipboard(data);
    } else if (event.equals("user_not_login")) {
      //用户未登录
      if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
        // The login screen opens only when the network is available; otherwise only a toast is
        // shown.
        LoginActivity.gotoLoginActivity(this);
      } else {
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络");
      }
    } else if (event.equals("upload_image_pick")) {
      //上传图片选择
      showUploadImageDialog(data);
    } else if (TextUtils.equals(event, "show_accelerate_dialog")) {
      // getString makes source mandatory: a missing key throws and is logged, while an empty value
      // gets a toast. The screen is posted to the main looper, so it opens after this dispatch
      // returns.
      try {
        JSONObject jsonObject = new JSONObject(data);
        String source = jsonObject.getString("source");
        String from = jsonObject.optString("from");
        // 主线程中打开
        if (!TextUtils.isEmpty(source)) {
          new Handler(Looper.getMainLooper()).post(() ->
                  openVideoPayDialog(source, from)
          );
        } else {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "请透传支付来源");
        }
      } catch (JSONException e) {
        Logger.warn(TAG, "failed to parse show_accelerate_dialog, e:" + e);
      }
    } else if (TextUtils.equals(event, "save_video")) {
      // videoName falls back to video_<current millis>.mp4. Without storage permission the
      // description dialog and request 1003 are shown; downVideoToAlbum downloads with the stored
      // url and name once granted, and onPermissionsDenied reacts only to a permanent denial.
      try {
        JSONObject jsonObject = new JSONObject(data);
        videoUrl = jsonObject.optString("video_url");
        videoName = jsonObject.optString("name", "");
        if (videoName.isEmpty()){
          videoName = "video_"+System.currentTimeMillis() + ".mp4";
        }
        if (hasStoragePermission(this)){
          DownloadUtil.downloadVideo(videoUrl, videoName, downloadProgressListener);
        } else {
          String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE};
          permissionDialog =  PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(),
                  "媒体权限使用说明",
                  "请授权相册权限，以便将图片保存至相册", "tag_write_storage_permission_info");
          EasyPermissions.requestPermissions(new PermissionRequest.Builder(this,
                          1003, storagePermissions)
                          .setRationale("请授权相册权限，以便将视频保存至相册")
                  .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                          .build());
        }

      } catch (Exception e) {
        Logger.warn(TAG+" failed to save video, e:" + e.getMessage());
      }
    } else if (event.equals("guide_to_open_vip")) {
      //引导开通会员
      guideToOpenVip();
    } else if (event.equals("isInstallApp")) {
      //判断三方APP是否有安装
      try {
        // Replies with {type, value} where value is "1" or "0"; only the two type strings checked
        // below get a reply, and any other type gets none.
        JSONObject jsonObject = new JSONObject(data);
        String type = jsonObject.optString("type");
        JSONObject response = new JSONObject();
        response.put("type", type);
        if (TextUtils.equals("xiaohs", type)) {
          //小红书
          response.put("value", DebugUtils.isXhsInstalled(AppContext.getInstance().getContext()) ? "1": "0");
          callJS(event, response.toString());
        } else if (TextUtils.equals("weibo", type)) {
          //微博
          response.put("value", DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext()) ? "1" : "0");
          callJS(event, response.toString());
        }
      } catch (JSONException e) {
        Logger.error(TAG, "isInstallApp json error", e);
      }
    } else if (event.equals("openAgentCommunityFullWebPage")) {
      // Empty data returns before any intent is built.
      if (TextUtils.isEmpty(data)) {
        return;
      }
      openNewAgentCommunityPage(data);
    } else if (event.equals("homepage_to_secondpage")) {
      if (TextUtils.isEmpty(data)) {
        return;
      }
      Intent intent = new Intent(this, ChatPagerActivity.class);
      intent.putExtra("bot_key", "flag_activity_fission");
      intent.putExtra("bot_data", data);
      startActivity(intent);
    } else if (event.equals("conversation_detail")) {
      // assistant_id and conversation_id are required (getString throws when absent); log_id
      // defaults to an empty string.
      try {
        JSONObject jsonObject = new JSONObject(data);
        String assistantId = jsonObject.getString("assistant_id");
        String conversationId = jsonObject.getString("conversation_id");
        String logId = jsonObject.optString("log_id", "");
        Intent intent = buildConversationDetailIntent(conversationId, assistantId, logId);
        startActivity(intent);
      } catch (Exception e) {
        Logger.warn(TAG, "failed to open conversation_detail, e:" + e);
      }
    } else if (TextUtils.equals(event, "stream_tts_play")) {
      // Builds a TTSData from the log id and play result and keeps the whole request on it,
      // because sendTtsStateToJs reads its type. A payload that does not parse stops here.
      if (TextUtils.isEmpty(data)) {
        Logger.warn(TAG+" failed to handle stream_tts_play");
        return;
      }
      Logger.warn("tts_stream stream_tts_play receive voice input: " + data);
      VoiceCallTtsData mVoiceCallTtsData = JsonUtils.fromJson(data, VoiceCallTtsData.class);
      if (mVoiceCallTtsData == null) {
        return;
      }
      // assistantId is updated before the player is created, so a first play binds the player to
      // this id.
      assistantId = mVoiceCallTtsData.getAssistant_id();

      if (ttsPlayer == null) {
        initTtsListener();
      }

      TTSData ttsData = new TTSData(mVoiceCallTtsData.getLogId(), mVoiceCallTtsData.getPlayResult());
      ttsData.setVoiceCallTtsData(mVoiceCallTtsData);
      ttsPlayer.play(ttsData, false);
      // Cleared after play, which reports the stop of an earlier item at once, so the new item's
      // states are not filtered as foreign.
      currentTtsData = null;
    } else if (TextUtils.equals(event, "goto_select_voice_type")) {
      gotoSelectTimbre(data);
    } else if (TextUtils.equals(event, "open_custom_camera")) {
      openCustomCamera(data);
    } else if (TextUtils.equals(event, "promotional_spend")) {
      handlePromotionalSpend();
    } else {
      Logger.warn(TAG+" internalCallNative else");
    }
  }

  /**
   * Fetches the agent list and opens the first entry's chat through ClawChatRoute, or
   * AddPartnerActivity when the list is empty, the first entry has no id or the request fails. The
   * agent id falls back from agent_id to assistant_id, and a switch is requested only when
   * meta_data exists with a type other than "main".
   */
  public final void handlePromotionalSpend() {
    AMServer.getAgentMoreConversationList(1, 1,
        new AMRetrofitCallback<ClawAgentData>() {

          @Override
          public void success(ClawAgentData data) {
            // Responses that arrive while the activity is finishing or destroyed are dropped, so
            // no screen is started from it.
            if (isFinishing() || isDestroyed()) {
              return;
            }
            if (data == null || data.list == null || data.list.isEmpty()) {
              AddPartnerActivity.start(FullScreenWebViewContainerActivity.this);
              return;
            }

            ClawAgentData.ClawData clawData = data.list.get(0);
            if (clawData == null || TextUtils.isEmpty(clawData.id)) {
              AddPartnerActivity.start(FullScreenWebViewContainerActivity.this);
              return;
            }

            String agentId = clawData.agent_id;
            if (TextUtils.isEmpty(agentId)) {
              agentId = clawData.assistant_id;
            }

            boolean needSwitch = false;
            ClawAgentData.ClawData.MetaData metaData = clawData.meta_data;
            if (metaData != null && !"main".equals(metaData.type)) {
              needSwitch = true;
            }

            ClawChatRoute.open(
                FullScreenWebViewContainerActivity.this,
                agentId,
                clawData.id,
                false,
                needSwitch
            );
          }

          @Override
          public void failed(int code, String msg) {
            if (!isFinishing() && !isDestroyed()) {
              AddPartnerActivity.start(FullScreenWebViewContainerActivity.this);
            }
          }
        });
  }

  /**
   * Opens the voice settings screen through timbreLauncher so the chosen TimbreItem comes back to
   * the page as onVoiceSelected; empty or invalid data is logged and ignored.
   */
  public final void gotoSelectTimbre(String data) {
    if (TextUtils.isEmpty(data)) {
      Logger.warn(TAG, " failed to gotoSelectTimbre, param is empty.");
      return;
    }

    try {
      JSONObject jsonObject = new JSONObject(data);
      String model_voice_id = jsonObject.optString("model_voice_id");
      String type = jsonObject.optString("type");

      Intent intent = buildTimbreSettingsIntent(model_voice_id, type);
      timbreLauncher.launch(intent);
    } catch (JSONException je) {
      Logger.error(TAG, "failed to gotoSelectTimbre.", je);
    }
  }

  /**
   * The "agent" origin tag and the current model_voice_id and type travel in one parcelable extra.
   */
  public final Intent buildTimbreSettingsIntent(String modelVoiceId, String type) {
    TimbreInfoFrom timbreInfoFrom = new TimbreInfoFrom("agent", modelVoiceId, type);
    Intent intent = new Intent(this, TimbreSettingsActivity.class);
    intent.putExtra("param_timbre_info_from", timbreInfoFrom);
    return intent;
  }

  /**
   * 处理 图片剪切逻辑
   * @param data
   */
  public final void handlePhotoCropEvent(String data) {
    // Crops an image the page already has. photoUploadMode is cleared so the crop and upload
    // follow the non-upload rules; when the URL equals the string form of imgUri the stored Uri is
    // reused rather than reparsed. An empty url does nothing.
    try {
      JSONObject jsonObject = new JSONObject(data);
      scene = jsonObject.optInt("scene", 0);
      photoUploadMode = false;
      String urlString = jsonObject.optString("url");
      if (!urlString.isEmpty()) {
        if (imgUri != null && TextUtils.equals(imgUri.toString(), urlString)) {
          gotoEditPage(imgUri);
        } else {
          gotoEditPage(Uri.parse(urlString));
        }
      }
    } catch (Exception e) {
      Logger.warn(TAG, "failed to parse param " + data + ",event:PHOTO_CROP  e:" + e);
    }
  }

  /**
   * 处理打开相册功能
   * @param data
   */
  public final void handlePhotoUploadEvent(String data) {
    // Stores scene and assistantId for the later upload, turns on upload mode and starts the album
    // permission check; invalid JSON is only logged and the album does not open.
    try {
      JSONObject jsonObject = new JSONObject(data);
      scene = jsonObject.optInt("scene", 0);
      assistantId = jsonObject.optString("assistantId");
      photoUploadMode = true;
      uploadPhotoAlbum();
    } catch (Exception e) {
      Logger.warn(TAG, "failed to parse param " + data + ",event:PHOTO_UPLOAD  e:" + e);
    }
  }

  /**
   * Packs the ids into the JSON string ChatPagerActivity reads from bot_data, marked as navigated
   * from native.
   */
  public final Intent buildConversationDetailIntent(String conversationId, String assistantId, String logIdString) throws JSONException {
    Intent intent = new Intent(this, ChatPagerActivity.class);
    intent.putExtra("bot_key", "history_record_to_bot_details");
    JSONObject param = new JSONObject();
    param.put("id", conversationId);
    param.put("assistant_id", assistantId);
    param.put("log_id", logIdString);
    param.put("navigate_from", "native");
    intent.putExtra("bot_data", param.toString());
    return intent;
  }

  private static final String TAG = "FullScreenWebViewContainerActivity";

  /**
   * 执行js调用
   *
   * @param js   : js方法名称或JS代码
   * @param data ： 参数
   */
  public final void evaluateJavascript(final String js, final String data) {
    // Empty names return before analytics, so nothing is tracked for them.
    if (TextUtils.isEmpty(js)) {
      return;
    }

    //埋点
    Analytics.getInstance().sendEvent("pf", "jsb", js, "");

    // 会被解析成`\\\"Hello from Android\\\"`，然后在js端执行`JSON.parse('\\\"Hello from Android\\\"')`将无法被解析，因为多了一个斜杠`\`
    String encodeParam;
    // Example: {"a":"b c"} encodes to %7B%22a%22%3A%22b%20c%22%7D. URLEncoder writes the space as
    // + and the replace turns it into %20; the result has no quote characters, so it fits inside
    // the single-quoted literal below. Null data makes encode throw, and the raw value is then
    // used as is.
    try {
      // 这里使用URLEncode就是为了将参数中的空格进行转义，否则JSON.parse接收到的参数解析会出错
      encodeParam = URLEncoder.encode(data, "UTF-8").replaceAll("\\+", "%20");
    } catch (Exception e) {
      Logger.warn(TAG+" failed to evaluateJavascript, because occur e:" + e);
      encodeParam = data;
    }
    //通知web端
    String callJs = "javascript:ChatglmOpenNativeBridge.calljs(" + "'" + js + "', " + "'" + encodeParam + "')";

    Logger.debug(TAG + js + "callJs: " + callJs);
    if (this.webViewContainer == null) return;
    WebView webView = this.webViewContainer.getWebView();
    if (webView == null) return;

    webView.evaluateJavascript(callJs, value -> {
    });
  }

  /**
   * After a finished call, shows the feedback dialog for its room; a cancelled result, no data or
   * a zero timestamp (the default when the extra is missing) shows nothing.
   */
  private void onVoiceCallResult(ActivityResult result) {
    if (result.getResultCode() != RESULT_OK) {
      return;
    }
    Intent intent = result.getData();
    if (intent == null) {
      return;
    }
    long roomTimestamp = intent.getLongExtra("param_voice_call_timestamp", 0L);
    String roomId = intent.getStringExtra("param_voice_call_room_id");
    if (roomTimestamp == 0L) {
      return;
    }
    //打开通话反馈弹窗
    VoiceCallFeedbackDialogFragment.showInManager(getSupportFragmentManager(), roomTimestamp, roomId, "tag_voice_call_feedback_info");
  }

  /**
   * Starts the call screen through voiceCallLauncher so onVoiceCallResult gets its result; a null
   * sceneId becomes an empty string and any launch exception is logged.
   */
  public final void enterVoiceCall4o() {

    //由videoType决定启动AudioMode还是Video。
    if (TextUtils.equals(videoType, "video")) {
      callMode = CallMode.Video;
    } else {
      callMode = CallMode.Audio;
    }

    try {
      if (voiceCallLauncher == null) {
        Logger.warn(TAG, "failed to enterVoiceCall4o, e:" + "mVoiceCallActivityResultLauncher is null.");
        return;
      }

      String sceneId = "";
      if (!TextUtils.isEmpty(this.sceneId)) {
        sceneId = this.sceneId;
      }

      Logger.debug("-----> enterVoiceCall4o launch mSceneId = " + sceneId);

      com.torrator.qingyan.call.MainActivity.startCallActivity(this, callMode.name(), sceneId, false, voiceCallLauncher);
    } catch (Exception e) {
      Logger.error(TAG, "failed to enterVoiceCall4o, e:", e);
    }
  }

  private void openVideoPayDialog(String source, String from) {
    showVideoPayDialogFragment(source, from);
  }

  /**
   * 金刚区拍一拍
   */
  public final void openCustomCamera(String params) {
    // Stores the scan settings in fields read later by realOpenCustomCamera, onScanImageResult and
    // handleScanResult, then checks the camera permission. Empty or invalid data leaves every
    // field unchanged, and a source with no match, such as mainchat_photo, keeps the previous
    // cameraHint.
    if (TextUtils.isEmpty(params)) {
      Logger.warn(TAG, " failed to openCustomCamera, param is empty.");
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(params);
      this.scanType = jsonObject.optString("scanType", "single");
      this.eduSource = jsonObject.optString("edu_source");
      this.scanResultType = jsonObject.optString("scanResultType", "url");
      this.monitorSource = jsonObject.optString("monitor_source", "");
      assistantId = jsonObject.optString("assistantId", "");
      processType = jsonObject.optString("process_type", "");
      if (TextUtils.equals("photo_question", eduSource)) {
        this.cameraHint = "拍照解题";
      } else if (TextUtils.equals("photo_mistake", eduSource)) {
        this.cameraHint = "错题解析";
      } else if (TextUtils.equals(eduSource, "english_write_req")) {
        this.cameraHint = "英语作文";
      } else if (TextUtils.equals(eduSource, "english_write_content")) {
        this.cameraHint = "英语作文";
      } else if (TextUtils.equals(eduSource, "english_read_req")) {
        this.cameraHint = "拓展阅读";
      } else if (TextUtils.equals(eduSource, "mainchat_photo")) {
        // 保持当前提示文案
      }

      checkCameraPermissionAndOpen();
    } catch (JSONException e) {
      Logger.warn(TAG, " failed to openCustomCamera, e:" + e);
    }
  }

  /**
   * Copies value as plain text and shows toastText only when given; invalid JSON is logged and
   * nothing is copied.
   */
  public final void copyToClipboard(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      String copyText = jsonObject.optString("value");
      String toastText = jsonObject.optString("toastText");

      ClipboardManager clipboard = (ClipboardManager)
              getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("Label", copyText);
      clipboard.setPrimaryClip(clip);

      if (!TextUtils.isEmpty(toastText)) {
        ToastUtils.showToastOnMain(this, toastText);
      }
    } catch (Exception e) {
      Logger.error("FullScreenWebViewContainerActivity failed to copyToClipboard ", e);
    }
  }

  /**
   * Opens the custom camera at once when CAMERA is granted; otherwise shows the description dialog
   * and requests code 1002, whose grant runs realOpenCustomCamera and whose denial shows the
   * settings prompt.
   */
  public final void checkCameraPermissionAndOpen() {
    //检查是否开启了权限
    String[] customCameraPermissions = {Manifest.permission.CAMERA};
    if (EasyPermissions.hasPermissions(this, customCameraPermissions)) {
      realOpenCustomCamera();
    } else {
      String permissionTitle = getString(com.torrator.qingyan.call.R.string.request_camera_permission_title);
      String permissionInfo = "请授权相机权限，以便使用" + cameraHint + "功能";
      permissionDialog = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(), permissionTitle,
              permissionInfo, "tag_custom_camera_permission_info");

      EasyPermissions.requestPermissions(new PermissionRequest.Builder(this,
              1002, customCameraPermissions)
              .setRationale(permissionInfo).setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
              .build());
    }
  }

  /**
   * EasyPermissions calls this again once request 1002 is granted. Empty assistantId or
   * monitorSource are replaced by the ASSISTDNT_ID constant, and the camera result comes back to
   * onScanImageResult.
   */
  @AfterPermissionGranted(1002)
  private void realOpenCustomCamera() {
    String assistantId = TextUtils.isEmpty(this.assistantId) ? ASSISTDNT_ID : this.assistantId;
    String monitorSource = !TextUtils.isEmpty(this.monitorSource) ? this.monitorSource : ASSISTDNT_ID;
    Intent intent = CameraIntentFactory.INSTANCE.createPurityIntent(this, assistantId,
            monitorSource, this.eduSource, cameraHint);
    customCameraLauncher.launch(intent);
  }

  /**
   * 展示支付弹窗
   */
  public final void showVideoPayDialogFragment(String payType, String typeFrom) {
    // Starts ActivateMemberActivity with the pay source and origin; an empty payType does nothing.
    if (TextUtils.isEmpty(payType)) {
      return;
    }
    Intent intent = new Intent();
    intent.setClassName(this, ActivateMemberActivity.class.getName());
    intent.putExtra("param_pay_source", payType);
    intent.putExtra("from", typeFrom);
    startActivity(intent);
  }

  /**
   * Every close of the page passes here, including web_base_close and the back view, so a
   * resultKey set by an earlier event is delivered whenever the page closes. Without a key no
   * result is set and the caller gets RESULT_CANCELED.
   */
  @Override
  public void finish() {
    if (!TextUtils.isEmpty(resultKey)) {
      Intent intent = new Intent();
      intent.putExtra(RESULT_KEY, resultKey);
      setResult(RESULT_OK, intent);
    }
    super.finish();
  }

  /**
   * Steps back through the WebView history first; isClose, a missing WebView or an empty history
   * closes the activity instead.
   */
  @Override
  public void onBackPressed() {
    if (this.webViewContainer == null || this.webViewContainer.getWebView() == null || isClose ||
            !this.webViewContainer.getWebView().canGoBack()) {
      super.onBackPressed();
    } else {

      this.webViewContainer.getWebView().goBack();
    }
  }

  /**
   * 点击查看大图
   */
  public final void parseAndLookBigImage(String data) {
    // Reads assistantId from the payload (empty on invalid JSON) and opens the preview built by
    // ChatNavigator. Its AI edit action launches AIEditActivity through aiEditLauncher, so
    // onSettingsResult can close this preview and open a chat with the returned text. A null
    // preview is stored but not shown.
    Analytics.getInstance().sendClick("chatbox", "img_click");
    String assistantId = "";
    try {
      JSONObject jsonObject = new JSONObject(data);
      assistantId = jsonObject.optString("assistantId", "");
    } catch (Exception e) {
      Logger.error(TAG, "parseAndLookBigImage failed", e);
    }
    final String previewAssistantId = assistantId;
    ImagePreviewBuilder fragment = ChatNavigator.INSTANCE.createImagePreview(FullScreenWebViewContainerActivity.this,
            data, new PreviewActionListener() {
              @Override public void onBuyVipClick() {
                Intent intent = new Intent(FullScreenWebViewContainerActivity.this, ActivateMemberActivity.class);
                intent.putExtra("from", "bigImage");
                intent.putExtra("param_pay_source", "vip_app_image_big_picture");
                startActivity(intent);
              }
              @Override public void onClickAIEdit(String s) {
                Intent intent = new Intent(FullScreenWebViewContainerActivity.this, AIEditActivity.class);
                intent.putExtra("image_uri", s);
                intent.putExtra("from_ai_image", AgentIdChecker.isSpecialAgent(previewAssistantId));
                aiEditLauncher.launch(intent);
              }
              @Override public void onClickGenerateVideo(String value, String id) {
                ChatNavigator.INSTANCE.openImageDraw(value, id, FullScreenWebViewContainerActivity.this);
              }

              @Override public void onDismiss() {
                Map<String, Object> params = new HashMap<>();
                params.put("ct", "preview_image_close");
                Analytics.getInstance().sendPerfWithParams("detail", params);
              }

              @Override public void onShareClick(String value) {
                AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(), "", "16",
                    "bigImage", value);
              }
            });
    photoPreviewFragment = fragment;
    if (fragment == null) {
      return;
    }
    photoPreviewFragment.show(bigPhotoView);
  }

  /**
   * 预览图片
   */
  public final void previewImage(final String data) {
    // Empty data is ignored, and the preview opens only when ChatNavigator.requireLogin returns
    // true.
    if (TextUtils.isEmpty(data)) {
      return;
    }
    if (ChatNavigator.INSTANCE.requireLogin(FullScreenWebViewContainerActivity.this)) {
      parseAndLookBigImage(data);
    }
  }

  /**
   * 处理从web页来的进入详情页事件
   *
   * @param data
   */
  public final void handleDetailEvent(String event, String data, boolean isFinish, boolean clearTop) {
    // clearTop brings an existing ChatPagerActivity forward; otherwise an id for which
    // isHaiPaiAgent returns true opens ChatPagerActivity with the similar flag, and any other id
    // goes to AgentUtils. page_from "clawCreate" closes this page, and isFinish closes it even
    // when parsing failed.
    try {
      JSONObject jsonObject = new JSONObject(data);
      if (clearTop) {
        Intent intent = new Intent(this, ChatPagerActivity.class);
        intent.putExtra("bot_key", "from_tool_center_to_bot");
        intent.putExtra("bot_data", jsonObject.toString());
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing ChatPagerActivity instead
        // of stacking another copy on top of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

      } else {
        String assistantId = jsonObject.optString("assistant_id", "");
        if (AgentTypeChecker.isHaiPaiAgent(assistantId)) {
          Intent intent = new Intent(this, ChatPagerActivity.class);
          intent.putExtra("bot_key", "from_tool_center_to_bot");
          intent.putExtra("bot_data", jsonObject.toString());
          intent.putExtra("bot_hai_pai_similar", true);
          startActivity(intent);
        } else {
          AgentUtils.startAgentActivity(this, assistantId, jsonObject);
        }
      }
      if (TextUtils.equals("clawCreate", jsonObject.optString("page_from", ""))) {
        finish();
      }
    } catch (Exception e) {
      Logger.warn("FullScreenWebViewContainerActivity failed to deal event: + " + event + ", e:" + e);
    }
    if (isFinish) {
      finish();
    }
  }

  /**
   * 打开分享面板
   *
   * @param data
   */
  public final void openAlbumSharePanel(String data) {
    // Passes the raw data string to the share sheet with share type "7".
    AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(), data, "7", "三方网页");
  }

  /**
   * 打开视频智能体
   */
  public final void openVideoBot(String data) {
    // Opens a fixed agent id with the page's JSON as parameters; invalid JSON is only logged.
    Logger.warn("FullScreenWebViewContainerActivity openQingyingPage called.");
    try {
      JSONObject params = new JSONObject(data);
      AgentUtils.startAgentActivity(this, "668d03b2e99d661ed3c32516", params);
    } catch (Exception e) {
      Logger.warn("FullScreenWebViewContainerActivity failed to open to video bot.");
    }
  }

  /**
   * 解析预览pdf
   *
   * @param data
   */
  public final void parseFilePreview(String data) {
    // Acts only on a parsed payload with a non-empty url; the preview is posted to the main looper
    // and parse errors are swallowed.
    try {
      FilePreviewData mFilePreviewData = JsonUtils.fromJson(data, FilePreviewData.class);
      if (mFilePreviewData != null && !TextUtils.isEmpty(mFilePreviewData.url)) {
        Logger.info(TAG, "docurl: " + mFilePreviewData.toString());
        new Handler(Looper.getMainLooper()).post(() ->
                openFilePreview(mFilePreviewData)
        );
      }
    } catch (Exception e) {
      //ignore
    }
  }

  private void openFilePreview(FilePreviewData data) {
    //文档预览
    showPdfPreview(data);
  }

  /**
   * 展示Web通知文件内容PDF
   */
  public final void showPdfPreview(FilePreviewData data) {
    // Needs network and a url ending in "pdf" in any letter case: "a.PDF" passes, while "a.docx"
    // gets the PDF-only toast.
    if (data == null || data.url == null) {
      return;
    }

    if (!NetworkUtils.isNetworkAvailable(this)) {
      ToastUtils.showToastOnMain(this, "网络不可用");
      return;
    }
    if (TextUtils.isEmpty(data.url) || !data.url.toLowerCase().endsWith("pdf")) {
      ToastUtils.showToastOnMain(this, "仅支持PDF预览");
      return;
    }

    FragmentManager fm = getSupportFragmentManager();

    //防止连续出现两次弹窗依赖
    DocReaderDialogFragment docDialogFragment = (DocReaderDialogFragment) fm.findFragmentByTag("docData");
    // The old dialog with the same tag is dismissed and removed with commitNow, so it is gone
    // before showNow adds the new one under that tag.
    if (docDialogFragment != null) {
      docDialogFragment.dismiss();
      FragmentTransaction fragmentTransaction = fm.beginTransaction();
      if (fragmentTransaction != null) {
        fragmentTransaction.remove(docDialogFragment).commitNow();
      }
    }

    DocReaderDialogFragment dialogFragment;
    // With highlight data, page and data go to the highlight variant; otherwise only url, name and
    // type are passed.
    if (TextUtils.isEmpty(data.data)) {
      dialogFragment = DocReaderDialogFragment.newInstance(data.url, data.fileName, data.fileType);
    } else {
      //这里的URL，请确保是带了后缀名的FILEURL
      dialogFragment = DocReaderDialogFragment.newInstanceWithHighlight(data.url,
              data.fileName, data.fileType, data.page, data.data);
    }

    dialogFragment.showNow(fm, "docData");
  }

  /**
   * 弹出上传图片选择框
   *
   * @param data
   */
  public final void showUploadImageDialog(String data) {
    // Records scene and assistantId, turns off upload mode and shows the camera/album sheet. Parse
    // errors are only logged, so the sheet still opens with the previous scene.
    try {
      JSONObject jsonObject = new JSONObject(data);
      scene = jsonObject.optInt("scene", 0);
      assistantId = jsonObject.optString("assistantId");
      photoUploadMode = false;
    } catch (Exception e) {
      Logger.error(TAG, " failed to parse upload_image_pick", e);
    }

    if (uploadImageDialog == null) {
      View contentView = LayoutInflater.from(this).inflate(R.layout.custom_qingying_upload_image_bottom,
              null);
      bindUploadDialogClicks(contentView);
      uploadImageDialog = new ImagePickDialog(contentView);
    }
    uploadImageDialog.show();
  }

  /**
   * Opens the camera when granted; otherwise requests code 1001, which leads to capturePhotoImage
   * on grant and the camera settings prompt on denial.
   */
  public final void takePhoto() {
    cameraPermissions = new String[]{Manifest.permission.CAMERA};
    if (EasyPermissions.hasPermissions(this, cameraPermissions)) {
      openCameraAfterFaceCheck();
    } else {
      permissionDialog = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(), "相机权限使用说明",
              "请授权相机权限，以便拍照上传", "tag_camera_permission_info");
      EasyPermissions.requestPermissions(new PermissionRequest.Builder(this,
              1001, cameraPermissions)
              .setRationale("请授权相机权限，以便拍照上传")
              .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
              .build());
    }
  }

  /**
   * Chooses the permission by platform: READ_MEDIA_IMAGES where the photo picker is supported,
   * else READ_EXTERNAL_STORAGE, each with its own description title and tag. The array is kept in
   * permissions for OpenImageAlbum after request 1000.
   */
  public final void uploadPhotoAlbum() {
    String permissionTag;
    String permissionTitle;
    if (CameraUtils.isPhotoPickerSupported()) {
      permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
      permissionTitle = "相册权限使用说明";
      permissionTag = "tag_album_permission_info";
    } else {
      permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
      permissionTitle = "媒体权限使用说明";
      permissionTag = "tag_write_storage_permission_info";
    }
    if (EasyPermissions.hasPermissions(this, permissions)) {
      openAlbumAfterFaceCheck();
    } else {
      permissionDialog = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(),
              permissionTitle,
              "请授权相册权限，以便上传图片", permissionTag);
      EasyPermissions.requestPermissions(new PermissionRequest.Builder(this,
              1000, permissions)
              .setRationale("请授权相册权限，以便上传图片")
              .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
              .build());
    }
  }

  /**
   * 查看用户是否开启相机权限，如果开启，直接启动相机
   * 如果未开启,需要用户进行二次授权
   * 如果疑似用户禁用，需要权限说明界面用以引导用户开启
   */
  @AfterPermissionGranted(1001)
  public void capturePhotoImage() {
    if (EasyPermissions.hasPermissions(this, cameraPermissions)) {
      openCameraAfterFaceCheck();
    }
  }

  /**
   * The confirmation dialog appears only when all three hold: the face-info confirm flag is on,
   * scene is 3 and the channel check passes; otherwise the camera opens at once. Confirming clears
   * the flag so later calls skip the dialog, and cancelling opens nothing. The returned output Uri
   * is kept in imgUri for onEditPageResult.
   */
  public final void openCameraAfterFaceCheck() {
    if (!AppConfig.getInstance().isFaceInfoConfirmEnabled()) {
      imgUri = CameraUtils.openCamera(this, cropImageLauncher);
      return;
    }
    if (!isFaceCheckScene()) {
      imgUri = CameraUtils.openCamera(this, cropImageLauncher);
      return;
    }
    if (!ChannelUtils.isOppoChannel(AppContext.getInstance().getContext())) {
      imgUri = CameraUtils.openCamera(this, cropImageLauncher);
      return;
    }
    new ConfirmDialog(rootView.getContext(), this)
        .setTitle(getString(R.string.face_information_use_confirm_title))
        .setDescription(getString(R.string.face_information_use_confirm_desc))
        .setOkText(getString(R.string.face_information_use_confirm_ok))
        .setOnClickListener(new ConfirmDialog.Listener() {
          @Override
          public void onCancelClick() {

          }

          @Override
          public void onOkClick() {
            AppConfig.getInstance().setFaceInfoConfirmEnabled(false);
            imgUri = CameraUtils.openCamera(FullScreenWebViewContainerActivity.this, cropImageLauncher);
          }
        }).show();
  }

  /**
   * Same three checks as openCameraAfterFaceCheck, but opens the album through pickImageLauncher,
   * so the pick arrives in onPickImageResult.
   */
  public void openAlbumAfterFaceCheck() {
    if (!AppConfig.getInstance().isFaceInfoConfirmEnabled()) {
      CameraUtils.openPhotoAlbum(pickImageLauncher);
      return;
    }
    if (!isFaceCheckScene()) {
      CameraUtils.openPhotoAlbum(pickImageLauncher);
      return;
    }
    if (!ChannelUtils.isOppoChannel(AppContext.getInstance().getContext())) {
      CameraUtils.openPhotoAlbum(pickImageLauncher);
      return;
    }
    new ConfirmDialog(rootView.getContext(), this)
        .setTitle(getString(R.string.face_information_use_confirm_title))
        .setDescription(getString(R.string.face_information_use_confirm_desc))
        .setOkText(getString(R.string.face_information_use_confirm_ok))
        .setOnClickListener(new ConfirmDialog.Listener() {
          @Override
          public void onCancelClick() {

          }

          @Override
          public void onOkClick() {
            AppConfig.getInstance().setFaceInfoConfirmEnabled(false);
            CameraUtils.openPhotoAlbum(pickImageLauncher);
          }
        }).show();
  }

  /**
   * Only scene 3 leads to the face-info confirmation.
   */
  public final boolean isFaceCheckScene() {
    return scene == 3;
  }

  /**
   * 查看用户是否开启相册权限，如果开启，直接启动相册
   * 如果未开启,需要用户进行二次授权
   * 如果疑似用户禁用，需要权限说明界面用以引导用户开启
   */
  @AfterPermissionGranted(1000)
  public void OpenImageAlbum() {
    if (EasyPermissions.hasPermissions(this, permissions)) {
      openAlbumAfterFaceCheck();
    }
  }

  /**
   * Wires the sheet's photo, album and cancel buttons; all three close the sheet after acting.
   */
  public final void bindUploadDialogClicks(View dialogView) {
    dialogView.findViewById(R.id.tv_dialog_photo).setOnClickListener(v -> onPhotoOptionClick(v));
    dialogView.findViewById(R.id.tv_dialog_album).setOnClickListener(v -> onAlbumOptionClick(v));
    dialogView.findViewById(R.id.tv_dialog_cancel).setOnClickListener(v -> onUploadDialogCancel(v));
  }

  /**
   * Receives both album picks (RESULT_OK) and UCrop output (UCrop.RESULT_CROP), because
   * gotoEditPage starts UCrop through pickImageLauncher. A pick in scene 1 uploads directly after
   * the gif check; other scenes go to the crop page unless the Uri is not an image. A crop result
   * uploads by scene: scene 1 as a chat image, scene 3 with its crop size and ratio, others
   * through uploadImg.
   */
  private void onPickImageResult(ActivityResult result) {
    Intent data = result.getData();
    if (result.getResultCode() == RESULT_OK) {//从相册选取照片后的结果 或 从拍照选取照片后的结果
      if (data != null && data.getData() != null) {
        Uri uri = data.getData();
        imgUri = uri;
        // 主对话区 + 单图
        if (scene == 1) {
          handleGalleryImage(uri, true);
        } else {//其他没传的直接跳转编辑页
          if (MediaUtils.isImageUri(this, uri)) { // 查看是否为图片file
            gotoEditPage(imgUri);
          } else {
            imgUri = null;
            ToastUtils.showToastOnMain(this, "请选择图片");
          }
        }
      }
    } else if (result.getResultCode() == UCrop.RESULT_CROP && data != null) {
      Uri uri = UCrop.getOutput(data);
      if (uri != null) {

        // 主对话区 + 单图
        if (scene == 1) {
          imgUri = uri;
          handleGalleryImage(uri, false);
        } else if (scene == 3) {
          int ucropWidth = UCrop.getOutputImageWidth(data);
          int uCropHeight = UCrop.getOutputImageHeight(data);
          String aspectRatioType = UCrop.getOutputCropAspectRatioType(data);

          uploadCroppedImage(aspectRatioType, ucropWidth, uCropHeight, uri);
        } else {
          uploadImg(uri);
        }

      }
    }
  }

  /**
   * The camera wrote the photo to imgUri before launch, so a success only needs to pass that Uri
   * to the crop page; the returned intent is not read.
   */
  private void onEditPageResult(ActivityResult result) {//从相机跳转到图片编辑页的结果
    if (result.getResultCode() == RESULT_OK) {
      if (imgUri != null) {
        gotoEditPage(imgUri);
      }
    }
  }


  /**
   * On success of the AI edit screen, the image preview is closed and a chat opens with
   * result_info as input.
   */
  private void onSettingsResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      if (photoPreviewFragment != null) {
        photoPreviewFragment.getDialog().requestDismiss(true, true);
      }
      Intent data = result.getData();
      if (data != null) {
        String input = data.getStringExtra("result_info");
        ChatNavigator.INSTANCE.openChatWithInput(FullScreenWebViewContainerActivity.this, input);
      }
    }
  }

  /**
   * 主对话区 + 单图：过滤 gif 后直接上传
   */
  public final void handleGalleryImage(final Uri uri, final boolean needCompress) {

    // Rejects files whose path ends in .gif and clears imgUri. A path that cannot be resolved is
    // not treated as a gif and still goes to uploadImg, which then reports the image as missing.
    String filePath = UriUtils.getFilePath(this, uri);
    if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".gif")) {
      ToastUtils.showToastOnMain(this, "不支持该格式文件，请尝试其他格式");
      imgUri = null;
      return;
    }

    uploadImg(uri);
  }

  /**
   * 跳转图片编辑页
   */
  public final void gotoEditPage(Uri uri) {
    // Starts UCrop on the image, writing to a timestamped jpg in the external cache Pictures
    // folder. Scene 1, scene 3 and scene 2 outside upload mode get a rectangular crop seeded from
    // the image size; every other case gets a fixed 1:1 circular crop. If anything throws, the
    // current imgUri is uploaded uncropped.
    String filePath = UriUtils.getFilePath(this, uri);

    if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".gif")) {
      ToastUtils.showToastOnMain(this, "不支持该格式文件，请尝试其他格式");
      return;
    }

    try {
      //文件夹是应用的缓存目录
      File dir = new File(getExternalCacheDir(), Environment.DIRECTORY_PICTURES);
      if (!dir.exists()) {
        dir.mkdir();
      }
      File file = new File(dir, System.currentTimeMillis() + "fullScreenCrop.jpg");
      Uri outImg = Uri.fromFile(file);

      UCrop.Options options = new UCrop.Options();
      options.setStatusBarColor(getResources().getColor(R.color.black));//状态栏颜色
      options.setHideBottomControls(true);//底部工具栏不显示
      options.setShowCropGrid(false);//不显示网格
      options.setCropFrameColor(Color.TRANSPARENT);//裁剪框透明
      // && binds first: (scene 2 and not upload mode) or scene 1 or scene 3.
      if (scene == 2 && !photoUploadMode || scene == 1 || scene == 3) {
        options.setCircleDimmedLayer(false);
        // A null path means the Uri is not a local file, so the size must come from the imageWidth
        // and imageHeight query parameters; if either is missing or not a number, parseInt throws
        // and the image is uploaded uncropped.
        if (filePath == null) {//当前是网络图片
          String imageWidthOfString = uri.getQueryParameter("imageWidth");
          String imageHeightOfString = uri.getQueryParameter("imageHeight");
          int width;
          int height;
          try {
            width = Integer.parseInt(imageWidthOfString);
            height = Integer.parseInt(imageHeightOfString);
            // Scene 3 refuses any side under 300 px; a 1200x280 image stops here with a toast.
            if (scene == 3 && (width < 300 || height < 300)) {
              ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),
                      "图片上传失败，图片最短边不得小于300px");
              return;
            }
            float ratioX = width;
            float ratioY = height;
            // True when one side is more than twice the other. Example: 1000x2500 gives 2500/1000
            // = 2.5, so true; 1080x1920 gives 0.56 and 1.78, so false.
            boolean isSupportOriginUnUsed = !(ratioX * 1.0f / ratioY <= 2.0f && 1.0f * ratioY / ratioX <= 2.0f);
            UCrop.of(uri, outImg).withOptions(options).withAspectRatioType("0")
                .withUCropwithOriginImageWidthAndHeight(width, height).withIsSupportOriginUnUsed(isSupportOriginUnUsed)
                .withAspectRatio(ratioX, ratioY).start(pickImageLauncher, this);
          } catch (Exception e) {
            Logger.error(TAG, "internet image parse width or height error", e);
            uploadImg(uri);
          }
        } else {//手机内部图片
          // For local files ImageUtils classifies the image into an aspect-ratio type; type "999"
          // in scene 3 is refused with the 300 px message, and UcropRatioTypeDataSource turns the
          // type and size into the crop ratio.
          androidx.core.util.Pair<Integer, Integer> size = ImageUtils.getImageSize(filePath);
          int width = size.first;
          int height = size.second;
          final String aspectRatioType = ImageUtils.getImageEditType(filePath);
          if (scene == 3 && TextUtils.equals(aspectRatioType, "999")) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),
                "图片上传失败，图片最短边不得小于300px");
            return;
          }
          UcropRatioTypeDataSource ucropTypeDataSource = UcropRatioTypeDataSource.INSTANCE;
          Pair ratio = ucropTypeDataSource.aspectRatioXY(aspectRatioType, width, height);
          float ratioX;
          float ratioY;
          ratioX = (Float) ratio.getFirst();
          ratioY = (Float) ratio.getSecond();
          boolean isSupportOriginUnUsed = ucropTypeDataSource.isSupportOriginUnUsed(aspectRatioType);
          UCrop.of(uri, outImg).withOptions(options).withAspectRatioType(aspectRatioType)
              .withUCropwithOriginImageWidthAndHeight(width, height).withIsSupportOriginUnUsed(isSupportOriginUnUsed)
              .withAspectRatio(ratioX, ratioY).start(pickImageLauncher, this);

        }
      } else {
        // Circular dimmed overlay with a square ratio.
        options.setCircleDimmedLayer(true);
        UCrop.of(uri, outImg).withOptions(options).withAspectRatio(1.0f, 1.0f).start(pickImageLauncher, this);

      }
    } catch (Exception e) {
      e.printStackTrace();
      uploadImg(imgUri);//编辑页跳转失败，就直接上传图片
    }
  }

  /**
   * Scene 0 becomes 3 here, so a pick from this sheet without a scene follows the face-check path
   * and the scene 3 crop and upload rules.
   */
  private void onPhotoOptionClick(View view) {
    if (scene == 0) {  //主对话区
      scene = 3;
    }
    takePhoto();
    uploadImageDialog.dismiss();
  }

  private void onAlbumOptionClick(View view) {
    if (scene == 0) {  //主对话区
      scene = 3;
    }
    uploadPhotoAlbum();
    uploadImageDialog.dismiss();
  }


  private void onUploadDialogCancel(View view) {
    uploadImageDialog.dismiss();
  }

  /**
   * 上传图片
   */
  public void uploadImg(Uri uri) {
    // Refuses Uris with no resolvable file path. Scene 1 uploads as a chat image and answers
    // photoUploadCallback; every other scene uploads as a profile image under
    // "assistant_config_image" (scene 2) or "user_config_image", behind a loading dialog.
    if (TextUtils.isEmpty(UriUtils.getFilePath(this, uri))) {
      ToastUtils.showToastOnMain(FullScreenWebViewContainerActivity.this, "找不到原图片");
      return;
    }
    long fileSize = UriUtils.getFileSize(getContentResolver(), uri);
    if (scene == 1) {
      UploadUtil.uploadChatImage(FullScreenWebViewContainerActivity.this, fileSize, uri, new UploadUtil.UploadCallback() {
        @Override
        public void onSuccess(String fileSource, String url, long length) {
          Logger.debug("FullScreenWebViewContainerActivity图片上传成" + fileSource);
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("url", fileSource);
            String data = jsonObject.toString();
            callJS("photoUploadCallback", data);
          } catch (JSONException e) {
            Logger.warn("FullScreenWebViewContainerActivity failed to uploadImg, e:" + e.getMessage());
          }
        }


        // Non-empty errors are toasted, and a 401 starts re-login.
        @Override
        public void onFailure(String error, int code) {
          if (!TextUtils.isEmpty(error)) {
            ToastUtils.showToastAsync(error);
          }
          Logger.warn("FullScreenWebViewContainerActivity图片上传失败" + error);
          if (code == 401)
            LoginUtils.reLogin(null);
        }
      }, true, "65a232c082ff90a2ad2f15e2");

      return;
    }
    // This local string shadows the scene field, which is why the field is read as this.scene
    // below.
    String scene = "user_config_image";
    if (this.scene == 2) {
      scene = "assistant_config_image";
    }
    LoadingDialogManager.getInstance().show(getFragmentManager(), "图片上传中...");
    // The face check is skipped only for scene 2 outside upload mode.
    boolean needCheckFace = true;
    if (this.scene == 2 && !photoUploadMode) {
      needCheckFace = false;
    }
    UploadUtil.uploadProfileImage(new UploadUtil.UploadCallback() {
      @Override
      public void onSuccess(String fileSource, String url, long length) {
        Logger.debug("FullScreenWebViewContainerActivity图片上传成" + fileSource);
        LoadingDialogManager
            .getInstance().dismiss();
        JSONObject jsonObject = new JSONObject();
        try {
          // The callback reads scene and photoUploadMode when the upload finishes, not when it
          // started: scene 2 outside upload mode answers upload_image_pick_callback with
          // source_url and status, everything else photoUploadCallback with url.
          if (FullScreenWebViewContainerActivity.this.scene == 2
              && !FullScreenWebViewContainerActivity.this.photoUploadMode) {
            jsonObject.put("source_url", fileSource);
            jsonObject.put("status", "success");
            String jsonObjectString = jsonObject.toString();
            FullScreenWebViewContainerActivity.this.callJS("upload_image_pick_callback", jsonObjectString);
          } else {
            jsonObject.put("url", fileSource);
            String data = jsonObject.toString();
            callJS("photoUploadCallback", data);
          }

        } catch (JSONException e) {
          Logger.warn("FullScreenWebViewContainerActivity failed to uploadImg, e:" + e.getMessage());
        }
      }

      @Override
      public void onFailure(String error, int responseCode) {
        Logger.warn("FullScreenWebViewContainerActivity图片上传失败" + error);
        LoadingDialogManager
            .getInstance().dismiss();
        if (!TextUtils.isEmpty(error)) {
          ToastUtils.showToastAsync(error);
        }
        if (responseCode == 401)
          LoginUtils.reLogin(null);
      }
    }, new File(uri.getPath()), uri.getPath(), scene, assistantId, needCheckFace);

  }

  /**
   * The page is told status "start" before sending, then "success" with source_url, source_id and
   * the crop size, or "fail" on an empty response, invalid JSON or an error. The ratio pair for
   * the crop type is truncated to ints for the upload.
   */
  public final void uploadCroppedImage(String aspectRatioType, int croppedWidth, int croppedHeight, Uri uri) {
    LoadingDialogManager
        .getInstance().show(getFragmentManager(), "图片上传中...");
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("status", "start");
      callJS("upload_image_pick_callback", jsonObject.toString());
    } catch (JSONException e) {
    }
    Pair ratio = UcropRatioTypeDataSource.INSTANCE.aspectRatioXY(aspectRatioType, croppedWidth,
        croppedHeight);
    UploadUtil.uploadQingyingImage(new UploadUtil.UploadCallback() {
      @Override
      public void onSuccess(String data, String url, long length) {
        LoadingDialogManager
            .getInstance().dismiss();

        if (!TextUtils.isEmpty(data)) {
          JSONObject resultObj;
          try {
            // A response without a result object throws JSONException and is reported to the page
            // as fail.
            resultObj = new JSONObject(data).getJSONObject("result");
            String sourceUrl = resultObj.optString("source_url");
            String sourceId = resultObj.optString("source_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "success");
            jsonObject.put("source_url", sourceUrl);
            jsonObject.put("source_id", sourceId);
            jsonObject.put("width", croppedWidth);
            jsonObject.put("height", croppedHeight);
            callJS("upload_image_pick_callback", jsonObject.toString());
          } catch (JSONException e) {
            Logger.warn(TAG, "uploadImg onSuccess parse error:" + e);
            JSONObject failData = new JSONObject();
            try {
              failData.put("status", "fail");
              callJS("upload_image_pick_callback", failData.toString());
            } catch (JSONException ignored) {
            }
          }


        } else {
          Logger.warn(TAG, "uploadImg onFailure error: content is empty");
          ToastUtils.showToastAsync("上传失败，请稍后再试");
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("status", "fail");
            callJS("upload_image_pick_callback", jsonObject.toString());
          } catch (JSONException e) {
          }

        }
      }

      @Override
      public void onFailure(String error, int responseCode) {

        Logger.warn(TAG, "uploadImg onFailure error:" + error);
        // A 401 starts re-login; the toast falls back to a generic message when error is empty.
        if (responseCode == 401) {
          LoginUtils.reLogin(null);
        }
        if (!TextUtils.isEmpty(error)) {
          ToastUtils.showToastAsync(error);
        } else {
          ToastUtils.showToastAsync("上传失败，请稍后再试");
        }
        LoadingDialogManager
            .getInstance().dismiss();
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("status", "fail");
          callJS("upload_image_pick_callback", jsonObject.toString());
        } catch (JSONException e) {
        }


      }
    }, new File(uri.getPath()), uri.getPath(), (int) ((Float) ratio.getFirst()).floatValue(),
        (int) ((Float) ratio.getSecond()).floatValue());
  }

  /**
   * 拍照流程类型
   */
  public String processType;


  /**
   * Handles the custom camera result in three shapes, tried in order: an image Uri in data is
   * uploaded and routed by handleScanResult; an ImageToTextData extra goes to the page as
   * scanImageToTextResult; otherwise the key_output_data JSON is read and the first question URL
   * of the first page goes to handleScanResult.
   */
  private void onScanImageResult(ActivityResult result) {
    if (result == null) {
      eduSource = "";
      monitorSource = "";
      return;
    }
    int resultCode = result.getResultCode();
    // A cancel tells the page through eduCancelTakingPhoto and clears both source tags;
    // processType keeps its value.
    if (resultCode != RESULT_OK) {      //RESULT_CANCELED
      Logger.debug("--- 用户取消拍照 resultCode =" + resultCode);
      this.callJS("eduCancelTakingPhoto", "");
      eduSource = "";
      monitorSource = "";
      return;
    }
    Intent data = result.getData();
    // A success without data returns without clearing eduSource or monitorSource.
    if (data == null) {
      return;
    }

    Uri outputImageUri = data.getData();
    if (outputImageUri != null) {
      uploadPhotoImage(outputImageUri);
      return;
    }

    ImageToTextData imageToTextData = data.getParcelableExtra("value_image_to_text");
    if (imageToTextData == null) {
      Logger.warn(TAG, "--- 拍照解题 照片 uri is null!");
      String dataString = data.getStringExtra("key_output_data");
      if (TextUtils.isEmpty(dataString)) {
        return;
      }
      try {
        CaptureQuestionOutputData outputData = JsonUtils.fromJson(dataString, CaptureQuestionOutputData.class);
        // Empty page or question lists stop silently; a null output or list throws and is logged
        // by the catch.
        List<OnceCaptureOutputData> pageImgUrls = outputData.getPageImgUrls();
        if (pageImgUrls.isEmpty()) {
          return;
        }
        List<OneQuestionOutputData> imgUrls = pageImgUrls.get(0).getImgUrls();
        if (imgUrls.isEmpty()) {
          return;
        }
        handleScanResult(imgUrls.get(0).getQuestionUrl());
      } catch (Exception e) {
        Logger.error(TAG, "", e);
      }
      return;
    }
    JSONObject param = new JSONObject();
    String text = imageToTextData.getText();
    List<String> imageUrls = imageToTextData.getImage_urls();

    // text and image_urls are added only when non-empty, while edu_source is always sent, possibly
    // empty; this path does not clear the source tags.
    try {
      if (!TextUtils.isEmpty(text)) {
        param.put("text", text);
      }
      if (!CollectionUtils.isCollectionEmpty(imageUrls)) {
        param.put("image_urls", new JSONArray(imageUrls));
      }

      param.put("edu_source", eduSource);
      this.callJS("scanImageToTextResult", param.toString());
    } catch (JSONException e) {
      Logger.error(TAG, "failed to scanImageToTextResult, ", e);
    }
  }

  /**
   * processType "0" returns the URL to the page as scanImageToTextResult; any other value,
   * including "1" and empty, opens a chat with the image. processType and both source tags are
   * then cleared, but keep their values when a JSONException is thrown.
   */
  public final void handleScanResult(String questionUrl) {
    JSONObject param = new JSONObject();
    try {
      if (TextUtils.equals(processType, "0")) {
        param.put("url", questionUrl);
        param.put("edu_source", eduSource);
        this.callJS("scanImageToTextResult", param.toString());
      } else if (TextUtils.equals(processType, "1")) {
        openChatWithImage(questionUrl, param);
      } else {
        openChatWithImage(questionUrl, param);
      }
      processType = "";
      eduSource = "";
      monitorSource = "";
    } catch (JSONException e) {
      Logger.error(TAG, "failed to scanImageToTextResult, ", e);
    }
  }

  /**
   * Adds the image and source tags to param and opens ChatPagerActivity with it as bot_data; the
   * assistant is always the ASSISTDNT_ID constant.
   */
  public final void openChatWithImage(String imageUri, JSONObject param) throws JSONException {
    param.put("assistant_id", ASSISTDNT_ID);
    param.put("navigate_from", "native");
    param.put("send_imgur", imageUri);
    param.put("edu_source", eduSource);
    param.put("monitor_source", monitorSource);
    Intent intent = new Intent(this, ChatPagerActivity.class);
    intent.putExtra("bot_key", "from_tool_center_to_bot");
    intent.putExtra("bot_data", param.toString());
    this.startActivity(intent);
  }

  /**
   * 拍照结果上传
   */
  public final void uploadPhotoImage(Uri uri) {
    // Skips when ActivityStateHelper reports the activity invalid. An empty returned string is
    // only logged, with no message to the user; a failure shows a re-upload toast.
    if (ActivityStateHelper.INSTANCE.isInvalid(this)) {
      Logger.warn(TAG, " failed to uploadPhotoImage, activity is released.");
      return;
    }
    LoadingDialogManager.getInstance().show(this.getFragmentManager(), "图片上传中...");
    UploadUtil.uploadChatStream(this, uri, new UploadUtil.UploadCallback() {
      @Override
      public void onSuccess(String data, String url, long examId) {
        LoadingDialogManager.getInstance().dismiss();
        if (TextUtils.isEmpty(data)) {
          Logger.warn(TAG, " failed to uploadPhotoImage, e: url is empty.");
          return;
        }

        Logger.info(TAG, "--- 照片 上传成功：" + data);
        handleScanResult(data);
      }

      @Override
      public void onFailure(String error, int responseCode) {
        LoadingDialogManager.getInstance().dismiss();
        Logger.warn(TAG, " failed to uploadPhotoImage, e:" + error);
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "请重新上传图片");
      }
    }, "68062e0135f36153cfbf0d8b");
  }

  /**
   * 关闭权限说明弹窗
   */
  public final void dismissPermissionInfoDialog() {
    // Clears the field so repeated calls from the result handler and the denial dialogs do
    // nothing.
    if (permissionDialog != null) {
      permissionDialog.dismiss();
      permissionDialog = null;
    }
  }


  @Override
  public void onPermissionsGranted(int requestCode, List perms) {
  }

  /**
   * Maps each request code to its denial dialog: 1000 album, 1001 photo camera, 1002 custom
   * camera, 1003 video saving, 1004 PDF saving. Each open button closes the description dialog and
   * opens BottomSheetMenu; 1003 shows its dialog only when a permission is permanently denied.
   */
  @Override
  public void onPermissionsDenied(int requestCode, List perms) {
    if (requestCode == 1000) {
      new CustomAlertDialog(this).build()
              .reset()
              .setTitle("相册权限未开启")
              .setMessage("请授权相册权限，以便上传图片")
              .setNegativeButton("取消", R.color.phone_code_resend, view -> dismissPermissionInfoDialog())
              .setPositiveButton("去打开", R.color.phone_code_resend, view -> {
                dismissPermissionInfoDialog();
                new BottomSheetMenu(FullScreenWebViewContainerActivity.this).open();
              }).show();
    } else if (requestCode == 1001) {
      new CustomAlertDialog(this).build()
              .reset()
              .setTitle("相机权限未开启")
              .setMessage("请授权相机权限，以便拍照上传")
              .setNegativeButton("取消", R.color.phone_code_resend, view -> onCameraDenyCancel())
              .setPositiveButton("去打开", R.color.phone_code_resend, view -> onCameraDenyOpenSettings()).show();
    } else if (requestCode == 1002) {
      new CustomAlertDialog(this).build()
              .reset()
              .setTitle("相机权限未开启")
              .setMessage("请授权相机权限，以便使用" + cameraHint + "功能")
              .setNegativeButton("取消", R.color.phone_code_resend, view -> onCustomCameraDenyCancel())
              .setPositiveButton("去打开", R.color.phone_code_resend,
                      view -> {
                        dismissPermissionInfoDialog();
                        new BottomSheetMenu(FullScreenWebViewContainerActivity.this).open();
                      }).show();
    } else if (requestCode == 1003) {
      if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
        new AlertDialogBuilder(this).build()
                .reset().setTitle("存储权限未开启")
                .setMessage("请授权相册权限，以便将视频保存至相册")
                .setNegativeButton("取消", R.color.phone_code_resend, view -> onStorageDenyCancel())
                .setPositiveButton("去打开", R.color.phone_code_resend, view -> {
                  dismissPermissionInfoDialog();
                  new BottomSheetMenu(FullScreenWebViewContainerActivity.this).open();
                }).show();
      }
    } else if (requestCode == 1004){
      new CustomAlertDialog(this).build()
              .reset()
              .setTitle("存储权限未开启")
              .setMessage("请授权相册权限，以便将图片保存至相册")
              .setNegativeButton("取消", R.color.phone_code_resend, view -> onGalleryDenyCancel())
              .setPositiveButton("去打开", R.color.phone_code_resend, view -> onGalleryDenyOpenSettings()).show();
    }
  }

  /**
   * The description dialog is closed before EasyPermissions dispatches, so it is gone before any
   * grant method or denial dialog runs.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    dismissPermissionInfoDialog();
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }


  /**
   * type "0" opens the share sheet as share type "10" and "1" as "11"; any other type shows a
   * failure toast.
   */
  public final void onSpringActivityShare(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      String imageUrl = jsonObject.optString("imgUrl");
      String type = jsonObject.optString("type");

      if (TextUtils.equals(type, "0")){
        //分享到聊天
        showShareDialog("10", imageUrl);
      } else if (TextUtils.equals(type, "1")){
        //分享到朋友圈
        showShareDialog("11", imageUrl);
      } else {
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "分享失败");
      }
    } catch (Exception e) {
      Logger.error(TAG, " failed to fetch url", e);
    }
  }

  /**
   * All three share actions call sendShareResult with this sheet's share type, not with the action
   * chosen.
   */
  public final void showShareDialog(String shareType, String imageUrl) {
    AgentManagerDialogFragment instance = AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(),
            "", shareType, "spring", imageUrl);
    if (instance == null) {
      return;
    }
    instance.setOnAgentManagerListener(new AgentManagerDialogFragment.ShareActionListener() {
      @Override
      public void onImageSaveToPhoto(String agentId) {
        sendShareResult(shareType);
      }

      @Override
      public void onImageToChat(String agentId) {
        sendShareResult(shareType);
      }

      @Override
      public void onImageToMoments(String agentId) {
        sendShareResult(shareType);
      }

    });
  }

  /**
   * Only share type "11" reports back, with state "1"; type "10" sends nothing.
   */
  public final void sendShareResult(String status) {
    if (TextUtils.equals(status, "11")){
      //分享到朋友圈成功
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("state", "1");
        callJS("spring_activity_share_result", jsonObject.toString());
      } catch (JSONException jsonException) {}
    }
  }

  private void onCameraDenyCancel() {
    dismissPermissionInfoDialog();
  }

  private void onCameraDenyOpenSettings() {
    dismissPermissionInfoDialog();
    new BottomSheetMenu(this).open();
  }

  private void onCustomCameraDenyCancel() {
    dismissPermissionInfoDialog();
  }

  private void onStorageDenyCancel() {
    dismissPermissionInfoDialog();
  }

  private void onGalleryDenyCancel() {
    dismissPermissionInfoDialog();
  }

  private void onGalleryDenyOpenSettings() {
    dismissPermissionInfoDialog();
    new BottomSheetMenu(this).open();
  }

  /**
   * Reports status "1" as soon as the settings screen is opened, without checking whether
   * notifications were turned on.
   */
  private void onNotificationAllowClick(View view) {
    NotificationHelper.openNotificationSettings(FullScreenWebViewContainerActivity.this);
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("status", "1");
      callJS("onRequestNotificationCallback", jsonObject.toString());
    } catch (JSONException e) {

    }
  }

  private void onNotificationDenyClick(View view) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("status", "0");
      callJS("onRequestNotificationCallback", jsonObject.toString());
    } catch (JSONException e) {

    }
  }

  /**
   * Sticky subscriber, so a payment event posted while the page was paused arrives on the next
   * register in onResume; it is removed at once so later registrations do not get it again, and an
   * empty action returns before removal. For the one goods value checked, payResultStatus gets
   * goods and status "1" and a sticky reload_video_paid message is posted; other goods get an
   * empty payload.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onOpenVideoEvent(OpenVideoEvent openVideoEvent) {
    String type = openVideoEvent.getAction();
    if (TextUtils.isEmpty(type)) {
      return;
    }
    EventBus.getDefault().removeStickyEvent(openVideoEvent);
    switch (type) {
      case "open_vip_sucess":
        if (TextUtils.equals(openVideoEvent.getGoods(), "qingying")) {
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("goods", "qingying");
            jsonObject.put("status", "1");
          } catch (Exception e) {

          }
          callJS("payResultStatus", jsonObject.toString());
          new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
              FlutterMessageEvent message = new FlutterMessageEvent("reload_video_paid", "", "");
              EventBus.getDefault().postSticky(message);
            }
          });
        } else {
          callJS("payResultStatus", "");
        }
        break;

      default:
        break;
    }
  }

  /**
   * content falls back to a fixed prompt when absent or unparsable. When
   * checkNotificationPermissionEveryOne returns true, status "1" is sent at once; otherwise its
   * dialog buttons send "0" or "1".
   */
  public final void requestNotificationPermission(String data) {
    String content = "请开启通知权限";
    try {
      JSONObject jsonObject = new JSONObject(data);
      content = jsonObject.optString("content", "请开启通知权限");
    } catch (Exception e) {
      Logger.error(TAG, " failed to requestNotificationPermission ", e);
    }
    boolean checkEnable = checkNotificationPermissionEveryOne("通知权限未开启", content,
            v -> onNotificationDenyClick(v), v1 -> onNotificationAllowClick(v1));
    if (checkEnable) {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("status", "1");
        callJS("onRequestNotificationCallback", jsonObject.toString());
      } catch (JSONException e) {

      }
    }
  }

  /**
   * Registration here pairs with unregister in onPause, so bus events reach this page only while
   * it is in the foreground.
   */
  @Override
  public void onResume() {
    super.onResume();
    EventBus.getDefault().register(this);
  }

  /**
   * Tries an explicit component of another app first; if starting it throws, for example
   * ActivityNotFoundException when that app is absent, it opens the url from data, or a built-in
   * default, with ACTION_VIEW.
   */
  public final void enterAutoGlm(String data) {
    String url = "";
    try{
      JSONObject jsonObject = new JSONObject(data);
      url = jsonObject.optString("url");
    } catch (Exception e) {
      Logger.error(TAG, " failed to fetch url", e);
    }
    try {
      Intent intent = new Intent();
      intent.setComponent(new ComponentName("com.zhipu.agent", "com.example.aiagent.login.splash.SplashActivity"));
      intent.putExtra("channel","chatglm");
      startActivity(intent);
    } catch (Exception e) {
      try {
        if (TextUtils.isEmpty(url)){
          url = "https://agent.vendor.example/?channel=chatglm";
        }
        Intent mIntent = new Intent("android.intent.action.VIEW");
        mIntent.setData(Uri.parse(url));
        startActivity(mIntent);
      } catch (Exception e2) {
        Logger.error(TAG, " failed to start system browser", e);
      }
    }
  }

  /**
   * Besides leaving the event bus, TTS playback is released and the current TTS state dropped each
   * time the page leaves the foreground.
   */
  @Override
  public void onPause() {
    EventBus.getDefault().unregister(this);
    releaseTtsResources();
    super.onPause();
  }

  public void releaseTtsResources() {
    if (ttsPlayer != null) {
      ttsPlayer.release();
    }
    if (currentTtsData != null) {
      currentTtsData = null;
    }
  }

  /**
   * Maps a state to an analytics name: start is a click "audio", pause a click "audio_pause",
   * resume a click "audio_continue", completed a page view "audio_done", failed a page view
   * "audio_fail"; any other state is a page view with the default "audio".
   */
  public final void reportTtsStatus(TTSData ttsData) {
    if (ttsData == null ) {
      return;
    }

    boolean isSpeak = ttsData.isStartPlaying();
    String ct = "audio";
    boolean isClick = true;
    if (!isSpeak) {
      if (ttsData.isPause()) {
        ct = "audio_pause";
      } else if (ttsData.isResume()) {
        ct = "audio_continue";
      } else {
        isClick = false;
        if (ttsData.isCompleted()) {
          ct = "audio_done";
        } else if (ttsData.isFailed()) {
          ct = "audio_fail";
        }
      }
    }

    if (isClick) {
      Analytics.getInstance().sendClick("detail", ct);
    } else {
      Analytics.getInstance().sendPageView("detail", ct);
    }
  }

  /**
   * Forwards a state only when it belongs to the tracked item and is not a repeat. Example: while
   * item A is tracked, a state of item B is dropped, and a second play state of A is dropped by
   * isContinuePlaying. A null current accepts any id, which is why stream_tts_play clears it. An
   * accepted state is stored as a clone and sent to the page.
   */
  public final void notifyTtsState(TTSData data) {
    if (ActivityStateHelper.INSTANCE.isInvalid(this)) {
      return;
    }
    Logger.warn("alice notifyTTSState called. current thread:" + Thread.currentThread().getName() + ",data:" + data);
    if (data == null) return;

    if (currentTtsData != null) {
      Logger.debug("alicemTTSData id:" + currentTtsData.getId() + ", state:" + currentTtsData.getState());
    }
    Logger.debug("alice id:" + data.getId() + ", state:" + data.getState());
    if (currentTtsData != null && !TextUtils.equals(data.getId(), currentTtsData.getId())) {
      Logger.warn("alice mTTSData's id:" + currentTtsData.getId() + ", data id:" + data.getId());
      return;
    }

    //过滤连续播放的Play回调
    if (currentTtsData != null && currentTtsData.isContinuePlaying(data)) {
      Logger.warn("alice , isContinuePlaying true");
      return;
    }

    if (currentTtsData != null && currentTtsData.isContinueFailed(data)) {
      Logger.warn("alice , isContinueFailed true");
      return;
    }
    currentTtsData = data.clone();

    sendTtsStateToJs(data);
  }

  /**
   * Reads getVoiceCallTtsData, which stream_tts_play always sets; the state goes to the page as a
   * string.
   */
  public final void sendTtsStateToJs(TTSData data) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", data.getId());
      jsonObject.put("state", "" + data.getState());
      jsonObject.put("platform", "js");
      jsonObject.put("type", data.getVoiceCallTtsData().getType());
      Logger.debug("alice callJS streamTtsCallback called. param: " + jsonObject.toString());
      callJS("streamTtsCallback", jsonObject.toString());
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to updateTTSViewInGLM4H5, because occur exception:" + e.getMessage());
    }
  }

  /**
   * url is required; params and agent_id default to empty strings and forceDarkAllowed to true.
   * The screen is started on the UI thread.
   */
  public final void openNewAgentCommunityPage(String data) {
    try {
      JSONObject jsonObject = new JSONObject(data);
      String url = jsonObject.optString("url");
      if (TextUtils.isEmpty(url)) {
        Logger.warn(TAG + " failed to open h5 page.");
        return;
      }

      String params = jsonObject.optString("params");
      String agentId = jsonObject.optString("agent_id");
      boolean forceDarkAllowed = jsonObject.optBoolean("forceDarkAllowed", true);
      runOnUiThread(() -> startAgentCommunity(url, agentId, params, forceDarkAllowed));
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to open h5 pag.");
    }
  }

  private void startAgentCommunity(String url, String agentId, String params, boolean forceDarkAllowed) {
    Intent intent  = new Intent(this, AgentCommunityActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("agent_id", agentId);
    intent.putExtra("params", params);
    intent.putExtra("forceDarkAllowed", forceDarkAllowed);
    startActivity(intent);
  }

  /**
   * 打开带标题的网页
   */
  public final void openNewWebWithTitle(String data) {
    // url is required (getString throws when absent) and title may be null; canback false becomes
    // isdelback true, and ActionThrottle drops repeated taps.
    try {
      JSONObject jsonObject = new JSONObject(data);
      String url = jsonObject.getString("url");
      String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
      boolean canBack = jsonObject.has("canback") ? jsonObject.getBoolean("canback") : false;
      if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
        Intent intent = new Intent(this, CWebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("isdelback", !canBack);
        startActivityOrBrowser(intent, url);
      }
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to openNewWebWithTitle, e:" + e);
    }
  }

  /**
   * If the activity cannot be resolved, the URL opens with ACTION_VIEW in a new task; a failure
   * there is only logged.
   */
  public final void startActivityOrBrowser(Intent intent, String url) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException anf) {
      Logger.warn(TAG + " CWebviewActivity not declared, fallback to browser, url:" + url);
      try {
        Intent mIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
      } catch (Exception e2) {
        Logger.warn(TAG + " browser fallback failed, url:" + url + ", e:" + e2);
      }
    }
  }

  /**
   * 打开落地页
   */
  public final void openLandingPage(String data) {
    // Optional keys default to "" and false; an empty url or a repeated tap is dropped.
    try {
      JSONObject jsonObject = new JSONObject(data);
      String url = jsonObject.getString("url");
      String backColor = jsonObject.has("backColor") ? jsonObject.getString("backColor") : "";
      boolean canBack = jsonObject.has("canback") ? jsonObject.getBoolean("canback") : false;
      boolean isHideBack = jsonObject.has("isHideBack") ? jsonObject.getBoolean("isHideBack") : false;
      if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
        gotoLandActivity(url, backColor, canBack, isHideBack);
      }
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to openNewWebNoTitle, e:" + e);
    }
  }


  /**
   * When an invite code is set it is appended as a code query parameter, so a url ending in ?a=1
   * becomes ?a=1&code=<invite code>.
   */
  public final void gotoLandActivity(String url, String backColor, boolean isShowBack, boolean isHideBack) {
    if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
      Uri.Builder builder = Uri.parse(url).buildUpon();
      builder.appendQueryParameter("code", AppConfig.inviteCode);
      url = builder.build().toString();
    }
    Intent intent = new Intent(this, LandingPageActivity.class);
    intent.putExtra("url", url);
    intent.putExtra("backColor", backColor);
    intent.putExtra("canBack", isShowBack);
    intent.putExtra("hideBack", isHideBack);
    this.startActivity(intent);
  }

  /**
   * 引导用户开通vip
   */
  public final void guideToOpenVip() {
    // Chooses the night or day banner to match the current theme.
    boolean isDarkMode = ThemeUtils.isDarkMode(this);
    int imageResource = (isDarkMode ? com.torrator.qingyan.common.R.drawable.bg_upgrade_vip_qingying_night
        : com.torrator.qingyan.common.R.drawable.bg_upgrade_vip_qingying);
    VipPopupHelper.INSTANCE.showVipPopup(this, 2, imageResource, isDarkMode, R.string.vip_benefits_generate_video);
  }

  /**
   * 链接H5
   *
   * @param data
   */
  public final void openFullScreenWeb(String data) {
    // Starts a new instance of this activity. keyboardChange is forwarded only when non-empty, and
    // only "1" enables resizing there; no params are forwarded, so the new page receives an empty
    // object on jsBridgeReady.
    try {
      JSONObject jsonObject = new JSONObject(data);
      String url = jsonObject.optString("url");
      boolean isClose = jsonObject.optBoolean("isClose", false);
      String keyboardChange = jsonObject.optString("keyboardChange");
      if (TextUtils.isEmpty(url)) {
        Logger.warn(TAG + " failed to open h5 page, create agent failed.");
        return;
      }

      Intent intent = new Intent(this, FullScreenWebViewContainerActivity.class);
      intent.putExtra("url", url);
      intent.putExtra("isClose", isClose);
      if (!TextUtils.isEmpty(keyboardChange)) {
        intent.putExtra("keyboardChange", keyboardChange);
      }
      startActivity(intent);
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to open h5 page, create agent failed.");
    }

  }

  /**
   * Builds ShareParams with share status "21" and the per-platform texts; only saving the image
   * reports back, as appImageResult "1".
   */
  public final void showCapturedImageShare(String data) {
    if (TextUtils.isEmpty(data)) {
      Logger.warn(TAG + " failed to open AgentManagerDialogFragment, param = null.");
      return;
    }
    try {
      JSONObject jsonObject = new JSONObject(data);
      String imageUrl = jsonObject.optString("imageUrl");
      String xiaohs = jsonObject.optString("xiaohs");
      String weibo = jsonObject.optString("weibo");
      String moreInfo = jsonObject.optString("more");
      ShareParams shareParams = new ShareParams();
      shareParams.setImageUr(imageUrl);
      shareParams.setXiaohsText(xiaohs);
      shareParams.setMoreText(moreInfo);
      shareParams.setWeiboText(weibo);
      shareParams.setStatus("21");
      AgentManagerDialogFragment instance = AgentManagerDialogFragment.showShareFragment(getSupportFragmentManager(), shareParams);
      if (instance == null) {
        return;
      }

      instance.setOnAgentManagerListener(new AgentManagerDialogFragment.ShareActionListener() {
        @Override
        public void onImageSaveToPhoto(String agentId) {
          callJS("appImageResult", "1");
        }

        @Override
        public void onImageToChat(String agentId) {
        }

        @Override
        public void onImageToMoments(String agentId) {
        }
      });
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to open AgentManagerDialogFragment, param = null.");
    }
  }


  /**
   * Sends the launch params wrapped as {"params": {...}}; with no params the page gets {}, and
   * params that are not a JSON object are logged and nothing is sent.
   */
  public final void onH5ParamsCallback() {
    JSONObject jsonObject = new JSONObject();
    try {
      if (!TextUtils.isEmpty(this.params)) {
        JSONObject params = new JSONObject(this.params);
        jsonObject.put("params", params);
      }
      final String data = jsonObject.toString();
      callJS("webBaseOpenFullScreenWeb", data);
      Logger.debug(TAG + " onH5ParamsCallback:" + data);
    } catch (JSONException e) {
      Logger.warn(TAG + " failed to onH5ParamsCallback, e:" + e);
    }
  }

  /**
   * From API 29 (Q) the check always passes; below it both READ and WRITE external storage must be
   * granted.
   */
  public final boolean hasStoragePermission(Context context) {
    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return EasyPermissions.hasPermissions(context, permissions);
    } else {
      return true;
    }
  }

  /**
   * Runs after request 1003 is granted and downloads with the videoUrl and videoName stored by
   * save_video.
   */
  @AfterPermissionGranted(1003)
  public void downVideoToAlbum(){
    if (hasStoragePermission(this)){
      DownloadUtil.downloadVideo(videoUrl, videoName, downloadProgressListener);
    }
  }

  /**
   * Runs after request 1004 is granted; onPdfDownloaded then tells the page through
   * export_pdf_finish with pdfSource as id.
   */
  @AfterPermissionGranted(1004)
  public void downPDFToStorage() {
    if (hasStoragePermission(this)) {
      DownloadUtil.downloadPdf(pdfUrl, pdfFileName, pdfSource, (fileName, fileUri) -> onPdfDownloaded(fileName, fileUri));
    }
  }

  // PDF 下载完成后通知 h5
  private void onPdfDownloaded(String fileName, Uri fileUri) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", pdfSource);
      callJS("export_pdf_finish", jsonObject.toString());
    } catch (Exception e) {
      Logger.error(TAG, "construct export pdf params error", e);
    }
  }

  /**
   * Raw JSON string from the params extra, sent to the page by onH5ParamsCallback.
   */
  public String params;

}
