package app.util3;

/**
 * Refreshes the signed-in user's info (ProviderHolder keeps the app's one; the H5 bridge's
 * updateUserInfo calls it).
 */
public interface UserInfoCallback {
    void getUserInfo();
}
