package com.torrator.qingyan.home;

import app.util3.VibrateUtils;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.CameraIntentFactory;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.PhotoTypes;
import com.torrator.qingyan.bean.AgentOpenSelectFileTypeBean;
import com.torrator.qingyan.bean.FeedbackDialogModel;
import com.torrator.qingyan.bean.FilePreviewData;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.k12.K12Activity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.R;
import com.torrator.qingyan.core.widget.dialog.FestivalActivity;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.HaiPaiChatPagerActivity;
import com.torrator.qingyan.homepager.LLJInputView;
import com.torrator.qingyan.memory.FirstMemoryDialog;
import com.torrator.qingyan.memory.MemoryManagerActivity;
import com.torrator.qingyan.network.datasource.ShareParams;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.video.FullScreenVideoPlayActivity;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import loginutils.LoginUtils;
import audio.AudioPlayer;
import app.chat.state.CameraMode;
import org.greenrobot.eventbus.EventBus;
import jsbridge.NativeCallUtil;
import androidx.activity.result.ActivityResultLauncher;
import app.logging.Logger;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import app.util.ChannelUtils;
import app.util.ChatNavigator;
import app.util.StringUtils;
import tts.TtsReporter;
import chat.upload.InputController;
import app.util3.ActivityStateHelper;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.DebugUtils;
import app.util3.DownloadUtil;
import app.util3.HttpUtils;
import app.util3.JsonUtils;
import app.util3.MainThreadRunner;
import app.util3.ShareUtil;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WebUrls;

public abstract class HomeFragment extends BaseHomeFragment {

    private static final String TAG = "HomeFragment ";

    public boolean isEmptyState;
    public PopupWindow popupWindow;
    public String chatMode;
    public LinearLayout headerLayout;
    public String conversationStatus;
    public HorizontalRecyclerView horizontalRecyclerView;
    public TextView featureTitleText;
    public boolean isAudioCallEnabled;
    public ChatRequestParam chatRequestParam;
    public boolean isWebOpen;
    public String agentName;
    public AudioPlayer ttsPlayer;
    public View maskView;
    public boolean hasLocation;
    public VoiceCallFeedbackDialogFragment voiceCallFeedbackDialog;
    public LinearLayout footerLayout;
    public boolean isAgentMode;
    public TextView titleText;
    public ImagePreviewBuilder imagePreviewBuilder;
    public HorizontalRecyclerView toolRecyclerView;
    public AMWebview amWebView;
    public HomeController homeController;
    public PromptSlotEditText inputEditText;
    public ActivityResultLauncher questionLauncher;
    public PromptSlotEditText secondInputEditText;
    public ActivityResultLauncher dialogCamera;
    public ActivityResultLauncher dialogFile;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public ActivityResultLauncher agentAdapter;
    public RelativeLayout rootLayout;
    public boolean isFromHistory;
    public TextView questionText;
    public String defaultAgent;
    public View rootView;
    public LinearLayout tipsLayout;
    public InputController inputController;
    public ImageView backIcon;
    public Uri pendingImageUri2;
    public LinearLayout agentContainer;
    public String referenceKey;
    public String welcomeSessionId;
    public TextView tipsText;
    public LLJInputView inputView;
    public String referenceLabel;
    public String eduSource;
    public LinearLayout actionLayout;
    public TextView statusText;
    public ImageView menuIcon;
    public ActivityResultLauncher callAdapter;
    public RelativeLayout topBar;
    public String currentMode;
    public PhotoRequestFragment photoRequestFragment;
    public View emptyView;
    public Handler handler;
    public Runnable busyToastRunnable;
    public boolean isUploading;
    public final int pageSize;
    public final int maxImageCount;
    public String chatTitle;
    public int inputMode;
    public String botId;
    public boolean initialized;
    public boolean isRecording;
    public boolean cameraAllowed;
    public String assistantId;
    public String defaultTitle;
    public String currentSessionId;
    public boolean batchEditState;
    public List selectedItems;
    public String pageFrom;
    public String botFromSource;
    public boolean jsBridgeReady;
    public List historyList;
    public boolean inputOptimizing;
    public String eduQuestionId;
    public String agentFrom;
    public String assistantId2;
    public String lastVersion;
    public boolean isPremium;
    public boolean hasSentRequest;
    public CameraMode callSettings;
    public int pendingIndex;
    public boolean hasHistory;
    public HashMap extraParams;
    public String lastEvent;
    public int retryCount;
    public boolean isEditingMode;
    public boolean inputEmpty;
    public final String eventCallJs;
    public final String keyFilePrompt;
    public final String chatMode2;
    public String lastMessageId;
    public boolean isSearchMode;
    public boolean haiPaiChatPending;
    public String pageHome;
    public String mainchatPhotoType;
    public String currentRoleId;
    public String isTtsPlaying;
    public boolean isImageSearch;
    public String currentPage;
    public DownloadUtil.BatchDownloadListener pickerCallback;

