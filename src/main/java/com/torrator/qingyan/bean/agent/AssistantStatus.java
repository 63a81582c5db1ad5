package com.torrator.qingyan.bean.agent;

/**
 * Whether the current user made the assistant (a user does not rate an own assistant).
 */
public class AssistantStatus {
    private boolean is_self;

    public boolean is_self() {
        return is_self;
    }
}
