/*
 * Lets the user pick a photo from the album, optionally crop it, choose one reference entry from a
 * horizontal list fetched over the network, and return the image uri plus the chosen entry's key
 * and label to the caller. onCreate registers the two result launchers, reads any incoming uri and
 * label, builds the list, then requests the reference data. The shared imageUri field drives the
 * screen: applyImage is where picked, passed-in and cropped images are accepted or rejected, and
 * refreshImageViews enables crop and confirm only while it is non-null. Album access goes through
 * requestAlbumPermission, then onRequestPermissionsResult, and reaches openImageAlbum once the
 * permissions are granted.
 */
package com.torrator.qingyan.home.quaderio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.torrator.qingyan.BaseActivity
import com.torrator.qingyan.R
import com.torrator.qingyan.bean.agent.AIImageData
import com.torrator.qingyan.bean.agent.ReferenceImageData
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment
import com.torrator.qingyan.core.widget.ucrop.UCrop
import com.torrator.qingyan.core.widget.ucrop.UcropRatioTypeDataSource
import com.torrator.qingyan.network.AMRetrofitCallback
import com.torrator.qingyan.network.getAIImageData
import app.agent.reference.ReferenceImageAdapter
import databinding.ActivityReferenceImageBinding
import app.ui.widget.EdgeSpacingDecoration
import app.dialog.CustomAlertDialog
import app.util.UriUtils
import app.logging.Logger
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import app.util3.BottomSheetMenu
import app.util3.CameraUtils
import app.util3.ImageUtils
import app.util3.ToastUtils
import app.util3.Analytics
import app.util3.WindowUtils
import app.util3.throttleClicks
import java.io.File

/**
 * Implements EasyPermissions.PermissionCallbacks so that EasyPermissions can report denied and
 * granted permission results back to this activity.
 */
class ReferenceImageActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    companion object {
        private const val TAG = "ReferenceImageActivity"

        private const val SPACING_DP = 18
        private const val LINE_WIDTH_DP = 2
        private const val RC_PERM_WRITE_IMAGE: Int = 1000

