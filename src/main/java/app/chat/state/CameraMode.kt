package app.chat.state

/**
 * The shooting modes of the question camera (CustomCameraActivity's tabs) and of the crop screen
 * (HandleCaptureImageActivity). Screens pass a mode to each other by its name (CameraModeCodec).
 */
sealed class CameraMode {
    /** Common page: one photo of anything. */
    data object NormalMode : CameraMode()
    /** Common page opened for text recognition (OCR text / purity entries). */
    data object FullMode : CameraMode()
    /** Opened with no mode chosen by the caller: the common page. */
    data object Default : CameraMode()
    /** Question page: one question. */
    data object SglMode : CameraMode()
    /** Question page: one question photographed in two parts. */
    data object ExMode : CameraMode()
    /** Question page: a whole page of questions. */
    data object STotMode : CameraMode()
    data object CrossPageMode : CameraMode()
    data object SingleExplainMode : CameraMode()
    /** Correct-homework page: one page. */
    data object PzyMode : CameraMode()
    /** Correct-homework page: several pages (at most ten). */
    data object LotsMode : CameraMode()
    /** Correct-homework page: one question. */
    data object SingleQuestionMode : CameraMode()
    data object CorrectOneQuestion : CameraMode()
    /** A chat photo sent to the crop screen for its question boxes (PhotoRequestFragment). */
    data object Ocr : CameraMode()
    data object OtherMode : CameraMode()

    /** CustomCameraActivity's pager page for this mode: 0 common, 1 questions, 2 correct homework. */
    fun pageIndex(): Int = when (this) {
        SglMode, ExMode, STotMode, CrossPageMode, SingleExplainMode -> 1
        PzyMode, LotsMode, SingleQuestionMode, CorrectOneQuestion -> 2
        else -> 0
    }

    /** Whole-page modes: the crop screen sends the page with its boxes drawn (a snapshot). */
    val isSelectionMode: Boolean
        get() = this == STotMode || this == PzyMode || this == LotsMode

    /** The crop screen numbers the boxes where a page holds several questions. */
    val isNumberVisible: Boolean
        get() = isSelectionMode

    /** Modes that collect several shots: the crop screen shrinks into the shots' thumbnail. */
    val needsExitAnimation: Boolean
        get() = this == ExMode || this == LotsMode
}

/** A mode's name as screens pass it in their intents, and back. */
object CameraModeCodec {
    val all: List<CameraMode> = listOf(
        CameraMode.NormalMode, CameraMode.FullMode, CameraMode.Default, CameraMode.SglMode,
        CameraMode.ExMode, CameraMode.STotMode, CameraMode.CrossPageMode, CameraMode.SingleExplainMode,
        CameraMode.PzyMode, CameraMode.LotsMode, CameraMode.SingleQuestionMode,
        CameraMode.CorrectOneQuestion, CameraMode.Ocr, CameraMode.OtherMode
    )

    fun encode(mode: CameraMode): String = mode.toString()
}

/** The mode of a name made by CameraModeCodec.encode; an unknown name is the common mode. */
fun parseCameraMode(name: String?): CameraMode =
    CameraModeCodec.all.firstOrNull { CameraModeCodec.encode(it) == name } ?: CameraMode.NormalMode
