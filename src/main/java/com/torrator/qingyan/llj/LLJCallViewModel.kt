/*
 * Runs a voice conversation screen: a speech recognizer turns the user's speech into text, and a
 * server-sent-event request streams reply chunks for a conversation. startListening interrupts the
 * digital human, creates and configures the recognizer once, clears old text and starts recording.
 * The recognizer callbacks publish start, volume, error and final-result events on flows the UI
 * collects; printResult rebuilds the text from numbered segments and uploads the recording on the
 * last one. sendStreamRequest needs conversationId (set by fetchLatestConversation) and keeps one
 * live call, whose StreamCallback parses each data line into streamFlow.
 */
package com.torrator.qingyan.llj

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.HeaderUtil
import app.util3.HttpClientManager
import app.util3.JsonUtils
import app.util3.Analytics
import app.voice.ResultParser
import chat.ChatRequestFactory
import chat.VolumeLevel
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechUtility
import com.torrator.qingyan.bean.agent.LLJHistoryResponse
import com.torrator.qingyan.bean.agent.LLJStreamResponse
import com.torrator.qingyan.bean.chatdata.ChatRequestParam
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import file.AudioUploader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.logging.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Owns the recognizer and the current HTTP call; onCleared cancels the call and destroys the
 * recognizer, so neither outlives the screen.
 */
class LLJCallViewModel : ViewModel() {
    companion object {
    }

    // 语音识别
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set only by setupAudio, which needs a login and an existing recognizer; while it stays null,
     * uploadAudioAndContent skips the upload. The file name is fixed, so each session overwrites
     * the previous recording.
     */
    private var audioPath: String? = null

    // 该次语音的开始时间
    private var speechStartTime: Long = 0

    /**
     * The latest stream request. It is cancelled before every new request and in onCleared, so at
     * most one stream feeds streamFlow at a time.
     */
    private var call: Call? = null

    // 会话id
    var conversationId: String? = null

    // 识别的结果内容
    private val resultSegments: HashMap<String, String> = LinkedHashMap()

    // 调用stopListening后为true
    private var stopped = false

    /**
     * A StateFlow keeps only the latest value and drops an emit equal to the current one, so two
     * SpeechStartEvent emits in a row reach collectors once.
     */
    private val resultFlow = MutableStateFlow<SpeechEvent>(SpeechEvent.SpeechIdleEvent)

    /**
     * 暴露给UI的状态流
     */
    val result: Flow<SpeechEvent> get() = resultFlow

    /**
     * Holds the last volume from onVolumeChanged, starting at level 0.
     */
    private val volumeFlow = MutableStateFlow(VolumeLevel(0))
    val volume: Flow<VolumeLevel> get() = volumeFlow

    /**
     * No replay or buffer: emit waits for current collectors and is lost when nobody collects.
     */
    private val eventFlow = MutableSharedFlow<ConversationEvent>()
    val event: Flow<ConversationEvent> get() = eventFlow

    /**
     * Null until the first stream chunk is parsed; afterwards it holds the latest chunk, and a
     * slow collector only sees the newest one.
     */
    private val streamFlow = MutableStateFlow<LLJStreamResponse?>(null)
    val stream: Flow<LLJStreamResponse?> get() = streamFlow

    /**
     * Emitted from onError only when RECORD_AUDIO is not granted; like eventFlow it has no replay.
     */
    private val micPermissionFlow = MutableSharedFlow<Unit>()

    /** Emits when recording failed because the microphone permission is missing (the page asks for it). */
    fun micPermissionEvent(): Flow<Unit> = micPermissionFlow

    private val initListener = InitListener { code ->
        Logger.i("LLJCallViewModel", "SpeechRecognizer init() code = $code")
        // Code 0 is only logged; any other code is reported and shown to the UI as an error event
        // whose message contains the code.
        if (code != 0) {
            Analytics.getInstance().sendErrorWithCode("ifly","init_err", code, "")
            viewModelScope.launch {
                resultFlow.emit(
                    SpeechEvent.SpeechErrorEvent(
                        code,
                        "语音初始化异常（${code}）",
                    )
                )
            }
        }
    }

