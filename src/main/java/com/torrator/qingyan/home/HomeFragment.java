package com.torrator.qingyan.home;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.util.StringUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.torrator.qingyan.OriginWebViewActivity;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.bean.FilePreviewData;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.PromptOptResponseData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.AssistantTTSConfig;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.community.AiuRoleInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.VisibilityAwareLinearLayout;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.LLJInputView;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.setting.CWebviewNightModeActivity;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import com.torrator.qingyan.voice.KeyboardLayout;

import adapter.ChatListAdapter;
import adapter.ImageUploadAdapter;

import androidx.activity.result.ActivityResultLauncher;

import validator.EmailValidator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import app.util3.ActionThrottle;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.BottomSheetMenu;
import app.util3.CollectionUtils;
import app.util3.DownloadUtil;
import app.util3.ToastUtils;

import helper.FileHelper;

import audio.AudioPlayer;

import location.LocationProvider;

import chat.upload.InputController;
import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;

import app.agent.ScreenshotObserver;
import app.chat.state.CameraMode;
import app.dialog.LoadingDialogManager;
import app.logging.Logger;

/**
 * Abstract base holding the home chat screen's views and state. The public static access* and
 * dispatch* helpers let the anonymous host, receiver and listener objects, and other classes,
 * reach this fragment's members through a plain reference.
 */
public abstract class HomeFragment extends BaseHomeFragment {

