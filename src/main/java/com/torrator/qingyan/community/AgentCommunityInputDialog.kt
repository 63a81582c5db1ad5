/*
 * Shows a bottom input dialog where the user writes text and may attach one picture from the album
 * or camera, then passes the result to a view model shared with the hosting activity.
 * onCreateDialog inflates the layout, gets that view model, styles the window, registers the
 * result launchers and wires the views, in that order. A chosen picture is uploaded at once, and
 * its remote URL waits in currentUploadUrl until the user sends or the full-screen editor returns
 * success. Permission requests go through EasyPermissions, whose annotated methods open the album
 * or camera once access is granted.
 */
package com.torrator.qingyan.community

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import app.dialog.CustomAlertDialog
import app.input.ChatInputListener
import app.logging.Logger
import loginutils.LoginUtils
import app.media.PhotoPickCallback
import app.util.UriUtils
import app.util3.BottomSheetMenu
import app.util3.CameraUtils
import app.util3.MediaUtils
import app.util3.ToastUtils
import app.util3.UploadUtil
import app.util3.hide
import app.util3.show
import com.torrator.qingyan.R
import com.torrator.qingyan.common.AMApplication
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment
import com.torrator.qingyan.home.InputPromptActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.ActivityResultLauncher
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import viewbinding.TagItem

class AgentCommunityInputDialog : DialogFragment(), EasyPermissions.PermissionCallbacks {

    companion object {
        const val TAG = "AgentCommunityInputDialog"
        /**
         * Request codes serve both EasyPermissions and requestPermission, which uses them to
         * decide which permission array to remember.
         */
        const val OPEN_IMAGE_ALBUM  = 1000
        const val CAPTURE_PHOTO_IMAGE = 1001

        fun newInstance() : AgentCommunityInputDialog {
            return AgentCommunityInputDialog()
        }
    }

    /**
     * Assigned in onCreateDialog; any use before that throws.
     */
    private lateinit var binding: TagItem

    private var openImageAlbum: ActivityResultLauncher<Intent>? = null
    private var takePhoto: ActivityResultLauncher<Intent>? = null
    private var fullScreenEdit: ActivityResultLauncher<Intent>? = null
    /**
     * The last picked image or the file the camera writes to; the camera result and reUploadImage
     * both upload this value.
     */
    private var uri: Uri? = null
    /**
     * Null while no upload has succeeded, after the image is deleted, and from the moment a new
     * upload starts; non-null means the attached picture is ready to send.
     */
    private var currentUploadUrl: String? = null
    /**
     * Counts started uploads so only the latest one may set currentUploadUrl.
     */
    private var uploadSeq = 0

    /**
     * Kept so the description can be closed when the permission result arrives.
     */
    private var permissionsDescriptionDialogFragment: PermissionsDescriptionDialogFragment? = null
    /**
     * Permissions last requested for the album; openImageAlbum checks these again after a grant.
     */
    private var openImageAlbumParams: Array<out String> = arrayOf()
    private var cameraParams: Array<out String> = arrayOf()

    private lateinit var viewModel: AgentCommunityShareViewModel

