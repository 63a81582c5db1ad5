/*
 * Account profile model with nested setting, block, trial and membership records, mostly plain
 * public fields. Its one method derives study mode from the optional sub-account.
 */
package com.torrator.qingyan.bean.user;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
  public String _id;
  public String username;
  public boolean agree_experience;
  @SerializedName("sub_account")
  public SubAccount mSubAccount;
  /**
   * Null-safe: with no sub_account it returns false; otherwise the answer comes entirely from
   * SubAccount.is_teen().
   */
  public boolean isStudyMode() {
    if(this.mSubAccount == null){
      return false;
    }
    return this.mSubAccount.is_teen();
  }

  public static class SettIngInfo {
    public boolean stat_disallowed;
    public boolean sync_storage;
  }

  public static class BlockInfo {
    public boolean allow_appeal;
    public String appeal_button_text;
    public boolean blocked;
    public String warning_text;
  }


  public static class TrialInfo {
    public boolean payment;

  }

  /**
   * left_score and the two token percentages are strings, so callers must parse them before any
   * arithmetic.
   */
  public static class MemberInfo {
    public String score_rule;
    public String level;
    public long member_expiration_time;
    //剩余积分
    public String left_score;
    //token 使用百分比
    public String token_usage_percent;
    //token 剩余百分比
    public String token_left_percent;
    public int member_status;
    public int non_member_number;
  }

  public String phone;
  public String is_default_password;

  public int gender;
  public String avatar;
  public String nickname; //昵称
  public String job; //用户职业
  public String encrypt_phone;
  public SettIngInfo setting;

  public String available;
  public BlockInfo block_info;
  public TrialInfo trial;
  public MemberInfo member_info;
  /**
   * The explicit false matches the primitive default, so an absent value reads as not passed.
   */
  public boolean review_pass = false;
  public String age_group;

  /**
   * ban_day and remain_times are strings too, not numbers.
   */
  public String ban_day;
  public String remain_times;
  public String nickname_status;
  public String update_time;
  public int sl;
}
