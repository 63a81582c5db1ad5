package com.torrator.qingyan.bean.chatdata;

/**
 * A web reading step of an answer: the search or page shown as its tip, whether it failed, and its results (resultList in ChatData). hideTitle: a later step of the same search; isExpand: the results are shown.
 */
public class ChatAlltoolsData extends ChatLeftData {
    public String tipText;
    public boolean isFailed;
    public boolean hideTitle;
    public boolean isExpand;
}
