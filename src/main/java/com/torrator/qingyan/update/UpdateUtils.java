/*
 * Checks a remote config for an app update, decides whether it applies to this device, shows a
 * dialog, then downloads, verifies and installs the package. checkUpdate fetches a list on a
 * background thread. It keeps the first entry that passes isUpdateNeeded in the singleton's
 * mUpdateInfo and posts SHOW_UPDATE_DIALOG over EventBus. showUpdateDialog reads that stored
 * entry, and its OK button calls downloadUpdate, which writes to getCachedApkPath, checks MD5 and
 * signers, and posts a sticky UPDATE_INSTALL. installApk opens the file recorded by
 * downloadUpdate, so that call must come first. Static flags guarded by the class lock limit
 * checks to one per six hours and the dialog to one per check.
 */
package com.torrator.qingyan.update;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;

import androidx.core.content.FileProvider;

import app.util.ChannelUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torrator.qingyan.MainActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.homepager.HomePagerActivity;
import com.torrator.qingyan.setting.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.logging.Logger;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

import okhttp3.Call;
import okhttp3.Callback;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.BackgroundExecutor;
import app.util3.FileUtils;
import app.util3.HttpUtils;
import app.util3.Md5Utils;
import app.util3.NotificationHelper;
import app.util3.ToastUtils;

public class UpdateUtils {
    /**
     * The trailing space separates the tag from the message when the two are concatenated, as in
     * the download failure log.
     */
    public static final String TAG = "UpdateUtils ";
    /**
     * Evaluated once at class load from AppConfig's base URL; checkUpdate appends the common
     * analytics parameters as a query string.
     */
    public static final String UPDATE_URL = AppConfig.getInstance().baseUrl + "operation-api/config/app_old_version";
    private static UpdateUtils mInstance;
    /**
     * Set when a check starts; with mLastChecked it makes checkUpdate skip repeat calls within six
     * hours.
     */
    public static boolean mUpdateInfoChecked = false;
    /**
     * Cleared by each new check and set by showUpdateDialog, so the dialog appears at most once
     * per check.
     */
    public static boolean mUpdateDialogShowed = false;
    /**
     * First applicable entry from the latest check, written on a background thread.
     * showUpdateDialog and downloadUpdate do nothing while it is null.
     */
    private UpdateInfo mUpdateInfo;
    /**
     * Set by downloadUpdate; installApk returns early while it is empty, so installing needs a
     * prior download call.
     */
    private String mApkFilePath;
    /**
     * Wall-clock milliseconds when the last check began; zero until the first check.
     */
    public static long mLastChecked = 0;
    // 下载进度
    public static int mDownladProgress = 0;


