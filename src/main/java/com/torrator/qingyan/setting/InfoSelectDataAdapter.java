/*
 * Shows a list of strings as tappable rows and keeps one of them selected. onBindViewHolder
 * compares each row's text with the current selection, and a tap replaces the selection, rebinds
 * every row and then notifies the listener. The selection lives only in this adapter, starting
 * from the constructor value.
 */
package com.torrator.qingyan.setting;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;

import java.util.List;

/**
 * The options of InfoSelectDialogFragment (gender, age group, job): one row each, the chosen one
 * highlighted; a tap chooses it and tells the listener.
 */
public class InfoSelectDataAdapter extends RecyclerView.Adapter<InfoSelectDataAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(String item);
    }

    private final Context mContext;
    private final List<String> mDatas;
    private String mSelectData;
    private OnItemClickListener mOnItemClickListener;

    public InfoSelectDataAdapter(Context context, List<String> datas, String selectData) {
        mContext = context;
        mDatas = datas;
        mSelectData = selectData;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_infoselect_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String item = mDatas.get(position);
        // Matching is by text, so duplicate strings in the list are highlighted together, and a
        // selection that is not in the list highlights no row.
        boolean selected = TextUtils.equals(item, mSelectData);
        holder.name.setText(item);
        holder.name.setSelected(selected);
        // Selected text is #2454FF and the rest #4F5866, set on every bind because holders are
        // reused for other rows.
        holder.name.setTextColor(selected ? Color.parseColor("#2454FF") : Color.parseColor("#4F5866"));
        holder.itemView.setOnClickListener(v -> {
            mSelectData = item;
            // A full refresh, so the previously chosen row loses its highlight as well.
            notifyDataSetChanged();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mDatas == null ? 0 : mDatas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_info_item);
        }
    }
}
