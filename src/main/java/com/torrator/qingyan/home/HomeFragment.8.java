package com.torrator.qingyan.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ChannelUtils;
import app.util.ScreenUtils;
import app.media.UploadViewState;
import adapter.ChatListAdapter;
import adapter.ImageUploadAdapter;
import app.dialog.CustomAlertDialog;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.CollectionUtils;
import app.util3.ConversationStatusUtil;
import app.util3.JsonUtils;
import app.chat.state.ModelConfigManager;
import app.agent.reference.ReferenceProvider;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.AssistantTTSConfig;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.k12.K12Activity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.setting.ConfirmDialog;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import com.torrator.qingyan.voice.KeyboardLayout;

import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;

import androidx.activity.result.ActivityResultLauncher;
import file.MediaUtils;
import helper.FileHelper;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import androidx.core.view.ViewCompat;
import tts.AudioPlayer;
import tts.TtsStateListener;
import androidx.core.view.WindowInsetsCompat;

public abstract class HomeFragment extends BaseHomeFragment {
    public View rootView;

    public LinearLayout agentContainer;
    public ChatListAdapter adapterChat;
    public View agentDisabledView;
    public HorizontalRecyclerView horizontalRecyclerView;

    public PromptSlotEditText inputEditText;

    public LinearLayout attachLayout;
    public LinearLayout bottomBarLayout;
    public LinearLayout headerLayout;
    public RecyclerView messageList;

    public HorizontalRecyclerView historyRecycler;
    public RelativeLayout bottomBar2;

    public ImageView sendButton;

    public ImageView clearIcon;
    public View loadingView;
    public View backgroundView;
    public View maskView;
    public View titleCenterLayout;
    public AMWebview webView;
    public KeyboardLayout keyboardLayout;
    public HomeBottomData bottomData;
    public TextView modeNameText;
    public ImagePreviewBuilder photoPreview;

    public String botId;
    public String agentId;

    public AudioPlayer ttsPlayer;

    public TTSData ttsData;

    public String pageSource;
    public boolean isTtsEnabled;
    public QuadeRio currentAgent;
    public AssistantTTSConfig ttsConfig;
    public ImageUploadAdapter itemAdapter;
    public FileOperateLayout fileOperateLayout;
    public int bottomOffset;
    public String bannerText;
    public MediaUploader fileUploader;
    public UploadFileManager uploadFileManager;
    public boolean cameraAllowed;
    public String aiSpecialEffectJson;
    public String agentFrom;

    public String defaultType;
    public HashMap paramMap;
    public HashMap extraParams;
    public String agentId3;
    public TextView remainTokenText;
    public TextView keyboardHintView;
    public int inputMode;
    public FileHelper fileDownloadHelper;
    public float bottomAlpha;
    public boolean hasLocation;

    public PhotoRequestFragment photoRequestFragment;
    public boolean isDialogShown;
    public boolean aiuSending;
    public boolean isDragging;
    public int layoutMode;

    public final int maxImageCount;
    public final int pageSize;
    public String chatMode;
    public boolean hasNewsTags;
    public String networkingFlag;

    public final String conversationStatusAction;
    public final String cancelPinAction;
    public final String eventCallJs;
    public final String eventNativeBridge;
    public final String eventUpdateConfig;
    public final String eventPhotoRequest;

    public String historyConfig;
    public String aiSpecialId;
    public String entryPoint;
    public String pendingQuery;
    public String referenceLabel;
    public final String cameraTag;
    public final String chatMode2;
    public final String eventUpdateChatMode;
    public String inputText;
    public Handler handler;

    public RelativeLayout rootLayout2;
    public String appId;
    public ActivityResultLauncher cameraLauncher;
    public boolean isEditingMode;
    public boolean isRecording;
    public String pendingPermission;
    public CallMode callMode;
    public ActivityResultLauncher callAdapter;
    public int currentIndex;

    /**
     * State -3 means the keyboard opened and -2 means it closed; any other value is ignored. Both
     * branches update the global keyboardShown flag first, so it stays accurate even when the
     * close branch returns early.
     */
    public void onKeyboardStateChanged(int pos) {
        if (pos == -3) {
            Logger.info("HomeFragment onKeyBoardStateChange 111: " + pos + ", height: " + rootView.getHeight());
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
        } else if (pos == -2) {
            Logger.info("HomeFragment onKeyBoardStateChange 222: " + pos + ", height: " + rootView.getHeight() + " , thread:" + Thread.currentThread().getName());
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
            bottomBar2.setVisibility(View.GONE);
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

    public final void startVoiceCall2(boolean isVideo) {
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
        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(int state,int height) {
                Logger.info("HomeFragment onKeyBoardStateChange: " + state + ", height: " + rootView.getHeight());
                // Keyboard changes are forwarded only when the hint view is gone, no audio call is
                // enabled, no location provider is active and the keyboard is not blocked.
                // Otherwise the layout is left untouched.
                boolean isLocationPresent = HomeFragment.getLocationProvider(HomeFragment.this) != null
                        && HomeFragment.getLocationProvider(HomeFragment.this).isActive();
                if (keyboardHintView.getVisibility() == View.GONE && !HomeFragment.isAudioCallEnabledFor(HomeFragment.this)
                        && !isLocationPresent && !HomeFragment.isKeyboardBlocked(HomeFragment.this)) {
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
        return ReferenceProvider.INSTANCE.create(ttsConfig, agentId);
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
                        HomeFragment.setLoadingState(HomeFragment.this, isVideo);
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
        rootLayout2.setVisibility(View.GONE);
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
        String j = "javascript:ChatglmOpenNativeBridge.calljs('" + callJsMethod + "', '" + param + "')";
        Logger.info("HomeFragment " + callJsMethod + "callJs: " + j);
        // The evaluation result arrives asynchronously on the main thread and is passed to
        // onEmptyEvent.
        webView.getWebView().evaluateJavascript(j, s -> {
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
                    // position. The input mode returns to 0.
                    fileOperateLayout.setTranslationY(0);
                    fileOperateLayout.setVisibility(View.GONE);
                    HomeFragment.setInputModeOf(HomeFragment.this, 0);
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
                        HomeFragment.forwardFaceInfoConfirm(HomeFragment.this);
                    }

                    @Override
                    public void onCancelClick() {
                    }
                })
                .show();
    }

    public boolean isInputImageEnabled() {
        String agentId = getAgentId2();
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
                            getVoiceIcon(HomeFragment.this).setVisibility(View.VISIBLE);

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
            applyBottomDataOf(HomeFragment.this, (HomeBottomData) bottomData, label);
        }, bottomData, uri, horizontalRecyclerView);
    }
}
