package com.torrator.qingyan.call.piceditor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The picture shown (and sent as snapshots) while the live call is in edit mode. */
public class XIMGView extends AppCompatImageView {
    public XIMGView(Context context) {
        super(context);
    }

    public XIMGView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Redraws the picture before it is shown again. */
    public void refresh() {
        invalidate();
    }
}
