/*
 * Holds the camera button's on/off state and mirrors it into the view's selected flag, so a
 * selector drawable can show the off look.
 */
package com.torrator.qingyan.call.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The live call's camera button: shown selected while the camera is off. */
public class XCameraMuteView extends AppCompatImageView {
    public enum CameraMuteState {
        CAMERA_ON,
        CAMERA_OFF
    }

    /**
     * Starts as CAMERA_ON while the view starts unselected, so state and look agree until setState
     * runs.
     */
    private CameraMuteState state = CameraMuteState.CAMERA_ON;

    public XCameraMuteView(Context context) {
        super(context);
    }

    public XCameraMuteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setState(CameraMuteState state) {
        this.state = state;
        setSelected(state == CameraMuteState.CAMERA_OFF);
    }

    public CameraMuteState getState() {
        return state;
    }
}
