/*
 * Reports a score activity's days left, target and current score, expiry, status, text and
 * discount as read-only values filled from JSON.
 */
package com.torrator.qingyan.bean;

import com.google.gson.annotations.SerializedName;

public class ScoreActivityStatusData {
    /**
     * These are the codes that getStatus is compared against; a missing status key leaves 0, which
     * matches none of them.
     */
    public static final int STATUS_AVAILABLE_TO_DRAW = -1;

    public static final int STATUS_IN_PROGRESS = 1;

    public static final int STATUS_DRAWN_UNUSED = 3;

    public static final int STATUS_FINISHED = 4;

    @SerializedName("remain_days")
    private int remainDays;

    @SerializedName("target_score")
    private int targetScore;

    /**
     * Boxed so that a missing key stays null rather than 0; callers must null-check before
     * unboxing, and the same applies to expireAt and discount.
     */
    @SerializedName("current_score")
    private Integer currentScore;

    @SerializedName("expire_at")
    private Long expireAt;

    private int status;

    private String title;

    private String content;

    private Integer discount;

    public int getRemainDays() {
        return remainDays;
    }

    public int getTargetScore() {
        return targetScore;
    }

    public Integer getCurrentScore() {
        return currentScore;
    }

    public Long getExpireAt() {
        return expireAt;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Integer getDiscount() {
        return discount;
    }
}
