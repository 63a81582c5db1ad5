/*
 * Runs a real-time voice or video call screen around an RtcRoom engine, acting as that engine's
 * CallEventListener and as the host of a ControlFragment that drives the buttons and status
 * display. A token request, scheduled through onCallPrepared(true) or onRetryRequested, leads to
 * requestRtcToken, which fetches room data, then startRtcCall, which creates, initialises and
 * joins the engine; onJoinChannel then publishes streams. A call status of 99 from the engine, a
 * departing remote user or a failed token request destroys the engine and clears its reference.
 * hangUp sets joinState to 2 so that a later status 99 finishes the screen instead. While the edit
 * view is shown, a self-reposting main-thread task sends a bitmap to the engine every 500 ms, and
 * accelerometer readings set the engine's screen orientation; finish returns the call duration and
 * room id.
 */
package com.torrator.qingyan.call;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrator.qingyan.bean.voicecall.LiveChatData;
import com.torrator.qingyan.call.View.XCameraMuteView;
import com.torrator.qingyan.call.View.XCameraSwitchView;
import com.torrator.qingyan.call.View.XPhoneCallBtn;
import com.torrator.qingyan.call.View.XVoiceMuteView;
import com.torrator.qingyan.call.piceditor.XIMGView;
import com.torrator.qingyan.core.widget.dialog.FestivalActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.LiveCallDataSource;

import io.agora.base.internal.ContextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rtc.CallEventListener;
import rtc.RtcEngineFactory;
import rtc.RtcResultCallback;
import rtc.RtcRoom;
import rtc.ScreenOrientation;

import helper.PermissionHelper;
import capture.ViewBitmapCapturer;

import debug.DebugInfoAdapter;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.AudioUtils;
import app.util3.BackUrlUtil;
import app.util3.MainThreadHandler;
import app.util3.ToastUtils;
import app.util3.Analytics;

import floatwindow.FloatWindowManager;

import gravity.FloatGravity;

import app.logging.Logger;

public class MainActivity extends AppCompatActivity implements CallEventListener, SensorEventListener  {

    /**
     * When false, the snapshot loop keeps rescheduling itself but sends nothing; the same flag is
     * also passed to the token request.
     */
    public boolean captureEnabled = true;

    public XIMGView picEditView;

    public ImageView settingButton;

    public View lineButton;

    public ImageView editButton;

    public XCameraSwitchView cameraSwitchButton;

    public View controlBar;

    public XVoiceMuteView voiceMuteButton;

    public XPhoneCallBtn hangupButton;

    public XCameraMuteView cameraMuteButton;

    /**
     * Fixed bitmap for the snapshot loop to send; null makes each tick capture picEditView
     * instead.
     */
    public Bitmap snapshot;

    public XCameraMuteView.CameraMuteState cameraMuteState = XCameraMuteView.CameraMuteState.CAMERA_ON;

    /**
     * Main-looper handler shared by the snapshot loop and the debounced debug-list scroll.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The one active snapshot task; scheduleSnapshot replaces it, and cancelSnapshot and onDestroy
     * remove it from mainHandler.
     */
    public Runnable captureRunnable;

    /**
     * Null before the first start and after any teardown (status 99, remote user offline, hangup
     * request, back press, destroy), so every use checks for null first.
     */
    public RtcRoom rtcEngine;

    /**
     * Container supplied through setVideoContainer; switchRemoteUser shows a second remote user's
     * video in it for digital-human calls.
     */
    public View floatView;

    public View mainContainer;

    /**
     * Cached engine video flag, refreshed only in video mode, and passed to setRemoteVideo for the
     * main container.
     */
    public boolean videoEnabled = false;

    public XVoiceMuteView.VoiceMuteState voiceMuteState = XVoiceMuteView.VoiceMuteState.MIC_ON;

    /**
     * Remote user id from onRemoteUserChanged; resumeAudioCall resumes this user's video in
     * digital-human calls, and a status-99 teardown clears it.
     */
    public String userId;

    /**
     * Last orientation sent to the engine; setScreenOrientation skips repeats of it, and onDestroy
     * clears it.
     */
    public ScreenOrientation screenOrientation;

    //是否显示日志
    public boolean debugEnabled = true;

    public View layoutRoot;

    public ListView debugListView;

    public DebugInfoAdapter debugAdapter;

    public ImageView testImageView;

