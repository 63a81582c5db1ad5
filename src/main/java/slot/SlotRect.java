package slot;

import android.graphics.RectF;

/**
 * The box PromptSlotEditText paints behind (one line of) a slot, with the slot it belongs to.
 */
public class SlotRect extends RectF {
    public SpanRange spanRange;

    public SlotRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }
}
