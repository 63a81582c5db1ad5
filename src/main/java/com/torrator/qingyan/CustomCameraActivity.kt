/*
 * Runs a camera screen that returns a photo, or data built from one, to whoever started it, in
 * several capture modes. Launch extras are read first, then a ViewPager of modes, the click and
 * touch handlers and the view-model collectors are set up. A shot or an album pick is stored in
 * capturedUri and is either returned at once or sent through viewModel.ocrQuestion. The
 * questionPosition result of that call opens the crop screen through cropLauncher. onCropResult
 * then either finishes with a result or adds the image to the part list (ExMode, up to two) or the
 * page list (LotsMode, up to ten). The flags read from the intent and the view model's
 * lastModeFlow decide which path each image takes.
 */
package com.torrator.qingyan

import app.camera.gallery.CameraModePagerAdapter
import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager2.widget.ViewPager2
import app.capture.ui.CaptureExampleDialog
import app.capture.ui.CaptureQuestionTipsDialog
import app.capture.ui.CircleStrokeDrawable
import app.capture.ui.RotateTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.torrator.qingyan.bean.CaptureQuestionOutputData
import com.torrator.qingyan.bean.HandleCaptureInputPageData
import com.torrator.qingyan.bean.OnceCaptureOutputData
import com.torrator.qingyan.bean.QuestionPositionData
import com.torrator.qingyan.bean.oaid.CaptureConfigData
import com.torrator.qingyan.bean.oaid.CustomCameraConfigData
import com.torrator.qingyan.camera.R
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment
import databinding.ActivityCameraBinding
import app.dialog.CustomAlertDialog
import app.dialog.LoadingDialogManager
import app.util.UriUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import app.logging.Logger
import app.camera.preview.CaptureScreenViewState
import app.camera.preview.OrientationRotationTracker
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import app.belvonor.CameraReporter
import app.chat.state.CameraEventInput
import app.chat.state.CameraMode
import app.chat.state.CameraModeCodec
import app.chat.state.parseCameraMode
import app.util3.AgentTypeChecker
import app.util3.AppConfig
import app.util3.CameraUtils
import util.ImageTypeChecker
import app.util3.JsonUtils
import util.SettingsNavigator
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.hide
import app.util3.setCornerRadii
import app.util3.show
import app.util3.throttleClicks
import app.camera.CustomCameraViewModel

/**
 * Implements EasyPermissions.PermissionCallbacks so the outcome of the album-permission request
 * (request code 100) comes back to onPermissionsDenied and onPermissionsGranted.
 */
class CustomCameraActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks {

    companion object

    private lateinit var binding: ActivityCameraBinding
    private lateinit var viewModel: CustomCameraViewModel

