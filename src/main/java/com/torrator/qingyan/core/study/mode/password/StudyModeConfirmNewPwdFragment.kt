/*
 * Handles the second entry of a new password during a password change. The entry must equal the
 * new password passed in as "pwd"; on a mismatch the input is cleared, the screen pops back and a
 * toast is shown. On a match, the old and new passwords go to the server, and on success the host
 * activity finishes. On failure only a toast is shown, and the input keeps its digits.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.util3.ToastUtils
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import androidx.navigation.fragment.NavHostFragment
import app.logging.Logger

class StudyModeConfirmNewPwdFragment : StudyModePwdFragment() {
    private var originPwd: String = ""
    private var newPwd: String = ""

    override fun onSubmit() {
        super.onSubmit()
        if (!TextUtils.equals(newPwd, code)) {
            binding.codeInput.clear()
            NavHostFragment.findNavController(this).popBackStack()
            ToastUtils.showToastAsync("两次密码不一致，请重新设置")
            return
        }

        OnlineStudyModeDataSource.replaceStudyModePassword(originPwd, code, object: AMRetrofitCallback<Any>() {
            override fun failed(errorCode: Int, errorMsg: String?) {
                Logger.d(
                    "StudyModeConfirmNewPwdFragment",
                    "failed to getSubAccountStatus, errorCode:$errorCode, errorMsg:$errorMsg"
                )
                ToastUtils.showToastAsync("遇到小小问题，请稍后重试")
            }

            override fun success(data: Any?) {
                ToastUtils.showToastAsync("修改成功")
                activity?.finish()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or keys leave both fields empty; an empty newPwd then matches only an
        // empty code.
        originPwd = arguments?.getString("originPwd", "") ?: ""
        newPwd = arguments?.getString("pwd", "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "确认新密码"
        binding.descText.text = "请再次输入新密码"
    }

    companion object
}
