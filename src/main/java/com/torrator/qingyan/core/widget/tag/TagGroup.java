/*
 * Keeps the tags in one list as the model and rebuilds every chip from it in refresh after each
 * change, so the chips hold no state of their own. Which listener is set decides what a tap does:
 * with a remove listener the tag leaves the list, otherwise with a select listener its selected
 * flag toggles, and the click listener hears every tap first. Each change to the selection ends in
 * countChanged, which tells the boundary listener whether the count has reached MAX_SELECTED.
 * onMeasure and onLayout share one wrapping rule, so the rows that are measured match the rows
 * that are placed.
 */
package com.torrator.qingyan.core.widget.tag;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrator.qingyan.bean.news.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of tag chips laid out in rows that wrap (the saved search words of SearchHistoryActivity).
 * Each tag is a TextView showing Tag.name; a tap hands the tag to the OnTagClickListener.
 * The news-interest page (NewsTagListActivity) uses two groups: the main group toggles a tag's
 * selection on tap (OnTagSelectListener), the selected group removes a tapped tag
 * (OnTagRemoveListener) and ends with an "add" chip (OnTagAddListener). Either group holds at most
 * MAX_SELECTED selected tags; one more reports onSelectedCountLimitReached.
 */
public class TagGroup extends ViewGroup {

    public interface OnTagClickListener {
        void onTagClick(Tag tag);
    }

    public interface OnTagAddListener {
        void onTagAdd();
    }

    public interface OnTagRemoveListener {
        void onTagRemove(Tag tag);
    }

    public interface OnTagSelectListener {
        void onTagSelect(Tag tag);

        void onTagDeselect(Tag tag);
    }

    public interface OnTagSelectedCountBoundaryListener {
        void onSelectedCountChanged(boolean overBoundary);

        void onSelectedCountLimitReached();
    }

    /**
     * The selection cap checked by addTag and by a chip tap in select mode; countChanged reports
     * reaching it.
     */
    public static final int MAX_SELECTED = 10;

