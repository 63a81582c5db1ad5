// Stand-in for the APMPlus SDK's instrumentation switches (launch, report, trace, monitor, upload,
// sample) that ApmInitializer sets before the SDK starts; the SDK is not served, so the switches are
// only held.
package app.feature;

public final class FeatureSwitches {
    public static boolean launch, report, trace, monitor, upload, sample;

    private FeatureSwitches() {
    }

    public static void setLaunchSwitch(boolean on) { launch = on; }

    public static void setReportSwitch(boolean on) { report = on; }

    public static void setTraceSwitch(boolean on) { trace = on; }

    public static void setMonitorSwitch(boolean on) { monitor = on; }

    public static void setUploadSwitch(boolean on) { upload = on; }

    public static void setSampleSwitch(boolean on) { sample = on; }
}
