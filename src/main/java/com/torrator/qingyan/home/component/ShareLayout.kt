/*
 * A horizontal share bar that inflates its own button layout, pads itself and wires five throttled
 * tap handlers. The select-all button toggles a private flag, logs the matching analytics event,
 * asks depend to reset or select all images, then swaps the check icon to match. The other four
 * buttons each pass the current activity to a PreviewConfig share call and hand the returned
 * images and text to depend.
 */
package com.torrator.qingyan.home.component

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.torrator.qingyan.R
import databinding.LayoutShareBinding
import media.MediaDependency
import preview.PreviewConfig
import app.util3.ActivityStateHelper
import app.util3.Analytics
import app.util3.throttleClicks

class ShareLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Select-all state starts false, so the first tap logs select_all and shows the checked icon.
     */
    private var checked: Boolean = false

    /**
     * Passing this as the parent attaches the inflated views directly to this bar.
     */
    private val binding: LayoutShareBinding = LayoutShareBinding.inflate(LayoutInflater.from(context), this)

    // Always null; assignments are ignored.
    var depend: MediaDependency?
        get() = null
        set(value) {}

    init {
        orientation = HORIZONTAL
        // Padding is 15dp on the left and 20dp on the top, right and bottom, converted with system
        // display metrics; at density 2.0 that is 30px and 40px.
        setPadding(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                15f,
                Resources.getSystem().displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                Resources.getSystem().displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                Resources.getSystem().displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                Resources.getSystem().displayMetrics
            ).toInt(),
        )
        // Runs after the binding is inflated, since the handlers use its views.
        setupShareButtons()
    }

    private fun setupShareButtons() {
        // 全选
        binding.llShareAll.throttleClicks {
            if (checked) {
                Analytics.getInstance().sendClickWithParams("share", mapOf("ct" to "select_all_cancel", "pds" to "index_glm4"))
                depend?.resetImages()
            } else {
                Analytics.getInstance().sendClickWithParams("share", mapOf("ct" to "select_all", "pds" to "index_glm4"))
                depend?.selectAll()
            }
            // The flag flips after the action, so the logged event names the state being left.
            checked = !checked
            updateCheckIcon(checked)
        }
        // 朋友圈
        binding.llShareMoment.throttleClicks {
            // Moment and link shares call the same method and differ only in which of the first
            // two flags is true.
            PreviewConfig.share(ActivityStateHelper.getActivity(context), true, false, false) { images, text ->
                depend?.depend(images, text)
            }
        }
        // 微信好友
        binding.llShareWechat.throttleClicks {
            PreviewConfig.shareToWechat(ActivityStateHelper.getActivity(context), "") { images, text ->
                depend?.depend(images, text)
            }
        }
        // 图片
        binding.llShareImage.throttleClicks {
            PreviewConfig.shareImage(ActivityStateHelper.getActivity(context)) { images, text -> depend?.depend(images, text)
            }
        }
        // 链接
        binding.llShareLink.throttleClicks {
            PreviewConfig.share(ActivityStateHelper.getActivity(context), false, true, false) { images, text ->
                depend?.depend(images, text)
            }
        }
    }

    private fun updateCheckIcon(isChecked: Boolean) {
        // Stores the value the select-all handler already set, so the icon always mirrors the
        // flag.
        checked = isChecked
        if (isChecked) {
            binding.ivShareCheck.setImageResource(R.drawable.icon_share_check)
        } else {
            binding.ivShareCheck.setImageResource(R.drawable.icon_share_uncheck)
        }
    }
}
