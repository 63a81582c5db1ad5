package com.torrator.qingyan.core.widget.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The tools center's list of tool groups (each group a grid of tools): a plain ExpandableListView
 * under the name its layout uses.
 */
public class CustomExpandableListView extends ExpandableListView {

    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
