package com.torrator.qingyan.core.study.mode;

/**
 * Slide animation IDs for left and right, in and out, as non-final ints.
 */
public final class R$anim {
  public static int slide_in_left = 2130772023;
  public static int slide_in_right = 2130772024;
  public static int slide_out_left = 2130772028;
  public static int slide_out_right = 2130772029;
  private R$anim() {}
}
