package com.torrator.qingyan.bean.voicecall;

import com.google.gson.annotations.SerializedName;

/**
 * How to speak a text: status "finish" when the text is complete; type 1 breaks off speaking,
 * 2 speaks a stream as it grows, 3 speaks one whole text. The web page sends it as JSON.
 */
public class VoiceCallTtsData implements Cloneable {
    private String status;
    @SerializedName("play_result")
    private String playResult;
    @SerializedName("log_id")
    private String logId;
    private int type;
    @SerializedName("history_id")
    private String historyId;
    private String assistant_id;

    public VoiceCallTtsData(String status, String playResult, String logId, int type, String historyId, String assistant_id) {
        this.status = status;
        this.playResult = playResult;
        this.logId = logId;
        this.type = type;
        this.historyId = historyId;
        this.assistant_id = assistant_id;
    }

    public String getPlayResult() {
        return playResult;
    }

    public String getLogId() {
        return logId;
    }

    public int getType() {
        return type;
    }

    public String getHistoryId() {
        return historyId;
    }

    public String getAssistant_id() {
        return assistant_id;
    }

    public boolean isDone() {
        return "finish".equals(status);
    }

    public boolean isBreak() {
        return type == 1;
    }

    public boolean isStreamPlay() {
        return type == 2;
    }

    public boolean isNormalPlay() {
        return type == 3;
    }

    @Override
    public VoiceCallTtsData clone() {
        try {
            return (VoiceCallTtsData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
