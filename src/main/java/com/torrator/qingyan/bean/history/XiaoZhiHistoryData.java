/*
 * Record for one history entry, filled through Gson. @SerializedName maps a JSON key to a
 * differently named field, and unannotated fields keep their own names. Three nested inner classes
 * hold role, metadata and bot details. The copy constructor and equals/hashCode work on
 * overlapping but different subsets of fields, so a maintainer adding a field must decide
 * separately whether each of them should include it.
 */
package com.torrator.qingyan.bean.history;

import com.google.gson.annotations.SerializedName;
import com.torrator.qingyan.bean.NewsCardResponseData;
import com.torrator.qingyan.bean.agent.Assistant;

import java.util.Objects;

/**
 * 智能体的微聊/小智/Agent数据 XiaoZhi
 */
public class XiaoZhiHistoryData {
  public String avatar;
  public String user_nickname;
  public String model_version;
  public String name;
  @SerializedName("recent_conversation_id")
  public String conversationId;
  public String recent_prompt;
  public int role_id;
  @SerializedName("assistant_info")
  public Assistant assistant;
  public String assistant_id;
  public String id;
  @SerializedName("updated_at")
  public long update_time;
  public boolean is_top;
  public String summary;
  public String cover;
  public String title;
  public String cover_show_type;
  public String bot;
  @SerializedName("is_4o")
  public boolean is4o = false;
  public String avatarThumb;
  public String create_time;
  public boolean if_plus_model; //是否是plus模型
  public String page_type;
  public _RoleInfo aiu_role_info;
  @SerializedName("meta_data")
  public MetaData metaData;
  public boolean isXiaoZhiFirst;
  public boolean isXiaoZhiEnd;
  public boolean hasMore;
  public int status;

  public String answer_type;
  //智能体key
  public String key;
  public String getKey() {
    return key;
  }
  public NewsCardResponseData newsCardResponseData;
  @SerializedName("subscribe_id")
  public String subscribeId;
  @SerializedName("subscribe_is_read")
  public Boolean subscribeIsRead;

  /**
   * The only constructor, so an empty instance needs a null argument, which leaves every field at
   * its default. Otherwise it copies just create_time, id, title, avatarThumb, the three flags and
   * status. Because equals also compares aiu_role_info, metaData, newsCardResponseData,
   * subscribeId and subscribeIsRead, which the copy leaves null, a copy equals its source only
   * when those are null in the source too.
   */
  public XiaoZhiHistoryData(XiaoZhiHistoryData data) {
    if (data != null) {
      this.create_time = data.create_time;
      this.id = data.id;
      this.title = data.title;
      this.avatarThumb = data.avatarThumb;
      this.isXiaoZhiFirst = data.isXiaoZhiFirst;
      this.isXiaoZhiEnd = data.isXiaoZhiEnd;
      this.hasMore = data.hasMore;
      this.status = data.status;
    }
  }

  /**
   * _RoleInfo and MetaData do not override equals, so those fields match only when both are null
   * or point to the same object. subscribeIsRead is a Boolean, so null and false are different
   * values here.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    XiaoZhiHistoryData xiaoZhiHistoryData = (XiaoZhiHistoryData) o;
    return isXiaoZhiFirst == xiaoZhiHistoryData.isXiaoZhiFirst && isXiaoZhiEnd == xiaoZhiHistoryData.isXiaoZhiEnd && hasMore == xiaoZhiHistoryData.hasMore &&
            status == xiaoZhiHistoryData.status && Objects.equals(create_time, xiaoZhiHistoryData.create_time) && Objects.equals(id, xiaoZhiHistoryData.id) &&
            Objects.equals(title, xiaoZhiHistoryData.title) && Objects.equals(aiu_role_info, xiaoZhiHistoryData.aiu_role_info) &&
            Objects.equals(metaData, xiaoZhiHistoryData.metaData) && Objects.equals(avatarThumb, xiaoZhiHistoryData.avatarThumb)
            && (Objects.equals(newsCardResponseData, xiaoZhiHistoryData.newsCardResponseData))
            && Objects.equals(subscribeId, xiaoZhiHistoryData.subscribeId) && Objects.equals(subscribeIsRead, xiaoZhiHistoryData.subscribeIsRead);
  }

  @Override
  public int hashCode() {
    return Objects.hash(create_time, id, title, aiu_role_info, avatarThumb, newsCardResponseData, isXiaoZhiFirst, isXiaoZhiEnd, hasMore, status,
            subscribeId,subscribeIsRead,metaData);
  }

  /**
   * Non-static inner classes like this one need an enclosing XiaoZhiHistoryData instance to be
   * created.
   */
  public class _RoleInfo {
    public int roleId;
    public String name;
    public String avatarThumb;
    public String pageType;
    public String greeting;
  }

  public class MetaData{
    @SerializedName("if_plus_model")
    public boolean ifPlusModel;
    @SerializedName("edu_source")
    public String eduSource;
    @SerializedName("chat_mode")
    public String chatModel;
    @SerializedName("is_networking")
    public boolean isNetworking;
    @SerializedName("from_share")
    public boolean isFromShare;

  }


  public class BotInfo {
    public String name;
    public String avatar;
    public String page_type;
    public String greeting;
    }

}
