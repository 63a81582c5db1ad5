/*
 * Declares the study-mode operations as asynchronous calls: every method takes its inputs plus an
 * AMRetrofitCallback and returns Unit, so any result or error reaches the caller only through that
 * callback.
 */
package com.torrator.qingyan.network.datasource

import com.torrator.qingyan.bean.studymode.SubAccountData
import com.torrator.qingyan.bean.studymode.SubAccountStatus
import com.torrator.qingyan.network.AMRetrofitCallback

/**
 * The study (minor) mode calls of the app's API (user-api/teen/...); OnlineStudyModeDataSource
 * makes them.
 */
interface StudyModeDataSource {
    fun getSubAccountStatus(callback: AMRetrofitCallback<SubAccountStatus>)

    fun createSubAccount(password: String, callback: AMRetrofitCallback<SubAccountData>)

    /**
     * Typed as Any, so the caller learns only success or failure, not a body; the same holds for
     * the other Any callbacks here.
     */
    fun verifyStudyModePassword(password: String, callback: AMRetrofitCallback<Any>)

    fun sendUnbindCaptcha(callback: AMRetrofitCallback<Any>)

    fun unbindGuardianPhone(captcha: String, callback: AMRetrofitCallback<Any>)

    fun sendBindPhoneCaptcha(phone: String, callback: AMRetrofitCallback<Any>)

    fun bindGuardianPhone(phone: String, captcha: String, callback: AMRetrofitCallback<Any>)

    fun replaceStudyModePassword(originPassword: String, newPassword: String, callback: AMRetrofitCallback<Any>)

    fun openStudyMode(callback: AMRetrofitCallback<SubAccountData>)

    fun closeStudyMode(password: String, callback: AMRetrofitCallback<SubAccountData>)
}
