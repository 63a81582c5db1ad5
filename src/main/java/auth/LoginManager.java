package auth;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.torrator.qingyan.login.LoginActivity;

import app.util3.AppConfig;

/**
 * Runs an action that needs a logged-in user: login(activity, callback) calls back at once when a
 * user is logged in, otherwise it keeps the callback in a LoginStatusContext and opens the login
 * flow (LoginActivity.gotoLoginActivity). The login screens end the flow through this class:
 * closeLogin reports success or close to the kept callback, markLoginFailed reports a failure,
 * cancel reports that the user left. Pending params name an activity (key
 * login_manager_params_activityName) to start, with these params as extras, once the login is done.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** One login request: the callback waiting for it, told at most once. */
    public static class LoginStatusContext {
        private LoginCallback callback;

        LoginStatusContext(LoginCallback callback) {
            this.callback = callback;
        }

        private LoginCallback take() {
            LoginCallback c = callback;
            callback = null;
            return c;
        }

        public void onLoginSuccess() {
            LoginCallback c = take();
            if (c != null) c.onLoginSuccess();
        }

        public void markLoginFailed() {
            LoginCallback c = take();
            if (c != null) c.onLoginFail();
        }

        /** The user left the login screens. */
        public void cancel() {
            LoginCallback c = take();
            if (c != null) c.onLoginActivityClose();
        }

        /** The login flow is over: the outcome follows the login state now stored. */
        public void clearStatus() {
            if (AppConfig.getInstance().isLoggedIn()) {
                onLoginSuccess();
            } else {
                cancel();
            }
        }
    }

    private LoginStatusContext mStatusContext;
    private Bundle mPendingParams;
    private boolean mInProgress;
    private final MutableLiveData<Boolean> mLoginStatus = new MutableLiveData<>();

    public void login(Activity activity, LoginCallback callback) {
        if (AppConfig.getInstance().isLoggedIn()) {
            if (callback != null) callback.onLoginSuccess();
            return;
        }
        if (mStatusContext != null) mStatusContext.cancel();
        mStatusContext = new LoginStatusContext(callback);
        LoginActivity.gotoLoginActivity(activity);
    }

    public LoginStatusContext getLoginStatusContext() {
        return mStatusContext;
    }

    public void clearLoginStatusContext() {
        mStatusContext = null;
    }

    /** Ends the login flow: the kept request gets its outcome and observers the login state. */
    public void closeLogin() {
        if (mStatusContext != null) {
            mStatusContext.clearStatus();
            mStatusContext = null;
        }
        mLoginStatus.postValue(AppConfig.getInstance().isLoggedIn());
    }

    /** Drops the kept request and the pending params (the user left the login screens). */
    public void clear() {
        mStatusContext = null;
        mPendingParams = null;
        mInProgress = false;
        mLoginStatus.postValue(AppConfig.getInstance().isLoggedIn());
    }

    public LiveData<Boolean> getLoginStatus() {
        return mLoginStatus;
    }

    public Bundle getPendingParams() {
        return mPendingParams;
    }

    public void setPendingParams(Bundle params) {
        mPendingParams = params;
    }

    public void clearPendingParams() {
        mPendingParams = null;
    }

    public void setInProgress(boolean inProgress) {
        mInProgress = inProgress;
    }

    /** The pending activity has been started: the flow's params are used up. */
    public void finishFlow() {
        mPendingParams = null;
        mInProgress = false;
    }
}
