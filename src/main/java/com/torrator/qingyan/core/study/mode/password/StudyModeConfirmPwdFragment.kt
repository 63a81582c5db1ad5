/*
 * Handles the second entry of the password chosen when turning study mode on. The code must equal
 * the "pwd" argument; on a mismatch a toast is shown, the input is cleared and the screen pops
 * back so the password can be chosen again. On a match, the server is asked to create a
 * sub-account with this password. The user id and tokens it returns replace the stored account,
 * and the app restarts at the main activity in a fresh task.
 */
package com.torrator.qingyan.core.study.mode.password

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.util3.AppConfig
import app.util3.AppContext
import app.util3.ToastUtils
import com.torrator.qingyan.bean.studymode.SubAccountData
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import androidx.navigation.fragment.NavHostFragment
import app.logging.Logger

class StudyModeConfirmPwdFragment : StudyModePwdFragment() {
    /**
     * Read once in onCreate; stays empty when the argument is absent.
     */
    private var pwd: String = ""
    override fun onSubmit() {
        super.onSubmit()
        if (!TextUtils.equals(pwd, code)) {
            ToastUtils.showToastAsync("两次密码输入不一致，请重新输入")
            binding.codeInput.clear()
            NavHostFragment.findNavController(this).popBackStack()
            return
        }

        OnlineStudyModeDataSource.createSubAccount(code, object: AMRetrofitCallback<SubAccountData>(){
            override fun success(subAccountData: SubAccountData) {
                onSubAccountCreated(subAccountData)
            }

            // The input is not cleared here, so the entered digits stay in the field.
            override fun failed(errorCode: Int, errorMsg: String?) {
                Logger.d("StudyModeConfirmPwdFragment", "failed to createSubAccount, errorCode:$errorCode, errorMsg:$errorMsg")
                ToastUtils.showToastAsync("密码错误，请重新输入")
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pwd = arguments?.getString("pwd", "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "确认密码"
        binding.descText.text = "请再次输入密码"
    }

    private fun onSubAccountCreated(subAccountData: SubAccountData) {
        ToastUtils.showToastAsync("未成年人模式已开启")
        val appConfig = AppConfig.instance
        appConfig.setUserId(subAccountData.user_id)
        appConfig.setAccessToken(AppContext.instance.context, subAccountData.access_token)
        appConfig.setRefreshToken(AppContext.instance.context, subAccountData.refresh_token)
        // Nothing is restarted if the fragment is already detached, although the new credentials
        // have already been saved.
        activity?.run {
            Intent().apply {
                setClassName(this@run, "com.torrator.qingyan.MainActivity")
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }.also {
                this@StudyModeConfirmPwdFragment.startActivity(it)
            }
            finish()
        }
    }

    companion object
}
