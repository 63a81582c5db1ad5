/*
 * Drives the main history list. It keeps its own ArrayList of HistroyData, maps each item's type
 * to one of seven holders and supports an edit mode with multi-select. setmHistoryDataList
 * sanitizes each item, replaces the list contents and sends no change notification. Selection is
 * stored in each item's checked flag, but only ITEM_TYPE_BOOT rows count toward select-all, the
 * count and the selected list. Every bind reads mShowCheckBtn, which switchCheckState toggles. The
 * listeners kept here are passed to holders at bind time, so a listener set later reaches only
 * rows bound after that.
 */
package com.torrator.qingyan.history;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;
import com.torrator.qingyan.history.viewholder.AgentMoreViewHolder;
import com.torrator.qingyan.history.viewholder.AgentViewHolder;
import com.torrator.qingyan.history.viewholder.BotViewHolder;
import com.torrator.qingyan.history.viewholder.HeaderViewHolder;
import com.torrator.qingyan.history.viewholder.LoadingViewHolder;
import com.torrator.qingyan.history.viewholder.MineModuleViewHolder;
import com.torrator.qingyan.history.viewholder.NomoreViewHolder;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "HistoryAdapter ";
    public static final int ITEM_TYPE_XIAOZHI = 0;
    public static final int ITEM_TYPE_NOMORE = 1;
    public static final int ITEM_TYPE_LOADING = 2;
    public static final int ITEM_TYPE_BOOT = 3;
    public static final int ITEM_TYPE_AGENT = 4;
    /**
     * The values are not in declaration order: AGENT_MORE is 7 and HEADER and MINE_MODULE are 5
     * and 6. getItemViewType has no branch for ITEM_TYPE_XIAOZHI (0).
     */
    public static final int ITEM_TYPE_AGENT_MORE = 7;
    public static final int ITEM_TYPE_HEADER = 5;  // 标题项
    public static final int ITEM_TYPE_MINE_MODULE = 6;  // 我的模块项

    /**
     * Owned by the adapter: setmHistoryDataList copies elements into it, while getmHistoryDataList
     * hands out this same list.
     */
    private List<HistroyData> mHistoryDataList = new ArrayList<>();
    /**
     * Public and read on every bind. When true, headers use bindEditMode and the other holders get
     * it as their edit flag.
     */
    public boolean mShowCheckBtn = false;
    private boolean isDialogHistory;
    private onItemClick itemClick;
    private RecyclerView mParent;
    private Activity activity;
    /**
     * Only stored and returned here; sethasMore writes it.
     */
    private boolean isHashMore;
    private HeaderViewHolder.OnHeaderActionClickListener headerActionClickListener;
    private MineModuleViewHolder.OnMineModuleClickListener mineModuleClickListener;  // 我的模块点击监听器
    private HeaderViewHolder.OnHeaderToggleListener headerToggleListener;

    /**
     * Returns true only when at least one bot row exists and every bot row is checked. An empty
     * list, or one with no bot rows, gives false. For example, [header, bot checked, bot
     * unchecked] returns false at the second bot.
     */
    public boolean currentIsSelectAll() {
        boolean isStillFindAllChecked = false;
        for (HistroyData data : mHistoryDataList) {
            if (data.type == HistoryAdapter.ITEM_TYPE_BOOT) {
                isStillFindAllChecked = true;
                if (!data.checked) {
                    return false;
                }
            }
        }
        return isStillFindAllChecked;
    }

    public HistoryAdapter(RecyclerView parent, Activity activity, boolean isDialogHistory, onItemClick itemClick) {
        mParent = parent;
        this.activity = activity;
        this.isDialogHistory = isDialogHistory;
        this.itemClick = itemClick;
    }

    /**
     * With this constructor isDialogHistory stays false and itemClick stays null until
     * setItemClick is called.
     */
    public HistoryAdapter(RecyclerView parent, Activity activity) {
        mParent = parent;
        this.activity = activity;
    }

    public int getSelectNum() {
        int num = 0;
        for (HistroyData data : mHistoryDataList) {
            // Checked flags on non-bot rows are ignored.
            if (data.checked && data.type == HistoryAdapter.ITEM_TYPE_BOOT) {
                num++;
            }
        }
        return num;
    }

    public List<HistroyData> getSelectedConversations() {
        List<HistroyData> selectedList = new ArrayList<>();
        for (HistroyData data : mHistoryDataList) {
            if (data.checked && data.type == HistoryAdapter.ITEM_TYPE_BOOT) {
                selectedList.add(data);
            }
        }
        return selectedList;
    }

    public List<HistroyData> getmHistoryDataList() {
        return mHistoryDataList;
    }

    public boolean isCheckBtnShowing() {
        return mShowCheckBtn;
    }

    public void switchSelectAll(boolean newState) {
        for (HistroyData data : mHistoryDataList) {
            // Only bot rows change, then every row is rebound.
            if (data.type != HistoryAdapter.ITEM_TYPE_BOOT) {
                continue;
            }
            data.checked = newState;
        }
        notifyDataSetChanged();
    }

    public boolean isHashMore() {
        return isHashMore;
    }

    public void switchCheckState(boolean newState) {
        mShowCheckBtn = newState;
        // Leaving edit mode clears checked on items of every type, so entering again starts with
        // nothing selected. Entering edit mode leaves existing flags as they are.
        if (!mShowCheckBtn) {
            for (HistroyData data : mHistoryDataList) {
                data.checked = false;
            }
        }
        notifyDataSetChanged();
    }

    public void sethasMore(boolean hashMore) {
        isHashMore = hashMore;
    }

    /**
     * Replaces the current visible history and sanitizes every item before it
     * is added to the list.
     */
    public void setmHistoryDataList(List<HistroyData> historyDataList) {
        // Clearing comes before the null check, so passing null empties the list.
        mHistoryDataList.clear();
        if (historyDataList == null) {
            return;
        }
        for (HistroyData item : historyDataList) {
            HistoryTextGuard.sanitize(item);
        }
        mHistoryDataList.addAll(historyDataList);
    }

    @Override
    public int getItemCount() {
        return mHistoryDataList.size();
    }

    public int getDataSize() {
        return mHistoryDataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position must be in range because there is no bounds check here. An unlisted type,
        // including ITEM_TYPE_XIAOZHI, falls through to ITEM_TYPE_BOOT.
        if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_LOADING) {
            return HistoryAdapter.ITEM_TYPE_LOADING;
        } else if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_NOMORE) {
            return HistoryAdapter.ITEM_TYPE_NOMORE;
        } else if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_BOOT) {
            return HistoryAdapter.ITEM_TYPE_BOOT;
        } else if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_AGENT) {
            return HistoryAdapter.ITEM_TYPE_AGENT;
        } else if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_AGENT_MORE) {
            return HistoryAdapter.ITEM_TYPE_AGENT_MORE;
        } else if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_HEADER) {
            return HistoryAdapter.ITEM_TYPE_HEADER;
        } else if (mHistoryDataList.get(position).type == HistoryAdapter.ITEM_TYPE_MINE_MODULE) {
            return HistoryAdapter.ITEM_TYPE_MINE_MODULE;
        }
        return HistoryAdapter.ITEM_TYPE_BOOT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == HistoryAdapter.ITEM_TYPE_LOADING) {
            return new LoadingViewHolder(inflater.inflate(R.layout.item_loading, parent, false));
        } else if (viewType == HistoryAdapter.ITEM_TYPE_NOMORE) {
            return new NomoreViewHolder(inflater.inflate(R.layout.item_nomore, parent, false));
        } else if (viewType == HistoryAdapter.ITEM_TYPE_BOOT) {
            return new BotViewHolder(inflater.inflate(R.layout.item_xiaozhi_history, parent, false));
        } else if (viewType == HistoryAdapter.ITEM_TYPE_AGENT) {
            return new AgentViewHolder(inflater.inflate(R.layout.item_recent_agent, parent, false));
        } else if (viewType == HistoryAdapter.ITEM_TYPE_AGENT_MORE) {
            return new AgentMoreViewHolder(inflater.inflate(R.layout.item_agent_more_conversation, parent, false));
        } else if (viewType == HistoryAdapter.ITEM_TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_history_header, parent, false));
        } else if (viewType == HistoryAdapter.ITEM_TYPE_MINE_MODULE) {
            return new MineModuleViewHolder(inflater.inflate(R.layout.item_mine_module, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // NomoreViewHolder binds nothing. LoadingViewHolder.start runs on every bind of a loading
        // row.
        if (holder instanceof BotViewHolder) {
            ((BotViewHolder) holder).bindData(mHistoryDataList.get(position), mShowCheckBtn, this,
                    activity, isDialogHistory, itemClick);
        } else if (holder instanceof NomoreViewHolder) {
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).start();
        } else if (holder instanceof AgentViewHolder) {
            ((AgentViewHolder) holder).bindData(mHistoryDataList.get(position), activity, itemClick, mShowCheckBtn);
        } else if (holder instanceof AgentMoreViewHolder) {
            ((AgentMoreViewHolder) holder).bindData(mHistoryDataList.get(position), activity, itemClick, mShowCheckBtn, this);
        } else if (holder instanceof HeaderViewHolder) {
            String headerTitle = mHistoryDataList.get(position).headerTitle;
            // In edit mode the header's callback ignores the action it receives and always
            // forwards "cancel" with a null view, and only when a header listener is set.
            if (mShowCheckBtn) {
                ((HeaderViewHolder) holder).bindEditMode(headerTitle, mHistoryDataList.get(position).clawAgentCount, (action, view) -> {
                    if (headerActionClickListener != null) {
                        headerActionClickListener.onHeaderActionClick("cancel", null);
                    }
                });
            } else {
                // The menu is shown only when the item reports bot data.
                boolean showMenu = mHistoryDataList.get(position).hasBotData;
                boolean isExpanded = mHistoryDataList.get(position).isExpanded;
                ((HeaderViewHolder) holder).bind(headerTitle, mHistoryDataList.get(position).clawAgentCount, showMenu, isExpanded, headerActionClickListener,headerToggleListener);
            }
        } else if (holder instanceof MineModuleViewHolder) {
            // 绑定我的模块数据
            ((MineModuleViewHolder) holder).bind(mineModuleClickListener,mShowCheckBtn);
        }
    }

    public void setItemClick(onItemClick itemClick) {
        this.itemClick = itemClick;
    }

    public void setMineModuleClickListener(MineModuleViewHolder.OnMineModuleClickListener listener) {
        this.mineModuleClickListener = listener;
    }

    public void setHeaderActionClickListener(HeaderViewHolder.OnHeaderActionClickListener listener) {
        this.headerActionClickListener = listener;
    }

    public void setHeaderToggleListener(HeaderViewHolder.OnHeaderToggleListener headerToggleListener) {
        this.headerToggleListener = headerToggleListener;
    }

    /**
     * Updates the title of one history item in place and refreshes only that row.
     */
    public void updateTitle(String newTitle, String convId) {
        // Matches on the xiaoZhiHistoryData id. Only the first match is renamed, with its title
        // passed through HistoryTextGuard.title. A null convId never matches because equals(null)
        // is false, and no match leaves every row unchanged.
        for (int i = 0; i < mHistoryDataList.size(); ++i) {
            XiaoZhiHistoryData data = mHistoryDataList.get(i).xiaoZhiHistoryData;
            if (data == null || data.id == null || !data.id.equals(convId)) {
                continue;
            }
            data.title = HistoryTextGuard.title(newTitle);
            notifyItemChanged(i);
            return;
        }
    }

    /**
     * Matches only on the agent entry's own id. Unlike AgentMoreTabAdapter.updateTitle, it does
     * not fall back to agent_id.
     */
    public void updateAgentTitle(String newTitle, String convId) {
        for (int i = 0; i < mHistoryDataList.size(); ++i) {
            ClawAgentData.ClawData data = mHistoryDataList.get(i).data;
            if (data == null || data.id == null || !data.id.equals(convId)) {
                continue;
            }
            data.title = HistoryTextGuard.title(newTitle);
            notifyItemChanged(i);
            return;
        }
    }

    /**
     * Only onClick and onDelClick must be implemented; every other method has a default.
     */
    public interface onItemClick {
        void onClick(String convId, String title, String type);

        void onDelClick(String idList);

        /**
         * By default every type can be deleted.
         */
        default boolean canDelete(String type) {
            return true;
        }

        default void onClickCheckItem() {
        }

        default void onClickRename(XiaoZhiHistoryData data) {
        }

        default void onClickRenameAgent(String id, String name) {
        }

        /**
         * By default the three-argument form drops the flag and calls the two-argument form, so an
         * implementer that overrides only that form still receives these calls.
         */
        default void onClickRenameAgent(String id, String name, boolean isAgenPage){
            onClickRenameAgent(id, name);
        }

        default void onClickRenameGroup(String id, String title) {
        }

        default void onCreateTopic(String id) {
        }

        default void topAssisant(String id) {
        }

        default void cancleTopAssisant(String id) {
        }

        default void refreshHistory() {
        }
    }

}
