package com.torrator.qingyan.home;

/**
 * Which chat page a chat mode (an agent's or a conversation's chat_mode) needs. The special
 * modes (PPT, poster, research, code, illustration, data analysis: PptModelHelper) have their own
 * views in the older native/H5 chat page, for signed-in users; every other mode opens on the
 * Flutter home.
 */
public final class ChatModeViews {
    private ChatModeViews() {
    }

    public static boolean isLegacyMode(String mode) {
        return PptModelHelper.isSpecialMode(mode);
    }

    public static boolean needLogin(String mode) {
        return isLegacyMode(mode);
    }
}
