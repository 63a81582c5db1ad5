/*
 * Guide screen shown while study mode is on. It sets the title, the main button text and the icon,
 * then routes taps to close study mode, change password, or unbind using this screen's own
 * directions. The status loads with showOnError, so change-password stays visible even if the
 * request fails.
 */
package com.torrator.qingyan.core.study.mode.guide

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.torrator.qingyan.core.study.mode.R
import app.studymode.NavigationUtils
import app.studymode.StudyModeStyleHelper

class StudyModeOnGuideFragment : StudyModeGuideFragment() {
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		binding.tvTitle.text = "未成年人模式已开启"
		binding.btnMain.text = "关闭未成年人模式"
		updateIcon()
		// These listeners are set after super.onViewCreated so that binding already exists.
		binding.btnMain.setOnClickListener(this::onCloseStudyModeClick)
		binding.tvChangePwd.setOnClickListener(this::onChangePasswordClick)
		binding.btnUnbind.setOnClickListener(this::onUnbindClick)
		loadSubAccountStatus(showOnError = true)
	}

	override fun updateIcon() {
		val ctx = binding.root.context
		binding.ivIcon.setImageResource(
			if (StudyModeStyleHelper.isDarkMode(ctx))
				R.drawable.icon_study_mode_on_dark else
				R.drawable.icon_study_mode_on
		)
	}

	fun onCloseStudyModeClick(view: View) {
		val action = StudyModeOnGuideDirections.toCloseStudyMode()
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_on_guide)
	}

	fun onChangePasswordClick(view: View) {
		val action = StudyModeOnGuideDirections.toChangePassword()
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_on_guide)
	}

	fun onUnbindClick(view: View) {
		// Passes parentPhone as currently stored, which is an empty string until a status load
		// succeeds.
		val action = StudyModeOnGuideDirections.toUnbindPhone(parentPhone)
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_on_guide)
	}
}
