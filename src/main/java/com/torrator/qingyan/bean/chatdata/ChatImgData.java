package com.torrator.qingyan.bean.chatdata;

/**
 * An image of an answer. isTextImg: taken from a markdown image in the text; isHidePoster: shown without the poster actions.
 */
public class ChatImgData extends ChatLeftData {
    public boolean isTextImg;
    public boolean isHidePoster;
}
