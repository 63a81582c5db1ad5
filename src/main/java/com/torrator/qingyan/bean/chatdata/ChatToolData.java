package com.torrator.qingyan.bean.chatdata;

/**
 * A tool entry of the splash item (ChatSplashData.toolDatas); no caller reads a field of it.
 */
public class ChatToolData extends ChatData {
}
