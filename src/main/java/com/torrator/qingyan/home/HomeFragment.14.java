package com.torrator.qingyan.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.PhotoRequestFragment;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.AssistantTTSConfig;
import com.torrator.qingyan.bean.chatdata.ChatData;
import com.torrator.qingyan.bean.chatdata.ChatLeftData;
import com.torrator.qingyan.bean.chatdata.ChatOpenVipData;
import com.torrator.qingyan.bean.chatdata.ChatRequestParam;
import com.torrator.qingyan.bean.chatdata.ChatTextData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.core.webview.AMWebview;
import com.torrator.qingyan.core.widget.dialog.VoiceCallFeedbackDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.PreviewDialogFragment;
import com.torrator.qingyan.core.widget.photoview.preview.ImagePreviewBuilder;
import com.torrator.qingyan.core.widget.PromptSlotEditText;
import com.torrator.qingyan.home.quaderio.feature.BaseHomeFragment;
import com.torrator.qingyan.homepager.ChatPagerActivity;
import com.torrator.qingyan.homepager.HaiPaiChatPagerActivity;
import adapter.FileHelper;
import audio.AudioPlayer;
import app.util.DeviceChecks;
import app.dialog.CustomAlertDialog;
import event.AiTypeEvent;
import app.logging.Logger;
import app.agent.ScreenshotObserver;
import androidx.core.view.ViewCompat;
import chat.upload.InputController;
import chat.upload.UploadFileManager;
import app.util3.AppConfig;
import app.util3.BottomSheetMenu;
import app.util3.OpenVideoEvent;
import app.util3.Analytics;
import app.voice.VoiceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.core.view.WindowInsetsCompat;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Base chat home screen. It ties the web view, input box, uploads, TTS and permission dialogs to
 * the fragment lifecycle. Whatever onResume registers or announces, onPause removes or reverses.
 */
public abstract class HomeFragment extends BaseHomeFragment {
    public LinearLayout attachLayout;
    public AssistantTTSConfig ttsConfig;
    public LinearLayout bottomLayout;
    public FileHelper chatAdapter;
    public boolean initialized;
    public AudioPlayer ttsPlayer;
    public VoiceCallFeedbackDialogFragment voiceCallFeedbackDialog;
    public ImageView iconCamera;
    public boolean hasLocation;
    public LinearLayout closedContainerLayout;
    public boolean isUploading;
    public boolean isSceneChanged;
    public TextView hintTextView;
    public boolean fromChatPage;
    public String background;
    public AMWebview webView;
    public PromptSlotEditText inputEditText;
    public LinearLayout promptLayout;
    public UploadFileManager attachmentManager;
    public InputController inputController;
    public ImageView iconDone;
    public LinearLayout bottomBarLayout;
    public ImageView sendButton;
    public boolean isLiveMode;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public PhotoRequestFragment photoRequestFragment;
    public ScreenshotObserver chatStateHolder;
    public Handler handler;
    public final int pageSize;
    public final int maxImageCount;
    public String lastMessageId;
    public String currentMode;
    public boolean isRecording;
    public boolean cameraAllowed;
    public String agentId;
    public String agentName;
    public String entryPage;
    public float scrollPosition;
    public String defaultAgent;
    public String entryPoint;
    public String chatName;
    public String aiSpecialEffectJson;
    public int chatType;
    public String botFromSource;
    public boolean hideMultiChatMenu;
    public String assistantId2;
    public boolean inputOptimizing;
    public double lastLatitude;
    public CallMode callMode;
    public final ChatBottomPopHelper.ChatBottomHost callbackListener;
    public final String chatMode2;
    public final String agentId2;
    public final String sourceTag;
    public String aiTypeParams;
    public String mAudioToken;
    public String ttsState;
    public boolean isReturningFromPreview;

