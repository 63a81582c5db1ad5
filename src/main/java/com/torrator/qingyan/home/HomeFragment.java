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
import com.drakeet.multitype.MultiTypeAdapter;
import player.AudioPlayer;
import location.LocationProvider;
import chat.upload.InputController;
import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;
import app.agent.ScreenshotObserver;
import app.chat.state.CameraMode;
import app.dialog.LoadingDialogManager;
import app.logging.Logger;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.view.inputmethod.InputMethodManager;
import androidx.fragment.app.FragmentActivity;
import app.util.ScreenUtils;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.community.AgentCommunityActivity;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import java.util.Collections;
import kotlin.Unit;
import app.util3.ActivityStateHelper;
import app.util3.NotificationHelper;
import app.util3.WindowUtils;
import org.json.JSONException;
import android.util.Log;
import com.torrator.qingyan.CameraIntentFactory;
import com.torrator.qingyan.bean.CaptureQuestionOutputData;
import com.torrator.qingyan.bean.FeedbackDialogModel;
import com.torrator.qingyan.bean.haipai.ImageToTextData;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import event.MessageEvent;
import org.json.JSONArray;
import app.util3.CameraUtils;
import app.util3.MainThreadRunner;
import app.util3.JsonUtils;
import app.util3.Analytics;
import app.util.ChatNavigator;
import app.util3.FileUtils;
import org.greenrobot.eventbus.EventBus;
import pub.devrel.easypermissions.AfterPermissionGranted;
import android.os.Build;
import android.view.WindowManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.dialog.CustomAlertDialog;
import app.util3.KeyboardUtils;
import app.util3.AppContext;
import app.util3.ConversationStatusUtil;
import app.util3.ImageUtils;
import app.util3.ListUtils;
import app.util3.WebUrls;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.network.datasource.ShareParams;
import java.lang.reflect.Field;
import kotlin.Unit;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import androidx.core.app.ActivityOptionsCompat;
import android.Manifest;
import android.os.Bundle;
import app.util.NetworkUtils;
import app.util.BottomPanelHelper;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import app.util3.ShareUtil;
import file.MediaUtils;
import app.media.UploadViewState;
import android.view.MotionEvent;
import android.webkit.WebView;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.media.PhotoPickCallback;
import popup.VipPopupHelper;
import app.util.ChannelUtils;
import app.util3.ThemeUtils;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;
import com.torrator.qingyan.voicecall.VoiceCallFragment;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.process.MainProcessLauncher;
import listener.BottomItemClickListener;
import home.BottomItemAdapter;
import wechat.WxFileSelector;
import decoration.SpacingItemDecoration;
import tts.TtsSpeaker;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import app.agent.periodictask.MessageCenter;
import app.agent.periodictask.TaskConfigCallback;
import app.media.ImageUploadHelper;
import app.util3.AgentIdChecker;
import com.torrator.qingyan.aiimage.AIEditActivity;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.agent.AgentSubscribeResponse;
import com.torrator.qingyan.bean.agent.AgentTaskConfig;
import com.torrator.qingyan.call.MainActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import decoration.ItemSpaceDecoration;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Looper;
import android.view.animation.AccelerateInterpolator;
import app.chat.state.ModelConfigManager;
import app.agent.reference.ReferenceProvider;
import com.torrator.qingyan.call.k12.K12Activity;
import com.torrator.qingyan.setting.ConfirmDialog;
import java.net.URLEncoder;
import player.TtsStateListener;
import app.util3.VibrateUtils;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import androidx.appcompat.app.AppCompatActivity;
import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.PhotoTypes;
import com.torrator.qingyan.bean.AgentOpenSelectFileTypeBean;
import com.torrator.qingyan.core.widget.dialog.FestivalActivity;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.homepager.HaiPaiChatPagerActivity;
import com.torrator.qingyan.memory.FirstMemoryDialog;
import com.torrator.qingyan.memory.MemoryManagerActivity;
import com.torrator.qingyan.video.FullScreenVideoPlayActivity;
import loginutils.LoginUtils;
import jsbridge.NativeCallUtil;
import tts.TtsReporter;
import app.util3.DebugUtils;
import app.util3.HttpUtils;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import com.torrator.qingyan.bean.news.TagsData;
import com.torrator.qingyan.network.AMServerKt;
import app.util3.AgentFilter;
import util.AudioPermissionChecker;
import app.util3.LocationFinder;
import android.graphics.Rect;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.bean.QuadeRioDataJsonParser;
import com.torrator.qingyan.common.AMApplication;
import ui.UploadLayoutHelper;
import utils.ClickFeedback;
import android.content.res.Configuration;
import com.torrator.qingyan.bean.OnceCaptureOutputData;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.Arrays;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import com.torrator.qingyan.network.ImproveSearchUtils;
import app.util3.ThrottledClickListener;
import app.util3.ViewExtKt;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.annotation.SuppressLint;
import com.torrator.qingyan.bean.chatdata.ChatData;
import com.torrator.qingyan.bean.chatdata.ChatLeftData;
import com.torrator.qingyan.bean.chatdata.ChatOpenVipData;
import com.torrator.qingyan.bean.chatdata.ChatTextData;
import com.torrator.qingyan.core.widget.photoview.preview.PreviewDialogFragment;
import app.util.DeviceChecks;
import event.AiTypeEvent;
import app.util3.OpenVideoEvent;
import app.voice.VoiceEvent;
import java.util.Iterator;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import app.agent.periodictask.EditPeriodicTaskDialog;
import preview.PreviewActionListener;
import app.util.FileTypeUtils;
import com.torrator.qingyan.bean.share.AssistantShareData;
import com.torrator.qingyan.history.HistoryDialogFragment;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import android.util.TypedValue;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.home.quaderio.ReferenceImageActivity;
import app.util.ImageCropper;

/**
 * Abstract base holding the home chat screen's views and state. The public static access* and
 * dispatch* helpers let the anonymous host, receiver and listener objects, and other classes,
 * reach this fragment's members through a plain reference.
 *
 * Abstract base for the home chat screen. It holds the input bar, the attachment tray, and the
 * camera, permission and share state.
 *
 * 主界面Fragment
 *
 * Chat page fragment: a web view renders the conversation, and native views around it hold the
 * input bar, attachments, voice and share controls. Most views are looked up in onCreateView, so
 * fields stay null until it has run.
 *
 * Base chat home screen. It ties the web view, input box, uploads, TTS and permission dialogs to
 * the fragment lifecycle. Whatever onResume registers or announces, onPause removes or reverses.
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
    public MultiTypeAdapter fileHelper;
    public String currentPptModel;
    public View backgroundView;
    public LinearLayout agentContainer;
    public String sceneTag;
    public ImageView iconNetwork;
    public HorizontalRecyclerView quickPromptRecycler;
    public View loadingView;
    public MultiTypeAdapter imageFileHelper;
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
    public KeyboardLayout keyboardLayout;
    public AudioPlayer ttsPlayer;
    public LinearLayout bottomBar;
    public View agentView;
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
    // 输入框
    public PromptSlotEditText secondInputEditText;
    public boolean isCallTTS;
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
    /** 提示词优化数据 */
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
    /** 照片请求 Fragment */
    public PhotoRequestFragment photoRequestFragment;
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
    public DownloadUtil.BatchDownloadListener downloadListener;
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
            public void refresh() {
                HomeFragment.accessRefreshInput(HomeFragment.this);
            }

            public boolean isInputExpanded() {
                return HomeFragment.accessIsInputExpanded(HomeFragment.this);
            }

            public String getAgentType() {
                return HomeFragment.this.agentType;
            }

            @Override
            public String getEngineType() {
                return HomeFragment.this.currentPptModel;
            }

            @Override
            public void setMode(String flag) {
                HomeFragment.accessSetNetworkingFlag(HomeFragment.this, flag);
                // Switching the networking flag to "1" with an empty input forces the send button
                // off. Any other flag, or non-empty text, leaves the button unchanged.
                if (TextUtils.isEmpty(HomeFragment.this.inputEditText.getText()) && TextUtils.equals("1", flag)) {
                    HomeFragment.this.updateSendButton(false);
                }
            }

            public int getDisplayMode() {
                return AppConfig.getInstance().getInputMode(HomeFragment.this.getContext());
            }

            public void onSendStateChanged(boolean enabled) {
                HomeFragment.this.updateSendButton(enabled);
            }

            public void onInputTextChanged(CharSequence sequence) {
                // A null sequence is turned into "", so setInputText never receives null.
                HomeFragment.this.setInputText(sequence == null ? "" : sequence.toString(), false);
            }

            public int getExtraHeight() {
                return 0;
            }

            @Override
            public TextView getTitleView() {
                return HomeFragment.accessGetFeatureTitleText(HomeFragment.this);
            }

            @Override
            public Fragment getFragment() {
                return HomeFragment.this;
            }

            public String getAgentName() {
                return HomeFragment.this.agentName;
            }

            @Override
            public TextView getSubtitleView() {
                return HomeFragment.accessGetSecondaryTitleView(HomeFragment.this);
            }

            @Override
            public void initPhotoView(FileOperateLayout layout) {
                HomeFragment.this.bindFileOperateLayout(layout);
            }

            @Override
            public void onModeUpdated() {
                HomeFragment.accessHideBottomPanel(HomeFragment.this);
            }

            @Override
            public String getAgentHint() {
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
            public View getModeButton() {
                return HomeFragment.accessGetTitleCenterLayout(HomeFragment.this);
            }

            public void showMorePanel() {
                HomeFragment.accessShowMorePanel(HomeFragment.this);
            }

            @Override
            public ImageView getIconView() {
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
                    HomeFragment.this.horizontalRecyclerView.setVisibility(View.GONE);
                    HomeFragment.accessSetPptModelText(HomeFragment.this, model);
                    HomeFragment.accessGetToolLayout(HomeFragment.this).setVisibility(View.GONE);
                    HomeFragment.this.assistantLayout.setEnabled(false);
                } else {
                    HomeFragment.accessSetPptModelText(HomeFragment.this, "");
                    HomeFragment.accessGetToolLayout(HomeFragment.this).setVisibility(View.VISIBLE);
                    HomeFragment.this.assistantLayout.setEnabled(true);
                    // After clearing the model, the send button is turned off only when the input
                    // is empty. Existing text keeps the button as it was.
                    if (TextUtils.isEmpty(HomeFragment.this.inputEditText.getText())) {
                        HomeFragment.this.updateSendButton(false);
                    }
                    HomeFragment.this.horizontalRecyclerView.setVisibility(View.VISIBLE);
                }
            }

            public String getAgentId() {
                return HomeFragment.accessGetAgentId(HomeFragment.this);
            }

            @Override
            public String getCurrentMode() {
                return HomeFragment.this.networkingFlag;
            }

            @Override
            public String getSessionId() {
                return HomeFragment.this.currentSessionId;
            }

            @Override
            public boolean hasUnfinishedChat() {
                return HomeFragment.this.isRequesting;
            }

            @Override
            public void refreshModeUi() {
                HomeFragment.accessRefreshInput(HomeFragment.this);
            }

            @Override
            public void setHint(CharSequence hint) {
                HomeFragment.this.inputEditText.setHint(hint);
            }

            @Override
            public String getDefaultHint() {
                return HomeFragment.this.inputHint;
            }

            @Override
            public void setSelectAll(boolean selectAll) {
            }

            @Override
            public int getPosition() {
                return 0;
            }

            @Override
            public int getCount() {
                return 0;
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
        downloadListener = new DownloadUtil.BatchDownloadListener() {
            @Override
            public void onCount(int count) {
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
            public void onComplete(int total, int succeeded) {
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
            public void onItemResult(String path, int done, int total, Uri uri) {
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

    public void dispatchCameraResult(ActivityResult result) {
        onCameraResult(result);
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
    public String logId;
    public String agentKey;
    public LinearLayout toolLayout;
    public String taskMode;
    public HorizontalRecyclerView suggestionList;
    public ImageView moreIcon;
    public boolean isRequesting;
    public String pendingQuery;
    public String pendingAgentId;
    public String improvedPrompt;
    public String draftText;
    public String shareUrl;
    public AudioPlayer audioPlayer;
    public View suggestionPanel;
    public boolean isVoiceMode;
    public TextView subtitleText;
    public ImageView actionIcon;
    public String[] locationPermissions;
    public ImageView agentIcon;
    public View maskView;
    public boolean isInitialized;
    public int keyboardHeight;
    public String pendingImageUrl;
    public boolean hasShownGuide;
    public TextView tipText;
    public LinearLayout modelLayout;
    public boolean isScrolling;
    public ImageView modelIcon;
    public LinearLayout fileLayout;
    public TextView modelNameText;
    public View bottomView;
    public String sceneId;
    public HomeBottomData bottomData;
    public HorizontalRecyclerView fileList;
    public HorizontalRecyclerView toolList;
    public boolean isPopupShowing;
    public PopupWindow popupWindow;
    public String selectedModel;
    public UploadFileManager uploadFileManager;
    public Uri cameraUri;
    public String quoteId;
    public String quoteContent;
    public String requestId;
    public ActivityResultLauncher resultLauncher;
    public String defaultInputHint;
    public TextView statusText;
    public int inputMode;
    public boolean isWebReady;
    public float bottomAlpha;
    public List pendingFiles;
    public String pushMessageId;
    public int unreadCount;
    public String shareTitle;
    public String exportDocumentId;
    public String botSource;
    public boolean isFromHistory;
    public HashMap uploadTasks;
    public boolean isPinned;
    public boolean isAutoScroll;
    public boolean isPremium;
    public String lastMessageId;
    public int selectedIndex;
    public HashMap fileStateMap;
    public BroadcastReceiver networkReceiver;
    public double uploadProgress;
    public boolean hasLocation;
    public boolean isLoadingMore;
    public boolean hasOversizedFile;
    public String screenshotTag;
    public String agentIdKey;
    public String defaultPromptKey;
    public String cancelPinAction;
    public String logTag;
    public boolean isUploading;
    public String pickedPath;
    public Uri outputUri;

    private void openFullScreenWebView(String url, String params, boolean forceDarkAllowed, boolean hideLoading,
            boolean showDarkBg, boolean isClose, String keyboardChange, boolean clearTop) {
        Activity activity = getActivity();
        // Nothing is started when the fragment is detached or its activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, FullScreenWebViewContainerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("params", params);
            intent.putExtra("forceDarkAllowed", forceDarkAllowed);
            intent.putExtra("hideLoading", hideLoading);
            intent.putExtra("showDarkBg", showDarkBg);
            intent.putExtra("isClose", isClose);
            // The keyboardChange extra is only present when non-empty, so the receiver sees it as
            // absent rather than as an empty string.
            if (!TextUtils.isEmpty(keyboardChange)) {
                intent.putExtra("keyboardChange", keyboardChange);
            }
            if (clearTop) {
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * The static access and dispatch helpers only forward to a member of the given fragment and
     * add no checks. A null fragment throws NullPointerException.
     */
    public static void dispatchCameraResult(HomeFragment fragment, ActivityResult result) {
        fragment.onCameraResult(result);
    }

    public static LocationProvider accessLocationProvider(HomeFragment fragment) {
        return fragment.locationProvider;
    }

    public static void accessShowNotificationPermissionDialog(HomeFragment fragment) {
        fragment.showNotificationPermissionDialog();
    }

    private void openAgentCommunity(String url, String params, boolean forceDarkAllowed) {
        Intent intent = new Intent(getActivity(), AgentCommunityActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("agent_id", getAgentId());
        intent.putExtra("params", params);
        intent.putExtra("forceDarkAllowed", forceDarkAllowed);
        getActivity().startActivity(intent);
    }

    private void onMoreMenuClick(View view) {
        dismissMenu();
        new BottomSheetMenu(getActivity()).open();
    }

    public static TextView accessTitleText(HomeFragment fragment) {
        return fragment.titleText;
    }

    public static void accessRefreshHomeState(HomeFragment fragment) {
        fragment.refreshHomeState();
    }

    private void showHistoryContent(String content) {
        webView.getWebView().loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        resetInputBox();
        scrollToBottom();
    }

    private void focusWebInput() {
        // The web view's keyboard is only raised while the status text is fully
        // hidden.
        if (!isWebInputMode() && !AgentTypeChecker.isSpecialAgent(getAgentId()) && statusText.getVisibility() == View.GONE) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(webView, 0);
        }
    }

    public static void dispatchPickFileResult(HomeFragment fragment, ActivityResult result) {
        fragment.onPickFileResult(result);
    }

    public static HorizontalRecyclerView accessToolList(HomeFragment fragment) {
        return fragment.toolList;
    }

    public static void accessRefreshInputArea(HomeFragment fragment) {
        fragment.refreshInputArea();
    }

    private void onOpenHistory() {
        openHistory();
    }

    /**
     * Always resets subscribed to FALSE and drops pendingFiles, whether or not the subscription
     * changed. The agent list is refreshed only when changed is true. Always returns null.
     */
    private Unit onSubscriptionResult(Boolean changed) {
        if (changed) {
            refreshAgentList();
        }
        Boolean subscribed = this.subscribed = Boolean.FALSE;
        pendingFiles = null;
        queryAgentSubscription(subscribed);
        return null;
    }

    public static Unit dispatchSubscriptionResult(HomeFragment fragment, Boolean changed) {
        return fragment.onSubscriptionResult(changed);
    }

    public static RecyclerView accessMessageList(HomeFragment fragment) {
        return fragment.messageList;
    }

    public static void accessRefreshToolArea(HomeFragment fragment) {
        fragment.refreshToolArea();
    }

    /**
     * If the JSON does not parse, placeholder stays null and setInputHint receives null. A missing
     * key gives "" instead.
     */
    private void updatePlaceholder(String json) {
        String placeholder = null;
        try {
            placeholder = new JSONObject(json).optString("placeholderText", "");
        } catch (JSONException e) {}
        setInputHint(placeholder);
    }

    private void resetDefaultHint() {
        // The generic hint is applied only outside web input mode and when no agent key is set, so
        // agent hints are not overwritten.
        if (!isWebInputMode() && TextUtils.isEmpty(agentKey)) {
            setInputHint("\u8f93\u5165\u4f60\u7684\u95ee\u9898\u6216\u9700\u6c42");
        }
    }

    public static Uri accessOutputUri(HomeFragment fragment) {
        return fragment.outputUri;
    }

    public static void accessBindFileOperateLayout(HomeFragment fragment, FileOperateLayout layout) {
        fragment.bindFileOperateLayout(layout);
    }

    /**
     * A malformed string throws in the JSONObject constructor before any field is touched, so bad
     * input leaves the input state as it was. Missing keys read as empty strings.
     */
    private void fillInputFromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String text = object.optString("text", "");
            String image = object.optString("image", "");
            quoteId = null;
            quoteContent = null;
            switchInputMode(0);
            setInputText(text, false);
            // With an image, any pending image URL, queued uploads and camera URI are dropped
            // before the cloud image is shown. Without one, pendingImageUrl becomes "" here,
            // whereas clearAttachedImage sets it to null.
            if (!TextUtils.isEmpty(image)) {
                CloudKnowledgeData.FilesBean bean = new CloudKnowledgeData.FilesBean();
                bean.setUrl(image);
                pendingImageUrl = null;
                UploadFileManager manager = this.uploadFileManager;
                if (manager != null) {
                    manager.cancelAllUploads();
                }
                cameraUri = null;
                showCloudImage(bean);
            } else {
                setImagePreviewVisibility(View.GONE);
                pendingImageUrl = "";
                refreshSendButton();
            }
        } catch (JSONException e) {}
    }

    public static HashMap accessFileStateMap(HomeFragment fragment) {
        return fragment.fileStateMap;
    }

    public static void accessApplyBottomData(HomeFragment fragment, HomeBottomData data) {
        fragment.applyBottomData(data);
    }

    private void onVoiceInputClick() {
        openVoiceInput();
    }

    private void hideToolbar() {
        animateToolbarOut(0, 175);
    }

    public static PopupWindow accessPopupWindow(HomeFragment fragment) {
        return fragment.popupWindow;
    }

    public static void accessSetPickedFiles(HomeFragment fragment, ArrayList list) {
        fragment.setPickedFiles(list);
    }

    /**
     * Can only clear plusModelAvailable, never set it. A missing key counts as false and clears
     * it. Unparsable text is ignored and leaves the flag unchanged.
     */
    public static void parsePlusModelCount(String text) {
        try {
            JSONObject json = new JSONObject(text);
            boolean hasPlusModelCount = json.optBoolean("hasPlusModelCount", false);
            if (!hasPlusModelCount) {
                AppConfig.getInstance().plusModelAvailable = false;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void clearUploads() {
        UploadFileManager manager = this.uploadFileManager;
        if (manager != null) {
            manager.cancelAllUploads();
        }
    }

    public static void accessSetBottomData(HomeFragment fragment, HomeBottomData data) {
        fragment.bottomData = data;
    }

    public static void accessInitBottomViews(HomeFragment fragment) {
        fragment.initBottomViews();
    }

    private void onWebAction(String action) {
        handleWebAction(action);
    }

    private void resizeTipText() {
        ViewGroup.LayoutParams layoutParams = tipText.getLayoutParams();
        // 48 dp is converted to pixels for the current screen density, for example 144 px at
        // density 3.0.
        layoutParams.height = ScreenUtils.dp2px(getActivity(), 48.0F);
        tipText.setLayoutParams(layoutParams);
    }

    public static void dispatchCreateResult(HomeFragment fragment, ActivityResult result) {
        fragment.onCreateResult(result);
    }

    public static void accessSetConversationId(HomeFragment fragment, String id) {
        fragment.conversationId = id;
    }

    public static boolean accessCheckCanSend(HomeFragment fragment) {
        return fragment.checkCanSend();
    }

    private void hideSoftKeyboard() {
        WindowUtils.hideKeyboard(getActivity(), getActivity());
    }

    private void hideSuggestions() {
        // suggestionPanel is dereferenced without a check, so it must already be
        // bound, whereas suggestionList may be null.
        suggestionPanel.setVisibility(View.GONE);
        if (suggestionList != null) {
            suggestionList.setVisibility(View.GONE);
        }
    }

    public static void dispatchPickedMedia(HomeFragment fragment, List list) {
        fragment.onMediaPicked(list);
    }

    public static void accessSetSelectedModel(HomeFragment fragment, String model) {
        fragment.selectedModel = model;
    }

    public static boolean accessIsChatting(HomeFragment fragment) {
        return fragment.isChatting();
    }

    private void onPdfExported(String path, Uri uri) {
        JSONObject object = new JSONObject();
        // org.json drops a key whose value is null, so a null exportDocumentId sends an object
        // without "id". If building the object fails, the event is not sent and the error is only
        // logged.
        try {
            object.put("id", exportDocumentId);
            callWebEvent("export_pdf_finish", object.toString());
        } catch (Exception e) {
            Logger.e("HomeFragment ", "construct export pdf params error", e);
        }
    }

    private void showSuggestions() {
        suggestionPanel.setVisibility(View.VISIBLE);
    }

    public static void dispatchPickMediaResult(HomeFragment fragment, ActivityResult result) {
        fragment.onPickMediaResult(result);
    }

    public static void accessSetCurrentUrl(HomeFragment fragment, String url) {
        fragment.currentUrl = url;
    }

    public static void accessPlayTts(HomeFragment fragment, TTSData data) {
        fragment.playTts(data);
    }

    /**
     * Deliberately does nothing with the result it receives.
     */
    public static void ignoreResult(String result) {}

    private void updateAgentHint() {
        // taskMode "1" takes precedence over every agent-specific hint.
        if (TextUtils.equals("1", taskMode)) {
            setInputHint("\u53ef\u4ee5\u968f\u65f6\u79bb\u5f00\uff0c\u4efb\u52a1\u4f1a\u5728\u540e\u53f0\u6267\u884c");
        } else if (TextUtils.equals("engine_poster", agentKey)) {
            setInputHint("\u6d77\u62a5\u3001\u957f\u56fe\u7b49\u521b\u610f\u8bbe\u8ba1\u4e00\u952e\u751f\u6210");
        } else if (TextUtils.equals("engine_ppt", agentKey)) {
            setInputHint("\u544a\u8bc9\u6211PPT\u7684\u4e3b\u9898\u548c\u5185\u5bb9");
        } else if (TextUtils.equals("engine_research", agentKey)) {
            setInputHint("\u8f93\u5165\u4f60\u60f3\u7814\u7a76\u7684\u4e3b\u9898");
        } else if (TextUtils.equals("illustrate", agentKey)) {
            setInputHint("\u4e0a\u4f20pdf/ppt/word\uff0c\u83b7\u5f97\u56fe\u6587\u5e76\u8302\u7684\u89e3\u7b54");
        } else if (TextUtils.equals("code", agentKey)) {
            setInputHint("\u8bd5\u8bd5\u8f93\u5165\uff1a\u5e2e\u6211\u505a\u4e00\u4e2a\u8d2a\u5403\u86c7\u6e38\u620f");
        } else if (TextUtils.equals("engine_da", agentKey)) {
            setInputHint("\u4e0a\u4f20CSV\u6216Excel\u6587\u4ef6\uff0c\u5f00\u59cb\u5206\u6790\u6570\u636e");
        } else if (TextUtils.equals("engine_agent", agentKey)) {
            // For engine_agent the first configured placeholder is used. With no bottom data or an
            // empty list, the current hint is left as it is.
            HomeBottomData data = bottomData;
            if (data != null) {
                HomeBottomData.ChatPlaceHolder chat_placeholder = data.chat_placeholder;
                if (chat_placeholder != null && !CollectionUtils.isEmpty(chat_placeholder.engine_agent_list)) {
                    setInputHint(bottomData.chat_placeholder.engine_agent_list.get(0));
                }
            }
        } else {
            setInputHint(defaultInputHint);
        }
    }

    public static void accessSetAutoScroll(HomeFragment fragment, boolean autoScroll) {
        fragment.isAutoScroll = autoScroll;
    }

    public static void accessRefreshModelView(HomeFragment fragment) {
        fragment.refreshModelView();
    }

    private void onPopupDismissed() {
        isPopupShowing = false;
    }

    private void hideActionIcon() {
        // The icon gives up its layout space.
        actionIcon.setVisibility(View.GONE);
    }

    public static void accessSetUploading(HomeFragment fragment, boolean uploading) {
        fragment.isUploading = uploading;
    }

    public static void accessShowModelList(HomeFragment fragment) {
        fragment.showModelList();
    }

    private void onMenuDismissed() {
        isPopupShowing = false;
    }

    private void hideActionIconKeepSpace() {
        // The icon keeps its layout space.
        actionIcon.setVisibility(View.INVISIBLE);
    }

    public static void accessSetPinned(HomeFragment fragment, boolean pinned) {
        fragment.isPinned = pinned;
    }

    public static void accessShowAgentList(HomeFragment fragment) {
        fragment.showAgentList();
    }

    private void activateInput() {
        // A captured photo is adopted as the pending image only when none is pending yet, so an
        // earlier pending URI is never overwritten.
        if (hasCapturedPhoto() && pendingImageUri == null) {
            pendingImageUri = cameraUri;
        }
        // The native edit box is focused only in web input mode and when inputMode is not 1.
        if (isWebInputMode() && inputMode != 1) {
            setInputActive(true);
            inputEditText.requestFocus();
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
                if (inputMethodManager != null && inputMethodManager.isActive()) {
                    // toggleSoftInput flips the current keyboard state rather than always showing
                    // it. The call is made only
                    // while the input method manager reports itself active.
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    private void notifyInputImageHidden() {
        if (isWebInputMode()) {
            callWebEvent("inputImageChangeCallback", "hide");
        }
    }

    public static void accessSetHasLocation(HomeFragment fragment, boolean located) {
        fragment.hasLocation = located;
    }

    public static void accessOnCloudFileRemoved(HomeFragment fragment, CloudKnowledgeData.FilesBean bean) {
        fragment.onCloudFileRemoved(bean);
    }

    private String getAgentKey() {
        return agentKey;
    }

    /**
     * Does nothing unless shouldOpen is true. The read mark is sent before resetChatState, so it
     * still uses the ids passed in rather than any cleared state.
     */
    private void openHistoryChat(boolean shouldOpen, String chatId, String unreadMessageId, String targetAgentKey) {
        if (shouldOpen) {
            if (unreadMessageId != null) {
                markHistoryRead(unreadMessageId, chatId);
            }
            resetChatState();
            showNotificationPermissionDialog();
            // An invalid target key becomes an empty string, never null, so agentKey checks such
            // as TextUtils.isEmpty treat it as "no agent".
            agentKey = !TextChecks.isValid(targetAgentKey) ? "" : targetAgentKey;
            updateAgentView();
            // Assistant chats on a non-large screen open in ChatPagerActivity. This branch leaves
            // conversationId unchanged, and any exception here means no screen is started at all.
            if (AgentTypeChecker.isAssistant(assistantId) && !ScreenUtils.isLargeScreen(getActivity())) {
                try {
                    Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                    intent.putExtra("bot_key", "history_record_to_bot_details");
                    JSONObject object = new JSONObject();
                    object.put("id", chatId);
                    object.put("assistant_id", assistantId);
                    object.put("navigate_from", "native");
                    intent.putExtra("bot_data", object.toString());
                    startActivity(intent);
                } catch (Exception e) {}
            } else {
                JSONObject object = new JSONObject();
                try {
                    object.put("id", chatId);
                    // isUnRead is true exactly when an unread message id was passed in. A put
                    // failure is swallowed, and the event is still sent with whatever keys were
                    // added.
                    object.put("isUnRead", unreadMessageId != null);
                    object.put("log_id", logId);
                } catch (JSONException e) {}
                callWebEvent("getDetailById", object.toString());
                // conversationId is only updated on the web-event path, after the detail request
                // has been sent.
                conversationId = chatId;
            }
        }
    }

    public static void accessSetLastMessageId(HomeFragment fragment, String messageId) {
        fragment.lastMessageId = messageId;
    }

    public static void accessShowCloudImage(HomeFragment fragment, CloudKnowledgeData.FilesBean bean) {
        fragment.showCloudImage(bean);
    }

    private void onBannerClick(HomeWelcomeData.BannerBean bean) {
        sendPrompt(bean.getReal_prompt());
    }

    private void closeSoftKeyboard() {
        WindowUtils.hideKeyboard(getActivity(), getActivity());
    }

    public static void dispatchBottomItemSelected(HomeFragment fragment, HomeBottomData data, String key) {
        fragment.onBottomItemSelected(data, key);
    }

    public static void accessSetPhotoEnabled(HomeFragment fragment, boolean enabled) {
        fragment.isPhotoEnabled = enabled;
    }

    public static void accessSetSending(HomeFragment fragment, boolean sending) {
        fragment.setSending(sending);
    }

    private void onBannerPromptClick(HomeWelcomeData.BannerBean bean) {
        sendPrompt(bean.getReal_prompt());
    }

    /**
     * The clicked view is not used; any click opens the notification settings for the given
     * context.
     */
    public static void onNotificationClick(Context context, View view) {
        NotificationHelper.openNotificationSettings(context);
    }

    public static void accessSetKeyboardShown(HomeFragment fragment, boolean shown) {
        fragment.isKeyboardShown = shown;
    }

    public static void accessRefreshTitleBar(HomeFragment fragment) {
        fragment.refreshTitleBar();
    }

    private void clearAttachedImage() {
        // The quote and the pending image are cleared together, so the send button is refreshed
        // against an input without any attachment.
        quoteContent = null;
        quoteId = null;
        pendingImageUrl = null;
        setImagePreviewVisibility(View.GONE);
        refreshSendButton();
    }

    private void showToolbar() {
        animateToolbarIn(0, 175);
    }

    public static void accessSetVoiceMode(HomeFragment fragment, boolean voiceMode) {
        fragment.isVoiceMode = voiceMode;
    }

    public static void accessRefreshBottomMenu(HomeFragment fragment) {
        fragment.refreshBottomMenu();
    }

    /**
     * The index is stored before the upload starts so that the upload can be matched to its slot.
     */
    private void onImagePicked(int index, Uri uri) {
        pendingIndex = index;
        uploadImage(uri);
    }

    public static void dispatchPromptResult(HomeFragment fragment, ActivityResult result) {
        fragment.onPromptResult(result);
    }

    public static void accessSetRequestId(HomeFragment fragment, String id) {
        fragment.requestId = id;
    }

    public static void accessRefreshVoiceButton(HomeFragment fragment) {
        fragment.refreshVoiceButton();
    }

    private FileOperateLayout getFileOperateLayout() {
        return fileOperateLayout;
    }

    public static void accessSetUploadProgress(HomeFragment fragment, double progress) {
        fragment.uploadProgress = progress;
    }

    public static void accessRefreshModelTag(HomeFragment fragment) {
        fragment.refreshModelTag();
    }

    private void onMoreClick() {
        showMoreMenu();
    }

    public static void accessSetHasOversizedFile(HomeFragment fragment, boolean oversized) {
        fragment.hasOversizedFile = oversized;
    }

    public static void accessRefreshWelcomeView(HomeFragment fragment) {
        fragment.refreshWelcomeView();
    }

    /**
     * Does nothing for a null or empty list. The cast below requires the caller to pass an
     * ArrayList; any other List type throws ClassCastException.
     */
    private void onMediaPicked(List list) {
        if (!CollectionUtils.isEmpty(list)) {
            FragmentActivity activity = getActivity();
            ArrayList uris = (ArrayList) list;
            if (app.util3.MediaUtils.isSameMediaType(activity, uris)) {
                // Only a single non-video image goes to the image editor, and only when the upload
                // adapter is empty and no agent is selected. In that case it is not added to the
                // upload list here, because the early return skips addUploadFiles.
                if (list.size() == 1) {
                    ImageUploadAdapter adapter = itemAdapter;
                    // A single image on an empty input goes to the image editor first
                    if (adapter != null && adapter.getItems().isEmpty()
                            && !MediaUtils.isVideo(getActivity(), (Uri) list.get(0))
                            && TextUtils.isEmpty(agentKey)) {
                        photoRequestFragment.handleImageUri((Uri) list.get(0));
                        return;
                    }
                }
                addPickedMedia(list);
            } else {
                // When the picked items mix images and videos, the user is warned, and only the
                // items that filterSameType keeps are uploaded.
                ToastUtils.show(getActivity(), "\u56fe\u7247\u548c\u89c6\u9891\u4e0d\u53ef\u540c\u65f6\u4e0a\u4f20");
                addPickedMedia(app.util3.MediaUtils.filterImageUris(getActivity(), uris));
            }
        }
    }

    public static void accessSetKeyboardHeight(HomeFragment fragment, int height) {
        fragment.keyboardHeight = height;
    }

    public static void accessRefreshSendButton(HomeFragment fragment) {
        fragment.refreshSendButton();
    }

    private void onCameraResult(ActivityResult result) {
        // cameraUri has to be set before the camera is launched,
        // otherwise the result is ignored. In web input mode the photo goes to the page instead of
        // the upload list.
        if (result.getResultCode() == Activity.RESULT_OK && cameraUri != null) {
            if (isWebInputMode()) {
                sendImageToWeb(cameraUri);
            } else {
                // Wrapped in a new ArrayList so that the list passed on is a mutable ArrayList
                // rather than the fixed singleton list.
                addPickedMedia(new ArrayList<>(Collections.singletonList(cameraUri)));
            }
        }
    }

    public static ActivityResultLauncher accessResultLauncher(HomeFragment fragment) {
        return fragment.resultLauncher;
    }

    public static void accessSetBottomAlpha(HomeFragment fragment, float alpha) {
        fragment.bottomAlpha = alpha;
    }

    public static void accessRefreshHistoryView(HomeFragment fragment) {
        fragment.refreshHistoryView();
    }

    private void onPromptResult(ActivityResult result) {
        // The returned content replaces the input text even when the success key is absent. It is
        // only sent when the key equals "input_prompt_success". improvedPrompt is overwritten
        // every time and may become null.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent == null) {
                return;
            }
            String successKey = intent.getStringExtra("input_prompt_success_key");
            String content = intent.getStringExtra("input_prompt_content");
            improvedPrompt = intent.getStringExtra("improve_input_prompt_content");
            setInputText(content, false);
            if (TextUtils.equals(successKey, "input_prompt_success")) {
                onPromptImproved(content, intent);
                sendPrompt(content);
            }
        }
    }

    public static String accessTaskMode(HomeFragment fragment) {
        return fragment.taskMode;
    }

    public static void accessSetWebReady(HomeFragment fragment, boolean ready) {
        fragment.isWebReady = ready;
    }

    public static void accessRefreshNetworkView(HomeFragment fragment) {
        fragment.refreshNetworkView();
    }

    private void onNewsTagsResult(ActivityResult result) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The soft input mode is reset before the result code is checked, so it is restored even
        // on cancel or when no data comes back.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent == null) {
                return;
            }
            // Tags are reloaded on every OK result that carries data. Only the two known action
            // values also show a toast.
            loadNewsTags(true, false);
            String action = intent.getStringExtra("key_action_update_news_tags");
            if (TextUtils.equals(action, "action_update_news_tags_empty")) {
                ToastUtils.show(getContext(), "\u6682\u65e0\u8ba2\u9605");
            } else if (TextUtils.equals(action, "action_update_news_tags_valid")) {
                ToastUtils.show(getContext(),
                        "\u6211\u5c06\u4e3a\u60a8\u6bcf\u65e5\u6574\u7406\u8be5\u9886\u57df\u6700\u65b0\u8d44\u8baf");
            }
        }
    }

    public static HomeBottomData accessBottomData(HomeFragment fragment) {
        return fragment.bottomData;
    }

    public static void accessSetCameraOpen(HomeFragment fragment, boolean open) {
        fragment.isCameraOpen = open;
    }

    public static void accessRefreshKeyboardState(HomeFragment fragment) {
        fragment.refreshKeyboardState();
    }
    private static final String TAG = "HomeFragment ";

    private static final String CALL_JS_EDU_CANCEL_TAKING_PHOTO = "eduCancelTakingPhoto";

    private static final String CALL_JS_IMAGE_EDIT_CALLBACK = "imageEditCallback";
    private static final String CALL_JS_SCAN_IMAGE_TO_TEXT_RESULT = "scanImageToTextResult";

    private static final String CALL_JS_REFRESH_AGENT_HISTORY = "refresh_agent_history";

    private static final String CALL_JS_IS_CAMERA_PERMISSIONS = "isCameraPermissions";

    private static final String CALL_JS_ADD_NEW_SESSION = "addNewSession";
    private static final String ADD_NEW_SESSION = "add_new_seesion";

    private static final String CALL_JS_SEARCH_PHOTO = "searchPhoto";

    public HorizontalRecyclerView horizontalRecyclerView;
    public AiuRoleInfo roleInfo;
    public ImageUploadAdapter itemAdapter;
    public boolean isCalling;
    public boolean isEmptyState;
    public String inputText;
    public LinearLayout bottomContainer;
    /** 照片预览器 */
    public ImagePreviewBuilder photoPreview;
    public HorizontalRecyclerView filePromptList;
    public ChatListAdapter adapterChat;
    public ChatListAdapter adapterPrompt;
    public ActivityResultLauncher galleryLauncher;
    public PromptSlotEditText promptEditText;
    public ActivityResultLauncher voiceCallLauncher;
    public ActivityResultLauncher imageEditLauncher;
    public ActivityResultLauncher referenceImageLauncher;
    public ActivityResultLauncher agentHistoryLauncher;
    public TextView hintText;
    public String lastAction;
    public View headerView;
    public String referenceKey;
    public String pendingPrompt;
    public String referenceLabel;
    public TextView networkTitle;
    public RelativeLayout topBar;
    public String lastSearchWord;
    public FrameLayout contentContainer;
    public ActivityResultLauncher customCameraLauncher;
    public int maxImageCount;
    public int pageSize;
    public String chatId;
    public int pageMode;
    public boolean isCameraEnabled;
    public boolean inputOptimizing;
    public String defaultType;
    public boolean canJsbEduCancelTakingPhoto;
    public String appId;
    public String lastRoute;
    public String pendingMediaPath;
    public boolean isPageVisible;
    public boolean isNewSessionRequested;
    public String pageName;
    public String pageChannel;
    public String mainchatPhotoType;
    public String singlePhotoType;
    public String multiPhotoType;
    public Uri extraImageUri;
    public DownloadUtil.BatchDownloadListener pickerCallback;

    /**
     * Applies an editor or crop result to the upload slot at pendingIndex. Either branch replaces
     * the slot only when the URI, uploader and adapter exist and the index falls within the
     * adapter's current items. Otherwise the result is dropped. Any other result code, including a
     * cancel, leaves the list untouched.
     */
    private void handlePicEditResult(ActivityResult result) {
        if (result == null) return;

        Intent resultIntent = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (resultIntent != null) {
                Log.d(TAG, "mPicEditActivityResultLauncher: 编辑");
                // pendingImageUri is overwritten here even when the replacement below is then
                // skipped.
                pendingImageUri = resultIntent.getParcelableExtra("output");
                // The bounds check rejects an index that no longer points at an item. For example,
                // pendingIndex 2 with only 2 items replaces nothing.
                if (pendingImageUri != null && fileUploader != null && itemAdapter != null
                        && pendingIndex >= 0 && pendingIndex < itemAdapter.getItems().size()) {
                    fileUploader.replaceItem(pendingIndex, pendingImageUri, new TextSetListener(this));
                }
            }
        } else if (result.getResultCode() == UCrop.RESULT_CROP) {
            if (resultIntent != null) {
                Log.d(TAG, "mPicEditActivityResultLauncher:裁剪");
                pendingImageUri = UCrop.getOutput(resultIntent);
                if (pendingImageUri != null && fileUploader != null && itemAdapter != null
                        && pendingIndex >= 0 && pendingIndex < itemAdapter.getItems().size()) {
                    fileUploader.replaceItem(pendingIndex, pendingImageUri, new TextSyncListener(this));
                }
            }
        }
    }

    /**
     * The static getters, setters and forwarders below take the fragment as their first argument.
     * Each reads, writes or delegates one member with no checks of its own.
     */
    public static AnimalDialogFragment getAnimalDialog(HomeFragment fragment) {
        return fragment.animalDialog;
    }

    public static void setNewsTags(HomeFragment fragment, NewsTags tags) {
        fragment.newsTags = tags;
    }

    public static void forwardShowData(HomeFragment fragment, FilePreviewData data) {
        fragment.showFilePreview(data);
    }

    /**
     * A non-OK result resets eduSource and defaultType and tells the page the photo was cancelled.
     * This happens before the activity check, so the page hears of the cancel even when the
     * fragment is detached. An OK result carries one of three payloads: a photo URI, an
     * ImageToTextData extra, or a JSON string under key_output_data.
     */
    private void handleCustomCameraResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            eduSource = "";
            defaultType = "agent";
            Logger.info("--- 用户取消拍照 resultCode =" + resultCode + ", isCanJsbEduCancelTakingPhoto =" + canJsbEduCancelTakingPhoto);
            callWebEvent(CALL_JS_EDU_CANCEL_TAKING_PHOTO, "");
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent data = result.getData();
        if (data != null) {
            Uri photoUri = data.getData();
            if (photoUri != null) {
                Logger.debug(TAG, "--- 自研相机 照片：" + photoUri.toString());
                pendingImageUri = photoUri;
                // Analytics are sent only for the photo_question and photo_mistake sources.
                // mainchat_photo sends nothing.
                if (!TextUtils.isEmpty(eduSource)) {
                    if (TextUtils.equals("photo_question", eduSource)) {
                        HashMap pdsParams = new HashMap<>();
                        pdsParams.put("pds", "拍照解题");
                        pdsParams.put("ct", "pie_teach_process_show");
                        pdsParams.put("bt", "pv");
                        pdsParams.put("asid", assistantId2);
                        Analytics.getInstance().sendClickWithParams("", pdsParams);

                        HashMap clickParams = new HashMap<>();
                        clickParams.put("ct", "pie_teach_process_click");
                        clickParams.put("ctvl", "框选页面完成");
                        clickParams.put("pds", "拍照解题");
                        clickParams.put("asid", assistantId2);
                        Analytics.getInstance().sendClickWithParams("", clickParams);
                    } else if (TextUtils.equals("photo_mistake", eduSource)) {
                        HashMap pdsParams = new HashMap<>();
                        pdsParams.put("pds", "错题解析");
                        pdsParams.put("ct", "pie_teach_process_show");
                        pdsParams.put("asid", assistantId2);
                        pdsParams.put("bt", "pv");
                        Analytics.getInstance().sendClickWithParams("", pdsParams);

                        HashMap clickParams = new HashMap<>();
                        clickParams.put("ct", "pie_teach_process_click");
                        clickParams.put("ctvl", "框选页面完成");
                        clickParams.put("pds", "错题解析");
                        clickParams.put("asid", assistantId2);
                        Analytics.getInstance().sendClickWithParams("", clickParams);
                    } else if (TextUtils.equals("mainchat_photo", eduSource)) {
                    }
                }

                // The mainchat_photo source is one-shot. It is cleared before addPickedMedia, so
                // that call runs with eduSource empty, while the other sources stay set.
                if (TextUtils.equals("mainchat_photo", eduSource)) {
                    eduSource = "";
                }
                ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(photoUri));
                addPickedMedia(imageUris);
            } else {
                ImageToTextData imageToTextData = data.getParcelableExtra("value_image_to_text");
                if (imageToTextData == null) {
                    String outputJsonString = data.getStringExtra("key_output_data");
                    if (TextUtils.isEmpty(outputJsonString)) {
                        Logger.debug(TAG, "key_output_data is empty");
                    } else {
                        try {
                            CaptureQuestionOutputData outputData = (CaptureQuestionOutputData) JsonUtils.fromJson(outputJsonString, CaptureQuestionOutputData.class);
                            // Only "single" and "single_explain" count as a single photo. Any
                            // other type, including null, takes the multi-photo page. If parsing
                            // yields null, the getPhotoType call throws into the catch below and
                            // nothing reaches the page.
                            if ("single".equals(outputData.getPhotoType()) || "single_explain".equals(outputData.getPhotoType())) {
                                // From main chat, the page type is recorded but the question page
                                // is not shown.
                                if (TextUtils.equals(eduSource, "mainchat_photo")) {
                                    currentPage = pagePhoto;
                                } else {
                                    currentPage = singlePhotoType;
                                    showQuestionPage();
                                }
                            } else {
                                currentPage = multiPhotoType;
                                showQuestionPage();
                            }
                            // The page receives the raw JSON string, not the parsed object. A
                            // mainchat_photo source is cleared only after this event is sent.
                            callWebEvent(CALL_JS_SEARCH_PHOTO, outputJsonString);
                            if (TextUtils.equals(eduSource, "mainchat_photo")) {
                                eduSource = "";
                            }

                            hideFileOperateLayout();
                        } catch (Exception e) {
                            Logger.error(TAG, "failed to parse custom camera output, ", e);
                        }
                    }
                } else {
                    // text and image_urls are added only when non-empty, but edu_source is always
                    // added. For example, an empty text with one URL gives
                    // {"image_urls":["u"],"edu_source":"photo_question"}.
                    JSONObject jsonObject = new JSONObject();
                    String text = imageToTextData.getText();
                    List<String> imageUrls = imageToTextData.getImage_urls();
                    try {
                        if (!TextUtils.isEmpty(text)) {
                            jsonObject.put("text", text);
                        }
                        if (!CollectionUtils.isCollectionEmpty(imageUrls)) {
                            jsonObject.put("image_urls", new JSONArray(imageUrls));
                        }
                        jsonObject.put("edu_source", eduSource);
                        callWebEvent(CALL_JS_SCAN_IMAGE_TO_TEXT_RESULT, jsonObject.toString());
                    } catch (JSONException e) {
                        Logger.error(TAG, "failed to scanImageToTextResult, ", e);
                    }
                }
            }
        }
    }

    public static ImageUploadAdapter getItemAdapter(HomeFragment fragment) {
        return fragment.itemAdapter;
    }

    public static void setDimAlpha(HomeFragment fragment, float value) {
        fragment.dimAlpha = value;
    }

    public static void forwardFeedbackDialog(HomeFragment fragment, FeedbackDialogModel model) {
        fragment.showNegativeFeedback(model);
    }

    // Result callback that intentionally does nothing.
    public static void ignoreResult(ActivityResult result) {}

    public static boolean getKeyboardShown(HomeFragment fragment) {
        return fragment.isKeyboardShown;
    }

    public static void setScrollPosition(HomeFragment fragment, float value) {
        fragment.scrollPosition = value;
    }

    public static void forwardRequestData(HomeFragment fragment) {
        fragment.cancelPendingRequest();
    }

    /**
     * Only an OK result with data is handled. A local-file URI becomes inputText, and it is shown
     * in the answer view only when image input is enabled and a label came back. A non-local URI
     * is added as picked media. An OK result without a URI shows a toast.
     */
    private void handleReferenceImageResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                pendingImageUri = intent.getParcelableExtra("image_uri");
                referenceKey = intent.getStringExtra("reference_image_key");
                referenceLabel = intent.getStringExtra("reference_image_label");
                if (pendingImageUri != null) {
                    if (FileUtils.isLocalFile(pendingImageUri)) {
                        inputText = pendingImageUri.toString();
                        if (isInputImageEnabled() && !TextUtils.isEmpty(referenceLabel)) {
                            showAnswerView(pendingImageUri.toString(),  false);
                        }
                    }
                    else {
                        ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(pendingImageUri));
                        addPickedMedia(imageUris);
                    }
                } else {
                    ToastUtils.showToastOnMain(getActivity(), "请选择图片");
                }
            }
        }
    }

    public static String getNetworkingFlag(HomeFragment fragment) {
        return fragment.networkingFlag;
    }

    public static void setCameraUri(HomeFragment fragment, Uri uri) {
        fragment.cameraUri = uri;
    }

    public static void forwardShowMessage(HomeFragment fragment, String message, int duration) {
        fragment.showDocDialog(message, duration);
    }

    /**
     * A single URI from getData takes precedence over ClipData. An image with an empty chatMode
     * goes to photoRequestFragment instead of the upload list. A video is always added as media
     * whatever chatMode holds. Any other type only shows a toast.
     */
    private void handlePickMediaResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        if (data.getData() != null) {
            Uri uri = data.getData();
            if (app.util3.MediaUtils.isImageUri(getActivity(), uri)) {
                if (!TextUtils.isEmpty(chatMode)) {
                    pendingImageUri = uri;
                    if (isInputImageEnabled()) {
                        addImageUri(uri);
                    } else {
                        ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(uri));
                        addPickedMedia(imageUris);
                    }
                } else {
                    photoRequestFragment.handleImageUri(uri);
                }
            } else if (app.util3.MediaUtils.isVideoUri(getActivity(), uri)) {
                pendingImageUri = uri;
                ArrayList<Uri> videoUris = new ArrayList<>(Collections.singletonList(uri));
                addPickedMedia(videoUris);
            } else {
                ToastUtils.showToastOnMain(getActivity(), "请选择图片或视频");
            }
        } else if (data.getClipData() != null) {
            handlePickedImages(data);
        }
    }

    public static boolean getHasOversizedFile(HomeFragment fragment) {
        return fragment.hasOversizedFile;
    }

    public static void setLocationProvider(HomeFragment fragment, LocationProvider provider) {
        fragment.locationProvider = provider;
    }

    public static void forwardShowImage(HomeFragment fragment, Uri uri, String text) {
        fragment.shareImage(uri, text);
    }

    private void forwardPageReady() {
        refreshAgentView();
    }

    public static boolean getEmptyState(HomeFragment fragment) {
        return fragment.isEmptyState;
    }

    public static void setChatId(HomeFragment fragment, String value) {
        fragment.chatId = value;
    }

    public static void forwardBottomData(HomeFragment fragment, HomeBottomData.BottomData bottomData) {
        fragment.onBottomDataClick(bottomData);
    }

    public static void trackCollectPopCancel(View view) {
        Analytics.getInstance().sendClick("collect", "collect_pop_cancel");
    }

    /**
     * The preview is refreshed before the data check, so it updates even when the editor returns
     * no data. The result URL goes to the page when image input is enabled and to the main chat
     * otherwise.
     */
    private void handleImageEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (photoPreview != null) {
                photoPreview.getDialog().requestDismiss(true, true);
            }
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            String resultUrl = data.getStringExtra("result_info");
            if (isInputImageEnabled()) {
                callWebEvent(CALL_JS_IMAGE_EDIT_CALLBACK, resultUrl);
            } else {
                Context context = getContext();
                if (context != null) {
                    ChatNavigator.INSTANCE.openChatWithInput(context, resultUrl);
                }
            }
        }
    }

    /**
     * The page is notified on every result, OK or not. isReturn is "0" for OK and "1" for anything
     * else. If building the object fails, the finally block still sends whatever was put so far,
     * at worst "{}".
     */
    private void handleRefreshAgentHistoryResult(ActivityResult result) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (result.getResultCode() == Activity.RESULT_OK) {
                jsonObject.put("isReturn", "0");
            } else {
                jsonObject.put("isReturn", "1");
            }
        } catch (Exception e) {
            Logger.error(TAG, "CALL_JS_REFRESH_AGENT_HISTORY constuct json obj error", e);
        } finally {
            callWebEvent(CALL_JS_REFRESH_AGENT_HISTORY, jsonObject.toString());
        }
    }

    /**
     * lastAction and callMode are reset on every result, including a cancel. On OK, the
     * new-session event is posted after 300 ms and skipped if the activity is gone by then. The
     * feedback dialog opens only for a non-zero timestamp. A missing extra reads as 0 and skips
     * it. roomId may be null.
     */
    private void handleVoiceCallResult(ActivityResult result) {
        lastAction = "";
        callMode = CallMode.Audio;
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                EventBus.getDefault().postSticky(new MessageEvent(ADD_NEW_SESSION));

            }
        }, 300);
        Intent data = result.getData();
        if (data == null) {
            return;
        }

        long callTimeInMillis = data.getLongExtra("param_voice_call_timestamp", 0);
        String roomId = data.getStringExtra("param_voice_call_room_id");
        if (callTimeInMillis == 0) {
            return;
        }
        voiceCallFeedbackDialog = VoiceCallFeedbackDialogFragment.showFromFragment(this, callTimeInMillis, roomId, "tag_voice_call_feedback_info");
    }

    public static boolean getEnabled(HomeFragment fragment) {
        return fragment.isEnabled;
    }

    public static void setBotId(HomeFragment fragment, String value) {
        fragment.botId = value;
    }

    public static void forwardUpdateInputState(HomeFragment fragment) {
        fragment.updateInputState();
    }

    private void onCollectConfirmClick(String messageId, View view) {
        showCollectionCancel(messageId);
        Analytics.getInstance().sendClick("collect", "collect_pop_confirm");
    }

    public static void forwardNewsTagsResult(HomeFragment fragment, ActivityResult result) {
        fragment.handleNewsTagsResult(result);
    }

    public static boolean getLiveMode(HomeFragment fragment) {
        return fragment.isLiveMode;
    }

    public static void setExtraImageUri(HomeFragment fragment, Uri uri) {
        fragment.extraImageUri = uri;
    }

    public static void forwardTtsData(HomeFragment fragment, TTSData ttsData) {
        fragment.reportTtsEvent(ttsData);
    }

    private void toggleInputKeyboard() {
        WindowUtils.toggleKeyboard(getActivity());
    }

    public static boolean getCalling(HomeFragment fragment) {
        return fragment.isCallActive;
    }

    public static void setInputPopup(HomeFragment fragment, PopupWindow popupWindow) {
        fragment.inputPopup = popupWindow;
    }

    public static void forwardSendText(HomeFragment fragment, String text) {
        fragment.sendText(text);
    }

    private void forwardSendMessage(String action, String data) {
        callJs(action, data);
    }

    private void focusInputAndToggleKeyboard() {
        inputEditText.requestFocus();
        inputEditText.setFocusable(true);
        WindowUtils.toggleKeyboard(getActivity());
    }

    public static String getLastEvent(HomeFragment fragment) {
        return fragment.lastEvent;
    }

    public static void setCameraMode(HomeFragment fragment, CameraMode mode) {
        fragment.cameraMode = mode;
    }

    public static void setCameraMode(HomeFragment fragment, boolean enabled) {
        fragment.isCameraEnabled = enabled;
    }

    public static void forwardUri(HomeFragment fragment, Uri uri) {
        fragment.setupPhotoUpload(uri);
    }

    /**
     * Counterpart of the show path in updateBottomVisibility. horizontalRecyclerView is hidden
     * only while logged in, as it is shown only then.
     */
    private void hideBottomViews() {
        bottomOpLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        if (isLoggedInState()) {
            horizontalRecyclerView.setVisibility(View.GONE);
        }
        agentContainer.setVisibility(View.GONE);
    }

    private void forwardStartVoiceInput() {
        startVoiceInput();
    }

    public static boolean getPageVisible(HomeFragment fragment) {
        return fragment.isPageVisible;
    }

    public static void setAppId(HomeFragment fragment, String value) {
        fragment.appId = value;
    }

    /**
     * The payload is expected as {"isShow":true|false}. A missing isShow reads as false and takes
     * the hide path. The agent container is shown only for agents that are neither system nor
     * custom. horizontalRecyclerView is toggled only while logged in.
     */
    private void updateBottomVisibility(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            boolean isShow = jsonObject.optBoolean("isShow");
            if (isShow) {
                if (!AgentTypeChecker.isSystemAgent(assistantId2) && !AgentTypeChecker.isCustomAgent(assistantId2)) {
                    agentContainer.setVisibility(View.VISIBLE);
                }
                bottomOpLayout.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.VISIBLE);
                if (isLoggedInState()) {
                    horizontalRecyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                // Focus is cleared and the keyboard hidden before any view is hidden, on both hide
                // branches.
                inputEditText.clearFocus();
                WindowUtils.hideKeyboard(getActivity(), getActivity());
                // System and custom agents hide at once and leave agentContainer as it is. Other
                // agents hide after 50 ms through hideBottomViews, which also hides
                // agentContainer.
                if (AgentTypeChecker.isSystemAgent(assistantId2) || AgentTypeChecker.isCustomAgent(assistantId2)) {
                    bottomOpLayout.setVisibility(View.GONE);
                    maskView.setVisibility(View.GONE);
                    if (isLoggedInState()) {
                        horizontalRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    agentContainer.postDelayed(() -> hideBottomViews(), 50);
                }
            }
        } catch (Exception e) {
            // JSON解析错误或其他异常，保持当前UI状态（静默捕获）
        }
    }

    private void startVoiceInputOnMainThread() {
        new MainThreadRunner(this::forwardStartVoiceInput).runOnMainThread();
    }

    public static boolean getCallActive(HomeFragment fragment) {
        return fragment.callActive;
    }

    public static void forwardPrepareNewSession(HomeFragment fragment) {
        fragment.startNewSession();
    }

    // Adds the entries of a JSON string array to the list, or the text itself when it is not one.
    public static void addJsonStringItems(List list, String text) {
        // Null or empty text adds nothing. Text that is only whitespace is not empty, so it is
        // added as it stands.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String trimmed = text.trim();
        // Worked cases: "[\"a\",\"\",\"b\"]" adds "a" and "b". ["","" ] parses to two items and
        // adds nothing. "[]" parses to no items and falls through, adding "[]" itself. Bracketed
        // text that fails to parse is also added whole. Whenever the text itself is added, it is
        // the original, untrimmed text.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            try {
                String[] items = (String[]) JsonUtils.fromJson(trimmed, String[].class);
                if (items != null && items.length > 0) {
                    for (String item : items) {
                        if (!TextUtils.isEmpty(item)) {
                            list.add(item);
                        }
                    }
                    return;
                }
            } catch (Exception e) {}
        }
        list.add(text);
    }

    private void forwardSendCommand(String action, String data) {
        dispatchCommand(action, data);
    }

    private void forwardShowNewsTagsList() {
        showNewsTagsList();
    }

    /**
     * With items already in the upload list, the system camera is opened through cameraLauncher
     * and its output URI kept in pendingImageUri and cameraUri (onCameraResult reads it). Only an empty list goes to the custom camera
     * with the intent built above. The page is told about camera permissions in both cases, after
     * the launch.
     */
    @AfterPermissionGranted(1006)
    private void realOpenCustomCamera() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = CameraIntentFactory.INSTANCE.createIntent(context, assistantId2, appId, eduSource, botId, chatId, featureName, CameraMode.Default.INSTANCE);
        if (itemAdapter != null && !CollectionUtils.isCollectionEmpty(itemAdapter.getItems())) {
            pendingImageUri = cameraUri = CameraUtils.openCamera(getActivity(), cameraLauncher);
        } else {
            customCameraLauncher.launch(intent);
        }
        callWebEvent(CALL_JS_IS_CAMERA_PERMISSIONS, "");
    }

    public static ActivityResultLauncher getPhotoListPicker(HomeFragment fragment) {
        return fragment.pickMediaLauncher;
    }

    public static void forwardSetup(HomeFragment fragment) {
        fragment.updateShareViews();
    }

    /**
     * Resets the page to mode 0 and sets networkingFlag to "1". isEnabled is cleared after the
     * page is asked for a new session, not before.
     */
    private void startNewSession() {
        pageMode = 0;
        isNewSessionRequested = true;
        setInputHint(getDefaultInputHint());
        isRecording = true;
        callWebEvent(CALL_JS_ADD_NEW_SESSION, "");
        isEnabled = false;
        networkingFlag = "1";
    }

    private void forwardRequestCameraPermission() {
        requestCameraPermission();
    }

    private void onOpenClick(View v) {
        closeInputPanel();
    }

    public static void forwardUpdateCollapseIcons(HomeFragment fragment) {
        fragment.updateCollapseIcons();
    }

    /**
     * Opens the large image only when requireLogin returns true. Nothing is shown when the
     * fragment is detached.
     */
    private void checkPermissionAndOpen(String text) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean isLoggedIn = ChatNavigator.INSTANCE.requireLogin(activity);
        if (isLoggedIn) {
            showBigImage(text);
        }
    }

    private void onSettingsClick(View v) {
        closeInputPanel();
        new BottomSheetMenu(getActivity()).open();
    }

    public static LinearLayout getToolLayout(HomeFragment fragment) {
        return fragment.layoutSearch;
    }

    public static boolean forwardShouldShow(HomeFragment fragment) {
        return fragment.checkUploadState();
    }

    private void forwardSelectedImage() {
        addPickedMedia(new ArrayList<>(Collections.singletonList(pendingImageUri)));
    }

    public static LinearLayout getBottomContainer(HomeFragment fragment) {
        return fragment.bottomContainer;
    }

    public static void forwardResetRoleInfo(HomeFragment fragment) {
        fragment.resetRoleInfo();
    }
    public ImageView expandIcon;
    public QuadeRio currentAgent;
    public boolean imageInputEnabled;
    public View toolsDivider;
    public VisibilityListener visibilityListener;
    public ActivityResultLauncher activityLauncher;
    public ActivityResultLauncher newsTagsLauncher;
    public ImageView sendButton;
    public Uri pendingImageUri2;
    public LinearLayout toolsLayout;
    public ImageView cancelButton;
    public String placeholderHint;
    public String eduQuestionId;
    public ScreenshotObserver chatStateHolder;
    public String eduConversationId;
    public TextView agentNameText;
    public String eventTag;
    public boolean aiuSending;
    public String conversationId3;
    public CameraMode callSettings;
    public String pendingPath;
    public boolean cameraAllowed;
    public float lastTouchY;
    public String chatMode3;
    public String deleteSessionAction;
    public String eventTag3;
    public boolean aiukeyBoardNeedOpen;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible, boolean hasFourToUse);
    }

    private void onShareFinished(Activity activity, String text, String type) {
        // Results that arrive after the activity is destroyed are ignored.
        if (ActivityStateHelper.INSTANCE.isInvalid(activity)) {
            return;
        }
        if (!TextUtils.isEmpty(text)) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), text);
        }
        // A "video" share keeps share mode on. Every other type, including null, leaves it.
        if (TextUtils.equals(type, "video")) {
            return;
        }
        exitShareMode();
    }

    private void onSettingsClick4(View view) {
        closeInputPanel();
        new BottomSheetMenu(getActivity()).open();
    }

    public static void dispatchActivityResult(HomeFragment fragment, ActivityResult result) {
        fragment.handleActivityResult(result);
    }

    public static TextView getNewsSubscribeButton(HomeFragment fragment) {
        return fragment.newsSubscribeButton;
    }

    public static void callUpdateBottomState(HomeFragment fragment) {
        fragment.updateBottomState();
    }

    private void onPinCancelConfirm(String logId, View view) {
        Analytics.getInstance().sendClick("detail", "pin_cancel_yes");
        callWebEvent("cancelPinConfirm", logId);
    }

    private void onDismissAction(View view) {
        closeInputPanel();
    }

    public static VisibilityListener getVisibilityListener(HomeFragment fragment) {
        return fragment.visibilityListener;
    }

    public static void callUpdateInputState(HomeFragment fragment) {
        fragment.updateInputState();
    }

    private void showCancelPinDialog(final String logId) {
        Analytics.getInstance().sendPageView("detail", "pin_cancel_pop");
        new CustomAlertDialog(getActivity()).build().setCancelable(false)
                .setTitle("\u53d6\u6d88\u6dfb\u52a0")
                .setMessage("\u662f\u5426\u5c06\u8be5\u6307\u4ee4\u4ece\u6211\u7684\u6307\u4ee4\u4e2d\u79fb\u9664\uff1f")
                .setNegativeButton("\u6682\u4e0d\u53d6\u6d88", R.color.gray, new PinCancelClickListener(this))
                .setPositiveButton("\u786e\u5b9a", R.color.phone_code_resend, view -> onPinCancelConfirm(logId, view))
                .show();
    }

    private void onDismissTap(View view) {
        closeInputPanel();
    }

    public static LinearLayout getBottomBar(HomeFragment fragment) {
        return fragment.bottomBar;
    }

    public static void callCloseInputPanel(HomeFragment fragment) {
        fragment.closeInputPanel();
    }

    private void applyCollectionState(String collectedStatus) {
        // Only "1" enters share mode. Any other value, including null, exits it.
        if ("1".equals(collectedStatus)) {
            enterShareMode();
        } else {
            exitShareMode();
        }
    }

    private void onSettingsOpen(View view) {
        closeInputPanel();
        new BottomSheetMenu(getActivity()).open();
    }

    public static void dispatchOtherActivityResult(HomeFragment fragment, ActivityResult result) {
        fragment.handleOtherActivityResult(result);
    }

    public static float getLastTouchY(HomeFragment fragment) {
        return fragment.lastTouchY;
    }

    public static void callApplyInputText(HomeFragment fragment, String text) {
        fragment.applyInputText(text);
    }

    private void shareAgent(ShareParams shareParams) {
        //关闭助手名字的显示
        agentNameText.setVisibility(View.GONE);
        QuadeRio agent = currentAgent;
        // With no current agent, an empty assistant id is sent.
        shareParams.setAssistantId(agent != null ? agent.getAssistant_id() : "");
        AgentManagerDialogFragment dialogFragment =
                AgentManagerDialogFragment.showShareFragment(getChildFragmentManager(), shareParams);
        // If no dialog was shown, share mode is left unchanged.
        if (dialogFragment == null) {
            return;
        }
        callWebEvent("cancelAppShare", "cancelAppShare");
        exitShareMode();
        // Publishes current_share_status "0" after leaving share mode.
        EventBus.getDefault().post(new ListItemModel("current_share_status", "0"));
        dialogFragment.setOnAgentManagerListener(new AgentImageListener(this));
    }

    private void onOutsideTap(View view) {
        closeInputPanel();
    }

    public final void showCollectionCancel(final String bridgeParam) {
        Logger.info("HomeFragment cancelCollectionConfirm: " + bridgeParam);
        // A null or empty parameter is ignored without any web event.
        if (TextUtils.isEmpty(bridgeParam)) {
            return;
        }

        try {
            // optString returns "" for a missing log_id, so the emptiness check below covers that
            // case as well.
            final String logId = new JSONObject(bridgeParam).optString("log_id");
            if (TextUtils.isEmpty(logId)) {
                Logger.warn("HomeFragment  failed to router Bot details, because cancel_collection's log_id is empty.");
                return;
            }
            callWebEvent("cancelCollectionConfirm", logId);
        } catch (JSONException exception) {
            Logger.warn("HomeFragment  failed to router Bot details, because cancel_collection's configParam is illegal, e:"
                    + exception.getMessage());
        }
    }

    public final void openVideoDetail(final String bridgeParam) {
        try {
            final JSONObject configParams = new JSONObject(bridgeParam);
            final String video_id = configParams.optString("chat_id");
            // optString gives "" when chat_id is absent, so isEmpty cannot hit null here.
            if (video_id.isEmpty()) {
                Logger.warn("goto qy video detail failed id is empty");
                return;
            }
            final boolean isHideNotification =
                    configParams.optBoolean("hideNotification", false);
            final Intent intent = new Intent(getActivity(), CWebviewActivity.class);
            intent.putExtra("url", String.format(WebUrls.videoDetailUrl(), video_id, 2));
            intent.putExtra("title", "\u89c6\u9891\u8be6\u60c5");
            intent.putExtra("isdelback", false);
            intent.putExtra("hideNotification", isHideNotification);
            Context context = getContext();
            // Without an attached context, no activity is started.
            if (context != null) {
                context.startActivity(intent);
            }
        } catch (JSONException exception) {
            Logger.error("HomeFragment ", "bridge generate_new_video parse error", exception);
        }
    }

    public void registerScreenshotObserver() {
        if (chatStateHolder == null) {
            // The shared instance is fetched once and then kept. registerObserver() runs on every call, after
            // the listener is set.
            chatStateHolder = ScreenshotObserver.getInstance();
        }
        chatStateHolder.setListener(new ScreenshotObserver.ScreenshotListener() {
            private Unit reportSuggestionShown() {
                HashMap map = new HashMap<>();
                map.put("ct", "pic_sug_pop");
                map.put("pds", "\u5bf9\u8bdd\u9875");
                map.put("asid", HomeFragment.this.assistantId2);
                Analytics.getInstance().sendPageViewWithParams("chat", map);
                return null;
            }

            private Unit onSuggestionClick(Uri uri) {
                HashMap map = new HashMap<>();
                map.put("ct", "pic_sug_click");
                map.put("pds", "\u5bf9\u8bdd\u9875");
                map.put("asid", HomeFragment.this.assistantId2);
                Analytics.getInstance().sendClickWithParams("chat", map);
                // The URI is stored before either branch runs, so it is set both for the editor
                // path and for the direct-add path.
                HomeFragment.this.pendingImageUri2 = uri;
                if (HomeFragment.this.shouldEditImage()) {
                    HomeFragment.openImageEditor(HomeFragment.this, uri);
                } else {
                    HomeFragment.this.addPickedMedia(new ArrayList<>(Collections.singletonList(uri)));
                }
                return null;
            }

            // 截图后在加号按钮处弹出图片建议气泡
            private void showSuggestionBubble(Uri uri) {
                // Created on first use and reused for later bubbles.
                if (HomeFragment.getLocationProvider(HomeFragment.this) == null) {
                    HomeFragment.setLocationProvider(HomeFragment.this, new LocationProvider());
                }
                HomeFragment.getLocationProvider(HomeFragment.this)
                        .show(HomeFragment.this.getActivity(), HomeFragment.this.iconAdd, uri,
                                () -> reportSuggestionShown(), () -> onSuggestionClick(uri));
            }

            @Override
            public void onScreenshot(Uri uri, String source) {
                // Screenshots taken while this fragment is hidden are dropped. They are not queued
                // for later.
                if (!HomeFragment.this.isVisible()) {
                    return;
                }
                if (uri != null && HomeFragment.this.getActivity() != null) {
                    Logger.info("---  screenshot \u65b0\u622a\u56fe: path" + uri.toString());
                    if (TextUtils.equals(source, "from_screenshot")) {
                        String base64 = ImageUtils.encodeBitmapFromUriToBase64(HomeFragment.this.getActivity(), uri);
                        // If the image cannot be encoded, it is neither remembered nor sent to the
                        // web page.
                        if (TextUtils.isEmpty(base64)) {
                            Logger.warn("---  screenshot bitmapToBase64: null");
                            return;
                        }
                        // The URI is remembered before the web event is sent.
                        HomeFragment.rememberScreenshot(HomeFragment.this, uri);
                        HomeFragment.this.callWebEvent("screenshot", base64);
                    }
                    // This check is independent of the one above. The bubble is a popup anchored
                    // to iconAdd, so it must be shown on the UI thread.
                    if (TextUtils.equals(source, "from_bubble")) {
                        HomeFragment.this.getActivity().runOnUiThread(() -> showSuggestionBubble(uri));
                    }
                }
            }

            @Override
            public void onRefresh() {
                if (!HomeFragment.this.isVisible()) {
                    return;
                }
                String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                // From Android 13 on, only READ_MEDIA_IMAGES is requested. It replaces the legacy
                // storage pair.
                if (CameraUtils.isPhotoPickerSupported()) {
                    perms = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                }
                if (EasyPermissions.hasPermissions(HomeFragment.this.getContext(), perms)) {
                    HomeFragment.this.doShareScreenshot();
                } else {
                    // The description dialog is shown only when the user has not denied these
                    // permissions before. The system request below runs in both cases. Its result
                    // arrives under request code 1007.
                    if (!EasyPermissions.somePermissionDenied(HomeFragment.this, perms)) {
                        HomeFragment fragment = HomeFragment.this;
                        fragment.permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(fragment,
                                "\u5f00\u542f\u7167\u7247\u8bbf\u95ee\u6743\u9650",
                                "\u5f00\u542f\u540e\uff0c\u60a8\u53ef\u5feb\u6377\u5206\u4eab\u622a\u5c4f",
                                "tag_share_screenshot_permission_info");
                    }
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(HomeFragment.this, 1007, perms)
                            .setRationale("\u5f00\u542f\u540e\uff0c\u60a8\u53ef\u5feb\u6377\u5206\u4eab\u622a\u5c4f")
                            .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
                }
            }
        });
        chatStateHolder.registerObserver();
    }

    public void setToolsVisible(boolean visible) {
        // When toolsLayout is null this is a no-op, even if the divider exists.
        if (toolsLayout != null) {
            // Agents and modes without a toolbar keep the tools row hidden even when visible is
            // true. The divider always follows the row.
            if (visible && !AgentTypeChecker.isNoToolbarAgent(assistantId2)
                    && !AgentTypeChecker.isNoToolbarMode(assistantId2)) {
                toolsLayout.setVisibility(View.VISIBLE);
                toolsDivider.setVisibility(View.VISIBLE);
            } else {
                toolsLayout.setVisibility(View.GONE);
                toolsDivider.setVisibility(View.GONE);
            }
        }
    }

    public final void refreshPlaceholder() {
        // A new hint is chosen at random only when the placeholder list is non-empty. Otherwise
        // the previous placeholderHint is applied again.
        if (bottomData != null && bottomData.chat_placeholder != null && !CollectionUtils.isCollectionEmpty(bottomData.chat_placeholder.list)) {
            // 从多个 placeholder 中随机选择一个
            placeholderHint = (String) ListUtils.takeRandomSubset(bottomData.chat_placeholder.list, 1).get(0);
        }
        setInputHint(placeholderHint);
    }

    public final void openSelectPhoto() {
        // A photo request is checked before a voice call request. Any other pending query does
        // nothing.
        if (ConversationStatusUtil.INSTANCE.isPhotoRequest(pendingQuery)) {
            Logger.debug("HomeFragment ", "openSelectPhoto: " + System.currentTimeMillis());
            trackBoxIconClick();
        } else if (ConversationStatusUtil.INSTANCE.isVoiceCallRequest(pendingQuery)) {
            requestCall(false);
        }
    }

    public void onPauseHook() {
    }

    public void onStopHook() {
    }

    public void setIndicatorVisible(boolean visible) {
        // Showing also requires isGuideAllowed(). Hiding is unconditional.
        if (visible) {
            if (isGuideAllowed()) {
                guideView.setVisibility(View.VISIBLE);
            }
        } else {
            guideView.setVisibility(View.GONE);
        }
    }

    /**
     * 处理图片选择完成事件，图片选择完成回调
     */
    public final void handlePickedImages(Intent data) {
        List<Uri> urls = new ArrayList<>();
        // Every picked image is read from the clip data, in the order given.
        int total = data.getClipData().getItemCount();
        for (int i = 0; i < total; i++) {
            Uri imageUri = data.getClipData().getItemAt(i).getUri();
            urls.add(imageUri);
        }

        // Only the case of one picked image, with no chat mode and an empty tray, goes to the
        // photo request fragment. Every other case, including several images, is added to the
        // tray.
        if (TextUtils.isEmpty(chatMode) && itemAdapter != null && itemAdapter.getItems().isEmpty() && urls.size() == 1) {
            Uri pendingUri = urls.get(0);
            photoRequestFragment.handleImageUri(pendingUri);
        } else {
            addPickedMedia(urls);
        }
    }

    public void resetInputState() {
        isKeyboardShown = false;
        setInputImageVisibility(View.GONE);
        newsSubscribeButton.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // The text is cleared through setInputText first, and the cached copy is nulled
        // afterwards.
        setInputText("", false);
        inputText = null;
        if (uploadFileManager != null) {
            uploadFileManager.cancelAllUploads();//清空上传文件
        }
        // These flags are reset before updateImageButtonVisibility, so that it reads the cleared
        // state.
        imageInputEnabled = false;
        isCallActive = false;
        updateImageButtonVisibility();
        // The input mode goes back to the display mode stored in AppConfig.
        setInputMode(AppConfig.getInstance().getInputMode(getContext()));
    }

    public final void showNegativeFeedback(FeedbackDialogModel model) {
        if (getActivity() == null) return;
        if (model == null) return;
        // showNow throws IllegalStateException once the state has been saved, so the dialog is
        // skipped then.
        if (isStateSaved()) return;

        final FragmentManager supportFragmentManager = getChildFragmentManager();

        if (supportFragmentManager == null) return;

        final DialogFragment fragment =
                (NegativeFeedbackDialogNewFragment)
                        supportFragmentManager.findFragmentByTag("NegativeFeedbackDialogNewFragment");
        // Any dialog already shown under the same tag is dismissed and removed first. This keeps
        // at most one instance under that tag.
        if (fragment != null) {
            fragment.dismiss();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(fragment).commitNow();
            }
        }

        NegativeFeedbackDialogNewFragment.newInstance(model).showNow(supportFragmentManager,
                "NegativeFeedbackDialogNewFragment");
    }

    public final void delayedSearch(SearchImg imgInfo) {
        callWebEvent("getConversationStatus", "");
        // The conversation status request is sent first. The search runs 50 ms later. new
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one.
        new Handler().postDelayed(new SearchImgRunnable(this, imgInfo), 50L);
    }

    // 通过反射读取当前所有窗口，判断是否有应用窗口、面板或附属对话框
    public boolean hasDialogWindow(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            // mGlobal and mParams are private platform fields, not public API. If either one is
            // missing or not accessible, the catch below logs the error and the method reports
            // false, meaning no dialog window.
            Field globalField = windowManager.getClass().getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object global = globalField.get(windowManager);
            Field paramsField = global.getClass().getDeclaredField("mParams");
            paramsField.setAccessible(true);
            // The list holds the layout params of every window this process has added through the
            // window manager, not only this fragment's windows.
            for (WindowManager.LayoutParams params : (ArrayList<WindowManager.LayoutParams>) paramsField.get(global)) {
                int type = params.type;
                // The first window of an application, panel or attached-dialog type makes the
                // result true.
                if (type != WindowManager.LayoutParams.TYPE_APPLICATION
                        && type != WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                        && type != WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG) {
                    continue;
                }
                return true;
            }
        } catch (Exception e) {
            Log.e("screenshot", "\u68c0\u67e5\u7a97\u53e3\u5931\u8d25", e);
        }
        return false;
    }

    public final void openCamera() {
        // Every call resets the camera mode to Default and copies the current assistant id into
        // appId.
        callSettings = CameraMode.Default.INSTANCE;
        appId = assistantId2;
        // Pure and pure scan modes always use the custom camera in "mode_purity". A photo agent
        // with no chat mode and an empty tray uses it in "mode_full". Everything else uses the
        // system camera, and the returned URI is kept in pendingImageUri2 for the result.
        if (!AgentTypeChecker.isPureMode(appId) && !AgentTypeChecker.isPureScanMode(assistantId2)) {
            if (AgentTypeChecker.isPhotoAgent(assistantId2) && TextUtils.isEmpty(chatMode)
                    && CollectionUtils.isCollectionEmpty(itemAdapter.getItems())) {
                pendingPermission = "mainchat_photo";
                CameraIntentFactory.INSTANCE.setCaptureMode("mode_full");
                realOpenCustomCamera();
            } else {
                pendingImageUri2 = cameraUri = CameraUtils.openCamera(getActivity(), cameraLauncher);
            }
        } else {
            pendingPermission = "mainchat_photo";
            CameraIntentFactory.INSTANCE.setCaptureMode("mode_purity");
            realOpenCustomCamera();
        }
    }

    public final void showNewsTagsList() {
        if (getActivity() == null) {
            Logger.warn("HomeFragment  failed to showNewsTagsListActivity, because Context is null.");
            return;
        }
        // The keyboard will not resize or pan the window
        // while the tag list slides in.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        Intent intent = new Intent(getActivity(), NewsTagListActivity.class);
        intent.putExtra("param_news_tags", newsTags);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_up, R.anim.slide_out_down);
        newsTagsLauncher.launch(intent, options);
    }

    public final void updateCollapseIcons() {
        int lineCount = inputEditText.getLineCount();
        Logger.debug("HomeFragment ", "current EditText line count: " + lineCount);
        // At 3 or more lines only the expand icon is shown. The collapse icon is hidden in both
        // branches.
        if (lineCount >= 3) {
            collapseIcon.setVisibility(View.GONE);
            expandIcon.setVisibility(View.VISIBLE);
        } else {
            collapseIcon.setVisibility(View.GONE);
            expandIcon.setVisibility(View.GONE);
        }
    }

    public final boolean hasStoragePermission(Context context) {
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Below API 29 the legacy read and write storage pair must both be granted. From API 29
        // on, this always returns true without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return EasyPermissions.hasPermissions(context, perms);
        }
        return true;
    }

    public void sendAiuContent(String aiuContent) {
        Logger.info("HomeFragment sendAIUContent: " + aiuContent);
        // The sending flag is cleared before the content goes to the web page. Special spaces are
        // stripped from the content.
        aiuSending = false;
        callWebEvent("showAIUSession", StringUtils.removeSpecialSpaces(aiuContent));
        Analytics.getInstance().sendClick("shuru", "aiu_send");
    }

    public void showNotificationPermissionDialog() {
        Context mContext = getContext();
        if (mContext == null) return;
        // The dialog appears only when notifications are disabled. A detached fragment shows
        // nothing.
        if (!NotificationHelper.areNotificationsEnabled(mContext)) {
            new CustomAlertDialog(mContext).build()
                    .setTitle("\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f")
                    .setMessage("\u6682\u672a\u5f00\u542f\u901a\u77e5\u6743\u9650\uff0c\u6536\u4e0d\u5230\u4efb\u52a1\u5b8c\u6210\u65f6\u7684\u63a8\u9001")
                    .setNegativeButton("\u5173\u95ed", R.color.phone_code_resend, null)
                    .setPositiveButton("\u53bb\u8bbe\u7f6e", R.color.phone_code_resend,
                            view -> hideKeyboardFromView(mContext, view)).show();
        }
    }

    /**
     * Returns true when sending must be blocked. The checks run in a fixed order: oversized files,
     * then all uploads failed, then uploads still in progress. Only the first matching toast is
     * shown. A null or empty attachment manager never blocks.
     */
    public final boolean checkUploadState() {
        if (uploadFileManager != null && !uploadFileManager.isAdapterEmpty()) {
            if (hasOversizedFile) {
                ToastUtils.showToastAsync("\u8bf7\u5148\u5220\u9664\u8d85\u9650\u6587\u4ef6");
                return true;
            }
            if (uploadFileManager.isAllUploadFailed()) {
                ToastUtils.showToastAsync("\u8bf7\u5148\u5220\u9664\u5931\u8d25\u6587\u4ef6");
                return true;
            }
            if (!uploadFileManager.hasUploadedFile()) {
                ToastUtils.showToastAsync("\u6587\u4ef6\u4e0a\u4f20\u4e2d\uff0c\u8bf7\u7a0d\u540e");
                return true;
            }
        }
        return false;
    }

    public final void onInputPopupDismissed() {
        inputPopup = null;
        maskView.setVisibility(View.GONE);
        // Max lines return to 6 when the popup closes.
        inputEditText.setMaxLines(6);
        editing = false;
        // In mode 0 the input field loses focus. If it is empty the hint is shown again; otherwise
        // its text is re-applied.
        if (inputMode == 0) {
            inputEditText.clearFocus();
            if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                setInputHint(placeholderHint);
            } else {
                setInputText(inputEditText.getText().toString(), false);
            }
        }
        if (isInputImageEnabled()) {
            horizontalRecyclerView.setVisibility(View.VISIBLE);
        }
        // inputHint is cleared on every dismissal, whatever the input mode.
        inputHint = "";
        KeyboardUtils.hideKeyboard(rootView);
        if (isIconAddVisible()) {
            iconAdd.setVisibility(View.VISIBLE);
        }
    }
    public boolean bottomDataClicked;
    public String entrySource;
    public HorizontalRecyclerView historyRecycler;
    public TextView imageHintText;
    public boolean isOverlayShowing;
    public String sessionTag;
    public ImagePreviewBuilder imagePreview;
    public LinearLayout inputContainer;
    public LLJInputView inputView;
    public View contentView;
    public String question;
    public ActivityResultLauncher pickerLauncher;
    public String inputExtra;
    public String pageType;
    public boolean keyboardShown;
    public boolean isSearchMode;
    public String featureName = "";
    public String selectMode;
    public String resultType;
    public String pageTitle;
    public String currentAssistantId;
    public int scrollOffset;
    public boolean hasHistory;
    public BroadcastReceiver broadcastReceiver;
    public String photoPrompt;
    public boolean isWebOpen;
    public boolean photoAnswerAgain;
    public boolean hasSearched;
    public boolean photoSearchSent;
    public boolean cameraOpened;
    public boolean panelExpanded;
    public String pageTag;
    public boolean screenRecognition;
    public String pendingImageSource;
    public String resumeAction;
    public String sentImageSource;

    public void onSearch(String query) {
        // The photo-edu tags are cleared once a "mainchat_photo" search has already gone out. Only
        // the first search after solving_by_photo carries them.
        if (photoSearchSent && TextUtils.equals(eduSource, "mainchat_photo")) {
            eduSource = "";
            featureName = "";
            photoPrompt = "";
        }
        isUploading = false;
        if (!StringUtils.isBlank(query)) {
            hasSearched = true;
            bottomContainer.setVisibility(View.GONE);
        }
        if (isSpecialAssistant()) {
            handleNoNetwork(query, false, false);
        } else {
            // The search goes ahead when there is no activity, when the host is not
            // HomePagerActivity, or when its chat is open. A HomePagerActivity with chat closed
            // drops the query without feedback.
            if (getActivity() == null || !(getActivity() instanceof HomePagerActivity) || ((HomePagerActivity) getActivity()).isOpenChatHome) {
                Logger.info("HomeFragment onSearch: " + query);
                question = query.trim();

                // Step 1: 检查网络
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
                    return;
                }

                // Step 2: 检查内容是否为空
                if ((TextUtils.isEmpty(question) || TextUtils.isEmpty(question.trim()))
                        && pendingFiles == null && uploadFileManager.isAdapterEmpty() && inputText == null) {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "发送内容不能为空");
                    return;
                }

                // Step 3: 用当前 prompt 模板包装输入内容
                if (!TextUtils.isEmpty(inputHint)) {
                    if (inputHint.contains("{input}")) {
                        try {
                            // The regex escapes the braces to match the literal "{{input}}". The
                            // contains check above also accepts this, because "{input}" is a
                            // substring of it.
                            String placeHolder = "\\{\\{input\\}\\}";
                            // The replacement string follows Matcher syntax, so a query holding
                            // '$' or '\' can throw. The catch then falls back to putting the hint
                            // in front of the raw query.
                            question = inputHint.replaceAll(placeHolder, query);
                        } catch (Exception e) {
                            question = inputHint + query;
                            Logger.error("HomeFragment ", String.format("failed to replaceAll {{input}} when invoke sendContent. currentPrompt:%s", inputHint), e);
                        }
                    } else {
                        question = inputHint + query;
                    }
                    // Slots in the template are filled from paramMap after the query is inserted.
                    // onBottomDataClick clears the map before each write or translate binding.
                    question = BottomPanelHelper.fillPlaceholders(question, paramMap);
                }
                String normalizedQuestion = StringUtils.removeSpecialSpaces(question);

                ArrayList<String> urls = new ArrayList<>();

                ArrayList<SearchImg.PdfModel> files = new ArrayList<>();
                if (!StringUtils.isEmptyOrNull(inputText)) {
                    // For a video, inputText is used as a key into extraParams to fetch its
                    // PdfModel. Any other media is parsed into image URLs.
                    if (!MediaUtils.isVideo(getActivity(), inputText)) {
                        addParsedStrings(urls, inputText);
                        if (isImageInputPending()) {
                            // The image counts as sent only while the hint text is hidden. Its
                            // source is kept in sentImageSource before the selection is cleared.
                            if (imageHintText.getVisibility() == View.GONE) {
                                if (!AgentTypeChecker.isSpecialAgent(currentAssistantId)) {
                                    screenRecognition = true;
                                }
                                sentImageSource = pendingImageSource;
                                clearSelectedImage();
                            }
                        }
                    } else {
                        SearchImg.PdfModel temp = (SearchImg.PdfModel) extraParams.get(inputText);
                        if (temp != null) {
                            files.add(temp);
                        }
                    }
                }

                if (pendingFiles != null && !pendingFiles.isEmpty()) {
                    files.addAll(pendingFiles);
                }
                if (!uploadFileManager.isAdapterEmpty()) {
                    List<UpFileBean> uf = (List<UpFileBean>) uploadFileManager.getAllData();
                    for (UpFileBean bean : uf) {
                        // Only uploads with state 100 are attached. Entries still uploading or
                        // failed are left out.
                        if (bean.uploadState == 100) {
                            SearchImg.PdfModel pdf = new SearchImg.PdfModel();
                            pdf.setFileName(bean.fileName);
                            pdf.setFileSize(bean.fileSize);
                            pdf.setFileUrl(bean.onlinePath);
                            pdf.setContentLength(bean.contentLength);
                            files.add(pdf);
                        }
                    }
                }
                // Only when exactly one file is attached does the first file get a
                // read percentage. Its value is how much of the text fits in a 120000-character
                // budget. For example, 240000 characters gives 50.00 and 360000 gives 33.33.
                // Exactly 120000 gives 100.00.
                if (files.size() == 1) {
                    SearchImg.PdfModel pdf = files.get(0);
                    if (pdf.getContentLength() > 0 && pdf.getContentLength() >= 120000) {
                        // The cast to float comes before the division. Integer division here would
                        // give 0 for any length above 120000.
                        float number = (float) 120000 / pdf.getContentLength() * 100;

                        // 创建BigDecimal实例并设置保留两位小数
                        BigDecimal bd = new BigDecimal(number);
                        // new BigDecimal(float) keeps the float's full binary expansion, so it is
                        // rounded half-up to two places here. For example, 33.333332 becomes
                        // 33.33.
                        bd = bd.setScale(2, RoundingMode.HALF_UP);

                        // 获取格式化后的数字
                        float roundedNumber = bd.floatValue();
                        Logger.debug("---->roundedNumber =" + roundedNumber + ", 字数：" + pdf.getContentLength());
                        pdf.setMaxReadPercent(roundedNumber);
                    }
                }

                SearchImg searchImg = buildSearchImg(normalizedQuestion, urls, files);

                // The ctvl values take priority in this order: file beats image, and image beats
                // voice or text.
                searchImg.ctvl = AppConfig.getConfig().getInputMode(getContext()) == 1 ? "voice" : "text";
                if (!CollectionUtils.isCollectionEmpty(urls)) {
                    searchImg.ctvl = "image";
                }
                if (!CollectionUtils.isCollectionEmpty(files)) {
                    searchImg.ctvl = "file";
                }

                // 是否开启新会话
                searchImg.new_session = hasSentRequest;
                Log.d("HomeFragment ", "sendContent: " + hasSentRequest);

                if (!TextUtils.isEmpty(networkingFlag)) {
                    searchImg.is_networking = TextUtils.equals("1", networkingFlag);
                }
                Logger.logWithTag("HomeFragment ", "webview: " + jsBridgeReady + webView.loadFailed);
                if (!TextUtils.isEmpty(eduQuestionId)) {
                    searchImg.edu_question_id = eduQuestionId;
                }

                if (!TextUtils.isEmpty(eduConversationId)) {
                    searchImg.edu_from_conversation_id = eduConversationId;
                }
                if (!TextUtils.isEmpty(eduSource) && TextUtils.isEmpty(chatMode)) {
                    searchImg.edu_source = eduSource;
                }
                if (TextUtils.equals(eduSource, "mainchat_photo")) {
                    // This is set after edu_source was copied above, so the next onSearch call
                    // clears the photo state.
                    photoSearchSent = true;
                }
                // The last non-empty one of these sources sets chat_mode: the config mode, then
                // sessionTag, then chatMode when logged in. Any sessionTag other than
                // "deep_thinking" maps to "thinking".
                if (!TextUtils.isEmpty(AppConfig.getConfig().getChatMode())) {
                    searchImg.chat_mode = AppConfig.getConfig().getChatMode();
                }
                if (!TextUtils.isEmpty(AppConfig.getConfig().getSelectedModel())) {
                    searchImg.selected_model = AppConfig.getConfig().getSelectedModel();
                }
                if (!TextUtils.isEmpty(sessionTag)) {// 深度思考需要切换
                    searchImg.chat_mode = !TextUtils.equals("deep_thinking", sessionTag) ? "thinking" : "deep_thinking";
                }

                if (AppConfig.getConfig().isLoggedIn() && !TextUtils.isEmpty(chatMode)) {
                    searchImg.chat_mode = chatMode;
                }

                searchImg.pds = entryPoint;
                searchImg.pdt = defaultType;

                if (jsBridgeReady) {
                    Log.d("HomeTrace", "当前时间2: " + System.currentTimeMillis());
                    Logger.info("-----> call JS searchImg=" + JsonUtils.toJson(searchImg));
                    onPrepared();
                    isCallActive = false;
                    // The search goes straight to the page when chatMode is empty, search is
                    // enabled, or a new session is flagged. Otherwise it goes through
                    // delayedSearch.
                    if (TextUtils.isEmpty(chatMode) || AppConfig.getConfig().isSearchEnabled()) {
                        callWebEvent("searchImg", JsonUtils.toJson(searchImg));
                    } else if (hasSentRequest) {
                        callWebEvent("searchImg", JsonUtils.toJson(searchImg));
                    } else {
                        delayedSearch(searchImg);
                    }
                    hasSentRequest = false;
                } else {
                    // The search is not queued when the bridge is not ready. The page is reloaded
                    // only when its load failed, and the miss is recorded as a click event.
                    if (webView.loadFailed) {
                        webView.getWebView().reload();
                    }
                    Analytics.getInstance().sendClick("shuru", "searchImg_js_not_ready");
                }

                // This runs whether or not the search reached the page. Pending files are dropped
                // and unfinished uploads cancelled either way.
                if (pendingFiles != null) {
                    pendingFiles.clear();
                }
                if (uploadFileManager != null) {
                    uploadFileManager.cancelAllUploads();
                }
            }
        }
    }

    public final void showDocDialog(String url, int channelId) {
        if (getActivity() == null || url == null) {
            return;
        }
        if (getChildFragmentManager() == null) {
            return;
        }
        // Committing a fragment transaction after the state has been saved throws
        // IllegalStateException.
        if (this.isStateSaved()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToastOnMain(getActivity(), "网络不可用");
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("docData");

        AnimalDialogFragment oldDocData = (AnimalDialogFragment) fragment;
        animalDialog = oldDocData;
        // Any dialog already under "docData" is dismissed and removed first, so showNow with the
        // same tag leaves a single instance.
        if (oldDocData != null) {
            oldDocData.dismiss();
            FragmentTransaction transaction = fm.beginTransaction();
            if (transaction != null) {
                transaction.remove(animalDialog).commitNow();
            }
        }
        animalDialog = AnimalDialogFragment.newInstance(url, channelId);
        animalDialog.showNow(fm, "docData");
        animalDialog.setOnDismissListener(new AnimalDialogFragment.DismissListener() {
            @Override
            public void onDismiss() {
                // Tells the page the bottom dialog was closed whatever way it was dismissed.
                callWebEvent("hiddeBottomDialog", "yes");
            }
        });

    }

    /**
     * The description dialog is shown alongside the system request. Request code 1006 must match
     * the code checked when the permission result arrives.
     */
    public final void requestCameraPermission() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            realOpenCustomCamera();
        } else {
            String title = getString(R.string.request_camera_permission_title);
            String content = "请授权相机权限，以便使用" + featureName + "功能";
            permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(
                    this,
                    title,
                    content,
                    "tag_camera_permission_info"
            );
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(
                            this,
                            1006,
                            perms)
                            .setRationale(content)
                            .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                            .build()
            );
        }
    }

    public final void updateStatusBarAndViews() {
        isOverlayShowing = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the fragment has been detached. Touching views or
                // requireActivity() then would fail.
                if (!HomeFragment.this.isAdded()) {
                    return;
                }
                getCoverView(HomeFragment.this).setVisibility(View.GONE);
                Bundle result = new Bundle();

                // 状态栏遮罩颜色：普通页面为白色，其余透明
                if (!isImageInputPending() && !AgentTypeChecker.isBotAgent(currentAssistantId)) {
                    result.putString("status_color", "#FFFFFF");
                } else {
                    // Alpha 00 makes this fully transparent, so the mask does not cover
                    // image-input or bot pages.
                    result.putString("status_color", "#00FFFFFF");
                }

                requireActivity().getSupportFragmentManager().setFragmentResult("show_status_bar_mask", result);
                // Bot agents always show the input and mask. Assistant types without history show
                // only the mask. Other pages restore the tools when the chat page is not showing.
                if (AgentTypeChecker.isBotAgent(currentAssistantId)) {
                    inputView.setVisibility(View.VISIBLE);
                    maskView.setVisibility(View.VISIBLE);
                } else if (AgentTypeChecker.isAssistantType(currentAssistantId) && !hasHistory) {
                    maskView.setVisibility(View.VISIBLE);
                } else if (!isChatPageShowing()) {
                    setToolsVisible(true);
                    if (isHistoryListVisible(HomeFragment.this)) {
                        historyRecycler.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public final void onLocationFailed() {
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "获取位置信息失败");
        isAudioCallEnabled = true;
        isUploading = true;
        // Location is marked ready even on failure, so flows waiting on it can go on without
        // coordinates.
        AppConfig.getConfig().setLocationReady(true);
        if (isSpecialAssistant()) {
            // For special assistants, onSearch sends this through handleNoNetwork rather than the
            // page.
            onSearch(assistantId);
        } else {
            callWebEvent("setLocation", JsonUtils.toJson(buildLocationObject()));
        }
    }

    public final void shareImage(Uri shareQrUri, String statId) {
        ShareParams mShareParams = new ShareParams();
        mShareParams.setXiaohsText("我从示例助手分享一张图给你，快来看看！ #示例助手 " + ShareUtil.lastText);
        mShareParams.setWeiboText("我从示例助手分享一张图给你，快来看看！ #示例助手# @示例助手" + ShareUtil.lastText);
        mShareParams.setStatus("19");
        mShareParams.setPds("对话页");
        mShareParams.setScreenshotUri(shareQrUri);
        mShareParams.setQrCode(statId);
        if (currentAgent != null) {
            mShareParams.setAssistantId(currentAgent.getAssistant_id());
        } else {
            // An empty id is sent when no agent is set, rather than leaving the field unset.
            mShareParams.setAssistantId("");
        }
        AgentManagerDialogFragment.showShareFragment(getChildFragmentManager(), mShareParams);
    }

    public final void clearInput() {
        // This leaves inputText as an empty string, not null.
        inputText = "";
        setInputImageVisibility(View.GONE);
        inputEditText.clearFocus();
        setInputText("", false);
        hideFileOperateLayout();
    }

    public final void resetPendingImageState() {
        if (!isAssistantAgent()) {
            return;
        }
        // With chatMode set, both file lists are hidden. Otherwise the upload list reappears only
        // when it holds items.
        if (!TextUtils.isEmpty(chatMode)) {
            filePromptList.setVisibility(View.GONE);
            messageList.setVisibility(View.GONE);
        } else {
            filePromptList.setVisibility(View.VISIBLE);
            if (uploadFileManager != null && !uploadFileManager.isAdapterEmpty()) {
                messageList.setVisibility(View.VISIBLE);
            }
        }
    }

    public void sendNewsContent(String question) {
        Logger.info("HomeFragment sendNEWSContent: " + question);
        isSearchMode = false;
        callWebEvent("showNewsSession", StringUtils.removeSpecialSpaces(question));
        Analytics.getInstance().sendClick("shuru", "aiu_send");
    }

    /**
     * The module checks above the "photo" branch are independent and can each fire. The chain from
     * "photo" onward picks at most one action.
     */
    public final void onBottomDataClick(HomeBottomData.BottomData bottomData) {
        bottomDataClicked = true;

        if (bottomData != null) {
            defaultType = bottomData.getModule();

            if (TextUtils.equals("homework_explanation", bottomData.getModule())) {
                checkChanceAndStart();
            }

            if (TextUtils.equals("crontab", bottomData.getModule())) {
                //进入我的订阅页面
                if (!AppConfig.getConfig().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(getActivity());
                    return;
                }
                if (subscribed) {
                    if (getContext() != null) {
                        List list = subscribeItems;
                        // Only the first subscription item is passed; null is passed when the list
                        // is null or empty.
                        subscribeAgentTask(list != null && !list.isEmpty() ? (AgentSubScribeItem) subscribeItems.get(0) : null);
                    }
                } else {
                    queryAgentSubscription(Boolean.TRUE);
                }
            }

            if (TextUtils.equals(bottomData.getModule(), "composition_requirement")) {
                onViewStopped();
            }

            if (TextUtils.equals("photo_answer", bottomData.getModule())) {
                Map<String, Object> mapparam = new HashMap<>();
                mapparam.put("ct", "拍解答");
                mapparam.put("ctvl", "pie_teach_process_click");
                if (TextUtils.equals("photo_question", eduSource)) {
                    mapparam.put("pds", "拍照解题");
                }
                if (TextUtils.equals("photo_mistake", eduSource)) {
                    mapparam.put("pds", "错题解析");
                }
                mapparam.put("asid", currentAssistantId);
                Analytics.getInstance().sendClickWithParams("", mapparam);

                isWebOpen = true;

                // A camera flow is armed by setting the mode, appId and capture mode before the
                // permission check. Granting the permission opens the camera with these values.
                callSettings = CameraMode.SglMode.INSTANCE;
                appId = "solving_by_photo";
                CameraIntentFactory.INSTANCE.setCaptureMode("mode_purity");
                requestCameraPermission();
            }

            if (TextUtils.equals("photo_answer_again", bottomData.getModule())) {
                Map<String, Object> mapparam = new HashMap<>();
                mapparam.put("ct", "再拍一题");
                mapparam.put("ctvl", "pie_teach_process_click");
                if (TextUtils.equals("photo_question", eduSource)) {
                    mapparam.put("pds", "拍照解题");
                }
                if (TextUtils.equals("photo_mistake", eduSource)) {
                    mapparam.put("pds", "错题解析");
                }
                mapparam.put("asid", currentAssistantId);
                Analytics.getInstance().sendClickWithParams("", mapparam);
                photoAnswerAgain = true;

                callSettings = CameraMode.SglMode.INSTANCE;
                appId = "solving_by_photo";

                // The capture mode from the previous route is reused. With no route, the mode last
                // set stays in effect.
                String route = lastRoute;
                if (route != null) {
                    CameraIntentFactory.INSTANCE.setCaptureMode(route);
                }
                requestCameraPermission();
            }

            if (TextUtils.equals("add_error_notebook", bottomData.getModule())) {
                Map<String, Object> mapparam = new HashMap<>();
                mapparam.put("ct", "加错题本");
                mapparam.put("ctvl", "pie_teach_process_click");
                if (TextUtils.equals("photo_question", eduSource)) {
                    mapparam.put("pds", "拍照解题");
                }
                if (TextUtils.equals("photo_mistake", eduSource)) {
                    mapparam.put("pds", "错题解析");
                }
                mapparam.put("asid", currentAssistantId);
                Analytics.getInstance().sendClickWithParams("", mapparam);
                //通知前端进行错题本
                callWebEvent("addEducErrorBook", "");
            }

            if (TextUtils.equals("one_to_one", bottomData.getModule())) {
                //语音通话
                showVoiceCallDialog();
            }

            if (TextUtils.equals("photo", bottomData.getModule())) {
                fileOperateLayout.openCamera();

            } else if (TextUtils.equals("solving_by_photo", bottomData.getModule())) {
                eduSource = "mainchat_photo";
                photoPrompt = "解答题目";
                selectMode = "single";
                resultType = "url";
                photoSearchSent = false;
                callSettings = CameraMode.SglMode.INSTANCE;
                appId = "solving_by_photo";
                CameraIntentFactory.INSTANCE.setCaptureMode("mode_question_multi");
                requestCameraPermission();

            } else if (TextUtils.equals(bottomData.getModule(), "write")
                    || TextUtils.equals(bottomData.getModule(), "translate")) {
                // Clearing first stops slot values from a previous panel from filling the new
                // prompt.
                paramMap.clear();
                bindBottomData(bottomData);
                BottomPanelHelper.hideAiPanels(rootView);
                BottomPanelHelper.bindBottomPanel(bottomData, paramMap, rootView,
                        getActivity(), inputEditText,
                        new BottomPanelHelper.PanelListener() {
                            @Override
                            public void onPopupShown(PopupWindow popup) {
                                setPopupWindow(HomeFragment.this, popup);
                            }

                            @Override
                            public void onSceneChanged(HomeBottomData.SceneData sceneData) {
                                if (sceneData != null) {
                                    if (!TextUtils.isEmpty(sceneData.getPlaceholder())) {
                                        setInputHint(sceneData.getPlaceholder());
                                    }
                                    // The scene prompt becomes the template for onSearch even when
                                    // it is empty. An empty prompt turns template wrapping off.
                                    inputHint = sceneData.getPrompt();
                                } else {
                                    setInputHint(bottomData.getPlaceholder());
                                }
                            }

                            @Override
                            public void onClose() {
                                if (getPopupWindow(HomeFragment.this) != null) {
                                    setPopupWindow(HomeFragment.this, null);
                                } else {
                                    forwardInputPopupDismissed(HomeFragment.this);
                                }
                            }
                        });
            } else if (bottomData.getLink_type() == 0) {
                if (bottomData.input_require) {
                    focusInputDelayed();
                    setInputText(bottomData.getPrompt(), false);
                } else {
                    onSearch(bottomData.getPrompt());
                }
            }
        }
    }

    public final void onInputActive() {
        Map<String, Object> mapParam = new HashMap<>();
        mapParam.put("ct", "input_active");
        mapParam.put("extra", inputExtra);
        Analytics.getInstance().sendClickWithParams("home", mapParam);
        setInputEditVisible(true);
        // Focus is cleared and requested again before the keyboard is hidden 2 ms later.
        if (pageSize == 0) {
            inputEditText.clearFocus();
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            inputEditText.postDelayed(this::closeSoftKeyboard, 2);
        }
    }

    public final void initScrollHelper() {
        UploadViewState.showReadyState(sendButton, bottomBar,
                itemAdapter, this::clearLoadingFlag, adapterChat, filePromptList);
    }

    /**
     * Both arguments are ignored; only the network toast is shown and nothing is sent.
     */
    public final void handleNoNetwork(String question, boolean replace, boolean save) {
        NetworkUtils.isNetworkAvailable(getActivity());
        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
    }
    public MultiTypeAdapter fileDownloadHelper;
    public ActivityResultLauncher dialogLogin;
    public String[] cameraPermissions;
    public String[] shareImages;
    public boolean isTtsEnabled;
    public String botHistoryRefreshAction;
    public String getDetailAction;
    public String tag;
    public String idKey;
    public String extraMode;
    public String keyDefaultPrompt;

    /**
     * Hands the views and the three callbacks to UploadViewState, which decides when each callback
     * runs.
     */
    public final void showIdleUploadState() {
        UploadViewState.showIdleState(sendButton, bottomBar, uploadFileManager, adapterChat, historyRecycler, itemAdapter,
                this::resetPendingImageState,
                this::clearUploadingFileFlag,
                this::focusInputAndToggleKeyboard
        );
    }

    /**
     * When a model id is present the fixed hint replaces the argument. The edit text and the hint
     * view always get the same hint.
     */
    public void setInputHint(String text) {
        if (hasModelId()) {
            String tip = "有什么问题 随时问我";
            inputEditText.setHint(tip);
            hintTextView.setHint(tip);
        } else {
            inputEditText.setHint(text);
            hintTextView.setHint(text);
        }
    }

    /**
     * Attaches a file from cloud knowledge as if it were already uploaded. Nothing is uploaded
     * here; it only builds an UpFileBean and adds it to the attachment manager.
     */
    public final void addCloudFile(CloudKnowledgeData.FilesBean cloudFile) {
        // Returns before any view changes, so a rejected file leaves the input area as it was.
        if (uploadFileManager != null && uploadFileManager.hasVideoConflict(getActivity(), cloudFile.getUrl())) {
            return;
        }

        // In "illustrate" mode only file names the manager supports are accepted; others get a
        // toast and stop here.
        if (TextUtils.equals("illustrate", chatMode) && uploadFileManager != null) {
            if (!uploadFileManager.isSupportedFileName(cloudFile.getUrl())) {
                ToastUtils.showToastAsync("该模式下暂不支持该类型");
                return;
            }
        }
        if (!isInputImageEnabled() && TextUtils.isEmpty(chatMode)) {
            setInputHint("输入你的问题或需求");
        }
        bottomLayout.setVisibility(View.VISIBLE);
        attachLayout.setVisibility(View.GONE);
        hideFileOperateLayout();
        bottomBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);

        // A null or empty URL or type becomes "", so the bean never holds null for these.
        String filePath = "";
        if (!TextUtils.isEmpty(cloudFile.getUrl())) {
            filePath = cloudFile.getUrl();
        }
        String fileType = "";
        if (!TextUtils.isEmpty(cloudFile.getType())) {
            fileType = cloudFile.getType();
        }
        UpFileBean upFileBean = new UpFileBean();
        upFileBean.onlinePath = filePath;
        upFileBean.uri = Uri.parse(filePath);
        // The cloud size is taken as kilobytes and stored as bytes, for example 3 becomes 3072.
        upFileBean.fileSize = cloudFile.getSize() * 1024L;
        // With an empty type the name still gets the dot, for example "report" becomes "report.".
        upFileBean.fileName = cloudFile.getName() + "." + fileType;
        upFileBean.fileIcon = cloudFile.getIcon();
        upFileBean.cloudFileTag = true;
        upFileBean.fileType = fileType;
        upFileBean.uploadState = 100;
        upFileBean.contentLength = cloudFile.getContent_length();
        uploadFileManager.addUploadedFile(upFileBean);
        resetPendingImageState();
        horizontalRecyclerView.setVisibility(View.GONE);
    }

    public void onInputStateChanged(String value, boolean isFocus) {}

    public void onMemoryCloseDialog() {
        callWebEvent("memory_close_dialog", "");
    }

    /**
     * Clears the aiuSending flag and strips special spaces before the web page receives the text.
     */
    public void sendPresetContent(final String value) {
        Logger.info("HomeFragment sendPresetContent: " + value);
        aiuSending = false;
        String sendValue = StringUtils.removeSpecialSpaces(value);
        callWebEvent("showPresetSession", sendValue);
        Analytics.getInstance().sendClick("shuru", "preset_send");
    }

    /**
     * Does nothing when payType is empty or the fragment has no activity.
     */
    public final void openActivateMember(String payType, String from) {
        if (TextUtils.isEmpty(payType)) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(activity, ActivateMemberActivity.class.getName());
        intent.putExtra("param_pay_source", payType);
        intent.putExtra("from", from);
        activity.startActivity(intent);

    }

    public boolean isAiAgentMode() {
        return AgentTypeChecker.isAiAgent(assistantId2);
    }

    public final void bindFileOperateLayout(FileOperateLayout fileOperateLayout) {
        fileOperateLayout.setOpenImageAlbum(dialogLogin);
        fileOperateLayout.setAssistantId(assistantId2);
        fileOperateLayout.setCurrentModelProvider(this::getCurrentPptModel);
        fileOperateLayout.setUploadFileActivityResultLauncher(filePickerLauncher);
        fileOperateLayout.setImageCountProvider(itemAdapter);
        fileOperateLayout.setPickMediaLauncher(pickMediaLauncher);
        // These callbacks let FileOperateLayout reach back into this fragment for dialogs,
        // permissions and the camera.
        fileOperateLayout.setDependency(new PhotoPickCallback() {
            @Override
            public void showCloudKnowledgeDialog() {
                HomeFragment.showCloudKnowledgeDialog(HomeFragment.this);
            }

            @Override
            public boolean checkCanSelectFile() {
                // Clears inputText before checking the count. A count one below the maximum still
                // passes, for example 9 of 10.
                inputText = null;
                final int currentCount = uploadFileManager.getItemCount();
                if (currentCount < uploadFileManager.getMaxFileCount()) {
                    return true;
                }

                ToastUtils.showToastAsync("最多上传" + uploadFileManager.getMaxFileCount() + "个文件");
                return false;
            }

            @Override
            public void goWxSelectFile() {
                Logger.info("--- 小程序 返回-- goWxSelectFile isFromHomeFragment = true");
                WxFileSelector.select(getActivity());
                HomeFragment.onTouchDown(HomeFragment.this);
            }

            @Override
            public void requestPermission(int requestCode, String rationale, String... perms) {
                // The permission set is kept per request code so the granted handler can check the
                // same set again. 1000 goes with the album and 1001 with the camera.
                if (requestCode == 1000) {
                    shareImages = perms;
                } else if (requestCode == 1001) {
                    cameraPermissions = perms;
                }
                EasyPermissions.requestPermissions(
                        new PermissionRequest.Builder(HomeFragment.this, requestCode, perms)
                                .setRationale(rationale)
                                .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                                .build());
            }

            @Override
            public void realTakePhoto() {
                HomeFragment.takePhoto(HomeFragment.this);
            }

            @Override
            public void showRequestPermissionTips(String title, String hint, String rationale) {
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(HomeFragment.this, title, hint, rationale);
            }
        });
    }

    /**
     * Runs for request code 1000. If the permissions in shareImages are still missing it does
     * nothing.
     */
    @AfterPermissionGranted(1000)
    public void OpenImageAlbum() {
        boolean hasPermissions = EasyPermissions.hasPermissions(getActivity(), shareImages);
        if (hasPermissions) {
            // The face agent goes to a confirmation dialog. The file agent without a chat mode
            // uses the layout's own album. All others use the plain photo album.
            if (AgentTypeChecker.isFaceAgent(assistantId2)) {
                showFaceInfoConfirmDialog();
            } else if (AgentTypeChecker.isFileAgent(assistantId2) && TextUtils.isEmpty(chatMode)) {
                fileOperateLayout.openAlbum();
            } else {
                CameraUtils.openPhotoAlbum(dialogLogin);
            }
        }
    }

    public final void onFileUploaded(CloudKnowledgeData.FilesBean cloudFile) {

        HashMap<String, String> args = new HashMap<>();
        args.put("ct", "file_uploaded_pop");
        args.put("asid", assistantId2);
        args.put("ctvl", "图片");
        args.put("pds", bottomDataClicked ? "输入框" : "底部导航栏");

        // inputText holds the file URL before the completion actions run, so the actions that
        // follow can see it.
        inputText = cloudFile.getUrl();
        UploadViewState.runCompletionActions(
                this::resetDefaultHint,
                () -> addCloudFileToInput(cloudFile),
                this::hideFileOperateLayout,
                this::scrollWebViewToTop,
                sendButton,
                bottomBar,
                this::resetPendingImageState,
                horizontalRecyclerView,
                this::dismissActiveDialog
        );
    }

    public void onActivityReady() {
        getActivity();
    }


    /**
     * True only when the assistant is none of the normal, face or video agent types.
     */
    public boolean isPlainChatAgent() {
        boolean specialAgentFlag = AgentTypeChecker.isNormalAgent(assistantId2)
                || AgentTypeChecker.isFaceAgent(assistantId2)
                || AgentTypeChecker.isVideoAgent(assistantId2);
        return !specialAgentFlag;
    }

    public final void applyBottomItem(final HomeBottomData.BottomData data) {
        // In mode 0 the add icon is GONE so the edit field can use its space. In other modes it is
        // INVISIBLE and keeps its place.
        inputPopup = null;
        if (inputMode == 0) {
            setInputEditVisible(true);
            iconAdd.setVisibility(View.GONE);
        } else {
            iconAdd.setVisibility(View.INVISIBLE);
        }

        inputEditText.setMaxLines(3); // 设置默认最大行数
        setInputHint(data.getPlaceholder());
        focusInputDelayed();
        editing = true;
        inputHint = data.getPrompt();
        // Clearing paramMap keeps parameters from a previous bottom item from carrying over to
        // this one.
        paramMap.clear();
        horizontalRecyclerView.setVisibility(View.GONE);
        if (isNewsEnabled()) {
            backgroundView.setVisibility(View.VISIBLE);
        } else {
            backgroundView.setVisibility(View.GONE);
        }

    }

    /**
     * Both branches end by resetting the pending image and hiding the loading state.
     */
    public final void setSendEnabled(boolean isSendEnable) {
        if (isSendEnable) {
            // The hint is shown only for a positive value, formatted as a percent with up to two
            // decimals, for example 0.1234 becomes "12.34%".
            if (uploadProgress > 0) {
                String format = getResources().getString(R.string.upload_file_limit_tip);
                NumberFormat percent = new DecimalFormat("#.##%");
                hintText.setText(String.format(format, percent.format(uploadProgress)));
                hintText.setVisibility(View.VISIBLE);
                filePromptList.setVisibility(View.GONE);
            }
        } else {
            hintText.setText("");
            hintText.setVisibility(View.GONE);
            // With no attachments the whole bottom layout is hidden. Otherwise the file prompt
            // list is hidden when it has no prompts or every upload failed. It is fully opaque
            // with prompts disabled once a file is uploaded, and half transparent with prompts
            // enabled before that.
            if (uploadFileManager.isAdapterEmpty()) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                if (adapterPrompt.getItemCount() == 0) {
                    filePromptList.setVisibility(View.GONE);
                } else {

                    if (uploadFileManager.isAllUploadFailed()) {
                        filePromptList.setVisibility(View.GONE);

                    } else if (uploadFileManager.hasUploadedFile()) {
                        filePromptList.setVisibility(View.VISIBLE);
                        adapterPrompt.setEnabledState(false);
                        filePromptList.setAlpha(1.0f);
                    } else {
                        filePromptList.setVisibility(View.VISIBLE);
                        adapterPrompt.setEnabledState(true);
                        filePromptList.setAlpha(0.5f);
                    }
                }
            }
        }
        resetPendingImageState();
        hideLoadingState();
    }

    public void initQuestionViews() {
        questionText = rootView.findViewById(R.id.tvQuestionDesc);
        rootLayout = rootView.findViewById(R.id.layoutQuestion);
    }

    /**
     * Stops playback and drops ttsData, so the next TTS request builds a new TTSData.
     */
    public void resetInputFields() {
        if (ttsPlayer != null) {
            ttsPlayer.stop();
        }
        if (ttsData != null) {
            ttsData = null;
        }
    }

    public void onPreInit() {
    }

    public void onPostInit() {
    }

    public final void showVipBenefitsPopup() {
        Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread so callers on other threads can show the popup. The activity
            // is read again inside the runnable.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean nightMode = ThemeUtils.isDarkMode(getActivity());
                    int bgRes = nightMode
                            ? com.torrator.qingyan.common.R.drawable.bg_upgrade_vip_qingying_night
                            : com.torrator.qingyan.common.R.drawable.bg_upgrade_vip_qingying;
                    VipPopupHelper.INSTANCE.showVipPopup(getActivity(), 2,
                            bgRes, nightMode, R.string.vip_benefits_generate_video);
                }
            });
        }

    }

    public final void onTtsAction(String param) {
        if (TextUtils.isEmpty(param)) {
            Logger.error("HomeFragment  failed to onTTSAction, because occur exception: param is empty.");
            ToastUtils.showToastOnMain(getContext(), "播报失败，请重试");
            return;
        }
        // getString throws JSONException when "text" or "id" is missing, which lands in the catch
        // with the same toast.
        try {
            JSONObject json = new JSONObject(param);
            String text = json.getString("text");
            if (TextUtils.isEmpty(text)) {
                Logger.error("HomeFragment  failed to onTTSAction, because occur exception: text is empty.");
                ToastUtils.showToastOnMain(getContext(), "播报失败，请重试");
                return;
            }
            String id = json.getString("id");
            if (TextUtils.isEmpty(id)) {
                Logger.error("HomeFragment  failed to onTTSAction, because occur exception: id is empty.");
                ToastUtils.showToastOnMain(getContext(), "播报失败，请重试");
                return;
            }
            // The existing TTSData is kept when the id matches. It is replaced only for a new id.
            if (ttsData == null || !TextUtils.equals(id, ttsData.getId())) {
                ttsData = new TTSData(id, text);
            }
            isTtsEnabled = false;
            // Vehicle channels speak through TtsSpeaker. All others play through ttsPlayer with a
            // VoiceCallTtsData attached to ttsData.
            if (ChannelUtils.isBydChannel(AppContext.getInstance().getContext())) {
                TtsSpeaker.speak(id, text);
            } else {
                VoiceCallTtsData voiceCallTtsData =
                        new VoiceCallTtsData("finish", ttsData.getContent(), ttsData.getId(),
                                3, "", "");
                ttsData.setVoiceCallTtsData(voiceCallTtsData);
                ttsPlayer.play(ttsData, false);
            }

        } catch (JSONException e) {
            ToastUtils.showToastOnMain(getContext(), "播报失败，请重试");
            Logger.error("HomeFragment  failed to onTTSAction, because occur exception:" + e.getMessage());
        }
    }

    public final void initWebView() {
        // The bridge counts as not ready until the page is set up again. A reload clears the flag
        // the same way.
        jsBridgeReady = false;
        if (AgentTypeChecker.isWebAgent(assistantId2)) {
            webView.setForceDarkAllow(false);
        }
        // Exposes this fragment's JavaScript interface methods to the page under the name
        // "ChatglmOpenJSBridge".
        webView.getWebView().addJavascriptInterface(this, "ChatglmOpenJSBridge");

        webView.setOnWebviewListener(new AMWebview.OnWebviewListener() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                Logger.info("tester102 onPageFinished called. url:" + url + ",mAiType: " + pageMode + ", mPresetInfo:" + tempImagePath);
                if (HomeFragment.isRecording(HomeFragment.this)) {
                    HomeFragment.setPendingLoad(HomeFragment.this, false);
                    if (isNewsEnabled()) {
                        // 冷启动到页面加载完毕之间的时长
                        if (MainProcessLauncher.appStartTimeMillis > 0) {
                            // Setting the start time to -1 afterwards makes the cold start
                            // duration report at most once per process start.
                            long diffMills = System.currentTimeMillis() - MainProcessLauncher.appStartTimeMillis;
                            MainProcessLauncher.appStartTimeMillis = -1;
                            Map<String, String> eventMap = new HashMap<>();
                            eventMap.put("md", "start");
                            eventMap.put("ct", "total_starttime");
                            eventMap.put("ctvl", url);
                            eventMap.put("ctnm", diffMills + "");
                            Analytics.getInstance().sendCustomWithParams("pf", eventMap);
                        }
                    }
                }
                onInputAreaHidden();
            }
        });

        webView.setOnReloadListener(new AMWebview.OnReloadListener() {
            @Override
            public void onReload() {
                jsBridgeReady = false;
                Logger.info("HomeFragment  onUrlReload called. mJsJsBridgeReady：" + jsBridgeReady);
            }

            @Override
            public void onError() {

            }

            @Override
            public void onSuccess() {

            }
        });


        webView.getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.info("HomeFragment WebView onTouchEvent");
                // A downward drag longer than AppConfig.touchThreshold from the ACTION_DOWN
                // position takes focus away from the input.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (HomeFragment.getDragStartY(HomeFragment.this) > 0
                            && event.getY() - HomeFragment.getDragStartY(HomeFragment.this) > AppConfig.touchThreshold
                            && inputEditText.hasFocus()) {
                        inputEditText.clearFocus();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    HomeFragment.setTouchOffsetY(HomeFragment.this, event.getY());
                    HomeFragment.setDragStartY(HomeFragment.this, event.getY());
                    HomeFragment.onTouchDown(HomeFragment.this);

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Resetting the offset to 0 turns off the move check until the next
                    // ACTION_DOWN, since that check needs a positive offset.
                    HomeFragment.setTouchOffsetY(HomeFragment.this, 0);
                }
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // work.
                return false;
            }
        });
    }

    /**
     * With a model id nothing is loaded. An empty or unparsable cache only triggers a network
     * load.
     */
    public final void loadBottomDataFromCache() {
        boolean hasModelId = hasModelId();
        if (hasModelId) {
            return;
        }
        if (TextUtils.isEmpty(AppConfig.getInstance().getHomeBottomData())) {
            loadHomeBottomData("");
            return;
        }

        HomeBottomData data = JsonUtils.fromJson(AppConfig.getInstance().getHomeBottomData(), HomeBottomData.class);

        if ((data == null || data.starter == null)) {
            //如果没有底部数据，就再请求
            loadHomeBottomData("");
            return;
        }

        // Cached data is shown at once, and a fresh load is still requested afterwards.
        bottomData = data;
        if (!CollectionUtils.isCollectionEmpty(data.chat_placeholder.list)) {
            refreshPlaceholder();
        }
        Logger.info("-----  底部start 充填数据");
        setPickedFiles(data.starter.list);
        applyBottomData(data);
        refreshEmptyView();

        loadHomeBottomData("");
    }

    public final void applyBottomData(HomeBottomData data) {
        // An assistant agent with a chat mode hides both prompt lists before the data is read.
        if (isAssistantAgent() && !TextUtils.isEmpty(chatMode)) {
            historyRecycler.setVisibility(View.GONE);
            filePromptList.setVisibility(View.GONE);
            return;
        }
        if (data == null || data.scene_prompt == null || CollectionUtils.isCollectionEmpty(data.scene_prompt.list)) {
            return;
        }
        // If several scenes target the same list, the later scene's prompts replace the earlier
        // ones. Video prompts apply only when inputText is a video.
        for (HomeBottomData.ScenePromptData sceneData : data.scene_prompt.list) {
            if (sceneData != null) {
                if (TextUtils.equals("image", sceneData.scene)) {
                    historyRecycler.setVisibility(View.VISIBLE);
                    adapterChat.setPrompts(sceneData.prompts, true);
                } else if (TextUtils.equals("file", sceneData.scene)) {
                    filePromptList.setVisibility(View.VISIBLE);
                    adapterPrompt.setPrompts(sceneData.prompts, false);
                } else if (TextUtils.equals("video", sceneData.scene) && MediaUtils.isVideo(getActivity(), inputText)) {
                    historyRecycler.setVisibility(View.VISIBLE);
                    adapterChat.setPrompts(sceneData.prompts, true);
                }
            }
        }
    }

    public final void initBottomTips() {
        horizontalRecyclerView = rootView.findViewById(R.id.rv_bottom_tip);
        LinearLayoutManager imageTipLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        horizontalRecyclerView.setLayoutManager(imageTipLayoutManager);
        fileDownloadHelper = new MultiTypeAdapter();
        BottomItemAdapter bottomItemAdapter = new BottomItemAdapter(getActivity(), assistantId2, false);
        bottomItemAdapter.setOnItemClick(new BottomItemClickListener() {
            @Override
            public void on4oClick(String name) {
                HomeFragment.sendQuickReply(HomeFragment.this, name);
                requestCall(false);
            }

            @Override
            public void onTextClick(String name) {
                // Names starting with "4o" start a call instead of a search.
                if (name.startsWith("4o")) {
                    requestCall(false);
                } else {
                    onSearch(name);
                }
            }

            @Override
            public void onItemClickToMemory() {
                onMemoryCloseDialog();
            }

            @Override
            public void onBottomItemClick(HomeBottomData.BottomData bottomData) {
                HomeFragment.forwardBottomData(HomeFragment.this, bottomData);
            }
        });


        fileDownloadHelper.register(HomeBottomData.BottomData.class, bottomItemAdapter);
        horizontalRecyclerView.setAdapter(fileDownloadHelper);

        // Horizontal spacing is 12dp and vertical spacing is 8dp, converted to pixels for the
        // current screen.
        horizontalRecyclerView.addItemDecoration(
                new SpacingItemDecoration(ScreenUtils.dpToPx(getActivity(), 12),
                        ScreenUtils.dpToPx(getActivity(), 8)));

        // The tip row is shown only in the logged-in state.
        if (isLoggedInState()) {
            horizontalRecyclerView.setVisibility(View.VISIBLE);
        } else {
            horizontalRecyclerView.setVisibility(View.GONE);

        }
    }

    public void copyPromptFromH5(String json) {
        try {
            // optString returns "" when "real_prompt" is absent, so the event still fires with an
            // empty prompt. Malformed JSON is only logged.
            String prompt = StringUtils.encodeSpaces(new JSONObject(json).optString("real_prompt"));
            onMoonEvent(new ListItemModel("copy_from_h5", prompt));
        } catch (JSONException e) {
            Logger.error("HomeFragment  failed to copy text from h5 to EditText");
        }
    }

    public final void dismissPermissionDialog() {
        DialogFragment dialog = permissionDialog;
        if (dialog != null) {
            try {
                // dismissAllowingStateLoss also works after the state has been saved. Any
                // exception is ignored, and the reference is cleared either way.
                dialog.dismissAllowingStateLoss();
            } catch (Exception e) {
            }
            permissionDialog = null;
        }
    }
    public String currentPPtModel;
    public RelativeLayout improveLayout;
    public TextView titleText2;
    public LinearLayout chatModeNetworkLayout;
    public RecyclerView promptRecyclerView;
    public TextView titleText3;
    public View agentDisabledView;
    public ActivityResultLauncher callAdapter;
    public FrameLayout frameContainer;
    public ActivityResultLauncher aiEditLauncher;
    public int maxCount;
    public boolean inputEmpty;
    public String keyFilePrompt;
    public String eventUpdateConfig;
    public String conversationStatusAction;
    public String addSessionAction;
    public String cancelShareAction;
    public String defaultPrompt;

    public final void loadAssistantBottomData() {
        AMServer.getAssistantBottomData(assistantId2, new AMRetrofitCallback() {
            public void onBottomData(HomeBottomData data) {
                // A null response is ignored. The starter list replaces the helper's items only
                // when non-empty, so an empty list keeps the earlier items.
                if (data != null) {
                    applyBottomData(HomeFragment.this, data);
                    HomeBottomData.StarerMode starter = data.starter;
                    if (starter != null && !CollectionUtils.isCollectionEmpty(starter.list)) {
                        fileDownloadHelper.setItems(data.starter.list);
                        fileDownloadHelper.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void failed(int code, String msg) {
                // getString needs the fragment attached. The context check skips the fallback hint
                // once the fragment is detached.
                if (getContext() == null) return;
                placeholderHint = getString(R.string.input_hint_text);
            }

            @Override
            public void success(Object data) {
                onBottomData((HomeBottomData) data);
            }
        });
    }


    public void refreshAgentView() {
        if (isDetached()) {
            return;
        }
        // Nothing is touched until the view and both containers exist. With no agent, only the
        // container is shown and the disabled view is left as is.
        if (getView() == null || agentContainer == null || agentDisabledView == null) {
            return;
        }

        if (currentAgent == null) {
            agentContainer.setVisibility(View.VISIBLE);
            return;
        }
        if (currentAgent.isAgentDisabled()) {
            agentDisabledView.setVisibility(View.VISIBLE);
            titleText.setText(currentAgent.getAgentDisableContent());
            agentContainer.setVisibility(View.GONE);
        } else {
            agentDisabledView.setVisibility(View.GONE);
            agentContainer.setVisibility(View.VISIBLE);
        }
    }

    public final void exitChatPage() {
        // The page is finished only inside ChatPagerActivity. Before finish the home is asked to
        // reset (tab 0, a new conversation) and to close its history pane when it resumes.
        if (getActivity() instanceof ChatPagerActivity) {
            HomePagerActivity.setRefreshHomeRequested();
            HomePagerActivity.setPanelSlideFlagAndClose();
            getActivity().finish();
        }
    }

    public void onInputAreaHidden() {
    }

    public final void setupPromptLists() {
        LinearLayoutManager historyLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        historyRecycler.setLayoutManager(historyLayoutManager);
        adapterChat = new ChatListAdapter();
        adapterChat.setOnItemClickListener(this::onBannerPromptClick);
        historyRecycler.setAdapter(adapterChat);
        // Each call adds another decoration, so calling this twice stacks the 8dp spacing. The
        // same holds for filePromptList.
        historyRecycler.addItemDecoration(new ItemSpaceDecoration(
                ScreenUtils.dp2px(getActivity(), 0.0F),
                ScreenUtils.dp2px(getActivity(), 8.0F)));

        LinearLayoutManager fileLayoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        filePromptList.setLayoutManager(fileLayoutManager);
        adapterPrompt = new ChatListAdapter();
        adapterPrompt.setOnItemClickListener(this::onBannerClick);
        filePromptList.setAdapter(adapterPrompt);
        filePromptList.addItemDecoration(new ItemSpaceDecoration(
                ScreenUtils.dp2px(getActivity(), 0.0F),
                ScreenUtils.dp2px(getActivity(), 8.0F)));
    }

    public void setInputEditVisible(boolean visible) {

        refreshEmptyView();

        Log.d("HomeFragment ", "setInputEditVisible: " + currentPptModel);

        // 当前为PPT模式, 并且有选中的ppt模型，直接展示input edit
        if (!visible && TextUtils.isEmpty(currentPptModel) && !TextUtils.equals("0", networkingFlag)){
            
            inputEditText.setVisibility(View.GONE);
            hintTextView.setVisibility(View.VISIBLE);
        } else {
            
            inputEditText.setVisibility(View.VISIBLE);
            // Posting runs the height reset on a later pass of the message loop, after the
            // visibility change. The hint is INVISIBLE rather than GONE, so it still takes up its
            // layout space.
            hintTextView.post(() -> setInputHeightDp48());
            hintTextView.setVisibility(View.INVISIBLE);
        }
    }

    public void openLoginPage() {
        LoginActivity.gotoLoginActivity(getActivity());
    }
    
    public final void showAnswerView(String msgContent, boolean isPptContent) {
        addBottomItem(msgContent, isPptContent);
        
        inputText = msgContent;
        
        // 展示文件上传图标
        attachLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        // The attachment manager may be null here. Files are cleared only when it exists.
        if (uploadFileManager != null){
            uploadFileManager.cancelAllUploads();
        }
        bottomBar.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setAlpha(1f);
        sendButton.setEnabled(true);
        adapterChat.setDisabled(false);
        historyRecycler.setAlpha(1f);
        

        // 重置pending图片状态
        resetPendingImageState();
        // The web page is told the image input is visible only when the agent view should show.
        if (shouldShowAgentView()) {
            callWebEvent("inputImageChangeCallback", "visible");
        }
    }

    public final void initMediaHelpers() {
        ImageUploadHelper.UploadLayoutHolder views = ImageUploadHelper.createImageUploader(
                this,
                rootView,
                assistantId2,
                "HomeFragment ",  // 日志标签
                new ImageUploadHelper.SceneProvider() {
                    @Override
                    public String getSceneName() {
                        // The scene name is backed by inputText, so picking a scene replaces the
                        // text and refreshes the send state.
                        return inputText;
                    }

                    @Override
                    public void onSceneSelected(String scene) {
                        inputText = scene;
                        updateSendState(HomeFragment.this);
                    }
                },
                this::onUploadedImageDeleted,
                this::handleImageResult,
                ImageUploadHelper.createClickListener(this, this::getFileOperateLayout)
        );

        // 赋值给成员变量
        attachLayout = views.layout;
        // This overwrites historyRecycler. Whichever of this and setupPromptLists runs later
        // decides which list the field and adapterChat refer to.
        historyRecycler = views.recyclerView;
        itemAdapter = views.adapter;
        fileUploader = views.uploader;
    }

    public final void focusInput() {
        inputEditText.setFocusableInTouchMode(true); // 允许获取焦点
        inputEditText.requestFocus();
    }

    public void subscribeAgentTask(AgentSubScribeItem subScribeItem) {

        AgentTaskConfig taskConfig = MessageCenter.INSTANCE.getTaskConfig();
        // A cached task config is used directly. Otherwise it is fetched, and the dialog opens
        // only in the success callback; failure shows a toast.
        if (taskConfig == null) {
            TaskConfigCallback callback = new TaskConfigCallback() {
                @Override
                public void onConfigLoaded(AgentTaskConfig taskConfig) {
                    showSubscribeDialog(subScribeItem, taskConfig);
                }

                @Override
                public void onFailed() {
                    ToastUtils.showToastAsync("订阅信息获取失败");
                }
            };
            MessageCenter.INSTANCE.fetchTaskConfig(callback);
        } else {
            showSubscribeDialog(subScribeItem, taskConfig);
        }
    }

    public void onKeyboardClosed() {

    }

    public final void initImproveLayout(View view) {
        // rootView must already be inflated. The layout always starts hidden.
        improveLayout = rootView.findViewById(R.id.layout_improve);
        improveLayout.setVisibility(View.GONE);
    }

    public final void refreshInputVisibility(String msg) {

        // Visibility is recomputed only in input mode 0. In any other mode the current state is
        // left as is.
        if (inputMode == 0) {
            // uploadFileManager is dereferenced here with no null check, so it must be set before
            // this runs. The edit text is hidden only when the message, inputText and attachments
            // are all empty.
            if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(inputText) && uploadFileManager.isAdapterEmpty()) {
                // 图片为空，不展示文本输入框
                setInputEditVisible(false);
            } else {
                // 输入框有内容，展示输入框
                setInputEditVisible(true);
            }
        }
    }

    public final void reportTtsEvent(TTSData ttsData) {
        if (ttsData == null) {
            return;
        }
        // TTS events are reported only for the special assistant. A null ttsData is dropped above.
        if (!isSpecialAssistant()) {
            return;
        }
        String testEvent;
        boolean ongoing;
        // Checks run in this order and the first match wins. A state that matches none is reported
        // as "audio" through the end-event call.
        if (ttsData.isStartPlaying()) {
            testEvent = "audio";  //开始播放
            ongoing = true;
        } else if (ttsData.isPause()) {
            //暂停播放
            testEvent = "audio_pause";
            ongoing = true;
        } else if (ttsData.isResume()) {
            //恢复播放
            testEvent = "audio_continue";
            ongoing = true;
        } else if (ttsData.isCompleted()) {
            //播完
            testEvent = "audio_done";
            ongoing = false;
        } else if (ttsData.isFailed()) {
            //播放失败
            testEvent = "audio_fail";
            ongoing = false;
        } else {
            testEvent = "audio";
            ongoing = false;
        }

        // Start, pause and resume go to reportEvent. Completion, failure and unknown states go to
        // reportEndEvent.
        if (ongoing) {
            Analytics.getInstance().sendPerf("detail", testEvent);
        } else {
            Analytics.getInstance().sendPerf("detail", testEvent);
        }
    }

    public final void startVoiceCall(boolean openFaceU) {

        // Playback stops before the call starts, and the pending permission key is recorded before
        // leaving the page.
        stopTtsPlayback();

        pendingPermission = "permission_request_record_audio_voice_call";
        inputEditText.clearFocus();
        ViewCompat.getWindowInsetsController(inputEditText).hide(WindowInsetsCompat.Type.ime());
        // callMode must be non-null, since its name() is passed to the call.
        MainActivity.startCallActivity(getActivity(), callMode.name(), botId, openFaceU, callAdapter);
    }

    public void initInputListeners() {
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.log("HomeFragment Edit onEditorAction code: " +
                        (event == null ? "" : event.getKeyCode())
                        + ", action: " + actionId + ", 0");
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    TextUtils.isEmpty(v.getText().toString());
                }
                // Returning false keeps the default IME handling for every action.
                return false;
            }
        });
        inputEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                Logger.log("HomeFragment Edit onKey code: " + keyCode + ", action: " + event.getAction() + ", 0");
                return false;
            }
        });

        // 监听输入框文本变化
        inputEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                Logger.log("HomeFragment beforeTextChanged: " + count + "after: " + after + ", " + inputEditText.getText().length() + ", s:" + s);
                inputEditText.getText().length();

                // The line limit is set before the change lands: 3 lines while editing is true, 6
                // otherwise.
                if (editing) {
                    inputEditText.setMaxLines(3);
                } else {
                    inputEditText.setMaxLines(6);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.log("HomeFragment afterTextChanged: " + inputMode);
                // When this check is true, the input's visibility follows its length: non-empty
                // hides the voice icon and top bar and shows the edit text, empty brings the icon
                // back. Only otherwise is the send state refreshed.
                if (isVoicePausedFor(HomeFragment.this)) {
                    if (inputEditText.getText().length() > 0) {
                        getClearButton(HomeFragment.this).setVisibility(View.GONE);
                        if (inputEditText.getVisibility() == View.GONE) {
                            setInputEditVisible(true);
                        }
                        getTopBarLayout(HomeFragment.this).setVisibility(View.GONE);
                    } else {
                        getClearButton(HomeFragment.this).setVisibility(View.VISIBLE);
                        setInputEditVisible(false);
                    }
                } else {
                    updateSendState(HomeFragment.this);
                }

                // Input is capped at 80000 characters by keeping only the first 80000.
                // setInputText calls setText, which runs this watcher again, but the second pass
                // sees exactly 80000, so it does not truncate twice. setText also resets the
                // cursor, so it is moved back to the end.
                if (inputEditText.getText().length() > 80000) {
                    String truncated = inputEditText.getText().toString().substring(0, 80000);
                    setInputText(truncated, false);
                    ToastUtils.showToastOnMain(rootView.getContext(), "最多可以输入8万字");
                    inputEditText.setSelection(inputEditText.getText().length());
                }
                onInputTextChanged(s);
                // The empty-state prompts are reset only when the item adapter exists and holds no
                // items.
                if (getItemAdapter(HomeFragment.this) != null) {
                    if (getItemAdapter(HomeFragment.this).getItems().isEmpty()) {
                        resetEmptyPrompts(HomeFragment.this);
                    }
                }

            }
        });
        // Returning false leaves the touch unconsumed, so children still receive it after focus is
        // cleared.
        keyboardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // 失去焦点
                inputEditText.clearFocus();
                secondInputEditText.clearFocus();
                dismissKeyboardState(HomeFragment.this);

                return false;
            }
        });

        // The tag is prefixed on every call, so calling this twice doubles the prefix.
        keyboardLayout.tag = "HomeFragment " + keyboardLayout.tag;
        setKeyboardListener();
        // 使用独立的触摸监听器类
        layoutPanel.setOnTouchListener(new VoiceTouchListener(this));

    }

    public void setInputText(String content, boolean focusInput) {

        // content must be non-null. Non-empty content switches input mode 1 to 0 before the text
        // is applied.
        if (!content.isEmpty() && inputMode == 1) {
            setInputMode(0);
        }

        inputEditText.setText(content);

        // The cursor is moved only for non-empty text. For an empty string it stays wherever
        // setText leaves it.
        if (!TextUtils.isEmpty(content)) {
            inputEditText.setSelection(inputEditText.getText().length());
        }
        refreshInputVisibility(content);
        refreshPlaceholder();
        if (focusInput) {
            inputEditText.requestFocus();
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is toggled, not forced, and only when the input method manager
                // reports active.
                if (imm != null && imm.isActive()) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    public final void applyBottomDataWithText(HomeBottomData data, String promptText) {
        // For an assistant agent with a PPT model set, both prompt lists are hidden and data is
        // ignored.
        if (isAssistantAgent() && !TextUtils.isEmpty(currentPptModel)) {
            historyRecycler.setVisibility(View.GONE);
            filePromptList.setVisibility(View.GONE);
            return;
        }

        // 处理scene_prompt列表
        if (data != null && data.scene_prompt != null &&
                !CollectionUtils.isCollectionEmpty(data.scene_prompt.list)) {
            for (HomeBottomData.ScenePromptData sceneData : data.scene_prompt.list) {
                if (sceneData == null) {
                    continue;
                }
                // Image and video scenes both fill historyRecycler and adapterChat. Whether
                // promptText is a video decides which one applies, so only one of them fills it
                // for a given text. If the same scene appears more than once, the later entry
                // overwrites the earlier. Lists are only ever made VISIBLE here; with no matching
                // scene, any earlier visibility stays.
                if (TextUtils.equals("image", sceneData.scene) && !MediaUtils.isVideo(getActivity(), promptText)) {
                    // 图片场景
                    historyRecycler.setVisibility(View.VISIBLE);
                    adapterChat.setPrompts(sceneData.prompts, true);
                } else if (TextUtils.equals("file", sceneData.scene)) {
                    // 文件场景
                    filePromptList.setVisibility(View.VISIBLE);
                    adapterPrompt.setPrompts(sceneData.prompts, false);
                } else if (TextUtils.equals("video", sceneData.scene) && MediaUtils.isVideo(getActivity(), promptText)) {
                    // 视频场景
                    historyRecycler.setVisibility(View.VISIBLE);
                    adapterChat.setPrompts(sceneData.prompts, true);
                }
            }
        }
    }

    public final void enterAIEditPage(String paramsJson) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        try {
            // A malformed JSON string is caught and logged below. Missing keys default to "", and
            // an empty imageUrl adds no image_uri extra.
            JSONObject json = new JSONObject(paramsJson);
            String imageUrl = json.optString("imageUrl", "");
            String editType = json.optString("editType", "");
            String assistantId = json.optString("assistantId", "");

            Intent intent = new Intent(context, AIEditActivity.class);
            if (!imageUrl.isEmpty()) {
                intent.putExtra("image_uri", imageUrl);
            }
            // With assistantId missing, the empty string is what gets checked here.
            boolean isAiImage = AgentIdChecker.isSpecialAgent(assistantId);
            intent.putExtra("from_ai_image", isAiImage);
            aiEditLauncher.launch(intent);
        } catch (Exception e) {
            Logger.e("HomeFragment ", "parse enterAIEditPage params error", e);
        }
    }


    public final void initModelViews() {
        remainTokenText = rootView.findViewById(R.id.tv_remain_token);

        assistantLayout = rootView.findViewById(R.id.ll_model_change);
        layoutSearch = rootView.findViewById(R.id.ll_model_value);
        chatModeNetworkLayout = rootView.findViewById(R.id.ll_chatmode_network);
        iconImage = rootView.findViewById(R.id.iv_network_icon);
        networkTitle = rootView.findViewById(R.id.tv_network_title);


        fileLayout = rootView.findViewById(R.id.ll_chatmode_zero);
        iconSwitch = rootView.findViewById(R.id.iv_zero_icon);
        counterText = rootView.findViewById(R.id.tv_zero_title);

        refreshEmptyView();
    }

    public void updateInputTextColor() {
        // Dark mode is read from the app context. Colors are set only while attached, because
        // getResources needs a context.
        if (ThemeUtils.isDarkMode(AppContext.getInstance().getContext())) {
            if (getContext() != null) {
                inputEditText.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            if (getContext() != null) {
                inputEditText.setTextColor(getResources().getColor(R.color.engine_text));
            }
        }
    }


    public void updateAgentTaskIcon(AgentSubscribeResponse response) {
        subscribeItems = response.getSubscribeList();
        // response must be non-null. A null or empty subscribe list shows the no-task icon.
        if (subscribeItems != null && !subscribeItems.isEmpty()) {
            agentTaskIcon.setImageResource(R.drawable.icon_has_agent_task);
        } else {
            agentTaskIcon.setImageResource(R.drawable.icon_no_agent_task);
        }
    }

    public final void checkChanceAndStart() {

        // 当前已登录
        if (AppConfig.getInstance().isLoggedIn()) {
            startK12VoiceCall(false);
            return;
        }

        // 当前未登录
        AMServer.getChatStatus(new AMRetrofitCallback() {
            @Override
            public void success(Object data) {
                // The untyped callback casts to LoginData. Any other type would throw
                // ClassCastException.
                success((LoginData) data);
            }

            public void success(LoginData data) {
                if (data.has_chance) {
                    dispatchStartK12VoiceCall(HomeFragment.this, false);
                } else {
                    LoginActivity.gotoLoginActivity(getActivity());
                }
            }

            @Override
            public void failed(int code, String msg) {
                LoginActivity.gotoLoginActivity(getActivity());
            }
        });
    }

    public void initPptModel() {
        // With a PPT model set, the model value is hidden and the assistant switch is disabled.
        // Otherwise both are restored.
        if (!TextUtils.isEmpty(currentPptModel)) {
            Logger.info("HomeFragment ", "获取mCurrentPPtModel初始化");
            agentTaskLayout.setVisibility(View.GONE);
            guideView.setVisibility(View.GONE);
            refreshSessionView();

            layoutSearch.setVisibility(View.GONE);
            assistantLayout.setEnabled(false);
        } else {
            layoutSearch.setVisibility(View.VISIBLE);
            assistantLayout.setEnabled(true);
        }
        PptModelHelper.setupModeBar(this,hasLocation,assistantId2, rootView, new PptModelHelper.PptModelHost() {
            @Override
            public void startNewConversation() {
                forwardPrepareNewSession(HomeFragment.this);
            }

            @Override
            public boolean hasUnfinishedConversation() {
                return isNewSessionStarted(HomeFragment.this);
            }

            @Override
            public String getAutoNetworkFlag() {
                return getSessionMode(HomeFragment.this);
            }

            @Override
            public String getCurrentPPtModel() {
                return currentPptModel;
            }

            @Override
            public void setAutoNetworkFlag(String value) {
                setPptModeFlag(HomeFragment.this, value);
                // Flag "1" with an empty input hides the edit text. Any other value leaves it
                // alone.
                if (TextUtils.isEmpty(inputEditText.getText()) && TextUtils.equals("1", value)) {
                    setInputEditVisible(false);
                }
            }

            @Override
            public UploadFileManager getUploadFiles() {
                return uploadFileManager;
            }

            @Override
            public String getInputUrl() {
                return inputText;
            }

            @Override
            public boolean hasUnsupportedContent() {
                return isVoicePausedFor(HomeFragment.this);
            }

            @Override
            public void setCurrentPPtModel(String pptModel) {
                // The flag becomes "1" on every call, even when pptModel is empty. The new session
                // starts before the view state is reset.
                setPptModeFlag(HomeFragment.this, "1");
                currentPptModel = pptModel;
                if (isNewSessionStarted(HomeFragment.this)) {
                    startNewSessionInternal(HomeFragment.this);
                }

                resetViewState(HomeFragment.this);
                if (!TextUtils.isEmpty(currentPptModel)) {
                    agentTaskLayout.setVisibility(View.GONE);
                    guideView.setVisibility(View.GONE);
                    forwardSendText(HomeFragment.this, currentPptModel);
                    getToolbarLayout(HomeFragment.this).setVisibility(View.GONE);
                    assistantLayout.setEnabled(false);

                } else {
                    forwardSendText(HomeFragment.this, "");
                    getToolbarLayout(HomeFragment.this).setVisibility(View.VISIBLE);
                    assistantLayout.setEnabled(true);
                    // Outside the PPT agent, the guide shows only when allowed, and the task
                    // layout is hidden either way.
                    if (!AgentTypeChecker.isPptAgent(assistantId2)) {
                        if (shouldShowGuide()) {
                            guideView.setVisibility(View.VISIBLE);
                        }
                        agentTaskLayout.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(inputEditText.getText())) {
                        setInputEditVisible(false);
                    }
                }
                // History state is refreshed in both branches.
                updateHistoryState(HomeFragment.this);

            }
        });
    }
    public RelativeLayout bottomBar2;
    public String bannerText;
    public String agentFrom;
    public String agentId3;
    public TextView keyboardHintView;
    public String eventCallJs;
    public String eventNativeBridge;
    public String eventPhotoRequest;

    public String historyConfig;
    public String aiSpecialId;
    public String cameraTag;
    public String chatMode2;
    public String eventUpdateChatMode;

    public RelativeLayout rootLayout2;
    public int currentIndex;

    /**
     * State -3 means the keyboard opened and -2 means it closed; any other value is ignored. Both
     * branches update the global keyboardShown flag first, so it stays accurate even when the
     * close branch returns early.
     */
    public void onKeyboardStateChanged(int state) {
        if (state == KeyboardLayout.KEYBOARD_STATE_SHOW) {
            Logger.info("HomeFragment onKeyBoardStateChange 111: " + state + ", height: " + rootView.getHeight());
            hasNewsTags = true;
            AppConfig.getInstance().keyboardShown = true;
            if (layoutMode == 1) {
                //键盘弹出,更改附件的外边距
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fileOperateLayout.getLayoutParams();
                // While the keyboard is up, the attachment layout is pulled down by bottomOffset
                // through a negative margin. The close branch and checkPhotoRequest reset the
                // margin to 0.
                layoutParams.bottomMargin = -bottomOffset;
                fileOperateLayout.setLayoutParams(layoutParams);
            }

            // Posting defers hiding until after the current layout pass, so the views are hidden
            // once the resize from the keyboard has been applied.
            maskView.post(() -> {
                hideContentViews();

            });
        } else if (state == KeyboardLayout.KEYBOARD_STATE_HIDE) {
            Logger.info("HomeFragment onKeyBoardStateChange 222: " + state + ", height: " + rootView.getHeight() + " , thread:" + Thread.currentThread().getName());
            hasNewsTags = false;
            AppConfig.getInstance().keyboardShown = false;
            // When blocked, the margin restore, the agent refresh and the bottom bar reset are all
            // skipped, but the keyboard flags above have already been cleared.
            if (isBlocked()) return;

            // Rebuild the agent view only when it was hidden and no drag is in progress, so an
            // active drag is not disturbed.
            if (!isDragging && agentContainer.getVisibility() == View.GONE) {
                refreshAgentView();
            }
            if (layoutMode == 1) {
                //键盘收起，恢复附件的外边距
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fileOperateLayout.getLayoutParams();
                layoutParams.bottomMargin = ScreenUtils.dpToPx(getActivity(), 0.0F);
                fileOperateLayout.setLayoutParams(layoutParams);
            }

            // With no current agent an empty id is checked, which lets the content views be shown
            // again.
            boolean isSpecialAssistant = AgentTypeChecker.isAssistantId(currentAgent != null ? currentAgent.getAssistant_id() : "");
            if (!isSpecialAssistant) {
                maskView.post(() -> {
                    showContentViews();
                });
            }

            // 键盘收起，不显示底部bar
            improveLayout.setVisibility(View.GONE);
            backgroundView.setVisibility(View.GONE);

            updateHistoryListVisibility();
        }
    }

    /**
     * chat_mode falls back to an empty string when no global mode is set. A logged-in user's local
     * chatMode overrides the global value. selected_model is left unset when empty, and
     * is_networking is true only for the exact string "1".
     */
    public void sendConfigUpdate() {
        SearchImg searchImg = new SearchImg();
        if (!TextUtils.isEmpty(AppConfig.getInstance().getChatMode())) {
            searchImg.chat_mode = AppConfig.getInstance().getChatMode();
        } else {
            searchImg.chat_mode = "";
        }
        if (!TextUtils.isEmpty(AppConfig.getInstance().getSelectedModel())) {
            searchImg.selected_model = AppConfig.getInstance().getSelectedModel();
        }
        if (AppConfig.getInstance().isLoggedIn()  && !TextUtils.isEmpty(chatMode)) {
            searchImg.chat_mode = chatMode;
        }
        searchImg.is_networking = TextUtils.equals("1", networkingFlag);
        String params = JsonUtils.toJson(searchImg);
        callWebEvent("updateConfig", params);
    }

    public final void startK12VoiceCall(boolean isVideo) {
        resetInputFields();

        // Record which permission flow is pending so the result can be routed to the voice call.
        pendingPermission = "permission_request_record_audio_voice_call";
        // Clear focus and run the keyboard helper before launching the call screen.
        inputEditText.clearFocus();
        ViewCompat.getWindowInsetsController(inputEditText).hide(WindowInsetsCompat.Type.ime());
        K12Activity.launch(getActivity(), callMode.name(), isVideo, null, null, null, callAdapter);
    }

    /**
     * A null or empty list is ignored, so the helper keeps its previous items rather than being
     * cleared.
     */
    public final void setPickedFiles(ArrayList list) {
        if (CollectionUtils.isCollectionEmpty(list)) {
            return;
        }

        if (fileDownloadHelper != null) {
            fileDownloadHelper.setItems(list);
            fileDownloadHelper.notifyDataSetChanged();
        }
    }

    public void setKeyboardListener() {
        // 监听键盘高度变化
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKbdStateListener() {
            @Override
            public void onKbdStateChanged(int state,int height) {
                Logger.info("HomeFragment onKeyBoardStateChange: " + state + ", height: " + rootView.getHeight());
                // Keyboard changes are forwarded only when the hint view is gone, no audio call is
                // enabled, no location provider is active and no file is uploading.
                // Otherwise the layout is left untouched.
                boolean isLocationPresent = HomeFragment.getLocationProvider(HomeFragment.this) != null
                        && HomeFragment.getLocationProvider(HomeFragment.this).isActive();
                if (keyboardHintView.getVisibility() == View.GONE && !HomeFragment.isAudioCallEnabledFor(HomeFragment.this)
                        && !isLocationPresent && !HomeFragment.isUploadingFileFor(HomeFragment.this)) {
                    HomeFragment.this.onKeyboardStateChanged(state);
                }
            }
        });
    }

    public void onPageShown() {

    }

    /**
     * A new uploaded item replaces an existing video but is appended after existing images. For
     * example, two images plus a new URL give three items, while a video plus a new URL gives one.
     */
    public final void addBottomItem(String url, boolean isResult) {
        List uploadItems = new ArrayList<>();
        if (itemAdapter != null && !CollectionUtils.isCollectionEmpty(itemAdapter.getItems())) {
            ImageUploadAdapter.UploadItem item = (ImageUploadAdapter.UploadItem) itemAdapter.getItems().get(0);
            boolean isVideo = MediaUtils.isVideo(getActivity(), item.url);
            if (isVideo) {
                itemAdapter.getItems().clear();
            } else {
                uploadItems.addAll(itemAdapter.getItems());
            }
        }
        ImageUploadAdapter.UploadItem item = new ImageUploadAdapter.UploadItem(null, ImageUploadAdapter.UploadItem.UploadState.SUCCESS);
        item.url = url;
        item.label = referenceLabel;
        item.isCloud = isResult;
        uploadItems.add(item);

        applyBottomDataWithText(bottomData, url);
        // The adapter is cleared only after its items were copied into uploadItems, because
        // uploadItems is the list that gets re-added.
        itemAdapter.getItems().clear();

        if (!CollectionUtils.isCollectionEmpty(uploadItems)) {
            ImageUploadAdapter.UploadItem firstItem = (ImageUploadAdapter.UploadItem) uploadItems.get(0);
            boolean isVideo = MediaUtils.isVideo(getActivity(), firstItem.uri);
            if (isVideo) {
                // A video as the first item limits the list to 1 entry; otherwise up to 10 are
                // allowed.
                itemAdapter.setMaxCount(1);
            } else {
                itemAdapter.setMaxCount(10);
            }
        }

        boolean enabled = isInputImageEnabled();
        // Image-input mode forces a limit of 1 whatever the media type, so it must run after the
        // video check.
        if (enabled) {
            itemAdapter.setMaxCount(1);
        }

        itemAdapter.addItems(getActivity(), uploadItems);
        // inputText holds the uploaded URLs as JSON and is rebuilt after every add.
        inputText = JsonUtils.toJson(itemAdapter.getUploadedUrls());
    }

    public AudioPlayer createTtsPlayer() {
        return ReferenceProvider.INSTANCE.create(ttsConfig, assistantId2);
    }


    public final void refreshEmptyView() {
        // Touching views or resources of a detached fragment would fail, so return early.
        if (getContext() == null || !isAdded()) return;
        boolean pptModelState = bottomData != null && bottomData.starter != null;
        if (pptModelState) {
            HomeBottomData.StarerMode starter = bottomData.starter;
            setPickedFiles(starter.list);
        }

        initPptModel();
    }

    public void setPendingStatus(String id) {
        entryPoint = id;
    }

    /**
     * Users who are not logged in are checked with the server first. Only a reply with has_chance
     * proceeds, and both a failed call and has_chance false open the login screen.
     */
    public final void requestCallPermission(boolean isVideo) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                @Override
                public void failed(int errorCode, String message) {
                    LoginActivity.gotoLoginActivity(getActivity());
                }

                @Override
                public void success(LoginData data) {
                    if (data.has_chance) {
                        HomeFragment.dispatchStartVoiceCall(HomeFragment.this, isVideo);
                    } else {
                        LoginActivity.gotoLoginActivity(getActivity());
                    }
                }
            });
        } else {
            startVoiceCall(isVideo);
        }
    }

    public final void refreshBottomBar() {
        ttsPlayer = createTtsPlayer();
        ttsPlayer.registerTTSStateListener(new TtsStateListener() {
            @Override
            public void onStateResult(TTSData data) {
                HomeFragment.forwardTtsData(HomeFragment.this, data);
                HomeFragment.forwardTtsResult(HomeFragment.this, data);
            }
        });
    }

    public void resetState() {
        cameraAllowed = true;
        hasLocation = false;
        rootLayout.setVisibility(View.GONE);
        resetInputFields();
        startNewSession();
        refreshAgentView();
        resetInputAfterSend();
    }

    public final void refreshSessionView() {
        callWebEvent("getConversationStatus", "");
        // The hint is refreshed 200 ms after requesting the conversation status from the page.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            updateInputHint();
        }, 200);
    }

    public final void notifyStreamTts(TTSData data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", data.getId());
            jsonObject.put("state", data.getState() + "");
            jsonObject.put("platform", "js");
            jsonObject.put("type", data.getVoiceCallTtsData().getType());
            Logger.info("xuxinming callJS streamTtsCallback called. param: " + jsonObject.toString());
            callWebEvent("streamTtsCallback", jsonObject.toString());
        } catch (JSONException e) {
            Logger.error("HomeFragment  failed to updateTTSViewInGLM4H5, because occur exception:" + e.getMessage());
        }
        // The tracked TTS state is cleared even when building the JSON failed, so the next
        // notification is accepted for any id.
        ttsData = null;
    }

    public void requestCall(boolean isVideo) {
        requestCallPermission(isVideo);
    }

    public final void findTitleViews() {
        titleCenterLayout = rootView.findViewById(R.id.layout_title_center);
        clearIcon = rootView.findViewById(R.id.iv_title_center_left_avatar);
    }

    /**
     * Null data is dropped. While a TTS item is tracked, updates for a different id are dropped,
     * as are updates that the tracked state reports as continued playing or continued failure.
     * Only a real change is stored and forwarded.
     */
    public final void notifyTtsState(TTSData data) {
        if (getActivity() == null) return;
        Logger.error("xuxinming notifyTTSState called. current thread:" + Thread.currentThread().getName() + ",data:" + data);
        if (data == null) return;

        if (ttsData != null) {
            Logger.info("xuxinmingmTTSData id:" + ttsData.getId() + ", state:" + ttsData.getState());
        }
        Logger.info("xuxinming id:" + data.getId() + ", state:" + data.getState());

        if (ttsData != null && !TextUtils.equals(data.getId(), ttsData.getId())) {
            Logger.error("xuxinming mTTSData's id:" + ttsData.getId() + ", data id:" + data.getId());
            return;
        }

        if (ttsData != null && ttsData.isContinuePlaying(data)) {
            Logger.error("xuxinming , isContinuePlaying true");
            return;
        }

        if (ttsData != null && ttsData.isContinueFailed(data)) {
            Logger.error("xuxinming , isContinueFailed true");
            return;
        }

        // A clone is stored so that later changes to the caller's object cannot alter the tracked
        // state.
        ttsData = data.clone();
        notifyTtsResult(data);
    }


    public void setPageSource(String source) {
        this.pageSource = source;
    }

    public final void notifyTtsResult(TTSData data) {
        // The first path sends tts_callBack with platform native or js depending on isTtsEnabled.
        // Every other agent source sends streamTtsCallback instead. Both paths end with ttsData
        // set to null.
        if (TextUtils.equals(agentFrom, "GLM-3")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", data.getId());
                jsonObject.put("state", data.getState() + "");
                jsonObject.put("platform", (isTtsEnabled ? "native" : "js"));
                Logger.info("HomeFragment  tts_callBack:" + jsonObject.toString());
                Logger.info("xuxinming callJS tts_callBack called. param: " + jsonObject.toString());
                callWebEvent("tts_callBack", jsonObject.toString());

            } catch (JSONException e) {
                Logger.error("HomeFragment  failed to notifyTTSResult, because occur exception:" + e.getMessage());
            }
            ttsData = null;
        } else {
            notifyStreamTts(data);
        }
    }

    public final void callJs(String callJsMethod, String param) {
        if (TextUtils.isEmpty(callJsMethod)) {
            return;
        }
        Logger.info("HomeFragment " + callJsMethod + " --- " + param);
        Analytics.getInstance().sendEvent("pf", "jsb", callJsMethod, historyConfig);
        try {
            // URL encoding turns quotes and spaces into percent escapes so they stay inside the
            // single-quoted JavaScript argument. Replacing + with %20 keeps spaces as %20, for
            // example "a b" becomes "a%20b".
            param = URLEncoder.encode(param, "UTF-8").replaceAll("\\+", "%20");
        } catch (Exception e) {
            Logger.error("HomeFragment  failed to evaluateJavascript, because occur e:" + e);
        }
        String script = "javascript:ChatglmOpenNativeBridge.calljs('" + callJsMethod + "', '" + param + "')";
        Logger.info("HomeFragment " + callJsMethod + "callJs: " + script);
        // The evaluation result arrives asynchronously on the main thread and is passed to
        // onEmptyEvent.
        webView.getWebView().evaluateJavascript(script, s -> {
            onEmptyEvent(s);
        });
    }

    public void onPageHidden() {
    }

    public void onViewPaused() {

    }

    public void checkPhotoRequest() {
        if (isSpecialAssistant()) {
            String info = "conversation_status_request_photo";
            pendingQuery = info;
            if (ConversationStatusUtil.INSTANCE.isPhotoRequest(info)) {
                trackBoxIconClick();
            } else if (ConversationStatusUtil.INSTANCE.isVoiceCallRequest(pendingQuery)) {
                requestCall(false);
            }
        } else {
            if (fileOperateLayout != null) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) fileOperateLayout.getLayoutParams();
                Logger.debug("HomeFragment ", "setSelectPhotoShow: " + System.currentTimeMillis() + ",  mSelectPhoto.bottomMargin=" + mlp.bottomMargin);
                // A negative margin left over from the keyboard-open state would hide part of the
                // layout, so it is reset to 0 before the selector is shown.
                if (mlp.bottomMargin < 0) {
                    mlp.bottomMargin = 0;
                    fileOperateLayout.setLayoutParams(mlp);
                }
            }
            String info = "conversation_status_request_photo";
            pendingQuery = info;
            showPhotoSelector();
        }
    }

    public final void updateTtsData(TTSData data) {
        // Null data hides the bottom bar and leaves the tracked state unchanged.
        if (data == null) {
            bottomBarLayout.setVisibility(View.GONE);
            return;
        }

        ttsData = data.clone();
        // A completed item is not kept, so a new id is accepted next.
        if (data.isCompleted()) {
            ttsData = null;
        }
    }


    public String stripAssistantPrefix(String channelId) {
        // "assistant_" is 10 characters long, so "assistant_abc" becomes "abc". Empty or null ids,
        // and ids without the prefix, are returned unchanged.
        if (!TextUtils.isEmpty(channelId) && channelId.startsWith("assistant_")) {
            return channelId.substring(10);
        }
        return channelId;
    }

    public void onViewResumed() {
    }

    public void onViewStopped() {

    }


    public final void hideFileOperateLayout() {
        // Nothing happens unless the layout is visible. It slides down by bottomOffset over 100
        // ms.
        if (fileOperateLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(fileOperateLayout, "translationY", bottomOffset);
            animator.setDuration(100);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Translation is reset after hiding, so the next show starts from its normal
                    // position. The panel's layoutMode returns to 0 (closed).
                    fileOperateLayout.setTranslationY(0);
                    fileOperateLayout.setVisibility(View.GONE);
                    HomeFragment.setLayoutModeOf(HomeFragment.this, 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }

    }

    public final void updateTitleText(String keyword) {
        if (modeNameText == null) {
            return;
        }

        if (!TextUtils.isEmpty(keyword)) {
            // The original title is saved only once, so repeated keyword updates do not overwrite
            // it with a model name.
            if (TextUtils.isEmpty(bannerText)) {
                bannerText = modeNameText.getText().toString();
            }

            String modelName = ModelConfigManager.getSelectedModelName();
            if (!TextUtils.isEmpty(modelName)) {
                modeNameText.setText(modelName);
            }
        } else if (TextUtils.isEmpty(keyword) && !TextUtils.isEmpty(bannerText)) {
            modeNameText.setText(bannerText);
            bannerText = null;
        }
    }

    public void checkFaceInfoConsent() {
        // The consent dialog appears only when face info is enabled, the current agent matches the
        // assistant id check and the channel check passes. In every other case the camera opens
        // directly.
        if (!AppConfig.getInstance().isFaceInfoConfirmEnabled()) {
            openCamera();
            return;
        }
        String assistantId = currentAgent != null ? currentAgent.getAssistant_id() : "";
        boolean isAssistantId = AgentTypeChecker.isAssistantId(assistantId);
        if (!isAssistantId) {
            openCamera();
            return;
        }

        if (!ChannelUtils.isOppoChannel(AppContext.getInstance().getContext())) {
            openCamera();
            return;
        }

        new ConfirmDialog(rootView.getContext(), getActivity())
                .setTitle(getString(R.string.face_information_use_confirm_title))
                .setDescription(getString(R.string.face_information_use_confirm_desc))
                .setOkText(getString(R.string.face_information_use_confirm_ok))
                .setOnClickListener(new ConfirmDialog.Listener() {
                    @Override
                    public void onOkClick() {
                        // Confirming stores false in the consent setting and then continues the
                        // flow. Cancelling does nothing, so the camera is not opened.
                        AppConfig.getInstance().setFaceInfoConfirmEnabled(false);
                        HomeFragment.forwardOpenCamera(HomeFragment.this);
                    }

                    @Override
                    public void onCancelClick() {
                    }
                })
                .show();
    }

    public boolean isInputImageEnabled() {
        String agentId = getAgentId();
        // Only this one agent id enables image-input mode.
        return TextUtils.equals("65a232c082ff90a2ad2f15e2", agentId);
    }

    public void showCancelCollectDialog(String id) {
        Analytics.getInstance().sendPageView("collect", "collect_pop");
        new CustomAlertDialog(getActivity())
                .build()
                .reset()
                .setTitle(R.string.cancel_collect_dialog_title)
                .setMessage(R.string.cancel_collect_dialog_content)
                .setNegativeButton(R.string.cancel_collect_dialog_btn_cancel, R.color.gray, view1 -> {
                    trackCollectPopCancel(view1);
                })
                .setPositiveButton(R.string.cancel_collect_dialog_btn_confirm, R.color.phone_code_resend, view -> {
                    onCollectConfirmClick(id, view);
                }).show();
    }


    public void hideAvatarAnimated() {
        sendButton.animate()
                .alpha(0f)
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(150)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {

                    @Override
                    public void run() {
                        // Alpha and scale are restored after hiding, so the button appears at full
                        // size the next time it is made visible.
                        sendButton.setVisibility(View.GONE);
                        getTipLayout(HomeFragment.this).setVisibility(View.GONE);
                        sendButton.setAlpha(1f);
                        sendButton.setScaleX(1f);
                        sendButton.setScaleY(1f);
                        updateImageButtonVisibility();
                        // The voice icon comes back only in input mode 0.
                        if (inputMode == 0)
                            getClearButton(HomeFragment.this).setVisibility(View.VISIBLE);

                    }
                })
                .start();
    }

    public final void setupPhotoUpload(Uri uri) {
        UploadViewState.applyUploadResult(uploadFileManager, () -> {
            hideFileOperateLayout();
        }, () -> {
            scrollWebViewToBottom();
        }, sendButton, adapterChat, historyRecycler, attachLayout, (bottomData, label) -> {
            dispatchBottomItemSelected(HomeFragment.this, (HomeBottomData) bottomData, label);
        }, bottomData, uri, horizontalRecyclerView);
    }
    public String conversationStatus;
    public LinearLayout footerLayout;
    public HorizontalRecyclerView toolRecyclerView;
    public ActivityResultLauncher questionLauncher;
    public ActivityResultLauncher dialogCamera;
    public ActivityResultLauncher dialogFile;
    public ActivityResultLauncher agentAdapter;
    public LinearLayout tipsLayout;
    public ImageView backIcon;
    public String welcomeSessionId;
    public TextView tipsText;
    public LinearLayout actionLayout;
    public ImageView menuIcon;
    public View emptyView;
    public String chatTitle;
    public String defaultTitle;
    public boolean batchEditState;
    public List selectedItems;
    public String pageFrom;
    public String botFromSource;
    public String lastVersion;
    public boolean haiPaiChatPending;
    public String currentRoleId;
    public String isTtsPlaying;
    public boolean isImageSearch;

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
                NativeCallUtil.handleNativeCall(action, param, activity, webView.getWebView(), new ShareUtil.ShareCallback() {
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
                    currentPage = pagePhoto;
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
                    if (ChatNavigator.INSTANCE.requireLogin(activity)) {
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
                        FestivalActivity.startFestivalActivity(activity, from);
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
                final String requestedColor = jsonObject.getString("color");
                final String statusColor;
                if (TextUtils.isEmpty(requestedColor)) {
                    statusColor = "#7F000000";
                } else {
                    statusColor = requestedColor;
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
                    if (ChannelUtils.isBydChannel(AppContext.getInstance().getContext())) {
                        TtsReporter.reportPlayResult(ttsData.getLogId(), ttsData.getPlayResult());
                        return;
                    }
                    if (voiceCallFragment != null && voiceCallFragment.isAdded()) {
                        voiceCallFragment.onTtsDataChanged(ttsData);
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
                        agentContainer.post(() -> {
                            agentContainer.setVisibility(View.GONE);
                        });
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
                    applyCollectionState(value);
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
                    AgentManagerDialogFragment.showShareFragment(getChildFragmentManager(), shareParams);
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
                    openDataHelperDetail(itemList);
                });
            } catch (JSONException e) {
            }
        } else if (action.equals("showAllNews")) {
            try {
                JSONObject jsonObject = new JSONObject(param);
                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                    showAllNews(jsonObject.toString());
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
                    onFilePreview(fileData);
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
                    DownloadUtil.downloadBatch(historyList, downloadListener);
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
                    DownloadUtil.downloadBatch(historyList, downloadListener);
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
                    openAgentCommunity(url, params, forceDarkAllowed);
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
                    setAppId(HomeFragment.this, HomeFragment.this.assistantId2);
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
                        }).show(getChildFragmentManager(), "FirstMemoryDialog");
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
                        if (getLastScreenshotUri(HomeFragment.this) != null && !TextUtils.isEmpty(qr_code)) {
                            forwardShowImage(HomeFragment.this, getLastScreenshotUri(HomeFragment.this), qr_code);
                            setLastScreenshotUri(HomeFragment.this, null);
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
    public boolean uploadFromBottomBar;
    public String draftPrompt;
    public boolean agentLoaded;
    public boolean newsFromHome;
    public TextView subscribeTextView;
    public String savedTitle;
    public String uploadedFilePath;
    public boolean locationFailed;
    public boolean searchTriggered;
    public boolean chatStarted;
    public boolean historyLoaded;
    public String subscribeTag;
    public HorizontalRecyclerView tagRecyclerView;
    public String sessionId;
    public TextView tipTextView;
    public String historyId;
    public RelativeLayout topBarLayout;
    public VisibilityAwareLinearLayout newsLayout;
    public int collapsedHeight;
    public int expandedHeight;
    public boolean pageVisible;
    public String currentAgentName;
    public float touchDownY;
    public List videoUrls;
    public String pdfUrl;
    public String pdfFileName;
    public String pdfSource;
    public String modelId;
    public boolean newsLoaded;
    public boolean isGenerating;
    public String permissionScene;
    public String albumTag;
    public String audioTag;
    public String lastInput;
    public String locationTag;
    public String storageTag;
    public String notifyTag;
    public String voiceText;
    public boolean voiceStarted;
    public DownloadUtil.BatchDownloadListener videoDownloadListener;

    /**
     * The permission is checked again, so the camera opens only when every camera permission was
     * granted.
     */
    @AfterPermissionGranted(1001)
    public void capturePhotoImage() {
        if (EasyPermissions.hasPermissions(getActivity(), cameraPermissions)) {
            openCamera();
        }
    }

    @Override
    public void onPageData(String data) {
        super.onPageData(data);

        onAgentDataLoaded(data);

    }

    /**
     * The album opens directly unless face info is enabled, the agent is an assistant and the
     * channel check passes. Only then is the confirm dialog shown, and cancelling it leaves the
     * album closed.
     */
    public void showFaceInfoConfirmDialog() {
        boolean faceInfoEnable = AppConfig.getInstance().isFaceInfoConfirmEnabled();
        if (!faceInfoEnable) {
            CameraUtils.openPhotoAlbum(dialogLogin);
            return;
        }
        String assistantId = currentAgent != null ? currentAgent.getAssistant_id() : "";
        if (!AgentTypeChecker.isAssistant(assistantId)) {
            CameraUtils.openPhotoAlbum(dialogLogin);
            return;
        }
        boolean channelAlreadyConfirm = ChannelUtils.isOppoChannel(AppContext.getInstance().getContext());
        if (!channelAlreadyConfirm) {
            CameraUtils.openPhotoAlbum(dialogLogin);
            return;
        }

        ConfirmDialog confirmDialog = new ConfirmDialog(rootView.getContext(), getActivity());
        confirmDialog
                .setTitle(getString(R.string.face_information_use_confirm_title))
                .setDescription(getString(R.string.face_information_use_confirm_desc))
                .setOkText(getString(R.string.face_information_use_confirm_ok))
                .setOnClickListener(new ConfirmDialog.Listener() {
            @Override
            public void onOkClick() {
                AppConfig.getInstance().setFaceInfoConfirmEnabled(false);
                CameraUtils.openPhotoAlbum(HomeFragment.this.dialogLogin);
            }

            @Override
            public void onCancelClick() {
            }
        }).show();
    }

    /**
     * True only for the "photo_question" page type.
     */
    public final boolean isInputImageVisible() {
        return TextUtils.equals(pageType, "photo_question");
    }

    public void onUploadStart(String fileName) {

    }

    /**
     * Send-button rules. With attachments, it is disabled while generating, when every upload
     * failed, or when none has finished uploading. Without attachments, it follows whether the
     * input has text, and an empty input also hides the input image.
     */
    public final void hideLoadingState() {
        int itemCount = uploadFileManager.getItemCount();
        if (itemCount > 0) {
            if (isRequesting) {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4f);
            } else {
                if (uploadFileManager.isAllUploadFailed()) {
                    sendButton.setEnabled(false);
                    sendButton.setAlpha(0.4f);
                } else {
                    boolean b = uploadFileManager.hasUploadedFile();
                    if (b) {
                        sendButton.setEnabled(true);
                        sendButton.setAlpha(1.0f);
                    } else {
                        sendButton.setEnabled(false);
                        sendButton.setAlpha(0.4f);
                    }
                }
            }
        } else {
            if (inputEditText.getText() != null && inputEditText.getText().length() >= 1) {
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0f);
            } else {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4f);
                hideInputImage();
            }
        }
    }

    /**
     * The analytics event is sent before the empty-selection check, so a cancelled pick is still
     * logged. uploadFromBottomBar only affects this one event and is cleared right after.
     */
    public void addPickedMedia(List selected) {
        HashMap<String, String> actionParams = new HashMap<>();
        actionParams.put("ct", "file_uploaded_pop");
        actionParams.put("asid", "65940acff94777010aa6b796");
        actionParams.put("ctvl", "图片");
        actionParams.put("pds", !uploadFromBottomBar ? "输入框" : "底部导航栏");

        Analytics.getInstance().sendPageViewWithParams("chat", actionParams);

        uploadFromBottomBar = false;

        // Nothing is uploaded once the fragment is detached or nothing was picked. A null
        // fileUploader also makes this call a no-op.
        if (getActivity() == null || CollectionUtils.isCollectionEmpty(selected)) {
            return;
        }
        if (fileUploader != null) {
            fileUploader.upload(selected, assistantId2, false, new MediaUploader.UploadCallback() {
                @Override
                public void onUploadFailed(Uri contentUri, String errorMessage, int errorCode, boolean hasCameraError) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtils.showToastAsync(errorMessage);
                    }
                    // A 401 from any single item starts re-login, in addition to any toast.
                    if (errorCode == 401) {
                        LoginUtils.reLogin(null);
                    }
                }

                @Override
                public void onUploadStarted(Uri contentUri) {
                    HomeFragment.forwardUri(HomeFragment.this, contentUri);
                    setLoadingMore(HomeFragment.this, false);
                }

                @Override
                public void onUploadSucceeded(Uri contentUri, String errorMessage, String errorCode) {
                    // The errorMessage argument is used as the file path here. Only a video sets
                    // uploadedFilePath and stores the video model.
                    if (MediaUtils.isVideo(getActivity(), errorMessage)) {
                        uploadedFilePath = errorMessage;
                        setLoadingMore(HomeFragment.this, true);
                        UploadViewState.putVideoModel(getActivity(), HomeFragment.buildUploadParams(HomeFragment.this),
                                uploadedFilePath, contentUri, errorCode, errorMessage);
                    }
                }

                @Override
                public void onUploadFinished(boolean uploadSuccess, String firstErrorMsg) {
                    if (uploadSuccess) {
                        onUploadSuccess(HomeFragment.this);
                        // On success, uploadedFilePath is overwritten with firstErrorMsg unless
                        // the page comes from history.
                        if (!isFromHistoryFor(HomeFragment.this)) {
                            uploadedFilePath = firstErrorMsg;
                        }
                    } else {
                        onUploadFailure(HomeFragment.this);
                    }
                }
            }, getActivity());
        }
    }

    /**
     * takeScreenshotShare runs 200 ms after the grant on the root view. It still bails out if a
     * dialog or the keyboard is showing at that point.
     */
    @AfterPermissionGranted(1007)
    public void doShareScreenshot() {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeFragment.this.takeScreenshotShare();
            }
        }, 200L);
    }

    @AfterPermissionGranted(1004)
    public void downPDFToStorage() {
        // Storage access is checked again before the PDF download starts.
        if (hasStoragePermission(getActivity())) {
            DownloadUtil.downloadPdf(pdfUrl, pdfFileName, pdfSource,
                    (fileName, uri) -> sendExportPdfFinish(fileName, uri));
        }
    }

    @AfterPermissionGranted(1003)
    public void downVideoToAlbum() {
        // Storage access is checked again before videos are saved to the album.
        if (hasStoragePermission(getActivity())) {
            DownloadUtil.downloadBatch(historyList, downloadListener);
        }
    }

    /**
     * The passed version is the one already held. The response is applied and cached only when its
     * version differs, so an unchanged version skips the view refresh.
     */
    public void loadHomeBottomData(String version) {
        AMServer.getHomeBottomData(version, new AMRetrofitCallback<HomeBottomData>() {
            public void success(HomeBottomData data) {
                handleData(data);
            }

            private void handleData(HomeBottomData data) {
                // only refresh when the server returns a different version
                if (data != null && !TextUtils.equals(data.version, version)) {
                    setHomeBottomData(HomeFragment.this, data);
                    AppConfig.getInstance().cacheHomeBottomData(JsonUtils.toJson(data));
                    HomeBottomData.StarerMode starter = data.starter;
                    if (starter != null) {
                        setStarterList(HomeFragment.this, starter.list);
                    }
                    setBottomInitialized(HomeFragment.this, data);
                    refreshBottomViews(HomeFragment.this);
                }
            }

            public void failed(int code, String msg) {
                // getString needs an attached context, so a failure after detach is ignored.
                if (getContext() == null) {
                    return;
                }
                defaultInputHint = getString(R.string.input_hint_text);
            }
        });
    }

    /**
     * Exact match on entryPoint (the page's key). getAgentId uses the same id for "index_glm4".
     */
    public boolean isAssistantAgent() {
        return "assistant_65940acff94777010aa6b796".equals(entryPoint);
    }

    public void onShareStart() {

    }

    /**
     * Fades and scales the send button from 0 to 1 over 150 ms. The end listener is added right
     * after start and still fires, because the set finishes on a later frame.
     */
    public void animateSendButtonIn() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(sendButton, "alpha", 0f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(sendButton, "scaleX", 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(sendButton, "scaleY", 0f, 1f);

        alpha.setDuration(150);
        scaleX.setDuration(150);
        scaleY.setDuration(150);

        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        alpha.setInterpolator(interpolator);
        scaleX.setInterpolator(interpolator);
        scaleY.setInterpolator(interpolator);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, scaleX, scaleY);
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setView(HomeFragment.this);
            }
        });
    }

    public boolean isSpecialAssistant() {
        // Requires both the config flag and the assistant page.
        return AppConfig.getInstance().isSpecialEnabled() && isAssistantAgent();
    }

    /**
     * The success and failure paths both end with tags shown, the bottom layout gone and the hint
     * visible. An empty server list is replaced with the default tags.
     */
    public void loadNewsTags(boolean fromHome, boolean openTagList) {
        newsFromHome = fromHome;
        AMServer.getNewsTag(new AMRetrofitCallback<NewsTags>() {
            public void success(NewsTags tagsResponse) {
                handleData(tagsResponse);
            }

            private void handleData(NewsTags tagsResponse) {
                getHintView(HomeFragment.this).setVisibility(View.VISIBLE);
                if (tagsResponse.isTagListEmpty()) {
                    tagsResponse.setTagList(TagsData.Companion.generateDefaultNewsTags());
                }
                setNewsTags(HomeFragment.this, tagsResponse);
                getBottomLayout(HomeFragment.this).setVisibility(View.GONE);
                // The tag list opens only when the caller asks for it, on either path.
                if (openTagList) {
                    forwardShowNewsTagsList(HomeFragment.this);
                }

            }

            public void failed(int code, String msg) {
                setNewsTags(HomeFragment.this, new NewsTags(TagsData.Companion.generateDefaultNewsTags(), new ArrayList()));
                getBottomLayout(HomeFragment.this).setVisibility(View.GONE);
                getHintView(HomeFragment.this).setVisibility(View.VISIBLE);
                if (openTagList) {
                    forwardShowNewsTagsList(HomeFragment.this);
                }
            }
        });
    }

    public boolean isNewsEnabled() {
        return false;
    }

    public void onShareEnd() {

    }

    /**
     * Acts only when the adapter holds items. The button is enabled if at least one item
     * succeeded.
     */
    public final void showErrorState() {
        ImageUploadAdapter adapter = itemAdapter;
        if (adapter != null && !adapter.getItems().isEmpty()) {
            sendButton.setVisibility(View.VISIBLE);
            if (itemAdapter.hasSuccess()) {
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0f);
            } else {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4f);
            }
        }
    }

    /**
     * Screenshots taken while the keyboard or a dialog is up are not scanned.
     */
    public void takeScreenshotShare() {
        if (getActivity() == null || chatStateHolder == null || isKeyboardShowing() || isDialogShowing()) {
            return;
        }

        chatStateHolder.scanLatest("from_screenshot");
    }

    /**
     * Child DialogFragments are checked first. Only when none is attached does the activity's
     * overlay-window check decide.
     */
    public final boolean isDialogShowing() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments == null) {
            return false;
        }
        for (Fragment fragment : fragments) {
            if (fragment != null && (fragment instanceof DialogFragment)) {
                return true;
            }
        }
        Logger.debug("--- screenshot DialogFragment show =  false");
        final boolean dialogShown = hasOverlayWindow(getActivity());
        Logger.debug("--- screenshot Dialog show =  " + dialogShown);
        return dialogShown;
    }

    public void onShareSuccess2(String answer) {

    }

    /**
     * Undoes enterShareMode. It returns early once the fragment has no view, because every view
     * below would be unusable.
     */
    public void exitShareMode() {
        if (getView() == null) {
            Logger.warn("HomeFragment  failed to setShareGone, e: view is null.");
            return;
        }

        // The disclaimer is hidden only for an allowed agent that is not disabled. Otherwise its
        // visibility is left unchanged.
        if (AgentFilter.INSTANCE.isAllowedAgent(getAgentId(), conversationId)) {
            if (currentAgent == null || !currentAgent.isAgentDisabled()) {
                agentTaskLayout.setVisibility(View.GONE);
            }
        }

        setIndicatorVisible(true);
        assistantLayout.setVisibility(isAssistantAgent() ? View.VISIBLE : View.GONE);
        agentView.setVisibility(AgentTypeChecker.isAssistant(currentAgent != null ? currentAgent.getAssistant_id() : "") ?
                View.GONE : View.VISIBLE);
        headerText.setVisibility(!isAssistantAgent() ? View.VISIBLE : View.GONE);
        agentNameText.setVisibility(View.GONE);
        layoutSearch.setVisibility(View.VISIBLE);
        bottomBarLayout.setVisibility(ttsData != null ? View.VISIBLE : View.GONE);
        bottomContainer.setVisibility(View.GONE);
        locationHint.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(subTitleText.getText().toString()) && !isAssistantAgent()) {
            subTitleText.setVisibility(View.VISIBLE);
        }
        clearIcon.setVisibility(View.VISIBLE);
        keyboardHintView.setVisibility(View.GONE);
        // Falls back to "ChatGLM" when no title was saved.
        keyboardHintView.setText(TextUtils.isEmpty(savedTitle) ? "ChatGLM" : savedTitle);
        if (isLoggedInState()) {
            // When a chat or history is already present, the starter list keeps its current
            // visibility. It is shown only for an untouched page with no upload, no attachments
            // and no search agent.
            if (!chatStarted && !historyLoaded) {
                if (TextUtils.isEmpty(uploadedFilePath)
                        && uploadFileManager.isAdapterEmpty() && searchAgent == null) {
                    horizontalRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    horizontalRecyclerView.setVisibility(View.GONE);
                }
            }
        } else {
            horizontalRecyclerView.setVisibility(View.GONE);
        }
        if (isImageInputPending()) {
            onPageShown();
        }

        refreshAgentView();
        refreshShareState();
    }

    /**
     * Does nothing without location permission, so a caller has to request it first.
     */
    public final void getLocation() {
        if (EasyPermissions.hasPermissions(getActivity(), locationPermissions)) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService("location");
            LocationFinder locationFinder = new LocationFinder(locationManager);
            locationFinder.requestLocation(new LocationFinder.LocationCallback() {
                @Override
                public void onLocation(Location location) {
                    // A null location goes to onLocationFailed without setting locationFailed.
                    // Only onError sets that flag.
                    if (location != null) {
                        Logger.info("HomeFragment ", "onLocationReceived: 经纬度获取");
                        AppConfig.getInstance().setLocationPending(false);
                        AppConfig.getInstance().latitude = location.getLatitude();
                        AppConfig.getInstance().longitude = location.getLongitude();
                        // The location is pushed on only in search mode. The special assistant
                        // runs the pending query, and every other agent receives the location as a
                        // web event.
                        if (isSearchModeFor(HomeFragment.this)) {
                            setSceneChanged(HomeFragment.this, false);
                            if (isSpecialAssistant()) {
                                HomeFragment.this.searchTriggered = true;
                                onSearch(HomeFragment.this.pendingQuery);
                            } else {
                                callWebEvent("setLocation", JsonUtils.toJson(getLocation2(HomeFragment.this)));
                            }
                            return;
                        }
                        return;
                    }
                    onLocationFailed(HomeFragment.this);
                }

                @Override
                public void onError(String errorMessage) {
                    Logger.info("Location", "Location failed: " + errorMessage);
                    HomeFragment.this.locationFailed = true;
                    onLocationFailed(HomeFragment.this);
                }
            });
        }
    }

    /**
     * When the agent has no assistant id, the "index_glm4" page falls back to the same fixed id
     * that isAssistantAgent matches through entryPoint. Any other page gets the empty id.
     */
    public String getAgentId() {
        String agentId = currentAgent == null ? "" : currentAgent.getAssistant_id();
        if (!TextUtils.isEmpty(agentId)) {
            return agentId;
        }
        return TextUtils.equals(entryPoint, "index_glm4") ? "65940acff94777010aa6b796" : agentId;
    }

    public boolean hasModelId() {
        return AgentTypeChecker.isModelId(assistantId2);
    }

    /**
     * The selection defaults to one before the end of the prompt, so "abc" gives 2. Any value of
     * 80000 or more is clamped to 79999.
     */
    public final void applyInputPrompt(String inputPrompt, Intent intent) {
        setInputText(inputPrompt, false);
        int selectionStart = intent.getIntExtra("input_prompt_selection", inputPrompt.length() - 1);
        if (selectionStart >= 80000) {
            selectionStart = 79999;
        }
        inputEditText.setSelection(selectionStart);
    }

    /**
     * savedTitle is captured before the title is replaced with the share title, so
     * exitShareMode can restore it later.
     */
    public void enterShareMode() {
        assistantLayout.setVisibility(View.GONE);
        resetInputFields();
        agentTaskLayout.setVisibility(View.GONE);
        setIndicatorVisible(false);
        agentView.setVisibility(View.GONE);
        headerText.setVisibility(View.GONE);
        agentNameText.setVisibility(View.VISIBLE);
        layoutSearch.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        savedTitle = keyboardHintView.getText().toString();
        locationHint.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        clearIcon.setVisibility(View.GONE);
        if (isImageInputPending()) {
            featureTitleText.setVisibility(View.GONE);
        }
        keyboardHintView.setVisibility(View.VISIBLE);
        keyboardHintView.setText(getString(R.string.share_title));
        // The special assistant hides the TTS and input rows at once. Every other agent waits 150
        // ms.
        long delay2 = isSpecialAssistant() ? 0L : 150L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomBarLayout.setVisibility(View.GONE);
                agentContainer.setVisibility(View.GONE);
            }
        }, delay2);
        hideFileOperateLayout();
        horizontalRecyclerView.setVisibility(View.GONE);
    }

    @AfterPermissionGranted(1002)
    public void handleRecordAudio() {
        if (AudioPermissionChecker.instance.isAllowed(permissionScene)) {
            requestCall(false);
        }
    }

    /**
     * Does nothing unless querying is enabled in AppConfig.
     */
    public void queryAgentSubscription(final Boolean isNotify) {
        if (!AppConfig.getInstance().isQueryEnabled()) {
            return;
        }
        String agentId = getAgentId();
        AMServerKt.queryAgentTask(agentId).enqueue(new AMRetrofitCallback<AgentSubscribeResponse>() {
            public void success(AgentSubscribeResponse agentSubscribeResponse) {
                handleData(agentSubscribeResponse);
            }

            private void handleData(AgentSubscribeResponse agentSubscribeResponse) {
                // updateAgentTaskIcon runs before subscribeItems is read. With an empty or null
                // list, subscribeAgentTask receives null.
                subscribed = Boolean.TRUE;
                updateAgentTaskIcon(agentSubscribeResponse);
                // when asked to notify, open the first subscription item right away
                if (isNotify && getContext() != null) {
                    AgentSubScribeItem agentTask = subscribeItems != null && !subscribeItems.isEmpty()
                            ? (AgentSubScribeItem) subscribeItems.get(0) : null;
                    subscribeAgentTask(agentTask);
                }
            }

            public void failed(int code, String msg) {
                // The user sees a toast only for a notify request. Background queries fail
                // silently apart from the log.
                if (isNotify) {
                    ToastUtils.showToastAsync("订阅信息获取失败");
                }
                Logger.error("HomeFragment ", "query agent task failed msg" + msg + "code:" + code);
            }
        });
    }

    public boolean hasSubscribeTag() {
        return !TextUtils.isEmpty(background);
    }

    public void onShareCancel() {

    }

    public void resetInput() {
        setInputMode(0);
        inputEditText.clearFocus();
        inputEditText.setGravity(Gravity.LEFT);
    }

    /**
     * permissionScene is set first, so handleRecordAudio can check it after a later grant.
     */
    @AfterPermissionGranted(100)
    public void initVoiceRecord() {
        permissionScene = "permission_request_record_audio_voice_input";
        Analytics.getInstance().sendClick("yuyin", "voice");
        // The network check comes before the permission check, so offline users are never
        // prompted.
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        String[] voice = new String[]{"android.permission.RECORD_AUDIO"};
        if (EasyPermissions.hasPermissions(getActivity(), voice)) {
            startVoiceInput();
            return;
        }
        String[] request = new String[]{"android.permission.RECORD_AUDIO"};
        // The description dialog appears only when the permission has not been denied before. The
        // system request below is made either way.
        if (!EasyPermissions.somePermissionDenied(this, request)) {
            permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(
                    this,
                    "麦克风权限使用说明",
                    "请授权麦克风权限，以便使用语音功能",
                    "tag_audio_permission_info"
            );
        }
        // Request code 1002 routes the grant to handleRecordAudio, not back to this method.
        PermissionRequest permissionRequest = new PermissionRequest.Builder(
                        this,
                        1002,
                        request)
                .setRationale("请授权麦克风权限，以便使用语音功能")
                .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                .build();
        EasyPermissions.requestPermissions(permissionRequest);

        Analytics.getInstance().sendPageView("yuyin", "voice_guide");
    }
    public String conversationId2;
    public ActivityResultLauncher inputPromptLauncher;
    public boolean isUploadingFile;
    public String photoSource;
    public String[] shardPermission;
    public boolean switchOn;
    public String defaultAgentId;
    public int selectedCount;
    public String keyTarget;
    public String pagePhotoAlone;
    public String pageChatMain;
    public boolean popupWasShowing;

    /** Takes the agent of the data as the current agent and shows it (what onAgentData and judgeSendAIEditInfo read). */
    @Override
    public void onAgentParsed(String json) {
        onHandleAgentData(json);
    }

    @Override
    public void onAgentData(String json) {
        super.onAgentData(json);
        // For the "xiaozhi" default agent the JSON is not parsed here, so currentAgent, the
        // statistic fields and the title keep their earlier values. judgeSendAIEditInfo still
        // dereferences currentAgent, so it must already be set.
        if (!TextUtils.equals(defaultAgent, "xiaozhi")) {
            onHandleAgentData(json);
        }
        // judgeSendAIEditInfo rewrites chatMode and conversationId2 before initAgentView and
        // refreshInputState run, so those two see the new mode.
        judgeSendAIEditInfo(json);
        initAgentView(false, true);
        refreshInputState();
    }

    public String getStatisticPds() {
        if (TextUtils.isEmpty(entryPoint)) {
            return "zpqy";
        }
        return entryPoint;
    }

    public boolean isStandalonePage() {
        return false;
    }

    /**
     * Every key read with a default overwrites the field, so a missing "key" clears entryPoint and
     * a missing monitor_source resets defaultType to "agent". chatMode changes only for a mode
     * that passes isSpecialMode, and historyIds changes only when the key is present.
     */
    public void onUpdateStatisticData(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            entryPoint = jsonObject.optString("key", "");
            botFromSource = jsonObject.optString("botFrom", "");

            eduSource = jsonObject.optString("from_source", "");
            defaultType = jsonObject.optString("monitor_source", "agent");
            if (jsonObject.has("chat_mode")) {
                String chatModeKey = jsonObject.optString("chat_mode");
                if (PptModelHelper.isSpecialMode(chatModeKey)) {
                    chatMode = chatModeKey;
                }
            }
            if (jsonObject.has("history_ids")) {
                historyIds = jsonObject.optString("history_ids", "");
            }

            Logger.info("HomeFragment ",
                "fromSource:" + eduSource + ", monitorSource:" + defaultType + ", eduSourceHaiPai:" +
                    jsonObject.optString("edu_source", "agent"));
        } catch (JSONException e) {
            Logger.error("HomeFragment  failed to onHandleHomePagerToBot. e:" + e);
        }
        Logger.debug("tester2025 onUpdateStatisticData called, pds:" + entryPoint + ", botFrom:" + botFromSource);
        // Runs even when the JSON fails to parse. In that case every field keeps its previous
        // value.
        onStatisticDataUpdated();
    }

    public final void refreshToolListVisibility() {
        if (!editing) {
            // The tool list is shown only when not editing, with no input text, no attachments (a
            // null manager counts as empty), no searchAgent, and isShowBottomView true.
            if (TextUtils.isEmpty(inputText)) {
                UploadFileManager manager = this.uploadFileManager;
                if ((manager == null || manager.isAdapterEmpty()) && searchAgent == null) {
                    if (isShowBottomView()) {
                        horizontalRecyclerView.setVisibility(View.VISIBLE);
                        return;
                    }
                    horizontalRecyclerView.setVisibility(View.GONE);
                    return;
                }
            }
            horizontalRecyclerView.setVisibility(View.GONE);
        } else {
            horizontalRecyclerView.setVisibility(View.GONE);
            if (inputMode == 0) {
                // Deferred through iconAdd.post so the hide runs on a later UI message. Text mode
                // (inputMode 0) uses hideFloatingView; every other mode keeps the space.
                iconAdd.post(this::hideActionIcon);
            }
            else {
                iconAdd.post(this::hideActionIconKeepSpace);
            }
        }
    }

    public void requestVoiceCall() {
        // The pending tag is stored before the request, so it is already recorded when the
        // permission flow returns.
        pendingQuery = "conversation_status_request_record_audio_voice_call";
        requestRecordAudioPermission();
    }

    public final boolean isKeyboardShowing() {
        // Requires the fragment to be attached, since getActivity() is dereferenced directly.
        View decorView = getActivity().getWindow().getDecorView();
        View contentView = decorView.findViewById(android.R.id.content);
        Rect visibleBounds = new Rect();//用来存放contentview的可见范围
        contentView.getWindowVisibleDisplayFrame(visibleBounds);
        int screenHeight = contentView.getRootView().getHeight();
        int heightDiff = screenHeight - visibleBounds.bottom;
        // Keyboard heuristic: the keyboard counts as shown when the part of the root view below
        // the visible frame is more than 15% of the root height. For example, with a root of 2400
        // px, a visible bottom of 1500 gives 900 > 360, so it is shown. A visible bottom of 2280
        // leaves only 120 hidden below 360, so system bars alone do not count.
        boolean isKeyBoardShowing = heightDiff > screenHeight * 0.15;
        Logger.debug("--- screenshot isKeyboardShowing = " + isKeyBoardShowing);
        return isKeyBoardShowing;
    }

    public void onUpdateTitleView(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            String title = jsonObject.optString("title", "");
            if (TextUtils.isEmpty(title)) {
                // An empty title falls back to the agent name.
                title = jsonObject.optString("name", "");
            }
            headerText.setText(title);
            boolean isForumEnabled = jsonObject.optBoolean("forum_enabled", false);
            if (isForumEnabled) {
                ThemeUtils.init(AMApplication.getInstance());
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HomeFragment.this.openForum();
                    }
                };
                clearIcon.setOnClickListener(listener);
                headerText.setOnClickListener(listener);
                subTitleText.setOnClickListener(listener);
            } else {
                // Listeners are cleared explicitly so a forum click from a previous agent does not
                // stay on the header views.
                clearIcon.setOnClickListener(null);
                headerText.setOnClickListener(null);
                subTitleText.setOnClickListener(null);
            }
            // 获取头像
            String avatarUrl = jsonObject.optString("avatar", "");
            clearIcon.setVisibility(View.VISIBLE);

            Glide.with(getContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.icon_title_avatar_default)
                    .error(R.drawable.icon_title_avatar_fail_default)
                    .apply(RequestOptions.circleCropTransform())
                    .into(clearIcon);

            ContextCompat.getDrawable(getActivity(), R.drawable.icon_upload_img_edit);
            // With image input enabled, the camera, file and album options are all hidden and the
            // AI image icon is used instead.
            if (isInputImageEnabled()) {
                iconAdd.setImageResource(R.drawable.icon_upload_image_ai);
                fileOperateLayout.hideCameraOption();
                fileOperateLayout.hideFileEntry();
                fileOperateLayout.hideAlbumOption();
            } else {
                iconAdd.setImageResource(R.drawable.ic_show_photo_select);
                fileOperateLayout.showCameraOption();
                fileOperateLayout.showFileEntry();
                fileOperateLayout.showAlbumOption();
            }
        } catch (JSONException e) {
            Logger.error("HomeFragment  failed to onUpdateTitleView. e:" + e);
        }
        // Runs even when the JSON fails to parse.
        updateImageButtonVisibility();
    }

    public final void updateSendButtonState() {
        if (inputEditText.getText().length() > 0 && inputMode == 0) {
            // The animation plays only on the GONE to VISIBLE change, so repeated text updates do
            // not replay it.
            if (sendButton.getVisibility() == View.GONE) {
                sendButton.setVisibility(View.VISIBLE);
                animateSendButtonIn();
            }
            bottomBar.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0f);
            clearButton.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(inputText) || !uploadFileManager.isAdapterEmpty()) {
            sendButton.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            if (inputMode == 0) {
                clearButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Nothing left to send: a visible send button is animated out, otherwise the image
            // button is refreshed.
            if (sendButton.getVisibility() == View.VISIBLE) {
                hideAvatarAnimated();
            } else {
                updateImageButtonVisibility();
                if (inputMode == 0) {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        }
        hideInputImageFlag();
        // Unlike refreshToolListVisibility, a null uploadFileManager keeps the list hidden here.
        // When hasNewsTags or editing is set, or the bottom view is not allowed, the visibility is
        // left as it was.
        if (!hasNewsTags && !editing && isShowBottomView()) {
            if (TextUtils.isEmpty(inputText)) {
                UploadFileManager manager = this.uploadFileManager;
                if (manager != null && manager.isAdapterEmpty() && searchAgent == null) {
                    horizontalRecyclerView.setVisibility(View.VISIBLE);
                    return;
                }
            }
            horizontalRecyclerView.setVisibility(View.GONE);
        }
    }

    public String getDetailUrl() {
        // An id of "abc" gives base + "/abc", and an empty id gives base + "/alltools".
        return WebUrls.gdetailUrl() + "/" + (TextUtils.isEmpty(conversationId) ? "alltools" : conversationId);
    }

    /**
     * 是否展示BottomView
     *
     * @return
     */
    public final boolean isShowBottomView() {
        // Order matters here. The hasLocation checks come first, and the alwaysShowsBottomView
        // agents win over every page rule. With a location, any other non-K12 agent is hidden.
        if (hasLocation && AgentTypeChecker.alwaysShowsBottomView(defaultAgentId)) {
            return true;
        }
        if (hasLocation && !AgentTypeChecker.isK12Agent(defaultAgentId)) {
            return false;
        }
        if (isInChatPagerActivity()) {
            // The cast is only reached when isInChatPagerActivity() returned true.
            ChatPagerActivity activity = (ChatPagerActivity)getActivity();
            Logger.debug("--->isShowBottomView  botHaiPaiSimilar=" + activity.haiPaiSimilar);
            if (activity.haiPaiSimilar) {// 海拍首页或者相似题页面展示
                return true;
            }
        }

        // 拍照单独页面不需要底部工具栏
        if (TextUtils.equals(currentPage, pagePhotoChat)) {
            return false;
        }
        if (AgentTypeChecker.hidesBottomViewOnHome(defaultAgentId) && (TextUtils.equals(currentPage, pageHome) || TextUtils.equals(currentPage, pagePhoto))) {
            return false;
        }
        // Past the page rules, the bar shows only for an assistant agent or in search mode, and
        // never while a chatMode is set.
        if ((!isAssistantAgent() && !isSearchMode) || !TextUtils.isEmpty(chatMode)) {
            return false;
        }
        return true;
    }

    /**
     * 处理js通信逻辑
     */
    public void onHandleAgentData(String value) {
        // Empty input skips the parsing and the title update, but initAgentView still runs.
        if (!TextUtils.isEmpty(value)) {
            currentAgent = QuadeRioDataJsonParser.INSTANCE.parseQuadeRioData(value);
            onUpdateStatisticData(value);
            onUpdateTitleView(value);
        }
        // 初始化agent
        initAgentView(true, false);
    }

    public void updateImageLayout(int imageLayoutVisibility) {
        UploadLayoutHelper.updateLayout(attachLayout, bottomLayout, imageLayoutVisibility, uploadFileManager, itemAdapter,
                () -> onImageLayoutChanged());
    }

    public boolean isPhotoPage() {
        return TextUtils.equals(currentPage, pagePhoto);
    }

    /**
     * 判断是否在k12页面
     */
    public boolean isK12Page() {
        return AgentTypeChecker.isK12Agent(getAgentId()) && TextUtils.equals(currentPage, pageHome);
    }

    public final void startOneToOneK12() {
        Map<String, String> keyMap = new HashMap<>();
        keyMap.put("ct", "1对1讲题");
        keyMap.put("ctvl", "pie_teach_process_click");
        // pds is set only for the two photo sources, so any other source reports without pds.
        if (TextUtils.equals("photo_question", photoSource)) {
            keyMap.put("pds", "拍照解题");
        }
        if (TextUtils.equals("photo_mistake", photoSource)) {
            keyMap.put("pds", "错题解析");
        }

        keyMap.put("asid", defaultAgentId);
        Analytics.getInstance().sendClickWithParams("", keyMap);
        Logger.debug("--- oneToOneK12ImgUri = " + (pendingImageUri == null));
        // pendingImageUri may be null and is passed through as is.
        K12Activity.launch(getActivity(), CallMode.Audio.name(), false, pendingImageUri, null, null, callAdapter);
    }

    public final void resetInputLayout() {
        // The default hint is restored only when no chatMode is active.
        if (TextUtils.isEmpty(chatMode)) {
            onSearch("输入你的问题或需求");
        }
        bottomLayout.setVisibility(View.VISIBLE);
        this.itemAdapter.getItems().clear();
        attachLayout.setVisibility(View.GONE);
        hideFileOperateLayout();
        horizontalRecyclerView.setVisibility(View.GONE);
        // After a reset the send button stays visible but disabled, at alpha 0.4.
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.4f);
        sendButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        messageList.setVisibility(View.VISIBLE);
        if (adapterPrompt.getItemCount() == 0) {
            filePromptList.setVisibility(View.GONE);
        } else {
            setSendEnabled(hasOversizedFile);
        }
        resetPendingImageState();
    }

    public boolean isChatPage() {
        return TextUtils.equals(currentPage, pageChat) || TextUtils.equals(currentPage, pagePhotoChat);
    }

    public final void judgeSendAIEditInfo(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            Log.d("HomeFragment ", "judgeSendAIEditInfo: " + jsonObject.toString());
            String editInfo = jsonObject.optString("preInputData", "");

            // An existing conversationId2 wins, and the JSON id is taken only when none is set.
            if (TextUtils.isEmpty(conversationId2)) {
                conversationId2 = jsonObject.optString("conversation_id", "");
            }

            String greetPrompt = jsonObject.optString("greet_prompt", "");
            // Overwritten on every call, and empty when current_pptmode is absent. A special
            // chat_mode then takes precedence.
            chatMode = jsonObject.optString("current_pptmode", "");
            Logger.verbose("HomeFragment ", "获取mCurrentPPtModel" + chatMode);
            if (jsonObject.has("chat_mode")) {
                String chatModeKey = jsonObject.optString("chat_mode", "");
                if(PptModelHelper.isSpecialMode(chatModeKey)) {
                    chatMode = chatModeKey;
                }
            }
            Boolean subscribeIsRead = currentAgent.getSubscribe_is_read();
            // Only an explicit false sets isAgentMode. This method never resets it to false.
            if (subscribeIsRead != null && !subscribeIsRead) {
                this.isAgentMode = true;
            }
            // At most one of these runs. Pending edit data (only with image input) comes first,
            // then reopening the session, then the greeting.
            if (!editInfo.isEmpty() && isInputImageEnabled()) {
                callWebEvent("imageEditCallback", editInfo);
            } else if (!TextUtils.isEmpty(conversationId2)) {
                onHistoryEvent(new HistoryEvent("session_open", conversationId2));
            } else if (!TextUtils.isEmpty(greetPrompt)) {
                callWebEvent("greeting", greetPrompt);
            }
            // Runs whenever a mode is set, whichever branch above ran.
            if (!TextUtils.isEmpty(chatMode)) {
                promptEnterInput(true);
            }
        } catch (JSONException e) {
            Logger.info("HomeFragment ", " failed to judgeSendAIEditInfo. e:" + e);
        }
    }

    public final void requestAlbumPermission() {
        String perMessage;
        String perTag;
        String[] perArray;
        // On Android 13 and above the condition below is always false, so READ_MEDIA_IMAGES is
        // never requested here and the album opens directly.
        if (CameraUtils.isPhotoPickerSupported()) {
            // Android 13 及 Android 13 以上
            perArray = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
            perMessage = "相册权限使用说明";
            perTag = "tag_album_permission_info";
        } else {
            perArray = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
            perMessage = "媒体权限使用说明";
            perTag = "tag_write_storage_permission_info";
        }
        // Stored on the field so the same array is available outside this method.
        shardPermission = perArray;
        if (!EasyPermissions.hasPermissions(getActivity(), shardPermission) && !CameraUtils.isPhotoPickerSupported()) {
            // The explanatory dialog appears only while none of the permissions has been denied
            // before. The request itself is still made, with request code 1000.
            if (!EasyPermissions.somePermissionDenied(this, shardPermission)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(this, perMessage, "请授权相册权限，以便上传图片", perTag);
            }
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, 1000, shardPermission)
                            .setRationale("请授权相册权限，以便上传图片")
                            .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                            .build());
        } else {
            CameraUtils.openPhotoAlbum(dialogLogin);
        }
    }

    public final void updateUploadLayout(int imageLayoutVisibility, int bottomLayoutVisibility) {
        attachLayout.setVisibility(imageLayoutVisibility);
        bottomLayout.setVisibility(View.GONE);
        if (uploadFileManager != null) {
            uploadFileManager.cancelAllUploads();
        }
        resetPendingImageState();
    }

    public String getPlaceholderHint() {
        return placeholderHint;
    }

    public final void setNetworkingFlag(boolean networkingOn) {
        if (networkingOn) {
            // Stored as the string flags "1" and "0".
            networkingFlag = "1";
        } else {
            networkingFlag = "0";
        }
    }

    public void setSwitchOn(boolean on) {
        switchOn = on;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The click timer starts from the attach time, not from zero.
        lastClickTime = System.currentTimeMillis();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_send_btn) {
            // The keyboard is hidden before sending, so the message is sent with the keyboard
            // already closed.
            hideSoftKeyboard();
            String text = inputEditText.getText().toString();
            Analytics.getInstance().sendClick("shuru", "keyboard_send");
            sendMessage(text);
        } else if (view.getId() == R.id.ll_back_btn) {
            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("ct", "backto_homepage");
            keyMap.put("pds", entryPoint);
            Analytics.getInstance().sendClickWithParams("detail", keyMap);
            rootLayout.setVisibility(View.GONE);
            // Clearing hasLocation changes the result of isShowBottomView from here on.
            hasLocation = false;
            EventBus.getDefault().post(new ChatEvent("goto_community_pager"));
            updateTitle("", false);
            inputEditText.clearFocus();
            hideFileOperateLayout();
            // Only HomePagerActivity clears the web history and resets the home page.
            if (getActivity() instanceof HomePagerActivity) {
                callWebEvent("backHomeAndClearHistory", "");
                resetHomePage();
            }
        } else if (view.getId() == R.id.iv_del) {
            UploadFileManager manager = this.uploadFileManager;
            if (manager != null) {
                manager.cancelAllUploads();
            }
            // The text, the attachments and the image layout are cleared together.
            inputText = null;
            inputEditText.setText("");
            updateImageLayout(View.GONE);
        } else if (view.getId() == R.id.et_search) {
            // Focusability is enabled explicitly before requesting focus.
            inputEditText.setFocusable(true);
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            inputEditText.findFocus();
        } else if (view.getId() == R.id.iv_unfold) {
            // The editor is blocked while input optimization runs. It receives the current text,
            // the caret position and an 80000 character limit.
            if (inputOptimizing) {
                ToastUtils.show(getActivity(), "输入优化中，请稍等～");
                return;
            }
            Analytics.getInstance().sendClick("shuru", "word_edit");
            Intent intent = new Intent(getActivity(), InputPromptActivity.class);
            intent.putExtra("input_prompt_content", inputEditText.getText().toString());
            intent.putExtra("input_prompt_selection", inputEditText.getSelectionEnd());
            intent.putExtra("input_prompt_length_limit", 80000);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_up, R.anim.slide_out_down);
            inputPromptLauncher.launch(intent, options);
        } else if (view.getId() == R.id.iv_voice) {
            hideSoftKeyboard();
            ClickFeedback.play(AppContext.getInstance().getApplication());
            // The switch to voice is refused while a file is uploading.
            if (isUploadingFile) {
                ToastUtils.show(getActivity(), "文件上传中，请稍等～");
                return;
            }
            switchToVoiceInput();
            // Runs after the mode switch so the tool list reflects the new mode.
            refreshToolListVisibility();
            EventBus.getDefault().post(new ChatEvent("change_input_tab"));
        } else if (view.getId() == R.id.iv_text) {
            hideSoftKeyboard();
            ClickFeedback.play(AppContext.getInstance().getApplication());
            switchToTextInput();
            refreshToolListVisibility();
            EventBus.getDefault().post(new ChatEvent("change_input_tab"));
        } else if (view.getId() == R.id.iv_select_photo) {
            hideSoftKeyboard();
            ClickFeedback.play(AppContext.getInstance().getApplication());
            selectPhoto();
        } else if (view.getId() == R.id.iv_voice_call) {
            Analytics.getInstance().sendClick("detail", "voice_call_click");
            PopupWindow window = popupWindow;
            if (window != null && window.isShowing()) {
                popupWasShowing = true;
            }
            if (isVoiceCallBlocked()) {
                return;
            }
            ClickFeedback.play(AppContext.getInstance().getApplication());
            requestVoiceCall();
        } else if (view.getId() == R.id.tv_share_cancle) {
            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("ct", "share_cancel");
            keyMap.put("pds", "index_glm4");
            Analytics.getInstance().sendClickWithParams("chat", keyMap);
            callWebEvent("cancelAppShare", "cancelAppShare");
            EventBus.getDefault().post(new ChatEvent("current_share_status", "0"));
            // The no-argument Handler posts to the looper of the current thread, which is the UI
            // thread inside onClick. onShareCancelled runs 200 ms later.
            new Handler().postDelayed(() -> onShareCancelled(), 200L);
        }
    }
    public int requestCode;
    public RelativeLayout containerLayout;
    public ImageView photoSelectView;
    public TextView subscribeView;
    public ActivityResultLauncher searchLauncher,
            pickMediaLauncher,
            detailLauncher;
    public Uri photoUri;
    public MultiTypeAdapter topAdapter, recommendAdapter;
    public ActivityResultLauncher agentSettingLauncher;
    public ActivityResultLauncher filePickerLauncher;
    public ChatListAdapter historyChatAdapter;
    public String extraArgument;
    public String sessionKey;
    public int assistantIndex;
    public boolean voiceServiceStarted;

    // Action that is cleared once the photo search result has been sent

    public ImageView showBottomView;
    public LinearLayout stopLayout, contentLayout, extraLayout;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("HomeFragment ", "当前暗黑模式: " + ThemeUtils.isDarkMode(getActivity()));
        // Both early returns skip all re-styling below, and also refreshEmptyView,
        // updateInputTextColor and the super call, so no state is refreshed for these screens.
        if (hasSubscribeTag()) {
            return;
        }
        if (AgentTypeChecker.isSpecialAgent(getAgentId())) {
            return;
        }
        // Views keep drawables and colors resolved under the old configuration, so each one is set
        // again here to pick up resources for the current day/night mode.
        iconDone.setImageResource(R.drawable.icon_input_bg_new);
        horizontalRecyclerView.setBackgroundColor(getResources().getColor(R.color.background));
        backgroundView.setBackgroundColor(getResources().getColor(R.color.background));
        ((ImageView) rootView.findViewById(R.id.iv_phone_album)).setImageResource(R.drawable.ic_photo_album);
        ((ImageView) rootView.findViewById(R.id.iv_take_photo)).setImageResource(R.drawable.ic_take_photo);
        ((ImageView) rootView.findViewById(R.id.iv_file_upload_btn)).setImageResource(R.drawable.ic_file_upload);
        ((ImageView) rootView.findViewById(R.id.iv_cloud_knowledge_btn)).setImageResource(R.drawable.ic_cloud_btn);
        ((ImageView) rootView.findViewById(R.id.iv_file_wx_upload_btn)).setImageResource(R.drawable.ic_file_wx_upload);
        ((ImageView) rootView.findViewById(R.id.tv_send_btn)).setImageResource(R.drawable.ic_input_send);
        rootView.findViewById(R.id.coordinatorLayout)
                .setBackgroundColor(getResources().getColor(R.color.background));
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(getResources().getColor(
                R.color.background));
        keyboardLayout.setBackgroundColor(getResources().getColor(R.color.background));
        ((ImageView) rootView.findViewById(R.id.iv_text)).setImageResource(R.drawable.ic_input);
        ((ImageView) rootView.findViewById(R.id.iv_voice)).setImageResource(R.drawable.ic_voice_btn);
        iconAdd.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_show_photo_select));
        newsSubscribeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        newsSubscribeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_news_subscribe, 0, 0, 0);
        newsSubscribeButton.setBackgroundResource(R.drawable.btn_send_circle_enble_bg);
        newsSubscribeButton.setBackgroundResource(R.drawable.shape_news_subscribe_bg);
        fileOperateLayout.setBackgroundColor(getResources().getColor(R.color.background));
        // stopLayout and showBottomView may still be null here, so they are styled only when
        // present.
        if (stopLayout != null) {
            stopLayout.setBackgroundDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.chat_stop_bg));
        }
        if (showBottomView != null) {
            showBottomView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    R.drawable.icon_chat_show_bottom));
        }
        ((ImageView) rootView.findViewById(R.id.iv_more)).setImageResource(R.drawable.icon_more);
        // Adapters are notified so their already bound rows rebind with the new theme resources;
        // any null adapter is skipped.
        if (topAdapter != null) {
            topAdapter.notifyDataSetChanged();
        }
        if (adapterPrompt != null) {
            adapterPrompt.notifyDataSetChanged();
        }
        if (adapterChat != null) {
            adapterChat.notifyDataSetChanged();
        }
        if (fileDownloadHelper != null) {
            fileDownloadHelper.notifyDataSetChanged();
        }
        // The upload list is notified only when it holds at least one item.
        if (uploadFileManager != null && (!uploadFileManager.getAllData().isEmpty()))
            uploadFileManager.readAdapter().notifyDataSetChanged();
        if (itemAdapter != null) itemAdapter.notifyDataSetChanged();

        // An open popup was drawn with the old resources; it is dismissed and the field cleared
        // rather than re-styled.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        refreshEmptyView();
        updateInputTextColor();
        // The base class handles the configuration only after this class has refreshed its own
        // views.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are parsed first, before anything that uses the values they set.
        parseArgument();
        photoRequestFragment = PhotoRequestFragment.Companion.getInstance(this);
        photoRequestFragment.setListener(new PhotoRequestFragment.CaptureCallback() {
            // The agent id is read each time the callback runs, so a later change is picked up.
            @Override
            public String getAgentId() {
                return HomeFragment.this.getAgentId();
            }

            @Override
            public void onCaptureResult(OnceCaptureOutputData data, String query) {
                try {
                    // The single capture result is wrapped in a one-element mutable list.
                    CaptureQuestionOutputData searchPhoto = new CaptureQuestionOutputData("",
                            true, query,
                            HomeFragment.this.getAgentId(),
                            new ArrayList<>(Arrays.asList(data)));
                    String json = JsonUtils.toJson(searchPhoto);
                    callWebEvent("searchPhoto", json);
                    // pendingPermission is cleared only when it equals "mainchat_photo"; any other
                    // value is kept.
                    if (TextUtils.equals(pendingPermission, "mainchat_photo")) {
                        pendingPermission = "";
                    }
                    forwardResetSearch(HomeFragment.this);
                } catch (Exception e) {
                    Logger.e("HomeFragment ", "construct search photo failed", e);
                }
            }

            @Override
            public void onImageUriResult(Uri uri) {
                // The uri is stored before routing, whichever branch handles it.
                photoUri = uri;
                if (isInputImageEnabled()) {
                    onImageUri(HomeFragment.this, uri);
                } else {
                    // Without direct input-image handling, the photo goes down the same path as a
                    // one-item media pick.
                    addPickedMedia(new ArrayList<>(Collections.singletonList(uri)));
                }
            }
        });
        // Result launchers are all registered in onCreate, because the Activity Result API allows
        // registration only before the fragment reaches STARTED.
        dialogLogin = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handlePickMediaResult(result));

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onCameraResult(result));

        customCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleCustomCameraResult(result));

        aiEditLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleImageEditResult(result));

        callAdapter = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleVoiceCallResult(result));

        inputPromptLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPromptResult(result));

        newsTagsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onNewsTagsResult(result));

        // The manager must exist before registerPicker, since filePickerLauncher is the launcher
        // it returns.
        uploadFileManager = new UploadFileManager(getActivity());
        filePickerLauncher = uploadFileManager.registerPicker(this);
        inputController = new InputController(this);
        inputController.init();
        agentAdapter = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handlePicEditResult(result));
        defaultInputHint = getString(R.string.input_hint_text);
        dialogPrivacy = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleReferenceImageResult(result));

        searchLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSearchResult(this, result));

        // At most one item when images go straight into the input, else up to ten
        pickMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(isInputImageEnabled() ? 1 : 10),
                list -> onMediaPicked(this, list)
        );

        // detailLauncher hands each result to onDetailResult.
        detailLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onDetailResult(this, result)
        );
    }
    public ImageView chatModelTagIcon;
    public View chatModeSelectLayout;
    public ImageView statusIcon;
    public RelativeLayout titleLayout;
    public int primaryValue;
    public int secondaryValue;
    public boolean talking;
    public String ctnm;
    public String is_emotionalInput;
    public int chatType;
    public String bot_from;
    public String sourceParams;
    public String extraTag;
    public boolean aiRequesting;
    public String pendingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("HomeFragment ", "聊天页面onCreateView: ");
        Analytics.getInstance().sendPerf("home", "onCreateView");
        Bundle bundle = getArguments();
        String currentUrl = WebUrls.getChatPageUrl();
        if (bundle != null) {
            agentFrom = bundle.getString("model_version", "GLM-4");
            // This reads the same "model_id" key as the next line, but falls back to "alltools"
            // where the next falls back to an empty string. Agent checks below use assistantId2,
            // so a missing key means no agent matches there.
            conversationId = bundle.getString("model_id", "alltools");
            assistantId2 = bundle.getString("model_id", "");
            conversationId2 = bundle.getString("conversation_id", "");

            sourceParams = bundle.getString("sourceParams", "");
            // When arguments exist, the chat page URL is replaced by the share URL, and the
            // fragment parameters below are appended to that instead.
            currentUrl = getShareUrl();
        }
        // Starts the click timestamp at creation time, so any interval measured from it begins
        // here rather than at zero.
        lastClickTime = System.currentTimeMillis();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        this.webView = rootView.findViewById(R.id.wv_main_amwebview);
        this.webView.setFragmenManager(getParentFragmentManager());
        this.webView.setWebTypeName("chat");
        initWebView();
        this.overlayView = rootView.findViewById(R.id.view_title);

        this.titleLayout = rootView.findViewById(R.id.rl_title);
        this.frameContainer = rootView.findViewById(R.id.fl_title);
        this.bottomOpLayout = rootView.findViewById(R.id.layout_bottom_op_area);
        this.loadingView = rootView.findViewById(R.id.viewTopShadow);
        this.overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                callWebEvent("removeStatusBarMask", "");
            }
        });

        // The configured TTS type is the default. Special TTS agents override it with 2 when chat
        // TTS is enabled and 3 otherwise.
        int ttsType = AppConfig.getInstance().getTtsMode(AppContext.getInstance().getContext());
        if (AgentTypeChecker.isSpecialTtsAgent(assistantId2)) {
            ttsType = AppConfig.getInstance().isTtsEnabled() ? 2 : 3;
        }
        // Parameters go after "#", each ending in "&", so the URL always ends with a trailing "&".
        // Values are concatenated as they are, so a null botFromSource or entryPoint appears as the
        // text "null", e.g. "#botFrom=null&pds=null&ttsType=3&".
        currentUrl += "#botFrom=" + botFromSource + "&pds=" + entryPoint + "&ttsType=" + ttsType + "&";
        if (!TextUtils.isEmpty(chatName)) {
            currentUrl += "ctnm=" + chatName + "&";
        }
        if (!TextUtils.isEmpty(aiSpecialEffectJson)) {
            currentUrl += "extraParams=" + aiSpecialEffectJson + "&";
        }
        // Only chat type 5 adds the voice flag. Every other type leaves it out.
        if (chatType == 5) {
            currentUrl += "lljChatType=voice&";
        }
        if (!TextUtils.isEmpty(sourceParams)) {
            currentUrl += "sourceParams=" + sourceParams + "&";
        }

        Logger.info("HomeFragment ", "currentUL: " + currentUrl + ", \nmodelVersion:" + agentFrom);
        // The bottom bar is refreshed before the page load starts, so it is already in place when
        // the web view turns visible.
        refreshBottomBar();
        this.webView.setVisibility(View.VISIBLE);
        this.webView.loadUrl(currentUrl);

        initTopViews();

        this.fileOperateLayout = rootView.findViewById(R.id.ll_select_photo);
        this.locationHint = rootView.findViewById(R.id.tv_model_name);
        this.modeNameText = rootView.findViewById(R.id.tv_mode_name);
        this.chatModelTagIcon = rootView.findViewById(R.id.iv_chatmodel_tag);
        this.remainTokenText = rootView.findViewById(R.id.tv_remain_token);
        this.chatModeSelectLayout = rootView.findViewById(R.id.ll_chatmode_select);
        bindFileOperateLayout(fileOperateLayout);

        agentContainer = rootView.findViewById(R.id.ll_inputbar);
        inputView = rootView.findViewById(R.id.lljInput);
        sendButton = rootView.findViewById(R.id.tv_send_btn);
        sendButton.setOnClickListener(this);
        bottomBar = rootView.findViewById(R.id.rl_send);

        iconAdd = rootView.findViewById(R.id.iv_select_photo);
        iconAdd.setOnClickListener(this);
        iconAdd.setVisibility(View.GONE);
        gradeSelectLayout = rootView.findViewById(R.id.ll_grade_select);
        featureTitleText = rootView.findViewById(R.id.tv_title_hai_pai_jie_ti);
        collapseIcon = rootView.findViewById(R.id.iv_del);
        collapseIcon.setOnClickListener(this);
        this.agentView = rootView.findViewById(R.id.layout_more); // 更多按钮
        // 扩大可点击区域
        ViewExtKt.expandTouchAreaSides(this.agentView, 14, 14, 6, 14);
        this.agentTaskLayout = rootView.findViewById(R.id.layout_agent_task); // 我的任务
        this.addButton = rootView.findViewById(R.id.tv_bot_new_session); // 新建对话
        this.agentTaskIcon = rootView.findViewById(R.id.iv_agent_task);
        ViewExtKt.expandTouchAreaSides(this.agentTaskLayout, 14, 14, 6, 14);
        this.guideView = rootView.findViewById(R.id.ll_tts_voice_type);
        this.myWorkLayout = rootView.findViewById(R.id.ll_my_work);
        this.iconSend = rootView.findViewById(R.id.iv_tts_voice_type);
        rootView.findViewById(R.id.ll_ttsbtn).setOnClickListener(this);
        bottomBarLayout = rootView.findViewById(R.id.ll_ttsbtn);
        animRecording = rootView.findViewById(R.id.iv_tts);
        backButtonLayout = rootView.findViewById(R.id.ll_back_btn);
        backButtonLayout.setOnClickListener(this);
        iconDone = rootView.findViewById(R.id.iv_input_layout);
        iconDone.setImageResource(R.drawable.icon_input_bg_new);
        inputEditText = rootView.findViewById(R.id.et_search);
        secondInputEditText = rootView.findViewById(R.id.etInput);
        hintTextView = rootView.findViewById(R.id.et_search_hint);

        hintTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users go straight on. Others first query chat status: a request
                // failure still lets them continue, and only a successful reply with no chance
                // left sends them to login.
                if (AppConfig.getInstance().isLoggedIn()) {
                    HomeFragment.forwardInputActive(HomeFragment.this);
                } else {
                    AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                        @Override
                        public void failed(int code, String msg) {
                            HomeFragment.forwardInputActive(HomeFragment.this);
                        }

                        @Override
                        public void success(LoginData obj) {
                            if (!obj.has_chance) {
                                LoginActivity.gotoLoginActivity(getActivity());
                            } else {
                                HomeFragment.forwardInputActive(HomeFragment.this);
                            }
                        }
                    });
                }
            }
        });

        inputEditText.setOnFocusChangeListener(this);
        secondInputEditText.setOnFocusChangeListener(this);

        // In landscape the input bar is narrowed to the landscape width, converted from dp to
        // pixels. The photo layout gets the same treatment further down.
        if (ScreenUtils.isLandscape(getActivity()) == true) {
            LinearLayout sublayout = rootView.findViewById(R.id.ll_inputbat_sublayout);
            ScreenUtils.adjustWidth(getActivity(), sublayout, ScreenUtils.dp2px(rootView.getContext(), ScreenUtils.landscapeWidth), true);
            Logger.debug("HomeFragment Landscape input width: " + sublayout.getWidth());
        }

        layoutPanel = rootView.findViewById(R.id.layout_voice_text);
        pressHintText = rootView.findViewById(R.id.tv_voice_text);
        expandIcon = rootView.findViewById(R.id.iv_unfold);
        expandIcon.setOnClickListener(this);
        clearButton = rootView.findViewById(R.id.iv_voice);
        iconKeyboard = rootView.findViewById(R.id.iv_text);
        initVoiceViews();
        if (ScreenUtils.isLandscape(getActivity()) == true) {
            ScreenUtils.adjustWidth(getActivity(), fileOperateLayout, ScreenUtils.dp2px(rootView.getContext(), ScreenUtils.landscapeWidth), true);
            Logger.debug("HomeFragment Landscape photo width: " + fileOperateLayout.getWidth());
        }

        clearButton.setOnClickListener(this);
        iconKeyboard.setOnClickListener(this);

        keyboardLayout = rootView.findViewById(R.id.ll_homeframent);

        bigPhotoView = rootView.findViewById(R.id.img_big_photo);

        headerText = rootView.findViewById(R.id.tv_title);
        subTitleText = rootView.findViewById(R.id.tv_sub_title);
        keyboardHintView = rootView.findViewById(R.id.share_title);

        initShareViews();

        agentNameText = rootView.findViewById(R.id.tv_share_cancle);
        newsSubscribeButton = rootView.findViewById(R.id.tv_news_subscribe);
        newsSubscribeButton.setOnClickListener(new ThrottledClickListener(new ThrottledClickListener.ClickCallback() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().sendClick("detail", "news_mysubscribe");
                HomeFragment.this.loadNewsTags(true, true);
            }
        }));
        this.agentNameText.setOnClickListener(this);
        // Bound to the main looper, so anything posted through it, including the busy toast below,
        // runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());

        this.busyToastRunnable = new Runnable() {
            public void run() {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "正在生成中，请稍后重试");
            }
        };

        // When the web view is recreated, the view state is reset so native controls do not keep
        // state from the old page.
        webView.setOnWebViewReCreateListener(this::resetViewState);

        // A MeasureSpec of 0 is UNSPECIFIED with size 0, so this measures the layout's natural
        // height before the first layout pass. bottomOffset keeps that height.
        fileOperateLayout.measure(0, 0);
        bottomOffset = fileOperateLayout.getMeasuredHeight();

        bottomContainer = rootView.findViewById(R.id.btn_float_news_tags);
        bottomContainer.setOnClickListener(new ThrottledClickListener(new ThrottledClickListener.ClickCallback() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().sendClick("detail", "news_subscribe");
                HomeFragment.this.loadNewsTags(true, true);
            }
        }));
        backgroundView = rootView.findViewById(R.id.ll_blurview);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With no popup open, a tap hides the blur background and drops input focus. With
                // a popup open, the first tap only clears the popup, and a second tap hides the
                // background.
                if (HomeFragment.popupWindowOf(HomeFragment.this) == null) {
                    HomeFragment.this.backgroundView.setVisibility(View.GONE);
                    HomeFragment.this.inputEditText.clearFocus();
                } else {
                    HomeFragment.setPopupWindow(HomeFragment.this, null);
                }
            }
        });

        initImproveLayout(rootView);
        initFloatViews();

        bottomLayout = rootView.findViewById(R.id.rl_img_upload);
        attachLayout = rootView.findViewById(R.id.rl_file_upload);
        filePromptList = rootView.findViewById(R.id.rl_file_scenes);
        initUploadLayouts();
        setInputMode(AppConfig.getInstance().getInputMode(getContext()));
        this.maskView = rootView.findViewById(R.id.layout_ai_usage_statement);

        // 上报从进程启动到聊天页面创建的耗时
        if (isSpecialAssistant() && isNewsEnabled() && MainProcessLauncher.appStartTimeMillis > 0L) {
            Map<String, String> params = new HashMap<>();
            params.put("md", "start");
            params.put("ct", "na_total_starttime");
            params.put("ctnm", String.valueOf(System.currentTimeMillis() - MainProcessLauncher.appStartTimeMillis));
            Analytics.getInstance().sendCustomWithParams("pf", params);
        }
        showDailySubscribeButton();

        initBottomViews();

        Log.d("HomeFragment ", "pds: " + entryPoint);
        // The assistant-agent setup and the model-assistant setup are checked independently, so
        // both can run on one page.
        if (isAssistantAgent()) {
            setupAssistantAgent();
        }

        if (hasModelId()) {
            setupModelAssistant();
        }

        // True when the screen is narrower than 374dp. For example, a 1080px screen at density 3.0
        // compares against 1122px, so it counts as narrow.
        this.isLiveMode = ((float) ScreenUtils.getScreenWidth(AppContext.getInstance().getContext())) < ScreenUtils.dp2px(AppContext.getInstance().getContext(), 374.0f);
        this.hintText = rootView.findViewById(R.id.tv_upload_file_limit_tip);
        this.messageList = rootView.findViewById(R.id.rv_up_file);
        uploadFileManager.setupRecyclerView(messageList, hasSubscribeTag());
        uploadFileManager.setListener(new UploadFileManager.UploadListener() {
            @Override
            public void onCancelled(boolean isEmpty) {
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("ct", "file_uploaded_pop");
                eventParams.put("asid", assistantId2);
                eventParams.put("ctvl", "文件");
                eventParams.put("pds", "输入框");
                HomeFragment.onFileListToggled(HomeFragment.this);
                if (isEmpty) {
                    HomeFragment.recyclerListOf(HomeFragment.this).setVisibility(View.VISIBLE);
                    HomeFragment.horizontalListOf(HomeFragment.this).setVisibility(View.VISIBLE);
                    HomeFragment.onFileListVisibilityChanged(HomeFragment.this, true);
                } else {
                    HomeFragment.recyclerListOf(HomeFragment.this).setVisibility(View.GONE);
                    HomeFragment.horizontalListOf(HomeFragment.this).setVisibility(View.GONE);
                    HomeFragment.onFileListVisibilityChanged(HomeFragment.this, false);
                }
            }

            @Override
            public void onAllFailed() {
                HomeFragment.horizontalListOf(HomeFragment.this).setVisibility(View.GONE);
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4F);
            }

            @Override
            public void onUploadSuccess(String filePath, String fileName, long fileSize) {
            }

            @Override
            public void onItemClick(UpFileBean item) {
                WindowUtils.hideKeyboard(getActivity(), getActivity());

                // Only items whose uploadState is 100 open a preview. Other states just close the
                // keyboard.
                if (item != null && item.uploadState == 100) {
                    FilePreviewData filePreviewData = new FilePreviewData();
                    filePreviewData.url = item.onlinePath;
                    filePreviewData.fileName = item.fileName;
                    filePreviewData.fileType = item.fileType;
                    HomeFragment.forwardFilePreview(HomeFragment.this, filePreviewData);
                }
            }

            @Override
            public void onProgressChanged(boolean hasFile, double progress) {
                HomeFragment.onUploadProgress(HomeFragment.this, progress);
                HomeFragment.onUploadStateChanged(HomeFragment.this, hasFile);
                HomeFragment.onFileListVisibilityChanged(HomeFragment.this, hasFile);
            }

            @Override
            public void onDataChanged() {
                HomeFragment.onUploadDataChanged(HomeFragment.this);
            }
        });


        inputController.setCallback(new InputController.InputCallback() {

            @Override
            public void onItemUploadFailure(String netVal, UpFileBean item, String errorMsg) {
                Logger.debug("---> doItemUploadFailure:" + errorMsg);

                // Only uploads tagged "fromTagAgentSelectFile" are handled here. Uploads from
                // other sources produce no toast and leave the loading dialog alone.
                if (TextUtils.equals(netVal, "fromTagAgentSelectFile")) {
                    ToastUtils.showToastAsync("文件上传失败，请稍后重试");

                    LoadingDialogManager.getInstance().dismiss();
                }
            }

            @Override
            public void onItemUploadSuccess(String netVal, UpFileBean bean) {
                Logger.debug("---> doItemUploadSuccess:" + bean.toString());
                // The uploaded file's details go to the web page as a JSON string through the
                // "selectFileResult" event.
                if (TextUtils.equals(netVal, "fromTagAgentSelectFile")) {
                    try {
                        JSONObject fileInfo = new JSONObject();
                        fileInfo.put("fileName", bean.fileName);
                        fileInfo.put("fileSize", bean.fileSize
                        );
                        fileInfo.put("fileType", bean.fileType);
                        fileInfo.put("fileUrl", bean.onlinePath);
                        fileInfo.put("contentLength", bean.contentLength);
                        callWebEvent("selectFileResult", fileInfo.toString());
                    } catch (Exception e) {
                        Logger.error("---> doItemUploadSuccess() Exception:" + e.getMessage());
                    }

                    // Placed after the catch, so the loading dialog closes even when building the
                    // JSON fails and nothing is sent to the page.
                    LoadingDialogManager.getInstance().dismiss();
                }
            }

            @Override
            public void onStartUploadFile(String s, List<UpFileBean> list) {
                Logger.debug("---> doStartUpLoadFile");
                if (TextUtils.equals(s, "fromTagAgentSelectFile")) {
                    // This dialog is closed only by the matching success or failure callback for
                    // the same tag.
                    LoadingDialogManager.getInstance().show(HomeFragment.this.getActivity().getFragmentManager(), "正在上传中");
                }
            }
        });

        updateInputTextColor();


        // The receiver is registered only for timbre agents. onDestroyView unregisters it under
        // the same check on assistantId2, so that value must not change in between.
        if (AgentTypeChecker.isTimbreAgent(assistantId2)) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(releaseReceiver, new IntentFilter(
                    "com.torrator.qingyan.call.ACTION_TIMBRE_CHANGE"));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed here, not in onDestroyView, so it lives for the whole fragment
        // lifetime. ttsPlayer may never have been created, hence the null check.
        webView.getWebView().destroy();
        if (ttsPlayer != null) {
            ttsPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImproveSearchUtils.dispose();
        // Dropping the listener keeps callbacks from reaching views that no longer exist.
        visibilityListener = null;
        if (AgentTypeChecker.isTimbreAgent(assistantId2)) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(releaseReceiver);
        }
    }

    /**
     * Both input fields share this listener. On losing focus, only the first field's text decides
     * whether the input visibility is reset.
     */
    public void onFocusChange(View inputBox, boolean hasFocus) {
        Logger.debug("HomeFragment InputEdit FocusChange: " + hasFocus);
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus) {
            onInputFocusGained();
            if (maskView != null) {
                maskView.setVisibility(View.GONE);
            }
        } else {
            // getSystemService can return null, so the keyboard is hidden only when the manager is
            // available.
            if (imm != null) {
                Logger.debug("HomeFragment InputEdit FocusChange, hide keyboard ");
                imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
            }
            if (TextUtils.isEmpty(inputEditText.getText().toString())) {
                refreshInputVisibility("");
            }

        }
    }

    public void onHistoryEvent(HistoryEvent historyEvent) {
        String event = historyEvent.getMessage();
        if (TextUtils.isEmpty(event)) {
            return;
        }

        // Events that arrive while no view exists, before onCreateView or after onDestroyView, are
        // dropped.
        if (getView() == null) {
            return;
        }
        if (event.equals("session_delete")) {
            String historyConfig = historyEvent.getHistoryConfig(); // 传递会话id
            // A delete event with no session id does nothing.
            if (!TextUtils.isEmpty(historyConfig)) {
                callWebEvent("delSession", historyConfig);
            }
        } else if (event.equals("session_open")) {

            // The web view is refreshed before the session id is stored and before the detail
            // request is sent to the page below.
            refreshWebView();

            isNewSessionRequested = true;
            pageMode = 0;

            String historyConfig = historyEvent.getHistoryConfig(); // 传递会话id
            this.historyConfig = historyConfig;

            cancelPendingRequest();
            bottomContainer.setVisibility(View.GONE);

            newsSubscribeButton.setVisibility(View.GONE);
            updateTtsData(ttsData);
            setInputHint(getInputHintText());
            if (!TextUtils.isEmpty(historyConfig)) {
                Log.d("HomeFragment ", "onHandleGlobalHistoryEntry: 2");
                JSONObject params = new JSONObject();
                // A JSONException here is ignored, and the request still goes out with whichever
                // fields were set before it. history_id is included only when an agent id is
                // present.
                try {
                    params.put("id", historyConfig);
                    params.put("isUnRead", isAgentMode);
                    params.put("log_id", logId);
                    if (!TextUtils.isEmpty(currentAgentId)) {
                        params.put("history_id", currentAgentId);
                    }
                } catch (JSONException e) {
                }
                // With an empty session id the page gets no detail request, but the input hint and
                // buttons above are still reset.
                callWebEvent("getDetailById", params.toString());
            }
            updateImageButtonVisibility();

        } else if (event.equals("session_new")) {
            // 新建会话
            chatRequestParam = null;
            resetState();
            // Only text input mode refocuses the field. Clearing focus first makes requestFocus a
            // real focus change, so the focus listener runs again. The keyboard is then hidden 200
            // ms later, after the focus request has been handled.
            if (this.inputMode == 0) {
                setInputEditVisible(true);
                inputEditText.clearFocus();
                inputEditText.setFocusableInTouchMode(true);
                inputEditText.requestFocus();
                inputEditText.postDelayed(() -> {
                    hideKeyboard2();
                }, 200);
            }
        }
    }
    public MultiTypeAdapter chatAdapter;
    public LinearLayout closedContainerLayout;
    public boolean isSceneChanged;
    public String background;
    public LinearLayout promptLayout;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public String entryPage;
    public String chatName;
    public boolean hideMultiChatMenu;
    public String agentId2;
    public String sourceTag;
    public String aiTypeParams;
    public String mAudioToken;
    public String ttsState;
    public boolean isReturningFromPreview;

    public void onMoonEvent(AiTypeEvent aiTypeEvent) {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        String action = event.getAction();
        // Events with a null or empty action are ignored entirely.
        if (TextUtils.isEmpty(action)) return;
        EventBus.getDefault().removeStickyEvent(event);
        if (action.equals("open_vip_sucess")) {
            String type = event.getType();
            // Posted for every payment type, before the type-specific handling.
            EventBus.getDefault().postSticky(new ChatEvent("add_new_seesion"));
            onShareSuccess2(type);
            if (TextUtils.equals(type, "qingying")) {
                JSONObject jSONObject = new JSONObject();
                // Any put failure is ignored, and the object is sent as far as it was built.
                try {
                    jSONObject.put("goods", "qingying");
                    jSONObject.put("status", "1");
                } catch (Exception e) {
                }
                callWebEvent("payResultStatus", jSONObject.toString());
            } else if (TextUtils.equals(type, "4o")) {
                Analytics.getInstance().sendPerf("VIP", "vip_4o_final_pay");
                // Returning here also skips the VIP row cleanup below.
                if (iconCamera == null) return;
                if (voiceCallFeedbackDialog != null) {
                    voiceCallFeedbackDialog.dismiss();
                }
                // callMode must be set before requestCall so the call starts as video.
                callMode = CallMode.Video;
                requestCall(false);
            } else {
                // For any other type, the global flag is set and an empty payload is sent.
                AppConfig.getInstance().vipPaySuccess = true;
                callWebEvent("payResultStatus", "");
                PreviewDialogFragment dialog = ImagePreviewBuilder.show(getActivity(), false);
                if (dialog != null)
                    dialog.hideCornerIcon();
            }
            // Every ChatOpenVipData row is removed once payment succeeds, whatever the type. This
            // is skipped when the "4o" branch returns early because iconCamera is null.
            if (null != chatAdapter) {
                Iterator<?> iterator = chatAdapter.getItems().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() instanceof ChatOpenVipData) iterator.remove();
                }
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.debug("lifecycle2024" + this + " , onPause called.");
        callWebEvent("visibilityState", "hidden");
        if (DeviceChecks.isHuawei()
                && null != ViewCompat.getWindowInsetsController(inputEditText)) {
            ViewCompat.getWindowInsetsController(inputEditText).hide(WindowInsetsCompat.Type.ime());
        }
        // The layout listener and screenshot observer are taken down here. onResume registers them
        // again.
        removeLayoutListener();
        resetInputFields();
        if (null != chatStateHolder)
            chatStateHolder.unregisterObserver();
        super.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each request code gets its own explanation dialog. These are 1000 album, 1001 camera,
        // 1002 microphone, 1003 saving video, 1004 saving image, 1005 location, 1006 camera for
        // the feature named by featureName, and 1007 photo access for screenshots. Only one branch can
        // match a given code.
        if (requestCode == 1002) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("麦克风权限未开启")
                    .setMessage("请授权麦克风权限，以便使用语音功能")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onMicPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onMicPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1001) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("相机权限未开启")
                    .setMessage("请授权相机权限，以便拍照上传")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onCameraPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onCameraPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1006) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("相机权限未开启")
                    .setMessage(
                            String.format("请授权相机权限，以便使用%s功能", featureName))
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onCameraFeaturePermissionCancel(v))
                    .setPositiveButton(
                            "去打开",
                            R.color.phone_code_resend,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Unlike the other dialogs, confirming here closes through the
                                    // bridge and then shows a BottomSheetMenu.
                                    HomeFragment.closeFromBridge(HomeFragment.this);
                                    new BottomSheetMenu(HomeFragment.this.getActivity()).open();
                                }
                            })
                    .show();
        }
        if (requestCode == 1000) {
            Logger.info("---> mCustomerDialog OPEN_IMAGE_ALBUM");
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("相册权限未开启")
                    .setMessage("请授权相册权限，以便上传图片")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onAlbumPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onAlbumPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1003) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("存储权限未开启")
                    .setMessage("请授权相册权限，以便将视频保存至相册")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onSaveVideoPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onSaveVideoPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1007) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("开启照片访问权限")
                    .setMessage("开启后，您可快捷分享截屏")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onScreenshotPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onScreenshotPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1004) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("存储权限未开启")
                    .setMessage("请授权相册权限，以便将图片保存至相册")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onSavePhotoPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onSavePhotoPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1005) {
            // A location denial is reported and counted before the dialog appears. The count feeds
            // the rules in buildLocationObject.
            Map<String, String> params = new HashMap<>();
            params.put("ct", "location_auth");
            params.put("ctid", "no");
            Analytics.getInstance().sendClickWithParams("initpage", params);
            onLocationFailed();
            Analytics.getInstance().sendError("location", "getlocation_deny");
            AppConfig.getInstance().setLocationDeniedCount(AppConfig.getInstance().getLocationDeniedCount() + 1);
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("开启定位权限")
                    .setMessage("该信息属于敏感个人信息，产品用于提供如推荐地点等基于地理位置的服务")
                    .setNegativeButton("关闭", R.color.phone_code_resend, (v) -> fragment.onLocationPermissionClose(v))
                    .setPositiveButton("去设置", R.color.phone_code_resend, (v) -> fragment.onLocationPermissionSettings(v))
                    .show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Any granted request closes the input panel, whatever its code.
        closeInputPanel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what routes results into onPermissionsGranted and
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until initialization is done, the visibility update is posted to the web view's queue.
        // It then runs after the work already pending there instead of inside onResume.
        if (!initialized) {
            webView.webView.post(
                    () -> {
                        updateWebViewVisibility();
                    });
        }

        // Pairs with the "hidden" event sent in onPause.
        callWebEvent("visibilityState", "visible");
        Logger.debug("lifecycle2024" + this + " , onResume called.");
        registerLayoutListener();
        Logger.debug(
                "--->上传文件管理器 home assistant_id ="
                        + assistantId2
                        + ",  getAgentId()="
                        + getAgentId());
        // Set again on every resume so uploads and input use the assistant id that is current now.
        uploadFileManager.setAssistantId(assistantId2);
        inputController.updateAssistantId(assistantId2);
        initScreenshotListener();
    }

    @AfterPermissionGranted(1005)
    @SuppressLint("MissingPermission")
    public void onSuccessLocation() {
        hasLocation = true;
        getLocation();
    }

    public final String mergeText(String currentText, String addedText, String mode) {
        StringBuilder builder = new StringBuilder();
        // In "append" mode, addedText is added after currentText, and currentText must not be null. In any other
        // mode currentText is dropped and only addedText is returned. Example: ("", ",abc", "append") gives
        // "abc", and ("x", ",abc", "append") gives "x,abc".
        if ("append".equals(mode)) {
            // Drop a leading comma when appending to empty text
            if (currentText.isEmpty() && addedText != null && !addedText.isEmpty() && addedText.charAt(0) == ',') {
                addedText = addedText.substring(1);
            }
            builder.append(currentText);
            builder.append(addedText);
        } else {
            builder.append(addedText);
        }

        return builder.toString();
    }

    /**
     * Builds the bot_data extra for ChatPagerActivity from a history JSON string. Missing fields
     * become "" or true. Invalid JSON is only logged, and nothing opens.
     */
    public final void openHistoryChat(String historyJson) {
        try {
            JSONObject history = new JSONObject(historyJson);
            String agentId = history.optString("assistant_id", "");
            String chatId = history.optString("conversation_id", "");
            JSONObject botData = new JSONObject();
            botData.put("assistant_id", agentId);
            botData.put("id", chatId);
            botData.put("bot_key", "history_record_to_bot_details");
            botData.put("from_chat_page", true);

            botData.put("botFrom", "agent_history");
            botData.put("avatar", history.optString("avatar", ""));
            botData.put("enabled", history.optBoolean("enabled", true));
            botData.put("name", history.optString("name", ""));
            botData.put("sharable", history.optBoolean("sharable", true));
            botData.put("show_msg", history.optString("show_msg", ""));
            botData.put("show_status", history.optString("show_status", ""));
            botData.put("user_nickname", history.optString("user_nickname", ""));
            botData.put("model_version", history.optString("model_version", ""));
            // optString without a fallback yields "" when "bot" is missing.
            botData.put("key", history.optString("bot"));

            Activity fragmentActivity = getActivity();
            // Nothing is launched when the fragment has no activity or the activity is finishing.
            if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
                fragmentActivity.runOnUiThread(
                        () -> {
                            Intent intent = new Intent(fragmentActivity, ChatPagerActivity.class);
                            intent.putExtra("bot_key", "history_record_to_bot_details");
                            intent.putExtra("bot_data", botData.toString());
                            HomeFragment.accessDetailLauncher(HomeFragment.this).launch(intent);
                        });
            }
        } catch (JSONException e) {
            Logger.error("HomeFragment ", " faile to parse open new chat page");
        }
    }

    public void sendInputText() {
        // Keeps the current input text in currentMode before switching to input mode 1.
        currentMode = inputEditText.getText().toString();
        setInputMode(1);
    }

    public final void parseArgument() {
        Bundle bundle = getArguments();
        // Without arguments, every field keeps its current value.
        if (bundle == null) return;
        botFromSource = bundle.getString("model_bot_from");
        entryPoint = bundle.getString("model_pds");
        fromChatPage = bundle.getBoolean("from_chat_page", false);
        chatName = bundle.getString("ctnm", "");
        aiSpecialEffectJson = bundle.getString("extraParams", "");
        chatType = bundle.getInt("lljChatType", 0);
        background = bundle.getString("background", "");
        // May be null when no tts_config was passed.
        ttsConfig = bundle.getParcelable("tts_config");
    }

    public final void registerLayoutListener() {
        // Only one listener is added while the field holds one, so repeated resumes do not stack
        // listeners.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    HomeFragment.forwardUpdateCollapseIcons(HomeFragment.this);
                }
            };
            inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public boolean isInChatPagerActivity() {
        if (getActivity() != null && getActivity() instanceof ChatPagerActivity) {
            return true;
        }
        return false;
    }

    public final void trackBoxIconClick() {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "box_icon");
        params.put("pdt", defaultAgent);
        params.put("asid", assistantId2);
        Analytics.getInstance().sendClickWithParams("chat", params);
        ChatBottomPopHelper.openPreviewEntry(bottomHost);
    }

    /**
     * Replaces the whole list with one splash row holding the configured subtitle. chatAdapter
     * must be non-null here.
     */
    public final void hideLayoutAnimated() {
        List<Object> items = new ArrayList<>();
        ChatData chatLeftData = new ChatLeftData();
        ArrayList<ChatLeftData> chatTextDataList = new ArrayList<>();
        ChatTextData chatTextData = new ChatTextData();
        chatTextData.subTitle = AppConfig.getInstance().getSubtitle();
        chatTextDataList.add(chatTextData);
        // Set after the item is added to the list. The change still shows because the same object
        // is referenced.
        chatTextData.isOnLongClickEnable = true;
        chatLeftData.data = chatTextDataList;
        chatLeftData.isSplash = true;
        items.add(chatLeftData);
        chatAdapter.setItems(items);
        chatAdapter.notifyDataSetChanged();
    }

    public boolean isImageInputPending() {
        if (getActivity() != null && getActivity() instanceof HaiPaiChatPagerActivity) {
            return true;
        }
        return false;
    }

    /**
     * The start and finish flags are reset before the event is posted. TTS playback is stopped and
     * the keyboard hidden first, and ttsPlayer must be non-null.
     */
    public final void openVoiceInput() {
        AppConfig.getInstance().voiceInitGifPending = true;
        AppConfig.getInstance().voiceInitGifShown = false;
        ttsPlayer.stop();
        dismissKeyboard();
        EventBus.getDefault().post(new VoiceEvent("open_start_voice_input_view", defaultAgent));
    }

    /**
     * status is a View visibility value applied to the closed container. The prompt row is always
     * hidden, and any pending uploads are cancelled.
     */
    public final void animateAlpha(int status, int alpha) {
        closedContainerLayout.setVisibility(status);
        promptLayout.setVisibility(View.GONE);
        UploadFileManager manager = uploadFileManager;
        if (manager != null) {
            manager.cancelAllUploads();
        }
        if (isInputImageEnabled()) {
            callWebEvent("inputImageChangeCallback", "visible");
        }
    }

    /**
     * Builds the location block of a chat request from the permission state, the denial count and
     * the cached coordinates.
     */
    public final ChatRequestParam.LocationObject buildLocationObject() {
        ChatRequestParam.LocationObject location = new ChatRequestParam.LocationObject();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Outcome of the status rules. When location is enabled but not granted: with 3 or fewer
        // denials it gives 2 while uploading with a scene change, 1 while uploading without one,
        // and 0 when not uploading. With 4 or more denials it is always 1. When location is
        // disabled or already granted: 2 if the scene changed, otherwise 0.
        if (AppConfig.getInstance().isLocationEnabled() && !EasyPermissions.hasPermissions(getActivity(), permissions)) {
            // This count is raised by one on each denial of request 1005 in onPermissionsDenied.
            // The fourth denial therefore moves this branch to a fixed status of 1.
            if (AppConfig.getInstance().getLocationDeniedCount() <= 3) {
                if (isUploading) {
                    if (isSceneChanged) {
                        location.setUser_location_status(2);
                    } else {
                        location.setUser_location_status(1);
                    }
                } else {
                    location.setUser_location_status(0);
                }
            } else {
                location.setUser_location_status(1);
            }
        } else {
            if (isSceneChanged) {
                location.setUser_location_status(2);
            } else {
                location.setUser_location_status(0);
            }
        }

        // A value of -1 in either coordinate counts as "no location". Both must differ from -1
        // before the coordinates are sent and is_set_location is true.
        if (AppConfig.getInstance().latitude != -1 && AppConfig.getInstance().longitude != -1) {
            location.setLatitude(AppConfig.getInstance().latitude);
            location.setLongitude(AppConfig.getInstance().longitude);
            location.setIs_set_location(true);
        } else {
            location.setIs_set_location(false);
        }

        return location;
    }

    public final void setAutoSpeakEnabled(boolean enabled) {
        if (enabled) {
            AppConfig.getInstance().setAutoSpeakEnabled(true);
        } else {
            AppConfig.getInstance().setAutoSpeakEnabled(false);
        }
    }
    public List itemList;
    public PromptSlotEditText secondaryInputEditText;
    public RecyclerView messageRecyclerView;
    public ActivityResultLauncher payLauncher;
    public int statusBarHeight;
    public int navigationBarHeight;
    public String keyAction;
    public boolean isHandledInJs;
    public String currentUrlApi;

    public final void shareChatToMiniApp(String param) {
        if (TextUtils.isEmpty(param)) {
            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, e: param is empty");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
            return;
        }

        String agentId = getAgentId();
        if (TextUtils.isEmpty(agentId)) {
            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, e: agentId is empty");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
            return;
        }

        try {
            JSONObject json = new JSONObject(param);
            JSONArray idJson = json.optJSONArray("ids");
            JSONObject extraJson = json.optJSONObject("extra");
            if (idJson == null) {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "");
                    AssistantDataSource.INSTANCE.getAgentContentShare(agentId, idJson, extraJson, new AMRetrofitCallback<AssistantShareData>() {
                        @Override
                        public void success(AssistantShareData assistantShareData) {
                            handleShareData(assistantShareData);
                        }

                        private void handleShareData(AssistantShareData data) {
                            LoadingDialogManager.getInstance().dismiss();
                            if (data == null) {
                                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                                return;
                            }
                            String shortUrl = data.getShortUrl();
                            if (TextUtils.isEmpty(shortUrl)) {
                                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                                return;
                            }
                            String title = data.getDescription();
                            String linkUrl;
                            if (shortUrl.startsWith("http")) {
                                linkUrl = shortUrl;
                            } else {
                                linkUrl = String.format("", AppConfig.getInstance().shareBaseUrl, shortUrl);
                            }
                            String logoUrl = data.getShareLogo();
                            String mediaType = data.getMedia_type();
                            String path = data.getPath();

                            if (!TextUtils.equals(mediaType, "miniprogram")) {
                                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                                return;
                            }
                            String coverUrl = data.getCover_url();
                            ShareUtil.getInstance(getActivity()).shareMiniProgramWith(getActivity(), linkUrl, path, "", title, TextUtils.isEmpty(coverUrl) ? logoUrl : coverUrl, R.drawable.share_chat_content_icon, new ShareUtil.ShareCallback() {
                                @Override
                                public void onAuthError(String errorCode, String errorMsg) {
                                }

                                @Override
                                public void onShareSuccess() {
                                    // clean up shortly after the share returns
                                    new Handler(Looper.getMainLooper()).postDelayed(this::finishShare, 500);
                                }

                                private void finishShare() {
                                    Activity activity = getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        cancelPendingRequest();
                                        callWebEvent("cancelAppShare", "cancelAppShare");
                                    }
                                    EventBus.getDefault().post(new ChatEvent("current_share_status", "0"));
                                }
                            });
                        }

                        @Override
                        public void failed(int code, String msg) {
                            LoadingDialogManager.getInstance().dismiss();
                            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, errorCode:" + code + ", errorMsg:" + msg);
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
                        }
                    });
                }
            });
        } catch (JSONException e) {
            Logger.e("HomeFragment  failed to shareChatContentsToMiniApp, occur a exception, e:" + e);
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "");
        }
    }

    public void setOnJsBridgeReadyListener(VisibilityListener listener) {
        this.visibilityListener = listener;
        notifyJsBridgeReady();
    }

    public void onInputTextChanged(Editable s) {
        if (!isInputImageEnabled()) {
            return;
        }
        if (s != null) {
            if (s.toString().isEmpty()) {
                // 输入框变为空
                if (!inputEmpty) {
                    callWebEvent("inputTextChange", "hide");
                }
                inputEmpty = true;
            } else {
                // 输入框不为空
                if (inputEmpty) {
                    callWebEvent("inputTextChange", "visible");
                }
                inputEmpty = false;
            }
        } else {
            // editable 为 null 的情况
            if (!inputEmpty) {
                callWebEvent("inputTextChange", "hide");
            }
            inputEmpty = true; // 统一处理为空状态
        }
    }

    public final void notifyJsBridgeReady() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(jsBridgeReady, false);
        }
    }

    public final void showBigImage(String url) {
        Analytics.getInstance().sendClick("chatbox", "img_click");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        photoPreview = ChatNavigator.INSTANCE.createImagePreview(activity, url, new PreviewActionListener() {
            @Override
            public void onDismiss() {
                Map params = new HashMap<String, String>();
                params.put("", "preview_image_close");
                Analytics.getInstance().sendClickWithParams("detail", params);
            }

            @Override
            public void onRecreateClick(String url) {
                setInputText(url, true);
            }

            @Override
            public void onBuyVipClick() {
                Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
                intent.putExtra("from", "bigImage");
                intent.putExtra("param_pay_source", "vip_app_image_big_picture");
                startActivity(intent);
            }

            @Override
            public void onShareClick(String shareUrl) {
                HashMap<String, String> params = new HashMap<>();
                params.put("", "share_btn_click");
                params.put("", "");
                params.put("asid", stripAssistantPrefix(getKey()));
                Analytics.getInstance().sendClickWithParams("chat", params);
                AgentManagerDialogFragment.showShareFragment(HomeFragment.this, stripAssistantPrefix(getKey()), "16", "", shareUrl);
            }

            @Override
            public void onClickAIEdit(String str) {
                Intent intent = new Intent(getContext(), AIEditActivity.class);
                intent.putExtra("image_uri", str);
                intent.putExtra("from_ai_image", isInputImageEnabled());
                getAiEditLauncher(HomeFragment.this).launch(intent);
            }

            @Override
            public void onClickGenerateVideo(String url, String id) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                ChatNavigator.INSTANCE.openImageDraw(url, id, context);
            }
        });
        if (photoPreview != null) {
            photoPreview.show(bigPhotoView);
        }
    }

    public final void showAllNews(String data) {
        if (getActivity() == null || StringUtils.isEmptyOrNull(data) || getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        AllNewsDialogFragment old = (AllNewsDialogFragment) fm.findFragmentByTag("newsdata");
        if (old != null) {
            old.dismiss();
            FragmentTransaction beginTransaction = fm.beginTransaction();
            if (beginTransaction != null) {
                beginTransaction.remove(old).commitNow();
            }
        }
        AllNewsDialogFragment fragment = AllNewsDialogFragment.newInstance(data);
        fragment.showNow(fm, "newsdata");

    }

    public final void updateShareViews() {
        if (TextUtils.equals(chatMode, "engine_agent") && AppConfig.getInstance().getInputMode(getContext()) == 0) {
            remainTokenText.setVisibility(View.VISIBLE);
        } else {
            remainTokenText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(chatMode) && AppConfig.getInstance().getInputMode(getContext()) != 1) {
            chatModeSelectLayout.setVisibility(View.VISIBLE);
            locationHint.setVisibility(View.VISIBLE);
            chatModelTagIcon.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals("0", networkingFlag)) {
            chatModeSelectLayout.setVisibility(View.VISIBLE);
            locationHint.setVisibility(View.VISIBLE);
            chatModelTagIcon.setVisibility(View.VISIBLE);
        } else {
            chatModeSelectLayout.setVisibility(View.GONE);
            locationHint.setVisibility(View.GONE);
            chatModelTagIcon.setVisibility(View.GONE);
        }
    }

    public final SearchImg buildSearchImg(String text, ArrayList images, ArrayList files) {
        SearchImg searchImg;
        if (TextUtils.equals(agentFrom, "") && searchAgent != null) {
            searchImg = new SearchImg(text, images, files, searchAgent);
        } else {
            searchImg = new SearchImg(text, images, files);
        }
        if (promptOptData != null) {
            searchImg.setOptimization_id(promptOptData.getOptimization_id());
        }
        if (isInputImageEnabled() && !TextUtils.isEmpty(referenceKey)) {
            searchImg.referenceKey = referenceKey;
        }
        return searchImg;
    }

    /**
     * 提示词回填，及自动发起问题
     */
    public void promptEnterInput(boolean typeOrSend, boolean autoSubmit) {
        Log.d("HomeFragment ", "promptEnterInput: " + chatMode);
        if (currentAgent == null) {
            return;
        }
        updateInputTextColor();
        String type = currentAgent.getReal_prompt();
        String submitData = currentAgent.getSend_prompt();
        sessionTag = currentAgent.is_zero();
        networkingFlag = currentAgent.is_networking();
        Log.d("HomeFragment ", "isNet: " + networkingFlag);
        String promptAgent = currentAgent.getQuestion_prompt();
        isEmptyState = currentAgent.is_new();
        inputText = currentAgent.getSend_imgur();
        eduSource = currentAgent.getEdu_source();
        defaultType = currentAgent.getMonitor_source();
        callActive = false;
        eduQuestionId = currentAgent.getEdu_question_id();
        eduConversationId = currentAgent.getEdu_from_conversation_id();
        if (!TextUtils.isEmpty(currentAgent.getSend_file())) {
            itemList = JsonUtils.fromJsonList(currentAgent.getSend_file(), SearchImg.PdfModel.class);
            Logger.d("", "" + itemList.toString());

        }
        String hideBottomInput = currentAgent.getHai_pai_hide_bottom_input();
        Logger.d("", "" + hideBottomInput);

        if (TextUtils.equals(hideBottomInput, "1")) {
            setToolsVisible(false);

        }
        if (typeOrSend) {
            if (!TextUtils.isEmpty(type)) {
                onMoonEvent(new ChatEvent("copy_from_h5", type, 1));
            }
        }
        if (autoSubmit) {
            // 图搜
            if (!TextUtils.isEmpty(promptAgent)) {
                callWebEvent("searchPhoto", promptAgent);
                if (TextUtils.equals(eduSource, "mainchat_photo")) {
                    eduSource = "";
                }
            } else if (!TextUtils.isEmpty(submitData)
                    || !TextUtils.isEmpty(inputText)
                    || itemList != null
                    || !uploadFileManager.isAdapterEmpty()) {// 自动提问
                onSearch(submitData);
                setInputText("", false);
                int mode = AppConfig.getInstance().getInputMode(getContext());
                setInputMode(mode);
            } else {// AI 特效
                try {
                    if (!TextUtils.isEmpty(aiSpecialEffectJson)) {
                        // 先解码 URL 编码的字符串
                        String decodedJson = java.net.URLDecoder.decode(aiSpecialEffectJson, "UTF-8");
                        JSONObject jsonObject = new JSONObject(decodedJson);

                        // 检查是否有 fromAISpecialEffect 字段
                        if (jsonObject.has("fromAISpecialEffect")) {
                            callWebEvent("searchAiSpecialEffect", aiSpecialEffectJson);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // web-404 异常恢复
            if (webView.loadFailed) {
                Analytics.getInstance().sendPerf("home", "home_error_reload");
                webView.getWebView().reload();
            }
            String promptResult = currentAgent.getReal_prompt_img();
            if (!TextUtils.isEmpty(promptResult)) {
                showAnswerView(promptResult, false);
            }
        }
    }

    public final void showCloudKnowledgeDialog() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }
        if (getActivity() == null || getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        CloudKnowledgeDialogFragment old = (CloudKnowledgeDialogFragment) fm.findFragmentByTag("clouds");
        if (old != null) {
            old.dismiss();
            FragmentTransaction beginTransaction = fm.beginTransaction();
            if (beginTransaction != null) {
                beginTransaction.remove(old).commitNow();
            }
        }
        CloudKnowledgeDialogFragment fragment = CloudKnowledgeDialogFragment.newInstance();
        fragment.showNow(fm, "clouds");
        fragment.setOnDismissListener(new CloudKnowledgeDialogFragment.FileSelectListener() {
            @Override
            public void onFileSelected(CloudKnowledgeData.FilesBean bean) {
                HomeFragment.this.inputText = null;
                HomeFragment.this.pendingImageUri2 = null;
                if (bean != null) {
                    if (FileTypeUtils.isImageType(bean.getType())) {
                        onCloudImageSelected(HomeFragment.this, bean);
                    } else {
                        onCloudFileSelected(HomeFragment.this, bean);
                    }
                }
            }
        });
    }

    public final void loadWelcomeInfo() {
        AMServer.getWelcomeInfo(new AMRetrofitCallback<HomeWelcomeData>() {
            @Override
            public void success(HomeWelcomeData data) {
                handleWelcomeData(data);
            }

            private void handleWelcomeData(HomeWelcomeData data) {
                try {
                    AppConfig.getInstance().setWelcomeInfo(JsonUtils.toJson(data));
                } catch (Exception e) {

                }
            }

            @Override
            public void failed(int errCode, String errMsg) {
                if (chatAdapter != null && chatAdapter.getItemCount() <= 0) {
                    showDefaultWelcome(HomeFragment.this);
                }
            }
        });
    }

    public void showSubscribeDialog(AgentSubScribeItem agent, AgentTaskConfig config) {
        Context context = getContext();
        if (context != null) {
            EditPeriodicTaskDialog dialog = new EditPeriodicTaskDialog(
                    context,
                    getAgentId(),
                    config,
                    agent,
                    saved -> dispatchSubscriptionResult(HomeFragment.this, (Boolean) saved),
                    isAssistantAgent());
            dialog.show();
        }
    }

    public final void showFilePreview(FilePreviewData filePreviewData) {
        if (getActivity() == null || filePreviewData == null) {
            return;
        }
        if (filePreviewData.url == null) {
            return;
        }
        if (getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showToastOnMain(getActivity(), "");
            return;
        }

        if (!TextUtils.isEmpty(filePreviewData.url) && filePreviewData.fileType.equalsIgnoreCase("pdf")) {

            FragmentManager fm = getChildFragmentManager();
            DocReaderDialogFragment old = (DocReaderDialogFragment) fm.findFragmentByTag("docData");
            if (old != null) {
                old.dismiss();
                FragmentTransaction beginTransaction = fm.beginTransaction();
                if (beginTransaction != null) {
                    beginTransaction.remove(old).commitNow();
                }
            }
            DocReaderDialogFragment fragment = TextUtils.isEmpty(filePreviewData.data) ? DocReaderDialogFragment.newInstance(filePreviewData.url, filePreviewData.fileName, filePreviewData.fileType) : DocReaderDialogFragment.newInstanceWithHighlight(filePreviewData.url, filePreviewData.fileName, filePreviewData.fileType, filePreviewData.page, filePreviewData.data);
            fragment.showNow(fm, "docData");
        } else {
            ToastUtils.showToastOnMain(getActivity(), "");
        }

    }

    public void callWebEvent(String event, String value) {
        new MainThreadRunner(() -> HomeFragment.this.forwardSendMessage(event, value)).runOnMainThread();
    }

    public void showHistoryDialog(String showWaitText) {
        if (getActivity() == null || getChildFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            return;
        }
        inputEditText.clearFocus();
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        FragmentManager fm = getChildFragmentManager();
        HistoryDialogFragment old = (HistoryDialogFragment) fm.findFragmentByTag("history");
        if (old != null) {
            old.dismiss();
            FragmentTransaction beginTransaction = fm.beginTransaction();
            if (beginTransaction != null) {
                beginTransaction.remove(old).commitNow();
            }
        }
        HistoryDialogFragment fragment = HistoryDialogFragment.newInstance(showWaitText, currentUrl);
        fragment.showNow(fm, "history");
        fragment.setOnDismissListener((aBoolean, sessionId, botId, name) -> handleHistoryRecordClick(aBoolean, sessionId, botId, name));
    }

    public void requestHistoryIds() {
        if (!TextUtils.isEmpty(historyIds)) {
            callWebEvent("getHistoryIds", historyIds);
        }
    }

    public void onPrepared() {
    }

    public int getViewHeight() {
        Logger.i("HomeFragment getViewHeight: " + rootView.getHeight() + ", " + rootView.findViewById(R.id.ll_homeframent).getHeight());
        return rootView.findViewById(R.id.ll_homeframent).getHeight();
    }

    public void readAgentTask(String taskId, String sessionId) {
        AppConfig.getInstance().agentTaskRead = true;
        if (taskId == null) {
            return;
        }
        AMServerKt.readAgentTask(taskId, sessionId).enqueue(new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                Logger.i("read agent task msg success");
            }

            @Override
            public void failed(int errCode, String errMsg) {
                Logger.e("read agent task msg failed msg: " + errMsg + ", code: " + errCode);
            }
        });
    }
    public ActivityResultLauncher dialogPrivacy;
    public boolean callRequested;
    public LocationProvider chatController;

    /**
     * With image input enabled the picked image goes to the reference-image screen; otherwise it
     * is cropped into the crop output URI, and the result comes back through the agentAdapter
     * launcher.
     */
    public void onImagePicked(Uri uri) {
        if (isInputImageEnabled()) {
            addImageUri(uri);
        } else {
            UCrop.of(uri, FileUtils.getCropOutputUri(getActivity())).start(agentAdapter, getActivity());
        }
    }

    /**
     * The listener must be removed from the same observer it was added to, the input box's.
     * Clearing the field makes a second call a no-op.
     */
    public final void removeLayoutListener() {
        if (layoutListener != null) {
            inputEditText.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    /**
     * The "ai_drawing" entry point always hides the add button. Elsewhere the button changes only
     * while a new session is requested, and it is left as it is when canShowImageButton() returns
     * false.
     */
    public void updateImageButtonVisibility() {
        if (TextUtils.equals(entryPoint, "ai_drawing")) {
            iconAdd.setVisibility(View.GONE);
        } else {
            if (isNewSessionRequested) {
                if (editing) {
                    iconAdd.setVisibility(View.GONE);
                } else if (canShowImageButton()) {
                    iconAdd.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Builds the parameters passed to the web page through callJsByHash. "pdt" is always put; the
     * other keys are put only when their value is set.
     */
    public void refreshWebView() {
        Map map = new HashMap();
        map.put("pdt", defaultAgent);
        if (!TextUtils.isEmpty(entryPoint)) {
            map.put("pds", entryPoint);
        }
        if (jsBridgeReady) {
            map.put("jsbReady", "true");
        }
        if (!TextUtils.isEmpty(botFromSource)) {
            map.put("botFrom", botFromSource);
        }
        // Light-mode agents ignore the stored TTS type and send "2" when TTS is enabled or "3"
        // when it is not. Other agents send the stored type as a string, so 1 becomes "1".
        int ttsType = AppConfig.getInstance().getTtsMode(AppContext.getInstance().getContext());
        map.put("ttsType", AgentTypeChecker.isLightModeAgent(getAgentId())
                ? (AppConfig.getInstance().isTtsEnabled() ? "2" : "3")
                : String.valueOf(ttsType));

        if (!TextUtils.isEmpty(chatName)) {
            map.put("ctnm", chatName);
        }
        if (!TextUtils.isEmpty(aiSpecialEffectJson)) {
            map.put("extraParams", aiSpecialEffectJson);
        }
        // Only light-mode agents get "dark" set to "0"; for other agents the key is left out.
        if (AgentTypeChecker.isLightModeAgent(getAgentId())) {
            map.put("dark", "0");
        }
        webView.callJsByHash(map);
    }

    /**
     * The code is appended only when AppConfig.inviteCode is non-empty. appendQueryParameter
     * keeps existing parameters, so a URL ending in "?a=1" becomes "?a=1&code=<landingCode>".
     */
    public final void openLandingPage(String url, String backColor, boolean canBack, boolean hideBack) {
        if (!TextUtils.isEmpty(AppConfig.inviteCode)) {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("code", AppConfig.inviteCode);
            url = builder.build().toString();
        }

        Intent intent = new Intent(getActivity(), LandingPageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("backColor", backColor);
        intent.putExtra("canBack", canBack);
        intent.putExtra("hideBack", hideBack);
        // Needs an attached activity, since getActivity() is used without a null check.
        getActivity().startActivity(intent);
    }

    /**
     * Asks for fine and coarse location. While the stored request count is 3 or less, a
     * description dialog and the system request are shown together, and the result comes back with
     * request code 1005. Past that count no prompt is shown and onLocationFailed() runs.
     */
    public void requestLocationWithPermission() {
        locationPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (!EasyPermissions.hasPermissions(getActivity(), locationPermissions)) {
            if (AppConfig.getInstance().getLocationDeniedCount() <= 3) {
                isCameraOpen = true;
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(this, "\u4f4d\u7f6e\u6743\u9650\u4f7f\u7528\u8bf4\u660e", "\u8be5\u4fe1\u606f\u5c5e\u4e8e\u654f\u611f\u4e2a\u4eba\u4fe1\u606f\uff0c\u4ea7\u54c1\u7528\u4e8e\u63d0\u4f9b\u5982\u63a8\u8350\u5730\u70b9\u7b49\u57fa\u4e8e\u5730\u7406\u4f4d\u7f6e\u7684\u670d\u52a1", "tag_location_permission_info");

                EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1005, locationPermissions)
                        .setRationale("\u8be5\u4fe1\u606f\u5c5e\u4e8e\u654f\u611f\u4e2a\u4eba\u4fe1\u606f\uff0c\u4ea7\u54c1\u7528\u4e8e\u63d0\u4f9b\u5982\u63a8\u8350\u5730\u70b9\u7b49\u57fa\u4e8e\u5730\u7406\u4f4d\u7f6e\u7684\u670d\u52a1")
                        .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                        .build());
            } else {
                onLocationFailed();
            }

        } else {
            // With permission already granted, the same flag is set and the location is fetched at
            // once.
            isCameraOpen = true;
            getLocation();
        }
    }

    /**
     * Only applies in text mode (0). Clearing focus first makes requestFocus() take effect again.
     * The keyboard is hidden 150 ms later, leaving the field focused without the soft keyboard.
     */
    public void focusInputDelayed() {

        if (inputMode == 0) {
            inputEditText.clearFocus();
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            inputEditText.postDelayed(() -> hideKeyboard(), 150);
        }
    }

    public void noOp() {}

    /**
     * The URI goes in as the "image_uri" extra, and the label only when one is set. The result
     * returns through the dialogPrivacy launcher.
     */
    public final void addImageUri(Uri uri) {
        Intent intent = new Intent(getActivity(), ReferenceImageActivity.class);
        intent.putExtra("image_uri", uri);
        if (!TextUtils.isEmpty(referenceLabel)) {
            intent.putExtra("reference_image_label", referenceLabel);
        }
        dialogPrivacy.launch(intent);
    }

    /**
     * Without an activity nothing is shown. A parse failure or a missing "content" key leaves the
     * default message. The parse error is logged, not thrown.
     */
    public final void requestNotificationPermission(String json) {
        String message = "\u8bf7\u5f00\u542f\u901a\u77e5\u6743\u9650";
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) return;
        try {
            JSONObject object = new JSONObject(json);
            message = object.optString("content", "\u8bf7\u5f00\u542f\u901a\u77e5\u6743\u9650");
        } catch (Exception e) {
            Logger.error("HomeFragment ", " failed to requestNotificationPermission ", e);
        }
        // The anonymous Runnable below needs an effectively final copy of the message.
        String finalMessage = message;
        // Posting through runOnUiThread shows the dialog on the UI thread, whichever thread calls
        // this method.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.checkNotificationPermission("show_notification_request_dialog", "\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f", finalMessage, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationHelper.openNotificationSettings(getActivity());
                    }
                });
            }
        });
    }

    /**
     * The mode is saved before the views change, so "change_input_tab" can restore it later.
     * Values other than 0 and 1 are saved and update the add button, but change no other view.
     */
    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        AppConfig.getInstance().setInputMode(getContext(), inputMode);
        updateImageButtonVisibility();
        // Switch between voice (1) and text (0) input
        if (inputMode == 1) {
            clearButton.setVisibility(View.GONE);
            inputEditText.setVisibility(View.GONE);
            layoutPanel.setVisibility(View.VISIBLE);
            hintTextView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
            chatModeNetworkLayout.setVisibility(View.GONE);
            fileLayout.setVisibility(View.GONE);
            String pressHint = "\u6309\u4f4f \u8bf4\u8bdd";
            // With a GLM-4 search agent, names longer than 4 characters are cut to the first 4
            // plus "...". A 6-character name shows its first 4 characters and "...", and the hint
            // uses 14 sp instead of 16 sp.
            if (null != searchAgent && TextUtils.equals(agentFrom, "GLM-4")) {
                String tagName = searchAgent.name;
                if (tagName.length() > 4) {
                    tagName = tagName.substring(0, 4) + "...";
                }
                pressHint = "\u6309\u4f4f\u4e0e\u201c" + tagName + "\u201d\u8bf4\u8bdd";
                pressHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            } else {
                pressHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            pressHintText.setText(pressHint);
            iconKeyboard.setVisibility(View.VISIBLE);
            // Hide the send button when there is neither text nor an attachment
            if (StringUtils.isEmptyOrNull(inputText) && uploadFileManager.isAdapterEmpty()) {
                sendButton.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
            }

            hideFileOperateLayout();
            initPptModel();
        } else if (inputMode == 0) {
            if (StringUtils.isEmptyOrNull(inputEditText.getText().toString())) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
            iconKeyboard.setVisibility(View.GONE);
            layoutPanel.setVisibility(View.GONE);

            // Send button and bottom bar are hidden only when the edit text, inputText and the
            // attachment list are all empty; any one of them brings them back.
            if (StringUtils.isEmptyOrNull(inputEditText.getText().toString()) && StringUtils.isEmptyOrNull(inputText) && uploadFileManager.isAdapterEmpty()) {
                sendButton.setVisibility(View.GONE);
                clearButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                setInputEditVisible(false);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                setInputEditVisible(true);
            }
        }
    }

    /**
     * Dispatches on the event title. An empty title, or a fragment without a view, ignores the
     * event.
     */
    public void onMoonEvent(ListItemModel event) {
        String eventName = event.getTitle();
        Logger.log("HomeFragment  onMoonEvent called, MessageEvent:" + eventName);
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (getView() == null) {
            return;
        }

        // This check is separate from the chain below, so "navigate_to_4o" also runs through that
        // chain, where no branch matches it. A subtitle of "video" picks video, anything else
        // audio. requestCall gets true only when the count is 2.
        if (TextUtils.equals(eventName, "navigate_to_4o")) {
            if (TextUtils.equals(event.getSubtitle(),"video")){
                callMode = CallMode.Video;
            }else {
                callMode = CallMode.Audio;
            }

            requestCall(event.getCount() == 2);
        }


        if (TextUtils.equals(eventName, "backHomeAndClearHistory")) {
            rootLayout.setVisibility(View.GONE);
            hasLocation = false;
            resetInputFields();
            callWebEvent("backHomeAndClearHistory", "");
            updateStatusBarAndViews();
        } else if (TextUtils.equals(eventName, "open_4o")) {
            requestCall(false);
        } else if (eventName.equals("conversation_send_sucess")) {
            // Posted sticky, so subscribers that register later still receive it.
            EventBus.getDefault().postSticky(new ListItemModel("add_new_seesion"));
            onShareEnd();
            if (getActivity() != null && getActivity() instanceof HomePagerActivity) {
                ((HomePagerActivity) getActivity()).newSessionAdded = true;
            }
            // In this state, when the current page is the home page, a pending chat is flagged and
            // the page switches to the main-chat photo type before onPageShown() runs.
            if (isImageInputPending() && TextUtils.equals(
                    currentPage,
                    pageHome
            )) {
                Logger.log("----> \u6d77\u6d3e callJS sendcontent = isKaiShiJieTi=" + isSearchMode);
                haiPaiChatPending = true;
                if (TextUtils.equals(currentPage, pageHome)) {
                    currentPage = pagePhoto;
                    onPageShown();
                }
            }
            // aiuSending is set by "search_from_voice_input". After a successful send it cancels
            // the busy toast, clears and closes the voice input view, and resets the navigation
            // bar colour.
            if (aiuSending) {
                handler.removeCallbacks(busyToastRunnable);
                EventBus.getDefault().post(new VoiceEvent("clear_voice_input_result"));
                EventBus.getDefault().post(new VoiceEvent("close_voice_input_view"));
                WindowUtils.setNavigationBarColor(getActivity(), getResources().getColor(R.color.bottom_background));
                aiuSending = false;
            }

            // Clear the input
            inputText = "";
            referenceKey = null;
            referenceLabel = null;
            eduQuestionId = "";
            eduConversationId = "";
            UploadFileManager uploadManager = this.uploadFileManager;
            if (uploadManager != null) {
                uploadManager.cancelAllUploads();
            }
            setInputImageVisibility(View.GONE);
            inputEditText.clearFocus();
            setInputText(inputText, false);
            hideFileOperateLayout();
            resetInputAfterSend();
            isEditingMode = true;

            isEnabled = true;
            // The cast is reached only when isInChatPagerActivity() is true. With the
            // similar-question flag set, the tool row is shown and reloaded.
            if (isInChatPagerActivity() && ((ChatPagerActivity) getActivity()).haiPaiSimilar){
                Logger.log("----\u5386\u53f2\u4fa7\u8fb9\u680f\uff1a \u6d77\u6d3e \u76f8\u4f3c\u9898 ");
                setToolsVisible(true);

                loadToolList();
                horizontalRecyclerView.setVisibility(View.VISIBLE);
            }
            refreshSessionView();
        } else if (eventName.equals("copy_from_h5")) {

            // The switch to text mode happens before the agent check, so the mode changes even
            // when the event is then dropped.
            if (inputMode == 1) {
                setInputMode(0);
            }
            if (this.currentAgent == null || this.currentAgent.isAgentDisabled()) return;
            // Append the copied text to the input
            String mergedText = inputEditText.getText().toString();
            String copiedText = event.getSubtitle();
            String mergeMode = event.getUrl();
            mergedText = mergeText(mergedText, copiedText, mergeMode);
            // The cursor is moved to the end of the merged text, and the field is refocused 50 ms
            // later without the keyboard, but only when the merged text is non-empty.
            inputEditText.setSelectionFromOut(mergedText.length());
            setInputText(mergedText, false);

            if (!TextUtils.isEmpty(mergedText)) {
                inputEditText.postDelayed(() -> focusInputAndHideKeyboard(), 50);
            }

        } else if (eventName.equals("search_from_voice_input")) {
            // Marks a voice send in progress; "conversation_send_sucess" clears this mark.
            aiuSending = true;
            String query = event.getSubtitle();
            isUploading = false;
            isEmptyState = false;
            // Logged-in users search at once. Others search only if the server reports a remaining
            // chance; a failed call or no chance opens login.
            if (AppConfig.getInstance().isLoggedIn()) {
                onSearch(query);
            } else {
                AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                    @Override
                    public void failed(int code, String message) {
                        LoginActivity.gotoLoginActivity(getActivity());
                    }

                    @Override
                    public void success(LoginData data) {
                        if (data.has_chance) {
                            onSearch(query);
                        } else {
                            LoginActivity.gotoLoginActivity(getActivity());
                        }
                    }
                });
            }

        } else if (eventName.equals("webview_reload")) {
            if (TextUtils.isEmpty(event.getSubtitle())) {
                return;
            }
            callWebEvent("cancelPinConfirm", event.getSubtitle());
        } else if (eventName.equals("sendPrompt")) {
            if (TextUtils.isEmpty(event.getSubtitle())) {
                return;
            }
            onSearch(event.getSubtitle());
        } else if (eventName.equals("clear_input_string")) {
            setInputText("", false);
            // The hint showing the share title marks share mode. Only then is the page told that
            // sharing was cancelled and the share status reset to "0".
            if (keyboardHintView.getText().equals(getString(R.string.share_title))) {
                // Tell the H5 page that sharing was cancelled
                callWebEvent("cancelAppShare", "cancelAppShare");
                cancelPendingRequest();
                EventBus.getDefault().post(new ListItemModel("current_share_status", "0"));
            }
            hideFileOperateLayout();
        } else if (eventName.equals("stop_tts")) {
            resetInputFields();

        } else if (eventName.equals("enter_voice_model")) {
            sendInputText();
        } else if (eventName.equals("enter_text_model")) {
            resetInput();
        } else if (eventName.equals("show_bottom_photo")) {
            checkPhotoRequest();
        } else if (eventName.equals("enter_voice_panel")) {
            // Delayed by 200 ms on the looper of the thread that posts the event.
            new Handler().postDelayed(() -> {
                startVoiceInputOnMainThread();
            }, 200);
        } else if (eventName.equals("enter_voice_call_panel")) {
            enterVoiceCallPanel();
        } else if (eventName.equals("back_press")) {
            if (agentNameText.getVisibility() == View.VISIBLE) {
                callWebEvent("cancelAppShare", "cancelAppShare");
                cancelPendingRequest();
            } else {
                callWebEvent("isEduHomePage", "");
            }
        } else if (eventName.equals("on_back_pressed")) {
            // Clears the typed text and cancels uploads before choosing what back means.
            inputText = "";
            UploadFileManager uploadManager = this.uploadFileManager;
            if (uploadManager != null) {
                uploadManager.cancelAllUploads();
            }

            onViewPaused();
            // Back means, in order: leave share mode when the agent name is visible, close voice
            // input while dragging, otherwise go to the community pager.
            if (agentNameText.getVisibility() == View.VISIBLE) {
                callWebEvent("cancelAppShare", "cancelAppShare");
                cancelPendingRequest();
                EventBus.getDefault().post(new ListItemModel("current_share_status", "0"));
            } else if (isDragging) {
                EventBus.getDefault().post(new VoiceEvent("close_voice_input_view"));
            } else {
                EventBus.getDefault().post(new ListItemModel("goto_community_pager"));
            }
        } else if (eventName.equals("change_glm_model")) {
            callWebEvent(chatTitle, "");
        } else if (TextUtils.equals(eventName, "change_tts_play_type")) {
            refreshWebView();
        } else if (eventName.equals("cancle_share")) {
            callWebEvent("cancelAppShare", "cancelAppShare");
            // The page gets the cancel first; the request data is forwarded 200 ms later.
            new Handler().postDelayed(() -> {
                forwardRequestData();
            }, 200);
            EventBus.getDefault().post(new ListItemModel("current_share_status", "0"));
        } else if (eventName.equals("clear_focus")) {
            inputEditText.clearFocus();
            WindowUtils.hideKeyboard(getActivity(), getActivity());
        } else if (eventName.equals("set_input_text")) {
            // Switch to text input
            setInputMode(0);
            String inputTextData = event.getSubtitle();
            if (!TextUtils.isEmpty(inputTextData)) {
                setInputText(inputTextData, false);
                // The cursor goes to the end of the new text, for example position 5 for a
                // 5-character text.
                inputEditText.setSelection(inputTextData.length());
                focusInput();
                WindowUtils.toggleKeyboard(getActivity());
            }
        } else if (eventName.equals("set_input_image")) {
            // Switch to text input
            setInputMode(0);
            String path = event.getSubtitle();
            if (!TextUtils.isEmpty(path)) {
                showAnswerView(path, false);
            }
        } else if (eventName.equals("change_input_tab")) {
            // Restores the mode that setInputMode last saved.
            int model = AppConfig.getInstance().getInputMode(getContext());
            setInputMode(model);
        } else if (eventName.equals("update_model_name")) {
            if (ModelConfigManager.INSTANCE.getCurrentSelection() != null) {
                Logger.debug("HomeFragment ", "ignore UPDATE_MODEL_NAME: available_models config takes precedence");
            } else {
                String modelName = event.getSubtitle();
                if (modeNameText != null && !TextUtils.isEmpty(modelName)) {
                    modeNameText.setText(modelName);
                }
            }
        } else if (eventName.equals("refresh_data")) {
            Log.d("HomeFragment ", "onMoonEvent:\u8bf7\u6c42\u6570\u636e ");
            loadWelcomeInfo();
        }
        else if (eventName.equals("set_wx_mini_file")) {
            Logger.log("---> homeFragment \u5fae\u4fe1\u5c0f\u7a0b\u5e8f\u6587\u4ef6: " + event.getSubtitle());
            try {
                // An empty subtitle and a JSON that fails to parse both end in the same toast;
                // nothing is added then.
                if (event.getSubtitle() == null || TextUtils.isEmpty(event.getSubtitle())) {
                    ToastUtils.showToastAsync("\u8bf7\u9009\u62e9\u6587\u4ef6");
                    return;
                }
                List<UpFileBean> upFileBeans = JsonUtils.fromJsonList(event.getSubtitle(), UpFileBean.class);
                // Each file's uri is rebuilt from its uriStr before the list goes to the upload
                // manager.
                for (UpFileBean upFileBean : upFileBeans) {
                    upFileBean.uri = Uri.parse(upFileBean.uriStr);
                }
                uploadFileManager.addFiles(upFileBeans);
            } catch (Exception e) {
                Logger.log("--- \u5fae\u4fe1\u5c0f\u7a0b\u5e8f Gson \u8f6c\u5316\u5931\u8d25:" + e.getMessage());
                ToastUtils.showToastAsync("\u8bf7\u9009\u62e9\u6587\u4ef6");
            }
        }
        else if (eventName.equals("set_wx_conversation_file")) {
            Logger.log("---> homeFragment \u5fae\u4fe1\u4f1a\u8bdd\u6587\u4ef6: " + event.getSubtitle());
            try {
                if (event.getSubtitle() == null || TextUtils.isEmpty(event.getSubtitle())) {
                    ToastUtils.showToastAsync("\u8bf7\u9009\u62e9\u6587\u4ef6");
                    return;
                }
                uploadFileManager.addFile(Uri.parse(event.getSubtitle()));
            } catch (Exception e) {
                Logger.log("--- \u5fae\u4fe1\u4f1a\u8bdd\u6587\u4ef6 Uri.parse:" + e.getMessage());
                ToastUtils.showToastAsync("\u8bf7\u9009\u62e9\u6587\u4ef6");
            }
        }
        else if (eventName.equals("set_activity_fission")) {
            // Needs a JSON subtitle with a non-empty "prompt"; without one the event is dropped
            // silently.
            if (event.getSubtitle() == null || TextUtils.isEmpty(event.getSubtitle())) {
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(event.getSubtitle());
                String prompt = jsonObject.optString("prompt");
                if (TextUtils.isEmpty(prompt)) {
                    return;
                }
                Logger.log("--- homefragment \u88c2\u53d8\u6d3b\u52a8 prompt:" + prompt);
                // Switch to text input
                setInputMode(0);
                setInputText(prompt, false);
                if (maskView.getVisibility() != View.VISIBLE) {
                    maskView.setVisibility(View.VISIBLE);
                }
                // optBoolean gives false for a missing flag, so an absent "chat_net" or
                // "chat_zero" turns that option off.
                boolean isChat_net = jsonObject.optBoolean("chat_net");
                setMultiSelectFlag(isChat_net);
                boolean isChat_zero = jsonObject.optBoolean("chat_zero");
                setAutoSpeakEnabled(isChat_zero);

                boolean isChat_dr = jsonObject.optBoolean("chat_dr");
                refreshEmptyView();
                // Sends with the prompt just set, through the same click path a user tap takes.
                sendButton.performClick();
            } catch (Exception e) {
                Logger.log("--- \u88c2\u53d8\u6d3b\u52a8 \u53d1\u9001\u4efb\u52a1" + e.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Members the slices above call but none of them declares (the lost part of the class),
    // written from their callers: static access helpers for the anonymous hosts/listeners, and
    // the small view/state steps those call.
    // ---------------------------------------------------------------------------------------

    /** Listener of the page's conversation events ("conversation_end"), set by a host. */
    public interface ConversationListener {
        void onJsEvent(String event);
    }

    public ConversationListener conversationListener;
    public String captureMode;
    public boolean isQuestion;
    public Uri lastScreenshotUri;
    public float dragStartY;
    public float touchOffsetY;
    public boolean pendingLoad;

    public static void accessCollapseInput(HomeFragment fragment) {
        fragment.closeInputPanel();
    }

    public static String accessGetAgentId(HomeFragment fragment) {
        return fragment.getAgentId();
    }

    public static HomeBottomData accessGetHomeBottomData(HomeFragment fragment) {
        return fragment.homeBottomData;
    }

    public static TextView accessGetSecondaryTitleView(HomeFragment fragment) {
        return fragment.subTitleText;
    }

    public static View accessGetToolLayout(HomeFragment fragment) {
        return fragment.layoutSearch;
    }

    public static void accessHideBottomPanel(HomeFragment fragment) {
        fragment.hideFileOperateLayout();
    }

    public static boolean accessIsInputExpanded(HomeFragment fragment) {
        return fragment.panelExpanded;
    }

    public static void accessRefreshInput(HomeFragment fragment) {
        fragment.refreshInputState();
    }

    public static void accessResetCallState(HomeFragment fragment) {
        fragment.isCallActive = false;
        fragment.callActive = false;
    }

    public static void accessSetNetworkingFlag(HomeFragment fragment, String flag) {
        fragment.networkingFlag = flag;
    }

    public static void accessSetPptModelText(HomeFragment fragment, String model) {
        fragment.currentPptModel = model;
    }

    public static void accessShowMorePanel(HomeFragment fragment) {
        fragment.showMoreMenu();
    }

    /** Video models of uploaded files, keyed by the file's path (read back when the question is sent). */
    public static Map<String, Object> buildUploadParams(HomeFragment fragment) {
        return fragment.extraParams;
    }

    public static void closeFromBridge(HomeFragment fragment) {
        fragment.exitChatPage();
    }

    public static void forwardOpenCamera(HomeFragment fragment) {
        fragment.openCamera();
    }

    public static void forwardFilePreview(HomeFragment fragment, FilePreviewData data) {
        fragment.onFilePreview(data);
    }

    public static void forwardTtsResult(HomeFragment fragment, TTSData data) {
        fragment.ttsData = data;
    }

    public static float getDragStartY(HomeFragment fragment) {
        return fragment.dragStartY;
    }

    public static ActivityResultLauncher accessDetailLauncher(HomeFragment fragment) {
        return fragment.detailLauncher;
    }

    public static LocationProvider getLocationProvider(HomeFragment fragment) {
        return fragment.locationProvider;
    }

    public static void forwardInputActive(HomeFragment fragment) {
        fragment.onInputActive();
    }

    /** The prompt chips shown for attached files (rl_file_scenes). */
    public static View horizontalListOf(HomeFragment fragment) {
        return fragment.filePromptList;
    }

    public static boolean isAudioCallEnabledFor(HomeFragment fragment) {
        return fragment.isAudioCallEnabled;
    }

    public static boolean isUploadingFileFor(HomeFragment fragment) {
        return fragment.isUploadingFile;
    }

    public static boolean isRecording(HomeFragment fragment) {
        return fragment.isRecording;
    }

    public static void onFileListToggled(HomeFragment fragment) {
        fragment.refreshToolListVisibility();
    }

    public static void onFileListVisibilityChanged(HomeFragment fragment, boolean visible) {
        fragment.setSendEnabled(visible);
    }

    public static void onTouchDown(HomeFragment fragment) {
        fragment.hideFileOperateLayout();
    }

    public static void onUploadDataChanged(HomeFragment fragment) {
        fragment.refreshSendButton();
    }

    public static void onUploadProgress(HomeFragment fragment, double progress) {
        accessSetUploadProgress(fragment, progress);
    }

    public static void onUploadStateChanged(HomeFragment fragment, boolean hasFile) {
        accessSetHasOversizedFile(fragment, hasFile);
    }

    public static void openImageEditor(HomeFragment fragment, Uri uri) {
        if (fragment.photoRequestFragment != null) {
            fragment.photoRequestFragment.handleImageUri(uri);
        }
    }

    public static PopupWindow popupWindowOf(HomeFragment fragment) {
        return fragment.popupWindow;
    }

    public static View recyclerListOf(HomeFragment fragment) {
        return fragment.messageList;
    }

    public static void rememberScreenshot(HomeFragment fragment, Uri uri) {
        fragment.lastScreenshotUri = uri;
    }

    public static void sendQuickReply(HomeFragment fragment, String text) {
        fragment.sendPrompt(text);
    }

    public static void setDragStartY(HomeFragment fragment, float y) {
        fragment.dragStartY = y;
    }

    public static void setLayoutModeOf(HomeFragment fragment, int mode) {
        fragment.layoutMode = mode;
    }

    public static void dispatchStartVoiceCall(HomeFragment fragment, boolean isVideo) {
        fragment.startVoiceCall(isVideo);
    }

    public static void setPendingLoad(HomeFragment fragment, boolean pending) {
        fragment.pendingLoad = pending;
    }

    public static void setPopupWindow(HomeFragment fragment, PopupWindow popup) {
        fragment.popupWindow = popup;
    }

    public static void setTouchOffsetY(HomeFragment fragment, float y) {
        fragment.touchOffsetY = y;
    }

    public static void takePhoto(HomeFragment fragment) {
        fragment.openCamera();
    }

    public static View getCoverView(HomeFragment fragment) {
        return fragment.maskView;
    }

    public static boolean isHistoryListVisible(HomeFragment fragment) {
        return fragment.historyRecycler != null && fragment.historyRecycler.getVisibility() == View.VISIBLE;
    }

    public static PopupWindow getPopupWindow(HomeFragment fragment) {
        return fragment.popupWindow;
    }

    public static void forwardInputPopupDismissed(HomeFragment fragment) {
        fragment.onInputPopupDismissed();
    }

    public static void updateSendState(HomeFragment fragment) {
        fragment.updateSendButtonState();
    }

    public static boolean isVoicePausedFor(HomeFragment fragment) {
        return fragment.isPaused;
    }

    public static View getClearButton(HomeFragment fragment) {
        return fragment.clearButton;
    }

    public static View getTopBarLayout(HomeFragment fragment) {
        return fragment.topBarLayout;
    }

    public static void resetEmptyPrompts(HomeFragment fragment) {
        if (fragment.adapterPrompt != null) {
            fragment.adapterPrompt.setPrompts(null, false);
        }
    }

    public static void dismissKeyboardState(HomeFragment fragment) {
        fragment.isKeyboardShown = false;
        fragment.keyboardShown = false;
    }

    public static void dispatchStartK12VoiceCall(HomeFragment fragment, boolean isVideo) {
        fragment.startK12VoiceCall(isVideo);
    }

    public static boolean isNewSessionStarted(HomeFragment fragment) {
        return fragment.isNewSessionRequested;
    }

    public static String getSessionMode(HomeFragment fragment) {
        return getNetworkingFlag(fragment);
    }

    public static void setPptModeFlag(HomeFragment fragment, String value) {
        fragment.setNetworkingFlag("1".equals(value));
    }

    public static void startNewSessionInternal(HomeFragment fragment) {
        fragment.startNewSession();
    }

    public static void resetViewState(HomeFragment fragment) {
        fragment.resetViewState();
    }

    public static View getToolbarLayout(HomeFragment fragment) {
        return fragment.layoutSearch;
    }

    public static void updateHistoryState(HomeFragment fragment) {
        fragment.updateHistoryListVisibility();
    }

    public static View getTipLayout(HomeFragment fragment) {
        return fragment.bottomBar;
    }

    public static void setPhotoMode(HomeFragment fragment, boolean photoMode) {
        fragment.isPhotoMode = photoMode;
    }

    public static void setConversationId(HomeFragment fragment, String id) {
        fragment.conversationId = id;
    }

    public static void setPendingImageUri(HomeFragment fragment, Uri uri) {
        fragment.pendingImageUri = uri;
    }

    public static void showDocWithAnimalDialog(HomeFragment fragment, String url, int isFull) {
        fragment.showDocDialog(url, isFull);
    }

    public static void onConversationEnd(HomeFragment fragment) {
        fragment.isRequesting = false;
        fragment.refreshSendButton();
    }

    public static ConversationListener getConversationListener(HomeFragment fragment) {
        return fragment.conversationListener;
    }

    public static void showImageEditPage(HomeFragment fragment, String param) {
        String url = param;
        try {
            url = new JSONObject(param).optString("url", param);
        } catch (Exception ignored) {
        }
        fragment.openImageEditor(fragment, Uri.parse(url));
    }

    public static View getStatusBarMask(HomeFragment fragment) {
        return fragment.maskView;
    }

    public static View getBottomLayout(HomeFragment fragment) {
        return fragment.bottomLayout;
    }

    public static void handleTtsAction(HomeFragment fragment, String param) {
        fragment.onTtsAction(param);
    }

    public static void showFeedbackDialog(HomeFragment fragment, FeedbackDialogModel model) {
        fragment.showNegativeFeedback(model);
    }

    public static void loadImageToInput(HomeFragment fragment, String url, boolean send) {
        fragment.pendingImageUrl = url;
        fragment.addBottomItem(url, send);
    }

    public static void setMode(HomeFragment fragment, String mode) {
        fragment.captureMode = mode;
    }

    public static void setIsQuestion(HomeFragment fragment, boolean question) {
        fragment.isQuestion = question;
    }

    public static boolean isQuestionMode(HomeFragment fragment) {
        return fragment.isQuestion;
    }

    public static void closePanel(HomeFragment fragment) {
        fragment.hideAllPanels();
    }

    public static boolean shouldShowHistory(HomeFragment fragment) {
        return fragment.hasHistory;
    }

    public static void setScanType(HomeFragment fragment, String type) {
        fragment.botId = type;
    }

    public static void setScanResultType(HomeFragment fragment, String type) {
        fragment.chatId = type;
    }

    public static void setPhotoTitle(HomeFragment fragment, String title) {
        fragment.featureName = title;
    }

    public static void setCaptureFlag(HomeFragment fragment, boolean flag) {
        fragment.isTakingPhoto = flag;
    }

    public static void setRetakeFlag(HomeFragment fragment, boolean flag) {
        fragment.photoAnswerAgain = flag;
    }

    public static String getLastCaptureMode(HomeFragment fragment) {
        return fragment.captureMode;
    }

    public static void setCallSettings(HomeFragment fragment, CameraMode mode) {
        fragment.callSettings = mode;
    }

    public static void openCustomCamera(HomeFragment fragment) {
        fragment.requestCameraPermission();
    }

    public static void onSingleQuestionReady(HomeFragment fragment) {
        fragment.startOneToOneK12();
    }

    /** The screenshot last sent to the page ("screenshot" event), shared when the page answers share_screenshot. */
    public static Uri getLastScreenshotUri(HomeFragment fragment) {
        return fragment.lastScreenshotUri;
    }

    public static void setLastScreenshotUri(HomeFragment fragment, Uri uri) {
        fragment.lastScreenshotUri = uri;
    }

    public static void setLoadingMore(HomeFragment fragment, boolean loading) {
        fragment.isLoadingMore = loading;
    }

    public static void onUploadSuccess(HomeFragment fragment) {
        fragment.isUploading = false;
        fragment.refreshSendButton();
    }

    public static boolean isFromHistoryFor(HomeFragment fragment) {
        return fragment.isFromHistory;
    }

    public static void onUploadFailure(HomeFragment fragment) {
        fragment.isUploading = false;
        ToastUtils.showToastAsync("上传失败，请重试");
    }

    public static void setHomeBottomData(HomeFragment fragment, HomeBottomData data) {
        fragment.homeBottomData = data;
        fragment.bottomData = data;
    }

    public static void setStarterList(HomeFragment fragment, ArrayList<HomeBottomData.BottomData> list) {
        fragment.setPickedFiles(list);
    }

    public static void setBottomInitialized(HomeFragment fragment, HomeBottomData data) {
        fragment.bottomInitialized = data != null;
    }

    public static void refreshBottomViews(HomeFragment fragment) {
        fragment.refreshEmptyView();
    }

    public static void setView(HomeFragment fragment) {
        fragment.refreshAgentView();
    }

    public static View getHintView(HomeFragment fragment) {
        return fragment.keyboardHintView;
    }

    public static boolean isSearchModeFor(HomeFragment fragment) {
        return fragment.isSearchMode;
    }

    public static void setSceneChanged(HomeFragment fragment, boolean changed) {
        fragment.isSceneChanged = changed;
    }

    public static ChatRequestParam.LocationObject getLocation2(HomeFragment fragment) {
        return fragment.buildLocationObject();
    }

    public static void forwardResetSearch(HomeFragment fragment) {
        fragment.isSearchMode = false;
        fragment.hasSearched = false;
    }

    public static void onImageUri(HomeFragment fragment, Uri uri) {
        fragment.onImagePicked(uri);
    }

    public static ActivityResultLauncher getAiEditLauncher(HomeFragment fragment) {
        return fragment.aiEditLauncher;
    }

    public static void onCloudImageSelected(HomeFragment fragment, CloudKnowledgeData.FilesBean bean) {
        fragment.showCloudImage(bean);
    }

    public static void onCloudFileSelected(HomeFragment fragment, CloudKnowledgeData.FilesBean bean) {
        fragment.addCloudFile(bean);
    }

    public static void showDefaultWelcome(HomeFragment fragment) {
        fragment.refreshWelcomeView();
    }

    public void addCloudFileToInput(CloudKnowledgeData.FilesBean bean) {
        addBottomItem(bean.getUrl(), true);
    }

    /** inputText holds the uploaded image URLs as a JSON array; each one is added to urls. */
    public void addParsedStrings(ArrayList<String> urls, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.optString(i));
            }
        } catch (JSONException e) {
            urls.add(json);
        }
    }


    public void animateToolbarIn(int from, int duration) {
        if (layoutSearch != null) {
            layoutSearch.setVisibility(View.VISIBLE);
            layoutSearch.setTranslationY(layoutSearch.getHeight());
            layoutSearch.animate().translationY(from).setDuration(duration).start();
        }
    }

    public void animateToolbarOut(int to, int duration) {
        if (layoutSearch != null) {
            layoutSearch.animate().translationY(layoutSearch.getHeight() + to).setDuration(duration)
                    .withEndAction(() -> layoutSearch.setVisibility(View.GONE)).start();
        }
    }

    public void applyChatMode() {
        updateShareViews();
    }

    public void applyInputText(String text) {
        setInputText(text, true);
    }

    public void applyPicBackfill(String param) {
        String url = param;
        try {
            url = new JSONObject(param).optString("imgUrl", param);
        } catch (Exception ignored) {
        }
        addBottomItem(url, false);
    }

    public void applyShadingText(String text) {
        setInputHint(text);
    }


    public void bindBottomData(HomeBottomData.BottomData data) {
        applyBottomItem(data);
    }

    public boolean canShowImageButton() {
        return isInputImageEnabled() && !isWebInputMode();
    }

    public void cancelPendingRequest() {
        if (busyToastRunnable != null && handler != null) {
            handler.removeCallbacks(busyToastRunnable);
        }
        exitShareMode();
    }

    public boolean checkCanSend() {
        return !isUploadingFile && !isRequesting;
    }

    public void clearSelectedImage() {
        pendingImageUri = null;
        pendingImageUrl = null;
    }

    public void closeInputPanel() {
        hideFileOperateLayout();
        hideKeyboard();
    }

    public void dismissKeyboard() {
        hideKeyboard();
    }

    public void dismissMenu() {
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }
    }

    public void dispatchCommand(String action, String data) {
        callNative(action, data);
    }

    public void enterVoiceCallPanel() {
        requestVoiceCall();
    }

    public void focusInputAndHideKeyboard() {
        if (inputEditText != null) {
            inputEditText.requestFocus();
        }
        hideKeyboard();
    }

    public void generateNewVideo(String param) {
        openVideoDetail(param);
    }

    public String getDefaultInputHint() {
        return TextUtils.isEmpty(defaultInputHint) ? "输入你的问题或需求" : defaultInputHint;
    }

    public String getInputHintText() {
        return TextUtils.isEmpty(inputHint) ? getDefaultInputHint() : inputHint;
    }

    public String getKey() {
        return agentKey == null ? "" : agentKey;
    }

    /** The page of this agent's chat: gdetail/{agent id}, or gdetail/alltools without one. */
    public String getShareUrl() {
        return getDetailUrl();
    }

    public void guideToOpenVip() {
        showVipBenefitsPopup();
    }

    /** The member page, for the member-expired and tokens-used-up notices. */
    public void openMemberPage() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, ActivateMemberActivity.class));
        }
    }

    public void handleActivityResult(ActivityResult result) {
        handleOtherActivityResult(result);
    }


    public void handleHistoryRecordClick(boolean open, String sessionId, String botId, String name) {
        if (open && !TextUtils.isEmpty(sessionId)) {
            currentSessionId = sessionId;
            onHistoryEvent(new HistoryEvent("session_open", sessionId));
        }
    }

    /** An image (camera or picker) goes to the upload list of the input bar. */
    public void handleImageUri(Uri uri) {
        if (uri != null) {
            addPickedMedia(new ArrayList<>(Collections.singletonList(uri)));
        }
    }

    public void handleInputBarState(String param) {
        updateBottomVisibility(param);
    }

    public void handleNewsTagsResult(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK) {
            callWebEvent("refreshNewsTags", "");
        }
    }

    public void handleOtherActivityResult(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK) {
            refreshAgentView();
        }
    }

    public void handleWebAction(String action) {
        callWebEvent(action, "");
    }

    public boolean hasCapturedPhoto() {
        return cameraUri != null;
    }

    public void hideAllPanels() {
        hideFileOperateLayout();
        dismissMenu();
        hideKeyboard();
    }

    public void hideContentViews() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    public void hideInputImage() {
        if (iconImage != null) {
            iconImage.setVisibility(View.GONE);
        }
    }

    public void hideInputImageFlag() {
        imageInputEnabled = false;
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            WindowUtils.hideKeyboard(activity, activity);
        }
    }

    public void hideKeyboard2() {
        hideKeyboard();
    }

    public void hideKeyboardFromView(Context context, View view) {
        WindowUtils.hideKeyboardForView(context, view);
    }

    public void initAgentView(boolean reset, boolean refresh) {
        if (reset) {
            resetInputFields();
        }
        if (refresh) {
            refreshAgentView();
        }
    }

    /** The bottom tips row (quick entries of the agent), filled with the agent's bottom data. */
    public void initBottomViews() {
        bottomInitialized = true;
        initBottomTips();
        loadAssistantBottomData();
    }

    /** The input box's editor-action, key and text listeners and the touch handling of its layout. */
    public void initFloatViews() {
        initInputListeners();
    }

    public void initScreenshotListener() {
        registerScreenshotObserver();
    }

    /** The title bar's centre block (agent avatar and name). */
    public void initShareViews() {
        findTitleViews();
    }

    /** onCreateView's steps, each the piece's own initializer: the title bar's model selector. */
    public void initTopViews() {
        if (rootView != null && titleText == null) {
            titleText = rootView.findViewById(R.id.tv_title);
        }
        initModelViews();
    }

    /** The picked-image row and its uploader, then the prompt chips of that row and of the file row. */
    public void initUploadLayouts() {
        initMediaHelpers();
        setupPromptLists();
    }

    /** The question card (photo question text). */
    public void initVoiceViews() {
        initQuestionViews();
    }

    public boolean isBlocked() {
        return isUploadingFile;
    }

    public boolean isChatting() {
        return isRequesting;
    }

    public boolean isGuideAllowed() {
        return showGuide && !hasShownGuide;
    }

    public boolean isIconAddVisible() {
        return iconAdd != null && iconAdd.getVisibility() == View.VISIBLE;
    }

    public boolean isLoggedInState() {
        return AppConfig.getInstance().isLoggedIn();
    }

    public boolean isVoiceCallBlocked() {
        return isUploadingFile || isCallActive;
    }

    /** inputMode 1 is the page's own input (the native edit box is hidden). */
    public boolean isWebInputMode() {
        return inputMode == 1;
    }

    public boolean isChatPageShowing() {
        return getActivity() instanceof ChatPagerActivity;
    }

    public boolean isEduMode() {
        return !TextUtils.isEmpty(eduSource);
    }

    public boolean isHaiPaiChatPage() {
        return getActivity() instanceof HaiPaiChatPagerActivity;
    }

    public boolean shouldShowGuide() {
        return isGuideAllowed();
    }

    /** The chat page of the agent: the H5 chat URL with this page's agent and conversation. */
    public void loadChatUrl(String url) {
        currentUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void loadToolList() {
        refreshToolListVisibility();
    }

    public void markHistoryRead(String messageId, String chatId) {
        callWebEvent("markRead", messageId);
    }

    public void onAlbumPermissionCancel(View view) {
    }

    public void onAlbumPermissionOpen(View view) {
        openAppSettings();
    }

    public void onBottomItemSelected(HomeBottomData data, String key) {
        homeBottomData = data;
        agentKey = key;
    }

    public void onCameraFeaturePermissionCancel(View view) {
    }

    public void onCameraPermissionCancel(View view) {
    }

    public void onCameraPermissionOpen(View view) {
        openAppSettings();
    }

    public void onCloudFileRemoved(CloudKnowledgeData.FilesBean bean) {
        refreshSendButton();
    }

    public void onCopiedToClipboard(Activity activity, String toastText, String source) {
        ToastUtils.showToastOnMain(activity, TextUtils.isEmpty(toastText) ? "已复制" : toastText);
    }

    public void onCreateResult(ActivityResult result) {
        handleOtherActivityResult(result);
    }

    public void onDrawPhotoUpload() {
        openImagePicker();
    }

    public void onEmptyEvent(String value) {
    }

    public void onFileResult(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                && result.getData().getData() != null && uploadFileManager != null) {
            uploadFileManager.addFile(result.getData().getData());
        }
    }

    public void onImageLayoutChanged() {
        refreshSendButton();
    }

    public void onInputFocusGained() {
        hideFileOperateLayout();
    }

    public void onLocationPermissionClose(View view) {
    }

    public void onLocationPermissionSettings(View view) {
        openAppSettings();
    }

    public void onMicPermissionCancel(View view) {
    }

    public void onMicPermissionOpen(View view) {
        openAppSettings();
    }

    public void onPhotoResult(ActivityResult result) {
        onCameraResult(result);
    }

    public void onPickFileResult(ActivityResult result) {
        onFileResult(result);
    }

    public void onPickMediaResult(ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null
                && result.getData().getData() != null) {
            handleImageUri(result.getData().getData());
        }
    }

    public void onPromptImproved(String content, Intent intent) {
        promptText = content;
    }

    public void onSavePhotoPermissionCancel(View view) {
    }

    public void onSavePhotoPermissionOpen(View view) {
        openAppSettings();
    }

    public void onSaveVideoPermissionCancel(View view) {
    }

    public void onSaveVideoPermissionOpen(View view) {
        openAppSettings();
    }

    public void onScreenshotPermissionCancel(View view) {
    }

    public void onScreenshotPermissionOpen(View view) {
        openAppSettings();
    }

    public void onSessionChanged(String sessionId, boolean isNew) {
        currentSessionId = sessionId;
        isNewSessionRequested = isNew;
    }

    public void onShareCancelled() {
        exitShareMode();
    }

    public void onStatisticDataUpdated() {
    }

    public void onVoiceAvailable() {
        isAudioCallEnabled = true;
    }


    public void openFullScreenWeb(String url, String params, boolean forceDarkAllowed, boolean hideLoading,
            boolean showDarkBg, boolean isClose, String keyboardChange, boolean clearTop) {
        openFullScreenWebView(url, params, forceDarkAllowed, hideLoading, showDarkBg, isClose, keyboardChange, clearTop);
    }

    public void openHistory() {
        callWebEvent("openHistory", "");
    }

    public void openNewChatPage(String param) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ChatPagerActivity.class);
        intent.putExtra("bot_key", "from_tool_center_to_bot");
        intent.putExtra("bot_data", param);
        activity.startActivity(intent);
    }

    public void openNewWeb(String url, String backColor, boolean canBack, boolean hideBack) {
        openUrl(url, backColor, canBack, hideBack);
    }


    public void openWebviewWithTitle(String url, Activity activity, boolean nightMode, String ccType, String title,
            boolean keepBack, boolean reqNotiAuth, boolean isShare, boolean forceDarkAllowed) {
        openWebPage(url, activity, nightMode, ccType, title, keepBack, reqNotiAuth, isShare, forceDarkAllowed);
    }

    public void openCollectionDetail(String param) {
        onHandleCollectionToDetail(param);
    }

    public void openForum() {
        openWebPage(AppConfig.getInstance().baseUrl + "glms", getActivity(), false, "", "", true, false, false, false);
    }

    public void openImagePicker() {
        CameraUtils.openPhotoAlbum(dialogLogin);
    }

    public void playTts(TTSData data) {
        if (ttsPlayer == null) {
            refreshBottomBar();
        }
        ttsPlayer.play(data, false);
    }


    public void previewImage(String url) {
        checkPermissionAndOpen(url);
    }

    public void refreshAgentList() {
        callWebEvent(actionBotHistoryRefresh, "");
    }

    public void refreshBottomMenu() {
        refreshToolListVisibility();
    }

    public void refreshHistoryView() {
        updateHistoryListVisibility();
    }

    public void refreshHomeState() {
        refreshAgentView();
    }

    public void refreshInputArea() {
        refreshInputState();
    }

    public void refreshInputState() {
        updateSendButtonState();
    }

    public void refreshKeyboardState() {
        if (!isKeyboardShown) {
            hideKeyboard();
        }
    }

    public void refreshModelTag() {
        if (modeNameText != null && currentModelName != null) {
            modeNameText.setText(currentModelName);
        }
    }

    public void refreshModelView() {
        refreshModelTag();
    }

    public void refreshNetworkView() {
        if (iconImage != null) {
            iconImage.setSelected(TextUtils.equals(networkingFlag, "1"));
        }
    }

    /** Send is enabled when there is text or an attachment and nothing is still uploading. */
    public void refreshSendButton() {
        boolean hasText = inputEditText != null && inputEditText.getText() != null
                && inputEditText.getText().toString().trim().length() > 0;
        boolean hasFiles = uploadFileManager != null && !uploadFileManager.isAdapterEmpty();
        setSendEnabled((hasText || hasFiles) && !isUploadingFile);
    }

    public void refreshShareState() {
        callWebEvent("getConversationStatus", "");
    }

    public void refreshTitleBar() {
        if (titleText != null && !TextUtils.isEmpty(conversationTitle)) {
            titleText.setText(conversationTitle);
        }
    }

    public void refreshToolArea() {
        refreshToolListVisibility();
    }

    public void refreshVoiceButton() {
        if (clearButton == null) {
            return;
        }
        if (isVoiceMode) {
            clearButton.setVisibility(View.GONE);
        } else {
            updateSendButtonState();
        }
    }

    public void refreshWelcomeView() {
        callWebEvent("showNormalSession", "");
    }

    public void removeStatusBarMask() {
        if (maskView != null) {
            maskView.post(() -> maskView.setVisibility(View.GONE));
        }
    }

    public void requestLocation() {
        requestLocationWithPermission();
    }

    public void requestRecordAudioPermission() {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            openSelectPhoto();
        } else {
            permissionScene = "permission_request_record_audio_voice_call";
            EasyPermissions.requestPermissions(this, "申请麦克风权限", 1002, perms);
        }
    }

    public void resetChatState() {
        isRequesting = false;
        currentSessionId = "";
    }

    public void resetHomePage() {
        resetChatState();
        resetInputFields();
    }

    public void resetInputAfterSend() {
        if (inputEditText != null) {
            inputEditText.setText("");
        }
        clearSelectedImage();
        refreshSendButton();
    }

    public void resetInputBox() {
        resetInputAfterSend();
    }

    public void resetRoleInfo() {
        roleInfo = null;
        aiuRoleInfo = null;
    }

    public void restoreInputBar() {
        refreshAgentView();
    }

    public void retryImageUpload() {
        if (pendingImageUri2 != null) {
            handleImageUri(pendingImageUri2);
        }
    }

    public void scrollToBottom() {
        callWebEvent("scrollToBottom", "");
    }

    public void scrollWebViewToBottom() {
        scrollToBottom();
    }

    public void selectPhoto() {
        trackBoxIconClick();
    }

    public void sendExportPdfFinish(String fileName, Uri uri) {
        onPdfExported(fileName, uri);
    }

    public void sendImageToWeb(Uri uri) {
        callWebEvent("inputImageChangeCallback", uri == null ? "" : uri.toString());
    }

    public void sendJsonToWeb(String json) {
        callWebEvent("nativeCallback", json);
    }

    public void sendMessage(String text) {
        // Straight to onSearch: it sends attachments with no text, and refuses an empty send itself.
        onSearch(text);
    }

    /** Sends a prompt the way a typed message goes out: to the page as the search (onSearch). */
    public void sendPrompt(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        onSearch(text);
    }

    public void sendText(String text) {
        sendPrompt(text);
    }

    public void setCallActive(boolean active) {
        isCallActive = active;
    }

    public void setImagePreviewVisibility(int visibility) {
        if (bigPhotoView != null) {
            bigPhotoView.setVisibility(visibility);
        }
    }

    public void setInputActive(boolean active) {
        if (inputEditText != null) {
            inputEditText.setEnabled(active);
        }
    }

    public void setInputHeightDp48() {
        if (hintTextView != null) {
            ViewGroup.LayoutParams params = hintTextView.getLayoutParams();
            params.height = ScreenUtils.dp2px(getActivity(), 48.0F);
            hintTextView.setLayoutParams(params);
        }
    }

    public void setInputImageVisibility(int visibility) {
        if (iconImage != null) {
            iconImage.setVisibility(visibility);
        }
    }

    public void setKeyboardVisible(boolean visible) {
        isKeyboardShown = visible;
    }

    public void setLljMaskVisible(String param, boolean visible) {
        if (maskView != null) {
            maskView.post(() -> maskView.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }

    public void setMultiSelectFlag(boolean flag) {
        setNetworkingFlag(flag);
    }

    public void setSending(boolean sending) {
        isRequesting = sending;
        refreshSendButton();
    }

    public void setupAssistantAgent() {
        if (inputController != null) {
            inputController.updateAssistantId(assistantId2);
        }
    }

    public void setupModelAssistant() {
        refreshModelTag();
    }

    public void shareToMiniProgram(String param) {
        shareChatToMiniApp(param);
    }

    public boolean shouldEditImage() {
        return TextUtils.isEmpty(agentKey);
    }

    public boolean shouldShowAgentView() {
        return !TextUtils.isEmpty(agentKey);
    }

    public void showAccelerateDialog(String source, String from) {
        openActivateMember(source, from);
    }

    public void showAgentList() {
        callWebEvent("showBot", "");
    }

    public void showCloudImage(CloudKnowledgeData.FilesBean bean) {
        if (bean != null) {
            onFileUploaded(bean);
        }
    }

    public void showContentViews() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    public void showDailySubscribeButton() {
        if (subscribeTextView != null) {
            subscribeTextView.setVisibility(View.VISIBLE);
        }
    }

    public void showMemberExpiredDialog() {
        openMemberPage();
    }

    public void showModelList() {
        callWebEvent("showModelList", "");
    }

    public void showMoreMenu() {
        new BottomSheetMenu(getActivity()).open();
    }

    public void showNewSessionWarning() {
        ToastUtils.showToastOnMain(getActivity(), "已开启新对话");
    }

    public void showPhotoSelector() {
        openImagePicker();
    }

    public void showQuestionPage() {
        currentPage = pageChat;
        applyCurrentPage();
    }

    public void showTokenUsedOutDialog() {
        openMemberPage();
    }

    /** The voice call sheet (module one_to_one) while it is open; the page's stream_tts_play data goes to it. */
    public VoiceCallFragment voiceCallFragment;

    /**
     * Opens the voice call sheet: what the user says is sent as the question, the page's spoken
     * answers (stream_tts_play) are handed to the sheet until it closes.
     */
    public void showVoiceCallDialog() {
        voiceCallFragment = VoiceCallFragment.showVoiceCallDialog(this);
        if (voiceCallFragment == null) {
            return;
        }
        voiceCallFragment.setOnVoiceCallListener(new VoiceCallFragment.VoiceCallListener() {
            @Override
            public void onUserSpeech(String content) {
                onSearch(content);
            }

            @Override
            public void onCallClosed(VoiceCallTtsData ttsData) {
                voiceCallFragment = null;
            }

            @Override
            public void onCallStopped() {
                stopTtsPlayback();
            }
        });
    }

    public void applyCurrentPage() {
        callWebEvent("updatePage", currentPage == null ? "" : currentPage);
    }

    public void editLljResources() {
        onStopHook();
    }

    public void syncNativeState() {
        refreshInputState();
    }

    public void stopCurrentAudio() {
        if (ttsPlayer != null) {
            ttsPlayer.stop();
        }
    }

    public void startVoiceInput() {
        isVoiceMode = true;
        refreshVoiceButton();
        openVoiceInput();
    }

    public void stopTtsPlayback() {
        stopCurrentAudio();
    }

    public boolean supportsReference() {
        return AgentTypeChecker.isAssistant(getAgentId());
    }

    public void switchInputMode(int mode) {
        inputMode = mode;
    }

    public void switchToTextInput() {
        resetInput();
    }

    public void switchToVoiceInput() {
        sendInputText();
    }

    public void updateAgentView() {
        refreshAgentView();
    }

    public void updateBottomState() {
        refreshSendButton();
    }

    public void updateDigitalHumanInfo(String param) {
        callWebEvent("updateDigitalHumanInfo", param);
    }

    public void updateHistoryListVisibility() {
        if (historyRecycler != null) {
            historyRecycler.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        }
    }

    public void updateInputHint() {
        setInputHint(getInputHintText());
    }

    public void updateInputState() {
        refreshInputState();
    }

    public void updatePlusModelCount(String param) {
        if (counterText != null) {
            counterText.setText(param);
        }
    }

    public void updateSendButton(boolean enabled) {
        setSendEnabled(enabled);
    }

    public void updateTitle(String title, boolean sub) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void updateWebViewVisibility() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void uploadImage(Uri uri) {
        handleImageUri(uri);
    }

    private void openAppSettings() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
        }
    }










    public static void onSearchResult(HomeFragment fragment, ActivityResult result) {
        if (result != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            fragment.sendPrompt(result.getData().getStringExtra("search_content"));
        }
    }

    public static void onDetailResult(HomeFragment fragment, ActivityResult result) {
        fragment.handleOtherActivityResult(result);
    }

    public static void onMediaPicked(HomeFragment fragment, List list) {
        fragment.onMediaPicked(list);
    }

    /** Whether a dialog fragment of the activity is showing over the page. */
    public static boolean hasOverlayWindow(FragmentActivity activity) {
        if (activity == null) {
            return false;
        }
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isVisible()) {
                return true;
            }
        }
        return false;
    }

    public static void forwardShowNewsTagsList(HomeFragment fragment) {
        fragment.forwardShowNewsTagsList();
    }

    public static void onLocationFailed(HomeFragment fragment) {
        fragment.onLocationFailed();
    }

    public static void showCloudKnowledgeDialog(HomeFragment fragment) {
        fragment.showCloudKnowledgeDialog();
    }

    public static void applyBottomData(HomeFragment fragment, HomeBottomData data) {
        fragment.applyBottomData(data);
    }

    public void promptEnterInput(boolean typeOrSend) {
        promptEnterInput(typeOrSend, false);
    }

    public void forwardRequestData() {
        forwardRequestData(this);
    }

    public void resetViewState() {
        resetInputFields();
    }

    public void onUploadedImageDeleted() {
        resetPendingImageState();
    }

    /** A picked or taken image for the input bar (requestCode: where it came from). */
    public void handleImageResult(int requestCode, Uri uri) {
        if (uri != null) {
            addPickedMedia(new ArrayList<>(Collections.singletonList(uri)));
        }
    }

    public void clearLoadingFlag() {
        isUploading = false;
    }

    public void clearUploadingFileFlag() {
        isUploadingFile = false;
    }

    public String getCurrentPptModel() {
        return currentPptModel;
    }

    public void dismissActiveDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismissAllowingStateLoss();
        }
    }

    public void scrollWebViewToTop() {
        callWebEvent("scrollToTop", "");
    }

    /** Whether the next page open starts a new conversation (set by the QuadeRio services). */
    public boolean needCreateNewSession;
    public boolean voiceCancel;
    public boolean voiceMode;
    public boolean hostFlag;

    public static boolean canShowDialog(HomeFragment fragment) {
        return fragment.isUploadingFile || fragment.isRequesting;
    }

    public static void setVoiceCancelState(HomeFragment fragment, boolean cancel) {
        fragment.voiceCancel = cancel;
    }

    public static void setDragOffsetY(HomeFragment fragment, float y) {
        fragment.dragStartY = y;
    }

    public static float getDimAlpha(HomeFragment fragment) {
        return fragment.dragStartY;
    }

    public static boolean isCaptureEnabled(HomeFragment fragment) {
        return fragment.isCameraOpen;
    }

    /** "1" while the page reports a running task (getConversationStatus). */
    public static String getTaskState(HomeFragment fragment) {
        return fragment.conversationStatus;
    }

    /** Height of the native input bar, so the host can place its voice overlay above it. */
    public int getInputBarHeight() {
        return bottomLayout == null ? 0 : bottomLayout.getHeight();
    }

    public void setVoiceMode(boolean voice) {
        voiceMode = voice;
        isVoiceMode = voice;
        isDragging = voice;
        refreshVoiceButton();
    }

    public void setFlag(boolean flag) {
        hostFlag = flag;
        isDragging = flag;
    }

    /** The chat state after a route: input refreshed and the page asked for its status. */
    public void refreshChatState() {
        refreshInputState();
        callWebEvent(actionGetConversationStatus, "");
    }

    /** Text spoken into the car's voice input: it is sent like a typed message. */
    public void handleVoiceInput(String text) {
        sendPrompt(text);
    }

    public void openCollectListDetails(String extras) {
        callWebEvent(actionGetDetailById, extras);
    }

    public void openCollectTab(String extras) {
        onCollectionEntry(extras);
    }

    public void openBotEntry(String extras) {
        callWebEvent(actionShowBot, extras);
    }

    public void openGlobalHistoryBot(String extras) {
        onHandleGlobalHistoryEntry(extras);
    }

    public void openTextToText(String extras) {
        onNormalSession(extras);
    }

    public void openTextToImage(String extras) {
        onPresetAiType(extras);
    }

    // Hooks of the agent pages (home/quaderio/*): the page's events for one agent kind land here;
    // an agent page overrides what it shows differently.

    public void onExternalInput(String input) {
        setInputText(input, true);
    }

    public void onHandleGlobalHistoryEntry(String json) {
        callWebEvent(actionGetDetailById, json);
    }

    public void onNormalSession(String aiType) {
        callWebEvent(actionShowNormalSession, aiType);
    }

    public void onPresetAiType(String aiType) {
        callWebEvent(actionShowPresetSession, aiType);
    }

    public void onRefreshState() {
        refreshChatState();
    }

    public void onSessionStart(String assistantId) {
        currentAssistantId = assistantId;
    }

    public void resetAvatar() {
    }

    public void onAgentCleared(String agentConfig) {
    }

    public void onAgentInfoReceived(String agentConfig) {
        onUpdateTitleView(agentConfig);
    }

    public void onAgentStart(String agentConfig) {
    }

    public void onBindData(String json) {
    }

    public void onClearAll(String json) {
    }

    public void onSessionOpened(String json) {
    }

    public void onCollectionEntry(String param) {
        callWebEvent(actionShowPresetSession, param);
    }

    public void onHandleCollectionToDetail(String param) {
        openNewChatPage(param);
    }

    /** Whether the page handles the back key itself (an agent page may). */
    public boolean shouldInterceptBack() {
        return false;
    }

    /** News page hook: the page was handed a news item to show (the news agent page overrides nothing more). */
    public void handleNewsDetail(String param) {
    }

    /** A PPT engine model is chosen for the input. */
    public boolean isPptMode() {
        return !TextUtils.isEmpty(currentPptModel);
    }

    /** The page is in an education flow (photo solving, teaching): an edu source is set. */
    public boolean isTeachMode() {
        return isEduMode();
    }

    /** The page was opened as an education agent's home or similar-questions page (extra bot_hai_pai_similar). */
    public boolean isBotSimilarMode() {
        return isInChatPagerActivity() && ((ChatPagerActivity) getActivity()).haiPaiSimilar;
    }

    /** The agent has a read-aloud voice configured (tts_config argument). */
    public boolean isTtsSupported() {
        return ttsConfig != null;
    }

    public void onHandleNewsEntry(String param) {
        callWebEvent(actionShowNewsSession, param);
    }

    public void onHandleNewsRefresh(String param) {
        callWebEvent(actionShowNewsSession, param);
    }

    public void loadFeedbackThenMenu() {
        showMoreMenu();
    }

    public void showCreateTaskTip() {
    }

    public void showImagePickDialog() {
        openImagePicker();
    }

    public void showShortcutDialog() {
    }
}
