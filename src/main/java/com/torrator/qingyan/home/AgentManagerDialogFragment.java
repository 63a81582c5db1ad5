/*
 * A bottom-sheet dialog that offers share and management actions for one item, driven by a status
 * string passed in at creation. The static showShareFragment helpers replace any instance under
 * the same tag; onCreate then reads the arguments, and onCreateDialog builds the window and views
 * and calls fetchShareData. fetchShareData picks a request or a local builder by status; its
 * callback fills shareData and calls buildPanels, which lays out channel items taken from
 * SharePanelConfigs. A tapped item goes through dispatchPanelItem to a channel method. That method
 * reads shareData, agentStatus and shareParams, hands a payload to ShareUtil, the system chooser
 * or the listener, and usually dismisses. In status "19", a screenshot layout is captured to a
 * file and shared instead of a remote image.
 */
package com.torrator.qingyan.home;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.NetworkUtils;
import app.util.RoundedBorderTransformation;
import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.share.AgentSharePanelConfig;
import com.torrator.qingyan.bean.share.AssistantShareData;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.network.datasource.AssistantDataSource;
import com.torrator.qingyan.network.datasource.ShareParams;

import adapter.AgentSharePanelAdapter;

import qrcode.QrCodeUtil;

import decoration.SpacingItemDecoration;

import app.dialog.LoadingDialogManager;

import app.agent.share.SharePanelConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.util3.AgentTypeChecker;
import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.CollectionUtils;
import app.util3.DownloadUtil;
import util.ShareImageSaver;
import app.util3.ShareUtil;
import app.util3.ToastUtils;
import app.util3.UrlUtils;
import app.util3.Analytics;

import app.logging.Logger;

import capture.ViewBitmapCapturer;

public class AgentManagerDialogFragment extends DialogFragment {
    /**
     * Serves as the log prefix and also as the fragment tag in showShareFragment, where
     * findFragmentByTag uses it to find and replace a showing instance, so renaming it changes
     * that lookup.
     */
    private static final String TAG = "QuadeRioShareDialogFragment";
    /**
     * Empty starting mask that applyDialogWindowFlags ORs the system UI flags into.
     */
    public static final int NO_FLAGS = 0;
    private static final float WINDOW_ALPHA = 1.0f;
    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constants or the values arrive as null.
     */
    private static final String AGENT_ID = "assistant_id";
    private static final String AGENT_STATUS = "agent_status";
    private static final String PDS = "pds";
    private static final String IMAGE_URL = "image_url";

    private static final String SHARE_PARAMS = "share_params";
    /**
     * View references bound in initView from the inflated layout; they stay null until
     * onCreateDialog has run initView, so any method touching them must run after that.
     */
    public View panelLayout;
    public View cardLayout;
    public ImageView cardImage;
    public View topArea;
    public TextView titleView;
    public ImageView cancelButton;
    public RecyclerView panelRecycler;
    public RecyclerView twoPanelRecycler;
    public NestedScrollView scrollView;
    public LinearLayout scrollChild;
    public LinearLayout screenshotLayout;
    public ImageView screenshotImage;
    public ImageView screenshotAvatar;
    public TextView screenshotNickname;
    public Space anchorSpace;
    public ImageView screenshotQr;
    public TextView screenshotTip;

    /**
     * Recreated on every buildPanels call, so a reference kept from an earlier call points at an
     * adapter no longer attached.
     */
    public AgentSharePanelAdapter panelAdapter;
    public AgentSharePanelAdapter twoPanelAdapter;
    /**
     * The dialog built by onCreateDialog; onCreateDialog reuses it while non-null and
     * onDestroyView clears it, which forces a rebuild for the next view.
     */
    public Dialog dialog;
    /**
     * Kept so onRequestPermissionsResult can close the storage explanation as soon as the system
     * answers.
     */
    public PermissionsDescriptionDialogFragment permissionDialog;

    /**
     * Receives the saved screenshot file from prepareScreenshot, or null when the capture or the
     * save produced nothing.
     */
    public interface FileResultCallback {
        void onFileResult(File file);
    }

    public final String NETWORK_ERROR_TOAST = "网络不佳,请稍后重试";
    /**
     * Shown when the card-share request behind fetchCardShare or the Weibo link branch fails.
     */
    public final String SHARE_FAIL_TOAST = "分享失败,请重试";
    /**
     * Filled in onCreate from the plain argument keys, then overwritten from shareParams when that
     * is present.
     */
    public String assistantId;
    public String agentStatus;
    public String pds;
    public String imageUrl;
    public ShareActionListener listener;
    /**
     * Null until a fetch callback or a local builder in fetchShareData assigns it; each share
     * action checks it first and shows a failure toast while it is null.
     */
    public AssistantShareData shareData;
    /**
     * Set only in status "19" by the request in initView; it fills the screenshot tip there and
     * the search tip in prepareScreenshot, and stays null if that request fails.
     */
    public String agentName;

    /**
     * Both come only from shareParams; videoUrl replaces the video URL of fetched data in
     * fetchVideoShare.
     */
    public String coverUrl;
    public String videoUrl;
    public ShareParams shareParams;

    /**
     * Read only in status "19"; initView loads it into the screenshot image.
     */
    public Uri screenshotUri;

