/*
 * Maps drawable resource names to int IDs, one public static field per name, inside a class that
 * cannot be instantiated. No method runs here: a caller reads a field such as R$drawable.ic_back
 * and passes the int to a platform lookup, which returns the drawable. The fields are static but
 * not final, so they are not compile-time constants, and other classes fetch each value when their
 * code runs instead of having it copied in at compile time. The first read of any field triggers
 * class initialization, which runs every initializer in declared order. No other call has to come
 * first.
 */
package com.torrator.qingyan;

/**
 * Holds one int ID for each drawable resource of the com.torrator.qingyan package. Each field's
 * name is the resource name, and its value is the ID that the platform's Resources lookups take.
 * The JVM names the nested class R.drawable as R$drawable, so Java sources write these as
 * R.drawable.name. Every value here is distinct, and the values rise strictly in the order the
 * fields are listed. Keep both rules when adding an entry: two names sharing one value would both
 * resolve to the same drawable.
 */
public final class R$drawable {

  /**
   * This is the only constructor and it is private, so nothing outside this class can create an
   * instance. Every member is static and reached through the class name, so an instance would
   * carry no data. With the class also declared final, the static fields are the class's only
   * usable surface.
   */
  private R$drawable() {}

  /**
   * Holds the smallest value here, 2131230818, while the last field, white_signout_style, holds
   * the largest, 2131232350. The range between them covers 2131232350 - 2131230818 + 1 = 1533
   * values, and the 999 fields use 999 of them, leaving 534 unnamed. A value inside the range is
   * therefore not proof that any field declares it.
   */
  public static int agent_list_edit_text_cursor_color = 2131230818;

  /**
   * Exactly one above agent_list_edit_text_cursor_color (2131230818 + 1 = 2131230819). A new name
   * cannot go between these two without renumbering one of them, because the ascending order
   * leaves no free int in between.
   */
  public static int agreen_btn = 2131230819;

  /**
   * Jumps 17 from agreen_btn (2131230819 to 2131230836), so the 16 values 2131230820 through
   * 2131230835 belong to no field in this class. Nothing here relies on the values being
   * contiguous.
   */
  public static int alert_btn_dark_mode = 2131230836;

  public static int alert_btn_left_dark_mode = 2131230839;

  public static int alert_btn_left_sel_dark_mode = 2131230842;

  public static int alert_btn_right = 2131230846;

  /**
   * A separate entry two above alert_btn_right (2131230846 to 2131230848), with 2131230847 unnamed
   * between them. Nothing in this class ties the two names together, so passing one in place of
   * the other to a lookup asks for a different resource.
   */
  public static int alert_btn_right_dark_mode = 2131230848;

  public static int alert_btn_right_sel = 2131230849;

  public static int alert_btn_right_sel_dark_mode = 2131230851;

  public static int alert_btn_sel_dark_mode = 2131230854;

  /**
   * Like every field here, this one is static but not final, so any code can assign it. After such
   * an assignment every later read, from any class, returns the new value. A copy taken into a
   * local variable before the assignment keeps the old one.
   */
  public static int alert_dialog_btn_audit_success_selector = 2131230857;

  public static int alert_dialog_left_selector_dark_mode = 2131230865;

  public static int alert_dialog_right_dark_mode_selector = 2131230866;

  public static int alert_dialog_selector_dark_mode = 2131230869;

  /**
   * Five above alert_dialog_selector_dark_mode (2131230869 to 2131230874), leaving four unnamed
   * values. Each field's value is fixed by its own initializer, so a name inserted here would take
   * one of 2131230870 to 2131230873 and leave every later entry untouched.
   */
  public static int anim_run_load = 2131230874;

  public static int animation_loading = 2131230875;

  public static int at_agent_input_bg = 2131230876;

  public static int avatar_bg_vip = 2131230877;

  public static int avatar_bg_vip_no = 2131230878;

  /**
   * The digits and letters after bg_16_ are part of the identifier itself. A lookup by name
   * matches the whole string, so changing any character gives a name this class does not declare.
   */
  public static int bg_16_0a1a2029 = 2131230881;

  public static int bg_16_29e7e8e9 = 2131230882;

  public static int bg_20_222 = 2131230883;

  public static int bg_20_fff = 2131230884;

  /**
   * bg_20_fff and this field take the consecutive values 2131230884 and 2131230885. A name listed
   * between them would have no value left that is both unused and in ascending order.
   */
  public static int bg_70border_12white = 2131230885;

  public static int bg_agent_more_add_btn = 2131230886;

  public static int bg_agent_task_level2_tag = 2131230887;

  public static int bg_agent_task_option_container = 2131230888;

  public static int bg_agent_task_tag_selected = 2131230889;

  public static int bg_agent_task_tag_unselected = 2131230890;

  public static int bg_agent_usage_tip = 2131230891;

  public static int bg_agentmore_channel_feishu = 2131230892;

  public static int bg_agentmore_channel_topic = 2131230893;

  public static int bg_agentmore_channel_wechat = 2131230894;

  public static int bg_agentmore_expired_tag = 2131230895;

  public static int bg_agentmore_header_action = 2131230896;

  public static int bg_btn_cancel_gray = 2131230897;

  public static int bg_btn_claw_keep = 2131230898;

  public static int bg_btn_confirm_red = 2131230899;

  public static int bg_btn_keep_ta = 2131230900;

  public static int bg_btn_keep_ta_dark = 2131230901;

  /**
   * The field is not final, so it is not a constant expression and cannot appear as a case label
   * in a switch. Code that branches on this ID has to compare it with == in an if. Declaring the
   * field final would change that, and the compiler would then copy 2131230902 into each class
   * that reads it.
   */
  public static int bg_btn_login_round = 2131230902;

  public static int bg_btn_login_round_dark = 2131230903;

  public static int bg_btn_pay_confirm_ok = 2131230904;

  public static int bg_btn_pay_confirm_ok_dark = 2131230905;

  public static int bg_btn_upgrade_svip = 2131230906;

  public static int bg_button_grey3_radius32 = 2131230907;

  /**
   * Six above bg_button_grey3_radius32 (2131230907 to 2131230913). The five values 2131230908 to
   * 2131230912 between them are unnamed.
   */
  public static int bg_card_round = 2131230913;

  public static int bg_card_round_dark = 2131230914;

  public static int bg_card_white_bottom = 2131230915;

  public static int bg_card_white_middle = 2131230916;

  public static int bg_card_white_round = 2131230917;

  public static int bg_card_white_top = 2131230918;

  public static int bg_choose_sex = 2131230919;

  public static int bg_choose_sex_normal = 2131230920;

  public static int bg_choose_sex_selected = 2131230921;

  public static int bg_circle_border = 2131230922;

  public static int bg_claw_item_normal = 2131230923;

  public static int bg_claw_item_normal_dark = 2131230924;

  public static int bg_claw_item_selected = 2131230925;

  public static int bg_claw_item_selected_dark = 2131230926;

  public static int bg_claw_reward_button = 2131230927;

  public static int bg_claw_reward_card = 2131230928;

  public static int bg_claw_reward_dialog = 2131230929;

  public static int bg_color_333_radius70 = 2131230930;

  public static int bg_color_e6333333_radius16 = 2131230931;

  public static int bg_color_white_raduis122 = 2131230932;

  /**
   * Two above bg_color_white_raduis122, leaving 2131230933 as the only free value between them. A
   * name inserted at this point would have to take exactly that value to keep the order.
   */
  public static int bg_corner10_grey4 = 2131230934;

  public static int bg_create_menu_popup = 2131230935;

  public static int bg_create_topic_cancel = 2131230936;

  public static int bg_create_topic_close_btn = 2131230937;

  public static int bg_create_topic_primary = 2131230938;

  public static int bg_create_topic_sheet = 2131230939;

  public static int bg_dialog_pay_confirm = 2131230940;

  public static int bg_edit_profile_btn = 2131230941;

  public static int bg_file_operate_item = 2131230942;

  public static int bg_grade_select = 2131230943;

  public static int bg_grade_select_night = 2131230944;

  public static int bg_history_checkbox = 2131230945;

