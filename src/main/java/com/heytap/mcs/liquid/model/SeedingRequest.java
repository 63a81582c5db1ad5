/*
 * Carries a seeding request's identifiers, loading type, status text, progress percent, two
 * ActionInfo actions and a callback binder across processes as a Parcelable. writeToParcel
 * flattens all twelve fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order, so the two must always change together. The
 * callback travels as a strong binder and is rebuilt on the receiving side as an ILiquidCallback
 * interface, which lets the receiver call back into the sender. The remaining methods are plain
 * getters and setters.
 */
package com.heytap.mcs.liquid.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.heytap.mcs.liquid.service.download.result.ILiquidCallback;

public class SeedingRequest implements Parcelable {

    private String requestId;
    private String callerPackageName;
    private int loadingType;
    private String targetName;
    private String traceId;
    private String token;
    private int status;
    private String desc;
    private ActionInfo action;
    private ActionInfo managerAction;
    private int percent;
    /**
     * Its object is not flattened into the parcel: only its binder is written, so the receiver
     * gets an interface to the sender's callback object.
     */
    private ILiquidCallback callback;

    public SeedingRequest(String requestId, String callerPackageName, int loadingType, String targetName,
                          String traceId, String token, int status, String desc, ActionInfo action, ActionInfo managerAction, int percent, ILiquidCallback callback) {
        this.requestId = requestId;
        this.callerPackageName = callerPackageName;
        this.loadingType = loadingType;
        this.targetName = targetName;
        this.traceId = traceId;
        this.token = token;
        this.status = status;
        this.desc = desc;
        this.action = action;
        this.managerAction = managerAction;
        this.percent = percent;
        this.callback = callback;
    }

    /**
     * Reads in exactly the order writeToParcel writes; swapping or dropping one read shifts every
     * later field and misreads them.
     */
    public SeedingRequest(Parcel in) {
        requestId = in.readString();
        callerPackageName = in.readString();
        loadingType = in.readInt();
        targetName = in.readString();
        traceId = in.readString();
        token = in.readString();
        status = in.readInt();
        desc = in.readString();
        // Both ActionInfo values are read with ActionInfo's class loader so the receiving side can
        // resolve the class that writeParcelable recorded; a null written on the sending side
        // comes back as null.
        action = in.readParcelable(ActionInfo.class.getClassLoader());
        managerAction = in.readParcelable(ActionInfo.class.getClassLoader());
        percent = in.readInt();
        // A null binder, which is what gets written when callback was null, yields a null callback
        // here.
        callback = ILiquidCallback.Stub.asInterface(in.readStrongBinder());
    }

    public SeedingRequest() {}

    public static final Creator<SeedingRequest> CREATOR = new Creator<SeedingRequest>() {
        @Override
        public SeedingRequest createFromParcel(Parcel in) {
            return new SeedingRequest(in);
        }

        @Override
        public SeedingRequest[] newArray(int size) {
            return new SeedingRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeString(callerPackageName);
        dest.writeInt(loadingType);
        dest.writeString(targetName);
        dest.writeString(traceId);
        dest.writeString(token);
        dest.writeInt(status);
        dest.writeString(desc);
        // The write flags are passed through unchanged, so the nested ActionInfo objects are
        // written with the same flags as this request.
        dest.writeParcelable(action, flags);
        dest.writeParcelable(managerAction, flags);
        dest.writeInt(percent);
        // asBinder is called only when a callback is set, so a request without one can still be
        // parcelled and arrives with a null callback.
        dest.writeStrongBinder(callback != null ? callback.asBinder() : null);
    }

    public ActionInfo getAction() {
        return action;
    }

    public ILiquidCallback getCallback() {
        return callback;
    }

    public String getCallerPackageName() {
        return callerPackageName;
    }

    public String getDesc() {
        return desc;
    }

    public int getLoadingType() {
        return loadingType;
    }

    public ActionInfo getManagerAction() {
        return managerAction;
    }

    public int getPercent() {
        return percent;
    }

    public int getStatus() {
        return status;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getToken() {
        return token;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setAction(ActionInfo action) {
        this.action = action;
    }

    public void setCallback(ILiquidCallback callback) {
        this.callback = callback;
    }

    public void setCallerPackageName(String callerPackageName) {
        this.callerPackageName = callerPackageName;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setLoadingType(int loadingType) {
        this.loadingType = loadingType;
    }

    public void setManagerAction(ActionInfo managerAction) {
        this.managerAction = managerAction;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
