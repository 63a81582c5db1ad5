/*
 * Turns off two JCollectionAuth switches, auto wake-up and app termination, for the given context;
 * nothing here turns them back on.
 */
package app.util

import android.content.Context
import cn.jiguang.api.utils.JCollectionAuth

object PushCollectionConfig {
    /**
     * 关闭极光自启动能力。
     */
    fun disableDataCollection(context: Context) {
        JCollectionAuth.enableAutoWakeup(context, false)
        JCollectionAuth.enableAppTerminate(context, false)
    }
}
