/*
 * Maps the is_only_copy attribute name to an int id; the class cannot be instantiated.
 */
package com.torrator.qingyan.core.webview;

public final class R$attr {
    public static int is_only_copy = 2130969181;

    private R$attr() {
    }
}
