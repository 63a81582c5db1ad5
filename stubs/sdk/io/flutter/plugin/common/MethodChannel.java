// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.plugin.common;

/** A named channel on an engine's messenger. */
public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final BinaryMessenger.TaskQueue taskQueue;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec,
                         BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.taskQueue = taskQueue;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler, taskQueue);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    /** As above; the Dart side's answer (here always notImplemented: no Dart runs) goes to callback. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback);
    }
}
