package com.torrator.qingyan.bean;

/**
 * Customer service entry of the settings page: the online chat url and its unread message count.
 */
public class MyOrderFeedInfo {
    private String online_chat_url;
    private int unread_num;

    public String getOnline_chat_url() {
        return online_chat_url;
    }

    public int getUnread_num() {
        return unread_num;
    }
}
