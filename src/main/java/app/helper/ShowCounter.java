/*
 * Tracks popup display in preferences with two entries per popup. An integer count is stored under
 * the key itself, and a boolean shown flag under the key plus "_man". shouldShow reads both
 * entries, while incrementTimes and markShown update them.
 */
package app.helper;

import app.util3.GuideConfigPrefs;

import app.logging.Logger;

public abstract class ShowCounter {
    //根据key标记弹窗已经展示
    public static void markShown(String key) {
        if (!GuideConfigPrefs.getPreferences().getBoolean(getKey(key), false))
            GuideConfigPrefs.newEditor().putBoolean(getKey(key), true).apply();
    }

    public static String getKey(String key) {
        return key + "_man";
    }

    /**
     * 判断弹窗是否可以展示
     *
     * @param dataKey 该弹窗的存储的key
     * @param num     最大展示次数
     * @param showing 不限次数展示，直到被标记为已展示
     */
    public static boolean shouldShow(String dataKey, int num, boolean showing) {
        int times = GuideConfigPrefs.getPreferences().getInt(dataKey, 0);
        Logger.debug(ShowCounter.class.getSimpleName(), dataKey + "_times now:" + times + ", max:" + num + ", infinite:" + showing);
        //满足下面几个条件中才能显示
        //1. 不限次数 && 当前状态为未展示时
        //2. 累计展示次数 < 最大可展示次数  && 当前状态为未展示时
        boolean alreadyShow = GuideConfigPrefs.getPreferences().getBoolean(getKey(dataKey), false);
        // Limited mode example: count 2, num 3 and no flag give true, while count 3 gives false.
        // Once the flag is set, both modes give false.
        return showing ? !alreadyShow : times < num && !alreadyShow;
    }

    /**
     * 弹窗展示次数+1
     */
    public static int incrementTimes(String key) {
        int value = GuideConfigPrefs.getPreferences().getInt(key, 0);
        // The count stops at 9. A stored 8 becomes 9, and a stored 9 is returned unchanged.
        if (value <= 8) {
            GuideConfigPrefs.newEditor().putInt(key, ++value).apply();
        }
        return value;
    }
}
