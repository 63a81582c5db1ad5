/*
 * Hosts an image editing screen where the user paints a mask over a photo, then uploads the mask
 * and, when needed, the original photo, and hands the resulting erase request back to the caller.
 * The image either arrives as a URL in the launching intent or is picked from the album, checked
 * for format, size and aspect ratio, and cropped through UCrop when the ratio is too wide. The
 * enabled state of llRedo doubles as the "mask exists" flag that gates every clear request.
 * Clear-count text and the tap rule for starting a clear depend on the member status read from
 * AppConfig, the count loaded from AMServer, and a membership event delivered over EventBus.
 */
package com.torrator.qingyan.aiimage

import aiedit.AIEditViewModel
import aiedit.MaskStateListener
import aiedit.SliderListener
import android.Manifest
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.UploadResponseData
import com.torrator.qingyan.bean.aiimage.AIClearInfo
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment
import com.torrator.qingyan.core.widget.ucrop.UCrop
import com.torrator.qingyan.core.widget.ucrop.UcropRatioTypeDataSource
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.AMServer
import com.torrator.qingyan.pay.ActivateMemberActivity
import app.dialog.CustomAlertDialog
import app.dialog.LoadingDialogManager
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.logging.Logger
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import app.util.NetworkUtils
import app.util.UriUtils
import app.util3.AppConfig
import app.util3.AppContext
import util.ImageTypeChecker
import app.util3.CameraUtils
import app.util3.FileUploader
import app.util3.ImageUtils
import app.util3.JsonUtils
import app.util3.OpenVideoEvent
import util.SettingsNavigator
import app.util3.ToastUtils
import app.util3.Analytics
import app.util3.WindowUtils
import app.util3.throttleClicks
import app.util3.setVisible
import viewbinding.AiEditBinding

/**
 * Also receives EasyPermissions callbacks for the album permission request started in
 * checkAlbumPermissionAndOpen.
 */
class AIEditActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    companion object {
        private const val PERMISSION_REQUEST_CODE = 100
    }
    private lateinit var binding: AiEditBinding
    private lateinit var viewModel: AIEditViewModel
    /**
     * URL from the intent extra "image_uri"; when non-null it is sent as the original image and no
     * upload of a picked image is made.
     */
    private var imageUrl: String? = null
    private var fromAIImage: Boolean = false
    /**
     * Current album or crop selection; set to null whenever a check rejects the image, which makes
     * updateImageViewState show the empty panel again.
     */
    private var selectedImageUri: Uri? = null
    private var disposable: Disposable? = null
    private var permissionInfoDialog: PermissionsDescriptionDialogFragment? = null

    /**
     * Filled by checkAlbumPermissionAndOpen before any permission request, so openImageAlbum can
     * read it; reading it earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var openImageAlbumParams: Array<String>

    private lateinit var albumLauncher: ActivityResultLauncher<Intent>

    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    /**
     * Stays 0 until loadClearTimes succeeds, so until then a tap on tvStartClear by a user whose
     * member status is not 2 opens ActivateMemberActivity instead of clearing.
     */
    private var clearTimes = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AiEditBinding.inflate(layoutInflater)
        setContentView(binding.root)

        viewModel = ViewModelProvider(this).get(AIEditViewModel::class.java)

        // Applies the same mask guard as the tvStartClear tap handler, but skips the member status
        // and clearTimes check done there.
        viewModel.clearEvent().observe(this) {
            // 无编辑画笔时，不进行消除请求
            if (!binding.llRedo.isEnabled) {
                ToastUtils.showToastResAsync(R.string.ai_clear_no_doodling_input_tips)
                return@observe
            }
            startClear()
        }

        // Paired with the unregister in onDestroy; onVipEvent is the subscriber method.
        EventBus.getDefault().register(this)
        setupStatusBar()
        // Must run before initView, which reads imageUrl and fromAIImage, and after viewModel is
        // assigned, since it pushes fromAIImage into it.
        readIntentExtras()
        // Launchers are registered in onCreate, as the Activity Result API requires registration
        // before the activity is started.
        initLauncher()
        initView()
        initListener()
        initData()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        super.onDestroy()
    }

    fun initData() {
        // With member status 2 the count is never fetched, and clearTimes stays 0 without blocking
        // a clear.
        if (AppConfig.getInstance().getMemberStatus() != 2) {
            loadClearTimes()
        }
    }

    private fun loadClearTimes() {
        AMServer.getAIClearTimes(object : AMRetrofitCallback<AIClearInfo>() {
            override fun failed(errorCode: Int, errorMsg: String) {
                Logger.debug("AIEditActivity", "getAIClearTimes failed errorCode:$errorCode" + "errorMsg:$errorMsg")
            }

            override fun success(data: AIClearInfo) {
                // overCount is the remaining number of clears that the tap handler compares
                // against 0.
                clearTimes = data.overCount
                if (AppConfig.getInstance().getMemberStatus() == 2) {
                    binding.tvStartClear.text = getString(R.string.start_clear)
                } else {
                    // 剩余消除次数
                    if (clearTimes == 0) {
                        binding.tvStartClear.text =
                            getString(R.string.upgrade_vip_start_clear)
                    } else {
                        // For example overCount 3 and totalCount 5 are formatted into
                        // ai_clear_remain_times as the remaining and total counts; a failed
                        // request only logs and leaves the label set by initView.
                        binding.tvStartClear.text =
                            getString(R.string.ai_clear_remain_times, clearTimes, data.totalCount)
                    }
                }
            }
        })
    }

    fun initView() {
        setupEmptyBackground()
        // aiDrawLabel is shown only when the screen was not opened with from_ai_image set.
        binding.aiDrawLabel.setVisible(!fromAIImage)
        binding.editContainer.setDrawImage(imageUrl)
        // Starts disabled because no mask exists yet; the MaskStateListener below re-enables it
        // once strokes exist.
        binding.llRedo.setAlpha(0.5f)
        binding.llRedo.setEnabled(false)

        if (AppConfig.getInstance().getMemberStatus() == 2) {
            binding.tvStartClear.text = getString(R.string.start_clear)
        } else {
            binding.tvStartClear.text = getString(R.string.upgrade_vip_start_clear)
        }
    }

    fun initListener() {
        binding.ivClose.throttleClicks {
            Analytics.getInstance().sendClick("aidrawing","edit_close_click")
            finish()
        }

        // llRedo triggers editContainer.redo and is also read as the mask-present flag by the
        // clear paths.
        binding.llRedo.throttleClicks {
            binding.editContainer.redo()
        }
        binding.ivPaint.throttleClicks {
            selectPaintTool(true)
        }
        binding.ivEraser.throttleClicks {
            selectPaintTool(false)
        }
        // Keeps llRedo's alpha and enabled state in step with whether the edit container currently
        // holds a mask.
        binding.editContainer.setMaskStateListener(object : MaskStateListener {
            override fun onMaskChanged(hasMask: Boolean) {
                if (hasMask) {
                    binding.llRedo.setAlpha(1f)
                    binding.llRedo.setEnabled(true)
                } else {
                    binding.llRedo.setAlpha(0.5f)
                    binding.llRedo.setEnabled(false)
                }
            }
        })

        // Width changes are forwarded while dragging; onSliderTouchEnd is sent only when the touch
        // is released.
        binding.slider.setListener(object : SliderListener {
            override fun onTouchChanged(isTouching: Boolean) {
                if (!isTouching) {
                    binding.editContainer.onSliderTouchEnd()
                }
            }

            override fun onProgressChanged(progress: Int) {
                binding.editContainer.setPaintWidth(progress)
            }
        })

        // Upgrade path only when the member status is not 2 and no clears remain; otherwise the
        // click is logged and the mask guard applies before startClear.
        binding.tvStartClear.throttleClicks {
            if (AppConfig.getInstance().getMemberStatus() != 2 && clearTimes == 0) {
                val intent = Intent(this, ActivateMemberActivity::class.java)
                intent.putExtra("from", "aiEdit")
                intent.putExtra("param_pay_source", "vip_app_image_big_picture")
                startActivity(intent)
            } else {
                Analytics.getInstance().sendClick("aidrawing","edit_eliminate_click")
                // 无编辑画笔时，不进行消除请求
                if (!binding.llRedo.isEnabled) {
                    ToastUtils.showToastResAsync(R.string.ai_clear_no_doodling_input_tips)
                    return@throttleClicks
                }
                startClear()
            }
        }
        // The empty panel is the only album entry point on this screen.
        binding.flEmpty.throttleClicks {
            checkAlbumPermissionAndOpen()
        }
    }

    fun initLauncher() {
        albumLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onAlbumResult(it)
            }

        cropLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                onCropResult(it)
            }
    }

    /**
     * Only result code UCrop.RESULT_CROP takes the crop output. Any other result re-checks the previous
     * selectedImageUri with fromCrop = true. That URI is the over-long album pick, so it is
     * cleared and the empty state returns. A RESULT_CROP result with no data does nothing.
     */
    private fun onCropResult(result: ActivityResult) {
        if (result.resultCode == UCrop.RESULT_CROP) {
            result.data?.let {
                // The crop output replaces the selection and is checked with fromCrop false, so an
                // output whose ratio still exceeds 2 opens the crop screen again.
                selectedImageUri = UCrop.getOutput(it)
                handleSelectedImage(selectedImageUri)
            }
        } else {
            handleSelectedImage(selectedImageUri, true)
        }
    }

    private fun onAlbumResult(result: ActivityResult) {
        // Cancelled picks and results without a data URI are ignored and leave the current
        // selection untouched.
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let {
                selectedImageUri = it
                // Only album picks enforce the 500 px minimum; crop outputs skip it.
                handleSelectedImage(it, checkMinSize = true)
            }
        }
    }

    /**
     * Runs the checks in order: null URI, gif/tiff path suffix, ImageTypeChecker, minimum size,
     * then aspect ratio; the first failure returns early, and only an image passing all of them is
     * shown via updateImageViewState.
     */
    private fun handleSelectedImage(
        uri: Uri?,
        fromCrop: Boolean = false,
        checkMinSize: Boolean = false,
    ) {
        if (uri == null) {
            ToastUtils.showToastOnMain(this, "请选择图片")
            return
        }

        // The suffix test is case-sensitive; a file it misses still goes through ImageTypeChecker
        // next.
        val path = UriUtils.getFilePath(this, uri)
        if (!path.isNullOrEmpty() && (path.endsWith(".gif") || path.endsWith(".tiff"))) {
            selectedImageUri = null
            ToastUtils.showToastOnMain(this, "不支持该格式文件，请尝试其他格式")
            return
        }

        val isUnSupportFormat = ImageTypeChecker.isUnsupportedImage(this, uri)
        if (isUnSupportFormat) {
            selectedImageUri = null
            ToastUtils.showToastOnMain(this, "不支持该格式文件，请尝试其他格式")
            return
        }
        // Width and height come from the file path, so they are the stored pixel size as reported
        // by ImageUtils.getImageSize.
        val size = ImageUtils.getImageSize(path)
        val width = size.first
        val height = size.second
        // Each side is tested on its own; 480 x 2000 fails on width before any ratio is computed.
        if (checkMinSize) {
            if (width < 500) {
                selectedImageUri = null
                // 选择模式，最短边小于500px，提示用户选择新图
                ToastUtils.showToastResAsync(R.string.pic_too_small_tips)
                updateImageViewState()
                return
            }
            if (height < 500) {
                selectedImageUri = null
                // 选择模式，最短边小于500px，提示用户选择新图
                ToastUtils.showToastResAsync(R.string.pic_too_small_tips)
                updateImageViewState()
                return
            }
        }
        // Ratio is illegal when either side is more than twice the other: 1000 x 1500 gives 1.5
        // and passes, 600 x 1300 gives about 2.17 and fails; exactly 2.0 passes. A reported height
        // of 0 makes the first division Infinity, so the ratio counts as illegal.
        val isRatioIllegal =
            (width * 1.0f / height) > 2.0f ||
                (height * 1.0f / width) > 2.0f

        if (isRatioIllegal) {
            // fromCrop is true only for a non-crop result, where the previous selection is
            // re-checked; it is dropped instead of opening the cropper again.
            if (fromCrop) {
                // 裁剪模式，比例非法，不再裁剪
                selectedImageUri = null
                updateImageViewState()
            } else {
                // 选择模式，比例非法，提示用户，并进行裁剪
                ToastUtils.showToastResAsync(R.string.pic_width_height_ratio_illegal)
                // selectedImageUri keeps the uncropped pick so onCropResult can re-check it when
                // the crop is not completed.
                gotoEditPage(uri)
            }
            return
        }
        // 正常显示
        selectedImageUri = uri
        updateImageViewState()
    }

    /**
     * Builds a UCrop request for the given image and starts it through cropLauncher; any exception
     * while preparing or starting shows a toast and leaves the selection as it was.
     */
    fun gotoEditPage(uri: Uri?) {
        uri ?: return
        val path = UriUtils.getFilePath(this, uri)
        val ratioType = ImageUtils.getImageEditType(path, 500)
        try {
            val file =
                File(externalCacheDir, "Pictures").apply {
                    if (!exists()) {
                        mkdir()
                    }
                }
            // Timestamp-named file in the external cache Pictures folder, so repeated crops do not
            // overwrite each other.
            val toUri = Uri.fromFile(File(file, "${System.currentTimeMillis()}_acme.jpg"))

            val options = UCrop.Options()
            options.setHideBottomControls(true)
            options.setCircleDimmedLayer(false)
            options.setShowCropGrid(false)
            options.setCropFrameColor(Color.TRANSPARENT)

            options.setStatusBarColor(resources.getColor(R.color.qingying_black))

            val size = ImageUtils.getImageSize(path)
            val width = size.first
            val height = size.second
            // ratioType comes from ImageUtils.getImageEditType with 500, and
            // UcropRatioTypeDataSource turns it plus the real size into the X and Y ratio passed
            // to withAspectRatio.
            val aspectRatioXY = UcropRatioTypeDataSource.aspectRatioXY(ratioType, width, height)
            // 输出比例
            val ratioX = aspectRatioXY.first
            val ratioY = aspectRatioXY.second

            // 是否超出原比例
            val isSupportOriginModel =
                (
                    (width * 1.0f / height) > 2.0f ||
                        (height * 1.0f / width) > 2.0f
                )
            Logger.debug(
                "AIEditActivity",
                ",origin input path:" + uri.path + ", output path:" + toUri.path,
            )
            val uCrop =
                UCrop
                    .of(uri, toUri)
                    .withOptions(options)
                    .withAspectRatioType(ratioType)
                    .withUCropwithOriginImageWidthAndHeight(width, height)
                    .withIsSupportOriginUnUsed(isSupportOriginModel)
                    .withFrom("upload")
                    .withAspectRatio(ratioX, ratioY)
            // The result returns through cropLauncher to onCropResult.
            uCrop.start(cropLauncher, this)
        } catch (e: Exception) {
            Logger.error("AIEditActivity", " failed to gotoEditPage.", e)
            ToastUtils.showToastAsync("图片加载失败")
        }
    }

    /**
     * Shows the edit container with the selected image and hides the empty panel and viewMask, or
     * the reverse when there is no selection.
     */
    private fun updateImageViewState() {
        if (selectedImageUri != null) {
            binding.flEmpty.visibility = View.GONE
            binding.editContainer.visibility = View.VISIBLE
            binding.editContainer.setDrawImage(selectedImageUri.toString())
            binding.viewMask.visibility = View.GONE
        } else {
            binding.flEmpty.visibility = View.VISIBLE
            binding.editContainer.visibility = View.GONE
            binding.viewMask.visibility = View.VISIBLE
        }
    }

    /**
     * Picks the permission set by CameraUtils.isPhotoPickerSupported, opens the album at once when
     * all are held, and otherwise requests them with a description dialog.
     */
    private fun checkAlbumPermissionAndOpen() {
        val title: String
        val message: String
        val tag: String
        if (CameraUtils.isPhotoPickerSupported()) {
            openImageAlbumParams = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            title = "相册权限使用说明"
            message = "请授权相册权限，以便上传图片"
            tag = "tag_album_permission_info"
        } else {
            openImageAlbumParams =
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                )
            title = "媒体权限使用说明"
            message = "请授权相册权限，以便上传图片"
            tag = "tag_write_storage_permission_info"
        }

        if (EasyPermissions.hasPermissions(this, *openImageAlbumParams)) {
            CameraUtils.openPhotoAlbum(albumLauncher)
        } else {
            // The description dialog is shown only when EasyPermissions reports no permission in
            // the set as denied before; it is closed in onRequestPermissionsResult.
            if (!EasyPermissions.somePermissionDenied(this, *openImageAlbumParams)) {
                permissionInfoDialog = PermissionsDescriptionDialogFragment.showInManager(
                        supportFragmentManager,
                        title,
                        message,
                        tag,
                    )
            }

            // 权限未授权，则请求权限
            val request =
                PermissionRequest.Builder(
                    this,
                    PERMISSION_REQUEST_CODE,
                    *openImageAlbumParams,
                ).setRationale(message).build()
            // On a full grant EasyPermissions calls openImageAlbum through the annotation; a
            // denial goes to onPermissionsDenied.
            EasyPermissions.requestPermissions(request)
        }
    }

    fun dismissCameraPermissionInfoDialog() {
        permissionInfoDialog?.dismiss()
        permissionInfoDialog = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The description dialog is dismissed before EasyPermissions dispatches the result, so it
        // never overlaps the denial dialog.
        dismissCameraPermissionInfoDialog()
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Re-checks the permissions before opening, since EasyPermissions invokes this method only
     * after the request with PERMISSION_REQUEST_CODE is fully granted.
     */
    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
    fun openImageAlbum() {
        if (EasyPermissions.hasPermissions(this, *openImageAlbumParams)) {
            CameraUtils.openPhotoAlbum(albumLauncher)
        }
    }

    /**
     * Left empty because opening the album after a grant is handled by openImageAlbum.
     */
    override fun onPermissionsGranted(
        requestCode: Int,
        perms: List<String>,
    ) {
    }

    override fun onPermissionsDenied(
        requestCode: Int,
        perms: List<String>,
    ) {
        // Only a permanent denial leads to the dialog, whose positive button opens the app
        // settings; an ordinary denial shows nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            CustomAlertDialog(this)
                .build()
                .reset()
                .setTitle("相册权限未开启")
                .setMessage("请授权相册权限，以便上传图片")
                .setNegativeButton(
                    "取消",
                    R.color.phone_code_resend,
                    null,
                ).setPositiveButton("去打开", R.color.phone_code_resend) { openSettings(it) }
                .show()
        }
    }

    private fun setupStatusBar() {
        WindowUtils.setLightStatusBar(this.window, false)
        this.window.statusBarColor = getColor(R.color.black)
    }

    private fun readIntentExtras() {
        imageUrl = intent.getStringExtra("image_uri")
        fromAIImage = intent.getBooleanExtra("from_ai_image", false)
        // The view model receives the flag before initView runs.
        viewModel.updateFromAIImage(fromAIImage)
        Logger.info("AIEditActivity", "load image url: $imageUrl, fromAIImage: $fromAIImage")
    }

    private fun setupEmptyBackground() {
        val colors =
            intArrayOf(
                resources.getColor(R.color.ai_edit_empty_bg_gradient1),
                resources.getColor(R.color.ai_edit_empty_bg_gradient2),
            )
        val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
        // Corner radius is 20 dp converted with the system display metrics; the gradient runs left
        // to right between the two resource colors.
        gradient.cornerRadius =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                Resources.getSystem().displayMetrics,
            )

        binding.flEmpty.background = gradient
        // The empty panel and viewMask show only when no image URL came in the intent; the edit
        // container shows otherwise.
        binding.flEmpty.setVisible(imageUrl.isNullOrEmpty())
        binding.editContainer.setVisible(!imageUrl.isNullOrEmpty())
        binding.viewMask.setVisible(imageUrl.isNullOrEmpty())
    }

    /**
     * Moves the highlight background and selected icon to the chosen tool and switches the
     * container's eraser mode to match.
     */
    private fun selectPaintTool(isPaint: Boolean) {
        if (isPaint) {
            binding.ivPaint.setBackground(
                AppCompatResources.getDrawable(this, R.drawable.bg_color_white_raduis122),
            )
            binding.ivEraser.setBackground(null)
            binding.ivPaint.setImageResource(R.drawable.icon_paint_selected)
            binding.ivEraser.setImageResource(R.drawable.icon_eraser_unselected)
            binding.editContainer.setEraserMode(false)
        } else {
            binding.ivPaint.setBackground(null)
            binding.ivEraser.setBackground(
                AppCompatResources.getDrawable(this, R.drawable.bg_color_white_raduis122),
            )
            binding.ivPaint.setImageResource(R.drawable.icon_paint_unselected)
            binding.ivEraser.setImageResource(R.drawable.icon_eraser_selected)
            binding.editContainer.setEraserMode(true)
        }
    }

    /**
     * Saves the container's mask bitmap as a timestamp-named file on the IO dispatcher; returns
     * null when there is no bitmap or saving fails.
     */
    private suspend fun buildMaskFile(): File? =
        withContext(Dispatchers.IO) {
            val maskBitmap = binding.editContainer.getModifyReferenceBitmap() ?: return@withContext null
            val directory =
                File(externalCacheDir, "Pictures").apply {
                    if (!exists()) {
                        mkdirs()
                    }
                }

            val maskFile = File(directory, "${System.currentTimeMillis()}_acme.jpg")
            val saved = ImageUtils.saveBitmap(maskBitmap, maskFile)
            if (saved) maskFile else null
        }

    private fun buildEraseParams(
        maskUrl: String?,
        originUrl: String?,
    ): String =
        JSONObject()
            .apply {
                put("image_url", originUrl ?: imageUrl)
                put("aspect_ratio", binding.editContainer.getPhotoViewRatio())
                put("mask_url", maskUrl)
                put("editType", "erase_img")
            }.toString()

    /**
     * Stops with a toast when there is no network, otherwise shows a loading dialog and runs
     * uploadAndBuildResult under a 10 second limit.
     */
    private fun startClear() {
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("网络错误，请检查网络设置")
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            runBlocking {
                LoadingDialogManager.getInstance().show(fragmentManager, "处理中...")
                try {
                    // The 10 000 ms limit covers the mask save and both uploads together; on
                    // expiry the work is cancelled and the busy toast is shown.
                    withTimeout(10000) {
                        uploadAndBuildResult()
                    }
                } catch (timeoutEx: TimeoutCancellationException) {
                    ToastUtils.showToastAsync("星语正在忙碌中，请稍后再试")
                    Logger.error("AIEditActivity", "uploadFileAndConstructResult timeout error", timeoutEx)
                } catch (e: Exception) {
                    Logger.error("AIEditActivity", "unPredicate exception", e)
                } finally {
                    // The dialog is dismissed on every exit path, including success where
                    // uploadAndBuildResult has already dismissed it.
                    LoadingDialogManager.getInstance().dismiss()
                }
            }
        }
    }

    private suspend fun uploadOriginalImage(): Response? {
        val inputPath = UriUtils.getFilePath(this@AIEditActivity, selectedImageUri)
        val inputFile = File(inputPath)
        // Passes the picked file with the value 2,097,152 (2 x 1024 x 1024) and the selected URI
        // to FileUploader.compressAndUpload.
        return FileUploader.compressAndUpload(
            this@AIEditActivity,
            inputFile,
            2 * 1024 * 1024L,
            selectedImageUri!!,
        )
    }

    /**
     * Builds the erase request and closes the screen. The original-image upload starts first and
     * runs while the mask file is written. It only happens when no image URL came in the intent
     * and the user picked an image. A failed upload shows a toast and keeps the screen open;
     * otherwise the screen returns RESULT_OK.
     */
    private suspend fun CoroutineScope.uploadAndBuildResult() {
        // When this stays null, originUrl remains the intent imageUrl, which may itself be null.
        val originUploadDeferred =
            if (imageUrl == null && selectedImageUri != null) {
                async { uploadOriginalImage() }
            } else {
                null
            }
        // Both tasks run as children of the withTimeout scope, so a timeout cancels them together.
        val maskFileDeferred = async { buildMaskFile() }

        val maskFile = maskFileDeferred.await()
        var maskUrl = ""
        var originUrl: String? = imageUrl
        if (maskFile != null) {
            // The mask upload starts only after the mask file exists and is awaited at once, while
            // the original upload keeps running.
            val maskResponse = async { FileUploader.uploadPng(maskFile) }.await()
            if (maskResponse != null && maskResponse.isSuccessful) {
                val body = maskResponse.body?.string()
                if (!body.isNullOrEmpty()) {
                    Logger.info("AIEditActivity", body)
                    val responseData: UploadResponseData? =
                        JsonUtils.fromJson(body, UploadResponseData::class.java)
                    if (responseData != null && responseData.status == 0 && responseData.result != null) {
                        // A response counts as a success only when HTTP succeeded, the body
                        // parses, status is 0 and result is present; anything else leaves maskUrl
                        // empty.
                        maskUrl = responseData.result.file_url ?: ""
                    }
                }
            }
            maskResponse?.body?.close()
        }

        // The original upload is awaited only after the mask upload finishes, and it passes the
        // same success test as the mask response.
        val uploadResponse = originUploadDeferred?.await()
        if (uploadResponse != null && uploadResponse.isSuccessful) {
            val body = uploadResponse.body?.string()
            if (!body.isNullOrEmpty()) {
                Logger.info("AIEditActivity", body)
                val responseData: UploadResponseData? =
                    JsonUtils.fromJson(body, UploadResponseData::class.java)
                if (responseData != null && responseData.status == 0 && responseData.result != null) {
                    originUrl = responseData.result.file_url
                }
            }
        }
        uploadResponse?.body?.close()

        // A missing mask bitmap skips the mask check, so the request can go out with an empty
        // mask_url; only an attempted upload that produced no URL counts as a failure.
        if ((maskFile != null && maskUrl.isEmpty()) ||
            (originUploadDeferred != null && originUrl.isNullOrEmpty())
        ) {
            ToastUtils.showToastAsync("图片上传失败，请稍后再试")
            return
        }

        // Result and finish run on the main dispatcher; the caller reads the JSON from the
        // "result_info" extra.
        withContext(Dispatchers.Main) {
            LoadingDialogManager.getInstance().dismiss()
            setResult(
                RESULT_OK,
                Intent().putExtra("result_info", buildEraseParams(maskUrl, originUrl)),
            )
            finish()
        }
    }

    /**
     * The view argument from the dialog button is not used.
     */
    private fun openSettings(view: View) {
        SettingsNavigator(this).openAppSettings()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVipEvent(openVideoEvent: OpenVideoEvent) {
        val eventType = openVideoEvent.action
        if (eventType.isNullOrEmpty()) {
            return
        }
        // Matches the pay source put on the upgrade intent in initListener; only the label
        // changes, and the next tap reads the member status again from AppConfig.
        if (eventType == "open_vip_sucess" &&
            openVideoEvent.source == "vip_app_image_big_picture"
        ) {
            binding.tvStartClear.text = getString(R.string.start_clear)
        }
    }
}
