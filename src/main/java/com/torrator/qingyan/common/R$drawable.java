package com.torrator.qingyan.common;

/**
 * Drawable resource IDs by name, with some images in plain and _night or _dark pairs. As the
 * fields are not final, they are read at run time rather than inlined, and they cannot serve as
 * switch case labels.
 */
public final class R$drawable {
  public static int bg_upgrade_vip_qingying = 2131230973;
  public static int bg_upgrade_vip_qingying_night = 2131230974;
  public static int btn_float_back = 2131230999;
  public static int btn_float_back_dark = 2131231000;
  public static int icon_float_btn_back = 2131231636;
  public static int icon_float_return_btn = 2131231637;
  public static int icon_vip_close = 2131231921;
  public static int icon_vip_cloud_bg = 2131231922;
  public static int icon_vip_pic_bg = 2131231928;
  public static int icon_vip_tip_submit = 2131231931;
  public static int share_icon = 2131232273;
  public static int utils_bg = 2131232328;
  public static int utils_loading_anim_progress = 2131232329;
  public static int utils_loading_pic = 2131232330;
  public static int vip_tip_close_bg = 2131232339;
  private R$drawable() {}
}
