package com.torrator.qingyan

/**
 * The photo type returned to the caller for the kind of question picked on the crop screen
 * (HandleCaptureImageActivity's key_common_mode_select_result: 0 solve, 1 whole picture,
 * 2 correct homework).
 */
object ModeSelectResultMapper {
    fun toPhotoType(modeSelectResult: Int): String = when (modeSelectResult) {
        1 -> "ocr"
        2 -> "judgement"
        else -> "single"
    }
}
