/*
 * Carries a login-flow message, one of the constants below, together with an optional phone number
 * and verification code. The fragment sends and receives these objects over the EventBus.
 */
package com.torrator.qingyan.login;

import com.torrator.qingyan.bean.BaseEvent;

public class LoginEvent extends BaseEvent {

    /**
     * Handled by the check page as a sticky event that hands it the phone number.
     */
    public static final String CHECK_PAGE_ENTER = "check_page_enter";

    public static final String GET_PHONE_CODE = "get_phone_code";

    /**
     * Carries both the phone number and the entered code.
     */
    public static final String CHECK_PHONE_CODE = "check_phone_code";

    public static final String BACKTO_LOGIN_PAGE = "backto_login_page";

    public static final String ENTERTO_CHECK_PAGE = "enterto_check_page";

    public static final String CHECK_PHONE_CODE_ERROR = "check_phone_code_error";

    public static final String INTERNAL_BETA_SUCCESS = "internal_beta_apply_success";
    public static final String INTERNAL_BETA_GO_LOGIN = "internal_beta_go_login";

    public static final String WECHAT_LOGIN_SUCCESS = "wechat_login_success";

    /**
     * Each constructor that does not take these values sets them to an empty string, so their
     * getters then return "" rather than null.
     */
    private String mPhoneNum;
    private String mCode;

    public LoginEvent(String msg) {
        super(msg);
        mPhoneNum = "";
        mCode = "";
    }

    public String getCode() {
        return mCode;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public LoginEvent(String msg, String phone_num) {
        super(msg);

        mCode = "";
        mPhoneNum = phone_num;

    }

    public LoginEvent(String msg, String phone_num, String code) {
        super(msg);

        mPhoneNum = phone_num;
        mCode = code;

    }
}
