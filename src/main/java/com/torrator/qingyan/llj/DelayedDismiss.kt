/*
 * After a 500 ms pause, cancels any pending retry job and then triggers the activity's voice-input
 * press handler.
 */
package com.torrator.qingyan.llj

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class DelayedDismiss(private val activity: LLJCallActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(500)
        activity.retryJob?.cancel()
        activity.onVoiceInputPress()
    }
}
