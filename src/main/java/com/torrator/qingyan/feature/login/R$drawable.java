/*
 * Integer ids for drawable resources, listed in ascending order of value. The fields are static
 * but not final, so they are not compile-time constants: code reads them when it runs, and they
 * cannot serve as switch case labels. The private constructor at the end blocks instances, so the
 * class only holds ids.
 */
package com.torrator.qingyan.feature.login;

public final class R$drawable {
  public static int bg_popup_btn = 2131230958;

  public static int btn_bindphone_focus_bg = 2131230979;

  public static int btn_bindphone_normal_bg = 2131230980;

  public static int btn_blue5_bg = 2131230982;

  public static int btn_blue_bg = 2131230983;

  public static int btn_feedback_shape = 2131230998;

  public static int btn_phone_error_bg = 2131231007;

  public static int btn_phone_focus_bg = 2131231008;

  public static int btn_phone_normal_bg = 2131231009;

  public static int checkbox_style = 2131231062;

  public static int direct_login_bg = 2131231082;

  public static int direct_login_loading = 2131231083;

  /**
   * Values run consecutively from fly_arrow_left through fly_sheet_bg_dark, a block of
   * twenty-eight ids with no gaps.
   */
  public static int fly_arrow_left = 2131231173;

  public static int fly_arrow_right = 2131231174;

  public static int fly_btn_main = 2131231175;

  /**
   * The next six fields form one group: fly_checkbox, then _dark, _off, _off_dark, _on and
   * _on_dark. Each is its own value, so code must name the exact variant it wants.
   */
  public static int fly_checkbox = 2131231176;

  public static int fly_checkbox_dark = 2131231177;

  public static int fly_checkbox_off = 2131231178;

  public static int fly_checkbox_off_dark = 2131231179;

  public static int fly_checkbox_on = 2131231180;

  public static int fly_checkbox_on_dark = 2131231181;

  public static int fly_chevron_down = 2131231182;

  public static int fly_close_bg = 2131231183;

  public static int fly_close_bg_dark = 2131231184;

  /**
   * The error, focus and normal suffixes used here also form sets of three in btn_phone_*_bg above
   * and in verification_edit_bg_* near the end.
   */
  public static int fly_code_box_error = 2131231185;

  public static int fly_code_box_focus = 2131231186;

  public static int fly_code_box_normal = 2131231187;

  public static int fly_cursor = 2131231188;

  public static int fly_cursor_code = 2131231189;

  public static int fly_dialog_bg = 2131231190;

  public static int fly_dialog_bg_dark = 2131231191;

  /**
   * Each of the three fly_loading_* ids is followed by an _anim id with the same stem, one value
   * higher.
   */
  public static int fly_loading_dark = 2131231192;

  public static int fly_loading_dark_anim = 2131231193;

  public static int fly_loading_link = 2131231194;

  public static int fly_loading_link_anim = 2131231195;

  public static int fly_loading_white = 2131231196;

  public static int fly_loading_white_anim = 2131231197;

  public static int fly_phone_pill = 2131231198;

  public static int fly_sheet_bg = 2131231199;

  public static int fly_sheet_bg_dark = 2131231200;

  /**
   * From ic_back onward the values are no longer consecutive, so the gap between two ids says
   * nothing about how their resources relate.
   */
  public static int ic_back = 2131231231;

  public static int ic_launcher_background = 2131231315;

  public static int ic_right_blue = 2131231355;

  public static int ic_splash = 2131231369;

  public static int ic_title_search = 2131231386;

  public static int icon_answer_phone = 2131231488;

  public static int icon_lastlogin_tag = 2131231714;

  public static int icon_lastlogin_up_tag = 2131231715;

  public static int icon_login_close_new = 2131231734;

  public static int icon_login_down = 2131231735;

  public static int icon_login_nation = 2131231736;

  public static int icon_nation_login_right = 2131231763;

  public static int icon_phone_call = 2131231785;

  public static int icon_wechat = 2131231950;

  public static int login_btn_bg = 2131231982;

  public static int login_check = 2131231983;

  public static int login_loading = 2131231984;

  public static int login_title_logo = 2131231985;

  public static int login_uncheck = 2131231986;

  /**
   * The three shape_chat_code_* ids cover bottom, parent and top, and shape_login_nation has a
   * _dark partner. shape_black_bg and shape_white_bg stand alone.
   */
  public static int shape_black_bg = 2131232126;

  public static int shape_chat_code_bottom_bg = 2131232132;

  public static int shape_chat_code_parent_bg = 2131232133;

  public static int shape_chat_code_top_bg = 2131232134;

  public static int shape_login_nation = 2131232189;

  public static int shape_login_nation_dark = 2131232190;

  public static int shape_white_bg = 2131232271;

  public static int verification_edit_bg_error = 2131232331;

  public static int verification_edit_bg_focus = 2131232332;

  public static int verification_edit_bg_normal = 2131232333;

  /**
   * Private, and nothing in the class calls it, so no instance is made and every member is used
   * statically.
   */
  private R$drawable() {
  }
}
