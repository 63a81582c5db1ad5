/*
 * Shows a bottom-sheet dialog that lists history items from a paged adapter. It loads the first
 * page on setup and further pages as the user scrolls near the end. Item taps and deletes go to a
 * host-supplied OnDismissListener, downloads go to DownloadUtil after a storage-permission check,
 * and shares open a share fragment. onCreateDialog builds the views and calls initView, which
 * assigns the adapter and views that setEditMode, reloadHistory and showEmptyView depend on, so
 * those must not run before it. EventBus delivery is limited to the resumed period, and analytics
 * are sent on open, close, clicks, downloads and shares.
 */
package com.torrator.qingyan.history;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.video.qingying.QingyingItem;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.login.OnCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util3.Analytics;
import app.util3.DownloadUtil;
import app.util3.ViewExtKt;
import app.util3.AppContext;
import util.SettingsNavigator;
import app.util3.ToastUtils;
import app.util3.CollectionUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;

import app.ui.popup.AlertDialogBuilder;

import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.util.ScreenUtils;

import app.dialog.LoadingDialogManager;

public class HistoryQingYingDialogFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {

    public static final int DOWN_VIDEO_TO_ALBUM = 1003;
    private final String TAG = "HistoryDialogFragment ";
    /**
     * Fraction of screen height given to the dialog; a 2000 px tall screen gives a 1760 px dialog,
     * with the int cast truncating any fraction.
     */
    private static final float SHOW_SCALE = 0.88f;
    /**
     * Argument keys read by initView; getArguments() must be non-null when the dialog is first
     * built.
     */
    private static final String KEY_HISTROY_TYPE = "history_type";
    private static final String KEY_CURREENT_SEESION = "current_seesion";
    private String botKey;
    private String curretSessionId;
    /**
     * Id and time of the last accepted download, used by onDownload to reject a repeat of the same
     * item within 3 seconds.
     */
    private String mLastDownloadQingyingHistoryId;
    private long mLastDownloadQingyingHistoryVideoTime;
    private TextView mTvHistoryModify;
    private LinearLayout mHistoryModify;
    private RecyclerView mHistoryView;
    private HistoryQingYingAdapter mHistoryAdapter;

    private Dialog mDialog;

    private LinearLayout mllHistoryEmpty;
    private ImageView mIvHistoryEmpty;
    private TextView mTvHistoryEmpty;

    private OnDismissListener mOnDismissListener;

    private PermissionsDescriptionDialogFragment mPermissionsDescriptionDialogFragment;
    private LinearLayout mllHistoryRefresh;
    /**
     * Guards against overlapping next-page loads; set before loadNextPage and cleared in both of
     * its callbacks.
     */
    private boolean isLoading = false;

    /**
     * Url of the item whose download was last requested, stored so downVideoToAlbum can start that
     * download after a permission grant.
     */
    private String mVideoUrl = "";
    /**
     * Shows a loading dialog on the activity's platform FragmentManager while a download runs;
     * onStart skips it when the fragment is detached, but onStop always dismisses.
     */
    private DownloadUtil.ProgressListener mOnDownloadVideoListener = new DownloadUtil.ProgressListener() {
        @Override
        public void onStart() {
            if (getActivity() == null) {
                return;
            }
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "保存中");
        }