  public static int bg_history_checkbox_dark = 2131230946;

  public static int bg_history_dialog = 2131230947;

  public static int bg_history_header = 2131230948;

  public static int bg_history_header_dark = 2131230949;

  public static int bg_llj_digital_retry = 2131230950;

  public static int bg_llj_input = 2131230951;

  public static int bg_llj_input_dialog = 2131230952;

  public static int bg_llj_video_return = 2131230953;

  public static int bg_memory_list = 2131230954;

  public static int bg_memory_save_state = 2131230955;

  /**
   * Three above bg_memory_save_state (2131230955 to 2131230958), so 2131230956 and 2131230957 are
   * unnamed. The difference between neighbours carries no meaning that code here depends on.
   */
  public static int bg_popup_btn = 2131230958;

  public static int bg_popup_btn_dark = 2131230959;

  public static int bg_popup_white = 2131230960;

  public static int bg_popup_window = 2131230961;

  public static int bg_red1_corner60 = 2131230962;

  public static int bg_reference_item_selected = 2131230963;

  public static int bg_rename_bottom_sheet = 2131230964;

  public static int bg_rename_btn_cancel = 2131230965;

  public static int bg_rename_btn_confirm = 2131230966;

  public static int bg_rename_close_btn = 2131230967;

  public static int bg_rename_input = 2131230968;

  public static int bg_showcase_pill_button = 2131230970;

  public static int bg_tooltip_red = 2131230971;

  public static int bg_unread = 2131230972;

  /**
   * bg_unread holds 2131230972, so 2131230973 and 2131230974 lie unused below this field's
   * 2131230975.
   */
  public static int bg_white_corner16 = 2131230975;

  public static int black_bk_style = 2131230976;

  public static int btn_bindphone_focus_bg = 2131230979;

  public static int btn_bindphone_normal_bg = 2131230980;

  public static int btn_black_bg = 2131230981;

  public static int btn_blue5_bg = 2131230982;

  public static int btn_blue_bg = 2131230983;

  public static int btn_blue_style = 2131230984;

  /**
   * When an ID such as 2131230989 is boxed, for example as a key in a HashMap<Integer, ...>, it
   * falls outside the -128 to 127 range that Integer.valueOf must cache. Two boxed copies compared
   * with == can then be different objects. Comparing with equals, or unboxing first, compares the
   * values.
   */
  public static int btn_cloud_submit_bg = 2131230989;

  public static int btn_cloud_submit_enble_bg = 2131230990;

  public static int btn_cloud_submit_selector = 2131230991;

  public static int btn_content_circle_black = 2131230992;

  public static int btn_content_circle_white = 2131230993;

  public static int btn_evaluate_normal_bg = 2131230994;

  public static int btn_evaluate_shape = 2131230995;

  public static int btn_feedback_disabled_bg = 2131230996;

  public static int btn_feedback_normal_bg = 2131230997;

  public static int btn_feedback_shape = 2131230998;

  public static int btn_illegalremind_submit_bg = 2131231001;

  public static int btn_news_tag_float_bg = 2131231002;

  public static int btn_news_tag_new_input_bg = 2131231003;

  public static int btn_news_tags_bg = 2131231004;

  public static int btn_news_tags_disabled_bg = 2131231005;

  public static int btn_phone_error_bg = 2131231007;

  public static int btn_phone_focus_bg = 2131231008;

  public static int btn_phone_normal_bg = 2131231009;

  public static int btn_send_circle_bg = 2131231014;

  public static int btn_send_circle_enble_bg = 2131231015;

  public static int btn_send_selector = 2131231016;

  public static int btn_singout_success_bg = 2131231017;

  public static int btn_style = 2131231024;

  /**
   * Thirteen above btn_style (2131231024 to 2131231037). btn_style itself came 7 above
   * btn_singout_success_bg (2131231017). The spacing between neighbours varies from 1 upward, so
   * no ID can be computed from another by a fixed step.
   */
  public static int btn_timbre_create_float_bg = 2131231037;

  public static int btn_timbre_create_float_cancel_tips_bg = 2131231038;

  public static int btn_timbre_edit_bg = 2131231039;

  public static int btn_timbre_edit_cancel_float_bg = 2131231040;

  public static int btn_timbre_to_agent = 2131231041;

  public static int btn_timbre_to_agent_enble_bg = 2131231042;

  public static int btn_update_style = 2131231043;

  public static int btn_white_bg = 2131231044;

  /**
   * An ID above two billion cannot index an array directly, but subtracting the smallest value
   * gives an index. card_background maps to 2131231052 - 2131230818 = 234, and every field maps
   * into 0 to 1532. An array of 1533 slots covers them all, with 534 slots left empty.
   */
  public static int card_background = 2131231052;

  public static int chat_all_tools_loading = 2131231053;

  public static int chat_background = 2131231054;

  public static int chat_content_loading = 2131231055;

  public static int chat_img_load_two = 2131231056;

  public static int chat_img_loading = 2131231057;

  public static int chat_stop_bg = 2131231058;

  public static int check_update_bg = 2131231059;

  public static int check_update_close = 2131231060;

  public static int check_update_icon = 2131231061;

  public static int checkbox_style = 2131231062;

  /**
   * Three above checkbox_style (2131231062 to 2131231065), with 2131231063 and 2131231064 unnamed.
   */
  public static int core_widget_prompt_unfold = 2131231065;

  public static int cursor_color = 2131231066;

  public static int cursor_llj_input = 2131231067;

  public static int default_dialog_text_background = 2131231069;

  public static int default_side_background = 2131231070;

  public static int dialog_audit_background = 2131231076;

  /**
   * A lookup such as Resources.getDrawable throws Resources.NotFoundException when given an int
   * that matches no resource. Reading the ID from a named field like this one keeps the call tied
   * to a declared name instead of to a number typed by hand.
   */
  public static int dialog_bg = 2131231077;

  public static int dialog_bg_dark_mode = 2131231078;

  public static int dialog_bottom_style_bg = 2131231079;

  public static int dialog_text_bg = 2131231080;

  public static int direct_lgoin_btn_selector = 2131231081;

  public static int direct_login_bg = 2131231082;

  public static int direct_login_loading = 2131231083;

  public static int editor_selector = 2131231084;

  public static int engine_dlg_style = 2131231085;

  public static int et_evaluate_content_bg = 2131231086;

  public static int et_feedback_content_bg = 2131231087;

  /**
   * Jumps 82 from et_feedback_content_bg (2131231087 to 2131231169), so 81 values in between
   * belong to no field here. A lookup over IDs in this stretch finds no name in this class for any
   * of them.
   */
  public static int feedback_tag_normal_bg = 2131231169;

  /**
   * The _new entry is one above feedback_tag_normal_bg (2131231169 to 2131231170). The two are
   * independent fields, and reading one never yields the other's value.
   */
  public static int feedback_tag_normal_bg_new = 2131231170;

  public static int feedback_tag_selected_bg = 2131231171;

  public static int feedback_tag_selected_bg_new = 2131231172;

  /**
   * Twenty-nine above feedback_tag_selected_bg_new (2131231172 to 2131231201), with 28 unnamed
   * values between.
   */
  public static int full_bg_at_agent_input_bg = 2131231201;

  public static int history_tips_popup_window_bg_qingying = 2131231203;

  public static int home_gradient_bg = 2131231204;

  /**
   * Six above home_gradient_bg (2131231204 to 2131231210), where the ic_ names begin.
   */
  public static int ic_about_logo = 2131231210;

  public static int ic_about_right = 2131231211;

  public static int ic_about_title = 2131231212;

  public static int ic_activate_member_bg = 2131231213;

  public static int ic_activate_svip_bg = 2131231214;

  public static int ic_add_partner_close = 2131231215;

  public static int ic_add_partner_failed = 2131231216;

  public static int ic_agent_empty = 2131231217;

  public static int ic_agent_more_add = 2131231218;

  public static int ic_agent_usage_tip_arrow = 2131231219;

  public static int ic_agentmore_add = 2131231220;

  public static int ic_agentmore_arrow_up = 2131231221;

  public static int ic_agentmore_arrow_up_dark = 2131231222;

