package ko;

import android.widget.ImageView;

/** A long press on the viewer's image at position; true when it was handled. */
public interface OnItemLongPressListener {
    boolean onItemLongPress(int position, ImageView view);
}
