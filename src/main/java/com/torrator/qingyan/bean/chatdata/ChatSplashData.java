/*
 * Extends ChatLeftData with a package-private list of ChatToolData items, which is never assigned
 * here.
 */
package com.torrator.qingyan.bean.chatdata;

import java.util.ArrayList;

public class ChatSplashData extends ChatLeftData {
    ArrayList<ChatToolData> toolDatas;
}