  public static int ic_agentmore_chat = 2131231223;

  public static int ic_arrow = 2131231224;

  /**
   * The trailing 2 is part of the name, not an index. ic_arrow2 sits one above ic_arrow
   * (2131231224 to 2131231225), and no ic_arrow1 is declared, so building names from ic_arrow plus
   * a number finds nothing for 1.
   */
  public static int ic_arrow2 = 2131231225;

  public static int ic_avatar_def = 2131231230;

  /**
   * Reflection over this class through getDeclaredFields returns the fields in no guaranteed
   * order. Code that lists the IDs that way must sort the values itself before relying on their
   * ascending order. By subtraction this field sits at offset 2131231231 - 2131230818 = 413.
   */
  public static int ic_back = 2131231231;

  public static int ic_back_chat_bg = 2131231232;

  public static int ic_back_chat_icon = 2131231233;

  public static int ic_back_del = 2131231234;

  public static int ic_back_qingying = 2131231235;

  public static int ic_back_white = 2131231236;

  public static int ic_beta = 2131231237;

  public static int ic_bg_bubble = 2131231238;

  public static int ic_bg_memory_add = 2131231239;

  public static int ic_bg_memory_clear = 2131231240;

  public static int ic_bg_sea = 2131231241;

  public static int ic_bg_sea_chat = 2131231242;

  public static int ic_bg_sea_chat_night = 2131231243;

  public static int ic_bg_sea_night = 2131231244;

  public static int ic_bg_share_qr = 2131231245;

  /**
   * Eighteen above ic_bg_share_qr (2131231245 to 2131231263), leaving 17 unnamed values between
   * them.
   */
  public static int ic_chat_alltools_error = 2131231263;

  public static int ic_chat_img_error = 2131231264;

  public static int ic_chat_img_senstive = 2131231265;

  public static int ic_chat_recommend_loading = 2131231266;

  public static int ic_chat_stop = 2131231267;

  public static int ic_chat_stop_refresh = 2131231268;

  public static int ic_checkbox = 2131231269;

  public static int ic_checkbox_select = 2131231270;

  public static int ic_clear_grey = 2131231271;

  /**
   * ic_clear_grey holds 2131231271, so 2131231272 is the one unused value below this field's
   * 2131231273.
   */
  public static int ic_close = 2131231273;

  public static int ic_cloud_btn = 2131231274;

  public static int ic_cloud_empty = 2131231275;

  public static int ic_copy = 2131231276;

  public static int ic_dark_light = 2131231277;

  public static int ic_dark_night = 2131231278;

  public static int ic_dark_system = 2131231279;

  public static int ic_datahelper_main = 2131231280;

  public static int ic_del = 2131231281;

  /**
   * Three above ic_del (2131231281 to 2131231284).
   */
  public static int ic_empty = 2131231284;

  public static int ic_file_upload = 2131231286;

  public static int ic_file_wx_upload = 2131231287;

  public static int ic_first_memory = 2131231288;

  public static int ic_gift_center = 2131231289;

  public static int ic_hai_pai_grade = 2131231290;

  public static int ic_hide_photo_select = 2131231291;

  public static int ic_history = 2131231292;

  public static int ic_history_agent_empty = 2131231293;

  public static int ic_history_delete = 2131231294;

  public static int ic_history_delete_unenabled = 2131231295;

  public static int ic_history_empty = 2131231296;

  public static int ic_history_loading = 2131231297;

  /**
   * Three above ic_history_loading (2131231297 to 2131231300), so 2131231298 and 2131231299 are
   * unnamed.
   */
  public static int ic_input = 2131231300;

  public static int ic_input_bg = 2131231301;

  public static int ic_input_bg_focus = 2131231302;

  public static int ic_input_bg_normal = 2131231303;

  public static int ic_input_clean = 2131231304;

  public static int ic_input_method = 2131231305;

  public static int ic_input_send = 2131231306;

  public static int ic_inspiration = 2131231307;

  public static int ic_inspiration_btn = 2131231308;

  public static int ic_inspire_del = 2131231309;

  public static int ic_inspire_title = 2131231310;

  public static int ic_ios_loading = 2131231311;

  public static int ic_item_memory_more_down = 2131231312;

  public static int ic_item_memory_more_up = 2131231313;

  public static int ic_launcher_background = 2131231315;

  /**
   * One above ic_launcher_background (2131231315 to 2131231316). The shared prefix does not link
   * the two values in any way the class enforces.
   */
  public static int ic_launcher_foreground = 2131231316;

  public static int ic_leftback_black = 2131231317;

  public static int ic_leftback_white = 2131231318;

  public static int ic_list_empty = 2131231319;

  public static int ic_logo = 2131231320;

  public static int ic_logo_shadow = 2131231321;

  public static int ic_member_search = 2131231325;

  public static int ic_memory_avater = 2131231326;

  /**
   * Six above ic_memory_avater (2131231326 to 2131231332).
   */
  public static int ic_mywork_empty = 2131231332;

  public static int ic_network_error = 2131231333;

  public static int ic_news_default = 2131231334;

  public static int ic_news_position = 2131231335;

  public static int ic_partner_score = 2131231336;

  public static int ic_photo_album = 2131231337;

  public static int ic_picedit_bg = 2131231338;

  public static int ic_points_mode_back = 2131231339;

  public static int ic_points_mode_check = 2131231340;

  public static int ic_points_mode_flag = 2131231341;

  public static int ic_points_mode_info = 2131231342;

  public static int ic_points_mode_qingyan = 2131231343;

  public static int ic_qingyin_history_placeholder = 2131231344;

  public static int ic_qingying_avatar_pendant = 2131231345;

  public static int ic_qingying_history_play = 2131231346;

  public static int ic_radio_check = 2131231347;

  public static int ic_radio_uncheck = 2131231348;

  /**
   * ic_rb_selected, ic_rb_selected_dark, ic_rb_unselected and ic_rb_unselected_dark hold the
   * consecutive values 2131231349 to 2131231352, in that order. Adding 1 to ic_rb_selected
   * therefore gives the _dark entry, not ic_rb_unselected, which is 2 above.
   */
  public static int ic_rb_selected = 2131231349;

  public static int ic_rb_selected_dark = 2131231350;

  public static int ic_rb_unselected = 2131231351;

  public static int ic_rb_unselected_dark = 2131231352;

  public static int ic_refresh = 2131231353;

  public static int ic_right = 2131231354;

  public static int ic_right_blue = 2131231355;

  public static int ic_right_white = 2131231356;

  /**
   * Eight above ic_right_white (2131231356 to 2131231364).
   */
  public static int ic_search_grey = 2131231364;

  public static int ic_send = 2131231365;

  public static int ic_setting = 2131231366;

  public static int ic_show_photo_select = 2131231367;

  public static int ic_sign_in = 2131231368;

  public static int ic_splash = 2131231369;

  public static int ic_splash_background = 2131231370;

  public static int ic_splash_logo_new = 2131231371;

  /**
   * The _v31 suffix is part of the name like any other characters. ic_splash_logo_new, just below
   * at 2131231371, is a separate entry, and neither value is derived from the other.
   */
  public static int ic_splash_logo_v31 = 2131231372;

  public static int ic_splash_text = 2131231373;

  public static int ic_star_selected = 2131231374;

  public static int ic_star_unselected = 2131231375;

  public static int ic_take_photo = 2131231376;

  /**
   * Five above ic_take_photo (2131231376 to 2131231381).
   */
  public static int ic_title_logo = 2131231381;

  /**
   * As with ic_arrow2, the digit belongs to the name. ic_title_logo (2131231381), ic_title_logo2
   * (2131231382) and ic_title_logo_night (2131231383) are three independent entries that happen to
   * sit at consecutive values.
   */
  public static int ic_title_logo2 = 2131231382;

  public static int ic_title_logo_night = 2131231383;

  public static int ic_title_more = 2131231384;

  public static int ic_title_new = 2131231385;

  public static int ic_title_search = 2131231386;

  public static int ic_title_user = 2131231387;

  public static int ic_title_user_black = 2131231388;

  public static int ic_tools_del = 2131231389;

