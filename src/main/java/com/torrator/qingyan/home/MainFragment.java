/*
 * Drives the home screen's chat composer: typed or hold-to-talk voice input, image or video
 * attachments through imageAdapter and imageUploader, documents through fileUploader, and optional
 * scene prompts, all packed by sendMessage into a JSON string for HomePagerActivity.openChat.
 * onCreate must run first, since it registers the activity-result launchers and creates
 * fileUploader; onCreateView binds the views and loads cached home data; onResume reapplies the
 * saved input mode. UI decisions read shared fields such as inputMode, currentPptMode,
 * networkingMode, currentFileUrl and scenePrompt, so changes to them are followed by
 * refreshInputState or setInputExpanded. Outside signals arrive as typed LoginSuccessEvent strings
 * in onMoonEvent.
 */
package com.torrator.qingyan.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.CameraIntentHelper;
import com.torrator.qingyan.LoginSuccessEvent;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.CaptureQuestionOutputData;
import com.torrator.qingyan.bean.CloudKnowledgeData;
import com.torrator.qingyan.bean.HomeBottomData;
import com.torrator.qingyan.bean.HomeMainData;
import com.torrator.qingyan.bean.HomeWelcomeData;
import com.torrator.qingyan.bean.LoginData;
import com.torrator.qingyan.bean.MainItemLogoData;
import com.torrator.qingyan.bean.OnceCaptureOutputData;
import com.torrator.qingyan.bean.SearchImg;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.bean.agent.AgentSubScribeItem;
import com.torrator.qingyan.bean.agent.AgentSubscribeResponse;
import com.torrator.qingyan.bean.agent.AgentTaskConfig;
import com.torrator.qingyan.bean.agent.QuadeRio;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.MainActivity;
import com.torrator.qingyan.call.k12.K12Activity;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import com.torrator.qingyan.history.ClawChatRoute;
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.AMServerKt;
import com.torrator.qingyan.network.mqtt.MqttManager;
import com.torrator.qingyan.view.HorizontalRecyclerView;
import com.torrator.qingyan.voice.KeyboardLayout;

import account.AuthManager;

import adapter.ImageAdapter;
import adapter.ImproveAdapter;
import adapter.SceneAdapter;

import agent.AgentTaskConfigCallback;
import agent.AgentTaskConfigManager;
import agent.AgentTaskDialog;

import banner.BannerRouter;

import bottomtip.BottomDataDelegate;
import bottomtip.BottomTipBinder;

import camera.CameraMode;

import common.ActivityState;
import common.AlbumUtils;
import app.util3.Analytics;
import app.util3.AppContext;
import common.AssistantUtils;
import app.util3.CollectionUtils;
import common.HapticUtils;
import app.util3.KeyboardUtils;
import app.util3.JsonUtils;
import common.MediaSaver;
import common.MediaUtils;
import common.NetworkState;
import app.util.NetworkUtils;
import app.util3.NotificationHelper;
import common.PermissionSettings;
import common.PermissionTask;
import common.PermissionTracker;
import common.PlaceholderPicker;
import app.util3.ToastUtils;
import app.util3.AppConfig;

import composer.ComposerBinder;
import composer.ComposerHelper;
import composer.FileOperateDependency;

import androidx.activity.result.ActivityResultLauncher;

import decoration.SpaceItemDecoration;

import dialog.CommonDialog;

import divider.VerticalSpaceDecoration;

import kotlin.Unit;

import androidx.activity.result.contract.ActivityResultContracts;

import editor.ImageEditTool;

import imageedit.ImageEditRequest;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialog.LoadingDialogManager;

import app.logging.Logger;

import media.MediaTypeUtils;

import oi.f_2;

import org.json.JSONException;
import org.json.JSONObject;

import popup.ChatModePopup;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import question.QuestionImageParams;

import org.greenrobot.eventbus.EventBus;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util3.FileUploader;
import upload.ImageUploader;

import util.Connectivity;
import app.util.ScreenUtils;
import app.util3.FileUtils;
import util.HomeCache;
import util.HomeDataCallback;
import util.HomeDataLoader;
import util.HomeDataStore;
import util.ScenePromptHelper;
import app.util.StringUtils;

import input.VoiceInputEvent;

import wechat.WxFilePicker;
import androidx.core.app.ActivityOptionsCompat;
import pub.devrel.easypermissions.AfterPermissionGranted;
import sq.UploadManager;
import android.graphics.Color;
import br.TouchUtils;
import kn.SettingsUtils;

public class MainFragment extends BaseHomeFragment {
    /**
     * Only the value 1 makes onKeyBoardStateChange move fileOperateLayout's bottom margin; the end
     * of the hide animation in hideFileOperateLayout puts it back to 0.
     */
    public int fileLayoutState;
    /**
     * Natural height of fileOperateLayout, measured once in onCreateView; hideFileOperateLayout
     * slides the panel down by this many pixels, and onKeyBoardStateChange uses its negative as a
     * bottom margin while the keyboard is up.
     */
    public int fileLayoutHeight;
    /**
     * Text passed to MainActivity.startCall as the call's entry text; the bottom-tip on4oClick
     * handler sets it, and onVoiceCallResult clears it whatever the call's outcome.
     */
    public String callEntryText;
    /**
     * Mirrors the keyboard state reported to onKeyBoardStateChange; while true, refreshInputState
     * leaves the bottom tip list's visibility alone.
     */
    public boolean keyboardShown;
    public boolean isNarrowScreen;
    public ActivityResultLauncher albumLauncher;
    // 当前的 pptmode 场景
    public String currentPptMode;
    public PhotoRequestFragment photoRequestFragment;
    public ActivityResultLauncher cameraFileLauncher;
    /**
     * Last image or video Uri the composer worked with; capturePhoto stores the output Uri from
     * AlbumUtils.takePhoto here before the camera returns, and onCameraFileResult then uploads
     * that same Uri.
     */
    public Uri photoUri;
    public ActivityResultLauncher pickMediaLauncher;
    /**
     * Filled by the FileOperateDependency.requestPermission callback when the request code is
     * 1001.
     */
    public String[] cameraPermissions;
    /**
     * Filled by FileOperateDependency.requestPermission for request code 1000; OpenImageAlbum
     * checks this same set again when EasyPermissions calls it back after a grant.
     */
    public String[] albumPermissions;
    /**
     * Non-null exactly while the unfold-button layout listener is registered: onResume adds it
     * through addGlobalLayoutListener and onPause removes it, and the null check keeps repeated
     * resumes from stacking listeners.
     */
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    public long attachTime;
    public String defaultHint;
    public ImproveAdapter improveAdapter;
    public RelativeLayout improveLayout;
    public RecyclerView improveRecyclerView;
    /**
     * Improved prompt text returned by InputPromptActivity; sendImprovedPrompt compares it with
     * what is finally sent to log change or unchange, then clears it so each improvement is logged
     * once.
     */
    public String improvedPrompt;
    public LinearLayout mFileUploadContainer;
    // 当前对话文档
    public String currentFileUrl;
    public LinearLayout fileUploadLayout;
    public RecyclerView upFileRecyclerView;
    public TextView mFileLimitTipView;
    /**
     * While true, typing does not call refreshInputState and the voice button refuses to switch
     * modes; resetUploadingOnAdd and resetUploadingOnFinish, handed to ComposerHelper, set it back
     * to false.
     */
    public boolean isUploading;
    public PermissionsDescriptionDialogFragment permissionDialog;
    public f_2 sceneAdapter;
    public PromptSlotEditText inputEdit;
    public View rootView;
    public ActivityResultLauncher customCameraLauncher;
    public ImageView sendButton;
    public HorizontalRecyclerView bottomTipRecyclerView;
    public LinearLayout inputBar;
    public f_2 bottomTipAdapter;
    public View agentDisabledView;
    /**
     * Prompt that onLocationFailed sends after recording the location failure.
     */
    public String locationPrompt;
    public TextView agentDisabledText;
    public View aiUsageStatement;
    public ImageView inputBackground;
    public boolean locationFallback;
    public ActivityResultLauncher inputPromptLauncher;
    public boolean locationFailed;
    public ActivityResultLauncher picEditLauncher;
    public TextView inputHintView;
    public ActivityResultLauncher uploadFileLauncher;
    /**
     * True from applyBottomPromptScene until resetInputAfterBottom; while set, the input is capped
     * at 3 lines instead of 6, and the photo button and bottom tips stay hidden.
     */
    public boolean inScenePrompt;
    public ActivityResultLauncher voiceCallLauncher;
    public ImageView deleteButton;
    public View blurView;
    public LinearLayout sendLayout;
    public HomeBottomData homeBottomData;
    public ImageView unfoldButton;
    public HorizontalRecyclerView imageSceneRecyclerView;
    public ImageView voiceButton;
    public HorizontalRecyclerView fileSceneRecyclerView;
    public ImageView textButton;
    public KeyboardLayout keyboardLayout;
    /**
     * Agent state read by refreshInputBarVisibility and by the copy_from_h5 event; while it is
     * null the input bar stays visible and pasted text is dropped.
     */
    public QuadeRio quadeRio;
    public RelativeLayout voiceTextLayout;
    public TextView voiceTextView;
    public FileOperateLayout fileOperateLayout;
    public ImageView selectPhotoButton;
    public ImageAdapter imageAdapter;
    public ImageUploader imageUploader;
    /**
     * Set by onVideoUploaded so that onComplete keeps the video path in currentFileUrl instead of
     * overwriting it with the image result; onStart clears it for the next upload.
     */
    public boolean videoAttached;
    /**
     * Set by onMultiWindowModeChanged so that the next onConfigurationChanged skips its full theme
     * refresh once, then resets.
     */
    public boolean multiWindowChanged;
    public TextView modelNameView;
    public ImageView chatModelTagView;
    public TextView remainTokenView;
    public View chatModeSelectView;
    public TextView homeTitleView;
    public ImageView homeBannerView;
    public LinearLayout clawImagesLayout;
    public TextView clawNameView;
    public LinearLayout clawLayout;
    public ClawAgentData clawAgentData;
    public TextView clawUnreadView;
    public ActivityResultLauncher mqttResetLauncher;
    /**
     * Acts as a one-shot marker: right after a scene popup is shown, the next blur click or popup
     * dismiss only clears this field instead of hiding the blur or resetting the input.
     */
    public PopupWindow scenePopupWindow;
    public Handler mainHandler;
    public SceneAdapter imageSceneAdapter;
    public SceneAdapter fileSceneAdapter;
    public FileUploader fileUploader;
    /**
     * Named values for inputMode: 0 is text and 1 is voice, matching the literals used by
     * setModeUIByStatus and the other mode checks.
     */
    public final int textModeValue;
    public final int voiceModeValue;
    /**
     * 0 shows the text field and 1 the hold-to-talk panel; setModeUIByStatus writes it and
     * persists it through AppConfig, and the voice TouchListener acts only while it is 1.
     */
    public int inputMode = 0;
    public boolean fromVoiceInput = false;
    /**
     * Source id handed to the custom camera; capturePhoto resets it to this default id, and the
     * solving_by_photo shortcut replaces it.
     */
    public String cameraSource = "65940acff94777010aa6b796";
    public CameraMode cameraMode = CameraMode.Full.INSTANCE;
    public float initialOffset = 0.0F;
    public boolean voiceInputActive = false;
    /**
     * Fraction reported by FileUploader.onOverLimit; updateFileLimitTip formats it as a
     * percentage, so 0.5 shows as 50%, and shows no tip while it is 0.
     */
    public double fileSizeLimit = 0.0;
    public boolean isFileOverLimit = false;
    public final String emptyText;
    // 基于当前场景拼接的提示词
    public String scenePrompt;
    /**
     * Slot values filled by ScenePromptHelper.show and merged into the prompt by
     * ScenePromptHelper.buildPrompt in sendMessage; cleared whenever a new write or translate
     * scene starts.
     */
    public HashMap sceneParams;
    public String voiceAssistantName;
    public String savedInputText;
    /**
     * Position in imageAdapter of the image being edited; -1 means none, and onPicEditResult
     * replaces an item only while this index lies inside the adapter's current range.
     */
    public int editingImageIndex;
    public float touchOffset = 0.0F;
    public volatile boolean released = false;
    public boolean fromBottomNav = false;
    // 上传类型
    public String fromSource = "input";
    /**
     * Camera and analytics context, set together by handleBottomItemClick before opening the
     * custom camera; eduSource is sent as edu_source only when no scene is active, and eduSource
     * and monitorSource are cleared after a send or a cancelled capture.
     */
    public String monitorSource = "";
    public String cameraTitle = "";
    public String eduSource = "";
    public String captureMode = "";
    public String captureOutput = "";
    /**
     * "1" is the default; "0" keeps the input expanded and the model selector visible even without
     * a scene. onSceneChanged and each successful send put it back to "1".
     */
    public String networkingMode = "1";
    /**
     * Maps an uploaded video's online path to its file model, filled through
     * ComposerHelper.cacheVideo; sendMessage looks up currentFileUrl here to build send_file for
     * videos.
     */
    public HashMap pdfModels = new HashMap<>();
    public QuestionImageParams questionImageParams = null;
    public ImageEditTool imageEditTool = null;
    /**
     * Key handed to PermissionTracker.consume in handleRecordAudio; voice input and call flows set
     * different keys so handleRecordAudio can tell which flow asked for the microphone.
     */
    public String permissionRequestKey = "permission_request_record_audio_voice_input";
    /**
     * Audio unless a navigate_to_4o event asks for video; onVoiceCallResult resets it to Audio
     * after every call result.
     */
    public CallMode callMode = CallMode.Audio;
    /**
     * Callbacks through which ChatModeSelector reads and changes this fragment's scene, networking
     * mode, hint, model views and file panel.
     */
    public final ChatModeSelector.Provider modeSelectorProvider = new ChatModeSelector.Provider() {
        @Override
        public void onSceneChanged(String scene) {
            // Choosing any scene resets networking to "1". A non-empty scene hides the bottom tips
            // and tells listeners to hide model selection; clearing the scene collapses an empty
            // input and shows both again.
            networkingMode = "1";
            currentPptMode = scene;
            if (!TextUtils.isEmpty(scene)) {
                bottomTipRecyclerView.setVisibility(View.GONE);
                EventBus.getDefault().post(new LoginSuccessEvent("hide_select_model"));
            } else {
                if (TextUtils.isEmpty(inputEdit.getText())) {
                    MainFragment.this.setInputExpanded(false);
                }
                bottomTipRecyclerView.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new LoginSuccessEvent("show_select_model"));
            }
        }

        @Override
        public boolean isInChat() {
            return false;
        }

        @Override
        public String getAssistantId() {
            return "65940acff94777010aa6b796";
        }

        @Override
        public String getCurrentScene() {
            return currentPptMode;
        }

        @Override
        public void onNetworkingChanged(String mode) {
            networkingMode = mode;
            // Collapses only for an empty input with networking back at "1"; setInputExpanded
            // itself refuses to collapse while networking is "0" or a scene is set.
            if (TextUtils.isEmpty(inputEdit.getText()) && TextUtils.equals("1", mode)) {
                MainFragment.this.setInputExpanded(false);
            }
        }

        @Override
        public int getInputMode() {
            // Read from AppConfig rather than inputMode, so the selector sees the persisted mode.
            return AppConfig.getInstance().getInputMode(getContext());
        }

        @Override
        public void setInputExpanded(boolean expanded) {
            MainFragment.this.setInputExpanded(expanded);
        }

        @Override
        public void setHint(CharSequence hint) {
            // Null hints become an empty string because setInputHint pushes the value into both
            // the EditText hint and the hint TextView.
            setInputHint(hint == null ? "" : hint.toString());
        }

        @Override
        public int getPageType() {
            return 0;
        }

        @Override
        public TextView getModelNameView() {
            return modelNameView;
        }

        @Override
        public Fragment getFragment() {
            return MainFragment.this;
        }

        @Override
        public String getDefaultHint() {
            return defaultHint;
        }

        @Override
        public TextView getRemainTokenView() {
            return remainTokenView;
        }

        @Override
        public void setupFileOperateLayout(FileOperateLayout layout) {
            MainFragment.this.setupFileOperateLayout(layout);
        }

        @Override
        public void refreshScenes() {
            // Lets the selector recompute the image and file scene lists after a scene change.
            refreshImageFileScenes();
        }

        @Override
        public String getEngineAgent() {
            // Returns the first engine agent from the cached bottom data, or null when the data,
            // its placeholder block or the list is missing or empty.
            if (homeBottomData != null && homeBottomData.chat_placeholder != null
                    && !CollectionUtils.isEmpty(homeBottomData.chat_placeholder.engine_agent_list)) {
                return homeBottomData.chat_placeholder.engine_agent_list.get(0);
            }
            return null;
        }

        @Override
        public View getChatModeSelectView() {
            return chatModeSelectView;
        }

        @Override
        public void refreshModelSelect() {
            refreshModelSelectVisibility();
        }

        @Override
        public ImageView getChatModelTagView() {
            return chatModelTagView;
        }

