/*
 * Headless helper fragment that takes a picked image Uri, optionally runs question recognition on
 * it, and returns either the plain image or a cropped capture result to its listener.
 * handleImageUri is the entry point: it lazily parses the camera config and, for listed agents,
 * asks the view model to recognize questions. Recognition progress comes back through the view
 * model's OcrState flow, which shows or dismisses the loading dialog and either forwards the Uri
 * or opens the crop page. The crop page's result returns through cropLauncher into onCropResult.
 * All output goes through listener, so it must be set before an image is handed in.
 */
package com.torrator.qingyan

import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.camera.PhotoRequestViewModel
import app.chat.state.CameraMode
import app.chat.state.CameraModeCodec
import app.chat.state.OcrState
import app.dialog.LoadingDialogManager
import app.logging.Logger
import app.util3.AppConfig
import app.util3.ImageUtils
import app.util3.JsonUtils
import com.torrator.qingyan.bean.HandleCaptureInputPageData
import com.torrator.qingyan.bean.OnceCaptureOutputData
import com.torrator.qingyan.bean.QuestionPositionData
import com.torrator.qingyan.bean.oaid.CustomCameraConfigData
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class PhotoRequestFragment : Fragment() {
    /**
     * Parsed once and then reused; it stays null when the config string is empty or fails to
     * parse, so parsing is tried again on the next image.
     */
    private var cameraConfig: CustomCameraConfigData? = null
    private val requestViewModel: PhotoRequestViewModel by viewModels()
    /**
     * Every result is delivered only through this callback; while it is null, results are dropped.
     */
    var listener: CaptureCallback? = null
    /**
     * Assigned in onCreate, so calling startCrop before onCreate has run throws an
     * uninitialized-property error.
     */
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    companion object {
        fun getInstance(hostFragment: Fragment): PhotoRequestFragment {
            return findOrAttach(hostFragment.childFragmentManager)
        }

        // Looks up the fragment by tag first, so repeated calls on the same manager reuse one
        // instance instead of stacking fragments; the fragment is added without a container, so it
        // has no view. commit is asynchronous, so onCreate may not yet have run when the instance
        // is returned.
        fun findOrAttach(supportFragmentManager: FragmentManager): PhotoRequestFragment {
            (supportFragmentManager
                .findFragmentByTag("PhotoRequestFragment") as? PhotoRequestFragment)?.let { return it }

            val fragment = PhotoRequestFragment()
            supportFragmentManager.beginTransaction()
                .add(fragment, "PhotoRequestFragment")
                .commit()

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Result launchers must be registered during creation, before the fragment is started,
        // which is why this happens here and not in startCrop.
        cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onCropResult(it)
        }

        lifecycleScope.launch {
            // collectLatest cancels handling of an older state when a newer one arrives, and
            // lifecycleScope stops collection when the fragment is destroyed.
            requestViewModel.readOnlyState.collectLatest { state ->
                when (state) {
                    OcrState.OcrIdle -> {
                    }

                    is OcrState.OcrSuccess -> {
                        // For a question page the loading dialog stays up; startCrop dismisses it
                        // after launching the crop page.
                        if (state.data.is_question) {
                            startCrop(state.data, state.uri)
                        } else {
                            LoadingDialogManager.getInstance().dismiss()
                            listener?.onImageUriResult(state.uri)
                        }
                    }

                    OcrState.OcrStart -> {
                        LoadingDialogManager.getInstance().showCancelable(
                            activity?.fragmentManager,
                            "识别中...",
                            true,
                        )
                    }

                    is OcrState.OcrFailed -> {
                        LoadingDialogManager.getInstance().dismiss()
                        listener?.onImageUriResult(state.uri)
                    }
                }
            }
        }
    }

    fun getViewModel(): PhotoRequestViewModel {
        return requestViewModel
    }

    fun startCrop(data: QuestionPositionData, imageUri: Uri) {
        lifecycleScope.launch {
            // A null context means the fragment is detached, so nothing is launched.
            val activity = context ?: return@launch
            val intent = Intent(activity, HandleCaptureImageActivity::class.java)
            intent.putExtra("key_image_uri", imageUri)

            val base64 = data.imagebase64
            if (!base64.isNullOrEmpty()) {
                // When the recognizer returned its own image and it decodes, it replaces the
                // original Uri under the same extra key.
                ImageUtils.base64ToUri(activity, base64)?.let { intent.putExtra("key_image_uri", it) }
            }

            val activeBoxes = ArrayList<RectF>()
            val questionIds = ArrayList<String>()
            val boxs = data.boxs
            // The rectangles and ids stay index-aligned: with three boxes where the second has no
            // coordinates, the page gets two rectangles and the first and third ids.
            for (boxInfo in boxs) {
                // Only questions with known corner coordinates are marked on the image
                val coords = boxInfo.relatecoords
                if (coords != null) {
                    // RectF takes left, top, right, bottom, built from the left-top and
                    // right-bottom corners.
                    activeBoxes.add(RectF(coords.lefttop.X, coords.lefttop.Y, coords.rightboom.X, coords.rightboom.Y))
                    questionIds.add(boxInfo.question_id)
                }
            }

            val pageId = data.page_id ?: ""
            val agentId = listener?.getAgentId() ?: ""
            val pageData = HandleCaptureInputPageData(activeBoxes, questionIds, agentId, pageId)
            intent.putExtra("key_input_data", JsonUtils.toJson(pageData))
            intent.putExtra(
                "key_camera_mode",
                CameraModeCodec.encode(CameraMode.Ocr)
            )
            intent.putExtra("agent_id", listener?.getAgentId() ?: "")
            cropLauncher.launch(intent)
            LoadingDialogManager.getInstance().dismiss()
        }
    }

    private fun onCropResult(result: ActivityResult) {
        // Cancelled or failed crops produce no callback.
        if (result.resultCode == Activity.RESULT_OK) {
            val intent = result.data ?: return
            // A returned image Uri takes precedence; otherwise the JSON output data is parsed and
            // passed on with the view model's photo type.
            val imageUri = intent.getParcelableExtra<Uri?>("key_result_uri")
            if (imageUri != null) {
                listener?.onImageUriResult(imageUri)
            } else {
                val dataStr = intent.getStringExtra("key_output_data")
                try {
                    val data = JsonUtils.fromJson<OnceCaptureOutputData>(dataStr, OnceCaptureOutputData::class.java)
                    listener?.onCaptureResult(data, getViewModel().photoType)
                } catch (e: Exception) {
                    // A parse failure is only logged, so the listener hears nothing.
                    Logger.debug("PhotoRequestFragment", "got handle result but construct json failed")
                }
            }
        }
    }

    fun handleImageUri(imageUri: Uri) {
        val context = this@PhotoRequestFragment.context
        // Without a context recognition cannot run, so the image is returned unchanged.
        if (context == null) {
            listener?.onImageUriResult(imageUri)
            return
        }
        if (cameraConfig == null) {
            // The !! means customCameraConfig must be non-null here, or this throws.
            val config = AppConfig.getInstance().customCameraConfig!!
            if (config.isNotEmpty()) {
                try {
                    cameraConfig = JsonUtils.fromJson(
                        config,
                        CustomCameraConfigData::class.java
                    )
                } catch (e: Exception) {
                    Logger.error("construct custom camera config data failed", e)
                }
            }
        }
        // Question recognition only runs for agents listed in the camera config
        if (cameraConfig?.common_ocr_list_new?.contains(listener?.getAgentId() ?: "") == true) {
            // A missing agent id is compared and sent as an empty string. The recognition result
            // arrives later through readOnlyState, not as a return value.
            getViewModel().recognizeQuestion(context, imageUri, null, listener?.getAgentId() ?: "")
        } else {
            listener?.onImageUriResult(imageUri)
        }
    }

    /**
     * Implemented by the host to supply the agent id and to receive either a plain image Uri or
     * parsed capture output with its source.
     */
    interface CaptureCallback {
        fun getAgentId(): String?
        fun onImageUriResult(imageUri: Uri)
        fun onCaptureResult(data: OnceCaptureOutputData, source: String)
    }
}
