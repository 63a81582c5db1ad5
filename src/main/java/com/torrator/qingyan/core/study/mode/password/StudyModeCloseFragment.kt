/*
 * Closes study mode after the user enters its password. The code is sent to the server, and a
 * successful reply carries account credentials that are written into AppConfig. The main activity
 * is then started in a new, cleared task and this activity finishes. A rejected password clears
 * the input and shows an error toast, leaving the user on this screen to retry.
 */
package com.torrator.qingyan.core.study.mode.password

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.ToastUtils
import com.torrator.qingyan.bean.studymode.SubAccountData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource

class StudyModeCloseFragment : StudyModePwdFragment() {
    override fun onSubmit() {
        super.onSubmit()

        OnlineStudyModeDataSource.closeStudyMode(code, object : AMRetrofitCallback<SubAccountData>() {
            override fun success(closeResponseData: SubAccountData) {
                onStudyModeClosed(closeResponseData)
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                binding.codeInput.clear()
                ToastUtils.showToastAsync("密码错误，请重试")
            }
        })

    }

    private fun onStudyModeClosed(subAccountData: SubAccountData) {
        ToastUtils.showToastAsync("未成年人模式已关闭")
        val appConfig = AppConfig.instance
        appConfig.setUserId(subAccountData.user_id)
        appConfig.setAccessToken(AppContext.instance.context, subAccountData.access_token)
        appConfig.setRefreshToken(AppContext.instance.context, subAccountData.refresh_token)
        // When the fragment is detached, activity is null, so the credentials are saved but
        // nothing restarts. CLEAR_TASK with NEW_TASK drops the current task, so back cannot return
        // here.
        activity?.run {
            Intent().apply {
                setClassName(this@run, "com.torrator.qingyan.MainActivity")
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }.also {
                this@StudyModeCloseFragment.startActivity(it)
            }
            finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "输入密码"
        binding.descText.text = "关闭未成年人模式请输入密码"
        binding.findBackPasswordLayout.visibility = View.VISIBLE
    }
}
