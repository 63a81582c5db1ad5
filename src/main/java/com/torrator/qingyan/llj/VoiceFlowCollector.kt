/*
 * Connects two view-model flows to the activity. Volume levels are sampled every 100 ms, smoothed
 * by a running average that starts at 0, deduplicated and sent to ScaleUpdater. Recognition events
 * are passed to RecognitionStateHandler.
 */
package com.torrator.qingyan.llj

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.scan

class VoiceFlowCollector(private val activity: LLJCallActivity) {

    /**
     * The volume chain must be launched into the scope first, because collectLatest on result
     * suspends this call for as long as that flow runs.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // 声音变化流（100ms 采样）
        activity.viewModel.volume
            .sample(100) // 控制刷新节奏
            .scan(0f) { acc, new ->
                // 用指数移动平均做动画平滑（alpha=0.2f）
                SmoothValueSuspend()(acc, new)
            }
            .distinctUntilChanged()
            .onEach { smoothed ->
                // ⬅️ 用 smoothed 做动画缩放
                ScaleUpdater(activity)(smoothed)
            }
            .launchIn(scope)

        // 识别状态变化流
        activity.viewModel.result
            .collectLatest { state ->
                RecognitionStateHandler(activity)(state)
            }
    }
}
