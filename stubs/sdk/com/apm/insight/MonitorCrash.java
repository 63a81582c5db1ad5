// Stand-in for the APMPlus crash-monitoring SDK (not served): keeps reports in the device log only.
package com.apm.insight;

import android.app.Application;
import android.util.Log;

/** Crash monitoring: custom errors reported after start() are written to the device log. */
public class MonitorCrash {
    private static final String TAG = "MonitorCrash";

    public static class Config {

        /** Values the monitor reads each time it reports. */
        public interface IDynamicParams {
            String getDid();

            String getUserId();
        }

        private final Builder builder;

        private Config(Builder builder) {
            this.builder = builder;
        }

        public static Builder app(String aid) {
            return new Builder(aid);
        }

        public static class Builder {
            private final String aid;
            private String token;
            private IDynamicParams dynamicParams;
            private ExitType exitType;
            private boolean apmPlusLog;
            private boolean crashProtect;
            private boolean autoStart = true;
            private boolean debugMode;

            private Builder(String aid) {
                this.aid = aid;
            }

            public Builder token(String token) {
                this.token = token;
                return this;
            }

            public Builder dynamicParams(IDynamicParams params) {
                this.dynamicParams = params;
                return this;
            }

            public Builder exitType(ExitType exitType) {
                this.exitType = exitType;
                return this;
            }

            public Builder enableApmPlusLog(boolean enable) {
                this.apmPlusLog = enable;
                return this;
            }

            public Builder crashProtect(boolean protect) {
                this.crashProtect = protect;
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                this.autoStart = autoStart;
                return this;
            }

            public Builder debugMode(boolean debugMode) {
                this.debugMode = debugMode;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }

    private final Config config;
    private boolean started;

    private MonitorCrash(Config config) {
        this.config = config;
        this.started = config.builder.autoStart;
    }

    /**
     * The application argument is ignored and no crash handler is installed in this stub, so
     * uncaught crashes are not captured, unlike the real monitor, which catches them.
     */
    public static MonitorCrash init(Application application, Config config) {
        return new MonitorCrash(config);
    }

    public void start() {
        started = true;
    }

    public void reportCustomErr(String type, String message, Throwable throwable) {
        if (started) {
            Log.w(TAG, type + ": " + message, throwable);
        }
    }
}
