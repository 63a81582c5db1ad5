/*
 * Sends share requests to WeChat, Weibo and the Xhs share SDK from one process-wide instance. The
 * constructor creates and registers the WeChat api, then calls registerSdks for the Xhs SDK and
 * WeiboManager, so getInstance has to run before any share. Each WeChat share checks that the app
 * is installed and builds a WXMediaMessage. It attaches a JPEG thumbnail from a Glide download, a
 * local file or the bundled share_icon, then hands a SendMessageToWX.Req with a timestamped
 * transaction id to the shared api. Weibo shares log in first when needed and turn images into
 * URIs; Xhs shares wrap URLs into a note. WeChat paths call onShareSuccess as soon as the request
 * is sent, not when WeChat reports a result.
 */
package app.util3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean;
import com.torrator.qingyan.common.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.logging.Logger;

/**
 * Holds one IWXAPI that every WeChat send method reuses; the Weibo and Xhs methods go through
 * their own SDK entry points, and several of them are static and need no instance.
 */
public class ShareUtil {
    public static String lastText = "";

    /**
     * Only onAuthError must be implemented; the other hooks default to no-ops, so a caller
     * overrides just the outcomes it cares about. In this class a successful WeiboManager.login
     * leads to onAuthorized, which starts the pending share.
     */
    public interface ShareCallback {
        void onAuthError(String err, String errDescription);

        default void onAuthorized() {

        }

        default void onShareSuccess() {

        }

        default void onShareFailed() {

        }
    }


    /**
     * Created lazily by getInstance; it is public and non-final, so assigning it replaces the
     * WeChat registration that later calls use.
     */
    public static ShareUtil instance = null;
    /**
     * Used by every sendReq in this class; the IWXAPI built inside each share method serves only
     * the install check.
     */
    public final IWXAPI api;
    public int maxImageBytes = 32 * 1024;

    /**
     * Edge length in pixels of the square webpage thumbnail. Glide loads the cover at this size
     * with centerCrop, then createScaledBitmap forces it to exactly thumbSize by thumbSize, 150 by
     * 150 by default.
     */
    public int thumbSize = 150;

