/*
 * Draws rounded highlight boxes behind prompt slots in an editable text field, where each slot is
 * a run of text opened by U+00A0 and closed by U+2006. On every non-empty draw it rescans the text
 * for slots and turns each slot's character range into pixel boxes. It uses the text layout plus a
 * per-scene estimate of line spacing, and paints the boxes before the normal text drawing. A slot
 * on one line becomes one box, and a two-line slot whose parts don't overlap horizontally becomes
 * two boxes; any other multi-line slot becomes one stepped outline. The slot holding the cursor
 * gets the stroke paint, the others the fill paint, and setting non-empty text can also focus the
 * field and move the cursor to the end.
 */
package com.torrator.qingyan.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.elvishew.xlog.XLog;

import java.util.ArrayList;
import java.util.List;

import slot.PromptTextWatcher;
import slot.SlotRect;
import slot.SpanRange;

public class PromptSlotEditText extends AppCompatEditText {
    /**
     * Static, so every instance shares this list, and each non-empty draw of any instance clears
     * and refills it with that field's slot ranges. Each range runs from the opening U+00A0 to
     * just past the closing U+2006.
     */
    public static final ArrayList<SpanRange> spanRanges = new ArrayList<>();
    /**
     * fillPaint is used for slots without the cursor and strokePaint for the slot containing it;
     * both round path corners with the border-radius dimension.
     */
    public TextPaint fillPaint;
    public TextPaint strokePaint;
    /**
     * Read from the scene styled attribute; "home" and "full_screen" pick a line height in
     * getLineSpacing, while any other value or null keeps the 8dp default.
     */
    public String scene;
    /**
     * When true, each non-empty setText focuses the field and queues a move of the cursor to the
     * end. If the superclass constructor calls setText, this initializer has not run yet, so the
     * flag still reads false at that point.
     */
    public boolean focusOnTextSet = true;

    /**
     * Rebuilt on each draw: one two-element list per slot drawn as a stepped outline, holding the
     * first-line part and the last-line part.
     */
    public final ArrayList<List<SlotRect>> crossRowLists = new ArrayList<>();
    /**
     * Rebuilt on each draw: boxes for one-line slots, plus both halves of two-line slots whose
     * halves don't overlap horizontally.
     */
    public final ArrayList<SlotRect> singleRowRects = new ArrayList<>();
    public int selectionOffset = 0;

    /**
     * The one-argument constructor reads no attributes, so scene stays null and getLineSpacing
     * returns the 8dp default.
     */
    public PromptSlotEditText(Context context) {
        super(context);
        initPaints();
    }

