package com.torrator.qingyan.feature.login;

/**
 * Integer ids for nine layout resources, the kind of value a layout inflater takes. The fields are
 * non-final and read at runtime.
 */
public final class R$layout {
  public static int activity_area_select = 2131558436;

  public static int activity_bind_phone = 2131558438;

  public static int activity_bindphonecode_check = 2131558439;

  public static int activity_fly_login = 2131558461;

  public static int activity_login = 2131558474;

  public static int fly_privacy_dialog = 2131558574;

  public static int fragment_login = 2131558611;

  public static int fragment_login_check = 2131558612;

  public static int item_area = 2131558652;

  private R$layout() {
  }
}
