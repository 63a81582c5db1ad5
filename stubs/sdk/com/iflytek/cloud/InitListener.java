// Stand-in for the iFlytek MSC speech recogniser (not served): no recognition service is reachable here.
package com.iflytek.cloud;

public interface InitListener {
    /** code 0: ready. */
    void onInit(int code);
}
