/*
 * Describes a home-screen configuration as a tree of plain holders that Gson fills from JSON, with
 * no logic beyond getters and setters. Each top-level field points to one nested holder, and most
 * of these just wrap a list: models, chat modes, starter entries, placeholder strings, guide
 * words, scene prompts and a custom detail block. Guide words and scene prompts reuse
 * HomeWelcomeData.BannerBean, and that class in turn uses Params from here, so the two files
 * depend on each other. A key missing from the JSON leaves its field null, or 0 or false for
 * primitives, so readers must check each level before walking down the tree.
 */
package com.torrator.qingyan.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class HomeBottomData {
    public String version;
    public ModelList model_list;
    public ChatMode chat_mode;
    /**
     * The type is StarerMode while the field is starter; only the field name matters for matching
     * the key.
     */
    public StarerMode starter;
    public ChatPlaceHolder chat_placeholder;
    public GuardWord scene_guide_word;
    public ScenePrompt scene_prompt;
    public CustomModel custom;


    /**
     * Four independent string lists, each null when its key is absent; nothing here links an entry
     * in one list to an entry in another.
     */
    public static class ChatPlaceHolder{

        public ArrayList<String> list;
        public ArrayList<String> engine_agent_list;
        public ArrayList<String> zero_list;
        public ArrayList<String> dr_list;
    }


    /**
     * Unrelated to com.torrator.qingyan.bean.chatdata.ChatData, which HomeWelcomeData extends. mode
     * and name have no setters, so outside code can only read them.
     */
    public static class ChatData{
        /**
         * Each mode carries four icons, a dark and a light one in both a plain and a selected
         * form, and the getters return them exactly as received.
         */
        private String icon_dark_selected;
        private String icon_light_selected;

        private String icon_dark;
        private String icon_light;
        private String mode;
        private String name;
        public String getIcon_dark() {
            return icon_dark;
        }

        public String getIcon_dark_selected() {
            return icon_dark_selected;
        }

        public String getIcon_light() {
            return icon_light;
        }

        public String getIcon_light_selected() {
            return icon_light_selected;
        }

        public String getMode() {
            return mode;
        }

        public String getName() {
            return name;
        }

        public void setIcon_dark(String icon_dark) {
            this.icon_dark = icon_dark;
        }

        public void setIcon_dark_selected(String icon_dark_selected) {
            this.icon_dark_selected = icon_dark_selected;
        }

        public void setIcon_light(String icon_light) {
            this.icon_light = icon_light;
        }

        public void setIcon_light_selected(String icon_light_selected) {
            this.icon_light_selected = icon_light_selected;
        }

    }
    /**
     * The list holds the nested HomeBottomData.ChatData above, because this file imports no other
     * ChatData.
     */
    public static class ChatMode{
        public ArrayList<ChatData> list;
    }

    public static class ModelList{
        public ArrayList<Mode> list;
    }
    /**
     * Pairs a model string with a name string, both copied straight from JSON.
     */
    public static class Mode{
        public String model;

        public String name;
    }


    public static class GuardWord{
        /**
         * show_num is a plain int, so it reads 0 when the key is missing, and nothing here checks
         * it against the size of the list.
         */
        public int show_num;
        public ArrayList<HomeWelcomeData.BannerBean> list;
    }

    public static class ScenePrompt{
        public ArrayList<ScenePromptData> list;
    }

    /**
     * Groups prompt entries under one scene string; the prompts reuse BannerBean, so each carries
     * the same fields as a home banner.
     */
    public static class ScenePromptData{
        public String scene;
        public ArrayList<HomeWelcomeData.BannerBean> prompts;
    }


    public static class CustomModel{
        public DetailModel detail;
    }

    public static class DetailModel{

        public boolean illustrate_beta;
        public String illustrate_name;
        /**
         * Defaults to true: Gson builds DetailModel through its implicit no-arg constructor, so
         * the initialiser runs and an absent key leaves the flag true, while an explicit false in
         * the JSON clears it. The annotation repeats the field name, which keeps the key fixed if
         * the field is later renamed.
         */
        @SerializedName("engine_da_hide")
        public boolean engine_da_hide = true;
        /**
         * Follows the same default-true rule as engine_da_hide.
         */
        @SerializedName("engine_agent_hide")
        public boolean engine_agent_hide = true;
    }
    public static class StarerMode{
        public ArrayList<BottomData> list;
    }

    /**
     * One starter entry. getFunction and getModule both return module, so either name reads the
     * same value. input_require is public with no accessor, while need_login is private and read
     * through isNeed_login.
     */
    public static class BottomData{
        private String title;
        private String icon_light;
        /**
         * An int, so it reads 0 when the key is absent.
         */
        private int link_type;
        private String link;
        private String icon_dark;
        private String prompt;
        private String description;
        private Params params;
        private String module;
        private  String scene_title;
        private  String placeholder;
        private boolean need_login;
        public boolean input_require;
        /**
         * scenes has a getter but no setter, so only deserialisation fills it.
         */
        private List<SceneData> scenes;
        public String getDescription() {
            return description;
        }

        public String getFunction() {
            return module;
        }

        public String getIcon_dark() {
            return icon_dark;
        }

        public String getIcon_light() {
            return icon_light;
        }

        public String getLink() {
            return link;
        }

        public int getLink_type() {
            return link_type;
        }

        public String getModule() {
            return module;
        }

        public Params getParams() {
            return params;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getScene_title() {
            return scene_title;
        }

        public List<SceneData> getScenes() {
            return scenes;
        }

        public String getTitle() {
            return title;
        }

        public boolean isNeed_login() {
            return need_login;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setIcon_dark(String icon_dark) {
            this.icon_dark = icon_dark;
        }

        public void setIcon_light(String icon_light) {
            this.icon_light = icon_light;
        }

        public void setLink_type(int link_type) {
            this.link_type = link_type;
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public void setScene_title(String scene_title) {
            this.scene_title = scene_title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    /**
     * Extra settings shared by starter entries and banners. img comes from the img_url key and
     * imgUrl from image_url; these are two different keys despite the similar names, so swapping
     * the getters reads the wrong value. Only anchor has a setter, and every other field comes
     * from JSON.
     */
    public static class Params{
        private String anchor;
        @SerializedName("img_url")
        private String img;
        /**
         * The primitive fields here read false or 0 when their keys are absent.
         */
        private boolean video_open_toolkit;
        private int video_activity_type;
        private String prompt;
        @SerializedName("image_url")
        private String imgUrl;
        private String drawing_effect;
        private String drawing_scale;
        private String drawing_style;

        public String getAnchor() {
            return anchor;
        }

        public String getDrawing_effect() {
            return drawing_effect;
        }

        public String getDrawing_scale() {
            return drawing_scale;
        }

        public String getDrawing_style() {
            return drawing_style;
        }

        public String getImg() {
            return img;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getPrompt() {
            return prompt;
        }
        public int getVideo_activity_type() {
            return video_activity_type;
        }

        public boolean isVideo_open_toolkit() {
            return video_open_toolkit;
        }

        public void setAnchor(String anchor) {
            this.anchor = anchor;
        }
    }

    /**
     * A scene offered by a starter entry, holding a title for its parameters and a list of
     * ParamsBean, each of which is a key with selectable options.
     */
    public static class SceneData{
        private String scene;
        private String param_title;
        private String prompt;
        private String placeholder;
        private List<ParamsBean> params;

        public String getParam_title() {
            return param_title;
        }

        public List<ParamsBean> getParams() {
            return params;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getPrompt() {
            return prompt;
        }

        public String getScene() {
            return scene;
        }

        public void setParam_title(String param_title) {
            this.param_title = param_title;
        }

        public void setParams(List<ParamsBean> params) {
            this.params = params;
        }

        public void setPrompt(String prompt) {
            this.prompt = prompt;
        }

        public void setScene(String scene) {
            this.scene = scene;
        }

        public static class ParamsBean{
            /**
             * default_option is a plain string, and nothing here checks that it equals the value
             * of one of the options.
             */
            private String default_option;
            private String key;
            private List<OptionsBean> options;
            private String title;

            public String getDefault_option() {
                return default_option;
            }

            public String getKey() {
                return key;
            }

            public List<OptionsBean> getOptions() {
                return options;
            }

            public String getTitle() {
                return title;
            }

            public void setDefault_option(String default_option) {
                this.default_option = default_option;
            }

            public void setKey(String key) {
                this.key = key;
            }

            public void setOptions(List<OptionsBean> options) {
                this.options = options;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            /**
             * One option of a parameter, kept as separate label and value strings.
             */
            public static class OptionsBean{
                private String label;
                private String value;
                public String getLabel() {
                    return label;
                }

                public String getValue() {
                    return value;
                }

                public void setLabel(String label) {
                    this.label = label;
                }

                public void setValue(String value) {
                    this.value = value;
                }
            }


        }

    }
}
