/*
 * Contract for loading paged agent list data from an offline or a remote source by cursor, with a
 * page size that defaults to 40.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.agent.AgentListData
import com.torrator.qingyan.network.AMRetrofitCallback

interface AgentListDataSource {
    fun getOfflineAgentListData(cursor: String, pageSize: Int = 40, callback: AMRetrofitCallback<AgentListData>)
    fun getRemoteAgentListData(cursor: String, pageSize: Int = 40, callback: AMRetrofitCallback<AgentListData>)
}
