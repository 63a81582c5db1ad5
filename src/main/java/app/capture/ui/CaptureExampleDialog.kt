/*
 * Shows a full-screen dialog with a configured item's title and rounded image, and reports which
 * of its two buttons is tapped. The capture button wraps the item's crop image in a nested
 * CaptureQuestionOutputData, serializes it to JSON and hands the string to onCapture before
 * closing. The close button only reports the tap and closes. All wiring happens in onCreate, so
 * the binding is assigned before any click can fire.
 */
package app.capture.ui

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.torrator.qingyan.bean.CaptureQuestionOutputData
import com.torrator.qingyan.bean.OnceCaptureOutputData
import com.torrator.qingyan.bean.OneQuestionOutputData
import com.torrator.qingyan.bean.oaid.CaptureConfigItem
import com.torrator.qingyan.camera.R
import app.belvonor.CameraReporter
import app.util3.JsonUtils
import app.util3.throttleClicks
import databinding.CaptureExampleDialogBinding
import app.logging.Logger

/**
 * 相机示例页
 */
class CaptureExampleDialog(
    private val context: Context,
    private val item: CaptureConfigItem,
    private val eduSource: String,
    private val extra: String?,
    private val onCapture: (String) -> Unit,
) : Dialog(context, R.style.BottomDialog) {

    private lateinit var binding: CaptureExampleDialogBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CaptureExampleDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both dimensions fill the screen and the window background is cleared, so the layout's
        // own views draw everything while the area behind is dimmed to 70%.
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
            setBackgroundDrawable(null)
            setDimAmount(0.7f)
        }

        // 渲染数据
        binding.tvTitle.text = item.text
        // The 16dp corner radius is converted to pixels with the system display metrics; for
        // example, density 3 gives 48 px.
        Glide
            .with(context)
            .load(item.show_image)
            .transform(
                RoundedCorners(
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        16f,
                        Resources.getSystem().displayMetrics
                    ).toInt()
                )
            )
            .into(binding.ivImage)
        // A null extra is reported as an empty string; false marks the close button here and true
        // the capture button below.
        binding.ivClose.throttleClicks {
            CameraReporter.reportCameraDemoWindowClick(extra ?: "", false)
            dismiss()
        }

        // If building or serializing the payload throws, the error is only logged: the dialog
        // stays open and onCapture is not called.
        binding.ivCapture.throttleClicks {
            try {
                CameraReporter.reportCameraDemoWindowClick(extra ?: "", true)
                val data = OneQuestionOutputData(
                    "",
                    item.crop_image
                )
                val onceCaptureList = OnceCaptureOutputData(
                    null,
                    null,
                    listOf(data)
                )
                val captureQuestionOutputData = CaptureQuestionOutputData(
                    eduSource,
                    true,
                    "single",
                    CameraReporter.pdsId,
                    listOf(onceCaptureList)
                )
                val json = JsonUtils.toJson(captureQuestionOutputData)
                onCapture(json)
                dismiss()
            } catch (ex: Exception) {
                Logger.e("CaptureExampleDialog", "on capture click construct json failed", ex)
            }
        }
    }
}
