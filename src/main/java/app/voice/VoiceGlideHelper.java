package app.voice;

import app.util3.AppContext;
import common.VoiceStopFeedback;
import org.greenrobot.eventbus.EventBus;

public abstract class VoiceGlideHelper {

    /**
     * Returns true and fires the stop feedback and event only when y is strictly above offset; y
     * equal to offset does nothing.
     */
    public static boolean checkGlideAndStop(float y, int offset) {
        if (y < offset) {
            VoiceStopFeedback.trigger(AppContext.getInstance().getContext());
            EventBus.getDefault().post(new VoiceEvent("up_glide_and_stop_voice_listen"));
            return true;
        }
        return false;
    }
}
