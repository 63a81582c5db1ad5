/*
 * Runs a voice call screen with a looping background video, push-to-talk voice input and an RTC
 * room that it joins with credentials taken from stream responses. onCreate builds the views and
 * the player, then starts collectors on LLJCallViewModel flows. handleStreamData reads a stream
 * response, and on code 0 it passes the room credentials to onLoginResult, which creates the
 * RtcRoom and joins it. Engine callbacks then update the fields rtcRoom, callingState,
 * remoteJoinTime and callDuration, and the UI. finish() turns those fields into the call_time and
 * quit_active result extras. The player lives from initView until onDestroy releases it.
 */
package com.torrator.qingyan.llj

import agora.LLJAgoraEventHandler
import agora.LljPlayViewModel
import android.Manifest
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.Resources
import android.media.MediaCodec
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSourceFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.bumptech.glide.Glide
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.agent.LLJStreamResponse
import com.torrator.qingyan.call.CallMode
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment
import viewbinding.LljCallBinding
import debug.DebugInfoAdapter
import app.dialog.CustomAlertDialog
import io.agora.base.internal.ContextUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import app.logging.Logger
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import rtc.RtcEngineFactory
import rtc.RtcRoom
import app.util.DeviceChecks
import app.util.ExoPlayerFactory
import app.util.NetworkUtils
import app.util.ScreenUtils
import app.util3.Analytics
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.BottomSheetMenu
import app.util3.DateTimeUtils
import app.util3.ToastUtils
import app.util3.VibrateUtils
import app.util3.WindowUtils
import app.util3.expandTouchArea
import app.util3.hide
import app.util3.loadImage
import app.util3.show
import app.util3.throttleClicks
import androidx.media3.exoplayer.mediacodec.MediaCodecDecoderException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Receives RTC engine callbacks as LLJAgoraEventHandler and microphone permission results as
 * EasyPermissions.PermissionCallbacks.
 */
