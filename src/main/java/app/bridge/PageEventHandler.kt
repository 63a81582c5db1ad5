/*
 * Ties a FlutterActivity to EventBus. register subscribes this handler to the default bus and
 * unregister removes it. While it is subscribed, two main-thread handlers finish the activity: one
 * on a close event, the other on a "reload_video" message whose value is "1". Callers must pair
 * register with unregister, since the bus holds a reference to the handler and, through it, to the
 * activity.
 */
package app.bridge

import android.text.TextUtils
import app.util3.FlutterMessageEvent
import events.CloseFlutterPageEvent
import io.flutter.embedding.android.FlutterActivity
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Flutter 页面生命周期事件处理器。
 * 监听 EventBus 事件并控制页面行为。
 */
class PageEventHandler(
    val activity: FlutterActivity,
) {

    /**
     * 注册 EventBus 订阅。
     */
    fun register() {
        // The isRegistered check makes repeated calls harmless, because EventBus throws if the
        // same subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * 注销 EventBus 订阅。
     */
    fun unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /** 处理关闭 Flutter 页面事件。 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseFlutterPage(event: CloseFlutterPageEvent) {
        activity.finish()
    }

    /** 处理 Flutter 消息事件。 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFlutterEvent(event: FlutterMessageEvent) {
        val msg = event.type
        if (TextUtils.isEmpty(msg)) return

        // Other message types, and reload_video with any value but "1", are ignored.
        if (TextUtils.equals(msg, "reload_video")) {
            if (event.value == "1") {
                activity.finish()
            }
        }
    }
}
