// Stand-in for the MobTech FlyVerify one-tap login SDK (not served): no carrier login is possible here.
package cn.fly.verify.pure.entity;

/** The carrier token of a finished one-tap login. */
public class VerifyResult {
    private final String token;
    private final String opToken;
    private final String operator;

    public VerifyResult(String token, String opToken, String operator) {
        this.token = token;
        this.opToken = opToken;
        this.operator = operator;
    }

    public String getToken() {
        return token;
    }

    public String getOpToken() {
        return opToken;
    }

    public String getOperator() {
        return operator;
    }
}
