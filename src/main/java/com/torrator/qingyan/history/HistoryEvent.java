/*
 * Carries a history-related message string for EventBus, along with optional extras that each
 * constructor fills. The extras are a conversation list with a start offset and an all-returned
 * flag, a reload size, a config string, or the flag marking the history dialog. Fields not set by
 * the constructor used keep their defaults. clone gives a shallow copy.
 */
package com.torrator.qingyan.history;

import com.torrator.qingyan.bean.BaseEvent;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;

import java.util.List;

/**
 * 历史记录相关事件
 */
public class HistoryEvent extends BaseEvent implements Cloneable{
    public static final String HISTORY_PAGE_SHOW = "history_page_show";
    public static final String HISTORY_PAGE_FINSH = "history_page_finsh";

    public static final String HISTORY_DATA = "history_data";

    public static final String HISTORY_RECORD_TO_BOT_DETAIL = "history_record_to_bot_details";

    public static final String SESSION_DELETE = "session_delete";

    public static final String SESSION_OPEN = "session_open";

    public static final String SESSION_NEW = "session_new";

    public static final String HISTORY_SWITCH_EDIT_STATE = "history_switch_edit_state";

    public static final String HISTORY_REFRESH_AGENT_MORE = "history_refresh_agent_more";

    public static final String HISTORY_NEED_LOAD_NEW_SESSION = "need_load_new_session";

    public static final String HISTORY_EMPTY_VIEW = "history_empty_view";

    /**
     * Set only by the list constructor, together with mIsAllReturn and mStartOffset.
     */
    public List<XiaoZhiHistoryData> mDatas;
    public boolean mIsAllReturn = false;
    /**
     * Set only by the (String, boolean) constructor; HistoryDataUtil uses it for the empty-view
     * event.
     */
    private boolean isHistoryDiloag = false; //是不是在历史记录弹框中 显示
    public boolean isEditState = false; //是否在编辑状态
    /**
     * Set only by the (String, int) constructor.
     */
    public int mReloadSize = 0;
    public int mStartOffset = 0;
    public String mHistoryConfig;
    /** Set by a receiver that handled the event itself; the others then leave it alone. */
    public boolean consumed = false;

    public HistoryEvent(String msg) {
        super(msg);
    }

    public HistoryEvent(String message, List<XiaoZhiHistoryData> datas, int startOffset, boolean isAllReturn) {
        super(message);
        this.mDatas = datas;
        this.mIsAllReturn = isAllReturn;
        this.mStartOffset = startOffset;
    }

    public List<XiaoZhiHistoryData> getHistoryDatas() {
        return mDatas;
    }

    public boolean isAllReturn() {
        return mIsAllReturn;
    }

    /**
     * HistoryDataUtil uses this constructor for HISTORY_EMPTY_VIEW, passing whether the list
     * belongs to the dialog history.
     */
    public HistoryEvent(String msg, boolean isHistoryDialog) {
        super(msg);
        this.isHistoryDiloag = isHistoryDialog;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public boolean isHistoryDiloag() {
        return isHistoryDiloag;
    }

    public int getReloadSize() {
        return mReloadSize;
    }

    public int getStartOffset() {
        return mStartOffset;
    }


    public HistoryEvent(String msg, String historyConfig) {
        super(msg);
        this.mHistoryConfig = historyConfig;
    }

    public String getHistoryConfig() {
        return mHistoryConfig;
    }

    @Override
    public HistoryEvent clone() {
        HistoryEvent clone;
        try {
            clone = (HistoryEvent)super.clone();
            return clone;
        }catch (CloneNotSupportedException e) {
            return this;
        }
    }

    public HistoryEvent(String msg, int reloadSize) {
        super(msg);
        mReloadSize = reloadSize;
    }
}
