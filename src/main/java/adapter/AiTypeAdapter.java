/*
 * Shows scene options as tappable text chips and keeps at most one chip highlighted, tracked by
 * selectedPosition. Tapping an unselected chip logs a click event, selects it and passes its scene
 * data to the listener. Tapping the selected chip clears the selection and passes null. Each
 * change redraws the whole list so both the old and the new chip repaint.
 */
package adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.BottomPanelHelper;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.HashMap;
import java.util.List;

import app.util3.Analytics;

public class AiTypeAdapter extends RecyclerView.Adapter<AiTypeAdapter.AiTypeViewHolder> {

    public List<HomeBottomData.SceneData> items;

    public Activity activity;
    /**
     * Index into items of the highlighted chip, or -1 for none; bindItem compares it with each row
     * position to pick the colours.
     */
    public int selectedPosition;

    /**
     * Optional; while it is null, taps still change the selection but no one is told.
     */
    public BottomPanelHelper.PanelListener listener;


    public AiTypeAdapter(List<HomeBottomData.SceneData> items, Activity activity, int selectedPosition) {
        this.items = items;
        this.activity = activity;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public AiTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aitype_select, parent, false);
        return new AiTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AiTypeViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(AiTypeViewHolder holder, int position) {
        HomeBottomData.SceneData sceneData = items.get(position);
         holder.title.setText(sceneData.getScene()); // 使用绑定对象

        // Each bind sets both the background and the text colour, so a recycled holder never keeps
        // the look of the row it showed before.
        if (selectedPosition == position) {
            holder.title.setBackgroundResource(R.drawable.shape_aidraw_select);
            holder.title.setTextColor(Color.parseColor("#2454FF"));
        } else {
            holder.title.setBackgroundResource(R.drawable.shape_aidraw_unselect);
            holder.title.setTextColor(Color.parseColor("#1A2029"));
        }
        // 设置点击事件
        holder.title.setOnClickListener(v -> {

            // Reads the live binding position at tap time instead of the captured position, so the
            // check stays right if rows moved after binding. Example: with chip 2 selected,
            // tapping chip 2 sets the selection to -1 and the listener gets null.
            if (selectedPosition == holder.getBindingAdapterPosition()) {
                // 允许取消选中
                selectedPosition = -1;
                if (listener != null) {
                    listener.onSceneChanged(null);
                }
            } else {
                HashMap hashMap = new HashMap();
                hashMap.put("ct", "bottomnav_write_click");
                hashMap.put("ctid", "写作");
                hashMap.put("ctvl", sceneData.getScene());
                Analytics.getInstance().sendClickWithParams("home", hashMap);
                selectedPosition = holder.getBindingAdapterPosition();
                if (listener != null) {
                    listener.onSceneChanged(sceneData);
                }
            }
            // The whole list is refreshed because the old selected index has already been
            // overwritten, so only a full rebind repaints both chips.
            notifyDataSetChanged();
        });
    }

    /**
     * Sets the selection from outside without logging or calling the listener; pass -1 to clear
     * it.
     */
    public void selectPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AiTypeViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public LinearLayout container;

        public AiTypeViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_aitype_content);
            container = view.findViewById(R.id.tv_aitype_content_parent);

        }
    }

    public void setListener(BottomPanelHelper.PanelListener listener) {
        this.listener = listener;
    }
}