        /**
         * These keys serve both directions. EXTRA_IMAGE_URI and EXTRA_LABEL are read from the
         * launching intent and written again on confirm. EXTRA_KEY is only written to the result.
         */
        const val EXTRA_IMAGE_URI = "image_uri"
        const val EXTRA_LABEL = "reference_image_label"
        const val EXTRA_KEY = "reference_image_key"

    }

    private lateinit var binding: ActivityReferenceImageBinding
    private val adapter = ReferenceImageAdapter()

    /**
     * A null value means no usable image. In that state refreshImageViews disables crop and
     * confirm and shows the placeholder.
     */
    private var imageUri: Uri? = null
    /**
     * Set only when the launching intent also carries a uri. It is used once, when the reference
     * list arrives, to preselect the entry with this label.
     */
    private var imageLabel: String? = null

    /**
     * Kept so the explanation dialog can be dismissed as soon as the system permission result
     * comes back.
     */
    private var permissionInfoDialog: PermissionsDescriptionDialogFragment? = null

    // Set here as well as in requestAlbumPermission, so a page recreated while the system
    // dialog is open still has the set when the grant arrives in openImageAlbum.
    private var openImageAlbumParams: Array<String> = if (CameraUtils.isPhotoPickerSupported()) {
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    /**
     * Both launchers are assigned in initLauncher during onCreate, before any click handler can
     * use them.
     */
    private lateinit var albumLauncher: ActivityResultLauncher<Intent>
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReferenceImageBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initStatusBar()
        // Launchers have to be registered before the activity reaches STARTED, so this runs inside
        // onCreate, ahead of the listeners that launch them.
        initLauncher()
        val intent = intent
        // Runs after the binding is inflated because applyImage touches views. It also runs before
        // loadReferenceImages, so imageLabel is already set when the list callback arrives.
        readIntentExtras(intent)
        initView()
        initListener()
        loadReferenceImages()
    }

    override fun onResume() {
        super.onResume()
        Analytics.getInstance().sendPageView("aidrawing", "reference_exposure")
    }

    private fun initStatusBar() {
        WindowUtils.setLightStatusBar(window, false)
        window.statusBarColor = getColor(R.color.black)
    }

    /**
     * If the permission set is already held, the album opens at once. Otherwise the explanation
     * dialog is shown only while none of the permissions has been denied before, and the system
     * request is made in both cases. The outcome arrives in onRequestPermissionsResult.
     */
    private fun requestAlbumPermission() {
        val titleId: String
        val permissionTipId: String

        if (CameraUtils.isPhotoPickerSupported()) {
            openImageAlbumParams = arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
            titleId = "相册权限使用说明"
            permissionTipId = "tag_album_permission_info"
        } else {
            openImageAlbumParams = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            titleId = "媒体权限使用说明"
            permissionTipId = "tag_write_storage_permission_info"
        }

        if (EasyPermissions.hasPermissions(this, *openImageAlbumParams)) {
            CameraUtils.openPhotoAlbum(albumLauncher)
        } else {
            if (!EasyPermissions.somePermissionDenied(this, *openImageAlbumParams)) {

                permissionInfoDialog = PermissionsDescriptionDialogFragment.showInManager(
                    supportFragmentManager,
                    titleId,
                    "请授权相册权限，以便上传图片",
                    permissionTipId
                )
            }
            val perms = PermissionRequest.Builder(
                this,
                RC_PERM_WRITE_IMAGE,
                *openImageAlbumParams  // 注意这里用了展开符 *
            ).setRationale("请授权相册权限，以便上传图片").build()
            EasyPermissions.requestPermissions(perms)
        }
    }

    /**
     * Without a uri extra the label is ignored as well, and the screen starts empty.
     */
    private fun readIntentExtras(intent: Intent) {
        val uri = intent.getParcelableExtra<Uri>(EXTRA_IMAGE_URI)
        if (uri == null) {
            Logger.d(TAG, "currentUri is null")
        } else {
            imageUri = uri
            imageLabel = intent.getStringExtra(EXTRA_LABEL)
            // applyImage can clear imageUri again when the file path ends in ".gif".
            applyImage(uri, fromPicker = true)
        }
    }

    /**
     * Keeps only references with category 1 and marks one as selected. For example, with labels A
     * and B and imageLabel "B", B is selected. With imageLabel "C" or null, A is selected. An
     * empty filtered list selects nothing, so confirm returns an empty key and label. On failure
     * the error is only logged and the list stays empty.
     */
    private fun loadReferenceImages() {
        getAIImageData().enqueue(object : AMRetrofitCallback<AIImageData>() {
            override fun success(data: AIImageData) {
                val itemList: ArrayList<ReferenceImageData> = ArrayList()
                val ll =
                    data.references.filter { o-> o.category==1 }.toList()
                itemList.addAll(ll)
                if (!itemList.isEmpty()) {
                    val selected =
                        if (imageLabel.isNullOrEmpty()) null else itemList.firstOrNull { it.label == imageLabel }
                    if (selected == null) {
                        itemList[0].selected = true
                    } else {
                        selected.selected = true
                    }
                }
                adapter.setList(itemList)
            }

            override fun failed(errorCode: Int, errorMsg: String?) {
                Logger.d(TAG, "getReferenceImageData failed. errorCode:$errorCode, errorMsg:$errorMsg")
            }
        })
    }


    /**
     * The dp values are converted with the system display metrics and truncated by toInt. For
     * example, at density 3.0, 18dp becomes 54px and 2dp becomes 6px.
     */
    private fun initView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        binding.recyclerView.adapter = adapter

        val spacingPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            SPACING_DP.toFloat(),
            Resources.getSystem().displayMetrics
        ).toInt()

        val spacingLeft = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            SPACING_DP.toFloat(),
            Resources.getSystem().displayMetrics
        ).toInt()

        val lineWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            LINE_WIDTH_DP.toFloat(),
            Resources.getSystem().displayMetrics
        ).toInt()


        binding.recyclerView.addItemDecoration(
            EdgeSpacingDecoration(
                spacingPx, spacingLeft, lineWidth
            )
        )

        // Brings the buttons and preview in line with whatever imageUri readIntentExtras has
        // already set.
        refreshImageViews()
    }

    private fun initListener() {
        binding.llCrop.throttleClicks {
            gotoEditPage(imageUri)
        }
        binding.llReplace.throttleClicks {
            requestAlbumPermission()
        }
        binding.tvCancel.throttleClicks {
            Analytics.getInstance().sendClick("aidrawing", "reference_quit_click")
            finish()
        }
        // Confirm is enabled only while imageUri is non-null, so the result carries a uri. The key
        // and label fall back to "" when no list entry is selected.
        binding.tvConfirm.throttleClicks {
            Analytics.getInstance().sendClick("aidrawing", "reference_confirm_click")
            val selectedItem = adapter.getSelectedItem()
            setResult(
                Activity.RESULT_OK,
                Intent()
                    .putExtra(EXTRA_IMAGE_URI, imageUri)
                    .putExtra(EXTRA_KEY, selectedItem?.key ?: "")
                    .putExtra(EXTRA_LABEL, selectedItem?.label ?: "")
            )
            finish()
        }
    }

    private fun initLauncher() {
        // Only an OK result that carries a data uri changes the image. A cancel leaves the current
        // image as it is.
        albumLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val data = result.data
                if (data != null && data.data != null) {
                    imageUri = data.data
                    applyImage(data.data, fromPicker = true)
                }
            }
        }

        cropLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // 99: the crop page finished and returned the cropped image
                99 -> {
                    val data = result.data
                    if (data != null) {
                        // The cropped output replaces imageUri before applyImage checks it.
                        imageUri = UCrop.getOutput(data)
                        applyImage(imageUri)
                    }
                }
                else -> {
                    // Any other result code, such as a cancel, re-applies the current imageUri, so
                    // the pre-crop image stays on screen.
                    applyImage(imageUri, true)
                }
            }
        }
    }

    /**
     * The crop output goes to a new file named by the current millisecond time, under a "Pictures"
     * folder in the app's external files directory. Any exception raised while preparing the crop
     * is caught here, including a NullPointerException from a !! on the edit type or the image
     * size, and it ends in a log entry and a toast.
     */
    private fun gotoEditPage(sourceUri: Uri?) {
        if (sourceUri == null) {
            return
        }
        val filePath = UriUtils.getFilePath(this, sourceUri)
        val editImageType = ImageUtils.getImageEditType(filePath)
        try {
            val outDir = File(getExternalFilesDir(null), "Pictures")
            if (!outDir.exists()) {
                // mkdir creates only this one folder level; it does not create missing parent
                // directories.
                outDir.mkdir()
            }
            val saveUri = Uri.fromFile(
                File(
                    outDir,
                    (System.currentTimeMillis()).toString() + "_acme.jpg"
                )
            )
            val options = UCrop.Options()
            options.setHideBottomControls(true)
            options.setCircleDimmedLayer(false)
            options.setShowCropGrid(false)
            options.setCropFrameColor(0)
            options.setStatusBarColor(resources.getColor(R.color.qingying_black))
            val imageSize = ImageUtils.getImageSize(filePath)
            val width = imageSize.first
            val height = imageSize.second

            // The crop ratio comes from the edit type together with the source image's original
            // width and height.
            val aspectRatio = UcropRatioTypeDataSource.aspectRatioXY(editImageType!!, width!!, height!!)
            val aspectRatioX = aspectRatio.first.toFloat()
            val aspectRatioY = aspectRatio.second.toFloat()
            val isOriginUnused =
                UcropRatioTypeDataSource.isSupportOriginUnUsed(editImageType)
            Logger.d(
                TAG, ",origin input path:" + sourceUri.path
                        + ", output path:" + saveUri.path
            )

            // Starting with cropLauncher routes the crop page's result into the callback
            // registered in initLauncher.
            UCrop.of(sourceUri, saveUri)
                .withOptions(options)
                .withAspectRatioType(editImageType)
                .withUCropwithOriginImageWidthAndHeight(width, height)
                .withIsSupportOriginUnUsed(isOriginUnused)
                .withFrom("upload")
                .withAspectRatio(aspectRatioX, aspectRatioY)
                .start(cropLauncher, this)
        } catch (e: Exception) {
            Logger.e(TAG, " failed to gotoEditPage.", e)
            ToastUtils.showToastAsync("图片加载失败")
        }
    }

    /**
     * A null uri shows a toast and leaves the state unchanged. A resolved path ending in ".gif" (a
     * case-sensitive check) clears the image. If no path can be resolved, the gif check is skipped
     * and the uri is accepted.
     */
    private fun applyImage(uri: Uri?, restore: Boolean = false, fromPicker: Boolean = false) {
        if (uri == null) {
            ToastUtils.showToastOnMain(this, "请选择图片")
            return
        }
        val path = UriUtils.getFilePath(this, uri)
        if (!TextUtils.isEmpty(path)) {
            if (path!!.endsWith(".gif")) {
                imageUri = null
                ToastUtils.showToastOnMain(this, "不支持该格式文件，请尝试其他格式")
                refreshImageViews()
                return
            }
        }
        imageUri = uri
        refreshImageViews()
    }

    /**
     * Crop and confirm are dimmed to 0.4 alpha and disabled while there is no image. When an image
     * is present, Glide loads imageUri into the preview.
     */
    private fun refreshImageViews() {
        if (imageUri == null) {
            binding.llCrop.alpha = 0.4f
            binding.tvConfirm.alpha = 0.4f
            binding.llCrop.isEnabled = false
            binding.tvConfirm.isEnabled = false
            binding.placeholderView.visibility = View.VISIBLE
            binding.imageView.visibility = View.GONE
        } else {
            binding.llCrop.alpha = 1.0f
            binding.tvConfirm.alpha = 1.0f
            binding.llCrop.isEnabled = true
            binding.tvConfirm.isEnabled = true
            binding.placeholderView.visibility = View.GONE
            binding.imageView.visibility = View.VISIBLE
            Glide.with(this)
                .load(imageUri)
                .into(binding.imageView)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        dismissCameraPermissionInfoDialog()
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Only a permanent denial shows the dialog, because the system will not ask again. Its
     * positive button calls openAppSettings.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            CustomAlertDialog(this).build().reset()
                .setTitle("相册权限未开启")
                .setMessage("请授权相册权限，以便上传图片")
                .setNegativeButton("取消", R.color.phone_code_resend, null).setPositiveButton(
                    "去打开", R.color.phone_code_resend
                ) { openAppSettings(it) }.show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    @AfterPermissionGranted(RC_PERM_WRITE_IMAGE)
    fun openImageAlbum() {
        // Rechecks the permissions using openImageAlbumParams, so the field must hold the same set
        // that was requested.
        if (EasyPermissions.hasPermissions(this, *openImageAlbumParams)) {
            CameraUtils.openPhotoAlbum(albumLauncher)
        }
    }

    private fun dismissCameraPermissionInfoDialog() {
        if (permissionInfoDialog != null) {
            permissionInfoDialog?.dismiss()
        }
        // The reference is cleared even when no dialog was showing, so a later request starts with
        // no dialog held.
        permissionInfoDialog = null
    }

    private fun openAppSettings(view: View) {
        BottomSheetMenu(this@ReferenceImageActivity).open()
    }
}