    /**
     * SDK callbacks; every emit is launched in viewModelScope, so flow updates run on the view
     * model's main-thread scope whatever thread the SDK calls from.
     */
    private val recognizerListener: RecognizerListener = object : RecognizerListener {
        override fun onBeginOfSpeech() {
            // printResult subtracts this start time from the time of the last result to compute
            // the tooLong flag.
            speechStartTime = System.currentTimeMillis()
            Logger.i("LLJCallViewModel", "onBeginOfSpeech 开始说话")
            viewModelScope.launch {
                resultFlow.emit(SpeechEvent.SpeechStartEvent)
            }
        }

        override fun onEndOfSpeech() {
            Logger.i("LLJCallViewModel", "onEndOfSpeech 结束说话")
        }

        override fun onError(error: SpeechError) {
            val description = error.getPlainDescription(true)
            Logger.i("LLJCallViewModel", "onError SpeechError: $description")
            Analytics.getInstance().sendErrorWithCode("ifly","err",error.errorCode, description)
            viewModelScope.launch {
                resultFlow.emit(SpeechEvent.SpeechErrorEvent(error.errorCode, description))
                // The error event is emitted first, so the UI sees the generic error before the
                // permission request event.
                if (ContextCompat.checkSelfPermission(AppContext.getInstance().context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                    micPermissionFlow.emit(Unit)
                }
            }
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
            Logger.d(
                "LLJCallViewModel",
                "onEvent eventType:$eventType, arg1: $arg1, arg2: $arg2, obj: $obj"
            )
        }

        override fun onResult(results: RecognizerResult, isLast: Boolean) {
            // Partial and final results both go through printResult; only the final one leads to a
            // result event and an upload.
            printResult(results, isLast)
        }

        override fun onVolumeChanged(volume: Int, data: ByteArray) {
            Logger.i(
                "LLJCallViewModel",
                "onVolumeChanged 当前正在说话，音量大小 = $volume " + "返回音频数据 = ${data.size}"
            )
            viewModelScope.launch {
                volumeFlow.emit(VolumeLevel(volume))
            }
        }
    }

    /**
     * 处理语音识别的结果
     */
    fun printResult(result: RecognizerResult, isLast: Boolean) {
        // Segment example: the map holds {"1":"今天","2":"天","3":"气"} and a result arrives with sn
        // 4, pgs "rpl" and rg "[2,3]". Keys 2 and 3 are removed, "4" is stored, and the text
        // becomes "今天天气". The map is a LinkedHashMap, so segments join in the order they were
        // first stored.
        val rawResult = result.getResultString()
        val cleanResult = ResultParser.parse(rawResult)
        // Stays null only when the result JSON fails to parse; then no segment is stored, but the
        // text built from the earlier segments is still used.
        var sn: String? = null
        // 读取json结果中的sn字段
        try {
            val resultJson = JSONObject(result.resultString)
            sn = resultJson.optString("sn")
            // 获取是否支持动态修正功能
            val pgs = resultJson.optString("pgs")
            // 获取动态修正的范围，如[2,5]表示替换第2段到第5段的结果
            val rg = resultJson.optString("rg")
            // 开启wpgs会有此字段
            // 取值为"rpl" 时表示替换前面的部分结果，替换范围为rg字段
            if (pgs == "rpl") {
                // 处理动态识别返回的结果
                val starIndex = rg!!.replace("[", "").replace("]", "").split(",").dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // rg "[2,5]" is stripped of brackets and split into ["2","5"]; the range is
                // inclusive at both ends.
                var index = java.lang.Integer.parseInt(starIndex[0])
                val end = java.lang.Integer.parseInt(starIndex[1])
                while (index <= end) {
                    // Keys are stored as strings, so the integer index is turned into a string
                    // before removal.
                    resultSegments.remove("" + index)
                    index++
                }
            }


        } catch (e: JSONException) {
            // 异常上报
            Analytics.getInstance().sendErrorWithCode("ifly", "result_parse", 0 , e.toString())
            e.printStackTrace()
        }

        if (sn != null) {
            resultSegments[sn] = cleanResult!!
        }

        // 读取map的所有的值并拼接到buffer中
        val buffer = StringBuffer()
        for (key in resultSegments.keys) {
            buffer.append(resultSegments[key])
        }

        val content = buffer.toString()
        Logger.d("LLJCallViewModel","result content:" + content + ", isLast: $isLast")

        // Partial results are only logged; the UI gets the combined text once, on the last result.
        if (isLast) {
            val duration = System.currentTimeMillis() - speechStartTime
            // The range is inclusive in milliseconds: 60,200 ms gives true, while 58,000 ms or
            // 62,000 ms gives false.
            val tooLong = duration in 59000..61000

            viewModelScope.launch {
                // stopped tells the UI whether stopListening was called before this final result
                // arrived.
                resultFlow.emit(SpeechEvent.SpeechResultEvent(content, stopped, tooLong))
            }
        }
        // Called for every result; uploadAudioAndContent returns early unless isLast is true.
        uploadAudioAndContent(isLast, content)
    }

    fun uploadAudioAndContent(isLast: Boolean, content: String) {
        // Uploads only once per session, on the final result, and only when logged in with an
        // audio path set.
        if (!isLast) {
            return
        }

        if (!AudioUploader.get().isLogin() || audioPath == null) {
            return
        }

        val msg = String.format("start to upload audio:%s and content:%s.", audioPath, content)
        Logger.i("LLJCallViewModel", msg)
        AudioUploader.get().uploadAudio(audioPath, content)
    }

    fun startListening(roomId: String?) {
        Logger.i("LLJCallViewModel", "startListening")
        // Reset here so the final result of a new session reports false unless stopListening is
        // called again.
        stopped = false
        //打断当前数字人
        interruptDigitalHuman(roomId)

        // The recognizer is created and configured only once. Later sessions reuse it, so setPara
        // and the audio path from setupAudio stay as they were at first creation.
        if (recognizer == null) {
            // 初始化识别对象
            SpeechUtility.createUtility(
                AppContext.getInstance().context,
                "appid=YOUR_APP_ID"
            )
            recognizer = SpeechRecognizer.createRecognizer(AppContext.getInstance().context, initListener)
            setPara()
            val iatNull = if (recognizer == null) " iat = null" else "iat != null"
            Logger.i("LLJCallViewModel", "startListening $iatNull")
            // createRecognizer may give null; ret below is then null and the error path reports
            // -1.
            if (recognizer == null) {
                Analytics.getInstance().sendError("ifly","init_error")
            }
        }
        // Clears the previous session's segments so the new text does not start with the old text.
        resultSegments.clear()
        // A null ret (no recognizer) or a non-zero return code both count as failure, and null is
        // reported as -1.
        val ret = recognizer?.startListening(recognizerListener)

        // 失败上报
        if (null == ret || ret != 0) {
            Logger.i("LLJCallViewModel", "startListening error: $ret")
            Analytics.getInstance().sendErrorWithCode("ifly","start_err", ret ?: -1, "")
            viewModelScope.launch {
                resultFlow.emit(SpeechEvent.SpeechErrorEvent(ret ?: -1, "语音识别失败（${ret}）",))
            }
        }
    }

    /**
     * Runs setupAudio first, so the audio path parameters are set before the recognition
     * parameters. printResult needs the JSON result type and the wpgs mode, because it parses the
     * sn, pgs and rg fields from each result.
     */
    fun setPara() {
        setupAudio()
        recognizer?.apply {
            setParameter("cloud_grammar", null)
            setParameter("subject", null)
            setParameter("result_type", "json")
            setParameter("engine_type", "cloud")
            setParameter("language", "zh_cn");
            setParameter("accent", "mandarin");
            setParameter("vad_bos", "10000");
            setParameter("vad_eos", "10000");

            setParameter("asr_ptt", "1");
            setParameter("dwa", "wpgs");
        }
    }

    /**
     * stopped is set before the recognizer stops, so the final result that follows carries stopped
     * = true. stop is only called while the recognizer is still recording.
     */
    fun stopListening() {
        val tag = "LLJCallViewModel"
        val listening = recognizer?.isListening == true
        Logger.i(tag, "stopListening isListening : $listening")
        stopped = true

        // 仅在仍在录音时才调用stop
        if (recognizer?.isListening == true) {
            recognizer?.stopListening()
        }

    }

    /**
     * The call is cancelled first; StreamCallback treats a cancelled call as silent, so no end
     * event is emitted while the view model is torn down.
     */
    override fun onCleared() {
        call?.cancel()
        recognizer?.destroy()
        recognizer = null
        super.onCleared()
    }

    /**
     * Does nothing when not logged in or when there is no recognizer yet; audioPath then stays as
     * it was.
     */
    fun setupAudio() {
        if (!AudioUploader.get().isLogin()) {
            Logger.i("LLJCallViewModel", "failed to setupAudio, cloud switch is off.")
            return
        }

        if (recognizer == null) {
            Logger.i("LLJCallViewModel", "failed to setupAudio, SpeechRecognizer is null.")
            return
        }

        // The recording is saved as WAV to the path given in asr_audio_path below.
        recognizer!!.setParameter("audio_format", "wav")
        val folder = File(
            AppContext.getInstance().context.externalCacheDir!!
                .absolutePath + "/chatglm/temp/"
        )
        if (!folder.exists()) {
            folder.mkdirs()
        }
        audioPath = folder.absolutePath + "/audio_temp.wav"
        val file = File(audioPath)
        if (file.parentFile != null && !file.parentFile!!.exists()) {
            file.parentFile?.mkdirs()
        }
        recognizer?.setParameter("asr_audio_path", audioPath)
    }

    /**
     * 获取会话流数据
     * @param ask 用户问的问题
     */
    fun sendStreamRequest(ask: String, refresh: Boolean, emitEvents: Boolean = false) {
        // The old call is cancelled even when this method returns early, so a missing
        // conversationId also stops the previous stream.
        call?.cancel()
        if (conversationId.isNullOrEmpty()) {
            Logger.d(
                "LLJCallViewModel",
                "sendStreamRequest because conversationId is null or empty return"
            )
            return
        }
        val chatRequestParam: ChatRequestParam =
            ChatRequestFactory.create(ask, conversationId!!, true, refresh)
        val json = JsonUtils.toJson(chatRequestParam)
        val body: RequestBody = json.toRequestBody(
            "application/json".toMediaType()
        )

        val client = HttpClientManager.getClient()
        // The event-stream Accept header matches StreamCallback, which reads the response body
        // line by line.
        val requestBuilder = Request.Builder()
            .url(AppConfig.getInstance().baseUrl + "llj-api/v1/stream")
            .header("Accept", "text/event-stream; charset=utf-8")
            .post(body)

        // with(HeaderUtil) brings the addAuthHeaders extension into scope for the builder.
        with(HeaderUtil) { requestBuilder.addAuthHeaders() }

        val request = requestBuilder.build()

        val call = client.newCall(request)
        // Stored before enqueue so a later sendStreamRequest or onCleared can cancel this call.
        this.call = call

        Logger.i("LLJCallViewModel", "real send msg time: ${System.currentTimeMillis()}")
        call.enqueue(StreamCallback(emitEvents))
    }

    /**
     * An empty roomId returns without a callback, so no events are emitted. With emitEvents,
     * success emits a reset and starts a refresh stream, and failure emits an end event.
     */
    fun exitDigitalHuman(roomId: String?, emitEvents: Boolean = false) {
        if (roomId.isNullOrEmpty()) {
            return
        }
        val json = JSONObject()
        try {
            json.put("room_id", roomId)
        } catch (e: Exception) {
            Logger.e("LLJCallViewModel", "digitalHumanExitRoom json error", e)
        }
        AMServer.closeDigitalHuman(json.toString(), DigitalHumanExitCallback(emitEvents))
    }

    /**
     * Fire-and-forget: InterruptCallback only logs the outcome.
     */
    fun interruptDigitalHuman(roomId: String?) {
        if (roomId.isNullOrEmpty()) {
            return
        }
        val json = JSONObject()
        try {
            json.put("room_id", roomId)
        } catch (e: Exception) {
            Logger.e("LLJCallViewModel", "interruptDigitalHuman json error", e)
        }
        AMServer.interruptDigitalHuman(json.toString(), InterruptCallback())
    }

    fun fetchLatestConversation() {
        AMServer.getLLJHistory(object : AMRetrofitCallback<LLJHistoryResponse>() {
            override fun success(data: LLJHistoryResponse?) {
                val responseData = data
                val historyData = responseData?.list
                if (responseData != null && historyData?.isNotEmpty() == true) {
                    // Uses the conversation_id of the first history entry; with an empty list,
                    // conversationId keeps its previous value.
                    conversationId = historyData[0].conversation_id
                    Logger.i("LLJCallViewModel", "getLatestConversation success conversationId is $conversationId")
                } else {
                    Logger.i("LLJCallViewModel", "getLatestConversation success but no conversationId")
                }
                // Sent whether or not an id was found; without an id, sendStreamRequest cancels
                // the old call and returns.
                sendStreamRequest("",true, false)
            }

            override fun failed(errorCode: Int, errorMsg: String) {
                Logger.d("LLJCallViewModel","getLatestConversation failed errorCode:$errorCode" + "errorMsg:$errorMsg")
            }
        })
    }

    private inner class StreamCallback(private val emitEvents: Boolean): Callback {
        override fun onFailure(call: Call, e: IOException) {
            // Cancellation comes from sendStreamRequest or onCleared; it is logged but does not
            // end the conversation.
            if (call.isCanceled()) {
                Logger.e("LLJCallViewModel", "call is canceled", e)
                return
            }
            if (emitEvents) {
                viewModelScope.launch {
                    eventFlow.emit(ConversationEvent.ConversationEndEvent)
                }
            }
            Logger.e("LLJCallViewModel", "common failure", e)
        }

        override fun onResponse(call: Call, response: Response) {
            Logger.i("LLJCallViewModel", "onResponse time: ${System.currentTimeMillis()}")
            // use closes the response body after reading, even if parsing throws.
            response.use {
                val body = response.body
                val source = body?.source()
                try {
                    while (source != null && !source.exhausted()) {
                        val line = source.readUtf8Line()
                        // Only "data: " lines carry JSON; blank separators and any other lines are
                        // skipped. "data: {...}" loses its prefix and is trimmed before parsing.
                        if (line?.startsWith("data: ") == true) {
                            val json = line.removePrefix("data: ").trim()
                            val responseInfo =
                                JsonUtils.fromJson<LLJStreamResponse>(json, LLJStreamResponse::class.java)
                            Logger.i("LLJCallViewModel", responseInfo.toString())

                            // Each chunk is emitted in its own launch so the OkHttp thread keeps
                            // reading without waiting.
                            viewModelScope.launch {
                                Logger.i("LLJCallViewModel", "emit time: ${System.currentTimeMillis()}")
                                streamFlow.emit(responseInfo)
                            }
                        }
                    }
                } catch (e: Exception) {
                    println("SSE read error: $e")
                    // A read error after cancellation is expected and emits nothing. A stream that
                    // ends normally also emits no end event here.
                    if (emitEvents && !call.isCanceled()) {
                        viewModelScope.launch {
                            eventFlow.emit(ConversationEvent.ConversationEndEvent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Not inner because it touches no view model state; both outcomes are only logged.
     */
    private class InterruptCallback : AMRetrofitCallback<Any>() {
        override fun success(data: Any?) {
            Logger.i("LLJCallViewModel", "interruptDigitalHuman success")
        }

        override fun failed(errorCode: Int, errorMsg: String) {
            Logger.d("LLJCallViewModel","interruptDigitalHuman failed errorCode:$errorCode" + "errorMsg:$errorMsg")
        }
    }

    /**
     * Inner so it can reach eventFlow and sendStreamRequest. The reset emit waits for collectors
     * before the refresh request starts, so the UI clears its state before new chunks arrive.
     */
    private inner class DigitalHumanExitCallback(private val emitEvents: Boolean) : AMRetrofitCallback<Any>() {
        override fun success(data: Any?) {
            Logger.i("LLJCallViewModel", "digitalHumanExitRoom success")
            if (emitEvents) {
                viewModelScope.launch {
                    eventFlow.emit(ConversationEvent.ConversationResetEvent)
                    sendStreamRequest("", true, true)
                }
            }
        }

        override fun failed(errorCode: Int, errorMsg: String) {
            if (emitEvents) {
                viewModelScope.launch {
                    eventFlow.emit(ConversationEvent.ConversationEndEvent)
                }
            }
            Logger.d("LLJCallViewModel","digitalHumanExitRoom failed errorCode:$errorCode" + "errorMsg:$errorMsg")
        }
    }
}
