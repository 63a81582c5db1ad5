package com.torrator.qingyan.common;

/**
 * Color resource IDs by name; the fields are not final, so they cannot be used as switch case
 * labels.
 */
public final class R$color {
  public static int btn_color = 2131099736;
  public static int text_color = 2131100462;
  private R$color() {}
}
