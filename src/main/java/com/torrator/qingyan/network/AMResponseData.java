package com.torrator.qingyan.network;

/**
 * The envelope of every answer of the app's API: {"status": 0, "message": "success", "result": ...}.
 * AMRetrofitCallback takes message "success" or status 0 as success and hands result on; otherwise
 * status and message are the error, and result (if any) its request id.
 */
public class AMResponseData<T> {
    public int status;
    public String message;
    public T result;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
