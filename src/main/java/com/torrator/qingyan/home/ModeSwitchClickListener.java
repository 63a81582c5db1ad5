/*
 * Confirm action of the mode-switch dialog. It closes the current mode with the same steps
 * ChatBottomPopHelper uses directly: it reports analytics, clears the PPT model, sets mode "1",
 * hides the chip and subtitle, then refreshes.
 */
package com.torrator.qingyan.home;

import android.view.View;
import android.widget.TextView;

public class ModeSwitchClickListener implements View.OnClickListener {
    public final ChatBottomPopHelper.ChatBottomHost host;
    public final View view;
    public final TextView textView;

    public ModeSwitchClickListener(ChatBottomPopHelper.ChatBottomHost host, View view, TextView textView){
        this.host = host;
        this.view = view;
        this.textView = textView;
    }
    @Override
    public void onClick(View v) {
        ChatBottomPopHelper.reportModeClose(host);
        host.setCurrentPPtModel("");
        host.setMode("1");
        ChatBottomPopHelper.hideViewsAndReset((view), textView, host);
        host.refresh();
    }
}
