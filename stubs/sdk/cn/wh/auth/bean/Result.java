// Stand-in for the national network identity auth SDK cn.wh.auth (not served): the identity app it needs is not on this device.
package cn.wh.auth.bean;

/** The outcome of an identity check: a result code and, on success, the auth data. */
public class Result {

    public static class ResultData {
        private final String idCardAuthData;

        public ResultData(String idCardAuthData) {
            this.idCardAuthData = idCardAuthData;
        }

        public String getIdCardAuthData() {
            return idCardAuthData;
        }
    }

    private final String resultCode;
    private final String resultDesc;
    private final ResultData resultData;

    public Result(String resultCode, String resultDesc, ResultData resultData) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
        this.resultData = resultData;
    }

    public String getResultCode() {
        return resultCode;
    }

    public ResultData getResultData() {
        return resultData;
    }

    @Override
    public String toString() {
        return resultCode + " " + resultDesc;
    }
}
