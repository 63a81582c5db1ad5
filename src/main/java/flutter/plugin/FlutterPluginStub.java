/*
 * Flutter engine plugin whose attach and detach hooks do nothing.
 */
package flutter.plugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FlutterPluginStub implements FlutterPlugin {
    @Override public void onAttachedToEngine(FlutterPluginBinding binding) { }
    @Override public void onDetachedFromEngine(FlutterPluginBinding binding) { }
}
