/*
 * Builds the call page's view in code: a centred status label over a small video frame. The call's
 * state lives in plain fields that the owning activity updates through setters. Once the view
 * exists, onViewCreated takes the activity as the listener if it implements CallEventListener and
 * hands it the video frame. Every state change funnels into showStatus, which picks the label from
 * callStatus, whether a room is bound, and callRunning. Setters may run before the view exists;
 * they store their values, and onViewCreated applies them.
 */
package com.torrator.qingyan.call;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrator.qingyan.bean.voicecall.LiveChatData;

import app.logging.Logger;
import rtc.CallEventListener;

/**
 * The live call's control page (call/MainActivity's fragment_container): shows the call's state
 * and turns the activity's button clicks into call requests to the activity (CallEventListener).
 * The activity sets the call's mode before the page is shown.
 */
public class ControlFragment extends Fragment {
    private static final String TAG = "ControlFragment";

    /**
     * Null when the activity does not implement CallEventListener, which is why every use checks
     * it first.
     */
    protected CallEventListener listener;
    private TextView statusText;
    private FrameLayout videoContainer;
    private boolean videoMode;
    private boolean videoLayout;
    private boolean callRunning;
    /**
     * The microphone starts on; onVoiceMuteClicked flips it and reports the new state.
     */
    private boolean micOn = true;
    private boolean cameraOn;
    private int callStatus;
    private LiveChatData liveChatData;
    private long lastActionTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        videoContainer = new FrameLayout(inflater.getContext());
        // Width and height are in pixels, so the frame is 360 by 640 px in the top end corner on
        // any screen density.
        root.addView(videoContainer, new FrameLayout.LayoutParams(360, 640, Gravity.TOP | Gravity.END));
        statusText = new TextView(inflater.getContext());
        statusText.setTextColor(Color.WHITE);
        statusText.setGravity(Gravity.CENTER);
        root.addView(statusText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        statusText.setOnClickListener(v -> {
            // an ended call is started again by a tap on its state
            if (callStatus == 99 && listener != null) {
                listener.onRetryRequested();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof CallEventListener) {
            listener = (CallEventListener) getActivity();
            listener.setVideoContainer(videoContainer);
        }
        // Applies a layout chosen by setVideoLayout before the view existed, when videoContainer
        // was still null and only the flag was stored.
        setVideoLayout(videoLayout);
        showStatus();
    }

    public void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
        // The camera follows the mode, so a video call starts with the camera on and an audio call
        // starts with it off.
        this.cameraOn = videoMode;
    }

    public void setCallRunning(boolean running) {
        this.callRunning = running;
    }

    /** The small video view is shown in the video layout. */
    public void setVideoLayout(boolean video) {
        this.videoLayout = video;
        if (videoContainer != null) {
            videoContainer.setVisibility(video ? View.VISIBLE : View.GONE);
        }
    }

    /** The room the call joined. */
    public void bindLiveChatData(LiveChatData data) {
        this.liveChatData = data;
        showStatus();
    }

    public void setUserVolume(String userId, int volume) {
        if (statusText != null && liveChatData != null && callStatus != 99) {
            // Volume is capped at 255, so alpha runs from 0.6 at volume 0 to about 0.998 at 255; a
            // volume of 128 gives 0.8.
            statusText.setAlpha(0.6f + Math.min(volume, 255) / 640f);
        }
    }

    public void setReconnecting(boolean reconnecting) {
        if (statusText != null && reconnecting) {
            statusText.setText("网络不稳定，正在重新连接…");
        } else {
            // Also reached when statusText is still null, and then showStatus returns at once;
            // with reconnecting false it restores the normal label.
            showStatus();
        }
    }

    /** 1: connecting; 99: the call ended (reason from the server or the room). */
    public void setCallStatus(int status, String failReasonCode, String reason) {
        this.callStatus = status;
        if (status == 99) {
            // Dropping the room makes isConnected false, so only a new bindLiveChatData shows the
            // call as connected again.
            liveChatData = null;
        }
        Logger.info(TAG, "call status " + status + " " + failReasonCode + " " + reason);
        showStatus();
    }

    protected void showStatus() {
        if (statusText == null) {
            return;
        }
        // The cases are checked in this order; when the call is neither ended, connected nor
        // running, the label keeps its previous text.
        if (callStatus == 99) {
            statusText.setText("通话已结束，点击重新连接");
        } else if (isConnected()) {
            statusText.setText(videoMode ? "视频通话中" : "语音通话中");
        } else if (callRunning) {
            statusText.setText("正在连接…");
        }
    }

    /** The call is under way (the room was given). */
    protected boolean isConnected() {
        return liveChatData != null;
    }

    public void onSettingClicked() {
        Logger.info(TAG, "setting clicked");
    }

    /** Any button press: the time of the user's last action. */
    public void onActionClicked() {
        lastActionTime = System.currentTimeMillis();
    }

    public void onCameraSwitchClicked() {
        Logger.info(TAG, "camera switch clicked");
    }

    public void onVoiceMuteClicked() {
        micOn = !micOn;
        if (listener != null) {
            listener.onMicStateChanged(micOn);
        }
    }

    public void onCameraMuteClicked() {
        cameraOn = !cameraOn;
        if (listener != null) {
            listener.onCameraStateChanged(cameraOn);
        }
    }

    public void onHangupClicked() {
        if (listener != null) {
            listener.hangUp();
        }
    }
}
