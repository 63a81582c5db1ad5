package com.torrator.qingyan.bean;

/**
 * An assistant as the tools panel and the home welcome data list it. is_top: added to the user's
 * tools; is_pinned: fixed by the server, so the user can neither add nor remove it.
 */
public class AssistantsBean {
    private String assistant_id;
    private String name;
    private String avatar;
    private boolean is_top;
    public boolean is_pinned;

    public String getAssistant_id() {
        return assistant_id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isTop() {
        return is_top;
    }

    public void setTop(boolean top) {
        this.is_top = top;
    }
}
