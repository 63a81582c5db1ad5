package app.decoration;

import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row decoration of the one-bot history sheet (HistoryDialogFragment): spacing px below each row
 * and rows clipped to rounded corners of radius px (setRadius changes it; the list then calls
 * invalidateItemDecorations).
 */
public class PreviewConfig extends RecyclerView.ItemDecoration {

    private final int spacing;
    private int radius;

    public PreviewConfig(int spacing, int radius) {
        this.spacing = spacing;
        this.radius = radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.bottom = spacing;
        final int r = radius;
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        view.setClipToOutline(r > 0);
    }
}
