/*
 * Shows a full-screen dialog that pages through the preview images kept in a PreviewState, with
 * download, HD download, share, recreate, edit, video and poster actions. showPreview and
 * showPreviewWithView copy the parameters into the state. They then either rebuild the pager on a
 * fragment that is already shown, or show the dialog with showNow. onCreateView inflates and binds
 * the views once, and onActivityCreated makes the window transparent and full-size before calling
 * setupListeners and setupPager. Dismissal is coordinated through dismissResult, isDismissed and
 * dismissRequested across requestDismiss, the exit callback and onDismiss. The HD download chains
 * a server request, an image download and a gallery save into one RxJava Single, which onDetach
 * disposes.
 */
package com.torrator.qingyan.core.widget.photoview.preview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import app.util.NetworkUtils;
import app.util.ScreenUtils;

import com.torrator.qingyan.bean.aiimage.HDDownloadInfo;
import com.torrator.qingyan.core.widget.R;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import preview.PreviewActionListener;
import ko.PreviewListener;

import kotlin.Unit;
import app.util3.WindowUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.util3.ActivityStateHelper;
import app.util3.Analytics;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.CollectionUtils;
import app.util3.DownloadUtil;
import app.util3.OpenVideoEvent;
import app.util3.ToastUtils;
import app.util3.ViewExtKt;

import app.logging.Logger;

public class PreviewDialogFragment extends DialogFragment {
    /**
     * Explanation dialog shown next to the storage permission request; onRequestPermissionsResult
     * dismisses it and clears this field.
     */
    public PermissionsDescriptionDialogFragment permissionDialog;
    public FrameLayout rootView;

    /**
     * Subscription of the running HD download chain; onDetach disposes it if it is still active.
     */
    public Disposable hdDownloadDisposable;

    public NoTouchExceptionViewPager viewPager;

    public PreviewPagerAdapter pagerAdapter;

    /**
     * Kept so that setupPagerAdapter can remove the previous listener before adding a new one, so
     * a rebuilt pager does not get duplicate callbacks.
     */
    private ViewPager.OnPageChangeListener pagerPageListener;

    public LinearLayout dotIndicatorLayout;

    /**
     * A single highlight dot drawn over the row of dots and moved with translationX to mark the
     * current page.
     */
    public ImageView selectedDot;

    public TextView pageIndicator;

    public FrameLayout customContainer;

    /**
     * Index of the page in view. setupPager sets it from state.config.position and onPageSelected
     * updates it. It indexes urls, ids and prompts in every click handler.
     */
    public int currentPosition = 0;

    public ImageView buyVipIcon;

    public ImageView shareIcon;

    public ImageView vipIcon;

    public ImageView downloadIcon;

    public TextView downloadTimesText;

    public TextView hdDownloadText;

    public ProgressBar progressBar;

    public ImageView fullImageIcon;

    public ImageView closeIcon;

    public FrameLayout topPanel;

    public LinearLayout functionArea;

    public ConstraintLayout posterLayout;

    public ConstraintLayout recreateLayout;

    public ConstraintLayout generateVideoLayout;

    public ConstraintLayout aiEditLayout;

    public ConstraintLayout downloadHdLayout;

    public PreviewController controller;

    public PreviewState state;

    /**
     * Set only on requestDismiss's direct dismissal path; onDismiss notifies the action listener
     * only when this is true.
     */
    public boolean dismissRequested = false;

    /**
     * Remaining HD download count from the last server reply. When it is zero, onDownload4kClick
     * calls the listener's onBuyVipClick instead of downloading, for member status other than 2.
     */
    public int hdDownloadCount = 0;

    public boolean pendingRefresh = true;

    /**
     * Prevents a second load-more request from starting before the first is answered. It is set
     * when onLoadMore is called and cleared by setPendingRefresh.
     */
    public boolean isLoadingMore = false;

    /**
     * Dismissal marker with three values: null while no dismissal is under way, true once
     * requestDismiss or the exit animation has started one, and false when the view is destroyed
     * without one. onDismiss resets it to null.
     */
    public Boolean dismissResult;

    /**
     * Set just before showNow and cleared in onDismiss, so showInternal treats a fragment that is
     * being shown as already shown even before isAdded turns true.
     */
    public boolean isShown;

    /**
     * True after onDismiss; onCreateView clears it on a fresh show. requestDismiss does nothing
     * while it is true.
     */
    public boolean isDismissed;
    /**
     * Whether the action listener's onDismiss should fire; it takes the notifyDismiss argument of
     * the last requestDismiss that acted.
     */
    public boolean shouldNotifyDismiss = true;

    /**
     * Blocks a second HD download while one is running; it is cleared on success, on failure and
     * in onDetach.
     */
    public boolean isDownloadingHd;

    /**
     * The dialog is not cancelable, so the back key is handled by the key listener set in
     * onResume, which calls requestDismiss. The state object lives as long as the fragment and is
     * reused for every show.
     */
    public PreviewDialogFragment() {
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        state = new PreviewState();
    }

    /**
     * The two entry points differ only in the source view stored in the state: null here, and the
     * given view in showPreviewWithView.
     */
    public void showPreview(Context context, FragmentManager fm, PreviewParams params, PreviewListener listener) {
        state.copyFrom(params);
        state.view = null;
        showInternal(context, fm);
    }

    public void showPreviewWithView(Context context, FragmentManager fm, PreviewParams params, View view) {
        state.copyFrom(params);
        state.view = view;
        showInternal(context, fm);
    }

