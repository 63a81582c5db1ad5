package com.torrator.qingyan.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;
import com.torrator.qingyan.FullScreenWebViewContainerActivity;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.community.AgentCommunityActivity;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ImageUploadAdapter;

import androidx.activity.result.ActivityResultLauncher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import callback.CallbackResult;
import app.util3.ActivityStateHelper;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.BottomSheetMenu;
import app.util3.CollectionUtils;
import app.util3.DownloadUtil;
import app.util3.MediaUtils;
import app.util3.NotificationHelper;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import org.json.JSONException;
import org.json.JSONObject;

import files.FileHelper;

import audio.AudioPlayer;
import location.LocationProvider;
import app.logging.Logger;
import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;

public abstract class HomeFragment extends BaseHomeFragment {
    public String logId;
    public String agentKey;
    public LinearLayout toolLayout;
    public String taskMode;
    public HorizontalRecyclerView suggestionList;
    public FileHelper fileHelper;
    public AnimalDialogFragment animalDialog;
    public ImageView moreIcon;
    public boolean isFirstLoad;
    public ChatRequestParam chatRequestParam;
    public boolean isRequesting;
    public String pendingQuery;
    public String pendingAgentId;
    public String improvedPrompt;
    public String draftText;
    public String shareUrl;
    public ImageUploadAdapter imageUploadAdapter;
    public AudioPlayer audioPlayer;
    public View suggestionPanel;
    public MediaUploader mediaUploader;
    public boolean isVoiceMode;
    public VoiceCallFeedbackDialogFragment voiceCallFeedbackDialog;
    public TextView titleText;
    public FileOperateLayout fileOperateLayout;
    public TextView subtitleText;
    public ImageView actionIcon;
    public String[] locationPermissions;
    public ImageView agentIcon;
    public boolean isKeyboardShown;
    public View maskView;
    public boolean isInitialized;
    public int keyboardHeight;
    public String pendingImageUrl;
    public boolean isPaused;
    public ClawAgentData.ClawData clawData;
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
    public AMWebview webView;
    public HomeCallback homeCallback;
    public PromptSlotEditText inputEditText;
    public boolean isPopupShowing;
    public PopupWindow popupWindow;
    public String selectedModel;
    public UploadFileManager uploadFileManager;
    public Uri cameraUri;
    public RecyclerView messageList;
    public String quoteId;
    public String conversationId;
    public String quoteContent;
    public String requestId;
    public ActivityResultLauncher resultLauncher;
    public String defaultInputHint;
    public PhotoRequestFragment photoRequestFragment;
    public TextView statusText;
    public int inputMode;
    public boolean isWebReady;
    public String currentUrl;
    public float bottomAlpha;
    public List pendingFiles;
    public Boolean isSubscribed;
    public String pushMessageId;
    public int unreadCount;
    public String shareTitle;
    public String exportDocumentId;
    public String assistantId;
    public String botSource;
    public boolean isFromHistory;
    public String inputHint;
    public HashMap uploadTasks;
    public boolean isPinned;
    public boolean isAutoScroll;
    public boolean isPremium;
    public String lastMessageId;
    public int pendingIndex;
    public int selectedIndex;
    public boolean isEditingMode;
    public HashMap fileStateMap;
    public final BroadcastReceiver networkReceiver;
    public double lastLatitude;
    public boolean hasLocation;
    public boolean isLoadingMore;
    public boolean isCameraOpen;
    public boolean hasOversizedFile;
    public final String screenshotTag;
    public final String agentIdKey;
    public final String defaultPromptKey;
    public final String cancelPinAction;
    public final String logTag;
    public Uri pendingImageUri;
    public boolean isUploading;
    public String pickedPath;
    public boolean isPhotoEnabled;
    public LocationProvider locationProvider;
    public Uri outputUri;
    public DownloadUtil.Listener downloadListener;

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
            // 603979776 is 0x24000000, the sum of 0x04000000 and 0x20000000.
            if (clearTop) {
                // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                intent.addFlags(603979776);
            }
            activity.startActivity(intent);
        }
    }

    private void onCloseClick(View view) {
        dismissMenu();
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

    public static void accessClearInputState(HomeFragment fragment) {
        fragment.clearInputState();
    }

    private void openAgentCommunity(String url, String params, boolean forceDarkAllowed) {
        Intent intent = new Intent(getActivity(), AgentCommunityActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("agent_id", getAgentId2());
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
        webView.loadContent(content);
        resetInputBox();
        scrollToBottom();
    }

    private void focusWebInput() {
        // 8 is View.GONE. The web view's keyboard is only raised while the status text is fully
        // hidden.
        if (!isWebInputMode() && !AgentTypeChecker.isSpecialAgent(getAgentId2()) && statusText.getVisibility() == 8) {
            AMWebview currentWebView = webView;
            currentWebView.showSoftInput(currentWebView);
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
     * Always resets isSubscribed to FALSE and drops pendingFiles, whether or not the subscription
     * changed. The agent list is refreshed only when changed is true. Always returns null.
     */
    private CallbackResult onSubscriptionResult(Boolean changed) {
        if (changed) {
            refreshAgentList();
        }
        Boolean subscribed = isSubscribed = Boolean.FALSE;
        pendingFiles = null;
        queryAgentSubscription(subscribed);
        return null;
    }

    public static CallbackResult dispatchSubscriptionResult(HomeFragment fragment, Boolean changed) {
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
                    manager.clear();
                }
                cameraUri = null;
                showCloudImage(bean);
            } else {
                setImagePreviewVisibility(8);
                pendingImageUrl = "";
                refreshSendButton();
            }
        } catch (JSONException e) {}
    }

    private void addCloudFile(CloudKnowledgeData.FilesBean files) {
        String url = files.getUrl();
        addBottomItem(url, true);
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
            manager.clear();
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
        WindowUtils.hideSoftInput(getActivity());
    }

    private void hideSuggestions() {
        // 8 is View.GONE. suggestionPanel is dereferenced without a check, so it must already be
        // bound, whereas suggestionList may be null.
        suggestionPanel.setVisibility(8);
        View view = suggestionList;
        if (view != null) {
            view.setVisibility(8);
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
        // 0 is View.VISIBLE.
        suggestionPanel.setVisibility(0);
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
        // 8 is View.GONE, so the icon gives up its layout space.
        actionIcon.setVisibility(8);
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
        // 4 is View.INVISIBLE, so the icon keeps its layout space.
        actionIcon.setVisibility(4);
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
                    // it. The flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The call is made only
                    // while the input method manager reports itself active.
                    inputMethodManager.toggleSoftInput(0, 2);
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
     * Does nothing unless shouldOpen is true. The read mark is sent before resetChatState and
     * clearInputState, so it still uses the ids passed in rather than any cleared state.
     */
    private void openHistoryChat(boolean shouldOpen, String chatId, String unreadMessageId, String targetAgentKey) {
        if (shouldOpen) {
            if (unreadMessageId != null) {
                markHistoryRead(unreadMessageId, chatId);
            }
            resetChatState();
            clearInputState();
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
        WindowUtils.hideSoftInput(getActivity());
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
        setImagePreviewVisibility(8);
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

    public static void accessSetLastLatitude(HomeFragment fragment, double latitude) {
        fragment.lastLatitude = latitude;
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
            if (MediaUtils.isSameMediaType(activity, uris)) {
                // Only a single non-video image goes to the image editor, and only when the upload
                // adapter is empty and no agent is selected. In that case it is not added to the
                // upload list here, because the early return skips addUploadFiles.
                if (list.size() == 1) {
                    ImageUploadAdapter adapter = imageUploadAdapter;
                    // A single image on an empty input goes to the image editor first
                    if (adapter != null && adapter.getItems().isEmpty()
                            && !MediaUtils.isVideo(getActivity(), (Uri) list.get(0))
                            && TextUtils.isEmpty(agentKey)) {
                        photoRequestFragment.openImageEditor((Uri) list.get(0));
                        return;
                    }
                }
                addUploadFiles(list);
            } else {
                // When the picked items mix images and videos, the user is warned, and only the
                // items that filterSameType keeps are uploaded.
                ToastUtils.show(getActivity(), "\u56fe\u7247\u548c\u89c6\u9891\u4e0d\u53ef\u540c\u65f6\u4e0a\u4f20");
                addUploadFiles(MediaUtils.filterSameType(getActivity(), uris));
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
        // -1 is Activity.RESULT_OK. cameraUri has to be set before the camera is launched,
        // otherwise the result is ignored. In web input mode the photo goes to the page instead of
        // the upload list.
        if (result.getResultCode() == -1 && cameraUri != null) {
            if (isWebInputMode()) {
                sendImageToWeb(cameraUri);
            } else {
                // Wrapped in a new ArrayList so that the list passed on is a mutable ArrayList
                // rather than the fixed singleton list.
                addUploadFiles(new ArrayList<>(Collections.singletonList(cameraUri)));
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
        if (result.getResultCode() == -1) {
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
        // SOFT_INPUT_ADJUST_RESIZE
        getActivity().getWindow().setSoftInputMode(16);
        // The soft input mode is reset before the result code is checked, so it is restored even
        // on cancel or when no data comes back.
        if (result.getResultCode() == -1) {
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
}
