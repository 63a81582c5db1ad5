/*
 * Receives the network menu's choice through setCurrentPPtModel and stores it in the shared
 * one-element array. It turns the arrow back down and relabels the row, using the automatic label
 * for "1" and the off label for anything else. Finally it forwards the value to the wrapped
 * callback when one is set.
 */
package app.ui.popup;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrator.qingyan.R;

public class NetworkSwitchCallback implements ChatPopupHelper.PopupActionCallback {
    public final String[] netMode;
    public final ImageView iv_net_show;
    public final TextView tv_net_desc;
    public final ChatPopupHelper.PopupActionCallback callback;

    public NetworkSwitchCallback(String[] netMode, ImageView iv_net_show, TextView tv_net_desc, ChatPopupHelper.PopupActionCallback callback) {
        this.netMode = netMode;
        this.iv_net_show = iv_net_show;
        this.tv_net_desc = tv_net_desc;
        this.callback = callback;
    }

    @Override
    public void setCurrentPPtModel(String model) {
        netMode[0] = model;
        iv_net_show.setImageResource(R.drawable.icon_aidraw_down);
        if (TextUtils.equals("1", model)) {
            tv_net_desc.setText("自动联网");
        } else {

            tv_net_desc.setText("关闭联网");
        }
        if (callback != null) {
            callback.setCurrentPPtModel(model);
        }
    }
}
