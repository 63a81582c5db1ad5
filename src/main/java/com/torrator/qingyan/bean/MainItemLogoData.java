package com.torrator.qingyan.bean;

/**
 * The home header: its text and banner image, and where a click on the banner leads.
 */
public class MainItemLogoData {
    private String content;
    private String background;
    private String title;
    private int link_type;
    private String link;
    private boolean need_login;
    private HomeBottomData.Params params;

    public String getContent() {
        return content;
    }

    public String getBackground() {
        return background;
    }

    public String getTitle() {
        return title;
    }

    public int getLinkType() {
        return link_type;
    }

    public String getLink() {
        return link;
    }

    public boolean isNeed_login() {
        return need_login;
    }

    public HomeBottomData.Params getParams() {
        return params;
    }
}