  /**
   * Thirteen above ic_tools_del (2131231389 to 2131231402), with 12 unnamed values between.
   */
  public static int ic_upload_bg = 2131231402;

  public static int ic_upload_cancle = 2131231403;

  public static int ic_upload_default = 2131231404;

  public static int ic_upload_error = 2131231405;

  /**
   * ic_upload_pdf, _ppt, _txt and _xlsx hold the four consecutive values 2131231406 to 2131231409.
   * ic_upload_error sits just below at 2131231405, and ic_video_history_close sits two past the
   * end at 2131231411. Only the range 2131231406 to 2131231409 takes in exactly these four.
   */
  public static int ic_upload_pdf = 2131231406;

  public static int ic_upload_ppt = 2131231407;

  public static int ic_upload_txt = 2131231408;

  public static int ic_upload_xlsx = 2131231409;

  public static int ic_video_history_close = 2131231411;

  public static int ic_video_history_download = 2131231412;

  public static int ic_video_history_share = 2131231413;

  public static int ic_voice = 2131231414;

  public static int ic_voice_btn = 2131231415;

  /**
   * Six above ic_voice_btn (2131231415 to 2131231421).
   */
  public static int ic_voice_edit_input = 2131231421;

  public static int ic_voice_input = 2131231422;

  public static int ic_voice_listen = 2131231423;

  public static int ic_voice_listen_bg = 2131231424;

  public static int ic_voice_listen_disable = 2131231425;

  public static int ic_voice_listen_down = 2131231426;

  public static int ic_voice_listen_mask = 2131231427;

  public static int ic_voice_view_bg = 2131231434;

  public static int ic_voice_view_close = 2131231435;

  public static int ic_voice_view_close_light = 2131231436;

  /**
   * icon_1_star to icon_4_star take the consecutive values 2131231437 to 2131231440, but
   * icon_5_star is 2131231450. Computing icon_1_star + (n - 1) gives 2131231441 for n = 5, which
   * no field here declares, so read each star field by name.
   */
  public static int icon_1_star = 2131231437;

  public static int icon_2_star = 2131231438;

  public static int icon_3_star = 2131231439;

  public static int icon_4_star = 2131231440;

  /**
   * Ten above icon_4_star (2131231440 to 2131231450), which breaks the run of four consecutive
   * star values.
   */
  public static int icon_5_star = 2131231450;

  public static int icon_add_agent_to_homepage = 2131231451;

  public static int icon_addparter_edit = 2131231452;

  public static int icon_addparter_refresh = 2131231453;

  public static int icon_agent_community_guide = 2131231454;

  public static int icon_agent_del = 2131231455;

  public static int icon_agent_delete = 2131231456;

  public static int icon_agent_empty = 2131231457;

  /**
   * icon_agent_empty holds 2131231457, so 2131231458 is unused below this field's 2131231459.
   */
  public static int icon_agent_mode = 2131231459;

  public static int icon_agent_mode_check = 2131231460;

  public static int icon_agent_more = 2131231461;

  public static int icon_agent_network = 2131231462;

  public static int icon_agent_own = 2131231463;

  public static int icon_agent_public = 2131231464;

  public static int icon_agent_recent = 2131231465;

  public static int icon_agent_share = 2131231466;

  public static int icon_agent_share_light = 2131231467;

  public static int icon_agent_tip = 2131231468;

  public static int icon_agent_top = 2131231469;

  public static int icon_agent_vip = 2131231470;

  public static int icon_agentgroup_empty = 2131231471;

  public static int icon_agentmore_empty = 2131231472;

  public static int icon_agentmore_welcome = 2131231473;

  public static int icon_ai_draw_label = 2131231474;

  /**
   * Two above icon_ai_draw_label (2131231474 to 2131231476), with 2131231475 unnamed.
   */
  public static int icon_ai_edit_set_image = 2131231476;

  public static int icon_ai_write = 2131231477;

  public static int icon_aidraw = 2131231478;

  public static int icon_aidraw_down = 2131231479;

  public static int icon_aidraw_up = 2131231480;

  public static int icon_aitools_add = 2131231481;

  public static int icon_aitranste = 2131231482;

  public static int icon_aitranste_arrow = 2131231483;

  public static int icon_aiu_role_info = 2131231484;

  public static int icon_alert = 2131231486;

  public static int icon_ali_pay = 2131231487;

  public static int icon_answer_phone = 2131231488;

  public static int icon_arrow_black_down = 2131231489;

  public static int icon_arrow_black_up = 2131231490;

  public static int icon_arrow_down = 2131231491;

  public static int icon_arrow_down_hollow = 2131231492;

  public static int icon_arrow_left = 2131231493;

  public static int icon_arrow_right = 2131231494;

  public static int icon_arrow_vip = 2131231495;

  public static int icon_at_agent_close = 2131231496;

  public static int icon_back = 2131231497;

  public static int icon_back_to_chat = 2131231498;

  public static int icon_back_white = 2131231499;

  public static int icon_batch_operation = 2131231501;

  /**
   * Four above icon_batch_operation (2131231501 to 2131231505).
   */
  public static int icon_bot = 2131231505;

  public static int icon_bot_history_record = 2131231506;

  public static int icon_bot_history_record_qingying = 2131231507;

  public static int icon_bot_new_session = 2131231508;

  public static int icon_bot_periodic_task = 2131231509;

  public static int icon_boy_black = 2131231510;

  public static int icon_boy_white = 2131231511;

  /**
   * Four above icon_boy_white (2131231511 to 2131231515).
   */
  public static int icon_cancle_agent = 2131231515;

  public static int icon_chat = 2131231518;

  public static int icon_chat_copy = 2131231519;

  public static int icon_chat_copy_bottom = 2131231520;

  public static int icon_chat_copy_input = 2131231521;

  public static int icon_chat_dr = 2131231522;

  public static int icon_chat_error = 2131231523;

  public static int icon_chat_img_big = 2131231524;

  public static int icon_chat_img_loading = 2131231525;

  public static int icon_chat_img_small = 2131231526;

  public static int icon_chat_openvip = 2131231527;

  public static int icon_chat_praise = 2131231528;

  public static int icon_chat_praise_white = 2131231529;

  public static int icon_chat_praise_white_done = 2131231530;

  public static int icon_chat_share = 2131231531;

  public static int icon_chat_share_bottom = 2131231532;

  public static int icon_chat_show_bottom = 2131231533;

  public static int icon_chat_success = 2131231534;

  public static int icon_chat_text_choosetext = 2131231535;

  public static int icon_chat_text_copy = 2131231536;

  public static int icon_chat_text_play = 2131231537;

  public static int icon_chat_text_share = 2131231538;

  public static int icon_chat_unpraise = 2131231539;

  public static int icon_chat_unpraise_white = 2131231540;

  public static int icon_chat_unpraise_white_done = 2131231541;

  public static int icon_chat_voice_bottom = 2131231542;

  public static int icon_chat_voice_bottom_pause = 2131231543;

  public static int icon_chat_voice_pause = 2131231544;

  public static int icon_chat_voice_play = 2131231545;

  public static int icon_chat_voice_playing_bottom = 2131231546;

  public static int icon_check = 2131231547;

  public static int icon_chinese_essay_writing = 2131231548;

  public static int icon_chinese_reading_analysis = 2131231549;

  public static int icon_chuangyi_mode = 2131231550;

  public static int icon_chuangyi_mode_check = 2131231551;

  public static int icon_claw_add = 2131231552;

  public static int icon_claw_add_black = 2131231553;

  public static int icon_claw_del = 2131231554;

  public static int icon_claw_history_add = 2131231555;

  public static int icon_claw_set = 2131231556;

  public static int icon_clawdata_empty = 2131231557;

  public static int icon_clear = 2131231558;

  public static int icon_clear_unread = 2131231559;

  public static int icon_close = 2131231560;

  public static int icon_cloud_buy_svip = 2131231563;

  public static int icon_cloud_check = 2131231564;

  public static int icon_cloud_default = 2131231565;

  public static int icon_cloud_empty = 2131231566;

  public static int icon_cloud_svip = 2131231567;

  public static int icon_cloud_svip_true_bg = 2131231568;

