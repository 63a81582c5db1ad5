/*
 * Shows a replaceable list of voice items as inflated rows. updateList copies the items in and
 * rebinds every row. onBindViewHolder uses each item's selected, playing and person-type flags to
 * pick the icons and to show or hide the more button. Taps go to one ItemListener, with a row tap
 * and a more tap reported through separate calls.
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
import com.torrator.qingyan.bean.tts.TimbreItem;

import java.util.ArrayList;
import java.util.List;

import app.util3.ThemeUtils;

/**
 * Rows of a voice (timbre) list (setting/timbre/TimbreFragment): logo (playing or idle), title,
 * the in-use mark, and a "more" button on the user's own (person) voices.
 */
public class TimbreAdapter extends RecyclerView.Adapter<TimbreAdapter.TimbreViewHolder> {

    public interface ItemListener {
        void onItemClick(TimbreItem timbreItem);

        void onMoreClick(TimbreItem timbreItem, View anchorView);
    }

    /**
     * The adapter's own list; a null passed to updateList leaves it empty.
     */
    private final List<TimbreItem> mList = new ArrayList<>();
    private ItemListener mItemListener;

    public void setOnItemClickListener(ItemListener itemListener) {
        mItemListener = itemListener;
    }

    public void updateList(List<TimbreItem> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TimbreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TimbreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timbre_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TimbreViewHolder holder, int position) {
        TimbreItem item = mList.get(position);
        // The row view's selected state follows the same flag that picks the status icon below.
        holder.itemView.setSelected(item.isSelected());
        holder.name.setText(item.getAudio_title());
        if (item.isPlaying()) {
            holder.logo.setImageResource(R.drawable.icon_voice_type_logo_playing);
        } else {
            // When the voice is not playing, the theme is checked at bind time, so a dark mode
            // switch shows only after the rows rebind.
            holder.logo.setImageResource(ThemeUtils.isDarkMode() ? R.drawable.icon_voice_type_logo_dark : R.drawable.icon_voice_type_logo_normal);
        }
        holder.status.setImageResource(item.isSelected() ? R.drawable.icon_voice_type_status_selected : R.drawable.icon_voice_type_status_normal);
        // GONE rather than INVISIBLE, so rows without the button give back its space.
        holder.more.setVisibility(item.isPersonType() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (mItemListener != null) {
                mItemListener.onItemClick(item);
            }
        });
        holder.more.setOnClickListener(v -> {
            if (mItemListener != null) {
                // The tapped more view itself is passed as the anchor, along with the item bound
                // to this row.
                mItemListener.onMoreClick(item, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * The four child views are looked up once per inflated row, so binding does no view searches.
     */
    static class TimbreViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final ImageView status;
        final View more;

        TimbreViewHolder(View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.iv_voice_type_logo);
            name = itemView.findViewById(R.id.tv_voice_type_name);
            status = itemView.findViewById(R.id.iv_voice_type_status);
            more = itemView.findViewById(R.id.layout_timbre_more);
        }
    }
}
