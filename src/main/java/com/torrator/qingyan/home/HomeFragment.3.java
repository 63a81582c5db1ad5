package com.torrator.qingyan.home;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.CameraIntentFactory;
import com.torrator.qingyan.bean.CaptureQuestionOutputData;
import com.torrator.qingyan.bean.FeedbackDialogModel;
import com.torrator.qingyan.bean.FilePreviewData;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.haipai.ImageToTextData;
import com.torrator.qingyan.bean.news.NewsTags;
import com.torrator.qingyan.bean.tts.TTSData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.community.AiuRoleInfo;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.VisibilityAwareLinearLayout;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import event.MessageEvent;
import com.torrator.qingyan.view.HorizontalRecyclerView;

import adapter.ImageUploadAdapter;
import adapter.ChatListAdapter;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util3.AgentTypeChecker;
import app.util3.DownloadUtil;
import app.util3.BottomSheetMenu;
import app.util3.CameraUtils;
import app.util3.CollectionUtils;
import app.util3.MainThreadRunner;
import app.util3.MediaUtils;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import app.util3.JsonUtils;
import app.util3.Analytics;

import app.util.ChatNavigator;
import app.util3.FileUtils;

import chat.upload.MediaUploader;
import chat.upload.UploadFileManager;

import location.LocationProvider;
import app.chat.state.CameraMode;
import app.logging.Logger;
import org.greenrobot.eventbus.EventBus;
import pub.devrel.easypermissions.AfterPermissionGranted;

public abstract class HomeFragment extends BaseHomeFragment {
    private static final String TAG = "HomeFragment ";

    private static final String CALL_JS_EDU_CANCEL_TAKING_PHOTO = "eduCancelTakingPhoto";

    private static final String CALL_JS_IMAGE_EDIT_CALLBACK = "imageEditCallback";
    private static final String CALL_JS_SCAN_IMAGE_TO_TEXT_RESULT = "scanImageToTextResult";

    private static final String CALL_JS_REFRESH_AGENT_HISTORY = "refresh_agent_history";

    private static final String CALL_JS_IS_CAMERA_PERMISSIONS = "isCameraPermissions";

    private static final String CALL_JS_ADD_NEW_SESSION = "addNewSession";
    private static final String ADD_NEW_SESSION = "add_new_seesion";

    private static final String CALL_JS_SEARCH_PHOTO = "searchPhoto";

