/*
 * Picks colors and backgrounds for the two phone-binding study-mode screens from one dark/light
 * decision. isDarkMode combines the current night flag with a resource switch, and the color
 * helpers branch on it. Each applyStyle overload reads that decision once per call, then sets text
 * colors and drawables on its binding's views. Nothing is cached, so calling applyStyle again
 * after a configuration change restyles the views.
 */
package app.studymode

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.core.content.ContextCompat
import color.AppColors
import com.torrator.qingyan.core.study.mode.R
import studymode.FragmentStudyModeBindPhoneBinding
import studymode.FragmentStudyModeBindPhoneCodeBinding

/**
 * Light / dark look of the study-mode screens. The screens follow the night mode only where
 * R.bool.study_mode_dark_allow allows it; otherwise they stay light.
 */
object StudyModeStyleHelper {

    fun isDarkMode(context: Context): Boolean {
        // Masks uiMode down to its night bits, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both count as light.
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // Because && short-circuits, the resource flag is read only when night is true.
        return night && context.resources.getBoolean(R.bool.study_mode_dark_allow)
    }

    /** Secondary text: the resend countdown. */
    fun textColor(context: Context): Int =
        if (isDarkMode(context)) Color.parseColor("#66FFFFFF") else Color.parseColor("#8A8F99")

    /**
     * In dark mode the accent is the same #E6FFFFFF white as the main text, so accented text does
     * not stand apart from body text there.
     */
    fun getAccentColor(context: Context): Int =
        if (isDarkMode(context)) Color.parseColor("#E6FFFFFF") else AppColors.primary()

    private fun mainTextColor(context: Context): Int =
        if (isDarkMode(context)) Color.parseColor("#E6FFFFFF") else Color.parseColor("#1A2029")

    fun applyStyle(binding: FragmentStudyModeBindPhoneBinding) {
        val context = binding.root.context
        val dark = isDarkMode(context)
        binding.etPhone.setTextColor(mainTextColor(context))
        binding.tvAreaCode.setTextColor(mainTextColor(context))
        binding.etPhone.setBackgroundResource(if (dark) R.drawable.btn_bindphone_dark_bg else R.drawable.btn_bindphone_normal_bg)
        // Background and text color come from the same dark flag, which keeps the #222222 text
        // paired with the dark drawable and the white text with the light one.
        binding.tvSendCode.setBackgroundResource(if (dark) R.drawable.btn_submit_dark_r24 else R.drawable.btn_submit_light_r24)
        binding.tvSendCode.setTextColor(if (dark) Color.parseColor("#222222") else Color.WHITE)
    }

    fun applyStyle(binding: FragmentStudyModeBindPhoneCodeBinding) {
        val context = binding.root.context
        val dark = isDarkMode(context)
        binding.tvTitle.setTextColor(mainTextColor(context))
        binding.codeInput.setBoxTextColor(mainTextColor(context))
        // setBoxBackgrounds gets the normal, focus and error drawables in that order, each picked
        // from the dark or the light set.
        binding.codeInput.setBoxBackgrounds(
            ContextCompat.getDrawable(context, if (dark) R.drawable.verification_edit_dark_normal else R.drawable.verification_edit_bg_normal),
            ContextCompat.getDrawable(context, if (dark) R.drawable.verification_edit_dark_focus else R.drawable.verification_edit_bg_focus),
            ContextCompat.getDrawable(context, if (dark) R.drawable.verification_edit_dark_error else R.drawable.verification_edit_bg_error)
        )
        binding.tvConfirm.setBackgroundResource(if (dark) R.drawable.btn_submit_dark_r24 else R.drawable.btn_submit_light_r24)
        binding.tvConfirm.setTextColor(if (dark) Color.parseColor("#222222") else Color.WHITE)
    }
}
