/*
 * Serves the agent list only from the network, fetching a keyword-filtered page through the
 * default Retrofit service.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.agent.AgentListData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

object OnlineAgentListDataSource : AgentListDataSource {

    override fun getOfflineAgentListData(
        keyword: String,
        page: Int,
        callback: AMRetrofitCallback<AgentListData>
    ) {
        // The local-data method always throws, so callers must use getRemoteAgentListData with
        // this source.
        throw Exception("online data source doesn't have local data")
    }

    override fun getRemoteAgentListData(
        keyword: String,
        page: Int,
        callback: AMRetrofitCallback<AgentListData>
    ) {
        RetrofitUtil.getInstance().retrofitService.getAssistAtList(keyword, page)
            .enqueue(callback)
    }
}
