/*
 * Drives a cloud speech recognizer that dictates into existing text. startListening creates the
 * recognizer on first use, resets per-session state, snapshots the current text from voiceResult
 * and configures the recognizer through setPara before starting. recognizerListener then posts
 * VoiceEvents on EventBus for listening and errors, feeds volumeData, and sends JSON results to
 * printResult. printResult merges sentence results, splices them into the snapshot at curIndex,
 * publishes the text through voiceResult and uploads the audio with the final text. Callers set
 * the text and cursor with setCurResult or setSelectIndex before starting a session.
 */
package app.voice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.util.StringUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import file.AudioUploader;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.Analytics;
import app.util3.AppContext;

import app.logging.Logger;
import org.greenrobot.eventbus.EventBus;

public class VoiceViewModel extends ViewModel {

    public String tag = "VoiceViewModel ";
    public Activity activity;
    public SpeechRecognizer recognizer = null;
    public String resultType = "json";
    /**
     * Sentence texts keyed by their sn value; the linked map keeps insertion order, which is the
     * order they are concatenated in.
     */
    public HashMap resultMap = new LinkedHashMap();
    /**
     * Cleared each session; printResult builds its own local buffer of the same name instead.
     */
    public StringBuffer resultBuffer = new StringBuffer();
    public boolean lastSentence = false;
    /**
     * Holds the whole edited text as a String, and startListening reads it back as the snapshot.
     */
    public MutableLiveData voiceResult = new MutableLiveData();
    public MutableLiveData volumeData = new MutableLiveData();
    /**
     * Insertion offset in curText; -1, or any value past its end, means append.
     */
    public int curIndex = -1;
    /**
     * Cursor position after the inserted text, or -1 after an append.
     */
    public int newSelectIndex = -1;
    /**
     * Text as it stood when the session started; results are spliced into it, not accumulated onto
     * it.
     */
    public String curText;
    public String audioPath;