    /**
     * Starts loading the image at the start position into an off-screen, screen-sized
     * PreloadImageView, and sends the loaded drawable to onDrawableLoaded. Then, depending on the
     * fragment's state, it dismisses the dialog, rebuilds the pager in place, or shows the dialog.
     */
    public final void showInternal(Context context, FragmentManager fm) {
        // 创建动画预览图像
        PreloadImageView imageView = new PreloadImageView(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        imageView.setLayoutParams(new ViewGroup.LayoutParams(metrics.widthPixels, metrics.heightPixels));
        imageView.setDrawableLoadListener(this::onDrawableLoaded);
        loadPreviewImage(imageView);
        dismissResult = null;
        // The opening is animated only when no dialog is showing; a fragment reused while it is
        // visible just rebuilds its pager.
        state.animating = getDialog() == null || !getDialog().isShowing();

        // A fragment whose state is saved cannot be shown again, so it is dismissed without state.
        if (isStateSaved()) {
            dismissAllowingStateLoss();
        } else if (isAdded() || isShown) {
            // A lifecycle that is below INITIALIZED is destroyed, so that fragment is dismissed.
            // Otherwise, if the view exists, the view is reused: the pager and listeners are
            // rebuilt for the new state and no second show happens.
            if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
                dismissAllowingStateLoss();
            } else if (rootView != null) {
                setupPager();
                setupListeners();
                return;
            }
        }

        if (fm == null) {
            return;
        }

        // showNow commits at once, so it runs only while neither the manager nor this fragment has
        // saved its state. isShown is set first so that later calls take the reuse path.
        if (!fm.isStateSaved()) {
            prepareShow();
            if (!isStateSaved()) {
                isShown = true;
                showNow(fm, "PreviewDialogFragment");
            }
        }
    }

    /**
     * Switches the HD button between busy (downloading text, spinner, half alpha) and idle. It is
     * skipped without a context because getString needs one.
     */
    public final void setDownloadingState(boolean isDownloading){
        if(getContext() == null){
            return;
        }
        if(isDownloading){
            hdDownloadText.setText(getString(R.string.downloading));
            progressBar.setVisibility(View.VISIBLE);
            fullImageIcon.setVisibility(View.GONE);
            downloadHdLayout.setAlpha(0.5f);
        }else{
            hdDownloadText.setText(getString(R.string.download_hd));
            progressBar.setVisibility(View.GONE);
            fullImageIcon.setVisibility(View.VISIBLE);
            downloadHdLayout.setAlpha(1.0f);
        }
    }

    public void setTopPanelVisible(boolean visible) {
        if (visible) {
            topPanel.setVisibility(View.VISIBLE);
        } else {
            topPanel.setVisibility(View.GONE);
        }
    }

    public final void prepareShow() {
    }


    /**
     * Shows a 1-based current/total text. For example, currentPosition 2 with 5 urls passes 3 and
     * 5 to the page_indicator string. A null url list counts as 0.
     */
    public final void updatePageIndicator() {
        if (ActivityStateHelper.INSTANCE.isInvalid(getActivity())) {
            return;
        }
        int totalCount = state.config.urls == null ? 0 : state.config.urls.size();
        pageIndicator.setText(getString(R.string.page_indicator, currentPosition + 1, totalCount));
    }

    public void hideCornerIcon() {
        buyVipIcon.setVisibility(View.GONE);
    }

    /**
     * Only the first call acts, and only while the lifecycle is at least CREATED. With
     * skipAnimation true, or with no controller, the dialog is dismissed at once. Otherwise the
     * exit animation is tried, and if startExitAnimation returns true the dialog is not dismissed
     * here.
     */
    public void requestDismiss(boolean notifyDismiss, boolean skipAnimation) {
        if (dismissResult == null && !isDismissed
                && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            dismissResult = true;
            shouldNotifyDismiss = notifyDismiss;
            if (controller == null || skipAnimation || !controller.startExitAnimation()) {
                dismissRequested = true;
                dismissAllowingStateLoss();
            }
        }
    }

    public final void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Last step of the HD chain: passes the pair's string and file to DownloadUtil and emits the
     * Uri of the image saved to the gallery.
     */
    public static SingleSource<Uri> downloadHdImage(Pair<File, String> input) {
        return DownloadUtil.saveImageToGallerySingle(
                AppContext.getInstance().getContext(),
                input.second,
                input.first
        );
    }

    /**
     * Runs on the main thread because of observeOn, and puts the HD button back to idle.
     */
    private void onDownloadSuccess(Uri imageUri){
        ToastUtils.showToastOnMain(getActivity(), "下载成功，已保存至本地相册");
        isDownloadingHd = false;
        setDownloadingState(false);
    }

    /**
     * A TimeoutException comes from the chain's 30-second timeout. A RequestException comes from
     * HdImageCallback for error code 10001, and its server message is shown as is.
     */
    private void onDownloadFailed(Throwable throwable){
        if (throwable instanceof TimeoutException) {
            ToastUtils.showToastAsync("网络请求超时");
        } else if (throwable instanceof RequestException) {
            ToastUtils.showToastAsync(throwable.getMessage());
        } else {
            ToastUtils.showToastOnMain(getActivity(), "下载失败，请重试");
        }
        isDownloadingHd = false;
        setDownloadingState(false);
    }

