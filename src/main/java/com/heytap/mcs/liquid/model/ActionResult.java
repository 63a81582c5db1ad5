/*
 * A Parcelable holder for one integer status, so it can be passed across processes; the Parcel
 * constructor reads back exactly the single int that writeToParcel writes.
 */
package com.heytap.mcs.liquid.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionResult implements Parcelable {

    private int currentStatus;

    public ActionResult(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    /**
     * Must read in the same order writeToParcel writes; here that is only the status int.
     */
    public ActionResult(Parcel in) {
        currentStatus = in.readInt();
    }

    public ActionResult() {}

    public static final Creator<ActionResult> CREATOR = new Creator<ActionResult>() {
        @Override
        public ActionResult createFromParcel(Parcel in) {
            return new ActionResult(in);
        }

        @Override
        public ActionResult[] newArray(int size) {
            return new ActionResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(currentStatus);
    }

}
