/*
 * Asks for the study-mode password before logout and sends it to the server to close study mode.
 * On success, the account credentials from the response replace the stored ones, the session token
 * is set to empty and the host activity finishes with RESULT_OK. A rejected password clears the
 * input and shows an error toast. The back button finishes with RESULT_CANCELED instead of popping
 * the navigation stack, so the calling activity learns whether study mode was closed.
 */
package com.torrator.qingyan.core.study.mode.password

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.ToastUtils
import com.torrator.qingyan.bean.studymode.SubAccountData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource

class StudyModeCloseByLogoutFragment : StudyModePwdFragment() {

    override fun onSubmit() {
        super.onSubmit()

        OnlineStudyModeDataSource.closeStudyMode(code, object : AMRetrofitCallback<SubAccountData>() {
            override fun success(closeResponseData: SubAccountData) {
                onLogoutSuccess(closeResponseData)
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                binding.codeInput.clear()
                ToastUtils.showToastAsync("密码错误，请重试")
            }

        })
    }

    /**
     * Stores the user id and both tokens from the close response, after first emptying the session
     * token; the plain close screen leaves the session token untouched.
     */
    private fun onLogoutSuccess(subAccountData: SubAccountData) {
        ToastUtils.showToastAsync("未成年人模式已关闭")
        val appConfig = AppConfig.instance
        appConfig.setSessionToken("")
        appConfig.setUserId(subAccountData.user_id)
        appConfig.setAccessToken(AppContext.instance.context, subAccountData.access_token)
        appConfig.setRefreshToken(AppContext.instance.context, subAccountData.refresh_token)
        activity?.run {
            Intent()
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    fun onCancelClick(view: View) {
        activity?.run {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "输入密码"
        binding.descText.text = "已开启未成年人模式，\n退出登录前请输入未成年人模式密码"
        binding.backButton.setOnClickListener {
            onCancelClick(it)
        }
        binding.findBackPasswordLayout.visibility = View.VISIBLE
    }
}
