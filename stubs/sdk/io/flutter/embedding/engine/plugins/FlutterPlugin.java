// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {

    /** What an engine hands a plugin when it is attached. */
    class FlutterPluginBinding {
    }

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
