/*
 * Logs a preview_image_close click under detail whenever the image preview is dismissed.
 */
package com.torrator.qingyan

import app.util3.Analytics
import preview.PreviewActionListener

internal class ImageEditPageDismissListener : PreviewActionListener {
    override fun onDismiss() {
        val extra = mapOf("ct" to "preview_image_close")
        Analytics.getInstance().sendClickWithParams("detail", extra)
    }
}
