/*
 * Holds one voice timbre entry and lets Android pass it between components as a Parcelable. The
 * CREATOR companion calls the secondary constructor, which rebuilds an item from a parcel in the
 * same field order that writeToParcel writes. Small helpers answer questions from the status and
 * type strings.
 */
package com.torrator.qingyan.bean.tts

import android.os.Parcel
import android.os.Parcelable

data class TimbreItem(
    val user_id: String,
    val model_voice_id: String,
    val voice_text: String,
    val user_input_voice_url: String,
    val audio_url: String,
    val audio_title: String,
    var status: String,
    val is_deleted: Boolean,
    val voice_tts_name: String,
    val voice_tts_type: String,
    val type: String,
    var isPlaying: Boolean = false,
    var server_type : String
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, and turns each int back into a
     * boolean, with nonzero meaning true. Reordering either side shifts every later field into the
     * wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(user_id)
            writeString(model_voice_id)
            writeString(voice_text)
            writeString(user_input_voice_url)
            writeString(audio_url)
            writeString(audio_title)
            writeString(status)
            // Booleans are written as 1 or 0 so that the constructor's readInt() != 0 restores
            // them.
            writeInt(if (is_deleted) 1 else 0)
            writeString(voice_tts_name)
            writeString(voice_tts_type)
            writeString(type)
            writeInt(if (isPlaying) 1 else 0)
            writeString(server_type)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * copy() builds a new instance, so setting status, isPlaying or server_type on the result
     * leaves the original unchanged.
     */
    fun clone(): TimbreItem {
        return this.copy()
    }

    fun isSelected(): Boolean {
        // Matches only the exact lowercase status "using".
        return status == "using"
    }

    fun isInvalidTimbre(): Boolean {
        return model_voice_id == ""
    }

    fun isPersonType(): Boolean {
        return type == "person"
    }


    companion object CREATOR : Parcelable.Creator<TimbreItem> {
        override fun createFromParcel(parcel: Parcel): TimbreItem {
            return TimbreItem(parcel)
        }

        override fun newArray(size: Int): Array<TimbreItem?> {
            return arrayOfNulls(size)
        }
    }


}