class LLJCallActivity : BaseActivity(), LLJAgoraEventHandler,
    EasyPermissions.PermissionCallbacks {

    lateinit var binding: LljCallBinding
    lateinit var viewModel: LLJCallViewModel
    private lateinit var playViewModel: LljPlayViewModel
    private var permissionDialog: PermissionsDescriptionDialogFragment? = null
    /**
     * Set in onRemoteUserOnline. It stays 0 if no remote user ever joined, and onUserOffline and
     * finish then report a duration of 0.
     */
    private var remoteJoinTime: Long = 0 //数字人加入房间的时间
    /**
     * Stays null until onUserOffline freezes the duration. finish prefers this value over a live
     * computation.
     */
    private var callDuration: Long? = null //通话时长
    private var rtcRoom: RtcRoom? = null
    /**
     * onLoginResult sets 1 before joining, and a second onLoginResult returns early while the
     * value is 1. onJoinChannelResult sets 2 on success, and a failed join callback resets it to
     * 0.
     */
    private var callingState: Int = 0 //0未开始 1加入房间中 2加入成功
    private var joinRoomTime: Long = 0 //加入房间的时间
    private var enableGuide: Boolean = false //是否开启调试信息
    var guideAdapter: DebugInfoAdapter? = null
    /**
     * Holds the job most recently launched by appendDebugInfo, and onDestroy cancels it.
     */
    private var timerJob: Job? = null
    /**
     * Holds the delayed start of listening launched on ACTION_DOWN. If the job is still active on
     * ACTION_UP, the press is treated as too short.
     */
    var retryJob: Job? = null
    /**
     * Holds the pending hide of tvToast, so a newer toast can cancel an older timer.
     */
    private var toastJob: Job? = null
    private var exoPlayer: ExoPlayer? = null
    /**
     * Counts decoder-error retries. It is reset to 0 each time the player reaches STATE_READY.
     */
    private val retryCount = AtomicInteger(0)
    /**
     * Holds the local video uri last chosen by initPlayer or switchMediaByTime. switchMediaByTime
     * compares against it to skip reloading the same video.
     */
    private var currentUri: Uri? = null
    /**
     * Read by prepareMediaSource to pick the remote video on devices where
     * DeviceChecks.isHuaweiSpecialModel() is true.
     */
    private var timeOfDay: DateTimeUtils.TimeOfDay? = null
    /**
     * Last volume level applied to the voice animation speed. The volume collector animates only
     * when a new level differs from this value.
     */
    var musicSpeed: Int = 1
    /**
     * Reported as quit_active by finish. Only onUserOffline sets it to false.
     */
    private var quitActive = true
    override fun onCreate(savedInstanceState: Bundle?) {
        WindowUtils.setTransparentStatusBar(window)
        // The status bar is made transparent before super.onCreate. topGuideView later adds the
        // status bar height as its top margin to make up for it.
        super.onCreate(savedInstanceState)
        binding = LljCallBinding.inflate(layoutInflater)
        // Both view models must exist before initView, because the posted layoutRadioRegion and
        // the click listeners read playViewModel.
        viewModel = ViewModelProvider(this)[LLJCallViewModel::class.java]
        playViewModel = ViewModelProvider(this)[LljPlayViewModel::class.java]
        setContentView(binding.root)
        enableGuide = AppConfig.getInstance().isDebugEnabled(this)
        initView()
        initListener()
        playViewModel.start()
        // lifecycleScope cancels this job if the activity is destroyed before the 1000 ms delay
        // ends.
        lifecycleScope.launch {
            delay(1000)
            viewModel.fetchLatestConversation()
        }
    }

    override fun onDestroy() {
        Logger.i(TAG, "onDestroy")
        // playViewModel is released first. Player and room teardown follow in the next steps.
        playViewModel.release()
        timerJob?.cancel()
        //force to release player
        releasePlayer()
        // exitDigitalHuman must run before leaveRoom, because leaveRoom sets rtcRoom to null and
        // the room id would be lost.
        if (isInRoom()) {
            //force to exit
            viewModel.exitDigitalHuman(rtcRoom?.roomId)
        }
        leaveRoom()
        ContextUtils.uninitialize()
        super.onDestroy()
    }

    override fun onPause() {
        // Only pauses playback. The player and its media stay prepared so onResume can continue.
        exoPlayer?.playWhenReady = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        exoPlayer?.playWhenReady = true
    }

    fun initView() {
        initPlayer()
        binding.ivMusicSwitch.expandTouchArea(20f)
        Glide.with(this).load(R.raw.music_anim).into(binding.ivMusicAnim);
        Glide.with(this).load(R.drawable.icon_llj_call_retry_loading).into(binding.ivInitLoading)
        // Posted so that root width and height are measured before layoutRadioRegion asks
        // playViewModel for the region.
        binding.radioClickRegion.post { layoutRadioRegion() }
        binding.topGuideView.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin = ScreenUtils.getStatusBarHeight(this@LLJCallActivity)
        }
        if (enableGuide) {
            guideAdapter = DebugInfoAdapter(this)
            binding.recyclerView.adapter = guideAdapter
        }
        // The debug log list is visible only when AppConfig reports debug enabled. In that case
        // guideAdapter is created, and otherwise appendDebugInfo returns early.
        binding.recyclerView.visibility = if (enableGuide) View.VISIBLE else View.GONE
    }

    private fun initPlayer() {
        //采用背景视频
        timeOfDay = DateTimeUtils.getTimeOfDay()
        // MORNING and AFTERNOON get their own raw videos. Any other value, including null, falls
        // to the night video.
        val uri = when (timeOfDay) {
            DateTimeUtils.TimeOfDay.MORNING -> {
                "android.resource://${packageName}/${R.raw.llj_morning}".toUri()
            }

            DateTimeUtils.TimeOfDay.AFTERNOON -> {
                "android.resource://${packageName}/${R.raw.llj_afternoon}".toUri()
            }

            else -> {
                "android.resource://${packageName}/${R.raw.llj_night}".toUri()
            }
        }.also {
            // Remembered so that the error retry and switchMediaByTime reuse or compare the same
            // uri.
            currentUri = it
        }
        binding.playerView.setShowPreviousButton(false);
        binding.playerView.setShowNextButton(false);
        binding.playerView.setShowFastForwardButton(false);
        binding.playerView.setShowRewindButton(false);
        // The controller is disabled and its buttons and settings view are hidden, so the video
        // plays as a plain background.
        binding.playerView.setUseController(false);
        binding.playerView.setFullscreenButtonClickListener { }
        binding.playerView.findViewById<View>(androidx.media3.ui.R.id.exo_settings).visibility =
            View.GONE
        exoPlayer = ExoPlayerFactory.createExoPlayer(this@LLJCallActivity, false)
        binding.playerView.player = exoPlayer
        // REPEAT_MODE_ONE loops the single background video without end.
        exoPlayer?.repeatMode = Player.REPEAT_MODE_ONE
        // Sets the source only. The prepare call at the end of this method starts loading after
        // the listener is attached.
        prepareMediaSource(uri)
        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                Logger.i(TAG, "onPlaybackStateChanged current state is:$playbackState")
                // On STATE_READY, the music icon is synced with the stored setting and the decode
                // retry budget is restored.
                if (playbackState == Player.STATE_READY) {
                    val isMusicEnabled = AppConfig.getInstance().isMusicEnabled()
                    updateMusicState(isMusicEnabled)
                    retryCount.set(0)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // 错误处理
                Logger.e(TAG, "播放失败:${error.message} 当前状态:${exoPlayer?.playbackState}", error)
                // Only decoding failures are retried: the decoding error code, or a cause that is
                // a MediaCodec.CodecException or a MediaCodecDecoderException. Other errors are
                // only logged.
                if (error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                    error.cause is MediaCodec.CodecException ||
                    error.cause is MediaCodecDecoderException
                ) {
                    // getAndIncrement returns 0, 1 and 2 for the first three failures, which are
                    // retried. The fourth failure returns 3 and stops retrying, unless STATE_READY
                    // reset the count in between.
                    if (retryCount.getAndIncrement() < 3) {
                        Logger.e(TAG, "播放失败，重试中", error)
                        exoPlayer?.stop()
                        //重新初始化MediaSouce
                        prepareMediaSource(currentUri ?: uri)
                        exoPlayer?.prepare()
                        exoPlayer?.playWhenReady = true
                    } else {
                        Logger.e(TAG, "已达到最大重试次数，停止重试", error)
                    }
                } else {
                    Logger.e(TAG, "播放失败，但未命中重试条件", error)
                }
            }
        })
        exoPlayer?.prepare()
    }

    private fun prepareMediaSource(uri: Uri) {
        // On matching devices the uri argument is ignored and a remote media item is chosen by
        // timeOfDay instead. Here AFTERNOON and EVENING are matched, and any other value,
        // including MORNING and null, uses the last branch.
        if (DeviceChecks.isHuaweiSpecialModel()) {
            val targetUrl = when (timeOfDay) {
                DateTimeUtils.TimeOfDay.AFTERNOON -> {
                    "https://cdn.example/video/4d/4d7c861ce5.mp4"
                }

                DateTimeUtils.TimeOfDay.EVENING -> {
                    "https://cdn.example/video/f5/f53360b772.mp4"
                }

                else -> {
                    "https://cdn.example/video/82/82d7867c43.mp4"
                }
            }
            exoPlayer?.setMediaItem(MediaItem.fromUri(targetUrl))
        } else {
            // Elsewhere the local raw-resource uri is wrapped in a progressive media source.
            // Callers must call prepare() afterwards, because this method only sets the source.
            val mediaSource =
                ProgressiveMediaSource.Factory(DefaultDataSourceFactory(this)).createMediaSource(
                    MediaItem.fromUri(uri)
                )
            exoPlayer?.setMediaSource(mediaSource)
        }

    }

    private fun releasePlayer() {
        Logger.d(TAG, "release player")
        // Called from onDestroy. After exoPlayer is set to null, the later exoPlayer?. calls in
        // onPause and onResume do nothing.
        exoPlayer!!.release()
        exoPlayer = null
    }

    fun initListener() {
        binding.viewVoiceInput.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    VibrateUtils.vibrate(AppContext.getInstance().getApplicationContext())
                    // When the network is down, only a toast is shown. Returning false from
                    // ACTION_DOWN means this view gets no further events for that gesture, so
                    // ACTION_UP handling is skipped.
                    if (!NetworkUtils.isNetworkAvailable(this@LLJCallActivity)) {
                        binding.tvToast.text = getString(R.string.llj_call_no_internet_tips)
                        binding.tvToast.show()
                        scheduleToastHide()
                        return@setOnTouchListener false
                    }
                    binding.voiceStatic.hide()
                    binding.voiceAnim.show()
                    binding.tvToast.hide()
                    toastJob?.cancel()
                    binding.voiceButton.alpha = 0.6f
                    //按下后稍作等待再开始收音
                    retryJob = lifecycleScope.launch {
                        delay(500)
                        onVoiceInputPress()
                    }
                }

                // Example: a release 300 ms after the press finds retryJob still active, so the
                // short-press toast is shown and onVoiceInputPress never runs. stopListening is
                // called either way.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    Analytics.getInstance().sendClickWithParams(
                        "celebrity",
                        mapOf(
                            "ct" to "audio_send",
                            "asid" to LLJAsidManager.getAsid(LLJPage.Call)
                        )
                    )
                    binding.voiceStatic.show()
                    binding.voiceAnim.hide()
                    binding.voiceButton.alpha = 1f
                    //按压时间过短
                    if (retryJob?.isActive == true) {
                        binding.tvToast.text = "你说话时间有点短了吧"
                        binding.tvToast.show()
                        scheduleToastHide()
                        retryJob?.cancel()
                    }
                    viewModel.stopListening()
                }
            }
            // Every other event, including a successful ACTION_DOWN, is consumed so the gesture
            // reaches ACTION_UP or ACTION_CANCEL here.
            true
        }
        binding.ivQuit.throttleClicks {
            Analytics.getInstance().sendClickWithParams(
                "celebrity",
                mapOf(
                    "ct" to "audio_exit_click",
                    "asid" to LLJAsidManager.getAsid(LLJPage.Call)
                )
            )
            this.finish()
        }
        //静音
        binding.ivMusicSwitch.throttleClicks {
            // The icon shows the toggled state, and playViewModel gets the old value as the muted
            // flag. Example: music enabled gives the forbid icon, setMusicMuted(true) and ctvl
            // "off".
            val originallyEnabled = AppConfig.getInstance().isMusicEnabled()
            updateMusicState(!originallyEnabled)
            playViewModel.setMusicMuted(originallyEnabled)
            Analytics.getInstance().sendClickWithParams(
                "celebrity",
                mapOf(
                    "ct" to "bgm_btn_click",
                    "asid" to LLJAsidManager.getAsid(LLJPage.Call),
                    "ctvl" to if (originallyEnabled) "off" else "on"
                )
            )
        }
        // The result is the music setting. When music is off, false is returned for ACTION_DOWN
        // and the region ignores the rest of the gesture. When music is on, a water animation
        // plays at the press point and the switch is logged on release.
        binding.radioClickRegion.setOnTouchListener { _, event ->
            val isMusicEnabled = AppConfig.getInstance().isMusicEnabled()
            if (isMusicEnabled) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // rawX, rawY 是相对于屏幕的绝对坐标
                    showWaterAnimation(event.rawX, event.rawY)
                } else if (event.action == MotionEvent.ACTION_UP) {
                    val bgmName = playViewModel.bgmName()
                    Analytics.getInstance().sendClickWithParams(
                        "celebrity",
                        mapOf(
                            "ct" to "bgm_switch_click",
                            "asid" to LLJAsidManager.getAsid(LLJPage.Call),
                            "ctvl" to "bgm$bgmName"
                        )
                    )
                }
            }
            isMusicEnabled
        }
        //重试请求
        binding.tvRetry.throttleClicks {
            // Without network, the retry shows the connecting state and then the error after 2 s,
            // without contacting the server.
            if (!NetworkUtils.isNetworkAvailable(this@LLJCallActivity)) {
                showNoNetworkDelayed()
                return@throttleClicks
            }
            //重试聊天
            Analytics.getInstance().sendClickWithParams(
                "celebrity",
                mapOf(
                    "ct" to "audio_retry_click",
                    "asid" to LLJAsidManager.getAsid(LLJPage.Call)
                )
            )
            retryConnect()
        }

        lifecycleScope.launch {
            // supervisorScope keeps a failure in one child from cancelling its parent. Each mic
            // permission event starts voice input as a press would.
            supervisorScope {
                viewModel.micPermissionEvent().collect { onVoiceInputPress() }
            }
        }

        lifecycleScope.launch {
            // collectLatest cancels a handler that is still running when a newer recognition
            // result arrives. A new RecognitionStateHandler is created for each value.
            viewModel.result.collectLatest { RecognitionStateHandler(this@LLJCallActivity)(it) }
        }

        lifecycleScope.launch {
            viewModel.event.collect(StateCollector(this@LLJCallActivity))
        }

        lifecycleScope.launch {
            // Each stream response goes to a new StreamResponseHandler. A newer response cancels a
            // handler that is still running.
            viewModel.stream.collectLatest { StreamResponseHandler(this@LLJCallActivity)(it) }
        }

        lifecycleScope.launch {
            viewModel.volume.collect { volume ->
                val level = volume.value
                // Example: levels 1, 1, 3 animate only once, from the current speed to 3, because
                // the first 1 matches the initial musicSpeed.
                if (level != musicSpeed) {
                    musicSpeed = level
                    animateSpeed(level.toFloat())
                }
            }
        }
    }

    /**
     * Uses the same time-of-day mapping as initPlayer, so the video is swapped only when the day
     * period has moved to a different raw file.
     */
    private fun switchMediaByTime() {
        val newTime = DateTimeUtils.getTimeOfDay()
        val newUri = when (newTime) {
            DateTimeUtils.TimeOfDay.MORNING -> {
                "android.resource://${packageName}/${R.raw.llj_morning}".toUri()
            }

            DateTimeUtils.TimeOfDay.AFTERNOON -> {
                "android.resource://${packageName}/${R.raw.llj_afternoon}".toUri()
            }

            else -> {
                "android.resource://${packageName}/${R.raw.llj_night}".toUri()
            }
        }
        // timeOfDay is updated even when the uri is unchanged, so a later prepareMediaSource on
        // special devices uses the current period.
        timeOfDay = newTime
        if (currentUri == newUri) {
            return
        }
        currentUri = newUri
        exoPlayer?.stop()
        prepareMediaSource(newUri)
        exoPlayer?.prepare()
        exoPlayer?.playWhenReady = true
    }

    /**
     * Changes only the icon and the note animation. Playback muting goes through
     * playViewModel.setMusicMuted.
     */
    private fun updateMusicState(enable: Boolean) {
        if (enable) {
            binding.ivMusicSwitch.setImageResource(R.drawable.icon_llj_music_play)
            binding.ivMusicAnim.show()
        } else {
            binding.ivMusicSwitch.setImageResource(R.drawable.icon_llj_music_play_forbid)
            binding.ivMusicAnim.hide()
        }
    }

    fun onVoiceInputPress() {
        Analytics.getInstance().sendClickWithParams(
            "celebrity",
            mapOf(
                "ct" to "audio_input_press",
                "asid" to LLJAsidManager.getAsid(LLJPage.Call)
            )
        )
        // With permission, the microphone is enabled (this has effect only when the room is
        // joined) and listening starts with the room id, which is an empty string when there is no
        // room.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            setMicEnabled(true)
            viewModel.startListening(getRoomId())
        } else {
            // The description dialog is shown only when somePermissionDenied is false. The system
            // request follows in both cases, and onRequestPermissionsResult dismisses the dialog.
            if (!EasyPermissions.somePermissionDenied(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                permissionDialog = PermissionsDescriptionDialogFragment.showInManager(
                    this.supportFragmentManager,
                    "麦克风权限使用说明",
                    "请授权麦克风权限，以便使用语音功能",
                    "tag_audio_permission_info"
                )
            }
            EasyPermissions.requestPermissions(
                PermissionRequest.Builder(
                    this,
                    CHOOSE_AUDIO_PERMISSION_CODE,
                    Manifest.permission.RECORD_AUDIO
                ).setRationale(
                    "请授权麦克风权限，以便使用语音功能"
                ).setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build()
            )
        }
    }

    override fun onLoginResult(
        roomId: String?,
        userId: String?,
        receiverId: String?,
        mode: CallMode?
    ) {
        // receiverId carries the token from handleStreamData. Without it, no join is attempted.
        if (receiverId.isNullOrEmpty()) {
            Logger.d(TAG, "onLoginResult token is empty")
            return
        }
        // The checks run in this order: already joined to the same room returns early; joined to a
        // different room destroys that room; a join in progress returns early. Only after these a
        // new room is created.
        if (rtcRoom != null && isSameRoom(roomId)) {
            Logger.d(TAG, "onLoginResult had in room")
            return
        }
        // Only a joined room with a different id is destroyed here. rtcRoom is then replaced by
        // the new instance below.
        if (rtcRoom != null && isInRoom()) {
            if (rtcRoom?.roomId != roomId) {
                Logger.d(TAG, "onLoginResult in last room need destroy")
                //使用最新token要重新加入房间
                rtcRoom?.destroy()
            }
        }
        if (callingState == 1) {
            Logger.d(TAG, "onLoginResult mCallingState is calling")
            return
        }
        // The state is set before the join starts, so a second onLoginResult arriving before the
        // callback returns at the check above.
        callingState = 1
        rtcRoom = RtcEngineFactory.create()
        rtcRoom?.init(this, this, true)
        Logger.i(TAG, "try join room time: ${System.currentTimeMillis()}")
        // A nonzero code in the completion resets callingState to 0, which lets a later
        // onLoginResult try again. Success is handled in onJoinChannelResult.
        rtcRoom?.joinChannel(
            roomId,
            userId,
            receiverId,
            true,
            true,
            false
        ) { code, _ ->
            if (code != 0) {
                Logger.d(TAG, "failed to join RTCEngine.code:$code")
                callingState = 0
            }
        }
    }

    override fun onUserOffline(uid: String) {
        //数字人下线了,直接关闭页面
        appendDebugInfo("on user offline: $uid")
        muteUser(uid)
        // Status 99 goes through onCallStatusChanged, which launches showError with the common
        // error text.
        onCallStatusChanged(99, "business", "error_1006")
        // Freezes the duration for finish. Example: a remote join at 1000 ms and going offline at
        // 61000 ms gives 60000. If no remote user ever joined, the value is 0.
        callDuration = if (remoteJoinTime == 0L) 0L else System.currentTimeMillis() - remoteJoinTime
        quitActive = false
        finish()
    }

    override fun onUserAudioChanged(roomKey: String, enabled: Boolean) {
        if (enabled) {
            // When audio turns on, the first remote user that is not the current user is bound to
            // bgView. When it turns off, that user's video is detached.
            muteOtherRemoteUsers(true)
        } else {
            muteUser(roomKey)
        }
    }

    override fun onRemoteUserStateChanged(userId: String, state: Int) {
    }

    override fun onRemoteUserOnline(roomKey: String, elapsed: Int) {
        //数字人上线了
        Logger.i(TAG, "digital human joined room time: ${System.currentTimeMillis()}")
        Logger.i(TAG, "onRemoteUserOnLineNotify uid:$roomKey, elapsed:$elapsed")
        //数字人加入房间时间，用于结束通话时候计算通话时长
        remoteJoinTime = System.currentTimeMillis()
        appendDebugInfo("on user online: $roomKey")
    }

    override fun onRoomEventEmpty(roomId: String?) {
    }

    override fun onRoomConnected() {
        Analytics.getInstance().sendPageViewWithParams(
            "celebrity",
            mapOf(
                "ct" to "room_status_pop",
                "ctvl" to "success",
                "asid" to LLJAsidManager.getAsid(LLJPage.Call)
            )
        )
        // lifecycleScope runs on the main dispatcher, so these view changes happen on the UI
        // thread even if the engine calls from elsewhere. They undo what showError hid.
        lifecycleScope.launch {
            binding.tvError.hide()
            binding.bgView.alpha = 1f
            binding.viewVoiceInput.show()
            binding.ivInitLoading.hide()
            binding.ivRecording.show()
            binding.tvRecording.text = getString(R.string.voice_btn_speak_text)
        }
    }

    private fun muteUser(roomKey: String) {
        // Passing a null view with false flags detaches the remote video of this user.
        rtcRoom?.setRemoteVideo(roomKey, null, false, false)
    }

    private fun muteOtherRemoteUsers(enabled: Boolean) {
        val rtcRoom = this.rtcRoom ?: return
        // Only the true branch does any work. With false, the method returns without change.
        if (enabled) {
            val digitalHumanId = rtcRoom.currentUserId
            val remoteIds = rtcRoom.remoteUserList ?: emptyList()
            //从列表末尾找第一个不是自己的用户
            for (i in (remoteIds.size - 1) downTo 0) {
                val roomKey = remoteIds[i]
                if (digitalHumanId == roomKey) {
                    continue
                }
                this.rtcRoom?.setRemoteVideo(roomKey, binding.bgView, true, false)
                break
            }
        }
    }

    /**
     * Shows the connecting state for 2000 ms and then the no-network error, so a retry without
     * network still gives visible feedback.
     */
    private fun showNoNetworkDelayed() {
        lifecycleScope.launch {
            //1. 展示 loading
            binding.tvError.hide()
            binding.tvRetry.hide()
            binding.ivInitLoading.show()
            binding.tvRecording.show()
            binding.tvRecording.text = getString(R.string.connecting)
            //2.延迟显示错误
            delay(2000)
            showError(getString(R.string.llj_call_no_internet_tips))
        }
    }

    fun showError(message: String) {
        // bgView alpha 0 hides the remote video area. onRoomConnected sets it back to 1.
        binding.bgView.alpha = 0f
        binding.apply {
            ivInitLoading.hide()
            tvRecording.hide()
            ivRecording.hide()
            tvError.show()
            tvError.text = message
            tvRetry.show()
            tvToast.hide()
            //重连失败一定不在说话中
            voiceStatic.show()
            voiceAnim.hide()
            voiceButton.alpha = 1f
            // Voice input is hidden, so the user cannot press to talk while the error is shown.
            // Only onRoomConnected shows it again.
            viewVoiceInput.hide()
        }
    }

    private fun showWaterAnimation(x: Float, y: Float) {
        val view = binding.waterAnim
        val viewRect = IntArray(2)
        binding.root.getLocationOnScreen(viewRect)
        // rawX and rawY are screen coordinates. Subtracting the root position on screen gives
        // coordinates inside the root layout.
        val offsetX = x - viewRect[0]
        val offsetY = y - viewRect[1]
        val dp100 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            Resources.getSystem().displayMetrics
        ).toInt()
        (view.layoutParams as ConstraintLayout.LayoutParams).apply {
            // Centres the animation on the touch point. Example: density 2 gives a size of 100 px,
            // and a touch at offsetX 500 gives leftMargin 450.
            leftMargin = (offsetX - dp100 / 2).toInt()
            topMargin = (offsetY - dp100 / 2).toInt()
        }
        // Assigning the layout params again makes the view re-layout with the new margins.
        view.layoutParams = view.layoutParams

        view.show()
        // Old listeners are removed and the animation is reset before replaying, so fast repeated
        // taps restart it without stacking listeners.
        view.removeAllAnimatorListeners()
        view.cancelAnimation()
        view.progress = 0f
        view.playAnimation()
        view.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                view.hide()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
    }

    private fun layoutRadioRegion() {
        // The region comes from playViewModel in root pixel space. Example: left 100 and right 400
        // give a marginStart of 100 and a width of 300.
        val rect = playViewModel.getRegion(binding.root.width, binding.root.height)
        val lp = binding.radioClickRegion.layoutParams as ViewGroup.MarginLayoutParams
        lp.marginStart = rect.left.toInt()
        lp.topMargin = rect.top.toInt()
        lp.width = (rect.right - rect.left).toInt()
        lp.height = (rect.bottom - rect.top).toInt()
        binding.radioClickRegion.layoutParams = lp
    }

    fun animateSpeed(targetSpeed: Float) {
        // Tweens from the current speed over 200 ms, so level changes do not jump abruptly.
        val animator = ValueAnimator.ofFloat(binding.voiceAnim.speed, targetSpeed)
        animator.duration = 200
        animator.addUpdateListener { animation ->
            binding.voiceAnim.speed = animation.animatedValue as Float
        }
        animator.start()
    }

    private fun isSameRoom(roomId: String?): Boolean {
        // True only if the ids match and the room reports joined. A created but unjoined room with
        // the same id does not count.
        return rtcRoom?.roomId == roomId && rtcRoom?.isJoined() == true
    }

    fun handleStreamData(streamResponse: LLJStreamResponse) {
        Logger.i(TAG, "handleStreamData time: ${System.currentTimeMillis()}")
        //命中抽奖活动
        if (streamResponse.hit_activity_keyword == true) {
            Analytics.getInstance().sendPageViewWithParams(
                "celebrity",
                mapOf(
                    "ct" to "llj_card_pop",
                    "asid" to LLJAsidManager.getAsid(LLJPage.Call),
                    "pds" to "audio_room"
                )
            )
            val llj_lottery_time_add = "android.resource://${packageName}/${R.raw.icon_llj_lottery_time_add}".toUri()
            binding.ivLotteryAnim.loadImage(llj_lottery_time_add)
            lifecycleScope.launch {
                delay(3000)
                binding.ivLotteryAnim.hide()
            }
        }
        //判断返回信息是否正确
        val digitalHumanInfo = streamResponse.digital_human_info
        // A null digitalHumanInfo gives a null code and takes the else branch. Every branch except
        // 0 leaves the room first and then shows an error.
        when (digitalHumanInfo?.code) {
            0 -> {
                val userInfo = digitalHumanInfo.client_connection_helper_param
                val roomId = digitalHumanInfo.room_id
                // The token is passed as receiverId, which onLoginResult requires to be non-empty.
                onLoginResult(roomId, userInfo?.user_id, userInfo?.token, CallMode.Audio)
            }

            // 50005 shows the concurrency overload text and 50006 the multi-device login text. All
            // other codes show the common error.
            50005 -> {
                leaveRoom()
                Analytics.getInstance().sendPageViewWithParams(
                    "celebrity",
                    mapOf(
                        "ct" to "room_status_pop",
                        "ctvl" to "overload",
                        "asid" to LLJAsidManager.getAsid(LLJPage.Call)
                    )
                )
                showError(getString(R.string.llj_call_error_concurrency_overload))
            }

            50006 -> {
                leaveRoom()
                Analytics.getInstance().sendPageViewWithParams(
                    "celebrity",
                    mapOf(
                        "ct" to "room_status_pop",
                        "ctvl" to "multi",
                        "asid" to LLJAsidManager.getAsid(LLJPage.Call)
                    )
                )
                showError(getString(R.string.llj_call_error_multi_device_login))
            }

            else -> {
                leaveRoom()
                Analytics.getInstance().sendPageViewWithParams(
                    "celebrity",
                    mapOf(
                        "ct" to "room_status_pop",
                        "ctvl" to "fail",
                        "asid" to LLJAsidManager.getAsid(LLJPage.Call)
                    )
                )
                showError(getString(R.string.llj_call_common_error_tips))
            }
        }
    }

    fun retryConnect() {
        // The background video is refreshed for the current time of day before reconnecting.
        switchMediaByTime()
        binding.apply {
            tvError.hide()
            tvRetry.hide()
            ivInitLoading.show()
            tvRecording.show()
            tvRecording.text = getString(R.string.connecting)
            // With no room id, a new stream request is sent. With a room id, exitDigitalHuman is
            // called for the current room. In both cases the id is read before leaveRoom below
            // sets rtcRoom to null.
            if (rtcRoom?.roomId.isNullOrEmpty()) {
                // Status 1 is not 99, so onCallStatusChanged only logs it and adds it to the debug
                // list.
                onCallStatusChanged(1, "", "")
                viewModel.sendStreamRequest("", true, true)
            } else {
                viewModel.exitDigitalHuman(rtcRoom?.roomId, true)
            }
        }
        leaveRoom()
    }

    fun scheduleToastHide() {
        // Cancelling first gives the newest toast its full 3000 ms before it hides.
        toastJob?.cancel()
        toastJob = lifecycleScope.launch {
            delay(3000)
            binding.tvToast.hide()
        }
    }

    override fun onLeaveChannelResult(err: Int) {
        ToastUtils.showToastAsync("离房了")
        Logger.d(TAG, "onLeaveChannelResult called, result:$err")
    }

    override fun onJoinChannelResult(result: Int, channel: String, userId: String, elapsed: Int) {
        appendDebugInfo("onJoinChannelResult result=$result,channel=$channel,userId=$userId,elapsed=$elapsed")
        // Nonzero results are only added to the debug list.
        if (result == 0) {
            joinRoomTime = System.currentTimeMillis()
            callingState = 2
            // The room may have been left before this callback arrives. Publishing is skipped
            // then, but the state has already moved to 2.
            if (rtcRoom == null) {
                return
            }
            muteOtherRemoteUsers(false)
            rtcRoom?.publish(false, true, null)
            // muteLocalAudio(false) calls setMicEnabled(true), which opens the microphone after
            // publishing.
            muteLocalAudio(false)
        }
    }

    override fun onDebugInfo(debugInfo: String) {
        Logger.d(TAG, "onDebugInfo: $debugInfo")
        appendDebugInfo(debugInfo)
    }

    fun appendDebugInfo(msg: String) {
        if (!enableGuide) {
            return
        }
        // The loop body runs once because of the break. Each message is added on the main thread
        // after 100 ms.
        timerJob = lifecycleScope.launch {
            while (isActive) {
                delay(100)
                withContext(Dispatchers.Main) {
                    guideAdapter?.addLog(msg)
                }
                break
            }
        }
    }

    /**
     * Without a room, this returns false.
     */
    override fun isInRoom(): Boolean = rtcRoom?.isJoined() ?: false

    override fun getRoomId(): String {
        // Returns an empty string when there is no room, which onVoiceInputPress passes on to
        // startListening.
        return rtcRoom?.roomId ?: ""
    }

    /**
     * Hangs up, destroys the room and drops the reference. Calling it again with rtcRoom null does
     * nothing.
     */
    override fun leaveRoom() {
        rtcRoom?.hangUp(null)
        rtcRoom?.destroy()
        rtcRoom = null
    }

    override fun setMicEnabled(enabled: Boolean) {
        // Ignored until the room is joined. onJoinChannelResult opens the microphone itself after
        // joining.
        if (rtcRoom?.isJoined() == true) {
            rtcRoom?.setMicEnabled(enabled, null)
        }
    }

    fun muteLocalAudio(enabled: Boolean) {
        // The flag is inverted: true disables the microphone and false enables it.
        rtcRoom?.setMicEnabled(!enabled, null)
    }

    override fun onCallStatusChanged(callStatus: Int, errCode: String, bizErrCode: String) {
        Logger.d(
            TAG,
            "XRtcEngineImpl, activity  onCallStatusChanged called, callStatus:$callStatus"
        )
        //如果进入退出页面过程，退出房间, engine会通知状态出来，这个时候就不需要再处理了
        if (callingState == 3 && callStatus == 99) {
            finish()
            return
        }
        //show error view
        lifecycleScope.launch {
            appendDebugInfo("onCallStatusChanged callStatus=$callStatus,extra=$bizErrCode")
            if (callStatus == 99) {
                showError(getString(R.string.llj_call_common_error_tips))
            }
        }
    }

    override fun finish() {
        // callDuration wins, then the time elapsed since remoteJoinTime, then 0. Example: no
        // freeze and a join 30000 ms ago gives 30000.
        val callDurationTime = if (null != callDuration) {
            callDuration!!
        } else if (remoteJoinTime != 0L) {
            System.currentTimeMillis() - remoteJoinTime
        } else {
            0
        }
        val result = Intent().apply {
            putExtra("call_time", callDurationTime)
            putExtra("quit_active", quitActive)
        }
        // RESULT_OK is set on every path, with the duration and quit_active as extras.
        setResult(RESULT_OK, result)
        super.finish()
    }

    fun dismissCameraPermissionInfoDialog() {
        permissionDialog?.dismiss()
        permissionDialog = null
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only the microphone request code opens the denial dialog. Both buttons also dismiss the
        // description dialog.
        if (requestCode == CHOOSE_AUDIO_PERMISSION_CODE) {
            CustomAlertDialog(this).build().reset().setTitle(
                "麦克风权限未开启"
            ).setMessage("请授权麦克风权限，以便使用语音功能")
                .setNegativeButton(
                    "取消",
                    R.color.phone_code_resend
                ) {
                    dismissCameraPermissionInfoDialog()
                }.setPositiveButton(
                    "去打开",
                    R.color.phone_code_resend
                ) {
                    dismissCameraPermissionInfoDialog()
                    BottomSheetMenu(this).open()
                }.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The description dialog is dismissed whatever the result. EasyPermissions then dispatches
        // to onPermissionsGranted or onPermissionsDenied, and onPermissionsGranted is empty, so
        // voice input starts only on the next press.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        dismissCameraPermissionInfoDialog()
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    companion object {
        private const val TAG = "LLJCallActivity"
        /**
         * Shared by onVoiceInputPress and onPermissionsDenied so that denials of this request can
         * be recognised.
         */
        private const val CHOOSE_AUDIO_PERMISSION_CODE = 1001
    }
}
