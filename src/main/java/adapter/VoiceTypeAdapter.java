/*
 * Shows a replaceable list of voice types as inflated rows. updateList copies the items in and
 * rebinds every row. onBindViewHolder picks the logo, name and status icon from each item's
 * playing and selected flags. A row tap hands the bound item to the single listener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.VoiceType;

import java.util.ArrayList;
import java.util.List;

import app.util3.ThemeUtils;

/**
 * Rows of the voice-type list (setting/VoiceTypeSettingActivity): logo (playing or idle), name
 * and the selected mark.
 */
public class VoiceTypeAdapter extends RecyclerView.Adapter<VoiceTypeAdapter.VoiceTypeViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(VoiceType voiceType);
    }

    /**
     * The adapter's own list; a null passed to updateList leaves it empty.
     */
    private final List<VoiceType> mList = new ArrayList<>();
    private OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void updateList(List<VoiceType> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VoiceTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VoiceTypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_type_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VoiceTypeViewHolder holder, int position) {
        VoiceType item = mList.get(position);
        // The row view's selected state follows the same flag that picks the status icon below.
        holder.itemView.setSelected(item.isSelected());
        holder.name.setText(item.getShowName());
        if (item.isPlaying()) {
            holder.logo.setImageResource(R.drawable.icon_voice_type_logo_playing);
        } else {
            // When the voice is not playing, the theme is checked at bind time, so a dark mode
            // switch shows only after the rows rebind.
            holder.logo.setImageResource(ThemeUtils.isDarkMode() ? R.drawable.icon_voice_type_logo_dark : R.drawable.icon_voice_type_logo_normal);
        }
        holder.status.setImageResource(item.isSelected() ? R.drawable.icon_voice_type_status_selected : R.drawable.icon_voice_type_status_normal);
        // The lambda captures the item bound here; because updateList rebinds every row, a tap
        // reports the item the row shows now.
        holder.itemView.setOnClickListener(v -> {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The three child views are looked up once per inflated row, so binding does no view searches.
     */
    static class VoiceTypeViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final ImageView status;

        VoiceTypeViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.iv_voice_type_logo);
            name = itemView.findViewById(R.id.tv_voice_type_name);
            status = itemView.findViewById(R.id.iv_voice_type_status);
        }
    }
}
