// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The messenger of one engine. Calls sent to Dart find no Dart code (none runs here): a caller
 * waiting for an answer gets notImplemented. Calls coming from the Dart side
 * ({@link #dispatchMessage}) reach the handler registered for their channel.
 */
public class DartExecutor implements BinaryMessenger {

    /** Which Dart function an engine runs; null means the default entrypoint. */
    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }
    }

    private static final class Registration {
        final MethodChannel.MethodCallHandler handler;
        final TaskQueue taskQueue;

        Registration(MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
            this.handler = handler;
            this.taskQueue = taskQueue;
        }
    }

    private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public boolean isExecutingDart() {
        return false;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public TaskQueue makeBackgroundTaskQueue() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        return executor::execute;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, new Registration(handler, taskQueue));
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        if (callback != null) {
            mainHandler.post(callback::notImplemented);
        }
    }

    /** A call from the Dart side of a channel: runs its handler (on its task queue, else the main thread). */
    public void dispatchMessage(String channel, MethodCall call, MethodChannel.Result result) {
        Registration registration = handlers.get(channel);
        if (registration == null) {
            result.notImplemented();
            return;
        }
        Runnable run = () -> registration.handler.onMethodCall(call, result);
        if (registration.taskQueue != null) {
            registration.taskQueue.execute(run);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }
}