    public interface InputPanelListener {
        void onChanged(boolean first, boolean second);
    }
    public TextView agentTipTitle;
    public boolean isAgentMode;
    public PopupWindow morePopup;
    public TextView agentTipContent;
    public View agentTipView;
    public String selectedPptStyle;
    public LinearLayout bottomBarLayout;
    public View guideView;
    public String currentModelName;
    public LottieAnimationView animRecording;
    public ImageView iconCamera;
    public SearchImg.Agent searchAgent;
    public AssistantTTSConfig ttsConfig;
    public LinearLayout bottomBar4;
    public View overlayView;
    public FileHelper fileHelper;
    public String currentPptModel;
    public View backgroundView;
    public LinearLayout agentContainer;
    public String sceneTag;
    public ImageView iconNetwork;
    public HorizontalRecyclerView quickPromptRecycler;
    public View loadingView;
    public FileHelper imageFileHelper;
    public AnimalDialogFragment animalDialog;
    public ImageView iconMic;
    public TextView pressHintText;
    public ImageView expandAllIcon;
    public boolean isDialogShown;
    public LinearLayout headerLayout;
    public ImageView agentTaskIcon;
    public ChatRequestParam chatRequestParam;
    public boolean isLiveMode;
    public AiuRoleInfo aiuRoleInfo;
    public ImageView iconAdd;
    public String lastPrompt;
    public String conversationId;
    public QuadeRio quadeRio;
    public RelativeLayout layoutToolbar;
    public String currentAgentId;
    public NewsTags newsTags;
    public ImageView clearIcon;
    public String inputHint;
    public String tempImagePath;
    public boolean hasNewsTags;
    public ImageView addButton;
    public String eduSource;
    public ImageUploadAdapter imageUploadAdapter;
    public KeyboardLayout keyboardLayout;
    public AudioPlayer ttsPlayer;
    public RelativeLayout bottomBar;
    public View agentView;
    public UploadFileManager inputStateManager;
    public TextView questionText;
    public boolean isCallActive;
    public VoiceCallFeedbackDialogFragment voiceCallFeedbackDialog;
    public TextView subTitleText;
    public FileOperateLayout fileOperateLayout;
    public String lastImagePath;
    public TextView featureTitleText;
    public ImageView iconImage;
    public String currentUrl;
    public String[] permissions;
    public ImageView iconSwitch;
    public ImageView iconKeyboard;
    public TextView locationHint;
    public boolean isKeyboardShown;
    public View titleCenterLayout;
    public LinearLayout bottomLayout;
    public LinearLayout backButtonLayout;
    public boolean isRecordingVoice;
    public int layoutMode;
    public String defaultUrl;
    public boolean isPhotoEnabled;
    public ClawAgentData.ClawData clawData;
    public int bottomOffset;
    public List newsItems;
    public boolean isAudioCallEnabled;
    public boolean initialized;
    public TextView modeNameText;
    public LinearLayout agentTipLayout;
    public boolean editing;
    public ImageView backButton;
    public LinearLayout pptEntryLayout;
    public boolean isMuted;
    public TextView doneText;
    public View footerView;
    public String fileTag;
    public HomeBottomData homeBottomData;
    public ImagePreviewBuilder imagePreviewBuilder;
    public HorizontalRecyclerView promptRecycler;
    public String initJson;
    public HorizontalRecyclerView toolRecycler;
    public AMWebview webView;
    public ChatListAdapter chatListAdapter;
    public InputPanelListener inputPanelListener;
    public PromptSlotEditText inputEditText;
    public LinearLayout gradeSelectLayout;
    public ChatListAdapter toolListAdapter;
    public ActivityResultLauncher cameraLauncher;
    public PromptSlotEditText secondInputEditText;
    public boolean isCallTTS;
    public ActivityResultLauncher albumLauncher;
    public ActivityResultLauncher cameraLauncher2;
    public ActivityResultLauncher fileLauncher;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public PopupWindow inputPopup;
    public ActivityResultLauncher cameraLauncher3;
    public RelativeLayout rootLayout;
    public ActivityResultLauncher videoLauncher;
    public boolean isOpenFileUpload;
    public ActivityResultLauncher loginLauncher;
    public TextView headerText;
    public ActivityResultLauncher privacyLauncher;
    public String currentMode;
    public MediaUploader fileUploader;
    public View rootView;
    public ActivityResultLauncher speechLauncher;
    public LinearLayout attachLayout;
    public InputController inputController;
    public ImageView iconSend;
    public Uri pendingImageUri;
    public ImageView iconDone;
    public RecyclerView messageList;
    public LinearLayout assistantLayout;
    public String callPendingMsg;
    public String conversationTitle;
    public TextView titleText;
    public TextView newsSubscribeButton;
    public LLJInputView lljInputView;
    public String assistantName;
    public String assistantAvatar;
    public LinearLayout newsCardLayout;
    public View myWorkLayout;
    public ImageView bigPhotoView;
    public String chatMode;
    public ImageView collapseIcon;
    public TextView counterText;
    public String[] imagePermissions;
    public TextView remainTokenText;
    public ImageView clearButton;
    public String[] audioPermissions;
    public PromptOptResponseData promptOptData;
    public boolean isOpenImageUpload;
    public ActivityResultLauncher settingsLauncher;
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    public RelativeLayout layoutPanel;
    public String networkStatus;
    public ActivityResultLauncher updateLauncher;
    public TTSData ttsData;
    public long lastClickTime;
    public FrameLayout callbackContainer;
    public ActivityResultLauncher dialogLauncher;
    public boolean isShown;
    public String agentName;
    public VisibilityAwareLinearLayout bottomOpLayout;
    public String assistantId;
    public PhotoRequestFragment photoRequestFragment;
    public ScreenshotObserver screenshotObserver;
    public LinearLayout layoutSearch;
    public View agentTaskLayout;
    public String assistantId2;
    public ActivityResultLauncher shareLauncher;
    public Handler handler;
    public TextView hintTextView;
    public View batchClearAll;
    public Runnable busyToastRunnable;
    public TextView watchText;
    public String currentModelId;
    public boolean isBottomShown;
    /**
     * Final view-type ids, assigned once in the constructor: normal items are 0 and the footer is
     * 1. They must stay distinct.
     */
    public final int itemTypeNormal;
    public final int itemTypeFooter;
    public String pageSource;
    public int currentTab;
    public String currentSessionId;
    public boolean isFirstLoad;
    public boolean showGuide;
    public boolean isFromHomeChat;
    public boolean isEditingMode;
    public boolean fromChatPage;
    public String aiSpecialEffectJson;
    public String botId;
    public String historyIds;
    public float scrollPosition;
    public float initialY;
    public boolean isDragging;
    public String gradeName;
    public String memoryId;
    public boolean bottomInitialized;
    public List subscribeItems;
    public Boolean subscribed;
    public boolean hasSentRequest;
    public boolean isLoadingFinished;
    public int pendingCount;
    public String defaultAgent;
    public String entryPoint;
    public String agentAvatar;
    public String promptText;
    public int pageIndex;
    public String lastEvent;
    public boolean callActive;
    public List historyList;
    public String eduTaskId;
    public String eduQuestion;
    public String eduSubject;
    public boolean isMainChatShown;
    public String modelName;
    public String botName;
    public String agentSource;
    public String defaultModel;
    public String agentType;
    public String cachedSceneTag;
    public boolean featureEnabled;
    public String sharedText;
    public HashMap paramMap;
    public boolean isRecording;
    public boolean isCallIconAnimRunning;
    public String defaultAssistantId;
    public CameraMode cameraMode;
    public boolean isAllowed;
    public String networkingFlag;
    public int pendingIndex;
    public int selectedPosition;
    public boolean presetTag;
    public HashMap extraParams;
    /**
     * Created once per fragment instance in the constructor. It only reacts while the current
     * agent type is an audio agent.
     */
    public final BroadcastReceiver releaseReceiver;
    public String lastImageUrl;
    public double lastVolume;
    public boolean isPaused;
    public int retryCount;
    public boolean jsBridgeReady;
    public boolean isPhotoMode;
    public String pendingPermission;
    public CallMode callMode;
    /**
     * Final callback object handed to the bottom input panel. Every method reads or changes this
     * fragment's current state at call time, not a snapshot.
     */
    public final ChatBottomPopHelper.ChatBottomHost bottomHost;
    public boolean isVideoCall;
    public boolean isCameraOpen;
    public boolean isFirstShow;
    public boolean isSwitching;
    public float dimAlpha;
    public boolean isEnabled;
    public final String actionSearch;
    public final String actionDelSession;
    public final String actionGetDetailById;
    public final String actionAddNewSession;
    public final String actionSearchImg;
    public final String actionGetConversationStatus;
    public final String actionCancelAppShare;
    public final String actionSetToken;
    public final String actionUpdateConfig;
    public final String actionCancelPinConfirm;
    public final String actionShowPresetSession;
    public final String actionShowAiuSession;
    public final String actionShowNormalSession;
    public final String actionShowNewsSession;
    public final String actionSearchAiSpecialEffect;
    public final String actionBotHistoryRefresh;
    public String actionGetIsDialogue;
    public final String actionSetLocation;
    public final String actionGreeting;
    public final String actionInputImageChangeCallback;
    public final String actionShowBot;
    public final String actionLocation;
    public boolean isPermissionRequested;
    public boolean wasPaused;
    public Uri cameraImageUri;
    public boolean isTakingPhoto;
    public String pageHome;
    public String pageChat;
    public String pagePhoto;
    public String pagePhotoChat;
    public boolean isPageSwitching;
    public String currentPage;
    public LocationProvider locationProvider;
    public Uri videoUri;
    public DownloadUtil.DownloadListener downloadListener;
    public boolean isDownloading;

