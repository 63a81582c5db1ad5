package com.torrator.qingyan.home;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.util3.FileUtils;
import app.util.StringUtils;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.LandingPageActivity;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.quaderio.ReferenceImageActivity;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import androidx.activity.result.ActivityResultLauncher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import app.audio.AudioPlayer;
import app.chat.state.ModelConfigManager;
import app.util.ImageCropper;
import org.greenrobot.eventbus.EventBus;
import app.location.LocationProvider;
import app.logging.Logger;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.DownloadUtil;
import app.util3.JsonUtils;
import app.util3.NotificationHelper;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import app.voice.VoiceEvent;
import chat.upload.UploadFileManager;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

// The file holds one part of the HomeFragment class: the input box, attachments,
// and the handling of web and chat events.
// Used here, declared in other parts:
//   private void hideKeyboard()
//   private void focusInputAndHideKeyboard()
//   private void startDelayedReset()
//   private void forwardRequestData()
//   public void setToolsVisible(boolean visible)
//   public final void resetInputAfterSend()
//   public void onSearch(String query)
//   public final void updateStatusBarAndViews()
//   public final void onLocationFailed()
//   public final void loadToolList()
//   public boolean canShowImageButton()
//   public void resetInputFields()
//   public void setInputEditVisible(boolean visible)
//   public final void showAnswerView(String text, boolean flag)
//   public final void focusInput()
//   public void setInputText(String text, boolean flag)
//   public void initPptModel()
//   public void onPageShown()
//   public final void refreshEmptyView()
//   public final void refreshSessionView()
//   public void requestCall(boolean flag)
//   public void onViewPaused()
//   public void checkPhotoRequest()
//   public final void hideFileOperateLayout()
//   public boolean isInputImageEnabled()
//   public void onShareEnd()
//   public void cancelPendingRequest()
//   public final void getLocation()
//   public String getAgentId2()
//   public void resetInput()
//   public void enterVoiceCallPanel()
//   public void setInputImageVisibility(int visibility)
//   public final void setMultiSelectFlag(boolean flag)
//   public final String mergeText(String first, String second, String third)
//   public void sendInputText()
//   public boolean isInChatPagerActivity()
//   public boolean isImageInputPending()
//   public final void setAutoSpeakEnabled(boolean flag)
//   public void callWebEvent(String first, String second)
//   public final void loadWelcomeInfo()
public abstract class HomeFragment extends BaseHomeFragment {

    public TextView keyboardHintView;
    public SearchImg.Agent searchAgent;
    public HorizontalRecyclerView horizontalRecyclerView;
    public LinearLayout bottomBar;
    public QuadeRio currentAgent;
    public NewsTags newsTags;
    public ImageView clearButton;
    public ImageView iconKeyboard;
    public RelativeLayout layoutPanel;
    public View maskView;
    public TextView pressHintText;
    public ImageView iconAdd;
    public String[] locationPermissions;
    public boolean isCameraOpen;
    public boolean isUploading;
    public String inputText;
    public TextView hintTextView;
    public boolean editing;
    public TextView modeNameText;
    public ImagePreviewBuilder photoPreview;
    public AMWebview webView;
    public PromptSlotEditText inputEditText;
    public PromptSlotEditText secondInputEditText;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public ActivityResultLauncher agentAdapter;
    public RelativeLayout rootLayout;
    public boolean isEmptyState;
    public TextView questionText;
    public ActivityResultLauncher dialogPrivacy;
    public UploadFileManager attachmentManager;
    public LinearLayout bottomBar3;
    public ImageView sendButton;
    public Uri pendingImageUri2;
    public RecyclerView messageList;
    public String referenceKey;
    public String referenceLabel;
    public LinearLayout fileLayout;
    public TextView titleText;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public String eduQuestionId;
    public PhotoRequestFragment photoRequestFragment;
    public AudioPlayer audioPlayer;
    public String eduConversationId;
    public Handler handler;
    public TextView agentNameText;
    public Runnable busyToastRunnable;
    public final int maxImageCount;
    public final int pageSize;
    public String currentMode;
    public int inputMode;
    public String lastMessageId;
    public boolean isTtsPlaying;
    public boolean aiuSending;
    public String botId;
    public float bottomAlpha;
    public boolean isDragging;
    public String defaultAgent;
    public String entryPoint;
    public String chatName;
    public String aiSpecialEffectJson;
    public String botFromSource;
    public boolean jsBridgeReady;
    public String agentFrom;
    public boolean isEditingMode;
    public boolean isEnabled;
    public HashMap extraParams;
    public int retryCount;
    public boolean inputEmpty;
    public boolean callRequested;
    public CallMode callMode;
    public boolean isNewSessionRequested;
    public final String addSessionAction;
    public final String chatMode2;
    public String chatTitle;
    public final String agentId2;
    public boolean isSearchMode;
    public boolean haiPaiChatPending;
    public String pageHome;
    public String mainchatPhotoType;
    public String agentName;
    public String pageName;
    public boolean hasLocation;
    public String currentPage;
    public LocationProvider chatController;
    public Uri pendingImageUri;
    public DownloadUtil.BatchDownloadListener pickerCallback;

