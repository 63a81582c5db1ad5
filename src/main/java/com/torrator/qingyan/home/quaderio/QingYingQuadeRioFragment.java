/*
 * Specializes the inherited chat fragment for a video page and adds three flows: picking an image
 * and uploading it, a popup menu for sharing, adding a desktop shortcut and pinning to the home
 * page, and a VIP subtitle with a purchase button driven by AppConfig member status. The image
 * flow runs from the bottom dialog to a permission check, then a picker whose result returns to
 * dialogLogin, then startCropPage with UCrop, whose result also returns to dialogLogin, then
 * uploadImage, which reports each stage to the web page through
 * callWebEvent("upload_image_pick_callback"). startCropPage sets cropFilePath and the RESULT_CROP
 * branch sets cropResultUri; uploadImage reads both, and deleteTempImage removes the file
 * afterwards. EventBus registration is tied to onResume and onPause, so FlutterMessageEvent reload
 * requests reach onVideoEvent only while the fragment is resumed.
 */
package com.torrator.qingyan.home.quaderio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.util.ImageCropper;
import app.util.ScreenUtils;
import app.util.UriUtils;

import app.dialog.LoadingDialogManager;

import app.dialog.ImagePickDialog;
import app.dialog.CustomAlertDialog;

import app.logging.Logger;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.BackgroundExecutor;
import app.util3.CameraUtils;
import app.util3.FlutterMessageEvent;
import app.util3.ImageUtils;
import app.util3.MediaUtils;
import app.util3.PermissionPageUtils;
import app.util3.ShortcutCompat;
import app.util3.ToastUtils;
import app.util3.UploadUtil;
import app.util3.ViewExtKt;
import app.util3.WebUrls;
import app.util3.WindowUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.history.Bot;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import com.torrator.qingyan.core.widget.ucrop.UcropRatioTypeDataSource;
import com.torrator.qingyan.home.AgentManagerDialogFragment;
import com.torrator.qingyan.login.LoginActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;
import com.torrator.qingyan.pay.ActivateMemberActivity;
import com.torrator.qingyan.setting.CWebviewActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import loginutils.LoginUtils;

/**
 * Relies on inherited state such as batchEditState, currentAgent, entryPoint, menuPopup, the
 * launchers and the title views, and on callWebEvent. It overrides the parent's hooks to change
 * the menu, the title bar and image picking.
 */
public class QingYingQuadeRioFragment extends ChatGLMQuadeRioFragment {
    /**
     * Created on the first showImagePickDialog call and reused afterwards, so the option views
     * below are found and wired only once.
     */
    public ImagePickDialog imagePickDialog;
    public RelativeLayout dialogParentLayout;
    public TextView photoOption;
    public TextView cancelOption;
    public TextView albumOption;
    /**
     * Rewritten on every requestAlbumPermissionForFaceInfo call, depending on photo picker
     * support, and passed to the permission description dialog.
     */
    public String albumPermissionTitle;
    public String albumPermissionMessage;
    public String albumPermissionTag;
    /**
     * Output of the last crop, read by uploadImage both as a File and as a path. It stays null
     * until a RESULT_CROP result with data arrives.
     */
    public Uri cropResultUri;
    /**
     * Absolute path of the temporary JPEG named in startCropPage; deleteTempImage removes that
     * file after an upload succeeds or fails.
     */
    public String cropFilePath;
    /**
     * Bound in onViewCreated; updateVipStatusView dereferences it, so that method must not run
     * before the view exists.
     */
    public TextView vipButton;

    /**
     * Returns Unit (null) because throttleClicks takes it as a Kotlin function. While batch
     * editing is on, the purchase page is blocked and a toast appears instead; otherwise it sends
     * an analytics event and opens ActivateMemberActivity with two source extras.
     */
    private Unit onVipClick(View view) {
        if (!batchEditState) {
            Map<String, String> sceneMap = new HashMap<>();
            sceneMap.put("ct", "stream_video_renewal");
            Analytics.getInstance().sendPerfWithParams("video", sceneMap);
            Intent intent = new Intent(getActivity(), ActivateMemberActivity.class);
            intent.putExtra("from", "vip_app_video_speed");
            intent.putExtra("param_pay_source", "qingying");
            startActivity(intent);
        } else {
            ToastUtils.showToastAsync("请先退出“批量操作”");
        }
        return null;
    }

