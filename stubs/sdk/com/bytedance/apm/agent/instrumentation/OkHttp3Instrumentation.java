// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.agent.instrumentation;

import okhttp3.OkHttpClient;

public final class OkHttp3Instrumentation {
    private OkHttp3Instrumentation() {
    }

    /** The client as built, with no network monitoring added. */
    public static OkHttpClient build(OkHttpClient.Builder builder) {
        return builder.build();
    }
}
