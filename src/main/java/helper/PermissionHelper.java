package helper;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Map;

import rtc.CallEventListener;

/**
 * The live call's permissions (microphone, camera): asked for when the call page opens; once
 * granted the call asks for its room (onRetryRequested), refused ends the call (hangUp).
 * Must be called from onCreate (it registers a result launcher).
 */
public final class PermissionHelper {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    private PermissionHelper() {
    }

    public static void requestPermissions(FragmentActivity activity, CallEventListener listener) {
        boolean granted = true;
        for (String p : PERMISSIONS) {
            granted &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onRetryRequested();
            return;
        }
        activity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
            if (Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO))) {
                listener.onRetryRequested();
            } else {
                listener.hangUp();
            }
        }).launch(PERMISSIONS);
    }
}
