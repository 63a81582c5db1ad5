package com.torrator.qingyan.common;

/**
 * Layout resource IDs; view_float_return_btn has a _dark sibling layout with its own ID.
 */
public final class R$layout {
  public static int loading_dialog_layout = 2131558708;
  public static int toast_layout = 2131558836;
  public static int view_alert_title = 2131558853;
  public static int view_float_return_btn = 2131558861;
  public static int view_float_return_btn_dark = 2131558862;
  public static int view_vip_tip_layout = 2131558878;
  private R$layout() {}
}
