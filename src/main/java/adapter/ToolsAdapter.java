/*
 * Fills a grid of assistant tool cards through a BaseAdapter and sizes each card to half the
 * screen width minus margins. Outside edit mode, a tap logs a click and opens the assistant with a
 * JSON object holding its id and origin. In edit mode, a tap asks the server to pin or unpin the
 * assistant; on success the local flag flips and the grid refreshes. enterEditing and exitEditing
 * switch the mode and rebind every card, which shows a pin or unpin badge only while editing. A
 * long press vibrates and notifies the LongPressListener.
 */
package adapter;

import app.util3.VibrateUtils;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.AgentUtils;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.AgentToolsData;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.List;

import org.json.JSONObject;

import app.util3.Analytics;
import app.util3.AppContext;
import app.util3.ToastUtils;

public class ToolsAdapter extends BaseAdapter {

    public Activity activity;
    public List<AgentToolsData.PrimaryBean> tools;
    /**
     * Read at bind time and again at click time through isEditing, so a tap follows the mode that
     * is current when it happens.
     */
    public boolean editing = false;
    public LongPressListener listener;

    public ToolsAdapter(Activity activity, List<AgentToolsData.PrimaryBean> tools) {
        this.activity = activity;
        this.tools = tools;
    }

    /** A group's grid in the tools center, built in the current edit mode with its long-press listener. */
    public ToolsAdapter(Activity activity, List<AgentToolsData.PrimaryBean> tools, boolean editing, LongPressListener listener) {
        this(activity, tools);
        this.editing = editing;
        this.listener = listener;
    }

    public void exitEditing() {
        editing = false;
        notifyDataSetChanged();
    }

    public void enterEditing() {
        editing = true;
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    @Override
    public int getCount() {
        return tools.size();
    }

    @Override
    public Object getItem(int position) {
        return tools.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ToolsViewHolder holder;
        AgentToolsData.PrimaryBean bean = tools.get(position);
        // View holder pattern: a new view has its child views looked up once and stored as its
        // tag, and a reused view takes the holder back from the tag.
        if (convertView == null) {
            holder = new ToolsViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_ai_tools, parent, false);
            holder.deleteIcon = convertView.findViewById(R.id.delete_img);
            holder.background = convertView.findViewById(R.id.iv_aitools_background);
            holder.title = convertView.findViewById(R.id.tv_aitools_title);
            holder.subtitle = convertView.findViewById(R.id.tv_aitools_subtitle);
            holder.card = convertView.findViewById(R.id.cv_aitools_parent);
            convertView.setTag(holder);
        } else {
            holder = (ToolsViewHolder) convertView.getTag();
        }
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        //设置item 的大小
        final int ItemWidth = (screenWidth - ScreenUtils.dpToPx(activity, 50)) / 2;
        // A view without layout params gets a square size. A view that already has params gets the
        // 5/6 height, which the card below also gets.
        if (convertView.getLayoutParams() == null) {
            convertView.setLayoutParams(new ViewGroup.LayoutParams(ItemWidth, ItemWidth));
        } else {
            convertView.getLayoutParams().width = ItemWidth;
            convertView.getLayoutParams().height = ItemWidth * 5 / 6;
        }
        holder.card.getLayoutParams().width = ItemWidth;
        holder.card.getLayoutParams().height = ItemWidth * 5 / 6;
        // Rows whose bean or assistant is null are only sized; no image, listeners or badge are
        // bound for them.
        if (bean != null && bean.getAssistant() != null) {
            Glide.with(activity).load(bean.getBackground()).placeholder(R.drawable.shape_splash_default_bg).into(holder.background);
            // Created on each bind and captured by the click listener. On success it flips the
            // bean's local isTop to match the server change and rebinds all cards; on failure it
            // shows the error text as a toast.
            AMRetrofitCallback callback = new AMRetrofitCallback() {
                @Override
                public void failed(int errorCode, String error) {
                    ToastUtils.showToastOnMain(activity,error);
                }

                @Override
                public void success(Object data) {
                    bean.getAssistant().setTop(!bean.getAssistant().isTop());
                    notifyDataSetChanged();
                }
            };
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //置顶动作
                    if (isEditing()) {
                        // In edit mode a tap only pins or unpins; the callback updates the badge
                        // once the server answers.
                        toggleTopAssistant(bean, callback);
                    } else {
                        //跳转动作
                        String agentId = bean.getAssistant().getAssistant_id();
                        Analytics.getInstance().sendClickWithValue("initpage", "app_aiagent_toolbox_cl", agentId);
                        JSONObject object = new JSONObject();
                        try {
                            object.put("assistant_id", agentId);
                            object.put("navigate_from", "native");
                            object.put("real_prompt","");
                            AgentUtils.startAgentActivity(activity,agentId,object);
                        } catch (Exception e) {
                        }

                    }
                }
            });
            // The badge is visible only in edit mode: the delete icon for a pinned assistant and
            // the add icon otherwise.
            if (isEditing()) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                if (bean.getAssistant().isTop()) {
                    holder.deleteIcon.setImageResource(R.drawable.icon_splash_conte_del);
                } else {
                    holder.deleteIcon.setImageResource(R.drawable.icon_aitools_add);
                }
            } else {
                holder.deleteIcon.setVisibility(View.GONE);
            }
            // The icon is set again from isTop outside the edit check; when not editing, the badge
            // is GONE, so this has no visible effect.
            if (bean.getAssistant().isTop()) {
                holder.deleteIcon.setImageResource(R.drawable.icon_splash_conte_del);
            } else {
                holder.deleteIcon.setImageResource(R.drawable.icon_aitools_add);
            }
            // Returns false, so the long press is left unconsumed; the listener is looked up at
            // press time, so it can be set after binding.
            holder.card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    VibrateUtils.vibrate(AppContext.getInstance().getContext());
                    if (getListener() != null) {
                        getListener().onItemLongPress();
                    }
                    return false;
                }
            });
        }
        return convertView;
    }

    public static void toggleTopAssistant(AgentToolsData.PrimaryBean agent, AMRetrofitCallback callback) {
        requestTopChange(agent, callback);
    }

    /**
     * Vibrates, then picks the request from the current local flag. An unpinned assistant sends
     * topAssistant with an add event, and a pinned one sends cancelTopAssitant with a delete
     * event. The flag itself changes only in the callback's success.
     */
    public static void requestTopChange(AgentToolsData.PrimaryBean agent, AMRetrofitCallback callback) {
        VibrateUtils.vibrate(AppContext.getInstance().getContext());
        try {
            if (!agent.getAssistant().isTop()) {
                Analytics.getInstance().sendClickWithValue("initpage", "app_aiagent_add_cl", agent.getAssistant().getAssistant_id());
                AMServer.topAssistant(agent.getAssistant().getAssistant_id(), callback);
            } else {
                Analytics.getInstance().sendClickWithValue("initpage", "app_aiagent_delete_cl", agent.getAssistant().getAssistant_id());
                AMServer.cancelTopAssitant(agent.getAssistant().getAssistant_id(), callback);
            }
        } catch (Exception e) {

        }
    }

    public class ToolsViewHolder {
        public ImageView background;
        public TextView title;
        public TextView subtitle;
        public CardView card;
        public ImageView deleteIcon;
    }

    public void setListener(LongPressListener listener) {
        this.listener = listener;
    }

    public LongPressListener getListener() {
        return this.listener;
    }

    public interface LongPressListener {
        void onItemLongPress();
    }

}
