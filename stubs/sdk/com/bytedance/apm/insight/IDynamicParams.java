// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.insight;

/** Values the monitor reads each time it reports. */
public interface IDynamicParams {
    String getUserUniqueID();

    String getAbSdkVersion();

    String getSsid();

    String getDid();

    String getUserId();
}
