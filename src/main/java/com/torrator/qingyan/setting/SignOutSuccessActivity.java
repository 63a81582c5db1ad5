/*
 * Final screen of account cancellation. As soon as it is created it drops pending clipboard share
 * data, cookies, tokens and the login state, so the local session is gone before the user does
 * anything. Tapping the success text restarts MainActivity, and back presses are swallowed, which
 * makes that tap the way out.
 */
package com.torrator.qingyan.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;

import loginutils.LoginUtils;
import app.taskshare.TaskShareClipboard;
import app.util3.CookieUtils;
import app.util3.Analytics;

public class SignOutSuccessActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTvSignoutSuccess;

    private void signOut() {
        MainActivity.restartMainActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signout_success);
        mTvSignoutSuccess = findViewById(R.id.tv_signout_success);
        TaskShareClipboard.INSTANCE.clearPending(this);
        CookieUtils.clearCookies();
        LoginUtils.clearTokens();
        LoginUtils.clearLoginState();
        mTvSignoutSuccess.setOnClickListener(view -> signOut());
        Analytics.getInstance().sendPerf("cancle","cancel_success");
    }

    @Override
    public void onBackPressed() {
        // Not calling super stops back from returning to the cancellation screens still in the
        // stack.
        return;
    }

    @Override
    public void onClick(View view) {

    }
}
