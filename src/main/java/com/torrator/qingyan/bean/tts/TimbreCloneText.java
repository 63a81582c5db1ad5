package com.torrator.qingyan.bean.tts;

/**
 * The standard text the user reads aloud to clone a voice.
 */
public class TimbreCloneText {
    private String text;

    public String getText() {
        return text;
    }
}
