package com.torrator.qingyan.bean.chatdata;

/**
 * A text piece of an answer. A code or table block start marks text shown as a block; isErrorTip marks a tip shown for a failed answer.
 */
public class ChatTextData extends ChatLeftData {
    public boolean isCodeBlockStart;
    public boolean isTableBlockStart;
    public boolean isErrorTip;
    /** The splash row's subtitle (AppConfig's configured subtitle). */
    public String subTitle;
}
