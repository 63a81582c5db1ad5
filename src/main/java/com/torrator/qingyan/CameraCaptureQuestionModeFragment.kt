/*
 * Drives the question-capture camera overlay, made of three mode tabs, a rotating hint panel and
 * prompt text that follows how many shots exist. Tab taps only push a mode into the
 * activity-scoped view model. Tab highlighting and hint visibility are redrawn from whatever
 * lastModeFlow then emits. Two more coroutines react to the same view model: rotationFlow animates
 * the hint panel's angle and width, and uriList swaps the prompt text and hides the tabs once any
 * shot exists.
 */
package com.torrator.qingyan

import android.animation.ValueAnimator
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Surface
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.camera.CustomCameraViewModel
import app.belvonor.CameraReporter
import app.chat.state.CameraMode
import app.util3.hide
import app.util3.throttleClicks
import app.util3.show
import com.torrator.qingyan.camera.R
import com.torrator.qingyan.common.BaseViewBindingFragment
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import viewbinding.FragmentCameraCaptureQuestionModeBinding

/**
 * CameraCaptureQuestionModeFragment
 *
 * 拍题模式
 */
class CameraCaptureQuestionModeFragment : BaseViewBindingFragment<FragmentCameraCaptureQuestionModeBinding>() {

    companion object {
        fun newInstance() = CameraCaptureQuestionModeFragment()
    }

    /**
     * Holds the latest hint-panel animation so rotateTo can refuse to start another while it is
     * still running.
     */
    private var rotationAnimator: ValueAnimator? = null
    /**
     * Scoped to the host activity through activityViewModels, so this fragment reads and writes
     * the same instance the activity holds.
     */
    private val viewModel: CustomCameraViewModel by activityViewModels()

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentCameraCaptureQuestionModeBinding.inflate(inflater, container, false)

    override fun onPostViewCreated() {
        binding.apply {
            // Each tab both emits the mode and records it as selected; the highlight changes only
            // when lastModeFlow delivers a state.
            tvTabOneQuestion.throttleClicks {
                viewModel.emitMode(CameraMode.SglMode)
                viewModel.setSelectedMode(CameraMode.SglMode)
            }

            tvTabMultiPart.throttleClicks {
                viewModel.emitMode(CameraMode.ExMode)
                viewModel.setSelectedMode(CameraMode.ExMode)
            }

            tvTabWholePage.throttleClicks {
                viewModel.emitMode(CameraMode.STotMode)
                viewModel.setSelectedMode(CameraMode.STotMode)
            }
        }

        lifecycleScope.launch {
            // A value of 180 is mapped to 0 so the panel stays upright when the device is upside
            // down; for example 90 passes through as 90, while 180 becomes 0.
            viewModel.rotationFlow.collect { degrees ->
                val rotation = degrees.takeIf { it != 180f } ?: 0f
                rotateTo(rotation)
            }
        }

        lifecycleScope.launch {
            // An empty list restores the first prompt and the tabs, except at ROTATION_270. One
            // shot shows the second prompt, and more than one shows the later prompt. The tabs
            // stay hidden whenever the list is non-empty.
            viewModel.uriList.collect { list -> //监听拍摄的列表变化，修改提示文案
                binding.apply {
                    if(list.isEmpty()) {
                        tvCaptureProblem.setText(getString(R.string.camera_capture_problem_first_part))

                        //横屏模式隐藏tabs切换
                        if(viewModel.getOrientation() != Surface.ROTATION_270) {
                            llTabs.show()
                        }
                    }else if(list.size == 1) {
                        tvCaptureProblem.setText(getString(R.string.camera_capture_problem_second_part))
                        llTabs.hide()
                    }else {
                        // The limit report runs on every emission with two or more items, not just
                        // the first time the limit is reached.
                        tvCaptureProblem.setText(getString(R.string.camera_capture_problem_after_second_part))
                        llTabs.hide()

                        //限制触发时上报
                        CameraReporter.reportLimitedShow()
                    }
                }
            }
        }
        // Launched after the other collectors, in its own coroutine.
        observeLastModeFlow()
    }

    /**
     * Sets the initial tab visibility from orientation alone; the uriList collector can later
     * override it.
     */
    override fun initView() {
        if(viewModel.getOrientation() == Surface.ROTATION_270) {
            binding.llTabs.hide()
        }else {
            binding.llTabs.show()
        }
    }

