/*
 * Shows a small focusable popup with three options. Tapping one shows only that option's check
 * icon, passes its number to onSelect and closes the popup.
 */
package app.capture.ui

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.PopupWindow
import androidx.appcompat.content.res.AppCompatResources
import com.torrator.qingyan.camera.R
import app.util3.hide
import app.util3.throttleClicks
import app.util3.show
import databinding.QuestionTypePopupBinding

class QuestionTypePopupWindow(
    private val context: Context,
    private val onSelect: (Int) -> Unit
) : PopupWindow(context) {

    /**
     * The value is 0 for flSolveQuestion, 1 for flOCRPic and 2 for flCorrect; it starts at 0.
     */
    private var selectedType = 0
    private val binding = QuestionTypePopupBinding.inflate(LayoutInflater.from(context))

    init {
        elevation = 50f
        // Being focusable and outside-touchable, with the background set below, lets a touch
        // outside the popup dismiss it.
        isFocusable = true
        isOutsideTouchable = true
        contentView = binding.root
        // The size is a fixed 162x136dp, converted to pixels with the system display metrics.
        width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            162f,
            Resources.getSystem().displayMetrics
        ).toInt()
        height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            136f,
            Resources.getSystem().displayMetrics
        ).toInt()
        setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.camera_bg_white_corner12))

        binding.flOCRPic.throttleClicks {
            selectedType = 1
            updateSelection()
        }
        binding.flSolveQuestion.throttleClicks {
            selectedType = 0
            updateSelection()
        }
        binding.flCorrect.throttleClicks {
            selectedType = 2
            updateSelection()
        }
    }

    private fun updateSelection() {
        // Any value other than 1 or 2 falls to the else branch, which marks the solve-question
        // option.
        when (selectedType) {
            1 -> {
                binding.ivOCRPic.show()
                binding.ivSolveQuestion.hide()
                binding.ivCorrect.hide()
            }
            2 -> {
                binding.ivOCRPic.hide()
                binding.ivSolveQuestion.hide()
                binding.ivCorrect.show()
            }
            else -> {
                binding.ivOCRPic.hide()
                binding.ivSolveQuestion.show()
                binding.ivCorrect.hide()
            }
        }
        // onSelect runs before dismiss, and it is called even when the tapped option was already
        // selected.
        onSelect(selectedType)
        dismiss()
    }

}
