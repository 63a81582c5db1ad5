/*
 * Finds the current process name and tells whether it is the main app process. From Android P the
 * name comes from Application.getProcessName. Earlier versions read /proc/self/cmdline, and any
 * read failure or empty result gives null.
 */
package app.util3;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;

import app.logging.Logger;

public abstract class ProcessUtils {
    public static String getProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            // cmdline ends arguments with NUL bytes, so the line read can carry trailing NULs.
            // trim removes them because they fall below the space character.
            String processName = bufferedReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                return processName.trim();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isMainProcess(Context context) {
        String currentProcessName = getProcessName();
        Logger.info("ProcessUtils", " currentProcessName:" + currentProcessName);
        // Exact match only: secondary processes named like "com.torrator.qingyan:xyz" are not main.
        return currentProcessName != null && currentProcessName.equals("com.torrator.qingyan"); // 主进程包名
    }
}
