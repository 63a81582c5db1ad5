package com.torrator.qingyan.bean;

/**
 * Adds ("INSERT", memory_id "") or edits ("UPDATE") one memory of a source.
 */
public class ReqUpdateMemory {
    private final String type;
    private final String source;
    private final String memory;
    private final String memory_id;

    public ReqUpdateMemory(String type, String source, String memory, String memory_id) {
        this.type = type;
        this.source = source;
        this.memory = memory;
        this.memory_id = memory_id;
    }

    public String getMemory_id() {
        return memory_id;
    }
}
