package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.tts.TimbreItem
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

/**
 * The user's TTS voices (digital-human-api/v1/user_tts/...) from the server.
 */
object OnlineTimbreDataSource {

    /** The voice the user has chosen (user_tts/using). */
    fun getUserSelectTimbre(callback: AMRetrofitCallback<TimbreItem>) {
        RetrofitUtil.getInstance().retrofitService.userSelectTimbre
            .enqueue(callback)
    }
}
