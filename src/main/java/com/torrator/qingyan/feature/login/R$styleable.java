package com.torrator.qingyan.feature.login;

/**
 * Index constants and attribute id arrays for two custom-view attribute sets. Each array lists
 * attribute ids, and each index field gives a position in one array, which is how a TypedArray
 * obtained with that array is read. Numbering restarts at zero for the second set, so an index
 * means something only with its own array.
 */
public final class R$styleable {
  public static int CodeInputView_android_maxLength = 0;

  /**
   * Example: CodeInputView_borderHeight is 1, and CodeInputView[1] is 2130968704, the value of
   * R$attr.borderHeight. Likewise, civ_count is 7 and CodeInputView[7] equals R$attr.civ_count.
   */
  public static int CodeInputView_borderHeight = 1;

  public static int CodeInputView_borderImage = 2;

  public static int CodeInputView_borderSpacing = 3;

  public static int CodeInputView_borderWidth = 4;

  public static int CodeInputView_civ_background = 5;

  public static int CodeInputView_civ_background_focus = 6;

  public static int CodeInputView_civ_count = 7;

  public static int CodeInputView_civ_cursor_color = 8;

  public static int CodeInputView_civ_cursor_visible = 9;

  public static int CodeInputView_civ_cursor_width = 10;

  public static int CodeInputView_civ_height = 11;

  public static int CodeInputView_civ_input_type = 12;

  public static int CodeInputView_civ_spacing = 13;

  public static int CodeInputView_civ_text_color = 14;

  public static int CodeInputView_civ_text_size = 15;

  public static int CodeInputView_civ_width = 16;

  /**
   * Example: vericationCodeInput_vci_count is 10, and vericationCodeInput[10] is 2130970025, the
   * value of R$attr.vci_count.
   */
  public static int vericationCodeInput_box = 0;

  public static int vericationCodeInput_box_bg_error = 1;

  public static int vericationCodeInput_box_bg_focus = 2;

  public static int vericationCodeInput_box_bg_normal = 3;

  public static int vericationCodeInput_child_h_padding = 4;

  public static int vericationCodeInput_child_height = 5;

  public static int vericationCodeInput_child_v_padding = 6;

  public static int vericationCodeInput_child_width = 7;

  public static int vericationCodeInput_inputType = 8;

  public static int vericationCodeInput_padding = 9;

  public static int vericationCodeInput_vci_count = 10;

  public static int vericationCodeInput_vci_height = 11;

  public static int vericationCodeInput_vci_spacing = 12;

  public static int vericationCodeInput_vci_width = 13;

  /**
   * Seventeen entries, matching indices 0 to 16. The order must stay fixed, because moving one
   * entry would make the CodeInputView_* constants read a different attribute.
   */
  public static int[] CodeInputView = new int[] { 16843104, 2130968704, 2130968705, 2130968708, 2130968709, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824 };

  /**
   * Fourteen entries, matching indices 0 to 13, and the same ordering rule applies to the
   * vericationCodeInput_* constants.
   */
  public static int[] vericationCodeInput = new int[] { 2130968716, 2130968728, 2130968729, 2130968730, 2130968781, 2130968782, 2130968783, 2130968784, 2130969175, 2130969467, 2130970025, 2130970026, 2130970027, 2130970028 };

  private R$styleable() {
  }
}