    /**
     * Without arguments every field stays null, so agentStatus matches no status and
     * fetchShareData falls through to fetchAssistantShare with a null id.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        assistantId = args.getString(AGENT_ID);
        agentStatus = args.getString(AGENT_STATUS);
        pds=args.getString(PDS);
        imageUrl = args.getString(IMAGE_URL);
        shareParams = (ShareParams) args.getSerializable(SHARE_PARAMS);
        // newInstance(ShareParams) stores only SHARE_PARAMS, so the four plain reads above yield
        // null and these assignments supply the real values.
        if (shareParams != null) {
            this.assistantId = shareParams.getAssistantId();
            this.agentStatus = shareParams.getStatus();
            this.pds=shareParams.getPds();
            this.imageUrl = shareParams.getImageUr();
            this.coverUrl = shareParams.getCoverUrl();
            this.videoUrl=shareParams.getVideoUrl();
            // This reads agentStatus, which was assigned just above; moving the check before that
            // assignment would drop the screenshot URI.
            if(isImageCardShare()){
                screenshotUri=shareParams.getScreenshotUri();
            }
        }
        setCancelable(true);
        // The retained instance keeps its fields across configuration changes. onDestroyView drops
        // the dialog, so onCreateDialog builds it again for the new activity, and
        // onConfigurationChanged rebuilds the panels.
        setRetainInstance(true);
    }

    /**
     * Window, views and the first data fetch are set up only when no dialog exists yet, so the
     * network requests run once per view of this fragment.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A retained instance can receive this call again while its dialog still exists; the guard
        // returns the same dialog, so the view setup and the network requests are not repeated.
        if (dialog == null) {
            // 底部弹框
            dialog = new Dialog(getActivity(), R.style.NoFloatingBottomDialog);
            // Android requires window features to be requested before setContentView, so this call
            // must stay ahead of the next lines.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View dialogLayout = layoutInflater.inflate(R.layout.fragment_quaderio_share_panel, null);
            dialog.setContentView(dialogLayout);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.BOTTOM;
            // The window is pinned to the bottom and sized to the full screen width;
            // applyWindowLayout repeats these two settings after a card share loads.
            wlp.width = ScreenUtils.getScreenWidth(getActivity());
            wlp.alpha = WINDOW_ALPHA;
            // Statuses "6" and "5" get a darker backdrop (0.8 against 0.5). The
            // LoadingDialogManager switch below overrides both, so with it set, status "5" ends at
            // 0.0.
            if (TextUtils.equals(agentStatus, "6") || TextUtils.equals(agentStatus, "5")) {
                wlp.dimAmount = 0.8f;
            } else {
                wlp.dimAmount = 0.5f;
            }
            if (LoadingDialogManager.getInstance().isDimDisabled()) {
                wlp.dimAmount = 0.0f;
            }
            window.setAttributes(wlp);
            // initView must run first, because bindClickListeners and every callback started by
            // fetchShareData dereference the views it binds.
            initView(dialogLayout);
            bindClickListeners();
            fetchShareData();
            // Status "21" records a page view once per dialog build; the other statuses record
            // nothing here.
            if(isPersonalMode()) {
                reportPersonalClick("pv", "personal_share_pv");
            }
        }
        return dialog;
    }

    /**
     * Binds all views and, only in status "19", fills the screenshot layout that captureScreenshot
     * later turns into an image.
     */
    public final void initView(View v) {
        cardLayout = v.findViewById(R.id.layout_card);
        cardImage = v.findViewById(R.id.iv_card);
        topArea = v.findViewById(R.id.topArea);
        panelRecycler = v.findViewById(R.id.rv_agent_share_panel);
        // Both rows get the same 10 dp decoration; this runs once per freshly inflated layout, so
        // the decorations do not stack on one view.
        panelRecycler.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 10), 0));
        twoPanelRecycler=v.findViewById(R.id.rv_agent_share_two_panel);
        twoPanelRecycler.addItemDecoration(new SpacingItemDecoration(ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 10), 0));
        titleView = v.findViewById(R.id.tv_title);
        cancelButton = v.findViewById(R.id.iv_cancel);
        scrollView = v.findViewById(R.id.nested_scroll_view);
        scrollChild = (LinearLayout) v.findViewById(R.id.layout_scroll_child);
        anchorSpace = v.findViewById(R.id.view_anchor2);
        panelLayout = v.findViewById(R.id.layout_panel);
        // A tap on the scroll area outside the card dismisses the sheet.
        scrollChild.setOnClickListener(view -> dismissAllowingStateLoss());
        // The empty listener makes the card clickable, so it consumes taps that would otherwise
        // reach scrollChild and dismiss the dialog.
        cardLayout.setOnClickListener(v1 -> {
        });
        screenshotLayout = v.findViewById(R.id.ll_screenshot);
        screenshotAvatar = v.findViewById(R.id.siv_screenshot_avater);
        screenshotNickname = v.findViewById(R.id.tv_screenshot_nickname);
        screenshotImage = v.findViewById(R.id.iv_screenshot);
        screenshotQr = v.findViewById(R.id.iv_screenshot_qr);
        screenshotTip = v.findViewById(R.id.iv_screenshot_tip);
        // In status "19" the plain card image is hidden and the screenshot layout is shown; that
        // layout is what gets captured and shared.
        if(isImageCardShare()){
            //纯图片分享
            cardImage.setVisibility(View.GONE);
            screenshotLayout.setVisibility(View.VISIBLE);
            // agentName fetched here fills this tip and, later, the search tip in
            // prepareScreenshot. On failure or an empty result it stays null.
            AssistantDataSource.INSTANCE.getAssistantCardShare(assistantId, new AMRetrofitCallback<AssistantShareData>() {
                @Override
                public void success(@Nullable AssistantShareData result) {
                    if (result == null) {
                        return;
                    }
                    agentName=result.getAgentName();
                    screenshotTip.setText("「" + agentName + "」为你解答");
                }

                @Override
                public void failed(int errorCode, @Nullable String msg) {
                    Logger.debug("-- 获取 AgentName 失败："+msg);
                }
            });

            // Corners of 16 dp and a 1 dp border are applied in order: RoundedCorners clips first,
            // then the border is drawn with the same radius.
            int radius = ScreenUtils.dpToPx(screenshotImage.getContext(), 16);
            int borderWidth = ScreenUtils.dpToPx(screenshotImage.getContext(), 1);
            Glide.with(screenshotImage).load(screenshotUri).transform(new RoundedCorners(radius),
                    new RoundedBorderTransformation(radius, borderWidth, screenshotImage.getResources().getColor(R.color.line_share_stroke))).into(screenshotImage);
            // The QR code is built locally from the shareParams URL. When the URL is empty or
            // createQrCode returns null, the QR view is hidden, so the capture has no QR. With no
            // shareParams the view is left as the layout set it.
            if (shareParams != null) {
                String qrCodeUrl = shareParams.getQrCode();
                if (!TextUtils.isEmpty(qrCodeUrl)) {
                    Bitmap qrCodeBitmap = QrCodeUtil.createQrCode(qrCodeUrl, 600);
                    if (qrCodeBitmap != null) {
                        Glide.with(screenshotQr).load(qrCodeBitmap).transform(new RoundedCorners(ScreenUtils.dpToPx(screenshotImage.getContext(), 6))).into(screenshotQr);
                    } else {
                        screenshotQr.setVisibility(View.GONE);
                    }
                }else{
                    screenshotQr.setVisibility(View.GONE);
                    Logger.debug("--- screenshot qrCode= null");
                }
            }
            // Nickname and avatar come from AppConfig; the avatar is circle-cropped before
            // display.
            screenshotNickname.setText(AppConfig.getInstance().getNickName() + " 分享了一张截图");
            Glide.with(screenshotAvatar).load(AppConfig.getInstance().getAvatarUrl()).transform(new CircleCrop()).into(screenshotAvatar);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * With no activity attached, the dialog is dismissed before the superclass runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (getActivity() == null) {
            this.dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The default inflater is swapped for one wrapped in DarkDialogTheme, so views inflated
     * through the superclass take the dark theme.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutInflater darkInflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), R.style.DarkDialogTheme));
        return super.onCreateView(darkInflater, container, savedInstanceState);
    }


    /**
     * Must run after initView. Cancel reports under "chat" for status "16", "video" for status "8"
     * and "glms" otherwise; a tap on topArea dismisses without reporting.
     */
    public final void bindClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.equals(agentStatus, "16")){
                    Analytics.getInstance().sendClick("chat", "share_cancel");
                }else if (isVideoStatus()) {
                    Analytics.getInstance().sendClick("video", "share_cancel");
                } else {
                    Analytics.getInstance().sendClick("glms", "share_cancel");
                }
                dismissAllowingStateLoss();
            }
        });
        topArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
    }

    /**
     * The first matching branch wins, so order matters: "21" is tested before "7" and "9", and
     * "19" only after "20". Statuses "6", "21", "10", "11" and "19" use prepareImageShare(true);
     * "16" uses prepareImageShare(false). Any unlisted status, null included, ends in
     * fetchAssistantShare.
     */
    public final void fetchShareData() {
        if (TextUtils.equals(agentStatus, "5")) {
            // Status "5" goes through fetchCardShare, which shows a loading dialog and loads the
            // cover into cardImage before the panels appear.
            fetchCardShare();
        } else if (TextUtils.equals(agentStatus, "3")) {
            fetchAssistantShare();
        } else if(TextUtils.equals(agentStatus, "6")){
            prepareImageShare(true);
        } else if (isPersonalMode()) {
            prepareImageShare(true);
        }else if(TextUtils.equals(agentStatus, "7")){
            fetchAlbumShare();
        }else if(TextUtils.equals(agentStatus, "8")){
            fetchVideoShare();
        }else if(isAlbumShare()){
            fetchQingyingAgentShare();
        }else if (TextUtils.equals(agentStatus, "10")) {
            prepareImageShare(true);
        }else if(TextUtils.equals(agentStatus, "11")){
            prepareImageShare(true);
        }else if(TextUtils.equals(agentStatus, "16")){
            prepareImageShare(false);
        }else if(TextUtils.equals(agentStatus, "17")){
            // No request is made for "17"; the data is assembled from imageUrl and a fixed
            // sentence that embeds it, and the panels are built at once.
            shareData = new AssistantShareData(imageUrl, null, imageUrl, "", "", "我在智谱清言发现了"+imageUrl+"来看看吧！", "", "");
            buildPanels();
        }else if(TextUtils.equals(agentStatus, "20")){
            // With no shareParams nothing is assigned, shareData stays null and buildPanels is
            // never called for "20".
            if (shareParams != null) {
                shareData = new AssistantShareData(imageUrl, null, imageUrl, "", coverUrl,  shareParams.getText(), shareParams.getTitle(), shareParams.getMomentContent());
                buildPanels();
            }
        }else if (isImageCardShare()) {
            prepareImageShare(true);
        } else {
            // These two statuses only relabel the title before taking the default fetch.
            if (TextUtils.equals(agentStatus, "15") || TextUtils.equals(agentStatus, "14")) {
                titleView.setText("管理");
            }
            fetchAssistantShare();
        }
    }

    /**
     * For "19", an all-empty data object is built so the null checks in the share methods pass;
     * the real content comes from the screenshot. Other statuses need a non-empty imageUrl,
     * otherwise the method does nothing and no panels are built. With the flag true, the scroll
     * view shows and the image loads into cardImage first. With it false, the scroll view is
     * hidden and the panels appear at once.
     */
    public final void prepareImageShare(boolean isRequestNeedTransform) {
        if(isImageCardShare()){
            scrollView.setVisibility(View.VISIBLE);
            shareData = new AssistantShareData("", null, "", "", "", "", "", "");
            buildPanels();
        }else {
            if (!TextUtils.isEmpty(imageUrl)) {
                shareData = new AssistantShareData("", null, "", "", imageUrl, "", "", "");
                if (isRequestNeedTransform) {
                    scrollView.setVisibility(View.VISIBLE);
                    loadShareImageWithGlide(imageUrl, true);
                } else {
                    scrollView.setVisibility(View.GONE);
                    buildPanels();
                }
            }
        }
    }

    /**
     * Default fetch. Both outcomes end in buildPanels: a failure leaves shareData as it was, so
     * the actions later show their no-data toasts instead of the panel being missing.
     */
    public final void fetchAssistantShare() {
        AssistantDataSource.INSTANCE.getAssistantShare(assistantId, new AMRetrofitCallback<AssistantShareData>() {
            @Override
            public void success(AssistantShareData data) {
                shareData = data;
                buildPanels();
            }

            @Override
            public void failed(int code, String msg) {
                Logger.error(TAG + " failed to fetch assistant share info. msg:" + msg);
                buildPanels();
            }
        });
    }

    /**
     * Used for status "7"; it handles success and failure the same way as fetchAssistantShare.
     */
    public final void fetchAlbumShare() {
        String aqid=assistantId;
        AssistantDataSource.INSTANCE.getAlbumShare(aqid, new AMRetrofitCallback<AssistantShareData>() {
            @Override
            public void success(AssistantShareData data) {
                shareData = data;
                buildPanels();
            }

            @Override
            public void failed(int code, String msg) {
                Logger.error(TAG + " failed to fetchAlbumShare. errorCode:" + code + ", errorMsg:" + msg);
                buildPanels();
            }
        });
    }

    /**
     * A null or empty id is sent as "". On success the response's video URL is replaced by
     * videoUrl from shareParams, which is null when the dialog was not built from ShareParams.
     */
    public final void fetchVideoShare() {
        String aqid=assistantId;
        if(TextUtils.isEmpty(assistantId)){
            aqid="";
        }
        AssistantDataSource.INSTANCE.getVideoShare(aqid,new AMRetrofitCallback<AssistantShareData>() {
            @Override
            public void success(AssistantShareData data) {
                shareData = data;
                if(shareData!=null){
                    shareData.setVideo_url(videoUrl);
                }
                buildPanels();
            }

            @Override
            public void failed(int code, String msg) {
                Logger.error(TAG + " failed to fetchVideoShare. errorCode:" + code + ", errorMsg:" + msg);
                buildPanels();
            }
        });
    }
    /**
     * Used for status "9"; it follows the same success and failure pattern as fetchAssistantShare.
     */
    public final void fetchQingyingAgentShare() {
        AssistantDataSource.INSTANCE.getQingyingAgentShare(assistantId,new AMRetrofitCallback<AssistantShareData>() {
            @Override
            public void success(AssistantShareData data) {
                shareData = data;
                buildPanels();
            }

            @Override
            public void failed(int code, String msg) {
                Logger.error(TAG + " failed to fetch assistant share info. msg:" + msg);
                buildPanels();
            }
        });
    }

    /**
     * These predicates map status strings for the share methods. isLinkShare covers "4", "9", "12"
     * and "13", so status "9" also satisfies isAlbumShare, and each share method's branch order
     * decides which path it takes.
     */
    public final boolean isPosterCard() {
        return TextUtils.equals(agentStatus, "7");
    }

    public final boolean isVideoStatus(){
        return TextUtils.equals(agentStatus, "8");
    }

    public final boolean isAgentShareCard(){
        return TextUtils.equals(agentStatus, "20");
    }

    public final boolean isAgentShare(){
        return TextUtils.equals(agentStatus, "5");
    }

    public final boolean isImageShare(){
        return TextUtils.equals(agentStatus, "16");
    }

    public final boolean isPosterShare(){
        return TextUtils.equals(agentStatus, "6");
    }

    public final boolean isImageCardShare(){
        return TextUtils.equals(agentStatus, "19");
    }

    public final boolean isLinkShare(){
        return TextUtils.equals(agentStatus, "4")||TextUtils.equals(agentStatus, "9")||
                TextUtils.equals(agentStatus,"13")||TextUtils.equals(agentStatus,"12");
    }

    public final boolean isAlbumShare(){
        return TextUtils.equals(agentStatus, "9");
    }

    public final boolean isImageTextShare(){
        return TextUtils.equals(agentStatus, "17");
    }

    public final boolean isPersonalMode(){
        return TextUtils.equals(agentStatus, "21");
    }

    /**
     * From Android Q on this returns true without asking the system; below Q both read and write
     * storage must be granted.
     */
    public final boolean hasStoragePermission(Context context){
        String[] perms = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return EasyPermissions.hasPermissions(context, perms);
        } else {
            return true;
        }
    }

    /**
     * Reached for status "5" and from shareBusinessCard. On success agentStatus is forced to "5",
     * so from then on the predicates, the panel configs and the analytics follow the card flow,
     * whatever status the dialog opened with.
     */
    public final void fetchCardShare() {
        LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "分享中...");
        AssistantDataSource.INSTANCE.getAssistantCardShare(assistantId, new AMRetrofitCallback<AssistantShareData>() {
            public void handleShareData(@NonNull AssistantShareData result) {
                agentStatus = "5";
                // Switches the window to full screen and immersive before the card is shown.
                applyWindowLayout();
                shareData = result;
                String url = shareData.getCover_url();
                // Passing false skips a second loading dialog, since one is already showing; the
                // dismiss on the next line runs as soon as the load starts, not when it finishes.
                loadShareImageWithGlide(url, false);
                LoadingDialogManager.getInstance().dismiss();
            }

            @Override
            public void success(@Nullable AssistantShareData result) {
                // A null body is routed to failed with code -999, so the caller sees one failure
                // path.
                if (result == null) {
                    failed(-999, "获取数据为空");
                    return;
                }
                handleShareData(result);
            }

            @Override
            public void failed(int code, @Nullable String msg) {
                Logger.error(TAG + " failed to fetch assistant share info. msg:" + msg);
                LoadingDialogManager.getInstance().dismiss();
                ToastUtils.showToastAsync(SHARE_FAIL_TOAST);
            }
        });
    }

    /**
     * The flag only decides whether a loading dialog is shown during the load. Without an
     * activity, or when detached, the method returns early and no panels are built.
     */
    public final void loadShareImageWithGlide(String url, boolean transformCircle) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        if (transformCircle) {
            LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "分享中...");
        }
        // Glide is bound to the activity, and the result goes into a custom target so the panels
        // are built only after the image has resolved.
        Glide.with(getActivity())
                .load(url)
                .error(R.drawable.ic_network_error)// 使用错误占位图
                .into(new CustomTarget<Drawable>() {

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        showDrawable(resource, transition);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    // Success puts the drawable into cardImage, builds the panels and closes the
                    // loading dialog.
                    private void showDrawable(Drawable drawable, Transition<? super Drawable> transition) {
                        cardImage.setImageDrawable(drawable);
                        buildPanels();
                        LoadingDialogManager.getInstance().dismiss();
                    }

                    // On failure the panels are still built, and cardImage shows the
                    // ic_network_error drawable set through error().
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        buildPanels();
                        cardImage.setImageDrawable(errorDrawable);
                        LoadingDialogManager.getInstance().dismiss();
                    }
                });
    }

    /**
     * Safe to call more than once; onConfigurationChanged calls it again. Keys WXOnline,
     * WXOnline_image, chat, chat_image, xhs and weibo go to the first row and all others to the
     * second. Example: configs [chat, weibo, copyLink] give a first row [copyLink, chat, weibo,
     * more] and a hidden second row. Configs [chat, copyLink, delete] give [chat, more] and a
     * second row [copyLink, delete].
     */
    public final void buildPanels() {
        panelLayout.setVisibility(View.VISIBLE);
        List<AgentSharePanelConfig> panelConfigs = SharePanelConfigs.INSTANCE.getPanelConfigs(agentStatus);
        List<AgentSharePanelConfig> panelDataList = new ArrayList<>();
        List<AgentSharePanelConfig> twoPanelDataList = new ArrayList<>();
        for (AgentSharePanelConfig config : panelConfigs) {
            String key = config.getKey();
            if (TextUtils.equals("WXOnline", key) || TextUtils.equals(key, "WXOnline_image") || TextUtils.equals(key, "chat") || TextUtils.equals(key, "chat_image")||TextUtils.equals(key,"xhs")||TextUtils.equals(key,"weibo")) {
                panelDataList.add(config);
            } else {
                twoPanelDataList.add(config);
            }
        }
        // One row of a single item is not worth showing, so a lone second-row item moves to the
        // front of the first row.
        if(twoPanelDataList.size()==1||twoPanelDataList.isEmpty()){
            if(!twoPanelDataList.isEmpty()) {
                panelDataList.add(0,twoPanelDataList.get(0));
            }
            twoPanelRecycler.setVisibility(View.GONE);
        }else{
            twoPanelRecycler.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            twoPanelRecycler.setLayoutManager(manager);
            twoPanelAdapter = new AgentSharePanelAdapter();
            twoPanelRecycler.setAdapter(twoPanelAdapter);
            twoPanelAdapter.updateList(twoPanelDataList);
            twoPanelAdapter.setOnItemClickListener(item -> {
                onTwoPanelItemClick(item);
            });
        }
        // "more" is appended only when the first row has items; when it is empty the row is
        // hidden, but it still gets an adapter with an empty list below.
        if (!CollectionUtils.isCollectionEmpty(panelDataList)) {
            panelDataList.add(new AgentSharePanelConfig("more", "更多", R.drawable.icon_share_more));
        }else{
            panelRecycler.setVisibility(View.GONE);
        }
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        panelRecycler.setLayoutManager(manager);
        panelAdapter = new AgentSharePanelAdapter();
        panelRecycler.setAdapter(panelAdapter);
        panelAdapter.updateList(panelDataList);
        // 内容高度不足一屏时显示占位并调整卡片边距
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The 100 is raw pixels compared with measured heights. Example: a child of 1200
                // px in a 1150 px view gives 1200 <= 1250, so the anchor shows and the card gets 0
                // dp top and 80 dp bottom margins. Taller content drops the anchor and uses 45 dp
                // and 60 dp.
                if (scrollChild.getMeasuredHeight() <= scrollView.getMeasuredHeight() + 100) {
                    anchorSpace.setVisibility(View.VISIBLE);
                    scrollView.setFillViewport(true);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardLayout.getLayoutParams();
                    layoutParams.topMargin = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 0);
                    layoutParams.bottomMargin = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 80);
                    cardLayout.setLayoutParams(layoutParams);

                } else {
                    anchorSpace.setVisibility(View.GONE);
                    scrollView.setFillViewport(true);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardLayout.getLayoutParams();
                    layoutParams.topMargin = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 45);
                    layoutParams.bottomMargin = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 60);
                    cardLayout.setLayoutParams(layoutParams);

                }
                // The listener removes itself after its first pass, so the margins are set once
                // per buildPanels call and are not recomputed on later layouts.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        panelAdapter.setOnItemClickListener(item -> {
            onPanelItemClick(item);
        });
    }

    /**
     * Both rows funnel into dispatchPanelItem; a null item from the adapter is ignored.
     */
    private void onPanelItemClick(AgentSharePanelConfig item) {
        if (item == null) {
            return;
        }
        dispatchPanelItem(item);
    }

    private void onTwoPanelItemClick(AgentSharePanelConfig item){
        if (item == null) {
            return;
        }
        dispatchPanelItem(item);
    }

    /**
     * Routes by config key; a key not listed here is ignored, so a new key in SharePanelConfigs
     * needs its own branch to do anything.
     */
    public final void dispatchPanelItem(AgentSharePanelConfig item) {
        String key = item.getKey();
        if (TextUtils.equals(key, "WXOnline")) {
            shareToMoments(item);
        }else if (TextUtils.equals(key, "WXOnline_image")) {
            shareToMomentsImage(item);
        } else if (TextUtils.equals(key, "chat")) {
            shareToWeChat(item);
        } else if (TextUtils.equals(key, "chat_image")) {
            shareToWeChatFriendImage(item);
        }else if (TextUtils.equals(key, "card")) {
            shareBusinessCard(item);
        } else if (TextUtils.equals(key, "copyLink")) {
            copyLink(item);
        } else if (TextUtils.equals(key, "addHome")) {
            addToDesktop(item);
        } else if (TextUtils.equals(key, "edit")) {
            editAgent(item);
        } else if (TextUtils.equals(key, "delete")) {
            deleteAgent(item);
        }else if(TextUtils.equals(key,"saveImage")){
            handleSaveImage(item);
        } else if (TextUtils.equals(key, "deleteFromHomePage")) {
            removeFromHomePage();
        }else if(TextUtils.equals(key,"xhs")){
            shareToXiaohongshu(item);
        } else if (TextUtils.equals(key, "weibo")) {
            shareToWeibo(item);
        } else if (TextUtils.equals(key, "more")) {
            shareMore(item);
        }
    }

    /**
     * The analytics event is sent before any check, so it counts even failed attempts. Status "19"
     * saves a fresh capture of the screenshot layout; other statuses download the cover URL from
     * shareData.
     */
    public final void handleSaveImage(AgentSharePanelConfig item) {
        if(isPersonalMode()){
            reportPersonalClick("cl","personal_saveimg_cl");
        }else {
            reportShareClick("保存图片");
        }
        if (getContext() != null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
            if (isConnected) {
                if (shareData == null) {
                    ToastUtils.showToastOnMain(getContext(), "生成失败");
                    return;
                }
                if (isImageCardShare()) {
                    prepareScreenshot(true, file -> {
                        onScreenshotSaved(file);
                    });
                } else {
                    String coverUrl = shareData.getCover_url();
                        // Below Android Q, storage permission is required before downloading; when
                        // it is missing the request is made and the save is not run in this call.
                        if(hasStoragePermission(getActivity())) {
                            DownloadUtil.downloadImageQuietly(coverUrl, new DownloadUtil.DownloadCallback() {
                                @Override
                                public void onResult(String path, Uri uri) {
                                    // The download counts as saved only when it returns a URI with
                                    // a non-empty string; the dialog then closes and the listener
                                    // gets the assistant id.
                                    if (uri != null && !uri.toString().isEmpty()) {
                                        ToastUtils.showToastAsync("下载成功，已保存至本地相册");
                                        dismiss();
                                        if (listener != null) {
                                            listener.onImageSaveToPhoto(assistantId);
                                        }
                                    } else {
                                        ToastUtils.showToastAsync("下载失败，请重试");
                                    }
                                }
                            });
                        }else {
                            String[] perms = new String[] {
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            };
                            // The explanation dialog appears only when somePermissionDenied
                            // reports false; the system request with code 1000 is made either way,
                            // and its result closes that dialog in onRequestPermissionsResult.
                            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                                permissionDialog = PermissionsDescriptionDialogFragment.showFromFragment(
                                        AgentManagerDialogFragment.this,
                                        "存储权限使用说明",
                                        "请授权相册权限，以便将图片保存至相册",
                                        "tag_write_storage_permission_info"
                                );
                            }
                            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1000, perms)
                                    .setRationale("请授权相册权限，以便将图片保存至相册")
                                    .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                                    .build());
                        }
                }
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }
    }

    /**
     * A null file means the capture or the save failed; the dialog stays open in that case so the
     * user can retry.
     */
    private void onScreenshotSaved(File file) {
        if(file==null){
            ToastUtils.showToastAsync("保存失败，请重试");
        }else {
            ToastUtils.showToastAsync("保存成功，已保存至本地相册");
            dismissAllowingStateLoss();
        }
    }

    /**
     * For statuses other than "19", the listener hears about the share before shareData is
     * checked, so it is told even when the null check then ends the share with a toast.
     */
    public final void shareToWeChatFriendImage(AgentSharePanelConfig item) {
        if (isPersonalMode()) {
            reportPersonalClick("cl", "personal_share_wechat");
        } else {
            reportShareClick("微信好友");
        }
        if (getContext() != null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
            if (isConnected) {
                if (isImageCardShare()) {
                    prepareScreenshot(true, file -> {
                        shareImageToFriend(file);
                    });
                } else {
                    if (listener != null) {
                        listener.onImageToChat(assistantId);
                    }
                    if (shareData == null) {
                        ToastUtils.showToastOnMain(getContext(), "分享到好友失败");
                        return;
                    }
                    String coverUrl = shareData.getCover_url();
                    ShareUtil.getInstance(getContext()).shareImageUrl(getActivity(), coverUrl, false, shareListener);
                }
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }

    }

    /**
     * For statuses other than "19", the listener is notified before the connectivity and data
     * checks that follow; status "19" shares a fresh capture of the screenshot layout instead of
     * the cover URL.
     */
    public final void shareToMomentsImage(AgentSharePanelConfig item) {
        if (isPersonalMode()) {
            reportPersonalClick("cl", "personal_share_circle");
        } else {
            reportShareClick("朋友圈");
        }
        if (getContext() != null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
            if (isConnected) {
                if (listener != null) {
                    listener.onImageToMoments(assistantId);
                }
                if (getContext() == null) {
                    ToastUtils.showToastAsync("网络不佳,请稍后重试");
                    return;
                }
                boolean isConnected1 = NetworkUtils.isNetworkAvailable(getContext());
                if (isConnected1) {
                    if (shareData == null) {
                        ToastUtils.showToastOnMain(getContext(), "分享到朋友圈失败");
                        return;
                    }
                    if (isImageCardShare()) {
                        prepareScreenshot(true, file -> {
                            shareImageToMoments(file);
                        });
                    } else {
                        String shareLink = shareData.getCover_url();
                        ShareUtil.getInstance(getContext()).shareImageUrl(getActivity(), shareLink, true, shareListener);
                    }

                } else {
                    ToastUtils.showToastAsync("网络不佳,请稍后重试");
                }
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }
    }

    /**
     * The boolean passed to shareImage is false here and true in shareImageToMoments; that flag
     * and the toast text are the only differences between the two.
     */
    private void shareImageToFriend(File file) {
        if (file ==null) {
            ToastUtils.showToastOnMain(getContext(), "分享到好友失败");
            return;
        }
        ShareUtil.getInstance(getContext()).shareImage(getActivity(), null,
                file.getAbsolutePath(), false, shareListener);
    }

    private void shareImageToMoments(File file) {
        if (file == null) {
            ToastUtils.showToastOnMain(getContext(), "分享到朋友圈失败");
            return;
        }
        ShareUtil.getInstance(getContext()).shareImage(getActivity(), null,
                file.getAbsolutePath(), true, shareListener);
    }


    /**
     * Link share for the first-row WXOnline key. A short URL is required; without one the share
     * stops with the status-specific error toast.
     */
    public final void shareToMoments(AgentSharePanelConfig item) {
        reportShareClick("朋友圈");
        if(getContext()!=null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
            if (isConnected) {
                String errorMsg;
                if (isPosterCard()) {
                    errorMsg = "分享画册失败";
                }else if(isVideoStatus()){
                    errorMsg = "分享视频失败";
                }else {
                    errorMsg = "分享智能体失败";
                }
                if (shareData == null) {
                    ToastUtils.showToastOnMain(getContext(), errorMsg);
                    return;
                }
                String url = shareData.getShortUrl();
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.showToastOnMain(getContext(), errorMsg);
                    Logger.error(TAG + " failed to shareToMoments, e: shortUrl is empty.");
                    return;
                }
                // Title picks: the description for status "7", the title for "8" and "20", the
                // share title otherwise. Text picks: the title for "20", the description for "8",
                // the share description otherwise.
                String title = shareData.getShareTitle();
                if (isPosterCard()) {
                    title = shareData.getDescription();
                }else if(isVideoStatus()){
                    title=shareData.getTitle();
                }else if(isAgentShareCard()){
                    title = shareData.getTitle();
                }
                String text = shareData.getShareDesc();
                if (isAgentShareCard()) {
                    text = shareData.getTitle();
                }
                if(isVideoStatus()){
                    text = shareData.getDescription();
                }
                String shareLink = url;
                // A relative short URL is prefixed with shortUrlHost, and one starting with "http"
                // is used as is. Example: "/s/x" becomes shortUrlHost + "/s/x".
                if (!url.startsWith("http")) {
                    shareLink = AppConfig.getInstance().shortUrlHost + url;
                }
                String coverUrl = shareData.getShareLogo();
                // These three statuses use the cover URL as the thumbnail; all others use the
                // share logo.
                if (isPosterCard()||isVideoStatus() || isAgentShareCard()) {
                    coverUrl = shareData.getCover_url();
                }
                Log.d(TAG, "shareToMoments: title " + title);
                Log.d(TAG, "shareToMoments: text " + text);
                ShareUtil.getInstance(getActivity()).shareWebpageWith(getActivity(), shareLink, title,
                        text, coverUrl, true, shareListener);
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }
    }

    /**
     * Mirrors shareToMoments but with its own field choices: status "7" changes only the text, and
     * "8" and "20" take both title and description. It ends with the flag set to false.
     */
    public final void shareToWeChat(AgentSharePanelConfig item) {
        reportShareClick("微信好友");
        if(getContext()!=null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
            if (isConnected) {
                String errorMsg;
                if (isPosterCard()) {
                    errorMsg = "分享画册失败";
                }else if(isVideoStatus()){
                    errorMsg = "分享视频失败";
                }else {
                    errorMsg = "分享智能体失败";
                }
                if (shareData == null) {
                    ToastUtils.showToastOnMain(getContext(), errorMsg);
                    return;
                }
                String url = shareData.getShortUrl();
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.showToastOnMain(getContext(), errorMsg);
                    Logger.error(TAG + " failed to shareToWeChat, e: shortUrl is empty.");
                    return;
                }
                String title = shareData.getShareTitle();
                String text = shareData.getShareDesc();
                if (isPosterCard()) {
                    text = shareData.getDescription();
                }else if(isVideoStatus()){
                    title=shareData.getTitle();
                    text=shareData.getDescription();
                }else if(isAgentShareCard()){
                    title = shareData.getTitle();
                    text=shareData.getDescription();
                }
                String shareLink = url;
                if (!url.startsWith("http")) {
                    shareLink = AppConfig.getInstance().shortUrlHost + url;
                }
                String coverUrl = shareData.getShareLogo();
                if (isVideoStatus() || isAgentShareCard()) {
                    coverUrl = shareData.getCover_url();
                }
                final String mediaType = shareData.getMediaType();
                final String path = shareData.getPath();
                // When the data's media type is "miniprogram", a mini-program card is sent with
                // the data's path; its thumbnail is the cover URL, falling back to the coverUrl
                // chosen above, which is the share logo for statuses other than "8" and "20".
                if ("miniprogram".equals(mediaType)) {
                    String thumbImage = shareData.getCover_url();
                    if (TextUtils.isEmpty(thumbImage)) {
                        thumbImage = coverUrl;
                    }
                    ShareUtil.getInstance(getActivity()).shareMiniProgram(getActivity(), shareLink, path, title,
                            text, thumbImage, shareListener);
                } else {
                    ShareUtil.getInstance(getActivity()).shareWebpageWith(getActivity(), shareLink, title,
                            text, coverUrl, false, shareListener);
                }
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }
    }



    /**
     * Unlike the link shares, a missing short URL does not stop this method; shareLink just stays
     * null. The text is picked by status in branch order, ShareUtil.lastText is appended, and then
     * one of three delivery paths below runs.
     */
    public final void shareMore(AgentSharePanelConfig item) {
            if(isPersonalMode()){
                reportPersonalClick("cl","personal_share_more");
            }else {
                reportShareClick("更多");
            }
        if (getActivity() != null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getActivity());
            if (isConnected) {
                String errorMsg;
                if (isPosterCard()) {
                    errorMsg = "分享画册失败";
                }else if(isVideoStatus()){
                    errorMsg = "分享视频失败";
                }else {
                    errorMsg = "分享智能体失败";
                }
                if (shareData == null) {
                    ToastUtils.showToastOnMain(getContext(), errorMsg);
                    return;
                }
                String url = shareData.getShortUrl();
                String shareLink = null;
                if (!TextUtils.isEmpty(url)) {
                    shareLink = url;
                    if (!url.startsWith("http")) {
                        shareLink = String.format("%s%s", AppConfig.getInstance().shortUrlHost, url);
                    }
                }
                String text = null;
                if(isVideoStatus()){
                    text = "我在清言用智能体「清影AI视频」生成了一段视频，快来体验一下吧！" + shareLink;
                }else if (isLinkShare() || isAgentShare()) {
                    text = "我在智谱清言发现一个智能体[" + shareData.getAgentName() + "]，试试和他对话吧！" + shareLink;
                } else if (isImageTextShare()) {
                    text = shareData.getDescription();
                } else if (isAgentShareCard()) {
                    text = shareData.getTitle() + shareLink;
                }else if(isPersonalMode()){
                    text=shareParams!=null?shareParams.getMoreText():"";
                }
                else {
                    // Which of the two fixed paths is appended to baseUrl depends only on
                    // AppConfig's isNewShareEnabled flag; the same choice is repeated in
                    // shareToWeibo.
                    String path="/share/rFo9Qzpj";
                    if(!AppConfig.getInstance().isNewShareEnabled()){
                        path="/share/XFQqh8SA";
                    }
                    text = "我在智谱清言发现了「" + shareData.getDescription() + "」来看看吧！" + AppConfig.getInstance().baseUrl+path;
                }
                text += ShareUtil.lastText;
                // Status "19" shares a fresh capture of the screenshot layout; the detached check
                // guards the fragment calls that follow.
                if (isImageCardShare()) {
                    if (getActivity() == null || isDetached()) {
                        return;
                    }
                    String finalText = text;
                    prepareScreenshot(true, file ->{
                        shareImageToSystem(finalText, file);
                    });
                } else if (isPosterShare() ||isImageShare()||isPersonalMode()) {
                    String coverUrl = shareData.getCover_url();
                    String finalText = text;
                    LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "分享中...");
                    DownloadUtil.downloadShareImage(coverUrl, (path, uri) -> {
                        shareUriToSystem(finalText, path, uri);
                    });
                } else {
                    // The remaining statuses share plain text through the system chooser, and
                    // success is reported as soon as the chooser opens, not when a target is
                    // picked.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(sendIntent, "分享至"));
                    if (listener != null) {
                        listener.onShareSuccess();
                    }
                    dismissAllowingStateLoss();
                }
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }

    }

    /**
     * The FileProvider authority is the package name plus ".fileprovider", which must match the
     * provider declared in the manifest, and the read grant lets the chosen app open the file.
     * This path dismisses without calling listener.onShareSuccess.
     */
    private void shareImageToSystem(String text, File file) {
        if(file==null){
            ToastUtils.showToastAsync("分享失败");
        }else {
            if (getActivity() != null) {
                Uri imageUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(shareIntent, "分享图片"));
            }
            dismiss();
        }
    }

    /**
     * The loading dialog is closed first, so it goes away on every return path, including the
     * early ones.
     */
    private void shareUriToSystem(String text, String path, Uri imageUri) {
        LoadingDialogManager.getInstance().dismiss();
        if (getActivity() == null || isDetached()) {
            return;
        }
        // path carries the content URI of the saved copy as a string (imageUri is always null); it
        // is null when the copy could not be made.
        if (path == null) {
            ToastUtils.showToastAsync("分享失败");
            return;
        }
        Uri uri = Uri.parse(path);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (getActivity() != null) {
            startActivity(Intent.createChooser(shareIntent, "分享图片"));
        }
        if (listener != null) {
            listener.onShareSuccess();
        }
        dismissAllowingStateLoss();
    }

    /**
     * Every branch except "19" needs an activity and shareData. Status "19" captures after the QR
     * is hidden; "8" shares only when a cover URL exists, tagging the link with shareFrom=Weibo.
     * Link statuses re-request card data for the cover and name. "5" uses the current shareData;
     * "16", "6", "21" and "7" each build their own text.
     */
    public final void shareToWeibo(AgentSharePanelConfig item) {
        if (isPersonalMode()) {
            reportPersonalClick("cl", "personal_share_weibo");
        } else {
            reportShareClick("微博");
        }
        if (getContext() != null) {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
            if (isConnected) {
                String errorMsg;
                if (isPosterCard()) {
                    errorMsg = "分享画册失败";
                } else if(isVideoStatus()){
                    errorMsg = "分享视频失败";
                }else {
                    errorMsg = "分享智能体失败";
                }
                if (shareData == null || getActivity() == null) {
                    ToastUtils.showToastOnMain(getContext(), errorMsg);
                    return;
                }
                String url = shareData.getShortUrl();
                String shareLink = null;
                if (!TextUtils.isEmpty(url)) {
                    shareLink = url;
                    if (!url.startsWith("http")) {
                        shareLink = String.format("%s%s", AppConfig.getInstance().shortUrlHost, url);
                    }
                }
                if (isImageCardShare()) {
                    prepareWeiboImage();
                } else {
                    String text = null;
                    if(isVideoStatus()){
                        if (!TextUtils.isEmpty(shareData.getCover_url())) {
                            text = "我在清言用智能体「清影AI视频」生成了一段视频，快来体验一下吧！" + UrlUtils.appendQueryParam(shareLink, "shareFrom", "Weibo") + "#智谱清言#@智谱清言" + ShareUtil.lastText;
                            ArrayList imageUrl = new ArrayList<>();
                            if (!TextUtils.isEmpty(shareData.getCover_url())) {
                                imageUrl.add(shareData.getCover_url());
                            }
                            ShareUtil.getInstance(getActivity()).shareWeiboImagesWithAuth(getActivity(), text, imageUrl,
                                    new ShareUtil.ShareCallback() {
                                        @Override
                                        public void onAuthError(String errorCode, String errorMessage) {
                                        }

                                        @Override
                                        public void onShareSuccess() {
                                            if (listener != null) {
                                                listener.onShareSuccess();
                                            }
                                            dismissAllowingStateLoss();
                                        }
                                    });
                        }
                    }else if (isLinkShare()) {
                        // The link branch shows a loading dialog and asks for card data again,
                        // because the cover image and agent name it needs come from that response;
                        // the short link computed above is captured for the text.
                        LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "分享中...");
                        String finalShareLink = shareLink;
                        AssistantDataSource.INSTANCE.getAssistantCardShare(assistantId, new AMRetrofitCallback<AssistantShareData>() {
                            @Override
                            public void success(@Nullable AssistantShareData result) {
                                handleShareData(result);
                            }

                            @Override
                            public void failed(int code, @Nullable String msg) {
                                LoadingDialogManager.getInstance().dismiss();
                                ToastUtils.showToastAsync(SHARE_FAIL_TOAST);
                            }

                            // The parameter shadows the field, so this uses the fresh response and
                            // leaves the fragment's shareData unchanged.
                            private void handleShareData(AssistantShareData shareData) {
                                LoadingDialogManager.getInstance().dismiss();
                                if (shareData != null) {
                                    String url = shareData.getCover_url();
                                    ArrayList imageUrl = new ArrayList<>();
                                    imageUrl.add(url);
                                    String text = "我在智谱清言发现一个智能体[" + shareData.getAgentName() + "]，试试和他对话吧！" + finalShareLink + "#智谱清言#@智谱清言";
                                    // When AgentTypeChecker flags the agent id, a fixed text
                                    // without the link replaces the generated one; the same rule
                                    // appears in the status "5" branch below.
                                    if(AgentTypeChecker.isDreamAgent(shareData.getAgentId())){
                                        text="我在智谱清言发现了「梦幻杰」，推荐你也来聊聊！@智谱清言 #智谱清言# #梦幻杰#";
                                    }
                                    ShareUtil.getInstance(getActivity()).shareWeiboImagesWithAuth(getActivity(), text, imageUrl, new ShareUtil.ShareCallback() {
                                        @Override
                                        public void onAuthError(String errorCode, String errorMessage) {

                                        }

                                        @Override
                                        public void onShareSuccess() {
                                            if (listener != null) {
                                                listener.onShareSuccess();
                                            }
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                } else {
                                    ToastUtils.showToastAsync(SHARE_FAIL_TOAST);
                                }
                            }
                        });
                    } else if (isAgentShare()) {
                        if (shareData != null) {
                            String coverUrl = shareData.getCover_url();
                            ArrayList imageUrl = new ArrayList<>();
                            imageUrl.add(coverUrl);
                            String text1 = "我在智谱清言发现一个智能体[" + shareData.getAgentName() + "]，试试和他对话吧！" + shareLink + "#智谱清言@智谱清言";
                            if(AgentTypeChecker.isDreamAgent(shareData.getAgentId())){
                                text1="我在智谱清言发现了「梦幻杰」，推荐你也来聊聊！@智谱清言 #智谱清言# #梦幻杰#";
                            }
                            ShareUtil.getInstance(getActivity()).shareWeiboImagesWithAuth(getActivity(), text1, imageUrl, new ShareUtil.ShareCallback() {
                                @Override
                                public void onAuthError(String errorCode, String errorMessage) {

                                }

                                @Override
                                public void onShareSuccess() {
                                    if (listener != null) {
                                        listener.onShareSuccess();
                                    }
                                    dismiss();
                                }
                            });
                        }
                    } else if (isImageShare()) {
                        if (shareData != null) {
                            String imageUrl = shareData.getCover_url();
                            ArrayList imageUrls = new ArrayList<>();
                            imageUrls.add(imageUrl);

                            String path="/share/rFo9Qzpj";
                            if(!AppConfig.getInstance().isNewShareEnabled()){
                                path="/share/XFQqh8SA";
                            }
                            text="我从智谱清言分享一张图片给你，快来看看！"+AppConfig.getInstance().baseUrl+path+" #智谱清言  @智谱清言";
                            text+= ShareUtil.lastText;
                            ShareUtil.getInstance(getActivity()).shareWeiboImagesWithAuth(getActivity(), text, imageUrls, new ShareUtil.ShareCallback() {
                                @Override
                                public void onAuthError(String errorCode, String errorMessage) {

                                }

                                @Override
                                public void onShareSuccess() {
                                    if (listener != null) {
                                        listener.onShareSuccess();
                                    }
                                    dismissAllowingStateLoss();
                                }
                            });
                        }
                    }else if(isPosterShare() ||isPersonalMode()){
                        if (shareData != null) {
                            String imageUrl = shareData.getCover_url();
                            ArrayList imageUrls = new ArrayList<>();
                            imageUrls.add(imageUrl);
                            // For statuses "6" and "21" the text comes only from shareParams and
                            // is empty without it.
                            text = shareParams != null ? shareParams.getWeiboText() : "";
                            ShareUtil.getInstance(getActivity()).shareWeiboImagesWithAuth(getActivity(), text, imageUrls, new ShareUtil.ShareCallback() {
                                @Override
                                public void onAuthError(String errorCode, String errorMessage) {

                                }

                                @Override
                                public void onShareSuccess() {
                                    if (listener != null) {
                                        listener.onShareSuccess();
                                    }
                                    dismissAllowingStateLoss();
                                }
                            });
                        }
                    }
                    else if (isPosterCard()){
                        if(shareData!=null){
                            String coverUrl = shareData.getCover_url();
                            ArrayList imageUrl = new ArrayList<>();
                            imageUrl.add(coverUrl);
                            String path="/share/rFo9Qzpj";
                            if(!AppConfig.getInstance().isNewShareEnabled()){
                                path="/share/XFQqh8SA";
                            }
                            text="我在智谱清言发现了「" + shareData.getDescription()+"」来看看吧！"+AppConfig.getInstance().baseUrl+path+" #智谱清言  @智谱清言";
                            ShareUtil.getInstance(getActivity()).shareWeiboImagesWithAuth(getActivity(), text, imageUrl, new ShareUtil.ShareCallback() {
                                @Override
                                public void onAuthError(String errorCode, String errorMessage) {

                                }

                                @Override
                                public void onShareSuccess() {
                                    if (listener != null) {
                                        listener.onShareSuccess();
                                    }
                                    dismissAllowingStateLoss();
                                }
                            });
                        }
                    }
                }
            } else {
                ToastUtils.showToastAsync("网络不佳,请稍后重试");
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }
    }

    /**
     * Passes captureNow false, so the capture waits for the tip to switch to the search prompt and
     * for the QR to be hidden.
     */
    public final void prepareWeiboImage() {
        prepareScreenshot(false, file->{
            shareImageToWeibo(file);
        });
    }

    /**
     * Shares the saved file by path; success goes through ShareSuccessListener, which shows a
     * toast and dismisses but does not call the fragment's listener.
     */
    private void shareImageToWeibo(File file) {
        if (file == null) {
            ToastUtils.showToastAsync("分享失败");
        } else {
            ArrayList<String> imgList = new ArrayList<>();
            imgList.add(file.getAbsolutePath());
            String text = "";
            if (shareParams != null) {
                text = shareParams.getWeiboText();
            }
            ShareUtil.getInstance(getActivity()).shareWeiboFilesWithAuth(getActivity(), text, imgList, new ShareSuccessListener(AgentManagerDialogFragment.this));
        }
    }

    /**
     * A static class that keeps an explicit reference to the fragment instead of an implicit outer
     * one; auth errors are ignored.
     */
    public static class ShareSuccessListener implements ShareUtil.ShareCallback {
        private final AgentManagerDialogFragment fragment;

        public ShareSuccessListener(AgentManagerDialogFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAuthError(String errorCode, String errorMessage) {
        }

        @Override
        public void onShareSuccess() {
            ToastUtils.showToastAsync("分享成功");
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * No connectivity check is made here, but a short URL is required. It is prefixed with
     * shortUrlHost when relative, just as in the share methods, put on the clipboard as plain
     * text, and the dialog closes.
     */
    public final void copyLink(AgentSharePanelConfig item) {
        reportShareClick("复制链接");
        String errorMsg;
        if (isPosterCard()) {
            errorMsg = "复制链接失败";
        } else {
            errorMsg = "复制失败";
        }
        if (shareData == null) {
            ToastUtils.showToastOnMain(getContext(), errorMsg);
            return;
        }
        String url = shareData.getShortUrl();
        if (TextUtils.isEmpty(url)) {
            ToastUtils.showToastOnMain(getContext(), errorMsg);
            Logger.error(TAG + " failed to copyToClipboard, e: shortUrl is empty.");
            return;
        }
        String shareContent = url;
        if (!url.startsWith("http")) {
            shareContent = AppConfig.getInstance().shortUrlHost + url;
        }
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", shareContent);
        clipboard.setPrimaryClip(clip);
        String toast = isPosterCard() ? "复制链接成功" : "复制成功";
        ToastUtils.showToastOnMain(getContext(), toast);
        dismiss();
    }
/**
 * Status "19" captures after hiding the QR and returns early. Every other status reaches
 * listener.onShareSuccess at the end as soon as its branch starts, even when the link branch's
 * request is still pending or the branch skipped the share.
 */
public final void shareToXiaohongshu(AgentSharePanelConfig item) {
    reportShareClick("小红书");
    if (getContext() != null) {
        boolean isConnected = NetworkUtils.isNetworkAvailable(getContext());
        if (isConnected) {
            String errorMsg;
            if (isPosterCard()) {
                errorMsg = "分享画册失败";
            } else if (isVideoStatus()) {
                errorMsg = "分享视频失败";
            } else {
                errorMsg = "分享智能体失败";
            }
            if (shareData == null) {
                ToastUtils.showToastOnMain(getContext(), errorMsg);
                return;
            }

            String url = shareData.getShortUrl();
            String shareLink = null;
            if (!TextUtils.isEmpty(url)) {
                shareLink = url;
                if (!url.startsWith("http")) {
                    shareLink = String.format("%s%s", AppConfig.getInstance().shortUrlHost, url);
                }
            }

            if (isImageCardShare()) {
                prepareScreenshot(false, file -> {
                    shareImageToXiaohongshu(file);
                });
                return;
            } else if(isVideoStatus() && !TextUtils.isEmpty(shareData.getVideo_url())){
                String text = "我在清言用智能体「清影AI视频」生成了一段视频，快来体验一下吧！#智谱清言 " + ShareUtil.lastText;
                ShareUtil.getInstance(getContext()).shareXhsVideo("我在智谱清言免费生成了视频，快来体验！", text, shareData.getVideo_url(),
                        shareData.getCover_url(), shareListener);
            } else if (isLinkShare()){
                LoadingDialogManager.getInstance().show(getActivity().getFragmentManager(), "分享中...");
                AssistantDataSource.INSTANCE.getAssistantCardShare(assistantId, new AMRetrofitCallback<AssistantShareData>() {
                    @Override
                    public void success(@Nullable AssistantShareData result) {
                        handleShareData(result);
                    }
                    // A failed request only closes the loading dialog; no toast is shown here,
                    // unlike the Weibo path.
                    @Override
                    public void failed(int code, @Nullable String msg) {
                        LoadingDialogManager.getInstance().dismiss();
                    }
                    private void handleShareData(AssistantShareData shareData) {
                        LoadingDialogManager.getInstance().dismiss();
                       if(shareData!=null){
                           String url = shareData.getCover_url();
                           ArrayList imageUrl = new ArrayList<>();
                           imageUrl.add(url);
                           String text = "我在智谱清言发现一个智能体「" + shareData.getAgentName() + "」，试试和TA对话吧！#智谱清言 ";
                           ShareUtil.getInstance(getContext()).shareXhsNote("", text, imageUrl, shareListener);
                       }
                    }
                });
                    }else if (isAgentShare()) {
                        if (shareData != null) {
                            String coverUrl = shareData.getCover_url();
                            ArrayList imageUrl = new ArrayList<>();
                            imageUrl.add(coverUrl);
                            String text1 = "我在智谱清言发现一个智能体「" + shareData.getAgentName() + "」，试试和TA对话吧！#智谱清言 ";
                            ShareUtil.getInstance(getContext()).shareXhsNote("", text1, imageUrl, shareListener);
                        }
            } else if(isImageShare()){
                if (shareData != null) {
                    String imageUrl = shareData.getCover_url();
                    ArrayList imageUrls = new ArrayList<>();
                    imageUrls.add(imageUrl);
                    String text="我从智谱清言分享一张图片给你，快来看看！ #智谱清言 "+ShareUtil.lastText;
                    ShareUtil.getInstance(getContext()).shareXhsNote("",text,imageUrls,shareListener);
                }
            } else if(isPosterShare()||isPersonalMode()){
                if (shareData != null) {
                    String imageUrl = shareData.getCover_url();
                    ArrayList imageUrls = new ArrayList<>();
                    imageUrls.add(imageUrl);
                    // Statuses "6" and "21" take their text from shareParams and send an empty
                    // text without it.
                    String text="";
                    if(shareParams!=null) {
                        text=shareParams.getXiaohsText();
                    }
                    ShareUtil.getInstance(getContext()).shareXhsNote("", text, imageUrls, shareListener);
                }
            }else if (isPosterCard()){
                if(shareData!=null){
                    String coverUrl = shareData.getCover_url();
                    ArrayList imageUrl = new ArrayList<>();
                    imageUrl.add(coverUrl);
                    String text="我在智谱清言发现了「" + shareData.getDescription()+"」来看看吧！#智谱清言 "+ShareUtil.lastText;
                    ShareUtil.getInstance(getContext()).shareXhsNote("", text, imageUrl, shareListener);
                }
            }
            if (listener != null) {
                listener.onShareSuccess();
            }
        } else {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
        }
    } else {
        ToastUtils.showToastAsync("网络不佳,请稍后重试");
    }
}

    /**
     * Shares the saved screenshot by path, with the note text taken from shareParams and empty
     * when there are none.
     */
    private void shareImageToXiaohongshu(File file) {
        if (file == null) {
            ToastUtils.showToastOnMain(getContext(), "分享失败");
            return;
        }
        ArrayList<String> imgList = new ArrayList<>();
        imgList.add(file.getAbsolutePath());
        String text = "";
        if (shareParams != null) {
            text = shareParams.getXiaohsText();
        }
        ShareUtil.getInstance(getContext()).shareXhsNote("", text, imgList, shareListener);
    }

    /**
     * Shared callback for most ShareUtil calls: success only dismisses the dialog and auth errors
     * are ignored, so the caller's listener is not notified through it.
     */
    public final ShareUtil.ShareCallback shareListener = new ShareUtil.ShareCallback() {
        @Override
        public void onAuthError(String errorCode, String errorMessage) {
        }

        @Override
        public void onShareSuccess() {
            dismissAllowingStateLoss();
        }
    };

    /**
     * With captureNow true the layout is captured as it stands, QR and initial tip included.
     * Otherwise the tip becomes the search prompt and the QR is hidden, and the capture waits for
     * the parent's next layout pass. The layout is never restored, so later captures in the same
     * dialog also lack the QR.
     */
    public final void prepareScreenshot(boolean captureNow, FileResultCallback callback) {
        if (captureNow) {
            callback.onFileResult(captureScreenshot());
        } else {
            screenshotTip.setText("打开智谱清言，搜「" + agentName + "」为你解答");
            screenshotQr.setVisibility(View.GONE);
            // 隐藏二维码后等待重新布局完成再截图
            ((ViewGroup) screenshotQr.getParent()).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself before doing anything, so it fires at most once
                    // per call; the visibility check skips the capture if the QR was shown again
                    // in the meantime.
                    v.removeOnLayoutChangeListener(this);
                    Logger.debug("--- screenshot. GONE ，removeOnLayoutChangeListener");
                    if (screenshotQr.getVisibility() == View.GONE) {
                        callback.onFileResult(captureScreenshot());
                    }
                }
            });
        }
    }

    /**
     * Returns null when the layout could not be drawn to a bitmap, when the fragment has no
     * context, or when ShareImageSaver could not write the file.
     */
    public final File captureScreenshot() {
        Bitmap bitmap = ViewBitmapCapturer.capture(screenshotLayout);
        if (bitmap != null && getContext() != null) {
            File file = ShareImageSaver.saveBitmap(getContext(), bitmap);
            if (file == null) {
                return null;
            }
            return file;
        }
        return null;
    }

    /**
     * Reads the window through getDialog(), re-pins it to the bottom at full screen width, then
     * applies the full-screen flags; called after a card share loads.
     */
    public final void applyWindowLayout() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        wlp.width = ScreenUtils.getScreenWidth(getActivity());
        window.setAttributes(wlp);
        applyDialogWindowFlags();
    }

    /**
     * Works on the dialog field, so it does nothing after onDestroyView has cleared it. The window
     * fills the screen with the full-screen flag, and navigation is hidden in sticky immersive
     * mode with a light status bar; onResume calls this each time.
     */
    public final void applyDialogWindowFlags() {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = NO_FLAGS;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Passes an empty name when no data has loaded; the dialog is not dismissed here, and nothing
     * happens without a listener.
     */
    public final void deleteAgent(AgentSharePanelConfig item) {
        reportShareClick("删除");
        if (listener == null) {
            return;
        }
        String agentName = shareData != null ? shareData.getAgentName() : "";
        listener.onDeleteAgent(assistantId, agentName);
    }

    public final void editAgent(AgentSharePanelConfig item) {
        reportShareClick("编辑");
        if (listener == null) {
            return;
        }
        listener.onEditAgent(assistantId);
    }

    /**
     * The dialog closes before any check, so a failure shows only a toast. The shortcut needs a
     * non-empty id, share logo and agent name, which come from fetched shareData.
     */
    public final void addToDesktop(AgentSharePanelConfig item) {
        reportShareClick("添加到桌面");
        dismiss();
        if (listener == null) {
            ToastUtils.showToastOnMain(getContext(), "添加桌面快捷方式失败");
            return;
        }
        String shareLogo = "";
        if (shareData != null) {
            shareLogo = shareData.getShareLogo();
        }
        String agentName = "";
        if (shareData != null) {
            agentName = shareData.getAgentName();
        }
        if (TextUtils.isEmpty(assistantId) || TextUtils.isEmpty(shareLogo) || TextUtils.isEmpty(agentName)) {
            ToastUtils.showToastOnMain(getContext(), "添加桌面快捷方式失败");
            return;
        }
        listener.onCreateShortcut(assistantId, shareLogo, agentName);
    }

    /**
     * Needs a network connection; on success the toast is shown and the listener is told which id
     * was removed, while a failure is only logged.
     */
    public final void removeFromHomePage() {
        if (getContext() == null || !NetworkUtils.isNetworkAvailable(getContext())) {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
            return;
        }
        AMServer.cancelTopAssitant(assistantId, new AMRetrofitCallback<Object>() {
            @Override
            public void success(@Nullable Object result) {
                ToastUtils.showToastAsync("已从首页移除");
                listener.onRemovedFromHomePageSuc(assistantId);
            }

            @Override
            public void failed(int code, @Nullable String msg) {
                Logger.warn(TAG, " failed removeAgentFromHomepage. msg:" + msg);
            }
        });
    }

    /**
     * Refuses without a listener or network. fetchCardShare then switches the dialog into status
     * "5": full-screen window, cover in cardImage, and panels rebuilt from the status "5" configs
     * once the image loads.
     */
    public final void shareBusinessCard(AgentSharePanelConfig item) {
        reportShareClick("生成名片");
        if (getContext() == null || !NetworkUtils.isNetworkAvailable(getContext())) {
            ToastUtils.showToastAsync("网络不佳,请稍后重试");
            return;
        }
        if (listener == null) {
            ToastUtils.showToastOnMain(getContext(), "生成失败");
            return;
        }
        fetchCardShare();
    }

    /**
     * Builds the click event: ct is always "share_channel", and ctvl, pds and asid are added only
     * when non-empty. extra is a fixed label for statuses "6" and "5", or the data's path when
     * present. The page is "chat" for "16" and "19", "video" for "8", and "glms" otherwise.
     */
    public final void reportShareClick(String channelDesc) {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "share_channel");
        if (!TextUtils.isEmpty(channelDesc)) {
            params.put("ctvl", channelDesc);
        }
        if (!TextUtils.isEmpty(pds)) {
            params.put("pds", pds);
        }
        if (!TextUtils.isEmpty(assistantId)) {
            params.put("asid", assistantId);
        }
        if (TextUtils.equals(agentStatus, "6")) {
            params.put("extra", "生成长图");
        } else if(TextUtils.equals(agentStatus, "5")){
            params.put("extra","生成名片");
        }
        else if (shareData != null && !TextUtils.isEmpty(shareData.getPath())) {
            params.put("extra", shareData.getPath());
        }

        if (isImageShare() || isImageCardShare()) {
            Analytics.getInstance().sendClickWithParams("chat", params);
        } else if(isVideoStatus()){
            Analytics.getInstance().sendClickWithParams("video", params);
        }else  {
            Analytics.getInstance().sendClickWithParams("glms", params);
        }

    }

    /**
     * Key "cl" sends a click and "pv" a page view, both under the "personal" page; any other key
     * sends nothing.
     */
    public final void reportPersonalClick(String key,String ct) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("ct", ct);
        if(TextUtils.equals(key,"cl")) {
            Analytics.getInstance().sendClickWithParams("personal", parameters);
        }
        if(TextUtils.equals(key,"pv")) {
            Analytics.getInstance().sendPageViewWithParams("personal", parameters);
        }
    }

    /**
     * Clearing the field makes a second call a no-op.
     */
    public final void dismissPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Clearing the reference makes the next onCreateDialog build a new dialog and view set and
     * fetch the data again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialog = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-applies the full-screen system UI flags on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        applyDialogWindowFlags();
    }

    /**
     * The explanation dialog is closed before the result is handed to EasyPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        dismissPermissionDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Rebuilds both rows from the current status and shareData, and re-registers the layout pass
     * that sets the card margins for the new screen size.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        buildPanels();
    }

    /**
     * The listener is held only in a field, not in the arguments; every caller of it checks for
     * null except removeFromHomePage.
     */
    public void setOnAgentManagerListener(ShareActionListener listener) {
        this.listener = listener;
    }

    /**
     * Implementers must provide the three image callbacks; the rest default to no-ops.
     */
    public interface ShareActionListener {
        void onImageToChat(String agentId);
        void onImageToMoments(String agentId);
        void onImageSaveToPhoto(String agentId);

        default void onShareSuccess() {
        }

        default void onRemovedFromHomePageSuc(String assistantId) {
        }

        /**
         * 创建桌面快捷方式
         */
        default void onCreateShortcut(String assistantId, String imageUrl, String agentName) {
        }

        /**
         * 编辑智能体
         */
        default void onEditAgent(String assistantId) {
        }

        /**
         * 删除智能体
         */
        default void onDeleteAgent(String assistantId, String agentName) {
        }
    }

    /**
     * Delegates with an empty image URL.
     */
    public static AgentManagerDialogFragment newInstance(String assistantId, String agentStatus, String pds) {
        return newInstance(assistantId, agentStatus, pds, "");
    }

    /**
     * A null or empty image URL is stored as "", so onCreate never reads a null imageUrl from this
     * path.
     */
    public static AgentManagerDialogFragment newInstance(String assistantId, String agentStatus,String pds,String imageUrl) {
        AgentManagerDialogFragment fragment = new AgentManagerDialogFragment();
        Bundle args = new Bundle();
        args.putString(AGENT_ID, assistantId);
        args.putString(AGENT_STATUS, agentStatus);
        args.putString(PDS,pds);
        imageUrl = TextUtils.isEmpty(imageUrl) ? "" : imageUrl;
        args.putString(IMAGE_URL, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only SHARE_PARAMS is stored; onCreate takes the id, status, pds and URLs from the
     * ShareParams object.
     */
    public static AgentManagerDialogFragment newInstance(ShareParams shareParams) {
        AgentManagerDialogFragment fragment = new AgentManagerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(SHARE_PARAMS, shareParams);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Delegates with an empty image URL.
     */
    public static AgentManagerDialogFragment showShareFragment(FragmentManager fragmentManager, String agentId, String agentStatus,String pds) {
        return showShareFragment(fragmentManager,agentId,agentStatus,pds,"");
    }

    /**
     * The page view is sent before the null and saved-state checks, so it is counted even when
     * nothing is shown. A saved-state manager would reject the commit, so null is returned
     * instead. An instance already under TAG is dismissed and removed at once, leaving at most
     * one, and showNow adds the new one before returning.
     */
    public static AgentManagerDialogFragment showShareFragment(FragmentManager fragmentManager, String agentId, String agentStatus,String pds,String imageUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "glms_menu_pop");
        params.put("pds",pds);
        params.put("asid",agentId);
        Analytics.getInstance().sendPageViewWithParams("glms", params);
        if (fragmentManager == null) {
            return null;
        }
        if (fragmentManager.isStateSaved()) {
            return null;
        }
        AgentManagerDialogFragment dialogFragment = (AgentManagerDialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                transaction.remove(dialogFragment).commitNow();
            }
        }
        AgentManagerDialogFragment newDialogFragment = AgentManagerDialogFragment.newInstance(agentId, agentStatus,pds,imageUrl);
        newDialogFragment.showNow(fragmentManager, TAG);
        return newDialogFragment;
    }

    /**
     * Delegates with an empty image URL.
     */
    public static AgentManagerDialogFragment showShareFragment(Fragment fragment, String agentId, String agentStatus, String pds) {
        return showShareFragment(fragment, agentId, agentStatus, pds, "");
    }

    /**
     * Uses the host's child fragment manager, and returns null when the host is null or has no
     * context.
     */
    public static AgentManagerDialogFragment showShareFragment(Fragment fragment, String agentId, String agentStatus, String pds, String imageUrl){
        if(fragment==null){
            return null;
        }
        if(fragment.getContext()==null){
            return null;
        }
        return AgentManagerDialogFragment.showShareFragment(fragment.getChildFragmentManager(), agentId, agentStatus, pds, imageUrl);
    }

    /**
     * Same replace-and-show steps as the string overload, but pds and asid go into the page view
     * only when non-empty, and nothing is sent when shareParams is null.
     */
    public static AgentManagerDialogFragment showShareFragment(FragmentManager fragmentManager, ShareParams shareParams) {
        if (shareParams == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        params.put("ct", "glms_menu_pop");
        if(!TextUtils.isEmpty(shareParams.getPds())){
            params.put("pds", shareParams.getPds());
        }
        if(!TextUtils.isEmpty(shareParams.getAssistantId())){
            params.put("asid", shareParams.getAssistantId());
        }
        Analytics.getInstance().sendPageViewWithParams("glms", params);
        if (fragmentManager == null) {
            return null;
        }
        if (fragmentManager.isStateSaved()) {
            return null;
        }
        AgentManagerDialogFragment dialogFragment = (AgentManagerDialogFragment) fragmentManager.findFragmentByTag(TAG);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                transaction.remove(dialogFragment).commitNow();
            }
        }
        AgentManagerDialogFragment newDialogFragment = AgentManagerDialogFragment.newInstance(shareParams);
        newDialogFragment.showNow(fragmentManager, TAG);
        return newDialogFragment;
    }
}
