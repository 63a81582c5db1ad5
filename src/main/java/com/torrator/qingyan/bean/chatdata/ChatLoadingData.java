package com.torrator.qingyan.bean.chatdata;

/**
 * The loading item shown while an answer or the recommendations load.
 */
public class ChatLoadingData extends ChatData {
    public boolean isRecommend;
}
