// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.systemchannels.ProcessTextChannel;

/** One engine: its messenger, its system channels and the activity hooks of its plugins (none). */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final ProcessTextChannel processTextChannel;
    private final ActivityControlSurface activityControlSurface = new ActivityControlSurface();

    public FlutterEngine(Context context) {
        processTextChannel = new ProcessTextChannel(dartExecutor, context.getApplicationContext());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public ProcessTextChannel getProcessTextChannel() {
        return processTextChannel;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return activityControlSurface;
    }
}
