/*
 * Keeps rows apart with a thin bar. getItemOffsets reserves dividerHeight below every row but the
 * last, and onDraw paints a rectangle into exactly that gap, in the padded width minus
 * horizontalPadding on each side. Both methods use the same rule, so the space reserved and the
 * bar drawn always match.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A divider of dividerHeight px in dividerColor between neighbouring rows, drawn inset by
 * horizontalPadding px on both sides (the memory lists).
 */
class InsetDividerItemDecoration(
    private val dividerHeight: Int,
    dividerColor: Int,
    private val horizontalPadding: Int
) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { color = dividerColor }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // Example: with 5 items, positions 0 to 3 get dividerHeight below them and position 4 gets
        // 0. A row being removed (NO_POSITION) also gets 0.
        outRect.bottom = if (position != RecyclerView.NO_POSITION && position < count - 1) dividerHeight else 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            // Skips the last row and rows without an adapter position, matching the offsets so no
            // bar is drawn where no space was reserved.
            if (position == RecyclerView.NO_POSITION || position >= count - 1) continue
            // The bar starts at the child's bottom edge and fills the dividerHeight gap reserved
            // beneath it.
            val top = child.bottom.toFloat()
            c.drawRect(
                (parent.paddingLeft + horizontalPadding).toFloat(), top,
                (parent.width - parent.paddingRight - horizontalPadding).toFloat(), top + dividerHeight, paint
            )
        }
    }
}
