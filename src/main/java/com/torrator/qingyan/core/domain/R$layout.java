package com.torrator.qingyan.core.domain;

/**
 * Layout IDs with the same names and values as in the common package's R$layout.
 */
public final class R$layout {
  public static int loading_dialog_layout = 2131558708;
  public static int toast_layout = 2131558836;
  private R$layout() {}
}
