/*
 * Carries the voice settings context between Android components as a Parcelable of three strings.
 * from is fixed at construction, while setters can change the voice id and type. A parcelled copy
 * therefore holds the values as they were when writeToParcel ran.
 */
package com.torrator.qingyan.bean.tts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the voice settings were opened from ("agent" ...), and the voice in use there with its type
 * ("official" ...).
 */
public class TimbreInfoFrom implements Parcelable {
    private final String from;
    private String modelVoiceId;
    private String type;

    public TimbreInfoFrom(String from, String modelVoiceId, String type) {
        this.from = from;
        this.modelVoiceId = modelVoiceId;
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public String getModelVoiceId() {
        return modelVoiceId;
    }

    public void setModelVoiceId(String modelVoiceId) {
        this.modelVoiceId = modelVoiceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as from, modelVoiceId, type, which is the constructor's parameter order.
        dest.writeString(from);
        dest.writeString(modelVoiceId);
        dest.writeString(type);
    }

    public static final Creator<TimbreInfoFrom> CREATOR = new Creator<TimbreInfoFrom>() {
        @Override
        public TimbreInfoFrom createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so each read lands in the field it was
            // written from; a null string written to the parcel reads back as null.
            return new TimbreInfoFrom(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TimbreInfoFrom[] newArray(int size) {
            return new TimbreInfoFrom[size];
        }
    };
}
