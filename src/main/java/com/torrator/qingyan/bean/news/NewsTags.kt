/*
 * Carries the full tag list and the user's own tag list, and merges them for display. Both lists
 * are parcelled in a fixed order. upgradeTagList builds on upgradedUserTagList: user tags absent
 * from tagList are appended as TYPE_NORMAL_GONE. Every tag also in the user list is flagged
 * selected. Both methods change the Tag objects in place instead of copying them.
 */
package com.torrator.qingyan.bean.news

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class NewsTags(
    @SerializedName("tag_list")
    var tagList: List<Tag>,
    @SerializedName("user_tag_list")
    val userTagList: List<Tag>
) : Parcelable {
    /**
     * Reads the lists in the same order writeToParcel writes them; a missing list becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.createTypedArrayList(Tag) ?: emptyList(),
        parcel.createTypedArrayList(Tag) ?: emptyList()
    ) {
    }

    // Gson may leave tagList null despite its declared type
    fun isTagListEmpty(): Boolean {
        return tagList.isNullOrEmpty()
    }

    fun isUserTagListEmpty(): Boolean {
        return userTagList.isNullOrEmpty()
    }

    //旧列表检查是否包含新列表
    fun upgradeTagList(): List<Tag> {
        // contains relies on Tag.equals, so matching is by name only, ignoring type and selected.
        val newList = upgradedUserTagList().filter { !tagList.contains(it) }.map {
            it.type = Tag.TYPE_NORMAL_GONE
            it
        }
        // Example: tagList [A,B] and userTagList [B,C] give [A,B,C], with C marked
        // TYPE_NORMAL_GONE and B and C selected.
        return (tagList + newList).map {
            if (userTagList.contains(it)) {
                it.selected = true
            }
            it
        }
    }

    /**
     * Sets selected on each user tag and returns those same objects, so later changes made through
     * upgradeTagList also show up in userTagList.
     */
    fun upgradedUserTagList(): List<Tag> {
        return userTagList.map {
            it.selected = true
            it
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(tagList)
        dest.writeTypedList(userTagList)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsTags> {
        override fun createFromParcel(parcel: Parcel): NewsTags {
            return NewsTags(parcel)
        }

        override fun newArray(size: Int): Array<NewsTags?> {
            return arrayOfNulls(size)
        }
    }
}
