package com.torrator.qingyan.core.widget.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torrator.qingyan.core.widget.R;

/**
 * A row of one-character boxes for an SMS code or a numeric password (vci_count boxes, 6 by
 * default). Typing fills the boxes left to right and moves the focus on; delete on an empty box goes
 * back. Text longer than one character (a pasted code) is spread over the boxes. Each change tells
 * the listener: onComplete with the whole code once every box is filled, else onUnComplete with
 * what is there. showError paints the boxes in their error state until the next edit.
 */
public class CodeInputView2 extends LinearLayout {

    public interface CodeInputListener {
        void onComplete(String code);

        default void onUnComplete(String code) {
        }
    }

    private final EditText[] mBoxes;
    private CodeInputListener mListener;
    private Drawable mNormalBg;
    private Drawable mFocusBg;
    private Drawable mErrorBg;
    private boolean mError;
    private boolean mFilling;

    public CodeInputView2(Context context) {
        this(context, null);
    }

    public CodeInputView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int count = 6;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.vericationCodeInput);
            count = a.getInt(R.styleable.vericationCodeInput_vci_count, 6);
            a.recycle();
        }
        mNormalBg = stroke(0xFFD3D7DD);
        mFocusBg = stroke(0xFF3D64D8);
        mErrorBg = stroke(0xFFF94242);
        mBoxes = new EditText[count];
        int spacing = dp(8);
        for (int i = 0; i < count; i++) {
            EditText box = new EditText(context);
            box.setGravity(Gravity.CENTER);
            box.setSingleLine(true);
            box.setInputType(InputType.TYPE_CLASS_NUMBER);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            box.setPadding(0, 0, 0, 0);
            LayoutParams lp = new LayoutParams(dp(44), dp(48));
            if (i > 0) lp.leftMargin = spacing;
            final int index = i;
            box.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    onBoxChanged(index, s.toString());
                }
            });
            box.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && mBoxes[index].length() == 0 && index > 0) {
                    mBoxes[index - 1].setText("");
                    mBoxes[index - 1].requestFocus();
                    return true;
                }
                return false;
            });
            box.setOnFocusChangeListener((v, hasFocus) -> updateBackgrounds());
            addView(box, lp);
            mBoxes[i] = box;
        }
        updateBackgrounds();
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private static GradientDrawable stroke(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(24f);
        d.setColor(Color.TRANSPARENT);
        d.setStroke(3, color);
        return d;
    }

    private void onBoxChanged(int index, String text) {
        if (mFilling) return;
        mError = false;
        if (text.length() > 1) {
            // A pasted code: one character a box from here on.
            mFilling = true;
            int i = index;
            for (char c : text.toCharArray()) {
                if (i >= mBoxes.length) break;
                mBoxes[i++].setText(String.valueOf(c));
            }
            mFilling = false;
            mBoxes[Math.min(i, mBoxes.length - 1)].requestFocus();
        } else if (text.length() == 1 && index < mBoxes.length - 1) {
            mBoxes[index + 1].requestFocus();
        }
        updateBackgrounds();
        notifyListener();
    }

    private void notifyListener() {
        if (mListener == null) return;
        String code = getCode();
        if (code.length() == mBoxes.length) {
            mListener.onComplete(code);
        } else {
            mListener.onUnComplete(code);
        }
    }

    /** The characters typed so far, left to right. */
    public String getCode() {
        StringBuilder sb = new StringBuilder();
        for (EditText box : mBoxes) {
            sb.append(box.getText());
        }
        return sb.toString();
    }

    private void updateBackgrounds() {
        for (EditText box : mBoxes) {
            Drawable bg = mError ? mErrorBg : (box.hasFocus() ? mFocusBg : mNormalBg);
            box.setBackground(bg.getConstantState() != null ? bg.getConstantState().newDrawable().mutate() : bg);
        }
    }

    public void setOnCompleteListener(CodeInputListener listener) {
        mListener = listener;
    }

    /** Empties every box and puts the focus on the first. */
    public void clear() {
        mFilling = true;
        for (EditText box : mBoxes) {
            box.setText("");
        }
        mFilling = false;
        mBoxes[0].requestFocus();
        updateBackgrounds();
    }

    /** Focuses the first empty box and shows the keyboard, or drops the focus and hides it. */
    public void setFocus(boolean focus) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus) {
            EditText target = mBoxes[mBoxes.length - 1];
            for (EditText box : mBoxes) {
                if (box.length() == 0) {
                    target = box;
                    break;
                }
            }
            target.requestFocus();
            if (imm != null) imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        } else {
            View focused = findFocus();
            if (focused != null) {
                focused.clearFocus();
                if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    public void showError() {
        mError = true;
        updateBackgrounds();
    }

    /** Backgrounds for the normal, focused and error states of the boxes. */
    public void setBoxBackgrounds(Drawable normal, Drawable focus, Drawable error) {
        mNormalBg = normal;
        mFocusBg = focus;
        mErrorBg = error;
        updateBackgrounds();
    }

    public void setBoxTextColor(int color) {
        for (EditText box : mBoxes) {
            box.setTextColor(color);
        }
    }
}