    public void onMoonEvent(AiTypeEvent aiTypeEvent) {
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        String action = event.getAction();
        // Events with a null or empty action are ignored entirely.
        if (TextUtils.isEmpty(action)) return;
        EventBus.getDefault().removeStickyEvent(event);
        if (action.equals("open_vip_sucess")) {
            String type = event.getType();
            // Posted for every payment type, before the type-specific handling.
            EventBus.getDefault().postSticky(new ChatEvent("add_new_seesion"));
            onShareSuccess2(type);
            if (TextUtils.equals(type, "qingying")) {
                JSONObject jSONObject = new JSONObject();
                // Any put failure is ignored, and the object is sent as far as it was built.
                try {
                    jSONObject.put("goods", "qingying");
                    jSONObject.put("status", "1");
                } catch (Exception e) {
                }
                callWebEvent("payResultStatus", jSONObject.toString());
            } else if (TextUtils.equals(type, "4o")) {
                Analytics.getInstance().sendPerf("VIP", "vip_4o_final_pay");
                // Returning here also skips the VIP row cleanup below.
                if (iconCamera == null) return;
                if (voiceCallFeedbackDialog != null) {
                    voiceCallFeedbackDialog.dismiss();
                }
                // callMode must be set before requestCall so the call starts as video.
                callMode = CallMode.Video;
                requestCall(false);
            } else {
                // For any other type, the global flag is set and an empty payload is sent.
                AppConfig.getInstance().vipPaySuccess = true;
                callWebEvent("payResultStatus", "");
                PreviewDialogFragment dialog = ImagePreviewBuilder.show(getActivity(), false);
                if (dialog != null)
                    dialog.hideCornerIcon();
            }
            // Every ChatOpenVipData row is removed once payment succeeds, whatever the type. This
            // is skipped when the "4o" branch returns early because iconCamera is null.
            if (null != chatAdapter) {
                Iterator<?> iterator = chatAdapter.getItems().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() instanceof ChatOpenVipData) iterator.remove();
                }
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        Logger.debug("lifecycle2024" + this + " , onPause called.");
        callWebEvent("visibilityState", "hidden");
        if (DeviceChecks.isHuawei()
                && null != ViewCompat.getWindowInsetsController(inputEditText)) {
            ViewCompat.getWindowInsetsController(inputEditText).hide(WindowInsetsCompat.Type.ime());
        }
        // The layout listener and screenshot observer are taken down here. onResume registers them
        // again.
        removeLayoutListener();
        resetInputFields();
        if (null != chatStateHolder)
            chatStateHolder.unregisterObserver();
        super.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Each request code gets its own explanation dialog. These are 1000 album, 1001 camera,
        // 1002 microphone, 1003 saving video, 1004 saving image, 1005 location, 1006 camera for
        // the feature named by agentId, and 1007 photo access for screenshots. Only one branch can
        // match a given code.
        if (requestCode == 1002) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("麦克风权限未开启")
                    .setMessage("请授权麦克风权限，以便使用语音功能")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onMicPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onMicPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1001) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("相机权限未开启")
                    .setMessage("请授权相机权限，以便拍照上传")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onCameraPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onCameraPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1006) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("相机权限未开启")
                    .setMessage(
                            String.format("请授权相机权限，以便使用%s功能", agentId))
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onCameraFeaturePermissionCancel(v))
                    .setPositiveButton(
                            "去打开",
                            R.color.phone_code_resend,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Unlike the other dialogs, confirming here closes through the
                                    // bridge and then shows a BottomSheetMenu.
                                    HomeFragment.closeFromBridge(HomeFragment.this);
                                    new BottomSheetMenu(HomeFragment.this.getActivity()).open();
                                }
                            })
                    .show();
        }
        if (requestCode == 1000) {
            Logger.info("---> mCustomerDialog OPEN_IMAGE_ALBUM");
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("相册权限未开启")
                    .setMessage("请授权相册权限，以便上传图片")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onAlbumPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onAlbumPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1003) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("存储权限未开启")
                    .setMessage("请授权相册权限，以便将视频保存至相册")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onSaveVideoPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onSaveVideoPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1007) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("开启照片访问权限")
                    .setMessage("开启后，您可快捷分享截屏")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onScreenshotPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onScreenshotPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1004) {
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("存储权限未开启")
                    .setMessage("请授权相册权限，以便将图片保存至相册")
                    .setNegativeButton("取消", R.color.phone_code_resend, (v) -> fragment.onSavePhotoPermissionCancel(v))
                    .setPositiveButton("去打开", R.color.phone_code_resend, (v) -> fragment.onSavePhotoPermissionOpen(v))
                    .show();
        }
        if (requestCode == 1005) {
            // A location denial is reported and counted before the dialog appears. The count feeds
            // the rules in buildLocationObject.
            Map<String, String> params = new HashMap<>();
            params.put("ct", "location_auth");
            params.put("ctid", "no");
            Analytics.getInstance().sendClickWithParams("initpage", params);
            onLocationFailed();
            Analytics.getInstance().sendError("location", "getlocation_deny");
            AppConfig.getInstance().setLocationDeniedCount(AppConfig.getInstance().getLocationDeniedCount() + 1);
            HomeFragment fragment = this;
            new CustomAlertDialog(this.getActivity())
                    .build()
                    .reset()
                    .setTitle("开启定位权限")
                    .setMessage("该信息属于敏感个人信息，产品用于提供如推荐地点等基于地理位置的服务")
                    .setNegativeButton("关闭", R.color.phone_code_resend, (v) -> fragment.onLocationPermissionClose(v))
                    .setPositiveButton("去设置", R.color.phone_code_resend, (v) -> fragment.onLocationPermissionSettings(v))
                    .show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Any granted request closes the input panel, whatever its code.
        closeInputPanel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what routes results into onPermissionsGranted and
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until initialization is done, the visibility update is posted to the web view's queue.
        // It then runs after the work already pending there instead of inside onResume.
        if (!initialized) {
            HomeFragment webCall = this;
            webView.webView.post(
                    () -> {
                        webCall.updateWebViewVisibility();
                    });
        }

        // Pairs with the "hidden" event sent in onPause.
        callWebEvent("visibilityState", "visible");
        Logger.debug("lifecycle2024" + this + " , onResume called.");
        registerLayoutListener();
        Logger.debug(
                "--->上传文件管理器 home assistant_id ="
                        + assistantId2
                        + ",  getAgentId()="
                        + getAgentId2());
        // Set again on every resume so uploads and input use the assistant id that is current now.
        attachmentManager.setAssistantId(assistantId2);
        inputController.updateAssistantId(assistantId2);
        initScreenshotListener();
    }

    @AfterPermissionGranted(1005)
    @SuppressLint("MissingPermission")
    public void onSuccessLocation() {
        hasLocation = true;
        getLocation();
    }

    public final String mergeText(String text1, String text2, String text3) {
        StringBuilder builder = new StringBuilder();
        // In "append" mode, text2 is added after text1, and text1 must not be null. In any other
        // mode text1 is dropped and only text2 is returned. Example: ("", ",abc", "append") gives
        // "abc", and ("x", ",abc", "append") gives "x,abc".
        if ("append".equals(text3)) {
            // Drop a leading comma when appending to empty text
            if (text1.isEmpty() && text2 != null && !text2.isEmpty() && text2.charAt(0) == ',') {
                text2 = text2.substring(1);
            }
            builder.append(text1);
            builder.append(text2);
        } else {
            builder.append(text2);
        }

        return builder.toString();
    }

    /**
     * Builds the bot_data extra for ChatPagerActivity from a history JSON string. Missing fields
     * become "" or true. Invalid JSON is only logged, and nothing opens.
     */
    public final void openHistoryChat(String str) {
        try {
            JSONObject barrageAdapter = new JSONObject(str);
            String agentName = barrageAdapter.optString("assistant_id", "");
            String key = barrageAdapter.optString("conversation_id", "");
            JSONObject newSize = new JSONObject();
            newSize.put("assistant_id", agentName);
            newSize.put("id", key);
            newSize.put("bot_key", "history_record_to_bot_details");
            newSize.put("from_chat_page", true);

            newSize.put("botFrom", "agent_history");
            newSize.put("avatar", barrageAdapter.optString("avatar", ""));
            newSize.put("enabled", barrageAdapter.optBoolean("enabled", true));
            newSize.put("name", barrageAdapter.optString("name", ""));
            newSize.put("sharable", barrageAdapter.optBoolean("sharable", true));
            newSize.put("show_msg", barrageAdapter.optString("show_msg", ""));
            newSize.put("show_status", barrageAdapter.optString("show_status", ""));
            newSize.put("user_nickname", barrageAdapter.optString("user_nickname", ""));
            newSize.put("model_version", barrageAdapter.optString("model_version", ""));
            // optString without a fallback yields "" when "bot" is missing.
            newSize.put("key", barrageAdapter.optString("bot"));

            Activity fragmentActivity = getActivity();
            // Nothing is launched when the fragment has no activity or the activity is finishing.
            if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
                fragmentActivity.runOnUiThread(
                        () -> {
                            Intent config = new Intent(fragmentActivity, ChatPagerActivity.class);
                            config.putExtra("bot_key", "history_record_to_bot_details");
                            config.putExtra("bot_data", newSize.toString());
                            HomeFragment.getHistoryAdapter(HomeFragment.this).a(config);
                        });
            }
        } catch (JSONException e) {
            Logger.error("HomeFragment ", " faile to parse open new chat page");
        }
    }

    public void sendInputText() {
        // Keeps the current input text in currentMode before switching to input mode 1.
        currentMode = inputEditText.getText().toString();
        setInputMode(1);
    }

    public final void parseArgument() {
        Bundle bundle = getArguments();
        // Without arguments, every field keeps its current value.
        if (bundle == null) return;
        botFromSource = bundle.getString("model_bot_from");
        entryPoint = bundle.getString("model_pds");
        fromChatPage = bundle.getBoolean("from_chat_page", false);
        chatName = bundle.getString("ctnm", "");
        aiSpecialEffectJson = bundle.getString("extraParams", "");
        chatType = bundle.getInt("lljChatType", 0);
        background = bundle.getString("background", "");
        // May be null when no tts_config was passed.
        ttsConfig = bundle.getParcelable("tts_config");
    }

    public final void registerLayoutListener() {
        // Only one listener is added while the field holds one, so repeated resumes do not stack
        // listeners.
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    HomeFragment.forwardCloseSession(HomeFragment.this);
                }
            };
            inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public boolean isInChatPagerActivity() {
        if (getActivity() != null && getActivity() instanceof ChatPagerActivity) {
            return true;
        }
        return false;
    }

    public final void trackBoxIconClick() {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "box_icon");
        params.put("pdt", defaultAgent);
        params.put("asid", assistantId2);
        Analytics.getInstance().sendClickWithParams("chat", params);
        ChatBottomPopHelper.openPreviewEntry(callbackListener);
    }

    /**
     * Replaces the whole list with one splash row holding the configured subtitle. chatAdapter
     * must be non-null here.
     */
    public final void hideLayoutAnimated() {
        List<Object> items = new ArrayList<>();
        ChatData chatLeftData = new ChatLeftData();
        ArrayList<ChatLeftData> chatTextDataList = new ArrayList<>();
        ChatTextData chatTextData = new ChatTextData();
        chatTextData.subTitle = AppConfig.getInstance().getSubtitle();
        chatTextDataList.add(chatTextData);
        // Set after the item is added to the list. The change still shows because the same object
        // is referenced.
        chatTextData.isOnLongClickEnable = true;
        chatLeftData.data = chatTextDataList;
        chatLeftData.isSplash = true;
        items.add(chatLeftData);
        chatAdapter.setItems(items);
        chatAdapter.notifyDataSetChanged();
    }

    public boolean isImageInputPending() {
        if (getActivity() != null && getActivity() instanceof HaiPaiChatPagerActivity) {
            return true;
        }
        return false;
    }

    /**
     * The start and finish flags are reset before the event is posted. TTS playback is stopped and
     * the keyboard hidden first, and ttsPlayer must be non-null.
     */
    public final void openVoiceInput() {
        AppConfig.getInstance().voiceInputStarted = true;
        AppConfig.getInstance().voiceInputFinished = false;
        ttsPlayer.stop();
        dismissKeyboard();
        EventBus.getDefault().post(new VoiceEvent("open_start_voice_input_view", defaultAgent));
    }

    /**
     * status is a View visibility value applied to the closed container. The prompt row is always
     * hidden, and any pending uploads are cancelled.
     */
    public final void animateAlpha(int status, int alpha) {
        closedContainerLayout.setVisibility(status);
        promptLayout.setVisibility(View.GONE);
        UploadFileManager manager = attachmentManager;
        if (manager != null) {
            manager.cancelAllUploads();
        }
        if (isInputImageEnabled()) {
            callWebEvent("inputImageChangeCallback", "visible");
        }
    }

    /**
     * Builds the location block of a chat request from the permission state, the denial count and
     * the cached coordinates.
     */
    public final ChatRequestParam.LocationObject buildLocationObject() {
        ChatRequestParam.LocationObject location = new ChatRequestParam.LocationObject();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Outcome of the status rules. When location is enabled but not granted: with 3 or fewer
        // denials it gives 2 while uploading with a scene change, 1 while uploading without one,
        // and 0 when not uploading. With 4 or more denials it is always 1. When location is
        // disabled or already granted: 2 if the scene changed, otherwise 0.
        if (AppConfig.getInstance().isLocationEnabled() && !EasyPermissions.hasPermissions(getActivity(), permissions)) {
            // This count is raised by one on each denial of request 1005 in onPermissionsDenied.
            // The fourth denial therefore moves this branch to a fixed status of 1.
            if (AppConfig.getInstance().getLocationDeniedCount() <= 3) {
                if (isUploading) {
                    if (isSceneChanged) {
                        location.setUser_location_status(2);
                    } else {
                        location.setUser_location_status(1);
                    }
                } else {
                    location.setUser_location_status(0);
                }
            } else {
                location.setUser_location_status(1);
            }
        } else {
            if (isSceneChanged) {
                location.setUser_location_status(2);
            } else {
                location.setUser_location_status(0);
            }
        }

        // A value of -1 in either coordinate counts as "no location". Both must differ from -1
        // before the coordinates are sent and is_set_location is true.
        if (AppConfig.getInstance().latitude != -1 && AppConfig.getInstance().longitude != -1) {
            location.setLatitude(AppConfig.getInstance().latitude);
            location.setLongitude(AppConfig.getInstance().longitude);
            location.setIs_set_location(true);
        } else {
            location.setIs_set_location(false);
        }

        return location;
    }

    public final void setAutoSpeakEnabled(boolean enabled) {
        if (enabled) {
            AppConfig.getInstance().setAutoSpeakEnabled(true);
        } else {
            AppConfig.getInstance().setAutoSpeakEnabled(false);
        }
    }
}
