/*
 * First step of choosing a study-mode password. A completed entry is passed straight on to the
 * confirm step through a direction built from code, with no server call and no check on its
 * content.
 */
package com.torrator.qingyan.core.study.mode.password

import android.os.Bundle
import android.view.View
import app.studymode.NavigationUtils
import com.torrator.qingyan.core.study.mode.R
import androidx.navigation.fragment.NavHostFragment

class StudyModeSetupPwdFragment : StudyModePwdFragment() {
    override fun onSubmit() {
        super.onSubmit()

        val direction = PasswordConfirmDestinations.create(code)
        NavigationUtils.navigate(
            NavHostFragment.findNavController(this),
            direction,
            R.id.navigation_study_mode_setup_pwd
        )

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.titleText.text = "设置密码"
        binding.descText.text = "此密码将用于关闭未成年人模式"
    }
}
