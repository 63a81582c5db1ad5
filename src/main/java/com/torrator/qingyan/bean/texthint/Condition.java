package com.torrator.qingyan.bean.texthint;

/**
 * One condition of a search hint, with the text shown for it.
 */
public class Condition {
    private final String id;
    private final String condition;
    private final String condition_text;

    public Condition(String id, String condition, String condition_text) {
        this.id = id;
        this.condition = condition;
        this.condition_text = condition_text;
    }
}
