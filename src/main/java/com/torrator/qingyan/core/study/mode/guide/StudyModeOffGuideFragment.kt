/*
 * Guide screen shown while study mode is off. The main button uses the loaded account status, or
 * fetches it first, then goes to bind phone, to setup password, or opens the lock screen. The
 * navigating flag ignores repeat taps. It is cleared on view creation, on resume and after a
 * failed load.
 */
package com.torrator.qingyan.core.study.mode.guide

import android.os.Bundle
import android.view.View
import androidx.navigation.fragment.findNavController
import com.torrator.qingyan.core.study.mode.R
import app.studymode.NavigationUtils
import app.studymode.StudyModeOpener
import app.studymode.StudyModeStyleHelper
import app.util3.ToastUtils

class StudyModeOffGuideFragment : StudyModeGuideFragment() {
	private var navigating = false
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// 重置防抖状态
		navigating = false
		binding.tvTitle.text = "未成年人模式未开启"
		binding.btnMain.text = "开启未成年人模式"

		updateIcon()
		binding.tvChangePwd.setOnClickListener(this::onChangePasswordClick)
		binding.btnUnbind.setOnClickListener(this::onUnbindClick)
		loadSubAccountStatus()
		binding.btnMain.setOnClickListener(this::onEnableClick)
	}

	override fun onResume() {
		super.onResume()
		// Clears the guard when the user comes back to this screen after a navigation, so the main
		// button responds again.
		navigating = false
	}

	override fun updateIcon() {
		val ctx = binding.root.context
		binding.ivIcon.setImageResource(
			if (StudyModeStyleHelper.isDarkMode(ctx))
				R.drawable.icon_study_mode_off_dark else
				R.drawable.icon_study_mode_off
		)
	}

	fun onChangePasswordClick(view: View) {
		val action = StudyModeGuideDirections.toChangePassword()
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_off_guide)
	}

	fun onUnbindClick(view: View) {
		val action = StudyModeGuideDirections.toUnbindPhone(parentPhone)
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_off_guide)
	}

	fun onEnableClick(view: View) {
		if (navigating) return
		navigating = true
		if (loaded) {
			handleEnableRequest()
			return
		}
		// When the status is missing, it is fetched first. loaded stays false only if that request
		// fails, so the guard is released and a toast is shown.
		loadSubAccountStatus { if (loaded) {
			handleEnableRequest()
		} else {
			navigating = false
			ToastUtils.showToastAsync("开启未成年人模式失败")
		} }
	}

	private fun openLockScreen() {
		StudyModeOpener.instance.open(activity)
	}

	private fun handleEnableRequest() {
		// The order of these checks matters. An empty parentPhone always goes to binding first,
		// passing exists along, even when exists is true. A bound phone with exists false goes to
		// password setup. Only a phone plus exists opens the lock screen.
		when {
			parentPhone.isEmpty() -> navigateToBindPhone(exists)
			!exists -> navigateToSetupPassword()
			else -> openLockScreen()
		}
	}

	private fun navigateToBindPhone(exists: Boolean) {
		val action = StudyModeGuideDirections.toBindPhone(exists)
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_off_guide)
	}

	private fun navigateToSetupPassword() {
		val action = StudyModeGuideDirections.toSetupPassword()
		NavigationUtils.navigate(findNavController(), action, currentDestinationId = R.id.navigation_study_mode_off_guide)
	}

	companion object {
	}
}
