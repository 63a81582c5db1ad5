package com.torrator.qingyan.common;

/**
 * View ID constants by name for the alert, loading, toast, floating back button and cloud submit
 * views; the fields are not final, so they cannot be switch case labels.
 */
public final class R$id {
  public static int alert_cancle_btn = 2131361874;
  public static int alert_copy_btn = 2131361875;
  public static int iv_bg = 2131362475;
  public static int iv_float_back = 2131362533;
  public static int loading_background_layout = 2131363023;
  public static int loading_dialog_title = 2131363024;
  public static int loading_progress_bar = 2131363025;
  public static int tv_back = 2131363728;
  public static int tv_cloud_submit = 2131363756;
  public static int tv_toast_text = 2131363986;
  public static int view_alert_parent = 2131364086;
  private R$id() {}
}