    /**
     * Sequence number put in front of each debug line; it is only incremented inside the UI-thread
     * task in appendDebugLog.
     */
    public int callCount = 1;

    public ControlFragment controlFragment;

    /**
     * Set from the intent, then overwritten by startRtcCall and by onCameraStateChanged when the
     * camera is toggled.
     */
    public CallMode callMode = CallMode.Audio;
    public SensorManager sensorManager;
    public Sensor accelerometer;

    /**
     * Stays 0 until a join succeeds; finish reports a duration of 0 in that case.
     */
    public long callStartTime;
    /**
     * Latest token response, set to null when the request fails; several methods read it without a
     * null check.
     */
    public LiveChatData liveChatData;

    private static final String INTENT_PARAM_CALL_MODE = "param_call_mode";
    private static final String INTENT_PARAM_CALL_DEFAULT_SCENE_ID = "param_call_default_scene_id";

    /** 由activity返回结果 */
    public ActivityResultLauncher<Intent> festivalLauncher;

    /**
     * Scene id from the intent, sent with the next token request and reset to "" after a
     * successful response, so later retries send an empty scene.
     */
    public String sceneId;

    /**
     * Local broadcast action that makes finishReceiver hang up the call.
     */
    private static final String INTRN_ACTION_FINISH_4O = "com.torrator.qingyan.call.ACTION_FINISH_4O";
    /**
     * Result extra holding the call duration in milliseconds, written by finish.
     */
    public static final String INTENT_PARAM_RESULT = "param_voice_call_timestamp";
    public static final String INTENT_ROOM_ID = "param_voice_call_room_id";
    /**
     * Values for the analytics event sent when the token request fails; the three categories map
     * to error codes in failed.
     */
    private static final String EVOICE_CALL_ERROR = "voice_call_error";
    private static final String DEVOICE_ERROR_USER = "user";
    private static final String DEVOICE_ERROR_DEVICE = "device";
    private static final String DEVOICE_ERROR_ELSE = "else";

