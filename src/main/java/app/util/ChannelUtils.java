/*
 * Reads the distribution channel string through ChannelProvider and uses "default" when none is
 * written. The is* checks compare that string with fixed names, and each check reads the channel
 * again on every call.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import distribution.ChannelProvider;

/**
 * @description 包渠道
 */
public abstract class ChannelUtils {


    public static String getChannel(Context context) {
        String channelStr = ChannelProvider.readChannel(context);
        if (TextUtils.isEmpty(channelStr)) {
            channelStr = "default";
        }
        return channelStr;
    }


    /**
     * 是否是比亚迪渠道包
     */
    public static boolean isBydChannel(Context context) {
        // getChannel never returns null or empty, so calling equals on its result cannot throw.
        return getChannel(context).equals("byd");
    }

    // OPPO 渠道
    public static boolean isOppoChannel(Context context) {
        return TextUtils.equals(getChannel(context), "oppo");
    }

    /** 三星预装渠道 */
    public static boolean isSamsungPreChannel(Context context) {
        return TextUtils.equals(getChannel(context), "samsung_pre");
    }

    /**
     * 服务端实验（ExperimentManager）开启的渠道：自有包（未写入渠道，"default"），合作/预装渠道不参与。
     */
    public static boolean isTargetChannel(Context context) {
        // True both for a package with no channel written and for one whose channel is literally
        // "default".
        return TextUtils.equals(getChannel(context), "default");
    }



}