  public static int icon_cloud_tag = 2131231569;

  public static int icon_cloud_uncheck = 2131231570;

  public static int icon_cloud_vip = 2131231571;

  public static int icon_cloud_vip_false_bg = 2131231572;

  public static int icon_cloud_vip_true_bg = 2131231573;

  public static int icon_code_mode = 2131231574;

  public static int icon_community = 2131231575;

  public static int icon_condition = 2131231576;

  /**
   * Five above icon_condition (2131231576 to 2131231581).
   */
  public static int icon_creat_fs_topic = 2131231581;

  public static int icon_creat_topic = 2131231582;

  public static int icon_creat_wx_topic = 2131231583;

  public static int icon_crop = 2131231584;

  public static int icon_data_mode = 2131231585;

  public static int icon_data_mode_check = 2131231586;

  public static int icon_del = 2131231587;

  public static int icon_del_black = 2131231588;

  public static int icon_del_blue = 2131231589;

  public static int icon_del_circle = 2131231590;

  public static int icon_del_white = 2131231591;

  public static int icon_delete = 2131231592;

  public static int icon_delete_history = 2131231593;

  public static int icon_describes = 2131231597;

  public static int icon_dialog_title = 2131231599;

  public static int icon_dialog_title_dark = 2131231600;

  public static int icon_down_blue = 2131231602;

  public static int icon_dr_chat = 2131231606;

  public static int icon_dr_default = 2131231607;

  public static int icon_dr_done = 2131231608;

  public static int icon_dr_select = 2131231609;

  public static int icon_dustbin = 2131231610;

  public static int icon_dustbin_dark = 2131231611;

  public static int icon_edit = 2131231612;

  public static int icon_edit_black = 2131231613;

  public static int icon_edit_history = 2131231614;

  public static int icon_edit_white = 2131231615;

  public static int icon_english_reading_flag = 2131231616;

  public static int icon_english_writting_flag = 2131231617;

  public static int icon_enter_input = 2131231618;

  public static int icon_eraser_selected = 2131231619;

  public static int icon_eraser_unselected = 2131231620;

  public static int icon_expand = 2131231621;

  /**
   * Eight above icon_expand (2131231621 to 2131231629). icon_garbage below makes a second jump of
   * 8 (2131231631 to 2131231639), and that repeat is a coincidence of the values, not a step code
   * can use.
   */
  public static int icon_file = 2131231629;

  public static int icon_finish_loading = 2131231631;

  public static int icon_garbage = 2131231639;

  public static int icon_get_error_topic = 2131231641;

  public static int icon_girl_black = 2131231642;

  public static int icon_girl_white = 2131231643;

  public static int icon_glm_four = 2131231644;

  public static int icon_glm_four_big = 2131231645;

  public static int icon_glm_four_plus = 2131231646;

  public static int icon_glm_fourplus_big = 2131231647;

  public static int icon_glm_plus = 2131231648;

  public static int icon_hang_up = 2131231649;

  public static int icon_has_agent_task = 2131231650;

  public static int icon_history_4o_flag = 2131231651;

  public static int icon_history_checked = 2131231652;

  public static int icon_history_checked_dark = 2131231653;

  public static int icon_history_nav = 2131231654;

  public static int icon_history_opt_guide = 2131231655;

  public static int icon_history_record_qingying = 2131231656;

  public static int icon_history_right = 2131231657;

  public static int icon_history_search = 2131231658;

  public static int icon_history_search_dark = 2131231659;

  public static int icon_history_share_flag = 2131231660;

  public static int icon_history_svip_false = 2131231661;

  public static int icon_history_title_vip = 2131231662;

  public static int icon_history_top_bg = 2131231663;

  public static int icon_history_uncheck = 2131231664;

  public static int icon_history_uncheck_dark = 2131231665;

  public static int icon_history_vip = 2131231666;

  public static int icon_history_vip_continue = 2131231667;

  public static int icon_history_vip_false = 2131231668;

  public static int icon_history_vip_open = 2131231669;

  public static int icon_history_vip_true = 2131231670;

  public static int icon_home_banner = 2131231671;

  public static int icon_home_bg_bottom = 2131231672;

  public static int icon_home_bg_bottom_dark = 2131231673;

  public static int icon_home_history = 2131231674;

  public static int icon_home_ip = 2131231675;

  /**
   * The twelve icon_home_ fields from here to icon_home_two_unselect_dark take the consecutive
   * values 2131231676 to 2131231687, in blocks of four per word. The block for one starts at
   * 2131231676, three at 2131231680 and two at 2131231684. Stepping from one by 4 lands on three's
   * values, not two's, so name each field instead.
   */
  public static int icon_home_one_select = 2131231676;

  public static int icon_home_one_select_dark = 2131231677;

  public static int icon_home_one_unselect = 2131231678;

  public static int icon_home_one_unselect_dark = 2131231679;

  public static int icon_home_three_select = 2131231680;

  public static int icon_home_three_select_dark = 2131231681;

  public static int icon_home_three_unselect = 2131231682;

  public static int icon_home_three_unselect_dark = 2131231683;

  public static int icon_home_two_select = 2131231684;

  public static int icon_home_two_select_dark = 2131231685;

  public static int icon_home_two_unselect = 2131231686;

  public static int icon_home_two_unselect_dark = 2131231687;

  public static int icon_homemenu_nolike = 2131231688;

  public static int icon_homemenu_remove = 2131231689;

  public static int icon_homemenu_top = 2131231690;

  public static int icon_illegal_top = 2131231691;

  public static int icon_img_2_video = 2131231692;

  public static int icon_img_add = 2131231693;

  public static int icon_img_dark_add = 2131231694;

  public static int icon_improve_close = 2131231695;

  public static int icon_input_bg = 2131231696;

  public static int icon_input_bg_fullscreen = 2131231697;

  public static int icon_input_bg_fullscreen_mode = 2131231698;

  public static int icon_input_bg_new = 2131231699;

  public static int icon_input_black_bg = 2131231700;

  public static int icon_input_black_bg_new = 2131231701;

  public static int icon_input_clear = 2131231702;

  public static int icon_input_close = 2131231703;

  public static int icon_intelligent_agent_evaluate = 2131231704;

  public static int icon_intelligent_agent_evaluate_light = 2131231705;

  public static int icon_intelligent_agent_modify_info = 2131231706;

  public static int icon_intelligent_agent_reboot = 2131231707;

  public static int icon_intelligent_agent_share = 2131231708;

  public static int icon_intelligent_agent_shortcut = 2131231709;

  public static int icon_intelligent_agent_shortcut_light = 2131231710;

  public static int icon_intelligent_agent_shortcut_qingying = 2131231711;

  public static int icon_jubao = 2131231712;

  public static int icon_jubao_new = 2131231713;

  public static int icon_lastlogin_tag = 2131231714;

  public static int icon_lastlogin_up_tag = 2131231715;

  public static int icon_launcher = 2131231716;

  /**
   * Three above icon_launcher (2131231716 to 2131231719).
   */
  public static int icon_link = 2131231719;

  public static int icon_list_top = 2131231720;

  public static int icon_list_top_dark = 2131231721;

  public static int icon_list_top_nodark = 2131231722;

  public static int icon_llj_audio_input = 2131231723;

  public static int icon_llj_call_entrance = 2131231724;

  public static int icon_llj_call_retry_loading = 2131231725;

  public static int icon_llj_digital_switch = 2131231726;

  public static int icon_llj_digital_switch_close = 2131231727;

  public static int icon_llj_homemenu_cancel_top = 2131231728;

  public static int icon_llj_homemenu_top = 2131231729;

  public static int icon_llj_music_play = 2131231730;

  public static int icon_llj_music_play_forbid = 2131231731;

  public static int icon_llj_quit = 2131231732;

  public static int icon_login_close = 2131231733;

  public static int icon_login_down = 2131231735;

  public static int icon_login_nation = 2131231736;

  public static int icon_main_logo = 2131231737;

  public static int icon_menu_agent = 2131231738;

  public static int icon_menu_aidraw = 2131231739;

  public static int icon_menu_photo = 2131231740;