        @Override
        public String getNetworkingMode() {
            return networkingMode;
        }
    };
    public boolean pendingRefresh = false;
    /**
     * Percentage pattern with up to two decimals: 0.5 formats as 50% and 0.125 as 12.5%.
     */
    public final DecimalFormat percentFormat = new DecimalFormat("#.##%");
    public float panelOffset = 0.0F;
    /**
     * Shows a 保存中 loading dialog while MediaSaver downloads and dismisses it when the download
     * stops; onStart does nothing once the fragment has no activity.
     */
    public final MediaSaver.Listener downloadListener = new MediaSaver.Listener() {
        @Override
        public void onStart() {
            if (getActivity() == null) {
                return;
            }
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "保存中");
        }

        @Override
        public void onStop() {
            LoadingDialogManager.getInstance().dismiss();
        }
    };

    /**
     * Fixes the mode constants and starts with an empty scene prompt, no scene params, the xiaozhi
     * voice assistant name, an empty saved text and no image under edit.
     */
    public MainFragment() {
        textModeValue = 0;
        voiceModeValue = 1;
        emptyText = "";
        scenePrompt = "";
        sceneParams = new HashMap<>();
        voiceAssistantName = "xiaozhi";
        savedInputText = "";
        editingImageIndex = -1;
    }

    /**
     * The position is recorded before opening the editor because the result arrives later in
     * onPicEditResult, which only knows the slot through editingImageIndex.
     */
    private void startImageEditAt(int position, Uri uri) {
        editingImageIndex = position;
        openImageEditor(uri);
    }

    private FileOperateLayout getFileOperateLayout() {
        return fileOperateLayout;
    }

    /**
     * callEntryText and callMode are reset before the result check, so a cancelled call leaves no
     * stale entry text or video mode for the next call. Only RESULT_OK (-1) continues: a
     * new-session event is posted after 300ms, and the feedback dialog opens only when the call
     * returned a non-zero start timestamp.
     */
    private void onVoiceCallResult(ActivityResult result) {
        callEntryText = "";
        callMode = CallMode.Audio;
        if (result.getResultCode() != -1) {
            return;
        }
        mainHandler.postDelayed(new AddSessionRunnable(this), 300L);
        Intent data = result.getData();
        if (data == null) {
            return;
        }
        long callStartTimestamp = data.getLongExtra("param_voice_call_timestamp", 0L);
        String roomId = data.getStringExtra("param_voice_call_room_id");
        if (callStartTimestamp == 0L) {
            return;
        }
        // 显示反馈弹窗
        VoiceCallFeedbackDialogFragment.showFeedback(this, callStartTimestamp, roomId, "tag_voice_call_feedback_info");
    }

    /**
     * The returned text replaces the input on every RESULT_OK; only when the success key is
     * input_prompt_success is the caret restored and the text sent at once. improvedPrompt is
     * stored first so sendImprovedPrompt can tell whether the user changed the suggested text.
     */
    private void onInputPromptResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            if (data == null) {
                return;
            }
            String successKey = data.getStringExtra("input_prompt_success_key");
            String content = data.getStringExtra("input_prompt_content");
            improvedPrompt = data.getStringExtra("improve_input_prompt_content");
            setInputText(content);
            if (TextUtils.equals(successKey, "input_prompt_success")) {
                setInputTextWithSelection(content, data);
                sendImprovedPrompt(content);
            }
        }
    }

    /**
     * Two result paths replace the same image slot: RESULT_OK (-1) carries the editor output under
     * the output extra, while code 99 carries a UCrop result read through UCrop.getOutput. Each
     * replacement is skipped when the uploader or adapter is missing, or when editingImageIndex no
     * longer points inside the adapter.
     */
    private void onPicEditResult(ActivityResult result) {
        if (result == null) {
            return;
        }
        Intent data = result.getData();
        if (result.getResultCode() == -1) {
            if (data != null) {
                Log.d("MainFragment ", "mPicEditActivityResultLauncher: 编辑");
                //编辑图片后回调
                if ((photoUri = (Uri) data.getParcelableExtra("output")) != null && imageUploader != null
                        && imageAdapter != null && editingImageIndex >= 0
                        && editingImageIndex < imageAdapter.getItems().size()) {
                    imageUploader.replace(editingImageIndex, photoUri, new PicEditCallback(this));
                }
            }
        } else if (result.getResultCode() == 99 && data != null) {
            //裁剪后回调
            Log.d("MainFragment ", "mPicEditActivityResultLauncher:裁剪");
            if ((photoUri = UCrop.getOutput(data)) != null && imageUploader != null && imageAdapter != null
                    && editingImageIndex >= 0 && editingImageIndex < imageAdapter.getItems().size()) {
                imageUploader.replace(editingImageIndex, photoUri, new PicCropCallback(this));
            }
        }
    }

    /**
     * Static handler: posts an empty MqttEvent to the shared LiveData whatever the result code, so
     * every observer of that LiveData receives a fresh event.
     */
    public static void onMqttResetResult(ActivityResult result) {
        MqttManager.getInstance().liveData.postValue(new MqttManager.MqttEvent("", "", null));
    }

    /**
     * A single pick arrives as getData and several as ClipData. A single image goes to the crop
     * screen first, unless a scene is active and images are already attached, in which case it
     * uploads directly; a video skips cropping; any other type is rejected with a toast.
     */
    private void onAlbumResult(ActivityResult result) {
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            if (data != null) {
                if (data.getData() != null) {
                    Uri uri = data.getData();
                    photoUri = uri;
                    if (MediaUtils.isImage(getActivity(), uri)) {
                        if (!TextUtils.isEmpty(currentPptMode) && imageAdapter != null
                                && !imageAdapter.getItems().isEmpty()) {
                            uploadFiles(new ArrayList<>(Collections.singletonList(uri)));
                            return;
                        }
                        // Cropping returns through the PhotoRequestFragment callback's
                        // onImageReady, which uploads the cropped Uri.
                        photoRequestFragment.cropImage(uri);
                    } else if (MediaUtils.isVideo(getActivity(), uri)) {
                        uploadFiles(new ArrayList<>(Collections.singletonList(uri)));
                    } else {
                        ToastUtils.showToast(getActivity(), "请选择图片或视频");
                    }
                } else if (data.getClipData() != null) {
                    onMultipleMediaPicked(data);
                }
            }
        }
    }

    /**
     * Results of the PickMultipleVisualMedia launcher, capped at 10 items by its registration. A
     * lone image is cropped only when nothing is attached and no scene is active; a mix of images
     * and videos produces a toast and only the images are uploaded.
     */
    private void onPickedMedia(List<Uri> uris) {
        if (!CollectionUtils.isEmpty(uris)) {
            FragmentActivity activity = getActivity();
            ArrayList<Uri> uriList = (ArrayList<Uri>) uris;
            if (MediaUtils.isSameType(activity, uriList)) {
                if (uris.size() == 1 && imageAdapter != null && imageAdapter.getItems().isEmpty()
                        && !MediaUtils.isVideo(getActivity(), uris.get(0)) && TextUtils.isEmpty(currentPptMode)) {
                    photoRequestFragment.cropImage(uris.get(0));
                    return;
                }
                uploadFiles(uris);
            } else {
                ToastUtils.showToast(getActivity(), "图片和视频不可同时上传");
                // filterImages keeps only the images from the mixed pick, so the videos are
                // dropped.
                uploadFiles(MediaUtils.filterImages(getActivity(), uriList));
            }
        }
    }

    /**
     * Static observer for MQTT events; only the assistant_subscription and conversation_finish
     * business types refresh the subscription state, and null or other events are ignored.
     */
    public static void onMqttEvent(MqttManager.MqttEvent event) {
        if (event != null && (TextUtils.equals("assistant_subscription", event.bizType)
                || TextUtils.equals("conversation_finish", event.bizType))) {
            AppConfig.getInstance().refreshSubscription();
        }
    }

    /**
     * photoUri was filled by AlbumUtils.takePhoto before the camera launched, so a RESULT_OK here
     * uploads that same file.
     */
    private void onCameraFileResult(ActivityResult result) {
        if (result.getResultCode() == -1 && photoUri != null) {
            uploadFiles(new ArrayList<>(Collections.singletonList(photoUri)));
        }
    }

    /**
     * Result of the custom camera. A cancel clears eduSource and monitorSource so the next send is
     * not tagged with this capture. On success an image Uri is uploaded as an attachment; without
     * one, the key_output_data string is sent directly as a question message, and an empty string
     * is only logged.
     */
    private void onTakePhotoResult(ActivityResult result) {
        int code = result.getResultCode();
        if (code != -1) {
            Logger.print("--- 用户取消拍照 resultCode =" + code);
            eduSource = "";
            monitorSource = "";
            return;
        }
        if (getActivity() == null) {
            return;
        }
        Intent data = result.getData();
        if (data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                Logger.debug("MainFragment ", "--- 拍照解题 照片：" + imageUri.toString());
                photoUri = imageUri;
                eduSource = "";
                uploadFiles(new ArrayList<>(Collections.singletonList(imageUri)));
            } else {
                String output = data.getStringExtra("key_output_data");
                if (TextUtils.isEmpty(output)) {
                    Logger.debug("MainFragment ", "key_output_data is empty");
                } else {
                    sendMessage(output, true);
                }
            }
        }
    }

    /**
     * When a scene popup was just shown the click only clears that marker; otherwise the blur
     * overlay is hidden and focus leaves the input, which lets onFocusChange hide the keyboard.
     */
    private void onBlurClick(View view) {
        if (scenePopupWindow == null) {
            blurView.setVisibility(View.GONE);
            inputEdit.clearFocus();
        } else {
            scenePopupWindow = null;
        }
    }

    private void focusAndShowKeyboard() {
        inputEdit.requestFocus();
        inputEdit.setFocusable(true);
        KeyboardUtils.showSoftInput(getActivity());
    }

    private void onVoicePanelReady() {
        startVoiceInput();
    }

    /**
     * Runs startVoiceInput through a PermissionTask; onMoonEvent schedules this 200ms after an
     * enter_voice_panel event.
     */
    private void scheduleVoiceInput() {
        new PermissionTask(() -> onVoicePanelReady()).start();
    }

    /**
     * Each cancel button on a permission-denied dialog only removes the description dialog left
     * over from the request.
     */
    private void onCancelVoicePermission(View view) {
        dismissPermissionDialog();
    }

    private void onCancelCameraPermission(View view) {
        dismissPermissionDialog();
    }

    private void onCancelAlbumPermission(View view) {
        dismissPermissionDialog();
    }

    private void onCancelStoragePermission(View view) {
        dismissPermissionDialog();
    }

    public static void clearHomeCache() {
        HomeCache.clear();
    }

    private void onCancelLocationPermission(View view) {
        dismissPermissionDialog();
    }

    private void onCancelCustomCameraPermission(View view) {
        dismissPermissionDialog();
    }

    /**
     * Kotlin callback from AgentTaskDialog; a confirmed task leads to the notification permission
     * prompt, and null is returned where Kotlin expects Unit.
     */
    private Unit onAgentTaskDialogResult(Boolean confirmed) {
        if (confirmed) {
            startNotificationPermissionTip();
        }
        return null;
    }

    private void addCloudFileUrl(CloudKnowledgeData.FilesBean filesBean, boolean isDoc) {
        addImageUrl(filesBean.getUrl(), isDoc);
    }

    /**
     * Both this and showImageUploadLayout call switchUploadPanel with visibility 0 (View.VISIBLE),
     * which also empties fileUploader, so showing the image panel drops any attached documents.
     */
    private void showFileUploadLayout() {
        switchUploadPanel(0, 175);
    }

    /**
     * Restores the collapsed hint's 48dp height; setInputExpanded posts this so it runs after the
     * current layout pass.
     */
    private void resetHintHeight() {
        ViewGroup.LayoutParams layoutParams = inputHintView.getLayoutParams();
        layoutParams.height = ScreenUtils.dp2px(getActivity(), 48.0F);
        inputHintView.setLayoutParams(layoutParams);
    }

    /**
     * Hides the AI usage statement and the bottom tips while the keyboard is up;
     * onKeyBoardStateChange posts it so it runs after the layout change.
     */
    private void hideUpperLayouts() {
        aiUsageStatement.setVisibility(View.GONE);
        View tipView = bottomTipRecyclerView;
        if (tipView != null) {
            tipView.setVisibility(View.GONE);
        }
    }

    private void showAiUsageStatement() {
        aiUsageStatement.setVisibility(View.VISIBLE);
    }

    private void hideSelectPhotoButton() {
        selectPhotoButton.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the button's layout space in voice mode, unlike GONE in text mode.
     */
    private void hideSelectPhotoButtonKeepSpace() {
        selectPhotoButton.setVisibility(View.INVISIBLE);
    }

    private void showKeyboard() {
        KeyboardUtils.showSoftInput(getActivity());
    }

    public static void openNotificationSettings(Context context, View view) {
        NotificationHelper.openSettings(context);
    }

    /**
     * Wraps the logo's link data in a BannerBean so BannerRouter can open it like any banner, and
     * flags the home page for a refresh, which onResume acts on by reloading the agent list.
     */
    private void onLogoClick(MainItemLogoData data, View view) {
        AppConfig.getInstance().needRefreshHome = true;
        HomeWelcomeData.BannerBean bannerBean = new HomeWelcomeData.BannerBean();
        bannerBean.setLink_type(data.getLinkType());
        bannerBean.setLink(data.getLink());
        bannerBean.setNeed_login(data.isNeed_login());
        bannerBean.setTitle(data.getTitle());
        bannerBean.setParams(data.getParams());
        BannerRouter.open(bannerBean, getActivity(), null);
    }

    private void showImageUploadLayout() {
        switchUploadPanel(0, 175);
    }

    /**
     * Also invoked by EasyPermissions after request 1006 is granted; the camera intent is built
     * from the capture fields that handleBottomItemClick or capturePhoto set beforehand, and
     * nothing happens without a context.
     */
    @AfterPermissionGranted(1006)
    private void realOpenCustomCamera() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = CameraIntentHelper.Companion.createIntent(context, "65940acff94777010aa6b796", cameraSource,
                eduSource, captureMode, captureOutput, cameraTitle, CameraMode.Full.INSTANCE);
        customCameraLauncher.launch(intent);
    }

    private void popUpKeyboard() {
        KeyboardUtils.showSoftInput(getActivity());
    }

    private void hideImproveLayout() {
        View view = improveLayout;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View blur = this.blurView;
        if (blur != null) {
            blur.setVisibility(View.GONE);
        }
    }

    private void resetUploadingOnAdd() {
        isUploading = false;
    }

    private void resetUploadingOnFinish() {
        isUploading = false;
    }

    private String getCurrentScene() {
        return currentPptMode;
    }

    private void onImageSceneClick(HomeWelcomeData.BannerBean bannerBean) {
        sendMessage(bannerBean.getReal_prompt(), false);
    }

    private void onFileSceneClick(HomeWelcomeData.BannerBean bannerBean) {
        sendMessage(bannerBean.getReal_prompt(), false);
    }

    /**
     * Called by ComposerBinder when the image list is emptied: drops the attachment panels' state
     * and the URL, then lets refreshInputState decide whether the send button should disappear.
     */
    private void onImageListCleared() {
        clearUploadedFiles();
        currentFileUrl = null;
        refreshInputState();
    }

    /**
     * The null check makes repeated onResume calls register only one listener; every layout pass
     * then re-evaluates the unfold button from the EditText's line count.
     */
    public final void addGlobalLayoutListener() {
        if (globalLayoutListener == null) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateUnfoldButton();
                }
            };
            inputEdit.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Despite the name it opens ChatModeSelector with this fragment's provider; the photo button,
     * the show_bottom_photo event and configuration changes all reach it.
     */
    public void showPhotoPicker() {
        ChatModeSelector.show(modeSelectorProvider);
    }

    public void onEditableChanged(Editable editable) {}

    /**
     * Slides the panel down by fileLayoutHeight in 100ms, then restores translationY to 0 while
     * hiding it, so the next show starts from its normal position. Does nothing when the panel is
     * not visible.
     */
    public final void hideFileOperateLayout() {
        if (fileOperateLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(fileOperateLayout, "translationY", fileLayoutHeight);
            animator.setDuration(100L);
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    fileOperateLayout.setTranslationY(0.0F);
                    fileOperateLayout.setVisibility(View.GONE);
                    fileLayoutState = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {}

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            });
        }
    }

    /**
     * The token counter shows only for the engine_agent scene. The model selector row shows when a
     * scene is active outside voice mode (input mode 1), or when networking is "0"; otherwise all
     * three views hide.
     */
    public final void refreshModelSelectVisibility() {
        if (TextUtils.equals(currentPptMode, "engine_agent")) {
            remainTokenView.setVisibility(View.VISIBLE);
        } else {
            remainTokenView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(currentPptMode) && AppConfig.getInstance().getInputMode(getContext()) != 1) {
            chatModeSelectView.setVisibility(View.VISIBLE);
            modelNameView.setVisibility(View.VISIBLE);
            chatModelTagView.setVisibility(View.VISIBLE);
        } else if (TextUtils.equals("0", networkingMode)) {
            chatModeSelectView.setVisibility(View.VISIBLE);
            modelNameView.setVisibility(View.VISIBLE);
            chatModelTagView.setVisibility(View.VISIBLE);
        } else {
            chatModeSelectView.setVisibility(View.GONE);
            modelNameView.setVisibility(View.GONE);
            chatModelTagView.setVisibility(View.GONE);
        }
    }

    /**
     * Shrinks and fades the send button over 150ms, then hides it and its container, resets alpha
     * and scale to 1 so the next showSendButtonAnimated starts from a normal state, and brings the
     * voice button back in text mode.
     */
    public void hideSendButtonAnimated() {
        sendButton.animate().alpha(0.0F).scaleX(0.0F).scaleY(0.0F).setDuration(150L)
                .setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                sendButton.setVisibility(View.GONE);
                sendLayout.setVisibility(View.GONE);
                sendButton.setAlpha(1.0F);
                sendButton.setScaleX(1.0F);
                sendButton.setScaleY(1.0F);
                refreshSelectPhotoButtonState();
                // In voice mode textButton is the switch, so the voice button only returns in text
                // mode.
                if (inputMode == 0) {
                    voiceButton.setVisibility(View.VISIBLE);
                }
            }
        }).start();
    }

    /**
     * New users draw their hint from zero_list, others from list, one entry each through
     * PlaceholderPicker; when the data or list is missing, the current defaultHint is kept and
     * simply reapplied.
     */
    public final void refreshInputPlaceholder() {
        if (AppConfig.getInstance().isNewUser()) {
            HomeBottomData bottomData = this.homeBottomData;
            if (bottomData != null) {
                HomeBottomData.ChatPlaceHolder chatPlaceholder = bottomData.chat_placeholder;
                if (chatPlaceholder != null && !CollectionUtils.isEmpty(chatPlaceholder.zero_list)) {
                    defaultHint = (String) PlaceholderPicker.pick(this.homeBottomData.chat_placeholder.zero_list, 1).get(0);
                }
            }
        } else {
            HomeBottomData bottomData = this.homeBottomData;
            if (bottomData != null) {
                HomeBottomData.ChatPlaceHolder chatPlaceholder = bottomData.chat_placeholder;
                if (chatPlaceholder != null && !CollectionUtils.isEmpty(chatPlaceholder.list)) {
                    defaultHint = (String) PlaceholderPicker.pick(this.homeBottomData.chat_placeholder.list, 1).get(0);
                }
            }
        }
        setInputHint(defaultHint);
    }

    /**
     * With documents attached the button is enabled only when none is over the size limit, none
     * failed and all finished uploading. Without documents any text enables it; with neither, it
     * is disabled. Example: two files with one still uploading give a disabled button at 0.4
     * alpha.
     */
    public final void refreshSendButtonState() {
        if (fileUploader.getFileCount() > 0) {
            if (isFileOverLimit) {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4F);
            } else if (fileUploader.hasFailed()) {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4F);
            } else if (fileUploader.isAllUploaded()) {
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0F);
            } else {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4F);
            }
        } else if (inputEdit.getText() != null && inputEdit.getText().length() >= 1) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0F);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(0.4F);
            // With no text and no attachment, refreshInputState then decides whether the send
            // button hides.
            refreshInputState();
        }
    }

    /**
     * Three or more lines reveal the unfold button that opens the full-screen editor; the delete
     * button stays hidden in both cases.
     */
    public final void updateUnfoldButton() {
        int lineCount = inputEdit.getLineCount();
        Logger.info("MainFragment ", "current EditText line count: " + lineCount);
        if (lineCount >= 3) {
            deleteButton.setVisibility(View.GONE);
            unfoldButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
            unfoldButton.setVisibility(View.GONE);
        }
    }

    /**
     * Grows and fades the button in over 150ms; once done, refreshSendButtonForImages corrects its
     * enabled state if images are still uploading.
     */
    public void showSendButtonAnimated() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(sendButton, "alpha", 0.0F, 1.0F);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(sendButton, "scaleX", 0.0F, 1.0F);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(sendButton, "scaleY", 0.0F, 1.0F);
        alphaAnimator.setDuration(150L);
        scaleXAnimator.setDuration(150L);
        scaleYAnimator.setDuration(150L);
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        alphaAnimator.setInterpolator(interpolator);
        scaleXAnimator.setInterpolator(interpolator);
        scaleYAnimator.setInterpolator(interpolator);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator);
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                refreshSendButtonForImages();
            }
        });
    }

    // 返回 true 表示文件状态不允许发送
    public final boolean checkFilesBlockSend() {
        FileUploader uploader = this.fileUploader;
        if (uploader != null && !uploader.isEmpty()) {
            if (isFileOverLimit) {
                ToastUtils.showMessage("请先删除超限文件");
                return true;
            }
            if (this.fileUploader.hasFailed()) {
                ToastUtils.showMessage("请先删除失败文件");
                return true;
            }
            if (!this.fileUploader.isAllUploaded()) {
                ToastUtils.showMessage("文件上传中，请稍后");
                return true;
            }
        }
        return false;
    }

    /**
     * Only acts when images are attached: the button is shown and enabled just when imageAdapter
     * reports all uploads done, otherwise dimmed to 0.4 and disabled.
     */
    public final void refreshSendButtonForImages() {
        ImageAdapter adapter = imageAdapter;
        if (adapter != null && !adapter.getItems().isEmpty()) {
            sendButton.setVisibility(View.VISIBLE);
            if (imageAdapter.isAllUploaded()) {
                sendButton.setEnabled(true);
                sendButton.setAlpha(1.0F);
            } else {
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4F);
            }
        }
    }

    public final void openCustomCameraWithPermission() {
        String[] perms = {"android.permission.CAMERA"};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            realOpenCustomCamera();
        } else {
            String title = getString(com.torrator.qingyan.call.R.string.request_camera_permission_title);
            String content = "请授权相机权限，以便使用" + cameraTitle + "功能";
            permissionDialog = PermissionsDescriptionDialogFragment.showDescription(this, title, content,
                    "tag_camera_permission_info");
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1006, perms).setRationale(content)
                    .c(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
        }
    }

    /**
     * Gravity 3 is the platform's Gravity.LEFT, aligning typed text to the left after leaving
     * voice mode.
     */
    public void switchToTextMode() {
        setModeUIByStatus(0);
        inputEdit.clearFocus();
        inputEdit.setGravity(3);
    }

    /**
     * Expands the real EditText over the hint view and, in text mode, refocuses it; the keyboard
     * is requested a moment later with postDelayed so the focus change lands first.
     */
    public final void onInputHintClick() {
        setInputExpanded(true);
        if (inputMode == 0) {
            inputEdit.clearFocus();
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.requestFocus();
            inputEdit.postDelayed(() -> popUpKeyboard(), 2L);
        }
    }

    /**
     * While a bottom scene prompt is active the tips stay hidden and the photo button is hidden,
     * keeping its space in voice mode; otherwise tips show only when no attachment or scene is
     * present.
     */
    public final void refreshBottomTipVisibility() {
        if (!inScenePrompt) {
            if (hasAttachmentOrScene()) {
                bottomTipRecyclerView.setVisibility(View.GONE);
            } else {
                bottomTipRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            bottomTipRecyclerView.setVisibility(View.GONE);
            if (inputMode == 0) {
                selectPhotoButton.post(() -> hideSelectPhotoButton());
            } else {
                selectPhotoButton.post(() -> hideSelectPhotoButtonKeepSpace());
            }
        }
    }

    public final void dismissPermissionDialog() {
        DialogFragment dialog = permissionDialog;
        if (dialog != null) {
            dialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Three cases in order: typed text in text mode shows and enables send and hides voice; no
     * text and no attachment hides send, animated when it was visible; attachments without text
     * keep send visible and, in text mode, voice too. The image upload state then overrides the
     * send button, and the tip list follows attachments unless the keyboard or a scene prompt is
     * up.
     */
    public final void refreshInputState() {
        if (inputEdit.getText().length() > 0 && inputMode == 0) {
            if (sendButton.getVisibility() == View.GONE) {
                sendButton.setVisibility(View.VISIBLE);
                showSendButtonAnimated();
            }
            sendLayout.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
            sendButton.setAlpha(1.0F);
            voiceButton.setVisibility(View.GONE);
        } else if (TextUtils.isEmpty(currentFileUrl) && fileUploader.isEmpty()) {
            if (sendButton.getVisibility() == View.VISIBLE) {
                hideSendButtonAnimated();
            } else {
                refreshSelectPhotoButtonState();
                if (inputMode == 0) {
                    voiceButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            sendButton.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.VISIBLE);
            if (inputMode == 0) {
                voiceButton.setVisibility(View.VISIBLE);
            }
        }
        refreshSendButtonForImages();
        if (!keyboardShown && !inScenePrompt) {
            if (hasAttachmentOrScene()) {
                bottomTipRecyclerView.setVisibility(View.GONE);
            } else {
                bottomTipRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches the permission key to the call flow and hides the keyboard before launching
     * MainActivity; the result comes back through voiceCallLauncher to onVoiceCallResult.
     */
    public final void startVoiceCall(boolean autoSend) {
        permissionRequestKey = "permission_request_record_audio_voice_call";
        inputEdit.clearFocus();
        ViewCompat.getWindowInsetsController(inputEdit).hide(WindowInsetsCompat.Type.ime());
        MainActivity.startCall(getActivity(), callMode.name(), callEntryText, autoSend, voiceCallLauncher);
    }

    /**
     * Runs when fileUploader reports every document removed: restores the generic hint if no scene
     * is set, clears the image list, hides the image panel and leaves a disabled send button
     * showing. The file scene list hides when it has no items; otherwise the limit tip is
     * recomputed.
     */
    public final void onAllFilesRemoved() {
        if (TextUtils.isEmpty(currentPptMode)) {
            setInputHint("输入你的问题或需求");
        }
        fileUploadLayout.setVisibility(View.VISIBLE);
        imageAdapter.getItems().clear();
        mFileUploadContainer.setVisibility(View.GONE);
        hideFileOperateLayout();
        bottomTipRecyclerView.setVisibility(View.GONE);
        sendButton.setEnabled(false);
        sendButton.setAlpha(0.4F);
        sendButton.setVisibility(View.VISIBLE);
        sendLayout.setVisibility(View.VISIBLE);
        upFileRecyclerView.setVisibility(View.VISIBLE);
        if (fileSceneAdapter.getItemCount() == 0) {
            fileSceneRecyclerView.setVisibility(View.GONE);
        } else {
            updateFileLimitTip(isFileOverLimit);
        }
        refreshImageFileScenes();
    }

    /**
     * Same preparation as startVoiceCall, but opens K12Activity without entry text; its result
     * also returns through voiceCallLauncher.
     */
    public final void startHomeworkCall(boolean autoSend) {
        permissionRequestKey = "permission_request_record_audio_voice_call";
        inputEdit.clearFocus();
        ViewCompat.getWindowInsetsController(inputEdit).hide(WindowInsetsCompat.Type.ime());
        K12Activity.startCall(getActivity(), callMode.name(), autoSend, null, null, null, voiceCallLauncher);
    }

    public void clearUploadedFiles() {
        ComposerHelper.hideFileLayout(mFileUploadContainer, fileUploadLayout, View.GONE, fileUploader, imageAdapter, null);
    }

    /**
     * Adds one already-hosted URL as a finished image item. If the first existing item is a video
     * the list is emptied, since a video does not share the list; otherwise existing items are
     * kept. The cap becomes 1 when the new first item is a video, else 10. Example: two images
     * plus a new URL give three items and currentFileUrl becomes the JSON of all three URLs.
     */
    public final void addImageUrl(String url, boolean isDoc) {
        List list = new ArrayList<>();
        ImageAdapter adapter = imageAdapter;
        if (adapter != null && !CollectionUtils.isEmpty(adapter.getItems())) {
            ImageAdapter.ImageItem firstItem = (ImageAdapter.ImageItem) imageAdapter.getItems().get(0);
            if (MediaTypeUtils.isVideo(getActivity(), firstItem.url)) {
                imageAdapter.getItems().clear();
            } else {
                list.addAll(imageAdapter.getItems());
            }
        }
        ImageAdapter.ImageItem item = new ImageAdapter.ImageItem(null, ImageAdapter.ImageItem.State.SUCCESS);
        item.url = url;
        item.isDoc = isDoc;
        list.add(item);
        imageAdapter.getItems().clear();
        if (!CollectionUtils.isEmpty(list)) {
            ImageAdapter.ImageItem first = (ImageAdapter.ImageItem) list.get(0);
            if (MediaTypeUtils.isVideo(getActivity(), first.localPath)) {
                imageAdapter.setMaxCount(1);
            } else {
                imageAdapter.setMaxCount(10);
            }
        }
        imageAdapter.setItems(getActivity(), list);
        bindScenePromptsForFile(homeBottomData, url);
        currentFileUrl = JsonUtils.toJson(imageAdapter.getUrls());
    }

    /**
     * Applies the given visibility to the image container, hides the document panel and empties
     * fileUploader, then recomputes the scene lists; the second argument is not read.
     */
    public final void switchUploadPanel(int visibility, int unused) {
        mFileUploadContainer.setVisibility(visibility);
        fileUploadLayout.setVisibility(View.GONE);
        FileUploader uploader = this.fileUploader;
        if (uploader != null) {
            uploader.clear();
        }
        refreshImageFileScenes();
    }

    /**
     * Logged-in users start the call straight away. Otherwise the server's chat status decides: a
     * remaining chance starts the call, while no chance or a failed request opens the login
     * screen.
     */
    public final void checkChanceAndStartCall(boolean autoSend) {
        if (!AppConfig.getInstance().isLoggedIn()) {
            AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                @Override
                public void failed(int code, String msg) {
                    LoginActivity.gotoLoginActivity(getActivity());
                }

                @Override
                public void success(LoginData data) {
                    if (data.has_chance) {
                        startVoiceCall(autoSend);
                    } else {
                        LoginActivity.gotoLoginActivity(getActivity());
                    }
                }
            });
        } else {
            startVoiceCall(autoSend);
        }
    }

    public void setVoiceInputActive(boolean voiceInputActive) {
        this.voiceInputActive = voiceInputActive;
    }

    public void checkCallChance(boolean autoSend) {
        checkChanceAndStartCall(autoSend);
    }

    /**
     * Saves the typed text before setModeUIByStatus hides the field for the voice panel.
     */
    public void switchToVoiceMode() {
        savedInputText = inputEdit.getText().toString();
        setModeUIByStatus(1);
    }

    /**
     * Applies the response only when its version differs from the one passed in, which
     * loadHomeBottomData passes as empty, so a response is used unless its version is the empty
     * string. The cached JSON, placeholder, scene prompts, starters and guide words are then
     * rebuilt. A failure only resets defaultHint, and only while a context exists.
     */
    public void requestHomeBottomData(String version, boolean hasCache) {
        AMServer.getHomeBottomData(version, new AMRetrofitCallback<HomeBottomData>() {
            @Override
            public void success(HomeBottomData data) {
                if (data != null && !TextUtils.equals(data.version, version)) {
                    homeBottomData = data;
                    AppConfig.getInstance().cacheHomeBottomData(JsonUtils.toJson(data));
                    HomeBottomData.ChatPlaceHolder chatPlaceholder = data.chat_placeholder;
                    if (chatPlaceholder != null
                            && !CollectionUtils.isEmpty(PlaceholderPicker.pick(chatPlaceholder.list, 1))) {
                        refreshInputPlaceholder();
                    }
                    bindScenePrompts(data);
                    refreshStarter();
                    refreshGuideWords();
                    HomeBottomData.ModelList modelList = data.model_list;
                    if (modelList != null) {
                        ArrayList<HomeBottomData.Mode> list = modelList.list;
                        if (list != null && !list.isEmpty()) {
                            // The first model's name is broadcast as update_model_name.
                            EventBus.getDefault().post(new LoginSuccessEvent("update_model_name", data.model_list.list.get(0).name));
                        }
                    }
                }
            }

            @Override
            public void failed(int code, String msg) {
                if (getContext() == null) {
                    return;
                }
                defaultHint = getString(R.string.input_hint_text);
            }
        });
    }

    /**
     * Logged-out users go to login instead. A dialog still tagged clouds is dismissed and removed
     * with commitNow before showNow adds the new one, so only one dialog holds the tag;
     * isStateSaved guards both, since synchronous transactions fail after state is saved. On
     * dismiss, image files join the image list and others go to fileUploader.
     */
    public final void openCloudKnowledgeDialog() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            LoginActivity.gotoLoginActivity(getActivity());
            return;
        }
        if (getActivity() != null && getChildFragmentManager() != null) {
            if (isStateSaved()) {
                return;
            }
            FragmentManager fragmentManager = getChildFragmentManager();
            CloudKnowledgeDialogFragment preFragment =
                    (CloudKnowledgeDialogFragment) fragmentManager.findFragmentByTag("clouds");
            if (preFragment != null) {
                preFragment.dismiss();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                if (fragmentTransaction != null) {
                    fragmentTransaction.remove(preFragment).commitNow();
                }
            }
            CloudKnowledgeDialogFragment dialogFragment = CloudKnowledgeDialogFragment.newInstance();
            dialogFragment.showNow(fragmentManager, "clouds");
            dialogFragment.setOnDismissListener(new CloudKnowledgeDialogFragment.OnDismissListener() {
                @Override
                public void onDismiss(CloudKnowledgeData.FilesBean filesBean) {
                    currentFileUrl = null;
                    photoUri = null;
                    if (filesBean != null) {
                        if (FileUtils.isImageType(filesBean.getType())) {
                            addCloudFileItemWithFlag(filesBean, true);
                        } else {
                            addCloudFileItem(filesBean);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called directly and again by EasyPermissions after request 1000 is granted; it does nothing
     * while the album permissions are missing. Without a scene the panel's own album picker opens;
     * with one, AlbumUtils opens the album through albumLauncher.
     */
    @AfterPermissionGranted(1000)
    public void OpenImageAlbum() {
        if (EasyPermissions.hasPermissions(getActivity(), albumPermissions)) {
            if (TextUtils.isEmpty(currentPptMode)) {
                fileOperateLayout.openImageAlbum();
            } else {
                AlbumUtils.openAlbum(albumLauncher);
            }
        }
    }

    /**
     * Hides the improve panel and blur 500ms later; nothing is posted when improveLayout was never
     * bound.
     */
    public final void hideImproveLayoutDelayed() {
        View view = improveLayout;
        if (view != null) {
            view.postDelayed(() -> hideImproveLayout(), 500L);
        }
    }

    /**
     * Checks in order: attached fragment and a file URL, a usable fragment manager with unsaved
     * state, an available network, then a PDF type; each failure returns, the last two with a
     * toast. An earlier docData dialog is removed synchronously before the new reader is shown
     * under the same tag.
     */
    public final void openPdfPreview(SearchImg.PdfModel pdfModel, String fileType) {
        if (getActivity() == null || pdfModel == null || pdfModel.getFileUrl() == null) {
            return;
        }
        if (getChildFragmentManager() == null || isStateSaved()) {
            return;
        }
        if (!Connectivity.isAvailable(getActivity())) {
            ToastUtils.showToast(getActivity(), "网络不可用");
            return;
        }
        if (TextUtils.isEmpty(pdfModel.getFileUrl()) || !fileType.equalsIgnoreCase("pdf")) {
            ToastUtils.showToast(getActivity(), "仅支持PDF预览");
            return;
        }
        final FragmentManager fragmentManager = getChildFragmentManager();
        DocReaderDialogFragment preFragment = (DocReaderDialogFragment) fragmentManager.findFragmentByTag("docData");
        if (preFragment != null) {
            preFragment.dismiss();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.remove(preFragment).commitNow();
            }
        }
        DocReaderDialogFragment.newInstance(pdfModel.getFileUrl(), pdfModel.getFileName(), fileType)
                .showNow(fragmentManager, "docData");
    }

    /**
     * Fetches agent task subscriptions and shows the first one, or null when the list is empty;
     * nothing is shown once the fragment has lost its context, and failures only toast and log.
     */
    public final void queryAgentTask() {
        AMServerKt.queryAgentTask("65940acff94777010aa6b796").enqueue(new AMRetrofitCallback<AgentSubscribeResponse>() {
            @Override
            public void success(AgentSubscribeResponse response) {
                List<AgentSubScribeItem> subscribeList = response.getSubscribeList();
                if (getContext() != null) {
                    AgentSubScribeItem item = subscribeList != null && !subscribeList.isEmpty()
                            ? subscribeList.get(0) : null;
                    showAgentSubscription(item);
                }
            }

            @Override
            public void failed(int code, String msg) {
                ToastUtils.showMessage("订阅信息获取失败");
                Logger.debug("MainFragment ", "query agent task failed msg: " + msg + "code: " + code);
            }
        });
    }

    public void refreshSelectPhotoButtonState() {
        selectPhotoButton.setImageResource(R.drawable.ic_show_photo_select);
        if (inScenePrompt) {
            selectPhotoButton.setVisibility(View.GONE);
        } else {
            selectPhotoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the home main data; the first-load loading dialog is dismissed on success with data
     * and on any failure, and a failure is also reported as get_bhomedata_error.
     */
    public final void loadHomeMainDataInternal() {
        HomeDataLoader.load(true, false, new HomeDataCallback() {
            @Override
            public void onSuccess(HomeMainData data) {
                Log.d("MainFragment ", "列表数据onSuccess: ");
                if (data != null) {
                    LoadingDialogManager.getInstance().dismiss();
                    bindMainItemLogo(data);
                }
            }

            @Override
            public void onFailure(String message) {
                Log.d("MainFragment ", "列表数据onSuccess: 失败");
                LoadingDialogManager.getInstance().dismiss();
                Analytics.getInstance().logPageEvent("home", "get_bhomedata_error");
            }
        });
    }

    /**
     * Only in text mode: focus is cleared and requested again so onFocusChange runs with focus
     * gained, and the keyboard is shown 150ms later.
     */
    public void focusInputAndShowKeyboard() {
        if (inputMode == 0) {
            inputEdit.clearFocus();
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.requestFocus();
            inputEdit.postDelayed(() -> showKeyboard(), 150L);
        }
    }

    /**
     * Append mode concatenates current and text, dropping one leading comma only when current is
     * empty; any other mode replaces. Examples: empty current with ,hi gives hi; current ab with
     * ,hi gives ab,hi; replace mode with hi gives hi.
     */
    public final String mergeInputTextInternal(String current, String text, String mode) {
        StringBuilder builder = new StringBuilder();
        if ("append".equals(mode)) {
            // 输入框为空时去掉追加内容开头的逗号
            String appended = current.isEmpty() && text != null && !text.isEmpty() && text.charAt(0) == ','
                    ? text.substring(1) : text;
            builder.append(current);
            builder.append(appended);
        } else {
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Persists the mode first so AppConfig reads elsewhere agree. Voice mode (1) hides the field,
     * hint, model selector and token count and keeps send only while something is attached. Text
     * mode (0) reapplies the selector rules, expands the input when it has text or attachments and
     * collapses it otherwise; voice shows only for an empty field.
     */
    public void setModeUIByStatus(int mode) {
        inputMode = mode;
        AppConfig.getInstance().setInputMode(getContext(), inputMode);
        refreshSelectPhotoButtonState();
        if (mode == 1) {
            voiceButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.GONE);
            voiceTextLayout.setVisibility(View.VISIBLE);
            inputHintView.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            voiceTextView.setTextSize(2, 16.0F);
            voiceTextView.setText("按住 说话");
            textButton.setVisibility(View.VISIBLE);
            if (StringUtils.isEmpty(currentFileUrl) && fileUploader.isEmpty()) {
                sendButton.setVisibility(View.GONE);
                sendLayout.setVisibility(View.GONE);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                sendLayout.setVisibility(View.VISIBLE);
            }
            chatModeSelectView.setVisibility(View.GONE);
            modelNameView.setVisibility(View.GONE);
            chatModelTagView.setVisibility(View.GONE);
            remainTokenView.setVisibility(View.GONE);
        } else if (mode == 0) {
            refreshModelSelectVisibility();
            textButton.setVisibility(View.GONE);
            voiceTextLayout.setVisibility(View.GONE);
            if (StringUtils.isEmpty(inputEdit.getText().toString()) && StringUtils.isEmpty(currentFileUrl)
                    && fileUploader.isEmpty()) {
                sendButton.setVisibility(View.GONE);
                voiceButton.setVisibility(View.VISIBLE);
                sendLayout.setVisibility(View.GONE);
                setInputExpanded(false);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                sendLayout.setVisibility(View.VISIBLE);
                setInputExpanded(true);
            }
            if (inputEdit.getText().length() > 0) {
                voiceButton.setVisibility(View.GONE);
            } else {
                voiceButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Offers a shortcut to notification settings only when notifications are off; nothing happens
     * without a context.
     */
    public final void startNotificationPermissionTip() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (!NotificationHelper.isEnabled(context)) {
            new CommonDialog(context).builder()
                    .setTitle("通知权限未开启")
                    .setMsg("暂未开启通知权限，收不到任务完成时的推送")
                    .setNegativeButton("关闭", R.color.phone_code_resend, null)
                    .setPositiveButton("去设置", R.color.phone_code_resend, view -> openNotificationSettings(context, view))
                    .show();
        }
    }

    /**
     * Height of the home frame view, which is 0 until the first layout pass.
     */
    public int getContentHeight() {
        return rootView.findViewById(R.id.ll_homeframent).getHeight();
    }

    /**
     * Routes a bottom tip by module, storing it as monitorSource first. crontab needs login, then
     * queries the agent task; photo opens the photo panel; write and translate start a scene
     * prompt whose popup callbacks update hint and scenePrompt; solving_by_photo prepares
     * single-shot question capture before asking for the camera. Other modules with link_type 0
     * either prefill and focus the input or send at once, depending on input_require.
     */
    public final void handleBottomItemClick(HomeBottomData.BottomData bottomData) {
        if (bottomData != null) {
            monitorSource = bottomData.getModule();
            if (TextUtils.equals("homework_explanation", bottomData.getModule())) {
                startHomeworkCall(false);
            }
            if (TextUtils.equals("crontab", bottomData.getModule())) {
                if (!AppConfig.getInstance().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(getActivity());
                    return;
                }
                queryAgentTask();
            } else if (TextUtils.equals("photo", bottomData.getModule())) {
                fromSource = "bottomnav";
                fileOperateLayout.showPhotoPanel();
            } else if (TextUtils.equals(bottomData.getModule(), "write")
                    || TextUtils.equals(bottomData.getModule(), "translate")) {
                fromSource = "bottomnav";
                sceneParams.clear();
                applyBottomPromptScene(bottomData);
                ScenePromptHelper.dismiss(rootView);
                ScenePromptHelper.show(bottomData, sceneParams, rootView, getActivity(), inputEdit,
                        new ScenePromptHelper.Callback() {
                    @Override
                    public void onDismiss() {
                        // Closing the popup ends the bottom-nav source; a just-shown popup only
                        // clears the marker, otherwise the scene prompt state is fully reset.
                        fromSource = "首页输入框";
                        if (scenePopupWindow != null) {
                            scenePopupWindow = null;
                        } else {
                            resetInputAfterBottom();
                        }
                    }

                    @Override
                    public void onPopupShown(PopupWindow popupWindow) {
                        scenePopupWindow = popupWindow;
                    }

                    @Override
                    public void onSceneSelected(HomeBottomData.SceneData sceneData) {
                        if (sceneData != null) {
                            if (!TextUtils.isEmpty(sceneData.getPlaceholder())) {
                                setInputHint(sceneData.getPlaceholder());
                            }
                            scenePrompt = sceneData.getPrompt();
                        } else {
                            setInputHint(bottomData.getPlaceholder());
                        }
                    }
                });
            } else if (TextUtils.equals("solving_by_photo", bottomData.getModule())) {
                cameraTitle = "拍照解题";
                eduSource = "mainchat_photo";
                captureMode = "single";
                captureOutput = "url";
                cameraMode = CameraMode.Question.INSTANCE;
                cameraSource = "solving_by_photo";
                CameraIntentHelper.Companion.setMode("mode_question_multi");
                openCustomCameraWithPermission();
            } else if (bottomData.getLink_type() == 0) {
                if (bottomData.input_require) {
                    focusInputAndShowKeyboard();
                    setInputText(bottomData.getPrompt());
                } else {
                    sendMessage(bottomData.getPrompt(), false);
                }
            }
        }
    }

    /**
     * The editor writes to FileUtils.getEditOutput and reports back through picEditLauncher to
     * onPicEditResult.
     */
    public void openImageEditor(Uri uri) {
        ImageEditRequest.of(uri, FileUtils.getEditOutput(getActivity())).start(getActivity(), picEditLauncher);
    }

    /**
     * Enters scene-prompt mode: clears the popup marker, caps the input at 3 lines, takes the
     * item's placeholder and prompt, and empties sceneParams before ScenePromptHelper refills
     * them. In text mode the model selector row and photo button are hidden; in voice mode the
     * photo button only goes invisible. isSendEnabled is true in this class, so the blur shows.
     */
    public final void applyBottomPromptScene(HomeBottomData.BottomData bottomData) {
        scenePopupWindow = null;
        if (inputMode == 0) {
            setInputExpanded(true);
            selectPhotoButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.ll_chatmode_select).setVisibility(View.GONE);
        } else {
            selectPhotoButton.setVisibility(View.INVISIBLE);
        }
        inputEdit.setMaxLines(3);
        setInputHint(bottomData.getPlaceholder());
        focusInputAndShowKeyboard();
        inScenePrompt = true;
        scenePrompt = bottomData.getPrompt();
        sceneParams.clear();
        bottomTipRecyclerView.setVisibility(View.GONE);
        if (isSendEnabled()) {
            blurView.setVisibility(View.VISIBLE);
        } else {
            blurView.setVisibility(View.GONE);
        }
    }

    /**
     * Collects every ClipData item; a single item with nothing attached and no scene goes to
     * cropping, any other set uploads directly.
     */
    public final void onMultipleMediaPicked(Intent data) {
        List<Uri> list = new ArrayList<>();
        int count = data.getClipData().getItemCount();
        for (int i = 0; i < count; i++) {
            list.add(data.getClipData().getItemAt(i).getUri());
        }
        if (TextUtils.isEmpty(currentPptMode)) {
            ImageAdapter adapter = imageAdapter;
            if (adapter != null && adapter.getItems().isEmpty() && list.size() == 1) {
                photoRequestFragment.cropImage(list.get(0));
                return;
            }
        }
        uploadFiles(list);
    }

    /**
     * Uses the cached task config when present; otherwise fetches it first, and a failed fetch
     * only shows a toast.
     */
    public final void showAgentSubscription(AgentSubScribeItem item) {
        AgentTaskConfigManager configManager = AgentTaskConfigManager.INSTANCE;
        AgentTaskConfig config = configManager.getConfig();
        if (config == null) {
            configManager.fetchConfig(new AgentTaskConfigCallback() {
                @Override
                public void onSuccess(AgentTaskConfig taskConfig) {
                    showAgentTaskDialog(item, taskConfig);
                }

                @Override
                public void onFailed() {
                    ToastUtils.showMessage("订阅信息获取失败");
                }
            });
        } else {
            showAgentTaskDialog(item, config);
        }
    }

    /**
     * Below API 29 both storage permissions must be granted; from API 29 on the check is skipped
     * and returns true.
     */
    public final boolean hasStoragePermission(Context context) {
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if (Build.VERSION.SDK_INT < 29) {
            return EasyPermissions.hasPermissions(context, perms);
        }
        return true;
    }

    /**
     * Like bindScenePrompts but aware of the attached URL: image prompts bind only for non-video
     * URLs and video prompts only for video URLs, both into the image scene list, while file
     * prompts bind for any URL.
     */
    public final void bindScenePromptsForFile(HomeBottomData data, String url) {
        if (data != null) {
            HomeBottomData.ScenePrompt scenePromptData = data.scene_prompt;
            if (scenePromptData != null && !CollectionUtils.isEmpty(scenePromptData.list)) {
                for (HomeBottomData.ScenePromptData promptData : data.scene_prompt.list) {
                    if (promptData != null) {
                        if (TextUtils.equals("image", promptData.scene) && !MediaTypeUtils.isVideo(getActivity(), url)) {
                            imageSceneRecyclerView.setVisibility(View.VISIBLE);
                            imageSceneAdapter.setData(promptData.prompts, true);
                            continue;
                        }
                        if (TextUtils.equals("file", promptData.scene)) {
                            fileSceneRecyclerView.setVisibility(View.VISIBLE);
                            fileSceneAdapter.setData(promptData.prompts, false);
                            continue;
                        }
                        if (TextUtils.equals("video", promptData.scene) && MediaTypeUtils.isVideo(getActivity(), url)) {
                            imageSceneRecyclerView.setVisibility(View.VISIBLE);
                            imageSceneAdapter.setData(promptData.prompts, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes applyBottomPromptScene: 6-line cap, no scene prompt, bottom tips and photo button
     * visible. In text mode an empty field gets the default hint back, and non-empty text is set
     * again so the expand state is recomputed.
     */
    public final void resetInputAfterBottom() {
        scenePopupWindow = null;
        blurView.setVisibility(View.GONE);
        inputEdit.setMaxLines(6);
        inScenePrompt = false;
        if (inputMode == 0) {
            inputEdit.clearFocus();
            if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                setInputHint(defaultHint);
            } else {
                setInputText(inputEdit.getText().toString());
            }
        }
        bottomTipRecyclerView.setVisibility(View.VISIBLE);
        scenePrompt = "";
        ScenePromptHelper.dismiss(rootView);
        selectPhotoButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title and, when a background URL exists, loads it with Glide on the application
     * context, so the load is not bound to this fragment's lifecycle; a tap opens the logo link.
     */
    public final void bindMainItemLogo(HomeMainData homeMainData) {
        if (homeMainData != null) {
            MainItemLogoData mainItemLogoData = homeMainData.getMainItemLogoData();
            if (mainItemLogoData != null) {
                homeTitleView.setText(mainItemLogoData.getContent());
                if (!TextUtils.isEmpty(mainItemLogoData.getBackground())) {
                    homeBannerView.setVisibility(View.VISIBLE);
                    Glide.with(AppContext.getInstance().getContext()).load(mainItemLogoData.getBackground())
                            .into(homeBannerView);
                } else {
                    homeBannerView.setVisibility(View.GONE);
                }
                homeBannerView.setOnClickListener(view -> onLogoClick(mainItemLogoData, view));
            }
        }
    }

    /**
     * A scene hides both lists; without one the image list shows, and the file list is only made
     * visible, not hidden, when documents are attached.
     */
    public final void refreshImageFileScenes() {
        if (!TextUtils.isEmpty(currentPptMode)) {
            imageSceneRecyclerView.setVisibility(View.GONE);
            fileSceneRecyclerView.setVisibility(View.GONE);
        } else {
            imageSceneRecyclerView.setVisibility(View.VISIBLE);
            FileUploader uploader = this.fileUploader;
            if (uploader != null && !uploader.isEmpty()) {
                fileSceneRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Delegates to ComposerHelper with callbacks that hide the operate panel, show the image panel
     * and rebind scene prompts for the uploaded Uri.
     */
    public final void onImageUploadStart(Uri uri) {
        ComposerHelper.onImageUploadStarted(fileUploader, () -> hideFileOperateLayout(), () -> showImageUploadLayout(),
                sendButton, imageSceneAdapter, imageSceneRecyclerView, mFileUploadContainer,
                (data, url) -> bindScenePromptsForFile(data, url), homeBottomData, uri, bottomTipRecyclerView);
    }

    public final void showPhotoAddButton() {
        ComposerHelper.showAddButton(sendButton, sendLayout, imageAdapter, () -> resetUploadingOnAdd(),
                imageSceneAdapter, imageSceneRecyclerView);
    }

    /**
     * The upload-pop analytics event is logged before the guards, and fromBottomNav is reset right
     * after, so one bottom-nav tap tags only one upload. onComplete keeps a video path in
     * currentFileUrl when onVideoUploaded set videoAttached, otherwise it stores the result; a
     * failed upload brings the add button back.
     */
    public void uploadFiles(List<Uri> list) {
        HashMap map = new HashMap<>();
        map.put("ct", "file_uploaded_pop");
        map.put("asid", "65940acff94777010aa6b796");
        map.put("ctvl", "图片");
        map.put("pds", !fromBottomNav ? "输入框" : "底部导航栏");
        Analytics.getInstance().logPopup("chat", map);
        fromBottomNav = false;
        if (getActivity() == null || CollectionUtils.isEmpty(list)) {
            return;
        }
        if (imageUploader == null) {
            return;
        }
        imageUploader.upload(list, "65940acff94777010aa6b796", false, new ImageUploader.UploadCallback() {
            @Override
            public void onError(Uri uri, String errorMsg, int statusCode, boolean isImageFile) {
                if (!TextUtils.isEmpty(errorMsg)) {
                    ToastUtils.showMessage(errorMsg);
                }
                // A 401 status triggers a relogin in addition to any error toast.
                if (statusCode == 401) {
                    AuthManager.relogin(null);
                }
            }

            @Override
            public void onStart(Uri uri) {
                onImageUploadStart(uri);
                videoAttached = false;
            }

            @Override
            public void onVideoUploaded(Uri originPath, String onlinePath, String url) {
                if (MediaTypeUtils.isVideo(getActivity(), onlinePath)) {
                    currentFileUrl = onlinePath;
                    videoAttached = true;
                    ComposerHelper.cacheVideo(getActivity(), pdfModels, currentFileUrl, originPath, url, onlinePath);
                }
            }

            @Override
            public void onComplete(boolean success, String result) {
                if (success) {
                    showUploadFinished();
                    if (!videoAttached) {
                        currentFileUrl = result;
                    }
                } else {
                    showPhotoAddButton();
                }
            }
        }, getActivity());
    }

    public final void showUploadFinished() {
        ComposerHelper.showUploadFinished(sendButton, sendLayout, fileUploader, imageSceneAdapter, imageSceneRecyclerView,
                imageAdapter, () -> refreshImageFileScenes(), () -> resetUploadingOnFinish(), null);
    }

    /**
     * Without a scene and with no images attached it opens the custom full-mode camera; otherwise
     * the system camera writes to a Uri from AlbumUtils.takePhoto, kept in photoUri for
     * onCameraFileResult.
     */
    public final void capturePhoto() {
        cameraMode = CameraMode.Full.INSTANCE;
        cameraSource = "65940acff94777010aa6b796";
        if (TextUtils.isEmpty(currentPptMode) && CollectionUtils.isEmpty(imageAdapter.getItems())) {
            eduSource = "mainchat_photo";
            CameraIntentHelper.Companion.setMode("mode_full");
            realOpenCustomCamera();
        } else {
            photoUri = AlbumUtils.takePhoto(getActivity(), cameraFileLauncher);
        }
    }

    /**
     * Cached bottom data is used only when it parses and has a starter block; it then fills hint,
     * starters, scene prompts and guide words before a refresh request. Otherwise the data is only
     * requested from the server.
     */
    public final void loadHomeBottomData() {
        if (!TextUtils.isEmpty(AppConfig.getInstance().getHomeBottomData())) {
            HomeBottomData data = (HomeBottomData) JsonUtils.fromJson(AppConfig.getInstance().getHomeBottomData(),
                    HomeBottomData.class);
            if (data != null && data.starter != null) {
                homeBottomData = data;
                if (data.chat_placeholder != null && !CollectionUtils.isEmpty(data.chat_placeholder.list)) {
                    refreshInputPlaceholder();
                }
                setStarterList(data.starter.list);
                bindScenePrompts(data);
                refreshGuideWords();
                requestHomeBottomData("", true);
                refreshStarter();
            } else {
                requestHomeBottomData("", false);
            }
        } else {
            requestHomeBottomData("", false);
        }
    }

    @AfterPermissionGranted(1001)
    public void capturePhotoImage() {
        capturePhoto();
    }

    /**
     * Must run after initFileOperateLayout, so setImageCountProvider receives a non-null
     * imageAdapter, and after onCreate, so the launchers exist.
     */
    public final void setupFileOperateLayout(FileOperateLayout layout) {
        layout.setOpenImageAlbum(albumLauncher);
        layout.setAssistantId("65940acff94777010aa6b796");
        layout.setCurrentModelProvider(() -> getCurrentScene());
        layout.setUploadFileActivityResultLauncher(uploadFileLauncher);
        layout.setPickMediaLauncher(pickMediaLauncher);
        layout.setImageCountProvider(imageAdapter);
        layout.setDependency(new FileOperateDependency() {
            @Override
            public boolean checkCanSelectFile() {
                // Clears currentFileUrl before the count check. Example: with a maximum of 3 and 3
                // files attached the check fails and the toast reads 最多上传3个文件.
                currentFileUrl = null;
                if (fileUploader.getFileCount() < fileUploader.getMaxCount()) {
                    return true;
                }
                ToastUtils.showMessage("最多上传" + fileUploader.getMaxCount() + "个文件");
                return false;
            }

            @Override
            public void goWxSelectFile() {
                WxFilePicker.open(getActivity());
                hideFileOperateLayout();
            }

            @Override
            public void realTakePhoto() {
                capturePhoto();
            }

            @Override
            public void requestPermission(int requestCode, String content, String... permissions) {
                if (requestCode == 1000) {
                    albumPermissions = permissions;
                } else if (requestCode == 1001) {
                    cameraPermissions = permissions;
                }
                EasyPermissions.requestPermissions(new PermissionRequest.Builder(MainFragment.this, requestCode,
                        permissions).setRationale(content)
                        .c(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
            }

            @Override
            public void showCloudKnowledgeDialog() {
                openCloudKnowledgeDialog();
            }

            @Override
            public void showRequestPermissionTips(String title, String content, String tag) {
                permissionDialog = PermissionsDescriptionDialogFragment.showDescription(MainFragment.this, title,
                        content, tag);
            }
        });
    }

    /**
     * Runs again after request 1003 is granted; from API 29 on, hasStoragePermission lets it
     * proceed without storage permissions.
     */
    @AfterPermissionGranted(1003)
    public void downVideoToAlbum() {
        if (hasStoragePermission(getActivity())) {
            MediaSaver.download("", "video_" + System.currentTimeMillis() + ".mp4", downloadListener);
        }
    }

    /**
     * Horizontal list (orientation 0) of bottom tips with 12dp and 8dp spacing. Clicks route three
     * ways: 4o entries start a voice call with their text, bottom items go through
     * handleBottomItemClick with fromBottomNav set, and plain text is sent as a prompt.
     */
    public final void initBottomTipRecycler() {
        bottomTipRecyclerView = (HorizontalRecyclerView) rootView.findViewById(R.id.rv_bottom_tip);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        bottomTipRecyclerView.setLayoutManager(layoutManager);
        bottomTipAdapter = new f_2();
        BottomDataDelegate bottomDataDelegate = new BottomDataDelegate(getActivity(), "65940acff94777010aa6b796", true);
        bottomDataDelegate.setListener(new BottomTipBinder.OnItemClickListener() {
            @Override
            public void on4oClick(String text) {
                callEntryText = text;
                checkChanceAndStartCall(false);
            }

            @Override
            public void onBottomItemClick(HomeBottomData.BottomData bottomData) {
                fromBottomNav = true;
                handleBottomItemClick(bottomData);
            }

            @Override
            public void onTextClick(String text) {
                // Text starting with 4o opens a voice call instead of being sent.
                if (text.startsWith("4o")) {
                    checkCallChance(false);
                } else {
                    sendImprovedPrompt(text);
                }
            }
        });
        bottomTipAdapter.e(HomeBottomData.BottomData.class, bottomDataDelegate);
        bottomTipRecyclerView.setAdapter(bottomTipAdapter);
        bottomTipRecyclerView.addItemDecoration(new SpaceItemDecoration(ScreenUtils.dp2px(getActivity(), 12.0F),
                ScreenUtils.dp2px(getActivity(), 8.0F)));
        bottomTipRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the first page of up to 30 agent conversations for logged-in users. Up to 4 avatars
     * of 20dp overlap by 6dp, so 3 avatars span 20 + 14 + 14 = 48dp. With more than one
     * conversation a generic label shows and the badge hides; with exactly one, its title and
     * badge are used. A failed request leaves the row as it was.
     */
    public final void loadClawAgents() {
        if (!AppConfig.getInstance().isLoggedIn()) {
            return;
        }
        AMServer.getAgentMoreConversationList(1, 30, new AMRetrofitCallback<ClawAgentData>() {
            @Override
            public void success(ClawAgentData data) {
                if (data != null) {
                    clawAgentData = data;
                    if (!CollectionUtils.isEmpty(data.list)) {
                        clawLayout.setVisibility(View.VISIBLE);
                        clawImagesLayout.removeAllViews();
                        // 最多展示 4 个头像，依次重叠排列
                        int count = Math.min(data.list.size(), 4);
                        for (int i = 0; i < count; i++) {
                            ClawAgentData.ClawData clawData = data.list.get(i);
                            ImageView view = new ImageView(clawImagesLayout.getContext());
                            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                                    ScreenUtils.dpToPx(20.0F), ScreenUtils.dpToPx(20.0F));
                            if (i != 0) {
                                params.setMarginStart(-ScreenUtils.dpToPx(6.0F));
                            }
                            view.setLayoutParams(params);
                            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            view.setBackgroundResource(R.drawable.bg_circle_border);
                            view.setPadding(ScreenUtils.dpToPx(2.0F), ScreenUtils.dpToPx(2.0F),
                                    ScreenUtils.dpToPx(2.0F), ScreenUtils.dpToPx(2.0F));
                            Glide.with(view.getContext()).load(clawData.cover).circleCrop().into(view);
                            clawImagesLayout.addView(view);
                        }
                        if (data.list.size() > 1) {
                            clawNameView.setText("和我的Agent聊聊");
                            clawUnreadView.setVisibility(View.GONE);
                        } else {
                            clawNameView.setText(data.list.get(0).title);
                            if (!TextUtils.isEmpty(data.list.get(0).badge)) {
                                clawUnreadView.setVisibility(View.VISIBLE);
                            } else {
                                clawUnreadView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        clawLayout.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failed(int code, String msg) {}
        });
        clawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap map = new HashMap<>();
                map.put("ct", "message_claw_click");
                Analytics.getInstance().logClick("home", map);
                clawUnreadView.setVisibility(View.GONE);
                if (clawAgentData != null && !CollectionUtils.isEmpty(clawAgentData.list)
                        && clawAgentData.list.size() == 1) {
                    // The single-conversation shortcut marks it read on the server before opening
                    // it.
                    markAssistantRead(clawAgentData.list.get(0).id);
                    ClawChatRoute.open(getActivity(), clawAgentData.list.get(0).agent_id,
                            clawAgentData.list.get(0).id, false, false);
                } else if (getActivity() != null) {
                    // With several conversations the sliding pane of HomePagerActivity is opened
                    // instead.
                    if (getActivity() instanceof HomePagerActivity) {
                        SlidingPaneLayout slidingPaneLayout = ((HomePagerActivity) getActivity()).slidingPaneLayout;
                        if (slidingPaneLayout != null) {
                            slidingPaneLayout.openPane();
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds the image and file scene prompt lists from the bottom data; other scene types, video
     * included, are ignored here.
     */
    public final void bindScenePrompts(HomeBottomData data) {
        if (data != null) {
            HomeBottomData.ScenePrompt scenePromptData = data.scene_prompt;
            if (scenePromptData != null && !CollectionUtils.isEmpty(scenePromptData.list)) {
                for (HomeBottomData.ScenePromptData promptData : data.scene_prompt.list) {
                    if (promptData != null) {
                        if (TextUtils.equals("image", promptData.scene)) {
                            imageSceneRecyclerView.setVisibility(View.VISIBLE);
                            imageSceneAdapter.setData(promptData.prompts, true);
                            continue;
                        }
                        if (TextUtils.equals("file", promptData.scene)) {
                            fileSceneRecyclerView.setVisibility(View.VISIBLE);
                            fileSceneAdapter.setData(promptData.prompts, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the improve list with guide words picked for the current scene, limited by
     * show_num.
     */
    public final void refreshGuideWords() {
        ImproveAdapter adapter = improveAdapter;
        if (adapter != null) {
            HomeBottomData bottomData = this.homeBottomData;
            if (bottomData != null) {
                HomeBottomData.GuardWord guideWord = bottomData.scene_guide_word;
                if (guideWord != null) {
                    adapter.updateList(PlaceholderPicker.pickGuideWords(guideWord.list, guideWord.show_num,
                            currentPptMode));
                }
            }
        }
    }

    /**
     * The caret goes where the editor left it, defaulting to the last character, and is clamped
     * below the 80000 cap: a selection of 85000 becomes 79999.
     */
    public final void setInputTextWithSelection(String content, Intent intent) {
        setInputText(content);
        int selection = intent.getIntExtra("input_prompt_selection", content.length() - 1);
        inputEdit.setSelection(selection >= 80000 ? 79999 : selection);
    }

    /**
     * Runs after request 1002 is granted; PermissionTracker.consume decides from
     * permissionRequestKey whether a call was waiting, and only then does the call flow resume.
     */
    @AfterPermissionGranted(1002)
    public void handleRecordAudio() {
        if (PermissionTracker.INSTANCE.consume(permissionRequestKey)) {
            checkCallChance(false);
        }
    }

    /**
     * Both scene lists are horizontal (orientation 0) with 8dp spacing; a click on either sends
     * that banner's real prompt.
     */
    public final void initFileScenes() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), 0, false);
        imageSceneRecyclerView.setLayoutManager(layoutManager);
        (imageSceneAdapter = new SceneAdapter()).setOnItemClickListener(bannerBean -> onImageSceneClick(bannerBean));
        imageSceneRecyclerView.setAdapter(imageSceneAdapter);
        imageSceneRecyclerView.addItemDecoration(new SpaceItemDecoration(ScreenUtils.dp2px(getActivity(), 0.0F),
                ScreenUtils.dp2px(getActivity(), 8.0F)));
        LinearLayoutManager fileLayoutManager = new LinearLayoutManager(getActivity(), 0, false);
        fileSceneRecyclerView.setLayoutManager(fileLayoutManager);
        (fileSceneAdapter = new SceneAdapter()).setOnItemClickListener(bannerBean -> onFileSceneClick(bannerBean));
        fileSceneRecyclerView.setAdapter(fileSceneAdapter);
        fileSceneRecyclerView.addItemDecoration(new SpaceItemDecoration(ScreenUtils.dp2px(getActivity(), 0.0F),
                ScreenUtils.dp2px(getActivity(), 8.0F)));
    }

    /**
     * Marks voice input as started from home and not yet sent, then asks the voice view to open
     * with voiceAssistantName.
     */
    public final void startVoiceInput() {
        Log.d("MainFragment ", "onMoonEvent: 发出去语音消息");
        AppConfig.getInstance().voiceInputFromHome = true;
        AppConfig.getInstance().voiceInputSent = false;
        EventBus.getDefault().post(new VoiceInputEvent("home_open_start_voice_input_view", voiceAssistantName));
    }

    /**
     * Runs on a long press and again after request 100 is granted. Offline it only toasts. Without
     * the microphone permission it shows the explanation dialog unless a denial was already
     * recorded, then requests code 1002, whose grant returns to handleRecordAudio.
     */
    @AfterPermissionGranted(100)
    public void initVoiceRecord() {
        permissionRequestKey = "permission_request_record_audio_voice_input";
        Analytics.getInstance().logAction("yuyin", "voice");
        if (!NetworkState.isConnected(AppContext.getInstance().getContext())) {
            ToastUtils.showToast(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        String[] perms = {"android.permission.RECORD_AUDIO"};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            startVoiceInput();
        } else {
            String[] requestPerms = {"android.permission.RECORD_AUDIO"};
            if (!EasyPermissions.somePermissionDenied(this, requestPerms)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showDescription(this,
                        "麦克风权限使用说明",
                        "请授权麦克风权限，以便使用语音功能",
                        "tag_audio_permission_info");
            }
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1002, requestPerms)
                    .setRationale("请授权麦克风权限，以便使用语音功能")
                    .c(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
            Analytics.getInstance().logGuide("yuyin", "voice_guide");
        }
    }

    /**
     * ComposerBinder builds the image container, scene list, adapter and uploader; its URL holder
     * writes through to currentFileUrl and refreshes the input state on each change.
     */
    public final void initFileOperateLayout() {
        ComposerBinder.Views views = ComposerBinder.bind(this, rootView, "65940acff94777010aa6b796", "MainFragment ",
                new ComposerBinder.FileUrlHolder() {
            @Override
            public String get() {
                return currentFileUrl;
            }

            @Override
            public void set(String value) {
                currentFileUrl = value;
                refreshInputState();
            }
        }, () -> onImageListCleared(), (position, uri) -> startImageEditAt(position, uri),
                ComposerBinder.createLayoutProvider(this, () -> getFileOperateLayout()));
        mFileUploadContainer = views.container;
        imageSceneRecyclerView = views.sceneList;
        imageAdapter = views.adapter;
        imageUploader = views.uploader;
    }

    /**
     * Hides the unread badge at once and reports the read state; the result and any thrown
     * exception are ignored.
     */
    public final void markAssistantRead(String id) {
        if (!TextUtils.isEmpty(id)) {
            clawUnreadView.setVisibility(View.GONE);
            try {
                AMServer.assistantRead(id, new AMRetrofitCallback() {
                    @Override
                    public void failed(int code, String msg) {}

                    @Override
                    public void success(Object data) {}
                });
            } catch (Exception ignore) {}
        }
    }

    /**
     * White text in dark mode, engine_text otherwise; skipped when the fragment has no context.
     */
    public final void updateInputTextColor() {
        if (NetworkUtils.isDarkMode(AppContext.getInstance().getContext())) {
            if (getContext() != null) {
                inputEdit.setTextColor(getResources().getColor(R.color.white));
            }
        } else if (getContext() != null) {
            inputEdit.setTextColor(getResources().getColor(R.color.engine_text));
        }
    }

    public final void showAgentTaskDialog(AgentSubScribeItem item, AgentTaskConfig config) {
        Context context = getContext();
        if (context != null) {
            new AgentTaskDialog(context, "65940acff94777010aa6b796", config, item,
                    result -> onAgentTaskDialogResult(result), true).show();
        }
    }

    /**
     * Wires the editor, key, text and touch listeners; voiceTextLayout gets the hold-to-talk
     * TouchListener.
     */
    public void initInputListeners() {
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                Logger.log("MainFragment Edit onEditorAction code: " + (event == null ? "" : event.getKeyCode())
                        + ", action: " + actionId + ", " + 0);
                if (actionId == 3) {
                    TextUtils.isEmpty(view.getText().toString());
                }
                return false;
            }
        });
        inputEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Logger.log("MainFragment Edit onKey code: " + keyCode + ", action: " + event.getAction() + ", 0");
                return false;
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                Logger.log("MainFragment afterTextChanged: " + inputMode);
                // Outside uploads refreshInputState handles everything; during an upload only the
                // voice button, expansion and improve panel follow whether text exists.
                if (!isUploading) {
                    refreshInputState();
                } else if (inputEdit.getText().length() > 0) {
                    voiceButton.setVisibility(View.GONE);
                    if (inputEdit.getVisibility() == View.GONE) {
                        setInputExpanded(true);
                    }
                    improveLayout.setVisibility(View.GONE);
                } else {
                    voiceButton.setVisibility(View.VISIBLE);
                    setInputExpanded(false);
                }
                // Text past 80000 characters is cut back to 80000 with a toast. setInputText fires
                // this watcher again, but the second pass sees exactly 80000 and stops. Example:
                // pasting 80010 characters keeps the first 80000.
                if (inputEdit.getText().length() > 80000) {
                    String text = inputEdit.getText().toString().substring(0, 80000);
                    setInputText(text);
                    ToastUtils.showToast(rootView.getContext(), "最多可以输入8万字");
                    PromptSlotEditText editText = inputEdit;
                    editText.setSelection(editText.getText().length());
                }
                onEditableChanged(editable);
                // refreshSendButtonState only runs with no images attached; with images,
                // refreshSendButtonForImages owns the button.
                if (imageAdapter != null && imageAdapter.getItems().isEmpty()) {
                    refreshSendButtonState();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Logger.log("MainFragment beforeTextChanged: " + count + "after: " + after + ", "
                        + inputEdit.getText().length() + ", s:" + s);
                inputEdit.getText().length();
                // The line cap is set before each change: 3 during a scene prompt, 6 otherwise.
                if (inScenePrompt) {
                    inputEdit.setMaxLines(3);
                } else {
                    inputEdit.setMaxLines(6);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Touching the background clears focus and hides the operate panel; returning false lets
        // the layout handle the touch as usual.
        keyboardLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                inputEdit.clearFocus();
                hideFileOperateLayout();
                return false;
            }
        });
        keyboardLayout.tag = "MainFragment " + keyboardLayout.tag;
        voiceTextLayout.setOnTouchListener(new TouchListener(this));
    }

    public final void removeGlobalLayoutListener() {
        if (globalLayoutListener != null) {
            inputEdit.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            globalLayoutListener = null;
        }
    }

    /**
     * Binds the title, banner and improve list (vertical, 16dp gaps, no item animator), loads home
     * data, then binds the agent row and loads it.
     */
    public void initImproveViews() {
        homeTitleView = (TextView) rootView.findViewById(R.id.tv_home_title);
        homeBannerView = (ImageView) rootView.findViewById(R.id.tv_home_banner);
        (improveRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_improve))
                .setLayoutManager(new LinearLayoutManager(getContext(), 1, false));
        improveRecyclerView.setItemAnimator(null);
        improveRecyclerView.addItemDecoration(new VerticalSpaceDecoration(ScreenUtils.dp2px(getActivity(), 16.0F)));
        (improveAdapter = new ImproveAdapter()).setOnItemClickListener(new ImproveAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(HomeWelcomeData.BannerBean homeBanner) {
                if (homeBanner != null) {
                    // A banner with a conversation id opens that conversation in
                    // ChatPagerActivity; its scene is passed only when SceneModes supports it.
                    if (!TextUtils.isEmpty(homeBanner.getConversation_id())) {
                        // 打开已有对话
                        inputEdit.clearFocus();
                        Intent intent = new Intent(getActivity(), ChatPagerActivity.class);
                        intent.putExtra("bot_key", "history_record_to_bot_details");
                        JSONObject datas = new JSONObject();
                        try {
                            datas.put("id", homeBanner.getConversation_id());
                            datas.put("assistant_id", "65940acff94777010aa6b796");
                            datas.put("navigate_from", "native");
                            datas.put("subscribe_id", "");
                            datas.put("subscribe_is_read", false);
                            if (SceneModes.isSupported(homeBanner.getScene())) {
                                datas.put("current_pptmode", homeBanner.getScene());
                            }
                        } catch (JSONException ignore) {
                        }
                        intent.putExtra("bot_data", datas.toString());
                        startActivity(intent);
                    } else {
                        // Without a conversation id, only_fill items just prefill the input;
                        // others set or clear the scene and send the real prompt.
                        fromSource = "input_recommend";
                        if (homeBanner.isOnly_fill()) {
                            setInputText(homeBanner.getPrompt());
                        } else {
                            if (!TextUtils.isEmpty(homeBanner.getScene()) && SceneModes.isSupported(homeBanner.getScene())) {
                                currentPptMode = homeBanner.getScene();
                            } else {
                                currentPptMode = "";
                            }
                            sendMessage(homeBanner.getReal_prompt(), false);
                        }
                    }
                }
            }
        });
        improveRecyclerView.setAdapter(improveAdapter);
        initHomeChatData();
        clawLayout = (LinearLayout) rootView.findViewById(R.id.ll_claw);
        clawImagesLayout = (LinearLayout) rootView.findViewById(R.id.ll_claw_imgs);
        clawNameView = (TextView) rootView.findViewById(R.id.tv_claw_name);
        clawUnreadView = (TextView) rootView.findViewById(R.id.iv_claw_unread);
        loadClawAgents();
    }

    /**
     * Clears the voice and location markers before sending, so the send is treated as typed input.
     */
    public void sendImprovedPrompt(String prompt) {
        locationFallback = false;
        fromVoiceInput = false;
        sendMessage(prompt, false);
        if (!StringUtils.isEmpty(improvedPrompt)) {
            Map map = new HashMap<>();
            map.put("ct", "improve_input");
            if (TextUtils.equals(prompt, improvedPrompt)) {
                map.put("extra", "unchange");
            } else {
                map.put("extra", "change");
            }
            improvedPrompt = null;
            Analytics.getInstance().logClick("improve", map);
        }
    }

    /**
     * With cached main data the logo binds at once and a silent refresh follows; on first load a
     * loading dialog shows until loadHomeMainDataInternal dismisses it. HomeCache is cleared in
     * both cases.
     */
    public final void initHomeChatData() {
        if (!TextUtils.isEmpty(AppConfig.getInstance().getHomeMainData())) {
            HomeMainData data = HomeDataStore.get();
            bindMainItemLogo(data);
            Logger.info("MainFragment ", "setHomeChatData: 加载缓存数据" + JsonUtils.toJson(data));
            loadHomeMainDataInternal();
        } else {
            Logger.info("MainFragment ", "setHomeChatData: 第一次加载接口数据");
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "加载中");
            loadHomeMainDataInternal();
        }
        clearHomeCache();
    }

    /**
     * Records the failure in fields and AppConfig, then still sends locationPrompt with
     * locationFallback set.
     */
    public final void onLocationFailed() {
        ToastUtils.showToast(AppContext.getInstance().getContext(), "获取位置信息失败");
        locationFailed = true;
        locationFallback = true;
        AppConfig.getInstance().setLocationFailed(true);
        sendMessage(locationPrompt, false);
    }

    public final void refreshStarterList() {
        refreshStarter();
    }

    /**
     * Validates, builds the final prompt and chat JSON, opens the chat through HomePagerActivity
     * and clears the composer. It returns early when offline, when there is neither text nor any
     * attachment, or when the text is only whitespace.
     */
    public final void sendMessage(String content, boolean isQuestion) {
        if (!Connectivity.isAvailable(getActivity())) {
            ToastUtils.showToast(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        // 输入框没内容且没有文件时提示输入内容
        if (TextUtils.isEmpty(content) && fileUploader.isEmpty() && currentFileUrl == null) {
            ToastUtils.showToast(AppContext.getInstance().getContext(), "发送内容不能为空！");
            return;
        }
        if (!TextUtils.isEmpty(content) && TextUtils.isEmpty(content.trim())) {
            ToastUtils.showToast(rootView.getContext(), "发送内容不能为空");
            return;
        }
        String realPrompt;
        // A scene prompt wraps the user's text: the {{input}} placeholder is replaced, or the text
        // is appended. Example: Translate: {{input}} with hello becomes Translate: hello. Matcher
        // treats $ and backslash in the replacement specially, so such text can throw, and the
        // catch falls back to plain appending.
        if (!TextUtils.isEmpty(scenePrompt)) {
            String wellPrompt;
            if (scenePrompt.contains("{input}")) {
                try {
                    wellPrompt = scenePrompt.replaceAll("\\{\\{input\\}\\}", content);
                } catch (Exception e) {
                    wellPrompt = scenePrompt + content;
                    Logger.error("MainFragment ",
                            String.format("failed to replaceAll {{input}} when invoke sendNativeContent. currentPrompt:%s",
                            scenePrompt), e);
                }
            } else {
                wellPrompt = scenePrompt + content;
            }
            // ScenePromptHelper.buildPrompt then fills in the popup's slot values from
            // sceneParams.
            realPrompt = ScenePromptHelper.buildPrompt(wellPrompt, sceneParams);
        } else {
            realPrompt = content;
        }
        if (isSendEnabled()) {
            // Rejects whitespace-only user text even when the scene prompt alone would not be
            // empty.
            if (!TextUtils.isEmpty(realPrompt) && TextUtils.isEmpty(content.trim())) {
                ToastUtils.showToast(rootView.getContext(), "发送内容不能为空");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("assistant_id", "65940acff94777010aa6b796");
                jsonObject.put("navigate_from", "native");
                jsonObject.put("is_networking", networkingMode);
                // Question sends continue the chat (is_new false) under question_prompt; normal
                // sends start one under send_prompt.
                if (isQuestion) {
                    jsonObject.put("question_prompt", realPrompt);
                    jsonObject.put("is_new", false);
                } else {
                    jsonObject.put("send_prompt", realPrompt);
                    jsonObject.put("is_new", true);
                }
                // A video URL becomes a send_file entry from pdfModels, added only when cached;
                // otherwise currentFileUrl, the image URL JSON or null, goes out as send_imgur.
                if (MediaTypeUtils.isVideo(getActivity(), currentFileUrl)) {
                    List<SearchImg.PdfModel> pdfModelList = new ArrayList<>();
                    SearchImg.PdfModel pdfModel = (SearchImg.PdfModel) pdfModels.get(currentFileUrl);
                    if (pdfModel != null) {
                        pdfModelList.add(pdfModel);
                        jsonObject.put("send_file", JsonUtils.toJson(pdfModelList));
                    }
                } else {
                    jsonObject.put("send_imgur", currentFileUrl);
                }
                jsonObject.put("from_source", fromSource);
                jsonObject.put("edu_source", !TextUtils.isEmpty(currentPptMode) ? "" : eduSource);
                jsonObject.put("monitor_source", monitorSource);
                // Documents are included only when uploadState is 100, the value addCloudFileItem
                // gives already-hosted files; this send_file replaces any video entry put above.
                if (!fileUploader.isEmpty()) {
                    List<SearchImg.PdfModel> pdfModelList = new ArrayList<>();
                    for (UpFileBean file : (List<UpFileBean>) fileUploader.getFiles()) {
                        if (file.uploadState == 100) {
                            SearchImg.PdfModel pdfModel = new SearchImg.PdfModel();
                            pdfModel.setFileName(file.fileName);
                            pdfModel.setFileSize(file.fileSize);
                            pdfModel.setFileUrl(file.onlinePath);
                            pdfModel.setContentLength(file.contentLength);
                            pdfModelList.add(pdfModel);
                        }
                    }
                    jsonObject.put("send_file", JsonUtils.toJson(pdfModelList));
                }
                jsonObject.put("current_pptmode", currentPptMode);
            } catch (Exception ignore) {
            }
            String chatData = jsonObject.toString();
            // Opening is skipped while HomePagerActivity is already opening a chat. Logged-in
            // users open at once; others need a remaining chance from the chat status, else the
            // login screen opens, and a failed status call does nothing. Outside HomePagerActivity
            // nothing is opened, but the composer is still reset below.
            if (getActivity() instanceof HomePagerActivity) {
                if (getActivity() != null && getActivity() instanceof HomePagerActivity
                        && ((HomePagerActivity) getActivity()).isOpeningChat) {
                    return;
                }
                HomePagerActivity activity = (HomePagerActivity) getActivity();
                if (AppConfig.getInstance().isLoggedIn()) {
                    activity.openChat(chatData);
                } else {
                    AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                        @Override
                        public void success(LoginData data) {
                            if (data.has_chance) {
                                activity.openChat(chatData);
                            } else {
                                LoginActivity.gotoLoginActivity(getActivity());
                            }
                        }

                        @Override
                        public void failed(int code, String msg) {
                        }
                    });
                }
            }
            // The reset runs right after dispatch, before the asynchronous chat status answer, so
            // the composer clears even when login turns out to be required.
            voiceTextView.setTextSize(2, 16.0F);
            voiceTextView.setText("按住说话");
            // Calls the event handler directly to reuse its post-send cleanup.
            onMoonEvent(new LoginSuccessEvent("conversation_send_sucess"));
            aiUsageStatement.setVisibility(View.VISIBLE);
            FileUploader uploader = this.fileUploader;
            if (uploader != null) {
                uploader.clear();
            }
            if (imageSceneAdapter != null) {
                imageAdapter.getItems().clear();
            }
            fromSource = "首页输入框";
            eduSource = "";
            monitorSource = "";
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachTime = System.currentTimeMillis();
    }

    /**
     * Send logs and goes through sendImprovedPrompt; delete clears documents, URL and text; unfold
     * opens InputPromptActivity with the text, caret and the 80000 cap; voice is refused during
     * uploads; both mode switches post change_input_tab.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_send_btn) {
            String text = inputEdit.getText().toString();
            Analytics.getInstance().logAction("shuru", "keyboard_send");
            sendImprovedPrompt(text);
        } else if (view.getId() == R.id.iv_del) {
            FileUploader uploader = this.fileUploader;
            if (uploader != null) {
                uploader.clear();
            }
            currentFileUrl = null;
            // Clearing the text also fires the text watcher, which refreshes the input state.
            inputEdit.setText("");
            clearUploadedFiles();
        } else if (view.getId() == R.id.et_search) {
            inputEdit.setFocusable(true);
            inputEdit.setFocusableInTouchMode(true);
            inputEdit.requestFocus();
            inputEdit.findFocus();
        } else if (view.getId() == R.id.iv_unfold) {
            Analytics.getInstance().logAction("shuru", "word_edit");
            Intent intent = new Intent(getActivity(), InputPromptActivity.class);
            intent.putExtra("input_prompt_content", inputEdit.getText().toString());
            intent.putExtra("input_prompt_selection", inputEdit.getSelectionEnd());
            intent.putExtra("input_prompt_length_limit", 80000);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_up, R.anim.slide_out_down);
            inputPromptLauncher.launch(intent, options);
        } else if (view.getId() == R.id.iv_voice) {
            HapticUtils.vibrate(AppContext.getInstance().getContext());
            if (isUploading) {
                ToastUtils.showToast(getActivity(), "文件上传中，请稍等～");
                return;
            }
            switchToVoiceMode();
            refreshBottomTipVisibility();
            EventBus.getDefault().post(new LoginSuccessEvent("change_input_tab"));
        } else if (view.getId() == R.id.iv_text) {
            HapticUtils.vibrate(AppContext.getInstance().getContext());
            switchToTextMode();
            refreshBottomTipVisibility();
            EventBus.getDefault().post(new LoginSuccessEvent("change_input_tab"));
        } else if (view.getId() == R.id.iv_select_photo) {
            HapticUtils.vibrate(AppContext.getInstance().getContext());
            showPhotoPicker();
        }
    }

    /**
     * Skipped once right after a split-screen change. Otherwise every themed drawable and color is
     * reapplied and every adapter redrawn, so views reload resources for the new configuration
     * such as dark mode; an open chat mode popup is closed and opened again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.info("MainFragment ", "当前暗黑模式: " + NetworkUtils.isDarkMode(getActivity()));
        // 分屏切换时跳过一次刷新
        if (multiWindowChanged) {
            multiWindowChanged = false;
            return;
        }
        boolean popupShowing = ChatModePopup.isShowing();
        if (popupShowing) {
            ChatModePopup.dismiss();
            showPhotoPicker();
        }
        inputBackground.setImageResource(R.drawable.icon_input_bg_new);
        blurView.setBackgroundColor(getResources().getColor(R.color.background));
        ((ImageView) rootView.findViewById(R.id.iv_home_bg)).setImageResource(R.drawable.icon_main_logo);
        ((ImageView) rootView.findViewById(R.id.iv_right)).setImageResource(R.drawable.icon_right_gray);
        ((ImageView) rootView.findViewById(R.id.iv_phone_album)).setImageResource(R.drawable.ic_photo_album);
        ((ImageView) rootView.findViewById(R.id.iv_take_photo)).setImageResource(R.drawable.ic_take_photo);
        ((ImageView) rootView.findViewById(R.id.iv_file_upload_btn)).setImageResource(R.drawable.ic_file_upload);
        ((ImageView) rootView.findViewById(R.id.iv_cloud_knowledge_btn)).setImageResource(R.drawable.ic_cloud_btn);
        ((ImageView) rootView.findViewById(R.id.tv_send_btn)).setImageResource(R.drawable.ic_input_send);
        ((ImageView) rootView.findViewById(R.id.iv_file_wx_upload_btn)).setImageResource(R.drawable.ic_file_wx_upload);
        rootView.findViewById(R.id.coordinatorLayout).setBackgroundColor(getResources().getColor(R.color.background));
        rootView.findViewById(R.id.layout_home_root).setBackgroundColor(getResources().getColor(R.color.background));
        keyboardLayout.setBackgroundColor(getResources().getColor(R.color.background));
        ((ImageView) rootView.findViewById(R.id.iv_text)).setImageResource(R.drawable.ic_input);
        ((ImageView) rootView.findViewById(R.id.iv_voice)).setImageResource(R.drawable.ic_voice_btn);
        selectPhotoButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_show_photo_select));
        fileOperateLayout.setBackgroundColor(getResources().getColor(R.color.background));
        rootView.findViewById(R.id.view_gradient_bg)
                .setBackground(ContextCompat.getDrawable(getContext(), R.drawable.home_gradient_bg));
        RecyclerView.Adapter adapter = sceneAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        RecyclerView.Adapter fileAdapter = this.fileSceneAdapter;
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        RecyclerView.Adapter imageAdapterOfScenes = this.imageSceneAdapter;
        if (imageAdapterOfScenes != null) {
            imageAdapterOfScenes.notifyDataSetChanged();
        }
        RecyclerView.Adapter tipAdapter = bottomTipAdapter;
        if (tipAdapter != null) {
            tipAdapter.notifyDataSetChanged();
        }
        FileUploader uploader = this.fileUploader;
        if (uploader != null && !uploader.getFiles().isEmpty()) {
            this.fileUploader.getAdapter().notifyDataSetChanged();
        }
        RecyclerView.Adapter imagesAdapter = imageAdapter;
        if (imagesAdapter != null) {
            imagesAdapter.notifyDataSetChanged();
        }
        refreshStarter();
        updateInputTextColor();
        if (popupShowing) {
            showPhotoPicker();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Launchers are registered here because AndroidX accepts registerForActivityResult only before
     * the fragment moves past creation. fileUploader is created here as well, since its launcher
     * follows the same rule, so it exists before onCreateView configures it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        (photoRequestFragment = PhotoRequestFragment.Companion.get(this)).setCallback(new PhotoRequestFragment.Callback() {
            @Override
            public String getAssistantId() {
                return "65940acff94777010aa6b796";
            }

            @Override
            public void onImageReady(Uri uri) {
                photoUri = uri;
                uploadFiles(new ArrayList<>(Collections.singletonList(uri)));
            }

            @Override
            public void onCaptureResult(OnceCaptureOutputData data, String imageUrl) {
                try {
                    ArrayList<OnceCaptureOutputData> list = new ArrayList<>();
                    list.add(data);
                    String prompt = JsonUtils.toJson(new CaptureQuestionOutputData("", true, imageUrl,
                            "65940acff94777010aa6b796", list));
                    sendMessage(prompt, true);
                } catch (Exception e) {
                    Logger.error("MainFragment ", "construct search photo failed", e);
                }
            }
        });
        voiceCallLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onVoiceCallResult(result));
        inputPromptLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onInputPromptResult(result));
        picEditLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPicEditResult(result));
        uploadFileLauncher = (fileUploader = new FileUploader(getActivity())).registerLauncher(this);
        mqttResetLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onMqttResetResult(result));
        defaultHint = getString(R.string.input_hint_text);
        albumLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onAlbumResult(result));
        // PickMultipleVisualMedia(10) lets the system picker return at most 10 items.
        pickMediaLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> onPickedMedia(uris));
        // Observed with this fragment as owner, so delivery stops once the fragment is destroyed.
        if (MqttManager.getInstance().liveData() != null) {
            MqttManager.getInstance().liveData().observe(this, event -> onMqttEvent(event));
        }
        cameraFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCameraFileResult(result));
        customCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onTakePhotoResult(result));
    }

    /**
     * Order matters: initImproveViews and initFileOperateLayout come before
     * setupFileOperateLayout, which needs imageAdapter; initBottomTipRecycler and initFileScenes
     * come before loadHomeBottomData, which fills those adapters; setModeUIByStatus runs once
     * every view it touches is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        Analytics.getInstance().logPageEvent("home", "onCreateView");
        attachTime = System.currentTimeMillis();
        mainHandler = new Handler(Looper.getMainLooper());
        rootView = inflater.inflate(R.layout.fragment_main_home, group, false);
        initImproveViews();
        initFileOperateLayout();
        setupFileOperateLayout(fileOperateLayout = (FileOperateLayout) rootView.findViewById(R.id.ll_select_photo));
        inputBar = (LinearLayout) rootView.findViewById(R.id.ll_inputbar);
        (sendButton = (ImageView) rootView.findViewById(R.id.tv_send_btn)).setOnClickListener(this);
        sendLayout = (LinearLayout) rootView.findViewById(R.id.rl_send);
        (selectPhotoButton = (ImageView) rootView.findViewById(R.id.iv_select_photo)).setOnClickListener(this);
        selectPhotoButton.setVisibility(View.GONE);
        (deleteButton = (ImageView) rootView.findViewById(R.id.iv_del)).setOnClickListener(this);
        inputBackground = (ImageView) rootView.findViewById(R.id.iv_input_layout);
        inputEdit = (PromptSlotEditText) rootView.findViewById(R.id.et_search);
        (inputHintView = (TextView) rootView.findViewById(R.id.et_search_hint)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AppConfig.getInstance().isLoggedIn()) {
                    AMServer.getChatStatus(new AMRetrofitCallback<LoginData>() {
                        @Override
                        public void failed(int code, String msg) {
                            onInputHintClick();
                        }

                        @Override
                        public void success(LoginData data) {
                            if (!data.has_chance) {
                                LoginActivity.gotoLoginActivity(getActivity());
                            } else {
                                onInputHintClick();
                            }
                        }
                    });
                } else {
                    onInputHintClick();
                }
            }
        });
        inputEdit.setOnFocusChangeListener(this);
        // In landscape the input row is limited to the pad width.
        if (ScreenUtils.isLandscape(getActivity())) {
            View view = rootView.findViewById(R.id.ll_inputbat_sublayout);
            ScreenUtils.setWidth(getActivity(), view, ScreenUtils.dp2px(rootView.getContext(), ScreenUtils.PAD_WIDTH),
                    true);
            Logger.log("MainFragment Landscape input width: " + view.getWidth());
        }
        voiceTextLayout = (RelativeLayout) rootView.findViewById(R.id.layout_voice_text);
        voiceTextView = (TextView) rootView.findViewById(R.id.tv_voice_text);
        (unfoldButton = (ImageView) rootView.findViewById(R.id.iv_unfold)).setOnClickListener(this);
        voiceButton = (ImageView) rootView.findViewById(R.id.iv_voice);
        textButton = (ImageView) rootView.findViewById(R.id.iv_text);
        modelNameView = (TextView) rootView.findViewById(R.id.tv_model_name);
        chatModelTagView = (ImageView) rootView.findViewById(R.id.iv_chatmodel_tag);
        remainTokenView = (TextView) rootView.findViewById(R.id.tv_remain_token);
        chatModeSelectView = rootView.findViewById(R.id.ll_chatmode_select);
        refreshStarterList();
        if (ScreenUtils.isLandscape(getActivity())) {
            ScreenUtils.setWidth(getActivity(), fileOperateLayout,
                    ScreenUtils.dp2px(rootView.getContext(), ScreenUtils.PAD_WIDTH), true);
            Logger.log("MainFragment Landscape photo width: " + fileOperateLayout.getWidth());
        }
        voiceButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        keyboardLayout = (KeyboardLayout) rootView.findViewById(R.id.ll_homeframent);
        initInputListeners();
        // Measuring with two zero specs (UNSPECIFIED) gives the panel's natural height before any
        // layout pass.
        fileOperateLayout.measure(0, 0);
        fileLayoutHeight = fileOperateLayout.getMeasuredHeight();
        improveLayout = (RelativeLayout) rootView.findViewById(R.id.layout_improve);
        (blurView = rootView.findViewById(R.id.ll_blurview)).setOnClickListener(view -> onBlurClick(view));
        fileUploadLayout = (LinearLayout) rootView.findViewById(R.id.rl_file_upload);
        fileSceneRecyclerView = (HorizontalRecyclerView) rootView.findViewById(R.id.rl_file_scenes);
        aiUsageStatement = rootView.findViewById(R.id.layout_ai_usage_statement);
        initBottomTipRecycler();
        initFileScenes();
        loadHomeBottomData();
        // The saved input mode decides the first layout; onResume applies it again.
        setModeUIByStatus(AppConfig.getInstance().getInputMode(getContext()));
        float screenWidth = ScreenUtils.getScreenWidth(AppContext.getInstance().getContext());
        Logger.info("MainFragment ", "setModeUIByStatus: 屏幕宽度" + screenWidth);
        Analytics.getInstance().logInfo("home", "screen_info", "" + screenWidth);
        isNarrowScreen = screenWidth < ScreenUtils.dp2px(AppContext.getInstance().getContext(), 374.0F);
        mFileLimitTipView = (TextView) rootView.findViewById(R.id.tv_upload_file_limit_tip);
        upFileRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_up_file);
        fileUploader.bindRecyclerView(upFileRecyclerView, false);
        fileUploader.setAssistantId("65940acff94777010aa6b796");
        // Keeps the send button, file scenes and limit tip in step with fileUploader: list changes
        // refresh the input state and log a file upload pop when files appear, uploads dim the
        // send button, over-limit reports store the limit, and taps on files in state 100 open the
        // PDF preview.
        fileUploader.setListener(new FileUploader.Listener() {
            @Override
            public void onFileListChanged(boolean hasFiles) {
                refreshInputState();
                if (hasFiles) {
                    upFileRecyclerView.setVisibility(View.VISIBLE);
                    fileSceneRecyclerView.setVisibility(View.VISIBLE);
                    // updateFileLimitTip(true) shows a tip here only when a size limit is already
                    // known.
                    updateFileLimitTip(true);
                    HashMap map = new HashMap<>();
                    map.put("ct", "file_uploaded_pop");
                    map.put("asid", "65940acff94777010aa6b796");
                    map.put("ctvl", "文件");
                    map.put("pds", "输入框");
                    Analytics.getInstance().logPopup("chat", map);
                } else {
                    upFileRecyclerView.setVisibility(View.GONE);
                    fileSceneRecyclerView.setVisibility(View.GONE);
                    updateFileLimitTip(false);
                }
            }

            @Override
            public void onUploading() {
                fileSceneRecyclerView.setVisibility(View.GONE);
                sendButton.setEnabled(false);
                sendButton.setAlpha(0.4F);
            }

            @Override
            public void onUploaded(String onlinePath, String url, long contentLength) {}

            @Override
            public void onFileClick(UpFileBean bean) {
                KeyboardUtils.hideKeyboard(getActivity(), getActivity());
                if (bean != null && bean.uploadState == 100) {
                    SearchImg.PdfModel pdfModel = new SearchImg.PdfModel();
                    pdfModel.setFileName(bean.fileName);
                    pdfModel.setFileSize(bean.fileSize);
                    pdfModel.setFileUrl(bean.onlinePath);
                    pdfModel.setFileIcon(bean.fileIcon);
                    openPdfPreview(pdfModel, bean.fileType);
                }
            }

            @Override
            public void onOverLimit(boolean over, double maxSize) {
                fileSizeLimit = maxSize;
                isFileOverLimit = over;
                updateFileLimitTip(over);
            }

            @Override
            public void onAllRemoved() {
                onAllFilesRemoved();
            }
        });
        updateInputTextColor();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Gaining focus marks the source as input and hides the usage statement; losing it hides the
     * keyboard and, for an empty field, lets updateInputExpand collapse the input.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        Logger.log("MainFragment InputEdit FocusChange: " + hasFocus);
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus) {
            fromSource = "input";
            View statement = aiUsageStatement;
            if (statement != null) {
                statement.setVisibility(View.GONE);
            }
        } else {
            if (imm != null) {
                Logger.log("MainFragment InputEdit FocusChange, hide keyboard ");
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            if (TextUtils.isEmpty(inputEdit.getText().toString())) {
                updateInputExpand("");
            }
        }
    }

    /**
     * Dispatches typed event strings; empty types are ignored and nothing runs once the view is
     * gone. Events are matched by exact string, so spellings such as seesion and sucess must stay
     * as they are.
     */
    public void onMoonEvent(LoginSuccessEvent event) {
        String eventType = event.getType();
        Logger.log("MainFragment  onMoonEvent called, MessageEvent:" + eventType);
        if (TextUtils.isEmpty(eventType)) {
            return;
        }
        if (getView() == null) {
            return;
        }
        if (TextUtils.equals(eventType, "refresh_subscribleData")) {
            if (!ActivityState.INSTANCE.isInvalid(getActivity()) && getActivity() instanceof HomePagerActivity) {
                ((HomePagerActivity) getActivity()).needRefresh = true;
            }
        } else if (TextUtils.equals(eventType, "navigate_to_4o")) {
            // A video data value switches to video calls; event code 2 asks for the call to
            // auto-send.
            if (TextUtils.equals(event.getData(), "video")) {
                callMode = CallMode.Video;
            } else {
                callMode = CallMode.Audio;
            }
            checkCallChance(event.getCode() == 2);
        } else if (eventType.equals("conversation_send_sucess")) {
            // Sticky post, so subscribers registered later still receive add_new_seesion.
            EventBus.getDefault().postSticky(new LoginSuccessEvent("add_new_seesion"));
            if (getActivity() != null && getActivity() instanceof HomePagerActivity) {
                ((HomePagerActivity) getActivity()).needRefresh = true;
            }
            // 语音输入发送后关闭语音输入面板
            if (fromVoiceInput) {
                EventBus.getDefault().post(new VoiceInputEvent("clear_voice_input_result"));
                EventBus.getDefault().post(new VoiceInputEvent("close_voice_input_view"));
                KeyboardUtils.setNavigationBarColor(getActivity(), getResources().getColor(R.color.bottom_background));
            }
            // Full post-send reset: attachments, source, text, scene prompt state, scene and
            // networking mode.
            currentFileUrl = "";
            eduSource = "";
            FileUploader uploader = this.fileUploader;
            if (uploader != null) {
                uploader.clear();
            }
            clearUploadedFiles();
            inputEdit.clearFocus();
            setInputText("");
            resetInputAfterBottom();
            currentPptMode = "";
            networkingMode = "1";
        } else if (eventType.equals("copy_from_h5")) {
            // Pasted text needs text mode and an enabled agent; the merged text is focused 50ms
            // later only when not empty.
            if (inputMode == 1) {
                setModeUIByStatus(0);
            }
            QuadeRio agent = this.quadeRio;
            if (agent == null || agent.isAgentDisabled()) {
                return;
            }
            String text = event.getData();
            String mode = event.getMode();
            String merged = mergeInputTextInternal(inputEdit.getText().toString(), text, mode);
            inputEdit.setSelectionFromOut(merged.length());
            setInputText(merged);
            if (!TextUtils.isEmpty(merged)) {
                inputEdit.postDelayed(() -> focusAndShowKeyboard(), 50L);
            }
        } else if (eventType.equals("search_from_voice_input")) {
            // fromVoiceInput makes the post-send handler close the voice input view.
            fromVoiceInput = true;
            String content = event.getData();
            locationFallback = false;
            sendMessage(content, false);
        } else if (eventType.equals("sendPrompt")) {
            if (!TextUtils.isEmpty(event.getData())) {
                sendImprovedPrompt(event.getData());
            }
        } else if (eventType.equals("enter_voice_model")) {
            switchToVoiceMode();
        } else if (eventType.equals("enter_text_model")) {
            switchToTextMode();
        } else if (eventType.equals("show_bottom_photo")) {
            showPhotoPicker();
        } else if (eventType.equals("enter_voice_panel")) {
            // Starts voice input 200ms later through scheduleVoiceInput.
            new Handler().postDelayed(() -> scheduleVoiceInput(), 200L);
        } else if (eventType.equals("enter_voice_call_panel")) {
            checkCallChance(false);
        } else if (eventType.equals("on_back_pressed")) {
            // Back press drops attachments, then either closes the voice input view or asks to go
            // to the community pager.
            currentFileUrl = "";
            eduSource = "";
            FileUploader uploader = this.fileUploader;
            if (uploader != null) {
                uploader.clear();
            }
            if (voiceInputActive) {
                EventBus.getDefault().post(new VoiceInputEvent("close_voice_input_view"));
            } else {
                EventBus.getDefault().post(new LoginSuccessEvent("goto_community_pager"));
            }
        } else if (!TextUtils.equals(eventType, "change_tts_play_type")) {
            if (eventType.equals("cancle_share")) {
                EventBus.getDefault().post(new LoginSuccessEvent("current_share_status", "0"));
            } else if (eventType.equals("clear_focus")) {
                inputEdit.clearFocus();
                KeyboardUtils.hideKeyboard(getActivity(), getActivity());
            } else if (eventType.equals("set_input_text")) {
                // set_input_text switches to text mode, fills the text with the caret at its end
                // and opens the keyboard.
                setModeUIByStatus(0);
                String content = event.getData();
                if (!TextUtils.isEmpty(content)) {
                    setInputText(content);
                    inputEdit.setSelection(content.length());
                    requestInputFocus();
                    KeyboardUtils.showSoftInput(getActivity());
                }
            } else if (eventType.equals("set_input_image")) {
                setModeUIByStatus(0);
                String content = event.getData();
                Log.d("MainFragment ", "onMoonEvent: 图片地址" + content);
                if (!TextUtils.isEmpty(content)) {
                    // set_input_image treats the URL as a cloud image not flagged as a document.
                    CloudKnowledgeData.FilesBean bean = new CloudKnowledgeData.FilesBean();
                    bean.setUrl(content);
                    addCloudFileItemWithFlag(bean, false);
                }
            } else if (eventType.equals("change_input_tab")) {
                setModeUIByStatus(AppConfig.getInstance().getInputMode(getContext()));
                refreshStarter();
                if (TextUtils.isEmpty(currentPptMode)) {
                    refreshInputPlaceholder();
                }
            } else if (eventType.equals("set_wx_mini_file")) {
                Logger.log("---> mainFragment 微信小程序文件: " + event.getData());
                try {
                    if (event.getData() == null || TextUtils.isEmpty(event.getData())) {
                        ToastUtils.showMessage("请选择文件");
                        return;
                    }
                    // WxFilePicker files arrive as JSON; each Uri is rebuilt from uriStr before
                    // fileUploader takes them, and a parse error becomes the 请选择文件 toast.
                    List<UpFileBean> files = JsonUtils.fromJsonList(event.getData(), UpFileBean.class);
                    for (UpFileBean file : files) {
                        file.uri = Uri.parse(file.uriStr);
                    }
                    fileUploader.addFiles(files);
                } catch (Exception e) {
                    Logger.log("--- 微信小程序 Gson 转化失败:" + e.getMessage());
                    ToastUtils.showMessage("请选择文件");
                }
            } else if (eventType.equals("set_wx_conversation_file")) {
                Logger.log("---> mainFragment 微信会话文件: " + event.getData());
                try {
                    if (event.getData() == null || TextUtils.isEmpty(event.getData())) {
                        ToastUtils.showMessage("请选择文件");
                        return;
                    }
                    fileUploader.addFile(Uri.parse(event.getData()));
                } catch (Exception e) {
                    Logger.log("--- 微信会话文件 Uri.parse:" + e.getMessage());
                    ToastUtils.showMessage("请选择文件");
                }
            } else if (eventType.equals("set_system_file_uri")) {
                // 系统打开的文件
                try {
                    if (getContext() == null) {
                        return;
                    }
                    ArrayList uriArray = event.getUris();
                    if (uriArray == null || uriArray.isEmpty()) {
                        ToastUtils.showMessage("请选择文件");
                        return;
                    }
                    // The first Uri decides the route for the whole batch: an image sends all of
                    // them to the image uploader, anything else to fileUploader.
                    if (FileUtils.isImage(getContext(), (Uri) uriArray.get(0))) {
                        uploadFiles(uriArray);
                        HashMap map = new HashMap<>();
                        map.put("ct", "sys_pic_channel");
                        map.put("pds", "对话页");
                        map.put("asid", "65940acff94777010aa6b796");
                        Analytics.getInstance().logChannel("chat", map);
                    } else {
                        fileUploader.addUris(uriArray);
                        HashMap map = new HashMap<>();
                        map.put("ct", "sys_doc_channel");
                        map.put("pds", "对话页");
                        map.put("asid", "65940acff94777010aa6b796");
                        Analytics.getInstance().logChannel("chat", map);
                    }
                } catch (Exception e) {
                    Logger.log("--- 系统文件 Uri.parse:" + e.getMessage());
                    ToastUtils.showMessage("请选择文件");
                }
            }
        }
    }

    /**
     * Marks the change so the following configuration callback is skipped, and hides the improve
     * panel shortly after.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        multiWindowChanged = true;
        Logger.info("MainFragment ", "进入分屏模式");
        hideImproveLayoutDelayed();
    }

    /**
     * Hides the keyboard when KeyboardUtils asks for it and unregisters the layout listener that
     * onResume adds back.
     */
    @Override
    public void onPause() {
        Logger.print("debugtag2024" + this + " , onPause called.");
        if (KeyboardUtils.shouldHideOnPause()) {
            ViewCompat.getWindowInsetsController(inputEdit).hide(WindowInsetsCompat.Type.ime());
        }
        removeGlobalLayoutListener();
        super.onPause();
    }

    /**
     * Maps each denied request code to its settings dialog: 1002 microphone, 1001 camera, 1000
     * album, 1003 storage, 1005 location and 1006 custom camera. A location denial also logs it,
     * falls back through onLocationFailed and raises the stored deny count by one before its
     * dialog.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (requestCode == 1002) {
            new CommonDialog(getActivity()).builder().cancelable()
                    .setTitle("麦克风权限未开启")
                    .setMsg("请授权麦克风权限，以便使用语音功能")
                    .setNegativeButton("取消", R.color.phone_code_resend, view -> onCancelVoicePermission(view))
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPermissionDialog();
                    new PermissionSettings(getActivity()).open();
                }
            }).show();
        }
        if (requestCode == 1001) {
            new CommonDialog(getActivity()).builder().cancelable()
                    .setTitle("相机权限未开启")
                    .setMsg("请授权相机权限，以便拍照上传")
                    .setNegativeButton("取消", R.color.phone_code_resend, view -> onCancelCameraPermission(view))
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPermissionDialog();
                    new PermissionSettings(getActivity()).open();
                }
            }).show();
        }
        if (requestCode == 1000) {
            new CommonDialog(getActivity()).builder().cancelable()
                    .setTitle("相册权限未开启")
                    .setMsg("请授权相册权限，以便上传图片")
                    .setNegativeButton("取消", R.color.phone_code_resend, view -> onCancelAlbumPermission(view))
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPermissionDialog();
                    new PermissionSettings(getActivity()).open();
                }
            }).show();
        }
        if (requestCode == 1003) {
            new CommonDialog(getActivity()).builder().cancelable()
                    .setTitle("存储权限未开启")
                    .setMsg("请授权相册权限，以便将图片保存至相册")
                    .setNegativeButton("取消", R.color.phone_code_resend, view -> onCancelStoragePermission(view))
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPermissionDialog();
                    new PermissionSettings(getActivity()).open();
                }
            }).show();
        }
        if (requestCode == 1005) {
            Map map = new HashMap<>();
            map.put("ct", "location_auth");
            map.put("ctid", "no");
            Analytics.getInstance().logClick("initpage", map);
            onLocationFailed();
            Analytics.getInstance().logLocation("location", "getlocation_deny");
            AppConfig.getInstance().setLocationDenyCount(AppConfig.getInstance().getLocationDenyCount() + 1);
            new CommonDialog(getActivity()).builder().cancelable()
                    .setTitle("开启定位权限")
                    .setMsg("该信息属于敏感个人信息，产品用于提供如推荐地点等基于地理位置的服务")
                    .setNegativeButton("关闭", R.color.phone_code_resend, view -> onCancelLocationPermission(view))
                    .setPositiveButton("去设置", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPermissionDialog();
                    new PermissionSettings(getActivity()).open();
                }
            }).show();
        }
        if (requestCode == 1006) {
            new CommonDialog(getActivity()).builder().cancelable()
                    .setTitle("相机权限未开启")
                    .setMsg("请授权相机权限，以便使用" + cameraTitle + "功能")
                    .setNegativeButton("取消", R.color.phone_code_resend, view -> onCancelCustomCameraPermission(view))
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissPermissionDialog();
                    new PermissionSettings(getActivity()).open();
                }
            }).show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Any grant removes the description dialog; the actual work runs in the matching
        // @AfterPermissionGranted method.
        dismissPermissionDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Re-registers the layout listener, reapplies the saved input mode and state, and reloads
     * agents once when a refresh was requested while away.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.print("debugtag2024" + this + " , onResume called." + AppConfig.getInstance().needRefreshHome);
        addGlobalLayoutListener();
        refreshStarter();
        setModeUIByStatus(AppConfig.getInstance().getInputMode(getContext()));
        refreshInputState();
        if (getActivity() instanceof HomePagerActivity && AppConfig.getInstance().needRefreshHome) {
            AppConfig.getInstance().needRefreshHome = false;
            loadClawAgents();
        }
    }

    /**
     * Ignores empty lists so existing tips stay; nothing happens before the adapter exists.
     */
    public final void setStarterList(ArrayList list) {
        if (!CollectionUtils.isEmpty(list)) {
            f_2 adapter = bottomTipAdapter;
            if (adapter != null) {
                adapter.h(list);
                bottomTipAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Skips duplicates and, in the illustrate scene, unsupported types. The item is built as
     * already uploaded (state 100) with its online URL; size is multiplied by 1024, so 20 becomes
     * 20480, and the name joins name and type, so report and pdf give report.pdf.
     */
    public final void addCloudFileItem(CloudKnowledgeData.FilesBean filesBean) {
        FileUploader uploader = this.fileUploader;
        if (uploader != null && uploader.isDuplicate(getActivity(), filesBean.getUrl())) {
            return;
        }
        if (TextUtils.equals("illustrate", currentPptMode)) {
            FileUploader illustrateUploader = this.fileUploader;
            if (illustrateUploader != null && !illustrateUploader.isSupported(filesBean.getUrl())) {
                ToastUtils.showMessage("暂不支持该类型");
                return;
            }
        }
        fileUploadLayout.setVisibility(View.VISIBLE);
        mFileUploadContainer.setVisibility(View.GONE);
        hideFileOperateLayout();
        sendLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        UpFileBean bean = new UpFileBean();
        bean.onlinePath = filesBean.getUrl();
        bean.uri = Uri.parse(filesBean.getUrl());
        bean.fileSize = filesBean.getSize() * 1024L;
        bean.fileName = filesBean.getName() + "." + filesBean.getType();
        bean.fileIcon = filesBean.getIcon();
        bean.contentLength = filesBean.getContent_length();
        bean.cloudFileTag = true;
        bean.fileType = filesBean.getType();
        bean.uploadState = 100;
        this.fileUploader.addFileBean(bean);
        bottomTipRecyclerView.setVisibility(View.GONE);
        refreshImageFileScenes();
    }

    public boolean isSendEnabled() {
        return true;
    }

    /**
     * currentFileUrl is set to the single URL first; the add callback passed to ComposerHelper
     * ends in addImageUrl, which replaces it with the JSON of all image URLs.
     */
    public final void addCloudFileItemWithFlag(CloudKnowledgeData.FilesBean filesBean, boolean isDoc) {
        HashMap map = new HashMap<>();
        map.put("ct", "file_uploaded_pop");
        map.put("asid", "65940acff94777010aa6b796");
        map.put("ctvl", "图片");
        map.put("pds", !fromBottomNav ? "输入框" : "底部导航栏");
        currentFileUrl = filesBean.getUrl();
        ComposerHelper.addImageUrl(null, () -> addCloudFileUrl(filesBean, isDoc), () -> hideFileOperateLayout(),
                () -> showFileUploadLayout(), sendButton, sendLayout, () -> refreshImageFileScenes(),
                bottomTipRecyclerView, null);
    }

    /**
     * True when an image or video URL, a document or a scene is present; callers use it to hide
     * the bottom tips.
     */
    public boolean hasAttachmentOrScene() {
        return !TextUtils.isEmpty(currentFileUrl) || !fileUploader.isEmpty() || !TextUtils.isEmpty(currentPptMode);
    }

    /**
     * Over the limit with a known size, the tip shows the percentage and hides file scenes; over
     * the limit with size 0 leaves both as they are. Under the limit, file scenes show only when
     * documents exist, the adapter has items and none failed, dimmed to 0.5 and disabled until all
     * are uploaded. The send button is refreshed in every case.
     */
    public final void updateFileLimitTip(boolean overLimit) {
        if (overLimit) {
            if (fileSizeLimit > 0.0) {
                String tipFormat = getContext().getString(R.string.upload_file_limit_tip);
                mFileLimitTipView.setText(String.format(tipFormat, percentFormat.format(fileSizeLimit)));
                mFileLimitTipView.setVisibility(View.VISIBLE);
                fileSceneRecyclerView.setVisibility(View.GONE);
            }
        } else {
            mFileLimitTipView.setText("");
            mFileLimitTipView.setVisibility(View.GONE);
            if (fileUploader.isEmpty()) {
                fileSceneRecyclerView.setVisibility(View.GONE);
            } else if (fileSceneAdapter.getItemCount() == 0) {
                fileSceneRecyclerView.setVisibility(View.GONE);
            } else if (fileUploader.hasFailed()) {
                fileSceneRecyclerView.setVisibility(View.GONE);
            } else if (fileUploader.isAllUploaded()) {
                fileSceneRecyclerView.setVisibility(View.VISIBLE);
                fileSceneAdapter.setDisabled(false);
                fileSceneRecyclerView.setAlpha(1.0F);
            } else {
                fileSceneRecyclerView.setVisibility(View.VISIBLE);
                fileSceneAdapter.setDisabled(true);
                fileSceneRecyclerView.setAlpha(0.5F);
            }
            refreshImageFileScenes();
        }
        refreshSendButtonState();
    }

    public void setInputHint(String hint) {
        inputEdit.setHint(hint);
        inputHintView.setText(hint);
    }

    /**
     * Acts only while attached with a view and both bars bound: a disabled agent swaps the input
     * bar for the disabled notice and its text.
     */
    public void refreshInputBarVisibility() {
        if (isDetached()) {
            return;
        }
        if (getView() != null) {
            View bar = inputBar;
            if (bar != null && agentDisabledView != null) {
                QuadeRio agent = this.quadeRio;
                if (agent == null) {
                    bar.setVisibility(View.VISIBLE);
                    return;
                }
                if (agent.isAgentDisabled()) {
                    agentDisabledView.setVisibility(View.VISIBLE);
                    agentDisabledText.setText(this.quadeRio.getAgentDisableContent());
                    inputBar.setVisibility(View.GONE);
                } else {
                    agentDisabledView.setVisibility(View.GONE);
                    inputBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The input collapses to the hint view only with no scene and networking not "0"; otherwise
     * the EditText shows and the hint view turns INVISIBLE, keeping its space, with its height
     * reset after layout.
     */
    public void setInputExpanded(boolean isExpand) {
        refreshStarter();
        if (!isExpand && TextUtils.isEmpty(currentPptMode) && !TextUtils.equals("0", networkingMode)) {
            inputEdit.setVisibility(View.GONE);
            inputHintView.setVisibility(View.VISIBLE);
        } else {
            inputEdit.setVisibility(View.VISIBLE);
            inputHintView.post(() -> resetHintHeight());
            // 避免同时出现两个 hint
            inputHintView.setVisibility(View.INVISIBLE);
        }
    }

    public final void requestInputFocus() {
        inputEdit.setFocusableInTouchMode(true);
        inputEdit.requestFocus();
    }

    /**
     * Only text mode is affected; any text, URL or document keeps the input expanded.
     */
    public final void updateInputExpand(String content) {
        if (inputMode == 0) {
            setInputExpanded(!TextUtils.isEmpty(content) || !TextUtils.isEmpty(currentFileUrl) || !fileUploader.isEmpty());
        }
    }

    /**
     * Moves the caret to the end of non-empty text, then recomputes expansion.
     */
    public void setInputText(String content) {
        inputEdit.setText(content);
        if (!TextUtils.isEmpty(content)) {
            int length = inputEdit.getText().length();
            inputEdit.setSelection(length);
        }
        updateInputExpand(content);
    }

    /**
     * State -3 while the saved mode is text marks the keyboard shown, moves a shown operate panel
     * down by fileLayoutHeight, hides upper views and shows the blur. State -2 reverses this,
     * restores the input bar if hidden outside voice input, shows the usage statement except for
     * special assistants and recomputes tips. Other states are only logged.
     */
    public void onKeyBoardStateChange(int keyboardState) {
        Logger.log("MainFragment onKeyBoardStateChange: " + keyboardState + ", height: " + rootView.getHeight());
        if (keyboardState == -3 && AppConfig.getInstance().getInputMode(getContext()) == 0) {
            Logger.log("MainFragment onKeyBoardStateChange 111: " + keyboardState + ", height: " + rootView.getHeight());
            keyboardShown = true;
            AppConfig.getInstance().keyboardShown = true;
            if (fileLayoutState == 1) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fileOperateLayout.getLayoutParams();
                params.bottomMargin = -fileLayoutHeight;
                fileOperateLayout.setLayoutParams(params);
            }
            aiUsageStatement.post(() -> hideUpperLayouts());
            if (isSendEnabled() && inputMode == 0) {
                blurView.setVisibility(View.VISIBLE);
            }
        } else if (keyboardState == -2) {
            Logger.log("MainFragment onKeyBoardStateChange 222: " + keyboardState + ", height: " + rootView.getHeight()
                    + " , thread:" + Thread.currentThread().getName());
            keyboardShown = false;
            AppConfig.getInstance().keyboardShown = false;
            if (!voiceInputActive && inputBar.getVisibility() == View.GONE) {
                refreshInputBarVisibility();
            }
            QuadeRio agent = this.quadeRio;
            if (!AssistantUtils.isSpecialAssistant(agent != null ? agent.getAssistant_id() : "")) {
                aiUsageStatement.post(() -> showAiUsageStatement());
            }
            if (fileLayoutState == 1) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fileOperateLayout.getLayoutParams();
                params.bottomMargin = ScreenUtils.dp2px(getActivity(), 0.0F);
                fileOperateLayout.setLayoutParams(params);
            }
            improveLayout.setVisibility(View.GONE);
            blurView.setVisibility(View.GONE);
            refreshBottomTipVisibility();
        }
    }

    public final void refreshStarter() {
        HomeBottomData bottomData = this.homeBottomData;
        if (bottomData != null) {
            HomeBottomData.StarerMode starter = bottomData.starter;
            if (starter != null) {
                setStarterList(starter.list);
            }
        }
    }

    // 添加新会话事件
    public static class AddSessionRunnable implements Runnable {
        public final MainFragment mainFragment;

        public AddSessionRunnable(MainFragment mainFragment) {
            this.mainFragment = mainFragment;
        }

        @Override
        public void run() {
            // The runnable is posted with a 300ms delay, so it skips the event once the fragment
            // has no activity.
            if (mainFragment.getActivity() == null) {
                return;
            }
            EventBus.getDefault().postSticky(new LoginSuccessEvent("add_new_seesion"));
        }
    }

    // 回调：保存返回的文件地址
    public static class TextResultCallback implements UploadManager.UploadCallback {
        public final MainFragment mainFragment;

        public TextResultCallback(MainFragment mainFragment) {
            this.mainFragment = mainFragment;
        }

        @Override
        public void onUploadResult(boolean result, String fileUrl) {
            mainFragment.uploadedFileUrl = fileUrl;
        }
    }

    // 回调：保存返回的文件地址
    public static class TextResultListener implements UploadManager.UploadCallback {
        public final MainFragment mainFragment;

        public TextResultListener(MainFragment mainFragment) {
            this.mainFragment = mainFragment;
        }

        @Override
        public void onUploadResult(boolean result, String fileUrl) {
            mainFragment.uploadedFileUrl = fileUrl;
        }
    }

    /**
     * Hold-to-talk gesture on the voice panel, active only in voice mode. A press starts a 400ms
     * timer; if it fires, recording starts through initVoiceRecord. Releasing earlier cancels the
     * timer and shows a too-short toast; releasing later posts a stop unless the vertical travel
     * counts as a cancel.
     */
    public static class TouchListener implements View.OnTouchListener {
        public final Handler touchHandler = new Handler();
        public final MainFragment mainFragment;
        public boolean longPressTriggered = false; // 标记是否触发了长按事件
        /**
         * Set on ACTION_DOWN and kept for the whole gesture, so the later move and up events are
         * swallowed too.
         */
        public boolean ignoreTouch = false;

        public final Runnable longPressRunnable = new LongPressRunnable(this);

        // 公共访问方法
        public static boolean isLongPressTriggered(TouchListener touchListener) {
            return touchListener.longPressTriggered;
        }

        public static void setLongPressTriggered(TouchListener touchListener,
                                                 boolean triggered) {
            touchListener.longPressTriggered = triggered;
        }

        // 实际执行语音录制停止的方法
        public static void postStopVoiceListen() {
            EventBus.getDefault()
                    .j(new VoiceInputEvent("stop_voice_listen"));
        }

        public TouchListener(MainFragment mainFragment) {
            this.mainFragment = mainFragment;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mainFragment.inputMode == 1) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ignoreTouch = MainFragment.shouldIgnoreTouch(mainFragment);
                    if (ignoreTouch) {
                        return true;
                    }
                    SettingsUtils.refresh(AppContext.getInstance()
                            .getContext());
                    MainFragment.setVoicePressing(mainFragment, false);
                    longPressTriggered = false; // 重置长按事件标志
                    MainFragment.setStartY(mainFragment, event.getY());
                    // 400ms is the hold time before recording begins.
                    touchHandler.postDelayed(longPressRunnable, 400L);
                    mainFragment.voiceTextView.setTextColor(Color.parseColor("#0042FF"));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (ignoreTouch) {
                        return true;
                    }
                    mainFragment.voiceTextView.setTextColor(Color.parseColor("#1A2029"));
                    MainFragment.setVoicePressing(mainFragment, false);
                    MainFragment.getInputBackground(mainFragment).setImageResource(R.drawable.icon_input_bg_new);
                    touchHandler.removeCallbacks(longPressRunnable);
                    if (!longPressTriggered) {
                        ToastUtils.show(mainFragment.getActivity(), "长按时间太短");
                    } else {
                        float endY = event.getY();
                        // The release check uses -50 on the vertical travel from startY, while
                        // moves use -200 to update the pressing state.
                        boolean isOutSide = TouchUtils.isCancelRecord(endY - MainFragment.getStartY(mainFragment), -50);
                        if (!isOutSide) {
                            //手指离开屏幕停止语音录制
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                postStopVoiceListen();
                            });
                        }

                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (ignoreTouch) {
                        return true;
                    }
                    float currentY = event.getY();
                    float deltaY = currentY - MainFragment.getStartY(mainFragment);
                    if (!MainFragment.isVoiceRecording(mainFragment)) {
                        MainFragment.setVoicePressing(mainFragment, TouchUtils.isCancelRecord(deltaY, -200));
                    }

                }
            }
            // Returning true for every event keeps the whole gesture on this view, in text mode
            // too.
            return true;
        }

        // 长按事件处理
        public static class LongPressRunnable implements Runnable {
            public final TouchListener touchListener;

            public LongPressRunnable(TouchListener touchListener) {
                this.touchListener = touchListener;
            }

            @Override
            public void run() {
                TouchListener.setLongPressTriggered(touchListener, true);
                if (TouchListener.isLongPressTriggered(touchListener)) {
                    touchListener.mainFragment.initVoiceRecord();
                }
            }
        }
    }
}
