/*
 * Opens a system screen where the user can grant this app's permissions, reporting each failure as
 * a toast instead of throwing. openPermissionPage checks the activity and the package name, asks
 * PermissionPageFactory for a launcher chosen by Build.MANUFACTURER, and hands off to it.
 * MiuiPermissionPage reads a system property through a getprop child process to pick its editor
 * activity, and on any exception falls back to SettingsPermissionPage. SettingsPermissionPage
 * opens the standard application details screen.
 */
package app.util3;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.logging.Logger;

/**
 * 不同系统进入权限详情
 */
public abstract class PermissionPageUtils {
    /**
     * Plain alias for readMiuiVersionName.
     */
    public static String getMiuiVersion() {
        return readMiuiVersionName();
    }

    public static String readMiuiVersionName() {
        BufferedReader reader = null;
        try {
            // Returns the first line printed by getprop, null when it prints nothing, or null when
            // exec or reading throws IOException.
            Process process = Runtime.getRuntime().exec("getprop " + "ro.miui.ui.version.name");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed in finally on both the return and the error paths.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 跳转权限详情页
     */
    public static void openPermissionPage(Activity activity) {
        // With no activity to start from, only a toast through the application context is shown.
        if (activity == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "去开通桌面快捷方式权限失败");
            return;
        }
        // The package name comes from the application context, not from the given activity.
        String packageName = AppContext.getInstance().getContext().getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "去开通桌面快捷方式权限失败");
            return;
        }
        Logger.info("PermissionPageCompat packageName:" + packageName);
        PermissionPageLauncher pageLauncher = PermissionPageFactory.createPageLauncher();
        if (pageLauncher == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "去开通桌面快捷方式权限失败");
            return;
        }
        pageLauncher.launchPermissionPage(activity, packageName);
    }

    public interface PermissionPageLauncher {
        void launchPermissionPage(Activity activity, String packName);
    }

    public static class SettingsPermissionPage implements PermissionPageLauncher {

        @Override
        public void launchPermissionPage(Activity activity, String packName) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Data of the form "package:<name>" tells the details screen which app to show.
                Uri uri = Uri.fromParts("package", packName, null);
                intent.setData(uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                Logger.error("PermissionPageCompat failed to startActivityPermissionPage, e:" + e);
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "开通桌面快捷方式权限失败");
            }
        }
    }

    public static class MiuiPermissionPage implements PermissionPageLauncher {

        @Override
        public void launchPermissionPage(Activity activity, String packName) {
            try {
                String miuiVersion = getMiuiVersion();
                Intent intent = new Intent();
                // "V6" or "V7" picks AppPermissionsEditorActivity; any other value, including null
                // from a failed read, picks PermissionsEditorActivity. Both pass the package in
                // extra_pkgname.
                if ("V6".equals(miuiVersion) || "V7".equals(miuiVersion)) {
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", packName);
                } else {
                    intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                    intent.putExtra("extra_pkgname", packName);
                }
                activity.startActivity(intent);
            } catch (Exception e) {
                // If the vendor screen cannot be started, the generic details screen is tried,
                // which shows its own toast on failure.
                new SettingsPermissionPage().launchPermissionPage(activity, packName);
            }
        }
    }

    public static abstract class PermissionPageFactory {

        public static PermissionPageLauncher createPageLauncher() {
            String manufacturer = Build.MANUFACTURER;
            // An empty manufacturer goes to the generic settings screen.
            if (TextUtils.isEmpty(manufacturer)) {
                return new SettingsPermissionPage();
            }
            // Lowercased so the switch matches regardless of how the manufacturer string is
            // capitalized.
            manufacturer = manufacturer.toLowerCase();
            Logger.info("PermissionPageCompat MANUFACTURER:" + manufacturer);
            switch (manufacturer) {
                case "xiaomi":
                    return new MiuiPermissionPage();
                default:
                    return new SettingsPermissionPage();
            }
        }
    }
}
