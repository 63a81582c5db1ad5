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

import com.torrator.qingyan.bean.voicecall.LiveChatData;
import com.torrator.qingyan.call.ControlFragment;
import com.torrator.qingyan.call.R;

/**
 * The question call's control page (K12Activity's fragment_container): the live call's control
 * page (ControlFragment) under the names K12Activity calls, plus what the call sends to its page and
 * the mic / camera / hang-up buttons. The question picture it is given (argument param_question_uri)
 * is put in the activity's picture view and sent into the call once the room is given.
 */
public class K12ControlFragment extends ControlFragment {
    private TextView contentText;
    private boolean captureEnabled;
    private boolean remoteConnected;
    private boolean questionSent;

    public K12ControlFragment() {
        setCallRunning(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        contentText = text(column);
        LinearLayout buttons = new LinearLayout(inflater.getContext());
        text(buttons).setText("静音");
        text(buttons).setText("摄像头");
        text(buttons).setText("挂断");
        buttons.getChildAt(0).setOnClickListener(v -> onVoiceMuteClicked());
        buttons.getChildAt(1).setOnClickListener(v -> onCameraMuteClicked());
        buttons.getChildAt(2).setOnClickListener(v -> onHangupClicked());
        column.addView(buttons);
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private static TextView text(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        parent.addView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Uri question = getArguments() == null ? null : getArguments().getParcelable("param_question_uri");
        if (question != null && getActivity() != null) {
            ((ImageView) getActivity().findViewById(R.id.pic_edit_view)).setImageURI(question);
        }
    }

    public void setVideoCallMode(boolean videoCallMode) {
        setVideoMode(videoCallMode);
    }

    /** Pictures (the question) may be sent into the call. */
    public void setCaptureEnabled(boolean captureEnabled) {
        this.captureEnabled = captureEnabled;
    }

    /** The small video view is shown while video is on. */
    public void setVideoEnabled(boolean videoEnabled) {
        setVideoLayout(videoEnabled);
    }

    /** The room the call joins; the question picture goes into the call from then on. */
    public void setLiveChatData(LiveChatData data) {
        Bundle args = getArguments();
        if (data != null && !questionSent && captureEnabled && listener != null
                && args != null && args.getParcelable("param_question_uri") != null) {
            questionSent = true;
            listener.showCallControls(false);
        }
        bindLiveChatData(data);
    }

    public void updateVolume(String userId, int volume) {
        setUserVolume(userId, volume);
    }

    /** The digital human's video is on. */
    public void setRemoteConnected(boolean connected) {
        this.remoteConnected = connected;
        showStatus();
    }

    /** 1: connecting; 99: the call ended (level: who ended it, code: why). */
    public void updateCallStatus(int status, String level, String code) {
        if (status == 99) {
            remoteConnected = false;
        }
        setCallStatus(status, level, code);
    }

    /** What the call sends to its page (a room message). */
    public void sendContentToH5(String text) {
        if (contentText != null) {
            contentText.setText(text);
        }
    }

    @Override
    protected boolean isConnected() {
        return remoteConnected || super.isConnected();
    }
}
