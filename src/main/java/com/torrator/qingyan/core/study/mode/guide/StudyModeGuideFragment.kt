/*
 * Shared base for the study mode guide screens. It inflates the layout, wires back to finish the
 * activity, and styles the buttons, icons and left drawables for dark or light mode, redoing this
 * after configuration changes. loadSubAccountStatus asks the online data source for the account
 * status and stores parentPhone and exists, which subclasses read to choose where their buttons
 * lead. Subclasses call super.onViewCreated first, then set text, listeners and their updateIcon
 * override.
 */
package com.torrator.qingyan.core.study.mode.guide

import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.torrator.qingyan.bean.studymode.SubAccountStatus
import com.torrator.qingyan.core.study.mode.MainNavigationFragment
import com.torrator.qingyan.core.study.mode.R
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.datasource.OnlineStudyModeDataSource
import studymode.StudyModeGuideBinding
import app.logging.Logger
import app.studymode.StudyModeStyleHelper

open class StudyModeGuideFragment : MainNavigationFragment() {
	/**
	 * Only loadSubAccountStatus writes these fields; the private setters leave subclasses
	 * read-only. loaded turns true only after a successful response.
	 */
	protected var parentPhone = ""
		private set
	protected var exists = false
		private set
	protected var loaded = false
		private set
	/**
	 * Assigned in onCreateView, so any use of binding before that throws.
	 */
	lateinit var binding: StudyModeGuideBinding

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?): View? {
		binding = StudyModeGuideBinding.inflate(inflater, container, false)
		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		binding.btnBack.setOnClickListener(this::onBackClick)
		updateButtonStyles()
	}

	override fun onStudyModeShown() {
		super.onStudyModeShown()
	}

	fun onBackClick(view: View) {
		this.activity?.finish()
	}

	fun updateButtonStyles() {
		val context = binding.root.context
		if (StudyModeStyleHelper.isDarkMode(context)) {
			binding.btnMain.setBackgroundResource(R.drawable.btn_study_mode_dark_bg)
			binding.btnMain.setTextColor(android.graphics.Color.parseColor("#222222"))
			binding.btnUnbind.setBackgroundResource(R.drawable.btn_study_mode_unbind_dark_bg)
			binding.btnUnbind.setTextColor(android.graphics.Color.parseColor("#E6FFFFFF"))
		} else {
			binding.btnMain.setBackgroundResource(R.drawable.btn_study_mode_shape)
			binding.btnMain.setTextColor(android.graphics.Color.WHITE)
			binding.btnUnbind.setBackgroundResource(R.drawable.btn_study_mode_unbind_bg)
			binding.btnUnbind.setTextColor(android.graphics.Color.parseColor("#1A2029"))
		}
	}

	/**
	 * On success, a null status gives an empty phone and exists false, which hides the unbind and
	 * change-password views. On failure, the fields and loaded keep their earlier values. onDone
	 * runs in both cases, so callers check loaded to tell the cases apart.
	 */
	fun loadSubAccountStatus(showOnError: Boolean = false, onDone: (() -> Unit)? = null) {
		OnlineStudyModeDataSource.getSubAccountStatus(object : AMRetrofitCallback<SubAccountStatus>() {
			override fun success(status: SubAccountStatus?) {
				parentPhone = status?.parent_phone.orEmpty()
				exists = status?.exists ?: false
				loaded = true
				binding.btnUnbind.visibility = if (parentPhone.isNotEmpty()) View.VISIBLE else View.GONE
				binding.tvChangePwd.visibility = if (exists) View.VISIBLE else View.GONE
				onDone?.invoke()
			}

			override fun failed(errorCode: Int, errorMsg: String?) {
				Logger.d("StudyModeGuideFragment",
					"failed to loadSubAccountStatus, errorCode:$errorCode, errorMsg:$errorMsg")
				// With showOnError, change-password stays reachable even when the status could not
				// be fetched.
				if (showOnError) {
					binding.tvChangePwd.visibility = View.VISIBLE
				}
				onDone?.invoke()
			}
		})
	}

	open fun updateIcon() {}

	fun applyLeftIcon(view: TextView, iconRes: Int) {
		val ctx = this.context ?: return
		val drawable = ContextCompat.getDrawable(ctx, iconRes) ?: return
		// setCompoundDrawables uses the drawable's bounds as they are; without setBounds they stay
		// at zero and the icon draws at zero size.
		drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
		view.setCompoundDrawables(drawable, null, null, null)
		// Converts 8 dp to pixels; for example, at density 3 this gives 24 px.
		val padding = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 8f, ctx.resources.displayMetrics
		).toInt()
		view.compoundDrawablePadding = padding
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Reloads the left icons, because after a change such as switching dark mode the same
		// resource ID can resolve to a different drawable.
		applyLeftIcon(binding.tvLock, R.drawable.icon_study_mode_guide_lock)
		applyLeftIcon(binding.tvAge, R.drawable.icon_study_mode_guide_age)
		applyLeftIcon(binding.tvKnowledge, R.drawable.icon_study_mode_guide_knowledge)
		updateIcon()
		updateButtonStyles()
	}

	companion object {
	}
}
