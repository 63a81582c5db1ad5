/*
 * Carries a host, token, lifetime and encrypted username for a broker connection, checks that the
 * three strings are non-blank, and works out how long the token has left.
 */
package com.torrator.qingyan.bean;

import com.google.gson.annotations.SerializedName;

public class MqttAccessConfig {
    private String host;
    private String token;
    /**
     * The lifetime is in seconds, since remainingMs multiplies it by 1000.
     */
    private int expires;

    @SerializedName("encrypted_username")
    private String encryptedUsername;

    public String getHost() {
        return host;
    }

    public String getToken() {
        return token;
    }

    public int getExpires() {
        return expires;
    }

    public String getEncryptedUsername() {
        return encryptedUsername;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setEncryptedUsername(String encryptedUsername) {
        this.encryptedUsername = encryptedUsername;
    }

    /**
     * The check ignores expires, so a config that passes may already be past its lifetime.
     */
    public boolean isValid() {
        return !isTrimEmpty(host)
                && !isTrimEmpty(encryptedUsername)
                && !isTrimEmpty(token);
    }

    private static boolean isTrimEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns the lifetime minus the time elapsed since fetchedAtMs. For example, expires 3600
     * fetched 600,000 ms ago gives 3,600,000 − 600,000 = 3,000,000. Widening to long before the
     * multiplication avoids int overflow, and the result turns negative once the lifetime has
     * passed.
     */
    public long remainingMs(long fetchedAtMs) {
        long ttlMs = (long) expires * 1000L;
        return ttlMs - (System.currentTimeMillis() - fetchedAtMs);
    }
}