    /**
     * Parsed only in SglMode for education agents, in updateCameraControls. The example-link click
     * handler reads it to pick a per-subject entry.
     */
    private var captureConfig: CaptureConfigData? = null
    /**
     * Filled lazily by loadCameraConfig. It stays null when the config text is empty or fails to
     * parse, so the next call tries again.
     */
    private var cameraConfig: CustomCameraConfigData? = null
    private var rotateAnimator: ValueAnimator? = null
    /**
     * Screen-local state that feeds updateCameraControls. Only hasFrontCamera is written in this
     * class, through copy, so isCapturing keeps whatever value it already holds.
     */
    private val cameraState = MutableStateFlow(CaptureScreenViewState())
    private var agentId: String? = null
    /**
     * The image currently being handled. A shot, an album pick or a decoded base64 image from the
     * OCR result overwrites it, and gotoCropActivity passes it to the crop screen.
     */
    private var capturedUri: Uri? = null
    private var canRevertCamera: Boolean = true
    /**
     * Created in onCreate before the observers start, then rechecked on every RESUMED.
     * observeCameraPermission binds the camera only while it holds Granted.
     */
    private lateinit var permissionState: MutableStateFlow<CameraEventInput>
    internal var eduSource: String = ""
    /**
     * Chooses the pages the pager adapter builds and how a page position becomes a mode. A value
     * of 0 also keeps the tab bar visible.
     */
    private var funEnable: Int = 0
    private var mode: CameraMode = CameraMode.NormalMode
    /**
     * When true, NormalMode always goes through OCR and onCropResult hands the crop screen's data
     * straight back to the caller.
     */
    private var needOcrQuestion: Boolean = false
    /**
     * Only consulted when needOcrQuestion is false: OCR then also runs for agents listed in the
     * camera config's common_ocr_list_new.
     */
    private var needOcrQuestionParam: Boolean = true
    private var scanResultType: String = ""
    private var scanType: String? = null
    private var orientationListener: OrientationRotationTracker? = null
    private lateinit var albumLauncher: ActivityResultLauncher<Intent>
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    /**
     * Turns the selected page into a mode on the view model. With funEnable 0 the position
     * matters: 1 gives the selected mode, 2 the last mode, anything else NormalMode. With 1 to 4
     * only funEnable decides the mode, for example 3 always gives SglMode. Other values emit
     * nothing.
     */
    private val pageChangeListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            binding.tabLayout.setSelectedIndex(position)
            when (funEnable) {
                0 -> when (position) {
                    1 -> viewModel.emitMode(viewModel.getSelectedMode())
                    2 -> viewModel.emitMode(viewModel.getLastMode())
                    else -> viewModel.emitMode(CameraMode.NormalMode)
                }
                1 -> viewModel.emitMode(CameraMode.NormalMode)
                2 -> viewModel.emitMode(viewModel.getSelectedMode())
                3 -> viewModel.emitMode(CameraMode.SglMode)
                4 -> viewModel.emitMode(viewModel.getLastMode())
            }
        }
    }

    /**
     * Decided once, when the activity object is built. Photo-picker support means
     * READ_MEDIA_IMAGES alone, otherwise the legacy read and write storage pair.
     * pickImageFromAlbum and openImageAlbum check the same array.
     */
    private val permissions: Array<String> = if (CameraUtils.isPhotoPickerSupported()) {
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * The explanation sheet shown before the first album request. onRequestPermissionsResult
     * dismisses it through dismissCameraPermissionInfoDialog.
     */
    private var permissionDialog: PermissionsDescriptionDialogFragment? = null

    private fun openAppSettings(view: View) {
        SettingsNavigator(this).openAppSettings()
    }

    /**
     * Only reports the choice. The collected parts or pages stay as they are.
     */
    private fun onCancelCloseClick(mode: CameraMode, view: View) {
        CameraReporter.reportExitSecondCancel(mode)
    }

    /**
     * Empties the list that belongs to the mode. The uriList and previewState collectors then
     * reset the thumbnail, the counter and the confirm button. The activity is not finished here.
     */
    private fun onConfirmCloseClick(mode: CameraMode, view: View) {
        if (mode == CameraMode.ExMode) {
            viewModel.setUriList(emptyList())
        } else if (mode == CameraMode.LotsMode) {
            viewModel.setPreviewUris(emptyList())
        }
        CameraReporter.reportExitSecondContinue(mode)
    }

    /**
     * Centres the ring on the tap by taking half the view's size off the coordinates. For example,
     * a 60 px ring tapped at (200, 300) gets a translation of (170, 270). It starts invisible at
     * 1.5× scale, and three springs with stiffness 800 and damping 0.35 bring it to full opacity
     * and 1× with a bounce. The end of the alpha spring starts the fade-out.
     */
    private fun showFocusAnimation(view: View, x: Float, y: Float) {
        val focusDrawable = CircleStrokeDrawable()
        focusDrawable.updateStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics))
        val alphaAnimation = SpringAnimation(view, DynamicAnimation.ALPHA, 1f)
        alphaAnimation.spring.stiffness = 800f
        alphaAnimation.spring.dampingRatio = 0.35f
        alphaAnimation.addEndListener { animation, canceled, value, velocity ->
            focusAnimationEnd(view, animation, canceled, value, velocity)
        }

        val scaleXAnimation = SpringAnimation(view, DynamicAnimation.SCALE_X, 1f)
        scaleXAnimation.spring.stiffness = 800f
        scaleXAnimation.spring.dampingRatio = 0.35f
        val scaleYAnimation = SpringAnimation(view, DynamicAnimation.SCALE_Y, 1f)
        scaleYAnimation.spring.stiffness = 800f
        scaleYAnimation.spring.dampingRatio = 0.35f

        view.background = focusDrawable
        view.visibility = View.VISIBLE
        view.translationX = x - (view.width / 2f)
        view.translationY = y - (view.height / 2f)
        view.alpha = 0f
        view.scaleX = 1.5f
        view.scaleY = 1.5f
        alphaAnimation.start()
        scaleXAnimation.start()
        scaleYAnimation.start()
    }

    // Fades the focus ring out once it has faded in
    private fun focusAnimationEnd(
        view: View,
        animation: DynamicAnimation<*>?,
        canceled: Boolean,
        value: Float,
        velocity: Float
    ) {
        // Stiffness 100 and damping 1 give a slow fade with no overshoot, unlike the bouncy entry.
        // It runs whatever the canceled flag of the fade-in was.
        val fadeOut = SpringAnimation(view, DynamicAnimation.ALPHA, 0f)
        fadeOut.spring.stiffness = 100f
        fadeOut.spring.dampingRatio = 1f
        fadeOut.start()
    }

    /**
     * Must run after viewModel is assigned, because an init-mode extra is applied at once through
     * changeMode. Missing extras keep the field defaults: eduSource and scanResultType stay "",
     * while scanType and agentId may stay null. pdsId is stored on CameraReporter, so it shows up
     * in later reports and in the output data.
     */
    private fun readIntentExtras() {
        val pds = intent.getStringExtra("param_pds")
        CameraReporter.pdsId = pds ?: ""
        val initMode = intent.getStringExtra("param_init_mode")
        if (initMode != null) {
            mode = parseCameraMode(initMode)
            viewModel.changeMode(mode)
        }
        scanType = intent.getStringExtra("scanType")
        agentId = intent.getStringExtra("param_agent_id")
        funEnable = intent.getIntExtra("param_fun_enable", 0)
        canRevertCamera = intent.getBooleanExtra("param_common_could_revert_camera", true)
        needOcrQuestionParam = intent.getBooleanExtra("param_need_ocr_question", true)
        needOcrQuestion = intent.getBooleanExtra("need_ocr_question", false)
        val eduSourceParam = intent.getStringExtra("edu_source")
        if (eduSourceParam != null) {
            eduSource = eduSourceParam
        }
        val scanResultTypeParam = intent.getStringExtra("scanResultType")
        if (scanResultTypeParam != null) {
            scanResultType = scanResultTypeParam
        }
    }

    private fun showCloseConfirmDialog() {
        // The mode is read once, when the dialog opens, so both buttons act on that mode even if
        // the page changes while the dialog is up.
        val currentMode = viewModel.lastModeFlow.value.mode
        CustomAlertDialog(this)
            .build()
            .setMessage(R.string.camera_close_when_mid_state_tips)
            .setNegativeButton(R.string.camera_cancel, R.color.camera_text_b1) { view ->
                onCancelCloseClick(currentMode, view)
            }
            .setPositiveButton(R.string.camera_confirm_close, R.color.camera_115CF0) { view ->
                onConfirmCloseClick(currentMode, view)
            }
            .show()
    }

    private fun showCaptureExitDialog() {
        // Triggered by the view model's tipsEvent, with the mode current at that moment.
        val mode = viewModel.lastModeFlow.value.mode
        CaptureQuestionTipsDialog(this, mode).show()
    }

    private fun pickImageFromAlbum() {
        // The tag differs with picker support, so each permission flavour has its own explanation
        // fragment.
        val tag = if (CameraUtils.isPhotoPickerSupported()) {
            "tag_album_permission_info"
        } else {
            "tag_write_storage_permission_info"
        }
        val perms = permissions
        if (EasyPermissions.hasPermissions(this, *perms)) {
            CameraUtils.openPhotoAlbum(albumLauncher)
        } else {
            // The explanation sheet is shown only when somePermissionDenied reports false. Either
            // way the request below is made.
            if (!EasyPermissions.somePermissionDenied(this, *perms)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showInManager(
                    supportFragmentManager,
                    "相册权限使用说明",
                    "请授权相册权限，以便使用星图相机功能",
                    tag
                )
            }
            // Request code 100 matches @AfterPermissionGranted(100) on openImageAlbum, so
            // EasyPermissions calls that method once every permission is granted.
            val request = PermissionRequest.Builder(this, 100, *perms)
                .setRationale("请授权相册权限，以便使用星图相机功能")
                .build()
            EasyPermissions.requestPermissions(request)
        }
    }

    /**
     * A no-op once a config has been parsed. Parse failures are logged and leave cameraConfig
     * null.
     */
    private fun loadCameraConfig() {
        if (cameraConfig == null) {
            val configJson = AppConfig.getInstance().getCustomCameraConfig()!!
            if (configJson.isNotEmpty()) {
                try {
                    cameraConfig = JsonUtils.fromJson(configJson, CustomCameraConfigData::class.java)
                } catch (e: Exception) {
                    Logger.warn("construct custom camera config data failed", e)
                }
            }
        }
    }

    /**
     * Does nothing if the list is already GONE. Otherwise it resets the offset and opacity so the
     * exit always starts from the shown position.
     */
    private fun hideCapturedList() {
        if (binding.capturedList.visibility == View.GONE) {
            return
        }
        binding.capturedList.translationY = 0f
        binding.capturedList.alpha = 1f
        // Slides 152 dp down, converted with the system display metrics, and fades out over 300
        // ms. The view is hidden only when the animation ends.
        binding.capturedList.animate()
            .translationY(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152f, Resources.getSystem().displayMetrics)
            )
            .alpha(0f)
            .setDuration(300L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                binding.capturedList.hide()
            }
            .start()
    }

    /**
     * Anything but VISIBLE counts as hidden here, so an INVISIBLE list takes the show branch.
     */
    private fun toggleCapturedList() {
        if (binding.capturedList.visibility == View.VISIBLE) {
            binding.capturedList.translationY = 0f
            binding.capturedList.alpha = 1f
            binding.capturedList.animate()
                .translationY(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152f, Resources.getSystem().displayMetrics)
                )
                .alpha(0f)
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    binding.capturedList.hide()
                }
                .start()
        } else {
            // The list is made visible first and placed 152 dp low and fully transparent, so it
            // rises and fades in to its laid-out position.
            binding.capturedList.show()
            binding.capturedList.translationY =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 152f, Resources.getSystem().displayMetrics)
            binding.capturedList.alpha = 0f
            binding.capturedList.animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(300L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * A count above 0 hides the tabs and pins the capture button between viewBottom's top and the
     * parent's bottom. Zero anchors its bottom to viewBottomMargin's top instead.
     */
    private fun updateAlbumPreview(selectedImages: Int, uri: Uri?) {
        // The thumbnail updates before the layout changes. The uriList collector passes its last
        // entry, while the previewState collector passes capturedUri.
        Glide.with(this).load(uri).into(binding.ivSmallCapturedPic)

        // Example: one captured ExMode part gives a count of 1, so the counter shows "1", the tabs
        // hide and the capture button is pinned as described above.
        if (selectedImages > 0) {
            binding.tvPicNum.show()
            binding.tvPicNum.text = selectedImages.toString()
            binding.tabLayout.hide()
            val constraintSet = ConstraintSet()
            constraintSet.clone(binding.root)
            constraintSet.clear(R.id.ivCapture, ConstraintSet.BOTTOM)
            constraintSet.connect(
                R.id.ivCapture, ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM
            )
            constraintSet.connect(
                R.id.ivCapture, ConstraintSet.TOP,
                R.id.viewBottom, ConstraintSet.TOP
            )
            constraintSet.applyTo(binding.root)
        } else {
            binding.tvPicNum.hide()
            // The tabs come back only when funEnable is 0, which matches
            // updateTabLayoutVisibility.
            if (funEnable == 0) {
                binding.tabLayout.show()
            }
            val constraintSet = ConstraintSet()
            constraintSet.clone(binding.root)
            constraintSet.clear(R.id.ivCapture, ConstraintSet.BOTTOM)
            // The TOP constraint is cleared as well, because the count-above-zero branch adds one
            // that would otherwise remain.
            constraintSet.clear(R.id.ivCapture, ConstraintSet.TOP)
            constraintSet.connect(
                R.id.ivCapture, ConstraintSet.BOTTOM,
                R.id.viewBottomMargin, ConstraintSet.TOP
            )
            constraintSet.applyTo(binding.root)
        }

        // The confirm button depends on the mode. ExMode shows it only with exactly two parts,
        // LotsMode with at least one page, and in other modes its state is left unchanged.
        val currentMode = viewModel.lastModeFlow.value.mode
        if (currentMode == CameraMode.ExMode) {
            val partUris = viewModel.uriList.value
            if (partUris.size == 2) {
                binding.tvConfirm.text = getString(R.string.camera_go_solution_question)
                binding.tvConfirm.show()
            } else {
                binding.tvConfirm.hide()
            }
        } else if (currentMode == CameraMode.LotsMode) {
            val uriList = viewModel.previewState.value
            if (uriList.isNotEmpty()) {
                binding.tvConfirm.text = getString(R.string.camera_go_correct_work)
                binding.tvConfirm.show()
            } else {
                binding.tvConfirm.hide()
            }
        }
    }

    /**
     * isFrontCamera receives cameraState.hasFrontCamera, meaning the device has a front lens. If
     * it does, canRevertCamera decides whether the flip button shows. If it does not, the button
     * hides, and a front-facing selection is switched back.
     */
    private fun updateCameraControls(isFrontCamera: Boolean, isCapturing: Boolean) {
        if (isFrontCamera) {
            if (canRevertCamera) {
                binding.ivFlip.show()
            } else {
                binding.ivFlip.hide()
            }
        } else {
            binding.ivFlip.hide()
            if (viewModel.getCameraUiState().value.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                viewModel.switchCamera()
            }
        }

        // While capturing, the album entry gives way to a blank thumbnail slot. Otherwise the
        // album entry shows and the thumbnail hides.
        if (isCapturing) {
            binding.albumContainer.hide()
            binding.ivSmallCapturedPic.setImageBitmap(null)
            binding.ivSmallCapturedPic.show()
        } else {
            binding.albumContainer.show()
            binding.ivSmallCapturedPic.hide()
        }

        if (viewModel.lastModeFlow.value.mode == CameraMode.SglMode) {
            // The example config is parsed again on every call in SglMode for education agents. A
            // successful parse shows the example link. An empty config leaves the link's
            // visibility as it was.
            if (AgentTypeChecker.isEducationAgent(agentId)) {
                val configJson = AppConfig.getInstance().getCaptureExampleConfig(this)!!
                if (configJson.isNotEmpty()) {
                    try {
                        captureConfig = JsonUtils.fromJson(configJson, CaptureConfigData::class.java)
                        binding.llExample.show()
                    } catch (e: Exception) {
                        Logger.warn("construct capture example data failed", e)
                        binding.llExample.hide()
                    }
                }
            }
        } else {
            binding.llExample.hide()
        }
    }

    /**
     * Returns every collected LotsMode page in a single CaptureQuestionOutputData under
     * key_output_data. If building or serialising the data throws, the error is logged and the
     * screen stays open.
     */
    private fun whenClickGotoCorrect() {
        try {
            val data = CaptureQuestionOutputData(
                eduSource,
                true,
                viewModel.getMode(),
                CameraReporter.pdsId,
                viewModel.previewState.value
            )
            // All collected pages go back in one output item list.
            val intent = Intent()
            intent.putExtra("key_output_data", JsonUtils.toJson(data))
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            Logger.error("CustomCameraActivity", "whenClickGotoCorrect exception maybe json has problem", e)
        }
    }

    /**
     * Public and safe to call repeatedly. The field is cleared, so a later call does not dismiss
     * the same sheet twice.
     */
    fun dismissCameraPermissionInfoDialog() {
        permissionDialog?.dismiss()
        permissionDialog = null
    }

    private fun updateModeLabel(mode: CameraMode) {
        // Modes without an entry here keep whatever title was shown before.
        when (mode) {
            CameraMode.NormalMode -> binding.tvTitle.text = getString(R.string.camera_qy_camera)
            CameraMode.ExMode -> binding.tvTitle.text = getString(R.string.camera_capture_multi_part_question)
            CameraMode.SglMode -> binding.tvTitle.text = getString(R.string.camera_capture_one_question)
            CameraMode.STotMode -> binding.tvTitle.text = getString(R.string.camera_capture_whole_page)
            CameraMode.PzyMode -> binding.tvTitle.text = getString(R.string.camera_correct_one_page)
            CameraMode.LotsMode -> binding.tvTitle.text = getString(R.string.camera_correct_multi_page)
            CameraMode.CorrectOneQuestion -> binding.tvTitle.text = getString(R.string.camera_correct_one_question)
            else -> {}
        }
    }

    private fun applyRotation(targetRotation: Float) {
        // A rotation that arrives while an animation runs is dropped and not replayed. The views
        // stay at the old angle until the next orientation change.
        if (rotateAnimator?.isRunning == true) {
            return
        }

        val currentRotation = binding.albumContainer.rotation
        val diff = targetRotation - currentRotation
        // Rotate along the shortest way
        val adjustedDiff = if (diff > 180f) {
            diff - 360f
        } else if (diff < -180f) {
            diff + 360f
        } else {
            diff
        }
        val finalTarget = currentRotation + adjustedDiff

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 300
        // Four controls turn together. The start angle is read only from albumContainer, on the
        // assumption that all four hold the same value.
        animator.addUpdateListener { animation ->
            val fraction = animation.animatedFraction
            val newRotation = currentRotation + (finalTarget - currentRotation) * fraction
            binding.albumContainer.rotation = newRotation
            binding.ivFlip.rotation = newRotation
            binding.tvPicNum.rotation = newRotation
            binding.ivFlashLight.rotation = newRotation
        }
        animator.start()
        rotateAnimator = animator
    }

    /**
     * Registration has to happen before the activity reaches STARTED, which is why onCreate calls
     * this. Both callbacks route back into the member handlers.
     */
    fun initLauncher() {
        albumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onAlbumResult(this, result)
        }
        cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCropResult(this, result)
        }
    }

    fun initListener() {
        binding.llExample.throttleClicks {
            // Picks the example entry for the agent's subject and falls back to starter. If
            // captureConfig or the chosen entry is null, a tap does nothing. The dialog's callback
            // opens the album.
            val captureConfigItem = if (AgentTypeChecker.isMathAgent(agentId)) {
                captureConfig?.math
            } else if (AgentTypeChecker.isPhysicsAgent(agentId)) {
                captureConfig?.physics
            } else if (AgentTypeChecker.isChemistryAgent(agentId)) {
                captureConfig?.chemistry
            } else {
                captureConfig?.starter
            }
            if (captureConfigItem != null) {
                CameraReporter.reportCameraDemoClick(agentId ?: "")
                CaptureExampleDialog(
                    this@CustomCameraActivity,
                    captureConfigItem,
                    eduSource,
                    agentId
                ) {
                    pickImageFromAlbum()
                }.show()
            }
        }

        // The three text tabs only move the pager. pageChangeListener then turns the page into a
        // mode.
        binding.tvCommon.throttleClicks {
            binding.viewPager.setCurrentItem(0, false)
        }

        binding.tvCaptureQuestion.throttleClicks {
            binding.viewPager.setCurrentItem(1, false)
        }

        binding.tvCorrectWork.throttleClicks {
            binding.viewPager.setCurrentItem(2, false)
        }

        binding.ivCapture.throttleClicks {
            val currentMode = viewModel.lastModeFlow.value.mode
            // ExMode allows two parts. With none, a normal shot is taken. With one, the second
            // part is taken and reported. With two, a toast blocks further shots.
            if (currentMode == CameraMode.ExMode) {
                val size = viewModel.uriList.value.size
                if (size == 1) {
                    viewModel.capturePhoto()
                    CameraReporter.reportSecondPartClick()
                } else if (size == 2) {
                    ToastUtils.showToastResAsync(R.string.camera_capture_more_than_two_part)
                } else {
                    viewModel.capturePhoto()
                    CameraReporter.reportCameraClick(currentMode)
                }
            } else {
                if (currentMode == CameraMode.LotsMode) {
                    val uriSize = viewModel.previewState.value.size
                    // The check is for exactly 10, which holds because onCropResult stops
                    // appending pages once ten are stored.
                    if (uriSize == 10) {
                        ToastUtils.showToastResAsync(R.string.camera_capture_too_much_page_toast)
                        return@throttleClicks
                    }
                }
                viewModel.capturePhoto()
                CameraReporter.reportCameraClick(currentMode)
            }
        }

        binding.ivSmallCapturedPic.throttleClicks {
            // A tap on the thumbnail is ignored until at least one part or page has been
            // collected.
            if (viewModel.uriList.value.isEmpty() && viewModel.previewState.value.isEmpty()) {
                return@throttleClicks
            }
            toggleCapturedList()
        }

        binding.ivFlip.throttleClicks {
            viewModel.switchCamera()
        }

        binding.ivClose.throttleClicks {
            // Reports first, based on the part count, then decides. With nothing collected it
            // finishes at once; otherwise the close-confirm dialog appears.
            if (viewModel.uriList.value.size == 1) {
                CameraReporter.reportSecondPartPhotoCancel()
            } else if (viewModel.uriList.value.size == 2) {
                CameraReporter.reportLimitedExitClick()
            } else {
                CameraReporter.reportCameraOut(viewModel.lastModeFlow.value.mode)
            }
            if (viewModel.uriList.value.isEmpty() && viewModel.previewState.value.isEmpty()) {
                finish()
            } else {
                showCloseConfirmDialog()
            }
        }

        binding.tvConfirm.throttleClicks {
            val mode = viewModel.lastModeFlow.value.mode
            if (mode == CameraMode.ExMode) {
                // ExMode merges the two parts in a coroutine. Its result arrives through
                // getMergeBitmapFlow, which CaptureResultCollector collects in observeViewModel.
                // Modes other than ExMode and LotsMode do nothing on this tap.
                lifecycleScope.launch {
                    viewModel.mergeBitmapAndGenerateUrl(this@CustomCameraActivity, agentId ?: "")
                }
                CameraReporter.reportJietiClick()
            } else if (mode == CameraMode.LotsMode) {
                whenClickGotoCorrect()
                CameraReporter.reportPigaiClick()
            }
        }

        binding.ivFlashLight.throttleClicks {
            lifecycleScope.launch {
                viewModel.toggleTorch()
            }
        }

        binding.ivAlbum.throttleClicks {
            pickImageFromAlbum()
        }

        val gestureDetector = GestureDetectorCompat(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // The preview's metering-point factory turns view pixel coordinates into a camera
                // focus point. The ring animation starts without waiting for focusAt.
                val factory = binding.previewView.meteringPointFactory
                val point = factory.createPoint(e.x, e.y)
                lifecycleScope.launch {
                    viewModel.focusAt(point)
                }
                showFocusAnimation(binding.focusPoint, e.x, e.y)
                return true
            }

            // Returning true on down keeps the detector receiving the rest of the gesture, so
            // onSingleTapUp can fire.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        })

        val scaleGestureDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // scaleFactor is the change since the previous scale event, not the total since
                // the pinch began. If the root has no lifecycle owner, the zoom step is skipped.
                binding.root.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                    viewModel.applyZoomRatio(detector.scaleFactor)
                }
                return true
            }
        })

        binding.previewView.setOnTouchListener { _, event ->
            val scaleHandled = scaleGestureDetector.onTouchEvent(event)
            // The scale detector sees every event. Taps are passed on only while no pinch is in
            // progress, so a pinch does not also set focus.
            if (!scaleGestureDetector.isInProgress) {
                gestureDetector.onTouchEvent(event)
            } else {
                scaleHandled
            }
        }
    }

    fun initView() {
        // The list's close callback uses the animated hide path.
        binding.capturedList.bind(this, viewModel) {
            hideCapturedList()
        }

        val viewPager = binding.viewPager
        // funEnable must already be read, since both the adapter and the start page depend on it.
        // The listener is registered before the jump to the start page.
        viewPager.adapter = CameraModePagerAdapter(this, funEnable)
        viewPager.offscreenPageLimit = 2
        viewPager.registerOnPageChangeCallback(pageChangeListener)
        // Only the full tab set starts on the page for the launch mode. Restricted sets start at
        // page 0.
        val startPage = if (funEnable == 0) mode.pageIndex() else 0
        viewPager.setCurrentItem(startPage, false)

        val tabLayout = binding.tabLayout
        tabLayout.setCornerRadii(16f, 16f, 0f, 0f)
        // The tab bar maps positions 1 and 2 directly and any other position to page 0, the same
        // mapping the text tabs use.
        tabLayout.onTabSwitch = { position ->
            when (position) {
                1 -> binding.viewPager.setCurrentItem(1, false)
                2 -> binding.viewPager.setCurrentItem(2, false)
                else -> binding.viewPager.setCurrentItem(0, false)
            }
        }
        updateTabLayoutVisibility()
    }

    fun initWindow() {
        WindowUtils.setStatusBarColor(this, getColor(R.color.black))
        WindowUtils.setLightStatusBar(window, false)
        window.statusBarColor = getColor(R.color.black)
    }

    /**
     * Does nothing when no image is stored. The preview is rotated by the orientation index × 90,
     * for example Surface.ROTATION_270 (3) gives 270°. The raw index is passed on to OCR.
     */
    private fun handleCapturedImage() {
        val uri = capturedUri
        if (uri != null) {
            binding.ivCapturedPic.show()
            val options = RequestOptions().dontTransform()
            val rotationDegrees = viewModel.getOrientation() * 90f
            Glide.with(this).load(uri)
                .apply(options.transform(RotateTransformation(rotationDegrees)))
                .into(binding.ivCapturedPic)
            val rotation = viewModel.getOrientation()
            // Modes other than NormalMode always go to OCR. NormalMode uses OCR when
            // needOcrQuestion is set, or when the agent is in the config list and
            // needOcrQuestionParam allows it. Otherwise the image goes to handlePicOrientation,
            // whose result SaveResultCollector receives.
            if (viewModel.lastModeFlow.value.mode == CameraMode.NormalMode) {
                if (needOcrQuestion) {
                    viewModel.ocrQuestion(this, uri, scanType, rotation, agentId ?: "")
                } else {
                    loadCameraConfig()
                    val config = cameraConfig
                    if (config != null &&
                        needOcrQuestionParam &&
                        config.common_ocr_list_new?.contains(agentId) == true
                    ) {
                        viewModel.ocrQuestion(this, uri, scanType, rotation, agentId ?: "")
                    } else {
                        lifecycleScope.launch {
                            viewModel.handlePicOrientation(this@CustomCameraActivity, uri)
                        }
                    }
                }
            } else {
                viewModel.ocrQuestion(this, uri, scanType, rotation, agentId ?: "")
            }
        }
    }

    /**
     * Runs in its own coroutine, so the questionPosition collector returns at once and
     * collectLatest cannot cancel a launch that is already under way.
     */
    private fun gotoCropActivity(data: QuestionPositionData, rotation: Int) {
        lifecycleScope.launch {
            if (capturedUri == null) {
                Logger.debug("CustomCameraActivity", "try gotoCropActivity but capture uri is null")
            } else {
                val cropIntent = Intent(this@CustomCameraActivity, HandleCaptureImageActivity::class.java)
                // When OCR sends back an image as base64, its saved copy replaces capturedUri, so
                // the crop screen works on that image. If saving fails, the original stays.
                if (!data.imagebase64.isNullOrEmpty()) {
                    val savedUri = viewModel.getUriByImageBase64(this@CustomCameraActivity, data.imagebase64 ?: "")
                    if (savedUri != null) {
                        capturedUri = savedUri
                    }
                }
                cropIntent.putExtra("agent_id", agentId)
                cropIntent.putExtra("key_image_uri", capturedUri)
                cropIntent.putExtra("key_screen_rotation", rotation)
                cropIntent.putExtra("edu_source", eduSource)
                cropIntent.putExtra("need_ocr_question", needOcrQuestion)
                if (AgentTypeChecker.mustGetQuestion(agentId)) {
                    cropIntent.putExtra("key_must_get_question", true)
                }
                val rects = ArrayList<RectF>()
                val questionIds = ArrayList<String>()
                // Boxes without coordinates are skipped for both lists, so rects[i] and
                // questionIds[i] always describe the same question.
                for (info in data.boxs) {
                    val coords = info.relatecoords
                    if (coords != null) {
                        rects.add(
                            RectF(coords.lefttop.X, coords.lefttop.Y, coords.rightboom.X, coords.rightboom.Y)
                        )
                        questionIds.add(info.question_id)
                    }
                }
                val currentMode = viewModel.lastModeFlow.value.mode
                cropIntent.putExtra(
                    "key_input_data",
                    JsonUtils.toJson(
                        HandleCaptureInputPageData(rects, questionIds, agentId ?: "", data.page_id ?: "")
                    )
                )
                cropIntent.putExtra("key_camera_mode", CameraModeCodec.encode(currentMode))
                // For ExMode, the crop screen is told whether this shot is the second part,
                // meaning a first part is already stored.
                if (currentMode == CameraMode.ExMode) {
                    cropIntent.putExtra("key_is_multi_part_second", viewModel.uriList.value.isNotEmpty())
                }
                cropLauncher.launch(cropIntent)
            }
            // Runs on both branches, so the loading dialog and the full-size preview are cleared
            // even when there was no image to crop.
            LoadingDialogManager.getInstance().dismiss()
            binding.ivCapturedPic.hide()
        }
    }

    /**
     * Wraps one crop output in a one-item list. photoType, when given, replaces the view model's
     * mode as the type. If parsing or building fails, it logs and the screen stays open.
     */
    private fun handleDisposableCaptureResult(intent: Intent, photoType: String? = null) {
        val outputJson = intent.getStringExtra("key_output_data")
        try {
            val outputData = JsonUtils.fromJson<OnceCaptureOutputData>(outputJson, OnceCaptureOutputData::class.java)
            val source = eduSource
            val type = photoType ?: viewModel.getMode()
            val pds = CameraReporter.pdsId
            val data = CaptureQuestionOutputData(source, true, type, pds, listOf(outputData))
            val resultIntent = Intent()
            resultIntent.putExtra("key_output_data", JsonUtils.toJson(data))
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } catch (e: Exception) {
            Logger.debug("CustomCameraActivity", "handleDisposableCaptureResult construct output data failed")
        }
    }

    private fun onAlbumResult(activity: CustomCameraActivity, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val uri = data?.data
            if (uri != null) {
                // The two format checks below run only when a file path can be resolved. The
                // extension test is case-sensitive.
                val path = UriUtils.getFilePath(activity, uri)
                if (!path.isNullOrEmpty()) {
                    if (path.endsWith(".gif") || path.endsWith(".tiff")) {
                        ToastUtils.showToast(activity, "不支持该格式文件，请尝试其他格式")
                        return
                    }
                    if (ImageTypeChecker.isUnsupportedImage(activity, uri)) {
                        ToastUtils.showToast(activity, "不支持该格式文件，请尝试其他格式")
                        return
                    }
                }
                // Same routing as a fresh shot, but with rotation 0. NormalMode without OCR
                // returns the picked URI as the result data and finishes.
                activity.capturedUri = uri
                val mode = activity.viewModel.lastModeFlow.value.mode
                if (mode == CameraMode.NormalMode) {
                    if (activity.needOcrQuestion) {
                        activity.viewModel.ocrQuestion(activity, uri, activity.scanType, 0, activity.agentId ?: "")
                    } else {
                        activity.loadCameraConfig()
                        val config = activity.cameraConfig
                        if (config != null &&
                            activity.needOcrQuestionParam &&
                            config.common_ocr_list_new?.contains(activity.agentId) == true
                        ) {
                            activity.viewModel.ocrQuestion(activity, uri, activity.scanType, 0, activity.agentId ?: "")
                        } else {
                            val resultIntent = Intent()
                            resultIntent.data = uri
                            activity.setResult(Activity.RESULT_OK, resultIntent)
                            activity.finish()
                        }
                    }
                } else {
                    activity.viewModel.ocrQuestion(activity, uri, activity.scanType, 0, activity.agentId ?: "")
                }
            }
        }
    }

    private fun onCropResult(activity: CustomCameraActivity, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data != null) {
                // With needOcrQuestion set, the crop screen's intent is passed back unchanged,
                // whatever the mode.
                if (activity.needOcrQuestion) {
                    activity.setResult(Activity.RESULT_OK, data)
                    activity.finish()
                } else {
                    val currentMode = activity.viewModel.lastModeFlow.value.mode
                    if (currentMode == CameraMode.NormalMode) {
                        // A result URI from the crop screen is returned directly. Otherwise the
                        // output JSON is wrapped, typed by the name PhotoTypes gives the
                        // mode-select value, which defaults to 0.
                        val modeSelectResult = data.getIntExtra("key_common_mode_select_result", 0)
                        val resultUri = data.getParcelableExtra<Uri>("key_result_uri")
                        if (resultUri != null) {
                            val outputIntent = Intent()
                            outputIntent.data = resultUri
                            activity.setResult(Activity.RESULT_OK, outputIntent)
                            activity.finish()
                        } else {
                            activity.handleDisposableCaptureResult(
                                data,
                                PhotoTypes.photoTypeName(modeSelectResult)
                            )
                        }
                    } else if (currentMode == CameraMode.SglMode ||
                        currentMode == CameraMode.CorrectOneQuestion ||
                        currentMode == CameraMode.PzyMode ||
                        currentMode == CameraMode.STotMode
                    ) {
                        activity.handleDisposableCaptureResult(data)
                    } else if (currentMode == CameraMode.ExMode) {
                        val resultUri = data.getParcelableExtra<Uri>("key_result_uri")
                        val questionId = data.getStringExtra("key_result_question_id")
                        if (resultUri != null) {
                            val partUris = activity.viewModel.uriList.value
                            // The first part is stored only if the crop screen also sends a
                            // question id, which goes to setAgentId. Without one, the part is
                            // dropped. A later part is added to a copy of the list.
                            if (partUris.isEmpty()) {
                                if (questionId != null) {
                                    activity.viewModel.setAgentId(questionId)
                                    val list = mutableListOf(resultUri)
                                    activity.viewModel.setUriList(list)
                                }
                            } else {
                                val newList = ArrayList<Uri>()
                                newList.addAll(activity.viewModel.uriList.value)
                                newList.add(resultUri)
                                activity.viewModel.setUriList(newList)
                            }
                        }
                    } else if (currentMode == CameraMode.LotsMode) {
                        val outputJson = data.getStringExtra("key_output_data")
                        try {
                            val outputData = JsonUtils.fromJson<OnceCaptureOutputData>(outputJson, OnceCaptureOutputData::class.java)
                            val currentImages = activity.viewModel.previewState.value
                            // Pages are appended only while fewer than ten are stored and the
                            // output has image URLs. Example: with 9 stored, one more makes 10,
                            // and the capture button then refuses further shots.
                            if (currentImages.size < 10) {
                                if (outputData != null && !outputData.imgUrls.isNullOrEmpty()) {
                                    val newImages = ArrayList<OnceCaptureOutputData>()
                                    newImages.addAll(currentImages)
                                    newImages.add(outputData)
                                    activity.viewModel.setPreviewUris(newImages)
                                }
                            }
                        } catch (e: Exception) {
                            Logger.debug("CustomCameraActivity", "construct output data failed")
                        }
                    }
                }
            } else {
                Logger.debug("CustomCameraActivity", "result code is ok but intent is null")
            }
        }
    }

    /**
     * The order matters. viewModel must exist before readIntentExtras calls changeMode.
     * permissionState must exist before observeViewModel combines it. Extras must be read before
     * initView builds the pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCameraBinding.inflate(layoutInflater)
        viewModel = ViewModelProvider(this).get(CustomCameraViewModel::class.java)
        permissionState = MutableStateFlow(checkCameraPermission())
        setContentView(binding.root)
        readIntentExtras()
        initWindow()
        initLauncher()
        initView()
        initListener()
        observeViewModel()
    }

    override fun onDestroy() {
        // The callback is a field, so the pager stops holding it once the activity goes away.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeListener)
        super.onDestroy()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Only a permanent denial leads to the settings prompt. After an ordinary denial nothing
        // is shown, and the next album tap asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            CustomAlertDialog(this)
                .build()
                .setTitle("开启相册权限")
                .setMessage("请授权相册权限，以便使用星图相机功能")
                .setNegativeButton("取消", R.color.permission_tips_text, null)
                .setPositiveButton("去打开", R.color.permission_tips_text) { view ->
                    openAppSettings(view)
                }
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The explanation sheet closes before EasyPermissions dispatches the outcome, so it goes
        // away whether the request was granted or denied.
        dismissCameraPermissionInfoDialog()
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onStart() {
        super.onStart()
        // The tracker is created once and restarted on every start. onStop stops it, so
        // orientation updates arrive only while the screen is visible.
        registerOrientationListener()
    }

    override fun onStop() {
        orientationListener?.stop()
        super.onStop()
    }

    /**
     * Called by EasyPermissions after request 100 is granted. It checks the permissions again
     * before opening the picker.
     */
    @AfterPermissionGranted(100)
    fun openImageAlbum() {
        val perms = permissions
        if (EasyPermissions.hasPermissions(this, *perms)) {
            CameraUtils.openPhotoAlbum(albumLauncher)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * Only reports the current state. Denied also tells whether a rationale should be shown. While
     * the state is not Granted, observeCameraPermission never binds the camera.
     */
    private fun checkCameraPermission(): CameraEventInput {
        val hasCamera = ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        return if (hasCamera) {
            CameraEventInput.Granted
        } else {
            CameraEventInput.Denied(
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.CAMERA
                )
            )
        }
    }

    private fun observeViewModel() {
        // These collectors run in lifecycleScope for the activity's whole life and are not paused
        // while it is stopped. The permission recheck below is the only exception.
        lifecycleScope.launch {
            viewModel.lastModeFlow.collectLatest {
                updateModeLabel(it.mode)
            }
        }
        lifecycleScope.launch {
            viewModel.uriList.collectLatest {
                updateAlbumPreview(it.size, it.lastOrNull())
            }
        }
        lifecycleScope.launch {
            viewModel.previewState.collectLatest {
                updateAlbumPreview(it.size, capturedUri)
            }
        }
        lifecycleScope.launch {
            viewModel.captureEvent.collectLatest {
                capturedUri = it
                handleCapturedImage()
            }
        }
        lifecycleScope.launch {
            // The flip button follows the lenses the device has (loadCameraProvider's list).
            viewModel.getCameraUiState().collectLatest {
                // copy keeps isCapturing as it is and refreshes only hasFrontCamera from the
                // lenses in the camera UI state.
                cameraState.value = cameraState.value.copy(hasFrontCamera = CameraSelector.LENS_FACING_FRONT in it.cameras)
            }
        }
        lifecycleScope.launch {
            cameraState.collectLatest {
                updateCameraControls(it.hasFrontCamera, it.isCapturing)
            }
        }
        lifecycleScope.launch {
            // The check is repeated on every resume, so a camera permission granted in settings
            // binds the preview as soon as the user comes back.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                permissionState.value = checkCameraPermission()
            }
        }
        observeCameraPermission()
        observeRotation()
        observeQuestionPosition()
        observeToast()
        lifecycleScope.launch {
            viewModel.loading.collectLatest {
                if (it) {
                    LoadingDialogManager.getInstance().show(this@CustomCameraActivity)
                } else {
                    LoadingDialogManager.getInstance().dismiss()
                }
            }
        }
        lifecycleScope.launch {
            // Picture-orientation results from handlePicOrientation go to SaveResultCollector, and
            // merged ExMode images to CaptureResultCollector below.
            viewModel.getPicOrientationFlow().collect(SaveResultCollector(this@CustomCameraActivity))
        }
        lifecycleScope.launch {
            CaptureResultCollector(this@CustomCameraActivity).collect(viewModel.getMergeBitmapFlow())
        }
        lifecycleScope.launch {
            viewModel.tipsEvent.collectLatest {
                showCaptureExitDialog()
            }
        }
    }

    /**
     * Sets the tab bar's starting visibility. updateAlbumPreview may hide it again while parts are
     * collected.
     */
    private fun updateTabLayoutVisibility() {
        if (funEnable == 0) {
            binding.tabLayout.show()
        } else {
            binding.tabLayout.hide()
        }
    }

    private fun observeRotation() {
        lifecycleScope.launch {
            viewModel.rotationFlow.collectLatest {
                // collectLatest only cancels the collecting block. An animation that has started
                // keeps running, and applyRotation drops targets that arrive meanwhile.
                applyRotation(it)
            }
        }
    }

    private fun observeToast() {
        lifecycleScope.launch {
            viewModel.toastEvent.collectLatest {
                ToastUtils.showToast(this@CustomCameraActivity, it)
            }
        }
    }

    private fun observeQuestionPosition() {
        // The pair holds the OCR position data and the rotation value OCR was called with: the
        // orientation index for shots, 0 for album picks.
        lifecycleScope.launch(Dispatchers.Main) {
            viewModel.questionPosition.collectLatest { (data, rotation) ->
                gotoCropActivity(data, rotation)
            }
        }
    }

    private fun observeCameraPermission() {
        // Rebinds whenever either the permission state or the camera UI state changes, such as a
        // lens switch. Nothing is bound while permission is missing.
        lifecycleScope.launch {
            combine(permissionState, viewModel.getCameraUiState()) { permission, lens ->
                permission to lens
            }.collectLatest { (permission, lens) ->
                if (permission is CameraEventInput.Granted) {
                    viewModel.bindCamera(this@CustomCameraActivity, binding.previewView, lens)
                }
            }
        }
    }

    private fun registerOrientationListener() {
        if (orientationListener == null) {
            orientationListener = OrientationRotationTracker(this) { orientation ->
                viewModel.setOrientation(orientation)
                // The raw Surface value is stored for handleCapturedImage, while its angle in
                // degrees drives the control rotation. For example, ROTATION_90 becomes 90f, and
                // unknown values become 0f.
                val rotation = when (orientation) {
                    Surface.ROTATION_90 -> 90f
                    Surface.ROTATION_180 -> 180f
                    Surface.ROTATION_270 -> 270f
                    else -> 0f
                }
                viewModel.updateRotation(rotation)
            }
        }
        orientationListener?.start()
    }
}
