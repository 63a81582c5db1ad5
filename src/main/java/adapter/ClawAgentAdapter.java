/*
 * Lists agent entries with avatar, name and radio button, and keeps a single selection like a
 * radio group. updateList replaces the data and selects the first entry when the new list is
 * non-empty. A tap on a row moves the selection through setSelectedPosition, which repaints only
 * the old and new rows. getSelectedItem returns the chosen entry, or null when no valid selection
 * exists. Colours follow the device dark-mode setting at the time each row is bound.
 */
package adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.view.CustomRoundedCornerImageView;

import java.util.ArrayList;
import java.util.List;

import app.util3.ThemeUtils;

public class ClawAgentAdapter extends RecyclerView.Adapter<ClawAgentAdapter.ClawViewHolder> {
    /**
     * Final, so the list object is never replaced; updateList clears and refills it in place.
     */
    public final ArrayList<ClawAgentData.ClawData> items = new ArrayList<>();
    /**
     * -1 means nothing is selected.
     */
    public int selectedPosition = -1;


    public ClawAgentData.ClawData getSelectedItem(){
        // The bounds check covers an index left over after the list shrank; for example,
        // selectedPosition 3 with two items returns null.
        if(selectedPosition  != -1 && selectedPosition < items.size())
            return items.get(selectedPosition);
        else
            return null;
    }
    public interface ItemClickListener {
    }

    public ClawAgentAdapter() {
    }

    public void setOnItemClickListener(ItemClickListener listener) {
    }

    /**
     * The selection is reset to -1 first and set to 0 only when items were added, so null or empty
     * input leaves nothing selected.
     */
    public void updateList(List<ClawAgentData.ClawData> newItems) {
        items.clear();
        selectedPosition = -1;
        if (newItems != null) {
            items.addAll(newItems);
            if(!items.isEmpty()){
                selectedPosition = 0;
            }
        }

        notifyDataSetChanged();
    }
    /**
     * Tapping the row that was checked when bound does nothing, so the selection cannot be cleared
     * by tapping. Any other row becomes the selection.
     */
    private void onRootClick(boolean isThisChecked,ClawViewHolder holder, ClawAgentData.ClawData data, View v) {
        if (!isThisChecked) {
            setSelectedPosition(holder.getAdapterPosition());
        }
    }

    public void bindItem(ClawViewHolder holder, int position) {
        ClawAgentData.ClawData data = items.get(position);
        // isChecked is captured in the click lambda below. setSelectedPosition rebinds both
        // affected rows, so the captured value is renewed after each change.
        boolean isChecked = (position == selectedPosition);
        boolean isDark = ThemeUtils.isDarkMode(holder.itemView.getContext());

        // bind only fills the avatar and title; the checked state is applied by the three calls
        // that follow.
        holder.bind(data, null, isChecked);
        holder.applyTheme(isDark);
        holder.setRootSelected(isChecked);
        holder.setChecked(isChecked);
        holder.setOnRootClickListener(v -> onRootClick(isChecked, holder, data, v));
    }

    public static class ClawViewHolder extends RecyclerView.ViewHolder {
        public final CustomRoundedCornerImageView avatar;
        public final TextView title;
        public final RadioButton radio;
        public final View root;

        public ClawViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_at_agent_avatar);
            title = itemView.findViewById(R.id.iv_agent_title);
            radio = itemView.findViewById(R.id.rb_select);
            root = itemView.findViewById(R.id.rl_agent_parent);
        }
        public void bind(ClawAgentData.ClawData data, ItemClickListener listener, boolean isChecked) {
            if (data == null) return;

            Glide.with(itemView.getContext())
                    .load(data.icon)
                    .placeholder(R.drawable.shape_news_bg)
                    .error(R.drawable.ic_news_default)
                    .into(avatar);

            title.setText(data.name);
        }

        public void setChecked(boolean checked) {
            if (radio != null) {
                radio.setChecked(checked);
            }
        }

        /**
         * Both branches set background, text colour and radio drawable, so a recycled holder does
         * not keep the other theme. radio is null-checked here and in setChecked, while root and
         * title are not.
         */
        public void applyTheme(boolean isDark) {
            if (isDark) {
                root.setBackgroundResource(R.drawable.selector_claw_item_bg_dark);
                title.setTextColor(Color.parseColor("#E7E8E9"));
                if (radio != null) {
                    radio.setButtonDrawable(R.drawable.selector_rb_custom_dark);
                }
            } else {
                root.setBackgroundResource(R.drawable.selector_claw_item_bg);
                title.setTextColor(Color.parseColor("#1A2029"));
                if (radio != null) {
                    radio.setButtonDrawable(R.drawable.selector_rb_custom);
                }
            }
        }

        public void setRootSelected(boolean selected) {
            root.setSelected(selected);
        }

        public void setOnRootClickListener(View.OnClickListener listener) {
            root.setOnClickListener(listener);
        }
    }

    @NonNull
    @Override
    public ClawViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_claw_agent_dialog, parent, false);
        return new ClawViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ClawViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Notifies only the old and new rows instead of the whole list; moving from 0 to 2 rebinds
     * rows 0 and 2. When the old and new index are equal, the same row is notified twice.
     */
    public void setSelectedPosition(int position) {
        int prev = this.selectedPosition;
        this.selectedPosition = position;
        if (prev != -1) {
            notifyItemChanged(prev);
        }
        if (this.selectedPosition != -1) {
            notifyItemChanged(this.selectedPosition);
        }
    }

}