    /**
     * Runs checkUpdate on the main thread after delay milliseconds; the check itself still moves
     * its network work to the background executor.
     */
    public static void checkUpdateDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                UpdateUtils.getInstance().checkUpdate();
            }
        }, delay);
    }

    /**
     * Fixed name in the cache directory, so each download overwrites the previous APK, and
     * checkUpdate can delete it when no update applies.
     */
    public static String getCachedApkPath() {
        return AppContext.getInstance().getContext().getCacheDir().getPath() + "/app.apk";
    }

    /**
     * Returns true only when the archive declares this app's package name and its signer set
     * equals the installed app's. An unreadable archive, an empty signature array or any thrown
     * exception yields false.
     */
    private static boolean isSignedLikeInstalledApp(String apkPath) {
        try {
            Context context = AppContext.getInstance().getContext();
            PackageManager pm = context.getPackageManager();
            // Parses the archive without installing it; a null result means the file is not a
            // readable package.
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Comparing HashSets ignores order and duplicates, so signers [A, B] match [B, A],
            // while an archive with an extra signer fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lazy creation with double-checked locking; once the instance exists, the outer test returns
     * it without taking the lock.
     */
    public static UpdateUtils getInstance() {
        if (mInstance == null) {
            synchronized (UpdateUtils.class) {
                if (mInstance == null) {
                    mInstance = new UpdateUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * Applies the filters of info in turn and returns false at the first one that rejects this
     * device, so only an entry passing every filter returns true. The order is type, version,
     * version range, device ids, channel, model, then a recent dismissal.
     */
    public static boolean isUpdateNeeded(UpdateInfo info, int type) {
        int localCode = Analytics.getInstance().appVersionCode;
        // checkUpdate passes 0, so entries with any other updatetype are never chosen there.
        if (info.updatetype != type) {
            return false;
        }
        // Rejects an entry with no positive version code, an empty version name, or a code not
        // above the installed one; for example, local 120 with vercode 120 fails.
        if (info.vercode <= 0 || TextUtils.isEmpty(info.version) || info.vercode <= localCode) {
            return false;
        }
        // over_begin and over_end bound the installed code inclusively, and a non-positive value
        // means no bound on that side. With 100 and 130, local 99 or 131 is rejected while 100
        // through 130 pass; with only over_end 130, any local code up to 130 passes.
        if (info.over_begin > 0 && info.over_end > 0) {
            if (localCode < info.over_begin || localCode > info.over_end) {
                return false;
            }
        } else if (info.over_begin > 0) {
            if (localCode < info.over_begin) {
                return false;
            }
        } else if (info.over_end > 0) {
            if (localCode > info.over_end) {
                return false;
            }
        }
        // device id
        if (info.deviceids != null && info.deviceids.size() > 0) {
            boolean found = false;
            Analytics.getInstance();
            String cDeviceId = Analytics.androidId;
            Logger.logWithTag(TAG, "cDeviceId: " + cDeviceId);
            if (TextUtils.isEmpty(cDeviceId)) {
                Analytics.getInstance().sendError("gengxin", "device id empty");
                return false;
            }
            for (String deviceId : info.deviceids) {
                if (!TextUtils.isEmpty(deviceId) && deviceId.equalsIgnoreCase(cDeviceId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        // channel
        if (info.frs != null && info.frs.size() > 0 && !info.frs.contains(ChannelUtils.getChannel(AppContext.getInstance().getContext()))) {
            Logger.logWithTag(TAG, "channel: " + ChannelUtils.getChannel(AppContext.getInstance().getContext()));
            return false;
        }
        // model
        if (info.models != null && info.models.size() > 0) {
            boolean found = false;
            String cModel = Analytics.getInstance().deviceModel;
            if (TextUtils.isEmpty(cModel)) {
                Analytics.getInstance().sendError("gengxin", "device model empty");
                return false;
            }
            for (String model : info.models) {
                if (!TextUtils.isEmpty(model) && model.equalsIgnoreCase(cModel)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        // 该更新弹窗被关闭过时，interval 小时内不再提示
        String localId = AppConfig.getInstance().getDismissedUpdateId(AppContext.getInstance().getContext());
        int localTime = AppConfig.getInstance().getDismissedUpdateTime(AppContext.getInstance().getContext());
        // Only a dismissal of this same entry id suppresses it; an entry with a different id, or
        // with no id, is not held back.
        if (!TextUtils.isEmpty(localId) && !TextUtils.isEmpty(info.id) && localId.equals(info.id)) {
            // Minutes since the epoch, the unit showUpdateDialog stores when either button is
            // pressed.
            int now = (int) (System.currentTimeMillis() / 1000 / 60);
            // The minute difference is integer-divided into whole hours before being compared with
            // interval. Example: stored 1000 and now 1150 give 150 / 60 = 2 hours, so an interval
            // of 3 suppresses and an interval of 2 lets it through. A zero stored time or a zero
            // interval never suppresses.
            if (localTime > 0 && info.interval > 0 && (now - localTime) / 60 < info.interval) {
                return false;
            }
        }

        return true;
    }

    /**
     * The gate and the flag updates share one lock, so two concurrent callers cannot both start a
     * check within the six-hour window.
     */
    public void checkUpdate() {
        synchronized (UpdateUtils.class) {
            if (mUpdateInfoChecked) {
                Logger.log("checkUpdateInfo mUpdateInfoChecked, lastUpdate: " + mLastChecked);
                // 6 * 60 * 60 * 1000 is 21,600,000 ms, which fits in an int; the subtraction
                // itself is done in long.
                if (System.currentTimeMillis() - mLastChecked < 6 * 60 * 60 * 1000) {
                    return;
                }
            }
            mUpdateInfoChecked = true;
            // Cleared so that the result of this new check can show the dialog again.
            mUpdateDialogShowed = false;
            mLastChecked = System.currentTimeMillis();
        }
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Builds UPDATE_URL?k1=v1&k2=v2 from the common params, encoding only the values.
                // The first entry gets '?' and later ones '&', in the map's iteration order.
                StringBuffer url = new StringBuffer(UPDATE_URL);
                boolean first = true;
                for (Map.Entry<String, String> entry : Analytics.getInstance().getCommonParams().entrySet()) {
                    String key = entry.getKey();
                    String value = HttpUtils.encode(entry.getValue());
                    url.append(first ? "?" : "&");
                    url.append(key).append("=").append(value);
                    first = false;
                }

                Analytics.getInstance().sendPerf("gengxin", "check_start");
                // A blocking call on the executor thread; an empty result is reported as a network
                // error below.
                String result = HttpUtils.get(url.toString(), new HashMap<String, String>());
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The result value, coerced to text, is parsed by Gson as a list of
                        // UpdateInfo. getString throws JSONException when the key is absent, and
                        // that goes to the first catch.
                        String list = jsonObject.getString("result");
                        boolean showed = false;
                        if (!TextUtils.isEmpty(list)) {
                            Gson gson = new Gson();
                            List<UpdateInfo> infos = gson.fromJson(list, new TypeToken<List<UpdateInfo>>() {
                            }.getType());
                            // Entries are tested in server order, and only the first match is
                            // stored and announced, so the server's list order sets priority.
                            for (int i = 0; i < infos.size(); i++) {
                                UpdateInfo info = infos.get(i);
                                if (isUpdateNeeded(info, 0)) {
                                    mUpdateInfo = info;
                                    Analytics.getInstance().sendPerfWithValue("gengxin", "need_up", "" + mUpdateInfo.vercode);
                                    // Posted from the background thread; showUpdateDialog later
                                    // reads the mUpdateInfo stored just above.
                                    EventBus.getDefault().post(new UpdateEvent(UpdateEvent.SHOW_UPDATE_DIALOG));
                                    showed = true;
                                    break;
                                }
                            }
                        } else {
                            Analytics.getInstance().sendError("gengxin", "check_info_empty");
                        }
                        // When no entry applies, any APK cached by an earlier download is removed.
                        if (!showed) {
                            FileUtils.deleteFile(getCachedApkPath());
                        }
                    } catch (JSONException e) {
                        Analytics.getInstance().sendErrorWithCode("gengxin", "check_info_err", 0, e.toString());
                        e.printStackTrace();
                    } catch (Exception e) {
                        Analytics.getInstance().sendErrorWithCode("gengxin", "check_info_err", 0, e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Analytics.getInstance().sendError("gengxin", "check_network_err");
                }
                Analytics.getInstance().sendPerf("gengxin", "check_end");
            }
        });
    }

    /**
     * Shows a toast, then on the executor either reuses a verified cached APK or downloads
     * mUpdateInfo.url to the cache path. Success on either path shows a finished notification
     * whose tap opens HomePagerActivity or MainActivity, chosen by isFromHomePage. It also posts a
     * sticky UPDATE_INSTALL, so a subscriber that registers later still receives it.
     */
    public void downloadUpdate(boolean isFromHomePage) {
        // Stored in the field so that installApk later opens this same file.
        mApkFilePath = getCachedApkPath();
        if (TextUtils.isEmpty(mApkFilePath)) {
            Analytics.getInstance().sendError("gengxin", "filepath_empty");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(AppContext.getInstance().getContext(), "安装包下载中...");
            }
        });

        // Reset before the task starts, so this download's notifications begin at 0.
        mDownladProgress = 0;
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Nothing to download until checkUpdate has stored an entry.
                if (mUpdateInfo == null) {
                    return;
                }
                // A cached file is reused only when the entry has an MD5, the file's hash matches
                // it ignoring case, and its signers match the installed app. Any other cached file
                // is deleted and downloaded again.
                if (FileUtils.fileExists(mApkFilePath)) {
                    // 下载完成
                    if (!TextUtils.isEmpty(mUpdateInfo.md5)) {
                        // 进行md5校验
                        String md5 = Md5Utils.md5OfPath(mApkFilePath);
                        if (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(mUpdateInfo.md5)
                                && isSignedLikeInstalledApp(mApkFilePath)) {
                            // 下载完成
                            Intent intent = new Intent(AppContext.getInstance().getContext(),isFromHomePage ? HomePagerActivity.class : MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                    AppContext.getInstance().getContext().getResources().getString(R.string.update_down_finish),
                                    100, intent);
                            Analytics.getInstance().sendPerf("gengxin", "down_begin_end");
                            EventBus.getDefault().postSticky(new UpdateEvent(UpdateEvent.UPDATE_INSTALL));
                            return;
                        }
                    }
                    // 无md5或校验失败，重新下载
                    FileUtils.deleteFile(mApkFilePath);
                }
                NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                        AppContext.getInstance().getContext().getResources().getString(R.string.update_down_start),
                        mDownladProgress, null);
                // 下载中
                HttpUtils.download(mUpdateInfo.url, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The error notification keeps the last known progress; a later call
                        // checks any file at the path again before reusing it.
                        Logger.log(TAG + "onFailure: " + e.getMessage());
                        Analytics.getInstance().sendErrorWithCode("gengxin", "network_err", 0, e.getMessage());
                        NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                AppContext.getInstance().getContext().getResources().getString(R.string.updata_down_error),
                                mDownladProgress, null);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            if (!HttpUtils.isError(response.code())) {
                                InputStream is = Objects.requireNonNull(response.body()).byteStream();
                                String contentLen = response.header("Content-Length");
                                int totalLen = 0;
                                // A missing Content-Length leaves totalLen at 0, so progress stays
                                // 0 and only the first chunk updates the notification. A
                                // non-numeric value throws here, and the outer catch then reports
                                // it.
                                if (!TextUtils.isEmpty(contentLen)) {
                                    totalLen = Integer.parseInt(contentLen);
                                }


                                File file = new File(mApkFilePath);
                                Analytics.getInstance().sendPerf("gengxin", "down_start");
                                // try-with-resources closes the file even if a read or write
                                // throws, before the outer catch runs.
                                try (FileOutputStream fos = new FileOutputStream(file)) {

                                byte[] buffer = new byte[1024];
                                int len;
                                long total = 0;
                                int preProgress = -1;

                                // Copies in 1 KB chunks; total is a long, so total * 100 below
                                // cannot overflow for large files.
                                while ((len = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                    total += len;
                                    if (totalLen > 0) {
                                        // Example: 3,500,000 of 7,000,000 bytes gives 50. The
                                        // clamp keeps the value within 0..100 when the body is
                                        // longer than Content-Length.
                                        mDownladProgress = (int) (total * 100 / totalLen);
                                        if (mDownladProgress < 0) {
                                            mDownladProgress = 0;
                                        } else if (mDownladProgress > 100) {
                                            mDownladProgress = 100;
                                        }
                                    }
                                    // Updates the notification only when the whole percent
                                    // changes, at most about 101 times per download rather than
                                    // once per chunk.
                                    if (preProgress != mDownladProgress) {
                                        NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                                AppContext.getInstance().getContext().getResources().getString(R.string.update_down),
                                                mDownladProgress, null);
                                        preProgress = mDownladProgress;
                                    }
                                }

                                fos.flush();
                                fos.close();
                                }

                                // Runs after the file is closed. A mismatch reports an error and
                                // stops without posting the install event, and an empty expected
                                // MD5 skips this check.
                                String md5 = mUpdateInfo.md5;
                                if (!TextUtils.isEmpty(md5)) {
                                    String cMd5 = Md5Utils.md5OfFile(file);
                                    if (TextUtils.isEmpty(cMd5) || !cMd5.equalsIgnoreCase(md5)) {
                                        Analytics.getInstance().sendError("gengxin", "md5_err");
                                        NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                                AppContext.getInstance().getContext().getResources().getString(R.string.updata_down_error),
                                                100, null);
                                        return;
                                    }
                                }
                                // The signer check runs even when no MD5 is given; a file whose
                                // signers differ is deleted before the error is shown.
                                if (!isSignedLikeInstalledApp(file.getPath())) {
                                    Analytics.getInstance().sendError("gengxin", "sign_err");
                                    FileUtils.deleteFile(mApkFilePath);
                                    NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                            AppContext.getInstance().getContext().getResources().getString(R.string.updata_down_error),
                                            100, null);
                                    return;
                                }
                                // Same completion steps as the cached-file path above.
                                Intent intent = new Intent(AppContext.getInstance().getContext(),isFromHomePage ? HomePagerActivity.class : MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                        AppContext.getInstance().getContext().getResources().getString(R.string.update_down_finish),
                                        100, intent);
                                // 下载成功
                                Analytics.getInstance().sendPerf("gengxin", "down_end");
                                EventBus.getDefault().postSticky(new UpdateEvent(UpdateEvent.UPDATE_INSTALL));
                            } else {
                                // An error status reports the code and message and leaves the last
                                // progress in the notification.
                                Analytics.getInstance().sendErrorWithCode("gengxin", "down_err", response.code(), response.message());
                                NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                        AppContext.getInstance().getContext().getResources().getString(R.string.updata_down_error),
                                        mDownladProgress, null);
                            }
                        } catch (Exception e) {
                            Analytics.getInstance().sendErrorWithCode("gengxin", "down_err", 0, e.toString());
                            NotificationHelper.showDownloadNotification(AppContext.getInstance().getContext(),
                                    AppContext.getInstance().getContext().getResources().getString(R.string.updata_down_error),
                                    mDownladProgress, null);
                            e.printStackTrace();
                        } finally {
                            // Closes the response on every path, including the early returns
                            // above.
                            response.close();
                        }
                    }
                });
            }
        });
    }

    /**
     * Hands the downloaded file to the system installer through a FileProvider content URI and
     * grants the receiver read access. getUriForFile needs a provider registered under the package
     * name plus ".fileprovider".
     */
    public void installApk(Context context) {
        if (TextUtils.isEmpty(mApkFilePath)) {
            return;
        }
        Analytics.getInstance().sendPerf("gengxin", "ins_start");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(context, AppContext.getInstance().getContext().getPackageName() + ".fileprovider", new File(mApkFilePath)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
        // Runs right after startActivity, whether or not the user goes on to finish the install.
        NotificationHelper.cancelNotification(AppContext.getInstance().getContext(), R.mipmap.ic_launcher);
    }

    /**
     * Returns quietly when no entry or no download URL is stored. Both buttons record the entry id
     * and the current minute for the interval check in isUpdateNeeded, and OK also starts
     * downloadUpdate.
     */
    public void showUpdateDialog(Context context, Activity activity, boolean isFromHomePage) {
        if (mUpdateInfo == null || TextUtils.isEmpty(mUpdateInfo.url)) {
            return;
        }
        // The flag is set before any UI work, so a second caller returns even if the first one
        // later fails to show the dialog.
        synchronized (UpdateUtils.class) {
            if (mUpdateDialogShowed) {
                Logger.log("showUpdateDialog mUpdateDialogShowed");
                return;
            }
            mUpdateDialogShowed = true;
        }
        // permission
        if (!EasyPermissions.hasPermissions(context, Manifest.permission.POST_NOTIFICATIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            EasyPermissions.requestPermissions((Activity) context, "需要通知权限", 100, Manifest.permission.POST_NOTIFICATIONS);
        }
        Analytics.getInstance().sendPageView("gengxin", "update_pop");
        // Captured so that the listeners below keep this entry even if a later check replaces
        // mUpdateInfo.
        UpdateInfo info = mUpdateInfo;

        String description = info.description;
        if (TextUtils.isEmpty(description)) {
            description = "";
        }
        // info.isCancle is passed to setCancel unchanged, and the description is never null here.
        UpdateDialog dialog = new UpdateDialog(context,activity)
                .setCancel(info.isCancle)
                .setTitle("发现新版本啦！")
                .setDescription(description)
                .setDescriptionGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL)
                .setOkText("立即更新")
                .setOnClickListener(new UpdateDialog.Listener() {
                    @Override
                    public void onCancelClick() {
                        // Stored in minutes, the unit isUpdateNeeded compares against.
                        AppConfig.getInstance().setDismissedUpdateId(AppContext.getInstance().getContext(), info.id);
                        AppConfig.getInstance().setDismissedUpdateTime(AppContext.getInstance().getContext(), (int) (System.currentTimeMillis() / 1000 / 60));
                        Analytics.getInstance().sendClick("gengxin", "dlg_cancel");
                    }

                    @Override
                    public void onOkClick() {
                        // OK is recorded as a dismissal too, so this entry is also held back for
                        // interval hours after its download starts.
                        AppConfig.getInstance().setDismissedUpdateId(AppContext.getInstance().getContext(), info.id);
                        AppConfig.getInstance().setDismissedUpdateTime(AppContext.getInstance().getContext(), (int) (System.currentTimeMillis() / 1000 / 60));
                        Analytics.getInstance().sendClick("gengxin", "dlg_ok");
                        // Goes through getInstance, the same singleton that holds mUpdateInfo.
                        getInstance().downloadUpdate(isFromHomePage);
                    }
                });
        dialog.show();
    }
}
