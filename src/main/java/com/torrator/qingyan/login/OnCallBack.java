/*
 * A two-method callback that reports success or failure without passing any data.
 */
package com.torrator.qingyan.login;

public interface OnCallBack {

    void onSuccess();

    void onFailed();
}
