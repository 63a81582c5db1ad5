package com.torrator.qingyan.network.gsonconvert;

/**
 * An answer of the app's API that could not be read into the expected bean, with the status and
 * message of its envelope (status -1 when the envelope itself was unreadable).
 */
public class ApiException extends RuntimeException {
    public static final int TOKEN_EXPIRED = 401;

    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    /** True when the envelope said the access token is no longer valid. */
    public boolean isTokenExpried() {
        return status == TOKEN_EXPIRED;
    }
}
