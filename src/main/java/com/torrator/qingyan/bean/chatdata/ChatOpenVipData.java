package com.torrator.qingyan.bean.chatdata;

/**
 * The tip to open membership, shown after a plus-model answer the user may not get.
 */
public class ChatOpenVipData extends ChatData {
}
