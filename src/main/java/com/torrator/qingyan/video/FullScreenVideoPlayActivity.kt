/*
 * Plays one video URL from the launching intent full screen in a looping ExoPlayer. onCreate sets
 * up the window, reads the URL and builds the player. It prepares playback only if the network is
 * available, and onResume then starts it. A player listener and a coroutine watchdog that detects
 * stalled buffering switch the retry and loading views. The retry button rebuilds the media source
 * and prepares again. Back, the return button and onDestroy each release the player.
 */
package com.torrator.qingyan.video

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.R as UiR
import app.util.NetworkUtils
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.hide
import app.util3.show
import app.util3.throttleClicks
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import viewbinding.FullScreenVideoBinding
import app.logging.Logger

class FullScreenVideoPlayActivity : BaseActivity() {
    companion object {
        private const val TAG = "FullScreenVideoPlayActivity"
        const val PARAM_VIDEO_URL = "param_video_url"
    }

    /**
     * Null when the intent lacks the extra. In that case the player is never built, and every
     * player?. call does nothing.
     */
    private var videoUrl: String? = null
    private var player: ExoPlayer? = null
    lateinit var binding: FullScreenVideoBinding

    private var retryJob: Job? = null

    // Stops playback and shows the network error if still buffering after the delay
    private fun scheduleBufferCheck(delayMs: Long = 15_000L) {
        // Cancelling first keeps at most one pending check, so each new entry into buffering
        // restarts the full window. The job runs in lifecycleScope, so it is also cancelled when
        // the activity is destroyed.
        cancelRetryJob()
        retryJob = lifecycleScope.launch {
            delay(delayMs)
            if (player?.playbackState == Player.STATE_BUFFERING) {
                player?.stop()
                showNetworkError()
            }
        }
    }

    private fun cancelRetryJob() {
        retryJob?.cancel()
        retryJob = null
    }

    /**
     * The system UI flags lay the content out behind the bars and hide the navigation bar.
     * Immersive-sticky lets a swipe reveal the bars only temporarily.
     */
    private fun setupFullScreenWindow() {
        // set full screen
        @Suppress("DEPRECATION") window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION") window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        @Suppress("DEPRECATION") window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // status bar icon color
        WindowUtils.setLightStatusBar(window, false)
        window.statusBarColor = getColor(R.color.black)
    }

    private fun initPlayer() {
        if (videoUrl == null) return

        binding.playerView.setShowPreviousButton(false)
        binding.playerView.setShowNextButton(false)
        binding.playerView.setShowFastForwardButton(false)
        binding.playerView.setShowRewindButton(false)
        binding.playerView.findViewById<View>(UiR.id.exo_settings)?.visibility = View.GONE
        player = ExoPlayer.Builder(this).build()
        binding.playerView.player = player
        // Looping means playback normally never reaches STATE_ENDED.
        player?.repeatMode = Player.REPEAT_MODE_ONE
        // The source must be set before prepare() below.
        setMediaSource()
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> scheduleBufferCheck()
                    // Reaching this state does not cancel a pending buffer check. The check
                    // re-reads playbackState when it fires, so it stops playback only if the
                    // player is still buffering at that moment.
                    Player.STATE_READY -> {
                        binding.tvRetry.hide()
                        binding.llLoading.hide()
                    }

                    Player.STATE_ENDED, Player.STATE_IDLE -> cancelRetryJob()
                }
            }

            // Shows the retry control instead of retrying automatically.
            override fun onPlayerError(error: PlaybackException) {
                val message = error.message
                val cause = error.cause
                val playerStatus = player?.playbackState
                Logger.e(
                    TAG, "onPlayerError, message: $message, cause: $cause, state: $playerStatus", error
                )
                binding.tvRetry.show()
                binding.llLoading.hide()
                ToastUtils.showToastAsync("播放失败，请再试一下吧~")
            }
        })

        // Without a network the player stays unprepared until the user taps retry.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToastAsync("网络错误，请检查网络设置")
            binding.tvRetry.show()
            binding.llLoading.hide()
        } else {
            // playWhenReady is not set here. onResume runs after onCreate and sets it, which
            // starts playback.
            player?.prepare()
        }
    }

    /**
     * Returning true swallows every touch, so PlayerView's own touch handling, such as showing its
     * controls, never runs.
     */
    private fun consumeTouch(view: View, event: MotionEvent): Boolean = true

    private fun showNetworkError() {
        binding.tvRetry.show()
        binding.llLoading.hide()
        ToastUtils.showToastAsync("网络错误，请检查网络设置")
    }

    private fun parseIntent() {
        videoUrl = intent.getStringExtra(PARAM_VIDEO_URL)
        Logger.d(TAG, " parseIntent called audio, mVideoUrl:$videoUrl")
    }

    private fun releasePlayer() {
        player?.release()
        player = null
    }

    private fun setMediaSource() {
        if (videoUrl == null) return

        // Both timeouts are 10 s, and redirects between http and https are followed.
        val connectFactory =
            DefaultHttpDataSource.Factory().setConnectTimeoutMs(10_000).setReadTimeoutMs(10_000)
                .setAllowCrossProtocolRedirects(true)
        val mediaSource = ProgressiveMediaSource.Factory(
            connectFactory
        ).createMediaSource(MediaItem.fromUri(videoUrl!!))
        player?.setMediaSource(mediaSource)
    }

    /**
     * The player is released before the activity finishes. The later releasePlayer call in
     * onDestroy finds player null and does nothing.
     */
    override fun onBackPressed() {
        releasePlayer()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window flags are applied before super.onCreate and setContentView.
        setupFullScreenWindow()

        super.onCreate(savedInstanceState)
        binding = FullScreenVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        parseIntent()
        initPlayer()

        binding.tvReturn.throttleClicks {
            releasePlayer()
            finish()
        }

        binding.tvRetry.throttleClicks {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showToastAsync("网络错误，请检查网络设置")
            } else {
                binding.llLoading.show()
                binding.tvRetry.hide()
                // Stopping and setting a fresh source resets the player before it prepares again.
                // Entering buffering after that re-arms the watchdog.
                player?.stop()
                setMediaSource()
                player?.prepare()
                player?.playWhenReady = true
            }
        }

        binding.playerView.setOnTouchListener { view, motionEvent ->
            consumeTouch(view, motionEvent)
        }
    }

    override fun onPause() {
        // This only pauses playback. The player and its buffer are kept, so onResume can continue
        // from the same position.
        player?.playWhenReady = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }

    override fun onDestroy() {
        // Releasing here also covers exits that bypass the back and return handlers.
        releasePlayer()
        super.onDestroy()
    }
}
