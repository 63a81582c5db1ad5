// Stand-in for the national network identity auth SDK cn.wh.auth (not served): the identity app it needs is not on this device.
package cn.wh.auth.bean;

/** Who asks for the identity check, and for which business request. */
public class WParams {
    private final String orgId;
    private final String appId;
    private final String bizSeq;
    private final int type;

    public WParams(String orgId, String appId, String bizSeq, int type) {
        this.orgId = orgId;
        this.appId = appId;
        this.bizSeq = bizSeq;
        this.type = type;
    }

    public String getBizSeq() {
        return bizSeq;
    }
}
