/*
 * Answers device-family questions from Build.MANUFACTURER, Build.BRAND and Build.MODEL. Vendor
 * names are compared without regard to case, and model codes must match exactly.
 */
package app.util;

import android.os.Build;

import app.logging.Logger;

public abstract class DeviceChecks {

    public static boolean isXiaomi() {
        String DEVICE_XIAOMI = "xiaomi";
        String manufacturer = Build.MANUFACTURER;
        Logger.debug("DeviceUtils manufacturer:" + manufacturer);
        // Calling equalsIgnoreCase on the constant means a null manufacturer just returns false.
        return DEVICE_XIAOMI.equalsIgnoreCase(manufacturer);
    }

    public static boolean isOppoPgfm10() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("OPPO") && Build.MODEL
                .equals("PGFM10");
    }

    public static boolean isRedmi() {
        String DEVICE_REDMI = "redmi";
        String brand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        if (brand != null) {
            brand = brand.toLowerCase();
        }
        if (manufacturer != null) {
            manufacturer = manufacturer.toLowerCase();
        }
        // Matches a substring in either field after lowercasing, so a brand that merely contains
        // the word also counts. && binds tighter than ||, so each null check guards only its own
        // field.
        return brand != null && brand.contains(DEVICE_REDMI) || manufacturer != null && manufacturer.contains
                (DEVICE_REDMI);
    }

    public static boolean isHuawei() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    }

    public static boolean isHuaweiSpecialModel() {
        // Model codes are compared exactly, so a different suffix or letter case does not match.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && (Build.MODEL.equals
                ("ALN-AL00") || Build.MODEL.equals("BRA-AL00"));
    }
}
