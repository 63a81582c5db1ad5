// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.embedding.engine.plugins.activity;

/** Forwards activity events to the engine's plugins; no plugin is attached here. */
public class ActivityControlSurface {

    /** True when a plugin handled the result; none does. */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}
