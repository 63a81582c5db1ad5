/*
 * Holds the body of a chat stream request as a tree built only through setters. The top object
 * carries the assistant and conversation ids, a cache flag, one MetaDataBean and a list of
 * MessagesBean. Each message holds a role and a list of ContentBean, which may point at ImageFile
 * or File entries. No field has a SerializedName, so with Gson each field name is the JSON key
 * exactly as written, and renaming a field changes what the server receives. Anything left unset
 * keeps Java's default: null for objects, 0 for numbers and false for booleans.
 */
package com.torrator.qingyan.bean.chatdata;

import java.util.List;

/**
 * The body of a chat stream request: the assistant and conversation, the question as messages, and
 * the meta data of the client (platform, location, mentioned assistant, plus model).
 */
public class ChatRequestParam {
    private String assistant_id;
    private String conversation_id;
    private MetaDataBean meta_data;
    private List<MessagesBean> messages;
    /**
     * An int, so a request that never calls setIs_cache carries 0.
     */
    private int is_cache;

    public void setAssistant_id(String assistant_id) {
        this.assistant_id = assistant_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public void setMeta_data(MetaDataBean meta_data) {
        this.meta_data = meta_data;
    }

    public void setMessages(List<MessagesBean> messages) {
        this.messages = messages;
    }

    public void setIs_cache(int is_cache) {
        this.is_cache = is_cache;
    }

    /**
     * The four mention_ fields describe one mentioned assistant and its conversation; each has its
     * own setter and nothing ties them together, so setting one leaves the others as they were.
     */
    public static class MetaDataBean {
        private String tm;
        private String pdt;
        private String pds;
        private String platform;
        private String question_type;
        private LocationObject location;
        private String mention_assistant_id;
        private String mention_assistant_name;
        private String mention_assistant_avatar;
        private String mention_conversation_id;
        /**
         * Defaults to false, so a request that never calls setIf_plus_model goes out as not using
         * the plus model.
         */
        private boolean if_plus_model;

        public void setTm(String tm) {
            this.tm = tm;
        }

        public void setPdt(String pdt) {
            this.pdt = pdt;
        }

        public void setPds(String pds) {
            this.pds = pds;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setQuestion_type(String question_type) {
            this.question_type = question_type;
        }

        public void setLocation(LocationObject location) {
            this.location = location;
        }

        public void setMention_assistant_id(String mention_assistant_id) {
            this.mention_assistant_id = mention_assistant_id;
        }

        public void setMention_assistant_name(String mention_assistant_name) {
            this.mention_assistant_name = mention_assistant_name;
        }

        public void setMention_assistant_avatar(String mention_assistant_avatar) {
            this.mention_assistant_avatar = mention_assistant_avatar;
        }

        public void setMention_conversation_id(String mention_conversation_id) {
            this.mention_conversation_id = mention_conversation_id;
        }

        public void setIf_plus_model(boolean if_plus_model) {
            this.if_plus_model = if_plus_model;
        }
    }

    /**
     * The user's location and the state of the location permission (0 off, 1 asked but not
     * granted, 2 on).
     */
    public static class LocationObject {
        private int user_location_status;
        private boolean is_set_location;
        /**
         * Latitude and longitude are plain doubles with no unset marker, so a location whose
         * coordinates were never set is sent as 0.0, 0.0.
         */
        private double latitude;
        private double longitude;

        public void setUser_location_status(int user_location_status) {
            this.user_location_status = user_location_status;
        }

        public void setIs_set_location(boolean is_set_location) {
            this.is_set_location = is_set_location;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public static class MessagesBean {
        /**
         * role is free text here; nothing in the class checks its value.
         */
        private String role;
        private List<ContentBean> content;

        public void setRole(String role) {
            this.role = role;
        }

        public void setContent(List<ContentBean> content) {
            this.content = content;
        }

        /**
         * One content of the question by type: "text", "image" or "file".
         */
        public static class ContentBean {
            private String type;
            private String text;
            /**
             * Lists, so one content entry can carry several images or several files.
             */
            private List<ImageFile> image;
            private List<File> file;

            public void setType(String type) {
                this.type = type;
            }

            public void setText(String text) {
                this.text = text;
            }

            public void setImage(List<ImageFile> image) {
                this.image = image;
            }

            public void setFile(List<File> file) {
                this.file = file;
            }
        }

        public static class ImageFile {
            private String image_url;

            public void setImage_url(String image_url) {
                this.image_url = image_url;
            }
        }

        /**
         * Inside MessagesBean the simple name File means this class, not java.io.File, so code
         * here that needs the java.io type must write its full name.
         */
        public static class File {
            private String file_name;
            /**
             * A long, so sizes above Integer.MAX_VALUE (2147483647) still fit.
             */
            private long file_size;
            private String file_url;

            public void setFile_name(String file_name) {
                this.file_name = file_name;
            }

            public void setFile_size(long file_size) {
                this.file_size = file_size;
            }

            public void setFile_url(String file_url) {
                this.file_url = file_url;
            }
        }
    }
}
