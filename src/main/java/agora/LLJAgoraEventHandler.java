package agora;

import com.torrator.qingyan.call.CallMode;

/**
 * The LLJ digital human's RTC room as its pages see it (llj/LLJCallActivity, llj/LLJChatPagerActivity
 * implement it): what the room reports (rtc.RtcRoom.init(context, handler, ...) calls these on the
 * main thread), and what the page's chat (LLJChatGLMQuadeRioFragment) asks of the room. The events
 * no page acts on are no-ops.
 */
public interface LLJAgoraEventHandler {
    // asked by the page's chat
    /** The chat stream gave a room (token: the RTC token); the page joins it. */
    void onLoginResult(String roomId, String userId, String token, CallMode mode);

    boolean isInRoom();

    String getRoomId();

    void leaveRoom();

    void setMicEnabled(boolean enabled);

    // from the RTC room
    void onJoinChannelResult(int result, String channel, String userId, int elapsed);

    void onLeaveChannelResult(int result);

    /** A remote user (the digital human) entered (true) or left (false) the room. */
    void onUserAudioChanged(String userId, boolean enabled);

    void onRemoteUserOnline(String userId, int elapsed);

    void onUserOffline(String userId);

    /** status 1 preparing, 99 ended. */
    void onCallStatusChanged(int callStatus, String source, String reason);

    void onDebugInfo(String info);

    /** Joined: the page can talk. */
    void onRoomConnected();

    default void onRemoteUserStateChanged(String userId, int state) {
    }

    default void onRoomEventEmpty(String roomId) {
    }

    default void onUserLeft(String userId) {
    }

    default void onMessage(String message) {
    }
}
