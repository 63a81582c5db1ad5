package com.torrator.qingyan.bean.chatdata;

/**
 * A plugin call of an answer: the plugin, its arguments and its result, and whether it failed.
 */
public class ChatApitoolsData extends ChatLeftData {
    public String title;
    public String arguments;
    public String result;
    public boolean isFailed;
}
