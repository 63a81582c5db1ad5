/*
 * Updates the album preview from each emitted list of captured outputs and disables ViewPager
 * swiping while the list is non-empty.
 */
package com.torrator.qingyan

import android.net.Uri
import com.torrator.qingyan.bean.OnceCaptureOutputData
import kotlinx.coroutines.flow.Flow

class OutputImagesCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<List<OnceCaptureOutputData>>) {
        collector.collect { outputDataList ->
                    val size: Int = outputDataList.size
                    // An empty list resets the preview to a count of zero with no image, then
                    // requests the captured list.
                    if (size == 0) {
                        // Update UI with empty state
                        activity.onAlbumPreviewChanged(0, null)
                        activity.onCapturedListRequested()
                        // 恢复ViewPager滑动
                         activity.getBinding().viewPager.isUserInputEnabled = true
                    } else {
                        // Only the last item's pageUrl is shown. For example, three items whose
                        // last pageUrl is null leave the preview as it was, while swiping is still
                        // disabled.
                        val lastUrl = outputDataList.last().pageUrl
                        if (lastUrl != null) {
                            activity.onAlbumPreviewChanged(size, Uri.parse(lastUrl))
                        }
                        // 禁用ViewPager滑动
                         activity.getBinding().viewPager.isUserInputEnabled = false
                    }
            }
    }
}
