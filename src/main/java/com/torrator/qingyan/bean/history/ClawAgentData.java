/*
 * Serializable response model holding a list of entries plus usage counters and limits. Message,
 * member, metadata and channel details are nested under each entry. Every nested type is static
 * and implements Serializable, so a whole instance can go through Java serialization as long as
 * the runtime List implementations are serializable too. No class declares serialVersionUID, so
 * adding or removing a field changes the computed one, and earlier serialized forms then fail to
 * deserialize.
 */
package com.torrator.qingyan.bean.history;

import java.io.Serializable;
import java.util.List;

public class ClawAgentData implements Serializable {
    public List<ClawData> list;
    public AgentUsageInfo agent_usage_info;

    /**
     * Plain counters and limits with no logic. Nothing here checks over_count against a limit or
     * derives can_use, which is taken as given.
     */
    public static class AgentUsageInfo implements Serializable {
        public int total_count;
        public int over_count;
        public int non_vip_usage_limit;
        public int vip_usage_limit;
        public int svip_usage_limit;
        public boolean can_use;
    }

    /**
     * No field in these classes has an initializer, so any value never filled in stays null, zero
     * or false, including every list.
     */
    public static class ClawData implements Serializable {
        public String agent_id;
        public String assistant_id;
        public String id;
        public String group_id;
        public String user_id;
        public String user_md;
        public String soul_md;
        public String identity_md;
        public String name;
        public String icon;
        public String cover;
        public String description;
        public String title;
        public String badge;
        public String source;
        /**
         * Also present as meta_data.claw_type; the two fields are independent and nothing here
         * syncs them.
         */
        public String claw_type;
        public long create_time;
        public MetaData meta_data;
        public long update_time;
        public List<MemberItem> member_list;
        public MessageInfo message;
        /**
         * Kept separately from message.unread_count, and no code here keeps the two in step.
         */
        public int unread_count;
        public boolean is_expired;
        public WeixinChannel weixin_channel;
        public FeiShuChannel fei_shu_channel;
        public int status;

        public static class MessageInfo implements Serializable {
            public String new_history_id;
            public String new_message_id;
            public LatestMessage latest_message;
            public int unread_count;
        }

        public static class LatestMessage implements Serializable {
            public String id;
            public String content;
            public long created_at;
            public List<String> mention_ids;
            public Sender sender;
        }

        public static class Sender implements Serializable {
            public String id;
            public String name;
            public String role;
        }

        public static class MetaData implements Serializable {
            public String claw_type;
            public boolean is_top;
            public String type;
        }

        public static class MemberItem implements Serializable {
            public String id;
            public String group_id;
            public String role;
            public String status;
            public long created_at;
            public long updated_at;
            public String name;
            public String description;
            public String icon;
            public String identity_id;
        }

        public static class WeixinChannel implements Serializable {
          public String qrcode_img_content;
          public String status;
          public String ilink_bot_id;
        }

        public static class FeiShuChannel implements Serializable {
          public String app_id;
          public String app_key;
          public boolean is_bind;
          public String source;
        }
    }
}
