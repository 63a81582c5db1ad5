/*
 * Handles the source-language popup's events. A chosen option is recorded in ctvlHolder, sent as a
 * click event together with extraHolder, shown on the row label and reported outward as
 * onSceneChanged. On close it turns the arrow back down, re-enables the row after 200 ms and
 * forwards the event.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.HomeBottomData;

import java.util.HashMap;

import app.util3.Analytics;

public class TranslatePanelCallback implements BottomPanelHelper.PanelListener{
    /**
     * One-element array shared with the target callback; it holds the last source label, which is
     * sent as "ctvl".
     */
    public final String[] ctvlHolder;
    /**
     * Shared with the target callback, which writes the last target label here; this class only
     * reads it.
     */
    public final String[] extraHolder;
    public final ImageView arrowView;
    public final HashMap paramMap;
    public final HomeBottomData.SceneData.ParamsBean paramsBean;
    public final TextView labelView;
    public final BottomPanelHelper.PanelListener listener;
    public final HomeBottomData.SceneData sceneData;
    /**
     * The row that was disabled when the popup opened; onClose re-enables it.
     */
    public final LinearLayout clickLayout;
    public TranslatePanelCallback(
                           String[] ctvlHolder,
                           String[] extraHolder,
                           ImageView arrowView,
                           HashMap paramMap,
                           HomeBottomData.SceneData.ParamsBean paramsBean,
                           TextView labelView,
                           BottomPanelHelper.PanelListener listener,
                           HomeBottomData.SceneData sceneData,
                           LinearLayout clickLayout){
        this.ctvlHolder = ctvlHolder;
        this.extraHolder = extraHolder;
        this.arrowView = arrowView;
        this.paramMap = paramMap;
        this.paramsBean = paramsBean;
        this.labelView = labelView;
        this.listener = listener;
        this.sceneData = sceneData;
        this.clickLayout = clickLayout;
    }

    public static void restoreEnabled(LinearLayout layout) {
        layout.setEnabled(true);
    }

    @Override
    public void onPopupShown(PopupWindow popupWindow) {
        if(listener!=null){
            listener.onPopupShown(popupWindow);
        }
    }

    @Override
    public void onOptionSelected(HomeBottomData.SceneData.ParamsBean.OptionsBean option) {
        // Written before the event is built, so the event carries this choice.
        ctvlHolder[0] = option.getLabel();
        // 点击埋点
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("ct", "bottomnav_translate_click");
        requestMap.put("ctvl", ctvlHolder[0]);
        requestMap.put("extra", extraHolder[0]);
        Analytics.getInstance().sendClickWithParams("home", requestMap);
        arrowView.setImageResource(R.drawable.icon_aidraw_down);
        // The label changes only when paramMap holds a non-null value under this param's key, such
        // as the default option that bindBottomPanel put there.
        if (paramMap.get(paramsBean.getKey()) != null) {
            labelView.setText(paramsBean.getTitle()  + option.getLabel());
        }
        // 继续向外层传递事件
        if(listener!=null){
            listener.onSceneChanged(sceneData);
        }
    }

    @Override
    public void onClose() {
        // Posting the re-enable on the main looper keeps the row disabled for 200 ms after
        // dismissal, so a tap in that window does not reopen the popup.
        arrowView.setImageResource(R.drawable.icon_aidraw_down);
        // 延迟200ms后恢复可点击状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> restoreEnabled(clickLayout), 200);
        if(listener!=null){
            listener.onClose();
        }
    }
}
