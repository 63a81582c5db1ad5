// Stand-in for the APMPlus crash-monitoring SDK (not served): keeps reports in the device log only.
package com.apm.insight;

/** How the app ends after a crash the monitor caught. */
public enum ExitType {
    EXCEPTION
}
