/*
 * Relays mask-view events to a TipFloatLayer: the mask vanishing hides the layer, and a click
 * either goes straight to the anchor or, for a touchable layer, records the tip as shown, logs it,
 * clicks the anchor and hides.
 */
package app.ui.listener;

import com.torrator.qingyan.core.widget.floatlayer.mask.MaskingView;

import app.helper.ShowCounter;

public class MaskListener implements MaskingView.OnMaskViewClickListener {
    public final TipFloatLayer layer;

    public MaskListener(TipFloatLayer layer) {
        this.layer = layer;
    }

    @Override
    public void onMaskDisappear() {
        if (layer != null) {
            layer.hide();
        }

    }

    @Override
    public void onMaskClick() {
        if (!TipFloatLayer.isTouchable(layer)) {
            // 不可触摸时将点击交给锚点控件
            TipFloatLayer.getAnchorView(layer).performClick();
        } else {
            ShowCounter.markShown(TipFloatLayer.getKey(layer));
            TipFloatLayer.logInfoFor(layer, "Close by user click");
            TipFloatLayer.getAnchorView(layer).performClick();
            layer.hide();
        }
    }
}