    public InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Logger.log(tag + "SpeechRecognizer init() code = " + code);
            // A nonzero init code is reported and posted as voice_error, with the code in the
            // message.
            if (code != 0) {
                Analytics.getInstance().sendErrorWithCode("ifly","init_err",code,"");
                EventBus.getDefault().post(new VoiceEvent("voice_error", code, "语音初始化异常（" + code + "）"));
            }
        }
    };

    public RecognizerListener recognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            Logger.log(tag + "onBeginOfSpeech 开始说话");
            EventBus.getDefault().post(new VoiceEvent("voice_listening"));
        }

        @Override
        public void onError(SpeechError error) {
            Logger.log(tag + "onError SpeechError: " + error.getPlainDescription(true));
            Analytics.getInstance().sendErrorWithCode("ifly","err",error.getErrorCode(),error.getPlainDescription(true));
            EventBus.getDefault().post(new VoiceEvent("voice_error", error.getErrorCode(), error.getPlainDescription(true)));

        }

        @Override
        public void onEndOfSpeech() {
            Logger.log(tag + "onEndOfSpeech 结束说话");
        }

        @Override
        public void onResult(RecognizerResult results, boolean islast) {
            Logger.log(tag + "onResult " + (islast ? "结束" : ""));
            // Only the json type reaches printResult and, through it, voiceResult.
            if (resultType.equals("json")) {
                printResult(results, islast);
            } else if (resultType.equals("plain")) {
                resultBuffer.append(results.getResultString());
            }

        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            Logger.log(tag + "onVolumeChanged 当前正在说话，音量大小 = " + volume + " 返回音频数据 = "+data.length);
            volumeData.setValue(volume);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    public void startListening(FragmentActivity activity) {
        Logger.log(tag + "startListening");
        this.activity = activity;

        String appid;
        // Created once and reused; if creation fails, nothing is reset and the session does not
        // start.
        if (recognizer == null) {
            appid = "appid=YOUR_APP_ID";
            SpeechUtility.createUtility(AppContext.getInstance().getContext(), appid);
            recognizer = SpeechRecognizer.createRecognizer(AppContext.getInstance().getContext(), initListener);
            Logger.log(tag + "startListening " + (recognizer == null ? " iat = null" : "iat != null"));
            if (recognizer == null) {
                Analytics.getInstance().sendError("ifly","init_error");
                return;
            }
        }
        // Reset so that a new session does not carry sentences or the last-sentence flag over from
        // the previous one.
        resultBuffer.setLength(0);
        resultMap.clear();
        lastSentence = false;

        // Captures the text already shown, including results of earlier sessions, as the base for
        // splicing.
        curText = (String) voiceResult.getValue();
        Logger.log(tag + "startListening old res len: " + (TextUtils.isEmpty(curText) ? 0 : curText.length()));

        // setPara dereferences recognizer, so it must run after the creation branch above.
        setPara();
        int ret = recognizer.startListening(recognizerListener);
        // A nonzero return means the session did not start; it is reported and posted as
        // voice_error.
        if (ret != 0) {
            Logger.log("startListening error: " + ret);
            Analytics.getInstance().sendErrorWithCode("ifly","start_err",ret,"");
            EventBus.getDefault().post(new VoiceEvent("voice_error", ret, "语音识别失败（" + ret + "）"));
        }


    }

    public int getNewSelectIndex() {
        return newSelectIndex;
    }

    public MutableLiveData getVoiceResult() {
        return voiceResult;
    }

    public MutableLiveData getVolume() {
        return volumeData;
    }

    public boolean isLastSentence() {
        return lastSentence;
    }

    public boolean isListening() {
        // False before the first successful startListening and after onCleared.
        if (recognizer == null) {
            return false;
        }
        return recognizer.isListening();
    }

    public final void printResult(RecognizerResult results, boolean islast) {
        // In the result JSON, sn keys the sentence, while pgs and rg mark earlier sentences to
        // replace.
        String text = ResultParser.parse(results.getResultString());
        String sn = null;
        String pgs = null;
        String rg = null;
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
            pgs = resultJson.optString("pgs");
            rg = resultJson.optString("rg");
            lastSentence = resultJson.getBoolean("ls");
        } catch (JSONException e) {
            Analytics.getInstance().sendErrorWithCode("ifly","result_parse",0,e.toString());
            e.printStackTrace();

        }

        // Example: with keys 1 and 2 stored, pgs rpl and rg [2,2] with sn 3 remove key 2 before
        // storing 3, so the corrected text takes its place.
        if (pgs.equals("rpl")) {
            rg = rg.replace("[", "").replace("]", "");
            String[] replaceIndex = rg.split(",");
            int start = Integer.parseInt(replaceIndex[0]);
            int end = Integer.parseInt(replaceIndex[1]);
            for (int i = start; i <= end; i++) {
                resultMap.remove(i + "");
            }
        }
        resultMap.put(sn, text);

        // Rebuilt from every stored sentence on each result, so it holds all of this session's
        // dictation so far.
        StringBuffer resultBuffer = new StringBuffer();

        Set<String> keySet = resultMap.keySet();
        for (String key : keySet) {
            resultBuffer.append(resultMap.get(key));
        }

        String res;
        // Append case: there is no base text, or the cursor is outside it.
        if ((TextUtils.isEmpty(curText)) || (curIndex < 0) || (curIndex > curText.length())) {
            if (TextUtils.isEmpty(curText)) {
                res = resultBuffer.toString();
            } else {
                res = curText + resultBuffer;
            }
            newSelectIndex = -1;
        } else {
            // Example: curText hello world, curIndex 5 and dictation XY give helloXY world, with
            // newSelectIndex 7.
            String last = curText.substring(curIndex);
            res = curText.substring(0, curIndex) + resultBuffer.toString() + last;
            newSelectIndex = (curIndex + resultBuffer.length());
        }
        // Past 1001 characters the result is dropped: a stop is requested on the main thread,
        // voiceResult keeps its previous value, and nothing is uploaded.
        if(!StringUtils.isEmptyOrNull(res) && res.length()>1001){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //停止听写
                    EventBus.getDefault().post(new VoiceEvent("stop_voice_listen"));
                }
            });
            return;
        }
        Logger.log(tag + "printResult index: " + curIndex + ", newIndex: " + newSelectIndex +", res old len: " + (TextUtils.isEmpty(curText) ? 0 : curText.length()));
        Logger.logContent(tag + " result content:"+res);

        voiceResult.setValue(res);

        uploadAudioAndContent(islast, res);
    }


    /**
     * Returns to append mode with empty text; the next startListening snapshots this empty value.
     */
    public void resultClean() {
        Logger.log(tag + "resultClean");
        curIndex = -1;
        newSelectIndex = -1;
        curText = "";
        voiceResult.setValue("");
    }

    public boolean resultEmpty(){
        return TextUtils.isEmpty((CharSequence) voiceResult.getValue());
    }

    /**
     * Sets the base text and cursor together; the next startListening snapshots the text from
     * voiceResult, so this call must come before it.
     */
    public void setCurResult(String text, int index) {
        Logger.log(tag + "setCurResult index: " + index + "length: " + (TextUtils.isEmpty(text) ? 0 : text.length()));
        curText = text;
        curIndex = index;
        newSelectIndex = index;
        voiceResult.setValue(text);
    }

    // 参数设置
    public final void setPara() {
        // Runs first, so the audio parameters are set along with the rest before startListening.
        setupAudio();
        recognizer.setParameter("cloud_grammar", null);
        recognizer.setParameter("subject", null);
        recognizer.setParameter("result_type", resultType);

        recognizer.setParameter("engine_type", "cloud");

        // 设置语言区域
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin");

        // 设置语音前端点
        recognizer.setParameter("vad_bos", "10000");
        // 设置语音后端点
        recognizer.setParameter("vad_eos", "10000");
        // 设置标点符号
        recognizer.setParameter("asr_ptt", "1");
        recognizer.setParameter("dwa", "wpgs");
    }

    /**
     * Moves the cursor without touching the text; printResult reads curIndex on every result, so a
     * change mid-session shifts where later results land.
     */
    public void setSelectIndex(int index) {
        Logger.log(tag + "setSelectIndex index: " + index);
        curIndex = index;
        newSelectIndex = index;
    }

    public final void setupAudio(){
        // Audio is recorded to a file only when the uploader reports a login; otherwise audioPath
        // keeps its previous value.
        if(AudioUploader.get().isLogin()){
            if(recognizer == null){
                Logger.logWithTag(tag,"failed to setupAudio, SpeechRecognizer is null.");
                return;
            }
            //设置上传录音文件格式
            recognizer.setParameter(
                    "audio_format",
                    "wav");

            String root = AppContext.getInstance().getContext().getExternalCacheDir().getAbsolutePath();
            File dir = new File(root + "/chatglm/temp" + "/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The same file name is used every session, inside chatglm/temp under the app's
            // external cache directory.
            audioPath = dir.getAbsolutePath() + "/" + "audio_temp.wav";

            File audioFile = new File(audioPath);
            if (!audioFile.getParentFile().exists()) {
                audioFile.getParentFile().mkdirs();
            }
            recognizer.setParameter(
                    "asr_audio_path",
                    audioPath);
        }else{
            Logger.logWithTag(tag,"failed to setupAudio, cloud switch is off.");
        }
    }

    public void stopListening() {
        Logger.log(tag + "stopListening isListening : " + (recognizer == null ? "null" : recognizer.isListening()));
        // Does nothing when no recognizer exists or when it is idle.
        if (recognizer != null && recognizer.isListening()) {
            recognizer.stopListening();
        }

    }

    @Override
    protected void onCleared() {
        // Releasing the recognizer and setting it to null means a later startListening would
        // create a new one.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    /**
     * Only the final result triggers an upload, and only with a login; audioPath is the file that
     * setupAudio configured.
     */
    public final void uploadAudioAndContent(boolean islast, String res) {
        if(!islast){
            return;
        }
        if(!AudioUploader.get().isLogin()){
            return;
        }

        Logger.logWithTag(tag,String.format("start to upload audio:%s and content:%s.",
                audioPath,res));
        AudioUploader.get().uploadAudio(audioPath,res);
    }
}
