/*
 * Keeps the list of files attached to a chat input, starts their network uploads and reports
 * outcomes to one optional UploadListener. Files enter through the picker result, addFile or
 * uploadFiles (which upload), or through addFiles and addUploadedFile (which only add to the
 * list). Each file lives as an UpFileBean in UploadAdapter, whose uploadState moves between 102,
 * 100 and 101, while pendingCalls maps each file's Uri to its OkHttp Call so deletes and cancels
 * can stop it. After each change the code recomputes the size ratio and checks whether every
 * listed file has failed.
 */
package chat.upload

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapter.UploadAdapter
import app.util3.FileUtils
import app.util.UriUtils
import app.util3.ToastUtils
import app.util3.UploadUtil
import app.util3.Analytics
import com.torrator.qingyan.bean.UpFileBean
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import file.MediaUtils
import okhttp3.Call
import app.logging.Logger
import java.util.Locale

/**
 * 管理输入框中待发送的文件：选择、上传、重试、删除，
 * 并通过 [UploadListener] 把上传结果、数量变化和内容占比通知调用方。
 */
class UploadFileManager(private val activity: FragmentActivity) {
    /**
     * Size-ratio reporting starts only when the list holds more than this many files, so a single
     * file never triggers it.
     */
    private val multiFileThreshold = 1

    private val tag = "UploadFileManager"

    /**
     * Passed to UploadUtil.createUploadCall and put into analytics events; it stays empty until
     * setAssistantId is called.
     */
    private var assistantId = ""
    private val adapter: UploadAdapter = UploadAdapter()

    /**
     * Every limit check compares the number of new files plus the adapter's current count against
     * this value.
     */
    val maxFileCount: Int
        get() = 10

    /**
     * Every callback goes through a safe call, so with no listener set, events are dropped without
     * error.
     */
    private var listener: UploadListener? = null

    /**
     * Callbacks arrive from adapter clicks, upload callbacks and the manager's own methods;
     * onCancelled is only ever called with false by the code here.
     */
    interface UploadListener {
        fun onUploadSuccess(url: String, fileName: String, contentLength: Long)
        fun onItemClick(data: UpFileBean?)

        fun onAllFailed()

        fun onCancelled(isAll: Boolean)

        fun onProgressChanged(show: Boolean, progress: Double)

        fun onDataChanged()
    }

    fun setListener(callback: UploadListener) {
        this.listener = callback
    }

