package callback;

import com.torrator.qingyan.call.CallMode;

/**
 * The host of the RTC login screen (call/LoginFragment): takes its log lines, and starts the call
 * once the server has given a token for the room.
 */
public interface LoginCallback {
    void log(String msg);

    void startCall(String roomId, String userId, String token, CallMode callMode);
}