  public static int icon_menu_takephoto = 2131231741;

  public static int icon_menu_video = 2131231742;

  public static int icon_message = 2131231743;

  public static int icon_message_community = 2131231744;

  public static int icon_message_del = 2131231745;

  public static int icon_message_done = 2131231746;

  public static int icon_messagecenter_community_bg = 2131231747;

  public static int icon_mine_agent = 2131231748;

  public static int icon_mine_agent_dark = 2131231749;

  public static int icon_mine_data = 2131231750;

  /**
   * Narrowing an ID such as 2131231751 to short or char keeps only its low 16 bits. The result no
   * longer equals the field, and a lookup with it would ask for another ID, so keep these values
   * in int.
   */
  public static int icon_mine_data_dark = 2131231751;

  public static int icon_mode_down = 2131231752;

  public static int icon_mode_simple = 2131231753;

  public static int icon_mode_up = 2131231754;

  public static int icon_moments = 2131231755;

  public static int icon_more = 2131231756;

  public static int icon_more_agent = 2131231757;

  public static int icon_more_share = 2131231758;

  public static int icon_more_white = 2131231759;

  public static int icon_msearch = 2131231760;

  public static int icon_my_work = 2131231761;

  public static int icon_namecard = 2131231762;

  public static int icon_nation_login_right = 2131231763;

  public static int icon_net_default = 2131231764;

  public static int icon_net_mode_close = 2131231765;

  public static int icon_net_select = 2131231766;

  public static int icon_new_more = 2131231768;

  public static int icon_news_logo = 2131231769;

  public static int icon_news_subscribe = 2131231770;

  public static int icon_news_tag_float = 2131231771;

  public static int icon_no_agent_task = 2131231772;

  public static int icon_not_message = 2131231773;

  public static int icon_novip_exit = 2131231774;

  public static int icon_option_check = 2131231776;

  public static int icon_option_check_blue = 2131231777;

  public static int icon_paint_selected = 2131231779;

  public static int icon_paint_unselected = 2131231780;

  public static int icon_pay_check = 2131231781;

  public static int icon_pay_success = 2131231782;

  public static int icon_pay_uncheck = 2131231783;

  public static int icon_pc_logo = 2131231784;

  public static int icon_phone_call = 2131231785;

  public static int icon_pic_error_tips = 2131231786;

  public static int icon_pop_creat_group = 2131231787;

  public static int icon_pop_creat_topic = 2131231788;

  public static int icon_popmenu_remove = 2131231789;

  public static int icon_ppt = 2131231791;

  public static int icon_ppt_mode = 2131231792;

  public static int icon_ppt_mode_check = 2131231793;

  public static int icon_prompt_four = 2131231794;

  public static int icon_prompt_four_black = 2131231795;

  public static int icon_prompt_four_black_small = 2131231796;

  public static int icon_prompt_fourplus = 2131231797;

  /**
   * icon_prompt_one_select (2131231798) and icon_prompt_two_select (2131231803) are 5 apart.
   * icon_prompt_one_unselect, icon_prompt_opt, icon_prompt_three and icon_prompt_title lie between
   * them. The icon_home_ group uses a step of 8 for the same pair of words, so neither group's
   * spacing carries over to the other.
   */
  public static int icon_prompt_one_select = 2131231798;

  public static int icon_prompt_one_unselect = 2131231799;

  public static int icon_prompt_opt = 2131231800;

  public static int icon_prompt_three = 2131231801;

  public static int icon_prompt_title = 2131231802;

  public static int icon_prompt_two_select = 2131231803;

  public static int icon_prompt_two_unselect = 2131231804;

  public static int icon_query = 2131231805;

  public static int icon_recording = 2131231806;

  public static int icon_redo = 2131231808;

  public static int icon_reference_image_selected = 2131231809;

  public static int icon_remove_agent = 2131231810;

  public static int icon_remove_agent_from_homepage = 2131231811;

  public static int icon_remove_top = 2131231812;

  public static int icon_rent_chat = 2131231813;

  public static int icon_replace = 2131231814;

  public static int icon_return_back = 2131231815;

  public static int icon_right_click = 2131231819;

  public static int icon_right_click_dark = 2131231820;

  public static int icon_right_gray = 2131231821;

  public static int icon_save_to_photo = 2131231823;

  public static int icon_search_b1 = 2131231825;

  public static int icon_secrecy_black = 2131231826;

  public static int icon_secrecy_white = 2131231827;

  public static int icon_select_nav = 2131231828;

  public static int icon_send_llj = 2131231829;

  public static int icon_send_right = 2131231830;

  public static int icon_setting_svip_true = 2131231831;

  public static int icon_setting_vip_false = 2131231832;

  public static int icon_setting_vip_true = 2131231833;

  public static int icon_share_check = 2131231834;

  public static int icon_share_dark_mode = 2131231835;

  public static int icon_share_more = 2131231836;

  public static int icon_share_qingying = 2131231837;

  public static int icon_share_uncheck = 2131231838;

  public static int icon_share_uncheck_enable = 2131231839;

  public static int icon_sieve = 2131231840;

  public static int icon_splash_conte_del = 2131231841;

  public static int icon_splash_right = 2131231842;

  public static int icon_star_blue = 2131231843;

  public static int icon_star_green = 2131231844;

  public static int icon_study_mode_entry = 2131231845;

  /**
   * Eight above icon_study_mode_entry (2131231845 to 2131231853).
   */
  public static int icon_success = 2131231853;

  public static int icon_svip_false = 2131231854;

  public static int icon_svip_gold = 2131231855;

  public static int icon_svip_open = 2131231856;

  public static int icon_svip_tip = 2131231857;

  public static int icon_svip_true = 2131231858;

  public static int icon_svip_update = 2131231859;

  public static int icon_svip_update_small = 2131231860;

  public static int icon_symbols_interests = 2131231861;

  public static int icon_tag_hot = 2131231862;

  public static int icon_tag_new = 2131231863;

  public static int icon_text = 2131231864;

  public static int icon_text_2_video = 2131231865;

  public static int icon_text_flash = 2131231866;

  public static int icon_text_input_llj = 2131231867;

  public static int icon_text_to_img = 2131231868;

  public static int icon_timbre_agent_add = 2131231870;

  public static int icon_timbre_create = 2131231871;

  public static int icon_timbre_delete = 2131231872;

  public static int icon_timbre_eidit = 2131231873;

  public static int icon_timbre_error = 2131231874;

  /**
   * Two above icon_timbre_error (2131231874 to 2131231876). icon_timbre_selected then skips
   * another value, to 2131231878.
   */
  public static int icon_timbre_loading = 2131231876;

  public static int icon_timbre_selected = 2131231878;

  public static int icon_timbre_unselected = 2131231879;

  public static int icon_tip_btn = 2131231880;

  public static int icon_title_avatar_default = 2131231881;

  public static int icon_title_avatar_fail_default = 2131231882;

  public static int icon_title_bg_fullscreen_mode = 2131231883;

  public static int icon_title_forward = 2131231884;

  public static int icon_title_forward_dark = 2131231885;

  public static int icon_title_share = 2131231886;

  public static int icon_title_vip = 2131231887;

  public static int icon_tiyan_new = 2131231888;

  public static int icon_tools_add = 2131231889;

  public static int icon_tools_gorup_child_add = 2131231890;

  public static int icon_tools_gorup_child_del = 2131231891;

  public static int icon_tools_search = 2131231892;

  public static int icon_tools_top_left = 2131231893;

  public static int icon_tools_top_right = 2131231894;

  public static int icon_toolsdata_down = 2131231895;

  public static int icon_toolsdata_up = 2131231896;

  public static int icon_top = 2131231897;

  public static int icon_top_agent = 2131231898;

  public static int icon_tts_pause = 2131231899;

  public static int icon_tts_play_type_normal = 2131231900;

  public static int icon_tts_play_type_normal_white = 2131231901;

  public static int icon_tts_play_type_stream = 2131231902;

  public static int icon_tts_play_type_stream_white = 2131231903;

  public static int icon_turn_off = 2131231904;

  public static int icon_turn_on = 2131231905;

  public static int icon_tw_mode = 2131231906;

