// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.insight;

import android.app.Activity;

public interface IActivityLeakListener {
    void onActivityLeaked(Activity activity);
}
