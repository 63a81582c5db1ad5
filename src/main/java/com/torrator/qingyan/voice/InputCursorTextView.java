/*
 * Adds nothing to AppCompatTextView: its three constructors only forward, so the view can be
 * created from code, inflated from XML, or inflated with a default style attribute.
 */
package com.torrator.qingyan.voice;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The text view of VoiceInputView that shows the recognised text (tv_voice_result). */
public class InputCursorTextView extends AppCompatTextView {
    public InputCursorTextView(Context context) {
        super(context);
    }

    public InputCursorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputCursorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