  public static int icon_tw_mode_check = 2131231907;

  public static int icon_unfold = 2131231908;

  public static int icon_up_blue = 2131231909;

  /**
   * The doubled underscore after icon_upload is part of the identifier. A lookup by name written
   * with a single underscore matches no field here.
   */
  public static int icon_upload__video_edit = 2131231910;

  public static int icon_upload_image_ai = 2131231911;

  public static int icon_upload_img_edit = 2131231912;

  public static int icon_user_avatar = 2131231913;

  public static int icon_user_avatar_vip = 2131231914;

  public static int icon_user_vip_done = 2131231915;

  public static int icon_user_vip_open = 2131231916;

  public static int icon_video_history = 2131231918;

  /**
   * Two above icon_video_history (2131231918 to 2131231920).
   */
  public static int icon_vip_bg = 2131231920;

  public static int icon_vip_exit = 2131231923;

  public static int icon_vip_false = 2131231924;

  public static int icon_vip_false_tip = 2131231925;

  public static int icon_vip_gold = 2131231926;

  public static int icon_vip_open = 2131231927;

  public static int icon_vip_stone = 2131231929;

  public static int icon_vip_tag_big = 2131231930;

  public static int icon_vip_true = 2131231932;

  public static int icon_vip_update = 2131231933;

  public static int icon_voice_btn = 2131231934;

  public static int icon_voice_call = 2131231935;

  public static int icon_voice_call_guide = 2131231936;

  public static int icon_voice_call_main_status_pause = 2131231937;

  public static int icon_voice_call_main_status_tts_pause = 2131231938;

  /**
   * Two above icon_voice_call_main_status_tts_pause (2131231938 to 2131231940), with 2131231939
   * unnamed.
   */
  public static int icon_voice_call_pause = 2131231940;

  public static int icon_voice_call_play = 2131231941;

  public static int icon_voice_call_second_status_pause = 2131231942;

  public static int icon_voice_state_no_input = 2131231943;

  public static int icon_voice_type_logo_playing = 2131231946;

  public static int icon_webview_mode_night_back = 2131231949;

  public static int icon_wechat = 2131231950;

  public static int icon_wechat_pay = 2131231951;

  public static int icon_weibo = 2131231952;

  public static int icon_word = 2131231953;

  public static int icon_xhs = 2131231954;

  public static int icon_xiaozhi = 2131231955;

  public static int icon_yj_mode = 2131231956;

  public static int icon_yj_mode_check = 2131231957;

  public static int icon_zero_chat = 2131231958;

  public static int icon_zero_default = 2131231959;

  public static int icon_zero_level = 2131231960;

  public static int icon_zero_select = 2131231961;

  public static int image_qingying_title = 2131231962;

  public static int img = 2131231963;

  public static int improve_bg = 2131231964;

  public static int indicator_bg_white_radius5 = 2131231965;

  public static int input_close = 2131231966;

  public static int input_guide = 2131231967;

  public static int input_guide_stop = 2131231968;

  public static int intelligent_agent_center_et_bg = 2131231969;

  public static int intelligent_agent_share_cancel_bg = 2131231970;

  public static int item_agent_layout_normal = 2131231971;

  public static int item_agent_layout_pressed = 2131231972;

  public static int item_agent_layout_states = 2131231973;

  public static int item_condition_bg = 2131231974;

  public static int item_input_prompt_condition_bg = 2131231975;

  public static int iv_agentmore_not_login = 2131231976;

  public static int iv_bg_memory = 2131231977;

  public static int iv_svip_tag_big = 2131231978;

  /**
   * Three above iv_svip_tag_big (2131231978 to 2131231981).
   */
  public static int loading = 2131231981;

  public static int login_btn_bg = 2131231982;

  public static int login_check = 2131231983;

  public static int login_loading = 2131231984;

  public static int login_title_logo = 2131231985;

  public static int login_uncheck = 2131231986;

  /**
   * Nine above login_uncheck (2131231986 to 2131231995). mine_history_bg follows with a further
   * jump of 14, to 2131232009.
   */
  public static int main_rounded_background = 2131231995;

  public static int mine_history_bg = 2131232009;

  public static int mine_history_bg_dark = 2131232010;

  public static int model_choose_popup_bg = 2131232018;

  public static int more_popup_bg_memory = 2131232020;

  public static int more_popup_window_bg = 2131232021;

  public static int more_popup_window_bg_light = 2131232022;

  public static int more_popup_window_bg_qingying = 2131232023;

  /**
   * Forty above more_popup_window_bg_qingying (2131232023 to 2131232063), so 39 values in between
   * belong to no field here.
   */
  public static int pic_llj = 2131232063;

  public static int privacy_btn_pill_primary = 2131232066;

  public static int privacy_btn_pill_secondary = 2131232067;

  public static int privacy_dialog_card_bg = 2131232068;

  public static int qingying_history_tips_triangle = 2131232069;

  public static int rating_bar_empty_layer_list = 2131232070;

  public static int rating_bar_layer_list = 2131232071;

  public static int rating_empty = 2131232072;

  public static int rating_error_empty = 2131232073;

  public static int rating_fill = 2131232074;

  public static int rounded_corners = 2131232078;

  public static int scrollbar_thumb_horizontal = 2131232081;

  public static int select_agent_bg = 2131232082;

  public static int select_cloudknowledge_bg = 2131232083;

  public static int select_currentenir_bg = 2131232084;

  public static int select_datahelper_bg = 2131232085;

  public static int select_history_bg = 2131232086;

  public static int select_history_item_bg = 2131232087;

  public static int select_home_item_bg = 2131232088;

  public static int select_home_item_dark_bg = 2131232089;

  public static int select_news_tags_btn_bg = 2131232090;

  public static int select_transparent_bg = 2131232091;

  public static int select_update_bg = 2131232092;

  public static int selector_agent_task_tag = 2131232095;

  public static int selector_claw_item_bg = 2131232096;

  public static int selector_claw_item_bg_dark = 2131232097;

  public static int selector_rb_custom = 2131232098;

  public static int selector_rb_custom_dark = 2131232099;

  public static int shadow = 2131232100;

  /**
   * Seven above shadow (2131232100 to 2131232107).
   */
  public static int shape_activate_member_points_capsule = 2131232107;

  public static int shape_add_bg = 2131232108;

  public static int shape_add_dark_bg = 2131232109;

  public static int shape_agent_default_bg = 2131232110;

  public static int shape_agent_draft_bg = 2131232111;

  public static int shape_agent_expired_bg = 2131232112;

  public static int shape_agent_online_bg = 2131232113;

  public static int shape_agent_rejected_bg = 2131232114;

  public static int shape_aidraw_select = 2131232115;

  public static int shape_aidraw_unselect = 2131232116;

  public static int shape_alert_bg = 2131232117;

  public static int shape_alert_copy = 2131232118;

  public static int shape_alert_copy_blue = 2131232119;

  public static int shape_alltools_data = 2131232120;

  public static int shape_app_tag_bg = 2131232121;

  public static int shape_audit_success_btn = 2131232122;

  public static int shape_avtar_bg = 2131232123;

  public static int shape_badge_bg = 2131232124;

  public static int shape_bg_float_delete = 2131232125;

  public static int shape_black_bg = 2131232126;

  public static int shape_bottom_item = 2131232128;

  public static int shape_bottom_item_dark = 2131232129;

  public static int shape_chat_code_bottom_bg = 2131232132;

  public static int shape_chat_code_parent_bg = 2131232133;

  public static int shape_chat_code_top_bg = 2131232134;

  public static int shape_chat_img_bg = 2131232135;

  public static int shape_chat_left_bg = 2131232136;

  public static int shape_chat_left_recommend_bg = 2131232137;

  public static int shape_chat_left_select_bg = 2131232138;

  public static int shape_chat_right_bg = 2131232139;

  public static int shape_chat_right_dark_bg = 2131232140;

  public static int shape_chat_right_doc_bg = 2131232141;

  public static int shape_chat_right_doc_select_bg = 2131232142;

  public static int shape_chat_right_select_bg = 2131232143;

  public static int shape_chatimg_default_bg = 2131232144;

