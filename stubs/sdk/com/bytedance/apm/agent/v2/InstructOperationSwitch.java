// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.agent.v2;

public final class InstructOperationSwitch {
    public static boolean sPageLoadSwitch;

    private InstructOperationSwitch() {
    }
}
