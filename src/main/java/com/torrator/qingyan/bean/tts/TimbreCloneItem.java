/*
 * Carries one voice sample between Android components as a Parcelable whose four string fields are
 * fixed at construction. writeToParcel and CREATOR must agree on field order, or values land in
 * the wrong fields on the receiving side.
 */
package com.torrator.qingyan.bean.tts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A recorded voice sample to clone: the audio file, the text the user was to read, the text
 * recognised from the recording, and the service it is for.
 */
public class TimbreCloneItem implements Parcelable {
    private final String audioPath;
    private final String content;
    private final String asrContent;
    private final String serverName;

    public TimbreCloneItem(String audioPath, String content, String asrContent, String serverName) {
        this.audioPath = audioPath;
        this.content = content;
        this.asrContent = asrContent;
        this.serverName = serverName;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getContent() {
        return content;
    }

    public String getAsrContent() {
        return asrContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order audioPath, content, asrContent, serverName is the constructor's
        // parameter order.
        dest.writeString(audioPath);
        dest.writeString(content);
        dest.writeString(asrContent);
        dest.writeString(serverName);
    }

    public static final Creator<TimbreCloneItem> CREATOR = new Creator<TimbreCloneItem>() {
        @Override
        public TimbreCloneItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads fill the constructor
            // parameters in the order writeToParcel wrote them.
            return new TimbreCloneItem(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public TimbreCloneItem[] newArray(int size) {
            return new TimbreCloneItem[size];
        }
    };
}