    /**
     * Synchronized so that concurrent first calls build only one instance. The instance is built
     * from AppContext's context rather than from the argument, so the singleton holds the
     * application context and not an Activity.
     */
    synchronized public static ShareUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ShareUtil(AppContext.getInstance().getContext());
        }
        return instance;
    }

    /**
     * Registers WeChat first and then the Xhs SDK and WeiboManager. An exception from Xhs
     * registration is caught inside registerSdks, so construction still completes.
     */
    public ShareUtil(Context context) {
        // The third argument true asks the OpenSDK to check the app signature; registerApp uses
        // the same id as createWXAPI.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");

        registerSdks(context);
    }

    /**
     * The Xhs config clears the SDK cache after each share and names this app's
     * "<package>.fileprovider" authority, which has to match a FileProvider the app declares for
     * shared file URIs to resolve. Registration reports back through the callback, which only
     * logs, and a thrown exception is dropped. WeiboManager.init runs in either case.
     */
    public void registerSdks(Context context) {
        XhsShareGlobalConfig config = new XhsShareGlobalConfig();
        config.setClearCacheWhenShareComplete(true);
        config.setFileProviderAuthority(context.getPackageName() + ".fileprovider");
        config.setEnableLog(true);

        // 注册SDK
        try {
            XhsShareSdk.registerApp(context, "YOUR_XHS_APP_KEY", config, new XhsShareRegisterCallback() {
                @Override
                public void onError(int code, String message, Exception exception) {
                    Logger.error("ShareUtil", "onError: 小红书", exception);
                }

                @Override
                public void onSuccess() {
                    Logger.info("ShareUtil", "onSuccess: 小红书");
                }
            });
        } catch (Exception e) {

        }

        WeiboManager.init(context);
    }

    /**
     * 分享小程序，缩略图不可用时使用默认图标
     */
    public void shareMiniProgram(Activity activity, String url, String page, String title, String description, String imageUrl, ShareCallback callback) {
        shareMiniProgramWith(activity, url, page, title, description, imageUrl, R.drawable.share_icon, callback);
    }


    /**
     * path is the mini program page and url the web fallback for older clients. With an imageUrl
     * the send happens later in Glide's callback, so this method returns before the message goes
     * out; without one the localImage resource is encoded and sent at once. Every branch calls
     * onShareSuccess right after sendMiniProgram.
     */
    public void shareMiniProgramWith(Activity activity, String url, String path, String title, String description, String imageUrl, int localImage, ShareCallback callback) {
        if (api == null) {
            Logger.debug("ShareUtil", "failed to share, context is null.");
            return;
        }

        // A fresh IWXAPI with a null app id is enough to ask whether WeChat is installed. Any
        // exception or error while asking, Throwable included, counts as not installed: it shows a
        // toast, reports the channel to analytics and returns.
        try {
            final IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
            if (!wxApi.isWXAppInstalled()) {
                ToastUtils.showToastOnMain(activity, "该手机未安装微信");
                reportNotInstalled("微信");
                return;
            }
        } catch (Exception e) {
            ToastUtils.showToastOnMain(activity, "该手机未安装微信");
            reportNotInstalled("微信");
            return;
        } catch (Throwable e) {
            ToastUtils.showToastOnMain(activity, "该手机未安装微信");
            reportNotInstalled("微信");
            return;
        }
        final WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        // 兼容低版本微信的网页链接
        miniProgram.webpageUrl = url;
        // Debug builds set to the test or pre environment open the preview mini program; every
        // other build, debug or not, opens the release version.
        if (DebugUtils.isDebug()) {
            miniProgram.miniprogramType = AppConfig.getInstance().isTestEnv() || AppConfig.getInstance().isPreEnv() ? WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW : WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        } else {
            miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        }
        miniProgram.userName = "YOUR_MINIPROGRAM_ID";
        miniProgram.path = path;
        miniProgram.withShareTicket = false;

        final WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;

        // TextUtils.isEmpty covers null too, so a missing cover goes straight to the local image.
        if (!TextUtils.isEmpty(imageUrl)) {
            // Glide loads into the application context at original size, so the thumbnail bytes
            // come from the full image; each callback still reads activity's resources for the
            // fallback.
            Glide.with(AppContext.getInstance().getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .override(Target.SIZE_ORIGINAL)
                    .into(new CustomTarget<Bitmap>() {
                        // Clearing the target also sends the message, using localImage as the
                        // thumbnail, and reports success.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), localImage);
                            msg.thumbData = toJpegBytes(thumb);
                            sendMiniProgram(msg);

                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), localImage);
                            msg.thumbData = toJpegBytes(thumb);
                            sendMiniProgram(msg);

                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // resource is annotated non-null, so the else branch only guards
                            // against a null delivered anyway.
                            if (resource != null) {
                                // 按质量压缩缩略图，仍超限时使用本地图片
                                byte[] imgBytes = compressBelowLimit(resource, 131072);
                                // Only this branch sends the share_min_error perf event, so that
                                // event counts thumbnails that stayed too large after compression.
                                if (imgBytes.length > 131072) {
                                    Analytics.getInstance().sendPerf("share", "share_min_error");
                                    Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), localImage);
                                    msg.thumbData = toJpegBytes(thumb);
                                } else {
                                    msg.thumbData = imgBytes;
                                }
                            } else {
                                Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), localImage);
                                msg.thumbData = toJpegBytes(thumb);
                            }

                            sendMiniProgram(msg);
                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }
                    });
        } else {
            // Without a cover the message is built and sent synchronously on the caller's thread.
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), localImage);
            msg.thumbData = toJpegBytes(thumb);
            sendMiniProgram(msg);

            if (callback != null) {
                callback.onShareSuccess();
            }
        }
    }

    /**
     * Mini programs are sent only to WXSceneSession, a chat, never to the timeline. The
     * "miniProgram" prefix plus the millisecond clock tags the request.
     */
    public final void sendMiniProgram(WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransactionId("miniProgram");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * Shares without a callback, so none of the outcomes reach the caller.
     */
    public void shareWebpage(Activity activity, String url, String title, String description, String imageUrl, boolean isMoments) {
        shareWebpageWith(activity, url, title, description, imageUrl, isMoments, null);
    }


    /**
     * isMoments picks the timeline over a chat in sendWebpage. Unlike the mini program path, the
     * cover is loaded already cropped to thumbSize, and every failure falls back to share_icon
     * rather than a caller-supplied image.
     */
    public void shareWebpageWith(Activity activity, String url, String title, String description, String imageUrl, boolean isMoments, ShareCallback callback) {
        if (api == null) {
            Logger.debug("ShareUtil", "failed to share, context is null.");
            return;
        }

        try {
            final IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
            if (!wxApi.isWXAppInstalled()) {
                ToastUtils.showToastOnMain(activity, "该手机未安装微信");
                reportNotInstalled("微信");
                return;
            }
        } catch (Exception e) {
            ToastUtils.showToastOnMain(activity, "该手机未安装微信");
            reportNotInstalled("微信");
            return;
        } catch (Throwable e) {
            ToastUtils.showToastOnMain(activity, "该手机未安装微信");
            reportNotInstalled("微信");
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        final WXMediaMessage msg = new WXMediaMessage(webpage);

        android.util.Log.d("ShareUtil", "shareToMoments: text:  " + description + "shareTitle:" + title);

        msg.title = title;
        msg.description = description;

        if (!TextUtils.isEmpty(imageUrl)) {
            // 有封面，下载后生成 thumbData → 走 onResourceReady
            Glide.with(AppContext.getInstance().getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .override(thumbSize)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            if (resource != null) {
                                // Glide already delivers about thumbSize with centerCrop;
                                // createScaledBitmap pins it to exactly thumbSize by thumbSize,
                                // for example 150 by 150, before encoding as JPEG at quality 100.
                                Bitmap thumb = Bitmap.createScaledBitmap(resource, thumbSize, thumbSize, true);
                                msg.thumbData = toJpegBytes(thumb);
                            } else {
                                Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
                                msg.thumbData = toJpegBytes(thumb);
                            }

                            sendWebpage(isMoments, msg);
                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
                            msg.thumbData = toJpegBytes(thumb);
                            sendWebpage(isMoments, msg);
                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // A failed cover download still shares the page, with share_icon as
                            // the thumbnail, and still calls onShareSuccess.
                            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
                            msg.thumbData = toJpegBytes(thumb);
                            sendWebpage(isMoments, msg);
                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }
                    });
        } else {
            // 无封面，直接用本地 icon 作为 thumbData
            Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
            msg.thumbData = toJpegBytes(thumb);
            sendWebpage(isMoments, msg);
            if (callback != null) {
                callback.onShareSuccess();
            }
        }
    }

    /**
     * isMoments true posts to the timeline (WXSceneTimeline); false posts to a chat
     * (WXSceneSession).
     */
    public final void sendWebpage(boolean isMoments, WXMediaMessage msg) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransactionId("webpage");
        req.message = msg;
        req.scene = isMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }


    /**
     * Passes a null local path, so only the URL branch of shareImage can run.
     */
    public void shareImageUrl(Activity activity, String imgUrl, boolean isMoments, ShareCallback callback) {
        shareImage(activity, imgUrl, null, isMoments, callback);
    }

    /**
     * imgUrl wins over localPath when both are set, on both the direct and the legacy route. When
     * both are empty nothing is sent and the callback is not called.
     */
    public void shareImage(Activity activity, String imgUrl, String localPath, boolean isMoments, ShareCallback callback) {
        if (api == null) {
            Logger.debug("ShareUtil", "failed to share, context is null.");
            return;
        }

        try {
            final IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
            if (!wxApi.isWXAppInstalled()) {
                ToastUtils.showToastOnMain(activity, "该手机未安装微信");
                reportNotInstalled("微信");
                return;
            }
        } catch (Exception e) {
            ToastUtils.showToastOnMain(activity, "该手机未安装微信");
            reportNotInstalled("微信");
            return;
        } catch (Throwable e) {
            ToastUtils.showToastOnMain(activity, "该手机未安装微信");
            reportNotInstalled("微信");
            return;
        }

        // Android 11 及以上与旧版本分别处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 (API 30) on, the direct route shares by file path instead of passing
            // pixel data in the message.
            shareImageDirect(activity, imgUrl, localPath, isMoments, callback);
            return;
        }

        shareImageLegacy(activity, imgUrl, localPath, isMoments, callback);
    }

    /**
     * The URL branch is asynchronous: the send happens in DownloadUtil's callback, on whatever
     * thread that callback uses. The localPath branch sends at once by path and sets no thumbData.
     */
    public final void shareImageDirect(Activity activity, String imgUrl, String localPath, boolean isMoments, ShareCallback callback) {
        if (!TextUtils.isEmpty(imgUrl)) {
            // 先下载到本地，再通过文件路径分享
            DownloadUtil.downloadShareImage(imgUrl, (path, uri) -> {
                // An empty path from the download makes sendLocalImageToWeChat fall back to the
                // share_icon bitmap.
                sendLocalImageToWeChat(activity, isMoments, callback, path, uri);
            });
        } else if (!TextUtils.isEmpty(localPath)) {
            final WXImageObject wxImage = new WXImageObject();
            wxImage.setImagePath(localPath);

            final WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = wxImage;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = makeTransactionId("img");
            req.message = msg;
            req.scene = isMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);

            if (callback != null) {
                callback.onShareSuccess();
            }
        }
    }

    /**
     * 图片下载完成后，通过文件路径发送给微信
     */
    private void sendLocalImageToWeChat(Activity activity, boolean isMoments, ShareCallback callback, String localPath, Uri localUri) {
        // Whichever image object is built, the message carries no thumbData, and onShareSuccess
        // fires right after sendReq.
        final WXImageObject wxImage;
        if (!TextUtils.isEmpty(localPath)) {
            // 使用文件路径
            wxImage = new WXImageObject();
            wxImage.setImagePath(localPath);
        } else {
            // 下载失败兜底：使用本地图标
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
            wxImage = new WXImageObject(bmp);
        }

        final WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxImage;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransactionId("img");
        req.message = msg;
        req.scene = isMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

        if (callback != null) {
            callback.onShareSuccess();
        }
    }

    /**
     * Android 10 及以下的分享逻辑（使用 Glide + createThumbnail）
     */
    public final void shareImageLegacy(Activity activity, String imgUrl, String localPath, boolean isMoments, ShareCallback callback) {
        // The URL branch loads the full image and sends from onResourceReady. Because onLoadFailed
        // is not overridden, a failed download sends nothing and the callback never fires.
        if (!TextUtils.isEmpty(imgUrl)) {
            Glide.with(AppContext.getInstance().getContext())
                    .asBitmap()
                    .load(imgUrl)
                    .override(Target.SIZE_ORIGINAL)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            Bitmap thumb;
                            if (resource != null) {
                                thumb = resource;
                            } else {
                                thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
                            }
                            // The shared image is whatever MediaUtils.compressAndScale returns for
                            // the bounds 720 and 1280, while thumb feeds only the small thumbnail
                            // built below.
                            Bitmap scaledImg = MediaUtils.compressAndScale(resource, 720.0F, 1280.0F);
                            final WXImageObject imgObj = new WXImageObject(scaledImg);
                            final WXMediaMessage msg = new WXMediaMessage();
                            msg.mediaObject = imgObj;

                            Bitmap thumbBmp = createThumbnail(thumb);
                            msg.thumbData = toJpegBytes(thumbBmp);

                            SendMessageToWX.Req req = new SendMessageToWX.Req();
                            req.transaction = makeTransactionId("img");
                            req.message = msg;
                            req.scene = isMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                            api.sendReq(req);

                            if (callback != null) {
                                callback.onShareSuccess();
                            }
                        }

                        // Nothing is sent when the target is cleared, unlike the mini program and
                        // webpage targets.
                        @Override
                        public void onLoadCleared(@Nullable Drawable drawable) {
                            // 不处理
                        }
                    });
        } else if (!TextUtils.isEmpty(localPath)) {
            final WXImageObject wxImage = new WXImageObject();
            wxImage.setImagePath(localPath);
            final WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = wxImage;

            // decodeFile returns null for an unreadable or non-image file. In that case share_icon
            // stands in only for the thumbnail, and the image object still points at localPath.
            Bitmap img = BitmapFactory.decodeFile(localPath);
            if (img == null) {
                img = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_icon);
            }
            Bitmap thumb = createThumbnail(img);
            msg.thumbData = toJpegBytes(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = makeTransactionId("img");
            req.message = msg;
            req.scene = isMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);

            if (callback != null) {
                callback.onShareSuccess();
            }
        }
    }

    /**
     * Returns type followed by System.currentTimeMillis(), or only the millis when type is null,
     * for example "img" then the clock value. Two calls with the same type in the same millisecond
     * get the same id.
     */
    public final String makeTransactionId(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Fixes the width at 120, derives the height from the aspect ratio and then caps it at 120.
     * Landscape 1920x1080 has a ratio of about 1.78, so the height is (int)(120/1.78) = 67 and the
     * result is 120x67. Portrait 1080x1920 gives a height of 213, which is capped to 120, so the
     * result is 120x120 and no longer keeps the ratio.
     */
    public final Bitmap createThumbnail(Bitmap origin) {
        int thumbWidth = 120;
        int originWidth = origin.getWidth();
        int originHeight = origin.getHeight();
        float ratio = (float) originWidth / originHeight;
        int thumbHeight = (int) (thumbWidth / ratio);

        // 限制最大尺寸
        thumbWidth = Math.min(thumbWidth, 120);
        thumbHeight = Math.min(thumbHeight, 120);

        return Bitmap.createScaledBitmap(origin, thumbWidth, thumbHeight, true);
    }

    /**
     * 以 JPEG 最高质量编码 Bitmap
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        // Quality 100 puts no bound on size, so callers that need a limit use compressBelowLimit
        // instead. Closing a ByteArrayOutputStream has no effect; the catch is there only for the
        // declared exception.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 逐步降低 JPEG 质量，把 Bitmap 压缩到指定字节数以下
     */
    public final byte[] compressBelowLimit(Bitmap bitmap, int limitBytes) {
        // Quality falls in steps of 10 from 100 to 0, so there are at most 11 encodes, and reset()
        // before each retry makes only the latest attempt count. For a first encode of 400000
        // bytes against a limit of 131072, it tries 90, 80 and so on and stops at the first output
        // of at most 131072. The result can still exceed limitBytes, so callers must check its
        // length.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // quality > 0 ends the loop after the quality 0 attempt, whatever its size.
        while (baos.toByteArray().length > limitBytes && quality > 0) {
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }

    /**
     * 微博分享（网络图片）
     */
    public void shareWeiboImagesWithAuth(Activity activity, String text, ArrayList<String> imageUrl, ShareCallback callback) {
        // The install check runs before the null activity check, so a missing client is reported
        // even without an Activity. Without a stored authorization, the method sets
        // weiboAuthPending and logs in first. Only onAuthorized continues to the share; an auth
        // error ends it with no callback.
        if (!DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("请安装新浪微博客户端");
            reportNotInstalled("微博");
            return;
        }

        if (activity == null) {
            return;
        }

        if (!WeiboManager.isAuthorized()) {
            // Set before login starts and not cleared in this class.
            AppConfig.getInstance().weiboAuthPending = true;
            WeiboManager.login(activity, new ShareCallback() {
                @Override
                public void onAuthError(String err, String errDescription) {
                }

                @Override
                public void onAuthorized() {
                    shareWeiboImageUrls(activity, text, imageUrl, callback);
                }
            });
        } else {
            shareWeiboImageUrls(activity, text, imageUrl, callback);
        }
    }

    /**
     * Shares text only when the list is null or empty. Otherwise every URL is downloaded in
     * parallel, and a worker thread waits for all of them before posting the send to the UI
     * thread.
     */
    public static void shareWeiboImageUrls(Activity activity, String text, ArrayList<String> imageUrl, ShareCallback callback) {
        final WeiboMultiMessage message = new WeiboMultiMessage();
        final TextObject content = new TextObject();
        content.text = text;
        message.textObject = content;

        if (!CollectionUtils.isCollectionEmpty(imageUrl)) {
            // The list is pre-filled with nulls so each download can set its own index in any
            // completion order. This keeps the URIs in the same order as imageUrl. A failed entry
            // stays null and is removed before sending.
            ArrayList<Uri> uriList = new ArrayList<>(Collections.nCopies(imageUrl.size(), null));
            // One count per URL; countDown sits in finally, so an exception from Uri.parse still
            // releases the waiting thread.
            CountDownLatch latch = new CountDownLatch(imageUrl.size());

            for (int i = 0; i < imageUrl.size(); i++) {
                final int index = i;
                DownloadUtil.downloadShareImage(imageUrl.get(i), (path, uri) -> {
                    try {
                        uriList.set(index, Uri.parse(path));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        latch.countDown();
                    }
                });
            }

            // await blocks until every download callback has run, so it runs on its own thread
            // rather than the UI thread; the send then goes back to the UI thread through
            // runOnUiThread.
            new Thread(() -> {
                try {
                    latch.await();
                    uriList.removeAll(Collections.singleton(null));
                    activity.runOnUiThread(() -> sendWeiboImages(uriList, message, activity, callback));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        } else {
            // Without images the text message is still shared through WeiboManager with the
            // caller's callback.
            WeiboManager.share(activity, message, false, callback);
        }
    }

    /**
     * Attaches the URIs as a MultiImageObject to the text message built earlier and shares it
     * through WeiboManager; an empty list still attaches an empty image object.
     */
    public static void sendWeiboImages(ArrayList<Uri> imageUriList, WeiboMultiMessage message, Activity activity, ShareCallback callback) {
        final MultiImageObject image = new MultiImageObject();
        image.imageList = imageUriList;
        message.multiImageObject = image;

        WeiboManager.share(activity, message, false, callback);
    }

    /**
     * 微博分享（本地文件）
     */
    public void shareWeiboFilesWithAuth(Activity activity, String text, ArrayList<String> imageFiles, ShareCallback callback) {
        // Same install, activity and login sequence as shareWeiboImagesWithAuth, ending in
        // shareWeiboImageFiles instead.
        if (!DebugUtils.isWeiboInstalled(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("请安装新浪微博客户端");
            reportNotInstalled("微博");
            return;
        }

        if (activity == null) {
            return;
        }

        if (!WeiboManager.isAuthorized()) {
            AppConfig.getInstance().weiboAuthPending = true;
            WeiboManager.login(activity, new ShareCallback() {
                @Override
                public void onAuthError(String err, String errDescription) {
                }

                @Override
                public void onAuthorized() {
                    shareWeiboImageFiles(activity, text, imageFiles, callback);
                }
            });
        } else {
            shareWeiboImageFiles(activity, text, imageFiles, callback);
        }
    }

    /**
     * Runs synchronously. A file is skipped when it does not exist or when
     * DownloadUtil.getShareFileUri returns null, and an exception skips only the file that raised
     * it.
     */
    public static void shareWeiboImageFiles(Activity activity, String text, ArrayList<String> imageFiles, ShareCallback callback) {
        final WeiboMultiMessage message = new WeiboMultiMessage();
        final TextObject content = new TextObject();
        content.text = text;
        message.textObject = content;

        if (!CollectionUtils.isCollectionEmpty(imageFiles)) {
            ArrayList<Uri> uriList = new ArrayList<>();

            for (String filePath : imageFiles) {
                try {
                    File file = new File(filePath);
                    if (!file.exists()) continue;
                    String uriStr = DownloadUtil.getShareFileUri(activity, file);
                    if (uriStr == null) continue;

                    Uri uri = Uri.parse(uriStr);
                    // Weibo reads each image through this content URI, so read permission is
                    // granted to the Weibo package for every URI before sending.
                    activity.grantUriPermission("com.sina.weibo", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uriList.add(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // runOnUiThread runs at once when already on the UI thread and posts otherwise. If
            // every file was skipped, the share still goes out with an empty image list.
            activity.runOnUiThread(() -> sendWeiboFiles(uriList, message, activity, callback));
        } else {
            WeiboManager.share(activity, message, false, callback);
        }
    }

    public static void sendWeiboFiles(ArrayList<Uri> imageUriList, WeiboMultiMessage message, Activity activity, ShareCallback callback) {
        final MultiImageObject image = new MultiImageObject();
        image.imageList = imageUriList;
        message.multiImageObject = image;

        WeiboManager.share(activity, message, false, callback);
    }


    // 分享图文，并且返回分享回调
    public void shareXhsNote(String title, String desc, ArrayList<String> coverUrls, ShareCallback callback) {
        // Builds a note from the title, content and image URLs and opens it through XhsShareSdk
        // with the application context. With no cover URLs it only shows a failure toast; it
        // neither shares nor calls the callback.
        Log.i("ClawChatShare", "shareXhsTextImg enter title=" + title
                + ", descLen=" + (desc == null ? 0 : desc.length())
                + ", coverCount=" + (coverUrls == null ? 0 : coverUrls.size()));
        if (!DebugUtils.isXhsInstalled(AppContext.getInstance().getContext())) {
            reportNotInstalled("小红书");
            ToastUtils.showToastAsync("请安装小红书客户端");
            return;
        }
        XhsNote xhsNote = new XhsNote();
        // 设置标题
        xhsNote.setTitle(title);
        // 设置内容
        xhsNote.setContent(desc);

        List<XhsImageResourceBean> coverList = new ArrayList<>();
        // 设置图片，通过fromUrl方法可将url转为资源
        if (!CollectionUtils.isCollectionEmpty(coverUrls)) {
            for (String coverUrl : coverUrls) {
                Log.i("ClawChatShare", "shareXhsTextImg cover=" + coverUrl);
                // Each URL becomes an image resource, in the same order as coverUrls.
                coverList.add(XhsImageResourceBean.fromUrl(coverUrl));
            }
            XhsImageInfo imageInfo = new XhsImageInfo(coverList);
            xhsNote.setImageInfo(imageInfo);

            // The share starts before the result listener is set through the static
            // setShareCallback; if setting it throws, onShareFailed is called.
            XhsShareSdk.shareNote(AppContext.getInstance().getContext(), xhsNote);
            try {
                // onSuccess maps to onShareSuccess and onError to onShareFailed, each once the SDK
                // reports back.
                XhsShareSdk.setShareCallback(new XhsShareCallback() {
                    @Override
                    public void onSuccess(String string) {
                        Log.i("xhs", "onSuccess: 分享成功！！！");
                        if (callback != null) {
                            callback.onShareSuccess();
                        }
                    }

                    @Override
                    public void onError(String message, int code, String lastAction, Throwable throwable) {
                        Log.i("xhs", "onError: 分享失败!! " + message + " " + code + " " + lastAction + " " + throwable);
                        if (callback != null) {
                            callback.onShareFailed();
                        }
                    }
                });
            } catch (Exception e) {
                if (callback != null) {
                    callback.onShareFailed();
                }
            }
        } else {
            ToastUtils.showToastAsync("分享失败");
        }
    }

    // 分享视频
    public void shareXhsVideo(String title, String desc, String videoUrl, String coverUrl, ShareCallback callback) {
        // Requires a non-empty videoUrl; coverUrl may be empty and is still wrapped, as the later
        // log records. A missing client only shows a toast on this path.
        Log.i("ClawChatShare", "shareXhsVideo enter title=" + title
                + ", descLen=" + (desc == null ? 0 : desc.length())
                + ", videoUrl=" + videoUrl
                + ", coverUrl=" + coverUrl);
        if (!DebugUtils.isXhsInstalled(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("请安装小红书客户端");
            return;
        }
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.showToastAsync("分享失败");
            return;
        }

        XhsNote xhsNote = new XhsNote();
        xhsNote.setTitle(title);
        xhsNote.setContent(desc);
        XhsVideoResourceBean xhsVideoResourceBean = XhsVideoResourceBean.fromUrl(videoUrl);
        XhsImageResourceBean xhsImageResourceBean = XhsImageResourceBean.fromUrl(coverUrl);
        Log.i("ClawChatShare", "shareXhsVideo resource built, coverEmpty=" + TextUtils.isEmpty(coverUrl));
        XhsVideoInfo xhsVideoInfo = new XhsVideoInfo(xhsVideoResourceBean, xhsImageResourceBean);
        xhsNote.setVideoInfo(xhsVideoInfo);

        // Same order as the note path: the share starts first, then the result listener is set.
        XhsShareSdk.shareNote(AppContext.getInstance().getContext(), xhsNote);

        try {
            XhsShareSdk.setShareCallback(new XhsShareCallback() {
                @Override
                public void onSuccess(String string) {
                    Log.i("xhs", "onSuccess: 分享成功！！！");
                    if (callback != null) {
                        callback.onShareSuccess();
                    }
                }

                @Override
                public void onError(String message, int code, String lastAction, Throwable throwable) {
                    Log.i("xhs", "onError: 分享失败!! " + message + " " + code + " " + lastAction + " " + throwable);
                    if (callback != null) {
                        callback.onShareFailed();
                    }
                }
            });
        } catch (Exception e) {
            // 忽略设置回调时的异常
        }
    }

    /**
     * Sends a page view for the "share" page with ct set to share_not_install and extra set to the
     * channel label passed in, for example 微信 from the WeChat paths.
     */
    public static void reportNotInstalled(String channel) {
        HashMap<String, String> eventParams = new HashMap<>();
        eventParams.put("ct", "share_not_install");
        eventParams.put("extra", channel);

        Analytics.getInstance().sendPageViewWithParams(
                "share",
                eventParams
        );
    }
}
