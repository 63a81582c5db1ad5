/*
 * Shows a drop-down menu with add-partner, create-topic and create-group entries in a focusable
 * PopupWindow. The constructor inflates the content, hides the topic entry and its divider when
 * hasTopicEntry is false, tints the dividers for dark mode, and wires each entry to close the
 * popup, send a click analytics event and then call its listener. show and showAt act as toggles:
 * if the popup is already visible, a call only closes it. showAt measures the content at a fixed
 * width and clamps it horizontally inside the root view.
 */
package com.torrator.qingyan.history.widget

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.torrator.qingyan.R
import app.util3.Analytics
import app.util3.ThemeUtils
import java.util.HashMap
import app.util.ScreenUtils

class HistoryCreateMenuPopup(
    context: Context,
    private val hasTopicEntry: Boolean,
    private val onAddPartner: ActionListener,
    private val onCreateTopic: ActionListener,
    private val onCreateGroup: ActionListener
) {

    private val popupWindow: PopupWindow
    private val contentView: View

    fun interface ActionListener {
        fun onAction()
    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_history_create_menu, null)
        // Because the window is focusable and touchable outside its bounds, a touch outside or the
        // back key closes it.
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setBackgroundDrawable(context.resources.getDrawable(R.drawable.more_popup_window_bg))
            elevation = 20f
            isOutsideTouchable = true
            isTouchable = true
        }

        val llCreateTopic = contentView.findViewById<View>(R.id.ll_create_topic)
        val viewDivider = contentView.findViewById<View>(R.id.view_divider)
        val viewDivider2 = contentView.findViewById<View>(R.id.view_divider2)
        // Only the first divider goes with the topic entry; the second divider always stays
        // visible.
        llCreateTopic.visibility = if (hasTopicEntry) View.VISIBLE else View.GONE
        viewDivider.visibility = if (hasTopicEntry) View.VISIBLE else View.GONE
        val dividerColor = if (ThemeUtils.isDarkMode()) {
            Color.parseColor("#1FE7E8E9")
        } else {
            Color.parseColor("#F5F5F5")
        }
        viewDivider.setBackgroundColor(dividerColor)
        viewDivider2.setBackgroundColor(dividerColor)

        contentView.findViewById<View>(R.id.ll_add_partner).setOnClickListener {
            // The popup is closed before the event is sent and the listener runs.
            dismiss()
            // All three entries send the same md, ct and pd values to the home page; only ctvl
            // differs, and it carries the entry's label.
            val params = HashMap<String, String>()
            params["md"] = "message"
            params["ct"] = "new_message_click"
            params["ctvl"] = "添加伙伴"
            params["pd"] = "agent"
            Analytics.getInstance().sendClickWithParams("home", params)
            onAddPartner.onAction()
        }
        llCreateTopic.setOnClickListener {
            dismiss()
            val params = HashMap<String, String>()
            params["md"] = "message"
            params["ct"] = "new_message_click"
            params["ctvl"] = "创建话题"
            params["pd"] = "agent"
            Analytics.getInstance().sendClickWithParams("home", params)
            onCreateTopic.onAction()
        }
        contentView.findViewById<View>(R.id.ll_create_group).setOnClickListener {
            dismiss()
            val params = HashMap<String, String>()
            params["md"] = "message"
            params["ct"] = "new_message_click"
            params["ctvl"] = "创建群聊"
            params["pd"] = "agent"
            Analytics.getInstance().sendClickWithParams("home", params)
            onCreateGroup.onAction()
        }
    }

    fun show(anchor: View) {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
            return
        }
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        // x is the anchor's right edge minus 10dp and y is the anchor's top plus 5dp, both in
        // screen coordinates; showAt then treats x as the popup's intended right edge.
        showAt(
            anchor,
            location[0] + anchor.width - ScreenUtils.dp2px(10f),
            location[1] + ScreenUtils.dp2px(5f)
        )
    }

    fun showAt(parent: View, x: Int, y: Int) {
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
            return
        }
        val desiredWidth = ScreenUtils.dp2px(parent.context, 180f)
        // The width is forced to 180dp and the height is left unconstrained, so measuredHeight is
        // the full content height at that width.
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // If measurement yields a width of 0, the requested 180dp is used.
        val width = contentView.measuredWidth.takeIf { it > 0 } ?: desiredWidth
        val height = contentView.measuredHeight

        popupWindow.width = width
        popupWindow.height = height
        val rootLocation = IntArray(2)
        parent.rootView.getLocationOnScreen(rootLocation)
        val rootLeft = rootLocation[0]
        val rootRight = rootLocation[0] + parent.rootView.width

        val margin = ScreenUtils.dp2px(parent.context, 20f)
        // Subtracting the width right-aligns the popup at x, and the result is kept 20dp from each
        // side of the root. For example, with a root spanning 0 to 1080, a width of 540 and a
        // margin of 60, the allowed range is 60 to 480, so x=1050 gives 510, which is clamped to
        // 480. coerceIn throws if the root is narrower than the width plus both margins.
        val clampedX = (x - width).coerceIn(rootLeft + margin, rootRight - width - margin)
        // The popup opens a further 8dp below y.
        val offsetY = y + ScreenUtils.dp2px(parent.context, 8f)
        popupWindow.showAtLocation(parent.rootView, Gravity.NO_GRAVITY, clampedX, offsetY)
    }

    fun dismiss() {
        // The guard makes calling dismiss on a hidden popup a no-op.
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }
    }
}
