/*
 * Shows all scenes as a single RecyclerView item that holds one or two horizontal rows, each
 * backed by an AiTypeAdapter. Seven or fewer scenes go in the first row; more are split so the
 * first row takes the extra one. Scene changes from either row go to this adapter's PanelListener,
 * and with two rows the other row also gets selectPosition(-1). The scene list is copied at
 * construction, so later changes to the caller's list are not seen.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.BottomPanelHelper.PanelListener;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.ArrayList;
import java.util.List;

public class TypeListAdapter extends RecyclerView.Adapter {
    public List<HomeBottomData.SceneData> items;
    public Activity activity;

    public PanelListener listener;

    public TypeListAdapter(List<HomeBottomData.SceneData> items, Activity activity) {
        this.items = new ArrayList<>();
        this.items.clear();
        this.items.addAll(items);
        this.activity = activity;
    }

    public void bindRows(TypeViewHolder holder, int position) {
        // Layout managers and row adapters are rebuilt on every bind of the single item.
        LinearLayoutManager firstRowManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        holder.firstRow.setLayoutManager(firstRowManager);
        LinearLayoutManager secondRowManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        holder.secondRow.setLayoutManager(secondRowManager);
        // Seven or fewer scenes, including an empty list, use only the first row; the second row
        // is GONE, so it takes no space.
        if (items.size() <= 7) {
            holder.firstRow.setVisibility(View.VISIBLE);
            holder.secondRow.setVisibility(View.GONE);
            AiTypeAdapter adapter = new AiTypeAdapter(items, activity, -1);
            holder.firstRow.setAdapter(adapter);
            adapter.setListener(new PanelListener() {
                @Override
                public void onSceneChanged(HomeBottomData.SceneData scene) {
                    // The outer listener is looked up when the event fires, so setListener may be
                    // called after binding.
                    if (getListener() != null) {
                        getListener().onSceneChanged(scene);
                    }
                }
            });
        } else {
            holder.firstRow.setVisibility(View.VISIBLE);
            holder.secondRow.setVisibility(View.VISIBLE);

            List<List<HomeBottomData.SceneData>> rows = split(items);
            AiTypeAdapter firstRowAdapter = new AiTypeAdapter(rows.get(0), activity, -1);
            holder.firstRow.setAdapter(firstRowAdapter);
            AiTypeAdapter secondRowAdapter = new AiTypeAdapter(rows.get(1), activity, -1);
            holder.secondRow.setAdapter(secondRowAdapter);
            // Each row's listener acts only when an outer listener is set. The first row forwards
            // the scene before calling selectPosition(-1) on the second row; the second row calls
            // it on the first row before forwarding.
            firstRowAdapter.setListener(new PanelListener() {
                @Override
                public void onSceneChanged(HomeBottomData.SceneData scene) {
                    if (getListener() != null) {
                        getListener().onSceneChanged(scene);
                        secondRowAdapter.selectPosition(-1);
                    }
                }
            });
            secondRowAdapter.setListener(new PanelListener() {
                @Override
                public void onSceneChanged(HomeBottomData.SceneData scene) {
                    if (getListener() != null) {
                        firstRowAdapter.selectPosition(-1);
                        getListener().onSceneChanged(scene);
                    }
                }
            });
        }
    }

    public static List<List<HomeBottomData.SceneData>> split(List<HomeBottomData.SceneData> originList) {
        List<List<HomeBottomData.SceneData>> result = new ArrayList<>();

        // Half rounded up: 9 scenes give (9+1)/2 = 5 in the first row and 4 in the second, and 8
        // give 4 and 4. It is only called with more than seven scenes, so both rows are non-empty.
        int firstLineRows = (originList.size() + 1) / 2;

        // subList returns a view of originList, so each part is copied into a new list that stays
        // independent of later changes.
        ArrayList<HomeBottomData.SceneData> firstRow = new ArrayList<>(originList.subList(0, firstLineRows));
        ArrayList<HomeBottomData.SceneData> secondRow = new ArrayList<>(originList.subList(firstLineRows, originList.size()));

        result.add(firstRow);
        result.add(secondRow);
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindRows((TypeViewHolder) holder, position);
    }

    @Override
    public TypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_aitype_list, parent, false);
        return new TypeViewHolder(itemLayoutView);
    }

    @Override
    public int getItemCount() {
        // Always exactly one item; all scenes live inside it.
        return 1;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    public PanelListener getListener() {
        return this.listener;
    }

    public static class TypeViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView firstRow;
        public RecyclerView secondRow;

        public TypeViewHolder(@NonNull View itemView) {
            super(itemView);
            firstRow = itemView.findViewById(R.id.rv_list_one);
            secondRow = itemView.findViewById(R.id.rv_list_two);
        }
    }
}