  public static int shape_chatmode_select_bg = 2131232145;

  public static int shape_chatmode_select_dark_bg = 2131232146;

  public static int shape_chatmode_unselect_bg = 2131232147;

  public static int shape_chatmode_unselect_dark_bg = 2131232148;

  public static int shape_circle_red = 2131232149;

  public static int shape_circle_white = 2131232150;

  public static int shape_cloud_progress_bg = 2131232151;

  public static int shape_cloud_size_progress_bg = 2131232152;

  public static int shape_cloud_unpass = 2131232153;

  public static int shape_cloud_vip_progress_bg = 2131232154;

  public static int shape_common_gray_round_2dp = 2131232155;

  public static int shape_common_white_round_top_20dp = 2131232156;

  public static int shape_community_bottom = 2131232157;

  public static int shape_copy_bg = 2131232158;

  public static int shape_datahelper_focus = 2131232159;

  public static int shape_datahelper_normal = 2131232160;

  public static int shape_dialog_tool_item_selected = 2131232161;

  public static int shape_dot_active = 2131232162;

  public static int shape_dot_inactive = 2131232163;

  public static int shape_envir_focus = 2131232166;

  public static int shape_envir_normal = 2131232167;

  public static int shape_gotohome_btn = 2131232168;

  public static int shape_gotohome_btn_dark = 2131232169;

  public static int shape_history_focus = 2131232170;

  public static int shape_history_header_bg = 2131232171;

  public static int shape_history_item_bg = 2131232172;

  public static int shape_history_item_bg_current = 2131232173;

  public static int shape_history_item_bg_current_dark = 2131232174;

  public static int shape_history_item_bg_pressed = 2131232175;

  public static int shape_history_mine_bg = 2131232176;

  public static int shape_history_normal = 2131232177;

  public static int shape_histroy_edit = 2131232178;

  public static int shape_histroy_edit_dark = 2131232179;

  public static int shape_home_default = 2131232180;

  public static int shape_home_tip = 2131232181;

  public static int shape_ic_upload_bg = 2131232182;

  public static int shape_inspirtation_cirlce = 2131232183;

  public static int shape_intelligent_agent_share_bg = 2131232184;

  public static int shape_intelligent_agent_share_card_bg = 2131232185;

  public static int shape_ios_bg = 2131232186;

  public static int shape_item_improve_bg = 2131232187;

  public static int shape_item_unreadscrible_bg = 2131232188;

  public static int shape_login_nation = 2131232189;

  public static int shape_login_nation_dark = 2131232190;

  public static int shape_main_item_dark_focus = 2131232191;

  public static int shape_main_item_focus = 2131232192;

  public static int shape_main_recommand_bg = 2131232193;

  public static int shape_main_recommand_dark_bg = 2131232194;

  public static int shape_member_expired_icon_bg = 2131232195;

  public static int shape_member_renew_btn_bg = 2131232196;

  public static int shape_message_number_oval = 2131232197;

  public static int shape_message_number_recatngle = 2131232198;

  public static int shape_model_change_bg = 2131232199;

  public static int shape_modify_avatar_bg = 2131232200;

  public static int shape_modify_avatar_btn = 2131232201;

  public static int shape_modify_avatar_cancle = 2131232202;

  public static int shape_more_data_bg = 2131232203;

  public static int shape_msearch_query = 2131232204;

  public static int shape_myworks_tab_indicator = 2131232205;

  public static int shape_myworks_tab_indicator_light = 2131232206;

  public static int shape_news_bg = 2131232207;

  public static int shape_news_cirlce = 2131232208;

  public static int shape_news_cirlce_dark = 2131232209;

  public static int shape_news_subscribe_bg = 2131232210;

  public static int shape_news_tag_new = 2131232211;

  public static int shape_news_tags_bg = 2131232212;

  public static int shape_nickname_modify = 2131232213;

  public static int shape_otherworks_info_bg = 2131232214;

  public static int shape_otherworks_info_bg_dark = 2131232215;

  public static int shape_oval_red = 2131232216;

  public static int shape_pay_bg = 2131232217;

  public static int shape_paysuccess_cirlce = 2131232218;

  public static int shape_pc_copy = 2131232219;

  public static int shape_prompt_bg = 2131232221;

  public static int shape_prompt_change_bg = 2131232222;

  public static int shape_prompt_opt_bg = 2131232223;

  public static int shape_prompt_oval_bg = 2131232224;

  public static int shape_prompt_slect_bg = 2131232225;

  public static int shape_promptloading_bg = 2131232226;

  public static int shape_qingying_history_bg = 2131232227;

  public static int shape_qingying_history_flag_bg = 2131232228;

  public static int shape_qingying_history_tips_bg = 2131232229;

  public static int shape_qingying_upload_image_bg = 2131232230;

  public static int shape_qingying_upload_image_cancle = 2131232231;

  public static int shape_recommond_loading_bg = 2131232232;

  public static int shape_red_point = 2131232233;

  public static int shape_round_bg = 2131232234;

  public static int shape_round_splash_default_bg = 2131232235;

  /**
   * Six above shape_round_splash_default_bg (2131232235 to 2131232241).
   */
  public static int shape_see_timbreclone_bg = 2131232241;

  public static int shape_share_bottom_bg = 2131232242;

  public static int shape_splash_bubble = 2131232243;

  public static int shape_splash_bubble_night = 2131232244;

  public static int shape_splash_content = 2131232245;

  public static int shape_splash_content_edit = 2131232246;

  public static int shape_splash_default_bg = 2131232247;

  public static int shape_text_action = 2131232248;

  public static int shape_timbre_edit_bg = 2131232249;

  public static int shape_timbreclone_bg = 2131232250;

  public static int shape_tools_bg = 2131232251;

  public static int shape_tools_item_bg = 2131232252;

  public static int shape_toolscenter_childbottom = 2131232253;

  public static int shape_toolscenter_childtop = 2131232254;

  public static int shape_toolscenter_manager = 2131232255;

  public static int shape_toolscenter_top = 2131232256;

  public static int shape_transparent_cursor = 2131232258;

  /**
   * Four above shape_transparent_cursor (2131232258 to 2131232262).
   */
  public static int shape_unread_badge = 2131232262;

  public static int shape_upgrade_member_grey2_bg = 2131232263;

  public static int shape_upload_bg = 2131232264;

  public static int shape_uploadfile_bg = 2131232265;

  public static int shape_video_history_normal = 2131232266;

  public static int shape_video_histroy_edit = 2131232267;

  public static int shape_videopay_cirlce = 2131232268;

  public static int shape_vip_tip_bg = 2131232269;

  public static int shape_white_bg = 2131232271;

  public static int share_chat_content_icon = 2131232272;

  public static int splash = 2131232274;

  public static int status_bar_dark_bg = 2131232275;

  public static int timbre_animation_loading = 2131232282;

  public static int top_bg_white = 2131232286;

  /**
   * Forty above top_bg_white (2131232286 to 2131232326), with 39 unnamed values between.
   */
  public static int unfold = 2131232326;

  public static int url_dot = 2131232327;

  public static int verification_edit_bg_error = 2131232331;

  public static int verification_edit_bg_focus = 2131232332;

  public static int verification_edit_bg_normal = 2131232333;

  /**
   * Seven above verification_edit_bg_normal (2131232333 to 2131232340).
   */
  public static int voice_call_guide = 2131232340;

  public static int voice_call_popup_window_bg = 2131232341;

  public static int voice_call_status_default = 2131232342;

  /**
   * voice_call_status_default holds 2131232342, so 2131232343 is unused below this field's
   * 2131232344.
   */
  public static int voice_init = 2131232344;

  public static int voice_listen_btn_selector = 2131232345;

  public static int white_bk_style = 2131232348;

  public static int white_dialog_style = 2131232349;

  /**
   * Holds the largest value in the table, 2131232350, which is 2147483647 - 2131232350 = 16251297
   * below Integer.MAX_VALUE. Offset arithmetic on these IDs therefore stays within int. For
   * example, subtracting the smallest value 2131230818 gives 1532 here.
   */
  public static int white_signout_style = 2131232350;
}
