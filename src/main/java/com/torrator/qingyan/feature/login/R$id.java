package com.torrator.qingyan.feature.login;

/**
 * Integer ids for views, listed in ascending value and read at runtime since the fields are
 * non-final. A lookup with one of them finds a view only in an inflated hierarchy whose views
 * carry that id. The same id value can appear in more than one layout.
 */
public final class R$id {
  public static int cb_privacy_checkbox = 2131361976;

  public static int et_login_code = 2131362118;

  public static int et_login_phone = 2131362120;

  public static int et_search = 2131362125;

  public static int ev_code_input_view = 2131362129;

  public static int fl_login_content = 2131362232;

  public static int fl_root = 2131362236;

  /**
   * fly_arrow_to_code, fly_arrow_to_onekey, fly_switch_to_code and fly_switch_to_onekey are four
   * distinct values, so each names its own view even though the names pair up.
   */
  public static int fly_arrow_to_code = 2131362245;

  public static int fly_arrow_to_onekey = 2131362246;

  public static int fly_back = 2131362247;

  public static int fly_btn_getcode = 2131362248;

  public static int fly_btn_onekey = 2131362249;

  /**
   * Several ids share the check stem: fly_check, fly_check_tip, fly_privacy_check and
   * cb_privacy_checkbox at the top. Each value is distinct, so code must use the one its layout
   * declares.
   */
  public static int fly_check = 2131362250;

  public static int fly_check_tip = 2131362251;

  public static int fly_chevron = 2131362252;

  public static int fly_close = 2131362253;

  public static int fly_code = 2131362254;

  public static int fly_code_input = 2131362255;

  public static int fly_code_resend = 2131362256;

  public static int fly_country = 2131362257;

  public static int fly_country_code = 2131362258;

  /**
   * The five fly_dialog_* ids run consecutively from fly_dialog_body to fly_dialog_title.
   */
  public static int fly_dialog_body = 2131362259;

  public static int fly_dialog_btn = 2131362260;

  public static int fly_dialog_card = 2131362261;

  public static int fly_dialog_root = 2131362262;

  public static int fly_dialog_title = 2131362263;

  public static int fly_help = 2131362264;

  public static int fly_mask = 2131362265;

  public static int fly_nation = 2131362266;

  public static int fly_onekey = 2131362267;

  public static int fly_operator = 2131362268;

  /**
   * fly_phone through fly_phone_tip form a block of five consecutive ids.
   */
  public static int fly_phone = 2131362269;

  public static int fly_phone_box = 2131362270;

  public static int fly_phone_divider = 2131362271;

  public static int fly_phone_input = 2131362272;

  public static int fly_phone_tip = 2131362273;

  public static int fly_privacy_box = 2131362274;

  public static int fly_privacy_check = 2131362275;

  public static int fly_privacy_text = 2131362276;

  /**
   * fly_root, fl_root and fly_dialog_root are three different values, so a root lookup succeeds
   * only with the id of the layout actually inflated.
   */
  public static int fly_root = 2131362277;

  public static int fly_sheet = 2131362278;

  public static int fly_social = 2131362279;

  public static int fly_switch_to_code = 2131362280;

  public static int fly_switch_to_onekey = 2131362281;

  public static int fly_title = 2131362282;

  public static int fly_wechat = 2131362283;

  public static int img_back = 2131362345;

  public static int img_line = 2131362348;

  public static int img_search = 2131362349;

  public static int iv_loading = 2131362563;

  public static int iv_login_back = 2131362564;

  public static int iv_login_nationauth = 2131362565;

  public static int iv_login_wechat = 2131362566;

  public static int iv_right = 2131362622;

  public static int ll_go_directlogin = 2131362899;

  public static int ll_login = 2131362921;

  public static int ll_login_help = 2131362922;

  public static int ll_login_phone = 2131362923;

  public static int ll_privacy_checkbox = 2131362953;

  public static int ll_select_country_code = 2131362967;

  public static int lv_area = 2131363032;

  /**
   * number and text are short, general names but still single ids, and any layout that reuses them
   * gets these same values.
   */
  public static int number = 2131363208;

  public static int sb_index = 2131363383;

  public static int text = 2131363551;

  public static int tv_login_about = 2131363859;

  public static int tv_login_btn = 2131363860;

  /**
   * tv_login_about through tv_login_phone_tip are six consecutive values.
   */
  public static int tv_login_code_resend = 2131363861;

  public static int tv_login_code_tip = 2131363862;

  public static int tv_login_feedback = 2131363863;

  public static int tv_login_phone_tip = 2131363864;

  public static int tv_privacy = 2131363923;

  public static int tv_select_country_code = 2131363949;

  public static int tv_signout_submit = 2131363958;

  /**
   * txt_name, txt_num and txt_tag are consecutive, then txt_tittle skips one value.
   */
  public static int txt_name = 2131364036;

  public static int txt_num = 2131364037;

  public static int txt_tag = 2131364038;

  public static int txt_tittle = 2131364040;

  /**
   * Private constructor: the class only groups static ids and nothing here instantiates it.
   */
  private R$id() {
  }
}
