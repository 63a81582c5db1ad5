/*
 * Receives a network result through AMRetrofitCallback. On success the payload is cast to
 * SubAccountData and passed to handleSubAccount, which replaces the stored credentials before the
 * main screen restarts, so the new screen starts with the sub-account's tokens.
 */
package app.studymode;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.bean.studymode.SubAccountData;
import com.torrator.qingyan.network.AMRetrofitCallback;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.ToastUtils;

import app.logging.Logger;

/**
 * 开启未成年人模式的回调：
 * 成功 → toast「未成年人模式已开启」+ 存 userId/accessToken/refreshToken + 跳首页；
 * 失败 → toast「开启未成年人模式失败」。
 */
public final class StudyModeCallback extends AMRetrofitCallback {

    /**
     * May be null; in that case the credentials are still saved, but no navigation happens.
     */
    public final FragmentActivity activity;

    public StudyModeCallback(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(Object data) {
        // The cast assumes this payload type; any other type throws ClassCastException.
        handleSubAccount((SubAccountData) data);
    }

    public void handleSubAccount(SubAccountData data) {
        // A null payload is ignored entirely: no toast, no credential change and no navigation.
        if (data == null) {
            return;
        }
        ToastUtils.showToastAsync("未成年人模式已开启");
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setUserId(data.getUser_id());
        appConfig.setAccessToken(AppContext.getInstance().getContext(), data.getAccess_token());
        appConfig.setRefreshToken(AppContext.getInstance().getContext(), data.getRefresh_token());
        if (activity != null) {
            Intent it = new Intent();
            // The activity is targeted by class name. NEW_TASK together with CLEAR_TASK drops the
            // existing back stack, so Back cannot return to screens opened before the switch;
            // finish() then also closes the caller.
            it.setClassName(activity, "com.torrator.qingyan.MainActivity").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(it);
            activity.finish();
        }
    }

    @Override
    public void failed(int errorCode, String errorMsg) {
        StringBuilder stringBuilder = new StringBuilder("failed to openStudyMode, errorCode:");
        stringBuilder.append(errorCode).append(", errorMsg:").append(errorMsg);
        Logger.error("StudyModeOpenHelper", stringBuilder.toString());
        ToastUtils.showToastAsync("开启未成年人模式失败");
    }
}
