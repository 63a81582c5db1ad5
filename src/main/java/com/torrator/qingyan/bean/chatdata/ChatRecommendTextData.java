package com.torrator.qingyan.bean.chatdata;

/**
 * A recommended follow-up question (text in ChatData).
 */
public class ChatRecommendTextData extends ChatData {
}
