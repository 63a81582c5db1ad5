/*
 * Small string helpers. encodeSpaces turns "[" and "]" into two special space characters, and
 * removeSpecialSpaces deletes those same characters, so encoding and then cleaning removes the
 * brackets instead of restoring them.
 */
package app.util;

import android.text.TextUtils;

public abstract class StringUtils {

    public static Boolean isEmptyOrNull(String str) {
        // Returns a boxed Boolean that is never null; a string made only of spaces is not empty.
        return str == null || str.equals("") ? true : false;
    }

    public static boolean isBlank(String str) {
        if (TextUtils.isEmpty(str)) {
            return true;
        }

        // Only "\n" is removed, so "\n\n" counts as blank, while " " or "\r\n" does not.
        String trim = str.replace("\n", "");
        return TextUtils.isEmpty(trim);
    }

    public static String removeSpecialSpaces(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        str = str.replace("\u00a0", "");
        str = str.replace("\u2006", "");
        return str;
    }

    public static String encodeSpaces(String input) {
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        // 将 "[" 替换为不换行空格
        String firstReplacement = input.replace("[", "\u00a0");
        // 将 "]" 替换为六分之一空格
        firstReplacement = firstReplacement.replace("]", "\u2006");

        return firstReplacement;
    }
}
