/*
 * Routes one-tap login between two providers based on a boolean flag persisted in private
 * SharedPreferences. isFlyVerifyEnabled reads that flag, which defaults to true when unset and is
 * treated as false when no application Context exists. login and isOneKeyAvailable consult it on
 * every call, so a value written by setFlyVerifyEnabled applies to the next call without a
 * restart. When the flag is on, both calls go to FlyLoginManager; otherwise login goes to
 * DirectLoginUtil and availability is checked through JVerificationInterface.
 */
package com.torrator.qingyan.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.verifysdk.api.JVerificationInterface;

import app.util3.AppContext;

/**
 * 一键登录路由：根据开关选择飞验（flyverify）或极光（jiguang）一键登录
 */
public class OneKeyLoginRouter {

    /** 飞验开关 exp key */
    public static final String KEY_LOGIN_FLY_VERIFY = "login_fly_verify:exp:enable";

    private static final String SP_NAME = "login_onekey_router";
    private static final String SP_KEY_FLY_VERIFY = "fly_verify_enable";

    private static final String DEBUG_PROP = "debug.flylogin";

    /**
     * 执行一键登录
     * @param callBack 登录结果回调
     */
    public static void login(Activity activity, boolean feedbackWeb, OnCallBack callBack) {
        if (isFlyVerifyEnabled()) {
            FlyLoginManager.preVerify(activity, feedbackWeb, callBack);
        } else {
            DirectLoginUtil.tryOneTapLogin(activity, feedbackWeb, callBack);
        }
    }

    /**
     * 一键登录是否可用
     */
    public static boolean isOneKeyAvailable(Activity activity) {
        if (isFlyVerifyEnabled()) {
            return FlyLoginManager.ensureInit(activity);
        } else {
            // Both checks must pass, and the short-circuit skips the device check when SDK
            // initialisation has not succeeded.
            return JVerificationInterface.isInitSuccess()
                    && JVerificationInterface.checkVerifyEnable(activity);
        }
    }

    /**
     * 初始化飞验 SDK
     */
    public static void init(Context context) {
        FlyLoginManager.ensureInit(context);
    }

    /**
     * 设置飞验开关
     * @param enabled true=使用飞验，false=使用极光
     */
    public static void setFlyVerifyEnabled(boolean enabled) {
        Context ctx = AppContext.getInstance().getContext();
        // Without an application Context the write is dropped, and the stored flag keeps its
        // previous value.
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            // apply() writes to disk asynchronously, but the cached preferences object is updated
            // at once, so an immediate isFlyVerifyEnabled call sees the new value.
            sp.edit().putBoolean(SP_KEY_FLY_VERIFY, enabled).apply();
        }
    }

    /**
     * 获取飞验开关：读取 SP 持久值，默认 true
     */
    public static boolean isFlyVerifyEnabled() {
        Context ctx = AppContext.getInstance().getContext();
        if (ctx == null) {
            // With no Context the stored flag is ignored, and callers take the JVerification and
            // DirectLoginUtil path.
            return false;
        }
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // 默认 true
        return sp.getBoolean(SP_KEY_FLY_VERIFY, true);
    }
}
