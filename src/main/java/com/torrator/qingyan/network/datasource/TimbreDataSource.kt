package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.tts.TimbreCloneText
import com.torrator.qingyan.bean.tts.TimbreInfoFrom
import com.torrator.qingyan.bean.tts.TimbreItem
import com.torrator.qingyan.bean.tts.TimbreList
import com.torrator.qingyan.bean.tts.TimbrePreCheckInfo
import com.torrator.qingyan.network.AMRetrofitCallback
import file.AudioUploader

/**
 * The TTS voice (timbre) calls of the voice settings screens (digital-human-api/v1/user_tts/...)
 * and the rules that mark which voice of a list is in use; OnlineTimbreDataSource makes them.
 */
interface TimbreDataSource {
    fun getStandardText(callback: AMRetrofitCallback<TimbreCloneText>)

    fun timbreCheck(sourceText: String, asrContent: String, callback: AMRetrofitCallback<TimbrePreCheckInfo>)

    fun getUserTTSList(callback: AMRetrofitCallback<TimbreList>)

    fun getOfficialTTSList(callback: AMRetrofitCallback<TimbreList>)

    fun getUserSelectTimbre(callback: AMRetrofitCallback<TimbreItem>)

    fun changeTimbreUsing(timbreItem: TimbreItem, callback: AMRetrofitCallback<Any>)

    fun changeTimbreTitle(modelVoiceId: String, title: String, callback: AMRetrofitCallback<Any>)

    fun deleteUserTimbre(modelVoiceId: String, callback: AMRetrofitCallback<Any>)

    fun cloneTimbre(path: String, content: String?, asrContent: String?, serverName: String, cloneCallback: AudioUploader.CloneCallback)

    /** The first item marked "using", or null. */
    fun findUsingItem(list: List<TimbreItem>?): TimbreItem?

    /** Marks the first item "using" (the default voice) and the others "not_using". */
    fun updateTimbreListBySelectDefault(list: List<TimbreItem>?): List<TimbreItem>?

    /** Marks the voice the outside page uses (TimbreInfoFrom.modelVoiceId) "using", the others "not_using". */
    fun updateTimbreListWhenFromOut(timbreInfoFrom: TimbreInfoFrom, list: List<TimbreItem>?): List<TimbreItem>?

    /**
     * With an item picked, that voice becomes "using" (and playing when usingOnly) and the others
     * "not_using"; with none, only the playing state is dropped.
     */
    fun updateTimbreListWhenBySelect(usingOnly: Boolean, updateTimbreItem: TimbreItem?, list: List<TimbreItem>?): List<TimbreItem>?
}
