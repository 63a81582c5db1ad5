package com.torrator.qingyan.bean;

/**
 * Answer of the login, bind and chat-status calls. has_login false means the account still needs a
 * phone number (wechat_union_id or cyber_identity_pid then carries the pending identity).
 */
public class LoginData {
    public boolean has_login;
    public boolean has_chance;
    public String access_token;
    public String refresh_token;
    public String wechat_union_id;
    public String cyber_identity_pid;
}
