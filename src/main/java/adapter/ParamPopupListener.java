/*
 * Passes one row's popup events back to ParamAdapter. It restores that row's arrow, title and
 * enabled state, logs the chosen option, and forwards each event to the adapter's listener when
 * one is set. One instance is made for each popup and is fixed to that row's holder and param.
 */
package adapter;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

import app.util.BottomPanelHelper;
import app.util3.Analytics;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.HashMap;

public class ParamPopupListener implements BottomPanelHelper.PanelListener {
    public final ParamAdapter adapter;
    public final ParamAdapter.ParamViewHolder holder;
    public final HomeBottomData.SceneData.ParamsBean param;

    public ParamPopupListener(ParamAdapter adapter, ParamAdapter.ParamViewHolder holder, HomeBottomData.SceneData.ParamsBean param) {
        this.adapter = adapter;
        this.holder = holder;
        this.param = param;
    }

    @Override
    public void onPopupShown(PopupWindow popupWindow) {
        if (adapter.getListener() != null) {
            adapter.getListener().onPopupShown(popupWindow);
        }
    }

    @Override
    public void onOptionSelected(HomeBottomData.SceneData.ParamsBean.OptionsBean option) {
        holder.icon.setImageResource(R.drawable.icon_aidraw_down);
        holder.title.setText(param.getTitle() + "  " + option.getLabel());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ct", "bottomnav_write_click");
        map.put("ctid", "写作");
        map.put("extra", option.getLabel());
        Analytics.getInstance().sendClickWithParams("home", map);
        if (adapter.getListener() != null) {
            adapter.getListener().onSceneChanged(adapter.getSceneData());
        }
    }

    @Override
    public void onClose() {
        // Re-enabling is posted to the main thread with a 200 ms delay, so a touch that arrives
        // within that window after closing does not reach showPopup.
        new Handler(Looper.getMainLooper()).postDelayed(()-> enableItem(holder), 200);
        adapter.setPopupShowing(false);
        holder.icon.setImageResource(R.drawable.icon_aidraw_down);
        if (adapter.getListener() != null) {
            adapter.getListener().onClose();
        }
    }

    public static void enableItem(ParamAdapter.ParamViewHolder holder) {
        holder.itemView.setEnabled(true);
    }
}
