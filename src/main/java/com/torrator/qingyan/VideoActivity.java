/*
 * Plays a video from an intent URL full screen, optionally with a separate looping audio track
 * from a second URL played through its own MediaPlayer. onCreate reads both URLs, wires a
 * VideoView to a MediaController whose control methods drive video and audio together, and
 * prepares the audio asynchronously; the audioPrepared flag coordinates the two prepare callbacks.
 * The back key, the back image, the back dispatcher and onBackPressed all stop playback and
 * finish, and onDestroy releases any audio player left. Every release is followed by nulling the
 * field, so the player is released at most once.
 */
package com.torrator.qingyan;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import app.logging.Logger;

public class VideoActivity extends BaseActivity implements KeyEvent.Callback {
    public ImageView backButton;
    public MediaController mediaController;
    /**
     * Separate player for the audio URL, created in every onCreate even when no audio URL is
     * given; it is null once released.
     */
    public MediaPlayer mediaPlayer;
    public VideoView videoView;
    public String videoUrl;
    public String audioUrl;
    /**
     * Becomes true only in the audio prepare callback; start and pause skip the audio player until
     * then, since MediaPlayer rejects those calls before preparation completes.
     */
    private boolean audioPrepared;

    /**
     * A missing intent or extra leaves the URL null; a null or empty audio URL turns the audio
     * track off in onCreate.
     */
    public final void parseIntent() {
        Intent intent = this.getIntent();
        if(intent == null) {
            return;
        }

        this.videoUrl = intent.getStringExtra("param_video_url");
        this.audioUrl = intent.getStringExtra("param_audio_url");
        Logger.log("janedoe2024 parseIntent called audio, mVideoUrl:" + this.videoUrl + ", mAudioUrl:" + this.audioUrl);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.log("janedoe2024 dispatchKeyEvent called, keyCode:" + event.getKeyCode() + ", action:" + event.getAction());
        // Handles the back key on any action before super runs, so the default routing that leads
        // to onKeyDown does not see it; returning true marks the event consumed.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(this.videoView.isPlaying()) {
                this.videoView.stopPlayback();
            }

