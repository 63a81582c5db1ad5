/*
 * AMWebview is a one-entry attribute array whose element equals is_only_copy in R$attr, and
 * AMWebview_is_only_copy is its index, 0.
 */
package com.torrator.qingyan.core.webview;

public final class R$styleable {
    public static int AMWebview_is_only_copy = 0;
    public static int[] AMWebview = {2130969181};

    private R$styleable() {
    }
}
