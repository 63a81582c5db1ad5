package com.torrator.qingyan.bean.chatdata;

/**
 * A scribble item of the home list, which can be in edit mode.
 */
public class ChatScribleData extends ChatData {
    public boolean isEdit;
}
