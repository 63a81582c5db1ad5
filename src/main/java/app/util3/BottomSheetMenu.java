package app.util3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opened after a permission was refused for good: takes the user to this app's page of the system
 * settings, where permissions are granted.
 */
public class BottomSheetMenu {
    private final Context context;

    public BottomSheetMenu(Context context) {
        this.context = context;
    }

    public void open() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (ActivityStateHelper.getActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
