// Stand-in for the APMPlus performance-monitoring SDK (not served): measures and reports nothing.
package com.bytedance.apm.insight;

import java.util.HashMap;
import java.util.Map;

/** What the performance monitor watches, by name. */
public class ApmInsightInitConfig {
    private final Map<String, Object> values;
    private final IActivityLeakListener activityLeakListener;
    private final IDynamicParams dynamicParams;

    /**
     * The detectActivityLeak listener and the dynamic params are only held here and never called,
     * whereas the real monitor calls the listener when it finds a leaked activity and reads the
     * params when it reports.
     */
    private ApmInsightInitConfig(Builder b) {
        values = new HashMap<>(b.values);
        activityLeakListener = b.activityLeakListener;
        dynamicParams = b.dynamicParams;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();
        private IActivityLeakListener activityLeakListener;
        private IDynamicParams dynamicParams;

        public Builder aid(String value) {
            values.put("aid", value);
            return this;
        }

        public Builder token(String value) {
            values.put("token", value);
            return this;
        }

        public Builder channel(String value) {
            values.put("channel", value);
            return this;
        }

        public Builder blockDetect(boolean value) {
            values.put("blockDetect", value);
            return this;
        }

        public Builder seriousBlockDetect(boolean value) {
            values.put("seriousBlockDetect", value);
            return this;
        }

        public Builder fpsMonitor(boolean value) {
            values.put("fpsMonitor", value);
            return this;
        }

        public Builder enableHybridMonitor(boolean value) {
            values.put("enableHybridMonitor", value);
            return this;
        }

        public Builder memoryMonitor(boolean value) {
            values.put("memoryMonitor", value);
            return this;
        }

        public Builder batteryMonitor(boolean value) {
            values.put("batteryMonitor", value);
            return this;
        }

        public Builder debugMode(boolean value) {
            values.put("debugMode", value);
            return this;
        }

        public Builder enableLogRecovery(boolean value) {
            values.put("enableLogRecovery", value);
            return this;
        }

        public Builder cpuMonitor(boolean value) {
            values.put("cpuMonitor", value);
            return this;
        }

        public Builder diskMonitor(boolean value) {
            values.put("diskMonitor", value);
            return this;
        }

        public Builder trafficMonitor(boolean value) {
            values.put("trafficMonitor", value);
            return this;
        }

        public Builder operateMonitor(boolean value) {
            values.put("operateMonitor", value);
            return this;
        }

        public Builder startMonitor(boolean value) {
            values.put("startMonitor", value);
            return this;
        }

        public Builder pageMonitor(boolean value) {
            values.put("pageMonitor", value);
            return this;
        }

        public Builder netMonitor(boolean value) {
            values.put("netMonitor", value);
            return this;
        }

        public Builder enableAPMPlusLocalLog(boolean value) {
            values.put("enableAPMPlusLocalLog", value);
            return this;
        }
        public Builder detectActivityLeak(IActivityLeakListener listener) {
            activityLeakListener = listener;
            return this;
        }

        public Builder setDynamicParams(IDynamicParams params) {
            dynamicParams = params;
            return this;
        }

        public ApmInsightInitConfig build() {
            return new ApmInsightInitConfig(this);
        }
    }
}