    public String pickAction;
    public HorizontalRecyclerView horizontalRecyclerView;
    public AnimalDialogFragment animalDialog;
    public boolean isLiveMode;
    public AiuRoleInfo roleInfo;
    public RelativeLayout bottomBar;
    public NewsTags newsTags;
    public ImageUploadAdapter itemAdapter;
    public View maskView;
    public MediaUploader fileUploader;
    public boolean isCalling;
    public VoiceCallFeedbackDialogFragment voiceCallFeedbackDialog;
    public boolean isEmptyState;
    public String inputText;
    public LinearLayout bottomContainer;
    public ImagePreviewBuilder photoPreview;
    public HorizontalRecyclerView filePromptList;
    public AMWebview webView;
    public ChatListAdapter adapterChat;
    public HomeListener homeListener;
    public PromptSlotEditText inputEditText;
    public LinearLayout fileLayout;
    public ChatListAdapter adapterPrompt;
    public ActivityResultLauncher galleryLauncher;
    public PromptSlotEditText promptEditText;
    public boolean isKeyboardShown;
    public ActivityResultLauncher voiceCallLauncher;
    public ActivityResultLauncher imageEditLauncher;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public PopupWindow inputPopup;
    public ActivityResultLauncher referenceImageLauncher;
    public boolean isCameraOpen;
    public ActivityResultLauncher agentHistoryLauncher;
    public TextView hintText;
    public String lastAction;
    public UploadFileManager attachmentManager;
    public View headerView;
    public ActivityResultLauncher cameraLauncher;
    public LinearLayout bottomLayout;
    public Uri pendingImageUri;
    public ImageView iconImage;
    public RecyclerView messageList;
    public LinearLayout agentContainer;
    public String referenceKey;
    public String pendingPrompt;
    public TextView questionText;
    public TextView counterText;
    public String referenceLabel;
    public String eduSource;
    public LinearLayout layoutSearch;
    public String lastEvent;
    public TextView networkTitle;
    public boolean hasLocation;
    public RelativeLayout topBar;
    public String lastSearchWord;
    public ActivityResultLauncher photoListPicker;
    public FrameLayout contentContainer;
    public VisibilityAwareLinearLayout bottomOpLayout;
    public PhotoRequestFragment photoRequestFragment;
    public LinearLayout toolLayout;
    public ActivityResultLauncher customCameraLauncher;
    public Handler handler;
    public final int maxImageCount;
    public final int pageSize;
    public String currentUrl;
    public boolean isFromHistory;
    public boolean isRecording;
    public boolean callActive;
    public String agentId;
    public String botId;
    public String chatId;
    public float scrollPosition;
    public int pageMode;
    public boolean isCameraEnabled;
    public List historyList;
    public String currentMode;
    public String lastPrompt;
    public String draftText;
    public boolean inputOptimizing;
    public String defaultType;
    public String assistantId;
    public boolean isEditingMode;
    public boolean canJsbEduCancelTakingPhoto;
    public String appId;
    public CameraMode cameraMode;
    public boolean isEnabled;
    public String networkingFlag;
    public int pendingIndex;
    public HashMap extraParams;
    public final BroadcastReceiver networkReceiver;
    public String lastRoute;
    public boolean jsBridgeReady;
    public int retryCount;
    public String pendingMediaPath;
    public CallMode callMode;
    public boolean isAudioCallEnabled;
    public boolean isAllowed;
    public boolean isPhotoEnabled;
    public boolean isPageVisible;
    public float dimAlpha;
    public boolean isNewSessionRequested;
    public final String pageName;
    public final String pageSource;
    public final String pageChannel;
    public Uri cameraUri;
    public String pendingPermission;
    public String mainchatPhotoType;
    public String singlePhotoType;
    public String multiPhotoType;
    public boolean hasOversizedFile;
    public String currentPage;
    public LocationProvider locationProvider;
    public Uri extraImageUri;
    public DownloadUtil.BatchDownloadListener pickerCallback;

