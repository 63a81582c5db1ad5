/*
 * Sends camera-screen analytics events, each as one call on the Analytics singleton with the event
 * name "camera" and a freshly built parameter map. Each map holds a fixed event-type string under
 * "ct". Most maps also carry the shared pdsId. Methods that take a CameraMode add a short tag made
 * by toExtraTag. Methods whose type string ends in "_show" go through sendPageViewWithParams and
 * the rest through sendClickWithParams. The only shared state is pdsId, so callers set it before
 * firing the events it should tag.
 */
package app.belvonor

import app.chat.state.CameraMode
import app.util3.Analytics

object CameraReporter {
    /**
     * Map keys shared by every report; changing one changes the key sent by every method that uses
     * it, not just one event.
     */
    private const val FIELD_CLICK_TYPE = "ct"
    private const val FIELD_EXTRA = "extra"
    private const val FIELD_PDS_ID = "pds"

    /**
     * Used only by the agent-related reports (demo click, demo window, norm-change show and
     * click), never by the mode-tagged ones.
     */
    private const val ASK_ID = "asid"
    private const val CLICK_VALUE = "ctvl"

    /**
     * Read at the moment each map is built, so an event carries whatever value was assigned last;
     * nothing in this object resets it between camera sessions.
     */
    var pdsId: String = ""

    /**
     * Reports with no mode argument send just the type and pdsId, e.g. ct=jieti_click, pds=current
     * pdsId.
     */
    fun reportJietiClick() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "jieti_click",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportPigaiClick() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "pigai_click",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Five modes have their own tag and every other mode, including any added to CameraMode later,
     * falls to "norm". For example, ExMode gives "ex", while an unlisted mode gives "norm".
     */
    fun toExtraTag(mode: CameraMode): String {
        return when (mode) {
            CameraMode.LotsMode -> "lots"
            CameraMode.SglMode -> "sgl"
            CameraMode.ExMode -> "ex"
            CameraMode.STotMode -> "s_tot"
            CameraMode.PzyMode -> "pzy"
            else -> "norm"
        }
    }

    /**
     * Mode-taking reports add the toExtraTag result under "extra". For example,
     * reportPreviewClick(CameraMode.SglMode) sends ct=preview_click, extra=sgl and pds=current
     * pdsId.
     */
    fun reportPreviewClick(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "preview_click",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Sent as a page view rather than a click, as with every report whose type ends in "_show".
     */
    fun reportSecondPartAdjustShow() {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "second_part_adjust_show",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * The ct string is sent verbatim, so any consumer filtering on this event has to match exactly
     * this text.
     */
    fun reportSecondPartConfirm() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "secend_part_confirm",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportSecondPartPhotoCancel() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "second_part_photo_cancel",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportSecondPartClick() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "second_part_click",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportSecondPartCancel() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "secend_part_cancel",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * First-part reports mirror the second-part ones above: a page view for the adjust screen, and
     * clicks for confirm and cancel.
     */
    fun reportFirstPartAdjustShow() {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "first_part_adjust_show",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportFirstPartConfirm() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "first_part_confirm",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportFirstPartCancel() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "first_part_cancel",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Confirm and cancel button reports carry the mode tag, unlike the first- and second-part
     * confirm and cancel reports, which carry only pdsId.
     */
    fun reportConfirmBtnClick(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "confirm_btn_click",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportCancelBtnClick(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "cancel_btn_click",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * agentId is passed through unchanged under "asid", next to pdsId; the map has no "extra"
     * entry because no mode is given.
     */
    fun reportCameraDemoClick(agentId: String) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "camera_demo_click",
                ASK_ID to agentId,
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportPreviewDelete(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "preview_delete",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * A click with no mode tag; its page-view counterpart is reportLimitedShow.
     */
    fun reportLimitedExitClick() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "limited_exit_click",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Takes the mode so the exit event records which camera mode was active when it was sent.
     */
    fun reportCameraOut(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "camera_out",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportCameraClick(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "camera_click",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Continue and cancel on the exit dialog are separate event types that share the same mode-tag
     * layout.
     */
    fun reportExitSecondContinue(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "exit_second_continue",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportExitSecondCancel(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "exit_second_cancel",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Unlike the other preview reports, this one takes no mode, so its map has no "extra" entry.
     */
    fun reportPreviewChange() {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "preview_change",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * A page view tagged with the mode; reportCorrectionFailedShow below follows the same pattern
     * under a different type.
     */
    fun reportExamFailedShow(mode: CameraMode) {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "exam_failed_show",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportCameraShow(mode: CameraMode) {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "camera_show",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportAdjustClick(mode: CameraMode) {
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "adjust_click",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * This report and reportNormChangeClick are the only ones that leave out pdsId, so their maps
     * hold just the type and agentId, plus the click value for the click.
     */
    fun reportNormChangeShow(agentId: String) {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "norm_change_show",
                ASK_ID to agentId
            )
        )
    }

    fun reportNormChangeClick(agentId: String, type: Int) {
        // 0 and 1 each pick their own fixed label, and every other value, negatives included,
        // falls to the third label. For example, type 2 and type 7 send the same "ctvl".
        val clickValue = when(type) {
            0 -> "识别图片"
            1 -> "批改作业"
            else -> "解答题目"
        }
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "norm_change_click",
                ASK_ID to agentId,
                CLICK_VALUE to clickValue
            )
        )
    }

    fun reportLimitedShow() {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "limited_show",
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * isClickOk picks one of two fixed labels for "ctvl". Unlike the norm-change reports, this one
     * also carries pdsId.
     */
    fun reportCameraDemoWindowClick(agentId: String, isClickOk: Boolean) {
        val value = if (isClickOk) "确认" else "关闭"
        Analytics.getInstance().sendClickWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "camera_demo_window_click",
                ASK_ID to agentId,
                CLICK_VALUE to value,
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * A mode-tagged page view for the total-confirm screen; its confirm and cancel clicks are
     * reported through reportConfirmBtnClick and reportCancelBtnClick.
     */
    fun reportTotalConfirmShow(mode: CameraMode) {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "total_confirm_show",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    fun reportPreviewShow(mode: CameraMode) {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "preview_show",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }

    /**
     * Same map as reportLimitedShow but with a different type string, so the two limited screens
     * are counted apart.
     */
    fun reportPigaiLimitedShow() {
        Analytics.getInstance()
            .sendPageViewWithParams(
                "camera",
                mapOf(
                    FIELD_CLICK_TYPE to "pigai_limited_show",
                    FIELD_PDS_ID to pdsId
                )
            )
    }

    /**
     * The mode tag lets correction failures be split by camera mode, with any unlisted mode
     * counted as "norm".
     */
    fun reportCorrectionFailedShow(mode: CameraMode) {
        Analytics.getInstance().sendPageViewWithParams(
            "camera",
            mapOf(
                FIELD_CLICK_TYPE to "correction_failed_show",
                FIELD_EXTRA to toExtraTag(mode),
                FIELD_PDS_ID to pdsId
            )
        )
    }
}
