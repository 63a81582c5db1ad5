package com.torrator.qingyan.home;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.util.StringUtils;
import app.util.NetworkUtils;
import app.util.BottomPanelHelper;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.CameraIntentFactory;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.call.R;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.homepager.LLJInputView;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.datasource.ShareParams;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ImageUploadAdapter;
import adapter.ChatListAdapter;

import androidx.activity.result.ActivityResultLauncher;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.util3.ShareUtil;
import app.util3.AgentTypeChecker;
import app.util3.CollectionUtils;
import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.JsonUtils;
import app.util3.Analytics;

import file.MediaUtils;

import app.media.UploadViewState;
import app.chat.state.CameraMode;
import chat.upload.UploadFileManager;
import app.logging.Logger;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public abstract class HomeFragment extends BaseHomeFragment {
    public boolean bottomDataClicked;
    public String chatMode;
    public LinearLayout toolsLayout;
    public String entrySource;
    public HorizontalRecyclerView historyRecycler;
    public AnimalDialogFragment animalDialog;
    public TextView imageHintText;
    public boolean isOverlayShowing;
    public LinearLayout bottomBar;
    public String assistantId;
    public String sessionTag;
    public QuadeRio currentAgent;
    public String modelName;
    public ImageUploadAdapter itemAdapter;
    public View maskView;
    public FileOperateLayout fileOperateLayout;
    public boolean isUploading;
    public String inputText;
    public List pendingFiles;
    public boolean isAudioCallEnabled;
    public ImagePreviewBuilder imagePreview;
    public HorizontalRecyclerView filePromptList;
    public HorizontalRecyclerView uploadFileList;
    public AMWebview webView;
    public ChatListAdapter adapterChat;
    public HomeListener homeListener;
    public PromptSlotEditText inputEditText;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public ActivityResultLauncher cameraLauncher;
    public boolean hasSentRequest;
    public UploadFileManager attachmentManager;
    public View rootView;
    public ImageView sendButton;
    public ImageView actionIcon;
    public LinearLayout inputContainer;
    public LLJInputView inputView;
    public String eduSource;
    public View contentView;
    public String lastRoute;
    public String question;
    public TTSData ttsData;
    public ActivityResultLauncher pickerLauncher;
    public String inputExtra;
    public String eduQuestionId;
    public PhotoRequestFragment photoRequestFragment;
    public LinearLayout suggestionLayout;
    public String eduConversationId;
    public String conversationId3;
    public final int pageType;
    public int pageSize;
    public String pageName;
    public boolean keyboardShown;
    public boolean isSearchMode;
    public String featureName;
    public String selectMode;
    public String resultType;
    public float keyboardHeight;
    public String sceneId;
    public List subscribeItems;
    public Boolean subscribed;
    public boolean jsBridgeReady;
    public String pageTitle;
    public String defaultType;
    public String currentAssistantId;
    public String inputHint;
    public HashMap paramMap;
    public boolean isCallActive;
    public String appId;
    public CameraMode callSettings;
    public String networkingFlag;
    public int scrollOffset;
    public boolean hasHistory;
    public HashMap extraParams;
    public final BroadcastReceiver broadcastReceiver;
    public String photoPrompt;
    public boolean isRecording;
    public int hasOversizedFile;
    public boolean isWebOpen;
    public boolean photoAnswerAgain;
    public final HomeState.Listener eventCallback;
    public boolean hasSearched;
    public boolean photoSearchSent;
    public boolean cameraOpened;
    public boolean panelExpanded;
    public float dimAlpha;
    public final String pageTag;
    public final String logTag;
    public boolean screenRecognition;
    public String pendingImageSource;
    public String resumeAction;
    public boolean isFirstShow;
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
            suggestionLayout.setVisibility(View.GONE);
        }
        if (isSpecialAssistant()) {
            handleNoNetwork(query, false, false);
        } else {
            // The search goes ahead when there is no activity, when the host is not
            // HomePagerActivity, or when its chat is open. A HomePagerActivity with chat closed
            // drops the query without feedback.
            if (getActivity() == null || !(getActivity() instanceof HomePagerActivity) || ((HomePagerActivity) getActivity()).chatOpen) {
                Logger.info("HomeFragment onSearch: " + query);
                question = query.trim();

                // Step 1: 检查网络
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
                    return;
                }

                // Step 2: 检查内容是否为空
                if ((TextUtils.isEmpty(question) || TextUtils.isEmpty(question.trim()))
                        && pendingFiles == null && attachmentManager.isAdapterEmpty() && inputText == null) {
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
                if (!attachmentManager.isAdapterEmpty()) {
                    List<UpFileBean> uf = (List<UpFileBean>) attachmentManager.getAllData2();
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
                // Only when the attachment count equals hasOversizedFile does the first file get a
                // read percentage. Its value is how much of the text fits in a 120000-character
                // budget. For example, 240000 characters gives 50.00 and 360000 gives 33.33.
                // Exactly 120000 gives 100.00.
                if (files.size() == hasOversizedFile) {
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

                searchImg.pds = conversationId3;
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
                if (attachmentManager != null) {
                    attachmentManager.cancelAllUploads();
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
                transaction.r(animalDialog).k();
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
                            .b(content)
                            .c(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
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
            uploadFileList.setVisibility(View.GONE);
        } else {
            filePromptList.setVisibility(View.VISIBLE);
            if (attachmentManager != null && !attachmentManager.isAdapterEmpty()) {
                uploadFileList.setVisibility(View.VISIBLE);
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
                                    clearConversationStatus(HomeFragment.this);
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
            inputEditText.postDelayed(this::hideSoftInput, 2);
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
}