    /**
     * With image input enabled the picked image goes to the reference-image screen; otherwise it
     * is cropped into the crop output URI, and the result comes back through the agentAdapter
     * launcher.
     */
    public void onImagePicked(Uri uri) {
        if (isInputImageEnabled()) {
            addImageUri(uri);
        } else {
            ImageCropper.of(uri, FileUtils.getCropOutputUri(getActivity())).start(getActivity(), agentAdapter);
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
        map.put("ttsType", AgentTypeChecker.isLightModeAgent(getAgentId2())
                ? (AppConfig.getInstance().isTtsEnabled() ? "2" : "3")
                : String.valueOf(ttsType));

        if (!TextUtils.isEmpty(chatName)) {
            map.put("ctnm", chatName);
        }
        if (!TextUtils.isEmpty(aiSpecialEffectJson)) {
            map.put("extraParams", aiSpecialEffectJson);
        }
        // Only light-mode agents get "dark" set to "0"; for other agents the key is left out.
        if (AgentTypeChecker.isLightModeAgent(getAgentId2())) {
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
    public void refreshVoiceState() {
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
            bottomBar3.setVisibility(View.GONE);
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
            if (StringUtils.isEmptyOrNull(inputText) && attachmentManager.isAdapterEmpty()) {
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
            if (StringUtils.isEmptyOrNull(inputEditText.getText().toString()) && StringUtils.isEmptyOrNull(inputText) && attachmentManager.isAdapterEmpty()) {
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
                    currentPage = mainchatPhotoType;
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
                WindowUtils.setNavigationBarColor2(getActivity(), getResources().getColor(R.color.bottom_background));
                aiuSending = false;
            }

            // Clear the input
            inputText = "";
            referenceKey = null;
            referenceLabel = null;
            eduQuestionId = "";
            eduConversationId = "";
            UploadFileManager uploadManager = this.attachmentManager;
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
            String lastString = inputEditText.getText().toString();
            String newString = event.getSubtitle();
            String newString1 = event.getUrl();
            lastString = mergeText(lastString, newString, newString1);
            // The cursor is moved to the end of the merged text, and the field is refocused 50 ms
            // later without the keyboard, but only when the merged text is non-empty.
            inputEditText.setSelectionFromOut(lastString.length());
            setInputText(lastString, false);

            if (!TextUtils.isEmpty(lastString)) {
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
                startDelayedReset();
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
            UploadFileManager uploadManager = this.attachmentManager;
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
                showAnswerView(pendingImageUri2.toString(), false);
            }
        } else if (eventName.equals("change_input_tab")) {
            // Restores the mode that setInputMode last saved.
            int model = AppConfig.getInstance().getInputMode(getContext());
            setInputMode(model);
        } else if (eventName.equals("update_model_name")) {
            if (ModelConfigManager.instance.getCurrentSelection() != null) {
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
                attachmentManager.addFiles(upFileBeans);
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
                attachmentManager.addFile(Uri.parse(event.getSubtitle()));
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

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean go, boolean fb);
    }
}
