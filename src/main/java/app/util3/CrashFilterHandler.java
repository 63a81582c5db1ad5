/*
 * Wraps a previous uncaught-exception handler: uncaughtException logs the crash and asks
 * isIgnorableCrash about it, then either reports a perf event and stops, or passes the crash on to
 * the delegate.
 */
package app.util3;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.TimeoutException;

import app.logging.Logger;

/**
 * 非调试模式下拦截系统原因导致的崩溃（FinalizerWatchdogDaemon 超时、DeadSystemException 等）并上报，
 * 其余异常交给原有的处理器。
 */
public class CrashFilterHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler delegate;

    public CrashFilterHandler(Thread.UncaughtExceptionHandler delegate) {
        this.delegate = delegate;
    }

    /**
     * Never ignores anything in debug builds. Matching is by class simple name, so a class with
     * one of these names in any package counts. A null thread or throwable is never ignored.
     */
    public final boolean isIgnorableCrash(Thread thread, Throwable e) {
        if (DebugUtils.isDebug()) {
            return false;
        }
        if (e != null && thread != null) {
            String threadName = thread.getName();
            if (threadName.equals("FinalizerWatchdogDaemon") && (e instanceof TimeoutException)) {
                return true;
            }
            String exceptionName = e.getClass().getSimpleName();
            return TextUtils.equals(exceptionName, "CannotDeliverBroadcastException") || TextUtils.equals(exceptionName, "RemoteServiceException$CannotDeliverBroadcastException") || TextUtils.equals(exceptionName, "DeadSystemException") || TextUtils.equals(exceptionName, "DeadSystemRuntimeException") || TextUtils.equals(exceptionName, "RemoteServiceException");
        }
        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Logger.c("ChatGLMUncaughtExceptionHandler, uncaughtException called. e:" + e.getMessage());
        boolean ignore = isIgnorableCrash(thread, e);
        // An ignored crash returns without calling the delegate, so whatever the previous handler
        // would do with it does not happen.
        if (ignore) {

            Context context = AppContext.getInstance().getContext();
            // Without a context from AppContext.init, the crash is only logged and not reported.
            if (context == null) {
                Logger.c("ChatGLMUncaughtExceptionHandler failed triggerRebirth, because context is null.");
                return;
            }
            Analytics.getInstance().sendPerf("uncaught_exception", "uncaught_exception_handler");
            return;

        }
        // With no delegate, a crash that is not ignored ends here after logging.
        if (delegate != null) {
            delegate.uncaughtException(thread, e);
        }
    }
}
