package com.torrator.qingyan.feature.login;

/**
 * Integer ids for two style resources, read at runtime.
 */
public final class R$style {
  public static int CheckBoxTheme = 2132017447;

  public static int FlySheetTheme = 2132017487;

  private R$style() {
  }
}
