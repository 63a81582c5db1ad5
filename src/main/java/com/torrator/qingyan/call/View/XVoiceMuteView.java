/*
 * Holds the microphone button's on/off state and mirrors it into the view's selected flag, so a
 * selector drawable can show the muted look.
 */
package com.torrator.qingyan.call.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The live call's microphone button: shown selected while the microphone is off. */
public class XVoiceMuteView extends AppCompatImageView {
    public enum VoiceMuteState {
        MIC_ON,
        MIC_OFF
    }

    /**
     * Starts as MIC_ON while the view starts unselected, so state and look agree until setState
     * runs.
     */
    private VoiceMuteState state = VoiceMuteState.MIC_ON;

    public XVoiceMuteView(Context context) {
        super(context);
    }

    public XVoiceMuteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(VoiceMuteState state) {
        this.state = state;
        setSelected(state == VoiceMuteState.MIC_OFF);
    }

    public VoiceMuteState getState() {
        return state;
    }
}
