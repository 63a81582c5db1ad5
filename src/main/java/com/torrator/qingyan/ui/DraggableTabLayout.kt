/*
 * Lays tabs out in a horizontal row and scrolls the row so the selected tab sits centred,
 * animating with an OverScroller that computeScroll steps each frame. A horizontal drag past the
 * touch slop is taken from the children and moves the selection one tab toward the drag, reporting
 * the new index through onTabSwitch. setSelectedIndex only recentres and recolours, without
 * reporting.
 */
package com.torrator.qingyan.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.TextView
import com.torrator.qingyan.camera.R
import kotlin.math.abs

class DraggableTabLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private val scroller: OverScroller = OverScroller(context)
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop
    var onTabSwitch: ((Int) -> Unit)? = null

    private var lastTouchX = 0f
    private var selectedIndex = 0
    private var dragging = false

    init {
        orientation = HORIZONTAL
    }

    /**
     * On each frame while the scroller runs, this applies the current offset and schedules another
     * redraw until the animation ends.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.currX, scroller.currY)
            postInvalidate()
        }
    }

    /**
     * Recentres after every layout pass, so changes in width or children keep the selected tab in
     * the middle.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // 布局后居中当前项
        centerSelectedTab()
    }

    fun setSelectedIndex(index: Int) {
        this.selectedIndex = index
        centerSelectedTab()
    }

    fun centerSelectedTab() {
        val child = getChildAt(selectedIndex) ?: return
        // Puts the child's centre at the view's centre: a child at left 600 with width 200 in a
        // 1000px view gives targetX 200.
        val targetX = child.left + child.width / 2 - width / 2
        smoothScrollTo(targetX)
        updateTabColors()
    }

    fun updateTabColors() {
        // Only TextView children are recoloured; any other child is skipped.
        for (i in 0 until childCount) {
            (getChildAt(i) as? TextView)?.apply {
                if(i == selectedIndex){
                    setTextColor(context.getColor(R.color.white))
                }else{
                    setTextColor(context.getColor(R.color.camera_text_b3))
                }
            }
        }
    }

    private fun settleToNearestItem(dx: Float) {
        // dx is the last x minus the current x, so a finger moving left gives a positive dx and
        // selects the next tab. At either end, selectTab ignores the out-of-range index.
        if (dx > 0) selectTab(selectedIndex + 1) else selectTab(selectedIndex - 1)
    }

    fun selectTab(index: Int) {
        if (index < 0 || index >= childCount) return
        val target = getChildAt(index) ?: return
        smoothScrollTo(target.left + target.width / 2 - width / 2)
        selectedIndex = index
        updateTabColors()
        onTabSwitch?.invoke(selectedIndex)
    }

    fun smoothScrollTo(x: Int) {
        val dx = x - scrollX
        // Animates from the current scroll position over 300 ms; the vertical offset stays 0.
        scroller.startScroll(scrollX, 0, dx, 0, 300)
        invalidate()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                dragging = true
                lastTouchX = ev.x
                // 立即中断惯性动画（物理惯性）
                scroller.forceFinished(true)
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - lastTouchX
                // Returning true takes the rest of the gesture from the tab child and sends it to
                // onTouchEvent.
                if (abs(dx) > touchSlop) return true
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Cleared on the first MOVE past the touch slop, so one gesture switches at
                    // most one tab. It is re-armed only by the next DOWN.
                    val dx = lastTouchX - ev.x
                    if (abs(dx) > touchSlop) {
                        dragging = false
                        settleToNearestItem(dx)
                        lastTouchX = ev.x
                    }
                }
            }
        }
        // Consumes every event so that the rest of the gesture keeps arriving here.
        return true
    }
}
