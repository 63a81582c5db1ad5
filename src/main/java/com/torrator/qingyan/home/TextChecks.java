package com.torrator.qingyan.home;

import android.text.TextUtils;

/** A value from the page or an intent is usable when it is not empty and not the text "null". */
public class TextChecks {

    public static boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value.trim());
    }
}
