/*
 * Callback for AMServer.getUserinfo that, on success, saves the user info and makes the fragment
 * reset its title views and re-run loadClawState; failures are ignored.
 */
package com.torrator.qingyan.home.quaderio;

import com.torrator.qingyan.bean.user.UserInfo;
import com.torrator.qingyan.network.AMRetrofitCallback;

import loginutils.LoginUtils;

public class UserInfoCallback extends AMRetrofitCallback<UserInfo> {
    private final ClawAgentFragment fragment;

    public UserInfoCallback(ClawAgentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(UserInfo data) {
        LoginUtils.saveUserInfo(data);
        fragment.resetTitleViews();
        fragment.loadClawState();
    }

    @Override
    public void failed(int code, String msg) {
    }
}