    /**
     * requestHudImageSingle gets the HD image URL, DownloadUtil.downloadOriginImageSingle
     * downloads it into a (File, String) pair, and downloadHdImage saves that to the gallery. The
     * whole chain must finish within 30 seconds. Subscription happens on the io scheduler and
     * results are delivered on the main thread.
     */
    public final void startHdDownload(){
        if(isDownloadingHd){
            ToastUtils.showToastAsync("超清下载过程中，超清下载不可再次点击");
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("网络错误，请检查网络设置");
            return;
        }
        setDownloadingState(true);
        if (!CollectionUtils.isCollectionEmpty(state.config.urls)){
            isDownloadingHd = true;
            JSONObject paramJSON = new JSONObject();
            try {
                // The request names the current image together with the conversation and history
                // ids of the configured message, and asks for scale 4.
                paramJSON.put("image_url", state.config.urls.get(currentPosition));
                paramJSON.put("conversation_id", state.config.message.getConversationId());
                paramJSON.put("history_id", state.config.message.getHistoryId());
                paramJSON.put("scale",4);
            } catch (Exception e){
            }
            hdDownloadDisposable = requestHudImageSingle(paramJSON).flatMap(DownloadUtil::downloadOriginImageSingle)
                    .flatMap(PreviewDialogFragment::downloadHdImage)
                    .timeout(30, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onDownloadSuccess,this::onDownloadFailed);
        }
    }

    /**
     * Looks up every view once after inflation. onCreateView calls it only when rootView is first
     * created, so these fields stay valid across shows.
     */
    public final void bindViews() {
        viewPager = rootView.findViewById(R.id.viewpager);
        topPanel = rootView.findViewById(R.id.topPanel);
        dotIndicatorLayout = rootView.findViewById(R.id.ll_dot_indicator_photo_preview);
        selectedDot = rootView.findViewById(R.id.iv_select_dot_photo_preview);
        pageIndicator = rootView.findViewById(R.id.tv_text_indicator_photo_preview);
        customContainer = rootView.findViewById(R.id.fl_custom);
        downloadIcon = rootView.findViewById(R.id.iv_download);
        functionArea = rootView.findViewById(R.id.ll_function_area);
        posterLayout = rootView.findViewById(R.id.ll_paper);
        recreateLayout = rootView.findViewById(R.id.ll_recreate);
        generateVideoLayout = rootView.findViewById(R.id.clGenerateVideo);
        aiEditLayout = rootView.findViewById(R.id.clAIEdit);
        downloadHdLayout = rootView.findViewById(R.id.clDownloadHD);
        buyVipIcon = rootView.findViewById(R.id.ivBuyVip);
        shareIcon = rootView.findViewById(R.id.iv_share);
        vipIcon = rootView.findViewById(R.id.ivVip);
        downloadTimesText = rootView.findViewById(R.id.tvDownloadTimes);
        hdDownloadText = rootView.findViewById(R.id.tvHdDownload);
        progressBar = rootView.findViewById(R.id.progressBar);
        fullImageIcon = rootView.findViewById(R.id.iv4k);
        closeIcon = rootView.findViewById(R.id.ivClose);
    }

