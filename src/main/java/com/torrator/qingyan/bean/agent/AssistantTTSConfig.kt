/*
 * Text-to-speech settings for an assistant: three strings that Gson reads from the keys type,
 * voice_id and server_type, and that are flattened into a Parcel as three consecutive strings.
 */
package com.torrator.qingyan.bean.agent

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AssistantTTSConfig(
    @SerializedName("type") val type: String,
    @SerializedName("voice_id") val voice_id: String,
    @SerializedName("server_type") val server_type: String
): Parcelable {
    companion object CREATOR : Parcelable.Creator<AssistantTTSConfig> {
        override fun createFromParcel(parcel: Parcel): AssistantTTSConfig {
            // Reads the strings in the order writeToParcel writes them; if a null string is read
            // here, the !! throws.
            return AssistantTTSConfig(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AssistantTTSConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * AssistantAdvanceConfig writes these fields inline after its presence flag, so its reader
     * depends on this order as well.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(voice_id)
        dest.writeString(server_type)
    }

}
