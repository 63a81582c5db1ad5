/*
 * Runs a live tutoring call screen that connects to an RTC room and mirrors call state into a
 * control fragment. launch builds the intent, and onCreate reads its extras, makes the window full
 * screen and attaches K12ControlFragment. On retry, requestRtcToken fetches LiveChatData from
 * LiveCallDataSource, and joinRtcRoom creates, initializes and joins an RtcRoom. Engine callbacks
 * then update shared fields (rtcEngine, callMode, micState, connected, callState) and forward
 * changes to the fragment; status 99 tears the engine down. Accelerometer readings drive the
 * engine's screen orientation, and while picture editing is shown a 500 ms loop streams snapshots
 * of picEditView.
 */
package com.torrator.qingyan.call.k12;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrator.qingyan.bean.voicecall.LiveChatData;
import com.torrator.qingyan.call.CallMode;
import com.torrator.qingyan.call.R;
import com.torrator.qingyan.call.View.XCameraMuteView;
import com.torrator.qingyan.call.View.XVoiceMuteView;
import com.torrator.qingyan.call.piceditor.XIMGView;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.LiveCallDataSource;

import io.agora.base.internal.ContextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rtc.RtcRoom;
import rtc.ScreenOrientation;
import rtc.RtcResultCallback;
import rtc.RtcEngineFactory;
import rtc.CallEventListener;

import app.util3.MainThreadHandler;
import app.util3.BackUrlUtil;
import app.util3.AudioUtils;
import app.util3.ToastUtils;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import androidx.activity.result.ActivityResultLauncher;
import debug.DebugInfoAdapter;
import capture.ViewBitmapCapturer;
import helper.PermissionHelper;
import app.logging.Logger;
import floatwindow.FloatWindowManager;
import gravity.FloatGravity;
import androidx.core.app.ActivityOptionsCompat;

/**
 * Acts as the engine's event listener (it is passed to rtcEngine.init) and as the accelerometer
 * listener, registered only between onResume and onPause.
 */
