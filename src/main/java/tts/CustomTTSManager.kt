/*
 * Speaks TTSData text by splitting it into chunks, sending each chunk as a JSON "transform"
 * message over a WebSocket, and passing the base64 WAV replies, reduced to PCM, to a
 * TtsPlayManager. play compares the current data with the new one and chooses one of four actions:
 * toggle pause, extend a stream, tear the connection down and switch, or start fresh. stop,
 * interrupt and the player callbacks change the state number on the current data and send clones
 * of it to the registered TtsStateListener. initPlayer must run first, because it creates the
 * player and the AudioManager. Without it, audio is never written and focus calls do nothing. The
 * socket is created lazily by sendTransformMessage or directly by resetConnection.
 */
package tts

import android.content.Context
import android.media.AudioManager
import android.text.TextUtils
import android.util.Base64
import com.torrator.qingyan.bean.tts.CustomTTSData
import com.torrator.qingyan.bean.tts.TTSData
import com.torrator.qingyan.network.MessageListener
import com.torrator.qingyan.network.WebSocketManagerV2
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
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

/**
 * type 1 selects the special_assistant_sea server and any other value selects assistant. agentId
 * is sent as assistant_id, and voiceId goes into the url and, for non-1 types, also into the
 * message body.
 */
class CustomTTSManager constructor(
    protected val type: Int,
    protected val agentId: String,
    protected val voiceId: String?
) : AudioPlayer {
    /**
     * This stays null until the first transform message or a resetConnection. It is set back to
     * null by stop, release and a disconnect message from the server.
     */
    private var webSocketManager: WebSocketManagerV2? = null
    private var audioPlayer: TtsPlayManager? = null
    /**
     * The data being spoken. Its state field is changed in place, and only clones of it are passed
     * to the listener.
     */
    private var currentTTSData: TTSData? = null
    private var stateListener: TtsStateListener? = null
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var job: Job? = null
    private var audioManager: AudioManager? = null
    private var url: String = ""
    /**
     * Set to 1 by play, 2 by pause and 3 by stop. handleResponse starts the player on a first
     * sequence only while the value is 1.
     */
    private val playState: AtomicInteger = AtomicInteger(1)

    init {
        // The trailing %s is later filled with a TTSData id through String.format. For example,
        // type 1, agent "a" and voice "v" give
        // ...server_name=special_assistant_sea&assistant_id=a&voice_id=v&history_id=<id>. A null
        // voiceId becomes the text "null".
        url = if (type == 1) {
            AppConfig.instance.baseUrl + "digital-human-api/v1/tts/stream?server_name=special_assistant_sea" +
                    "&assistant_id=" + agentId + "&voice_id=" + voiceId + "&history_id=%s"
        } else {
            AppConfig.instance.baseUrl + "digital-human-api/v1/tts/stream?server_name=assistant" +
                    "&assistant_id=" + agentId + "&voice_id=" + voiceId + "&history_id=%s"
        }
    }

    override fun stop() {
        // stop reports state 4 on a clone of the current data before clearing it. It then stops
        // the player, gives up focus and drops the socket, so the next message opens a new
        // connection.
        playState.set(3)
        currentTTSData?.state = 4
        val clone = currentTTSData?.clone()
        clone?.let { dispatchState(it) }
        currentTTSData = null
        job?.cancel()
        job = null
        audioPlayer?.stop()
        abandonAudioFocus()
        webSocketManager?.close()
        webSocketManager = null
    }

    override fun play(newTTSData: TTSData, feedbackMode: Boolean) {
        playState.set(1)
        Logger.d(
            "CustomTTSManager",
            "performTTS currentTTSData: " + currentTTSData + ", newTTSData: " + newTTSData
        )

        //中断后续播报，无论流式还是一次性，都直接停止播放
        if (newTTSData.voiceCallTtsData.isBreak) {
            // The break data is reported unchanged. Because currentTTSData is cleared first, the
            // following stop call has nothing of its own to report.
            dispatchState(newTTSData)
            currentTTSData = null
            stop()
            return
        }

        //非播报类型，则直接忽略
        if (!newTTSData.voiceCallTtsData.isNormalPlay && !newTTSData.voiceCallTtsData.isStreamPlay) return

        //是否已经分发了TTSData，如果已分发，则不再分发
        var hasDispenseTTSData = false
        // When nothing is current, old is null and this block is skipped. hasDispenseTTSData then
        // stays false, and the fresh-start path at the end runs.
        val old = currentTTSData
        old?.apply {
            hasDispenseTTSData = true
            if (old.voiceCallTtsData.isNormalPlay) {
                if (newTTSData.voiceCallTtsData.isNormalPlay) { //TTSType为一次性，若新的跟旧的ID相同，则只作暂停继续；若不同，则重新连接服务器，停止旧的播放，和分发旧的播报的停止状态（在播报前分发），开始新的播放
                    if (old.id == newTTSData.id) {
                        // For a one-shot with the same id, the existing player is toggled. If
                        // there is no player, the flag falls back to false and the data is
                        // restarted from scratch below.
                        hasDispenseTTSData = audioPlayer != null
                        audioPlayer?.apply {
                            togglePause()
                        }
                    } else {
                        resetConnection(newTTSData)
                        switchTTS(old, newTTSData)
                    }
                } else { // TTSType改变，则重新连接服务器，停止旧的播放，和分发旧的播报的停止状态（在播报前分发），开始新的播放
                    resetConnection(newTTSData)
                    switchTTS(old, newTTSData)
                }
            } else { //IM消息流式播放：若新的跟旧的ID相同，则切分新的字符串后直接播报，注意检查identifier是否相同；若不同，则重新连接服务器，停止旧的播放，和分发旧的播报的停止状态（在播报前分发），开始新的播放
                if (newTTSData.voiceCallTtsData.isNormalPlay) {
                    resetConnection(newTTSData)
                    switchTTS(old, newTTSData)
                } else {
                    // A stream update continues the current playback only when the old id is
                    // the new id. Any other id tears down the connection and starts over.
                    if (old.id == newTTSData.id) {
                        // Carrying the old state forward keeps the listener from seeing a reset
                        // when a stream update arrives.
                        newTTSData.state = old.state
                        currentTTSData = newTTSData
                        if (newTTSData.voiceCallTtsData.isDone) { //如果是消息结束，则直接播报并标记
                            // A finished stream sends the whole playResult as one message with
                            // is_last true and does not split it.
                            sendTransformMessage(
                                newTTSData,
                                newTTSData.voiceCallTtsData.playResult,
                                true
                            )
                        } else { //如果不是，进行播报文本切分后播报
                            // An unfinished update splits the whole playResult again and sends
                            // every chunk with is_last false.
                            sentences.clear()
                            splitText(newTTSData.voiceCallTtsData.playResult)
                            for (i in sentences.indices) {
                                val sentence = sentences[i]
                                sendTransformMessage(newTTSData, sentence, false)
                            }
                        }
                    } else {
                        resetConnection(newTTSData)
                        switchTTS(old, newTTSData)
                    }
                }
            }
        }


        if (!hasDispenseTTSData) {
            // One-shot data gets a fresh uniqueId built from the clock, "id_" followed by the
            // current milliseconds.
            if (newTTSData.isNormalPlay) newTTSData.uniqueId = "id_" + System.currentTimeMillis()
            currentTTSData = newTTSData
            newTTSData.state = 0
            sentences.clear()
            splitText(newTTSData.voiceCallTtsData.playResult)
            for (i in sentences.indices) {
                val sentence = sentences[i]
                // Only one-shot data flags its last chunk as is_last. Stream chunks stay false
                // until an update marked done arrives.
                sendTransformMessage(newTTSData, sentence, newTTSData.isNormalPlay && i == sentences.lastIndex)
            }
            // Focus is requested only on this fresh-start path. switchTTS does not request it.
            requestAudioFocus()
        }
    }


    override fun interrupt() {
        // With no current data, interrupt does nothing. A stream is stopped outright, while a
        // one-shot is only paused, so a later play with the same id can toggle it back.
        val voiceCallTtsData = currentTTSData?.voiceCallTtsData ?: return
        if (voiceCallTtsData.isStreamPlay) {
            stop()
        } else if (voiceCallTtsData.isNormalPlay) {
            pause()
        }
    }

    /**
     * Trims characters at or below ' ' from both ends. It first scans forward to the first
     * non-blank character, then scans backward from the end. For example, "  hi " gives start 2
     * and end 3, so the result is "hi". All-blank text ends with start greater than end, produces
     * an empty string and is not added.
     */
    private fun addSentence(text: String) {
        var start = 0
        var end = text.length - 1
        var started = false
        while (end >= start) {
            val c = if (!started) text[start] else text[end]
            if (c <= ' ') {
                if (started) {
                    end--
                } else {
                    start++
                }
            } else {
                if (started) break
                started = true
            }
        }
        val trimmed = text.subSequence(start, end + 1).toString()
        if (trimmed.isNotEmpty()) {
            sentences.add(trimmed)
        }
    }

    private fun dispatchState(ttsData: TTSData) {
        stateListener?.onStateResult(ttsData)
    }

    /**
     * Scratch list filled by splitText. Every caller clears it before splitting.
     */
    private val sentences = ArrayList<String>()

    /**
     * Builds one request for a single chunk. For type 1 the body has no voice_id, which is sent
     * only in the url. history_id comes from the data's voiceCallTtsData, while the url uses the
     * data's own id.
     */
    private fun sendTransformMessage(ttsData: TTSData, text: String?, isEndMessage: Boolean) {
        val param = JSONObject()
        try {
            param.put("business_message_type", "transform") //发送transform，用于播报文字
            param.put("t", text)
            param.put("history_id", ttsData.voiceCallTtsData.historyId)
            if (type == 1) {
                param.put("server_name", "special_assistant_sea")
            } else {
                param.put("server_name", "assistant")
                param.put("voice_id", voiceId)
            }
            param.put("assistant_id", agentId)
            param.put("is_last", isEndMessage) //是否是最后一个文本，false代表后续还有文本，true代表此条文本后没有字符
            // The socket is connected lazily on the first message after it was cleared, with this
            // data's id as history_id (as resetConnection does).
            if (webSocketManager == null) {
                connectWebSocket()
                webSocketManager?.setUrl(String.format(url, ttsData.id))
            }
            // Any JSONException comes from building the message. It is logged, and that chunk is
            // not sent.
            webSocketManager?.sendMessage(param.toString())
            Logger.d("CustomTTSManager", param.toString())
        } catch (e: JSONException) {
            Logger.e("CustomTTSManager", "construct websocket request params error", e)
        }
    }

    companion object {
        @JvmStatic
        private fun readIntLE(bytes: ByteArray, offset: Int): Int {
            return ((bytes[offset].toInt() and 0xff)
                    or ((bytes[offset + 1].toInt() and 0xff) shl 8)
                    or ((bytes[offset + 2].toInt() and 0xff) shl 16)
                    or ((bytes[offset + 3].toInt() and 0xff) shl 24))
        }

        @JvmStatic
        private fun readShortLE(bytes: ByteArray, offset: Int): Int {
            return ((bytes[offset].toInt() and 0xff)
                    or ((bytes[offset + 1].toInt() and 0xff) shl 8))
        }

        @JvmStatic
        private fun logAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    Logger.d("CustomTTSManager", "audio focus change to loss")
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    Logger.d("CustomTTSManager", "audio focus change to loss transient")
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    Logger.d("CustomTTSManager", "audio focus change to success")
                }
                else -> {
                    Logger.d("CustomTTSManager", "audio focus change to $focusChange")
                }
            }
        }
    }

    /**
     * Returns null if the input is shorter than 44 bytes, is not RIFF/WAVE, has a non-PCM fmt
     * chunk, has no fmt chunk before data, or has a data chunk running past the array. Each chunk
     * starts with a 4-byte id and a 4-byte size. In a plain 44-byte-header file, fmt sits at 12
     * with size 16, data sits at 36, and the samples start at 44.
     */
    private fun extractPcmData(wavBytes: ByteArray): ByteArray? {
        if (wavBytes.size < 44) return null // WAV 文件头最小长度

        // 解析 RIFF 头（前12字节）
        val riff = String(wavBytes, 0, 4)      // "RIFF"
        val wave = String(wavBytes, 8, 4)      // "WAVE"
        if (riff != "RIFF" || wave != "WAVE") return null

        // 跳过 "RIFF + size" 之后的部分，遍历 chunks 找到 "fmt " 和 "data"
        var pos = 12
        var dataStart = -1
        var dataSize = -1
        var fmtFound = false

        // The loop stops when fewer than 8 bytes remain for another chunk header.
        while (pos + 8 <= wavBytes.size) {
            val chunkId = String(wavBytes, pos, 4)
            pos += 4
            val chunkSize = readIntLE(wavBytes, pos)
            pos += 4

            val chunkStart = pos
            val chunkEnd = chunkStart + chunkSize

            if (chunkId == "fmt ") {
                val audioFormat = readShortLE(wavBytes, chunkStart) // 应为1表示PCM

                if (audioFormat != 1) return null // 不是PCM格式
                fmtFound = true
            } else if (chunkId == "data") {
                dataStart = chunkStart
                dataSize = chunkSize
                // The scan stops at data. An fmt chunk that appears after data is never seen, so
                // fmtFound stays false and the result is null.
                break
            }

            // 跳到下一个 chunk
            pos = chunkEnd
        }

        if (!fmtFound || dataStart == -1 || dataStart + dataSize > wavBytes.size) {
            return null
        }

        // 返回 data 区域的 PCM 数据
        return wavBytes.copyOfRange(dataStart, dataStart + dataSize)
    }

    private fun connectWebSocket() {
        webSocketManager =
            WebSocketManagerV2(url, object : MessageListener {
                override fun onOpen(webSocket: WebSocket) {

                }

                override fun onMsg(msg: String) {
                    handleResponse(msg)
                }

                override fun onFailure(throwable: Throwable) {

                }

                override fun onClosed() {

                }
            })
    }

    private fun handleResponse(msg: String) {
        val data = JsonUtils.fromJson<CustomTTSData>(msg, CustomTTSData::class.java)
        // On a disconnect message the socket is dropped, so the next transform message reconnects
        // with that data's id.
        if (data.isDisconnectMsg) {
            webSocketManager?.close(false)
            webSocketManager = null
        } else if (data.isTransformMsg) {
            Logger.d(
                "CustomTTSManager",
                "get tts data sequence is " + data.sequence + " at time: " + System.currentTimeMillis() + ", isLast: " + data.finished + ", url: " + data.url
            )
            //对messageContent进行Base64解码，然后播放
            val audioBytes = Base64.decode(data.messageContent, Base64.DEFAULT)
            //转换为pcm，然后才可以写入
            val pcmData = extractPcmData(audioBytes)
            // Replies that fail WAV parsing write no audio, but the start and end-of-stream
            // handling below still runs for them.
            if (pcmData != null) {
                audioPlayer?.writeAudio(pcmData, data.isLastSequence)
            }
            // After pause or stop, playState is not 1, so a first sequence arriving then does not
            // start playback.
            if (data.isFirstSequence && playState.get() == 1) {
                Logger.d("CustomTTSManager", "play start")
                audioPlayer?.start()
            }
            if (data.isLastSequence) {
                audioPlayer?.markEndOfStream()
            }
        }
    }

    override fun registerTTSStateListener(listener: TtsStateListener) {
        this.stateListener = listener
    }

    /**
     * Unlike stop, release sends no state and does not stop the player. It only drops the player
     * and the socket and gives up focus.
     */
    override fun release() {
        abandonAudioFocus()
        webSocketManager?.close()
        audioPlayer = null
        webSocketManager = null
    }

    fun pause() {
        // Setting 2 keeps later first-sequence replies from restarting the player.
        playState.set(2)
        audioPlayer?.pause()
    }

    fun initPlayer(wordTransType: String?) {
        // Player events map to state numbers: onPlay sets 1, onPause 2, onResume 3, completion 4
        // and failure 5. Each sends a clone of currentTTSData, and sends nothing when there is no
        // current data.
        audioPlayer = TtsPlayManager(object : PlayerCallback {
            override fun onReady() {}
            override fun onPlay() {
                currentTTSData?.state = 1
                val clone = currentTTSData?.clone()
                clone?.let { dispatchState(it) }
            }

            override fun onPause() {
                currentTTSData?.state = 2
                val clone = currentTTSData?.clone()
                clone?.let { dispatchState(it) }
            }

            override fun onResume() {
                currentTTSData?.state = 3
                val clone = currentTTSData?.clone()
                clone?.let { dispatchState(it) }
            }

            override fun onComplete() {
                // Completion ends the data only when it is marked done. A stream still waiting for
                // its final update stays current, so later chunks can play.
                if (currentTTSData?.voiceCallTtsData?.isDone == true) {
                    currentTTSData?.state = 4
                    val clone = currentTTSData?.clone() ?: return
                    dispatchState(clone)
                    currentTTSData = null
                    job?.cancel()
                    job = null
                    abandonAudioFocus()
                }
            }

            override fun onFail(errorCode: Int, errorMessage: String?) {
                Logger.d(
                    "CustomTTSManager",
                    "onFail errorCode: $errorCode, errorMessage: $errorMessage"
                )
                // errorCode -1 drops the current data without reporting. Any other code reports
                // state 5 and shows a toast.
                if (errorCode == -1) {
                    currentTTSData = null
                } else {
                    currentTTSData?.state = 5
                    val clone = currentTTSData?.clone()
                    clone?.let { dispatchState(it) }
                    ToastUtils.showToastOnMain(AppContext.instance.context, "播报失败，请重试")
                }
            }
        }, AppConfig.instance.ttsSampleRate)

        Logger.d("CustomTTSManager", "当前的" + AppConfig.instance.voiceType)

        // The as? cast means a missing AudioManager leaves audioManager null, and the focus calls
        // then do nothing.
        audioManager =
            AppContext.instance.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            logAudioFocusChange(focusChange)
        }
    }

    private fun requestAudioFocus() {
        // Asks for lasting focus on the music stream. The result is logged only and is not acted
        // on.
        val result = audioManager?.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        Logger.d("CustomTTSManager", "requestAudioFocus res: $result")
    }

    private fun abandonAudioFocus() {
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    /**
     * Replaces any open socket with a new one whose history_id is the new data's id. The following
     * transform messages go over this connection.
     */
    private fun resetConnection(newTTSData: TTSData) {
        webSocketManager?.close()
        webSocketManager = null
        connectWebSocket()
        webSocketManager?.setUrl(String.format(url, newTTSData.id))
    }

    /**
     * Reports state 4 for the old data, then restarts the same way as the fresh-start path in
     * play. Unlike that path, it stops the player first and does not request focus.
     */
    private fun switchTTS(oldTTSData: TTSData, newTTSData: TTSData) {
        oldTTSData.state = 4
        val clone = oldTTSData.clone()
        dispatchState(clone)
        if (newTTSData.isNormalPlay) newTTSData.uniqueId = "id_" + System.currentTimeMillis()
        currentTTSData = newTTSData
        newTTSData.state = 0
        audioPlayer?.apply {
            stop()
        }
        sentences.clear()
        splitText(newTTSData.voiceCallTtsData.playResult)
        for (i in sentences.indices) {
            val sentence = sentences[i]
            sendTransformMessage(newTTSData, sentence, newTTSData.isNormalPlay && i == sentences.lastIndex)
        }
    }

    /**
     * Splits at the listed punctuation and removes it, then drops trailing empty pieces. For
     * example, "A。B！" splits to ["A","B",""], which trims to ["A","B"]. A null text returns false
     * and leaves sentences unchanged. Callers ignore the return value.
     */
    private fun splitText(text: String?): Boolean {
        if (text == null) {
            return false
        }
        //先按标点进行文段切割，并去掉末尾的空文段
        val arr = text.split("[;|!|?|。|！|？|；|…]".toRegex())
        var rightTrim = listOf<String>()
        for (i in arr.indices.reversed()) {
            if (arr[i].isNotEmpty()) {
                rightTrim = arr.subList(0, i + 1)
                break
            }
        }
        //chunk分段
        chunkSentences(rightTrim.toTypedArray<String>())
        for (i in sentences.indices) {
            Logger.d("CustomTTSManager", "split index: $i, text: ${sentences[i]}")
        }

        return sentences.isNotEmpty()
    }

    /**
     * Merges pieces greedily while the combined length stays under 80, and flushes the buffer when
     * the next piece would reach 80. For example, pieces of 50, 20 and 30 give 50, then 70, then a
     * flush of 70 and a new buffer of 30, so two chunks in total. A single piece of 80 or more is
     * kept whole.
     */
    private fun chunkSentences(textArray: Array<String>) {
        val chunkTextBuilder = StringBuilder()
        var oldTextLen = 0
        var newTextLen = 0
        for (text in textArray) {
            oldTextLen = chunkTextBuilder.length
            newTextLen = text.length
            if (oldTextLen + newTextLen < 80) {
                chunkTextBuilder.append(text)
            } else {
                if (chunkTextBuilder.isNotEmpty()) {
                    addSentence(chunkTextBuilder.toString())
                    chunkTextBuilder.setLength(0)
                }
                if (!TextUtils.isEmpty(text)) {
                    chunkTextBuilder.append(text)
                }
            }
        }
        oldTextLen = chunkTextBuilder.length
        if (oldTextLen > 0) {
            addSentence(chunkTextBuilder.toString())
        }
    }

}
