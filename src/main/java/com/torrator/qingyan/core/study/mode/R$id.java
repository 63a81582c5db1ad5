package com.torrator.qingyan.core.study.mode;

/**
 * View, navigation destination and action ID constants for the study mode screens, as non-final
 * ints that cannot be switch case labels.
 */
public final class R$id {
  public static int content_container = 2131362026;
  public static int et_login_phone = 2131362120;
  public static int ev_code_input_view = 2131362129;
  public static int fl_root = 2131362236;
  public static int guideline_left = 2131362312;
  public static int guideline_right = 2131362313;
  public static int iv_back = 2131362472;
  public static int iv_study_mode_status = 2131362641;
  public static int layout_actions = 2131362712;
  public static int layout_find_back_password = 2131362747;
  public static int layout_guide1 = 2131362748;
  public static int layout_guide2 = 2131362749;
  public static int layout_guide3 = 2131362750;
  public static int layout_title = 2131362792;
  public static int ll_login_phone = 2131362923;
  public static int ll_select_country_code = 2131362967;
  /**
   * Shares its name with R$navigation.nav_graph but has a different value, so the two cannot be
   * swapped.
   */
  public static int nav_graph = 2131363162;
  public static int nav_host_fragment = 2131363163;
  /**
   * navigation_study_mode_ entries name destinations; the to_ entries further down name actions.
   */
  public static int navigation_study_mode_bind_code = 2131363172;
  public static int navigation_study_mode_bind_phone = 2131363173;
  public static int navigation_study_mode_change_pwd = 2131363174;
  public static int navigation_study_mode_close = 2131363175;
  public static int navigation_study_mode_close_by_logout = 2131363176;
  public static int navigation_study_mode_confirm_new_pwd = 2131363177;
  public static int navigation_study_mode_confirm_pwd = 2131363178;
  public static int navigation_study_mode_off_guide = 2131363179;
  public static int navigation_study_mode_on_guide = 2131363180;
  public static int navigation_study_mode_open = 2131363181;
  public static int navigation_study_mode_setup_pwd = 2131363182;
  public static int navigation_study_mode_unbind_phone = 2131363183;
  public static int navigation_study_mode_update_new_pwd = 2131363184;
  public static int piv_code = 2131363242;
  public static int root_container = 2131363341;
  /**
   * Action IDs, each with its own value, separate from the destination IDs above.
   */
  public static int to_bind_code = 2131363581;
  public static int to_bind_phone = 2131363582;
  public static int to_change_pwd = 2131363583;
  public static int to_close_study_mode = 2131363584;
  public static int to_confirm_new_pwd = 2131363585;
  public static int to_confirm_pwd = 2131363586;
  public static int to_input_new_pwd = 2131363587;
  public static int to_setup_pwd = 2131363588;
  public static int to_unbind_phone = 2131363589;
  public static int tv_age = 2131363694;
  public static int tv_country_code_divider = 2131363765;
  public static int tv_desc = 2131363778;
  public static int tv_edit = 2131363789;
  public static int tv_find_back_password = 2131363803;
  public static int tv_knowledge = 2131363855;
  public static int tv_lock = 2131363858;
  public static int tv_login_btn = 2131363860;
  public static int tv_login_code_resend = 2131363861;
  public static int tv_login_code_tip = 2131363862;
  public static int tv_password_lost_tips = 2131363900;
  public static int tv_select_country_code = 2131363949;
  public static int tv_signout_submit = 2131363958;
  public static int tv_study_mode_status = 2131363963;
  public static int tv_submit = 2131363965;
  public static int tv_title = 2131363981;
  public static int tv_unbind = 2131364002;
  private R$id() {}
}
