/*
 * Shows a bottom sheet whose content is a web page with rounded corners, and lets that page close
 * the sheet through a JavaScript bridge. onCreate inflates the binding, sizes the window, then
 * loads the page and registers this object so the page can call callNative. It also sends one show
 * event, chosen by voiceCall and mode. Bridge calls are moved onto a main-thread scope before
 * acting, and dismissing cancels that scope.
 */
package app.capture.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import com.torrator.qingyan.camera.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import app.chat.state.CameraMode
import app.belvonor.CameraReporter
import app.util3.Analytics
import app.util3.WebUrls
import app.util3.roundCorners
import databinding.CaptureQuestionTipsBinding
import app.util.ScreenUtils
import app.logging.Logger

class CaptureQuestionTipsDialog(
    context: Context,
    private val mode: CameraMode,
    private val voiceCall: Boolean = false
) : Dialog(context, R.style.BottomDialog) {

    private lateinit var binding: CaptureQuestionTipsBinding
    private val scope = MainScope()

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.amWebView.webView.addJavascriptInterface(this, "ChatglmOpenJSBridge")
        binding.amWebView.loadUrl(WebUrls.incorrectUploadUrl())
        binding.amWebView.roundCorners(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                Resources.getSystem().displayMetrics
            )
        )
    }

    private fun setupWindow() {
        val screenHeight = ScreenUtils.getScreenHeight(context)
        // The sheet takes 67% of the screen height at full width, anchored at the bottom; for
        // example, a 2400 px screen gives 1608 px.
        val diaheight = screenHeight * 0.67f
        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = diaheight.toInt()
            setBackgroundDrawable(null)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }


    /**
     * H5触发Native接口方法
     * @param event 事件名
     * @param param 事件参数
     */
    @JavascriptInterface
    fun callNative(event: String, param: String) {
        Logger.d(TAG, " jsBridgeParma... $event...$param")
        // The analytics event is sent before the empty check, so calls with an empty event name
        // are still counted.
        Analytics.getInstance().sendEvent("pf", "jsb", event, "capture_question_tips_dialog")
        if (TextUtils.isEmpty(event)) {
            Logger.w(TAG, " callNative called, event:$event")
            return
        }
        // JavascriptInterface methods are invoked off the main thread, so the dialog work is
        // relaunched on the main scope.
        scope.launch {
            handleEvent(event, param)
        }
    }

    /**
     * Both recognised event names close the sheet; param is not read, and any other name is
     * ignored.
     */
    private fun handleEvent(event: String, param: String) {
        if (event == "close_single_problem_error_dialog") {
            dismiss()
        } else if (event == "goto_photo_single_problem") {
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Once the scope is cancelled, bridge calls arriving later launch nothing.
        scope.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = CaptureQuestionTipsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupWindow()
        setupWebView()

        // The voice-call flag takes precedence over mode. Otherwise LotsMode and PzyMode report a
        // correction failure, and every other mode reports an exam failure.
        if (voiceCall) {
            Analytics.getInstance().sendPageView("voicecall", "AIteacher_cam_fail")
        } else {
            when (mode) {
                CameraMode.LotsMode, CameraMode.PzyMode -> {
                    CameraReporter.reportCorrectionFailedShow(mode)
                }
                else -> {
                    CameraReporter.reportExamFailedShow(mode)
                }
            }
        }
    }

    companion object {
        private const val TAG = "CaptureQuestionTipsDialog"
    }

}
