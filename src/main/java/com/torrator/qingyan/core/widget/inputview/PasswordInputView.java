package com.torrator.qingyan.core.widget.inputview;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.torrator.qingyan.core.widget.input.CodeInputView2;

/**
 * The boxes of a numeric password: CodeInputView2 whose boxes show dots instead of the digits.
 * The listener gets the whole password once every box is filled.
 */
public class PasswordInputView extends CodeInputView2 {

    public PasswordInputView(Context context) {
        this(context, null);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                ((EditText) child).setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    /** Focuses the first empty box and shows the keyboard. */
    public void focus() {
        setFocus(true);
    }
}
