/*
 * Read-only holder for the WeChat Pay request fields of an order; Gson fills it from the order
 * service's JSON and callers read it through the getters.
 */
package com.torrator.qingyan.bean.order;

import com.google.gson.annotations.SerializedName;

/**
 * What a WeChat Pay request needs, as the order service returns it for an order.
 */
public class WechatpayInfo {
    private String appid;
    private String partnerid;
    private String prepayid;
    /**
     * package is a Java keyword and cannot name a field, so the JSON key package is mapped onto
     * packageValue.
     */
    @SerializedName("package")
    private String packageValue;
    private String noncestr;
    private String timestamp;
    private String sign;

    public String getAppid() {
        return appid;
    }

    public String getPartnerid() {
        return partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public String getPackageValue() {
        return packageValue;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
