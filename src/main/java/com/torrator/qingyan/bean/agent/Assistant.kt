package com.torrator.qingyan.bean.agent

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * An assistant (agent) as backend-api/assistant/info and the agent lists return it. Every field has
 * a default, so Gson keeps the default for an absent key. It goes through intents as its JSON text.
 */
data class Assistant(
    val assistant_id: String = "",
    val user_nickname: String = "",
    val name: String = "",
    val description: String = "",
    val avatar: String = "",
    val starter_prompts: List<String> = listOf(),
    val pv: Int = 0,
    val hit: Int = 0,
    val scope: Int = 0,
    val enabled: Boolean = true,
    val forum_enabled: Boolean = false,
    val editable: Boolean = true,
    val sharable: Boolean = true,
    val show_status: String = "",
    val show_msg: String = "",
    val botFrom: String = "",
    val title: String = "",
    val key: String = "",
    val type: String = "",
    val model_version: String = "GLM-4",
    @SerializedName("hit_7_day") val hit7Day: Int = 0,
    val view_type: String = "",
    @SerializedName("is_top") val isTop: Boolean = false,
    val background: String = "",
    val advanced_config: AssistantAdvanceConfig? = null,
    val real_prompt: String = "",
    val badge: String = "",
    val chat_mode: String = "",
    val history_ids: String = "",
    val sourceParams: String = "",
    val claw_id: String = "",
) : Parcelable {

    /** The voice the assistant speaks with, when its advanced config names one. */
    fun ttsConfig(): AssistantTTSConfig? = advanced_config?.tts_config

    /** The assistant as the JSON object the chat pages read back as "assistant_info". */
    fun toJSON(): JSONObject = JSONObject(Gson().toJson(this))

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(Gson().toJson(this))
    }

    companion object CREATOR : Parcelable.Creator<Assistant> {
        override fun createFromParcel(parcel: Parcel): Assistant =
            Gson().fromJson(parcel.readString(), Assistant::class.java)

        override fun newArray(size: Int): Array<Assistant?> = arrayOfNulls(size)
    }
}
