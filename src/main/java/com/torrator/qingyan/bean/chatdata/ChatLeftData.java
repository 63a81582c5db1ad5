/*
 * Models the answer JSON of the chat stream and the history call. Each chunk gives an answer with
 * its status, a list of parts and optional meta data and last error; each part has its own status,
 * contents, meta data and error, and each content is one typed piece such as text, code, images or
 * a tool call. Only conversation id, assistant id and meta data have setters, so those three can
 * be changed after parsing, while id, status, parts and last error stay as read.
 */
package com.torrator.qingyan.bean.chatdata;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One answer of the assistant. Parsed from each "data:" chunk of the chat stream (id, conversation,
 * status, parts, meta data, last error), and then used as the answer's list item, whose children
 * (text, images, code, tool steps) are in data.
 */
public class ChatLeftData extends ChatData {
    /**
     * Read-only after parsing; no setter exists.
     */
    private String id;
    private String conversation_id;
    private String assistant_id;
    private String status;
    private List<PartsBean> parts;
    private MetaDataBean meta_data;
    private LastErrorBean last_error;

    public String getId() {
        return id;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    /**
     * One of the three fields a caller may overwrite after parsing, for example to fill in the
     * conversation when a chunk lacks it.
     */
    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public String getAssistant_id() {
        return assistant_id;
    }

    public void setAssistant_id(String assistant_id) {
        this.assistant_id = assistant_id;
    }

    public String getStatus() {
        return status;
    }

    public List<PartsBean> getParts() {
        return parts;
    }

    public MetaDataBean getMeta_data() {
        return meta_data;
    }

    public void setMeta_data(MetaDataBean meta_data) {
        this.meta_data = meta_data;
    }

    public LastErrorBean getLast_error() {
        return last_error;
    }

    /**
     * Meta data of a question or an answer: the mentioned assistant, the plus model state and the
     * answer's total time in seconds.
     */
    public static class MetaDataBean {
        private String mention_assistant_id;
        private String mention_assistant_name;
        private String mention_assistant_avatar;
        private String mention_conversation_id;
        /**
         * A Boolean object, not a boolean, so a missing key stays null and can be told apart from
         * false.
         */
        private Boolean plus_model_available;
        /**
         * Primitive, so it reads as false when the key is absent.
         */
        private boolean if_plus_model;
        private float total_time;

        /**
         * Returns mention_assistant_id despite the spelling of the getter name.
         */
        public String getMmention_assistant_id() {
            return mention_assistant_id;
        }

        public String getMention_assistant_name() {
            return mention_assistant_name;
        }

        public String getMention_assistant_avatar() {
            return mention_assistant_avatar;
        }

        public String getMention_conversation_id() {
            return mention_conversation_id;
        }

        /**
         * Returns the Boolean typed as Object, so callers must test for null and cast before use.
         */
        public Object getPlus_model_available() {
            return plus_model_available;
        }

        public boolean isIf_plus_model() {
            return if_plus_model;
        }

        public float getTotal_time() {
            return total_time;
        }
    }

    /**
     * Why an answer or a part stopped: an intervention (intervene_type input_sensitive or
     * output_sensitive, with the text to show) or an error code and message.
     */
    public static class LastErrorBean {
        public String intervene_type;
        public String intervene_text;
        /**
         * Primitive, so 0 means either no code or an absent key.
         */
        public int error_code;
        public String err_msg;

        public String getIntervene_type() {
            return intervene_type;
        }

        public String getIntervene_text() {
            return intervene_text;
        }

        public int getError_code() {
            return error_code;
        }

        public String getErr_msg() {
            return err_msg;
        }
    }

    /**
     * A source the answer cites: its title and url, and its index in the search results.
     */
    public static class MetaDataList {
        private String title;
        private String url;
        private int index;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Two entries match only if index, title and url all match; Objects.equals lets null title
         * or url compare equal to null. Example: the same title and url at index 1 and at index 2
         * are different entries.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass rather than instanceof, so a subclass instance never equals a MetaDataList.
            if (o == null || getClass() != o.getClass()) return false;
            MetaDataList that = (MetaDataList) o;
            return index == that.index && Objects.equals(title, that.title) && Objects.equals(url, that.url);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, which keeps the pair consistent for
            // use in hash sets and maps.
            return Objects.hash(title, url, index);
        }
    }