    /**
     * Scrolls the debug list to its last entry; appendDebugLog reposts it with a 100 ms delay so a
     * burst of lines causes one scroll.
     */
    public Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            debugListView.smoothScrollToPosition(debugAdapter == null ? 0 : debugAdapter.getCount());
        }
    };

    /**
     * Only hangUp sets 2; onCallStatusChanged then treats status 99 as the end of a call the user
     * left and finishes.
     */
    public int joinState = 0; // 0初始，1加入成功, 2已退出

    /**
     * Non-null only when the intent carried a valid back URL; it changes what the back key does.
     */
    public String backUrl = null;

    /**
     * Registered in onCreate and unregistered in onDestroy, so a broadcast reaches it only while
     * this screen exists.
     */
    public BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(INTRN_ACTION_FINISH_4O, intent.getAction())) {
                hangUp();
            }
        }
    };

    /**
     * Set while the engine reports reconnecting, and cleared after a status-99 teardown and in
     * onDestroy.
     */
    public boolean hangupPending = false;

    /**
     * Receives the result of FestivalActivity launched through festivalLauncher; the result is not
     * acted on here.
     */
    public static void handleActivityResult(ActivityResult result) {
    }

    private void onFloatBackClicked(View v) {
        BackUrlUtil.openBackUrl(backUrl, MainActivity.this);
    }

    /**
     * Called with the layout inflated by the float window; the whole view, not only its label,
     * opens the back URL.
     */
    private void bindFloatBackButton(String buttonName, View view) {
        TextView tv = view.findViewById(R.id.tv_back);
        tv.setText(buttonName);
        view.setOnClickListener((view1) -> MainActivity.this.onFloatBackClicked(view1));
    }

    /**
     * The mode must be a CallMode constant name, otherwise parseIntentExtras falls back to Audio;
     * the scene id is added only when non-empty, and for jmlink launches the caller's back extras
     * are copied so this screen can show its float back button. Launching through the given
     * launcher lets the caller receive the duration and room id set in finish.
     */
    public static void startCallActivity(Activity context, String mode, String sceneId, boolean isJmLink, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent();
        intent.setClassName(context, MainActivity.class.getName());
        intent.putExtra(INTENT_PARAM_CALL_MODE, mode);
        if (!TextUtils.isEmpty(sceneId)) {
            intent.putExtra(INTENT_PARAM_CALL_DEFAULT_SCENE_ID, sceneId);
        }
        if (isJmLink) {
            BackUrlUtil.copyBackExtras(context.getIntent(), intent);
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_up, R.anim.slide_out_down);
        launcher.launch(intent, options);
    }

    /**
     * 当后台回复业务，进入房间时调用。
     * @param roomId 房间号
     * @param userId 用户id
     * @param token token
     * @param callMode 通话模式
     */
    public void startRtcCall(String roomId, String userId, String token, CallMode callMode) {
        // An empty token ends the start here with no engine created or joined; the failure path
        // relies on this by passing "".
        if (TextUtils.isEmpty(token)) {
            return;
        }

        this.callMode = callMode;
        boolean isDigital = liveChatData != null && liveChatData.isDigitalHuman();
        boolean isVideo = (this.callMode == CallMode.Video);
        // An existing engine is reused; only a cleared reference leads to a new instance.
        if (rtcEngine == null) {
            rtcEngine = RtcEngineFactory.create();
        }

        // init runs on every start, including on the fresh engine instance created after
        // onHangupRequested.
        rtcEngine.init(this, this, isDigital);

        // Reset to portrait before joining; with the engine now present the call reaches it,
        // unless portrait was already the last orientation sent.
        this.setScreenOrientation(ScreenOrientation.PORTRAIT);
        rtcEngine.joinChannel(roomId, userId, token, true, true, isVideo, new RtcResultCallback() {
            @Override
            public void onResult(int code, String msg) {
                // A join failure is only logged here; success on a muted device shows a toast
                // asking the user to raise the volume.
                if (code != 0) {
                    Logger.warn("chatglm_rtc", "failed to join RTCEngine." + "code:" + code);
                } else if (AudioUtils.isMuted()) {
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "小智连线成功，请打开设备音量");
                }

            }
        });

        controlFragment.bindLiveChatData(liveChatData);
    }

    @Override
    public void onUserOnline(String remoteUserId, int elapsed) {
        appendDebugLog("on user online: " + remoteUserId);
        logRoomInfo();
    }

    @Override
    public void onUserOffline(String remoteUserId) {
        appendDebugLog("on user offline: " + remoteUserId);
        logRoomInfo();
        stopRemoteVideo(remoteUserId);
        onCallStatusChanged(99, "business", "error_1006");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The reference is copied and cleared before destroy, so whichever of this task
                // and the status-99 teardown runs second finds null and does nothing.
                RtcRoom engine = rtcEngine;
                if (engine == null) {
                    return;
                }
                rtcEngine = null;
                engine.destroy();
            }
        });
    }

    @Override
    public void onRemoteUserChanged(String remoteUserId, boolean isEnter) {
        this.userId = remoteUserId;
        if (isEnter) {
            switchRemoteUser(isEnter);
        } else {
            stopRemoteVideo(remoteUserId);
        }

    }

    @Override
    public void onFocusPoint(float x, float y) {
        if (rtcEngine != null) {
            rtcEngine.setFocus(x, y);
        }
    }

    @Override
    public void onUserVolumeChanged(String uid, int volume) {
        if (!liveChatData.isDigitalHuman()) {
            if (controlFragment == null) {
                return ;
            }
            controlFragment.setUserVolume(uid, volume);
        } else {
            if (controlFragment == null) {
                return ;
            }
            controlFragment.setUserVolume(uid, volume);
        }
    }

    @Override
    public void openFestival(String festivalName) {
        Intent intent = new Intent(this, FestivalActivity.class);
        intent.putExtra("param_from", "4o");
        try {
            festivalLauncher.launch(intent);
        } catch (Exception e) {
            Logger.error("chatglm_rtc", "failed to launch FestivalActivity.", e);
        }
    }

    @Override
    public void onMicStateChanged(boolean isMicOn) {
        if (rtcEngine == null) {
            return ;
        }

        if (isMicOn) {
            voiceMuteState = XVoiceMuteView.VoiceMuteState.MIC_ON;
        } else {
            voiceMuteState = XVoiceMuteView.VoiceMuteState.MIC_OFF;
        }
        voiceMuteButton.setState(voiceMuteState);
        rtcEngine.setMicEnabled(isMicOn, null);
    }

    @Override
    public void onCallReconnecting() {
        hangupPending = true;
        controlFragment.setReconnecting(true);
    }

    @Override
    public void onCallStatusChanged(int callStatus, String failReasonCode, String reason) {
        Logger.debug("XRtcEngineImpl" + ", activity " + " onCallStatusChanged called, callStatus:" + callStatus);
        // After the user hung up, a status 99 finishes at once and the fragment is not updated.
        if (joinState == 2 && callStatus == 99) {
            finish(); // 主动，页面退出，不处理回调
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.setCallStatus(callStatus, failReasonCode, reason);

                // The fragment sees every status; only 99 goes on to destroy the engine and reset
                // userId and hangupPending.
                if (callStatus != 99) {
                    return ;
                }
                if (rtcEngine == null) {
                    return ;
                }

                rtcEngine.destroy();
                rtcEngine = null;
                userId = null;
                hangupPending = false;
            }
        });
    }

    @Override
    public void onStatusMessage(String message) {
        appendDebugLog(message);

        if (!TextUtils.isEmpty(message)) {
            if (message.indexOf("stop_bitmap") >= 0) {
                testImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onAudioLevel(float audioLevel) {
        if (rtcEngine != null) {
            rtcEngine.setZoom(audioLevel);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onBackPressed() {
        if (backUrl != null) {
            BackUrlUtil.openBackUrl(backUrl, MainActivity.this);
        } else {
            if (rtcEngine != null) {
                rtcEngine.destroy();
            }
            rtcEngine = null;
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerResultLauncher();

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(finishReceiver, new IntentFilter(INTRN_ACTION_FINISH_4O));

        callStartTime = 0;

        // Debug mode decides both whether the adapter exists and whether appendDebugLog does
        // anything, so the adapter is never used while null.
        debugEnabled = AppConfig.getInstance().isDebugEnabled(this);
        Window window = getWindow();
        // Lets the content draw under the status and navigation bars, which are made transparent
        // below.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        parseIntentExtras();

        window.setStatusBarColor(Color.TRANSPARENT);

        window.setNavigationBarColor(Color.TRANSPARENT);

        setContentView(R.layout.activity_call_4o);

        layoutRoot = findViewById(R.id.layout_root);

        mainContainer = findViewById(R.id.main_container);

        debugListView = findViewById(R.id.debug_info_list);
        if (debugEnabled) {
            debugAdapter = new DebugInfoAdapter(this);
            debugListView.setAdapter(debugAdapter);
        }
        debugListView.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);

        //ids
        picEditView = findViewById(R.id.pic_edit_view);
        settingButton = findViewById(R.id.enter_setting_btn_proxy);
        lineButton = findViewById(R.id.enter_line_btn_proxy);
        editButton = findViewById(R.id.enter_edit_btn_proxy);
        cameraSwitchButton = findViewById(R.id.camera_switch_btn_proxy);
        controlBar = findViewById(R.id.control_bar_proxy);
        voiceMuteButton = findViewById(R.id.mute_voice_btn_proxy);
        // Initial states are pushed to the buttons before their listeners are bound.
        voiceMuteButton.setState(voiceMuteState);
        hangupButton = findViewById(R.id.hangup_btn_proxy);
        cameraMuteButton = findViewById(R.id.mute_camera_btn_proxy);
        cameraMuteButton.setState(cameraMuteState);

        //bind event listener
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.onSettingClicked();
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.onActionClicked();
            }
        });
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.onCameraSwitchClicked();
            }
        });

        voiceMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.onVoiceMuteClicked();
            }
        });

        // Hangup and camera mute first report a generic action to the fragment, then the specific
        // click.
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.onActionClicked();
                controlFragment.onHangupClicked();
            }
        });

        cameraMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlFragment == null) {
                    return ;
                }
                controlFragment.onActionClicked();
                controlFragment.onCameraMuteClicked();
            }
        });

        testImageView = (ImageView) findViewById(R.id.test_img_view);

        // Shows the control fragment and reports status 1 without a token request; the actual
        // request starts through a retry or hangup request.
        setupFragment();

        onCallPrepared(false);
        // The accelerometer is only looked up here; onResume registers for it and onPause
        // unregisters.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // 计算横向和纵向的绝对值
        float absX = Math.abs(x);
        float absY = Math.abs(y);

        if (absX > absY) {
            // 横屏方向
            if (x > 0) {
                // 向左旋转
                this.setScreenOrientation(ScreenOrientation.LANDSCAPE_LEFT);
            } else {
                // 向右旋转
                this.setScreenOrientation(ScreenOrientation.LANDSCAPE_RIGHT);
            }
        } else {
            // 纵屏方向
            if (y > 0) {
                // 手机正向放置
                this.setScreenOrientation(ScreenOrientation.PORTRAIT);
            } else {
                // 手机反向放置
                this.setScreenOrientation(ScreenOrientation.REVERSE_PORTRAIT);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FloatWindowManager.dismiss("float_window_return", true);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        if (rtcEngine != null) {
            rtcEngine.destroy();
        }
        if (mainHandler != null && captureRunnable != null) {
            mainHandler.removeCallbacks(captureRunnable);
            captureRunnable = null;
        }

        snapshot = null;
        rtcEngine = null;
        screenOrientation = null;
        ContextUtils.uninitialize();
        hangupPending = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            Logger.error("MainActivity#onSaveInstanceState", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (accelerometer != null) {
            if (sensorManager != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager == null){
            return ;
        }
        sensorManager.unregisterListener(this);
    }

    /**
     * Shown as a draggable left-edge window; its tag lets onStop dismiss it.
     */
    public final void showFloatBackBtn(String buttonName) {
        FloatWindowManager.with(this)
                .setLayout(R.layout.view_float_return_btn_dark_4o, (view) -> MainActivity.this.bindFloatBackButton(buttonName, view))
                .setGravity(FloatGravity.LEFT)
                .setDraggable(true)
                .setTag("float_window_return")
                .show();
    }

    /**
     * 当rtc加入房间时调用
     * @param code 为执行加入房间的结果
     */
    @Override
    public void onJoinChannel(int code, String message, String allMessage, int uid) {
        appendDebugLog("on join channel result: " + code);

        if (code != 0) {
            return ;
        }
        callStartTime = System.currentTimeMillis();
        joinState = 1;
        if (rtcEngine == null) {
            return ;
        }
        if (callMode == CallMode.Video) {
            videoEnabled = rtcEngine.isVideoEnabled();
        }
        // Attaches only the main remote video; publish sends video only in video mode, and the
        // current mic button state is then re-applied to the engine.
        switchRemoteUser(false);
        rtcEngine.publish(this.callMode == CallMode.Video, true, null);
        this.onMicStateChanged(!isMicMuted());

    }

    public final boolean isMicMuted() {
        return voiceMuteState == XVoiceMuteView.VoiceMuteState.MIC_OFF;
    }

    public void onCallPrepared(boolean isRetry) {
        // Status 1 is always reported; only a retry schedules a new token request 500 ms later.
        onCallStatusChanged(1, "", "");
        if (!isRetry) {
            return ;
        }

        scheduleRequestToken();
    }

    @Override
    public void onCameraStateChanged(boolean cameraEnabled) {
        if (rtcEngine != null) {
            rtcEngine.setCameraEnabled(cameraEnabled, null);
            callMode = (cameraEnabled ? CallMode.Video : CallMode.Audio);
            if (cameraEnabled) {
                switchRemoteUser(false);
            } else {
                resumeAudioCall();
            }

            if (controlFragment != null) {
                if (picEditView.getVisibility() == View.VISIBLE) {
                    hideCallViews(isMicMuted());
                }
                controlFragment.setVideoLayout(cameraEnabled);
            }

        }
    }

    @Override
    public void sendMessage(String namespace, String message) {
        if (rtcEngine == null) {
            return ;
        }
        rtcEngine.sendMessage(namespace, message);
    }

    @Override
    public void sendCommand(String message) {

        if (TextUtils.isEmpty(message)) {
            return ;
        }
        if (rtcEngine == null) {
            return ;
        }
        rtcEngine.sendCommand(message);
    }

    @Override
    public void sendTextCommand(String message) {
        if (TextUtils.isEmpty(message)) {
            return ;
        }
        if (rtcEngine == null) {
            return ;
        }
        rtcEngine.sendTextCommand(message);
    }

    /**
     * In video mode the engine's current user goes into mainContainer; on entry in digital-human
     * calls the user list is scanned from the end for the first other id, shown in floatView, e.g.
     * [a, b, c] with current c shows b.
     */
    public void switchRemoteUser(boolean isEnter) {
        if (rtcEngine == null) {
            return ;
        }

        String userId = rtcEngine.getCurrentUserId();
        if (callMode == CallMode.Video) {
            rtcEngine.setRemoteVideo(userId, mainContainer, false, videoEnabled);
        }

        if (!isEnter) {
            return ;
        }

        if (!liveChatData.isDigitalHuman()) {
            return ;
        }
        List<String> userList = rtcEngine.getUserList();
        for (int i = userList.size() - 1; i >= 0; i --) {
            String remoteUid = userList.get(i);

            if (TextUtils.equals(userId, remoteUid)) {
                continue;
            }

            rtcEngine.setRemoteVideo(remoteUid, floatView, true, false);
            break;
        }

    }

    /**
     * 显示编辑态的控制按钮，并开始定时发送截图
     */
    @Override
    public final void showCallControls(boolean recoverMuteState) {
        picEditView.refresh();
        picEditView.setVisibility(View.VISIBLE);

        settingButton.setVisibility(View.VISIBLE);

        lineButton.setVisibility(View.VISIBLE);

        cameraSwitchButton.setVisibility(View.VISIBLE);

        cameraMuteButton.setState(XCameraMuteView.CameraMuteState.CAMERA_ON);

        editButton.setVisibility(View.VISIBLE);

        controlBar.setVisibility(View.VISIBLE);

        if (recoverMuteState) {
            voiceMuteState = XVoiceMuteView.VoiceMuteState.MIC_OFF;
        }

        voiceMuteButton.setState(voiceMuteState);
        scheduleSnapshot(null);
    }

    @Override
    public void setVideoContainer(FrameLayout floatView) {
        this.floatView = floatView;
    }

    /**
     * Plain calls restart audio, while digital-human calls resume the stored remote user's video.
     */
    public void resumeAudioCall() {

        if (rtcEngine == null) {
            return ;
        }
        if (!liveChatData.isDigitalHuman()){
            rtcEngine.startAudio();
        } else {
            rtcEngine.resumeVideo(userId);
        }

    }

    @Override
    public void onPauseVideo() {
        if (rtcEngine != null) {
            rtcEngine.pauseVideo();

            if (callMode == CallMode.Video) {
                videoEnabled = rtcEngine.isVideoEnabled();
            }
        }
    }

    /**
     * 暂停采集，并每500ms发送一次截图
     */
    public void scheduleSnapshot(Bitmap bitmap) {

        if (rtcEngine != null) {
            rtcEngine.pauseCapture();
        }

        if (captureRunnable != null) {
            mainHandler.removeCallbacks(captureRunnable);
        }
        this.snapshot = bitmap;
        this.captureRunnable = new Runnable() {
            @Override
            public void run() {
                if (captureEnabled) {
                    Bitmap bitmap = snapshot;
                    if (bitmap == null) {
                        bitmap = ViewBitmapCapturer.capture(picEditView);
                    }
                    if (rtcEngine != null) {
                        rtcEngine.sendSnapshot(bitmap);
                    }
                }

                // Reposted on every tick, even when nothing was sent, so only removal from
                // mainHandler stops the loop.
                mainHandler.postDelayed(captureRunnable, 500);
            }
        };

        mainHandler.postDelayed(captureRunnable, 500);
    }

    public void cancelSnapshot() {

        mainHandler.removeCallbacks(captureRunnable);
        if (rtcEngine != null) {
            rtcEngine.stopCapture();
        }
    }

    /**
     * A null container detaches that user's video from the screen.
     */
    public void stopRemoteVideo(String userId) {
        if (rtcEngine != null) {
            rtcEngine.setRemoteVideo(userId, null, false, false);
        }
    }

    /**
     * 隐藏编辑态的控制按钮，并停止发送截图
     */
    @Override
    public final void hideCallViews(boolean recoverMuteState) {
        picEditView.setVisibility(View.GONE);

        settingButton.setVisibility(View.GONE);
        lineButton.setVisibility(View.GONE);

        cameraSwitchButton.setVisibility(View.GONE);

        editButton.setVisibility(View.GONE);

        controlBar.setVisibility(View.GONE);

        if (recoverMuteState) {
            voiceMuteState = XVoiceMuteView.VoiceMuteState.MIC_OFF;
        }

        voiceMuteButton.setState(voiceMuteState);
        cancelSnapshot();
    }

    @Override
    public void onRetryRequested() {
        scheduleRequestToken();
    }

    @Override
    public void onHangupRequested() {
        if (rtcEngine != null) {
            rtcEngine.destroy();
            rtcEngine = null;
        }
        // The engine is destroyed and its reference dropped. The retry asks for a new token after
        // 500 ms, and startRtcCall then creates and initialises a fresh instance.
        onCallPrepared(true);
    }

    @Override
    public void hangUp() {
        joinState = 2; // 防止加退死循环
        if (rtcEngine == null) {
            finish();
            return ;
        }

        rtcEngine.hangUp(new RtcResultCallback() {
            @Override
            public void onResult(int code, String message) {
                // Only a zero code finishes here; a failed hangup leaves the screen open with
                // joinState 2.
                if (code == 0) {
                    Logger.info("chatglm_rtc" + " onHangUp called, code:" + code + ", msg:" + message);
                    finish();
                }
            }
        });
    }

    @Override
    public void onEngineError(int errorCode) {
        finish();
    }

    /**
     * 延迟500ms请求token
     */
    public final void scheduleRequestToken() {
        new MainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestRtcToken();
            }
        }, 500);
    }

    /**
     * Reports an analytics click, then asks for room data with the app user id, captureEnabled and
     * the current sceneId.
     */
    public final void requestRtcToken() {
        onStatusMessage("get rtc token start >>>");
        Analytics.getInstance().sendClick("detail", "voice_call_enter");
        String userId = AppConfig.getInstance().getUserId();
        LiveCallDataSource.INSTANCE.getLiveChat(userId, captureEnabled, sceneId, null, null, new AMRetrofitCallback() {
            @Override
            public void success(Object data) {
                handleSuccess((LiveChatData) data);
            }

            public void handleSuccess(LiveChatData response) {
                sceneId = "";

                liveChatData = response;
                if (response == null) {
                    onStatusMessage("failed to get rtc token, e: response is null.");
                    finish();
                }

                if (isFinishing()) {
                    // Activity is finish when the request return.
                    return;
                }

                if (isDestroyed()) {
                    // activity's onDestroy is called, do nothing.
                    return;
                }

                String roomId = response.getRoom_id();
                String userId = response.getUser_id();
                String token = response.getAuth_token();

                // The uid is parsed only for the "agora" type, stays 0 when the id is not a
                // number, and appears only in the status line, where the token is masked.
                int uid = 0;
                if (!TextUtils.isEmpty(response.getRtc_type()) && response.getRtc_type().equals("agora")) {
                    try {
                        uid = Integer.parseInt(userId);
                    } catch (NumberFormatException e) {
                    }
                }
                String desc = "response " + response.getRtc_type() + " roomID: " + roomId + ", userId: " + userId
                        + ", uid: " + uid + ", token: " + (TextUtils.isEmpty(token) ? "" : "******");
                onStatusMessage(desc);
                // Joins with the callMode already in effect, not one from the response.
                startRtcCall(roomId, userId, token, callMode);
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                String errDesc = "get rtc token onFailure: errorCode" + errorCode + ", errorMsg:" + errorMsg;
                liveChatData = null;

                Logger.error("chatglm_rtc", errDesc);
                onStatusMessage(errDesc);
                onCallStatusChanged(99, "server", ("" + errorCode));
                String extra = DEVOICE_ERROR_ELSE;
                String msg = "";
                if (errorCode == 10133) {
                    extra = DEVOICE_ERROR_DEVICE;
                    msg = "同一账号最多支持两台设备在线";
                    if (!TextUtils.isEmpty(errorMsg)) {
                        msg = errorMsg;
                    }
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), msg);
                }
                else if (errorCode == 10132) {
                    extra = DEVOICE_ERROR_USER;
                    msg = "人气太旺，稍等片刻";
                    if (!TextUtils.isEmpty(errorMsg)) {
                        msg = errorMsg;
                    }
                    ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), msg);
                }

                //ut上报
                Map<String, String> extraMap = new HashMap<>();
                extraMap.put("ct", EVOICE_CALL_ERROR);
                extraMap.put("ctvl", "audio");
                extraMap.put("extra", extra);
                Analytics.getInstance().sendPerfWithParams("voicecall", extraMap);

                if (isFinishing()) {
                    // Activity is finish when the request return.
                    return;
                }

                if (isDestroyed()) {
                    // activity's onDestroy is called, do nothing.
                    return;
                }
                // The empty token makes startRtcCall return at its first check, so no engine is
                // created or joined.
                startRtcCall("", "", "", callMode);
              }

        });
    }

    /**
     * Returns "" before any successful token response or after a failed one.
     */
    public final String getRoomId() {
        if (liveChatData == null) {
            return "";
        }
        return liveChatData.getRoom_id();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        long now = System.currentTimeMillis();
        long startTime = callStartTime;
        intent.putExtra(INTENT_PARAM_RESULT, startTime == 0L ? 0L : now - startTime);
        intent.putExtra(INTENT_ROOM_ID, getRoomId());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    public final void registerResultLauncher() {
        festivalLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            handleActivityResult(result);
        });
    }

    /**
     * Without an engine the orientation is neither sent nor remembered; since the field survives
     * engine replacement, a new engine receives an orientation only when it differs from the last
     * one sent.
     */
    public final void setScreenOrientation(ScreenOrientation orientation) {
        if (rtcEngine == null) {
            return;
        }

        if (screenOrientation == orientation) {
            return ;
        }
        screenOrientation = orientation;
        Logger.debug("testuser2026" + " onDeviceOrientationChanged called,mScreenOrientationMode: " + screenOrientation);
        rtcEngine.setScreenOrientation(screenOrientation);

    }


    /**
     * 解析intent中的数据
     */
    public final void parseIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            callMode = CallMode.Audio;
            return ;
        }
        String modeName = intent.getStringExtra(INTENT_PARAM_CALL_MODE);
        if (TextUtils.isEmpty(modeName)) {
            modeName = "Audio";
        }
        try {
            callMode = CallMode.valueOf(modeName);
        } catch (Exception e) {
            callMode = CallMode.Audio;
        }

        String backUrl = intent.getStringExtra("jmlink_back_url");
        if (BackUrlUtil.isValidBackUrl(backUrl)) {
            this.backUrl = backUrl;
        }
        String btnName = BackUrlUtil.resolveButtonName(backUrl, intent.getStringExtra("jmlink_back_btn_name"));
        // The floating back button appears only when a valid back URL exists and the resolved
        // button name is non-empty.
        if (this.backUrl != null && !btnName.isEmpty()) {
            showFloatBackBtn(btnName);
        }

        sceneId = intent.getStringExtra(INTENT_PARAM_CALL_DEFAULT_SCENE_ID);
    }


    /**
     * Permissions are requested before the fragment is created once and configured for the current
     * mode.
     */
    public void setupFragment() {
        //requestPermissions
        PermissionHelper.requestPermissions(this, this);

        if (controlFragment == null) {
            controlFragment = new ControlFragment();
        }

        controlFragment.setVideoMode(callMode == CallMode.Video);
        controlFragment.setCallRunning(true);
        controlFragment.setVideoLayout(callMode == CallMode.Video);
        showFragment(controlFragment);
    }

    /**
     * Replaces whatever is in the container; commit is asynchronous, so the fragment is attached
     * after this returns.
     */
    public final void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    /**
     * Builds one debug entry, e.g. remote users u1 and u2 give "RemoteUser: u1, u2, " with a
     * trailing separator.
     */
    public void logRoomInfo() {

        if (rtcEngine == null) {
            return;
        }

        String roomInfo = "RoomId: " + rtcEngine.getRoomId() +
            "\n\nCurrentUser: " + rtcEngine.getCurrentUserId();

        List<String> remoteList = rtcEngine.getRemoteUserList();
        if (remoteList.size() > 0) {
            roomInfo += "\n\nRemoteUser: ";
            Iterator<String> it = remoteList.iterator();
            while (it.hasNext()) {
                roomInfo += it.next() + ", ";
            }
        }
        appendDebugLog(roomInfo);
    }

    /**
     * Does nothing when debug mode is off; the 100 ms scroll is reposted on each call, so a burst
     * of lines scrolls once.
     */
    public final void appendDebugLog(String message) {
        if (!debugEnabled) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = "" + callCount++ + ": " + message;
                debugAdapter.addLog(msg);
                Logger.debug("chatglm_rtc" + ", 4o:" + msg);
            }
        });
        mainHandler.removeCallbacks(scrollRunnable);
        mainHandler.postDelayed(scrollRunnable, 100);
    }
}
