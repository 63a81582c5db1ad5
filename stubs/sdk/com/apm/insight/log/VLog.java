// Stand-in for the APMPlus crash-monitoring SDK (not served): keeps reports in the device log only.
package com.apm.insight.log;

import android.content.Context;

public final class VLog {
    private VLog() {
    }

    /** Sets up the monitor's own log, keeping up to maxSizeMb. */
    public static void init(Context context, int maxSizeMb) {
    }
}
