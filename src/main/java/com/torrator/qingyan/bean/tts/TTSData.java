package com.torrator.qingyan.bean.tts;

import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;

/**
 * One text to speak and its playback state: 0 sent, 1 playing, 2 paused, 3 resumed, 4 completed,
 * 5 failed. A stream keeps one id and adds its chunks as "id:n"; uniqueId tells two one-shot
 * plays of the same id apart. How to play it is in voiceCallTtsData.
 */
public class TTSData implements Cloneable {
    private String id;
    private String content;
    private int state;
    private String uniqueId = "";
    private VoiceCallTtsData voiceCallTtsData;

    public TTSData(String id, String content) {
        this.id = id;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public VoiceCallTtsData getVoiceCallTtsData() {
        return voiceCallTtsData;
    }

    public void setVoiceCallTtsData(VoiceCallTtsData voiceCallTtsData) {
        this.voiceCallTtsData = voiceCallTtsData;
    }

    public boolean isNormalPlay() {
        return voiceCallTtsData != null && voiceCallTtsData.isNormalPlay();
    }

    public boolean isStreamPlay() {
        return voiceCallTtsData != null && voiceCallTtsData.isStreamPlay();
    }

    public boolean isStartPlaying() {
        return state == 1;
    }

    public boolean isPause() {
        return state == 2;
    }

    public boolean isResume() {
        return state == 3;
    }

    public boolean isCompleted() {
        return state == 4;
    }

    public boolean isFailed() {
        return state == 5;
    }

    /** True when this (the state already reported) and the new one are both playing. */
    public boolean isContinuePlaying(TTSData data) {
        return data != null && isStartPlaying() && data.isStartPlaying();
    }

    /** True when this (the state already reported) and the new one have both failed. */
    public boolean isContinueFailed(TTSData data) {
        return data != null && isFailed() && data.isFailed();
    }

    @Override
    public TTSData clone() {
        try {
            return (TTSData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "TTSData{id='" + id + "', state=" + state + ", uniqueId='" + uniqueId + "'}";
    }
}
