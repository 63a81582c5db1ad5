// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.agent.v2.instrumentation;

public final class AppAgent {
    private AppAgent() {
    }

    /** Marks the start (true) or end (false) of an application start-up step. */
    public static void onTrace(String method, boolean isStart) {
    }
}
