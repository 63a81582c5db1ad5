package com.torrator.qingyan.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ImageUploadAdapter;
import app.chat.state.CameraMode;
import app.dialog.CustomAlertDialog;
import location.LocationProvider;
import app.logging.Logger;
import app.agent.ScreenshotObserver;
import app.util3.KeyboardUtils;
import app.util.StringUtils;
import chat.upload.UploadFileManager;
import app.util3.ActivityStateHelper;
import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.BottomSheetMenu;
import app.util3.CameraUtils;
import app.util3.CollectionUtils;
import app.util3.ConversationStatusUtil;
import app.util3.ImageUtils;
import app.util3.ListUtils;
import app.util3.NotificationHelper;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WebUrls;

import com.torrator.qingyan.CameraIntentFactory;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.FeedbackDialogModel;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.VisibilityAwareLinearLayout;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.network.datasource.ShareParams;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import androidx.activity.result.ActivityResultLauncher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;
import org.greenrobot.eventbus.EventBus;
import androidx.core.app.ActivityOptionsCompat;

/**
 * Abstract base for the home chat screen. It holds the input bar, the attachment tray, and the
 * camera, permission and share state.
 */
public abstract class HomeFragment extends BaseHomeFragment {

    public PopupWindow popupWindow;
    public String pendingQuery;
    public LinearLayout headerLayout;
    public View guideView;
    public String chatMode;
    public LinearLayout agentContainer;
    public HorizontalRecyclerView horizontalRecyclerView;
    public ImageView collapseIcon;
    public LinearLayout bottomBar;
    public ImageView clearIcon;
    public ImageView expandIcon;
    public QuadeRio currentAgent;
    public NewsTags newsTags;
    public boolean imageInputEnabled;
    public ImageUploadAdapter itemAdapter;
    public View toolsDivider;
    public ImageView iconAdd;
    public TextView newsSubscribeButton;
    public String inputText;
    public boolean editing;
    public View maskView;
    public HomeBottomData bottomData;
    public ImagePreviewBuilder photoPreview;
    public AMWebview webView;
    public VisibilityListener visibilityListener;
    public PromptSlotEditText inputEditText;
    public ActivityResultLauncher activityLauncher;
    public boolean isKeyboardShown;
    public ActivityResultLauncher newsTagsLauncher;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public PopupWindow inputPopup;
    public RelativeLayout rootLayout;
    public UploadFileManager attachmentManager;
    public View rootView;
    public ActivityResultLauncher cameraLauncher;
    public LinearLayout bottomBarLayout;
    public ImageView sendButton;
    public Uri pendingImageUri2;
    public RecyclerView messageList;
    public LinearLayout toolsLayout;
    public String pendingPermission;
    public TextView titleText;
    public ImageView cancelButton;
    public String inputHint2;
    public VisibilityAwareLinearLayout bottomOpLayout;
    public String eduQuestionId;
    public PhotoRequestFragment photoRequestFragment;
    public ScreenshotObserver chatStateHolder;
    public LinearLayout bottomContainer;
    public View loadingView;
    public String eduConversationId;
    public Handler handler;
    public TextView agentNameText;
    public View backgroundView;
    public String eduSource;
    public boolean canJsbEduCancelTakingPhoto;
    public final int pageSize;
    public final int maxImageCount;
    public String eventTag;
    public int inputMode;
    public String agentName;
    public boolean isAgentMode;
    public boolean callActive;
    public boolean aiuSending;
    public String agentId;
    public String conversationId3;
    public String assistantId2;
    public String inputHint;
    public boolean isDialogShown;
    public String appId;
    public CameraMode callSettings;
    public HashMap extraParams;
    public boolean hasOversizedFile;
    public int retryCount;
    public String pendingPath;
    public CallMode callMode;
    public final ChatBottomPopHelper.ChatBottomHost callbackListener;
    public boolean isCallActive;
    public boolean hasLocation;
    public boolean cameraAllowed;
    public float lastTouchY;
    public final String chatMode3;
    public final String deleteSessionAction;
    public final String eventTag3;
    public final String currentMode;
    public boolean isPhotoEnabled;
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
        Analytics.getInstance().sendExposure("detail", "pin_cancel_pop");
        new CustomAlertDialog(getActivity()).build().setNotCancelable()
                .setTitle("\u53d6\u6d88\u6dfb\u52a0")
                .setMessage("\u662f\u5426\u5c06\u8be5\u6307\u4ee4\u4ece\u6211\u7684\u6307\u4ee4\u4e2d\u79fb\u9664\uff1f")
                .setNegativeButton("\u6682\u4e0d\u53d6\u6d88", R.color.gray, new PinCancelKeepListener(this))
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
            // The shared instance is fetched once and then kept. start() runs on every call, after
            // the listener is set.
            chatStateHolder = ScreenshotObserver.getInstance();
        }
        chatStateHolder.setListener(new ScreenshotObserver.Listener() {
            private Unit reportSuggestionShown() {
                HashMap map = new HashMap<>();
                map.put("ct", "pic_sug_pop");
                map.put("pds", "\u5bf9\u8bdd\u9875");
                map.put("asid", HomeFragment.this.assistantId2);
                Analytics.getInstance().sendExposureWithParams("chat", map);
                return null;
            }

            private Unit onSuggestionClick(Uri uri) {
                HashMap map = new HashMap<>();
                map.put("ct", "pic_sug_click");
                map.put("pds", "\u5bf9\u8bdd\u9875");
                map.put("asid", HomeFragment.this.assistantId2);
                Analytics.getInstance().sendClickWithParams("chat", map);
                HomeFragment fragment = HomeFragment.this;
                // The URI is stored before either branch runs, so it is set both for the editor
                // path and for the direct-add path.
                fragment.pendingImageUri2 = uri;
                if (fragment.shouldEditImage()) {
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
                        String base64 = ImageUtils.uriToBase64(HomeFragment.this.getActivity(), uri);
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
            public void onPermissionRequired() {
                if (!HomeFragment.this.isVisible()) {
                    return;
                }
                String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
                // From Android 13 on, only READ_MEDIA_IMAGES is requested. It replaces the legacy
                // storage pair.
                if (CameraUtils.isAndroid13OrAbove()) {
                    perms = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                }
                if (EasyPermissions.hasPermissions(HomeFragment.this.getContext(), perms)) {
                    HomeFragment.this.onScreenshotPermissionGranted();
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
                            .b("\u5f00\u542f\u540e\uff0c\u60a8\u53ef\u5feb\u6377\u5206\u4eab\u622a\u5c4f")
                            .c(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
                }
            }
        });
        chatStateHolder.start();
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
        // the previous inputHint2 is applied again.
        if (bottomData != null && bottomData.chat_placeholder != null && !CollectionUtils.isCollectionEmpty(bottomData.chat_placeholder.list)) {
            // 从多个 placeholder 中随机选择一个
            inputHint2 = (String) ListUtils.takeRandomSubset(bottomData.chat_placeholder.list, 1).get(0);
        }
        setInputHint(inputHint2);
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
        if (attachmentManager != null) {
            attachmentManager.cancelAllUploads();//清空上传文件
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
                fragmentTransaction.r(fragment).k();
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
                // The accepted types are the platform's WindowManager.LayoutParams values
                // TYPE_APPLICATION (2), TYPE_APPLICATION_PANEL (1000) and
                // TYPE_APPLICATION_ATTACHED_DIALOG (1003). The first window of any of these types
                // makes the result true.
                if (type != 2 && type != 1000 && type != 1003) {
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
                pendingImageUri2 = CameraUtils.openCamera(getActivity(), cameraLauncher);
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
        // 48 is SOFT_INPUT_ADJUST_NOTHING (0x30). The keyboard will not resize or pan the window
        // while the tag list slides in.
        getActivity().getWindow().setSoftInputMode(48);
        Intent intent = new Intent(getActivity(), NewsTagListActivity.class);
        intent.putExtra("param_news_tags", newsTags);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_up, R.anim.slide_out_down);
        newsTagsLauncher.b(intent, options);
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
        if (Build.VERSION.SDK_INT < 29) {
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

    public void clearInputState() {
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
        if (attachmentManager != null && !attachmentManager.isAdapterEmpty()) {
            if (hasOversizedFile) {
                ToastUtils.showToastAsync("\u8bf7\u5148\u5220\u9664\u8d85\u9650\u6587\u4ef6");
                return true;
            }
            if (attachmentManager.isAllUploadFailed()) {
                ToastUtils.showToastAsync("\u8bf7\u5148\u5220\u9664\u5931\u8d25\u6587\u4ef6");
                return true;
            }
            if (!attachmentManager.hasUploadedFile()) {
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
                setInputHint(inputHint2);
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
}
