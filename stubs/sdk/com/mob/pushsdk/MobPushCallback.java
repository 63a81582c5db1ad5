// Stand-in for the MobTech MobPush SDK (not served): registers and answers an id made from this device; no push service delivers messages here.
package com.mob.pushsdk;

public interface MobPushCallback<T> {
    void onCallback(T data);
}
