/*
 * Shows the correction camera's mode tabs and tips overlay, driven by a CustomCameraViewModel
 * shared across the hosting activity. Tab clicks push a CameraMode into the view model, and the
 * views are then updated only from three flows collected after the view is created. lastModeFlow
 * restyles the tabs and picks which tip views are visible, previewState hides the tabs once
 * captures exist and changes the tip text at ten, and rotationFlow turns the tips overlay.
 * Rotation goes through animateRotation, which works out a shortest-path angle and a target width,
 * and updateRotationFrame, which applies each animation frame.
 */
package com.torrator.qingyan

import android.animation.ValueAnimator
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.camera.CustomCameraViewModel
import app.belvonor.CameraReporter
import app.chat.state.CameraMode
import app.databinding.CameraCorrectWorkModeBinding
import app.util3.hide
import app.util3.throttleClicks
import app.util3.show
import com.torrator.qingyan.camera.R
import com.torrator.qingyan.common.BaseViewBindingFragment
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class CameraCorrectWorkModeFragment : BaseViewBindingFragment<CameraCorrectWorkModeBinding>() {
    companion object {
        fun newInstance(): CameraCorrectWorkModeFragment = CameraCorrectWorkModeFragment()
    }

    /**
     * Scoped to the hosting activity, so every fragment there that uses activityViewModels for
     * this type sees the same mode, rotation and preview state.
     */
    private val viewModel by activityViewModels<CustomCameraViewModel>()

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): CameraCorrectWorkModeBinding {
        return CameraCorrectWorkModeBinding.inflate(inflater, container, false)
    }

    override fun initView() {
    }

    override fun onPostViewCreated() {
        // Each tab emits its mode and records it as the last mode. The click itself changes no
        // views; tab styling and tip visibility are applied only in the lastModeFlow collector
        // below.
        binding.tvTabOnePage.throttleClicks {
            viewModel.emitMode(CameraMode.PzyMode)
            viewModel.setLastMode(CameraMode.PzyMode)
        }

        binding.tvTabMultiPage.throttleClicks {
            viewModel.emitMode(CameraMode.LotsMode)
            viewModel.setLastMode(CameraMode.LotsMode)
        }
        binding.tvTabOneQuestion.throttleClicks {
            viewModel.emitMode(CameraMode.SingleQuestionMode)
            viewModel.setLastMode(CameraMode.SingleQuestionMode)
        }
        lifecycleScope.launch {
            // An angle of 180 is animated as 0, so a device held upside down gets the same upright
            // layout as portrait. Every other angle passes through unchanged.
            viewModel.rotationFlow.collectLatest { degrees ->
                animateRotation(if (degrees == 180f) 0f else degrees)
            }
        }
        lifecycleScope.launch {
            viewModel.lastModeFlow.collectLatest {
                // Exactly one tab gets the selected background and camera_text_b1 colour, while
                // the other two get no background and white text. Every branch sets all three
                // tabs, so no style is left over from the previous mode.
                when (it.mode) {
                    // Both page modes share this layout: flTips is hidden, and the split line and
                    // multi-question tips are shown.
                    CameraMode.PzyMode -> {
                        binding.flTips.hide()
                        binding.splitLineView.show()
                        binding.tvMultiQuestionTips.show()
                        binding.tvTabOnePage.background = ContextCompat.getDrawable(
                            binding.tvTabOnePage.context,
                            R.drawable.bg_camera_second_tab_selected
                        )
                        binding.tvTabOnePage.setTextColor(
                            binding.tvTabOnePage.resources.getColor(
                                R.color.camera_text_b1
                            )
                        )
                        binding.tvTabMultiPage.background = null
                        binding.tvTabMultiPage.setTextColor(
                            binding.tvTabMultiPage.resources.getColor(
                                R.color.white
                            )
                        )
                        binding.tvTabOneQuestion.background = null
                        binding.tvTabOneQuestion.setTextColor(
                            binding.tvTabOneQuestion.resources.getColor(
                                R.color.white
                            )
                        )
                    }

                    CameraMode.LotsMode -> {
                        binding.flTips.hide()
                        binding.splitLineView.show()
                        binding.tvMultiQuestionTips.show()
                        binding.tvTabOnePage.background = null
                        binding.tvTabOnePage.setTextColor(
                            binding.tvTabOnePage.resources.getColor(
                                R.color.white
                            )
                        )
                        binding.tvTabMultiPage.background = ContextCompat.getDrawable(
                            binding.tvTabMultiPage.context,
                            R.drawable.bg_camera_second_tab_selected
                        )
                        binding.tvTabMultiPage.setTextColor(
                            binding.tvTabMultiPage.resources.getColor(
                                R.color.camera_text_b1
                            )
                        )
                        binding.tvTabOneQuestion.background = null
                        binding.tvTabOneQuestion.setTextColor(
                            binding.tvTabOneQuestion.resources.getColor(
                                R.color.white
                            )
                        )
                    }

                    else -> {
                        // Any mode other than the two page modes, SingleQuestionMode included,
                        // shows flTips and hides the split line and the tips text.
                        binding.flTips.show()
                        binding.splitLineView.hide()
                        binding.tvMultiQuestionTips.hide()
                        binding.tvTabOnePage.background = null
                        binding.tvTabOnePage.setTextColor(
                            binding.tvTabOnePage.resources.getColor(
                                R.color.white
                            )
                        )
                        binding.tvTabMultiPage.background = null
                        binding.tvTabMultiPage.setTextColor(
                            binding.tvTabMultiPage.resources.getColor(
                                R.color.white
                            )
                        )
                        binding.tvTabOneQuestion.background = ContextCompat.getDrawable(
                            binding.tvTabOneQuestion.context,
                            R.drawable.bg_camera_second_tab_selected
                        )
                        binding.tvTabOneQuestion.setTextColor(
                            binding.tvTabOneQuestion.resources.getColor(
                                R.color.camera_text_b1
                            )
                        )
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewModel.previewState.collectLatest {
                // Tabs are shown only while previewState holds no captures, so the mode tabs
                // disappear from the first capture on.
                if (it.isEmpty()) {
                    binding.llTabs.show()
                } else {
                    binding.llTabs.hide()
                }

                // Only a size of exactly 10 shows the limit text and reports it, and the report
                // fires on every emission of a ten-item state. Any other size, including one above
                // 10, restores the normal question tips.
                if (it.size == 10) {
                    binding.tvMultiQuestionTips.text =
                        getString(R.string.camera_correct_capture_max_limit_tips)
                    CameraReporter.reportPigaiLimitedShow()
                } else {
                    binding.tvMultiQuestionTips.text = getString(R.string.camera_capture_question_tips)
                }
            }
        }
    }

    private var rotationAnimator: ValueAnimator? = null // Animator for rotation effect
    /**
     * Turns both tips views and resizes flTips over 300 ms, so the tips strip spans the long or
     * short side of rotationRoot to match the orientation.
     */
    private fun animateRotation(targetRotation: Float) {
        // A new orientation that arrives mid-animation is dropped, not queued, so the tips stay at
        // the previous target until rotationFlow emits again.
        if (rotationAnimator?.isRunning == true) return
        val startRotation = binding.flTips.rotation
        val rotationDiff = targetRotation - startRotation
        // Calculate the shortest path
        val finalRotation = when {
            // Example: a start of 0 and a target of 270 give a diff of 270, so the final angle is
            // -90, a quarter turn back instead of three quarters forward. A diff of exactly plus
            // or minus 180 is kept as is.
            rotationDiff > 180f -> startRotation + (rotationDiff - 360f)
            rotationDiff < -180f -> startRotation + (rotationDiff + 360f)
            else -> startRotation + rotationDiff
        }

        // Width is read from the laid-out view; before the first layout it is 0 and the animation
        // grows from there.
        val startWidth = binding.flTips.width
        // At 0 or 180 degrees the strip spans rotationRoot's width, otherwise its height, minus
        // 40dp. For example, a width of 1080 px at density 3 gives 1080 - 120 = 960 px.
        val targetWidth = if (targetRotation == 0f || targetRotation == 180f) {
            val parentWidth = binding.rotationRoot.width
            // The dp value is converted with the system display metrics rather than the fragment's
            // own resources.
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().displayMetrics
            ).toInt()
            parentWidth - margin
        } else {
            val parentHeight = binding.rotationRoot.height
            val margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().displayMetrics
            ).toInt()
            parentHeight - margin
        }
        // Only a 0 to 1 fraction is animated here; updateRotationFrame interpolates the angle and
        // width from the values captured above.
        rotationAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300 // Animation duration in milliseconds
            addUpdateListener { animator ->
                updateRotationFrame(
                    startRotation,
                    finalRotation,
                    startWidth,
                    targetWidth,
                    animator
                )
            }
            start()
        }
    }

    private fun updateRotationFrame(
        startRotation: Float,
        finalRotation: Float,
        startWidth: Int,
        targetWidth: Int,
        animator: ValueAnimator
    ) {
        // animatedFraction already has the animator's interpolator applied, so rotation and width
        // follow the same easing. For example, going from 0 to -90 at fraction 0.5 gives -45.
        val fraction = animator.animatedFraction
        val currentRotation =
            startRotation + (finalRotation - startRotation) * fraction
        val currentWidth = startWidth + (targetWidth - startWidth) * fraction
        // The view may already be gone while the animation is still running
        val currentBinding = bindingOrNull ?: return
        // Apply rotation effect
        currentBinding.tvMultiQuestionTips.rotation = currentRotation
        // Both tips views share the angle, but only flTips gets the new width.
        currentBinding.flTips.rotation = currentRotation
        // Update layout parameters for the tips FrameLayout
        val leftLayoutParams = currentBinding.flTips.layoutParams
        leftLayoutParams.width = currentWidth.toInt()
        // Assigning the layoutParams back makes the view lay out again with the new width;
        // changing the width field alone would not.
        currentBinding.flTips.layoutParams = leftLayoutParams
    }
}