    public PromptSlotEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PromptSlotEditText);
        scene = typedArray.getString(R.styleable.PromptSlotEditText_scene);
        typedArray.recycle();
        initPaints();
    }

    public PromptSlotEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.PromptSlotEditText);
        scene = typedArray.getString(R.styleable.PromptSlotEditText_scene);
        typedArray.recycle();
        initPaints();
    }

    /**
     * Estimates the extra gap below each line's text so box edges can be pulled off it. For "home"
     * or "full_screen" it is the scene line height minus text size minus a 2dp allowance, which
     * becomes 4dp when Build.MANUFACTURER matches one vendor case-insensitively. Example: line
     * height 60px, text size 42px and allowance 6px give 60 - 42 - 6 = 12px. Resources are re-read
     * on every call, and onDraw calls this several times per slot.
     */
    private float getLineSpacing() {
        float textSize = getTextSize();
        float lineSpacingExtra = getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_home_8dp);
        int widgetPromptDot2dpResId = R.dimen.core_widget_prompt_slot_2dp;
        float widgetPromptDot2dp = getResources().getDimensionPixelSize(widgetPromptDot2dpResId);
        String manufacturer = Build.MANUFACTURER;
        XLog.d("DeviceUtils manufacturer:" + manufacturer);
        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
            widgetPromptDot2dpResId = R.dimen.core_widget_prompt_slot_4dp;
            widgetPromptDot2dp = getResources().getDimensionPixelSize(widgetPromptDot2dpResId);
        }
        float lineHeight = 0;
        if (TextUtils.equals(scene, "home")) {
            lineHeight = getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_home_line_height);
            lineSpacingExtra = lineHeight - textSize - widgetPromptDot2dp;
        } else if (TextUtils.equals(scene, "full_screen")) {
            lineHeight = getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_full_screen_line_height);
            lineSpacingExtra = lineHeight - textSize - widgetPromptDot2dp;
        }
        return lineSpacingExtra;
    }

    /**
     * Called by each constructor. Besides building the paints it registers a PromptTextWatcher for
     * this field, so each further call adds another watcher.
     */
    public final void initPaints() {
        fillPaint = new TextPaint();
        fillPaint.setColor(Color.parseColor("#EDF3FF"));
        fillPaint.setStyle(Paint.Style.FILL);
        // A CornerPathEffect makes the straight-line paths built in onDraw come out with rounded
        // corners.
        fillPaint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_border_radius)));

        strokePaint = new TextPaint();
        strokePaint.setColor(Color.parseColor("#2454FF"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_stroke_width));
        strokePaint.setPathEffect(new CornerPathEffect(getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_border_radius)));
        addTextChangedListener(new PromptTextWatcher(this));
    }

    /**
     * If the text is empty, nothing is recomputed or drawn here and the lists keep their previous
     * contents; only the superclass drawing runs.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        if (!TextUtils.isEmpty(getText())) {
            // Clearing first keeps boxes from an earlier frame from being drawn again.
            singleRowRects.clear();
            crossRowLists.clear();
            spanRanges.clear();


            String widgetTag = "PromptSlotEditText";
            Log.d(widgetTag, "widget layout left:" + getLeft() + ", top:" + getTop() + ", right:" + getRight() + ", bottom:" + getBottom());
            Log.d(widgetTag, "widget width:" + getWidth() + ", height:" + getHeight());

            String text = getText().toString();
            if (!TextUtils.isEmpty(text)) {
                // Both markers must occur somewhere in the text; otherwise the lists stay empty
                // and no highlight is drawn.
                if (text.contains("\u00a0") && text.contains("\u2006")) {
                    // 计算高亮区域的位置：每个 slot 以 U+00A0 开始、以 U+2006 结束
                    int startIndex = text.indexOf("\u00a0");
                    // The closer is searched for after the opener. Example: for text a, U+00A0, b,
                    // c, U+2006, d, the opener is at 1 and the closer at 4, giving the range 1 to
                    // 5 with an exclusive end.
                    int endIndex = text.indexOf("\u2006", startIndex + 1);
                    // An opener with no closer after it yields no range, and the loop below then
                    // stops at once.
                    if (endIndex >= 0) {
                        SpanRange range = new SpanRange(startIndex, endIndex + 1);
                        spanRanges.add(range);
                    }
                    // Each pass steps past the last closer, finds the next opener, then the next
                    // closer after it; the loop ends when either search fails. Text between a
                    // closer and the next opener never belongs to a slot.
                    while ((startIndex >= 0 && endIndex >= 0 && endIndex > startIndex)) {
                        endIndex++;
                        startIndex = text.indexOf("\u00a0", endIndex);
                        endIndex = text.indexOf("\u2006", startIndex + 1);
                        if (startIndex >= 0 && endIndex >= 0) {
                            SpanRange rangeTmp = new SpanRange(startIndex, endIndex + 1);
                            spanRanges.add(rangeTmp);
                        }
                    }

                    Log.d(widgetTag, "pointList：\n" + spanRanges);
                    // Before the view has a layout no boxes are computed, so this frame draws no
                    // highlights.
                    Layout layout = getLayout();
                    if (layout != null) {
                        Log.d(widgetTag, "layout:" + layout);
                        // 计算每个 slot 的绘制区域
                        int lineCount = getLineCount();
                        for (SpanRange spanRange : spanRanges) {
                            int startOffset = spanRange.start;
                            int endOffset = spanRange.end;
                            int x = startOffset;
                            int y = endOffset;
                            Log.d(widgetTag, "x:" + x + ", y:" + y);
                            Log.d(widgetTag, "span 对象的起始位置start:" + startOffset);
                            Log.d(widgetTag, "span 对象的末尾位置end:" + endOffset);
                            Log.d(widgetTag, "lineCount:" + lineCount);
                            // endOffset is the position just after the closing marker, so the end
                            // line is the line holding that position.
                            int startLine = layout.getLineForOffset(startOffset);
                            Log.d(widgetTag, "文本偏移量的行号startLine:" + startLine);
                            int endLine = layout.getLineForOffset(endOffset);
                            Log.d(widgetTag, "文本偏移量的行号endLine:" + endLine);

                            boolean crossRows = startLine != endLine;
                            if (crossRows) {
                                // 跨行，inputSpanRange所在的rect可拆分成两部分
                                ArrayList<SlotRect> crossRowsList = new ArrayList<>();
                                int firstRowStart = layout.getLineStart(startLine);
                                int firstRowEnd = layout.getLineEnd(startLine);
                                float firstRowLeft = layout.getPrimaryHorizontal(startOffset);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, first line, firstRowLeft:" + firstRowLeft + ", padding firstRowLeft:" + getPaddingLeft());
                                // Upper part spans from the slot start to the right edge of the
                                // content area. The start is the layout x plus left padding, and
                                // both ends are inset 1dp.
                                float startX = firstRowLeft + getPaddingLeft() + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                float firstRowRight = layout.getPrimaryHorizontal(startOffset);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, first line, firstRowRight:" + firstRowRight + ", padding firstRowRight:" + getPaddingRight() + ", width:" + getWidth());
                                float endX = getWidth() - getPaddingRight() - getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                int firstRowTop = layout.getLineTop(startLine);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, first line, firstRowTop:" + firstRowTop + ", padding firstRowTop:" + getPaddingTop());
                                int firstRowBottom = layout.getLineBottom(startLine);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, first line, firstRowBottom:" + firstRowBottom + ", padding firstRowBottom:" + getPaddingBottom());
                                // Pull the bottom up by the estimated spacing so the box ends near
                                // the text instead of at the next line's top.
                                firstRowBottom = (int) (firstRowBottom - getLineSpacing());
                                SlotRect crossRow1Rect = new SlotRect(startX, firstRowTop, endX, firstRowBottom);
                                crossRow1Rect.spanRange = spanRange;

                                // 第二部分位于 slot 结束所在的行
                                int secondRowStart = layout.getLineStart(endLine);
                                int secondRowEnd = layout.getLineEnd(endLine);
                                float secondRowLeft = layout.getPrimaryHorizontal(secondRowStart);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, end line, firstRowLeft:" + secondRowLeft + ", padding firstRowLeft:" + getPaddingLeft());
                                // Lower part starts at the end line's first character shifted 2dp
                                // left, and ends 1dp before the position after the closer.
                                float startX2 = secondRowLeft + getPaddingLeft() - getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_2dp);
                                float secondRowRight = layout.getPrimaryHorizontal(endOffset);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, end line, firstRowRight:" + secondRowRight + ", padding firstRowRight:" + getPaddingRight() + ", width:" + getWidth());
                                float endX2 = secondRowRight + getPaddingLeft() - getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                int secondRowTop = layout.getLineTop(endLine);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, end line, firstRowTop:" + secondRowTop + ", padding firstRowTop:" + getPaddingTop());
                                // A 1dp inset keeps the outline off the line above.
                                secondRowTop = secondRowTop + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                int secondRowBottom = layout.getLineBottom(endLine);
                                Log.d(widgetTag, "(" + startOffset + ", " + endOffset + ") multi line, end line, firstRowBottom:" + secondRowBottom + ", padding firstRowBottom:" + getPaddingBottom());
                                if (endLine == lineCount - 1) {
                                    // 最后一行不减去行间距
                                } else if (endLine < lineCount) {
                                    secondRowBottom = (int) (secondRowBottom - getLineSpacing());
                                }
                                SlotRect crossRow2Rect = new SlotRect(startX2, secondRowTop, endX2, secondRowBottom);
                                crossRow2Rect.spanRange = spanRange;
                                // 只跨两行且两部分在水平方向不重叠时，按两个单行区域绘制
                                boolean twoRows = startX >= endX2 && (endLine - startLine == 1);
                                // Example: a slot starting at x=300 on one line and ending at
                                // x=120 on the next gives 300 >= 120, so two separate boxes are
                                // drawn. Ending at x=400 instead overlaps and falls to the stepped
                                // outline.
                                if (twoRows) {
                                    crossRow1Rect.top = crossRow1Rect.top + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                    singleRowRects.add(crossRow1Rect);
                                    singleRowRects.add(crossRow2Rect);
                                } else {
                                    crossRow1Rect.top = crossRow1Rect.top + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                    // Restore the upper part's bottom to its line bottom and raise
                                    // the lower part's top by the spacing, so the parts reach
                                    // toward each other before the outline joins them.
                                    crossRow1Rect.bottom = crossRow1Rect.bottom + getLineSpacing();
                                    crossRowsList.add(crossRow1Rect);
                                    crossRow2Rect.top = crossRow2Rect.top - getLineSpacing();
                                    crossRowsList.add(crossRow2Rect);
                                    crossRowLists.add(crossRowsList);
                                }
                            } else {
                                // 单行，inputSpanRange所在的rect可以直接绘制
                                Log.d(widgetTag, "\u5355\u884c\u7684\u6570\u636e-----------------------------------------------------------------");
                                // The single-line box spans from the slot start to the position
                                // past the closer, each offset by left padding and inset 1dp.
                                float startX = layout.getPrimaryHorizontal(startOffset) + getPaddingLeft() + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                Log.d(widgetTag, "指定文本偏移量" + startOffset + "的主要水平位置startX：" + startX);
                                float endX = layout.getPrimaryHorizontal(endOffset) + getPaddingLeft() - getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                Log.d(widgetTag, "指定文本偏移量" + endOffset + "的主要水平位置endX：" + endX);
                                int startY = layout.getLineTop(startLine) + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_1dp);
                                Log.d(widgetTag, "指定行(" + startLine + ")顶部的垂直位置startY:" + startY);
                                int endY = layout.getLineBottom(endLine);
                                if (endLine == lineCount - 1) {
                                    // 最后一行略微向下偏移
                                    endY = endY + getResources().getDimensionPixelSize(R.dimen.core_widget_prompt_slot_dot_5dp);
                                } else if (endLine < lineCount) {
                                    // Lines before the last drop the estimated spacing so the box
                                    // stops near the text, matching the multi-line parts.
                                    endY = (int) (endY - getLineSpacing());
                                }
                                Log.d(widgetTag, "指定行(" + endLine + ")底部的垂直位置endY:" + endY);
                                SlotRect rowRect = new SlotRect(startX, startY, endX, endY);
                                rowRect.spanRange = spanRange;
                                singleRowRects.add(rowRect);
                            }
                        }
                    }
                }

            }
            // 绘制跨行的填充色和边框
            for (List<SlotRect> crossRowsList : crossRowLists) {
                // Each list holds exactly the two parts added above: index 0 is the slot's first
                // line and index 1 its last line.
                SlotRect crossRow1Rect = crossRowsList.get(0);
                SlotRect crossRow2Rect = crossRowsList.get(1);
                Log.d(widgetTag, "crossRowsList:" + crossRowsList);

                // 临时保存画布状态
                canvas.save();
                // The stepped outline goes along the first part's top, then down the right side to
                // the last part's top and across to the slot end. It continues around the last
                // part's bottom, up the left side to the first part's bottom, and across to the
                // slot start. Any lines in between are covered from the last part's left edge to
                // the first part's right edge.
                Path path = new Path();
                path.moveTo(crossRow1Rect.left, crossRow1Rect.top);
                path.lineTo(crossRow1Rect.right, crossRow1Rect.top);
                path.lineTo(crossRow1Rect.right, crossRow2Rect.top);
                path.lineTo(crossRow2Rect.right, crossRow2Rect.top);
                path.lineTo(crossRow2Rect.right, crossRow2Rect.bottom);
                path.lineTo(crossRow2Rect.left, crossRow2Rect.bottom);
                path.lineTo(crossRow2Rect.left, crossRow1Rect.bottom);
                path.lineTo(crossRow1Rect.left, crossRow1Rect.bottom);
                path.close();
                // 画跨行slot
                // 光标位于 slot 内时用边框画笔，否则用填充画笔
                SpanRange spanRange = crossRow1Rect.spanRange;
                int cursorStart = getSelectionStart();
                // The test is strict at both ends: for range 1 to 5, cursor positions 2 to 4
                // count, while 1 (before the opener) and 5 (after the closer) don't.
                boolean selected = cursorStart > spanRange.start && cursorStart < spanRange.end;
                TextPaint paint = selected ? strokePaint : fillPaint;
                canvas.drawPath(path, paint);
                canvas.restore();
            }
            // 绘制单行的填充色和边框
            for (SlotRect singleRowRect : singleRowRects) {
                Log.d(widgetTag, "singleRowRect:" + singleRowRects);
                // 临时保存画布状态
                canvas.save();
                // A plain rectangle; the paint's corner effect rounds it.
                Path path = new Path();
                path.moveTo(singleRowRect.left, singleRowRect.top);
                path.lineTo(singleRowRect.right, singleRowRect.top);
                path.lineTo(singleRowRect.right, singleRowRect.bottom);
                path.lineTo(singleRowRect.left, singleRowRect.bottom);
                path.close();

                SpanRange spanRange = singleRowRect.spanRange;
                int cursorStart = getSelectionStart();
                boolean selected = cursorStart > spanRange.start && cursorStart < spanRange.end;
                TextPaint paint = selected ? strokePaint : fillPaint;
                canvas.drawPath(path, paint);
                canvas.restore();
            }

        }
        // Runs after the highlights so the text and cursor are drawn over them.
        super.onDraw(canvas);
    }

    /**
     * Stores the position in selectionOffset and turns focusOnTextSet back on, so the next
     * non-empty setText focuses the field.
     */
    public void setSelectionFromOut(int position) {
        selectionOffset = position;
        focusOnTextSet = true;
    }

    /**
     * The cursor move is posted to the view's message queue, so it runs after this call returns.
     * The length is read when the task runs, so it targets whatever text is present then;
     * exceptions from setSelection are caught and printed rather than propagated.
     */
    @Override
    public final void setText(final CharSequence text, final TextView.BufferType type) {
        super.setText(text, type);
        if (focusOnTextSet && !TextUtils.isEmpty(text)) {
            requestFocus();
            post(() -> {
                try {
                    setSelection(getText().length());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }
}
