/*
 * Checks the current study-mode password with the server before the user may choose a new one. The
 * shared password screen calls onSubmit once the code input is complete. If the server accepts the
 * password, the screen moves on to the new-password step with the code passed as originPwd. If it
 * rejects the password, the input is cleared and an error toast is shown. The verifying flag stays
 * set between request and reply, so repeated submissions send no second request.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import android.view.View
import app.studymode.NavigationUtils
import app.util3.ToastUtils
import com.torrator.qingyan.core.study.mode.R
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import androidx.navigation.fragment.NavHostFragment
import app.logging.Logger

class StudyModeChangePwdFragment : StudyModePwdFragment() {

    /**
     * Set when a verify request is sent and cleared in both callbacks; while it is true, onSubmit
     * returns without starting another request.
     */
    private var verifying = false

    override fun onSubmit() {
        super.onSubmit()
        if (verifying) {
            return
        }
        verifying = true
        OnlineStudyModeDataSource.verifyStudyModePassword(code, object : AMRetrofitCallback<Any>() {
            override fun success(data: Any?) {
                verifying = false
                // 密码校验通过
                val direction =
                    PwdNavActions.createToInputNewPwdAction(code)
                NavigationUtils.navigate(
                    NavHostFragment.findNavController(this@StudyModeChangePwdFragment),
                    direction,
                    R.id.navigation_study_mode_change_pwd
                )
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                verifying = false
                Logger.d(
                    "StudyModeChangePwdFragment",
                    "failed to verifyStudyModePassword, errorCode:$errorCode, errorMsg:$errorMsg",
                )
                binding.codeInput.clear()
                ToastUtils.showToastAsync("密码错误，请重新输入")
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "修改密码"
        binding.descText.text = "请输入当前密码"
        binding.findBackPasswordLayout.visibility = View.VISIBLE
    }

    companion object
}
