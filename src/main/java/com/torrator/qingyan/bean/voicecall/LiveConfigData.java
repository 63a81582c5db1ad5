package com.torrator.qingyan.bean.voicecall;

/**
 * Answer type of the live chat config call; no caller reads a field of it.
 */
public class LiveConfigData {
}
