/*
 * Binds recent assistant entries, each showing an avatar and a name, for a MultiTypeAdapter list.
 * Outside edit mode a tap logs an analytics event and opens the assistant's screen with a JSON
 * payload. A long press vibrates and calls the long-press listener. In edit mode each row shows an
 * add or remove badge chosen by isTop, and pinned entries are dimmed and disabled. In that mode a
 * tap asks the server through toggleTop to flip the top state, and the entry changes only after
 * the server reports success. editMode is shared by all rows, so entering or leaving it refreshes
 * the whole owning adapter.
 */
package adapter;

import app.util3.VibrateUtils;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.AssistantsBean;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.HashMap;

import org.json.JSONObject;

import app.util3.Analytics;
import app.util3.AppContext;
import app.util3.ToastUtils;

import com.drakeet.multitype.MultiTypeAdapter;
import com.drakeet.multitype.ItemViewBinder;

public class RecentToolsAdapter extends ItemViewBinder {


    /**
     * Optional; while it is null, a long press neither vibrates nor notifies.
     */
    public ToolsAdapter.LongPressListener actionListener;
    public boolean editMode;

    public FragmentActivity activity;

    public static class RecentToolViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;
        public ImageView deleteIcon;

        public RecentToolViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_tools_img);
            title = itemView.findViewById(R.id.iv_tools_title);
            deleteIcon = itemView.findViewById(R.id.iv_tools_img_del);
        }
    }

    public RecentToolsAdapter(FragmentActivity activity) {
        this.activity = activity;


    }
    /**
     * Returns false, so the long click is reported as not handled.
     */
    private boolean handleLongClick(View view) {
        if (actionListener != null) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            actionListener.onItemLongPress();
        }
        return false;
    }

    private void onItemClick(AssistantsBean assistants, View view) {

        // In edit mode a tap changes the top state instead of opening the assistant.
        if (editMode) {
            toggleTop(assistants, getAdapter() , activity);
        } else {
            String assistant_id = assistants.getAssistant_id();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("ct", "app_recent_aiagent_cl");
            hashMap.put("ctvl", assistant_id);
            hashMap.put("extra", assistant_id);
            Analytics.getInstance().sendClickWithParams("initpage", hashMap);
            JSONObject json = new JSONObject();
            // JSONObject.put can throw the checked JSONException, hence the try. Any exception
            // here, including one from startAgentActivity, ends the tap without opening a screen.
            try {
                json.put("assistant_id", assistant_id);
                json.put("navigate_from", "native");
                json.put("real_prompt", "");
                AgentUtils.startAgentActivity(activity, assistant_id, json);

            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
        bindItem((RecentToolViewHolder) viewHolder, (AssistantsBean) item);
    }

    public void exitEditMode() {
        editMode = false;
        getAdapter().notifyDataSetChanged();
    }

    public void enterEditMode() {
        editMode = true;
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Takes the list adapter and activity as arguments rather than reading instance fields. isTop
     * is flipped only in the success callback, and on failure the server message is shown as a
     * toast. Example: with isTop false, topAssistant is called; on success isTop becomes true and
     * the next bind shows the remove badge.
     */
    public static void toggleTop(AssistantsBean assistants, MultiTypeAdapter helper, Activity activity) {
        final AMRetrofitCallback amRetrofitCallback = new AMRetrofitCallback() {
            @Override
            public void success(Object response) {
                assistants.setTop(!assistants.isTop());
                helper.notifyDataSetChanged();
            }

            @Override
            public void failed(int code, String msg) {
                ToastUtils.showToastOnMain(activity, msg);
            }
        };


        VibrateUtils.vibrate(AppContext.getInstance().getContext());
        try {
            // The current state picks both the request and the analytics event: not top sends the
            // add event and topAssistant, and top sends the delete event and cancelTopAssitant.
            if (!assistants.isTop()) {
                Analytics.getInstance().sendClickWithValue("initpage",
                        "app_aiagent_add_cl",assistants.getAssistant_id());

                AMServer.topAssistant(assistants.getAssistant_id(), amRetrofitCallback);
            } else {
                Analytics.getInstance().sendClickWithValue("initpage",
                        "app_aiagent_delete_cl",assistants.getAssistant_id());

                AMServer.cancelTopAssitant(assistants.getAssistant_id(), amRetrofitCallback);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each branch below sets badge visibility, alpha and enabled state, so a recycled holder does
     * not keep the previous row's look.
     */
    public void bindItem(RecentToolViewHolder holder, AssistantsBean assistants) {
        Glide.with(activity)
                .load(assistants.getAvatar())
                .placeholder(R.drawable.shape_splash_default_bg)
                .into(holder.icon);



        holder.title.setText(assistants.getName());

        holder.itemView.setOnLongClickListener(v -> handleLongClick(v));
        // The badge icon is chosen by isTop, then is_pinned decides visibility: pinned rows hide
        // the badge and are disabled at half opacity, so they cannot be toggled.
        if (editMode) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            if (assistants.isTop()) {
                holder.deleteIcon.setImageResource(R.drawable.icon_splash_conte_del);
            } else {
                holder.deleteIcon.setImageResource(R.drawable.icon_tools_gorup_child_add);
            }


            if (!assistants.is_pinned) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.itemView.setAlpha(1f);
                holder.itemView.setEnabled(true);

            } else {
                holder.deleteIcon.setVisibility(View.GONE);
                holder.itemView.setAlpha(0.5f);
                holder.itemView.setEnabled(false);
            }


        } else {

            holder.deleteIcon.setVisibility(View.GONE);
            holder.itemView.setAlpha(1f);
            holder.itemView.setEnabled(true);

        }
        // Set on every bind. A row disabled above for being pinned in edit mode does not respond
        // to this listener.
        holder.itemView.setOnClickListener(v -> onItemClick(assistants, v));

    }

    @Override
    public RecentToolViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_recent_tools, parent, false);
        return new RecentToolViewHolder(view);
    }

    public void setActionListener(ToolsAdapter.LongPressListener listener) {

        this.actionListener = listener;
    }

}
