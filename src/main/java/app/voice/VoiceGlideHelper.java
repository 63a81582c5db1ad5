/*
 * Treats a touch y-coordinate above offset as an upward glide: it vibrates, posts
 * up_glide_and_stop_voice_listen on EventBus and returns true; otherwise it returns false.
 */
package app.voice;

import app.util3.AppContext;
import app.util3.VibrateUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class VoiceGlideHelper {

    public static boolean checkGlideAndStop(float y, int offset) {
        if (y < offset) {
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            EventBus.getDefault().post(new VoiceEvent("up_glide_and_stop_voice_listen"));
            return true;
        }
        return false;
    }
}
