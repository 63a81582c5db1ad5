package com.torrator.qingyan.core.domain;

/**
 * Loading and toast view IDs whose names and values match those in the common package's R$id.
 */
public final class R$id {
  public static int loading_background_layout = 2131363023;
  public static int loading_dialog_title = 2131363024;
  public static int loading_progress_bar = 2131363025;
  public static int tv_toast_text = 2131363986;
  private R$id() {}
}
