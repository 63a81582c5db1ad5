/*
 * Lists a scene's parameters as rows. Each row shows the parameter's title plus the label of the
 * option chosen for it, read from a selections map shared by reference with the caller. Tapping a
 * row flips its arrow up, disables the row and opens a popup through BottomPanelHelper, with a new
 * ParamPopupListener tied to that row. That listener restores the row and forwards events to this
 * adapter's listener, which it reads through getListener and getSceneData. setSceneData replaces
 * the rows.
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
import app.util3.CollectionUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParamAdapter extends RecyclerView.Adapter {
    public Activity activity;
    /**
     * Written only through setPopupShowing; ParamPopupListener sets it to false when a popup
     * closes.
     */
    public boolean popupShowing;
    public HomeBottomData.SceneData sceneData;
    public HashMap<String, String> selections;
    public HomeBottomData.SceneData.ParamsBean.OptionsBean selectedOption;
    public List<HomeBottomData.SceneData.ParamsBean> items = new ArrayList<>();
    public BottomPanelHelper.PanelListener listener;

    public ParamAdapter(Activity activity, HashMap<String, String> selections) {
        this.activity = activity;
        this.selections = selections;
    }

    public BottomPanelHelper.PanelListener getListener() {
        return listener;
    }

    public HomeBottomData.SceneData getSceneData() {
        return sceneData;
    }

    public void setPopupShowing(boolean popupShowing) {
        this.popupShowing = popupShowing;
    }

    /**
     * Disabling the row stops further taps from opening a second popup until
     * ParamPopupListener.onClose enables it again.
     */
    private void showPopup(ParamViewHolder holder, HomeBottomData.SceneData.ParamsBean param, View v) {
        holder.icon.setImageResource(R.drawable.icon_aidraw_up);
        holder.itemView.setEnabled(false);
        BottomPanelHelper.showLanguagePopup(activity, v,
                selections, param, new ParamPopupListener(this, holder, param));
    }

    public void bindParam(ParamViewHolder holder, int position) {
        HomeBottomData.SceneData.ParamsBean param = items.get(position);
        if (param == null) {
            return;
        }
        // The label appended is that of this parameter's own option whose value is stored under
        // its key, so each row shows its own choice.
        String stored = selections.get(param.getKey());
        // Linear search for the first option whose value equals the stored one; a null or empty
        // options list leaves chosen as null.
        HomeBottomData.SceneData.ParamsBean.OptionsBean chosen = null;
        if (!CollectionUtils.isCollectionEmpty(param.getOptions())) {
            for (HomeBottomData.SceneData.ParamsBean.OptionsBean option : param.getOptions()) {
                if (TextUtils.equals(option.getValue(), stored)) {
                    chosen = option;
                    break;
                }
            }
        }
        // Example: title "Size", stored value "l" and an option with value "l" labelled "Large"
        // give "Size  Large", with two spaces. An empty stored value, or no matching option, gives
        // the bare title.
        if (!TextUtils.isEmpty(stored) && chosen != null) {
            holder.title.setText(param.getTitle() + "  " + chosen.getLabel());
        } else {
            holder.title.setText(param.getTitle());
        }
        // Set again on every bind so the popup uses this holder and the param now at this
        // position.
        holder.itemView.setOnClickListener(v -> showPopup(holder, param, v));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindParam((ParamViewHolder) holder, position);
    }

    @Override
    public ParamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_airequest_select, parent, false);
        return new ParamViewHolder(itemLayoutView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(BottomPanelHelper.PanelListener listener) {
        this.listener = listener;
    }

    /**
     * A null scene or one without params is ignored. Otherwise selectedOption is cleared. The
     * selections map itself is not cleared here, so a row shows the label of a value still stored
     * for its key.
     */
    public void setSceneData(HomeBottomData.SceneData scene) {
        if (scene == null) {
            return;
        }
        if (CollectionUtils.isCollectionEmpty(scene.getParams())) {
            return;
        }
        this.sceneData = scene;
        this.selectedOption = null;
        items.clear();
        // The list is filled in place, so the adapter keeps the same list object across scenes.
        items.addAll(scene.getParams());
        notifyDataSetChanged();
    }

    public static class ParamViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;

        public ParamViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_airequest_content);
            icon = itemView.findViewById(R.id.iv_airequest_check);
        }
    }
}
