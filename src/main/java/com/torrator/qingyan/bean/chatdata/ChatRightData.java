package com.torrator.qingyan.bean.chatdata;

/**
 * A question item: its text, or one of its images or files, with the question's text (contText) and its place among the attachments (order).
 */
public class ChatRightData extends ChatData {
    public String contText;
    public int order;
}
