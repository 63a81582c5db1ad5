// Stand-in for the MobTech MobPush SDK (not served): registers and answers an id made from this device; no push service delivers messages here.
package com.mob.pushsdk;

import java.io.Serializable;
import java.util.HashMap;

/** A pass-through (custom) message and the extras it carries. */
public class MobPushCustomMessage implements Serializable {
    private final HashMap<String, String> extrasMap;

    public MobPushCustomMessage(HashMap<String, String> extrasMap) {
        this.extrasMap = extrasMap;
    }

    public HashMap<String, String> getExtrasMap() {
        return extrasMap;
    }

    @Override
    public String toString() {
        return "MobPushCustomMessage{extras=" + extrasMap + "}";
    }
}
