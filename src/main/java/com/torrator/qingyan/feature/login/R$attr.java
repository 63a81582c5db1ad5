/*
 * Integer ids for custom view attributes. The border* and civ_* values reappear in this same order
 * inside R$styleable.CodeInputView, after its first entry. The vci_* values fill the last four
 * slots of R$styleable.vericationCodeInput. Through these arrays, the index constants in
 * R$styleable resolve to the ids declared here.
 */
package com.torrator.qingyan.feature.login;

public final class R$attr {
  public static int borderHeight = 2130968704;

  public static int borderImage = 2130968705;

  public static int borderSpacing = 2130968708;

  public static int borderWidth = 2130968709;

  public static int civ_background = 2130968813;

  public static int civ_background_focus = 2130968814;

  public static int civ_count = 2130968815;

  public static int civ_cursor_color = 2130968816;

  public static int civ_cursor_visible = 2130968817;

  public static int civ_cursor_width = 2130968818;

  public static int civ_height = 2130968819;

  public static int civ_input_type = 2130968820;

  public static int civ_spacing = 2130968821;

  public static int civ_text_color = 2130968822;

  public static int civ_text_size = 2130968823;

  public static int civ_width = 2130968824;

  public static int vci_count = 2130970025;

  public static int vci_height = 2130970026;

  public static int vci_spacing = 2130970027;

  public static int vci_width = 2130970028;

  private R$attr() {
  }
}
