// Stand-in for the MobTech FlyVerify one-tap login SDK (not served): no carrier login is possible here.
package cn.fly.verify.common.exception;

public class VerifyException extends Exception {
    private final int code;

    public VerifyException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
