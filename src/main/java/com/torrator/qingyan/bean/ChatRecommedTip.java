package com.torrator.qingyan.bean;

import java.util.List;

/**
 * Follow-up questions recommended after an answer.
 */
public class ChatRecommedTip {
    private List<String> list;

    public List<String> getList() {
        return list;
    }
}
