/*
 * Posted by VoiceTouchListener to run 400 ms into a press: marks the press as long, so the release
 * stops listening instead of warning it was too short, then starts voice recording.
 */
package com.torrator.qingyan.home;

public class VoiceLongPressRunnable implements Runnable{

    public final VoiceTouchListener voiceTouchListener;

    public VoiceLongPressRunnable(VoiceTouchListener voiceTouchListener) {
        this.voiceTouchListener = voiceTouchListener;
    }

    @Override
    public void run() {
        // 此方法将在长按事件发生时触发
        // 用户成功触发长按事件后，不需要再执行点击逻辑，可以在这里设置相应标志位
        VoiceTouchListener.setLongPressed(voiceTouchListener, true);
        if (VoiceTouchListener.isLongPressed(voiceTouchListener)) {
            voiceTouchListener.homeFragment.initVoiceRecord();
        }
    }
}
