package com.torrator.qingyan.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.bean.agent.AgentSubscribeResponse;
import com.torrator.qingyan.bean.agent.AssistantTTSConfig;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.news.TagsData;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.VisibilityAwareLinearLayout;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.AMServerKt;
import com.torrator.qingyan.setting.ConfirmDialog;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ImageUploadAdapter;

import app.util.ChannelUtils;

import file.MediaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import androidx.activity.result.ActivityResultLauncher;

import app.logging.Logger;

import loginutils.LoginUtils;

import app.media.UploadViewState;

import permission.PermissionGranted;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.agent.ScreenshotObserver;

import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;

import app.util3.AgentFilter;
import app.util3.AgentTypeChecker;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import util.AudioPermissionChecker;
import app.util3.CameraUtils;
import app.util3.CollectionUtils;
import app.util3.DownloadUtil;
import app.util3.HttpUtils;
import app.util3.JsonUtils;
import app.util3.LocationFinder;
import app.util3.ToastUtils;

public abstract class HomeFragment extends BaseHomeFragment {
    public TextView agentDescView;
    public boolean uploadFromBottomBar;
    public TextView titleView;
    public View headerActionView;
    public String draftPrompt;
    public LinearLayout ttsLayout;
    public View disclaimerTopView;
    public SearchImg.Agent searchAgent;
    public AssistantTTSConfig ttsConfig;
    public LinearLayout toolbarLayout;
    public HorizontalRecyclerView starterRecyclerView;
    public AnimalDialogFragment animalDialog;
    public TextView imageTipView;
    public boolean agentLoaded;
    public ImageView menuImageView;
    public String pendingQuery;
    public String agentName;
    public QuadeRio agent;
    public boolean newsFromHome;
    public ImageUploadAdapter imageUploadAdapter;
    public View agentEntryView;
    public MediaUploader mediaUploader;
    public TextView subscribeTextView;
    public String savedTitle;
    public String[] locationPermissions;
    public String uploadedFilePath;
    public boolean locationFailed;
    public ClawAgentData.ClawData clawData;
    public boolean searchTriggered;
    public boolean chatStarted;
    public boolean historyLoaded;
    public LinearLayout assistantLayout;
    public ImagePreviewBuilder imagePreviewBuilder;
    public String subscribeTag;
    public HorizontalRecyclerView tagRecyclerView;
    public AMWebview webView;
    public PromptSlotEditText inputEditText;
    public ActivityResultLauncher fileLauncher;
    public ActivityResultLauncher albumLauncher;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public RelativeLayout inputContainer;
    public UploadFileManager uploadFileManager;
    public View rootView;
    public ImageView sendButton;
    public RecyclerView fileRecyclerView;
    public LinearLayout inputLayout;
    public String sessionId;
    public TextView tipTextView;
    public String historyId;
    public String pageType;
    public String[] cameraPermissions;
    public RelativeLayout topBarLayout;
    public TTSData ttsData;
    public String inputHint;
    public VisibilityAwareLinearLayout newsLayout;
    public PhotoRequestFragment photoRequestFragment;
    public ScreenshotObserver screenshotObserver;
    public LinearLayout bannerLayout;
    public Handler handler;
    public TextView shareTipView;
    public TextView modelNameView;
    public final int collapsedHeight;
    public final int expandedHeight;
    public String chatId;
    public int inputMode;
    public boolean pageVisible;
    public String currentAgentId;
    public String currentAgentName;
    public float touchDownY;
    public List subscribeItems;
    public Boolean subscribeLoaded;
    public String pageKey;
    public List videoUrls;
    public String pdfUrl;
    public String pdfFileName;
    public String pdfSource;
    public String conversationId;
    public String modelId;
    public boolean newsLoaded;
    public String shareUrl;
    public boolean isGenerating;
    public int retryCount;
    public boolean keyboardShown;
    public String permissionScene;
    public final String cameraTag;
    public final String albumTag;
    public final String audioTag;
    public String lastInput;
    public final String locationTag;
    public final String storageTag;
    public final String fileTag;
    public final String notifyTag;
    public String voiceText;
    public boolean voiceStarted;
    public DownloadUtil.DownloadListener videoDownloadListener;

