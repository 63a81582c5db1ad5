/*
 * Turns text into speech through a streaming speech engine and reports what happens to a
 * PlayerCallback. The constructor prepares the engine environment, picks a voice and a debug
 * directory and builds an audio focus listener; start or createEngine then creates and initialises
 * the engine, and startEngine takes audio focus, restarts the engine and clears all queued state.
 * queueText splits text on punctuation and packs the pieces into sentences of up to about 80
 * characters, and synthesize sends the sentence at synthesisIndex. Engine messages arrive in
 * onSpeechMessage and most handlers post to the main thread, where each synthesis end moves on to
 * the next sentence and each play end reports completion once synthesisMap holds no started
 * sentence. Losing audio focus pauses playback through focusListener, and regaining it may resume
 * playback.
 */
package app.tts;

import android.media.AudioManager;
import android.os.Environment;
import android.text.TextUtils;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.torrator.qingyan.bean.tts.TimbreItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.logging.Logger;
import player.PlayerCallback;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.MainThreadHandler;

/**
 * The instance becomes the engine's listener in initEngineInstance, and only after initEngine
 * returns 0.
 */
public class VolcengineTtsService implements SpeechEngine.SpeechListener {
    /**
     * Sent as the appid option in configureEngine; an empty value is replaced there before
     * sending.
     */
    public String appId;
    public final String[] textTypes;
    public final int[] bufferSizes;
    public final String[] bindModes;
    /**
     * Set true only by the engine-start message and false by the engine-stop message, not by the
     * directives that request them, so it lags behind startEngine and stopEngine.
     */
    public boolean engineStarted;
    /**
     * True after initEngine succeeded; start reads it to choose between destroying and creating
     * the engine.
     */
    public boolean engineCreated;
    /**
     * Set when an error message arrives and cleared by startEngine once audio focus is granted.
     */
    public boolean engineError;
    /**
     * Queued sentences, filled by queueText and consumed one by one at synthesisIndex; it must
     * exist before hasValidIndex, synthesizeNext or triggerSynthesis run, which queueText and
     * resetState ensure.
     */
    public List synthesisTexts;
    public SpeechEngine speechEngine;
    /**
     * Handle returned by createEngine, passed to the per-handle pitch, volume and speed options.
     */
    public long engineHandle;

    /**
     * Maps each synthesis-start payload string to the sentence index it started; play end removes
     * the matching key, and an empty map after a removal means playback of everything started has
     * finished.
     */
    public Map synthesisMap;
    public boolean paused;
    public String debugPath;
    public int silenceDuration;
    public int speed;
    public int volume;
    public int pitch;
    /**
     * Playback position of the current sentence: reset to 0 on play start, set to 1 on play end,
     * and set to the engine-reported value on progress messages in between.
     */
    public double progress;
    /**
     * Set when the synthesis directive returns -902; while set, synthesis end does not advance,
     * and the next play end clears it and resends the current sentence.
     */
    public boolean pendingResynthesis;
    public Integer savedIndex;
    /**
     * Count of synthesis-end messages since the last resetState, not of play ends.
     */
    public int segmentsPlayed;
    /**
     * Index in synthesisTexts of the sentence the next synthesis directive sends; wrapped modulo
     * the list size when advanced.
     */
    public Integer synthesisIndex;
    public PlayerCallback callback;
    public AudioManager.OnAudioFocusChangeListener focusListener;
    public AudioManager audioManager;
    /**
     * Decides whether a focus gain resumes playback: a transient loss copies engineStarted into
     * it, a permanent loss clears it, and a gain consumes it.
     */
    public boolean resumeOnFocusGain;
    public boolean hasAudioFocus;
    /**
     * False from the synthesis-start message until the last sentence is done, a fatal error
     * occurs, stopEngine runs or state is reset.
     */
    public boolean synthesisDone;
    /**
     * True until the first play-start message after construction or resetState, so callback.onPlay
     * fires once per session rather than once per sentence.
     */
    public boolean playbackPending;
    public int workMode = 1024;
    /**
     * Default voice pair; loadDefaultVoice, applyVoice and setVoice fall back to these values when
     * a name or type is missing.
     */
    public String voiceName = "灿灿";
    public String voiceType = "BV700_streaming";
    /**
     * Returned by getVoiceName and getVoiceType only while useMainVoice is false.
     */
    public String fallbackVoiceName = "灿灿";
    public String fallbackVoiceType = "BV700_streaming";
    /**
     * loadDefaultVoice, applyVoice and setVoice set this true, so the main pair is used after any
     * of them.
     */
    public boolean useMainVoice = true;