public class K12Activity extends AppCompatActivity
        implements CallEventListener, SensorEventListener {
    /**
     * Receives the engine's own user video in video mode, via subscribeRemoteStream.
     */
    public View mainContainer;
    public K12ControlFragment controlFragment;
    /**
     * Set only through setVideoContainer and null until then; subscribeRemoteStream renders the
     * digital-human remote video into it.
     */
    public View floatContainer;

    /**
     * Filled by the token response and reset to null when that request fails; getRoomId returns an
     * empty string while it is null.
     */
    public LiveChatData liveChatData;
    public RtcRoom rtcEngine;
    /**
     * Zero means no successful join yet; onJoinChannel stamps it and finish turns it into a call
     * duration.
     */
    public long callStartTime;

    /**
     * hideCallViews and showCallControls can only force MIC_OFF; onJoinChannel pushes the stored
     * state back to a freshly joined engine.
     */
    public XVoiceMuteView.VoiceMuteState micState = XVoiceMuteView.VoiceMuteState.MIC_ON;
    public XCameraMuteView.CameraMuteState cameraState =
            XCameraMuteView.CameraMuteState.CAMERA_ON;
    /**
     * Sent with the token request, and checked on every snapshot tick, which skips sending while
     * it is false but keeps rescheduling.
     */
    public boolean captureEnabled = true;
    /**
     * Refreshed from the engine only in video mode, on join and on onPauseVideo, and passed to
     * setRemoteVideo for the main container.
     */
    public boolean videoEnabled = false;
    /**
     * Starts as Audio; joinRtcRoom overwrites it with its argument and onCameraStateChanged
     * switches it with the camera.
     */
    public CallMode callMode = CallMode.Audio;
    /**
     * Remote user last reported by onRemoteUserChanged; refreshRemoteVideo targets it and room
     * teardown clears it.
     */
    public String currentUserId;

    public Uri questionUri = null;
    public String grade = null;
    public String agentId = null;
    public String jumpBackUrl = null;

    public SensorManager sensorManager;
    public Sensor accelerometer;
    /**
     * Last orientation sent to the engine; it starts null so the first applyOrientation always
     * forwards, and onDestroy resets it.
     */
    public ScreenOrientation screenOrientationMode;

    // debug信息展示
    public boolean debugEnabled = true;
    /**
     * Created only when debugEnabled; logToDebugPanel returns early otherwise, so a null adapter
     * is never touched.
     */
    public DebugInfoAdapter debugAdapter;
    public ListView debugInfoList;
    /**
     * Sequence number prefixed to each debug line, starting at 1 and incremented on the UI thread.
     */
    public int logIndex = 1;
    /**
     * Main-looper handler shared by the scroll debounce and the snapshot loop, so removeCallbacks
     * on it cancels either pending task.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    // 待截取的图片
    public Bitmap snapshot;


    public XIMGView picEditView;
    /**
     * Reposts itself every 500 ms until removed from handler; each scheduleSnapshot call replaces
     * it with a new instance.
     */
    public Runnable captureRunnable;
    public ImageView testImageView;

    // 滚动到最新日志的任务
    public Runnable scrollToBottomTask =
            new Runnable() {
                @Override
                public void run() {
                    // The task runs 100 ms after being posted, so the activity may already be
                    // closing.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // Scrolls to the item count, the position just past the last log line; with no
                    // adapter it falls back to 0.
                    debugInfoList.smoothScrollToPosition(
                            debugAdapter == null ? 0 : debugAdapter.getCount());
                }
            };

    /**
     * onJoinChannel sets 1 and hangUp sets 2; while it is 2, a status 99 closes the screen
     * directly in onCallStatusChanged.
     */
    public int callState = 0; // 0 通话建立中，1 通话已建立 2 用户挂断
    // 远端是否已连接
    public boolean connected = false;

    /**
     * 启动Activity
     *
     * @param activity 调用页
     * @param callMode 类型
     * @param copyBackExtras 是否携带回跳参数
     * @param questionUri 问题Uri
     * @param agentId 智能体id
     * @param grade 年级
     * @param launcher activity
     */
    public static void launch(
            Activity activity,
            String callMode,
            boolean copyBackExtras,
            Uri questionUri,
            String agentId,
            String grade,
            ActivityResultLauncher launcher) {
        // Optional extras are added only when non-null, so handleIntent reads null for any that
        // were omitted.
        Intent intent = new Intent();
        intent.setClassName(activity, K12Activity.class.getName());
        intent.putExtra("param_call_mode", callMode);
        if (questionUri != null) {
            intent.putExtra("param_question_uri", questionUri);
        }
        if (agentId != null) {
            intent.putExtra("param_agent_id", agentId);
        }
        if (grade != null) {
            intent.putExtra("param_grade", grade);
        }
        // Copies the back-navigation extras from the caller's own intent, so the back button can
        // be reproduced on this screen.
        if (copyBackExtras) {
            BackUrlUtil.copyBackExtras(activity.getIntent(), intent);
        }
        // 输入动画
        launcher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_in_up, R.anim.slide_out_down));
    }

    // activity启动方法
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the call as not yet joined, so finish reports a duration of 0 until onJoinChannel
        // succeeds.
        callStartTime = 0;
        // Replaces the field's default of true with the configured flag before any view is built.
        debugEnabled = AppConfig.getInstance().isDebugEnabled(this);

        // hide status and navigation bar
        Window window = getWindow();
        // Lets content draw under the system bars; the immersive-sticky flags below hide the bars,
        // which reappear briefly after a swipe.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // 处理intent中的相关参数
        handleIntent();

        // 状态栏和虚拟按键栏透明
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_call_k12_4o);

        mainContainer = findViewById(R.id.main_container);
        debugInfoList = findViewById(R.id.debug_info_list);
        // The adapter exists only in debug mode; the list is still looked up but is hidden when
        // debug is off.
        if (debugEnabled) {
            debugAdapter = new DebugInfoAdapter(this);
            debugInfoList.setAdapter(debugAdapter);
        }
        debugInfoList.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
        picEditView = findViewById(R.id.pic_edit_view);
        testImageView = findViewById(R.id.test_img_view);
        // 初始化控制栏
        initControlFragment();
        // 设置初始通话状态
        restartCallFlow(false);

        // 初始化感应器
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The device may have no accelerometer, leaving it null; onResume checks both the manager
        // and the sensor before registering.
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    /**
     * The tag given here is the one onStop uses to dismiss this floating window.
     */
    public final void showFloatBackBtn(String btnName) {
        FloatWindowManager.with(this)
                .setLayout(R.layout.view_float_return_btn_dark_4o, view -> bindFloatBackButton(btnName, view))
                .setGravity(FloatGravity.LEFT)
                .setDraggable(true)
                .setTag("float_window_return")
                .show();
    }

    /**
     * Shows the resolved button name; tapping anywhere on the floating view opens jumpBackUrl.
     */
    private void bindFloatBackButton(String btnName, View view) {
        TextView back = view.findViewById(R.id.tv_back);
        back.setText(btnName);
        view.setOnClickListener(this::onFloatBackClick);
    }

    private void onFloatBackClick(View v) {
        // jumpBackUrl stays null unless handleIntent found a valid URL, so BackUrlUtil receives
        // null in that case.
        BackUrlUtil.openBackUrl(jumpBackUrl, this);
    }

    public void initControlFragment() {
        // Permissions are requested on every call, but the fragment is built only once and keeps
        // its questionUri argument.
        PermissionHelper.requestPermissions(this, this);
        if (controlFragment == null) {
            controlFragment = new K12ControlFragment();
            Bundle b = new Bundle(1);
            b.putParcelable("param_question_uri", questionUri);
            controlFragment.setArguments(b);
        }

        // Video-mode flags follow the callMode in place at call time; capture is always switched
        // on.
        controlFragment.setVideoCallMode(callMode == CallMode.Video);
        controlFragment.setCaptureEnabled(true);
        controlFragment.setVideoEnabled(callMode == CallMode.Video);
        showFragment(controlFragment);
    }

    public void subscribeRemoteStream(boolean subToAll) {
        if (rtcEngine == null) {
            return;
        }
        // This local is the engine's own user id and hides the currentUserId field within this
        // method.
        String currentUserId = rtcEngine.getCurrentUserId();
        // 如果是视频通话， 则订阅当前用户视频到主容器
        if (callMode == CallMode.Video) {
            // In video mode the own user's stream goes to the main container, using the current
            // videoEnabled flag.
            rtcEngine.setRemoteVideo(currentUserId, mainContainer, false, videoEnabled);
        }

        // 判断是否有远端数字人
        if (!subToAll) {
            return;
        }

        // 如果是数字人，则需要展示到浮窗容器中
        if (liveChatData.isDigitalHuman()) {
            // 订阅其他用户视频到小窗容器中
            List<String> otherUser = rtcEngine.getUserList();
            // Walks the user list from its end and takes the first id that is not the own id, then
            // stops, so only one stream reaches the float container. Example: users [A, B, C] with
            // own id C selects B.
            for (int pos = otherUser.size() - 1; pos >= 0; pos--) {
                String targetUserId = otherUser.get(pos);
                if (TextUtils.equals(currentUserId, targetUserId)) {
                    continue;
                }
                // 把这个视频推送到浮窗
                rtcEngine.setRemoteVideo(targetUserId, floatContainer, true, false);
                break;
            }
        }
    }

    public void switchRemoteStream(String currentUserId) {
        if (rtcEngine == null) {
            return;
        }
        // Calls setRemoteVideo for that user with no container and both flags false; it is a no-op
        // before an engine exists.
        rtcEngine.setRemoteVideo(currentUserId, null, false, false);
    }

    public void restartCallFlow(boolean isRetry) {
        // 通知通话状态为1
        onCallStatusChanged(1, "", "");
        if (!isRetry) {
            return;
        }

        requestRtcTokenDelayed();
    }

    public void joinRtcRoom(String roomId, String userId, String token, CallMode callMode) {
        // An empty token returns before anything changes, so callMode and the engine stay as they
        // were.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        this.callMode = callMode;
        boolean isDigitalHuman = liveChatData != null && liveChatData.isDigitalHuman();
        boolean isVideoCall = (this.callMode == CallMode.Video);

        // 初始化RtcEngine
        if (rtcEngine == null) {
            // The engine object is reused when it already exists, as after onHangupRequested, but
            // init runs on every join.
            rtcEngine = RtcEngineFactory.create();
        }

        // 初始化引擎
        rtcEngine.init(this, this, isDigitalHuman);
        // 设置默认的模式为竖屏
        applyOrientation(ScreenOrientation.PORTRAIT);

        // This callback only logs a failure or warns about a muted device; the timer, publishing
        // and subscriptions happen in onJoinChannel.
        rtcEngine.joinChannel(
                roomId,
                userId,
                token,
                true,
                true,
                isVideoCall,
                new RtcResultCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        if (code != 0) {
                            Logger.error("chatglm_rtc", "failed to join RTCEngine." + "code:" + code);
                            return;
                        }
                        // 设备静音时提示打开音量
                        if (AudioUtils.isMuted()) {
                            ToastUtils.showToastOnMain(
                                    AppContext.getInstance().getContext(), "小智连线成功，请打开设备音量");
                        }
                    }
                });

        // 控制层处理入口
        controlFragment.setLiveChatData(liveChatData);
    }

    @Override
    public void sendMessage(String resultContent, String status) {
        // Outgoing data is dropped without notice while no engine exists.
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.sendMessage(resultContent, status);
    }

    @Override
    public void sendTextCommand(String question) {
        // Empty text is dropped before the engine check; the same order applies in sendCommand.
        if (TextUtils.isEmpty(question)) {
            return;
        }
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.sendTextCommand(question);
    }

    @Override
    public void sendCommand(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.sendCommand(message);
    }

    @Override
    public void onFocusPoint(float x, float y) {
        // Forwards the focus point unchanged; it is ignored before an engine exists.
        if (rtcEngine != null) {
            rtcEngine.setFocus(x, y);
        }
    }

    public final void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment held the container; commit is asynchronous, so the
        // fragment attaches later.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    // 激活Rtc环境
    public final void requestRtcTokenDelayed() {
        // 延迟500ms后请求token
        new MainThreadHandler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Runs 500 ms after requestRtcTokenDelayed posts it, on the main
                                // thread.
                                requestRtcToken();
                            }
                        },
                        500);
    }

    public final void requestRtcToken() {
        onStatusMessage("get rtc token start >>>");
        Analytics.getInstance().sendClick("detail", "voice_call_enter");
        // The session id from AppConfig, captureEnabled, agentId and grade from the intent all go
        // into the live-chat request.
        String sessionId = AppConfig.getInstance().getSessionId();
        LiveCallDataSource.INSTANCE.getLiveChat(
                sessionId,
                captureEnabled,
                "1",
                agentId,
                grade,
                new AMRetrofitCallback<LiveChatData>() {
                    @Override
                    public void success(LiveChatData liveChatInfo) {
                        handleLiveChat(liveChatInfo);
                    }

                    @Override
                    public void failed(int code, final String errorMessage) {
                        // Builds one message that goes to both the warning log and the debug
                        // panel.
                        String exceptionStr = "get rtc token onFailure: errorCode" + code + ", errorMsg:" + errorMessage;
                        // Cleared so that getRoomId, and therefore the finish result, reports an
                        // empty room id after a failure.
                        liveChatData = null;
                        Logger.warn("chatglm_rtc", exceptionStr);
                        onStatusMessage(exceptionStr);
                        // 标记房间已销毁
                        onCallStatusChanged(99, "server", code + "");
                        // 特定错误码需要提示用户
                        String extra = "else";
                        // Sets the analytics tag to "device" for 10133, "user" for 10132 and
                        // "else" otherwise; both named codes toast the server message, or a fixed
                        // fallback when it is empty. Example: 10132 with an empty message gives
                        // tag "user" and the fallback text.
                        if (code == 10133) {
                            extra = "device";
                            String info = errorMessage;
                            if (TextUtils.isEmpty(errorMessage)) {
                                info = "同一账号最多支持两台设备在线";
                            }
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), info);
                        } else if (code == 10132) {
                            extra = "user";
                            String info = errorMessage;
                            if (TextUtils.isEmpty(errorMessage)) {
                                info = "人气太旺，稍等片刻";
                            }
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), info);
                        }
                        // 上报异常
                        Map<String, String> extras = new HashMap<>();
                        extras.put("ct", "voice_call_error");
                        extras.put("ctvl", "audio");
                        extras.put("extra", extra);
                        Analytics.getInstance().sendPerfWithParams("voicecall", extras);
                        // Stops before the join attempt below when the activity is already
                        // closing.
                        if (isFinishing()) {
                            return;
                        }
                        if (isDestroyed()) {
                            return;
                        }

                        // 兼容异常情况下，直接加入房间
                        joinRtcRoom("", "", "", callMode);
                    }

                    // A null response calls finish, which makes isFinishing true, so the guard
                    // below returns before liveChatData is dereferenced.
                    public void handleLiveChat(LiveChatData data) {
                        liveChatData = data;
                        if (liveChatData == null) {
                            onStatusMessage("failed to get rtc token, e: response is null.");
                            finish();
                        }
                        // UI已经销毁的话就不处理了
                        if (isFinishing()) return;
                        if (isDestroyed()) return;

                        String roomId = liveChatData.getRoom_id();
                        String userId = liveChatData.getUser_id();
                        String token = liveChatData.getAuth_token();
                        String type = liveChatData.getRtc_type();
                        // uid is parsed only for the single rtc type tested here and stays 0 on a
                        // non-numeric id; it is used only in the log line below.
                        int uid = 0;
                        if (!TextUtils.isEmpty(liveChatData.getRtc_type())
                                && liveChatData.getRtc_type().equals("agora")) {
                            try {
                                uid = Integer.parseInt(userId);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        // The token is shown as *** when present and as empty otherwise, so the
                        // debug panel never displays it.
                        String msg =
                                "response "
                                        + type
                                        + " roomID: "
                                        + roomId
                                        + ", userId: "
                                        + userId
                                        + ", uid: "
                                        + uid
                                        + ", token: "
                                        + (TextUtils.isEmpty(token) ? "" : "***");
                        onStatusMessage(msg);
                        // Joins with the activity's current callMode, not a mode taken from the
                        // response.
                        joinRtcRoom(roomId, userId, token, callMode);
                    }
                });
    }

    public final boolean isMicMuted() {
        // Only MIC_OFF counts as muted.
        return micState == XVoiceMuteView.VoiceMuteState.MIC_OFF;
    }

    // 重载退出方法
    @Override
    public void finish() {
        // Always returns RESULT_OK, including after errors, with the call duration in ms and the
        // room id.
        Intent result = new Intent();

        long timestamp = 0;
        // Duration is now minus the join time, for example 61000 - 1000 = 60000; it stays 0 when
        // no join succeeded.
        if (callStartTime != 0) {
            timestamp = System.currentTimeMillis() - callStartTime;
        }

        result.putExtra("param_voice_call_timestamp", timestamp);
        result.putExtra("param_voice_call_room_id", getRoomId());

        setResult(RESULT_OK, result);
        super.finish();
    }

    // 接口实现区
    @Override
    public void onUserOnline(String rtcUserId, int uId) {
        // Both this callback and onUserOffline log the event, then call logRoomInfo.
        logToDebugPanel("on user online: " + rtcUserId);
        logRoomInfo();
    }

    @Override
    // 小智已下线，已将通话断开
    public void onUserOffline(String rtcUserId) {
        // Detaches the departed user's video, reports status 99, then destroys the engine.
        logToDebugPanel("on user offline: " + rtcUserId);
        logRoomInfo();

        switchRemoteStream(rtcUserId);

        // If this runs on the main thread, runOnUiThread inside onCallStatusChanged performs the
        // teardown at once and sets rtcEngine to null, so the check below returns.
        onCallStatusChanged(99, "business", "error_1006");
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.destroy();
    }

    @Override
    public void onUserVolumeChanged(String rtcUserId, int volume) {
        // For non-digital-human calls volume is always forwarded; for a digital human it waits
        // until onRemoteVideoStarted has set connected.
        if (!liveChatData.isDigitalHuman()) {
            if (controlFragment == null) {
                return;
            }
            controlFragment.updateVolume(rtcUserId, volume);
            return;
        }
        if (!connected) {
            return;
        }
        if (controlFragment == null) {
            return;
        }
        controlFragment.updateVolume(rtcUserId, volume);
    }

    public void onError(String rtcUserId) {}

    /**
     * Returns before posting anything when debug is off.
     */
    public final void logToDebugPanel(final String msg) {
        if (!debugEnabled) {
            return;
        }
        // Posts to the UI thread, so the adapter and logIndex are only touched there and this
        // method can be called from any thread.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        String logMsg = logIndex + ": " + msg;
                        debugAdapter.addLog(logMsg);
                        Logger.info("chatglm_rtc, 4o:" + logMsg);
                        logIndex++;
                    }
                });
        // 防抖，100ms内多次日志只滚动一次
        handler.removeCallbacks(scrollToBottomTask);
        handler.postDelayed(scrollToBottomTask, 100);
    }

    @Override
    public void onMicStateChanged(boolean enabled) {
        // Without an engine the request is ignored and micState is not updated either.
        if (rtcEngine == null) {
            return;
        }

        if (enabled) {
            micState = XVoiceMuteView.VoiceMuteState.MIC_ON;
        } else {
            micState = XVoiceMuteView.VoiceMuteState.MIC_OFF;
        }
        rtcEngine.setMicEnabled(enabled, null);
    }

    @Override
    public void onAudioLevel(float volume) {
        // Forwards the reported level to the engine's zoom, unchanged.
        if (rtcEngine != null) {
            rtcEngine.setZoom(volume);
        }
    }

    @Override
    public void onRemoteVideoStarted() {
        // From here on, digital-human volume updates reach the fragment.
        connected = true;
        controlFragment.setRemoteConnected(true);
    }

    @Override
    public void hangUp() {
        // Set before hanging up, so a later status 99 closes the screen instead of updating the
        // fragment.
        callState = 2;
        if (rtcEngine == null) {
            finish();
            return;
        }

        rtcEngine.hangUp(
                new RtcResultCallback() {
                    @Override
                    public void onResult(int code, String msg) {
                        // A failed hang-up leaves the activity open; only code 0 finishes it.
                        if (code != 0) {
                            return;
                        }
                        Logger.debug("chatglm_rtc onHangUp called, code:" + code + ", msg:" + msg);
                        finish();
                    }
                });
    }

    /**
     * 监听视频流对齐接口，当视频对齐后，false为音频，true为视频
     *
     * @param hasVideoStream
     */
    @Override
    public void onRemoteUserChanged(String userId, boolean hasVideoStream) {
        // Stored so refreshRemoteVideo can target this user later.
        currentUserId = userId;

        if (hasVideoStream) {
            // hasVideoStream is true on this path, so the float container is also filled for a
            // digital human.
            subscribeRemoteStream(hasVideoStream);
            return;
        }

        switchRemoteStream(userId);
    }

    @Override
    public void onCameraStateChanged(boolean isOn) {
        // 视频模式支持开关
        if (rtcEngine == null) {
            // Camera toggles are ignored until an engine exists, so callMode does not change then.
            return;
        }
        rtcEngine.setCameraEnabled(isOn, null);

        // Keeps callMode in step with the camera; turning it on subscribes only the main
        // container, and turning it off goes through refreshRemoteVideo.
        callMode = isOn ? CallMode.Video : CallMode.Audio;
        if (isOn) {
            subscribeRemoteStream(false);
        } else {
            // 暂停视频流
            refreshRemoteVideo();
        }

        if (controlFragment == null) {
            return;
        }

        // 同步更新画面状态
        if (picEditView.getVisibility() == View.VISIBLE) {
            hideCallViews(isMicMuted());
        }
        controlFragment.setVideoEnabled(isOn);
    }

    // 通话状态变化，99 表示房间销毁
    @Override
    public void onCallStatusChanged(final int status, final String level, final String code) {
        Logger.info("XRtcEngineImpl, activity  onCallStatusChanged called, callStatus:" + status);
        // After a user hang-up (callState 2), room destruction closes the screen without updating
        // the fragment.
        if (callState == 2 && status == 99) {
            finish();
            return;
        }
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (controlFragment == null) {
                            return;
                        }
                        // Every status reaches the fragment; only 99 continues to the teardown
                        // below.
                        controlFragment.updateCallStatus(status, level, code);

                        if (status != 99) {
                            return;
                        }
                        // 只有在房间销毁的时候，才会进行这些动作
                        if (rtcEngine == null) {
                            return;
                        }
                        // Destroys and drops the engine and resets remote state, so a later join
                        // creates a new engine through RtcEngineFactory.
                        rtcEngine.destroy();
                        rtcEngine = null;
                        currentUserId = null;
                        connected = false;
                    }
                });
    }

    @Override
    public void onStatusMessage(String msg) {
        // Every message goes to the debug panel, including empty ones, before the empty check.
        logToDebugPanel(msg);
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // 收到 stop_bitmap 指令时隐藏测试图
        if (msg.indexOf("stop_bitmap") >= 0) {
            testImageView.setVisibility(View.GONE);
        }
    }

    /**
     * 处理Intent里面的参数
     */
    public final void handleIntent() {
        Intent intent = getIntent();

        // Extras that launch omitted come back null.
        questionUri = intent.getParcelableExtra("param_question_uri");
        agentId = intent.getStringExtra("param_agent_id");
        grade = intent.getStringExtra("param_grade");

        //  处理回退按钮的名字和逻辑
        String url = intent.getStringExtra("jmlink_back_url");
        // jumpBackUrl is set only for a URL that BackUrlUtil accepts; otherwise it stays null and
        // onBackPressed falls back to normal exit.
        if (BackUrlUtil.isValidBackUrl(url)) {
            jumpBackUrl = url;
        }
        String buttonName =
                BackUrlUtil.resolveButtonName(url, intent.getStringExtra("jmlink_back_btn_name"));
        // The floating back button is shown only when a back URL extra exists and the resolved
        // name is non-empty.
        if (url == null || buttonName.isEmpty()) return;
        showFloatBackBtn(buttonName);
    }

    public final String getRoomId() {
        // Returns an empty string, never null, when there is no room data.
        if (liveChatData == null) {
            return "";
        }
        return liveChatData.getRoom_id();
    }

    public void logRoomInfo() {
        if (rtcEngine == null) {
            return;
        }
        String msg = "RoomId: " + rtcEngine.getRoomId() + "\n\n";
        msg += "CurrentUser: " + rtcEngine.getCurrentUserId();
        List<String> targetUserId = rtcEngine.getRemoteUserList();
        if (targetUserId.size() > 0) {
            msg += "\n\n" + "RemoteUser: ";
            for (String userId : targetUserId) {
                msg += (userId + ", ");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only while resumed, paired with onPause, stops sensor callbacks in the
        // background.
        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager == null) {
            return;
        }
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // z is read but not used; only the x/y comparison chooses the orientation.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // The larger horizontal axis means landscape, with its sign choosing the side. Example:
        // x=9.0, y=1.0 gives LANDSCAPE_LEFT; x=0.5, y=-9.5 gives REVERSE_PORTRAIT; |x| equal to
        // |y| falls to the portrait branch.
        if (Math.abs(x) > Math.abs(y)) { // 处于横屏状态
            if (x > 0) {
                applyOrientation(ScreenOrientation.LANDSCAPE_LEFT);
            } else {
                applyOrientation(ScreenOrientation.LANDSCAPE_RIGHT);
            }
        } else {
            if (y > 0) { // 处于竖屏状态
                applyOrientation(ScreenOrientation.PORTRAIT);
            } else {
                applyOrientation(ScreenOrientation.REVERSE_PORTRAIT);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    public final void applyOrientation(ScreenOrientation orientation) {
        // Calls before the engine exists are dropped, and repeated orientations are filtered, so
        // frequent sensor events only forward actual changes.
        if (rtcEngine == null) {
            return;
        }
        if (screenOrientationMode == orientation) {
            return;
        }
        screenOrientationMode = orientation;
        Logger.info("dev2026 onDeviceOrientationChanged called,mScreenOrientationMode: "
                + screenOrientationMode);
        rtcEngine.setScreenOrientation(screenOrientationMode);
    }

    @Override
    public void onHangupRequested() {
        // The engine is destroyed but kept in the field, so the retry below reuses that object and
        // calls init again.
        if (rtcEngine != null) {
            rtcEngine.destroy();
        }
        // Reports status 1 and, as a retry, fetches a new token after 500 ms.
        restartCallFlow(true);
    }

    @Override
    public void onRetryRequested() {
        // Fetches a new token after the 500 ms delay without resetting status.
        requestRtcTokenDelayed();
    }

    public void refreshRemoteVideo() {
        if (rtcEngine == null) {
            return;
        }

        // 数字人通话时按当前用户处理
        if (!liveChatData.isDigitalHuman()) {
            rtcEngine.startAudio();
        } else {
            rtcEngine.setRemoteVideo(currentUserId, null, false, false);
        }
    }

    @Override
    public void onJoinChannel(int code, String channel, String account, int elapsed) {
        logToDebugPanel("on join channel result: " + code);
        // Only code 0 starts the call; any other code is just logged.
        if (code == 0) {
            // The start time and callState are set before the engine check, so a successful join
            // is recorded even if the engine is already gone.
            callStartTime = System.currentTimeMillis();
            callState = 1;
            if (rtcEngine == null) {
                return;
            }
            // 视频通话时记录视频是否开启
            if (callMode == CallMode.Video) {
                videoEnabled = rtcEngine.isVideoEnabled();
            }

            subscribeRemoteStream(false);

            rtcEngine.publish(false, true, null);

            // Pushes the stored mute state to the engine. Example: muted earlier gives
            // onMicStateChanged(false).
            onMicStateChanged(!isMicMuted());
        }
    }

    // 关闭截图推流
    @Override
    public final void hideCallViews(boolean updateMic) {
        // Hides the editor and stops both the snapshot loop and engine capture; updateMic can only
        // switch the mic flag off.
        picEditView.setVisibility(View.GONE);
        if (updateMic) {
            micState = XVoiceMuteView.VoiceMuteState.MIC_OFF;
        }
        cancelSnapshot();
    }

    // 开启截图推流
    @Override
    public final void showCallControls(boolean updateMic) {
        // The editor is refreshed before it is shown; null means each tick captures the view
        // itself.
        picEditView.refresh();
        picEditView.setVisibility(View.VISIBLE);
        if (updateMic) {
            micState = XVoiceMuteView.VoiceMuteState.MIC_OFF;
        }
        scheduleSnapshot(null);
    }

    public void scheduleSnapshot(Bitmap bitmap) {
        // Engine capture is paused while snapshots are sent.
        if (rtcEngine != null) {
            rtcEngine.pauseCapture();
        }
        // A bitmap passed in is sent on every tick in place of a fresh capture of picEditView.
        snapshot = bitmap;
        captureRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        if (captureEnabled) {
                            Bitmap targetBitmap = snapshot;
                            if (targetBitmap == null) {
                                targetBitmap = ViewBitmapCapturer.capture(picEditView);
                            }
                            if (rtcEngine != null) {
                                rtcEngine.sendSnapshot(targetBitmap);
                            }
                        }
                        // Reschedules itself unconditionally, so the loop runs until
                        // cancelSnapshot or onDestroy removes it.
                        handler.postDelayed(captureRunnable, 500);
                    }
                };
        // The first tick runs 500 ms after scheduling.
        handler.postDelayed(captureRunnable, 500);
    }

    public void cancelSnapshot() {
        // Removes the pending tick, which stops the loop because each tick only reposts itself
        // when it runs.
        handler.removeCallbacks(captureRunnable);
        if (rtcEngine != null) {
            rtcEngine.stopCapture();
        }
    }

    @Override
    public void onMessage(String text) {
        // controlFragment里执行了一半就销毁了，拦一下
        if (controlFragment == null || controlFragment.isDetached()) {
            Logger.error("chatglm_rtc", "failed to sendContentToH5, fragment is null or isDetached");
            return;
        }
        controlFragment.sendContentToH5(text);
    }

    @Override
    public void onPauseVideo() {
        if (rtcEngine != null) {
            // Pauses video, then rereads the engine's video flag in video mode so later
            // subscriptions use it.
            rtcEngine.pauseVideo();
            if (callMode == CallMode.Video) {
                videoEnabled = rtcEngine.isVideoEnabled();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the engine, stops the snapshot loop and resets call state before the framework
        // destroys the activity.
        if (rtcEngine != null) {
            rtcEngine.destroy();
        }
        if (handler != null && captureRunnable != null) {
            handler.removeCallbacks(captureRunnable);
            captureRunnable = null;
        }
        snapshot = null;
        rtcEngine = null;
        screenOrientationMode = null;
        // Releases the RTC SDK's context helper together with the engine.
        ContextUtils.uninitialize();
        connected = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With a back URL, back opens it and this activity stays; otherwise the engine is released
        // and default handling runs finish.
        if (jumpBackUrl != null) {
            BackUrlUtil.openBackUrl(jumpBackUrl, this);
        } else {
            // 无回跳时走原有退出逻辑
            if (rtcEngine != null) {
                rtcEngine.destroy();
            }
            rtcEngine = null;
            super.onBackPressed();
        }
    }

    @Override
    public void onEngineError(int reason) {
        // Any engine error closes the screen, and the result still carries RESULT_OK with the
        // duration.
        finish();
    }

    @Override
    public void setVideoContainer(FrameLayout videoContainerSmall) {
        // The fragment supplies the small container; digital-human video goes there in
        // subscribeRemoteStream.
        floatContainer = videoContainerSmall;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The tag matches the one used in showFloatBackBtn, so the floating back button goes away
        // whenever the screen is stopped.
        FloatWindowManager.dismiss("float_window_return", true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Failures while saving state are logged instead of ending the process.
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            Logger.exception("K12Activity#onSaveInstanceState", e);
        }
    }
}
