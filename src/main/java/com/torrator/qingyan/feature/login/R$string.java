package com.torrator.qingyan.feature.login;

/**
 * Integer ids for seven string resources. Turning one into text needs a Resources or Context
 * lookup, which this class does not do.
 */
public final class R$string {
  public static int about_title = 2131951643;

  public static int about_url = 2131951644;

  public static int area_select_json_name = 2131951785;

  public static int feedback_title = 2131951949;

  public static int llj_call_error_multi_device_login = 2131951983;

  public static int login_tip = 2131951990;

  public static int privacy_checked_tips = 2131952146;

  private R$string() {
  }
}
