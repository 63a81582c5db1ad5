package com.torrator.qingyan.network.datasource

import android.text.TextUtils
import app.util3.AppConfig
import com.torrator.qingyan.bean.tts.VoiceType

/**
 * The voices of the voice-type page (setting/VoiceTypeSettingActivity): the speech engine's
 * built-in voice (app.tts.VolcengineTtsService's default). The one whose show name is the saved
 * voice type is selected (the first while none is saved), and playing while its greeting plays.
 */
object TTSVoiceTypeDataSource {

    private val voiceTypes = listOf(VoiceType("灿灿", "灿灿", "BV700_streaming", "你好，我是灿灿"))

    fun generateTTSVoiceTypeItems(isSelectClick: Boolean): List<VoiceType> {
        val saved = AppConfig.getInstance().voiceType
        val selectedName = voiceTypes.firstOrNull { it.showName == saved }?.showName ?: voiceTypes.first().showName
        return voiceTypes.map {
            val selected = TextUtils.equals(it.showName, selectedName)
            it.copy(isSelected = selected, isPlaying = selected && isSelectClick)
        }
    }
}
