/*
 * Shows a captured photo loaded from the launching intent, rotated to match the screen
 * orientation, with an overlay of selectable regions. On confirm it either returns a result at
 * once or passes the image to CaptureImageViewModel to crop, upload or recognise it. onCreate
 * reads the extras first, which also starts the Glide load, and then sets up the views and
 * listeners. Three state flows from the view model drive the loading dialog, failure toasts and
 * the result intent. Every finish() goes through an override that can first play a shrinking exit
 * animation.
 */
package com.torrator.qingyan

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.WindowInsets
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import viewmodel.CaptureImageViewModel
import app.belvonor.CameraReporter
import app.capture.ui.QuestionTypePopupWindow
import app.capture.ui.RotateTransformation
import app.chat.state.CameraMode
import app.chat.state.HandleImageState
import app.chat.state.ImageToTextState
import cameramode.ImageTypeChecker
import app.chat.state.parseCameraMode
import app.dialog.LoadingDialogManager
import app.util.ScreenUtils
import app.util3.ImageUtils
import app.util3.JsonUtils
import app.util3.ToastUtils
import app.util3.WindowUtils
import app.util3.hide
import app.util3.setVisible
import app.util3.show
import app.util3.throttleClicks

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.torrator.qingyan.bean.HandleCaptureInputPageData
import com.torrator.qingyan.bean.OnceCaptureOutputData
import com.torrator.qingyan.bean.OneQuestionOutputData
import com.torrator.qingyan.camera.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import databinding.ActivityHandleCaptureBinding
import androidx.core.util.Pair
import app.logging.Logger
import kotlin.math.min

class HandleCaptureImageActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityHandleCaptureBinding
    private lateinit var viewModel: CaptureImageViewModel
    
    /**
     * Comes from "key_image_uri". It is loaded for display, and in normal mode 1 it is also passed
     * on or returned unchanged when no question is required.
     */
    private var imageUri: Uri? = null
    /**
     * Parsed from the "key_input_data" JSON. It stays null when the extra is missing or parsing
     * throws, and then pageId is null, ids is empty and agentId is "".
     */
    private var inputData: HandleCaptureInputPageData? = null
    /**
     * Used only in ExMode to choose which of the two part-specific report calls runs on show,
     * cancel and confirm.
     */
    private var isMultiPartSecond: Boolean = false

    private var modePopup: QuestionTypePopupWindow? = null
    /**
     * Starts at 0 and changes only through the mode popup. Value 1 hides the region overlay and
     * the tips. In NormalMode the value is returned as "key_common_mode_select_result".
     */
    private var mode: Int = 0
    
    /**
     * Read only in NormalMode with mode 1, where it decides between calling handleImage and
     * returning the raw URI.
     */
    private var mustGetQuestion: Boolean = false
    private var needOcrQuestion: Boolean = false
    /**
     * Holds the intent rotation, with 180 folded to 0. Only 90 and 270 get a special layout; every
     * other value takes the default branch.
     */
    private var screenRotation: Int = 0

    /**
     * Stays NormalMode when "key_camera_mode" is absent.
     */
    private var cameraMode: CameraMode = CameraMode.NormalMode
    private var eduSource: String = ""
    private var agentId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHandleCaptureBinding.inflate(layoutInflater)
        viewModel = ViewModelProvider(this).get(CaptureImageViewModel::class.java)
        setContentView(binding.root)
        initWindow()


        // Must run before initView, because initView reads cameraMode and needOcrQuestion, which
        // are set here.
        readIntentExtras()
        initView()
        initListener()
    }

    private fun initWindow() {
        WindowUtils.setNavigationBarColor(this, getColor(R.color.black))
        WindowUtils.setLightStatusBar(window, false)
        window.statusBarColor = getColor(R.color.black)
    }

    private fun initView() {
        // The mode switch appears only in normal mode when no OCR question is requested. Otherwise
        // the user cannot change mode and it stays 0.
        val needMode = cameraMode == CameraMode.NormalMode && !needOcrQuestion

        if (needMode) {
            binding.llModeSwitch.show()
        } else {
            binding.llModeSwitch.hide()
        }
    }

    private fun initListener() {
        binding.llModeSwitch.throttleClicks {
            showModePopup()
        }
        binding.ivCancel.throttleClicks {
            if (cameraMode == CameraMode.ExMode) {
                if(isMultiPartSecond){
                    CameraReporter.reportSecondPartCancel()
                }else{
                    CameraReporter.reportFirstPartCancel()
                }
            }else{
                CameraReporter.reportCancelBtnClick(cameraMode)
            }
            // Calls the base finish directly, so the exit animation in the overridden finish()
            // never plays on cancel.
            super.finish()
        }
        binding.ivConfirm.throttleClicks {
            // Reporting runs after submitCapture. In the branches that call finish()
            // synchronously, the report still runs while the activity is finishing.
            submitCapture()
            if (cameraMode == CameraMode.ExMode) {
                if(isMultiPartSecond){
                    CameraReporter.reportSecondPartConfirm()
                }else{
                    CameraReporter.reportFirstPartConfirm()
                }
            }else{
                CameraReporter.reportConfirmBtnClick(cameraMode)
            }
        }

        // Collected in lifecycleScope, so collection stops when the activity is destroyed.
        // collectLatest drops unfinished handling when a newer state arrives, though each branch
        // here completes synchronously.
        lifecycleScope.launch {
            viewModel.imageTypeState().collectLatest { state ->
                when (state) {
                    ImageTypeChecker.Uploading -> {
                        LoadingDialogManager.getInstance().showCancelable(fragmentManager, "上传中...", false)
                    }
                    ImageTypeChecker.Failed -> {
                        ToastUtils.showToastResAsync(R.string.camera_handle_fail_tips)
                        LoadingDialogManager.getInstance().dismiss()
                    }
                    is ImageTypeChecker.Success -> {
                        LoadingDialogManager.getInstance().dismiss()
                        // The page id doubles as the single question id, falling back to "" here.
                        // The outer object keeps the nullable pageId.
                        val pageId = inputData?.pageId ?: ""
                        val outputDataList = listOf(OneQuestionOutputData(pageId, state.question))
                        val outputData = OnceCaptureOutputData(inputData?.pageId, null, outputDataList)
                        val outputJson = JsonUtils.toJson(outputData)
                        val intent = Intent()
                        intent.putExtra("key_output_data", outputJson)
                        // This path always reports select result 1, whatever the current mode is.
                        intent.putExtra("key_common_mode_select_result", 1)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    else -> {
                    }
                }
            }
        }

        lifecycleScope.launch {
            viewModel.handleImageState().collectLatest { state ->
                when (state) {
                    HandleImageState.HandleImageStart -> {
                        LoadingDialogManager.getInstance().showCancelable(fragmentManager, "上传中...", false)
                    }
                    HandleImageState.HandleImageFailed -> {
                        ToastUtils.showToastResAsync(R.string.camera_handle_fail_tips)
                        LoadingDialogManager.getInstance().dismiss()
                    }
                    is HandleImageState.HandleImageSuccess -> {
                        LoadingDialogManager.getInstance().dismiss()
                        val imageUrlList = state.imageUrlList
                        Logger.d("HandleCaptureImageActivity", imageUrlList.joinToString(" ; "))
                        val ids = inputData?.ids ?: emptyList()
                        val outputDataList = mutableListOf<OneQuestionOutputData>()
                        // URLs pair with ids by index, and one extra URL becomes the page image.
                        // Example: ids [a,b] and URLs [u1,u2,u3] give min 2, pairs (a,u1) and
                        // (b,u2), and imageUrl u3. URLs [u1] with ids [a,b] give one pair and a
                        // null imageUrl. Four URLs with two ids give two pairs; the rest are
                        // dropped and imageUrl is null.
                        val min = min(imageUrlList.size, ids.size)
                        for (i in 0 until min) {
                            outputDataList.add(OneQuestionOutputData(ids[i], imageUrlList[i]))
                        }
                        val imageUrl = if (imageUrlList.size == min + 1) imageUrlList[min] else null

                        val outputData = OnceCaptureOutputData(inputData?.pageId, imageUrl, outputDataList)
                        val outputJson = JsonUtils.toJson(outputData)
                        val intent = Intent()
                        intent.putExtra("key_output_data", outputJson)
                        // The selected mode is attached only in NormalMode; other modes return
                        // just the output JSON.
                        if(cameraMode == CameraMode.NormalMode){
                            intent.putExtra("key_common_mode_select_result", mode)
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    else -> {

                    }
                }
            }
        }

        observeOcrResult()
    }

    private fun observeOcrResult() {
        lifecycleScope.launch {
            viewModel.imageToTextState().collectLatest { state ->
                when (state) {
                    is ImageToTextState.ImageToTextStart -> {
                        // Unlike the upload dialogs, this one passes true as the third argument.
                        LoadingDialogManager.getInstance().showCancelable(fragmentManager, "识别中...", true)
                    }
                    is ImageToTextState.ImageToTextSuccess -> {
                        LoadingDialogManager.getInstance().dismiss()
                        val intent = Intent()
                        intent.putExtra("value_image_to_text", state.data)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                    is ImageToTextState.ImageToTextFailed -> {
                        LoadingDialogManager.getInstance().dismiss()
                        // On failure the activity stays open, so the user can confirm again.
                        ToastUtils.showToastAsync("识别失败，请稍后再试")
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun readIntentExtras() {
        screenRotation = intent.getIntExtra("key_screen_rotation", 0)
        // 180 is folded to 0, so the image is not rotated and the default tips layout is used.
        if (screenRotation == 180) {
            screenRotation = 0
        }
        agentId = intent.getStringExtra("agent_id") ?: ""
        imageUri = intent.getParcelableExtra("key_image_uri")
        mustGetQuestion = intent.getBooleanExtra("key_must_get_question", false)
        isMultiPartSecond = intent.getBooleanExtra("key_is_multi_part_second", false)
        needOcrQuestion = intent.getBooleanExtra("need_ocr_question", false)
        val inputRawString = intent.getStringExtra("key_input_data")
        try {
            // A parse failure is only logged, and the page continues with null input data.
            inputData = JsonUtils.fromJson(inputRawString, HandleCaptureInputPageData::class.java) as HandleCaptureInputPageData?
        } catch (e: Exception) {
            Logger.e("HandleCaptureImageActivity", "parse intent failed", e)
        }
        val cameraModeStr = intent.getStringExtra("key_camera_mode")
        if (cameraModeStr != null) {
            cameraMode = parseCameraMode(cameraModeStr)
        }
        val eduSourceInput = intent.getStringExtra("edu_source")
        if (eduSourceInput != null) {
            eduSource = eduSourceInput
        }
        if (cameraMode == CameraMode.ExMode) {
            if (isMultiPartSecond) {
                CameraReporter.reportSecondPartAdjustShow()
            } else {
                CameraReporter.reportFirstPartAdjustShow()
            }
        } else {
            CameraReporter.reportTotalConfirmShow(cameraMode)
        }

        // Started last, because the Glide callback reads screenRotation, cameraMode,
        // needOcrQuestion and inputData, all of which must be set first.
        loadImage(imageUri)
    }

    private fun loadImage(uri: Uri?) {
        // dontTransform clears any default transforms before the rotation is applied.
        // SIZE_ORIGINAL keeps full resolution, so resource.width and height are the rotated
        // bitmap's real pixels. The region view receives these alongside the displayed drawable
        // size.
        Glide.with(this)
            .asBitmap()
            .load(uri)
            .apply(RequestOptions().dontTransform().transform(RotateTransformation(screenRotation.toFloat())))
            .override(Target.SIZE_ORIGINAL)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean
                ): Boolean {
                    Logger.e("HandleCaptureImageActivity", "load image failed", e)
                    // Returning false leaves the failure to Glide's normal handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false here would let Glide set the resource on the target itself.
                    if (resource == null) {
                        return false
                    }
                    // onResourceReady returns true, which tells Glide the target is already
                    // handled, so the bitmap is set manually. This must happen before the drawable
                    // size is measured from ivImage.
                    binding.ivImage.setImageBitmap(resource)
                    val drawableSize = ImageUtils.getDrawableSize(binding.ivImage)

                    binding.regionView.cameraMode = cameraMode
                    
                    // doNotShowNumber 为 true 时不展示数字气泡
                    binding.regionView.doNotShowNumber = needOcrQuestion || !cameraMode.isNumberVisible
                    // Selecting a region hides the tips, and deselecting shows them again.
                    binding.regionView.setTouchChangeListener {
                        whenTouchStateChanged(it)
                    }

                    // Without a region list from the input, the overlay gets no preset regions.
                    inputData?.regionList?.let { regionList ->
                        // 按图片显示尺寸和旋转角度设置预选区域
                        binding.regionView.setRegionData(
                            drawableSize.first.toInt(),
                            drawableSize.second.toInt(),
                            screenRotation,
                            resource.width,
                            resource.height,
                            regionList
                        )
                    }
                    // Runs only after a successful load, so the tips stay in their XML state if
                    // loading fails.
                    adjustLayoutForRotation(drawableSize)
                    return true
                }
            })
            .into(binding.ivImage)
    }

    private fun adjustLayoutForRotation(drawableSize: Pair<Float, Float>) {
        when (screenRotation) {
            90 -> {
                // Posted so the tips view has measured width and height before its offset is
                // computed.
                binding.ivTips.post {
                    rotateLeftLayout()
                }
                binding.ivCancel.rotation = 90f
                binding.ivConfirm.rotation = 90f
            }

            270 -> {
                // For 270 the tips are re-anchored to the parent's end before being rotated the
                // other way.
                val constraintSet = ConstraintSet()
                constraintSet.clone(binding.root)
                constraintSet.clear(R.id.ivTips, ConstraintSet.START)
                constraintSet.connect(R.id.ivTips, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                constraintSet.applyTo(binding.root)
                binding.ivTips.post {
                    rotateRightLayout()
                }
                binding.ivCancel.rotation = -90f
                binding.ivConfirm.rotation = -90f
            }

            else -> {
                binding.ivTips.post {
                    adjustTipsLayout()
                }
            }
        }
    }

    private fun rotateLeftLayout() {
        binding.ivTips.rotation = 90f
        // Rotating about the centre swaps the visible width and height. The half-difference
        // realigns the rotated edge, and 16dp adds a margin. Example: a 300x100 px view at density
        // 3 gives (100-300)/2 + 48 = -52 px.
        binding.ivTips.translationX = ((binding.ivTips.height - binding.ivTips.width) / 2f) +
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    Resources.getSystem().displayMetrics
                )
        binding.ivTips.show()
    }

    private fun rotateRightLayout() {
        binding.ivTips.rotation = -90f
        // Mirror of rotateLeftLayout. The same 300x100 px view at density 3 gives (300-100)/2 - 48
        // = 52 px.
        binding.ivTips.translationX = ((binding.ivTips.width - binding.ivTips.height) / 2f) -
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    Resources.getSystem().displayMetrics
                )
        binding.ivTips.show()
    }

    private fun adjustTipsLayout() {
        val navHeight = getNavigationBarHeight()
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.root)
        // Clears both vertical anchors so only the bottom constraint below positions the tips
        // vertically.
        constraintSet.clear(R.id.ivTips, ConstraintSet.TOP)
        constraintSet.clear(R.id.ivTips, ConstraintSet.BOTTOM)
        constraintSet.connect(R.id.ivTips, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(
            R.id.ivTips,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            navHeight + TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                164f,
                Resources.getSystem().displayMetrics
            ).toInt()
        )
        constraintSet.applyTo(binding.root)
        binding.ivTips.show()
    }

    private fun whenTouchStateChanged(selected: Boolean) {
        binding.ivTips.setVisible(!selected)
    }

    private fun getNavigationBarHeight(): Int {
        // Window insets for the navigation bar exist only from API 30 (R).
        val insets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.rootWindowInsets?.getInsets(WindowInsets.Type.navigationBars())
        } else {
            null
        }
        // Returns 0 below API 30, or when the decor view has no root insets yet.
        return insets?.bottom ?: 0
    }

    private fun showModePopup() {
        // Created once and reused; the callback feeds the chosen mode into onOcrModeSwitch.
        if (modePopup == null) {
            modePopup = QuestionTypePopupWindow(this) { newMode -> onOcrModeSwitch(newMode) }
        }
        modePopup?.showAsDropDown(
            binding.llModeSwitch,
            -TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                28f,
                Resources.getSystem().displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                Resources.getSystem().displayMetrics
            ).toInt()
        )
        // Reported on every opening of the popup, not only on a mode change.
        CameraReporter.reportNormChangeShow(agentId)
    }

    private fun onOcrModeSwitch(newMode: Int) {
        // Choosing the current mode does nothing, so no click is reported and no views are
        // touched.
        if (mode == newMode) {
            return
        }
        mode = newMode
        when (mode) {
            1 -> {
                binding.tvMode.text = getString(R.string.camera_ocr_pic)
                // The reported index differs from the mode value: mode 1 reports 0, mode 2 reports
                // 1, and every other value reports 2.
                CameraReporter.reportNormChangeClick(agentId, 0)
            }
            2 -> {
                binding.tvMode.text = getString(R.string.camera_correct_homework)
                CameraReporter.reportNormChangeClick(agentId, 1)
            }
            else -> {
                binding.tvMode.text = getString(R.string.camera_solve_question)
                CameraReporter.reportNormChangeClick(agentId, 2)
            }
        }
        // Mode 1 hides the overlay and tips, and any other mode restores them.
        if (mode == 1) {
            binding.regionView.hide()
            binding.ivTips.hide()
        } else {
            binding.regionView.show()
            binding.ivTips.show()
        }
    }

    private fun submitCapture() {
        val drawable = binding.ivImage.drawable
        // Null when the drawable is not a BitmapDrawable, for example before loading has finished.
        // That null is passed on to the view model unchanged.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        // needOcrQuestion is checked before cameraMode, so it takes this path in every camera
        // mode.
        if (needOcrQuestion) {
            val bmpPath = viewModel.cropAndSave(this, bitmap, binding.regionView.getSelectedRegions(), screenRotation)
            if (bmpPath != null) {
                viewModel.uploadImage(this, bmpPath, eduSource)
            } else {
                ToastUtils.showToastResAsync(R.string.camera_handle_fail_tips)
            }
        } else {
            if (cameraMode == CameraMode.ExMode) {
                val bmpPath = viewModel.cropAndSave(this, bitmap, binding.regionView.getSelectedRegions(), screenRotation)
                if (bmpPath == null) {
                    ToastUtils.showToastResAsync(R.string.camera_handle_fail_tips)
                } else {
                    val ids = inputData?.ids ?: emptyList()
                    // Only the first input id is returned; with no ids the question id is "".
                    val questionId = if (ids.isNotEmpty()) {
                        ids[0]
                    } else {
                        ""
                    }
                    val intent = Intent()
                    intent.putExtra("key_result_uri", bmpPath)
                    intent.putExtra("key_result_question_id", questionId)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            } else if (cameraMode == CameraMode.NormalMode) {
                if (mode == 1) {
                    if (mustGetQuestion) {
                        val currentImageUri = imageUri
                        // This local comes from the parsed input data and shadows the agentId
                        // field, which is read from the "agent_id" extra.
                        val agentId = inputData?.agentId ?: ""
                        viewModel.handleImage(currentImageUri, agentId)
                    } else {
                        val intent = Intent()
                        // The image is returned uncropped, with select result 1.
                        intent.putExtra("key_result_uri", imageUri)
                        intent.putExtra("key_common_mode_select_result", 1)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                } else {
                    postCropSubmit(bitmap)
                }
            } else if (cameraMode.isSelectionMode) {
                postCropSubmit(bitmap)
            } else {
                val agentId = inputData?.agentId ?: ""
                // Camera modes outside normal and selection modes crop without a view snapshot, so
                // null is passed.
                viewModel.handleCrop(this, bitmap, binding.regionView.getSelectedRegions(), agentId, null, screenRotation)
            }
        }
    }

    private fun postCropSubmit(target: Bitmap?) {
        // The processing state is set first, and the capture is posted to run after this change
        // has been handed to the view.
        binding.regionView.setProcessing(true)
        binding.regionView.post {
            submitCroppedImage(target)
        }
    }

    private fun submitCroppedImage(target: Bitmap?) {
        // A rendered snapshot of the capture area is taken, in addition to the source bitmap.
        var snapshot = viewModel.captureViewBitmap(binding.flCaptureContent)
        // The snapshot is rotated back by the screen rotation so it matches the unrotated
        // orientation. For example, 90 becomes a -90 degree rotation; filtering is on.
        if (screenRotation != 0) {
            val matrix = Matrix()
            matrix.postRotate(-screenRotation.toFloat())
            snapshot = Bitmap.createBitmap(snapshot, 0, 0, snapshot.width, snapshot.height, matrix, true)
        }
        val agentId = inputData?.agentId ?: ""
        viewModel.handleCrop(this, target, binding.regionView.getSelectedRegions(), agentId, snapshot, screenRotation)
    }

    override fun finish() {
        // When an animation is needed, the real finish is deferred until the animation ends, so
        // the activity stays alive for its 500 ms.
        if (cameraMode.needsExitAnimation) {
            val exitAnimation = createExitAnimation()
            exitAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    finishWithoutAnimation()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            binding.root.startAnimation(exitAnimation)
        } else {
            super.finish()
        }
    }

    private fun finishWithoutAnimation() {
        super.finish()
        // Suppresses the window transition after the activity finishes.
        overridePendingTransition(0, 0)
    }

    private fun createExitAnimation(): Animation {
        val screenWidth = ScreenUtils.getScreenWidth(this)
        val px40 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            40f,
            Resources.getSystem().displayMetrics
        )
        val startX = binding.root.width / 2f
        val startY = binding.root.height / 2f + ScreenUtils.getStatusBarHeight(this)
        // The end height is computed from the screen width minus 74dp.
        val endY = screenWidth - TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            74f,
            Resources.getSystem().displayMetrics
        )
        
        val px30 = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            30f,
            Resources.getSystem().displayMetrics
        ).toInt()
        // Example: a 1080x2200 px root at density 3 with a 72 px status bar gives px40 = 120,
        // scale about 0.055, a start point of (540, 1172) and an end point of (225, 858), so the
        // view moves by (-315, -314).
        val endX = (binding.root.width / 2f - px30) / 2f

        val scale = px40 / binding.root.height
        
        // Shrinks both axes equally about the view's own centre.
        val scaleAnimation = ScaleAnimation(
            1f, scale, 1f, scale,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        
        val translateAnimation = TranslateAnimation(
            0f, endX - startX,
            0f, endY - startY
        )
        
        // Passing true makes both animations share the decelerate interpolator, and the duration
        // is set on the set.
        val animationSet = AnimationSet(true).apply {
            interpolator = DecelerateInterpolator()
            duration = 500
            addAnimation(scaleAnimation)
            addAnimation(translateAnimation)
        }
        
        return animationSet
    }
}
