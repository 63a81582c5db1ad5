/*
 * An image view with no added state or behaviour; both constructors only pass their arguments on
 * to AppCompatImageView.
 */
package com.torrator.qingyan.call.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** A button of the live call's control bar. */
public class XCameraSwitchView extends AppCompatImageView {
    public XCameraSwitchView(Context context) {
        super(context);
    }

    public XCameraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
