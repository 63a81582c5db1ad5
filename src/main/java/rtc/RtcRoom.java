/*
 * init creates the SDK engine once and binds the receiver of events; joinChannel enters the room
 * without publishing anything, and publish, startAudio, pauseCapture and stopCapture then change
 * which tracks are published. The SDK calls the events handler on its own thread; every event is
 * re-posted to the main thread through post or postLlj, which drop it if that receiver is null
 * when it runs. joined and the remote user list are written from the SDK thread and read from
 * callers, so joined is volatile and the list is locked on itself. init must come before
 * joinChannel, and joinChannel before publish; after destroy a new init is needed.
 */
package rtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import agora.LLJAgoraEventHandler;

import app.logging.Logger;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.video.AgoraVideoFrame;
import io.agora.rtc2.video.VideoCanvas;

/**
 * One live call's RTC room over the Agora RTC SDK: joins the room the server gave (room id, user
 * id, token), publishes the microphone / camera (or pushed snapshots), shows remote users' video,
 * sends data-stream messages, and reports the room's events to a CallEventListener (the live call)
 * or an LLJAgoraEventHandler (the LLJ digital human's pages) on the main thread.
 */
public class RtcRoom {
    private static final String TAG = "chatglm_rtc";
    /** The Agora project's App ID (the tokens the server makes are for it). */
    private static final String APP_ID = "YOUR_APP_ID";

    /**
     * Every listener and LLJ handler call is run through this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Remote user ids (the uid as a string), added in onUserJoined and removed in onUserOffline;
     * guarded by synchronizing on the list itself.
     */
    private final List<String> users = new ArrayList<>();
    private Context context;
    private CallEventListener listener;
    private LLJAgoraEventHandler lljHandler;
    /**
     * Volatile because the SDK thread writes it while isJoined may be read on any thread.
     */
    private volatile boolean joined;
    private RtcEngine engine;
    private boolean digitalHuman;
    /**
     * Empty until joinChannel stores it.
     */
    private String roomId = "";
    /**
     * Used to map the uid 0 of volume reports to this user and to pick the local view in
     * setRemoteVideo.
     */
    private String userId = "";
    private boolean videoEnabled;
    /**
     * Chooses in publish between the camera track (false) and the pushed-snapshot custom track
     * (true).
     */
    private boolean capturePaused;
    /**
     * -1 until the first send creates the data stream; reset in destroy.
     */
    private int dataStreamId = -1;
    /**
     * Rotation stamped on each frame pushed by sendSnapshot.
     */
    private ScreenOrientation orientation = ScreenOrientation.PORTRAIT;

