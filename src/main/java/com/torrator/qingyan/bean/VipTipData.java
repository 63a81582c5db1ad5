package com.torrator.qingyan.bean;

/**
 * Answer type of an AMServer call; no caller reads a field of it.
 */
public class VipTipData {
}
