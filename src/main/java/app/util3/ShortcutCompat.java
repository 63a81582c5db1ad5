/*
 * Pins home-screen shortcuts that open an agent's detail screen through a deep link. The addAgent*
 * methods check the activity and agent id and take the avatar URL and a label, with a default when
 * empty, from a QuadeRio. The add* methods then pass to ShortcutRequester on API 26 and up, and
 * only toast on older versions. The requester checks ShortcutManager support and the
 * install-shortcut permission, loads the avatar as a Bitmap with Glide, and builds and requests
 * the shortcut only in onResourceReady. Nothing is pinned if the icon URL is empty or the image
 * never loads. The WithClawId variants take the label from getTitle instead of getName, and for
 * agents AgentTypeChecker flags they switch the shortcut id and deep link to the claw id.
 */
package app.util3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torrator.qingyan.bean.agent.QuadeRio;

import app.logging.Logger;

/**
 * 桌面快捷方式兼容类
 * 主要用于处理不同Android版本下的桌面快捷方式创建逻辑
 */
public abstract class ShortcutCompat {

    /**
     * 创建智能体快捷方式
     */
    public static void addAgentShortcut(Activity activity, QuadeRio agentInfo) {
        // A null activity or agent only produces a failure toast through the application context.
        if (activity == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "添加到桌面失败");
            return;
        }

