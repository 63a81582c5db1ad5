/*
 * Plain holder for one update entry, filled by Gson from the server's list. Field names must match
 * the JSON keys exactly, or Gson leaves them unset.
 */
package com.torrator.qingyan.update;

import java.util.List;

public class UpdateInfo {
    public String version;
    public String description;
    public String md5;
    public String url;
    public int updatetype;
    public int vercode;
    public int over_begin;
    public int over_end;
    public String id;
    public List<String> frs;
    public List<String> models;
    public List<String> deviceids;
    public boolean isCancle;
    public int interval;

}
