/*
 * Streams text-to-speech over a WebSocket: play() turns each TTSData into a JSON "transform"
 * request and queues it, and requests are sent one at a time. handleMessage decodes the base64
 * audio chunks that come back and feeds them to TtsPlayManager. Player callbacks and failures
 * write a numeric state into currentData and report a clone to the TtsStateListener, with the ":n"
 * sequence suffix removed from its id. The socket, the player and the audio manager are built by
 * connect() and reached only through null-safe calls, so nothing is sent or played before it runs.
 */
package tts

import android.content.Context
import android.media.AudioManager
import android.util.Base64
import com.torrator.qingyan.bean.tts.CustomTTSData
import com.torrator.qingyan.bean.tts.TTSData
import com.torrator.qingyan.network.MessageListener
import com.torrator.qingyan.network.WebSocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.Logger
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject
import player.AudioPlayer
import player.PlayerCallback
import player.TtsStateListener
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.JsonUtils
import app.util3.ToastUtils
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class CustomLLJTTSManager : AudioPlayer {

    companion object {
        private const val TAG = "CustomLLJTTSManager"
    }

    /**
     * Created by connect() and set back to null by release(); while it is null, sendNextMessage
     * sends nothing.
     */
    private var webSocket: WebSocketManager? = null
    private var player: TtsPlayManager? = null
    /**
     * The item being played or streamed. For stream items its id carries a ":n" suffix from
     * sequenceCounter, and canPlay matches incoming packets against it.
     */
    private var currentData: TTSData? = null
    private var stateListener: TtsStateListener? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var playJob: Job? = null
    private var audioManager: AudioManager? = null

    private val ttsUrl = AppConfig.getInstance().baseUrl + "digital-human-api/v1/tts"

    // 1 = playing, 2 = paused, 3 = stopped
    private var playState = AtomicInteger(1)
    /**
     * Numbers the chunks of one stream. It is reset to 0 when a new item starts, so the first
     * chunk gets ":0" and the next ":1".
     */
    private val sequenceCounter = AtomicInteger(0)

    /**
     * JSON requests waiting to be sent. At most one request is in flight, and the sending flag
     * guards it.
     */
    private val pendingMessages = LinkedBlockingQueue<String>()
    private val sending = AtomicBoolean(false)
    /**
     * Time of the last send or the last received transform packet, read by the idle watch.
     */
    private var lastActivityTime = AtomicLong(0)

    /**
     * Only logs the change; playback is neither paused nor resumed when focus is lost.
     */
    private fun onAudioFocusChanged(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                Logger.d(TAG, "audio focus change to success")
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                Logger.d(TAG, "audio focus change to loss")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Logger.d(TAG, "audio focus change to loss transient")
            }
            else -> {
                Logger.d(TAG, "audio focus change to $focusChange")
            }
        }
    }

    /**
     * Reports the current item with state 4 before dropping it, then empties the queue and
     * releases the send lock. It also stops the watch and the player and gives up audio focus.
     * With currentData null, canPlay rejects any late packets.
     */
    override fun stop() {
        playState.set(3)
        this.currentData?.state = 4
        currentData?.clone()?.let { notifyStateResult(it) }

        currentData = null

        pendingMessages.clear()
        sending.set(false)
        playJob?.cancel()
        playJob = null
        player?.stop()
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    override fun play(newTTSData: TTSData, isContinuous: Boolean) {
        playState.set(1)
        Logger.d(TAG, "performTTS currentTTSData: $currentData, newTTSData: $newTTSData")
        var handled = false
        // A break reports the new item as it was given and silences playback, without the state-4
        // report that stop() makes. It also returns before startIdleWatch.
        if (newTTSData.voiceCallTtsData.isBreak) {
            notifyStateResult(newTTSData)
            currentData = null
            pendingMessages.clear()
            sending.set(false)
            player?.stop()
            return
        } else if (!newTTSData.voiceCallTtsData.isNormalPlay && !newTTSData.voiceCallTtsData.isStreamPlay) {
            return
        } else {
            currentData?.let {
                if (it.voiceCallTtsData.isNormalPlay) {
                    if (newTTSData.voiceCallTtsData.isNormalPlay) {
                        // The same normal item again toggles pause. If player is null, handled
                        // stays false, so the item is enqueued afresh below with a new uniqueId.
                        if (it.id == newTTSData.id) {
                            player?.let {
                                it.togglePause()
                                handled = true
                            }
                        } else {
                            replaceCurrent(it, newTTSData)
                            handled = true
                        }
                    } else {
                        sequenceCounter.set(0)
                        replaceCurrent(it, newTTSData)
                        handled = true
                    }
                } else {
                    // Every case inside a current stream counts as handled.
                    if (newTTSData.voiceCallTtsData.isNormalPlay) {
                        replaceCurrent(it, newTTSData)
                    } else {
                        // Stream continuation: a current id of "abc:0" has the base "abc". The new
                        // chunk keeps the current state and is queued behind the others without
                        // stopping the player.
                        if (it.id.split(":")[0] == newTTSData.id) {
                            // Example: with current "abc:1" and the counter at 2, the new id
                            // becomes "abc:2" and the counter moves to 3.
                            newTTSData.state = it.state
                            newTTSData.id += ":${sequenceCounter.getAndIncrement()}"
                            currentData = newTTSData
                            // Only queued. The send lock keeps it waiting until the previous
                            // request's last sequence arrives or the idle watch frees the lock.
                            enqueueMessage(currentData!!)
                        } else {
                            sequenceCounter.set(0)
                            replaceCurrent(it, newTTSData)
                        }
                    }
                    handled = true
                }
            }

            // Reached with no current item, or on a toggle with no player. Stream ids get ":0" and
            // normal items a time-based uniqueId, which canPlay later requires on the reply. Audio
            // focus is requested only on this path.
            if (!handled) {
                sequenceCounter.set(0)
                if (newTTSData.isStreamPlay) {
                    newTTSData.id += ":${sequenceCounter.getAndIncrement()}"
                }
                // add uniqueID
                if (newTTSData.isNormalPlay) {
                    newTTSData.uniqueId = "id_${System.currentTimeMillis()}"
                }
                currentData = newTTSData
                currentData?.state = 0
                enqueueMessage(currentData!!)

                requestAudioFocus()
            }

        }
        // Restarted on every call that gets past the break and ignore checks.
        startIdleWatch()
    }

    /**
     * Stream items are stopped outright. Normal items are only paused, so they keep currentData.
     */
    override fun interrupt() {
        currentData?.voiceCallTtsData?.let {
            if (it.isStreamPlay) {
                stop()
            } else if (it.isNormalPlay) {
                switchToNormal()
            }
        }
    }

    /**
     * Reports the old item as state 4 and gives the new one a suffix or a uniqueId. It then
     * discards queued requests, releases the lock and stops the player before queuing the new
     * request.
     */
    private fun replaceCurrent(oldTTSData: TTSData, newTTSData: TTSData) {
        oldTTSData.state = 4
        notifyStateResult(oldTTSData.clone())
        if (newTTSData.isStreamPlay) {
            newTTSData.id += ":${sequenceCounter.getAndIncrement()}"
        }
        // add uniqueID
        if (newTTSData.isNormalPlay) {
            newTTSData.uniqueId = "id_${System.currentTimeMillis()}"
        }
        currentData = newTTSData
        currentData?.state = 0
        pendingMessages.clear()
        sending.set(false)
        player?.stop()
        enqueueMessage(currentData!!)
    }

    private fun enqueueMessage(currentData: TTSData) {
        // Items with no text send nothing, although play() has already made them currentData.
        if (currentData.voiceCallTtsData.playResult.isEmpty()) {
            Logger.d(TAG, "filter empty msg")
            return
        }
        val jsonObject = JSONObject()
        try {
            jsonObject.put("business_message_type", "transform")
            // Carries the suffixed id; canPlay compares a reply's packId with currentData.id.
            jsonObject.put("pack_id", currentData.id)
            jsonObject.put("message_content", currentData.voiceCallTtsData.playResult)
            jsonObject.put("voice", "llj")
            jsonObject.put("history_id", currentData.voiceCallTtsData.historyId)
            if (currentData.uniqueId.isNotEmpty()) {
                jsonObject.put("unique_id", currentData.uniqueId)
            }
            jsonObject.put("server_name", "llj_server")
            // Sent at once only if no request is in flight.
            pendingMessages.offer(jsonObject.toString())
            sendNextMessage()
        } catch (e: JSONException) {
            Logger.e(TAG, "construct websocket request params error", e)
            return
        }
    }

    private fun sendNextMessage() {
        // The lock stays set until it is cleared by a last-sequence packet, the idle watch, a
        // break, a stop or a replacement.
        if (sending.get() || pendingMessages.isEmpty()) return
        sending.set(true)
        webSocket?.let {
            val msg = pendingMessages.take()
            lastActivityTime.set(System.currentTimeMillis())
            it.sendMessage(msg)
        }
    }

    /**
     * Decides whether a reply belongs to currentData by the part of the id before ":". Current
     * "abc:2" accepts "abc:0" or "abc:5" but not "abc". Current "abc" accepts "abc" only with the
     * same uniqueId and rejects "abc:0". "xyz:0" never matches "abc", and with no current item
     * nothing is accepted.
     */
    private fun canPlay(data: CustomTTSData): Boolean {
        val oldId = currentData?.id?.split(":") ?: listOf()
        val realId = data.packId.split(":")
        if (oldId.isEmpty()) {
            return false
        }
        if (oldId[0] != realId[0]) {
            return false
        }
        if (oldId.size == 1 && realId.size == 1) {
            return data.uniqueId == currentData?.uniqueId
        }
        if (oldId.size == 2) {
            if (realId.size == 1) {
                return false
            } else if (realId.size == 2) {
                return true
            }
        }
        return false
    }

    private fun decodeBase64(base64: String): ByteArray {
        return Base64.decode(base64, Base64.DEFAULT)
    }

    private fun handleMessage(string: String) {
        // The !! throws if JsonUtils returns null for this message.
        val customTTSData = JsonUtils.fromJson<CustomTTSData>(string, CustomTTSData::class.java)!!
        if (customTTSData.isDisconnectMsg) {
            this.webSocket?.close(false)
        } else if (customTTSData.isTransformMsg) {
            val couldPlay = canPlay(customTTSData)
            Logger.d(TAG, "get tts data sequence is ${customTTSData.sequence} at time: ${System.currentTimeMillis()}, couldPlay: $couldPlay")
            // Rejected chunks are not written, but a rejected last sequence still frees the send
            // lock below.
            if (couldPlay) {
                val bytes = decodeBase64(customTTSData.messageContent)
                player?.writeAudio(bytes, customTTSData.isLastSequence)
                // The player is started only on the first sequence and only while playState is 1.
                // Chunks that arrive after switchToNormal are written, but playback is not started
                // here.
                if (customTTSData.isFirstSequence && playState.get() == 1) {
                    Logger.d(TAG, "play start")
                    player?.start()
                }
            }

            if (customTTSData.isLastSequence) {
                player?.markEndOfStream()
                sending.set(false)
                sendNextMessage()
            }

            // Any transform packet, accepted or not, postpones the idle watch's release.
            lastActivityTime.set(System.currentTimeMillis())
        }
    }

    /**
     * Setting playState to 2 stops later first sequences from starting the player.
     */
    fun switchToNormal() {
        playState.set(2)
        player?.pause()
    }

    /**
     * Builds the socket on ttsUrl, the player and the focus listener; it must run before play()
     * can send or play anything.
     */
    fun connect(url: String) {
        webSocket = WebSocketManager(ttsUrl, object : MessageListener {
            override fun onOpen(webSocket: WebSocket) {
            }

            override fun onMsg(msg: String) {
                handleMessage(msg)
            }

            // A socket failure reports state 5 but keeps currentData and the send lock.
            override fun onFailure(t: Throwable) {
                currentData?.let {
                    it.state = 5
                    val clone = it.clone()
                    notifyStateResult(clone)
                }
            }

            override fun onClosed() {
            }
        })

        player = TtsPlayManager(object : PlayerCallback {
            override fun onReady() { }

            // Each callback writes a state into currentData and reports a clone. The id trimming
            // in notifyStateResult then leaves currentData's suffix in place for canPlay.
            override fun onPlay() {
                currentData?.state = 1
                currentData?.clone()?.let {
                    notifyStateResult(it)
                }
            }

            override fun onPause() {
                currentData?.state = 2
                currentData?.clone()?.let {
                    notifyStateResult(it)
                }
            }

            override fun onResume() {
                currentData?.state = 3
                currentData?.clone()?.let {
                    notifyStateResult(it)
                }
            }

            // Only an item whose voiceCallTtsData.isDone is true is closed out. Otherwise a stream
            // keeps currentData so later chunks still match.
            override fun onComplete() {
                if (currentData?.voiceCallTtsData?.isDone == true) {
                    currentData?.state = 4
                    val data = currentData?.clone() ?: return
                    notifyStateResult(data)
                    currentData = null

                    playJob?.cancel()
                    playJob = null
                    audioManager?.abandonAudioFocus(audioFocusListener)
                }
            }

            override fun onFail(errorCode: Int, errorMessage: String?) {
                Logger.d(TAG, "onFail errorCode: $errorCode, errorMessage: $errorMessage")
                // Error code -1 drops the item and frees the lock without a report. Other codes
                // report state 5 and show a toast on the main thread.
                if (errorCode == -1) {
                    currentData = null
                    sending.set(false)
                } else {
                    currentData?.let {
                        it.state = 5
                        val clone = it.clone()
                        notifyStateResult(clone)
                    }
                    ToastUtils.showToastOnMain(AppContext.getInstance().context, "播报失败，请重试")
                }
            }
        }, 22050)

        audioManager = AppContext.getInstance().context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            onAudioFocusChanged(focusChange)
        }
    }

    override fun registerTTSStateListener(ttsStateListener: TtsStateListener) {
        this.stateListener = ttsStateListener
    }

    /**
     * Afterwards the socket and the player are null, so nothing is sent or played until connect()
     * runs again.
     */
    override fun release() {
        webSocket?.close()
        sending.set(false)
        audioManager?.abandonAudioFocus(audioFocusListener)
        player = null
        webSocket = null
    }

    private fun requestAudioFocus() {
        // request audio focus
        val focusRequestRes = audioManager?.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        // The request result is only logged; a refused request does not stop playback.
        Logger.d(TAG, "requestAudioFocus res: $focusRequestRes")
    }

    private fun notifyStateResult(ttsData: TTSData) {
        // Strips the sequence suffix in place, so "abc:2" becomes "abc" and listeners see the id
        // play() was given.
        ttsData.id = ttsData.id.split(":")[0]
        stateListener?.onStateResult(ttsData)
    }

    /**
     * Each call cancels the earlier watch and starts a new one, so only the latest watch runs.
     */
    private fun startIdleWatch() {
        playJob?.cancel()
        // Example: the last chunk arrives at t=0, and play() is called at t=2500 while a request
        // is in flight. The check at t=3500 sees 3500 ms of idle time, frees the lock and sends
        // the next queued request. A call made just after a send sees under 3000 ms and does
        // nothing.
        playJob = CoroutineScope(Dispatchers.IO).launch {
            delay(1000)
            // release the send lock when no reply arrived for a while
            if (System.currentTimeMillis() - lastActivityTime.get() > 3000) {
                sending.set(false)
                sendNextMessage()
            }
        }
    }
}
