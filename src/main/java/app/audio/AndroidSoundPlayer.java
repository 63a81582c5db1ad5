/*
 * Plays sounds through one shared MediaPlayer, from remote addresses routed through an
 * HttpProxyCacheServer or from res/raw files picked by a name-to-file map. The constructor calls
 * initPlayer, which creates the player and proxy and wires the player callbacks. play resets the
 * player, sets the source and prepares it asynchronously; the prepared callback then starts
 * playback and notifies the PlaybackListener. Once release has nulled mediaPlayer, stop and play
 * return at once.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import com.danikula.videocache.HttpProxyCacheServer;

import app.util3.AppContext;

import app.logging.Logger;

public final class AndroidSoundPlayer implements SoundPlayer {
    private static final String MEDIAPLAYER_SERVICE = "MediaPlayerService";

    public MediaPlayer mediaPlayer;
    public PlaybackListener listener;
    /**
     * Raw-typed map from sound names passed to play to resource file names; getRawResourceId casts
     * its values to String.
     */
    public Map rawResourceNames;
    /**
     * Caching proxy used only for "http" sources; created in initPlayer and shut down and nulled
     * in release.
     */
    public HttpProxyCacheServer focusHelper;

    // sound name -> raw resource file name
    public AndroidSoundPlayer() {
        initPlayer();
        // Anonymous HashMap subclass filled in its initializer; a name missing from it makes play
        // log a warning and return.
        rawResourceNames = new HashMap() {{
            put("青春少年", "boy");
            put("邻家少女", "girl");
        }};
    }

    public static AndroidSoundPlayer create() {
        return new AndroidSoundPlayer();
    }

    @Override
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }

        // An idle or still-preparing player is reset so a pending prepare cannot start it, and no
        // callback fires; only a real stop reports onCompletion to the listener.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();

            Logger.debug(MEDIAPLAYER_SERVICE, "stopPlay called. invoke stop.");

            if (listener == null) {
                return;
            } else {
                listener.onCompletion(mediaPlayer);
            }
        } else {
            mediaPlayer.reset();
        }
    }

    @Override
    public void play(String sound) {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            Logger.debug(MEDIAPLAYER_SERVICE, " stop and reset.");
            mediaPlayer.stop();
        }

        // reset returns the player to the Idle state from any state, which setDataSource requires;
        // without it a second play on a finished or stopped player would throw.
        mediaPlayer.reset();

        try {
            // Any string starting with "http" is treated as a remote URL and passed through
            // focusHelper.getProxyUrl first.
            if (sound.startsWith("http")) {
                String url = focusHelper.getProxyUrl(sound);
                mediaPlayer.setDataSource(url);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            } else {
                int resId = getRawResourceId(sound);
                // -1 covers an empty name, an unmapped name and a missing Context; see
                // getRawResourceId.
                if (resId == -1) {
                    Logger.warn(MEDIAPLAYER_SERVICE, String.format("failed to playSound, %s not exist at raw directory.", sound));
                    return;
                }

                AssetFileDescriptor assetFileDescriptor = AppContext.getInstance().getContext().getResources().openRawResourceFd(resId);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                // MediaPlayer does not take ownership of the descriptor, so it is closed once
                // setDataSource has returned.
                assetFileDescriptor.close();
            }

            mediaPlayer.setLooping(false);
            // Returns at once; playback begins later in the OnPreparedListener set in initPlayer,
            // and a stop() before then resets the player so it never starts.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Source and prepare failures are only logged; the next play call resets the player
            // anyway.
            Logger.error(MEDIAPLAYER_SERVICE, "failed to playSound, e:", e);
        }
    }

    /**
     * Returns -1 for an empty name, a null map, an unmapped name or a null Context; otherwise it
     * returns whatever getIdentifier yields for that file name under the "raw" type of the app
     * package.
     */
    public final int getRawResourceId(String rawResourceName) {
        if (TextUtils.isEmpty(rawResourceName))
            return -1;

        if (rawResourceNames == null)
            return -1;

        String fileName = (String) rawResourceNames.get(rawResourceName);
        if (TextUtils.isEmpty(fileName))
            return -1;

        Context context = AppContext.getInstance().getContext();
        if (context == null)
            return -1;

        int resId = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());
        return resId;
    }

    public final void initPlayer() {
        mediaPlayer = new MediaPlayer();
        focusHelper = new HttpProxyCacheServer(AppContext.getInstance().getContext());

        // setup listeners.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.debug(MEDIAPLAYER_SERVICE, "onCompletion.");

                if (listener == null) {
                    return;
                } else {
                    listener.onCompletion(mp);
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.warn(MEDIAPLAYER_SERVICE, "Error occurred: what=" + what + ", extra=" + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and the PlaybackListener hears nothing about errors.
                return true;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // start runs here, not in play, because prepareAsync only finishes on this
                // callback.
                mp.start();
                Logger.debug(MEDIAPLAYER_SERVICE, "onPrepared.");

                if (listener == null) {
                    return;
                } else {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Nulled so later stop and play calls hit their null checks instead of using a
            // released player.
            mediaPlayer = null;
        }
        if (focusHelper != null) {
            focusHelper.shutdown();
            focusHelper = null;
        }
    }

    @Override
    public void setOnCompletionListener(PlaybackListener listener) {
        this.listener = listener;
    }
}
