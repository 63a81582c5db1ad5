/*
 * Toggles the view model's torch once on each invocation.
 */
package com.torrator.qingyan

import kotlinx.coroutines.CoroutineScope

class ViewModelInitCollector(private val activity: CustomCameraActivity) {

    suspend operator fun CoroutineScope.invoke() {
         activity.getViewModel().toggleTorch()
    }
}
