package com.torrator.qingyan.core.widget.ucrop

/**
 * Crop frame ratio for a picture's ratio type (ImageUtils.getImageEditType): "2" (wider than 2:1)
 * crops to 2:1, "1" (taller than 1:2) to 1:2, any other type keeps the picture's own width:height.
 */
object UcropRatioTypeDataSource {

    fun aspectRatioXY(type: String?, width: Int, height: Int): Pair<Float, Float> = when (type) {
        "2" -> Pair(2f, 1f)
        "1" -> Pair(1f, 2f)
        else -> Pair(width.toFloat(), height.toFloat())
    }

    /** true when the picture's own ratio may not be used (types "1" and "2"). */
    fun isSupportOriginUnUsed(type: String?): Boolean = type == "1" || type == "2"
}
