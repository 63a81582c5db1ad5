/*
 * Maps colour resource names to int ids as static fields; the private constructor prevents
 * instances.
 */
package com.torrator.qingyan.core.webview;

public final class R$color {
    public static int background = 2131099701;
    public static int black = 2131099718;
    public static int black_with_70_alpha = 2131099723;
    public static int qingying_black = 2131100412;
    public static int transparent = 2131100469;
    public static int white = 2131100520;

    private R$color() {
    }
}
