package com.torrator.qingyan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The unread-count badge on an agent row (item_agent_more_conversation): hidden at 0, else the
 * count, "99+" above 99 (as the history screens cap their counts).
 */
public class UnreadBadgeView extends AppCompatTextView {

    public UnreadBadgeView(Context context) {
        super(context);
    }

    public UnreadBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnreadBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUnreadCount(int count) {
        if (count <= 0) {
            setVisibility(View.GONE);
            return;
        }
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(View.VISIBLE);
    }
}
