package com.torrator.qingyan

import app.util3.UtReporter
import preview.PreviewActionListener

internal class ImageEditPageDismissListener : PreviewActionListener {
    override fun onDismiss() {
        val extra = mapOf("ct" to "preview_image_close")
        UtReporter.getInstance().sendClickWithParams("detail", extra)
    }
}
