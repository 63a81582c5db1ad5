package com.torrator.qingyan.bean.chatdata;

import java.util.List;

/**
 * One conversation as the history call returns it: its messages (each a question and its answer)
 * and the plus model state.
 */
public class ChatHistoryData {
    public String conversation_id;
    public List<MessagesBean> messages;
    public boolean plus_model_available;
    public boolean if_plus_model;

    public static class MessagesBean {
        public String id;
        public InputBean input;
        public OutputBean output;
        public Score score;
    }

    /**
     * The question: its meta data (the mentioned assistant) and its contents.
     */
    public static class InputBean {
        public ChatLeftData.MetaDataBean meta_data;
        public List<Content> content;
    }

    /**
     * One content of a question by type: "text", "image" or "file".
     */
    public static class Content {
        public String type;
        public String text;
        public List<ImageModel> image;
        public List<FileMode> file;
    }

    public static class ImageModel {
        public String file_name;
        public long file_size;
        public String image_url;
        public int order;
    }

    public static class FileMode {
        public String file_name;
        public long file_size;
        public String file_url;
        public int order;
    }

    /**
     * The answer: its state ("finish", "error", "intervene"), its parts and why it stopped.
     */
    public static class OutputBean {
        public String status;
        public List<ChatLeftData.PartsBean> parts;
        public LastError last_error;
    }

    public static class LastError {
        public String intervene_type;
        public String intervene_text;
        public int error_code;
    }

    /**
     * The user's rating of the answer.
     */
    public static class Score {
        public String status;
    }
}
