/*
 * Holds a badge string and a list of task items, and both classes implement Serializable so the
 * whole object can be written with Java serialisation. TaskItem must remain Serializable for that
 * to work, because the list is part of the serialised state. There are only getters and setters
 * and no logic.
 */
package com.torrator.qingyan.bean;

import java.io.Serializable;
import java.util.List;

public class NotificationData implements Serializable {
    private String badge;
    /**
     * The list can be replaced through setList, while badge has no setter and comes only from
     * deserialisation.
     */
    private List<TaskItem> list;

    public String getBadge() {
        return badge;
    }

    public List<TaskItem> getList() {
        return list;
    }

    public void setList(List<TaskItem> list) {
        this.list = list;
    }


    /**
     * One task notice. The chat_mode field is exposed as getChatMode and setChatMode instead of
     * under the field's own spelling, and topic_id is an int that reads 0 when absent.
     */
    public static class TaskItem implements Serializable {
        private String title;
        private String content;
        private int topic_id;
        private String assistant_id;
        /**
         * aggregation has only a getter, so it is set only when the object is deserialised.
         */
        private boolean aggregation;
        private String chat_mode;
        private String conversation_id;

        private  String event_type;


        public String getAssistant_id() {
            return assistant_id;
        }

        public String getChatMode() {
            return chat_mode;
        }

        public String getContent() {
            return content;
        }

        public String getConversation_id() {
            return conversation_id;
        }
        public String getEvent_type() {
            return event_type;
        }
        public String getTitle() {
            return title;
        }

        public boolean isAggregation() {
            return aggregation;
        }

        public int getTopic_id() {
            return topic_id;
        }

        public void setAssistant_id(String assistant_id) {
            this.assistant_id = assistant_id;
        }

        public void setChatMode(String chat_mode) {
            this.chat_mode = chat_mode;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setConversation_id(String conversation_id) {
            this.conversation_id = conversation_id;
        }

        public void setEvent_type(String event_type) {
            this.event_type = event_type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }


}
