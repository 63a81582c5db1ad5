// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.embedding.engine.systemchannels;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * The "flutter/processtext" system channel. Its handler answers the text-processing activities
 * installed on the device; running one needs an attached activity, which this engine never has.
 */
public class ProcessTextChannel {
    public final MethodChannel.MethodCallHandler parsingMethodHandler;

    public ProcessTextChannel(BinaryMessenger messenger, Context context) {
        parsingMethodHandler = (call, result) -> {
            if ("ProcessText.queryTextActions".equals(call.method)) {
                PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
                Map<String, String> actions = new HashMap<>();
                for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                    actions.put(info.activityInfo.name, String.valueOf(info.loadLabel(pm)));
                }
                result.success(actions);
            } else if ("ProcessText.processTextAction".equals(call.method)) {
                result.error("error", "no activity is attached to the engine", null);
            } else {
                result.notImplemented();
            }
        };
        new MethodChannel(messenger, "flutter/processtext").setMethodCallHandler(parsingMethodHandler);
    }
}
