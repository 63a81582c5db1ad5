/*
 * Decides whether to alert the user about changed policy documents. checkUpdate reads a stored
 * JSON string from AppConfig, parses it into PrivacyItem, and compares each remote update time
 * with the locally stored one; only a strictly newer remote time counts as a change. The item's
 * type picks the response: "0" means none, "1" means a dialog, and any other value means red-dot
 * markers, and the platform field must contain "android". Results arrive only through the
 * PrivacyUpdateCallback, which may be called several times in one check, or not at all.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.torrator.qingyan.bean.oaid.PrivacyItem;

import app.util3.AppConfig;
import app.util3.JsonUtils;

import app.logging.Logger;

/**
 * 更新协议弹框逻辑判断
 *
 */
public class PrivacyUpdateChecker {

    /**
     * The codes passed to needShowRed; they are static but not final.
     */
    public static int TYPE_NONE = 0;

    public static int TYPE_PRIVACY = 1;
    /** 个人信息 服务内容变更 */
    public static int TYPE_PERSONAL_INFO = 2;
    /** 第三方信息共享 变更 */
    public static int TYPE_THIRD_SHARE = 3;

    /**
     * Implementations must allow repeated calls: the red-dot path can call needShowRed up to four
     * times, and a dialog can be followed by red-dot calls. In the red-dot path, when nothing is
     * newer and the chat page is shown, no method is called.
     */
    public interface PrivacyUpdateCallback {
        void noNeedShow();

        void needShowDialog(String updateText);

        void needShowRed(int type);
    }

    /**
     * 检查更新
     *
     * @param context           上下文
     * @param isShowChatPage    当前展示Tab的判断
     * @param privacyUpdateCall 协议更新回调
     */
    public void checkUpdate(Context context, boolean isShowChatPage, PrivacyUpdateChecker.PrivacyUpdateCallback privacyUpdateCall) {

        String protocolJson = AppConfig.getInstance().getUpdatePrivacyJson(context);
        if (TextUtils.isEmpty(protocolJson)) {
            Logger.log("-- 更新协议 getUpdatePrivacyJson 为空");
            privacyUpdateCall.noNeedShow();
            return;
        }
        try {
            // Gson 解析后拿到数据
            PrivacyItem protocolData = (PrivacyItem) JsonUtils.fromJson(protocolJson, PrivacyItem.class);
            String type = protocolData.getType();
            //需要更新弹框
            if (!TextUtils.equals("0", type)) {
                // Checked case-insensitively, so a platform of "iOS,Android" passes, while "ios"
                // or an empty value reports noNeedShow.
                if (TextUtils.isEmpty(protocolData.getPlatform()) || !protocolData.getPlatform().toLowerCase().contains("android")) {
                    privacyUpdateCall.noNeedShow();
                    return;
                }
                // A missing or non-numeric remote time parses to 0, which is not newer unless the
                // local time is negative, so that document counts as unchanged.
                long ts_privacy = parseTimestamp(protocolData.getUpdate_time_privacy());
                long ts_privacy_local = AppConfig.getInstance().getPrivacyUpdateTime();
                long ts_agreement = parseTimestamp(protocolData.getUpdate_time_agreement());
                long ts_agreement_local = AppConfig.getInstance().getAgreementUpdateTime();

                // For example, a local privacy time of 100 and a remote time of 200 give a single
                // dialog with update_text, even if the agreement is also newer.
                if (TextUtils.equals("1", type)) {
                    // 弹框提示
                    if (isNewer(ts_privacy_local, ts_privacy) || isNewer(ts_agreement_local, ts_agreement)) {
                        privacyUpdateCall.needShowDialog(protocolData.getUpdate_text());
                    } else {
                        privacyUpdateCall.noNeedShow();
                    }
                } else {
                    // 红点提示
                    if (isNewer(ts_privacy_local, ts_privacy)) {
                        privacyUpdateCall.needShowRed(TYPE_NONE);
                    }
                    if (isNewer(ts_agreement_local, ts_agreement)) {
                        privacyUpdateCall.needShowRed(TYPE_PRIVACY);
                    }

                }

                // 非聊天页时额外检查个人信息与第三方共享
                if (!isShowChatPage) {
                    long ts_personal = parseTimestamp(protocolData.getUpdate_time_person_info());
                    if (isNewer(AppConfig.getInstance().getPersonInfoUpdateTime(), ts_personal)) {
                        privacyUpdateCall.needShowRed(TYPE_PERSONAL_INFO);
                    }
                    long ts_third_party = parseTimestamp(protocolData.getUpdate_time_third_share_info());
                    if (isNewer(AppConfig.getInstance().getThirdShareUpdateTime(), ts_third_party)) {
                        privacyUpdateCall.needShowRed(TYPE_THIRD_SHARE);
                    }
                }
            } else {
                privacyUpdateCall.noNeedShow();
            }

        } catch (Exception e) {
            Logger.log("-- 更新协议 Gson 解析失败：" + e.getMessage());
            privacyUpdateCall.noNeedShow();
        }
    }

    // 将时间戳字符串转为 long，失败返回 0
    public final long parseTimestamp(String value) {
        // For example, "12345" gives 12345, while null, "", "abc" or a number outside the long
        // range gives 0; the NumberFormatException is caught and logged.
        if (!TextUtils.isEmpty(value)) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                Logger.log("-- 更新协议  获取时间=" + value + ", Exception=" + e.getMessage());
            }
        }
        return 0;
    }

    public final boolean isNewer(long local, long remote) {
        // Strictly greater, so equal timestamps are not treated as an update.
        return remote > local;
    }
}
