package com.torrator.qingyan.call;

/** The kind of voice call a call screen starts with (its name() is passed as the call's mode extra). */
public enum CallMode {
    Audio,
    Video
}
