/*
 * Asks the shared Retrofit service for the operation config of one tag and queues the call, so the
 * answer or error reaches the given callback later instead of being returned.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.oaid.ClientConfigData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

/**
 * Operation configs (operation-api/config/operation_data): the payload chosen by the tag.
 */
object OperationDataSource {

    fun getClientConfigData(tag: String, callback: AMRetrofitCallback<ClientConfigData>) {
        RetrofitUtil.getInstance().retrofitService.getClientConfigData(tag)
            .enqueue(callback)
    }
}
