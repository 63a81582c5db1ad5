/*
 * Builds a white horizontal row of two tappable text items in a focusable popup and shows it over
 * the middle of the anchor row. Each item closes the popup before running its action, and closing
 * by any route runs onDismiss through the popup's dismiss listener.
 */
package popup

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

/**
 * The long-press menu of a memory row (MemoryManagerActivity, memory/SearchActivity): "编辑" and
 * "删除" under the row; onDismiss runs when the menu closes (the row's highlight is cleared then).
 */
class MemoryItemMenu {

    /**
     * The most recently shown popup, stored just before it is shown so it can be reached from
     * outside this class; null until the first show.
     */
    var popupWindow: PopupWindow? = null

    fun show(activity: Activity, anchor: View, onEdit: () -> Unit, onDelete: () -> Unit, onDismiss: () -> Unit) {
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.WHITE)
        }
        // Focusable, so the popup takes key input and a touch outside it closes it.
        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        fun item(text: String, action: () -> Unit) = TextView(activity).apply {
            this.text = text
            gravity = Gravity.CENTER
            setPadding(40, 24, 40, 24)
            // Dismissing first runs onDismiss (clearing the row's highlight) before onEdit or
            // onDelete runs.
            setOnClickListener {
                popup.dismiss()
                action()
            }
        }
        content.addView(item("编辑", onEdit))
        content.addView(item("删除", onDelete))
        // A non-null background is set, transparent so only the white content shows.
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.isOutsideTouchable = true
        popup.setOnDismissListener { onDismiss() }
        popupWindow = popup
        // The x offset moves the menu's left edge to the row's horizontal middle and the y offset
        // lifts it from the row's bottom to its middle: for a 1000×200 px row the menu starts 500
        // px in and 100 px below the row's top.
        popup.showAsDropDown(anchor, anchor.width / 2, -anchor.height / 2)
    }
}
