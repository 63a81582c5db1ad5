// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.plugin.common;

/** How a channel encodes its calls; the stand-in hands calls over as objects. */
public interface MethodCodec {
}
