/*
 * Keeps one static UserInfoCallback, null until setProvider stores one; each later call replaces
 * it.
 */
package app.util3;

public abstract class ProviderHolder {
    public static UserInfoCallback provider;

    public static UserInfoCallback getProvider() {
        return provider;
    }

    public static void setProvider(UserInfoCallback userInfoCallback) {
        provider = userInfoCallback;
    }
}