    /**
     * Asks the server for the remaining HD download count and updates the badge. Zero hides the
     * count and shows the vip icon; any other value shows the formatted count. It is called from
     * setupPager and after each HD image request when member status is not 2. Failures are only
     * logged.
     */
    public final void fetchHdDownloadTimes(){
        AMServer.getHdDownloadTimes(new AMRetrofitCallback() {
            @Override
            public void success(Object output) {
                onHdDownloadTimes((HDDownloadInfo) output);
            }

            public void onHdDownloadTimes(HDDownloadInfo hdDownloadInfo) {
                // The reply can arrive after the fragment has detached; without a context,
                // getString and the views cannot be used.
                if(getContext() == null){
                    return;
                }
                hdDownloadCount = hdDownloadInfo.getOverCount();
                if(hdDownloadCount == 0){
                    downloadTimesText.setVisibility(View.GONE);
                    vipIcon.setVisibility(View.VISIBLE);
                }else{
                    downloadTimesText.setText(getString(R.string.times, hdDownloadCount));
                    downloadTimesText.setVisibility(View.VISIBLE);
                    vipIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void failed(int errCode, String errorMsg) {
                Logger.d("PreviewDialogFragment", "getHdDownloadTimes failed errorCode:"+errCode+ "errorMsg:"+errorMsg);
            }
        });
    }

    /**
     * Wraps the callback-based server call in a Single; HdImageCallback sends the URL or the error
     * into the emitter.
     */
    public final Single<String> requestHudImageSingle(JSONObject param) {
        return Single.create(emitter -> requestHudImage(param, emitter));
    }

    private void requestHudImage(JSONObject param, SingleEmitter<String> emitter){
            AMServer.getHudImg(param,new HdImageCallback(this, emitter));
    }

    private boolean onImageLongPress(int position, ImageView view) {
        return false;
    }

    /**
     * Below Android Q both the read and write storage permissions must be granted; from Q on, this
     * returns true without checking.
     */
    public final boolean hasStoragePermission(Context context) {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return EasyPermissions.hasPermissions(context, perms);
        }
        return true;
    }

    /**
     * Result callback for the plain download; a null or empty content Uri counts as a failure.
     */
    public static void onSaveResult(String path, Uri contentUri) {
        if (contentUri == null || contentUri.toString().isEmpty()) {
            ToastUtils.showToastAsync("下载失败，请重试");
        } else {
            ToastUtils.showToastAsync("下载成功，已保存至本地相册");
        }
    }

    /**
     * Sends an analytics click with the URL, index and, when present, the id of the current image.
     * It then downloads the current image quietly if storage permission is held, and otherwise
     * requests the permission.
     */
    private void onDownloadClick(View v) {
        Map<String,String> map = new HashMap<>();
        map.put("ct","preview_image_download");
        map.put("ctvl", state.config.urls.get(currentPosition));
        map.put("ctnm",currentPosition+"");
        if(state.config.ids.size() > currentPosition) {
            map.put("ctid", state.config.ids.get(currentPosition));
        }
        Analytics.getInstance().sendClickWithParams("detail",map);
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("网络错误，请检查网络设置");
            return;
        }
        if (hasStoragePermission(getActivity())) {
            if(state != null && state.config != null){
                if(!CollectionUtils.isCollectionEmpty(state.config.urls)){
                    String url = state.config.urls.get(currentPosition);
                    DownloadUtil.downloadImageQuietly(url,PreviewDialogFragment::onSaveResult);
                }
            }
        } else {
            String[] perms = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // The explanation dialog is shown only when somePermissionDenied is false;
            // onRequestPermissionsResult closes it. Request code 1000 is also used by the 4K path.
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(
                        this,
                        "存储权限使用说明",
                        "请授权相册权限，以便将图片保存至相册",
                        "tag_write_storage_permission_info");
            }
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1000, perms)
                    .setRationale("请授权相册权限，以便将图片保存至相册")
                    .setTheme(R.style.PermissionRationTheme_AlertDialog).build());
        }
    }

    /**
     * Handlers passed to ViewExtKt.throttleClicks return kotlin.Unit; returning null satisfies
     * that signature from Java.
     */
    private Unit onShareClick(View v) {
        if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastAsync("网络错误，请检查网络设置");
            return null;
        }
        PreviewActionListener l = state.config.actionListener;
        if (l != null) {
            // The bounds check keeps a currentPosition that is stale after the list changed from
            // throwing.
            if(state.config.urls != null && currentPosition < state.config.urls.size() && currentPosition >= 0) {
                if(!CollectionUtils.isCollectionEmpty(state.config.urls)) {
                    l.onShareClick(state.config.urls.get(currentPosition));
                }
            }
        }
        return null;
    }

    /**
     * Recreate reads prompts rather than urls at the current index. After calling the listener it
     * closes the preview with the exit animation and without dismiss notification.
     */
    private Unit onRecreateClick(View v) {
        Analytics.getInstance().sendClick("aidrawing","image_recreation_click");
        PreviewActionListener l = state.config.actionListener;
        if (l != null) {
            if(state.config.prompts != null && currentPosition < state.config.prompts.size() && currentPosition >= 0) {
                l.onRecreateClick(state.config.prompts.get(currentPosition));
                requestDismiss(false, false);
            }else{
                Logger.d("PreviewDialogFragment","promptList is null or index out of range");
            }
        }
        return null;
    }

    private Unit onBuyVipClick(View v) {
        PreviewActionListener l = state.config.actionListener;
        if (l != null) {
            l.onBuyVipClick();
        }
        return null;
    }

    /**
     * Rejects images whose original long side is over 2000 px. With storage permission, member
     * status 2 downloads directly; other statuses need a remaining count above zero, or the
     * listener's onBuyVipClick runs instead. Without permission, the same permission request as
     * the plain download is made.
     */
    private Unit onDownload4kClick(View v) {
        Map<String,String> map = new HashMap<>();
        map.put("ct","image_4k_download_click");
        map.put("ctnm",currentPosition+"");
        if(state.config.ids.size() > currentPosition) {
            map.put("ctid", state.config.ids.get(currentPosition));
        }
        Analytics.getInstance().sendClickWithParams("aidrawing",map);
        // Pages are tagged with their position, so findViewWithTag finds the current page; if no
        // page or PhotoView is found, the size check is skipped.
        View view = viewPager.findViewWithTag(currentPosition);
        if(view != null){
            PhotoView photoView = view.findViewById(R.id.photoView);
            if(photoView != null){
                int imageSize = photoView.getOriginBitmapLongSide();
                if(imageSize > 2000){
                    ToastUtils.showToastAsync("图片尺寸过大，不支持4K下载~");
                    return null;
                }
            }
        }
        if (hasStoragePermission(getActivity())) {
            if (AppConfig.getInstance().getMemberStatus() == 2) {
                startHdDownload();
            } else {
                if (hdDownloadCount > 0) {
                    startHdDownload();
                } else {
                    PreviewActionListener l = state.config.actionListener;
                    if (l != null) {
                        l.onBuyVipClick();
                    }
                }
            }
        } else {
            String[] perms = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(
                        this,
                        "存储权限使用说明",
                        "请授权相册权限，以便将图片保存至相册",
                        "tag_write_storage_permission_info");
            }
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1000, perms)
                    .setRationale("请授权相册权限，以便将图片保存至相册")
                    .setTheme(R.style.PermissionRationTheme_AlertDialog).build());
        }
        return null;
    }

    private Unit onEditClick(View v) {
        Analytics.getInstance().sendClick("aidrawing","image_edit_click");
        // In teen mode the action stops here, before any listener call; onGenerateVideoClick does
        // the same.
        if (AppConfig.getInstance().isTeenMode()) {
            ToastUtils.showToastAsync("未成年人模式暂不支持该功能");
            return null;
        }
        PreviewActionListener l = state.config.actionListener;
        if (l != null) {
            if(state.config.urls != null && currentPosition < state.config.urls.size() && currentPosition >= 0) {
                if(!CollectionUtils.isCollectionEmpty(state.config.urls)) {
                    l.onClickAIEdit(state.config.urls.get(currentPosition));
                }
            }
        }
        return null;
    }

    private Unit onGenerateVideoClick(View v) {
        Analytics.getInstance().sendClick("aidrawing","image_video_click");
        if (AppConfig.getInstance().isTeenMode()) {
            ToastUtils.showToastAsync("未成年人模式暂不支持该功能");
            return null;
        }
        PreviewActionListener l = state.config.actionListener;
        if (l != null) {
            if(state.config.urls != null && currentPosition < state.config.urls.size() && currentPosition >= 0) {
                if(!CollectionUtils.isCollectionEmpty(state.config.urls)) {
                    l.onClickGenerateVideo(state.config.urls.get(currentPosition), null);
                }
            }
        }
        return null;
    }

    /**
     * Aligns the highlight over the first dot, then shifts it by whole dot steps. Example: dots 20
     * px wide with an 8 px margin at position 3 give 3*20 + 3*8 = 84 px.
     */
    private void updateDotOffset(int margin) {
        View dotView = dotIndicatorLayout.getChildAt(0);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedDot.getLayoutParams();
        layoutParams.leftMargin = (int) dotView.getX();
        selectedDot.setLayoutParams(layoutParams);

        float offset = (dotView.getWidth() * currentPosition) + (margin * currentPosition);
        selectedDot.setTranslationX(offset);
    }

    /**
     * Stores the preloaded drawable in the state as the placeholder and passes it to the preload
     * listener if one is registered.
     */
    private void onDrawableLoaded(Drawable drawable) {
        state.placeholder = drawable;
        PreloadImageView.PreloadListener listener = state.preloadListener;
        if (listener != null) {
            listener.onLoaded(drawable);
        }
    }

    /**
     * Creates the open and exit animation callbacks kept in the state, plus every button handler.
     * Most buttons are wrapped with throttleClicks and a 1000 ms interval.
     */
    public final void setupListeners() {
        state.openListener = new PreviewController.OnPreviewShowListener() {
            @Override
            public void onStart() {
                // Paging is off during the opening animation; onEnd turns it back on.
                viewPager.setPagingEnabled(false);
            }

            @Override
            public void onAnimate() {
                // Copies the activity's light status bar flag onto the dialog window, so the
                // dialog's status bar matches the activity's.
                if (Boolean.TRUE.equals(state.config.fullscreen) && hasLightStatusBar()) {
                    setLightStatusBarFlag();
                }
                // applyUiOnOpenStart decides whether the window's fullscreen flags change while
                // the animation runs (here) or when it ends (in onEnd).
                if (state.config.applyUiOnOpenStart) {
                    updateSystemUiFlags(true);
                }
            }

            @Override
            public void onEnd() {
                if (!state.config.applyUiOnOpenStart) {
                    updateSystemUiFlags(true);
                }
                updateIndicatorVisibility();
                viewPager.setPagingEnabled(true);
                functionArea.setVisibility(View.VISIBLE);
            }
        };

        state.exitListener = new PreviewController.OnPreviewHideListener() {
            @Override
            public void onStart() {
                updateIndicatorVisibility();
                viewPager.setPagingEnabled(false);
            }

            @Override
            public void onAnimate() {
                functionArea.setVisibility(View.GONE);
                if (hasLightStatusBar()) {
                    setLightStatusBarFlag();
                }
                if (state.config.applyUiOnExitStart) {
                    updateSystemUiFlags(false);
                }
            }

            @Override
            public void onExit() {
                if (!state.config.applyUiOnExitStart) {
                    updateSystemUiFlags(false);
                }
                viewPager.setPagingEnabled(true);
                functionArea.setVisibility(View.GONE);
                // Only the first dismissal sets dismissResult; when one has already started, the
                // exit callback returns here without dismissing or notifying.
                if (dismissResult != null) return;
                dismissResult = true;
                PreviewActionListener listener = state.config.actionListener;
                dismissAllowingStateLoss();
                if (listener != null && shouldNotifyDismiss) {
                    listener.onDismiss();
                }
            }
        };

        state.longPressListener = this::onImageLongPress;

        downloadIcon.setOnClickListener(this::onDownloadClick);

        // Opens an activity named by class with a URL built from the configured base URL and the
        // encoded prompt, current image URL and assistant id, and asks that page to hide its back
        // button.
        posterLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                Map<String,String> map = new HashMap<>();
                map.put("ct","preview_image_poster");
                map.put("ctvl", state.config.urls.get(currentPosition));
                Analytics.getInstance().sendClickWithParams("detail",map);
                if(state != null){
                    if(state.config != null){
                        if(!CollectionUtils.isCollectionEmpty(state.config.urls)) {
                            String assistantId = state.config.message.getAssistantId();
                            Intent intent = new Intent();
                            intent.setClassName("com.torrator.qingyan","com.torrator.qingyan.ImageEditPageActivity");
                            String baseUrl = AppConfig.getInstance().baseUrl;
                            String prompt = state.config.prompt;
                            String imgUrl = state.config.urls.get(currentPosition);
                            String jumpUrl = baseUrl + "imageAddText?prompt=" + Uri.encode(prompt) + "&imgUrl=" + Uri.encode(imgUrl) + "&assistantId=" + Uri.encode(assistantId);
                            intent.putExtra("url",jumpUrl);
                            intent.putExtra("hideBack",true);
                            getActivity().startActivity(intent);
                        }
                    }
                }
            }
        });

        ViewExtKt.throttleClicks(shareIcon,1000L, this::onShareClick);

        // Close skips the exit animation and notifies the listener when the dialog is dismissed.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestDismiss(true, true);
            }
        });

        ViewExtKt.throttleClicks(recreateLayout,1000L, this::onRecreateClick);

        ViewExtKt.throttleClicks(buyVipIcon,1000L, this::onBuyVipClick);

        ViewExtKt.throttleClicks(downloadHdLayout,1000L, this::onDownload4kClick);

        ViewExtKt.throttleClicks(aiEditLayout,1000L, this::onEditClick);

        ViewExtKt.throttleClicks(generateVideoLayout,1000L, this::onGenerateVideoClick);
    }

    /**
     * Does nothing when the config leaves fullscreen unset or when the activity already matches
     * it. On open, it applies the configured mode. On close, it restores the activity's mode,
     * either by adding FLAG_FULLSCREEN and the fullscreen UI flag or by forcing not-fullscreen.
     */
    public void updateSystemUiFlags(boolean open) {
        if (state.config.fullscreen == null) {
            return;
        }
        if (isFullscreen() == state.config.fullscreen.booleanValue()) {
            return;
        }
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        if (open) {
            if (state.config.fullscreen) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = window.getDecorView();
                int ui = decorView.getSystemUiVisibility();
                ui |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(ui);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        } else {
            if (isFullscreen()) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = window.getDecorView();
                int ui = decorView.getSystemUiVisibility();
                ui |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(ui);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    /**
     * The controller is created for the new start position before setupPagerAdapter, because the
     * adapter receives it. The indicators are all hidden and then re-evaluated for the new list.
     * The HD count is fetched only when the HD button is shown and member status is not 2.
     */
    public final void setupPager() {
        currentPosition = state.config.position;
        controller = new PreviewController(this, currentPosition);

        setDownloadingState(false);

        dotIndicatorLayout.setVisibility(View.GONE);
        selectedDot.setVisibility(View.GONE);
        pageIndicator.setVisibility(View.GONE);
        topPanel.setVisibility(View.VISIBLE);

        updateIndicatorVisibility();
        setupDotIndicator();
        setupPagerAdapter();
        if(state.config.functionConfig.showDownloadHd() && AppConfig.getInstance().getMemberStatus() != 2){
            fetchHdDownloadTimes();
        }
    }

    /**
     * Reports the host activity's fullscreen flag; with no activity or window it returns true.
     */
    public boolean isFullscreen() {
        Activity activity = getActivity();
        if (activity == null || activity.getWindow() == null) {
            return true;
        }
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        return (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * True when the activity's decor has the light status bar flag set.
     */
    public final boolean hasLightStatusBar() {
        Activity activity = getActivity();
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
            return false;
        }
        int ui = decorView.getSystemUiVisibility();
        return (ui & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    /**
     * On a restore only super runs, and onCreateView dismisses such restored instances. Otherwise
     * the dialog window becomes a transparent, edge-to-edge, full-size surface, and then the
     * listeners and pager are wired.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            super.onActivityCreated(savedInstanceState);
            return;
        }

        if (getDialog() == null || getDialog().getWindow() == null) {
            super.onActivityCreated(null);
            return;
        }

        Window window = getDialog().getWindow();
        // Lets the content draw into the display cutout area.
        WindowUtils.setLayoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);

        super.onActivityCreated(null);

        boolean isFullscreen = isFullscreen();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0f;
        // FLAG_DIM_BEHIND is set with dimAmount 0, so no dimming shows behind the dialog.
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // With no fullscreen preference, the dialog copies the activity's current mode; with one,
        // updateSystemUiFlags applies it during the open animation.
        if (state.config.fullscreen == null) {
            if (isFullscreen) {
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            } else {
                params.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            }
        }

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // The content is laid out behind the status and navigation bars; the status bar itself is
        // hidden only when a fullscreen activity is being copied.
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (state.config.fullscreen == null && isFullscreen) {
            uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
        // Clears the decor padding so the content covers the whole window.
        decorView.setPadding(0, 0, 0, 0);

        // Listeners go first so the state already holds the animation callbacks when setupPager
        // creates the controller and adapter.
        setupListeners();
        setupPager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (dotIndicatorLayout.getVisibility() == View.VISIBLE) {
            dotIndicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            dotIndicatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            View firstDot = dotIndicatorLayout.getChildAt(0);
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedDot.getLayoutParams();
                            layoutParams.leftMargin = (int) firstDot.getX();
                            selectedDot.setLayoutParams(layoutParams);

                            float offset = ((LinearLayout.LayoutParams) firstDot.getLayoutParams()).rightMargin
                                    * currentPosition
                                    + firstDot.getWidth() * currentPosition;
                            selectedDot.setTranslationX(offset);
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = (FrameLayout) inflater.inflate(R.layout.view_preview_root, null);
            bindViews();
        }
        if(state.config.functionConfig.showPoster()){
            posterLayout.setVisibility(View.VISIBLE);
        }else{
            posterLayout.setVisibility(View.GONE);
        }
        if(state.config.functionConfig.showBuyVip() && AppConfig.getInstance().getMemberStatus() != 2){
            buyVipIcon.setVisibility(View.VISIBLE);
        }else{
            buyVipIcon.setVisibility(View.GONE);
        }
        if(state.config.functionConfig.showRecreate()){
            recreateLayout.setVisibility(View.VISIBLE);
        }else{
            recreateLayout.setVisibility(View.GONE);
        }
        if(state.config.functionConfig.showShare()){
            shareIcon.setVisibility(View.VISIBLE);
        }else{
            shareIcon.setVisibility(View.GONE);
        }
        if(state.config.functionConfig.showAiEdit()){
            aiEditLayout.setVisibility(View.VISIBLE);
        }else{
            aiEditLayout.setVisibility(View.GONE);
        }
        if(state.config.functionConfig.showGenerateVideo()){
            generateVideoLayout.setVisibility(View.VISIBLE);
        }else{
            generateVideoLayout.setVisibility(View.GONE);
        }
        if(state.config.functionConfig.showDownloadHd()){
            downloadHdLayout.setVisibility(View.VISIBLE);
            if(AppConfig.getInstance().getMemberStatus() == 2){
                vipIcon.setVisibility(View.VISIBLE);
                downloadTimesText.setVisibility(View.GONE);
            }else{
                vipIcon.setVisibility(View.GONE);
                // For member status other than 2, the count badge gets a left-to-right four-color
                // gradient, with 4 dp radius on three corners and 1 dp on the bottom-left corner
                // (radii come in top-left, top-right, bottom-right, bottom-left pairs).
                int[] colors = new int[4];
                colors[0] = getResources().getColor(R.color.vip_btn_bg_gradient1);
                colors[1] = getResources().getColor(R.color.vip_btn_bg_gradient2);
                colors[2] = getResources().getColor(R.color.vip_btn_bg_gradient3);
                colors[3] = getResources().getColor(R.color.vip_btn_bg_gradient4);
                int cornerRadius = ScreenUtils.dp2px(vipIcon.getContext(), 4.0F);
                int strokeWidth = ScreenUtils.dp2px(vipIcon.getContext(), 1.0F);
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                float[] radii = new float[]{
                        cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                        cornerRadius, cornerRadius, strokeWidth, strokeWidth
                };
                gradientDrawable.setCornerRadii(radii);
                downloadTimesText.setBackground(gradientDrawable);
            }
        }else{
            downloadHdLayout.setVisibility(View.GONE);
        }
        // A fresh show clears isDismissed. A restored instance, or one whose view was destroyed
        // without a dismissal (dismissResult false), is dismissed at once. dismissResult true with
        // no bundle changes nothing.
        if (dismissResult == null && savedInstanceState == null) {
            isDismissed = false;
        } else if (savedInstanceState != null || !dismissResult) {
            dismissAllowingStateLoss();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The root view is reused, so it is detached from its old parent here to allow adding it
        // again on the next onCreateView. dismissResult becomes false when no dismissal was under
        // way.
        customContainer.removeAllViews();

        if (rootView != null) {
            ViewParent parent = rootView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(rootView);
            }
        }

        if (dismissResult == null) {
            dismissResult = false;
        }
    }

    @Override
    public void onDetach() {
        // Cancels an HD download that is still running and tells the user. Disposing keeps the
        // success and failure handlers from touching the views after detach.
        isDownloadingHd = false;
        if(hdDownloadDisposable != null && !hdDownloadDisposable.isDisposed()){
            ToastUtils.showToastAsync("4k图片下载已取消");
            hdDownloadDisposable.dispose();
        }
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resets the dismissal markers, notifies the listener only if requestDismiss dismissed
        // directly, and resets the state. It then plays a 300 ms fade and shrink toward the center
        // on the dialog decor.
        dismissResult = null;
        isShown = false;
        isDismissed = true;

        PreviewActionListener listener = state.config.actionListener;
        if (listener != null && dismissRequested && shouldNotifyDismiss) {
            listener.onDismiss();
        }

        state.reset();

        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setInterpolator(new AccelerateInterpolator());

        ScaleAnimation scaleAnim = new ScaleAnimation(
                1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnim.setInterpolator(new AccelerateInterpolator());

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnim);
        animationSet.addAnimation(scaleAnim);
        animationSet.setDuration(300);

        getDialog().getWindow().getDecorView().startAnimation(animationSet);

        // The base onDismiss is delayed by the animation's length so the window stays up until the
        // animation ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PreviewDialogFragment.super.onDismiss(dialog);
            }
        }, animationSet.getDuration());
    }

    /**
     * Sticky event delivered on the main thread while the fragment is registered; the message
     * open_vip_sucess hides the buy VIP icon.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVipEvent(OpenVideoEvent event) {
        String message = event.getMessage();
        if(TextUtils.isEmpty(message)){
            return;
        }
        if (message.equals("open_vip_sucess")) {
            buyVipIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so events reach the fragment only while it is
        // resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Closes the explanation dialog first, then lets EasyPermissions send the result to this
        // fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dismissPermissionDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP handles each back press once; the dialog is closed
                    // without the exit animation and with notification.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        requestDismiss(true, true);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Loads the image at the configured start position. A missing list or an out-of-range position
     * still calls the loader, with a null URL. Without a loader nothing happens.
     */
    public final void loadPreviewImage(ImageView imageView) {
        if (state.config.imageLoader == null) return;

        int pos = state.config.position;
        if (state.config.urls != null && pos < state.config.urls.size() && pos >= 0) {
            state.config.imageLoader.loadImage(
                    pos, state.config.urls.get(pos), imageView);
        } else {
            state.config.imageLoader.loadImage(pos, null, imageView);
        }
    }

    /**
     * Clearing isLoadingMore lets the next threshold page start another load; the adapter is then
     * refreshed for the changed list.
     */
    public void setPendingRefresh(boolean isPending) {
        pendingRefresh = isPending;
        isLoadingMore = false;
        pagerAdapter.notifyDataSetChanged();
    }

    public void toggleTopPanel() {
        if (topPanel.getVisibility() == View.VISIBLE) {
            topPanel.setVisibility(View.GONE);
        } else {
            topPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dots are built only for indicator type 0 with 2 up to maxDotCount images; otherwise the text
     * indicator is filled in when there is more than one image. Example: 5 images, maxDotCount 9
     * and type 0 give five dots with 8 dp gaps and none after the last dot.
     */
    public final void setupDotIndicator() {
        int itemCount = state.config.urls != null ? state.config.urls.size() : 0;
        if (itemCount < 2 || itemCount > state.config.maxDotCount || state.config.indicatorType != 0) {
            if (itemCount > 1) {
                updatePageIndicator();
            }
            return;
        }

        dotIndicatorLayout.removeAllViews();

        Context context = getContext();
        if (context == null) return;

        // A selectedDotColor of -1 keeps the drawable's own color; any other value tints it.
        if (state.config.selectedDotColor != -1) {
            Drawable drawable = selectedDot.getDrawable();
            GradientDrawable gradientDrawable = drawable instanceof GradientDrawable
                    ? (GradientDrawable) drawable
                    : (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.selected_dot);
            Objects.requireNonNull(gradientDrawable).setColorFilter(
                    state.config.selectedDotColor, PorterDuff.Mode.SRC_OVER);
            selectedDot.setImageDrawable(gradientDrawable);
        }

        int margin = ScreenUtils.dp2px(context, 8);

        for (int i = 0; i < itemCount; i++) {
            AppCompatImageView imageView = new AppCompatImageView(context);

            GradientDrawable unselectedDrawable = (GradientDrawable) ContextCompat.getDrawable(
                    context, R.drawable.no_selected_dot);

            // The unselected dots are tinted only when the configured color differs from the value
            // compared here.
            if (state.config.unselectedDotColor != -5592406) {
                Objects.requireNonNull(unselectedDrawable).setColorFilter(
                        state.config.unselectedDotColor, PorterDuff.Mode.SRC_OVER);
            }

            imageView.setImageDrawable(unselectedDrawable);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            if (i == itemCount - 1) {
                layoutParams.rightMargin = 0;
            } else {
                layoutParams.rightMargin = margin;
            }

            imageView.setLayoutParams(layoutParams);
            dotIndicatorLayout.addView(imageView);
        }

        // Dot positions are known only after layout, so the offset is computed in a posted
        // runnable.
        dotIndicatorLayout.post(() -> updateDotOffset(margin));
    }

    public final void setupPagerAdapter() {
        viewPager.setPagingEnabled(false);
        int previousId = viewPager.getId();
        if (previousId == R.id.view_pager_id) {
            viewPager.setId(R.id.view_pager_id_next);
        } else {
            viewPager.setId(R.id.view_pager_id);
        }

        pagerAdapter = new PreviewPagerAdapter(controller, state, this);
        // Removing the old listener first leaves exactly one after repeated rebuilds; on the first
        // call the field is null and nothing is removed.
        viewPager.removeOnPageChangeListener(pagerPageListener);
        pagerPageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // currentPosition still holds the previous page at this point, so the zoom is
                // reset on the page being left.
                View currentPage = viewPager.findViewWithTag(currentPosition);
                if (currentPage != null) {
                    PhotoView photoView = currentPage.findViewById(R.id.photoView);
                    if (photoView != null) {
                        photoView.resetScale();
                    }
                }

                if (dotIndicatorLayout.getVisibility() == View.VISIBLE) {
                    View dot1 = dotIndicatorLayout.getChildAt(0);
                    View dot2 = dotIndicatorLayout.getChildAt(1);
                    if (dot1 != null && dot2 != null) {
                        // The dot step is the distance between the first two dots. For example,
                        // dots 28 px apart at position 2 move the highlight 56 px.
                        float offset = dot2.getX() - dot1.getX();
                        selectedDot.setTranslationX(position * offset);
                    }
                }

                currentPosition = position;
                controller.onPageSelected(position);

                if (pageIndicator.getVisibility() == View.VISIBLE) {
                    updatePageIndicator();
                }

                ViewPager.OnPageChangeListener pageChangeListener = state.config.pageChangeListener;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
                // Without network, the load-more check and the top panel update are skipped for
                // this selection.
                if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                    ToastUtils.showToastAsync("网络错误，请检查网络设置");
                    return ;
                }
                if(state.config.loadMoreEnabled) {
                    // 判断是否需要加载更多
                    if (position == state.config.urls.size() - 3 && !isLoadingMore) {
                        PreviewParams config = state.config;
                        if (config.loadMoreListener != null) {
                            Log.d("PreviewPager", "onPageSelected:加载更多 ");
                            isLoadingMore = true;
                            config.loadMoreListener.onLoadMore(config.urls.size());
                        }
                    }
                }

                setTopPanelVisible(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);

                ViewPager.OnPageChangeListener pageChangeListener = PreviewDialogFragment.this.state.config.pageChangeListener;
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ViewPager.OnPageChangeListener pageChangeListener = PreviewDialogFragment.this.state.config.pageChangeListener;

                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position,
                            positionOffset, positionOffsetPixels);
                }
            }
        };
        viewPager.addOnPageChangeListener(pagerPageListener);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
        // Unlike onPageSelected, this initial check uses >=, so starting anywhere in the last
        // three pages triggers a load.
        if(state.config.loadMoreEnabled) {
            PreviewParams config = state.config;
            // 判断是否需要加载更多
            if (currentPosition >= config.urls.size() - 3 && !isLoadingMore) {
                if (config.loadMoreListener != null) {
                    isLoadingMore = true;
                    Log.d("PreviewPager", "onPageSelected:加载更多 ");
                    config.loadMoreListener.onLoadMore(config.urls.size());
                }
            }
        }
    }

    /**
     * Type 2 hides all indicators, type 0 shows dots for 2 up to maxDotCount images, and type 1
     * shows the text indicator for more than one image. Any other type leaves visibility
     * unchanged.
     */
    public final void updateIndicatorVisibility() {
        int totalSize = state.config.urls == null ? 0 : state.config.urls.size();
        int mode = state.config.indicatorType;

        if (2 == mode) {
            dotIndicatorLayout.setVisibility(View.GONE);
            selectedDot.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
        } else if (mode == 0) {
            if (totalSize > 1 && totalSize <= state.config.maxDotCount) {
                dotIndicatorLayout.setVisibility(View.VISIBLE);
                selectedDot.setVisibility(View.VISIBLE);
                pageIndicator.setVisibility(View.GONE);
            } else {
                dotIndicatorLayout.setVisibility(View.GONE);
                selectedDot.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
            }
        } else if (1 == mode) {
            if (totalSize > 1) {
                dotIndicatorLayout.setVisibility(View.GONE);
                selectedDot.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.VISIBLE);
            } else {
                dotIndicatorLayout.setVisibility(View.GONE);
                selectedDot.setVisibility(View.GONE);
                pageIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only adds the light status bar flag to the dialog window's decor; nothing in this class
     * clears it.
     */
    public final void setLightStatusBarFlag() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        int ui = decorView.getSystemUiVisibility();
        ui |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(ui);
    }
}
