// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.agent.v2.instrumentation;

public final class ActivityAgent {
    private ActivityAgent() {
    }

    /** Marks the start (true) or end (false) of an activity lifecycle step. */
    public static void onTrace(String activityName, String method, boolean isStart) {
    }
}
