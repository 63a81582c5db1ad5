/*
 * Merges a map of common parameters and a map of business parameters into one JSON payload and
 * posts it to a separate analysis host instead of the default service base URL.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

object ChatGLMAnalysisDataSource {

    @Throws(JSONException::class)
    fun analysis(commonParams: Map<String, String>, businessParams: Map<String, String>, callback: AMRetrofitCallback<Any>) {

        val businessArr = JSONArray()
        val businessParamsObj = JSONObject()
        businessParams.forEach {
            val key = it.key
            // Entries with blank keys are dropped from both maps, and their values are kept
            // unchanged.
            if (key.isNullOrBlank().not()) {
                businessParamsObj.put(it.key, it.value)
            }
        }
        if (businessParamsObj.length() > 0) {
            businessArr.put(businessParamsObj)
        }

        val sourceParams = JSONObject()
        commonParams.forEach {
            val key = it.key
            if (key.isNullOrBlank().not()) {
                sourceParams.put(it.key, it.value)
            }
        }

        // When no business key survives, data_list is left out rather than sent empty. For
        // example, common {"k":"v"} with business {"a":"1"} gives
        // {"k":"v","data_list":[{"a":"1"}]}. A common key named data_list is overwritten here
        // whenever business entries exist.
        if (businessArr.length() > 0) {
            sourceParams.put("data_list", businessArr)
        }

        RetrofitUtil.getInstance().getRetrofitService("https://analysis.example/").analysis(
            RequestBody.create("application/json".toMediaType(), sourceParams.toString())
        ).enqueue(callback)
    }
}
