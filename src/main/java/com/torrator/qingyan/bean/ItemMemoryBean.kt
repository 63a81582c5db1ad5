/*
 * Carries one memory record with its score, owner and display state, and implements Parcelable by
 * hand so it can be passed between Android components. writeToParcel writes the fields in a fixed
 * order, and the nested Creator reads them back in exactly that order, so both must change
 * together.
 */
package com.torrator.qingyan.bean

import android.os.Parcel
import android.os.Parcelable

data class ItemMemoryBean(
    val id: String,
    var memory: String,
    var created_at: String,
    var hash: String,
    var score: Float,
    var user_id: String,
    var showItemBg: Boolean,
    var lineCount: Int? = null,
    var isExpanded: Boolean = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as 1 or 0 ints, and the flag argument is not used.
     */
    override fun writeToParcel(out: Parcel, flag: Int) {
        out.writeString(id)
        out.writeString(memory)
        out.writeString(created_at)
        out.writeString(hash)
        out.writeFloat(score)
        out.writeString(user_id)
        out.writeInt(if (showItemBg) 1 else 0)
        // A null lineCount is written as a single 0; otherwise a 1 marker precedes the value
        val count = lineCount
        if (count == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(count)
        }
        out.writeInt(if (isExpanded) 1 else 0)
    }

    class Creator : Parcelable.Creator<ItemMemoryBean> {
        override fun createFromParcel(parcel: Parcel): ItemMemoryBean {
            // Each readString result is forced non-null, so a parcel holding a null string throws
            // here.
            return ItemMemoryBean(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readFloat(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt().let {
                    // A 0 marker means lineCount was null; any other marker is followed by the
                    // count itself, so the ints 1 and 5 give a lineCount of 5.
                    if (it == 0) null else parcel.readInt()
                },
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ItemMemoryBean?> {
            return arrayOfNulls<ItemMemoryBean?>(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ItemMemoryBean> = Creator()
    }
}
