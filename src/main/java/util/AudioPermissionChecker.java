package util;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.util3.AppContext;

/**
 * Whether a voice call may start after a record-audio request: the permission must be granted
 * and the request must have come from the voice-call scene (permission_request_record_audio_voice_call).
 */
public class AudioPermissionChecker {

    public static final AudioPermissionChecker instance = new AudioPermissionChecker();

    public boolean isAllowed(String scene) {
        if (!"permission_request_record_audio_voice_call".equals(scene)) {
            return false;
        }
        return ContextCompat.checkSelfPermission(AppContext.getInstance().getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
