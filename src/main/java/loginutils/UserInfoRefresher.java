/*
 * Implements UserInfoCallback by delegating to LoginUtils.fetchUserInfo, refreshing stored profile
 * and membership fields.
 */
package loginutils;

import app.util3.UserInfoCallback;

/**
 * 用户信息刷新回调实现
 */
public class UserInfoRefresher implements UserInfoCallback {
    @Override
    public void getUserInfo() {
        // 更新会员信息
        LoginUtils.fetchUserInfo();
    }
}
