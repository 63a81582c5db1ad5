/*
 * Handles the target-language popup's events. A chosen option sets userSelectedFlag[0], which
 * stops the automatic Chinese/English target swap from then on. It also stores the option's label
 * in extraHolder, sends a click event with ctvlHolder, and shows the label on the row before
 * reporting onSceneChanged outward. On close it turns the arrow back down, re-enables the row
 * after 200 ms and forwards the event.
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

public class  TranslatePanelFlagCallback implements BottomPanelHelper.PanelListener{
    /**
     * Shared with the TextWatcher in bindBottomPanel; once it is true, updateTargetLanguage leaves
     * the target alone.
     */
    public final boolean[] userSelectedFlag;
    public final String[] extraHolder;
    /**
     * The last source label, written by the source callback; this class only reads it.
     */
    public final String[] ctvlHolder;
    public final ImageView arrowView;
    public final HashMap paramMap;
    public final HomeBottomData.SceneData.ParamsBean paramsBean;
    public final TextView labelView;
    public final BottomPanelHelper.PanelListener listener;
    public final HomeBottomData.SceneData sceneData;
    /**
     * The row that stays disabled while the popup is open.
     */
    public final LinearLayout clickLayout;
    public TranslatePanelFlagCallback(boolean[] userSelectedFlag,
                               String[] extraHolder,
                               String[] ctvlHolder,
                               ImageView arrowView,
                               HashMap paramMap,
                               HomeBottomData.SceneData.ParamsBean paramsBean,
                               TextView labelView,
                               BottomPanelHelper.PanelListener listener,
                               HomeBottomData.SceneData sceneData,
                               LinearLayout clickLayout){
        this.userSelectedFlag = userSelectedFlag;
        this.extraHolder = extraHolder;
        this.ctvlHolder = ctvlHolder;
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
        // Set on every pick, even when the label matches the one chosen automatically.
        userSelectedFlag[0] = true;
        extraHolder[0] = option.getLabel();
        // 点击埋点
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("ct", "bottomnav_translate_click");
        requestMap.put("ctvl", ctvlHolder[0]);
        requestMap.put("extra", extraHolder[0]);
        Analytics.getInstance().sendClickWithParams("home", requestMap);
        // 替换相应的textview和箭头
        arrowView.setImageResource(R.drawable.icon_aidraw_down);
        // The label changes only when paramMap has a non-null value under this param's key.
        if (paramMap.get(paramsBean.getKey()) != null) {
            labelView.setText(paramsBean.getTitle() + option.getLabel());
        }
        // 继续向外层传递事件
        if(listener!=null){
            listener.onSceneChanged(sceneData);
        }
    }

    @Override
    public void onClose() {
        // The delayed re-enable keeps the row disabled for 200 ms after dismissal, so a tap in
        // that window cannot reopen the popup.
        arrowView.setImageResource(R.drawable.icon_aidraw_down);
        // 延迟200ms后恢复可点击状态
        new Handler(Looper.getMainLooper()).postDelayed(() -> restoreEnabled(clickLayout), 200);
        if(listener!=null){
            listener.onClose();
        }
    }
}
