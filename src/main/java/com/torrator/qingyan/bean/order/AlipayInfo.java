/*
 * Holds the fields of one payment order or binding response in private fields with getters. Each
 * of the eleven fields has a getter, but only out_trade_number, qr_code and subject_name have
 * setters. The other eight cannot be set through ordinary calls and can only be filled by
 * reflection.
 */
package com.torrator.qingyan.bean.order;

public class AlipayInfo {
    private String out_trade_number;
    private String qr_code;

    private String auth_info;
    private String bind_url;
    private String subject_name;

    private String title;
    private String trade_order_number;
    private String trade_url;
    private String sign_order_no;
    /**
     * The primitives status and enable default to 0 and false when never filled in.
     */
    private int status;
    private boolean enable;

    public String getAuth_info() {
        return auth_info;
    }

    public String getBind_url() {
        return bind_url;
    }

    public String getOut_trade_number() {
        return out_trade_number;
    }

    public String getQr_code() {
        return qr_code;
    }

    public String getSign_order_no() {
        return sign_order_no;
    }

    public int getStatus() {
        return status;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public String getTitle() {
        return title;
    }

    public String getTrade_order_number() {
        return trade_order_number;
    }

    public String getTrade_url() {
        return trade_url;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setOut_trade_number(String out_trade_number) {
        this.out_trade_number = out_trade_number;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }
}
