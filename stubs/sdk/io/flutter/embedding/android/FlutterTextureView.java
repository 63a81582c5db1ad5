// Stand-in for the Flutter engine embedding (not served): lets the app's code run; no Dart code runs.
package io.flutter.embedding.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/** The texture a Flutter view renders into. */
public class FlutterTextureView extends TextureView {
    public FlutterTextureView(Context context) {
        super(context);
    }

    public FlutterTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
