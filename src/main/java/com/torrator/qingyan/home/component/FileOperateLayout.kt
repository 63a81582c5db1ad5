/*
 * Builds a row of attachment entries for a chat input: album, camera, local file, WeChat file and
 * cloud knowledge. The host injects the launchers, imageCountProvider, currentModelProvider,
 * dependency and assistantId after construction. The click handlers read these only when tapped,
 * so anything still null is skipped through null-safe calls. Each entry checks the 10-item cap,
 * permissions or dependency.checkCanSelectFile as it needs, sends an analytics click with ct
 * "box_tools" and a ctvl label, and then starts its action. onActionCallback fires only when a
 * handler gets past its checks. The show and hide methods only toggle the visibility of single
 * entries.
 */
package com.torrator.qingyan.home.component

import adapter.ImageUploadAdapter
import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.torrator.qingyan.R
import java.util.HashMap
import kotlin.math.max
import androidx.activity.result.ActivityResultLauncher
import app.logging.Logger
import app.media.PhotoPickCallback
import app.media.StringSupplier
import app.util3.ActivityStateHelper
import app.util3.AgentTypeChecker
import app.util3.Analytics
import app.util3.CameraUtils
import app.util3.GalleryPickerUtils
import app.util3.ToastUtils
import app.util3.throttleClicks
import viewbinding.FileOperateLayoutBinding

class FileOperateLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    
    /**
     * Inflated with attachToParent true, so the layout's views become children of this
     * LinearLayout itself.
     */
    private val binding = FileOperateLayoutBinding.inflate(LayoutInflater.from(context), this, true)
    
    /**
     * Invoked after an entry has started its action; it is not invoked when the cap or the file
     * check stops the click.
     */
    var onActionCallback: (() -> Unit)? = null

    /**
     * Only its items list is read here, to count items already attached; a null provider counts as
     * zero.
     */
    var imageCountProvider: ImageUploadAdapter? = null

    var openImageAlbum: ActivityResultLauncher<Intent>? = null

    var pickMediaLauncher: ActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest>? = null

    var uploadFileActivityResultLauncher: ActivityResultLauncher<Intent>? = null

    /**
     * Comes from the isOne XML attribute or from setOne; when true, the album always uses the
     * system photo picker whatever the assistant.
     */
    private var one = false

    /**
     * Sent as "asid" in every analytics call, with null becoming "", and also passed to the
     * AgentTypeChecker checks.
     */
    var assistantId: String? = "" 

    /**
     * 供回调访问（例如 currentModelString）。
     * 类似于 imageCountProvider，请在初始化阶段或使用处通过 setter 注入。
     */
    var currentModelProvider: StringSupplier? = null

    /**
     * 依赖注入 Dependency
     */
    var dependency: PhotoPickCallback? = null

    
    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.FileOperateLayout)
            one = typedArray.getBoolean(R.styleable.FileOperateLayout_isOne, false)
            typedArray.recycle()
        }

        // Listeners are installed once here; the injected properties are read later, at click
        // time.
        setupClickListeners()
    }
    
    /**
     * 设置点击事件的监听器
     * 配置按钮的点击事件响应
     */
    private fun setupClickListeners() {
        // 图片
        binding.llAlbum.throttleClicks {
            //最多支持10个文件  禁止
            val items: List<*> = imageCountProvider?.items ?: emptyList<Any>()
            // The cap counts items already attached. At 10 a toast is shown and neither the album
            // nor the callback runs; at 9 the click goes on and openAlbum asks for 1 more.
            if(items.size >= 10){
                ToastUtils.showToastAsync("最多支持10个")
                return@throttleClicks
            }
            openAlbum()
            onActionCallback?.invoke()
        }

        // 拍照
        binding.llPhoto.throttleClicks {
            //最多支持10个文件  禁止
            val items: List<*> = imageCountProvider?.items ?: emptyList<Any>()
            if(items.size >= 10){
                ToastUtils.showToastAsync("最多支持10个")
                return@throttleClicks
            }
            openCamera()
            onActionCallback?.invoke()
        }

        // 本地文件
        binding.llFile.throttleClicks {
            // A null dependency or a false check blocks the picker and the callback; the analytics
            // event for this entry is sent inside openLocalFilePicker, so it is sent only when the
            // check passes.
            if(dependency?.checkCanSelectFile() == true){
                openLocalFilePicker()
                onActionCallback?.invoke()
            }
        }

        // 微信文件
        binding.llFileWx.throttleClicks {
            //打点
            val paramsWx: MutableMap<String, String> = HashMap()
            paramsWx["ct"] = "box_tools"
            paramsWx["ctvl"] = "微信文件"
            paramsWx["asid"] = assistantId ?: ""
            // Unlike the local-file entry, this event is sent before the check, so it is logged
            // even when selection is refused.
            Analytics.getInstance().sendClickWithParams("chat", paramsWx)

            if(dependency?.checkCanSelectFile() == true){
                dependency?.goWxSelectFile()
                onActionCallback?.invoke()
            }
        }

        // 云知识库
        binding.llCloudKnowledge.throttleClicks {
            //最多支持10个文件  禁止
            val items: List<*> = imageCountProvider?.items ?: emptyList<Any>()
            // This is the only file entry that applies both the 10-item cap and the dependency
            // check.
            if(items.size >= 10){
                ToastUtils.showToastAsync("最多支持10个")
                return@throttleClicks
            }
            if(dependency?.checkCanSelectFile() == true){
                openCloudKnowledge()
                onActionCallback?.invoke()
            }
        }
    }
    
    /**
     * 打开相册
     * 处理相册权限请求并启动相册选择
     */
    fun openAlbum() {
        //打点
        val params: MutableMap<String, String> = HashMap()
        params["ct"] = "box_tools"
        params["ctvl"] = "照片"
        params["asid"] = assistantId ?: ""
        // Logged before the activity lookup and the permission check, so it counts taps even when
        // nothing opens.
        Analytics.getInstance().sendClickWithParams("chat", params)



        // 使用 ActivityStateHelper 获取当前可用的 Activity
        val activity = ActivityStateHelper.getActivity(context)
            ?: return
        // Chooses the permission and the tip tag by photo-picker support: READ_MEDIA_IMAGES where
        // supported, READ_EXTERNAL_STORAGE otherwise.
        val (perms, tag) =
            if (CameraUtils.isPhotoPickerSupported()) {
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES) to "tag_album_permission_info"
            } else {
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE) to "tag_write_storage_permission_info"
            }

        // When the photo picker is supported this condition is false whatever the permission, so
        // control goes straight to opening the picker. A request with code 1000 happens only when
        // the picker is unsupported and storage read access is not granted.
        if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity, *perms) && !CameraUtils.isPhotoPickerSupported()) {
            // 无相册权限且不支持系统照片选择器时，先申请权限
            dependency?.showRequestPermissionTips("相册权限使用说明", "请授权相册权限，以便上传图片", tag)
            dependency?.requestPermission(
                1000,
                "应用需要相册权限，请授权相册权限，以便上传图片",
                *perms
            )
        }else{
            val currentModelString = currentModelProvider?.get()

            // The four agent types or the one flag send the user to the system picker through
            // openImageAlbum; all other cases use GalleryPickerUtils.
            if (AgentTypeChecker.isAgentOne(assistantId) ||
                AgentTypeChecker.isAgentTwo(assistantId) ||
                AgentTypeChecker.isAgentThree(assistantId) ||
                AgentTypeChecker.isAgentFour(assistantId) ||
                one
            ) {
                // 用系统 PhotoPicker
                CameraUtils.openPhotoAlbum(openImageAlbum)
            }
            else {
                //用自定义相册
                val items: List<*>? = imageCountProvider?.items
                val maxSelection = 10
                val selectionCount = items?.size ?: 0
                // Remaining slots, clamped at 0. With 3 items, count is 10 - 3 = 7; public callers
                // that skip the click cap can reach 0.
                val count = max(0, maxSelection - selectionCount)
                // The last argument is true whenever a model string is present; without one it is
                // true only if items are already attached.
                if (TextUtils.isEmpty(currentModelString)) {
                    val icount = items?.size ?: 0
                    GalleryPickerUtils.openGallery(
                        activity,
                        count,
                        openImageAlbum,
                        pickMediaLauncher,
                        icount > 0
                    )
                } else {
                    GalleryPickerUtils.openGallery(
                        activity,
                        count,
                        openImageAlbum,
                        pickMediaLauncher,
                        true
                    )
                }
            }
        }
    }

    /**
     * 云知识库
     */
    private fun openCloudKnowledge() {
        // The dialog is shown before the analytics event is sent.
        dependency?.showCloudKnowledgeDialog()

        // 打点
        val params: MutableMap<String, String> = HashMap()
        params["ct"] = "box_tools"
        params["ctvl"] = "云知识库"
        params["asid"] = assistantId ?: ""
        Analytics.getInstance().sendClickWithParams("chat", params)
    }
    
    /**
     * 打开相机
     * 处理相机权限请求并启动相机拍照
     */
    fun openCamera() {
        //打点
        val params: MutableMap<String, String> = HashMap()
        params["ct"] = "box_tools"
        params["ctvl"] = "相机"
        params["asid"] = assistantId ?: ""
        Analytics.getInstance().sendClickWithParams("chat", params)

        val activity = ActivityStateHelper.getActivity(context) ?: return
        // With camera permission granted, capture is left to dependency.realTakePhoto; nothing is
        // launched from here.
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(context, Manifest.permission.CAMERA)) {
            dependency?.realTakePhoto()
        } else {
            // The tips are shown only when somePermissionDenied returns false, but the camera permission is requested
            // either way, with request code 1001.
            if (!pub.devrel.easypermissions.EasyPermissions.somePermissionDenied(
                    activity,
                    Manifest.permission.CAMERA
                )
            ) {
                dependency?.showRequestPermissionTips(
                    "相机权限使用说明",
                    "请授权相机权限，以便拍照上传",
                    "tag_camera_permission_info"
                )
            }

            dependency?.requestPermission(
                1001,
                "应用需要相机权限，请授权相机权限，以便拍照上传",
                Manifest.permission.CAMERA
            )
        }
    }


    /**
     * 打开本地文件选择器
     * 启动文件选择界面选择本地文件
     */
    private fun openLocalFilePicker() {
        //打点
        val paramsLocal: MutableMap<String, String> = HashMap()
        paramsLocal["ct"] = "box_tools"
        paramsLocal["ctvl"] = "本地文件"
        paramsLocal["asid"] = assistantId ?: ""
        Analytics.getInstance().sendClickWithParams("chat", paramsLocal)

        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("*/*")
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        // illustrate 模型只展示部分附件类型
        if (TextUtils.equals("illustrate", currentModelProvider?.get())) {
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES, arrayOf(
                    "application/pdf",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                )
            )
        } else {
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES, arrayOf(
                    "application/pdf",
                    "text/plain",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "text/csv",
                    "text/comma-separated-values",
                    "application/csv"
                )
            )
        }

        // A launch failure is logged rather than thrown; a null launcher does nothing.
        try {
            uploadFileActivityResultLauncher?.launch(intent)
        } catch (ex: Exception) {
            Logger.error(
                "FileOperateLayout llFile failed to launch activity", ex
            )
        }
    }
    
    private fun refreshVisibility() {

    }
    
    /**
     * 隐藏文件上传入口
     */
    fun hideFileEntry() {
        // Only visibility changes; the throttled listener stays attached, so showFileEntry
        // restores the entry with no further setup.
        binding.llFile.isVisible = false
        refreshVisibility()
    }

    fun hideWxFileEntry() {
        binding.llFileWx.isVisible = false
        refreshVisibility()
    }

    fun showWxFileEntry() {
        binding.llFileWx.isVisible = true
        refreshVisibility()
    }

    fun hideCloudKnowledgeEntry() {
        binding.llCloudKnowledge.isVisible = false
        refreshVisibility()
    }

    fun showCloudKnowledgeEntry() {
        binding.llCloudKnowledge.isVisible = true
        refreshVisibility()
    }
    
    /**
     * 显示文件上传入口
     */
    fun showFileEntry() {
        binding.llFile.isVisible = true
        refreshVisibility()
    }

    fun hideCameraOption() {
        binding.llPhoto.isVisible = false
        refreshVisibility()
    }

    fun showCameraOption() {
        binding.llPhoto.isVisible = true
        refreshVisibility()
    }

    fun hideAlbumOption() {
        binding.llAlbum.isVisible = false
        refreshVisibility()
    }

    fun showAlbumOption() {
        binding.llAlbum.isVisible = true
        refreshVisibility()
    }

    /**
     * Overrides the XML isOne value; it takes effect on the next album click, because openAlbum
     * reads the flag each time.
     */
    fun setOne(one: Boolean) {
        this.one = one
    }

    companion object
}
