/*
 * Wraps the assistant feedback and rating endpoints of the shared Retrofit service and hands each
 * response to the caller's callback. The four query methods pass only the assistant id as a
 * service argument, and submitting an evaluation is the one method that posts a JSON body. The
 * methods share no state and do not call each other, so none needs another to run first.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.agent.AssistantAverageScore
import com.torrator.qingyan.bean.agent.AssistantFeedbackInfoWrapper
import com.torrator.qingyan.bean.agent.AssistantMeetCondition
import com.torrator.qingyan.bean.agent.AssistantStatus
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil

import org.json.JSONObject

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

/**
 *  智能体反馈评分相关接口
 */
object AssistantFeedbackDataSource {
    fun assistantFeedbackIsSelf(
        assistantId: String,
        callback: AMRetrofitCallback<AssistantStatus>
    ) {
        RetrofitUtil.getInstance().retrofitService.assistantFeedbackIsSelf(assistantId).enqueue(callback)
    }

    fun assistantFeedbackInfo(
        assistantId: String,
        callback: AMRetrofitCallback<AssistantFeedbackInfoWrapper>
    ) {
        RetrofitUtil.getInstance().retrofitService.assistantFeedbackInfo(assistantId).enqueue(callback)
    }

    fun averageScore(
        assistantId: String,
        callback: AMRetrofitCallback<AssistantAverageScore>
    ) {
        RetrofitUtil.getInstance().retrofitService.averageScore(assistantId).enqueue(callback)
    }

    fun meetCondition(
        assistantId: String,
        callback: AMRetrofitCallback<AssistantMeetCondition>
    ) {
        RetrofitUtil.getInstance().retrofitService.meetCondition(assistantId).enqueue(callback)
    }


    /**
     * score is sent as given with no range check, together with assistant_id and content, in one
     * application/json body; an empty content string is still sent.
     */
    fun submitAssistantEvaluate(
        assistantId: String,
        score: Int,
        content: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val json = JSONObject()
        json.put("assistant_id", assistantId)
        json.put("score", score)
        json.put("content", content)

        RetrofitUtil.getInstance().retrofitService.submitAssistantEvaluate(
            RequestBody.create(
                "application/json".toMediaType(),
                json.toString()
            )
        ).enqueue(callback)
    }
}
