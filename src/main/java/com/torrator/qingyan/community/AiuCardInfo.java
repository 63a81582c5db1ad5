/*
 * Plain data holder for a role card: its id, avatar and title as public mutable fields.
 */
package com.torrator.qingyan.community;

/**
 * 角色卡片信息
 */
public class AiuCardInfo {
    public int role_id;
    public String avatar;
    public String title;
}