    private final IRtcEngineEventHandler events = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            joined = true;
            // Code 0 means success; the channel name is passed as the message.
            post(() -> listener.onJoinChannel(0, channel, "join " + channel + " as " + uid, uid));
            postLlj(h -> {
                h.onJoinChannelResult(0, channel, String.valueOf(uid), elapsed);
                h.onRoomConnected();
            });
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            joined = false;
            postLlj(h -> h.onLeaveChannelResult(0));
        }

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            // The SDK reports "muted"; the handler is told whether audio is on, hence the
            // negation.
            postLlj(h -> h.onUserAudioChanged(String.valueOf(uid), !muted));
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // Only the playing state reaches the call listener; every state reaches the LLJ
            // handler.
            if (state == Constants.REMOTE_VIDEO_STATE_PLAYING) {
                post(() -> listener.onRemoteVideoStarted());
            }
            postLlj(h -> h.onRemoteUserStateChanged(String.valueOf(uid), state));
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            String id = String.valueOf(uid);
            synchronized (users) {
                users.add(id);
            }
            post(() -> {
                listener.onUserOnline(id, elapsed);
                listener.onRemoteUserChanged(id, true);
            });
            postLlj(h -> {
                h.onRemoteUserOnline(id, elapsed);
                h.onUserAudioChanged(id, true);
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            String id = String.valueOf(uid);
            synchronized (users) {
                users.remove(id);
            }
            post(() -> {
                listener.onRemoteUserChanged(id, false);
                listener.onUserOffline(id);
            });
            postLlj(h -> h.onUserOffline(id));
        }

        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            if (speakers == null) {
                return;
            }
            for (AudioVolumeInfo info : speakers) {
                // In volume reports uid 0 stands for the local user, so it is replaced by this
                // user's id.
                String id = info.uid == 0 ? userId : String.valueOf(info.uid);
                int volume = info.volume;
                post(() -> {
                    listener.onUserVolumeChanged(id, volume);
                    if (info.uid == 0) {
                        // Volume ranges 0 to 255, scaled to 0..1: 128 gives about 0.50.
                        listener.onAudioLevel(volume / 255f);
                    }
                });
            }
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            // Only reconnecting and failed states are reported; others are ignored.
            if (state == Constants.CONNECTION_STATE_RECONNECTING) {
                post(() -> listener.onCallReconnecting());
                postLlj(h -> h.onDebugInfo("reconnecting: " + reason));
            } else if (state == Constants.CONNECTION_STATE_FAILED) {
                // 99 is the ended status, with "rtc" as who ended it and the SDK's reason code
                // appended to "connection_".
                post(() -> listener.onCallStatusChanged(99, "rtc", "connection_" + reason));
                postLlj(h -> h.onCallStatusChanged(99, "rtc", "connection_" + reason));
            }
        }

        @Override
        public void onStreamMessage(int uid, int streamId, byte[] data) {
            // Decoded as UTF-8, matching how send encodes.
            String message = new String(data, StandardCharsets.UTF_8);
            post(() -> listener.onMessage(message));
            postLlj(h -> h.onMessage(message));
        }

        @Override
        public void onError(int err) {
            post(() -> listener.onStatusMessage("rtc error: " + err + " " + RtcEngine.getErrorDescription(err)));
            postLlj(h -> h.onDebugInfo("rtc error: " + err));
        }
    };

    /**
     * The listener is checked when the runnable runs on the main thread; the LLJ init passes a
     * null listener, so in that path every call-listener event is dropped.
     */
    private void post(Runnable r) {
        main.post(() -> {
            if (listener != null) {
                r.run();
            }
        });
    }

    /**
     * lljHandler is set only by the LLJ init, so in the call path these events are dropped.
     */
    private void postLlj(Consumer<LLJAgoraEventHandler> event) {
        main.post(() -> {
            if (lljHandler != null) {
                event.accept(lljHandler);
            }
        });
    }

    /** The LLJ digital human's room: events go to the page; an SDK that cannot start ends the call (99). */
    public void init(Context context, LLJAgoraEventHandler handler, boolean isDigitalHuman) {
        this.lljHandler = handler;
        // The listener is null here, so the delegate's onEngineError post is dropped; the check
        // below reports the failure to the page instead.
        init(context, (CallEventListener) null, isDigitalHuman);
        if (engine == null) {
            postLlj(h -> h.onCallStatusChanged(99, "rtc", "engine_error"));
        }
    }

    /** Creates the SDK engine for this call; a failure is reported as an engine error. */
    public void init(Context context, CallEventListener listener, boolean isDigitalHuman) {
        // The application context is kept so the room does not hold an activity; it is also used
        // to create video surfaces.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.digitalHuman = isDigitalHuman;
        // The engine is created once per room; a later init only rebinds the listener and the
        // digital-human flag.
        if (engine != null) {
            return;
        }
        try {
            RtcEngineConfig config = new RtcEngineConfig();
            config.mContext = this.context;
            config.mAppId = APP_ID;
            // Live-broadcasting profile; joinChannel sets the broadcaster role so this user can
            // publish.
            config.mChannelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
            config.mEventHandler = events;
            engine = RtcEngine.create(config);
            // Volume reports every 300 ms with smoothing 3 and local voice detection, which drive
            // onAudioVolumeIndication.
            engine.enableAudioVolumeIndication(300, 3, true);
        } catch (Throwable e) {
            // the SDK (its native code) could not start
            Logger.error(TAG, "failed to create the RTC engine.", e);
            // Left null so later calls return -1 or do nothing.
            engine = null;
            post(() -> listener.onEngineError(-1));
        }
    }

    /** Joins the room with the server's token; audio always, video when asked. */
    public void joinChannel(String roomId, String userId, String token, boolean autoSubscribeAudio,
                            boolean autoSubscribeVideo, boolean isVideo, RtcResultCallback callback) {
        // Stored before the engine check, so the getters reflect the requested room even when the
        // join fails.
        this.roomId = roomId;
        this.userId = userId;
        this.videoEnabled = isVideo;
        if (engine == null) {
            callback.onResult(-1, "rtc engine not created");
            return;
        }
        engine.enableAudio();
        if (isVideo) {
            engine.enableVideo();
            // Preview starts so the local camera can be shown before anything is published.
            engine.startPreview();
        }
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        options.autoSubscribeAudio = autoSubscribeAudio;
        options.autoSubscribeVideo = autoSubscribeVideo;
        // Joining publishes nothing; publish turns tracks on afterwards.
        options.publishMicrophoneTrack = false;
        options.publishCameraTrack = false;
        int uid = 0;
        try {
            // A non-numeric id such as "abc" leaves uid 0, which lets the SDK assign one; "1234"
            // becomes 1234.
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException ignored) {
        }
        int ret = engine.joinChannel(token, roomId, uid, options);
        // Reports only whether the request was accepted; the join itself completes in
        // onJoinChannelSuccess.
        callback.onResult(ret, ret == 0 ? "" : RtcEngine.getErrorDescription(ret));
    }

    /** Starts publishing (after the join). */
    public void publish(boolean video, boolean audio, RtcResultCallback callback) {
        int ret = -1;
        if (engine != null) {
            ChannelMediaOptions options = new ChannelMediaOptions();
            // Exactly one video track is published when video is on: video true with capturePaused
            // true publishes the custom track and not the camera.
            options.publishCameraTrack = video && !capturePaused;
            options.publishCustomVideoTrack = video && capturePaused;
            options.publishMicrophoneTrack = audio;
            // Stays -1 when there is no engine; the message passed to the callback is always
            // empty.
            ret = engine.updateChannelMediaOptions(options);
        }
        if (callback != null) {
            callback.onResult(ret, "");
        }
    }

    public void setMicEnabled(boolean enabled, RtcResultCallback callback) {
        int ret = engine == null ? -1 : engine.muteLocalAudioStream(!enabled);
        if (callback != null) {
            callback.onResult(ret, "");
        }
    }

    public void setCameraEnabled(boolean enabled, RtcResultCallback callback) {
        int ret = -1;
        if (engine != null) {
            if (enabled) {
                // The video module is turned on before local capture is enabled; disabling leaves
                // it on and only stops capture and mutes the stream.
                engine.enableVideo();
            }
            ret = engine.enableLocalVideo(enabled);
            engine.muteLocalVideoStream(!enabled);
        }
        // Updated even without an engine.
        videoEnabled = enabled;
        if (callback != null) {
            callback.onResult(ret, "");
        }
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    /** Audio only: the camera stops and only the microphone is published. */
    public void startAudio() {
        if (engine != null) {
            // Camera capture stops, then only the microphone is published, with both video tracks
            // off.
            engine.enableLocalVideo(false);
            publish(false, true, null);
        }
    }

    public void pauseVideo() {
        if (engine != null) {
            // Only the outgoing stream is muted; camera capture keeps running.
            engine.muteLocalVideoStream(true);
        }
        videoEnabled = false;
    }

    /** Shows the user's video again (a digital human's stream). */
    public void resumeVideo(String userId) {
        if (engine != null) {
            engine.muteLocalVideoStream(false);
        }
        videoEnabled = true;
    }

    /** Shows a user's video in the container (the local preview when it is this user); null stops it. */
    public void setRemoteVideo(String userId, View container, boolean isFloat, boolean enabled) {
        if (engine == null) {
            return;
        }
        int uid = 0;
        try {
            // Parsed like joinChannel; a non-numeric id becomes 0.
            uid = Integer.parseInt(userId);
        } catch (NumberFormatException ignored) {
        }
        if (!(container instanceof ViewGroup)) {
            // A missing or non-ViewGroup container unbinds the view for that uid through the
            // remote-video path, even for this user.
            engine.setupRemoteVideo(new VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, uid));
            return;
        }
        ViewGroup group = (ViewGroup) container;
        // Clears any earlier surface so the container holds just one.
        group.removeAllViews();
        SurfaceView surface = new SurfaceView(context);
        // A floating surface is drawn above another video surface beneath it.
        surface.setZOrderMediaOverlay(isFloat);
        group.addView(surface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        VideoCanvas canvas = new VideoCanvas(surface, Constants.RENDER_MODE_HIDDEN, uid);
        if (userId != null && userId.equals(this.userId)) {
            engine.setupLocalVideo(canvas);
        } else {
            engine.setupRemoteVideo(canvas);
        }
    }

    /** The camera stops; snapshots pushed with sendSnapshot are published instead. */
    public void pauseCapture() {
        capturePaused = true;
        if (engine != null) {
            // The external frame source is turned on and the camera off; capturePaused is set
            // first so publish picks the custom track.
            engine.setExternalVideoSource(true, false, Constants.ExternalVideoSourceType.VIDEO_FRAME);
            engine.enableLocalVideo(false);
            publish(true, true, null);
        }
    }

    /** Stops publishing video (the snapshots or the camera). */
    public void stopCapture() {
        capturePaused = false;
        if (engine != null) {
            // capturePaused is cleared first and publish(false, ...) drops both video tracks.
            engine.setExternalVideoSource(false, false, Constants.ExternalVideoSourceType.VIDEO_FRAME);
            publish(false, true, null);
        }
    }

    public void sendSnapshot(Bitmap bitmap) {
        if (engine == null || bitmap == null) {
            return;
        }
        // Sized to the bitmap's pixel bytes, e.g. 640×480 at 4 bytes a pixel is 1,228,800 bytes;
        // the frame declares RGBA with stride equal to the width in pixels.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        AgoraVideoFrame frame = new AgoraVideoFrame();
        frame.format = AgoraVideoFrame.FORMAT_RGBA;
        frame.buf = buffer.array();
        frame.stride = bitmap.getWidth();
        frame.height = bitmap.getHeight();
        frame.rotation = orientation.degrees;
        frame.timeStamp = System.currentTimeMillis();
        engine.pushExternalVideoFrame(frame);
    }

    public void setScreenOrientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public void setFocus(float x, float y) {
        if (engine != null) {
            engine.setCameraFocusPositionInPreview(x, y);
        }
    }

    public void setZoom(float zoom) {
        if (engine != null) {
            // Clamped to at least 1, so 0.5 becomes 1.
            engine.setCameraZoomFactor(Math.max(1f, zoom));
        }
    }

    /** A message to the room's agent: {"namespace":..., "message":...}. */
    public void sendMessage(String namespace, String message) {
        // quote escapes and wraps each value: namespace text and message hi"x give
        // {"namespace":"text","message":"hi\"x"}.
        send("{\"namespace\":" + org.json.JSONObject.quote(namespace) + ",\"message\":" + org.json.JSONObject.quote(message) + "}");
    }

    public void sendCommand(String message) {
        // Sent as given, without the namespace wrapper.
        send(message);
    }

    public void sendTextCommand(String message) {
        sendMessage("text", message);
    }

    private void send(String text) {
        if (engine == null) {
            return;
        }
        if (dataStreamId < 0) {
            // Created once per engine as a reliable, ordered stream and reused for every message.
            dataStreamId = engine.createDataStream(true, true);
        }
        engine.sendStreamMessage(dataStreamId, text.getBytes(StandardCharsets.UTF_8));
    }

    public String getRoomId() {
        return roomId;
    }

    public String getCurrentUserId() {
        return userId;
    }

    /** Everyone in the room: this user first, then the others. */
    public List<String> getUserList() {
        List<String> all = new ArrayList<>();
        // Before a join userId is empty, so the list then starts with "".
        all.add(userId);
        all.addAll(getRemoteUserList());
        return all;
    }

    public List<String> getRemoteUserList() {
        synchronized (users) {
            // A copy, so callers can iterate it without holding the lock.
            return new ArrayList<>(users);
        }
    }

    /** In the room (joined, not yet left). */
    public boolean isJoined() {
        return joined;
    }

    public boolean isDigitalHuman() {
        return digitalHuman;
    }

    /** Leaves the room; the result comes once left. */
    public void hangUp(RtcResultCallback callback) {
        // With no engine the result is 0; joined is cleared at once rather than waiting for
        // onLeaveChannel, and the engine is kept for a later join.
        int ret = engine == null ? 0 : engine.leaveChannel();
        joined = false;
        synchronized (users) {
            users.clear();
        }
        if (callback != null) {
            callback.onResult(ret, "");
        }
    }

    /** Leaves the room and releases the SDK engine. */
    public void destroy() {
        if (engine != null) {
            engine.leaveChannel();
            // Releases the SDK's engine; nulling the field lets a later init create a new one, and
            // the old data stream id is reset with it.
            RtcEngine.destroy();
            engine = null;
        }
        dataStreamId = -1;
        joined = false;
        synchronized (users) {
            users.clear();
        }
    }
}
