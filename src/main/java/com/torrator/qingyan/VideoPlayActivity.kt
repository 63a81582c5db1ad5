/*
 * Full-screen video player that loops one video URL taken from the launch Intent. When a separate
 * audio URL is also given, the two streams are merged into one synchronised source. onCreate
 * applies the immersive theme, then reads the extras, builds the player and wires the back icon.
 * The single ExoPlayer field is released from the back icon, onBackPressed and onDestroy, and
 * nulling it makes repeated releases no-ops.
 */
package com.torrator.qingyan

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import app.logging.Logger
import app.util3.throttleClicks
import viewbinding.ActivityVideoPlayBinding
import androidx.media3.datasource.DefaultHttpDataSource

class VideoPlayActivity : BaseActivity(), KeyEvent.Callback {
    companion object {
        private const val TAG = "VideoPlayActivity"
    }

    private var player: ExoPlayer? = null
    private lateinit var binding: ActivityVideoPlayBinding

    private var videoUrl: String? = null

    private var audioUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView so the theme and window flags are in place
        // before the layout is inflated.
        applyImmersiveTheme()
        super.onCreate(savedInstanceState)
        binding = ActivityVideoPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must come before startPlayback, which reads the videoUrl and audioUrl fields this sets.
        parseIntent()
        startPlayback()
        binding.ivBack.throttleClicks {
            releasePlayer()
            finish()
        }
    }

    private fun applyImmersiveTheme() {
        setTheme(R.style.QingyingNightTheme)
        @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        @Suppress("DEPRECATION") window.statusBarColor = getColor(R.color.qingying_black)
        @Suppress("DEPRECATION") window.navigationBarColor = getColor(R.color.qingying_black)
    }

    private fun startPlayback() {
        // A local copy gives a stable value for the let block. If the extra was absent, no player
        // is created and the screen stays empty.
        val videoUrl = videoUrl

        videoUrl?.let {
            binding.playerView.setShowPreviousButton(false)
            binding.playerView.setShowNextButton(false)
            binding.playerView.setShowFastForwardButton(false)
            binding.playerView.setShowRewindButton(false)
            binding.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_settings)?.visibility =
                View.GONE
            player = ExoPlayer.Builder(this).build()
            binding.playerView.player = player
            // Loops the video indefinitely until the player is released.
            player?.repeatMode = Player.REPEAT_MODE_ALL
            // Both null and "" count as no audio, so the video URL alone is played as a single
            // MediaItem.
            if (audioUrl.isNullOrEmpty()) {
                player?.setMediaItem(MediaItem.fromUri(it))
            } else {
                val videoItem = MediaItem.fromUri(it)
                // The !! holds because this branch is taken only when audioUrl is neither null nor
                // empty.
                val audioItem = MediaItem.fromUri(audioUrl!!)
                // One HTTP data source factory feeds both progressive sources.
                val dataSourceFactory = DefaultHttpDataSource.Factory()

                val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(videoItem)
                val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(
                        audioItem
                    )

                // 将独立的视频流与音频流合并为同一个 MediaSource 同步播放
                val mediaSource = MergingMediaSource(videoSource, audioSource)
                player?.setMediaSource(mediaSource)
            }

            // Prepare starts loading; play sets playWhenReady so playback begins once it is
            // buffered.
            player?.prepare()
            player?.play()
        }
    }

    private fun parseIntent() {
        videoUrl = intent.getStringExtra("param_video_url")
        audioUrl = intent.getStringExtra("param_audio_url")
        Logger.d(TAG, " parseIntent called audio, mVideoUrl:" + videoUrl + ", mAudioUrl:" + audioUrl)
    }

    private fun releasePlayer() {
        // Setting player to null afterwards turns later calls from onBackPressed or onDestroy into
        // no-ops, so release runs once.
        player?.release()
        player = null
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        releasePlayer()
        super.onBackPressed()
    }
}
