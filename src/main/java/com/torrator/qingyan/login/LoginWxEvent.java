/*
 * A BaseEvent subclass with one string constant and two private string fields; its protected
 * constructor passes null to the parent.
 */
package com.torrator.qingyan.login;

import com.torrator.qingyan.bean.BaseEvent;

/**
 * 微信登录事件，传递 code
 */
public class LoginWxEvent extends BaseEvent {
    public static final String WECHAT_LOGIN_SUCCESS = "wechat_login_success";

    private String mPhoneNum;
    private String mCode;

    protected LoginWxEvent() {
        super(null);
    }
}
