// Stand-in for the JiGuang JVerification one-tap login SDK (not served): no carrier login is possible here.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator, org.json.JSONObject operatorReturn);
}
