package com.torrator.qingyan.bean;

/**
 * A push message's payload: the action to take and its parameters as a JSON string.
 */
public class JPushData {
    public String action;
    public String params;
}
