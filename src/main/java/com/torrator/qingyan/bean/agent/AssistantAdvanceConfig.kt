/*
 * Holds an assistant's optional advanced settings, whose only field is a text-to-speech
 * configuration, and makes them Parcelable so they can be passed between Android components. Gson
 * fills the field from the JSON key tts_config.
 */
package com.torrator.qingyan.bean.agent

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AssistantAdvanceConfig(
    @SerializedName("tts_config") val tts_config: AssistantTTSConfig?
):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A leading int flag marks presence: 0 means no TTS config follows, and 1 means its three
        // strings follow inline, which createFromParcel reads back in the same order.
        if (tts_config == null){
            dest.writeInt(0)
        }else{
            dest.writeInt(1)
            tts_config.writeToParcel(dest,flags)
        }

    }

    companion object CREATOR : Parcelable.Creator<AssistantAdvanceConfig> {
        override fun createFromParcel(parcel: Parcel): AssistantAdvanceConfig {
            // Only 0 is read as absent, so any other flag value leads to reading the TTS strings.
            val tts_config = if (parcel.readInt() ==0 ){
                null
            }else{
                AssistantTTSConfig.createFromParcel(parcel)
            }
            return AssistantAdvanceConfig(
                tts_config
            )
        }

        override fun newArray(size: Int): Array<AssistantAdvanceConfig?> {
            return arrayOfNulls(size)
        }
    }

}
