package app.util3;

import android.content.Context;

import com.torrator.qingyan.history.HistoryEvent;

import org.greenrobot.eventbus.EventBus;

/** The home's history drawer. */
public final class DrawerHelper {
    private DrawerHelper() {
    }

    /** The drawer starts to slide open: the history page starts loading its list now. */
    public static void prepareOpen(Context context) {
        EventBus.getDefault().post(new HistoryEvent(HistoryEvent.HISTORY_DATA));
    }
}
