package com.torrator.qingyan.bean.haipai

import android.os.Parcel
import android.os.Parcelable

/**
 * The text read from a photographed question, and the urls of the images it was read from.
 */
data class ImageToTextData(
    val text: String? = null,
    val image_urls: List<String>? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeStringList(image_urls)
    }

    companion object CREATOR : Parcelable.Creator<ImageToTextData> {
        override fun createFromParcel(parcel: Parcel): ImageToTextData =
            ImageToTextData(parcel.readString(), parcel.createStringArrayList())

        override fun newArray(size: Int): Array<ImageToTextData?> = arrayOfNulls(size)
    }
}
