/*
 * A vertical index strip that draws a list of labels stacked top to bottom and reports which label
 * the finger is over. initAttributes resolves labels, colours, sizes and backgrounds from XML
 * attributes, falling back to resource defaults, and creates the LetterDialog that previews the
 * current label. dispatchTouchEvent maps the touch y to an index, stores it in selectedIndex, and
 * notifies the listener and the dialog only when that index changes. onDraw then paints the label
 * at selectedIndex with the bold selected paint. Lifting or cancelling the touch resets the
 * selection to -1 and dismisses the dialog.
 */
package com.torrator.qingyan.core.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dialog.LetterDialog;

// 侧边栏
public class DLSideBar extends View {
    /**
     * Assigned in each constructor before initAttributes, which reads styled attributes through
     * it; reversing that order would leave context null there.
     */
    public Context context;

    // 下标的文字
    public CharSequence[] letters;

    // 文字的颜色 大小 选中的颜色 背景
    public int textColor;
    public float textSize;
    public int selectTextColor;
    public Drawable background;

    // 弹窗显示字母的颜色 大小 背景 宽度 高度
    public int dialogTextColor;
    public float dialogTextSize;
    public Drawable dialogBackground;
    public int dialogBackgroundWidth;
    public int dialogBackgroundHeight;

    // 选择字母的位置
    public int selectedIndex = -1;

    // 画文字的笔
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 选中文字的笔
    public Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Preview popup built at the end of initAttributes from the resolved dialog values; the touch
     * handling null-checks it before each use.
     */
    public LetterDialog dialogListener;

    // 触摸字母变化监听
    public OnTouchingLetterChangedListener touchingLetterListener;

    public DLSideBar(Context context) {
        super(context);
        this.context = context;
        initAttributes(null);
    }