    /** Receives named actions from the web page and routes each one to its native handling. */
    @JavascriptInterface
    public void callNative(final String action, final String param) {

        Logger.debug(TAG, "jsBridgeParma... " + action + "..." + currentSessionId + param + System.currentTimeMillis());

        // 上报H5调用原生事件的方法
        Analytics.getInstance().sendEvent("pf", "jsb", action, pageFrom);

        Logger.info("HomeFragment jsCallNative: " + action);
        if (!TextUtils.isEmpty(param)) {
            Logger.info("HomeFragment jsCallNative param: " + param);
        }

        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (getActivity() == null) {
            Logger.error(TAG + " failed to handle callNative:" + action + ", because context is null.");
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AppCompatActivity activity = (AppCompatActivity) getActivity();
                NativeCallUtil.handleNativeCall(action, param, activity, amWebView.getWebView(), new ShareUtil.ShareCallback() {
                    @Override
                    public void onShareSuccess() {
                        new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                            cancelShare();
                        }, 500); // 分享成功后延迟调用cancel方法
                    }

                    @Override
                    public void onShareFailed() {
                        new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> {
                            showShareFailedToast();
                        }, 500); // 分享失败后延迟调用
                    }


                    @Override
                    public void onAuthError(String message, String code) {

                    }


                    private void cancelShare() {
                        cancelPendingRequest();
                        String cancelData = "cancelAppShare";
                        callWebEvent(cancelData, cancelData);
                    }

                    private void showShareFailedToast() {
                        ToastUtils.showToastAsync("分享失败");
                    }
                });
            }
        });


        if (action.equals("isEduCanGoBack")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isHaiPaiChatPage()) {
                            JSONObject object = new JSONObject(param);
                            boolean canGoBack = object.optBoolean("canGoBack");
                            if (canGoBack) {
                                ((HaiPaiChatPagerActivity) getActivity()).finish();
                            } else {
                                String topicPage = object.optString("topic_page");
                                isSearchMode = false;
                                setPhotoMode(HomeFragment.this, true);
                                setConversationId(HomeFragment.this, "");
                                setPendingImageUri(HomeFragment.this, null);
                                eduSource = "";
                                resetInputFields();
                                currentPage = pageHome;
                                if (!TextUtils.isEmpty(topicPage)) {
                                    currentPage = topicPage;
                                } else {
                                    startNewSessionInternal(HomeFragment.this);
                                }
                                resetInputFields();
                                applyCurrentPage();
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
        } else if (action.equals("hai_pai_h5_go_chat_page")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    haiPaiChatPending = true;
                    currentPage = mainchatPhotoType;
                    applyCurrentPage();
                }
            });
        } else if (TextUtils.equals(action, "input_bar_state")) {
            getActivity().runOnUiThread(() -> handleInputBarState(param));
        } else if (action.equals("showDocWithAnimalDialog")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(param);
                        String url = object.optString("url");
                        int is_full = object.optInt("is_full", 0);
                        showDocWithAnimalDialog(HomeFragment.this, url, is_full);
                    } catch (JSONException e) {
                    }
                }
            });
        } else if (TextUtils.equals(action, "token_use_out")) {
            showTokenUsedOutDialog();
            Analytics.getInstance().sendPageView("VIP", "vip_token_view");
        } else if (TextUtils.equals(action, "agent_surplus")) {

        } else if (TextUtils.equals(action, "member_expired")) {
            showMemberExpiredDialog();
        } else if (action.equals("isInstallApp")) {

            try {
                JSONObject jsonObject = new JSONObject(param);
                final String type = jsonObject.optString("type");
                JSONObject result = new JSONObject();
                result.put("type", type);
                if (TextUtils.equals("xiaohs", type)) {
                    result.put("value", DebugUtils.isXhsInstalled(AppContext.getInstance().getContext()) ? "1" : "0");
                    callWebEvent(action, result.toString());
                } else if (TextUtils.equals("weibo", type)) {
                    result.put("value", DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext()) ? "1" : "0");
                    callWebEvent(action, result.toString());
                } else if (TextUtils.equals("wechat", type)) {
                    result.put("value", DebugUtils.isWechatInstalled(AppContext.getInstance().getContext()) ? "1" : "0");
                    callWebEvent(action, result.toString());
                }
            } catch (JSONException e) {

            }
        } else if (action.equals("button-triggered-selection")) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject json = new JSONObject(param);
                        int left = json.optInt("left");
                        int top = json.optInt("top");
                        int right = json.optInt("right");
                        int bottom = json.optInt("bottom");
                        getActivity();
                    } catch (Exception e) {
                    }
                }
            });

        } else if (action.equals("updateUserInfo")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() { // 刷新用户信息
                    LoginUtils.fetchUserInfo();
                }
            });
        } else if (action.equals("conversation_send_sucess")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onMoonEvent(new ListItemModel("conversation_send_sucess"));
                }
            });
        } else if (action.equals("conversation_end")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConversationEnd(HomeFragment.this);
                    if (getConversationListener(HomeFragment.this) != null) {
                        getConversationListener(HomeFragment.this).onJsEvent(action);
                    }
                }
            });
        } else if (TextUtils.equals(action, "open_new_chat_page")) {
            openNewChatPage(param);

        } else if (TextUtils.equals(action, "open_4o")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestCall(false);
                }
            });

        } else if (TextUtils.equals(action, "editLljResources")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    editLljResources();
                }
            });

        } else if (TextUtils.equals(action, "switchQYBatchOperateState")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject object = new JSONObject(param);
                        String isEditState = object.optString("isEditState", "0");
                        batchEditState = "1".equals(isEditState);
                    } catch (JSONException e) {
                        Logger.warn(TAG, " faile to switchQYBatchOperateState");
                    }
                }
            });

        } else if (TextUtils.equals(action, "showImageEditPage")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (ChatNavigator.instance.requireLogin(activity)) {
                        showImageEditPage(HomeFragment.this, param);
                    }
                }
            });
        } else if (TextUtils.equals(action, "goto_spring_main_page")) {
            try {
                JSONObject object = new JSONObject(param);
                String from = object.optString("from", "");
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FestivalActivity.start(activity, from);
                    }
                });
            } catch (JSONException e) {
                Logger.warn(TAG, " faile to go to spring main page");
            }
        } else if (TextUtils.equals(action, "canUseQingYing")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        } else if (TextUtils.equals(action, "show_llj_mask")) {
            setLljMaskVisible(param, true);

        } else if (TextUtils.equals(action, "remove_llj_mask")) {
            setLljMaskVisible(param, false);

        } else if (TextUtils.equals(action, "show_status_bar_mask")) {
            isAudioCallEnabled = true;
            try {
                JSONObject jsonObject = new JSONObject(param);
                final String c = jsonObject.getString("color");
                final String statusColor;
                if (TextUtils.isEmpty(c)) {
                    statusColor = "#7F000000";
                } else {
                    statusColor = c;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) { // 判断Fragment是否已添加到Activity
                            return; // 如果Fragment未添加到Activity，直接返回
                        }
                        agentContainer.setVisibility(View.GONE);
                        maskView.setVisibility(View.GONE);
                        inputView.setVisibility(View.GONE);
                        Bundle result = new Bundle();
                        if (TextUtils.isEmpty(statusColor)) {
                            String color;
                            if (ThemeUtils.isDarkMode(AppContext.getInstance().getContext())) {
                                color = "#07080D";
                            } else {
                                color = "#78797E";
                            }
                            getStatusBarMask(HomeFragment.this).setBackgroundColor(Color.parseColor(color));
                            result.putString("status_color", color);
                        } else {
                            result.putString("status_color", statusColor);
                            getStatusBarMask(HomeFragment.this).setBackgroundColor(Color.parseColor(statusColor));
                        }
                        requireActivity().getSupportFragmentManager().setFragmentResult("show_status_bar_mask", result);
                        getStatusBarMask(HomeFragment.this).setVisibility(View.VISIBLE);
                        horizontalRecyclerView.setVisibility(View.GONE);
                    }
                });
            } catch (JSONException e) {
                Logger.error(TAG + " failed to show status bar mask.");
            }
        } else if (TextUtils.equals(action, "remove_status_bar_mask")) {
            removeStatusBarMask();
        } else if (action.equals("show_accelerate_dialog")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final String source = jsonObject.getString("source");
                final String from = jsonObject.getString("from");
                if (!TextUtils.isEmpty(source)) {
                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                        showAccelerateDialog(source, from);
                    });
                } else {
                    ToastUtils.showToastOnMain(getActivity(), "请透传支付来源");
                }
            } catch (JSONException e) {
            }

        } else if (action.equals("web_base_vibrate")) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
        } else if (action.equals("conversation_output_over")) {
            if (isRecording) {
                isRecording = false;
                EventBus.getDefault().post(new HistoryEvent("need_load_new_session"));
            }
        } else if (TextUtils.equals(action, "jsBridgeReady")) {
            Log.d("dev_trace", "当前时间3: " + System.currentTimeMillis());

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    jsBridgeReady = true;
                    syncNativeState();
                    refreshWebView();
                    sendConfigUpdate();
                    if (getVisibilityListener(HomeFragment.this) != null) {
                        getVisibilityListener(HomeFragment.this).onVisibilityChanged(jsBridgeReady, true);
                    }
                }
            });
        } else if (TextUtils.equals(action, "stream_tts_play")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(param)) {
                        Logger.error(TAG + " failed to handle stream_tts_play");
                        return;
                    }
                    Logger.error("tts_stream stream_tts_play receive voice input: " + param);
                    VoiceCallTtsData ttsData = JsonUtils.fromJson(param, VoiceCallTtsData.class);
                    if (ttsData == null) {
                        return;
                    }
                    if (ChannelUtils.isExternalTtsChannel(AppContext.getInstance().getContext())) {
                        TtsReporter.reportPlayResult(ttsData.getLogId(), ttsData.getPlayResult());
                        return;
                    }
                    if (ttsData.isNormalPlay()) {
                        stopCurrentAudio();
                    }

                    TTSData data = new TTSData(ttsData.getLogId(), ttsData.getPlayResult());
                    data.setVoiceCallTtsData(ttsData);
                    ttsPlayer.play(data, false);
                }
            });
        } else if (TextUtils.equals(action, "hide_news_subscription")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getBottomLayout(HomeFragment.this).setVisibility(View.GONE);
                }
            });
        } else if (TextUtils.equals(action, "pageDataReady")) {

        } else if (TextUtils.equals(action, "collection_to_detail")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(param)) {
                        return;
                    }
                    openCollectionDetail(param);
                }
            });

        } else if (TextUtils.equals(action, "cancel_collection")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(param)) {
                        return;
                    }
                    showCancelCollectDialog(param);
                }
            });

        } else if (TextUtils.equals(action, "tts_action")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleTtsAction(HomeFragment.this, param);
                }
            });
        } else if (action.equals("detail_trample")) {

            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(param)) {
                        try {
                            JSONObject jsonObject = new JSONObject(param);
                            String id = jsonObject.optString("id");
                            if (TextUtils.isEmpty(id)) {
                                Logger.error(TAG + " failed to show feedback dialog.");
                                return;
                            }
                            FeedbackDialogModel model = new FeedbackDialogModel();
                            if (isEduMode()) {
                                String source = eduSource;
                                model.from = AgentTypeChecker.isAssistant(assistantId2) ? currentPage : source;
                            }
                            model.id = id;
                            model.assistantId = assistantId2;
                            showFeedbackDialog(HomeFragment.this, model);
                        } catch (JSONException e) {
                            Logger.error(TAG + " failed to show feedback dialog.");
                        }
                    }
                }
            });

        } else if (action.equals("go_to_report")) {

            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Analytics.getInstance().sendClick("gerenye", "go_to_report");
                    Intent intent = new Intent(rootView.getContext(), CWebviewActivity.class);
                    intent.putExtra("url", WebUrls.reportUrl());
                    intent.putExtra("title", getResources().getString(com.torrator.qingyan.R.string.go_to_report));
                    startActivity(intent);
                }
            });
        } else if (action.equals("user_not_login")) {

            if (HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                openLoginPage();
            } else {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络异常，请检查网络");
            }

        } else if (action.equals("conversation_fail")) {
            if (!TextUtils.isEmpty(param)) {
                handler.removeCallbacks(busyToastRunnable);
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    String reason = jsonObject.getString("reason");
                    if (!TextUtils.isEmpty(reason)) {
                        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), reason);
                    }
                } catch (JSONException e) {

                }
            }
        } else if (action.equals("conversation_copy_to_edit")) {

            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            if (!TextUtils.isEmpty(param) && !inputOptimizing) {
                try {
                    JSONObject jsonObject = new JSONObject(param);
                    String text = jsonObject.getString("text");
                    final String scene = jsonObject.getString("scene");
                    final String showText = text;
                    final String type = jsonObject.optString("type");
                    if (!TextUtils.isEmpty(text)) {
                        final String encodedText = StringUtils.encodeSpaces(showText);
                        final int sceneCode;
                        if (TextUtils.equals(scene, "0")) {
                            sceneCode = 0;
                        } else if (TextUtils.equals(scene, "1")) {
                            sceneCode = 1;
                        } else {
                            sceneCode = 1;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onMoonEvent(new ListItemModel("copy_from_h5", encodedText, sceneCode, type));
                            }
                        });
                    }

                    referenceLabel = null;
                    referenceKey = null;
                    if (supportsReference()) {
                        referenceKey = jsonObject.getString("reference_key");
                        referenceLabel = jsonObject.getString("reference_label");
                    }

                    final String imgUrl = jsonObject.getString("img_url");
                    if (!TextUtils.isEmpty(imgUrl)) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadImageToInput(HomeFragment.this, imgUrl, false);
                            }
                        });
                    }
                } catch (JSONException e) {

                }
            } else {
                ToastUtils.showToastOnMain(getActivity(), "输入优化中，请稍等～");
            }
        } else if (action.equals("is_sensitive_msg")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject object = new JSONObject(param);
                    boolean value = object.optBoolean("value");
                    String sessionId = object.optString("sessionId");
                    if (value && TextUtils.equals(sessionId, currentSessionId)) {
                        agentContainer.setVisibility(View.GONE);
                    } else {
                        agentContainer.post(() -> {
                            restoreInputBar();
                        });
                    }

                } catch (JSONException e) {

                }
            }
        } else if (action.equals("switch_chat_mode")) {
            if (!TextUtils.isEmpty(param)) {
                try {
                    JSONObject object = new JSONObject(param);
                    chatMode = object.optString("chat_mode", "");
                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                        applyChatMode();
                    });

                } catch (JSONException e) {

                }
            }
        } else if (action.equals("preview_image")) {
            if (!TextUtils.isEmpty(param)) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    previewImage(param);
                });
            }
        } else if (action.equals("upload_image_retry")) {
            if (pendingImageUri2 != null) {
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    retryImageUpload();
                });
            }
        } else if (action.equals("conversation_status")) {
            try {
                JSONObject object = new JSONObject(param);
                conversationStatus = object.getString("status");
            } catch (JSONException e) {
            }

        } else if (action.equals("copy_to_clipboard")) {
            Activity activity = getActivity();
            if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
                return;
            }
            try {
                JSONObject object = new JSONObject(param);
                final String value = object.optString("value");
                final String toastText = object.optString("toastText");
                final String source = object.optString("source");

                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", value);
                clipboard.setPrimaryClip(clip);

                activity.runOnUiThread(() -> {
                    onCopiedToClipboard(activity, toastText, source);
                });
            } catch (JSONException e) {
            }
        } else if (action.equals("reloadPromptApp")) {

        } else if (action.equals("cancelPin")) {
            try {
                JSONObject object = new JSONObject(param);
                final String logId = object.getString("log_id");
                getActivity().runOnUiThread(() -> {
                    showCancelPinDialog(logId);

                });
            } catch (JSONException e) {
            }
        } else if (action.equals("current_share_status")) {
            try {
                JSONObject object = new JSONObject(param);
                final String value = object.optString("value");
                getActivity().runOnUiThread(() -> {
                    applyShareStatus(value);
                });
            } catch (JSONException e) {
            }
        } else if (TextUtils.equals(action, "glms_content_share_miniprogram")) {
            shareToMiniProgram(param);

        } else if (TextUtils.equals(action, "show_captured_image_view")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String imageUrl = jsonObject.optString("imageUrl");

                if (TextUtils.isEmpty(imageUrl)) {
                    ToastUtils.showToastAsync("分享失败");
                    return;
                }
                String xiaohs = jsonObject.optString("xiaohs");
                String weibo = jsonObject.optString("weibo");
                String more = jsonObject.optString("more");
                ShareParams shareParams = new ShareParams();
                shareParams.setImageUr(imageUrl);
                shareParams.setXiaohsText(xiaohs);
                shareParams.setMoreText(more);
                shareParams.setWeiboText(weibo);
                shareParams.setStatus("6");
                shareParams.setPds("对话页");
                getActivity().runOnUiThread(() -> {
                    showCapturedImageShare(shareParams);
                });
            } catch (JSONException e) {
                ToastUtils.showToastAsync("分享失败");
            }
        } else if (TextUtils.equals(action, "add_new_session_danger")) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNewSessionWarning();
                }
            });

        } else if (action.equals("openNewsPaperDetail")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final ArrayList itemList = new ArrayList<>();
                itemList.add(jsonObject.getString("abstract"));
                itemList.add(jsonObject.getString("article"));
                getActivity().runOnUiThread(() -> {
                    openNewsPaperDetail(itemList);
                });
            } catch (JSONException e) {
            }
        } else if (action.equals("showAllNews")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    showAllNews(jsonObject);
                });
            } catch (JSONException e) {
            }
        } else if (action.equals("filePreview")) {
            try {
                FilePreviewData fileData = JsonUtils.fromJson(param, FilePreviewData.class);
                if (fileData == null || TextUtils.isEmpty(fileData.url)) {
                    return;
                }
                Logger.debug(TAG, "docurl: " + fileData.toString());
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    previewFile(fileData);
                });
            } catch (Exception e) {
            }
        } else if (action.equals("open_new_web")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final String url = jsonObject.getString("url");
                final String backColor = jsonObject.has("backColor") ? jsonObject.getString("backColor") : "";
                final boolean canBack = jsonObject.has("canback") ? jsonObject.getBoolean("canback") : false;
                final boolean hideBack = jsonObject.has("isHideBack") ? jsonObject.getBoolean("isHideBack") : false;

                getActivity().runOnUiThread(() -> {
                    openNewWeb(url, backColor, canBack, hideBack);
                });
            } catch (JSONException e) {
            }
        } else if (action.equals("openWebviewWithTitle")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final String url = jsonObject.getString("url");

                final String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
                final boolean canBack = jsonObject.has("canback") ? jsonObject.getBoolean("canback") : false;
                String linkType = jsonObject.optString("link_type", "");
                boolean nightMode = jsonObject.optBoolean("night_mode", false);
                boolean reqNotiAuth = jsonObject.optBoolean("req_noti_auth", false);
                boolean isShare = jsonObject.optBoolean("is_share", false);
                boolean forceDarkAllowed = jsonObject.optBoolean("forceDarkAllowed", true);

                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    openWebviewWithTitle(url, activity, nightMode, linkType, title, canBack, reqNotiAuth, isShare, forceDarkAllowed);
                });
                isWebOpen = true;
            } catch (JSONException e) {
            }
        } else if (TextUtils.equals(action, "chatglm_log")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        String level = jsonObject.optString("level");
                        String tag = jsonObject.optString("tag");
                        String msg = jsonObject.optString("msg");
                        Logger.print(level, tag, msg);
                    } catch (Exception e) {
                        Logger.exception(TAG, "failed to print chatglm_log.", e);
                    }
                }
            });
        } else if (TextUtils.equals(action, "web_base_open_with_browser")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        String jumpUrl = jsonObject.optString("jump_url");
                        if (HomeFragment.this.getContext() == null) {
                            return;
                        }
                        Uri jumpUri = Uri.parse(jumpUrl);
                        String scheme = jumpUri.getScheme();
                        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                            Logger.error(TAG + " failed to open to outer browser.");
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(jumpUri);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to outer browser.");
                    }
                }
            });
        } else if (TextUtils.equals(action, "switch_question")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        String text = jsonObject.optString("text");
                        String photoType = jsonObject.optString("photo_type", "");
                        if (!photoType.isEmpty()) {
                            PhotoTypes photoTypes = PhotoTypes.INSTANCE;
                            if (photoTypes.isJudgementType(photoType)) {
                                setMode(HomeFragment.this, "mode_judgement");
                            } else if (photoTypes.isSingleOrMulti(photoType)) {
                                setMode(HomeFragment.this, "mode_question");
                            }
                        }
                        int isQuestion = jsonObject.optInt("is_question", 0);
                        setIsQuestion(HomeFragment.this, isQuestion == 1);

                        if (isQuestionMode(HomeFragment.this) && !AgentTypeChecker.isAiTeacher(assistantId2)) {
                            horizontalRecyclerView.setVisibility(View.GONE);
                        }
                        setInputMode(AppConfig.getInstance().getInputMode(getContext()));

                        if (!TextUtils.isEmpty(text)) {
                            rootLayout.setVisibility(View.VISIBLE);
                            questionText.setText(text);
                            closePanel(HomeFragment.this);
                        } else {
                            rootLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Logger.exception(TAG, " failed to parse switch question.", e);
                    }
                }
            });
        } else if (TextUtils.equals(action, "open_video_share_panel")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        String index = jsonObject.optString("video_id");
                        String coverUrl = jsonObject.optString("cover_url");
                        String videoUrl = jsonObject.optString("video_url");
                        ShareParams shareParams = new ShareParams();
                        shareParams.setVideoUrl(videoUrl);
                        shareParams.setCoverUrl(coverUrl);
                        shareParams.setAssistantId(index);
                        shareParams.setStatus("8");
                        shareParams.setPds("");
                        AgentManagerDialogFragment.showShareFragment(HomeFragment.this.getChildFragmentManager(), shareParams);
                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to video share panel.");
                    }
                }
            });
        } else if (TextUtils.equals(action, "save_video")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String videoUrl = jsonObject.optString("video_url");
                String name = jsonObject.optString("name", "");
                if (name.isEmpty()) {
                    name = "video_" + System.currentTimeMillis() + ".mp4";
                }
                historyList.clear();
                historyList.add(new Pair(videoUrl, name));
                if (hasStoragePermission(getActivity())) {
                    DownloadUtil.downloadBatch(historyList, pickerCallback);
                } else {
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!EasyPermissions.somePermissionDenied(this, permissions)) {
                        permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(this, "媒体权限使用说明",
                                "请授权相册权限，以便将图片保存至相册", "tag_write_storage_permission_info");
                    }
                    String rationale = "请授权相册权限，以便将视频保存至相册";
                    PermissionRequest builder =
                            new PermissionRequest.Builder(this, 1003, permissions)
                                    .setRationale(rationale)
                                    .setTheme(R.style.PermissionRationTheme_AlertDialog)
                                    .build();
                    EasyPermissions.requestPermissions(builder);
                }
            } catch (Exception e) {
                Logger.error(TAG + " failed to save video, e:" + e.getMessage());
            }
        } else if (TextUtils.equals(action, "save_video_list")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                JSONArray array = jsonObject.getJSONArray("video_list");
                historyList.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String videoUrl = object.optString("video_url");
                    String name = object.optString("name");
                    if (name.isEmpty()) {
                        name = "video_" + i + System.currentTimeMillis() + ".mp4";
                    }
                    historyList.add(new Pair(videoUrl, name));
                }
                if (hasStoragePermission(getActivity())) {
                    DownloadUtil.downloadBatch(historyList, pickerCallback);
                } else {
                    String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!EasyPermissions.somePermissionDenied(this, permissions)) {
                        permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(this, "媒体权限使用说明",
                                "请授权相册权限，以便将图片保存至相册", "tag_write_storage_permission_info");
                    }
                    String rationale = "请授权相册权限，以便将视频保存至相册";
                    PermissionRequest builder =
                            new PermissionRequest.Builder(this, 1003, permissions)
                                    .setRationale(rationale)
                                    .setTheme(R.style.PermissionRationTheme_AlertDialog)
                                    .build();
                    EasyPermissions.requestPermissions(builder);
                }

            } catch (Exception e) {
                Logger.error(TAG + " failed to save video, e:" + e.getMessage());
            }
        } else if (TextUtils.equals(action, "open_to_video_bot")) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        AgentUtils.startAgentActivity(getActivity(), "668d03b2e99d661ed3c32516", jsonObject);
                    } catch (Exception e) {
                        Logger.error(TAG + " failed to open to video bot.");
                    }
                }
            });

        } else if (action.equals("homepage_to_detail_bot")) {
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(param);
                        String assistantId = jsonObject.optString("assistant_id", "");
                        AgentUtils.startAgentActivity(getActivity(), assistantId, jsonObject);
                    } catch (Exception e) {
                    }
                }
            });

        } else if (TextUtils.equals(action, "llj_video_fullscreen")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                String video_url = jsonObject.optString("video_url");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopCurrentAudio();
                        Intent intent = new Intent(getActivity(), FullScreenVideoPlayActivity.class);
                        intent.putExtra("param_video_url", video_url);
                        startActivity(intent);
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG + " failed to save video, e:" + e.getMessage());
            }
        } else if (TextUtils.equals(action, "voice_available")) {
            onVoiceAvailable();
        } else if (TextUtils.equals(action, "upload_image_pick")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openImagePicker();
                }
            });
        } else if (TextUtils.equals(action, "get_qingying_prompt")) {
            if (TextUtils.isEmpty(lastVersion)) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callWebEvent("set_qingying_prompt", lastVersion);
                    lastVersion = "";

                }
            });
        } else if (action.equals("welcome_history_post_id")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                welcomeSessionId = jsonObject.getString("sessionId");
            } catch (JSONException e) {
            }

        } else if (action.equals("web_base_open_full_screen_web")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final String url = jsonObject.optString("url");
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG + " failed to open h5 page.");
                    return;
                }
                final String params = jsonObject.optString("params");
                final boolean forceDarkAllowed = jsonObject.optBoolean("forceDarkAllowed", true);
                final boolean get_location = jsonObject.optBoolean("hideLoading", false);
                final boolean adjustNavigationBarColor = jsonObject.optBoolean("showDarkBg", false);
                final boolean isClose = jsonObject.optBoolean("isClose", false);
                final String keyboardChange = jsonObject.optString("keyboardChange");
                final boolean clear_top = jsonObject.optBoolean("clear_top", false);

                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    openFullScreenWeb(url, params, forceDarkAllowed, get_location, adjustNavigationBarColor, isClose, keyboardChange, clear_top);
                });
            } catch (JSONException e) {
                Logger.error(TAG + " failed to open h5 pag.");
            }
        } else if (action.equals("openAgentCommunityFullWebPage")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final String url = jsonObject.optString("url");
                if (TextUtils.isEmpty(url)) {
                    Logger.error(TAG + " failed to open h5 page.");
                    return;
                }
                final String params = jsonObject.optString("params");
                final boolean forceDarkAllowed = jsonObject.optBoolean("forceDarkAllowed", true);
                getActivity().runOnUiThread(() -> {
                    openAgentCommunityPage(url, params, forceDarkAllowed);
                });
            } catch (JSONException e) {
                Logger.error(TAG + " failed to open h5 pag.");
            }
        } else if (action.equals("changeSwitchModel")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                final boolean isDialogue = jsonObject.getBoolean("isDialogue");
                if (isDialogue) {
                    ToastUtils.showToastOnMain(getActivity(), "当前对话生成中");
                    final String modelName = AppConfig.getInstance().getModelName(getActivity());
                    if (modelName.equals("GLM-4")) {
                        AppConfig.getInstance().setModelName(getActivity(), "GLM-3");
                    } else {
                        AppConfig.getInstance().setModelName(getActivity(), "GLM-4");
                    }
                } else {
                    jsBridgeReady = false;
                    agentFrom = AppConfig.getInstance().getModelName(getContext());
                    final String baseUrl;
                    if (TextUtils.equals("GLM-3", agentFrom)) {
                        baseUrl = WebUrls.detailUrl();
                    } else {
                        baseUrl = WebUrls.gdetailUrl() + "/alltools";
                    }
                    botFromSource = "toptab_chat";
                    final String url = baseUrl + "#botFrom=" + botFromSource + "&";
                    Logger.debug(TAG, "currentUL: " + url);
                    new android.os.Handler(Looper.getMainLooper()).post(() -> {
                        loadChatUrl(url);
                    });
                }
            } catch (JSONException e) {
            }
        } else if (action.equals("guide_to_open_vip")) {
            guideToOpenVip();
        } else if (TextUtils.equals(action, "request_notification_permission")) {
            requestNotificationPermission(param);
        } else if (action.equals("generate_new_video")) {
            generateNewVideo(param);
        } else if (action.equals("drawPhotoUpload")) {
            new MainThreadRunner(() -> {
                onDrawPhotoUpload();
            }).runOnMainThread();
        } else if (action.equals("drawShadingText")) {
            new MainThreadRunner(() -> {
                applyShadingText(param);
            }).runOnMainThread();
        } else if (action.equals("activityPicBackfill")) {
            new MainThreadRunner(() -> {
                applyPicBackfill(param);
            }).runOnMainThread();
        } else if (TextUtils.equals(action, "conversation_plus_deplete")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppConfig.getInstance().plusQuotaAvailable = false;
                    ToastUtils.showToastOnMain(getActivity(), "限免机会用尽，需点击右上角新建对话");
                }
            });
        } else if (action.equals("get_location")) {
            new MainThreadRunner(() -> {
                requestLocation();
            }).runOnMainThread();
        } else if (action.equals("setPlusModelCount")) {
            new MainThreadRunner(() -> {
                updatePlusModelCount(param);
            }).runOnMainThread();
        } else if (action.equals("openSelectFile")) {
            List<String> typeList = new ArrayList<>();
            try {
                AgentOpenSelectFileTypeBean agentOpenSelectFileTypeBean = JsonUtils.fromJson(param, AgentOpenSelectFileTypeBean.class);
                typeList = agentOpenSelectFileTypeBean.getList();
            } catch (Exception e) {
                Logger.info("---> 智能体H5上传文件 Exception:" + e.getMessage());
            }
            inputController.openFilePicker("fromTagAgentSelectFile", 0, typeList, false);
        } else if (action.equals("openSelectImage")) {
            inputController.openGallery("fromTagAgentSelectFile");
        } else if (TextUtils.equals(action, "web_base_close")) {
            if (getActivity() != null && getActivity() instanceof ChatPagerActivity) {
                Logger.info("---> jsb web_base_close 关闭当前Activity");
                getActivity().finish();
            }
        } else if (TextUtils.equals(action, "hide_toolbar_show_searchbox")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentPage = isTtsPlaying;
                    applyCurrentPage();
                    lastEvent = "";
                    isSearchMode = true;
                    setToolsVisible(true);
                    if (shouldShowHistory(HomeFragment.this)) {
                        horizontalRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else if (TextUtils.equals(action, "open_custom_camera")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String from = "";
                    try {
                        // 尝试解析param为JSONObject
                        if (!TextUtils.isEmpty(param)) {
                            JSONObject paramJson = new JSONObject(param);
                            from = paramJson.optString("edu_source");

                            String scanType = paramJson.optString("scanType", "single");
                            setScanType(HomeFragment.this, scanType);
                            String scanResultType = paramJson.optString("scanResultType", "");
                            setScanResultType(HomeFragment.this, scanResultType);

                            if (TextUtils.equals("photo_question", from)) {
                                // 拍照解题
                                HomeFragment.this.lastEvent = "帮我讲解一下这道题";
                                featureTitleText.setText("拍照解题");
                                setPhotoTitle(HomeFragment.this, "拍照解题");
                                setCaptureFlag(HomeFragment.this, true);
                                HomeFragment.this.eduSource = from;
                                setMode(HomeFragment.this, "mode_question");

                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_question");
                            } else if (TextUtils.equals("photo_mistake", from)) {
                                //错题解析
                                HomeFragment.this.lastEvent = "帮我检查下做答内容";
                                featureTitleText.setText("错题解析");
                                setPhotoTitle(HomeFragment.this, "错题解析");
                                setCaptureFlag(HomeFragment.this, true);
                                HomeFragment.this.eduSource = from;


                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_question");
                            } else if (TextUtils.equals("judgement", from)) {
                                // 作业批改
                                HomeFragment.this.lastEvent = "帮我批改下列题目";
                                featureTitleText.setText("作业批改");
                                setPhotoTitle(HomeFragment.this, "作业批改");
                                setCaptureFlag(HomeFragment.this, true);
                                HomeFragment.this.eduSource = from;
                                setMode(HomeFragment.this, "mode_judgement");

                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_judgement");
                            } else if (TextUtils.equals("reTakePhoto", from)) {
                                setCaptureFlag(HomeFragment.this, true);
                                setRetakeFlag(HomeFragment.this, true);
                                if (getLastCaptureMode(HomeFragment.this) != null) {
                                    CameraIntentFactory.INSTANCE.setCaptureMode(getLastCaptureMode(HomeFragment.this));
                                }
                            } else if (TextUtils.equals(from, "english_write_req")) {

                                setPhotoTitle(HomeFragment.this, "英语作文");
                                HomeFragment.this.eduSource = from;
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_ocr_text");
                            } else if (TextUtils.equals(from, "english_write_content")) {

                                setPhotoTitle(HomeFragment.this, "英语作文");
                                HomeFragment.this.eduSource = from;
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_ocr_text");
                            } else if (TextUtils.equals(from, "english_read_req")) {

                                setPhotoTitle(HomeFragment.this, "拓展阅读");
                                HomeFragment.this.eduSource = from;
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_ocr_text");
                            } else if (TextUtils.equals(from, "chinese_write_req")) {

                                setPhotoTitle(HomeFragment.this, "作文要求");
                                HomeFragment.this.eduSource = from;
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_ocr_text");
                            } else if (TextUtils.equals(from, "chinese_write_content")) {

                                setPhotoTitle(HomeFragment.this, "作文内容");
                                HomeFragment.this.eduSource = from;
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_ocr_text");
                            } else if (TextUtils.equals(from, "chinese_read_req")) {

                                setPhotoTitle(HomeFragment.this, "文章内容");
                                HomeFragment.this.eduSource = from;
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_ocr_text");
                            }

                            setPhotoMode(HomeFragment.this, false);
                            if (TextUtils.equals(from, "mainchat_photo")) {

                                HomeFragment.this.eduSource = from;
                                HomeFragment.this.lastEvent = "解答题目";
                                setPhotoTitle(HomeFragment.this, "主chat拍照解题");
                                setPhotoMode(HomeFragment.this, true);
                                setCameraMode(HomeFragment.this, false);
                                CameraIntentFactory.INSTANCE.setCaptureMode("mode_question");
                            }
                        }

                    } catch (JSONException e) {
                        HomeFragment.this.eduSource = "";
                    }

                    setCallSettings(HomeFragment.this, CameraMode.SglMode.INSTANCE);
                    setCaptureSource(HomeFragment.this, HomeFragment.this.assistantId2);
                    openCustomCamera(HomeFragment.this);
                }
            });
        } else if (TextUtils.equals(action, "single_question_explanation")) {
            Activity activity = getActivity();
            if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
                Logger.warn(TAG, "failed to single_question_explanation, activity is null.");
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
                        Logger.warn(TAG, "failed to single_question_explanation, activity is null.");
                        return;
                    }
                    try {
                        if (!TextUtils.isEmpty(param)) {
                            JSONObject object = new JSONObject(param);
                            String url = object.optString("url");
                            if (TextUtils.isEmpty(url)) {
                                return;
                            }
                            setPendingImageUri(HomeFragment.this, Uri.parse(url));
                            onSingleQuestionReady(HomeFragment.this);
                        }
                    } catch (Exception e) {

                    }
                }
            });

        } else if (TextUtils.equals(action, "open_ai_teacher")) {

            String title = null;

            if (AgentTypeChecker.isAiTeacher(assistantId2)) {
                title = defaultTitle;
            }
            K12Activity.launch(getActivity(), CallMode.Audio.name(), false, null, assistantId2, title, callAdapter);


        } else if (TextUtils.equals(action, "currentPage")) {
            if (TextUtils.equals("photo_mistake", eduSource)) {
                callWebEvent(action, "photo_mistake");
            } else if (TextUtils.equals("photo_question", eduSource)) {
                callWebEvent(action, "photo_question");
            } else if (isInChatPagerActivity()) {
                if (((ChatPagerActivity) getActivity()).haiPaiSimilar) {
                    callWebEvent(action, "related_question");
                }
            } else {
                callWebEvent(action, "");
            }
        } else if (TextUtils.equals(action, "memory_show_first_dialog")) {
            if (TextUtils.isEmpty(param)) {
                Logger.info("--- jsb memory_show_first_dialog  param = null ");
                return;
            }
            try {
                JSONObject data = new JSONObject(param);
                String history_id = data.optString("history_id");
                String memoryId = data.optString("memory_id");
                if (TextUtils.isEmpty(history_id) || TextUtils.isEmpty(memoryId)) {
                    Logger.info("--- jsb memory_show_first_dialog  history_id / memoryId = null ");
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ActivityStateHelper.INSTANCE.isInvalid(getActivity())) {
                            return;
                        }
                        FirstMemoryDialog.Companion.newInstance(history_id, memoryId).setCallback(() -> {
                            //告知暂时关闭
                            callWebEvent("memory_close_temporarily", "");
                        });
                    }
                });


            } catch (Exception e) {
                Logger.error("--- memory_show_first_dialog:error: " + e.getMessage());
            }
        } else if (TextUtils.equals(action, "memory_go_feekback")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(param)) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(param);

                        String id = jsonObject.optString("id");
                        String historyId = jsonObject.optString("history_id");
                        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(historyId)) {
                            Logger.error(TAG + " failed to show feedback dialog.");
                            return;
                        }
                        FeedbackDialogModel model = new FeedbackDialogModel();
                        model.id = id;
                        model.historyId = historyId;
                        model.from = "memory";
                        showFeedbackDialog(HomeFragment.this, model);
                    } catch (JSONException e) {
                        Logger.error(TAG + " failed to show feedback dialog.");
                    }
                }
            });

        } else if (TextUtils.equals(action, "memory_go_manage")) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(getActivity(), MemoryManagerActivity.class));
                }
            });

        } else if (TextUtils.equals(action, "share_screenshot")) {
            if (TextUtils.isEmpty(param)) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = new JSONObject(param);
                        String qr_code = data.optString("qrCode");
                        if (getScreenshotBitmap(HomeFragment.this) != null && !TextUtils.isEmpty(qr_code)) {
                            shareScreenshot(HomeFragment.this, getScreenshotBitmap(HomeFragment.this), qr_code);
                            setScreenshotBitmap(HomeFragment.this, null);
                        } else {
                            Logger.error("---  screenshot bitmap: null");
                        }
                    } catch (JSONException e) {
                        Logger.error("---  screenshot jsb share_screenshot JSONException=" + e.getMessage());
                    }
                }
            });

        } else if (TextUtils.equals(action, "updateDigitalHumanInfo")) {
            new MainThreadRunner(() -> {
                updateDigitalHumanInfo(param);
            }).runOnMainThread();
        }

    }

}
