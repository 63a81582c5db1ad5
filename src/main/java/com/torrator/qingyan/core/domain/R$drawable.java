package com.torrator.qingyan.core.domain;

/**
 * Loading drawable IDs with the same names and values as in the common package's R$drawable.
 */
public final class R$drawable {
  public static int utils_bg = 2131232328;
  public static int utils_loading_anim_progress = 2131232329;
  public static int utils_loading_pic = 2131232330;
  private R$drawable() {}
}
