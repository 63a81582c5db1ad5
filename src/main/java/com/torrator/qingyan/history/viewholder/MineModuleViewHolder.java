/*
 * Binds a row with two entries, "my works" and "my agent", forwarding their clicks to an
 * OnMineModuleClickListener. In edit mode the row is dimmed to 0.4 and both click listeners are
 * removed. Outside edit mode, listeners are set only when a listener is supplied. Each bind then
 * picks light or dark backgrounds, text colours, icons and divider colour from the app context's
 * dark-mode state.
 */
package com.torrator.qingyan.history.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;

import app.util3.AppContext;
import app.util3.ThemeUtils;

public class MineModuleViewHolder extends RecyclerView.ViewHolder {
    /**
     * The clickable containers for the two entries; the text and image fields below only receive
     * theme styling.
     */
    private final View mMineData;
    private final View mMineAgent;
    private final LinearLayout mParent;
    private TextView tvMineData;
    private TextView tvMineAgent;
    private ImageView ivMineData;
    private ImageView ivMineAgent;
    private View tvDivider;

    public MineModuleViewHolder(View itemView) {
        super(itemView);
        mMineData = itemView.findViewById(R.id.ll_mine_data);
        mMineAgent = itemView.findViewById(R.id.ll_mine_agent);
        mParent = itemView.findViewById(R.id.ll_mine_parent);
        tvMineData = itemView.findViewById(R.id.tv_mine_data);
        tvMineAgent = itemView.findViewById(R.id.tv_mine_agent);
        ivMineData = itemView.findViewById(R.id.iv_mine_data);
        ivMineAgent = itemView.findViewById(R.id.iv_mine_agent);
        tvDivider = itemView.findViewById(R.id.view_divider);
    }

    public void bind(OnMineModuleClickListener clickListener, boolean isEditMode) {
        // Alpha is set on every bind, so a recycled holder does not stay dimmed after edit mode
        // ends.
        itemView.setAlpha(isEditMode ? 0.4f : 1f);

        if (isEditMode) {
            mMineData.setOnClickListener(null);
            mMineAgent.setOnClickListener(null);
        } else if (clickListener != null) {
            mMineData.setOnClickListener(v -> clickListener.onMyWorksClick());
            mMineAgent.setOnClickListener(v -> clickListener.onMyAgentClick());
        }

        // The dark-mode check uses the app-wide context from AppContext rather than this view's
        // context.
        if (ThemeUtils.isDarkMode(AppContext.getInstance().getContext())) {
            mParent.setBackgroundResource(R.drawable.mine_history_bg_dark);
            tvMineData.setTextColor(Color.parseColor("#FFFFFF"));
            tvMineAgent.setTextColor(Color.parseColor("#FFFFFF"));
            ivMineAgent.setImageResource(R.drawable.icon_mine_agent_dark);
            ivMineData.setImageResource(R.drawable.icon_mine_data_dark);
            tvDivider.setBackgroundColor(Color.parseColor("#1FE7E8E9"));
        } else {
            tvDivider.setBackgroundColor(Color.parseColor("#0D1A2029"));
            mParent.setBackgroundResource(R.drawable.mine_history_bg);
            tvMineData.setTextColor(Color.parseColor("#1A2029"));
            tvMineAgent.setTextColor(Color.parseColor("#1A2029"));
            ivMineAgent.setImageResource(R.drawable.icon_mine_agent);
            ivMineData.setImageResource(R.drawable.icon_mine_data);
        }
    }

    /**
     * onMyWorksClick fires for the data entry and onMyAgentClick for the agent entry.
     */
    public interface OnMineModuleClickListener {
        void onMyWorksClick();
        void onMyAgentClick();
    }
}
