package com.torrator.qingyan.core.study.mode;

/**
 * Drawable IDs for the study mode screens as non-final ints, so they cannot be switch case labels.
 * Several images come in normal, dark, disabled or on/off pairs, each with its own ID.
 */
public final class R$drawable {
  public static int btn_bindphone_dark_bg = 2131230978;
  public static int btn_bindphone_focus_bg = 2131230979;
  public static int btn_bindphone_normal_bg = 2131230980;
  public static int btn_feedback_disabled_bg = 2131230996;
  public static int btn_feedback_normal_bg = 2131230997;
  public static int btn_feedback_shape = 2131230998;
  /**
   * Study mode buttons have separate normal, dark, disabled and unbind backgrounds alongside
   * btn_study_mode_shape.
   */
  public static int btn_study_mode_dark_bg = 2131231018;
  public static int btn_study_mode_disabled_bg = 2131231019;
  public static int btn_study_mode_normal_bg = 2131231020;
  public static int btn_study_mode_shape = 2131231021;
  public static int btn_study_mode_unbind_bg = 2131231022;
  public static int btn_study_mode_unbind_dark_bg = 2131231023;
  /**
   * Each btn_submit_ suffix has one plain entry and matching normal and disabled _bg entries, in
   * both dark and light sets.
   */
  public static int btn_submit_dark_disabled_r24_bg = 2131231025;
  public static int btn_submit_dark_disabled_r68_bg = 2131231026;
  public static int btn_submit_dark_normal_r24_bg = 2131231027;
  public static int btn_submit_dark_normal_r68_bg = 2131231028;
  public static int btn_submit_dark_r24 = 2131231029;
  public static int btn_submit_dark_r68 = 2131231030;
  public static int btn_submit_light_disabled_r24_bg = 2131231031;
  public static int btn_submit_light_disabled_r999_bg = 2131231032;
  public static int btn_submit_light_normal_r24_bg = 2131231033;
  public static int btn_submit_light_normal_r999_bg = 2131231034;
  public static int btn_submit_light_r24 = 2131231035;
  public static int btn_submit_light_r999 = 2131231036;
  public static int ic_back = 2131231231;
  public static int icon_login_down = 2131231735;
  public static int icon_study_mode_guide_age = 2131231846;
  public static int icon_study_mode_guide_knowledge = 2131231847;
  public static int icon_study_mode_guide_lock = 2131231848;
  public static int icon_study_mode_off = 2131231849;
  public static int icon_study_mode_off_dark = 2131231850;
  /**
   * The on and off status icons each have a _dark twin with a separate ID.
   */
  public static int icon_study_mode_on = 2131231851;
  public static int icon_study_mode_on_dark = 2131231852;
  public static int verification_edit_dark_error = 2131232334;
  public static int verification_edit_dark_focus = 2131232335;
  public static int verification_edit_dark_normal = 2131232336;
  private R$drawable() {}
}
