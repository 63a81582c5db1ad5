/*
 * Integer ids for color resources. Two ids, phone_code_resend and phone_code_tip, each have a
 * _dark partner, and nothing in this class picks between the two members of a pair.
 */
package com.torrator.qingyan.feature.login;

public final class R$color {
  public static int blue = 2131099724;

  public static int engine_text = 2131099857;

  public static int gray = 2131099870;

  public static int other_phone_login = 2131100374;

  public static int phone_code_resend = 2131100394;

  public static int phone_code_resend_dark = 2131100395;

  public static int phone_code_tip = 2131100396;

  public static int phone_code_tip_dark = 2131100397;

  public static int text_Blue1 = 2131100455;

  public static int white = 2131100520;

  private R$color() {
  }
}
