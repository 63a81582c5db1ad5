/*
 * Extends AMWebview so that a vertical drag inside it keeps the parent from intercepting touches
 * once the drag passes the system touch slop, and gives interception back on up or cancel. Every
 * event is still passed to the superclass, so the web view's own scrolling is unchanged.
 */
package com.torrator.qingyan.home

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.torrator.qingyan.core.webview.AMWebview
import kotlin.math.abs
import app.logging.Logger

class ScrollWebView(
    context: Context,
    attrs: AttributeSet,
) : AMWebview(context, attrs) {

    private var lastTouchY: Float = 0.toFloat()
    private var touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            // Updated only on press, so yDiff below is the total distance from the press point,
            // not the step between moves.
            MotionEvent.ACTION_DOWN -> lastTouchY = event!!.y  // 记录按下的 Y 坐标
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up. Example: pressed at 500, now at 480, yDiff is
                // 20; with a slop of 8, 20 >= 8, so interception is blocked.
                val yDiff = lastTouchY - event!!.y  // 计算滑动距离
                Logger.debug("ScrollWebView","onTouchEvent: ")

                // 如果滑动距离小于 touchSlop，则忽略该事件
                if (abs(yDiff) >= touchSlop) {
                    Logger.debug("ScrollWebView","onTouchEvent1: ")
                    parent.requestDisallowInterceptTouchEvent(true)  // 阻止父视图拦截事件
                }
                Logger.debug("ScrollWebView","onTouchEvent2: ")
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releases the block set during the move, so the parent can intercept the next
                // gesture again.
                parent.requestDisallowInterceptTouchEvent(false)  // 允许父视图拦截事件
            }
        }
        // Returns the superclass result, so the web view still consumes and scrolls as usual.
        return super.onTouchEvent(event)
    }

}
