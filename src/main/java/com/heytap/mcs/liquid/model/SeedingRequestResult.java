/*
 * Reports the outcome of a seeding request, namely a success flag, the request and trace ids and
 * two status codes, as a Parcelable. The Parcel constructor reads the five fields in the same
 * order writeToParcel writes them, and toString gives a single-line text form of all five.
 */
package com.heytap.mcs.liquid.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SeedingRequestResult implements Parcelable {
    private boolean isSuccess;
    private String requestId;
    private String traceId;
    private int currentStatus;
    private int verifyStatus;


    public SeedingRequestResult(boolean isSuccess, String requestId, String traceId, int currentStatus, int verifyStatus) {
        this.isSuccess = isSuccess;
        this.requestId = requestId;
        this.traceId = traceId;
        this.currentStatus = currentStatus;
        this.verifyStatus = verifyStatus;
    }


    /**
     * Field order here must mirror writeToParcel exactly; reading the two ints before the two
     * strings, for example, would misread the whole stream.
     */
    public SeedingRequestResult(Parcel in) {
        // The flag travels as one byte, matching the writeByte in writeToParcel: true is written
        // as 1 and false as 0, and any non-zero byte reads back as true.
        isSuccess = in.readByte() != 0;
        requestId = in.readString();
        traceId = in.readString();
        currentStatus = in.readInt();
        verifyStatus = in.readInt();
    }

    public SeedingRequestResult() {}

    public static final Creator<SeedingRequestResult> CREATOR = new Creator<SeedingRequestResult>() {
        @Override
        public SeedingRequestResult createFromParcel(Parcel in) {
            return new SeedingRequestResult(in);
        }

        @Override
        public SeedingRequestResult[] newArray(int size) {
            return new SeedingRequestResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isSuccess ? 1 : 0));
        dest.writeString(requestId);
        dest.writeString(traceId);
        dest.writeInt(currentStatus);
        dest.writeInt(verifyStatus);
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTraceId() {
        return traceId;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setVerifyStatus(int verifyStatus) {
        this.verifyStatus = verifyStatus;
    }

    @Override
    public String toString() {
        // The two ids are wrapped in single quotes, so a null id prints as 'null' and an empty id
        // as '', which keeps the two cases apart.
        return "SeedingRequestResult{" +
                "isSuccess=" + isSuccess +
                ", requestId='" + requestId + '\'' +
                ", traceId='" + traceId + '\'' +
                ", currentStatus=" + currentStatus +
                ", verifyStatus=" + verifyStatus +
                '}';
    }
}