    /**
     * Applies an editor or crop result to the upload slot at pendingIndex. Either branch replaces
     * the slot only when the URI, uploader and adapter exist and the index falls within the
     * adapter's current items. Otherwise the result is dropped. Any other result code, including a
     * cancel, leaves the list untouched.
     */
    private void handlePicEditResult(ActivityResult result) {
        if (result == null) return;

        Intent resultIntent = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (resultIntent != null) {
                Log.d(TAG, "mPicEditActivityResultLauncher: 编辑");
                // pendingImageUri is overwritten here even when the replacement below is then
                // skipped.
                pendingImageUri = resultIntent.getParcelableExtra("output");
                // The bounds check rejects an index that no longer points at an item. For example,
                // pendingIndex 2 with only 2 items replaces nothing.
                if (pendingImageUri != null && fileUploader != null && itemAdapter != null
                        && pendingIndex >= 0 && pendingIndex < itemAdapter.getItems().size()) {
                    fileUploader.replaceItem(pendingIndex, pendingImageUri, new EditedImageUploadListener(this));
                }
            }
        } else if (result.getResultCode() == 99) {
            // result code the crop screen returns with its output
            if (resultIntent != null) {
                Log.d(TAG, "mPicEditActivityResultLauncher:裁剪");
                pendingImageUri = UCrop.getOutput(resultIntent);
                if (pendingImageUri != null && fileUploader != null && itemAdapter != null
                        && pendingIndex >= 0 && pendingIndex < itemAdapter.getItems().size()) {
                    fileUploader.replaceItem(pendingIndex, pendingImageUri, new CroppedImageUploadListener(this));
                }
            }
        }
    }

    /**
     * The static getters, setters and forwarders below take the fragment as their first argument.
     * Each reads, writes or delegates one member with no checks of its own.
     */
    public static AnimalDialogFragment getAnimalDialog(HomeFragment fragment) {
        return fragment.animalDialog;
    }

    public static void setNewsTags(HomeFragment fragment, NewsTags tags) {
        fragment.newsTags = tags;
    }

    public static void forwardShowData(HomeFragment fragment, FilePreviewData data) {
        fragment.showFilePreview(data);
    }

    /**
     * A non-OK result resets eduSource and defaultType and tells the page the photo was cancelled.
     * This happens before the activity check, so the page hears of the cancel even when the
     * fragment is detached. An OK result carries one of three payloads: a photo URI, an
     * ImageToTextData extra, or a JSON string under key_output_data.
     */
    private void handleCustomCameraResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        if (resultCode != Activity.RESULT_OK) {
            eduSource = "";
            defaultType = "agent";
            Logger.info("--- 用户取消拍照 resultCode =" + resultCode + ", isCanJsbEduCancelTakingPhoto =" + canJsbEduCancelTakingPhoto);
            callWebEvent(CALL_JS_EDU_CANCEL_TAKING_PHOTO, "");
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Intent data = result.getData();
        if (data != null) {
            Uri photoUri = data.getData();
            if (photoUri != null) {
                Logger.debug(TAG, "--- 自研相机 照片：" + photoUri.toString());
                pendingImageUri = photoUri;
                // Analytics are sent only for the photo_question and photo_mistake sources.
                // mainchat_photo sends nothing.
                if (!TextUtils.isEmpty(eduSource)) {
                    if (TextUtils.equals("photo_question", eduSource)) {
                        HashMap pdsParams = new HashMap<>();
                        pdsParams.put("pds", "拍照解题");
                        pdsParams.put("ct", "pie_teach_process_show");
                        pdsParams.put("bt", "pv");
                        pdsParams.put("asid", assistantId);
                        Analytics.getInstance().sendClickWithParams("", pdsParams);

                        HashMap pdsParams1 = new HashMap<>();
                        pdsParams1.put("ct", "pie_teach_process_click");
                        pdsParams1.put("ctvl", "框选页面完成");
                        pdsParams1.put("pds", "拍照解题");
                        pdsParams1.put("asid", assistantId);
                        Analytics.getInstance().sendClickWithParams("", pdsParams1);
                    } else if (TextUtils.equals("photo_mistake", eduSource)) {
                        HashMap pdsParams = new HashMap<>();
                        pdsParams.put("pds", "错题解析");
                        pdsParams.put("ct", "pie_teach_process_show");
                        pdsParams.put("asid", assistantId);
                        pdsParams.put("bt", "pv");
                        Analytics.getInstance().sendClickWithParams("", pdsParams);

                        HashMap pdsParams1 = new HashMap<>();
                        pdsParams1.put("ct", "pie_teach_process_click");
                        pdsParams1.put("ctvl", "框选页面完成");
                        pdsParams1.put("pds", "错题解析");
                        pdsParams1.put("asid", assistantId);
                        Analytics.getInstance().sendClickWithParams("", pdsParams1);
                    } else if (TextUtils.equals("mainchat_photo", eduSource)) {
                    }
                }

                // The mainchat_photo source is one-shot. It is cleared before addPickedMedia, so
                // that call runs with eduSource empty, while the other sources stay set.
                if (TextUtils.equals("mainchat_photo", eduSource)) {
                    eduSource = "";
                }
                ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(photoUri));
                addPickedMedia(imageUris);
            } else {
                ImageToTextData imageToTextData = data.getParcelableExtra("value_image_to_text");
                if (imageToTextData == null) {
                    String outputJsonString = data.getStringExtra("key_output_data");
                    if (TextUtils.isEmpty(outputJsonString)) {
                        Logger.debug(TAG, "key_output_data is empty");
                    } else {
                        try {
                            CaptureQuestionOutputData outputData = (CaptureQuestionOutputData) JsonUtils.fromJson(outputJsonString, CaptureQuestionOutputData.class);
                            // Only "single" and "single_explain" count as a single photo. Any
                            // other type, including null, takes the multi-photo page. If parsing
                            // yields null, the getPhotoType call throws into the catch below and
                            // nothing reaches the page.
                            if ("single".equals(outputData.getPhotoType()) || "single_explain".equals(outputData.getPhotoType())) {
                                // From main chat, the page type is recorded but the question page
                                // is not shown.
                                if (TextUtils.equals(eduSource, "mainchat_photo")) {
                                    currentPage = mainchatPhotoType;
                                } else {
                                    currentPage = singlePhotoType;
                                    showQuestionPage();
                                }
                            } else {
                                currentPage = multiPhotoType;
                                showQuestionPage();
                            }
                            // The page receives the raw JSON string, not the parsed object. A
                            // mainchat_photo source is cleared only after this event is sent.
                            callWebEvent(CALL_JS_SEARCH_PHOTO, outputJsonString);
                            if (TextUtils.equals(eduSource, "mainchat_photo")) {
                                eduSource = "";
                            }

                            hideFileOperateLayout();
                        } catch (Exception e) {
                            Logger.error(TAG, "failed to parse custom camera output, ", e);
                        }
                    }
                } else {
                    // text and image_urls are added only when non-empty, but edu_source is always
                    // added. For example, an empty text with one URL gives
                    // {"image_urls":["u"],"edu_source":"photo_question"}.
                    JSONObject jsonObject = new JSONObject();
                    String text = imageToTextData.getText();
                    List<String> imageUrls = imageToTextData.getImage_urls();
                    try {
                        if (!TextUtils.isEmpty(text)) {
                            jsonObject.put("text", text);
                        }
                        if (!CollectionUtils.isCollectionEmpty(imageUrls)) {
                            jsonObject.put("image_urls", new JSONArray(imageUrls));
                        }
                        jsonObject.put("edu_source", eduSource);
                        callWebEvent(CALL_JS_SCAN_IMAGE_TO_TEXT_RESULT, jsonObject.toString());
                    } catch (JSONException e) {
                        Logger.error(TAG, "failed to scanImageToTextResult, ", e);
                    }
                }
            }
        }
    }

    public static ImageUploadAdapter getItemAdapter(HomeFragment fragment) {
        return fragment.itemAdapter;
    }

    public static void setDimAlpha(HomeFragment fragment, float value) {
        fragment.dimAlpha = value;
    }

    public static void forwardFeedbackDialog(HomeFragment fragment, FeedbackDialogModel model) {
        fragment.showNegativeFeedback(model);
    }

    // Result callback that intentionally does nothing.
    public static void ignoreResult(ActivityResult result) {}

    public static boolean getKeyboardShown(HomeFragment fragment) {
        return fragment.isKeyboardShown;
    }

    public static void setScrollPosition(HomeFragment fragment, float value) {
        fragment.scrollPosition = value;
    }

    public static void forwardRequestData(HomeFragment fragment) {
        fragment.cancelPendingRequest();
    }

    /**
     * Only an OK result with data is handled. A local-file URI becomes inputText, and it is shown
     * in the answer view only when image input is enabled and a label came back. A non-local URI
     * is added as picked media. An OK result without a URI shows a toast.
     */
    private void handleReferenceImageResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                pendingImageUri = intent.getParcelableExtra("image_uri");
                referenceKey = intent.getStringExtra("reference_image_key");
                referenceLabel = intent.getStringExtra("reference_image_label");
                if (pendingImageUri != null) {
                    if (FileUtils.isLocalFile(pendingImageUri)) {
                        inputText = pendingImageUri.toString();
                        if (isInputImageEnabled() && !TextUtils.isEmpty(referenceLabel)) {
                            showAnswerView(pendingImageUri.toString(),  false);
                        }
                    }
                    else {
                        ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(pendingImageUri));
                        addPickedMedia(imageUris);
                    }
                } else {
                    ToastUtils.showToastOnMain(getActivity(), "请选择图片");
                }
            }
        }
    }

    public static String getNetworkingFlag(HomeFragment fragment) {
        return fragment.networkingFlag;
    }

    public static void setCameraUri(HomeFragment fragment, Uri uri) {
        fragment.cameraUri = uri;
    }

    public static void forwardShowMessage(HomeFragment fragment, String message, int duration) {
        fragment.showDocDialog(message, duration);
    }

    /**
     * A single URI from getData takes precedence over ClipData. An image with an empty pickAction
     * goes to photoRequestFragment instead of the upload list. A video is always added as media
     * whatever pickAction holds. Any other type only shows a toast.
     */
    private void handlePickMediaResult(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        if (data.getData() != null) {
            Uri uri = data.getData();
            if (MediaUtils.isImageUri(getActivity(), uri)) {
                if (!TextUtils.isEmpty(pickAction)) {
                    pendingImageUri = uri;
                    if (isInputImageEnabled()) {
                        addImageUri(uri);
                    } else {
                        ArrayList<Uri> imageUris = new ArrayList<>(Collections.singletonList(uri));
                        addPickedMedia(imageUris);
                    }
                } else {
                    photoRequestFragment.handleImageUri(uri);
                }
            } else if (MediaUtils.isVideoUri(getActivity(), uri)) {
                pendingImageUri = uri;
                ArrayList<Uri> videoUris = new ArrayList<>(Collections.singletonList(uri));
                addPickedMedia(videoUris);
            } else {
                ToastUtils.showToastOnMain(getActivity(), "请选择图片或视频");
            }
        } else if (data.getClipData() != null) {
            handlePickedImages(data);
        }
    }

    public static boolean getHasOversizedFile(HomeFragment fragment) {
        return fragment.hasOversizedFile;
    }

    public static void setLocationProvider(HomeFragment fragment, LocationProvider provider) {
        fragment.locationProvider = provider;
    }

    public static void forwardShowImage(HomeFragment fragment, Uri uri, String text) {
        fragment.shareImage(uri, text);
    }

    private void forwardPageReady() {
        refreshAgentView();
    }

    public static boolean getEmptyState(HomeFragment fragment) {
        return fragment.isEmptyState;
    }

    public static void setChatId(HomeFragment fragment, String value) {
        fragment.chatId = value;
    }

    public static void forwardBottomData(HomeFragment fragment, HomeBottomData.BottomData bottomData) {
        fragment.onBottomDataClick(bottomData);
    }

    public static void trackCollectPopCancel(View view) {
        Analytics.getInstance().sendClick("collect", "collect_pop_cancel");
    }

    /**
     * The preview is refreshed before the data check, so it updates even when the editor returns
     * no data. The result URL goes to the page when image input is enabled and to the main chat
     * otherwise.
     */
    private void handleImageEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (photoPreview != null) {
                photoPreview.update(true, true);
            }
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            String resultUrl = data.getStringExtra("result_info");
            if (isInputImageEnabled()) {
                callWebEvent(CALL_JS_IMAGE_EDIT_CALLBACK, resultUrl);
            } else {
                Context context = getContext();
                if (context != null) {
                    ChatNavigator.instance.toMainForInput(context, resultUrl);
                }
            }
        }
    }

    /**
     * The page is notified on every result, OK or not. isReturn is "0" for OK and "1" for anything
     * else. If building the object fails, the finally block still sends whatever was put so far,
     * at worst "{}".
     */
    private void handleRefreshAgentHistoryResult(ActivityResult result) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (result.getResultCode() == Activity.RESULT_OK) {
                jsonObject.put("isReturn", "0");
            } else {
                jsonObject.put("isReturn", "1");
            }
        } catch (Exception e) {
            Logger.error(TAG, "CALL_JS_REFRESH_AGENT_HISTORY constuct json obj error", e);
        } finally {
            callWebEvent(CALL_JS_REFRESH_AGENT_HISTORY, jsonObject.toString());
        }
    }

    /**
     * lastAction and callMode are reset on every result, including a cancel. On OK, the
     * new-session event is posted after 300 ms and skipped if the activity is gone by then. The
     * feedback dialog opens only for a non-zero timestamp. A missing extra reads as 0 and skips
     * it. roomId may be null.
     */
    private void handleVoiceCallResult(ActivityResult result) {
        lastAction = "";
        callMode = CallMode.Audio;
        if (result.getResultCode() != Activity.RESULT_OK) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                EventBus.getDefault().postSticky(new MessageEvent(ADD_NEW_SESSION));

            }
        }, 300);
        Intent data = result.getData();
        if (data == null) {
            return;
        }

        long callTimeInMillis = data.getLongExtra("param_voice_call_timestamp", 0);
        String roomId = data.getStringExtra("param_voice_call_room_id");
        if (callTimeInMillis == 0) {
            return;
        }
        voiceCallFeedbackDialog = VoiceCallFeedbackDialogFragment.showFromFragment(this, callTimeInMillis, roomId, "tag_voice_call_feedback_info");
    }

    public static boolean getEnabled(HomeFragment fragment) {
        return fragment.isEnabled;
    }

    public static void setBotId(HomeFragment fragment, String value) {
        fragment.botId = value;
    }

    public static void forwardUpdateInputState(HomeFragment fragment) {
        fragment.updateInputState();
    }

    private void onCollectConfirmClick(String messageId, View view) {
        showCollectionCancel(messageId);
        Analytics.getInstance().sendClick("collect", "collect_pop_confirm");
    }

    public static void forwardNewsTagsResult(HomeFragment fragment, ActivityResult result) {
        fragment.handleNewsTagsResult(result);
    }

    public static boolean getLiveMode(HomeFragment fragment) {
        return fragment.isLiveMode;
    }

    public static void setExtraImageUri(HomeFragment fragment, Uri uri) {
        fragment.extraImageUri = uri;
    }

    public static void forwardTtsData(HomeFragment fragment, TTSData ttsData) {
        fragment.reportTtsEvent(ttsData);
    }

    private void toggleInputKeyboard() {
        WindowUtils.toggleKeyboard(getActivity());
    }

    public static boolean getCalling(HomeFragment fragment) {
        return fragment.isCalling;
    }

    public static void setInputPopup(HomeFragment fragment, PopupWindow popupWindow) {
        fragment.inputPopup = popupWindow;
    }

    public static void forwardSendText(HomeFragment fragment, String text) {
        fragment.sendText(text);
    }

    private void forwardSendMessage(String action, String data) {
        callJs(action, data);
    }

    private void focusInputAndToggleKeyboard() {
        inputEditText.requestFocus();
        inputEditText.setFocusable(true);
        WindowUtils.toggleKeyboard(getActivity());
    }

    public static String getLastEvent(HomeFragment fragment) {
        return fragment.lastEvent;
    }

    public static void setCameraMode(HomeFragment fragment, CameraMode mode) {
        fragment.cameraMode = mode;
    }

    public static void forwardUri(HomeFragment fragment, Uri uri) {
        fragment.setupPhotoUpload(uri);
    }

    /**
     * Counterpart of the show path in updateBottomVisibility. horizontalRecyclerView is hidden
     * only while logged in, as it is shown only then.
     */
    private void hideBottomViews() {
        bottomOpLayout.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        if (isLoggedInState()) {
            horizontalRecyclerView.setVisibility(View.GONE);
        }
        agentContainer.setVisibility(View.GONE);
    }

    private void forwardRefreshState() {
        startVoiceInput();
    }

    public static boolean getPageVisible(HomeFragment fragment) {
        return fragment.isPageVisible;
    }

    public static void setAppId(HomeFragment fragment, String value) {
        fragment.appId = value;
    }

    /**
     * The payload is expected as {"isShow":true|false}. A missing isShow reads as false and takes
     * the hide path. The agent container is shown only for agents that are neither system nor
     * custom. horizontalRecyclerView is toggled only while logged in.
     */
    private void updateBottomVisibility(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            boolean isShow = jsonObject.optBoolean("isShow");
            if (isShow) {
                if (!AgentTypeChecker.isSystemAgent(assistantId) && !AgentTypeChecker.isCustomAgent(assistantId)) {
                    agentContainer.setVisibility(View.VISIBLE);
                }
                bottomOpLayout.setVisibility(View.VISIBLE);
                maskView.setVisibility(View.VISIBLE);
                if (isLoggedInState()) {
                    horizontalRecyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                // Focus is cleared and the keyboard hidden before any view is hidden, on both hide
                // branches.
                inputEditText.clearFocus();
                WindowUtils.hideKeyboard(getActivity(), getActivity());
                // System and custom agents hide at once and leave agentContainer as it is. Other
                // agents hide after 50 ms through hideBottomViews, which also hides
                // agentContainer.
                if (AgentTypeChecker.isSystemAgent(assistantId) || AgentTypeChecker.isCustomAgent(assistantId)) {
                    bottomOpLayout.setVisibility(View.GONE);
                    maskView.setVisibility(View.GONE);
                    if (isLoggedInState()) {
                        horizontalRecyclerView.setVisibility(View.GONE);
                    }
                } else {
                    agentContainer.postDelayed(() -> hideBottomViews(), 50);
                }
            }
        } catch (Exception e) {
            // JSON解析错误或其他异常，保持当前UI状态（静默捕获）
        }
    }

    private void startDelayedReset() {
        new MainThreadRunner(this::forwardRefreshState).runOnMainThread();
    }

    public static boolean getCallActive(HomeFragment fragment) {
        return fragment.callActive;
    }

    public static void forwardPrepareNewSession(HomeFragment fragment) {
        fragment.startNewSession();
    }

    // Adds the entries of a JSON string array to the list, or the text itself when it is not one.
    public static void addJsonStringItems(List list, String text) {
        // Null or empty text adds nothing. Text that is only whitespace is not empty, so it is
        // added as it stands.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String trimmed = text.trim();
        // Worked cases: "[\"a\",\"\",\"b\"]" adds "a" and "b". ["","" ] parses to two items and
        // adds nothing. "[]" parses to no items and falls through, adding "[]" itself. Bracketed
        // text that fails to parse is also added whole. Whenever the text itself is added, it is
        // the original, untrimmed text.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            try {
                String[] items = (String[]) JsonUtils.fromJson(trimmed, String[].class);
                if (items != null && items.length > 0) {
                    for (String item : items) {
                        if (!TextUtils.isEmpty(item)) {
                            list.add(item);
                        }
                    }
                    return;
                }
            } catch (Exception e) {}
        }
        list.add(text);
    }

    private void forwardSendCommand(String action, String data) {
        dispatchCommand(action, data);
    }

    private void forwardResetState() {
        showDocDialogReset();
    }

    /**
     * With items already in the upload list, the system camera is opened through cameraLauncher
     * and its output URI kept in pendingImageUri. Only an empty list goes to the custom camera
     * with the intent built above. The page is told about camera permissions in both cases, after
     * the launch.
     */
    @AfterPermissionGranted(1006)
    private void realOpenCustomCamera() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = CameraIntentFactory.INSTANCE.createIntent(context, assistantId, appId, eduSource, botId, chatId, agentId, CameraMode.Default.INSTANCE);
        if (itemAdapter != null && !CollectionUtils.isCollectionEmpty(itemAdapter.getItems())) {
            pendingImageUri = CameraUtils.openCamera(getActivity(), cameraLauncher);
        } else {
            customCameraLauncher.a(intent);
        }
        callWebEvent(CALL_JS_IS_CAMERA_PERMISSIONS, "");
    }

    public static ActivityResultLauncher getPhotoListPicker(HomeFragment fragment) {
        return fragment.photoListPicker;
    }

    public static void forwardSetup(HomeFragment fragment) {
        fragment.updateShareViews();
    }

    /**
     * Resets the page to mode 0 and sets networkingFlag to "1". isEnabled is cleared after the
     * page is asked for a new session, not before.
     */
    private void startNewSession() {
        pageMode = 0;
        isNewSessionRequested = true;
        setInputHint(getDefaultInputHint());
        isRecording = true;
        callWebEvent(CALL_JS_ADD_NEW_SESSION, "");
        isEnabled = false;
        networkingFlag = "1";
    }

    private void forwardHideLoading() {
        requestCameraPermission();
    }

    private void onOpenClick(View v) {
        closeInputPanel();
    }

    public static RelativeLayout getBottomBar(HomeFragment fragment) {
        return fragment.bottomBar;
    }

    public static void forwardCloseSession(HomeFragment fragment) {
        fragment.updateCollapseIcons();
    }

    /**
     * Opens the large image only when requireLogin returns true. Nothing is shown when the
     * fragment is detached.
     */
    private void checkPermissionAndOpen(String text) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        boolean isLoggedIn = ChatNavigator.instance.requireLogin(activity);
        if (isLoggedIn) {
            showBigImage(text);
        }
    }

    private void onSettingsClick(View v) {
        closeInputPanel();
        BottomSheetMenu menu = new BottomSheetMenu(getActivity());
        menu.open();
    }

    public static LinearLayout getToolLayout(HomeFragment fragment) {
        return fragment.toolLayout;
    }

    public static boolean forwardShouldShow(HomeFragment fragment) {
        return fragment.checkUploadState();
    }

    private void forwardSelectedImage() {
        addPickedMedia(new ArrayList<>(Collections.singletonList(pendingImageUri)));
    }

    private void onCloseClick(View view) {
        closeInputPanel();
    }

    public static LinearLayout getBottomContainer(HomeFragment fragment) {
        return fragment.bottomContainer;
    }

    public static void forwardResetRoleInfo(HomeFragment fragment) {
        fragment.resetRoleInfo();
    }
}
