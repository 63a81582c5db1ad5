package com.torrator.qingyan.bean;

/**
 * The user's profile and account bindings. Each editable item comes as a DataInfo: the value to
 * show, the value in effect, its review status ("uneditable", "unaudited" ...) and an error message.
 */
public class UserProfile {
    public DataInfo nickname;
    public DataInfo avatar;
    public DataInfo phone;
    public DataInfo wechat;
    public int gender;
    public String age_group;
    public String job;

    public static class DataInfo {
        public String show_value;
        public String current_value;
        public String status;
        public String error_message;
    }
}