        @Override
        public void onStop() {
            LoadingDialogManager.getInstance().dismiss();
        }
    };

    public HistoryQingYingDialogFragment() {
    }

    /**
     * The label text doubles as the edit state: "编辑" means not editing, and the edit-bar click
     * handler reads it to decide the next mode.
     */
    public void setEditMode(boolean editorMode) {
        mHistoryAdapter.setShowDeleteBtn(editorMode);
        mTvHistoryModify.setText(editorMode ? "完成" : "编辑");
    }

    /**
     * Re-checks permission before downloading, because EasyPermissions may call this after a
     * grant; the file name is "video_" plus the current millis plus ".mp4".
     */
    @AfterPermissionGranted(DOWN_VIDEO_TO_ALBUM)
    public void downVideoToAlbum() {
        if (hasStoragePermission(getActivity())) {
            DownloadUtil.downloadVideo(mVideoUrl,
                "video_" + System.currentTimeMillis() + ".mp4",
                mOnDownloadVideoListener);
        }
    }

    /**
     * Steps run in a fixed order: read arguments, send the page view, bind views, build the
     * adapter with its callbacks, and only then call reloadHistory. Its callbacks use
     * mHistoryModify, mHistoryView and the empty-view widgets, so all of these must already be
     * assigned. The empty view and edit bar start hidden until the first page decides which one to
     * show.
     */
    public final void initView(View root) {
        botKey = getArguments().getString(KEY_HISTROY_TYPE);
        curretSessionId = getArguments().getString(KEY_CURREENT_SEESION);
        Map<String, Object> dict = new HashMap<>();
        dict.put("ct", "history");
        dict.put("pds", botKey);
        Analytics.getInstance().sendPageViewWithParams(
            "detail",
            dict
        );

        mHistoryView = root.findViewById(R.id.rv_history);
        mllHistoryEmpty = root.findViewById(R.id.ll_history_empty);
        mllHistoryEmpty.setVisibility(View.GONE);
        mIvHistoryEmpty = root.findViewById(R.id.iv_history_empty);
        mTvHistoryEmpty = root.findViewById(R.id.tv_history_empty);

        mllHistoryRefresh = root.findViewById(R.id.ll_history_refresh);

        mTvHistoryModify = root.findViewById(R.id.tv_history_modify);
        mHistoryModify = root.findViewById(R.id.ll_history_modify);
        mHistoryModify.setVisibility(View.GONE);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(root.getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mHistoryView.setLayoutManager(mLinearLayoutManager);

        mHistoryAdapter = new HistoryQingYingAdapter(
            mHistoryView, getActivity(), true, new HistoryQingYingAdapter.onItemClick() {
            @Override
            public void onClickItem(QingyingItem data) {
                // The tapped item's id is forwarded only when both the item and the host listener
                // exist; otherwise the tap is ignored.
                if (data == null) {
                    return;
                }
                if (mOnDismissListener == null) {
                    return;
                }
                String id = data.getId();
                mOnDismissListener.onContentClick(id);
            }

            @Override
            public void onDeleted(QingyingItem data) {
                // A null item or a missing listener closes the whole dialog. Finished or
                // processing items forward their id, failed items only show a toast, and any other
                // state does nothing.
                if (data == null) {
                    dismissAllowingStateLoss();
                    return;
                }
                if (mOnDismissListener == null) {
                    dismissAllowingStateLoss();
                    return;
                }
                String id = data.getId();
                if (data.isFinished() || data.isProcessing()) {
                    mOnDismissListener.onDelete(id);
                } else if (data.isFailed()) {
                    ToastUtils.showToast(AppContext.getInstance().getContext(), "视频生成失败");
                }
            }

            @Override
            public void onDownload(QingyingItem data) {
                if (data == null) {
                    ToastUtils.showToast(AppContext.getInstance().getContext(), "保存失败！");
                    return;
                }
                String id = data.getId();
                // Same-id debounce: a click at 10,000 ms followed by one at 12,500 ms is 2,500 ≤
                // 3,000 and is rejected, while a click at 13,001 ms proceeds. A different id
                // always proceeds, and the stored time only advances on accepted clicks.
                if (TextUtils.equals(id, mLastDownloadQingyingHistoryId)
                    && System.currentTimeMillis() - mLastDownloadQingyingHistoryVideoTime <= 3_000) {
                    ToastUtils.showToast(AppContext.getInstance().getContext(), "清影喘口气，稍后再试～");
                    return;
                }
                mLastDownloadQingyingHistoryVideoTime = System.currentTimeMillis();
                mLastDownloadQingyingHistoryId = id;
                Map<String, Object> value = new HashMap<>();
                value.put("ct", "stream_video_download");
                value.put("ctnm", "0");
                value.put("extra", data.isText2Video() ? "text" : "photo");
                Analytics.getInstance().sendPerfWithParams("video", value);
                // Stored before the permission check so a later grant downloads this same url
                // through downVideoToAlbum.
                mVideoUrl = data.getVideoUrl();
                if (hasStoragePermission(getActivity())) {
                    DownloadUtil.downloadVideo(mVideoUrl,
                        "video_" + System.currentTimeMillis() + ".mp4",
                        mOnDownloadVideoListener);
                } else {
                    String[] perms = new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    };
                    // When EasyPermissions reports no permission needing a rationale, as on a
                    // first request, a description dialog is shown alongside the system prompt.
                    // Otherwise the request's own rationale dialog covers the explanation.
                    if (!EasyPermissions.somePermissionDenied(HistoryQingYingDialogFragment.this, perms)) {
                        mPermissionsDescriptionDialogFragment =
                            PermissionsDescriptionDialogFragment.showFromFragment(HistoryQingYingDialogFragment.this,
                                "媒体权限使用说明", "请授权相册权限，以便将图片保存至相册",
                                "tag_write_storage_permission_info");
                    }

                    // DOWN_VIDEO_TO_ALBUM links the result back to downVideoToAlbum and to
                    // onPermissionsDenied.
                    EasyPermissions.requestPermissions(new PermissionRequest.Builder(
                        HistoryQingYingDialogFragment.this, DOWN_VIDEO_TO_ALBUM,
                        perms)
                        .setRationale("请授权相册权限，以便将视频保存至相册")
                        .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                        .build());
                }
            }

            @Override
            public void onShare(QingyingItem data) {
                if (data == null) {
                    return;
                }
                Map<String, Object> value = new HashMap<>();
                value.put("ct", "stream_video_share");
                value
                    .put("extra",
                        data.isText2Video() ? "text" : "photo");
                Analytics.getInstance().sendPerfWithParams(
                    "video", value
                );
                // The share analytics event is sent before the context check, so it is recorded
                // even if the fragment has detached and no share fragment opens.
                String sessionId = data.getId();

                if (getContext() == null) {
                    return;
                }
                AgentManagerDialogFragment.showShareFragment(getChildFragmentManager(), sessionId, "8", "");
            }
        });
        mHistoryView.setAdapter(mHistoryAdapter);
        mHistoryView.setItemAnimator(null);
        mHistoryView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll; the isLoading and has-more checks below stop repeated page
                // requests while the bottom stays in view.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                Log.d(TAG, "加载更多" + mHistoryAdapter.getIsHashMore());
                // 判断是否滚动到底部
                if (layoutManager != null
                    && (layoutManager.findLastCompletelyVisibleItemPosition() >= mHistoryAdapter.getItemCount() - 2)) {
                    //加载更多功能的代码
                    if (isLoading || !mHistoryAdapter.getIsHashMore()) {
                        return;
                    }
                    isLoading = true;
                    HistoryQingyingDataUtil.loadNextPage(mHistoryAdapter, new OnCallBack() {
                        @Override
                        public void onSuccess() {
                            isLoading = false;
                        }

                        @Override
                        public void onFailed() {
                            isLoading = false;
                        }
                    });
                }
            }
        });
        reloadHistory();

        // Reading "编辑" means the list is not in edit mode, so isEditMode is true and the tap
        // enters it; reading "完成" leaves it.
        root.findViewById(R.id.ll_history_modify).setOnClickListener(v -> {
            boolean isEditMode = mTvHistoryModify.getText().toString().equals("编辑");
            if (isEditMode) {
                Analytics.getInstance().sendClick(
                    "detail",
                    "edit_history"
                );
            } else {
                Analytics.getInstance().sendClick(
                    "detail",
                    "edit_history_done"
                );
            }
            setEditMode(isEditMode);
        });
        mllHistoryRefresh.setOnClickListener(HFOnClickListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // A missing activity dismisses the dialog, but super.onActivityCreated is still called
        // afterwards.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // Retaining the instance keeps mDialog across configuration changes, which is why
        // onCreateDialog compares the dialog's owner activity before reusing it.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The theme is applied to the host activity on every call, including when the cached
        // dialog is reused.
        getActivity().setTheme(R.style.QingyingNightTheme);

        // The dialog and its views are built once per activity and reused while that activity
        // lives. With setRetainInstance the same instance outlives activity recreation, so the
        // dialog is built again and initView runs again for a new activity. The system UI flags
        // below are applied again on every call.
        if (mDialog == null || mDialog.getOwnerActivity() != getActivity()) {
            mDialog = new Dialog(getActivity(), R.style.BottomDialog);
            mDialog.setOwnerActivity(getActivity());
            Window window = mDialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window features must be requested before content is added, so this precedes
            // setContentView.
            mDialog.requestWindowFeature(STYLE_NO_TITLE);
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_history_qingying_dialog, null);

            // 点击x按钮关闭
            ImageView mMainClose = view.findViewById(R.id.iv_close);

            ViewExtKt.expandTouchArea(mMainClose, 14f);
            mMainClose.setOnClickListener(v -> {
                // getDialog() returns the dialog built here, and dismissing it also triggers
                // onDismiss and its close analytics.
                getDialog().dismiss();
            });

            mDialog.setContentView(view);
            mDialog.setCanceledOnTouchOutside(true);
            window = mDialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ScreenUtils.getScreenWidth(getActivity());
            // Full screen width and 88% of screen height, anchored to the bottom, with the area
            // behind dimmed to half.
            layoutParams.height = (int) (ScreenUtils.getScreenHeight(getActivity()) * SHOW_SCALE);
            layoutParams.alpha = 1.0f;
            layoutParams.dimAmount = 0.5f;
            window.setAttributes(layoutParams);

            initView(view);
        }

        mDialog.getWindow().getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return mDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        // Sent on every dismissal path: the close button, an outside touch, a back press, or a
        // dismiss call from the delete callback.
        Map<String, Object> dict = new HashMap<>();
        dict.put("ct", "history_close");
        dict.put("pds", botKey);
        Analytics.getInstance().sendPageViewWithParams(
            "detail",
            dict
        );
        super.onDismiss(dialog);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        String key = event.getMessage();
        boolean msg = event.isHistoryDiloag();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (key.equals("history_empty_view")) {
            if (msg) {
                showEmptyView(true, false);
            }
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onPause() {
        // Paired with registration in onResume, so history events reach this fragment only while
        // it is resumed.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the download request is handled. A permanent denial offers a dialog whose positive
        // button opens the app's system settings, while an ordinary denial does nothing more.
        if (requestCode == DOWN_VIDEO_TO_ALBUM) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AlertDialogBuilder(getActivity())
                    .build()
                    .reset()
                    .setTitle("存储权限未开启")
                    .setMessage("请授权相册权限，以便将视频保存至相册")
                    .setNegativeButton("取消", R.color.phone_code_resend, null)
                    .setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            SettingsNavigator settingsNavigator = new SettingsNavigator(getActivity());
                            settingsNavigator.openAppSettings();
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * Registration happens after super.onResume and is undone in onPause, keeping the two calls
     * balanced across resume cycles.
     */
    @Override public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Shared click listener that acts only when the clicked view is the refresh row; it sends a
     * reload click event and then refetches the first page.
     */
    private View.OnClickListener HFOnClickListener = new View.OnClickListener() {//创建监听对象
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ll_history_refresh ) {
                Analytics.getInstance().sendClick("detail", "sdbar_reload");
                reloadHistory();
            }
        }
    };

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to EasyPermissions, which dispatches to the grant and denial
        // callbacks and to the annotated download method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void setOnDismissListener(OnDismissListener dismissCallBack) {
        mOnDismissListener = dismissCallBack;
    }

    /**
     * On Android Q (API 29) and later this returns true without any check; below that, both read
     * and write storage must already be granted.
     */
    public final boolean hasStoragePermission(Context context) {
        String[] perms = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return EasyPermissions.hasPermissions(context, perms);
        }
    }

    /**
     * Clears the list and notifies the adapter so old rows disappear before loadFirstPage refills
     * it. On success, an empty list shows the plain empty view and hides the edit bar; otherwise
     * the list and edit bar are shown and scrolled to the top. On failure, the error view with a
     * refresh row is shown. Both paths dismiss the loading dialog while attached, and
     * mHistoryAdapter must already exist.
     */
    public void reloadHistory() {
        if (getActivity() != null) {
            getActivity().getFragmentManager();
        }
        mHistoryAdapter.getHistoryDataList().clear();
        mHistoryAdapter.notifyDataSetChanged();
        HistoryQingyingDataUtil.loadFirstPage(mHistoryAdapter, new OnCallBack() {
            @Override
            public void onSuccess() {
                if (mHistoryAdapter != null && CollectionUtils.isEmpty(mHistoryAdapter.getHistoryDataList())) {
                    showEmptyView(true, false);
                    mHistoryModify.setVisibility(View.GONE);
                } else if (mHistoryAdapter != null) {
                    showEmptyView(false, false);
                    mHistoryModify.setVisibility(View.VISIBLE);
                    // Scroll to top.
                    mHistoryView.post(() -> scrollToTop());
                }

                if (getActivity() != null) {
                    LoadingDialogManager.getInstance().dismiss();
                }
            }

            @Override
            public void onFailed() {
                showEmptyView(true, true);
                mHistoryModify.setVisibility(View.GONE);
                if (getActivity() != null) {
                    LoadingDialogManager.getInstance().dismiss();
                }
            }

            private void scrollToTop() {
                mHistoryView.scrollToPosition(0);
            }
        });
    }

    /**
     * Showing the empty view first leaves edit mode, so delete buttons are hidden and the label
     * resets. error selects the network image and reveals the refresh row, while the plain case
     * hides that row. Hiding only hides the empty container and leaves edit-bar visibility to the
     * caller.
     */
    public final void showEmptyView(boolean show, boolean error) {
        if (show) {
            setEditMode(false);
            mllHistoryEmpty.setVisibility(View.VISIBLE);
            mHistoryModify.setVisibility(View.GONE);
            if (error) {
                mIvHistoryEmpty.setImageResource(R.drawable.ic_network_error);
                mTvHistoryEmpty.setText("网络不给力，请稍后尝试");
                mllHistoryRefresh.setVisibility(View.VISIBLE);

            } else {
                mIvHistoryEmpty.setImageResource(R.drawable.ic_history_empty);
                mTvHistoryEmpty.setText("暂无记录");
                mllHistoryRefresh.setVisibility(View.GONE);
            }
        } else {
            mllHistoryEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Host callbacks receiving the id from QingyingItem.getId: onDelete for finished or processing
     * items, and onContentClick for tapped items.
     */
    public interface OnDismissListener {
        public void onDelete(String id);

        public void onContentClick(String id);
    }
}
