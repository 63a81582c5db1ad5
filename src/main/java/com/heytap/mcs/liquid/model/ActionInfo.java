package com.heytap.mcs.liquid.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable action record carried by SeedingRequest (action / managerAction). Nothing in the app
 * reads its content, so it carries no fields: it only crosses the parcel as a (possibly null) item.
 */
public class ActionInfo implements Parcelable {

    public ActionInfo() {}

    public ActionInfo(Parcel in) {}

    public static final Creator<ActionInfo> CREATOR = new Creator<ActionInfo>() {
        @Override
        public ActionInfo createFromParcel(Parcel in) {
            return new ActionInfo(in);
        }

        @Override
        public ActionInfo[] newArray(int size) {
            return new ActionInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
