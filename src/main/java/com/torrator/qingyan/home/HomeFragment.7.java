package com.torrator.qingyan.home;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.agent.periodictask.MessageCenter;
import app.agent.periodictask.TaskConfigCallback;
import app.media.ImageUploadHelper;
import app.util.ScreenUtils;
import app.util3.AgentIdChecker;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.CollectionUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;

import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.aiimage.AIEditActivity;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.bean.agent.AgentSubscribeResponse;
import com.torrator.qingyan.bean.agent.AgentTaskConfig;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.MainActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import com.torrator.qingyan.voice.KeyboardLayout;

import adapter.ChatListAdapter;
import adapter.ImageUploadAdapter;

import androidx.activity.result.ActivityResultLauncher;
import file.MediaUtils;
import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import decoration.ItemSpaceDecoration;
import helper.FileHelper;
import app.logging.Logger;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

/**
 * 主界面Fragment
 */
public abstract class HomeFragment extends BaseHomeFragment {

    public View agentTaskLayout;
    public String agentName;
    public ImageView agentTaskIcon;
    public View guideView;
    public String currentPPtModel;
    public FileHelper fileDownloadHelper;
    public LinearLayout bottomBar;
    public QuadeRio currentAgent;
    public RelativeLayout improveLayout;
    public boolean isKeyboardShown;
    public ImageUploadAdapter itemAdapter;
    public KeyboardLayout keyboardLayout;
    public RelativeLayout layoutPanel;
    public MediaUploader fileUploader;
    public TextView remainTokenText;
    public boolean jsBridgeReady;
    public LinearLayout attachLayout;
    public String inputText;
    public TextView hintTextView;
    public LinearLayout layoutSearch;
    public boolean editing;
    public ImageView addButton;
    public LinearLayout assistantLayout;
    public TextView titleText2;
    public ImagePreviewBuilder photoPreview;
    public HorizontalRecyclerView historyRecycler;
    public HorizontalRecyclerView filePromptList;
    public AMWebview webView;
    public ChatListAdapter adapterChat;
    public PromptSlotEditText inputEditText;
    public LinearLayout bottomLayout;
    public ChatListAdapter adapterPrompt;
    public ActivityResultLauncher cameraLauncher;
    // 输入框
    public PromptSlotEditText secondInputEditText;
    public boolean imageInputEnabled;
    public RelativeLayout rootLayout;
    public String botId;
    public UploadFileManager attachmentManager;
    public View rootView;
    public LinearLayout bottomBar3;
    public ImageView sendButton;
    public ImageView iconImage;
    public RecyclerView promptRecyclerView;
    public LinearLayout agentContainer;
    public TextView networkTitle;
    public TextView titleText3;
    public LinearLayout fileLayout;
    public View agentDisabledView;
    public ImageView iconSwitch;
    public TextView titleText;
    public TextView counterText;
    public ActivityResultLauncher callAdapter;
    public FrameLayout frameContainer;
    public ActivityResultLauncher aiEditLauncher;
    public String inputHint2;
    public PhotoRequestFragment photoRequestFragment;
    public final int pageSize;
    public final int maxCount;
    public String defaultType;
    public int inputMode;
    public String lastAction;
    public boolean isCameraOpen;
    public String lastSearchWord;
    public float bottomAlpha;
    public List subscribeItems;
    public boolean hasHistory;
    public String currentMode;
    public String currentModelName;
    public String assistantId2;
    public boolean isEnabled;
    public String networkingFlag;
    public boolean inputEmpty;
    public HashMap extraParams;
    public int retryCount;
    public String pendingPermission;
    public CallMode callMode;
    public final String keyDefaultPrompt;
    public final String keyFilePrompt;
    public final String eventUpdateConfig;
    public final String getDetailAction;
    public final String conversationStatusAction;
    public final String addSessionAction;
    public final String cancelPinAction;
    public final String cancelShareAction;
    public final String defaultPrompt;
    public boolean hasLocation;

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
                inputHint2 = getString(R.string.input_hint_text);
            }

            @Override
            public void success(Object obj) {
                onBottomData((HomeBottomData) obj);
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
        // The page is finished only inside ChatPagerActivity. Chat state and pages are cleared
        // before finish.
        if (getActivity() instanceof ChatPagerActivity) {
            HomePagerActivity.clearChatState();
            HomePagerActivity.clearChatPages();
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
        adapterPrompt.setOnItemClickListener(this::onBannerPromptClickAlt);
        filePromptList.setAdapter(adapterPrompt);
        filePromptList.addItemDecoration(new ItemSpaceDecoration(
                ScreenUtils.dp2px(getActivity(), 0.0F),
                ScreenUtils.dp2px(getActivity(), 8.0F)));
    }

    public void setInputEditVisible(boolean visible) {

        refreshEmptyView();

        Log.d("HomeFragment ", "setInputEditVisible: " + currentPPtModel);

        // 当前为PPT模式, 并且有选中的ppt模型，直接展示input edit
        if (!visible && TextUtils.isEmpty(currentPPtModel) && !TextUtils.equals("0", networkingFlag)){
            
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
        if (attachmentManager != null){
            attachmentManager.clearFiles();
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
        ImageUploadHelper.UploadViews views = ImageUploadHelper.createImageUploader(
                this,
                rootView,
                assistantId2,
                "HomeFragment ",  // 日志标签
                new ImageUploadHelper.SceneCallback() {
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
                this::resetInputState2,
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
            TaskConfigCallback callback1 = new TaskConfigCallback() {
                @Override
                public void onConfigLoaded(AgentTaskConfig taskConfig) {
                    showSubscribeDialog(subScribeItem, taskConfig);
                }

                @Override
                public void onFailed() {
                    ToastUtils.showToastAsync("订阅信息获取失败");
                }
            };
            MessageCenter.INSTANCE.fetchTaskConfig(callback1);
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
            // attachmentManager is dereferenced here with no null check, so it must be set before
            // this runs. The edit text is hidden only when the message, inputText and attachments
            // are all empty.
            if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(inputText) && attachmentManager.isEmpty()) {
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
            Analytics.getInstance().reportEvent("detail", testEvent);
        } else {
            Analytics.getInstance().reportEndEvent("detail", testEvent);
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
        MainActivity.startCall(getActivity(), callMode.name(), botId, openFaceU, callAdapter);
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
                        getVoiceIcon(HomeFragment.this).setVisibility(View.GONE);
                        if (inputEditText.getVisibility() == View.GONE) {
                            setInputEditVisible(true);
                        }
                        getTopBarLayout(HomeFragment.this).setVisibility(View.GONE);
                    } else {
                        getVoiceIcon(HomeFragment.this).setVisibility(View.VISIBLE);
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
                    String str = inputEditText.getText().toString().substring(0, 80000);
                    setInputText(str, false);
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
        if (isAssistantAgent() && !TextUtils.isEmpty(currentPPtModel)) {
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
            aiEditLauncher.a(intent);
        } catch (Exception e) {
            Logger.e("HomeFragment ", "parse enterAIEditPage params error", e);
        }
    }


    public final void initModelViews() {
        remainTokenText = rootView.findViewById(R.id.tv_remain_token);

        assistantLayout = rootView.findViewById(R.id.ll_model_change);
        layoutSearch = rootView.findViewById(R.id.ll_model_value);
        bottomBar3 = rootView.findViewById(R.id.ll_chatmode_network);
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
            startVoiceCall2(false);
            return;
        }

        // 当前未登录
        AMServer.getChatStatus(new AMRetrofitCallback() {
            @Override
            public void success(Object obj) {
                // The untyped callback casts to LoginData. Any other type would throw
                // ClassCastException.
                success((LoginData) obj);
            }

            public void success(LoginData data) {
                if (data.has_chance) {
                    setVisibleFlag(HomeFragment.this, false);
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
        if (!TextUtils.isEmpty(currentPPtModel)) {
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
                return currentPPtModel;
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
                return attachmentManager;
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
                currentPPtModel = pptModel;
                if (isNewSessionStarted(HomeFragment.this)) {
                    startNewSessionInternal(HomeFragment.this);
                }

                resetViewState(HomeFragment.this);
                if (!TextUtils.isEmpty(currentPPtModel)) {
                    agentTaskLayout.setVisibility(View.GONE);
                    guideView.setVisibility(View.GONE);
                    forwardSendText(HomeFragment.this, currentPPtModel);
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
}
