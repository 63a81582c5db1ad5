/*
 * Coroutine exception handler that, only on API 26 and 27, forwards an uncaught coroutine
 * exception to the handler returned by the static Thread method getUncaughtExceptionPreHandler,
 * found through reflection. findPreHandler looks the Method up once and caches it, or null when
 * unavailable, in a volatile field. On other API levels handleException does nothing.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

public final class CoroutineCrashHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Holds this as a "not looked up yet" marker, then the found Method or null; volatile so each
     * thread sees the cached result.
     */
    private volatile Object preHandler = this; // cached method or null

    public CoroutineCrashHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // API 26 and 27 only; outside that range the exception is dropped here.
        boolean isPreP = 26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28;

        if (isPreP) {
            Method method = findPreHandler();
            Object handler;
            try {
                // Static method, so invoke takes a null receiver; any result that is not an
                // UncaughtExceptionHandler is ignored.
                handler = method != null ? method.invoke(null) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                handler = null;
            }
            Thread.UncaughtExceptionHandler preHandler = handler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handler : null;

            if (preHandler != null) {
                preHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    public final Method findPreHandler() {
        Object method = preHandler;

        // the real value was cached
        if (method != this) {
            return (Method) method;
        } else {
            try {
                Method thread = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // Accepted only if public and static, matching the invoke(null) call above.
                boolean hasFlag = Modifier.isPublic(thread.getModifiers()) && Modifier.isStatic(thread.getModifiers());
                method = hasFlag ? thread : null;
            } catch (Throwable ignore) {
                method = null;
            }

            // Null is cached too, so a failed lookup is not repeated.
            preHandler = method;
            return (Method) method;
        }
    }
}
