/*
 * A named tag with a type code and a selection flag, compared and hashed by name alone. The
 * companion's constants give the type codes, and the helper checks group them for validity and
 * display.
 */
package com.torrator.qingyan.bean.news

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Tag(
    @SerializedName("name")
    val name: String?,
    @SerializedName("tag_type")
    var type: Int = TYPE_NORMAL,
    var selected: Boolean = false
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Tag> {
        const val TYPE_NORMAL = 1
        const val TYPE_USER = 2
        const val TYPE_NORMAL_GONE = -1
        const val TYPE_USER_GONE = -2
        const val TYPE_JUBAO = -99
        const val TYPE_CUSTOM = -98

        override fun createFromParcel(parcel: Parcel): Tag {
            return Tag(parcel)
        }

        override fun newArray(size: Int): Array<Tag?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Field order must match writeToParcel: name, type, then selected written as a boxed value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean
    )

    /**
     * Tags with the same name are equal whatever their type or selected, and two null names are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Tag && other.name == name
    }

    override fun hashCode(): Int {
        return name?.hashCode() ?: 0
    }

    fun isUserType() = type == TYPE_USER

    /**
     * False only for TYPE_JUBAO and TYPE_CUSTOM; the gone types still count as valid.
     */
    fun isValid() = type != TYPE_JUBAO && type != TYPE_CUSTOM

    /**
     * Excludes the gone types but includes TYPE_CUSTOM, which isValid rejects.
     */
    fun isOnScreen() = type == TYPE_NORMAL || type == TYPE_USER || type == TYPE_CUSTOM

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(type)
        dest.writeValue(selected)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Tag(name=$name, type=$type, selected=$selected)"
    }
}