    public DLSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(attrs);
    }

    public DLSideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initAttributes(attrs);
    }

    /**
     * With attrs null, obtainStyledAttributes finds no values, so every field takes its resource
     * default. An attribute label array that is absent or has no entries is also ignored, so
     * letters is either an attribute list with at least one entry or the default list.
     */
    public final void initAttributes(AttributeSet attrs) {
        Resources resource = getResources();
        // 默认的值
        CharSequence[] defList = resource.getTextArray(R.array.dl_side_bar_def_list);
        int defColor = resource.getColor(R.color.default_side_text_color);
        int defSelectedColor = resource.getColor(R.color.default_side_text_select_color);
        float defTextSize = resource.getDimension(R.dimen.default_side_text_size);
        Drawable defBackground = resource.getDrawable(R.drawable.default_side_background);

        int dialogDefColor = resource.getColor(R.color.default_dialog_text_color);
        float dialogDefTextSize = resource.getDimension(R.dimen.default_dialog_text_size);
        Drawable dialogDefBackground = resource.getDrawable(R.drawable.default_dialog_text_background);
        int dialogDefWidth = resource.getDimensionPixelSize(R.dimen.default_dialog_text_background_width);
        int dialogDefHeight = resource.getDimensionPixelSize(R.dimen.default_dialog_text_background_height);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DLSideBar);
        CharSequence[] letterList = typedArray.getTextArray(R.styleable.DLSideBar_sideTextArray);
        if (letterList != null && letterList.length > 0) {
            letters = letterList;
        } else {
            letters = defList;
        }

        textColor = typedArray.getColor(R.styleable.DLSideBar_sideTextColor, defColor);
        selectTextColor = typedArray.getColor(R.styleable.DLSideBar_sideTextSelectColor, defSelectedColor);
        textSize = typedArray.getDimension(R.styleable.DLSideBar_sideTextSize, defTextSize);
        background = typedArray.getDrawable(R.styleable.DLSideBar_sideBackground);
        if (background == null) {
            background = defBackground;
        }

        dialogTextColor = typedArray.getColor(R.styleable.DLSideBar_dialogTextColor, dialogDefColor);
        dialogTextSize = typedArray.getDimension(R.styleable.DLSideBar_dialogTextSize, dialogDefTextSize);
        dialogBackground = typedArray.getDrawable(R.styleable.DLSideBar_dialogTextBackground);
        if (dialogBackground == null) {
            dialogBackground = dialogDefBackground;
        }
        dialogBackgroundWidth = typedArray.getDimensionPixelSize(R.styleable.DLSideBar_dialogTextBackgroundWidth, dialogDefWidth);
        dialogBackgroundHeight = typedArray.getDimensionPixelSize(R.styleable.DLSideBar_dialogTextBackgroundHeight, dialogDefHeight);
        // recycle must come after the last read from typedArray; the dialog below only uses fields
        // already copied out.
        typedArray.recycle();

        dialogListener = new LetterDialog(context, dialogBackgroundWidth, dialogBackgroundHeight, dialogTextColor, dialogTextSize, dialogBackground);
    }

    /**
     * Touches are handled here rather than in onTouchEvent, and the method always returns true, so
     * this view keeps receiving the whole gesture.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();

        // 选中的位置
        int selectPos = selectedIndex;
        OnTouchingLetterChangedListener listener = touchingLetterListener;
        // Scales y to a label index. With height 520, 26 labels and y 130: 130 / 520 * 26 = 6.5,
        // which the cast turns into 6. The cast truncates toward zero, so a y slightly above the
        // top, such as -10, gives -0.5 and then 0. A y at or past the bottom gives an index of at
        // least the label count, which the bounds check below ignores.
        int touchedIndex = (int) (y / getHeight() * letters.length);

        // Every action except ACTION_UP and ACTION_CANCEL takes the default branch, including DOWN and MOVE.
        switch (action) {
            // Clears the background to fully transparent and the selection to -1, so the next
            // press on the same label counts as a change and notifies again.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(new ColorDrawable(0x00000000));
                selectedIndex = -1;
                invalidate();
                if (dialogListener != null) {
                    dialogListener.dismiss();
                }

                break;
            default:
                // The styled background is shown only while a touch is in progress.
                setBackground(background);
                // selectPos was read before this switch, so moving within one label's band fires
                // nothing. The callbacks and the redraw run only when the finger enters a
                // different in-range label.
                if (selectPos != touchedIndex) {
                    if (touchedIndex >= 0 && touchedIndex < letters.length) {
                        if (listener != null) {
                            listener.onTouchingLetterChanged(letters[touchedIndex].toString());
                        }
                        if (dialogListener != null) {
                            dialogListener.show(letters[touchedIndex].toString());
                        }
                        selectedIndex = touchedIndex;
                        invalidate();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Both paints are reconfigured on every draw, so changes to textColor, selectTextColor or
     * textSize take effect on the next invalidate.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = this.getHeight(); // 获取对应高度
        int width = this.getWidth(); // 获取对应宽度
        // Integer division: a height of 530 with 26 labels gives 20-pixel slots, and the last 10
        // pixels stay empty.
        int singleHeight = height / letters.length; // 获取每一个字母的高度

        // 初始化一般点击的画笔样式
        paint.setColor(this.textColor);
        paint.setTextSize(this.textSize);
        paint.setTypeface(Typeface.DEFAULT);

        // 初始化点击之后选中的画笔样式
        selectedPaint.setColor(this.selectTextColor);
        selectedPaint.setTextSize(this.textSize);
        selectedPaint.setTypeface(Typeface.DEFAULT);
        selectedPaint.setFakeBoldText(true);

        for (int i = 0; i < letters.length; i++) {
            String letter = letters[i].toString();
            if (i == selectedIndex) {
                // x centres the measured text width, and y puts the baseline at the bottom of slot
                // i. With 20-pixel slots, label 0 sits on y 20 and label 1 on y 40.
                canvas.drawText(letter, width / 2.0f - selectedPaint.measureText(letter) / 2.0f, singleHeight * i + singleHeight, selectedPaint);
            } else {
                canvas.drawText(letter, width / 2.0f - paint.measureText(letter) / 2.0f, singleHeight * i + singleHeight, paint);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 向外公开的方法
     */
    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        // Holds one listener; a later call replaces it and null stops the callbacks.
        this.touchingLetterListener = listener;
    }

    /**
     * 接口
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

}
