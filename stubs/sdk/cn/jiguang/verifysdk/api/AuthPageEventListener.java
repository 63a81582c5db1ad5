// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

public interface AuthPageEventListener {
    void onEvent(int cmd, String msg);
}
