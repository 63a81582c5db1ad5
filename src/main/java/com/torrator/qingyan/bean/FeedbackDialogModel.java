package com.torrator.qingyan.bean;

import java.io.Serializable;

/**
 * What the negative feedback dialog is about: the answer id, its history and assistant, and where
 * it was opened from.
 */
public class FeedbackDialogModel implements Serializable {
    public String id;
    public String historyId;
    public String assistantId;
    public String from;
}
