package com.torrator.qingyan.bean.chatdata;

/**
 * A code run of an answer: the code, the tool it went to, and (in ChatData) its status and result.
 */
public class ChatCodeData extends ChatLeftData {
    public String code;
    public String recipient;
}