    /**
     * Every start value is set here. The final fields must be assigned exactly once on this path,
     * so any new final field has to be added here too.
     */
    public HomeFragment() {
        itemTypeNormal = 0;
        itemTypeFooter = 1;
        pageSource = "";
        currentTab = 0;
        currentSessionId = "";
        isFirstLoad = true;
        showGuide = true;
        isFromHomeChat = false;
        isEditingMode = true;
        fromChatPage = false;
        aiSpecialEffectJson = "";
        botId = "single";
        historyIds = "";
        scrollPosition = 0.0F;
        initialY = 0.0F;
        isDragging = false;
        gradeName = "\u521d\u4e00";
        memoryId = "";
        bottomInitialized = false;
        subscribeItems = null;
        // Boxed Boolean, so it can hold null besides true and false. It starts as FALSE, not null.
        subscribed = Boolean.FALSE;
        hasSentRequest = false;
        isLoadingFinished = false;
        pendingCount = 0;
        defaultAgent = "xiaozhi";
        entryPoint = "";
        agentAvatar = "";
        promptText = "";
        pageIndex = 0;
        lastEvent = "";
        callActive = false;
        // Starts as an empty list, unlike subscribeItems, which starts null. Code reading
        // historyList before any load gets zero items rather than a null.
        historyList = new ArrayList<>();
        eduTaskId = "";
        eduQuestion = "";
        eduSubject = "";
        isMainChatShown = false;
        modelName = "";
        botName = "";
        agentSource = "agent";
        defaultModel = "GLM-3";
        agentType = "";
        cachedSceneTag = "";
        // Read from AppConfig once, when the fragment is constructed. A config change after that
        // does not update this field.
        featureEnabled = AppConfig.getInstance().isFeatureEnabled();
        sharedText = "";
        paramMap = new HashMap<>();
        isRecording = true;
        isCallIconAnimRunning = false;
        defaultAssistantId = "65940acff94777010aa6b796";
        cameraMode = CameraMode.Default.INSTANCE;
        isAllowed = true;
        networkingFlag = "1";
        // -1 as a start value lies outside every list index, so it cannot be mistaken for position
        // 0.
        pendingIndex = -1;
        selectedPosition = -1;
        presetTag = true;
        extraParams = new HashMap<>();
        releaseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the agent type is not an audio agent, the broadcast is ignored entirely.
                if (AgentTypeChecker.isAudioAgent(HomeFragment.this.agentType)) {
                    AudioPlayer player = HomeFragment.this.ttsPlayer;
                    if (player != null) {
                        // The player is released and then the field is cleared, so later code sees
                        // null instead of a released player. With no player, only the call state
                        // is reset.
                        player.release();
                        HomeFragment.this.ttsPlayer = null;
                    }
                    // Runs even when ttsPlayer was already null, so the call state is reset on
                    // every matching broadcast.
                    HomeFragment.accessResetCallState(HomeFragment.this);
                }
            }
        };
        lastImageUrl = "";
        lastVolume = 0.0;
        isPaused = false;
        retryCount = 1;
        jsBridgeReady = false;
        isPhotoMode = false;
        pendingPermission = "permission_request_record_audio_voice_input";
        callMode = CallMode.Audio;
        // Bridges the bottom input panel to this fragment
        bottomHost = new ChatBottomPopHelper.ChatBottomHost() {
            @Override
            public void refreshInput() {
                HomeFragment.accessRefreshInput(HomeFragment.this);
            }

            @Override
            public boolean isInputExpanded() {
                return HomeFragment.accessIsInputExpanded(HomeFragment.this);
            }

            @Override
            public String getAgentType() {
                return HomeFragment.this.agentType;
            }

            @Override
            public String getCurrentPptModel() {
                return HomeFragment.this.currentPptModel;
            }

            @Override
            public void onNetworkingFlagChanged(String flag) {
                HomeFragment.accessSetNetworkingFlag(HomeFragment.this, flag);
                // Switching the networking flag to "1" with an empty input forces the send button
                // off. Any other flag, or non-empty text, leaves the button unchanged.
                if (TextUtils.isEmpty(HomeFragment.this.inputEditText.getText()) && TextUtils.equals("1", flag)) {
                    HomeFragment.this.updateSendButton(false);
                }
            }

            @Override
            public int getDisplayMode() {
                return AppConfig.getInstance().getInputMode(HomeFragment.this.getContext());
            }

            @Override
            public void onSendStateChanged(boolean enabled) {
                HomeFragment.this.updateSendButton(enabled);
            }

            @Override
            public void onInputTextChanged(CharSequence sequence) {
                // A null sequence is turned into "", so setInputText never receives null.
                HomeFragment.this.setInputText(sequence == null ? "" : sequence.toString());
            }

            @Override
            public int getExtraHeight() {
                return 0;
            }

            @Override
            public TextView getFeatureTitleView() {
                return HomeFragment.accessGetFeatureTitleText(HomeFragment.this);
            }

            @Override
            public Fragment getFragment() {
                return HomeFragment.this;
            }

            @Override
            public String getAgentName() {
                return HomeFragment.this.agentName;
            }

            @Override
            public TextView getSecondaryTitleView() {
                return HomeFragment.accessGetSecondaryTitleView(HomeFragment.this);
            }

            @Override
            public void bindFileLayout(FileOperateLayout layout) {
                HomeFragment.accessBindFileLayout(HomeFragment.this, layout);
            }

            @Override
            public void hideBottomPanel() {
                HomeFragment.accessHideBottomPanel(HomeFragment.this);
            }

            @Override
            public String getEngineAgent() {
                // Returns the first entry of engine_agent_list. It returns null when the bottom
                // data, its chat_placeholder or the list is missing, or when the list is empty.
                // The bottom data is fetched again on each check rather than held in a local.
                if (HomeFragment.accessGetHomeBottomData(HomeFragment.this) != null
                        && HomeFragment.accessGetHomeBottomData(HomeFragment.this).chat_placeholder != null
                        && !CollectionUtils.isEmpty(HomeFragment.accessGetHomeBottomData(HomeFragment.this).chat_placeholder.engine_agent_list)) {
                    return HomeFragment.accessGetHomeBottomData(HomeFragment.this).chat_placeholder.engine_agent_list.get(0);
                }
                return null;
            }

            @Override
            public View getTitleCenterView() {
                return HomeFragment.accessGetTitleCenterLayout(HomeFragment.this);
            }

            @Override
            public void showMorePanel() {
                HomeFragment.accessShowMorePanel(HomeFragment.this);
            }

            @Override
            public ImageView getSwitchIcon() {
                return HomeFragment.accessGetSwitchIcon(HomeFragment.this);
            }

            @Override
            public void setCurrentPPtModel(String model) {
                // Choosing or clearing a PPT model always resets the networking flag to "1" first,
                // whatever it was before.
                HomeFragment.accessSetNetworkingFlag(HomeFragment.this, "1");
                HomeFragment fragment = HomeFragment.this;
                fragment.currentPptModel = model;
                // An expanded input is collapsed before the quick prompts and tool layout are
                // shown or hidden.
                if (HomeFragment.accessIsInputExpanded(fragment)) {
                    HomeFragment.accessCollapseInput(HomeFragment.this);
                }
                // A non-empty model hides the quick prompts and tool layout and disables the PPT
                // entry. An empty or null model restores all three and clears the model text.
                if (!TextUtils.isEmpty(model)) {
                    HomeFragment.this.quickPromptRecycler.setVisibility(8);
                    HomeFragment.accessSetPptModelText(HomeFragment.this, model);
                    HomeFragment.accessGetToolLayout(HomeFragment.this).setVisibility(8);
                    HomeFragment.this.pptEntryLayout.setEnabled(false);
                } else {
                    HomeFragment.accessSetPptModelText(HomeFragment.this, "");
                    HomeFragment.accessGetToolLayout(HomeFragment.this).setVisibility(0);
                    HomeFragment.this.pptEntryLayout.setEnabled(true);
                    // After clearing the model, the send button is turned off only when the input
                    // is empty. Existing text keeps the button as it was.
                    if (TextUtils.isEmpty(HomeFragment.this.inputEditText.getText())) {
                        HomeFragment.this.updateSendButton(false);
                    }
                    HomeFragment.this.quickPromptRecycler.setVisibility(0);
                }
            }

            @Override
            public String getAgentId() {
                return HomeFragment.accessGetAgentId(HomeFragment.this);
            }
        };
        isVideoCall = false;
        isCameraOpen = false;
        isFirstShow = true;
        isSwitching = false;
        dimAlpha = 0.0F;
        isEnabled = true;
        actionSearch = "search";
        actionDelSession = "delSession";
        actionGetDetailById = "getDetailById";
        actionAddNewSession = "addNewSession";
        actionSearchImg = "searchImg";
        actionGetConversationStatus = "getConversationStatus";
        actionCancelAppShare = "cancelAppShare";
        actionSetToken = "setToken";
        actionUpdateConfig = "updateConfig";
        actionCancelPinConfirm = "cancelPinConfirm";
        actionShowPresetSession = "showPresetSession";
        actionShowAiuSession = "showAIUSession";
        actionShowNormalSession = "showNormalSession";
        actionShowNewsSession = "showNewsSession";
        actionSearchAiSpecialEffect = "searchAiSpecialEffect";
        actionBotHistoryRefresh = "botHistroyRefresh";
        actionGetIsDialogue = "getIsDialogue";
        actionSetLocation = "setLocation";
        actionGreeting = "greeting";
        actionInputImageChangeCallback = "inputImageChangeCallback";
        actionShowBot = "showBot";
        actionLocation = "setLocation";
        isPermissionRequested = false;
        wasPaused = false;
        cameraImageUri = null;
        isTakingPhoto = false;
        pageHome = "currentPageHome";
        pageChat = "currentPageChat";
        pagePhoto = "currentPagePhoto";
        pagePhotoChat = "currentPagePhotoChat";
        isPageSwitching = false;
        currentPage = "currentPageHome";
        locationProvider = null;
        videoUri = null;
        downloadListener = new DownloadUtil.DownloadListener() {
            @Override
            public void onStart(int count) {
                // No dialog or toast is shown when the fragment has no activity, such as after it
                // is detached.
                if (HomeFragment.this.getActivity() == null) {
                    return;
                }
                // Batches of more than one start with a counter shown as 0/count plus an extra
                // toast. For example, count 4 shows 0/4. A single file gets a plain message.
                if (count > 1) {
                    LoadingDialogManager.getInstance()
                            .show(HomeFragment.this.getActivity().getFragmentManager(),
                            "\u5df2\u4e0b\u8f7d 0/" + count + " \u4e2a\u89c6\u9891");
                    ToastUtils.show("\u4e0b\u8f7d\u65f6\u95f4\u53ef\u80fd\u8f83\u957f\uff0c\u8bf7\u52ff\u9000\u51faapp");
                } else {
                    LoadingDialogManager.getInstance().show(HomeFragment.this.getActivity().getFragmentManager(), "\u4fdd\u5b58\u4e2d");
                }
            }

            @Override
            public void onFinish(int total, int succeeded) {
                // The dialog is dismissed first, whatever the outcome.
                LoadingDialogManager.getInstance().dismiss();
                // Any non-zero success count gives the success toast with that count, even if some
                // downloads failed. Only zero successes gives the failure toast.
                if (succeeded != 0) {
                    ToastUtils.show("\u5df2\u6210\u529f\u4e0b\u8f7d" + succeeded
                            + "\u4e2a\u89c6\u9891\uff0c\u8bf7\u5728\u672c\u5730\u67e5\u770b");
                } else {
                    ToastUtils.show("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e\u6216\u7a0d\u540e\u91cd\u8bd5");
                }
                // The page is notified only when every download succeeded. For example, total 3
                // with succeeded 2 shows the success toast but makes no JS call. Total 0 with
                // succeeded 0 shows the failure toast and still makes the call.
                if (succeeded == total) {
                    HomeFragment.this.callJs("downloadVideosFinish", "");
                }
            }

            @Override
            public void onProgress(String path, int done, int total, Uri uri) {
                // The counter is updated only for batches larger than one, matching onStart, which
                // shows a counter only then. For example, done 2 of total 5 shows 2/5.
                if (total > 1) {
                    LoadingDialogManager.getInstance().updateMessage("\u5df2\u4e0b\u8f7d " + done + "/" + total + " \u4e2a\u89c6\u9891");
                }
            }
        };
        isDownloading = false;
    }

    public static float getScrollPosition(HomeFragment fragment) {
        return fragment.scrollPosition;
    }

    public static void accessOnSessionChanged(HomeFragment fragment, String value, boolean flag) {
        fragment.onSessionChanged(value, flag);
    }

    private void openDataHelperDetail(ArrayList list) {
        Intent intent = new Intent(getActivity(), DataHelperDetailActivity.class);
        intent.putStringArrayListExtra("urls", list);
        startActivity(intent);
    }

    /**
     * Open panels are hidden before the bottom sheet appears, so the two are never shown together.
     */
    private void onAvatarClick(View view) {
        hideAllPanels();
        new BottomSheetMenu(getActivity()).open();
    }

    public static void dispatchCameraResult(ActivityResult result) {
        handleCameraResult(result);
    }

    public static View accessGetAgentTaskLayout(HomeFragment fragment) {
        return fragment.agentTaskLayout;
    }

    public static void accessSetCallActive(HomeFragment fragment, boolean active) {
        fragment.setCallActive(active);
    }

    /**
     * The web side receives the JSON as its string form.
     */
    private void onJsonResult(JSONObject object) {
        sendJsonToWeb(object.toString());
    }

    private void onOutsideClick(View view) {
        hideAllPanels();
    }

    public static ImageView accessGetClearIcon(HomeFragment fragment) {
        return fragment.clearIcon;
    }

    public static void accessSendText(HomeFragment fragment, String text) {
        fragment.sendText(text);
    }

    private void onFilePreview(FilePreviewData data) {
        showFilePreview(data);
    }

    private void onTitleClick(View view) {
        hideAllPanels();
        new BottomSheetMenu(getActivity()).open();
    }

    public static TextView accessGetFeatureTitleText(HomeFragment fragment) {
        return fragment.featureTitleText;
    }

    public static void accessSetKeyboardVisible(HomeFragment fragment, boolean visible) {
        fragment.setKeyboardVisible(visible);
    }

    /**
     * Ignored when the URL is null or empty, or when ActionThrottle reports a repeated tap.
     */
    private void openUrl(String url, String taskId, boolean checkRedirect, boolean disableDelBack) {
        if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
            openLandingPage(url, taskId, checkRedirect, disableDelBack);
        }
    }

    private void onCloseClick(View view) {
        hideAllPanels();
    }

    public static void dispatchFileResult(HomeFragment fragment, ActivityResult result) {
        fragment.onFileResult(result);
    }

    public static ImageView accessGetSwitchIcon(HomeFragment fragment) {
        return fragment.iconSwitch;
    }

    public static ChatRequestParam.LocationObject accessBuildLocationObject(HomeFragment fragment) {
        return fragment.buildLocationObject();
    }

    /**
     * Opens a URL in one of the in-app web activities. The empty-URL and repeated-tap checks run
     * before the null-activity check. A finishing or destroyed activity launches nothing.
     */
    public static void openWebPage(String url, Activity activity, boolean nightMode, String ccType, String title,
            boolean keepBack, boolean reqNotiAuth, boolean isShare, boolean forceDarkAllowed) {
        if (!StringUtils.isEmptyOrNull(url) && !ActionThrottle.isRepeatedTap()) {
            if (activity == null) {
                return;
            }
            if (!activity.isFinishing() && !activity.isDestroyed() && EmailValidator.isValid(url)) {
                Intent intent;
                // nightMode takes precedence: with it set, ccType is ignored, even for
                // "external_link". Any other ccType goes to CWebviewActivity.
                if (nightMode) {
                    intent = new Intent(activity, CWebviewNightModeActivity.class);
                } else if (TextUtils.equals(ccType, "external_link")) {
                    intent = new Intent(activity, OriginWebViewActivity.class);
                } else {
                    intent = new Intent(activity, CWebviewActivity.class);
                }
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                // The "isdelback" extra is the inverse of keepBack. Passing keepBack true sends
                // isdelback false.
                intent.putExtra("isdelback", !keepBack);
                intent.putExtra("req_noti_auth", reqNotiAuth);
                intent.putExtra("is_share", isShare);
                intent.putExtra("forceDarkAllowed", forceDarkAllowed);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A missing target activity is logged and swallowed, so the caller never sees
                    // the exception.
                    Logger.error("HomeFragment  ActivityNotFoundException when starting activity: " + intent.getComponent(),
                            e);
                }
            }
        }
    }

    private void onMoreClick(View view) {
        hideAllPanels();
        new BottomSheetMenu(getActivity()).open();
    }

    public static void dispatchPhotoResult(HomeFragment fragment, ActivityResult result) {
        fragment.onPhotoResult(result);
    }

    public static View accessGetTitleCenterLayout(HomeFragment fragment) {
        return fragment.titleCenterLayout;
    }

    public static void accessHandleImageUri(HomeFragment fragment, Uri uri) {
        fragment.handleImageUri(uri);
    }
}
