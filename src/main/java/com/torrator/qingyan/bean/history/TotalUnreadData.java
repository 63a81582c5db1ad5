/*
 * Holds a single total unread count, with no logic of its own.
 */
package com.torrator.qingyan.bean.history;

public class TotalUnreadData {

    public int total_unread;
}
