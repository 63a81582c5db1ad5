package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import pub.devrel.easypermissions.EasyPermissions;

/** Runtime permissions of the RTC call (call/LoginFragment): the call uses the microphone and the camera. */
public class PermissionUtils {

    public static String[] getCallPermissions() {
        return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return EasyPermissions.hasPermissions(context, permissions);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
