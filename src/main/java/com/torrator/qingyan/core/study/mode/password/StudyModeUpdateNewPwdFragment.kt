/*
 * Takes the new password during a change, after the current password has been verified and passed
 * in as originPwd. An entry equal to the current password is refused: the input is cleared and a
 * toast is shown. Any other entry is sent on to the confirm step together with originPwd.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import app.studymode.NavigationUtils
import app.util3.ToastUtils
import com.torrator.qingyan.core.study.mode.R
import androidx.navigation.NavDirections
import androidx.navigation.fragment.NavHostFragment

class StudyModeUpdateNewPwdFragment : StudyModePwdFragment() {
    private var originPwd: String = ""

    override fun onSubmit() {
        super.onSubmit()
        if (TextUtils.equals(originPwd, code)) {
            binding.codeInput.clear()
            ToastUtils.showToastAsync("跟上次密码相同，请重新设置")
            return
        }

        val direction: NavDirections =
            NewPasswordConfirmDestinations.create(originPwd, code)
        NavigationUtils.navigate(
            NavHostFragment.findNavController(this),
            direction,
            R.id.navigation_study_mode_update_new_pwd
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An absent argument leaves originPwd empty, so the equality check then refuses only an
        // empty entry.
        originPwd = arguments?.getString("originPwd", "") ?: ""
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "请输入新密码"
        binding.descText.text = "新密码将用于关闭未成年人模式"
    }
}
