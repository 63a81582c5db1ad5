/*
 * Holds a welcome screen's content as Gson-filled lists of BannerBean, together with a single
 * mascot entry and a list of assistants. BannerBean is the shared item type: HomeBottomData uses
 * it for guide words and scene prompts, and it embeds HomeBottomData.Params for extra settings.
 * Beyond what the superclass adds, the class only stores and returns values, with no validation or
 * derived state. MascotBean is a smaller image, text and background holder declared beside it.
 */
package com.torrator.qingyan.bean;

import com.torrator.qingyan.bean.chatdata.ChatData;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends com.torrator.qingyan.bean.chatdata.ChatData, not HomeBottomData.ChatData. Any list below
 * is null when its key is absent.
 */
public class HomeWelcomeData extends ChatData {
    /**
     * Read through getBanner, in the singular, although the field and its JSON key are banners;
     * there is no setter, so only deserialisation fills it, and the same holds for examples.
     */
    private List<BannerBean> banners;
    /**
     * mascot is typed BannerBean rather than MascotBean, so it is deserialised with the full set
     * of banner fields.
     */
    private BannerBean mascot;
    private List<BannerBean> examples;
    private List<AssistantsBean> assistants;

    public List<AssistantsBean> getAssistants() {
        return assistants;
    }

    /**
     * isEdit is public with no accessor, so callers read and write it directly; an isEdit key in
     * the JSON would also set it.
     */
    public boolean isEdit;
    public List<BannerBean> getBanner() {
        return banners;
    }

    public List<BannerBean> getExamples() { return examples; }

    public BannerBean getMascot() {
        return mascot;
    }

    public void setAssistants(List<AssistantsBean> assistants) {
        this.assistants = assistants;
    }

    public void setMascot(BannerBean mascot) {
        this.mascot = mascot;
    }



    /**
     * One card-like entry, used for banners, examples and the mascot here and for guide words and
     * scene prompts in HomeBottomData. Its prompts list nests further BannerBean items, so one
     * entry can carry its own sub-entries.
     */
    public static class BannerBean{
        private String image;
        private String text;
        private String background;
        private String cover;
        private String title;
        /**
         * Avatar starts with a capital letter, so under Gson's default naming the JSON key must be
         * spelled Avatar as well; setAvatar writes this same field.
         */
        private String Avatar;
        private String conversation_id;
        private String extraParams;
        private String fromSource;
        private String greetContent;
        private String icon;
        /**
         * Booleans and ints read false or 0 when their keys are missing. is_hot and is_new are
         * public with no accessors, while the other flags go through is-prefixed getters.
         */
        private boolean isUnRead;
        private boolean is_fixed;
        public boolean is_hot;
        private boolean is_networking;
        public boolean is_new;
        private int layout;
        private String link;
        private int link_type;
        private boolean need_login;
        private boolean only_fill;
        private HomeBottomData.Params params;
        private String prompt;
        /**
         * prompts has neither a getter nor a setter here, so deserialisation is the only thing
         * that sets it.
         */
        private ArrayList<BannerBean> prompts;
        private String scene;
        private String sendPrompt;
        private String sub_title;
        private int topic_id;

        public String getAvatar() {
            return Avatar;
        }

        public String getBackground() {
            return background;
        }

        public String getConversation_id() {
            return conversation_id;
        }

        public String getCover() {
            return cover;
        }

        public String getExtraParams() {
            return extraParams;
        }

        public String getFromSource() {
            return fromSource;
        }

        public String getGreetContent() {
            return greetContent;
        }

        public String getIcon() {
            return icon;
        }

        public String getImage() {
            return image;
        }

        public int getLayout() {
            return layout;
        }

        public String getLink() {
            return link;
        }

        public HomeBottomData.Params getParams() {
            return params;
        }

        public String getPrompt() {
            return prompt;
        }

        /**
         * Returns the same prompt field as getPrompt; sendPrompt is a separate value.
         */
        public String getReal_prompt() {
            return prompt;
        }

        public String getScene() {
            return scene;
        }

        public String getSendPrompt() {
            return sendPrompt;
        }

        public String getSub_title() {
            return sub_title;
        }

        public String getText() {
            return text;
        }

        public String getTitle() {
            return title;
        }

        public int getTopic_id() {
            return topic_id;
        }

        /**
         * Returns link_type under another name; setLink_type writes the same field.
         */
        public int getType() {
            return link_type;
        }

        public boolean isIs_fixed() {
            return is_fixed;
        }

        public boolean isIs_networking() {
            return is_networking;
        }

        public boolean isNeed_login() {
            return need_login;
        }

        public boolean isOnly_fill() {
            return only_fill;
        }

        /**
         * Together with setUnRead, this forms a JavaBean-style boolean property over the isUnRead
         * field.
         */
        public boolean isUnRead() {
            return isUnRead;
        }

        public void setAvatar(String avatar) {
            Avatar = avatar;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public void setConversation_id(String conversation_id) {
            this.conversation_id = conversation_id;
        }

        public void setExtraParams(String extraParams) {
            this.extraParams = extraParams;
        }

        public void setFromSource(String fromSource) {
            this.fromSource = fromSource;
        }

        public void setGreetContent(String greetContent) {
            this.greetContent = greetContent;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public void setLink_type(int link_type) {
            this.link_type = link_type;
        }

        public void setNeed_login(boolean need_login) {
            this.need_login = need_login;
        }

        public void setParams(HomeBottomData.Params params) {
            this.params = params;
        }

        public void setPrompt(String prompt) {
            this.prompt = prompt;
        }

        public void setScene(String scene) {
            this.scene = scene;
        }

        public void setSendPrompt(String sendPrompt) {
            this.sendPrompt = sendPrompt;
        }

        public void setSub_title(String sub_title) {
            this.sub_title = sub_title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTopic_id(int topic_id) {
            this.topic_id = topic_id;
        }

        public void setUnRead(boolean isUnRead) {
            this.isUnRead = isUnRead;
        }
    }
    /**
     * Holds only image, text and background strings, which are a subset of BannerBean's fields.
     */
    public static class MascotBean{
        private String image;
        private String text;
        private String background;

        public String getBackground() {
            return background;
        }

        public String getImage() {
            return image;
        }

        public String getText() {
            return text;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

}