        if (agentInfo == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "添加到桌面失败");
            return;
        }

        // This id becomes the shortcut id and the agentId parameter of the deep link.
        String agentId = agentInfo.getAssistant_id();

        if (TextUtils.isEmpty(agentId)) {
            Logger.error("ShortcutCompat failed to createShortcut, agentId is empty.");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "添加到桌面失败");
            return;
        }

        // The avatar is the icon URL; if it is empty the requester returns without a toast and no
        // shortcut is made.
        String icon = agentInfo.getAvatar();
        String name = agentInfo.getName();
        if (TextUtils.isEmpty(name)) {
            name = "智能体";
        }
        addShortcut(activity, agentId, icon, name);
    }

    /**
     * 创建快捷方式
     */
    public static void addShortcut(Activity activity, String agentId, String icon, String name) {
        // addShortcut is public and may be called directly, so it repeats the activity and id
        // checks.
        if (activity == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "添加到桌面失败");
            return;
        }

        if (TextUtils.isEmpty(agentId)) {
            Logger.error("ShortcutCompat failed to createShortcut, agentId is empty.");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "添加到桌面失败");
            return;
        }

        // Pin requests through ShortcutManager exist only from API 26 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutRequester.requestPinShortcut(activity, agentId, icon, name);
        } else {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "当前设备不支持创建桌面快捷方式");
        }
    }

    /**
     * 创建快捷方式（带ClawID）
     */
    public static void addShortcutWithClawId(Activity activity, String agentId, String icon, String name, String clawId) {
        if (activity == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "添加到桌面失败");
            return;
        }

        if (TextUtils.isEmpty(agentId)) {
            Logger.error("ShortcutCompat failed to createShortcut, agentId is empty.");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "添加到桌面失败");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutRequester.requestPinShortcutWithClawId(activity, agentId, icon, name, clawId);
        } else {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "当前设备不支持创建桌面快捷方式");
        }
    }

    /**
     * 创建智能体快捷方式（带ClawID参数）
     */
    public static void addAgentShortcutWithClawId(Activity activity, QuadeRio agentInfo, String clawId) {
        if (activity == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "添加到桌面失败");
            return;
        }

        if (agentInfo == null) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "添加到桌面失败");
            return;
        }

        String agentId = agentInfo.getAssistant_id();

        if (TextUtils.isEmpty(agentId)) {
            Logger.error("ShortcutCompat failed to createShortcut, agentId is empty.");
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "添加到桌面失败");
            return;
        }

        String icon = agentInfo.getAvatar();
        // Unlike addAgentShortcut, the label comes from getTitle here.
        String name = agentInfo.getTitle();
        if (TextUtils.isEmpty(name)) {
            name = "智能体";
        }
        // clawId is passed on unchecked; the requester decides whether it is used.
        addShortcutWithClawId(activity, agentId, icon, name, clawId);
    }

    public static abstract class ShortcutRequester {
        /**
         * 请求创建桌面图标
         */
        public static void requestPinShortcut(Activity activity, String agentId, String icon, String name) {
            // A null manager ends the request silently, without a toast.
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return;
            }

            // The current launcher may not support pin requests.
            if (!shortcutManager.isRequestPinShortcutSupported()) {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "当前设备不支持创建桌面快捷方式");
                return;
            }

            // 检查是否已授权创建快捷方式
            if (activity.checkSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED) {
                // Reached when checkSelfPermission does not return PERMISSION_GRANTED for the
                // launcher install-shortcut permission.
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "当前设备未授权创建桌面快捷方式");
                return;
            }

            if (TextUtils.isEmpty(icon)) {
                return;
            }
            // Glide.with(activity) ties the load to the activity's lifecycle, and the shortcut is
            // only built once the bitmap arrives.
            Glide.with(activity)
                    .asBitmap()
                    .load(icon)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // agentId is appended as is, e.g. "a1" ends the link with
                            // "agentId=a1".
                            String deepLink = "torrator://qingyan/detail?source=shortcut&from=shortcut&agentId=" + agentId;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                            // setPackage limits resolution of the deep link to this app.
                            intent.setPackage(activity.getPackageName());
                            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, agentId)
                                    .setIcon(Icon.createWithBitmap(resource))
                                    .setShortLabel(name)
                                    .setIntent(intent)
                                    .build();
                            // The system broadcasts this result intent once the pin succeeds; the
                            // immutable PendingIntent with request code 0 carries it.
                            Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
                            PendingIntent successCallback = PendingIntent.getBroadcast(activity, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
                            // This only asks the launcher to pin; the launcher may still ask the
                            // user to confirm.
                            shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // not implemented
                        }
                    });
        }

        /**
         * 请求创建桌面图标（带ClawID）
         */
        public static void requestPinShortcutWithClawId(Activity activity, String agentId, String icon, String name, String clawId) {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                return;
            }

            if (!shortcutManager.isRequestPinShortcutSupported()) {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "当前设备不支持创建桌面快捷方式");
                return;
            }

            // 检查是否已授权创建快捷方式
            if (activity.checkSelfPermission("com.android.launcher.permission.INSTALL_SHORTCUT") != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showToastOnMain(AppContext.getInstance().getContext(),  "当前设备未授权创建桌面快捷方式");
                return;
            }

            if (TextUtils.isEmpty(icon)) {
                return;
            }
            Glide.with(activity)
                    .asBitmap()
                    .load(icon)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            String shortcutId;
                            // Set below: for a claw agent with a non-empty clawId, e.g. agentId
                            // "a1" and clawId "c9", the id is "c9" and the link ends
                            // "agentId=a1&clawId=c9"; otherwise the id is "a1" and no clawId is
                            // added.
                            Intent intent;

                            // 只有当agentId是ClawID且clawid不为空时，才使用clawid
                            if (AgentTypeChecker.isClawAgent(agentId) && !TextUtils.isEmpty(clawId)) {
                                // ClawID类型：使用clawid作为快捷方式ID
                                shortcutId = clawId;
                                String deepLink = "torrator://qingyan/detail?source=shortcut&from=shortcut&agentId=" + agentId + "&clawId=" + clawId;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                            } else {
                                // 普通智能体：使用agentId作为快捷方式ID
                                shortcutId = agentId;
                                String deepLink = "torrator://qingyan/detail?source=shortcut&from=shortcut&agentId=" + agentId;
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                            }

                            // setPackage limits resolution of the deep link to this app.
                            intent.setPackage(activity.getPackageName());
                            // With clawId as the id, one agent can have several pinned shortcuts,
                            // one per claw id.
                            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(activity, shortcutId)
                                    .setIcon(Icon.createWithBitmap(resource))
                                    .setShortLabel(name)
                                    .setIntent(intent)
                                    .build();
                            Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
                            // Same success callback as in requestPinShortcut.
                            PendingIntent successCallback = PendingIntent.getBroadcast(activity, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
                            shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // not implemented
                        }
                    });
        }
    }
}
