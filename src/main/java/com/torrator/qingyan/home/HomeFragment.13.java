package com.torrator.qingyan.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.FilePreviewData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.community.AiuRoleInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.VisibilityAwareLinearLayout;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.LLJInputView;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.ImproveSearchUtils;
import com.torrator.qingyan.process.MainProcessLauncher;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import com.torrator.qingyan.voice.KeyboardLayout;

import app.dialog.LoadingDialogManager;
import app.util3.AgentTypeChecker;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.ThrottledClickListener;
import app.util3.ToastUtils;
import app.util3.ViewExtKt;
import app.util3.WebUrls;
import app.util3.WindowUtils;
import chat.upload.InputController;
import chat.upload.UploadFileManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import files.FileHelper;
import audio.AudioPlayer;
import app.logging.Logger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Chat page fragment: a web view renders the conversation, and native views around it hold the
 * input bar, attachments, voice and share controls. Most views are looked up in onCreateView, so
 * fields stay null until it has run.
 */
public abstract class HomeFragment extends BaseHomeFragment {
    public TextView subTitleText;
    public TextView keyboardHintView;
    public View agentView;
    public LinearLayout bottomBarLayout;
    public View agentTaskLayout;
    public String logId;
    public LottieAnimationView animRecording;
    public ImageView agentTaskIcon;
    public LinearLayout backButtonLayout;
    public View guideView;
    public View myWorkLayout;
    public ImageView iconSend;
    public FileHelper fileDownloadHelper;
    public ImageView collapseIcon;
    public TextView featureTitleText;
    public ImageView actionIcon;
    public LinearLayout bottomBar;
    public ChatRequestParam chatRequestParam;
    public AiuRoleInfo aiuRoleInfo;
    public ImageView expandIcon;
    public String conversationId;
    public ImageView clearButton;
    public String currentAgentId;
    public ImageView iconKeyboard;
    public String conversationId2;
    public KeyboardLayout keyboardLayout;
    public AudioPlayer ttsPlayer;
    public RelativeLayout layoutPanel;
    public View maskView;
    public TextView pressHintText;
    public TextView remainTokenText;
    public FileOperateLayout fileOperateLayout;
    public TextView locationHint;
    public ImageView iconAdd;
    public String[] locationPermissions;
    public ImageView chatModelTagIcon;
    public TextView newsSubscribeButton;
    public View chatModeSelectLayout;
    public LinearLayout gradeSelectLayout;
    public LinearLayout bottomLayout;
    public int bottomOffset;
    public TextView hintTextView;
    public boolean cameraAllowed;
    public ImageView addButton;
    public TextView modeNameText;
    public View backgroundView;
    public String agentName;
    public ImagePreviewBuilder photoPreview;
    public HorizontalRecyclerView filePromptList;
    public AMWebview webView;
    public VisibilityListener visibilityListener;
    public PromptSlotEditText inputEditText;
    public LinearLayout attachLayout;
    public PromptSlotEditText secondInputEditText;
    public RelativeLayout rootLayout;
    public TextView questionText;
    public UploadFileManager attachmentManager;
    public View rootView;
    public InputController inputController;
    public ImageView sendButton;
    public ImageView statusIcon;
    public RecyclerView messageList;
    public LinearLayout agentContainer;
    public TextView hintText;
    public LLJInputView inputView;
    public ImageView bigPhotoView;
    public ImageView iconDone;
    public boolean isLiveMode;
    public RelativeLayout titleLayout;
    public TTSData ttsData;
    public long lastClickTime;
    public FrameLayout frameContainer;
    public VisibilityAwareLinearLayout bottomOpLayout;
    public PhotoRequestFragment photoRequestFragment;
    public LinearLayout bottomContainer;
    public View overlayView;
    public String pageHome;
    public Handler handler;
    public TextView agentNameText;
    public View loadingView;
    public Runnable busyToastRunnable;
    public TextView headerText;
    public boolean isAgentMode;
    public final int primaryValue;
    public final int secondaryValue;
    public String pageSource;
    public int inputMode;
    public String lastEvent;
    public boolean isWebOpen;
    public boolean talking;
    public String botId;
    public float bottomAlpha;
    public String historyConfig;
    public int pageMode;
    public String entryPoint;
    public String ctnm;
    public String is_emotionalInput;
    public int chatType;
    public String bot_from;
    public String sourceParams;
    public String modelVersion;
    public String assistantId2;
    public int selectedIndex;
    public HashMap extraParams;
    public final BroadcastReceiver networkReceiver;
    public String eduConversationId;
    public boolean inputEmpty;
    public boolean isNewSessionRequested;
    public final String screenshotTag;
    public final String extraTag;
    public boolean aiRequesting;
    public String pendingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("HomeFragment ", "聊天页面onCreateView: ");
        Analytics.getInstance().sendPerf("home", "onCreateView");
        Bundle bundle = getArguments();
        String currentUrl = WebUrls.getChatPageUrl();
        if (bundle != null) {
            modelVersion = bundle.getString("model_version", "GLM-4");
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
        setupWebView();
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
        // Values are concatenated as they are, so a null bot_from or entryPoint appears as the
        // text "null", e.g. "#botFrom=null&pds=null&ttsType=3&".
        currentUrl += "#botFrom=" + bot_from + "&pds=" + entryPoint + "&ttsType=" + ttsType + "&";
        if (!TextUtils.isEmpty(ctnm)) {
            currentUrl += "ctnm=" + ctnm + "&";
        }
        if (!TextUtils.isEmpty(is_emotionalInput)) {
            currentUrl += "extraParams=" + is_emotionalInput + "&";
        }
        // Only chat type 5 adds the voice flag. Every other type leaves it out.
        if (chatType == 5) {
            currentUrl += "lljChatType=voice&";
        }
        if (!TextUtils.isEmpty(sourceParams)) {
            currentUrl += "sourceParams=" + sourceParams + "&";
        }

        Logger.info("HomeFragment ", "currentUL: " + currentUrl + ", \nmodelVersion:" + modelVersion);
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
                    HomeFragment.hideSelection(HomeFragment.this);
                } else {
                    AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                        @Override
                        public void failed(int code, String msg) {
                            HomeFragment.hideSelection(HomeFragment.this);
                        }

                        @Override
                        public void success(LoginData obj) {
                            if (!obj.has_chance) {
                                LoginActivity.gotoLoginActivity(getActivity());
                            } else {
                                HomeFragment.hideSelection(HomeFragment.this);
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
        attachmentManager.setupRecyclerView(messageList, hasSubscribeTag());
        attachmentManager.setListener(new UploadFileManager.UploadListener() {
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
            public void onUploading() {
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
                        JSONObject o = new JSONObject();
                        o.put("fileName", bean.fileName);
                        o.put("fileSize", bean.fileSize
                        );
                        o.put("fileType", bean.fileType);
                        o.put("fileUrl", bean.onlinePath);
                        o.put("contentLength", bean.contentLength);
                        callWebEvent("selectFileResult", o.toString());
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
            LocalBroadcastManager.getInstance(getActivity()).c(networkReceiver, new IntentFilter(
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
            LocalBroadcastManager.getInstance(getActivity()).e(networkReceiver);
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
}
