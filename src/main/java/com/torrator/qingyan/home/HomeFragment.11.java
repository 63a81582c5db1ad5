package com.torrator.qingyan.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.QuadeRioDataJsonParser;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.k12.K12Activity;
import com.torrator.qingyan.common.AMApplication;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ImagePromptAdapter;
import adapter.ImageUploadAdapter;

import org.greenrobot.eventbus.EventBus;
import java.util.HashMap;
import java.util.Map;
import app.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import ui.UploadLayoutHelper;
import chat.upload.UploadFileManager;
import app.util3.AgentTypeChecker;
import app.util3.AppContext;
import app.util3.CameraUtils;
import utils.ClickFeedback;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WebUrls;

public abstract class HomeFragment extends BaseHomeFragment {
    public TextView subTitleText;
    public PopupWindow popupWindow;
    public String pendingQuery;
    public SearchImg.Agent searchAgent;
    public String chatMode;
    public HorizontalRecyclerView horizontalRecyclerView;
    public LinearLayout bottomBar;
    public ImageView clearIcon;
    public QuadeRio currentAgent;
    public String conversationId;
    public ImageView clearButton;
    public String conversationId2;
    public ImageUploadAdapter itemAdapter;
    public FileOperateLayout fileOperateLayout;
    public ImageView iconAdd;
    public LinearLayout attachLayout;
    public String inputText;
    public boolean hasNewsTags;
    public boolean editing;
    public HorizontalRecyclerView filePromptList;
    public PromptSlotEditText inputEditText;
    public LinearLayout bottomLayout;
    public ImagePromptAdapter adapterPrompt;
    public ActivityResultLauncher inputPromptLauncher;
    public PromptSlotEditText secondInputEditText;
    public boolean isUploadingFile;
    public ActivityResultLauncher dialogLogin;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public RelativeLayout rootLayout;
    public UploadFileManager attachmentManager;
    public ImageView sendButton;
    public RecyclerView messageList;
    public LinearLayout agentContainer;
    public String photoSource;
    public TextView titleText;
    public String[] shardPermission;
    public ActivityResultLauncher callAdapter;
    public long lastClickTime;
    public String inputHint2;
    public PhotoRequestFragment photoRequestFragment;
    public ActivityResultLauncher cameraLauncher;
    public TextView headerText;
    public String eduSource;
    public boolean isAgentMode;
    public final int pageSize;
    public final int maxImageCount;
    public String agentName;
    public int inputMode;
    public String currentMode;
    public boolean isWebOpen;
    public String botId;
    public boolean switchOn;
    public String defaultAgent;
    public String entryPoint;
    public String botFromSource;
    public boolean inputOptimizing;
    public String historyIds;
    public String defaultType;
    public String defaultAgentId2;
    public String networkingFlag;
    public HashMap extraParams;
    public boolean hasOversizedFile;
    public int selectedCount;
    public boolean isDialogShown;
    public boolean isNewSessionRequested;
    public final String keyTarget;
    public final String pageTag;
    public boolean isSearchMode;
    public boolean haiPaiChatPending;
    public Uri pendingImageUri;
    public boolean isDragging;
    public String pageHome;
    public String mainchatPhotoType;
    public String pagePhotoAlone;
    public String pageChatMain;
    public boolean hasLocation;
    public String currentPage;
    public boolean popupWasShowing;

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
                UploadFileManager manager = this.attachmentManager;
                if ((manager == null || manager.isEmpty()) && searchAgent == null) {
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
                iconAdd.post(this::hideFloatingView);
            }
            else {
                iconAdd.post(this::hideFloatingViewKeepSpace);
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
                fileOperateLayout.hideFileOption();
                fileOperateLayout.hideAlbumOption();
            } else {
                iconAdd.setImageResource(R.drawable.ic_show_photo_select);
                fileOperateLayout.showCameraOption();
                fileOperateLayout.showFileOption();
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
        } else if (!TextUtils.isEmpty(inputText) || !attachmentManager.isEmpty()) {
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
        // Unlike refreshToolListVisibility, a null attachmentManager keeps the list hidden here.
        // When hasNewsTags or editing is set, or the bottom view is not allowed, the visibility is
        // left as it was.
        if (!hasNewsTags && !editing && isShowBottomView()) {
            if (TextUtils.isEmpty(inputText)) {
                UploadFileManager manager = this.attachmentManager;
                if (manager != null && manager.isEmpty() && searchAgent == null) {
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
        if (hasLocation && AgentTypeChecker.alwaysShowsBottomView(defaultAgentId2)) {
            return true;
        }
        if (hasLocation && !AgentTypeChecker.isK12Agent(defaultAgentId2)) {
            return false;
        }
        if (isInChatPagerActivity()) {
            // The cast is only reached when isInChatPagerActivity() returned true.
            ChatPagerActivity activity = (ChatPagerActivity)getActivity();
            Logger.debug("--->isShowBottomView  botHaiPaiSimilar=" + activity.botHaiPaiSimilar);
            if (activity.botHaiPaiSimilar) {// 海拍首页或者相似题页面展示
                return true;
            }
        }

        // 拍照单独页面不需要底部工具栏
        if (TextUtils.equals(currentPage, pagePhotoAlone)) {
            return false;
        }
        if (AgentTypeChecker.hidesBottomViewOnHome(defaultAgentId2) && (TextUtils.equals(currentPage, pageHome) || TextUtils.equals(currentPage, mainchatPhotoType))) {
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
        UploadLayoutHelper.updateLayout(attachLayout, bottomLayout, imageLayoutVisibility, attachmentManager, itemAdapter,
                () -> onImageLayoutChanged());
    }

    public boolean isPhotoPage() {
        return TextUtils.equals(currentPage, mainchatPhotoType);
    }

    /**
     * 判断是否在k12页面
     */
    public boolean isK12Page() {
        return AgentTypeChecker.isK12Agent(getAgentId2()) && TextUtils.equals(currentPage, pageHome);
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

        keyMap.put("asid", defaultAgentId2);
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
        return TextUtils.equals(currentPage, pageChatMain) || TextUtils.equals(currentPage, pagePhotoAlone);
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
        if (CameraUtils.isAndroid13OrAbove()) {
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
        if (!EasyPermissions.hasPermissions(getActivity(), shardPermission) && !CameraUtils.isAndroid13OrAbove()) {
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
            CameraUtils.openAlbum(dialogLogin);
        }
    }

    public final void updateUploadLayout(int imageLayoutVisibility, int bottomLayoutVisibility) {
        attachLayout.setVisibility(imageLayoutVisibility);
        bottomLayout.setVisibility(View.GONE);
        if (attachmentManager != null) {
            attachmentManager.clearFiles();
        }
        resetPendingImageState();
    }

    public String getInputHint2() {
        return inputHint2;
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
            UploadFileManager manager = this.attachmentManager;
            if (manager != null) {
                manager.clearFiles();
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
                throw null;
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
}
