/*
 * Mutable row model for the history list that carries a header title, a XiaoZhi record, a Bot,
 * claw agent data and UI flags. Equality and hashing use only type, hasMore, the XiaoZhi record,
 * the Bot and id.
 */
package com.torrator.qingyan.history;

import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;

import java.util.Objects;

public class HistroyData {
    public String id;
    public int type;
    public String headerTitle;
    public XiaoZhiHistoryData xiaoZhiHistoryData;
    public Bot  botData;
    /**
     * Selection state starts off, while expansion starts on.
     */
    public boolean checked = false;
    public ClawAgentData.ClawData data;
    public boolean hasMore;
    public boolean hasBotData;

    public boolean isExpanded = true;
    public int clawAgentCount;



    @Override
    public boolean equals(Object obj) {
        // headerTitle, checked, data, hasBotData, isExpanded and clawAgentCount are ignored here,
        // so rows that differ only in those fields compare equal.
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HistroyData that = (HistroyData) obj;
        // 比较关键字段：类型、是否有更多、小智数据、Bot数据、id
        return type == that.type
                && hasMore == that.hasMore
                && Objects.equals(xiaoZhiHistoryData, that.xiaoZhiHistoryData)
                && Objects.equals(botData, that.botData)
                && Objects.equals(id, that.id);
    }

    /**
     * Must hash exactly the fields equals compares; adding a field to one without the other breaks
     * hash-based lookups.
     */
    @Override
    public int hashCode() {
        // 与equals字段保持完全一致
        return Objects.hash(type, xiaoZhiHistoryData, botData, hasMore, id);
    }

    public void setBotData(Bot botData) {
        this.botData = botData;

    }
    public void setClawData(ClawAgentData.ClawData data) {
        this.data = data;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setId(String id) {
        this.id = id;
    }



    public void setType(int type) {
        this.type = type;

    }

    public void setXiaoZhiHistoryData(XiaoZhiHistoryData xiaoZhiHistoryData) {
        this.xiaoZhiHistoryData = xiaoZhiHistoryData;

    }



}
