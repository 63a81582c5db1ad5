package com.torrator.qingyan.bean;

import java.util.List;

/**
 * Answer of a memory add or edit; with "need_confirm" the error data carries the facts the user is
 * asked to confirm.
 */
public class ResUpdateMemory {
    private List<String> facts;

    public List<String> getFacts() {
        return facts;
    }
}