    /**
     * The Activity Result API requires registration before the fragment is started, so call this
     * during fragment setup and keep the returned launcher.
     */
    fun registerPicker(
        fragment: Fragment
    ): ActivityResultLauncher<Intent> {
        return fragment.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            onPickResult(result)
        }
    }

    /**
     * Handles the picker result. It refuses the pick if the list already holds a video, collects
     * the URIs from either ClipData (multiple) or getData (single), drops those that are too large
     * or not a supported document, then uploads what remains within the count limit.
     */
    private fun onPickResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            //已有视频文件时不允许再选择文件
            if (hasVideoConflict(activity, null)) {
                return
            }
            val data: Intent? = result.data
            // A result with neither a single URI nor any ClipData items counts as an empty
            // selection.
            if (data != null && data.getData() == null) {
                val tempData = data.getClipData()
                if (tempData == null || tempData.getItemCount() == 0) {
                    ToastUtils.showToastAsync("请选择文件")
                    return
                }
            }
            if (data != null) {
                val selectedFiles: MutableList<UpFileBean> = ArrayList()
                val clipData = data.getClipData()
                // A multi-select reports its items in ClipData; getData is read only when ClipData
                // is absent or empty.
                if (clipData != null && clipData.getItemCount() > 0) {
                    //选择多个文件
                    for (i in 0 until clipData.getItemCount()) {
                        val uri: Uri = clipData.getItemAt(i).getUri()
                        // isFileTooLarge shows its own toast, so every rejected file in a
                        // multi-pick produces one.
                        if (isFileTooLarge(uri)) {
                            continue
                        }
                        if (isSupportedDocument(activity, uri)) {
                            selectedFiles.add(buildUpFileBean(uri))
                        }
                    }
                } else {
                    //选择单个文件
                    val uri = data.getData()
                    if (uri != null) {
                        if (!isFileTooLarge(uri) && isSupportedDocument(activity, uri)) {
                            selectedFiles.add(buildUpFileBean(uri))
                        }
                    }
                }
                if (selectedFiles.isEmpty()) {
                    ToastUtils.showToastAsync("请选择文件")
                    return
                }
                // The pick is cut down to the free slots rather than rejected. For example, with 8
                // files listed and 5 picked, the toast shows and only the first 2 picked files are
                // uploaded.
                if (selectedFiles.size + adapter.getItemCount() > maxFileCount) {
                    ToastUtils.showToastAsync("最多上传" + maxFileCount + "个文件")
                    val subList: MutableList<UpFileBean> = selectedFiles.subList(
                        0, maxFileCount - adapter.getItemCount()
                    )
                    uploadFiles(subList)
                    return
                }
                uploadFiles(selectedFiles)
            }
        }
    }

    fun setAssistantId(assistantId: String) {
        this.assistantId = assistantId
    }

    /**
     * Marks the item as failed, redraws it and logs its Uri. If this leaves every listed file
     * failed, the listener hears onAllFailed.
     */
    fun onUploadFailed(data: UpFileBean?) {
        if (data == null) {
            return
        }
        // 101: 上传失败
        data.uploadState = 101
        adapter.refreshItem(data)
        data.uri?.let { uri ->
            val exposureMap: MutableMap<String, String> = HashMap()
            exposureMap["ct"] = "input_file_failed"
            exposureMap["ctvl"] = uri.toString()
            Analytics.getInstance().sendPageViewWithParams("detail", exposureMap)
        }

        if (isAllUploadFailed()) {
            listener?.onAllFailed()
        }
    }

    /**
     * Shows a file that was already uploaded elsewhere; nothing goes over the network here.
     */
    fun addUploadedFile(data: UpFileBean) {
        adapter.markUploaded(data)
        listener?.onDataChanged()
        updateSizeProgress()
        val exposureMap: MutableMap<String, String> = HashMap()
        exposureMap["ct"] = "file_uploaded_pop"
        exposureMap["asid"] = assistantId
        exposureMap["ctvl"] = "文件"
        exposureMap["pds"] = "输入框"
        Analytics.getInstance()
            .sendPageViewWithParams("chat", exposureMap)
    }

    /**
     * Items are added to the adapter before their uploads start, so a synchronous failure in
     * startUpload can already refresh its row.
     */
    fun uploadFiles(files: MutableList<UpFileBean>) {
        adapter.addItems(files)
        listener?.onDataChanged()
        for (file in files) {
            val call = startUpload(file)
            call?.let {
                // The map is keyed by Uri, so picking the same Uri twice keeps only the later
                // Call.
                pendingCalls[file.uri] = it
            }
        }
    }

    /**
     * Unlike the picker path, this skips the document-type check and rejects the file outright at
     * the limit instead of truncating.
     */
    fun addFile(uri: Uri) {
        val selectedFiles = java.util.ArrayList<UpFileBean>()
        if (isFileTooLarge(uri)) {
            return
        }
        selectedFiles.add(buildUpFileBean(uri))
        if (selectedFiles.isEmpty()) {
            ToastUtils.showToastAsync("请选择文件")
            return
        }
        if (selectedFiles.size + adapter.getItemCount() > maxFileCount) {
            ToastUtils.showToastAsync("最多上传" + maxFileCount + "个文件")
            return
        }
        uploadFiles(selectedFiles)
    }

    /**
     * Adds beans to the list without starting uploads, cutting the list to the free slots when it
     * would pass maxFileCount. It then refreshes the listener and the size ratio and logs an
     * analytics event.
     */
    fun addFiles(data: List<UpFileBean>) {
        if (data.size + adapter.getItemCount() > maxFileCount) {
            ToastUtils.showToastAsync("最多上传" + maxFileCount + "个文件")
            adapter.addItems(
                data.subList(0, maxFileCount - adapter.getItemCount())
            )
        } else {
            adapter.addItems(data)
        }
        listener?.onDataChanged()
        updateSizeProgress()
        val exposureMap: MutableMap<String, String> = HashMap()
        exposureMap["ct"] = "file_uploaded_pop"
        exposureMap["asid"] = assistantId
        exposureMap["ctvl"] = "文件"
        exposureMap["pds"] = "输入框"
        Analytics.getInstance()
            .sendPageViewWithParams("chat", exposureMap)
    }

    /**
     * Creates a bean that starts in the uploading state, with the name read through MediaUtils,
     * the type taken from the name's extension and the size read from the ContentResolver.
     */
    fun buildUpFileBean(uri: Uri): UpFileBean {
        val data = UpFileBean()
        data.uri = uri
        data.fileName = MediaUtils.getFileName(activity, uri)
        data.fileType = UploadUtil.getFileExtension(data.fileName)
        data.fileSize = UriUtils.getFileSize(activity.contentResolver, uri)
        // 102: 上传中
        data.uploadState = 102
        return data
    }

    /**
     * Holds calls that have been enqueued and have not yet succeeded. Entries are removed on
     * success, on a single delete and on cancelAllUploads.
     */
    private val pendingCalls = HashMap<Uri, Call>(maxFileCount)
    /**
     * Returns the enqueued Call, or null when the bean is null or no call can be built. Either
     * null case is reported through onUploadFailed.
     */
    fun startUpload(data: UpFileBean?): Call? {
        if (data == null) {
            Logger.d(tag, "----> goUploadFile 参数 null: ")
            onUploadFailed(data)
            return null
        }
        val call = UploadUtil.createUploadCall(activity, data.uri, assistantId)
        if (call == null) {
            Logger.d(tag, "----> goUploadFile call null: ")
            onUploadFailed(data)
            return null
        }
        // The callback updates the shared bean in place and refreshes the adapter row, so the list
        // and pendingCalls stay tied to the same object.
        UploadUtil.enqueueUploadCall(call, object : UploadUtil.UploadCallback {
            override fun onSuccess(url: String, fileId: String, contentLength: Long) {
                // 100: 上传成功
                data.uploadState = 100
                data.onlinePath = url
                data.contentLength = contentLength
                Logger.d(
                    tag,
                    "----> refreshItem up success: name =" + data.fileName + ", size=" + contentLength + " ,onlinePath= " + url
                )
                adapter.refreshItem(data)
                // Removing the call once it succeeds stops a later delete or cancel from
                // cancelling a request that has already finished.
                pendingCalls.remove(data.uri)
                updateSizeProgress()
                listener?.onUploadSuccess(url, data.fileName, contentLength)
            }

            override fun onFailure(error: String, errorCode: Int) {
                onUploadFailed(data)
            }
        })
        return call
    }

    val itemCount: Int
        get() = adapter.getItemCount()

    val allData: MutableList<UpFileBean>
        get() = adapter.getAllData()


    fun isAdapterEmpty() = adapter.getItemCount() == 0

    /**
     * Returns true and shows a toast when the list is non-empty and either the first listed file's
     * online path or the given path is a video. With an empty list, it always returns false.
     */
    fun hasVideoConflict(context: Context?, path: String?): Boolean {
        if (context == null) return false
        if (!isAdapterEmpty()) {
            //已有文件
            val hasVideoFile =
                MediaUtils.isVideo(context, allData[0].onlinePath)
            val hasVideoPath = MediaUtils.isVideo(context, path)
            if (hasVideoFile || hasVideoPath) {
                ToastUtils.showToastAsync("当前暂不支持文件与视频混合上传，且不支持上传多个视频")
                return true
            }
        }
        return false
    }

    fun hasUploadedFile(): Boolean {
        for (data in allData) {
            if (data.uploadState == 100) {
                return true
            }
        }
        return false
    }

    /**
     * True only when the list is non-empty and every item is in state 101. For example, 3 items
     * with 3 failed gives true, 3 items with 2 failed gives false, and 0 items gives false.
     */
    fun isAllUploadFailed(): Boolean {
        var failedCount = 0
        if (!isAdapterEmpty()) {
            for (bean in allData) {
                if (bean.uploadState == 101) {
                    failedCount++
                }
            }
        }
        return failedCount > 0 && failedCount == itemCount
    }

    fun isFileTooLarge(uri: Uri): Boolean {
        val fileSize = UriUtils.getFileSize(activity.contentResolver, uri)
        // The limit is 200 × 1024 × 1024 = 209,715,200 bytes. A size below 1 is also rejected,
        // which covers empty files and sizes the ContentResolver cannot report.
        if (fileSize >= 200 * 1024 * 1024 || fileSize < 1) {
            ToastUtils.showToastAsync("文件大小限制为200M")
            return true
        }
        return false
    }

    /**
     * Returns early when there is nothing listed and nothing in flight. Otherwise it empties the
     * list, cancels every pending Call and tells the listener.
     */
    fun cancelAllUploads() {
        if (itemCount == 0 && pendingCalls.isEmpty()) {
            return
        }
        adapter.clearItems()
        if (pendingCalls.isNotEmpty()) {
            for ((_, value) in pendingCalls) {
                value.cancel()
            }
            pendingCalls.clear()
        }
        listener?.onCancelled(false)
    }

    /**
     * Sums contentLength over all items, which is set only when an upload succeeds. Once the total
     * passes 120000, the listener gets the ratio 120000 / total; for example, a total of 240000
     * gives 0.5. Otherwise the indicator is hidden.
     */
    fun updateSizeProgress() {
        if (adapter.getItemCount() > multiFileThreshold) {
            Logger.d("-", "--- Nova百分比 检查文件内容contentLength size = " + adapter.getAllData().size)
            var totalSize: Long = 0
            for (data in adapter.getAllData()) {
                totalSize += data.contentLength
            }
            if (totalSize > 120000L) {
                val progress = 120000.0 / totalSize
                listener?.onProgressChanged(true, progress)
            } else {
                listener?.onProgressChanged(false, 0.0)
            }
        } else {
            listener?.onProgressChanged(false, 0.0)
        }
    }

    /**
     * Asks the ContentResolver first. If it has no type, the code falls back to the extension in
     * the Uri path, lowercased, looked up in MimeTypeMap. The result can still be null for unknown
     * extensions.
     */
    fun getMimeType(
        context: Context,
        uri: Uri
    ): String? {
        var mimeType = context.contentResolver.getType(uri)
        if (mimeType == null) {
            val path = uri.path
            if (path != null) {
                val fileExtension =
                    MimeTypeMap.getFileExtensionFromUrl(path)
                mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(fileExtension!!.lowercase(Locale.ROOT))
            }
        }
        return mimeType
    }

    /**
     * Accepts only the listed PDF, Word, PowerPoint, Excel, CSV and plain-text MIME types,
     * compared in lowercase. Null input or an unknown type gives false.
     */
    fun isSupportedDocument(
        context: Context?,
        uri: Uri?
    ): Boolean {
        if (context == null || uri == null) {
            return false
        }

        val mimeType = getMimeType(context, uri) ?: return false
        val supportedTypes = setOf(
            "application/pdf",
            "application/msword",  // .doc
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",  // .docx
            "application/vnd.ms-powerpoint",  // .ppt
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",  // .pptx
            "application/csv",
            "text/csv",
            "text/comma-separated-values",
            "application/vnd.ms-excel",  // .xls
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",  // .xlsx
            "text/plain" // txt文件
        )
        return supportedTypes.contains(mimeType.lowercase(Locale.ROOT))
    }

    /**
     * Checks by name rather than by MIME type, and accepts image extensions that
     * isSupportedDocument does not.
     */
    fun isSupportedFileName(name: String?): Boolean {
        if (name == null || name.isEmpty()) return false
        val lower: String = name.lowercase(Locale.ROOT)
        // Anything after the first '?' is dropped before the suffix test, so "Report.PDF?x=1"
        // becomes "report.pdf" and passes.
        val questionIndex: Int = lower.indexOf("?")
        val pure: String =
            if (questionIndex != -1) lower.substring(0, questionIndex) else lower
        return pure.endsWith(".pdf") || pure.endsWith(".doc") || pure.endsWith(".docx")
                || pure.endsWith(".ppt") || pure.endsWith(".pptx") || pure.endsWith(".jpg")
                || pure.endsWith(".jpeg") || pure.endsWith(".png") || pure.endsWith(".gif")
                || pure.endsWith(".webp") || pure.endsWith(".bmp")
    }

    /**
     * Binds the shared adapter to a horizontal list and routes row clicks, deletes and reloads
     * back into this manager and the listener.
     */
    fun setupRecyclerView(recyclerView: RecyclerView, isEditable: Boolean) {
        recyclerView.setLayoutManager(
            LinearLayoutManager(
                recyclerView.getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        recyclerView.setHasFixedSize(true)
        recyclerView.setAdapter(adapter)
        adapter.setEditable(isEditable)
        adapter.setOnItemClickListener(object : UploadAdapter.OnItemClickListener {
            override fun onItemClick(data: UpFileBean?, position: Int) {
                listener?.onItemClick(data)
                val exposureMap: MutableMap<String, String> = HashMap()
                exposureMap["ct"] = "input_file_click"
                Analytics.getInstance()
                    .sendClickWithParams("detail", exposureMap)
            }

            // Stops the deleted file's upload, recomputes the size ratio and re-checks the
            // all-failed state before logging the delete.
            override fun onItemDelete(data: UpFileBean?, position: Int) {
                if (data == null) return

                //1 停止正在上传的单个或全部文件
                if (adapter.getItemCount() != 0) {
                    val iterator: MutableIterator<MutableMap.MutableEntry<Uri, Call>> =
                        pendingCalls.entries.iterator()
                    while (iterator.hasNext()) {
                        val entry = iterator.next()
                        if (entry.key == data.uri) {
                            entry.value.cancel()
                            iterator.remove()
                            break
                        }
                    }
                } else {
                    //全部文件
                    cancelAllUploads()
                }

                //2 更新进度
                updateSizeProgress()

                //3 全部失败时通知调用方
                if (isAllUploadFailed()) {
                    listener?.onAllFailed()
                }

                val exposureMap: MutableMap<String, String> = HashMap()
                exposureMap["ct"] = "input_file_delete"
                val onlinePath = data.onlinePath
                if (onlinePath != null) {
                    exposureMap["ctvl"] = onlinePath
                }
                Analytics.getInstance()
                    .sendClickWithParams("detail", exposureMap)
            }

            // Retries in place: the bean goes back to 102, its row is redrawn, and the new Call
            // replaces any earlier one under the same Uri.
            override fun onItemReload(data: UpFileBean, position: Int) {
                data.uploadState = 102
                adapter.refreshItem(data)
                val call = startUpload(data)
                if (call != null) {
                    pendingCalls[data.uri] = call
                    //重新上传埋点
                    val onlinePath = data.onlinePath
                    // The reload event is logged only when the bean already has an online path.
                    if (onlinePath != null) {
                        val exposureMap: MutableMap<String, String> = HashMap()
                        exposureMap["ct"] = "input_file_reload"
                        exposureMap["ctvl"] = onlinePath
                        Analytics.getInstance()
                            .sendClickWithParams("detail", exposureMap)
                    }
                }
            }
        })
    }

    /**
     * Returns the same adapter instance this manager changes, so changes made through it skip the
     * listener updates done here.
     */
    fun readAdapter(): UploadAdapter = adapter
}
