/*
 * Chooses an upload icon for an ImageView from a file extension, compared case-insensitively in
 * the root locale, with a default icon for empty or unknown extensions.
 */
package app.util

import android.text.TextUtils
import android.widget.ImageView
import com.torrator.qingyan.R
import java.util.Locale

/**
 * 文件类型图标设置工具类。
 * 根据文件扩展名设置对应的图标资源。
 */
object FileTypeIconSetter {
    fun setFileTypeIcon(view: ImageView, fileType: String) {
        if (TextUtils.isEmpty(fileType)) {
            view.setImageResource(R.drawable.ic_upload_default)
        } else when (fileType.lowercase(Locale.ROOT)) {
            "doc", "txt", "docx" -> view.setImageResource(R.drawable.ic_upload_txt)
            "ppt", "pptx" -> view.setImageResource(R.drawable.ic_upload_ppt)
            "xls", "xlsx" -> view.setImageResource(R.drawable.ic_upload_xlsx)
            "pdf" -> view.setImageResource(R.drawable.ic_upload_pdf)
            else -> view.setImageResource(R.drawable.ic_upload_default)
        }
    }
}
