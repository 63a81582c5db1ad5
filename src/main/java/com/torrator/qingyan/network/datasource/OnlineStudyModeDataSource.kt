/*
 * Implements StudyModeDataSource by posting each study-mode and guardian-phone operation to the
 * default Retrofit service, with its inputs packed into a JSON body (the status query sends none),
 * and passes the response to the supplied callback without any checks or state of its own.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.studymode.SubAccountData
import com.torrator.qingyan.bean.studymode.SubAccountStatus
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.RetrofitUtil
import org.json.JSONObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

object OnlineStudyModeDataSource : StudyModeDataSource {

    /**
     * The status request takes no body; subAccountStatus is read as a property and yields a Call
     * that is enqueued right away.
     */
    override fun getSubAccountStatus(callback: AMRetrofitCallback<SubAccountStatus>) {
        RetrofitUtil.getInstance().retrofitService.subAccountStatus
            .enqueue(callback)
    }

    override fun createSubAccount(
        password: String,
        callback: AMRetrofitCallback<SubAccountData>
    ) {
        // The password goes into the body as given; no check or hashing happens here.
        val requestParam = JSONObject()
        requestParam.put("password", password)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.createSubAccount(body)
            .enqueue(callback)
    }


    /**
     * The result type is Any, so the caller learns the outcome from the callback and reads no
     * typed data.
     */
    override fun verifyStudyModePassword(
        password: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("password", password)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.verifyStudyModePassword(body)
            .enqueue(callback)
    }


    /**
     * An empty JSON object is still sent as the body, so the request carries {} rather than no
     * body.
     */
    override fun sendUnbindCaptcha(callback: AMRetrofitCallback<Any>) {
        val requestParam = JSONObject()

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.sendUnbindParentPhoneCaptcha(body)
            .enqueue(callback)
    }


    /**
     * Only the captcha is sent; no phone number is part of this request.
     */
    override fun unbindGuardianPhone(
        captcha: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("captcha", captcha)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.unbindParentPhone(body)
            .enqueue(callback)
    }


    /**
     * The phone goes under the phone key, the same key bindGuardianPhone uses alongside captcha.
     */
    override fun sendBindPhoneCaptcha(
        phone: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("phone", phone)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.sendParentPhoneCaptcha(body)
            .enqueue(callback)
    }

    override fun bindGuardianPhone(
        phone: String,
        captcha: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("phone", phone)
        requestParam.put("captcha", captcha)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.bindParentPhone(body)
            .enqueue(callback)
    }



    /**
     * originPassword is sent under current_password and newPassword under new_password.
     */
    override fun replaceStudyModePassword(
        originPassword: String,
        newPassword: String,
        callback: AMRetrofitCallback<Any>
    ) {
        val requestParam = JSONObject()
        requestParam.put("current_password", originPassword)
        requestParam.put("new_password", newPassword)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.replaceStudyModePassword(body)
            .enqueue(callback)
    }


    /**
     * Like sendUnbindCaptcha, this posts an empty JSON object. The response is parsed as
     * SubAccountData, the same type createSubAccount and closeStudyMode return.
     */
    override fun openStudyMode(callback: AMRetrofitCallback<SubAccountData>) {
        val requestParam = JSONObject()

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.openStudyMode(body)
            .enqueue(callback)
    }


    /**
     * Closing needs the password in the body, while opening sends none.
     */
    override fun closeStudyMode(
        password: String,
        callback: AMRetrofitCallback<SubAccountData>
    ) {
        val requestParam = JSONObject()
        requestParam.put("password", password)

        val body = RequestBody.create("application/json".toMediaType(),requestParam.toString())

        RetrofitUtil.getInstance().retrofitService.closeStudyMode(body)
            .enqueue(callback)
    }
}
