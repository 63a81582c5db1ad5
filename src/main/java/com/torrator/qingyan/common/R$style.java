package com.torrator.qingyan.common;

/**
 * Dialog style resource ID, non-final.
 */
public final class R$style {
  public static int AlertDialogStyle = 2132017157;
  private R$style() {}
}
