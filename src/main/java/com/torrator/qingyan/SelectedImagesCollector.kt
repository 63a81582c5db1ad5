/*
 * Updates the album preview from each emitted list of selected image URIs. ViewPager swiping is
 * disabled while any URI is selected and enabled again when the list is empty.
 */
package com.torrator.qingyan

import android.net.Uri
import kotlinx.coroutines.flow.Flow

class SelectedImagesCollector(private val activity: CustomCameraActivity) {

    suspend fun collect(collector: Flow<List<Uri>>) {
        collector.collect { uris ->
                if (uris.isEmpty()) {
                    // Update UI with empty state
                    activity.onAlbumPreviewChanged(0, null)
                    // After resetting the preview to zero, an empty selection also asks the
                    // activity for the captured list.
                    activity.onCapturedListRequested()
                    // 恢复ViewPager滑动
                     activity.getBinding().viewPager.isUserInputEnabled = true
                } else {
                    // Update UI with the last URI
                    activity.onAlbumPreviewChanged(uris.size, uris.last())
                    // 禁用ViewPager滑动
                    activity.getBinding().viewPager.isUserInputEnabled = false
                }
            }
    }
}
