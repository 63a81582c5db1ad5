package rtc;

/** The result of one RTC request: code 0 is success. */
public interface RtcResultCallback {
    void onResult(int code, String msg);
}