    private fun rotateTo(targetRotation: Float) {
        // A request that arrives mid-animation is dropped, not queued, so the panel keeps the
        // older angle until rotationFlow emits again.
        if (rotationAnimator?.isRunning == true) return

        val startRotation = binding.flTips.rotation
        // Wraps delta into -180..180 so the turn takes the short way round. From 0 to 270 gives
        // delta 270, which becomes -90 and ends at -90; from 270 to 0 gives -270, which becomes 90
        // and ends at 360. The stored rotation can therefore leave 0..360.
        var delta = targetRotation - startRotation
        if (delta > 180) delta -= 360
        else if (delta < -180) delta += 360
        val endRotation = startRotation + delta

        // 宽度范围
        val startWidth = binding.flTips.width
        // Sideways targets size the panel to the container's height minus 40dp, and 0 or 180 use
        // its width instead. With a 1080x1920 px container at density 3, 40dp is 120 px, so a
        // target of 90 gives 1800 and a target of 0 gives 960.
        var endWidth = binding.flCameraContainer.height - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40f,
            Resources.getSystem().displayMetrics
        ).toInt()
        if(targetRotation == 0f || targetRotation == 180f) {
            endWidth = binding.flCameraContainer.width - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40f,
                Resources.getSystem().displayMetrics
            ).toInt()
        }

        // Runs 0 to 1 over 300 ms and interpolates rotation and width linearly from the values
        // captured above. The frames go through bindingOrNull, so they touch nothing once the
        // binding is gone. tvWholePageTips is rotated alongside flTips even while it is hidden.
        rotationAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 300
            addUpdateListener { animation ->
                val fraction = animation.animatedFraction
                val currentRotation = startRotation + (endRotation - startRotation) * fraction
                val currentWidth = (startWidth + (endWidth - startWidth) * fraction).toInt()
                bindingOrNull?.apply {
                    tvWholePageTips.rotation = currentRotation
                    flTips.rotation = currentRotation
                    val params = flTips.layoutParams
                    params.width = currentWidth
                    flTips.layoutParams = params
                }
            }
        }.also { it.start() }
    }

    /**
     * Each state picks one of three layouts: the chosen tab gets the selected background and
     * camera_text_b1 text, and the other two lose their background and turn white.
     */
    private fun observeLastModeFlow() {
        lifecycleScope.launch {
            viewModel.lastModeFlow.collect { modeState ->
                binding.apply {
                    when(modeState.mode) {
                        // Whole-page mode swaps flTips for the whole-page tip and split line, and
                        // leaves the prompt text untouched.
                        CameraMode.STotMode -> {
                            tvWholePageTips.show()
                            splitLineView.show()
                            flTips.hide()
                            tvTabOneQuestion.background = null
                            tvTabOneQuestion.setTextColor(tvTabOneQuestion.resources.getColor(R.color.white))

                            tvTabMultiPart.background = null
                            tvTabMultiPart.setTextColor(tvTabMultiPart.resources.getColor(R.color.white))

                            tvTabWholePage.background = ContextCompat.getDrawable(
                                tvTabWholePage.context,
                                R.drawable.bg_camera_second_tab_selected
                            )

                            tvTabWholePage.setTextColor(
                                tvTabWholePage.resources.getColor(R.color.camera_text_b1)
                            )
                        }
                        CameraMode.ExMode -> {
                            tvWholePageTips.hide()
                            splitLineView.hide()
                            flTips.show()
                            // Resets the prompt to the first-part text whatever uriList currently
                            // holds; the next uriList emission overwrites it again.
                            tvCaptureProblem.setText(getString(R.string.camera_capture_problem_first_part))

                            tvTabOneQuestion.background = null
                            tvTabOneQuestion.setTextColor(tvTabOneQuestion.resources.getColor(R.color.white))

                            tvTabMultiPart.background = ContextCompat.getDrawable(
                                tvTabMultiPart.context,
                                R.drawable.bg_camera_second_tab_selected
                            )

                            tvTabMultiPart.setTextColor(
                                tvTabMultiPart.resources.getColor(R.color.camera_text_b1)
                            )

                            tvTabWholePage.background = null
                            tvTabWholePage.setTextColor(tvTabWholePage.resources.getColor(R.color.white))
                        }
                        else -> {
                            // This branch covers SglMode and every other mode value, and shows the
                            // general tips prompt.
                            tvWholePageTips.hide()
                            splitLineView.hide()
                            flTips.show()
                            tvCaptureProblem.setText(getString(R.string.camera_capture_problem_tips))

                            tvTabOneQuestion.background = ContextCompat.getDrawable(
                                tvTabOneQuestion.context,
                                R.drawable.bg_camera_second_tab_selected
                            )

                            tvTabOneQuestion.setTextColor(
                                tvTabOneQuestion.resources.getColor(R.color.camera_text_b1)
                            )

                            tvTabMultiPart.background = null
                            tvTabMultiPart.setTextColor(tvTabMultiPart.resources.getColor(R.color.white))

                            tvTabWholePage.background = null
                            tvTabWholePage.setTextColor(tvTabWholePage.resources.getColor(R.color.white))
                        }
                    }
                }
            }
        }
    }
}
