// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.plugin.common;

/** The channel transport of an engine: handlers are kept per channel name. */
public interface BinaryMessenger {

    /** A queue that runs incoming calls off the main thread. */
    interface TaskQueue {
        void execute(Runnable runnable);
    }

    TaskQueue makeBackgroundTaskQueue();

    /** Registers (or, with null, removes) the handler of a channel; a later one replaces it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler, TaskQueue taskQueue);

    /** Sends a call from this side to the Dart side of the channel. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
