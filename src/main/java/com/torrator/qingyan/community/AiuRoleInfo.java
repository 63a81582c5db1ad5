/*
 * Role details that can travel inside an Intent or Bundle as a Parcelable and can also be filled
 * by Gson from JSON. writeToParcel and the Parcel constructor must handle the fields in the same
 * order, or values land in the wrong fields.
 */
package com.torrator.qingyan.community;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * AIU 角色 info
 */
public class AiuRoleInfo implements Parcelable {
    public int roleId;
    public String name;
    public String avatarLink;
    public String background;
    public String greeting;
    public boolean enabled;
    public String summary;

    /**
     * Reads fields in exactly the order writeToParcel writes them; there is no no-argument
     * constructor, so Gson must build instances without running this one.
     */
    public AiuRoleInfo(Parcel in) {
        roleId = in.readInt();
        name = in.readString();
        avatarLink = in.readString();
        background = in.readString();
        greeting = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        enabled = in.readByte() != 0;
        summary = in.readString();
    }

    public static final Creator<AiuRoleInfo> CREATOR = new Creator<AiuRoleInfo>() {
        @Override
        public AiuRoleInfo createFromParcel(Parcel in) {
            return new AiuRoleInfo(in);
        }

        @Override
        public AiuRoleInfo[] newArray(int size) {
            return new AiuRoleInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(roleId);
        dest.writeString(name);
        dest.writeString(avatarLink);
        dest.writeString(background);
        dest.writeString(greeting);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(summary);
    }
}
