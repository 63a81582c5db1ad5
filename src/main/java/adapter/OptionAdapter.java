/*
 * Lists the options of one parameter as tappable rows and marks the one whose value is stored in a
 * shared selections map under the current key. setParams supplies the key and options and must run
 * before any rows appear. A tap writes the option's value into the map and then notifies the
 * PanelListener.
 */
package adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.BottomPanelHelper;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter {
    public Activity activity;
    public String key;
    /**
     * The caller's own map, stored by reference, so values written by onOptionClick are seen by
     * whoever passed it in.
     */
    public HashMap<String, String> selections;
    public List<HomeBottomData.SceneData.ParamsBean.OptionsBean> options = new ArrayList<>();
    public BottomPanelHelper.PanelListener listener;

    public OptionAdapter(Activity activity, HashMap<String, String> selections) {
        this.activity = activity;
        this.selections = selections;
    }

    /**
     * Stores the value before calling the listener, so the listener already sees the new selection
     * in the map.
     */
    private void onOptionClick(HomeBottomData.SceneData.ParamsBean.OptionsBean option, View v) {
        selections.put(key, option.getValue());
        if (listener != null) {
            listener.onOptionSelected(option);
        }
    }

    public void bindOption(OptionViewHolder holder, int position) {
        HomeBottomData.SceneData.ParamsBean.OptionsBean option = options.get(position);
        if (option == null) {
            return;
        }
        holder.label.setText(option.getLabel());
        // TextUtils.equals treats two nulls as equal, so an option with a null value shows as
        // checked when nothing is stored under the key.
        if (TextUtils.equals(option.getValue(), selections.get(key))) {
            holder.checked.setVisibility(View.VISIBLE);
        } else {
            holder.checked.setVisibility(View.GONE);
        }
        // The last row hides its divider; the else branch restores it on holders reused for other
        // positions.
        if (position == options.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        holder.itemView.setOnClickListener(v -> onOptionClick(option, v));
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindOption((OptionViewHolder) holder, position);
    }

    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_airequest_option, parent, false);
        return new OptionViewHolder(itemLayoutView);
    }

    /**
     * A null params or one with no options leaves the previous key and options in place. Otherwise
     * the list is replaced in place and every row is rebound.
     */
    public void setParams(HomeBottomData.SceneData.ParamsBean params) {
        if (params == null) return;
        if (app.util3.CollectionUtils.isCollectionEmpty(params.getOptions())) return;
        this.key = params.getKey();
        this.options.clear();
        this.options.addAll(params.getOptions());
        notifyDataSetChanged();
    }

    public void setListener(BottomPanelHelper.PanelListener listener) {
        this.listener = listener;
    }

    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public ImageView checked;
        public TextView divider;

        public OptionViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_option_content);
            checked = itemView.findViewById(R.id.iv_option_checked);
            divider = itemView.findViewById(R.id.tv_option_divider);
        }
    }
}
