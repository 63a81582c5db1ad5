/*
 * Fills one history-list row that carries a news card: an unread marker, the product name, the
 * content and the update count. It highlights the row when its position equals the selected
 * position kept in the static `HistoryFragment.mSelectPos`, which the other history view holders
 * also read. On click it makes this row the selection and rebinds the whole list. It then posts an
 * event to open the data-helper session and reports the card as read to the server.
 */
package com.torrator.qingyan.history.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.NewsCardResponseData;
import com.torrator.qingyan.history.HistoryAdapter;
import com.torrator.qingyan.history.HistoryData;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.history.HistoryFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class DataHelperViewHolder extends RecyclerView.ViewHolder {

    private final RelativeLayout mDataHeplerRl;
    private View mIsRead;
    private final TextView mTitle;
    private final TextView mContent;
    private final TextView mNumber;


    public DataHelperViewHolder(View itemView) {
        super(itemView);
        mDataHeplerRl = itemView.findViewById(R.id.rl_data_helper);
        mIsRead = itemView.findViewById(R.id.view_is_read);
        mTitle = itemView.findViewById(R.id.tv_datahepler_title);
        mContent = itemView.findViewById(R.id.tv_datahepler_content);
        mNumber = itemView.findViewById(R.id.tv_datahepler_number);
    }


    /**
     * Returns at once if the entry or its news card is null, so the views keep whatever an earlier
     * bind set on this recycled holder.
     */
    public void bindDataHelper(int position, List<HistoryData> mHistoryList, HistoryAdapter adapter) {
        HistoryData helpData = mHistoryList.get(position);
        if (helpData == null) {
            return;
        }
        NewsCardResponseData data = helpData.newsCardResponseData;
        if (data == null) {
            return;
        }
        // The unread marker shows only while `is_read` is false.
        if (data.is_read) {
            mIsRead.setVisibility(View.GONE);
        } else {
            mIsRead.setVisibility(View.VISIBLE);
        }

        mTitle.setText(data.product_name);
        mContent.setText(data.content);
        mNumber.setText(data.update_number);

        // Only one row matches the shared selected position, so at most one row gets the selected
        // state and the selected title color; all others get the default color.
        if (position == HistoryFragment.mSelectPos) {
            mDataHeplerRl.setSelected(true);
            mTitle.setTextColor(Color.parseColor("#2454FF"));
        } else {
            mDataHeplerRl.setSelected(false);
            mTitle.setTextColor(Color.parseColor("#1A2029"));
        }
        mDataHeplerRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the selection before `notifyDataSetChanged` so that every visible row
                // rebinds against the new value, and the previously selected row loses its
                // highlight.
                HistoryFragment.mSelectPos = position;
                adapter.notifyDataSetChanged();
                EventBus.getDefault().post(new HistoryEvent("session_open_datahelper", ""));
                // Both callbacks are empty, so the outcome of the read report has no effect on the
                // list.
                AMServer.newCardRead(1, new AMRetrofitCallback<String>() {
                    @Override
                    public void success(String data) {
                    }

                    @Override
                    public void failed(String errorMsg) {
                    }
                });
                // Reports the click to the Sensors Data auto-track helper.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

    }
}
