/*
 * Integer ids for three animation resources; the fields are non-final, so they are read at
 * runtime.
 */
package com.torrator.qingyan.feature.login;

public final class R$anim {
  public static int fly_loading_rotate = 2130771999;

  public static int slide_in_bottom = 2130772022;

  public static int slide_out_bottom = 2130772026;

  private R$anim() {
  }
}
