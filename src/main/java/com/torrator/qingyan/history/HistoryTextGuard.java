/*
 * Cleans text for the history list so each value sits on one line within a per-role cap: 120 for
 * titles, 160 for subtitles and 16 for badges. Line breaks and tabs become spaces. Text over the
 * cap is cut by code points and given "...". sanitize rewrites a HistroyData row's header title,
 * XiaoZhi title and claw agent fields in place.
 */
package com.torrator.qingyan.history;

import android.text.TextUtils;

import com.torrator.qingyan.bean.history.ClawAgentData;
import com.torrator.qingyan.bean.history.XiaoZhiHistoryData;

public final class HistoryTextGuard {
    public static final int MAX_TITLE_LENGTH = 120;
    public static final int MAX_SUBTITLE_LENGTH = 160;
    public static final int MAX_BADGE_LENGTH = 16;

    private static final String ELLIPSIS = "...";

    private HistoryTextGuard() {
    }

    public static String title(String text) {
        return limit(text, MAX_TITLE_LENGTH);
    }

    public static String subtitle(String text) {
        return limit(text, MAX_SUBTITLE_LENGTH);
    }

    public static String badge(String text) {
        return limit(text, MAX_BADGE_LENGTH);
    }

    /**
     * Mutates the row and its nested objects in place and skips a null XiaoZhi or claw object. Any
     * null or empty field it does touch comes back as "", so those fields are never null
     * afterwards.
     */
    public static void sanitize(HistroyData data) {
        if (data == null) {
            return;
        }
        data.headerTitle = title(data.headerTitle);
        XiaoZhiHistoryData xiaoZhiHistoryData = data.xiaoZhiHistoryData;
        if (xiaoZhiHistoryData != null) {
            xiaoZhiHistoryData.title = title(xiaoZhiHistoryData.title);
        }
        ClawAgentData.ClawData clawData = data.data;
        if (clawData != null) {
            clawData.title = title(clawData.title);
            clawData.name = title(clawData.name);
            clawData.description = subtitle(clawData.description);
            clawData.badge = badge(clawData.badge);
        }
    }

    /**
     * The check uses UTF-16 length, but the cut counts code points, and the "..." is added on top.
     * For example, a 130-char title with cap 120 becomes 120 code points plus "...", which is 123
     * chars.
     */
    public static String limit(String text, int maxLength) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String normalized = normalizeOneLine(text);
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        return substringByCodePoint(normalized, maxLength) + ELLIPSIS;
    }

    // Replaces line breaks and tabs with spaces; only copies the string when something changes
    private static String normalizeOneLine(String text) {
        // Stays null until the first tab or line break, so text with neither is returned as the
        // same instance.
        StringBuilder builder = null;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            char replacement = ch == '\n' || ch == '\r' || ch == '\t' ? ' ' : ch;
            if (builder != null) {
                builder.append(replacement);
            } else if (replacement != ch) {
                builder = new StringBuilder(length);
                // Copies the unchanged prefix before the first replaced char.
                builder.append(text, 0, i);
                builder.append(replacement);
            }
        }
        return builder != null ? builder.toString() : text;
    }

    // Cuts after maxLength code points so surrogate pairs are not split
    private static String substringByCodePoint(String text, int maxLength) {
        int count = 0;
        int index = 0;
        int length = text.length();
        // Also stops at the end of the text, so a cap beyond the string's code point count returns
        // the whole string.
        while (index < length && count < maxLength) {
            index = text.offsetByCodePoints(index, 1);
            count++;
        }
        return text.substring(0, index);
    }
}
