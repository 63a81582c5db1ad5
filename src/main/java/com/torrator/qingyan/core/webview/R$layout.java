/*
 * Maps layout names to int ids, including view_network_error, which NetworkErrorView inflates.
 */
package com.torrator.qingyan.core.webview;

public final class R$layout {
    public static int view_amwebview = 2131558854;
    public static int view_network_error = 2131558871;

    private R$layout() {
    }
}
