/*
 * Sends the currently selected TTS voice to the Flutter side. notifyVoiceIdChanged looks up a
 * cached engine, gets its argument from buildVoiceParams, and invokes a method on a new
 * MethodChannel bound to that engine's Dart executor. buildVoiceParams reads the stored TimbreItem
 * from AppConfig, and its result is either a plain String or a Map, so the Dart handler has to
 * accept both shapes.
 */
package app.bridge;

import android.text.TextUtils;

import com.torrator.qingyan.bean.tts.TimbreItem;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import app.util3.AppConfig;

import io.flutter.plugin.common.MethodChannel;

import app.logging.Logger;

/**
 * 将当前 TTS 音色通知给 Flutter：经 {@link FlutterEngineCache} 取 home 引擎，通过
 * "agentMore" 通道调用 "onTtsVoiceIdChanged"；
 * 参数形态见 {@link #buildVoiceParams()}，火山音色附带 server_type/voice_tts_type。
 */
public final class TtsVoiceBridge {

    /**
     * Eager singleton that holds no state; both methods are static and can be called without it.
     */
    public static final TtsVoiceBridge instance = new TtsVoiceBridge();

    /**
     * 通知 Flutter 音色已变化；home 引擎不可用时只打日志。参数由 {@link #buildVoiceParams} 生成。
     */
    public static final void notifyVoiceIdChanged() {
        // Another part of the app must have put the engine into FlutterEngineCache under this key;
        // before that happens, or after it is removed, the change is only logged and never
        // delivered.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("com.torrator.qingyan.home");
        if (engine == null) {
            Logger.info("TtsVoiceIdBridge", "notifyTtsVoiceIdChanged ignored: home flutter engine unavailable.");
            return;
        }
        Object voiceParams = buildVoiceParams();
        // No result callback is passed, so the Dart reply, or a missing handler, is ignored here.
        new MethodChannel(engine.getDartExecutor(), "agentMore")
                .invokeMethod("onTtsVoiceIdChanged", voiceParams);
        Logger.info("TtsVoiceIdBridge", "notifyTtsVoiceIdChanged dispatched: voice=" + voiceParams);
    }

    /**
     * 构造音色参数：
     * 无音色或 model_voice_id 为空时返回空串；非火山音色仅返回 model_voice_id 字符串；火山音色返回
     * {"voice_id": ..., "server_type": "huoshan", "voice_tts_type": ...}。
     */
    public static final Object buildVoiceParams() {
        TimbreItem voiceItem = AppConfig.getInstance().getTimbreItem();
        if (voiceItem == null) {
            return "";
        }
        String modelVoiceId = voiceItem.getModel_voice_id();
        if (TextUtils.isEmpty(modelVoiceId)) {
            return "";
        }
        // The server type must match this literal exactly. For example, model_voice_id "v1" with a
        // null voice_tts_type yields the map {voice_id: "v1", server_type: <that literal>,
        // voice_tts_type: ""}, while any other server type yields just "v1".
        if (TextUtils.equals(voiceItem.getServer_type(), "huoshan")) {
            String voiceTtsType = voiceItem.getVoice_tts_type();
            return MapsKt.mapOf(new Pair[]{
                    TuplesKt.to("voice_id", modelVoiceId),
                    TuplesKt.to("server_type", "huoshan"),
                    TuplesKt.to("voice_tts_type", voiceTtsType != null ? voiceTtsType : "")
            });
        }
        return modelVoiceId;
    }
}