    /**
     * PrepareEnvironment failures are caught and only logged, so construction continues; the
     * engine itself is created later by start or createEngine.
     */
    public VolcengineTtsService() {
        engineStarted = false;
        engineCreated = false;
        engineError = false;
        speechEngine = null;
        paused = false;
        debugPath = "";
        silenceDuration = 0;
        // Pitch, volume and speed start at 10 and reach the engine only in setSynthesisOptions, so
        // a change takes effect with the next sentence sent.
        speed = 10;
        volume = 10;
        pitch = 10;
        progress = 0.0;
        pendingResynthesis = false;
        savedIndex = -1;
        segmentsPlayed = 0;
        synthesisIndex = 0;
        resumeOnFocusGain = true;
        hasAudioFocus = false;
        synthesisDone = true;
        playbackPending = true;
        appId = "YOUR APP ID";
        textTypes = new String[]{"plain", "ssml"};
        bufferSizes = new int[]{1024, 2048, 4096, 8192, 16384};
        bindModes = new String[]{"pre_bind", "late_bind"};
        try {
            SpeechEngineGenerator.PrepareEnvironment(AppContext.getInstance().getContext(), AppContext.getInstance().getApplication());
        } catch (Throwable e) {
            Logger.logError("VolcengineTTSService PrepareEnvironment occur a error:" + e.getMessage());
        }
        loadDefaultVoice();
        // debugPath is still empty here, so resolveDebugPath picks the app's external files
        // directory, or leaves it empty when storage is unavailable.
        if (debugPath.isEmpty()) {
            debugPath = resolveDebugPath();
        }
        // Focus loss pauses through pausePlayback; whether a later gain resumes depends on
        // resumeOnFocusGain, and resumption is also skipped when AppConfig asks for that.
        focusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case -2:
                        Logger.debug("VolcengineTTSService", "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                        // Only resume on regaining focus if the engine was running
                        VolcengineTtsService.this.resumeOnFocusGain = VolcengineTtsService.this.engineStarted;
                        VolcengineTtsService.this.pausePlayback();
                        return;
                    // A permanent loss clears resumeOnFocusGain, so a later gain does not restart
                    // playback; focus must be requested again, which togglePause does on resume.
                    case -1:
                        Logger.debug("VolcengineTTSService", "onAudioFocusChange: AUDIOFOCUS_LOSS");
                        VolcengineTtsService.this.resumeOnFocusGain = false;
                        VolcengineTtsService.this.pausePlayback();
                        VolcengineTtsService.this.hasAudioFocus = false;
                        return;
                    case 0:
                    default:
                        return;
                    case 1:
                        Logger.debug("VolcengineTTSService", "onAudioFocusChange: AUDIOFOCUS_GAIN, " + VolcengineTtsService.this.resumeOnFocusGain);
                        if (VolcengineTtsService.this.resumeOnFocusGain) {
                            VolcengineTtsService.this.resumeOnFocusGain = false;
                            if (!AppConfig.getInstance().shouldSkipResume()) {
                                VolcengineTtsService.this.resumePlayback();
                                return;
                            }
                            return;
                        }
                        return;
                }
            }
        };
        // requestAudioFocus and onEngineStopped use this manager with focusListener, so the same
        // listener object is passed when focus is abandoned.
        this.audioManager = (AudioManager) AppContext.getInstance().getContext().getSystemService("audio");
    }

    /**
     * Each call builds a fresh instance, repeating environment preparation and voice loading.
     */
    public static VolcengineTtsService newInstance() {
        return new VolcengineTtsService();
    }

    private void setProgress(double p) {
        this.progress = p;
    }

    /**
     * Runs on the main thread via onEngineError. An error payload lacking err_code or err_msg is
     * ignored with no callback; a listed code skips to the next sentence through synthesizeNext;
     * any other code, or unparsable JSON, ends synthesis and reports onFail.
     */
    private void handleEngineError(String s) {
        int errorCode = -999;
        String errorMsg = "";
        boolean fail;
        try {
            JSONObject jsonObject = new JSONObject(s);
            if (!jsonObject.has("err_code") || !jsonObject.has("err_msg")) {
                return;
            }
            errorCode = jsonObject.optInt("err_code", -999);
            errorMsg = jsonObject.optString("err_msg");
            // For example err_code 3010 moves on to the next sentence, while err_code 4000 leads
            // to onFail(4000, err_msg) after the engine is sent directive 1001.
            switch (errorCode) {
                // Recoverable errors: skip to the next sentence
                case 3003:
                case 3004:
                case 3005:
                case 3010:
                case 3011:
                case 3030:
                case 3031:
                case 3032:
                case 3099:
                    Logger.warn("VolcengineTTSService", "When meeting this kind of error, continue to synthesize.");
                    synthesizeNext();
                    fail = false;
                    break;
                default:
                    fail = true;
                    break;
            }
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so errorCode is still -999 and the
            // message comes from the parser, e.g. a payload of plain text reports onFail(-999,
            // parser message).
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = e.getMessage();
            }
            fail = true;
        }
        if (fail) {
            synthesisDone = true;
            SpeechEngine speechEngine = this.speechEngine;
            if (speechEngine == null) {
                if (this.callback != null) {
                    this.callback.onFail(-5003, " speech engine has been released.");
                }
                return;
            }
            // The directive goes to the engine before the callback hears of the failure.
            speechEngine.sendDirective(1001, "");
            if (this.callback != null) {
                this.callback.onFail(errorCode, errorMsg);
            }
        }
    }

    /**
     * Creates and initialises the engine without the destroy-or-create toggle in start.
     */
    public void createEngine() {
        initEngineInstance();
    }

    /**
     * Reuses an existing engine object, so calling it again re-applies configuration and re-runs
     * initEngine on the same engine.
     */
    public final void initEngineInstance() {
        if (speechEngine == null) {
            Logger.info("VolcengineTTSService", "创建引擎.");
            speechEngine = SpeechEngineGenerator.getInstance();
            engineHandle = speechEngine.createEngine();
        }
        Logger.debug("VolcengineTTSService", "SDK 版本号: " + speechEngine.getVersion());
        Logger.info("VolcengineTTSService", "配置初始化参数.");
        // Options are set before initEngine so they are in place when it runs.
        configureEngine();
        // The measured cost covers initEngine and listener registration, not option configuration.
        long startMs = System.currentTimeMillis();
        Logger.info("VolcengineTTSService", "引擎初始化.");
        int ret = speechEngine.initEngine();
        // On failure engineCreated is cleared and the listener is not registered by this call.
        if (ret != 0) {
            String errorMsg = "初始化失败，返回值: " + ret;
            Logger.error("VolcengineTTSService", errorMsg);
            onEngineCreateFailed(errorMsg);
            return;
        }
        Logger.info("VolcengineTTSService", "设置消息监听");
        speechEngine.setListener(this);
        long costMs = System.currentTimeMillis() - startMs;
        Logger.debug("VolcengineTTSService", String.format("初始化耗时 " + costMs + " 毫秒", Long.valueOf(costMs)));
        onEngineCreated(costMs);
    }

    /**
     * Requires synthesisTexts to be non-null; true only for 0 <= synthesisIndex < size, so index 3
     * with 3 sentences is out of range.
     */
    public final boolean hasValidIndex() {
        if (synthesisIndex.intValue() >= synthesisTexts.size()) {
            return false;
        }
        return synthesisIndex.intValue() >= 0;
    }

    /**
     * Does nothing while the engine runs. Otherwise it alternates: with a created engine it
     * destroys it and returns without creating a new one, and with none it creates one, so two
     * calls in a row on a stopped engine leave it destroyed.
     */
    public void start() {
        if (engineStarted) {
            return;
        }
        if (engineCreated) {
            destroyEngine();
            engineCreated = false;
            return;
        }
        createEngine();
    }

    /**
     * Error, play start/end and synthesis start/end are posted to the main thread. The 1403 flag is
     * set directly on the calling thread.
     */
    @Override
    public void onSpeechMessage(int type, byte[] data, int len) {
        // The payload is decoded with the platform default charset into a string that later
        // handlers use as JSON or as a map key.
        String s = new String(data);
        switch (type) {
            case 1001:
                Logger.info("VolcengineTTSService", "Callback: 引擎启动成功: data: " + s);
                onEngineStarted(s);
                return;
            case 1002:
                Logger.info("VolcengineTTSService", "Callback: 引擎关闭: data: " + s);
                onEngineStopped(s);
                return;
            case 1003:
                Logger.error("VolcengineTTSService", "Callback: 错误信息: " + s);
                onEngineError(s);
                return;
            default:
                switch (type) {
                    case 1400:
                        Logger.error("VolcengineTTSService", String.format("Callback: 音频数据，长度 %d 字节", Integer.valueOf(s.length())));
                        onAudioData(s);
                        return;
                    case 1401:
                        Logger.error("VolcengineTTSService", "Callback: 播放开始: " + s);
                        onPlayStart(s);
                        return;
                    case 1402:
                        Logger.error("VolcengineTTSService", "Callback: 播放结束: " + s);
                        onPlayEnd(s);
                        return;
                    case 1403:
                        this.synthesisDone = false;
                        Logger.error("VolcengineTTSService", "Callback: 合成开始: " + s);
                        onSynthesisStart(s);
                        return;
                    case 1404:
                        Logger.error("VolcengineTTSService", "Callback: 合成结束: " + s);
                        onSynthesisEnd(s);
                        return;
                    default:
                        // Type 1406 and any unlisted type are ignored.
                        switch (type) {
                            case 1406:
                            default:
                                return;
                            case 1407:
                                Logger.error("VolcengineTTSService", "Callback: 播放进度");
                                onProgressCallback(s);
                                return;
                        }
                }
        }
    }

    /**
     * The analytics event is sent first, even when the engine has been released. paused is set and
     * onPause fires whatever the pause directive returns; the result is only logged.
     */
    public void pausePlayback() {
        Analytics.getInstance().sendClickWithValue("voicecall", "voice_call_pause", "tts");
        Logger.info("VolcengineTTSService", "暂停播放");
        Logger.info("VolcengineTTSService", "Directive: DIRECTIVE_PAUSE_PLAYER");
        SpeechEngine speechEngine = this.speechEngine;
        if (speechEngine == null) {
            if (this.callback != null) {
                this.callback.onFail(-5003, " speech engine has been released.");
                return;
            }
            return;
        }
        int result = speechEngine.sendDirective(1500, "");
        this.paused = true;
        if (this.callback != null) {
            this.callback.onPause();
        }
        Logger.debug("VolcengineTTSService", "Pause playback status:" + result);
    }

    /**
     * Returns whether any sentence is queued, counting sentences left from earlier calls, since
     * queueSegments appends rather than replaces.
     */
    public boolean queueText(String text) {
        // Inside the character class '|' is a literal, so the text also splits on '|'; delimiters
        // are dropped and trailing empty pieces removed, e.g. "Hi! Bye?" gives "Hi" and " Bye".
        String[] items = text.split("[;|!|?|。|！|？|；|…]");
        Logger.logError("alexchen input text: " + text + " \nsize:" + text.length());
        queueSegments(items);
        if (this.synthesisTexts == null) {
            this.synthesisTexts = new ArrayList();
        }
        Logger.debug("VolcengineTTSService", "Synthesis text item num: " + this.synthesisTexts.size());
        return !this.synthesisTexts.isEmpty();
    }

    // Merges the split fragments into sentences shorter than 80 characters
    public final void queueSegments(String[] segments) {
        // Greedy packing: a piece is appended while the running length stays below 80, otherwise
        // the current text is flushed and the piece starts a new one. Pieces of 50, 40 and 10
        // characters give two sentences of 50 each, and a single piece of 80 or more is kept whole
        // rather than cut.
        StringBuilder currentText = new StringBuilder();
        for (String segment : segments) {
            Logger.logError("alexchen2024 processStrings called, length:" + segment.length());
            if (currentText.length() + segment.length() < 80) {
                currentText.append(segment);
            } else {
                if (currentText.length() > 0) {
                    addSentence(currentText.toString());
                    currentText.setLength(0);
                }
                // Empty pieces are skipped when starting a new sentence.
                if (!TextUtils.isEmpty(segment)) {
                    currentText.append(segment);
                }
            }
        }
        // Flushes the remainder; addSentence trims it and drops it if only whitespace is left.
        if (currentText.length() > 0) {
            addSentence(currentText.toString());
        }
    }

    /**
     * Only releases and nulls the engine; engineCreated and engineStarted are left as they are,
     * and start clears engineCreated itself after calling this.
     */
    public void destroyEngine() {
        if (speechEngine != null) {
            Logger.info("VolcengineTTSService", "引擎析构.");
            speechEngine.destroyEngine();
            speechEngine = null;
            Logger.info("VolcengineTTSService", "引擎析构完成!");
        }
    }

    public void resetSegmentsPlayed() {
        segmentsPlayed = 0;
    }

    /**
     * Returns to the state before any sentence: counters zeroed, index 0, and the existing list
     * and map cleared in place, or created when absent, so later handlers do not meet null.
     */
    public void resetState() {
        resetSegmentsPlayed();
        paused = false;
        synthesisDone = true;
        // Re-arms playbackPending so the next play start reports onPlay again.
        playbackPending = true;
        savedIndex = -1;
        synthesisIndex = 0;
        pendingResynthesis = false;
        List localList = synthesisTexts;
        if (localList != null) {
            localList.clear();
        } else {
            synthesisTexts = new ArrayList();
        }
        Map localMap = synthesisMap;
        if (localMap != null) {
            localMap.clear();
        } else {
            synthesisMap = new HashMap();
        }
    }

    /**
     * Mirror of pausePlayback: paused is cleared and onResume fires whatever the resume directive
     * returns.
     */
    public void resumePlayback() {
        Analytics.getInstance().sendClickWithValue("voicecall", "voice_call_resume", "tts");
        Logger.info("VolcengineTTSService", "继续播放");
        Logger.info("VolcengineTTSService", "Directive: DIRECTIVE_RESUME_PLAYER");
        SpeechEngine speechEngine = this.speechEngine;
        if (speechEngine == null) {
            if (this.callback != null) {
                this.callback.onFail(-5003, " speech engine has been released.");
                return;
            }
            return;
        }
        int result = speechEngine.sendDirective(1501, "");
        this.paused = false;
        if (this.callback != null) {
            this.callback.onResume();
        }
        Logger.debug("VolcengineTTSService", "Resume playback status:" + result);
    }

    public void setCallback(PlayerCallback cb) {
        this.callback = cb;
    }

    public final void onEngineCreated(long costMs) {
        Logger.logInfo("VolcengineTTSService successfully createdEngine. cost:" + costMs);
        this.engineCreated = true;
    }

    public final void onEngineCreateFailed(String s) {
        Logger.logError("VolcengineTTSService failed to createEngine. s:" + s);
        this.engineCreated = false;
    }

    /**
     * The flag is set on the engine's calling thread, while the error handling itself runs later
     * on the main thread.
     */
    public final void onEngineError(String s) {
        this.engineError = true;
        new MainThreadHandler().post(() -> handleEngineError(s));
    }

    /**
     * The play-end payload must equal the synthesis-start payload for its key to be removed;
     * onComplete fires only when the removal leaves the map empty, and then a pending retry, if
     * any, resends the current sentence.
     */
    public final void onPlayEnd(final String s) {
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                VolcengineTtsService.this.setProgress(1.0d);
                VolcengineTtsService.this.synthesisMap.remove(s);
                Logger.info("VolcengineTTSService", " 播放结束: mTtsSynthesisMap size:" + VolcengineTtsService.this.synthesisMap.size());
                // If two sentences have started and one finishes, the map still holds one entry
                // and onComplete waits for the other.
                if (VolcengineTtsService.this.callback != null && VolcengineTtsService.this.synthesisMap.size() == 0) {
                    VolcengineTtsService.this.callback.onComplete();
                }
                Logger.info("VolcengineTTSService", " \u5408\u6210\u5931\u8d25\u8fdb\u884c\u4e0b\u4e00\u6b21\u5408\u6210:" + VolcengineTtsService.this.pendingResynthesis);
                if (VolcengineTtsService.this.pendingResynthesis) {
                    Logger.info("VolcengineTTSService", "播放完当前段文本，继续合成下一个");
                    VolcengineTtsService.this.pendingResynthesis = false;
                    VolcengineTtsService.this.triggerSynthesis();
                }
            }
        });
    }

    /**
     * Counts the finished synthesis and, unless a retry is pending, moves on to the next sentence;
     * with a retry pending the advance waits for play end, which resends the current sentence.
     */
    public final void onSynthesisEnd(String s) {
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                VolcengineTtsService.this.segmentsPlayed++;
                if (!VolcengineTtsService.this.pendingResynthesis) {
                    VolcengineTtsService.this.synthesizeNext();
                }
            }
        });
    }

    public final void onEngineStarted(String s) {
        this.engineStarted = true;
    }

    public final void onPlayStart(String s) {
        new MainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // onPlay fires only on the first play start after construction or resetState;
                // later sentences only reset progress.
                if (VolcengineTtsService.this.playbackPending) {
                    VolcengineTtsService.this.playbackPending = false;
                    if (VolcengineTtsService.this.callback != null) {
                        VolcengineTtsService.this.callback.onPlay();
                    }
                }
                VolcengineTtsService.this.setProgress(0.0d);
            }
        });
    }

    /**
     * synthesisIndex is read when the runnable runs on the main thread, not when the message
     * arrived, and indexes outside the list are not recorded.
     */
    public final void onSynthesisStart(final String s) {
        new MainThreadHandler().post(() -> {
            if (synthesisIndex.intValue() < synthesisTexts.size()) {
                synthesisMap.put(s, synthesisIndex);
            }
        });
    }

    /**
     * Runs on the engine's calling thread; focus is released only when held, passing the same
     * focusListener object used to request it.
     */
    public final void onEngineStopped(String s) {
        this.engineStarted = false;
        if (this.hasAudioFocus) {
            this.audioManager.abandonAudioFocus(this.focusListener);
            this.hasAudioFocus = false;
        }
    }

    public final void onAudioData(String s) {
    }

    /**
     * Expected order: create the engine first, since speechEngine is dereferenced without a null
     * check, then call this, then queue text and synthesize, because resetState here clears any
     * sentences queued earlier. Does nothing while engineStarted is true.
     */
    public void startEngine() {
        Logger.debug("VolcengineTTSService", "Start engine, current status: " + this.engineStarted);
        if (!this.engineStarted) {
            if (this.callback != null) {
                this.callback.onReady();
            }
            // onReady has already fired before focus is requested, so a refused request follows it
            // with onFail.
            requestAudioFocus();
            if (!this.hasAudioFocus) {
                Logger.warn("VolcengineTTSService", "Acquire audio focus failed, can't play audio");
                if (this.callback != null) {
                    this.callback.onFail(-1, "Acquire audio focus failed, can't play audio");
                    return;
                }
                return;
            }
            this.engineError = false;
            Logger.info("VolcengineTTSService", "关闭引擎（同步）");
            Logger.info("VolcengineTTSService", "Directive: DIRECTIVE_SYNC_STOP_ENGINE");
            // The engine is stopped synchronously before starting, so a previous session ends
            // before state is reset; engineStarted turns true only when the engine-start message
            // arrives.
            int ret = this.speechEngine.sendDirective(2001, "");
            if (ret != 0) {
                Logger.error("VolcengineTTSService", "send directive syncstop failed, " + ret);
                if (this.callback != null) {
                    this.callback.onFail(-1, "send directive syncstop failed");
                    return;
                }
                return;
            }
            // Clears queued sentences and counters; text queued before startEngine is lost here.
            resetState();
            configurePlayback();
            Logger.info("VolcengineTTSService", "启动引擎");
            Logger.info("VolcengineTTSService", "Directive: DIRECTIVE_START_ENGINE");
            int startRet = this.speechEngine.sendDirective(1000, "");
            if (startRet != 0) {
                Logger.error("VolcengineTTSService", "send directive start failed, " + startRet);
                if (this.callback != null) {
                    this.callback.onFail(-1, "send directive start failed");
                }
            }
        }
    }

    /**
     * Sends the stop directive only while the engine has reported starting and still exists, but
     * marks synthesis done in every case.
     */
    public void stopEngine() {
        Logger.info("VolcengineTTSService", "关闭引擎（同步）");
        Logger.info("VolcengineTTSService", "Directive: DIRECTIVE_STOP_ENGINE");
        if (this.engineStarted && this.speechEngine != null) {
            this.speechEngine.sendDirective(2001, "");
        }
        this.synthesisDone = true;
    }

    public void synthesize() {
        triggerSynthesis();
    }

    /**
     * Acts only after the engine has reported starting. At the last index it finishes and clears
     * the queue; otherwise it advances modulo the list size and sends the next sentence. With 3
     * sentences, index 0 goes to 1 and sends, index 2 ends the run, and an out-of-range index 5
     * wraps to 0.
     */
    public void synthesizeNext() {
        Logger.info("VolcengineTTSService", "继续合成下一个信息");
        if (this.engineStarted) {
            if (synthesisIndex.intValue() == synthesisTexts.size() - 1) {
                Logger.debug("VolcengineTTSService", "待合成信息已经全部合成");
                synthesisDone = true;
                synthesisTexts.clear();
                synthesisIndex = 0;
                return;
            }
            int size = synthesisTexts.size();
            // An empty list resets the index to 0 and still triggers synthesis, which then sends
            // empty text.
            if (size == 0) {
                synthesisIndex = 0;
            } else {
                int nextIndex = synthesisIndex.intValue() + 1;
                synthesisIndex = nextIndex;
                synthesisIndex = Integer.valueOf(nextIndex % size);
            }
            triggerSynthesis();
        }
    }

    /**
     * Options, including the sentence text, are written first and then the synthesis directive
     * sends them. A result of -902 marks a retry for the next play end; other non-zero results are
     * only logged.
     */
    public final void triggerSynthesis() {
        Logger.debug("VolcengineTTSService triggerSynthesis", "mTtsSynthesisIndex = " + synthesisIndex + ", mTtsSynthesisText.size:" + synthesisTexts.size());
        setSynthesisOptions();
        Logger.info("VolcengineTTSService", "触发合成");
        Logger.info("VolcengineTTSService", "Directive: DIRECTIVE_SYNTHESIS");
        SpeechEngine speechEngine = this.speechEngine;
        if (speechEngine == null) {
            if (this.callback != null) {
                this.callback.onFail(-5003, " speech engine has been released.");
                return;
            }
            return;
        }
        int ret = speechEngine.sendDirective(1400, "");
        if (ret != 0) {
            Logger.error("VolcengineTTSService", "Synthesis fail: " + ret);
            if (ret == -902) {
                this.pendingResynthesis = true;
            }
        }
    }

    /**
     * Parses on the engine's calling thread and posts only the progress update; payloads missing
     * reqid or progress are logged and dropped, and malformed JSON only prints a stack trace.
     */
    public final void onProgressCallback(final String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.has("reqid") && jsonObject.has("progress")) {
                final double progress = jsonObject.getDouble("progress");
                String vid = jsonObject.getString("reqid");
                Logger.debug("VolcengineTTSService", "playing id: " + vid + ", progress in percent: " + progress);
                new MainThreadHandler().post(() -> setProgress(progress));
                return;
            }
            Logger.warn("VolcengineTTSService", "Can't find necessary field in progress callback. ");
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Null params are ignored. Values are copied without the empty-voice fallback of the other
     * setters, and resetState clears the queue, so the new settings apply from the next queued
     * text.
     */
    public void applyParams(TtsParams params) {
        if (params == null) {
            return;
        }
        String voiceName = params.getVoiceName();
        String voiceType = params.getVoiceType();
        int pitch = params.getPitch();
        int volume = params.getVolume();
        int speed = params.getSpeed();
        this.voiceName = voiceName;
        this.voiceType = voiceType;
        this.pitch = pitch;
        this.volume = volume;
        this.speed = speed;
        resetState();
    }

    /**
     * The voice comes from the configured timbre, and the default pair replaces both values when
     * the timbre is missing or either field is empty, so name and type stay paired.
     */
    public void loadDefaultVoice() {
        this.useMainVoice = true;
        TimbreItem mainTimebre = AppConfig.getInstance().getTimbreItem();
        if (mainTimebre == null) {
            this.voiceName = "灿灿";
            this.voiceType = "BV700_streaming";
        } else {
            mainTimebre.getVoice_tts_name();
            mainTimebre.getVoice_tts_type();
            this.voiceName = mainTimebre.getVoice_tts_name();
            this.voiceType = mainTimebre.getVoice_tts_type();
        }
        if (TextUtils.isEmpty(this.voiceName) || TextUtils.isEmpty(this.voiceType)) {
            this.voiceName = "灿灿";
            this.voiceType = "BV700_streaming";
        }
    }

    /**
     * Falls back first to the configured timbre and then to the default pair, with the same
     * pairing rule as loadDefaultVoice.
     */
    public void applyVoice(TimbreItem item) {
        this.useMainVoice = true;
        if (item == null) {
            item = AppConfig.getInstance().getTimbreItem();
        }
        if (item == null) {
            this.voiceName = "灿灿";
            this.voiceType = "BV700_streaming";
        } else {
            String voiceName = item.getVoice_tts_name();
            String voiceType = item.getVoice_tts_type();
            this.voiceName = voiceName;
            this.voiceType = voiceType;
        }
        if (TextUtils.isEmpty(this.voiceName) || TextUtils.isEmpty(this.voiceType)) {
            this.voiceName = "灿灿";
            this.voiceType = "BV700_streaming";
        }
    }

    /**
     * Both values must be non-empty to be used; otherwise both reset to the default pair.
     */
    public void setVoice(String voiceName, String voiceType) {
        this.useMainVoice = true;
        if (!TextUtils.isEmpty(voiceName) && !TextUtils.isEmpty(voiceType)) {
            this.voiceName = voiceName;
            this.voiceType = voiceType;
            return;
        }
        this.voiceName = "灿灿";
        this.voiceType = "BV700_streaming";
    }

    /**
     * Trims the sentence and drops it if nothing remains; the list is created on first use.
     */
    public final void addSentence(String textLeft) {
        Logger.logError("alexchen2024 addSentence called, length:" + textLeft.length());
        String sentences = textLeft.trim();
        if (!sentences.isEmpty()) {
            if (this.synthesisTexts == null) {
                this.synthesisTexts = new ArrayList();
            }
            this.synthesisTexts.add(sentences);
        }
    }

    /**
     * Session options applied once per initialisation; debugPath may be empty when external
     * storage was unavailable at construction, and an empty appId is replaced before being sent.
     */
    public final void configureEngine() {
        speechEngine.setOptionString("engine_name", "tts");
        speechEngine.setOptionInt("tts_work_mode", this.workMode);
        speechEngine.setOptionString("debug_path", debugPath);
        speechEngine.setOptionString("log_level", "DEBUG");
        speechEngine.setOptionString("uid", "YOUR USER ID");
        speechEngine.setOptionString("device_id", "YOUR DEVICE ID");
        speechEngine.setOptionBoolean("tts_enable_dump", false);
        speechEngine.setOptionString("tts_audio_path", debugPath);
        speechEngine.setOptionInt("tts_rate", 24000);
        speechEngine.setOptionInt("audio_fadeout_duration", 0);
        if (this.appId.isEmpty()) {
            this.appId = "YOUR APP ID";
        }
        speechEngine.setOptionString("appid", this.appId);
        speechEngine.setOptionString("token", "Bearer;YOUR ACCESS TOKEN");
        Logger.info("VolcengineTTSService", "Current address: " + "wss://openspeech.bytedance.com");
        speechEngine.setOptionString("tts_address", "wss://openspeech.bytedance.com");
        Logger.info("VolcengineTTSService", "Current uri: " + "/api/v1/tts/ws_binary");
        speechEngine.setOptionString("tts_uri", "/api/v1/tts/ws_binary");
        Logger.info("VolcengineTTSService", "Current cluster: " + "volcano_tts");
        speechEngine.setOptionString("tts_cluster", "volcano_tts");
        speechEngine.setOptionInt("tts_compression_rate", 10);
    }

    /**
     * Called by startEngine between the synchronous stop and the start directive, enabling the
     * engine's own player.
     */
    public final void configurePlayback() {
        if (this.speechEngine == null) {
            if (this.callback != null) {
                this.callback.onFail(-5003, " speech engine has been released.");
                return;
            }
            return;
        }
        this.speechEngine.setOptionString("tts_scenario", "novel");
        this.speechEngine.setOptionBoolean("tts_enable_player", true);
        this.speechEngine.setOptionInt("tts_data_callback_mode", 0);
    }

    /**
     * Per-sentence options written before every synthesis directive: the sentence at
     * synthesisIndex, or empty text when the index is out of range, plus pitch, volume, speed and
     * the voice chosen by useMainVoice.
     */
    public final void setSynthesisOptions() {
        if (this.speechEngine == null) {
            if (this.callback != null) {
                this.callback.onFail(-5003, " speech engine has been released.");
                return;
            }
            return;
        }
        this.speechEngine.setOptionString("tts_text_type", textTypes[0]);
        String text = hasValidIndex() ? (String) this.synthesisTexts.get(this.synthesisIndex.intValue()) : "";
        Logger.error("VolcengineTTSService", "Synthesis Text: " + text);
        this.speechEngine.setOptionString("tts_text", text);
        // Pitch, volume and speed use the overload that takes engineHandle, unlike the other
        // options here.
        this.speechEngine.setOptionInt(this.engineHandle, "tts_pitch", this.pitch);
        this.speechEngine.setOptionInt(this.engineHandle, "tts_volume", this.volume);
        this.speechEngine.setOptionInt(this.engineHandle, "tts_speed", this.speed);
        this.speechEngine.setOptionInt("tts_silence_duration", this.silenceDuration);
        Logger.debug("VolcengineTTSService", "Current online voice: " + getVoiceName());
        this.speechEngine.setOptionString("tts_voice_online", getVoiceName());
        Logger.debug("VolcengineTTSService", "Current online voice type: " + getVoiceType());
        this.speechEngine.setOptionString("tts_voice_type_online", getVoiceType());
        this.speechEngine.setOptionBoolean("tts_enable_cache", false);
        this.speechEngine.setOptionBoolean("tts_with_intent", false);
        this.speechEngine.setOptionString("tts_emotion", "happy");
        this.speechEngine.setOptionInt("tts_with_frontend", 1);
        this.speechEngine.setOptionString("tts_frontend_type", "simple");
        this.speechEngine.setOptionBoolean("tts_use_voiceclone", false);
    }

    /**
     * On resume, focus is requested again if it was lost, but resumePlayback runs whether or not
     * that request succeeds.
     */
    public void togglePause() {
        Logger.debug("VolcengineTTSService", "Pause or resume player, current player status: " + this.paused);
        if (this.paused) {
            if (!this.hasAudioFocus) {
                requestAudioFocus();
            }
            resumePlayback();
            return;
        }
        pausePlayback();
    }

    /**
     * A granted result sets hasAudioFocus and a failed one clears it; any other result leaves the
     * flag unchanged.
     */
    public final void requestAudioFocus() {
        int audioFocus = this.audioManager.requestAudioFocus(this.focusListener, 3, 1);
        if (audioFocus == 0) {
            this.hasAudioFocus = false;
        } else if (audioFocus == 1) {
            this.hasAudioFocus = true;
        }
    }

    /**
     * Reads the main pair while useMainVoice is true, else the fallback pair; getVoiceType follows
     * the same rule.
     */
    public final String getVoiceName() {
        if (this.useMainVoice) {
            return this.voiceName;
        }
        return this.fallbackVoiceName;
    }

    public final String getVoiceType() {
        if (this.useMainVoice) {
            return this.voiceType;
        }
        return this.fallbackVoiceType;
    }

    /**
     * Returns the main voiceType even when useMainVoice is false.
     */
    public String getDefaultVoiceType() {
        return this.voiceType;
    }

    public int getSegmentsPlayed() {
        return this.segmentsPlayed;
    }

    /**
     * A non-empty debugPath is returned as it is. "mounted" is Environment.MEDIA_MOUNTED. An empty
     * string is returned when storage is unavailable or the directory cannot be created.
     */
    public final String resolveDebugPath() {
        if (!TextUtils.isEmpty(this.debugPath)) {
            return this.debugPath;
        }
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            Logger.debug("VolcengineTTSService", "External storage can be read and write.");
            File externalDir = AppContext.getInstance().getContext().getExternalFilesDir(null);
            if (externalDir == null) {
                return "";
            }
            if (!externalDir.exists()) {
                if (externalDir.mkdirs()) {
                    Logger.debug("VolcengineTTSService", "Create debug path successfully.");
                } else {
                    Logger.error("VolcengineTTSService", "Failed to create debug path.");
                    return "";
                }
            }
            // Caching the path makes later calls return early through the first check.
            this.debugPath = externalDir.getAbsolutePath();
            return this.debugPath;
        }
        Logger.error("VolcengineTTSService", "External storage can't write.");
        return "";
    }
}