            // The audio player is released here only while it is playing; a paused or
            // still-preparing one is left for onDestroy to release.
            if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }

            this.finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        Logger.log("janedoe2024 onBackPressed called, ");
        // Stops video and audio the same way as the other back paths, then defers to the
        // superclass back handling.
        if(this.videoView.isPlaying()) {
            this.videoView.stopPlayback();
        }

        if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        this.setTheme(R.style.QingyingNightTheme);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        this.getWindow().setStatusBarColor(this.getColor(R.color.qingying_black));
        this.getWindow().setNavigationBarColor(this.getColor(R.color.qingying_black));
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video);
        // Runs before Uri.parse below, which reads videoUrl.
        this.parseIntent();
        this.videoView = (VideoView) this.findViewById(R.id.videoView);
        this.backButton = (ImageView) this.findViewById(R.id.iv_back);
        // The back image uses the same stop, release and finish steps as the key paths.
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(VideoActivity.this.videoView.isPlaying()) {
                    VideoActivity.this.videoView.stopPlayback();
                }

                if(VideoActivity.this.mediaPlayer != null && VideoActivity.this.mediaPlayer.isPlaying()) {
                    VideoActivity.this.mediaPlayer.stop();
                    VideoActivity.this.mediaPlayer.release();
                    VideoActivity.this.mediaPlayer = null;
                }

                VideoActivity.this.finish();
            }
        });
        // Created before the audio URL is checked, so the control callbacks and onDestroy test it
        // for null rather than testing the URL.
        this.mediaPlayer = new MediaPlayer();
        Uri videoUri = Uri.parse(this.videoUrl);
        // Each show re-anchors to the video view and installs a fresh control object; position,
        // duration and seeking go to the video only, while start and pause also drive the audio
        // player once it is prepared.
        this.mediaController = new MediaController(this) {
            @Override
            public void show(int timeout) {
                super.show(timeout);
                this.setAnchorView(VideoActivity.this.videoView);
                this.setEnabled(true);
                this.setMediaPlayer(new MediaController.MediaPlayerControl() {
                    public boolean canPause() {
                        return true;
                    }

                    public boolean canSeekBackward() {
                        return true;
                    }

                    public boolean canSeekForward() {
                        return true;
                    }

                    public int getAudioSessionId() {
                        return 0;
                    }

                    // Buffer percentage and audio session are fixed at 0, so the controller gets
                    // no buffering progress.
                    public int getBufferPercentage() {
                        return 0;
                    }

                    public int getCurrentPosition() {
                        return VideoActivity.this.videoView.getCurrentPosition();
                    }

                    public int getDuration() {
                        return VideoActivity.this.videoView.getDuration();
                    }

                    public boolean isPlaying() {
                        return VideoActivity.this.videoView.isPlaying();
                    }

                    public void pause() {
                        if(VideoActivity.this.videoView != null) {
                            VideoActivity.this.videoView.pause();
                        }

                        if(VideoActivity.this.mediaPlayer != null && VideoActivity.this.audioPrepared) {
                            VideoActivity.this.mediaPlayer.pause();
                        }
                    }

                    public void seekTo(int pos) {
                        VideoActivity.this.videoView.seekTo(pos);
                    }

                    public void start() {
                        if(VideoActivity.this.videoView != null) {
                            VideoActivity.this.videoView.start();
                        }

                        if(VideoActivity.this.mediaPlayer != null && VideoActivity.this.audioPrepared) {
                            VideoActivity.this.mediaPlayer.start();
                        }
                    }
                });
            }
        };
        this.videoView.setMediaController(this.mediaController);
        this.videoView.setVideoURI(videoUri);
        // When the video is ready it starts, and the audio player is started too if it still
        // exists and has finished preparing.
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Logger.log("janedoe2024 mVideoView onPrepared audio");
                VideoActivity.this.videoView.start();
                if(VideoActivity.this.mediaPlayer == null || !VideoActivity.this.audioPrepared) {
                    return;
                }

                VideoActivity.this.mediaPlayer.start();
            }
        });
        // Restarting on completion loops the video, while the audio loops on its own through
        // setLooping, so each track wraps around at its own length.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.log("janedoe2024 mVideoView onCompletion audio");
                VideoActivity.this.videoView.start();
            }
        });
        // With no audio URL the player gets no data source and audioPrepared stays false, so only
        // the video plays.
        if(!TextUtils.isEmpty(this.audioUrl)) {
            try {
                this.mediaPlayer.setLooping(true);
                this.mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                this.mediaPlayer.setDataSource(this.audioUrl);
                // Whichever track finishes preparing second starts the audio: if the video is
                // ready first it plays alone and this callback later sees it playing; if the audio
                // is ready first it waits here until the video callback starts both.
                this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        VideoActivity.this.audioPrepared = true;
                        if(VideoActivity.this.videoView != null && VideoActivity.this.videoView.isPlaying()) {
                            mp.start();
                        }
                    }
                });
                this.mediaPlayer.prepareAsync();
                Logger.log("janedoe2024 mMediaPlayer prepareAsync audio");
            } catch(Exception e) {
                Logger.log("janedoe2024 failed play audio, e:" + e.getMessage());
            }
        }

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // once the activity is destroyed.
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(VideoActivity.this.videoView != null && VideoActivity.this.videoView.isPlaying()) {
                    VideoActivity.this.videoView.stopPlayback();
                }

                if(VideoActivity.this.mediaPlayer != null && VideoActivity.this.mediaPlayer.isPlaying()) {
                    VideoActivity.this.mediaPlayer.stop();
                    VideoActivity.this.mediaPlayer.release();
                    VideoActivity.this.mediaPlayer = null;
                }

                VideoActivity.this.finish();
            }
        });
    }

    /**
     * Clearing videoView makes the null-checking handlers skip it. The audio player is stopped if
     * it is still playing, and is always released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(VideoActivity.this.videoView != null) {
            VideoActivity.this.videoView.stopPlayback();
            VideoActivity.this.videoView = null;
        }

        if(VideoActivity.this.mediaPlayer == null) {
            return;
        }

        if(VideoActivity.this.mediaPlayer.isPlaying()) {
            VideoActivity.this.mediaPlayer.stop();
        }

        VideoActivity.this.mediaPlayer.release();
        VideoActivity.this.mediaPlayer = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("janedoe2024 onKeyDown called, keyCode:" + keyCode);
        // Mirrors the back handling in dispatchKeyEvent, which consumes the back key before this
        // method would normally be reached.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(this.videoView.isPlaying()) {
                this.videoView.stopPlayback();
            }

            if(this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }

            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
