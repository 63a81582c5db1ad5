/*
 * Maps drawable resource names to int ids; instances cannot be created.
 */
package com.torrator.qingyan.core.webview;

public final class R$drawable {
    public static int animation_loading = 2131230875;
    public static int btn_blue_bg = 2131230983;
    public static int ic_network_error = 2131231333;
    public static int loading = 2131231981;

    private R$drawable() {
    }
}