    /**
     * One part of an answer: who produced it (role, recipient), its state ("finish", "error",
     * "intervene" ...), its contents and meta data.
     */
    public static class PartsBean {
        private String logic_id;
        private String role;
        private String recipient;
        private String status;
        private List<ContentBean> content;
        private MetaDataBeanX meta_data;
        /**
         * A part's own stop reason, read from the key "error", while the answer's is "last_error".
         */
        private LastErrorBean error;

        public String getLogic_id() {
            return logic_id;
        }

        public String getRole() {
            return role;
        }

        public String getRecipient() {
            return recipient;
        }

        public String getStatus() {
            return status;
        }

        public List<ContentBean> getContent() {
            return content;
        }

        public MetaDataBeanX getMeta_data() {
            return meta_data;
        }

        public LastErrorBean getError() {
            return error;
        }

        /**
         * One content of a part by type: "text", "image", "code", "execution_output",
         * "tool_calls", "browser_result", "function_result", "system_error", "search_summary".
         * content is the raw result of a tool or code run.
         */
        public static class ContentBean {
            private String type;
            /**
             * Maps the JSON key "text" onto textX; renaming the field keeps the key, but dropping
             * the annotation would leave it unread.
             */
            @SerializedName("text")
            private String textX;
            private String code;
            /**
             * Typed Object because its shape depends on the content type; Gson then yields a
             * String, number, boolean, list or map, and readers must check the type before use.
             */
            private Object content;
            private List<ImageBean> image;
            private ToolCallsBean tool_calls;

            public String getType() {
                return type;
            }

            public String getTextX() {
                return textX;
            }

            public String getCode() {
                return code;
            }

            public Object getContent() {
                return content;
            }

            public List<ImageBean> getImage() {
                return image;
            }

            public ToolCallsBean getTool_calls() {
                return tool_calls;
            }

            public static class ImageBean {
                public String image_url;
            }

            public static class ToolCallsBean {
                private String name;
                /**
                 * Kept as the raw argument string; nothing here parses it.
                 */
                private String arguments;

                public String getName() {
                    return name;
                }

                public String getArguments() {
                    return arguments;
                }
            }
        }

        /**
         * Meta data of a part: the tool call's recipient, search citations and results, the
         * failed command, the image prompt and the images hidden as sensitive.
         */
        public static class MetaDataBeanX {
            /**
             * Public and without a getter; the annotation maps the JSON key "failed_command" to
             * it.
             */
            @SerializedName("failed_command")
            public String failedCommand;
            /**
             * Primitive, so false when the key is absent.
             */
            private boolean if_msearch;
            /**
             * Typed Object since its JSON shape is not fixed; callers must check the type before
             * use.
             */
            private Object toolCallRecipient;
            private List<CitationsBean> citations;
            /**
             * A list of MetaDataList entries, whose equals and hashCode let callers drop duplicate
             * sources.
             */
            private ArrayList<MetaDataList> metadata_list;
            private String title;
            private String url;
            private String prompt;
            /**
             * Image urls hidden as sensitive; default_img is the url shown instead of them.
             */
            private List<String> sensitive_img_list;
            private String default_img;

            public boolean isIf_msearch() {
                return if_msearch;
            }

            public Object getToolCallRecipient() {
                return toolCallRecipient;
            }

            public List<CitationsBean> getCitations() {
                return citations;
            }

            public ArrayList<MetaDataList> getMetadata_list() {
                return metadata_list;
            }

            public String getTitle() {
                return title;
            }

            public String getUrl() {
                return url;
            }

            public String getPrompt() {
                return prompt;
            }

            public List<String> getSensitive_img_list() {
                return sensitive_img_list;
            }

            public String getDefault_img() {
                return default_img;
            }

            public static class CitationsBean {
                private MetadataBean metadata;

                public MetadataBean getMetadata() {
                    return metadata;
                }

                public static class MetadataBean {
                    private String title;
                    private String url;
                    private ExtraBean extra;

                    public String getTitle() {
                        return title;
                    }

                    public String getUrl() {
                        return url;
                    }

                    public ExtraBean getExtra() {
                        return extra;
                    }

                    public static class ExtraBean {
                        /**
                         * Primitive, so an absent key reads as 0, the same as a citation of the
                         * first message.
                         */
                        private int cited_message_idx;

                        public int getCited_message_idx() {
                            return cited_message_idx;
                        }
                    }
                }
            }
        }
    }
}
