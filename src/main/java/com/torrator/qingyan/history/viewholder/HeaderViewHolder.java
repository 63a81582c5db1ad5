/*
 * Binds the section header rows of a RecyclerView history list, with one path for normal browsing
 * (bind) and one for batch-edit mode (bindEditMode). In both paths, titles that
 * HistoryDataUtil.isTimeSubHeaderTitle accepts go to applyTimeSubHeaderStyle and return early.
 * Other titles get a 20sp title, an action area chosen by title and item count, and colours and
 * backgrounds chosen by ThemeUtils.isDarkMode. Holders are recycled, so each path sets visibility,
 * alpha and click listeners again instead of relying on what an earlier binding left behind.
 */
package com.torrator.qingyan.history.viewholder;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryDataUtil;

import app.util3.ThemeUtils;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTitle;
    private final TextView mText;
    private final ImageView mIcon;
    private final ImageView mArrow;
    private final LinearLayout ll_header;
    private final View mTitleLayout;
    private final View mActionLayout;

    public HeaderViewHolder(View view) {
        super(view);
        view.setPadding(0, 0, 0, 0);
        mTitle = view.findViewById(R.id.tv_header_title);
        mText = view.findViewById(R.id.tv_heaer_text);
        mIcon = view.findViewById(R.id.tv_heaer_icon);
        mArrow = view.findViewById(R.id.iv_header_arrow);
        ll_header = view.findViewById(R.id.ll_header);
        mTitleLayout = view.findViewById(R.id.ll_header_title);
        // The action area is taken as the parent of the text view, so hiding it hides the
        // "创建"/"取消" text with it. The constructor needs tv_heaer_text to exist, because getParent
        // is called on it with no null check.
        mActionLayout = (View) mText.getParent();
    }

    /**
     * Gives a compact 14sp grey title and hides the text, icon, arrow and action area. It also
     * removes click listeners and the header background, so a holder that was last bound as a full
     * header keeps no handlers or styling.
     */
    private void applyTimeSubHeaderStyle() {
        if (mTitle != null) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            mTitle.setTextColor(
                    ThemeUtils.isDarkMode() ? Color.parseColor("#8CE8EDF4") : Color.parseColor("#838A95"));
        }
        if (mText != null) {
            mText.setVisibility(View.GONE);
        }
        if (mIcon != null) {
            mIcon.setVisibility(View.GONE);
            mIcon.clearColorFilter();
        }
        if (mArrow != null) {
            mArrow.setVisibility(View.GONE);
        }
        if (mActionLayout != null) {
            mActionLayout.setVisibility(View.GONE);
            mActionLayout.setOnClickListener(null);
        }
        if (mTitleLayout != null) {
            mTitleLayout.setOnClickListener(null);
        }
        if (ll_header != null) {
            ll_header.setBackgroundResource(0);
            ll_header.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * The alpha reset undoes the 0.4 dimming that bindEditMode may have applied to this recycled
     * holder.
     */
    public void bind(String title, int size, boolean canAdd,boolean isExpand, OnHeaderActionClickListener actionListener,
            OnHeaderToggleListener toggleListener) {
        itemView.setAlpha(1f);

        if (mTitle != null) {
            mTitle.setText(title);
        }

        if (HistoryDataUtil.isTimeSubHeaderTitle(title)) {
            applyTimeSubHeaderStyle();
            return;
        }

        if (mTitle != null) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }

        // The arrow and expand toggle need both conditions: "AgentMore" with size 0 gets no arrow
        // and no toggle, while size 2 gets both.
        boolean isMore = TextUtils.equals("AgentMore", title);
        boolean hasData = size > 0;

        if (mArrow != null) {
            mArrow.setVisibility(isMore && hasData ? View.VISIBLE : View.GONE);
            // Rotation is 0 when expanded and 180 when collapsed, and it is set even while the
            // arrow is hidden, so it is already right when the arrow reappears.
            mArrow.setRotation(isExpand ? 0f : 180f);
        }
        if(mTitleLayout != null){
            if (isMore && hasData && toggleListener != null) {
                mTitleLayout.setOnClickListener(v -> toggleListener.onToggleExpand());
            } else {
                mTitleLayout.setOnClickListener(null);
            }
        }

        // The 最近对话 header shows only the search icon, and only when canAdd is true; its text stays
        // hidden.
        if (TextUtils.equals("最近对话", title)) {
            mText.setVisibility(View.GONE);
            mIcon.setVisibility(canAdd ? View.VISIBLE : View.GONE);
            mIcon.setImageResource(R.drawable.icon_history_search);
            if (mActionLayout != null) {
                mActionLayout.setVisibility(canAdd ? View.VISIBLE : View.GONE);
            }
        } else {
            mText.setVisibility(View.VISIBLE);
            mText.setText("创建");
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(TextUtils.equals("AgentMore", title) ? R.drawable.ic_agentmore_add : R.drawable.icon_claw_history_add);
            if (mActionLayout != null) {
                // "AgentMore" always shows its action, and other titles show it only below four
                // items: size 3 shows it, size 4 hides it.
                mActionLayout.setVisibility(TextUtils.equals("AgentMore", title)||size < 4 ? View.VISIBLE : View.GONE);
            }
        }

        if (mActionLayout != null && actionListener != null) {
            // The listener receives the header title and the tapped view, which it can use as an
            // anchor.
            mActionLayout.setOnClickListener(v -> actionListener.onHeaderActionClick(title, v));
        }

        boolean isRecentHeader = TextUtils.equals("最近对话", title);

        // Only the 最近对话 icon is tinted white in dark mode; every other icon has its filter
        // cleared. That header also drops its background and padding so it sits flat.
        if (ThemeUtils.isDarkMode()) {
            mText.setTextColor(Color.parseColor("#8CE8EDF4"));
            mTitle.setTextColor(Color.parseColor("#ffffff"));
            if (isRecentHeader && mIcon != null) {
                mIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
            } else if (mIcon != null) {
                mIcon.clearColorFilter();
            }
            if (isRecentHeader) {
                ll_header.setBackgroundResource(0);
                ll_header.setPadding(0,0,0,0);
            } else {
                ll_header.setBackgroundResource(R.drawable.bg_history_header_dark);
            }
            mArrow.setImageResource(R.drawable.ic_agentmore_arrow_up_dark);
        } else {
            mText.setTextColor(Color.parseColor("#838A95"));
            mTitle.setTextColor(Color.parseColor("#1A2029"));
            if (mIcon != null) {
                mIcon.clearColorFilter();
            }
            if (isRecentHeader) {
                ll_header.setBackgroundResource(0);
                ll_header.setPadding(0,0,0,0);
            } else {
                ll_header.setBackgroundResource(R.drawable.bg_history_header);
            }
            mArrow.setImageResource(R.drawable.ic_agentmore_arrow_up);
        }
    }

    /**
     * Edit-mode binding: "GLM-Claw" and "AgentMore" are dimmed to 0.4 with their action click
     * disabled. Any other non-time title is replaced with 批量操作 and gets a 取消 action.
     */
    public void bindEditMode(String title, int size, OnHeaderActionClickListener actionListener) {

        if (mTitle != null) {
            mTitle.setText(title);
        }

        if (HistoryDataUtil.isTimeSubHeaderTitle(title)) {
            itemView.setAlpha(1f);
            applyTimeSubHeaderStyle();
            return;
        }

        if (mTitle != null) {
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        }

        boolean isClaw = TextUtils.equals("GLM-Claw", title);
        boolean isAgentMore = TextUtils.equals("AgentMore", title);

        if (isClaw || isAgentMore) {
            // Dimming together with the null listener below makes these headers look and act
            // inactive while batch editing.
            itemView.setAlpha(0.4f); 
            mText.setText("创建"); 
            
            if (mArrow != null) {
                mArrow.setVisibility(isAgentMore && size > 0 ? View.VISIBLE : View.GONE);
            }
            
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageResource(TextUtils.equals("AgentMore", title) ? R.drawable.ic_agentmore_add : R.drawable.icon_claw_history_add);
            mText.setVisibility(View.VISIBLE);
            boolean dark = ThemeUtils.isDarkMode();
            mText.setTextColor(Color.parseColor(dark ? "#8CE8EDF4" : "#838A95"));
            if (mTitle != null) {
                mTitle.setTextColor(Color.parseColor(dark ? "#ffffff" : "#1A2029"));
            }
            ll_header.setBackgroundResource(dark ? R.drawable.bg_history_header_dark : R.drawable.bg_history_header);
            if (mActionLayout != null) {
                mActionLayout.setVisibility(isAgentMore || size < 4 ? View.VISIBLE : View.GONE);
                mActionLayout.setOnClickListener(null); // 禁用操作
            }
        } else {
            itemView.setAlpha(1f);
            if (mArrow != null) mArrow.setVisibility(View.GONE);
            if (mTitle != null) {
                mTitle.setText("批量操作");
            }
            mText.setVisibility(View.VISIBLE);
            mText.setText("取消");
            // The one-argument setTextSize uses sp, so the text is 16sp.
            mText.setTextSize(16f);
            mText.setTextColor(Color.parseColor("#838A95"));
            mIcon.setVisibility(View.GONE);
            ll_header.setBackgroundResource(0);
            ll_header.setPadding(0, 0, 0, 0);
            
            if (mActionLayout != null) {
                mActionLayout.setVisibility(View.VISIBLE);
                // "cancel" is passed instead of the title, so the listener can tell this tap apart
                // from the title-keyed taps sent by bind.
                mActionLayout.setOnClickListener(actionListener != null ? (v -> actionListener.onHeaderActionClick("cancel", v)) : null);
            }
        }
    }

    /**
     * The anchorView argument is the view that was clicked.
     */
    public interface OnHeaderActionClickListener {
        void onHeaderActionClick(String title, View anchorView);
    }

    /**
     * Called only when the "AgentMore" header has items and its title area is tapped.
     */
    public interface OnHeaderToggleListener {
        void onToggleExpand();
    }
}
