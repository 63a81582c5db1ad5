/*
 * Plain holder for one history entry's creation time, id and title.
 */
package com.torrator.qingyan.history;

public class HistoryData {
    public String create_time;
    public String id;
    public String title;
}
