/*
 * Turns a list of prompt beans into centred text chips built in code, each bound to its bean's
 * label, opacity and click. setPrompts, setEnabledState or setDisabled, and setDimmed each rebind
 * every row, so their flags reach chips already on screen.
 */
package adapter;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.bean.HomeWelcomeData;

import java.util.ArrayList;
import java.util.List;

/**
 * The prompt chips of the chat input (scene prompts above the input bar): one chip per
 * HomeWelcomeData.BannerBean, showing its title (or text). A click hands the bean to the listener
 * unless the list is disabled; a dimmed list is drawn half transparent.
 */
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(HomeWelcomeData.BannerBean bean);
    }

    /**
     * The adapter keeps its own list: a null passed to setPrompts leaves it empty, and later
     * changes to the caller's list object do not show until setPrompts runs again.
     */
    private final List<HomeWelcomeData.BannerBean> prompts = new ArrayList<>();
    private OnItemClickListener listener;
    private boolean withImage;
    private boolean enabled = true;
    private boolean dimmed;

    public void setPrompts(List<HomeWelcomeData.BannerBean> list, boolean withImage) {
        prompts.clear();
        if (list != null) {
            prompts.addAll(list);
        }
        this.withImage = withImage;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        notifyDataSetChanged();
    }

    public void setDisabled(boolean disabled) {
        // setDisabled is the inverse of setEnabledState, so setDisabled(true) stores enabled =
        // false.
        setEnabledState(!disabled);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView chip = new TextView(parent.getContext());
        chip.setGravity(Gravity.CENTER);
        // Eight dp as whole pixels: at density 2.75 this is 22, so chips get 22 px left and right
        // and 11 px top and bottom.
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        chip.setPadding(pad, pad / 2, pad, pad / 2);
        return new RecyclerView.ViewHolder(chip) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeWelcomeData.BannerBean bean = prompts.get(position);
        TextView chip = (TextView) holder.itemView;
        String title = bean.getTitle();
        // A null or empty title falls back to the bean's text.
        chip.setText(title != null && !title.isEmpty() ? title : bean.getText());
        chip.setAlpha(dimmed ? 0.5f : 1f);
        // The enabled flag is read when the chip is tapped, not when it is bound, so a tap made
        // after setEnabledState(false) is dropped.
        chip.setOnClickListener(v -> {
            if (enabled && listener != null) {
                listener.onItemClick(bean);
            }
        });
    }

    @Override
    public int getItemCount() {
        return prompts.size();
    }
}
