package auth;

/**
 * The outcome of a login that LoginManager.login asked for: the user logged in, the login failed,
 * or the login screens were closed without logging in.
 */
public interface LoginCallback {
    void onLoginSuccess();

    void onLoginFail();

    void onLoginActivityClose();
}
