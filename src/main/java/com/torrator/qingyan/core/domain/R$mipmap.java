package com.torrator.qingyan.core.domain;

/**
 * Launcher icon IDs with the same names and values as in the common package's R$mipmap.
 */
public final class R$mipmap {
  public static int ic_launcher = 2131689482;
  public static int ic_launcher_foreground = 2131689483;
  public static int ic_launcher_round = 2131689484;
  private R$mipmap() {}
}
