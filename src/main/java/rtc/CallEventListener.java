package rtc;

import android.widget.FrameLayout;

/**
 * The live call's events (call/MainActivity implements it): what the RTC room reports, and what
 * the call's control page (call.ControlFragment, call.k12.K12ControlFragment) asks of the call.
 * call/k12/K12Activity implements it too; the events it does not use are no-ops.
 */
public interface CallEventListener {
    // from the RTC room
    void onJoinChannel(int code, String message, String allMessage, int uid);

    void onUserOnline(String userId, int elapsed);

    void onUserOffline(String userId);

    void onRemoteUserChanged(String userId, boolean isEnter);

    void onUserVolumeChanged(String userId, int volume);

    void onAudioLevel(float audioLevel);

    default void onCallReconnecting() {
    }

    /** A remote user's video is being shown (the digital human is on). */
    default void onRemoteVideoStarted() {
    }

    /** status 1 preparing, 99 ended (failReasonCode: who ended it, reason: why). */
    void onCallStatusChanged(int callStatus, String failReasonCode, String reason);

    void onStatusMessage(String message);

    void onMessage(String message);

    void onEngineError(int errorCode);

    default void openFestival(String festivalName) {
    }

    // from the control page
    void onFocusPoint(float x, float y);

    void onMicStateChanged(boolean isMicOn);

    void onCameraStateChanged(boolean cameraEnabled);

    void onPauseVideo();

    void sendMessage(String namespace, String message);

    void sendCommand(String message);

    void sendTextCommand(String message);

    void showCallControls(boolean recoverMuteState);

    void hideCallViews(boolean recoverMuteState);

    void setVideoContainer(FrameLayout floatView);

    void onRetryRequested();

    void onHangupRequested();

    void hangUp();
}
