/*
 * Caps a RecyclerView's height at maxHeight, read in pixels from the maxHeight styled attribute.
 * If reading the attributes throws, 223dp is used instead; an absent attribute yields 0.
 */
package com.torrator.qingyan.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.torrator.qingyan.R;

public class CustomerHeightRecyclerView extends RecyclerView {
    public int maxHeight ;

    public CustomerHeightRecyclerView(Context context) {
        this(context, null);
    }

    public CustomerHeightRecyclerView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public CustomerHeightRecyclerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        try {
            TypedArray typedArray = context.obtainStyledAttributes(attr, R.styleable.CustomerHeightRecyclerView);
            maxHeight = (int)typedArray.getDimension(R.styleable.CustomerHeightRecyclerView_maxHeight, 0);
            typedArray.recycle();
        } catch (Exception e) {
            maxHeight = ScreenUtils.dpToPx(context, 223.0F);
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // The parent's height spec is replaced, not combined, so the list wraps its content up to
        // maxHeight; e.g. with 300px, content of 500px is measured at 300.
        heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, heightSpec);
    }
}
