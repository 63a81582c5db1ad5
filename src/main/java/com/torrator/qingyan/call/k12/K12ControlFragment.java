package com.torrator.qingyan.call.k12;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrator.qingyan.bean.voicecall.LiveChatData;
import com.torrator.qingyan.call.R;

import app.logging.Logger;
import rtc.CallEventListener;

/**
 * The question call's control page (K12Activity's fragment_container): the call's state, what the
 * call sends to its page, the mic / camera / hang-up buttons as call requests to the activity
 * (CallEventListener). The question picture it is given (argument param_question_uri) is put in the
 * activity's picture view and sent into the call once the room is given.
 */
public class K12ControlFragment extends Fragment {
    private static final String TAG = "K12ControlFragment";

    private CallEventListener listener;
    private TextView statusText;
    private TextView contentText;
    private FrameLayout videoContainer;
    private boolean videoCallMode;
    private boolean captureEnabled;
    private boolean videoEnabled;
    private boolean remoteConnected;
    private boolean micOn = true;
    private boolean questionSent;
    private int callStatus;
    private LiveChatData liveChatData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        videoContainer = new FrameLayout(inflater.getContext());
        root.addView(videoContainer, new FrameLayout.LayoutParams(360, 640, Gravity.TOP | Gravity.END));
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        statusText = text(column, 0);
        statusText.setOnClickListener(v -> {
            // an ended call is started again by a tap on its state
            if (callStatus == 99 && listener != null) {
                listener.onRetryRequested();
            }
        });
        contentText = text(column, 0);
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        text(buttons, 0).setText("静音");
        text(buttons, 0).setText("摄像头");
        text(buttons, 0).setText("挂断");
        buttons.getChildAt(0).setOnClickListener(v -> onVoiceMuteClicked());
        buttons.getChildAt(1).setOnClickListener(v -> onCameraMuteClicked());
        buttons.getChildAt(2).setOnClickListener(v -> {
            if (listener != null) {
                listener.hangUp();
            }
        });
        column.addView(buttons);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private static TextView text(ViewGroup parent, int id) {
        TextView view = new TextView(parent.getContext());
        if (id != 0) {
            view.setId(id);
        }
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        parent.addView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof CallEventListener) {
            listener = (CallEventListener) getActivity();
            listener.setVideoContainer(videoContainer);
        }
        Uri question = getArguments() == null ? null : getArguments().getParcelable("param_question_uri");
        if (question != null && getActivity() != null) {
            ((ImageView) getActivity().findViewById(R.id.pic_edit_view)).setImageURI(question);
        }
        videoContainer.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
        showStatus();
    }

    public void setVideoCallMode(boolean videoCallMode) {
        this.videoCallMode = videoCallMode;
    }

    /** Pictures (the question) may be sent into the call. */
    public void setCaptureEnabled(boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
    }

    /** The small video view is shown while video is on. */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
        if (videoContainer != null) {
            videoContainer.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /** The room the call joins; the question picture goes into the call from then on. */
    public void setLiveChatData(LiveChatData data) {
        this.liveChatData = data;
        Bundle args = getArguments();
        if (data != null && !questionSent && captureEnabled && listener != null
                && args != null && args.getParcelable("param_question_uri") != null) {
            questionSent = true;
            listener.showCallControls(false);
        }
        showStatus();
    }

    public void updateVolume(String userId, int volume) {
        if (statusText != null && liveChatData != null && callStatus != 99) {
            statusText.setAlpha(0.6f + Math.min(volume, 255) / 640f);
        }
    }

    /** The digital human's video is on. */
    public void setRemoteConnected(boolean connected) {
        this.remoteConnected = connected;
        showStatus();
    }

    /** 1: connecting; 99: the call ended (level: who ended it, code: why). */
    public void updateCallStatus(int status, String level, String code) {
        this.callStatus = status;
        if (status == 99) {
            liveChatData = null;
            remoteConnected = false;
        }
        Logger.info(TAG, "call status " + status + " " + level + " " + code);
        showStatus();
    }

    /** What the call sends to its page (a room message). */
    public void sendContentToH5(String text) {
        if (contentText != null) {
            contentText.setText(text);
        }
    }

    private void showStatus() {
        if (statusText == null) {
            return;
        }
        if (callStatus == 99) {
            statusText.setText("通话已结束，点击重新连接");
        } else if (remoteConnected || liveChatData != null) {
            statusText.setText(videoCallMode ? "视频通话中" : "语音通话中");
        } else {
            statusText.setText("正在连接…");
        }
    }

    private void onVoiceMuteClicked() {
        micOn = !micOn;
        if (listener != null) {
            listener.onMicStateChanged(micOn);
        }
    }

    private void onCameraMuteClicked() {
        videoEnabled = !videoEnabled;
        if (listener != null) {
            listener.onCameraStateChanged(videoEnabled);
        }
    }
}