    /**
     * Holds the caller's Tag objects themselves, not copies, so toggling a chip changes the
     * caller's Tag too.
     */
    private final List<Tag> tags = new ArrayList<>();
    private OnTagAddListener onTagAddListener;
    private OnTagRemoveListener onTagRemoveListener;
    private OnTagSelectListener onTagSelectListener;
    private OnTagSelectedCountBoundaryListener boundaryListener;
    private OnTagClickListener onTagClickListener;
    private int tagTextColor = Color.BLACK;
    /**
     * 8 dp converted to pixels, used as the gap between chips and between rows and as the chip
     * padding.
     */
    private final int spacing;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    public void setTagTextColor(int color) {
        tagTextColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            TextView chip = (TextView) getChildAt(i);
            // In select mode a selected chip keeps the highlight colour; every other chip, the add
            // chip included, takes the new colour.
            chip.setTextColor(chip.isSelected() && onTagSelectListener != null ? Color.parseColor("#2F6BFF") : color);
        }
    }

    /** Replaces the chips with one per tag, in list order. */
    public void setTags(List<Tag> tags) {
        // The list is copied, so later changes to the caller's list do not reach the group; null
        // leaves it empty. The boundary listener is not told.
        this.tags.clear();
        if (tags != null) {
            this.tags.addAll(tags);
        }
        refresh();
    }

    public void setOnTagAddListener(OnTagAddListener listener) {
        onTagAddListener = listener;
        // Rebuilt at once so the add chip appears or disappears; setting the select listener does
        // not rebuild, so the highlight colour shows from the next refresh.
        refresh();
    }

    public void setOnTagRemoveListener(OnTagRemoveListener listener) {
        onTagRemoveListener = listener;
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        onTagSelectListener = listener;
    }

    public void setOnTagSelectedCountBoundaryListener(OnTagSelectedCountBoundaryListener listener) {
        boundaryListener = listener;
    }

    /** The tags of this group that are selected, in order. */
    public List<Tag> getSelectedTagList() {
        List<Tag> selected = new ArrayList<>();
        for (Tag tag : tags) {
            if (tag.getSelected()) {
                selected.add(tag);
            }
        }
        return selected;
    }

    /** Adds a chip for the tag (selected group: as selected), unless the limit is reached or it is there. */
    public void addTag(Tag tag) {
        // Duplicates are found with Tag's equals, as are the matches in selectTag, deselectTag and
        // restoreTag.
        if (tags.contains(tag)) {
            return;
        }
        // Only selected tags count toward the cap: with 10 already selected, a selected tag is
        // refused and reported, while an unselected one is still added.
        if (tag.getSelected() && getSelectedTagList().size() >= MAX_SELECTED) {
            if (boundaryListener != null) boundaryListener.onSelectedCountLimitReached();
            return;
        }
        tags.add(tag);
        refresh();
        countChanged();
    }

    /** Marks the group's tag of that name selected. */
    public void selectTag(Tag tag) {
        int index = tags.indexOf(tag);
        if (index >= 0) {
            // No cap check here; the new count, even above MAX_SELECTED, is only reported through
            // countChanged.
            tags.get(index).setSelected(true);
            refresh();
            countChanged();
        }
    }

    /** Removes the tag's chip (the main group let it go), without calling back. */
    public void deselectTag(Tag tag) {
        // When the tag was not listed nothing happens, not even countChanged.
        if (tags.remove(tag)) {
            refresh();
            countChanged();
        }
    }

    /** A tag removed from the selected group comes back here unselected (added when it was not listed). */
    public void restoreTag(Tag tag) {
        int index = tags.indexOf(tag);
        if (index >= 0) {
            tags.get(index).setSelected(false);
        } else {
            // An unlisted tag is unselected and then appended at the end.
            tag.setSelected(false);
            tags.add(tag);
        }
        refresh();
        countChanged();
    }

    private void countChanged() {
        if (boundaryListener != null) {
            // true from exactly MAX_SELECTED on: 9 selected reports false, 10 reports true.
            boundaryListener.onSelectedCountChanged(getSelectedTagList().size() >= MAX_SELECTED);
        }
    }

    private void onChipClick(Tag tag) {
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(tag);
        }
        if (onTagRemoveListener != null) {
            // The list and chips are updated and the count is reported before the listener runs,
            // so it sees the group without the tag.
            tags.remove(tag);
            refresh();
            countChanged();
            onTagRemoveListener.onTagRemove(tag);
        } else if (onTagSelectListener != null) {
            if (tag.getSelected()) {
                tag.setSelected(false);
                onTagSelectListener.onTagDeselect(tag);
            } else if (getSelectedTagList().size() >= MAX_SELECTED) {
                if (boundaryListener != null) boundaryListener.onSelectedCountLimitReached();
                return;
            } else {
                tag.setSelected(true);
                onTagSelectListener.onTagSelect(tag);
            }
            refresh();
            countChanged();
        }
    }

    private void refresh() {
        // All chips are thrown away and recreated, so each chip's click lambda refers to the Tag
        // it was built for.
        removeAllViews();
        for (Tag tag : tags) {
            TextView chip = new TextView(getContext());
            chip.setText(tag.getName());
            chip.setTextColor(tag.getSelected() && onTagSelectListener != null ? Color.parseColor("#2F6BFF") : tagTextColor);
            chip.setSelected(tag.getSelected());
            chip.setPadding(spacing, spacing / 2, spacing, spacing / 2);
            chip.setOnClickListener(v -> onChipClick(tag));
            addView(chip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        // The add chip, when present, comes after every tag chip.
        if (onTagAddListener != null) {
            TextView add = new TextView(getContext());
            add.setText("+ 自定义");
            add.setTextColor(tagTextColor);
            add.setPadding(spacing, spacing / 2, spacing, spacing / 2);
            add.setOnClickListener(v -> onTagAddListener.onTagAdd());
            addView(add, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Without a bounded width there is a single row with no wrapping.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // A chip starts a new row only when it is not the first in its row and would pass the
            // width, so a chip wider than the group gets a row to itself. Example with spacing 8
            // and width 200: chips of 90, 90 and 50 leave x at 98, then 196; 196 + 50 > 200 wraps
            // the third, so widest is 188 over two rows.
            if (bounded && x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += w + spacing;
            // x carries a trailing gap after each chip, so that gap is taken off for the width.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The height is the rows above plus the last row's tallest chip; resolveSize fits both
        // sizes to the parent's constraints.
        setMeasuredDimension(resolveSize(widest, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions are relative to the group's top-left corner and use the laid-out width, with
        // onMeasure's wrap rule minus the bounded check.
        int maxWidth = r - l;
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
