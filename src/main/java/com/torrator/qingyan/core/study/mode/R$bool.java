package com.torrator.qingyan.core.study.mode;

/**
 * Boolean resource ID, read through Resources to get its value.
 */
public final class R$bool {
  public static int study_mode_dark_allow = 2131034133;
  private R$bool() {}
}