    private fun initLauncher() {
        openImageAlbum = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only an item that MediaUtils reports as an image is stored and uploaded;
                // anything else shows a toast and is dropped.
                result.data?.data?.let {
                    // Kept only when the item is an image.
                    if (MediaUtils.isImageUri(AMApplication.getInstance(), it)) {
                        uri = it
                        uploadImg(it)
                    } else {
                        ToastUtils.showToastAsync("请选择图片")
                    }
                }
            }
        }
        // The camera writes into the uri prepared by openCamera, so the result data is not read;
        // the stored uri is uploaded instead.
        takePhoto = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){result ->
            if (result.resultCode == Activity.RESULT_OK) {
                uri?.apply {
                    uploadImg(this)
                }
            }
        }
        // The returned text always replaces the input. It is sent and the dialog closed only on
        // the success status and when there is text or a ready image; for example, empty text with
        // no uploaded picture leaves the dialog open.
        fullScreenEdit = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){ result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    val status = intent.getStringExtra("input_prompt_success_key")
                    val content = intent.getStringExtra("input_prompt_content") ?: ""
                    binding.inputView.setInputContent(content)
                    if (status == "input_prompt_success") {
                        if (content.isNotEmpty() || currentUploadUrl != null) {
                            viewModel.updateInput(content, currentUploadUrl)
                            dismiss()
                        }
                    }
                }
            }
        }

    }

    private fun initView() {

        // When the input gains focus and the input method is active, the soft keyboard is toggled.
        binding.inputView.setOnFocusChangeListener { _, hasFocus ->
            ToastUtils.showToastAsync("current hasFocus: $hasFocus")
            activity?.apply {
                if (hasFocus) {
                    getSystemService(Context.INPUT_METHOD_SERVICE).let {
                        (it as? InputMethodManager)?.takeIf { imm -> imm.isActive }?.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }
            }
        }

        // Callbacks from the input view for keyboard access, image handling, expanding and
        // sending.
        binding.inputView.depends = object : ChatInputListener {
            override fun getInputManager() : InputMethodManager? {
                return activity.let {
                    it?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                }
            }

            // Dropping the URL means a later send goes without a picture.
            override fun onImageDelete() {
                currentUploadUrl = null
            }

            // A retry uploads the last stored uri again.
            override fun reUploadImage() {
                uri?.let { uploadImg(it) }
            }

            override fun hideFileOptLayout() {
                binding.fileOptView.hide()
            }

            // Opening the attachment panel clears the text focus, and closing it gives focus back
            // to the text.
            override fun onSelectImageClick() {
                if (binding.fileOptView.visibility == View.VISIBLE) {
                    binding.fileOptView.hide()
                    binding.inputView.requestFocus()
                } else {
                    binding.fileOptView.show()
                    binding.inputView.clearFocus()
                }
            }

            // The full-screen editor gets the current text, the cursor index and a limit of 150;
            // its answer comes back through fullScreenEdit.
            override fun onClickUnfold(currentText: String, textIndex: Int) {
                context?.run {
                    val intent = Intent(this, InputPromptActivity::class.java)
                        .putExtra("input_prompt_content", currentText)
                        .putExtra("input_prompt_selection", textIndex)
                        .putExtra("input_prompt_length_limit", 150)
                    val options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in_up, R.anim.slide_out_down)
                    fullScreenEdit?.launch(intent, options)
                }
            }

            // Sends whatever URL is ready now; while an upload is still running that URL is null,
            // so the text goes without the picture.
            override fun onSendClick(currentText: String) {
                viewModel.updateInput(currentText, currentUploadUrl)
                dismiss()
            }

        }

        // Leaves only the album and camera entries, and hands the panel this dialog's album
        // launcher.
        binding.fileOptView.run {
            hideWxFileEntry()
            hideFileEntry()
            hideCloudKnowledgeEntry()
            this.openImageAlbum = this@AgentCommunityInputDialog.openImageAlbum
            dependency = object : PhotoPickCallback{
                fun getFromType() : String {
                    return "xiaozhi"
                }

                override fun goWxSelectFile() {

                }

                override fun checkCanSelectFile() : Boolean {
                    return false
                }

                // Stores the target uri so the takePhoto result can upload it.
                override fun realTakePhoto() {
                    uri = CameraUtils.openCamera(activity, takePhoto)
                }

                // Remembers the requested permissions under their code, so the matching annotated
                // method can check them again once access is granted.
                override fun requestPermission(requestCode: Int, showDescription: String, vararg permission: String) {
                    if (requestCode == OPEN_IMAGE_ALBUM) {
                        openImageAlbumParams = permission
                    }else if (requestCode == CAPTURE_PHOTO_IMAGE) {
                        cameraParams = permission
                    }
                    val config = PermissionRequest.Builder(this@AgentCommunityInputDialog, requestCode, *permission).setRationale(showDescription).build()
                    EasyPermissions.requestPermissions(config)
                }

                // The reference lets onRequestPermissionsResult close this description.
                override fun showRequestPermissionTips(title: String, detail: String, permission: String) {
                    permissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showFromFragment(this@AgentCommunityInputDialog, title, detail, permission)
                }

                override fun showCloudKnowledgeDialog() {

                }

            }
        }

        // The hint comes from the shared view model, so whoever opens the dialog sets it
        // beforehand.
        binding.inputView.setHint(viewModel.hint)

    }

    /**
     * Text color is applied again after a configuration change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        binding.inputView.applyTextColor()
    }

    /**
     * Transparent, bottom-aligned, full width and content height, with 0.6 dim behind, and the
     * keyboard asked to show when the dialog opens.
     */
    private fun initWindow(dialog: Dialog) {
        dialog.window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.BOTTOM)
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            setDimAmount(0.6f)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
    }

    /**
     * EasyPermissions calls this once every permission for OPEN_IMAGE_ALBUM is granted; the check
     * here repeats that test with the remembered array.
     */
    @AfterPermissionGranted(OPEN_IMAGE_ALBUM)
    fun openImageAlbum() {
        // Stops when the fragment is no longer attached, since requireActivity would throw.
        activity ?: return
        if (EasyPermissions.hasPermissions(requireActivity(), *openImageAlbumParams)) {
            CameraUtils.openPhotoAlbum(openImageAlbum)
        }
    }

    /**
     * Same flow as openImageAlbum for the camera, and it also stores the uri the camera will write
     * to.
     */
    @AfterPermissionGranted(CAPTURE_PHOTO_IMAGE)
    fun capturePhotoImage() {
        activity ?: return
        if (EasyPermissions.hasPermissions(requireActivity(), *cameraParams)) {
            uri = CameraUtils.openCamera(activity, takePhoto)
        }
    }

    /**
     * Shows a preview at once and starts the upload. Each call bumps uploadSeq, and a success only
     * counts if its number is still the latest: uploads A (seq 1) then B (seq 2) leave uploadSeq
     * at 2, so a late success from A is ignored and only B's URL is kept.
     */
    private fun uploadImg(uri: Uri) {
        // A uri with no resolvable local file path is rejected before anything changes.
        if (TextUtils.isEmpty(UriUtils.getFilePath(AMApplication.getInstance(), uri))) {
            ToastUtils.showToastAsync("找不到原图片")
            return
        }
        // Cleared first so a send during the upload cannot carry the previous picture's URL.
        currentUploadUrl = null
        val seq = ++uploadSeq
        val fileSize = UriUtils.getFileSize(AMApplication.getInstance().contentResolver, uri)
        binding.inputView.showImage(uri.toString())
        val o = object : UploadUtil.UploadCallback {
            override fun onSuccess(imageUrl: String, fileId: String, size: Long) {
                if (seq != uploadSeq) return
                currentUploadUrl = imageUrl
                binding.inputView.showReadyState()
                Logger.log(TAG, "图片上传成功${imageUrl}")
            }

            override fun onFailure(message: String, code: Int) {
                if (message.isNotEmpty()) {
                    ToastUtils.showToastAsync(message)
                }
                binding.inputView.showUploadError()
                Logger.log(TAG, "图片上传失败${message}")
                // A 401 code also starts a fresh login.
                if (code == 401) {
                    LoginUtils.reLogin(null)
                }
            }
        }
        UploadUtil.uploadCommunityImage(fileSize, uri, o, viewModel.agentId)
    }

    /**
     * Only permanent denials show a dialog; its confirm button opens a BottomSheetMenu. A plain
     * denial does nothing.
     */
    override fun onPermissionsDenied(requestCode : Int, perms: List<String>) {
        if (requestCode == CAPTURE_PHOTO_IMAGE && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            CustomAlertDialog(activity).build()
                    .reset()
                    .setTitle("相机权限未开启")
                    .setMessage("请授权相机权限，以便上传图片")
                    .setNegativeButton("取消", R.color.phone_code_resend, null)
                    .setPositiveButton("去打开", R.color.phone_code_resend) { _: View? -> BottomSheetMenu(activity).open() }
                    .show()
        }

        if (requestCode == OPEN_IMAGE_ALBUM && EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            CustomAlertDialog(activity).build()
                    .reset()
                    .setTitle("相册权限未开启")
                    .setMessage("请授权相册权限，以便上传图片")
                    .setNegativeButton("取消", R.color.phone_code_resend, null)
                    .setPositiveButton("去打开", R.color.phone_code_resend) { _: View? -> BottomSheetMenu(activity).open() }
                    .show()
        }
    }

    /**
     * Grants need no handling here, because the annotated methods react to them.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

    }

    /**
     * Order matters: binding and viewModel must exist before initView, which reads both, and the
     * launchers must be registered before initView hands openImageAlbum to the panel.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        // Without an activity, the default dialog is returned and nothing is wired.
        val context = activity ?: return super.onCreateDialog(savedInstanceState)
        val dialog = Dialog(context, R.style.BottomDialog)
        binding = TagItem.inflate(layoutInflater)
        val fragmentActivity = (context as FragmentActivity)
        // Scoped to the activity, so the screen that opened the dialog sees the same instance and
        // its inputContent.
        viewModel = ViewModelProvider(fragmentActivity).get(AgentCommunityShareViewModel::class.java)
        dialog.setContentView(binding.root)
        initWindow(dialog)
        initLauncher()
        initView()
        return dialog
    }

    /**
     * Closes any permission description, then lets EasyPermissions dispatch to the callbacks and
     * annotated methods.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionsDescriptionDialogFragment?.dismiss()
        permissionsDescriptionDialogFragment = null
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

}
