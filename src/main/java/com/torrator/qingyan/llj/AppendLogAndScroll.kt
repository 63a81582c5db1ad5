/*
 * Labels the message with the activity's running counter, appends it to the log adapter,
 * increments the counter, then scrolls the list to the adapter's count.
 */
package com.torrator.qingyan.llj

import kotlinx.coroutines.CoroutineScope

class AppendLogAndScroll(private val activity: LLJCallActivity, private val message: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val realMsg = "${activity.musicSpeed}: $message"
        activity.guideAdapter!!.addLog(realMsg)
        activity.musicSpeed += 1
        activity.binding.recyclerView.smoothScrollToPosition(activity.guideAdapter?.count ?: 0)
    }
}
