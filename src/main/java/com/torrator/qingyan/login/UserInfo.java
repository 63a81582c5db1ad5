/*
 * Plain data holder for a user's profile values, all public mutable fields with no methods, so
 * callers read and assign them directly.
 */
package com.torrator.qingyan.login;

/**
 * 个人信息
 */
public class UserInfo {
    public String _id;
    public String username;
    public String phone;
    public String encrypt_phone;
    public boolean agree_experience;
    public String nickname;
    public String nickname_status;
    public String available;
    public String remain_times;
    public boolean review_pass;
    public String update_time;
    public String is_default_password;
}
