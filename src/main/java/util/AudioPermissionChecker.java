package util;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.util3.AppContext;

/**
 * Whether a voice feature may start after a record-audio request: the permission must be granted
 * and the request must have come from a voice scene (permission_request_record_audio_*).
 */
public class AudioPermissionChecker {

    public static final AudioPermissionChecker instance = new AudioPermissionChecker();

    public boolean isAllowed(String scene) {
        if (scene == null || !scene.startsWith("permission_request_record_audio")) {
            return false;
        }
        return ContextCompat.checkSelfPermission(AppContext.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
