package com.torrator.qingyan.home;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.media.PhotoPickCallback;
import app.media.UploadViewState;
import popup.VipPopupHelper;
import app.util.ChannelUtils;
import app.util.ScreenUtils;
import app.util.StringUtils;
import app.util3.AgentTypeChecker;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.CameraUtils;
import app.util3.CollectionUtils;
import app.util3.JsonUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;

import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.community.AiuRoleInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.process.MainProcessLauncher;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ChatListAdapter;
import adapter.ImageUploadAdapter;

import listener.BottomItemClickListener;
import home.BottomItemAdapter;
import chat.upload.UploadFileManager;
import file.MediaUtils;
import wechat.WxFileSelector;
import decoration.SpacingItemDecoration;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import recycler.FileHelper;
import permission.OnPermissionGranted;
import audio.AudioPlayer;
import tts.TtsSpeaker;
import app.logging.Logger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HomeFragment extends BaseHomeFragment {

    public boolean bottomDataClicked;
    public String chatMode;
    public HorizontalRecyclerView horizontalRecyclerView;
    public FileHelper fileDownloadHelper;
    public LinearLayout bottomBar;
    public AiuRoleInfo roleInfo;
    public QuadeRio currentAgent;
    public NewsTags newsTags;
    public boolean imageInputEnabled;
    public ImageUploadAdapter itemAdapter;
    public AudioPlayer ttsPlayer;
    public TextView remainTokenText;
    public FileOperateLayout fileOperateLayout;
    public String tempImagePath;
    public ImageView iconAdd;
    public LinearLayout attachLayout;
    public String inputText;
    public TextView hintTextView;
    public LinearLayout agentContainer;
    public boolean editing;
    public boolean isNewSessionRequested;
    public View backgroundView;
    public HomeBottomData bottomData;
    public ImagePreviewBuilder photoPreview;
    public HorizontalRecyclerView historyRecycler;
    public HorizontalRecyclerView filePromptList;
    public AMWebview webView;
    public ChatListAdapter adapterChat;
    public PromptSlotEditText inputEditText;
    public LinearLayout bottomLayout;
    public ChatListAdapter adapterPrompt;
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher dialogLogin;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public PopupWindow inputPopup;
    public RelativeLayout rootLayout;
    public ActivityResultLauncher dialogDelete;
    public ActivityResultLauncher bottomAdapter;
    public TextView questionText;
    public UploadFileManager attachmentManager;
    public View rootView;
    public ImageView sendButton;
    public LinearLayout layoutSearch;
    public TextView hintText;
    public String lastRoute;
    public String[] cameraPermissions;
    public String[] shareImages;
    public TTSData ttsData;
    public boolean isTtsEnabled;
    public PhotoRequestFragment photoRequestFragment;
    public final int maxImageCount;
    public final int pageSize;
    public String currentMode;
    public int inputMode;
    public String agentName;
    public boolean fromChatPage;
    public boolean aiuSending;
    public int pageMode;
    public boolean jsBridgeReady;
    public String historyIds;
    public String assistantId2;
    public String inputHint;
    public HashMap paramMap;
    public HashMap extraParams;
    public final BroadcastReceiver broadcastReceiver;
    public double lastLatitude;
    public int retryCount;
    public CallMode callMode;
    public boolean hasLocation;
    public final String botHistoryRefreshAction;
    public final String deleteSessionAction;
    public final String getDetailAction;
    public final String tag;
    public final String idKey;
    public String extraMode;
    public final String keyDefaultPrompt;
    public boolean isPaused;

    /**
     * Hands the views and the three callbacks to UploadViewState, which decides when each callback
     * runs.
     */
    public final void showIdleUploadState() {
        UploadViewState.showIdleState(sendButton, bottomBar, attachmentManager, adapterChat, historyRecycler, itemAdapter,
                this::resetPendingImageState,
                this::clearLoadingFlagAlt,
                this::focusInputAndShowKeyboard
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
        if (attachmentManager != null && attachmentManager.hasVideoConflict(getActivity(), cloudFile.getUrl())) {
            return;
        }

        // In "illustrate" mode only file names the manager supports are accepted; others get a
        // toast and stop here.
        if (TextUtils.equals("illustrate", chatMode) && attachmentManager != null) {
            if (!attachmentManager.isSupportedFileName(cloudFile.getUrl())) {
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
        attachmentManager.addUploadedFile(upFileBean);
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
        fileOperateLayout.setCurrentModelProvider(this::getPromptSessionId);
        fileOperateLayout.setUploadFileActivityResultLauncher(bottomAdapter);
        fileOperateLayout.setImageCountProvider(itemAdapter);
        fileOperateLayout.setPickMediaLauncher(dialogDelete);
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
                final int currentCount = attachmentManager.getItemCount2();
                if (currentCount < attachmentManager.getMaxFileCount()) {
                    return true;
                }

                ToastUtils.showToastAsync("最多上传" + attachmentManager.getMaxFileCount() + "个文件");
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
    @OnPermissionGranted(1000)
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
                this::showDefaultInputHint,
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
            if (lastLatitude > 0) {
                String format = getResources().getString(R.string.upload_file_limit_tip);
                NumberFormat percent = new DecimalFormat("#.##%");
                hintText.setText(String.format(format, percent.format(lastLatitude)));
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
            if (attachmentManager.isAdapterEmpty()) {
                bottomLayout.setVisibility(View.GONE);
            } else {
                if (adapterPrompt.getItemCount() == 0) {
                    filePromptList.setVisibility(View.GONE);
                } else {

                    if (attachmentManager.isAllUploadFailed()) {
                        filePromptList.setVisibility(View.GONE);

                    } else if (attachmentManager.hasUploadedFile()) {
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
                    VipPopupHelper.companion.showVipPopup(getActivity(), 2,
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
            if (ChannelUtils.isVehicleChannel(AppContext.getInstance().getContext())) {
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
                    if (HomeFragment.getDragOffsetY(HomeFragment.this) > 0
                            && event.getY() - HomeFragment.getDragOffsetY(HomeFragment.this) > AppConfig.touchThreshold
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
        fileDownloadHelper = new FileHelper();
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
            String prompt = StringUtils.decodeCopiedText(new JSONObject(json).optString("real_prompt"));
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
}