    /**
     * Handle arguments - chatId
     */
    public final void handleArguments() {
        // With no arguments or no attached context nothing opens. A missing "chatId" defaults to
        // "", which gotoVideoDetail logs and ignores.
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }

        String chatId = args.getString("chatId", "");
        gotoVideoDetail(chatId);
    }

    /**
     * The chat id and the integer 2 fill WebUrls.videoDetailUrl() in that order, so the pattern
     * needs a string slot followed by an integer slot. getActivity() is used without a check, so
     * this must only run while the fragment is attached.
     */
    public final void gotoVideoDetail(String chatId) {
        if (chatId == null || chatId.isEmpty()) {
            Logger.info("goto qy video detail failed id is empty");
            return;
        }

        Intent intent = new Intent(getActivity(), CWebviewActivity.class);
        intent.putExtra("url", String.format(WebUrls.videoDetailUrl(), chatId, 2));
        intent.putExtra("title", "视频详情");
        intent.putExtra("isdelback", false);
        getActivity().startActivity(intent);
    }

    /**
     * The view must be inflated from custom_qingying_upload_image_bottom. If one of these ids is
     * missing, findViewById returns null and setting the listener throws.
     */
    public final void initImageDialogViews(View view) {
        dialogParentLayout = view.findViewById(R.id.rl_parent);

        photoOption = view.findViewById(R.id.tv_dialog_photo);
        albumOption = view.findViewById(R.id.tv_dialog_album);
        cancelOption = view.findViewById(R.id.tv_dialog_cancel);

        cancelOption.setOnClickListener(this::onCancelImageDialogClick);
        albumOption.setOnClickListener(this::onAlbumClick);
        photoOption.setOnClickListener(this::onCameraClick);
    }

    @Override
    public void showImagePickDialog() {
        if (getActivity() == null) {
            return;
        }
        // On first use the layout is inflated without a parent and wrapped once. Later calls only
        // show the existing dialog.
        if (imagePickDialog == null) {
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.custom_qingying_upload_image_bottom, null);
            initImageDialogViews(rootView);

            imagePickDialog = new ImagePickDialog(rootView);
        }

        imagePickDialog.show();
    }

    /**
     * The permission flow starts first and the dialog is dismissed afterwards. Any permission
     * description dialog goes to the child fragment manager, not into this dialog.
     */
    private void onCameraClick(View v) {
        requestCameraPermissionForFaceInfo();
        imagePickDialog.dismiss();
    }

    private void onAlbumClick(View v) {
        requestAlbumPermissionForFaceInfo();
        imagePickDialog.dismiss();
    }


    /**
     * Only closes the dialog; no permission is requested and no state changes.
     */
    private void onCancelImageDialogClick(View v) {
        imagePickDialog.dismiss();
    }

    /**
     * If CAMERA is already granted, control goes straight to checkFaceInfoConsent. Otherwise a
     * description dialog appears when EasyPermissions reports no earlier denial, and the system
     * request is made with code 1001, which the permission callbacks use to tell camera results
     * apart.
     */
    public final void requestCameraPermissionForFaceInfo() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Overwrites the inherited array on every call, so later permission callbacks see the
        // camera set.
        cameraPermissions = new String[]{Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(context, cameraPermissions)) {
            checkFaceInfoConsent();
            return;
        }

        if (!EasyPermissions.somePermissionDenied(this, cameraPermissions)) {
            // 弹窗一个dialog说明权限用法
            permissionDialog = PermissionsDescriptionDialogFragment.showInManager(
                    getChildFragmentManager(),
                    "相机权限使用说明",
                    "请授权相机权限，以便拍照上传",
                    "tag_camera_permission_info"
            );
        }

        EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(this, 1001, cameraPermissions)
                        .setRationale("请授权相机权限，以便拍照上传")
                        .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                        .build()
        );
    }

    /**
     * Where the photo picker is supported, only READ_MEDIA_IMAGES is requested; otherwise the
     * legacy read and write storage pair is requested. The two cases use different dialog tags and
     * titles. These fields are set before the context check, so they change even when the method
     * returns early.
     */
    public final void requestAlbumPermissionForFaceInfo() {
        if (CameraUtils.isPhotoPickerSupported()) {
            shareImages = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            albumPermissionTitle = "相册权限使用说明";
            albumPermissionMessage = "请授权相册权限，以便上传图片";
            albumPermissionTag = "tag_album_permission_info";
        } else {
            shareImages = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            albumPermissionTitle = "媒体权限使用说明";
            albumPermissionMessage = "请授权相册权限，以便上传图片";
            albumPermissionTag = "tag_write_storage_permission_info";
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // With access already granted, showFaceInfoConfirmDialog runs and no request is made.
        // Album requests use code 1000, unlike 1001 for the camera.
        if (EasyPermissions.hasPermissions(context, shareImages)) { // 已经有了权限
            showFaceInfoConfirmDialog();
            return;
        }

        if (!EasyPermissions.somePermissionDenied(this, shareImages)) {
            // 弹窗一个dialog说明权限用法
            permissionDialog = PermissionsDescriptionDialogFragment.showInManager(
                    getChildFragmentManager(),
                    albumPermissionTitle,
                    albumPermissionMessage,
                    albumPermissionTag
            );
        }

        // 请求权限
        EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(this, 1000, shareImages)
                        .setRationale("请授权相册权限，以便上传图片")
                        .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                        .build()
        );
    }

    /**
     * Builds a new menu layout on each call but keeps the same PopupWindow object. The pin label
     * is filled in later by setupPinButton, after the popup is already visible.
     */
    @Override
    public void loadFeedbackThenMenu() {
        // menu popup
        WindowUtils.hideKeyboard(getActivity(), getActivity());
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Created only once; later calls replace its content view and size.
        if (menuPopup == null) {
            menuPopup = new PopupWindow(context);
        }
        ViewGroup menuLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.menu_layout_qingying, null);
        menuPopup.setContentView(menuLayout);
        Drawable popupBgDrawable =  getResources().getDrawable(R.drawable.more_popup_window_bg);
        menuPopup.setBackgroundDrawable(popupBgDrawable);

        int measuredWidth = 0;
        int measuredHeight = 0;
        // Both arguments are 0, which as a MeasureSpec means UNSPECIFIED with size 0, so the
        // layout reports its natural size. The measured width and height then become the popup's
        // size.
        menuLayout.measure(measuredWidth, measuredHeight);
        measuredWidth = menuLayout.getMeasuredWidth();
        measuredHeight = menuLayout.getMeasuredHeight();
        menuPopup.setWidth(measuredWidth);
        menuPopup.setHeight(measuredHeight);
        menuPopup.setElevation(50);
        // Focusable plus outside-touchable lets a tap outside the popup or the back key dismiss
        // it.
        menuPopup.setFocusable(true);
        menuPopup.setOutsideTouchable(true);
        TextView shortcutText = menuLayout.findViewById(R.id.tv_intelligent_agent_shortcut);
        TextView shareText = menuLayout.findViewById(R.id.tv_agent_share);

        shortcutText.setOnClickListener(v -> onShortcutClick(v));
        // The analytics event is sent before the checks, so it fires even when sharing fails.
        // Sharing needs currentAgent and a non-empty assistant id; otherwise a failure toast is
        // shown.
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopup.dismiss();
                Map<String, String> sceneMap = new HashMap();
                sceneMap.put("ct", "share_btn_click");
                sceneMap.put("asid", stripAssistantPrefix(entryPoint));
                sceneMap.put("pds", "对话页");
                Analytics.getInstance().sendPerfWithParams("glms", sceneMap);
                if (currentAgent == null) {
                    ToastUtils.showToastOnMain(getContext(), "分享失败");
                    return;
                }
                String assistantId = currentAgent.getAssistant_id();
                if (TextUtils.isEmpty(assistantId)) {
                    ToastUtils.showToastOnMain(getContext(), "分享失败");
                    return;
                }
                // Passes the assistant id, the literal "9" and getKey(), which fills entryPoint
                // with a default when it is empty.
                AgentManagerDialogFragment.showShareFragment(QingYingQuadeRioFragment.this, assistantId, "9", getKey());
            }
        });
        // Anchored under agentView, shifted 100dp to the left and 9dp down, with dp converted to
        // pixels for this screen.
        menuPopup.showAsDropDown(agentView, ScreenUtils.dpToPx(getContext(), -100f), ScreenUtils.dpToPx(getContext(), 9));
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
            }
        });

        // Runs after the popup is shown, so the pin entry's label and icon update only when the
        // server replies.
        setupPinButton(menuLayout);
    }

    /**
     * The confirmation dialog opens before the shortcut attempt because this code does not learn
     * whether adding succeeded. The dialog tells the user to grant shortcut permission if it
     * failed.
     */
    private void onShortcutClick(View v) {
        // 埋点
        Map<String, String> sceneMap = new HashMap<>();
        sceneMap.put("ct", "shortcut");
        sceneMap.put("pds", entryPoint);
        Analytics.getInstance().sendPerfWithParams("glms", sceneMap);

        showShortcutDialog();
        ShortcutCompat.addAgentShortcut(getActivity(), currentAgent);
        menuPopup.dismiss();
    }

    /**
     * The positive button opens the app's permission page. Both buttons dismiss the dialog only if
     * it is still showing.
     */
    @Override
    public void showShortcutDialog() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext()).build();
        alertDialog.setTitle("已尝试添加到桌面")
                .setMessage("若添加失败，请开通添加桌面快捷方式权限后重试")
                .setNegativeButton("取消", R.color.engine_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                }).setPositiveButton("去开通", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionPageUtils.openPermissionPage(getActivity());
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                }).show();
    }

    /**
     * The label text holds the pin state. The server reply sets either the pin text or the remove
     * text from Bot.is_top, and the click handler compares the current text with the pin text to
     * choose topAssistant or cancelTopAssitant. On failure, or before the reply, the label keeps
     * its layout text.
     */
    public final void setupPinButton(ViewGroup menLayout) {
        TextView topText = menLayout.findViewById(R.id.tv_intelligent_agent_top);
        AMServer.getUnreadSubscribleList(assistantId2, new AMRetrofitCallback<Bot>() {
            @Override
            public void failed(int statusCode, String msg) {
            }
            @Override
            public void success(Bot data) {
                onBotLoaded(data);
            }

            public void onBotLoaded(Bot bot) {
                if (bot != null) {
                    if (bot.is_top()) {
                        topText.setText("从首页移除");
                        Drawable drawable = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_homemenu_remove);
                        topText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    } else {
                        topText.setText("固定到首页");
                        Drawable drawable = ContextCompat.getDrawable(AppContext.getInstance().getContext(), R.drawable.icon_homemenu_top);
                        topText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                }
            }
        });
        // 埋点
        {
            Map<String, String> sceneMap = new HashMap<>();
            sceneMap.put("ct", "pin_button_click");
            sceneMap.put("ctid", assistantId2);
            Analytics.getInstance().sendPageViewWithParams("pin", sceneMap);
        }
        topText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 埋点
                {
                    Map<String, String> sceneMap = new HashMap<>();
                    sceneMap.put("ct", "pin_button_click");
                    sceneMap.put("ctid", assistantId2);
                    Analytics.getInstance().sendPerfWithParams("pin", sceneMap);
                }
                // The redirect flag is set on every click, even when the user is already logged
                // in.
                AppConfig.getInstance().loginReDirect = true;
                // A logged-out user is sent to login and the popup closes without any server call.
                if (!AppConfig.getInstance().isLoggedIn()) {
                    LoginActivity.gotoLoginActivity(getActivity());
                    menuPopup.dismiss();
                    return;
                }
                String targetText = "固定到首页";
                if (TextUtils.equals(targetText, topText.getText().toString())) {
                    // Both outcomes close the popup. Failure shows the server's message; success
                    // shows a fixed confirmation.
                    AMServer.topAssistant(assistantId2, new AMRetrofitCallback() {
                        @Override
                        public void failed(int statusCode, String msg) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync(msg);
                        }
                        @Override
                        public void success(Object data) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已固定到首页");
                        }
                    });
                } else {
                    AMServer.cancelTopAssitant(assistantId2, new AMRetrofitCallback() {
                        @Override
                        public void failed(int statusCode, String msg) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync(msg);
                        }
                        @Override
                        public void success(Object data) {
                            menuPopup.dismiss();
                            ToastUtils.showToastAsync("已从首页移除");
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One launcher receives three outcomes: RESULT_OK from the image picker, and RESULT_ERROR
        // or RESULT_CROP from the crop page. Both startCropPage and the updateLauncher path start
        // UCrop with this launcher. It is registered in onCreate because launchers must be
        // registered before the fragment is started.
        dialogLogin = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent resultIntent = result.getData();
            // A picker result must carry a non-null Uri that MediaUtils accepts as an image.
            // Anything else is dropped or rejected with a toast before cropping starts.
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (resultIntent == null || resultIntent.getData() == null) {
                    return;
                }
                Uri selectedImageUri = resultIntent.getData();
                if (!MediaUtils.isImageUri(getActivity(), selectedImageUri)) {
                    ToastUtils.showToastOnMain(getContext(), "请选择图片");
                    return;
                }
                startCropPage(selectedImageUri);

            } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
                ToastUtils.showToastOnMain(getContext(), "暂不支持该图片格式");
            } else if (result.getResultCode() == UCrop.RESULT_CROP) { // 处理裁剪图回调
                if (resultIntent != null) {
                    cropResultUri = UCrop.getOutput(resultIntent);
                    // 裁剪完成后的处理逻辑
                    int width = UCrop.getOutputImageWidth(resultIntent);
                    int height = UCrop.getOutputImageHeight(resultIntent);
                    String ratioType = UCrop.getOutputCropAspectRatioType(resultIntent);
                    if (cropResultUri == null) {
                        return;
                    }
                    uploadImage(ratioType, width, height);
                }
            }
        });

        // On RESULT_OK this crops pendingImageUri2 again, an inherited field set elsewhere. The
        // ratio type is derived from that file's path, as in startCropPage.
        updateLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (pendingImageUri2 == null) {
                    return;
                }
                String path = UriUtils.getFilePath(getActivity(), pendingImageUri2);
                // 使用工具类来根据比例获取对应的裁剪类型
                String ratioType = ImageUtils.getImageEditType(path);
                boolean supportOriginUnUsed = UcropRatioTypeDataSource.INSTANCE.isSupportOriginUnUsed(ratioType);

                // Crop results come back through dialogLogin, so they land in its RESULT_CROP
                // branch.
                ImageCropper.startCrop(getActivity(), pendingImageUri2, dialogLogin, supportOriginUnUsed, true);
            }
        });
    }

    /**
     * Start cropping page
     */
    public final void startCropPage(Uri originUri) {
        // The source must resolve to a file path. The file is then refused if the ratio type is
        // "999" or the path ends in ".gif", each with its own toast, and UCrop does not open.
        String filePath = UriUtils.getFilePath(getContext(), originUri);

        Logger.debug("BotXiaozhiDetailsFragment", "gotoEditPage: " + originUri + "...." + filePath);
        if (TextUtils.isEmpty(filePath)) {
            ToastUtils.showToastOnMain(getContext(), "图片加载失败");
            return;
        }

        // Calculate image aspect ratio type to be cropped
        String ratioType = ImageUtils.getImageEditType(filePath);
        if (TextUtils.equals(ratioType, "999")) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "图片上传失败，图片最短边不得小于300px");
            return;
        }
        if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".gif")) {
            ToastUtils.showToastOnMain(getContext(), "不支持该格式文件，请尝试其他格式");
            return;
        }
        try {
            // The crop output goes into a "Pictures" folder under the app's external files
            // directory. mkdir creates only that last folder.
            File fileDir = new File(getActivity().getExternalFilesDir(null), "Pictures");
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }

            String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
            // Named with the current time in milliseconds plus "_qingying.jpg", e.g.
            // "<millis>_qingying.jpg", so successive crops do not overwrite each other.
            File tempFile = new File(fileDir, System.currentTimeMillis() + "_qingying.jpg");
            // Recorded before the crop page opens so deleteTempImage can find the file after the
            // upload.
            cropFilePath = tempFile.getAbsolutePath();
            Uri destinationUri = Uri.fromFile(tempFile);
            UCrop.Options options = new UCrop.Options();
            options.setHideBottomControls(true);//是否隐藏底部容器，默认显示
            options.setCircleDimmedLayer(false); //是否是裁剪成圆形图
            options.setShowCropGrid(false);
            options.setCropFrameColor(Color.TRANSPARENT);

            options.setStatusBarColor(getResources().getColor(R.color.qingying_black));

            // The pair holds width first and height second. Both go to aspectRatioXY with the
            // ratio type to get the crop frame ratio, and to UCrop as the original dimensions.
            androidx.core.util.Pair<Integer, Integer> pair = ImageUtils.getImageSize(filePath);
            int width = pair.first;
            int height = pair.second;

            UcropRatioTypeDataSource dataSource = UcropRatioTypeDataSource.INSTANCE;
            Pair<Float, Float> aspectRatio = dataSource.aspectRatioXY(ratioType, width, height);
            boolean frameFreeUnused = dataSource.isSupportOriginUnUsed(ratioType);

            Logger.info("qingying_log,origin input path:" + originUri.getPath()
                    + ", output path:" + destinationUri.getPath());
            //设置源Uri及目标Uri
            UCrop.of(originUri, destinationUri).withOptions(options).withAspectRatioType(ratioType)
                    .withUCropwithOriginImageWidthAndHeight(width, height)
                    .withIsSupportOriginUnUsed(frameFreeUnused)
                    .withFrom("upload")
                    .withAspectRatio(aspectRatio.getFirst(), aspectRatio.getSecond())
                    .start(dialogLogin, getActivity());

        } catch (Exception e) {
            Logger.error("BotXiaozhiDetailsFragment", " failed to gotoEditPage.", e);
            ToastUtils.showToastOnMain(getContext(), "图片加载失败");
        }
    }

    /**
     * Requires cropResultUri to be non-null, since it is dereferenced for the upload call. Order:
     * show loading, send "start" to the web page, upload, then each callback dismisses loading,
     * sends a final status and deletes the temp file.
     */
    public final void uploadImage(String finalRatioType, int width, int height) {

        // 裁剪图上传
        LoadingDialogManager.getInstance().showLoading(getActivity().getFragmentManager(),
                "图片上传中...");
        // 通知web端上传图片开始
        JSONObject data = new JSONObject();
        try {
            data.put("status", "start");
            // Tells the web page the upload began, so it can expect a later "success" or "fail"
            // message on the same event name.
            callWebEvent("upload_image_pick_callback", data.toString());
        } catch (JSONException e) {
        }

        // Only the ratio, not the pixel size, goes to the uploader, truncated to int. For example,
        // 16.0f and 9.0f become 16 and 9, but 1.5f would become 1.
        Pair<Float, Float> aspectRatio = UcropRatioTypeDataSource.INSTANCE.aspectRatioXY(finalRatioType, width, height);
        UploadUtil.uploadQingyingImage(new UploadUtil.UploadCallback() {
            @Override
            public void onSuccess(String url, String path, long size) {
                LoadingDialogManager.getInstance().dismissLoading();

                // 返回图片的host url ,给web端
                if (!TextUtils.isEmpty(url)) {
                    try {
                        JSONObject responseJSON = new JSONObject(url);
                        JSONObject resultJSON = responseJSON.getJSONObject("result");
                        String status = (resultJSON != null ? "success" : "fail");
                        String sourceUrl = resultJSON.optString("source_url");
                        String sourceId = resultJSON.optString("source_id");

                        JSONObject data = new JSONObject();
                        data.put("status", status);
                        data.put("source_url", sourceUrl);
                        data.put("source_id", sourceId);
                        // width and height are the crop output size passed into this method, not
                        // the ratio sent to the uploader.
                        data.put("width",width);
                        data.put("height",height);
                        callWebEvent("upload_image_pick_callback", data.toString());

                    } catch (JSONException e) {
                        Logger.info("janedoe2024 uploadImg onSuccess parse error:" + e);
                        // 通知web端上传图片失败
                        JSONObject failData = new JSONObject();
                        try {
                            failData.put("status", "fail");
                            callWebEvent("upload_image_pick_callback", failData.toString());
                        } catch (JSONException ignored) {
                        }
                    }
                } else {
                    Logger.info("janedoe2024 uploadImg onFailure error: content is empty");
                    ToastUtils.showToastOnMain(getContext(), "上传失败，请稍后再试");
                    // 通知web端上传图片失败
                    JSONObject data = new JSONObject();
                    try {
                        data.put("status", "fail");
                        callWebEvent("upload_image_pick_callback", data.toString());
                    } catch (JSONException e) {
                    }
                }

                // 删除临时文件
                deleteTempImage();
            }

            @Override
            public void onFailure(String reason, int code) {
                if (!TextUtils.isEmpty(reason)) {
                    ToastUtils.showToastAsync(reason);
                } else {
                    ToastUtils.showToastOnMain(getContext(), "上传失败，请稍后再试");
                }

                Logger.info("janedoe2024 uploadImg onFailure error:" + reason);
                if (code == 401) {
                    LoginUtils.reLogin(null);
                }
                LoadingDialogManager.getInstance().dismissLoading();

                // 通知web端上传图片失败
                JSONObject data = new JSONObject();
                try {
                    data.put("status", "fail");
                    callWebEvent("upload_image_pick_callback", data.toString());
                } catch (JSONException e) {
                }

                // 删除临时文件
                deleteTempImage();
            }
        }, new File(cropResultUri.getPath()), cropResultUri.getPath(), (int) aspectRatio.component1().floatValue(), (int) aspectRatio.component2().floatValue());
    }

    /**
     * Unregistering here pairs with the registration in onResume. The status bar color is logged
     * in hex.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        String color = Integer.toHexString(getActivity().getWindow().getStatusBarColor());
        Logger.debug("StatusBarColor", "Current status bar color: " + color + "\nthis:" + this);
    }

    /**
     * Does nothing when no temp path was recorded. Deletion runs on the background executor, so
     * the main thread never waits on file I/O, and a file that is already gone is skipped.
     */
    public final void deleteTempImage() {
        if (TextUtils.isEmpty(cropFilePath)) {
            return;
        }
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(cropFilePath);
                if (file.exists()) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Because onVideoEvent is a sticky subscriber, a matching sticky event posted while the
     * fragment was paused is delivered as soon as it registers here.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * "reload_video" removes its sticky event so it is handled once, then forwards the payload
     * under "prompt". "reload_video_paid" is not removed, so it is delivered again on each later
     * registration, each time sending refreshVip "true". Any other name is ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onVideoEvent(FlutterMessageEvent event) {
        String eventName = event.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        String params = event.getPayload();
        if (TextUtils.equals(eventName, "reload_video")) {
            EventBus.getDefault().removeStickyEvent(event);
            sendReloadEvent("prompt", params);
        }  else if (TextUtils.equals(eventName, "reload_video_paid")) {
            sendReloadEvent("refreshVip", "true");
        }
    }

    /**
     * Wraps one key and value in JSON and sends it as the "reload_video" web event. For example,
     * ("refreshVip", "true") sends {"refreshVip":"true"}.
     */
    public final void sendReloadEvent(String key, String value) {
        JSONObject data = new JSONObject();
        try {
            data.put(key, value);
            callWebEvent("reload_video", data.toString());
        } catch (JSONException e) {
            Logger.info("BotXiaozhiDetailsFragment failed to onReloadVideo, e:" + e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // clearIcon becomes a 32dp square because onUpdateTitleView loads the round avatar into it.
        ViewGroup.LayoutParams layoutParams = clearIcon.getLayoutParams();
        layoutParams.width = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 32);
        layoutParams.height = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 32);
        clearIcon.setLayoutParams(layoutParams);
        // Title text is fixed at 14sp, independent of the parent's setting.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        vipButton = view.findViewById(R.id.tvBuyVip);
        // 设置渐变背景
        int[] colors = {
                getResources().getColor(R.color.vip_upgrade_btn_bg_gradient1),
                getResources().getColor(R.color.vip_upgrade_btn_bg_gradient2),
                getResources().getColor(R.color.vip_upgrade_btn_bg_gradient3),
                getResources().getColor(R.color.vip_upgrade_btn_bg_gradient4),
        };
        // Four colors run left to right, with 45dp corner radius converted to pixels.
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadius(ScreenUtils.dpToPx(getContext(), 45));
        vipButton.setBackground(gradientDrawable);
        // Clicks are throttled with a 1000 ms window before reaching onVipClick.
        ViewExtKt.throttleClicks(vipButton, 1000, (view1) -> onVipClick(view1));

        // Runs after the views are set up and may open the video detail page straight away when a
        // chatId argument is present.
        handleArguments();

        // Also hidden again in refreshAgentView and onUpdateTitleView, so they stay hidden after
        // each refresh.
        headerText.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * The empty body means the parent's create-task tip never shows for this fragment.
     */
    @Override
    public void showCreateTaskTip() {
    }

    @Override
    public void refreshAgentView() {
        super.refreshAgentView();

        // Re-hides what the parent's refresh may have shown again.
        headerText.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
    }

    /**
     * params must be a JSON object string. A non-empty "title" wins over "name":
     * {"title":"","name":"A"} shows "A", and {"title":"T","name":"A"} shows "T". The avatar URL
     * loads into clearIcon with a circle crop, a placeholder and an error image. A parse failure
     * is logged and skips the title and avatar, but updateVipStatusView still runs.
     */
    @Override
    public void onUpdateTitleView(String params) {
        headerText.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        subTitleText.setVisibility(View.GONE);
        try {
            JSONObject jsonObject = new JSONObject(params);
            String title = jsonObject.optString("title", "");
            String name = jsonObject.optString("name", "");
            if (TextUtils.isEmpty(title)) {
                name = name;
            } else {
                name = title;
            }
            titleText.setText(name);

            // 加载头像
            String avatarUrl = jsonObject.optString("avatar", "");
            clearIcon.setVisibility(View.VISIBLE);
            Glide.with(getContext())
                    .load(avatarUrl)
                    .placeholder(R.drawable.icon_title_avatar_default)
                    .error(R.drawable.icon_title_avatar_fail_default)
                    .apply(RequestOptions.circleCropTransform())
                    .into(clearIcon);
        } catch (Exception e) {
            Logger.info("BotXiaozhiDetailsFragment failed to onUpdateTitleView. e:" + e);
        }

        updateVipStatusView();
    }

    /**
     * Status 1 shows a promotion line with the open-membership button. Status 2 shows the expiry
     * date with the renew button, and status 3 shows the date it expired with the open-membership
     * button. For 2 and 3, an expire time of -1 hides both views, as does any other status.
     */
    public final void updateVipStatusView() {
        int memberType = AppConfig.getInstance().getMemberStatus();
        switch (memberType) {
            case 1:
                subTitleText.setVisibility(View.VISIBLE);
                vipButton.setVisibility(View.VISIBLE);
                subTitleText.setText("给清影加速，体验升级，尽情创造！");
                vipButton.setText("开通会员");
                break;

            case 2:
                if (AppConfig.getInstance().getMemberExpireTime() != -1) {
                    // The expire time is multiplied by 1000 before formatting, so it is read as
                    // seconds; for example, 1 becomes 1000 ms. The date is formatted as yyyy-MM-dd
                    // in the device's default time zone.
                    String dateTextExpire = new SimpleDateFormat("yyyy-MM-dd").format(AppConfig.getInstance().getMemberExpireTime() * 1000);
                    subTitleText.setText("会员有效期至" + dateTextExpire);
                    subTitleText.setVisibility(View.VISIBLE);
                    vipButton.setVisibility(View.VISIBLE);
                    vipButton.setText("续费");
                } else {
                    subTitleText.setVisibility(View.GONE);
                    vipButton.setVisibility(View.GONE);
                }
                break;

            case 3:
                if (AppConfig.getInstance().getMemberExpireTime() != -1) {
                    Long time =  AppConfig.getInstance().getMemberExpireTime() * 1000;
                    String dateTextExpire = new SimpleDateFormat("yyyy-MM-dd").format(time);
                    subTitleText.setText("会员已于" + dateTextExpire +"过期");
                    subTitleText.setVisibility(View.VISIBLE);
                    vipButton.setVisibility(View.VISIBLE);
                    vipButton.setText("开通会员");
                } else {
                    subTitleText.setVisibility(View.GONE);
                    vipButton.setVisibility(View.GONE);
                }
                break;

            default:
                subTitleText.setVisibility(View.GONE);
                vipButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Both flags are ignored. The method only records the current agent's real prompt in
     * lastVersion and does nothing when there is no agent.
     */
    @Override
    public void promptEnterInput(boolean isResponding, boolean isEditIcon) {
        if (currentAgent == null) {
            return;
        }
        lastVersion = currentAgent.getReal_prompt();
    }

    @Override
    public void onInputAreaHidden() {
        super.onInputAreaHidden();
    }

    /**
     * Only the "qingying" channel refreshes the VIP subtitle and button; other channels do
     * nothing.
     */
    @Override
    public void onShareSuccess2(String channel) {
        if (TextUtils.equals(channel, "qingying")) { // 清影分享，刷新一下会员状态
            updateVipStatusView();
        }
    }

    /**
     * When entryPoint is empty it is overwritten with a fixed assistant key, so the field keeps
     * that value for later readers such as the share analytics.
     */
    @Override
    public String getKey() {
        if (TextUtils.isEmpty(entryPoint)) {
            entryPoint = "assistant_668d03b2e99d661ed3c32516";
        }
        return entryPoint;
    }

    /**
     * Appends "?id=" and a fixed id to WebUrls.videoUrl(), regardless of currentAgent.
     */
    @Override
    public String getShareUrl() {
        return String.format("%s?id=%s", WebUrls.videoUrl(), "668d03b2e99d661ed3c32516");
    }
}
