package com.torrator.qingyan.core.study.mode;

/**
 * Layout IDs for the study mode activity and its fragments.
 */
public final class R$layout {
  public static int activity_main_study_mode = 2131558476;
  public static int fragment_study_mode_bind_code = 2131558623;
  public static int fragment_study_mode_bind_phone = 2131558624;
  public static int fragment_study_mode_guide = 2131558625;
  public static int fragment_study_mode_password = 2131558626;
  private R$layout() {}
}