    /**
     * The permission is checked again, so the camera opens only when every camera permission was
     * granted.
     */
    @PermissionGranted(1001)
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
            CameraUtils.openPhotoAlbum(albumLauncher);
            return;
        }
        String assistantId = agent != null ? agent.getAssistant_id() : "";
        if (!AgentTypeChecker.isAssistant(assistantId)) {
            CameraUtils.openPhotoAlbum(albumLauncher);
            return;
        }
        boolean channelAlreadyConfirm = ChannelUtils.isOppoChannel(AppContext.getInstance().getContext());
        if (!channelAlreadyConfirm) {
            CameraUtils.openPhotoAlbum(albumLauncher);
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
                CameraUtils.openPhotoAlbum(HomeFragment.this.albumLauncher);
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
        int itemCount = uploadFileManager.getItemCount2();
        if (itemCount > 0) {
            if (isGenerating) {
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
        // mediaUploader also makes this call a no-op.
        if (getActivity() == null || CollectionUtils.isCollectionEmpty(selected)) {
            return;
        }
        if (mediaUploader != null) {
            mediaUploader.upload(selected, modelId, false, new MediaUploader.UploadCallback() {
                @Override
                public void onItemUploaded(Uri contentUri, String errorMessage, int errorCode, boolean hasCameraError) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        ToastUtils.showToastAsync(errorMessage);
                    }
                    // A 401 from any single item starts re-login, in addition to any toast.
                    if (errorCode == 401) {
                        LoginUtils.reLogin(null);
                    }
                }

                @Override
                public void onFirstItemSelected(Uri contentUri) {
                    HomeFragment.forwardUri(HomeFragment.this, contentUri);
                    setLoadingMore(HomeFragment.this, false);
                }

                @Override
                public void onItemFinished(Uri contentUri, String errorMessage, String errorCode) {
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
                public void onComplete(boolean uploadSuccess, String firstErrorMsg) {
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
    @PermissionGranted(1007)
    public void doShareScreenshot() {
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                HomeFragment.this.takeScreenshotShare();
            }
        }, 200L);
    }

    @PermissionGranted(1004)
    public void downPDFToStorage() {
        // Storage access is checked again before the PDF download starts.
        if (hasStoragePermission(getActivity())) {
            DownloadUtil.downloadPdf(pdfUrl, pdfFileName, pdfSource,
                    (fileName, uri) -> sendExportPdfFinish(fileName, uri));
        }
    }

    @PermissionGranted(1003)
    public void downVideoToAlbum() {
        // Storage access is checked again before videos are saved to the album.
        if (hasStoragePermission(getActivity())) {
            DownloadUtil.saveVideosToAlbum(videoUrls, videoDownloadListener);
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
                    updateBottomTabs(HomeFragment.this, data);
                    refreshBottomViews(HomeFragment.this);
                }
            }

            public void failed(int code, String msg) {
                // getString needs an attached context, so a failure after detach is ignored.
                if (getContext() == null) {
                    return;
                }
                inputHint = getString(R.string.input_hint_text);
            }
        });
    }

    /**
     * Exact match on pageKey. getAgentId2 uses the same id for "index_glm4".
     */
    public boolean isAssistantAgent() {
        return "assistant_65940acff94777010aa6b796".equals(pageKey);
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
    public void loadNewsTags(boolean fromHome, boolean finishReset) {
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
                // The reset is forwarded only when the caller asks for it, on either path.
                if (finishReset) {
                    forwardResetState(HomeFragment.this);
                }

            }

            public void failed(int code, String msg) {
                setNewsTags(HomeFragment.this, new NewsTags(TagsData.Companion.generateDefaultNewsTags(), new ArrayList()));
                getBottomLayout(HomeFragment.this).setVisibility(View.GONE);
                getHintView(HomeFragment.this).setVisibility(View.VISIBLE);
                if (finishReset) {
                    forwardResetState(HomeFragment.this);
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
        ImageUploadAdapter adapter = imageUploadAdapter;
        if (adapter != null && !adapter.getItems().isEmpty()) {
            sendButton.setVisibility(View.VISIBLE);
            if (imageUploadAdapter.hasSuccess()) {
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
        if (getActivity() == null || screenshotObserver == null || isKeyboardShowing() || isDialogShowing()) {
            return;
        }

        screenshotObserver.scanLatest("from_screenshot");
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
    public void hideDisclaimerTopLayout2() {
        if (getView() == null) {
            Logger.warn("HomeFragment  failed to setShareGone, e: view is null.");
            return;
        }

        // The disclaimer is hidden only for an allowed agent that is not disabled. Otherwise its
        // visibility is left unchanged.
        if (AgentFilter.instance.isAllowedAgent(getAgentId2(), conversationId)) {
            if (agent == null || !agent.isAgentDisabled()) {
                disclaimerTopView.setVisibility(View.GONE);
            }
        }

        setIndicatorVisible(true);
        assistantLayout.setVisibility(isAssistantAgent() ? View.VISIBLE : View.GONE);
        agentEntryView.setVisibility(AgentTypeChecker.isAssistant(agent != null ? agent.getAssistant_id() : "") ?
                View.GONE : View.VISIBLE);
        headerActionView.setVisibility(!isAssistantAgent() ? View.VISIBLE : View.GONE);
        shareTipView.setVisibility(View.GONE);
        toolbarLayout.setVisibility(View.VISIBLE);
        ttsLayout.setVisibility(ttsData != null ? View.VISIBLE : View.GONE);
        bannerLayout.setVisibility(View.GONE);
        modelNameView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(agentDescView.getText().toString()) && !isAssistantAgent()) {
            agentDescView.setVisibility(View.VISIBLE);
        }
        menuImageView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.GONE);
        // Falls back to "ChatGLM" when no title was saved.
        titleView.setText(TextUtils.isEmpty(savedTitle) ? "ChatGLM" : savedTitle);
        if (isLoggedInState()) {
            // When a chat or history is already present, the starter list keeps its current
            // visibility. It is shown only for an untouched page with no upload, no attachments
            // and no search agent.
            if (!chatStarted && !historyLoaded) {
                if (TextUtils.isEmpty(uploadedFilePath)
                        && uploadFileManager.isAdapterEmpty() && searchAgent == null) {
                    starterRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    starterRecyclerView.setVisibility(View.GONE);
                }
            }
        } else {
            starterRecyclerView.setVisibility(View.GONE);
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
     * that isAssistantAgent matches through pageKey. Any other page gets the empty id.
     */
    public String getAgentId2() {
        String agentId = agent == null ? "" : agent.getAssistant_id();
        if (!TextUtils.isEmpty(agentId)) {
            return agentId;
        }
        return TextUtils.equals(pageKey, "index_glm4") ? "65940acff94777010aa6b796" : agentId;
    }

    public boolean hasModelId() {
        return AgentTypeChecker.isModelId(modelId);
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
     * hideDisclaimerTopLayout2 can restore it later.
     */
    public void enterShareMode() {
        assistantLayout.setVisibility(View.GONE);
        resetInputFields();
        disclaimerTopView.setVisibility(View.GONE);
        setIndicatorVisible(false);
        agentEntryView.setVisibility(View.GONE);
        headerActionView.setVisibility(View.GONE);
        shareTipView.setVisibility(View.VISIBLE);
        toolbarLayout.setVisibility(View.GONE);
        bannerLayout.setVisibility(View.GONE);
        savedTitle = titleView.getText().toString();
        modelNameView.setVisibility(View.GONE);
        agentDescView.setVisibility(View.GONE);
        menuImageView.setVisibility(View.GONE);
        if (isImageInputPending()) {
            imageTipView.setVisibility(View.GONE);
        }
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(getString(R.string.share_title));
        // The special assistant hides the TTS and input rows at once. Every other agent waits 150
        // ms.
        long delay2 = isSpecialAssistant() ? 0L : 150L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ttsLayout.setVisibility(View.GONE);
                inputLayout.setVisibility(View.GONE);
            }
        }, delay2);
        hideFileOperateLayout();
        starterRecyclerView.setVisibility(View.GONE);
    }

    @PermissionGranted(1002)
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
        String agentId = getAgentId2();
        AMServerKt.queryAgentTask(agentId).enqueue(new AMRetrofitCallback<AgentSubscribeResponse>() {
            public void success(AgentSubscribeResponse agentSubscribeResponse) {
                handleData(agentSubscribeResponse);
            }

            private void handleData(AgentSubscribeResponse agentSubscribeResponse) {
                // updateAgentTaskIcon runs before subscribeItems is read. With an empty or null
                // list, subscribeAgentTask receives null.
                subscribeLoaded = Boolean.TRUE;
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
        return !TextUtils.isEmpty(subscribeTag);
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
    @PermissionGranted(100)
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
}
