/*
 * Maps view id names to int ids. These include layout_root, tv_neterror and ll_webview_refresh,
 * the names NetworkErrorView looks up after inflating its layout. The private constructor blocks
 * instances.
 */
package com.torrator.qingyan.core.webview;

public final class R$id {
    public static int clContainer = 2131361999;
    public static int iv_ing = 2131362559;
    public static int layout_root = 2131362779;
    public static int ll_webview_refresh = 2131363014;
    public static int progress_bar = 2131363253;
    public static int progress_bar_ll = 2131363254;
    public static int tv_loading_text = 2131363857;
    public static int tv_login_btn = 2131363860;
    public static int tv_neterror = 2131363884;
    public static int v_amwebview_network_error = 2131364049;
    public static int wv_amwebview_webview = 2131364153;

    private R$id() {
    }
}
