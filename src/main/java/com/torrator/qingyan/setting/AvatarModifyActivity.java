/*
 * Lets the user view their current avatar and replace it with a square crop of an album pick or a
 * camera photo. The user can also upload that crop or save the current avatar to the gallery. The
 * edit button opens a bottom dialog. Its album and camera actions pass a status check, then check
 * or request runtime permissions, and then launch the picker or camera. Both results reach
 * gotoEditPage, which starts the crop screen, and the crop result starts uploadImg. The fields
 * uri, resultUri, mAvatarUrl and mAvatarFileId carry state between these callbacks. Leaving
 * through either back path reports MODIFY_AVTAR_OK only after a crop has set resultUri.
 */
package com.torrator.qingyan.setting;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.activity.OnBackPressedCallback;

import app.util.StringUtils;
import app.util.UriUtils;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.core.widget.image.CircleImageView;
import com.torrator.qingyan.core.widget.ucrop.UCrop;

import androidx.activity.result.contract.ActivityResultContracts;

import androidx.activity.result.ActivityResultLauncher;

import app.dialog.LoadingDialogManager;
import app.dialog.CustomAlertDialog;

import app.util3.AppConfig;
import app.util3.BottomSheetMenu;
import app.util3.CameraUtils;
import app.util3.DownloadUtil;
import app.util3.MediaUtils;
import app.util3.ToastUtils;
import app.util3.UploadUtil;
import app.util3.Analytics;
import app.util3.WindowUtils;

import loginutils.LoginUtils;
import app.logging.Logger;

import alert.AlertDialogHelper;
import pub.devrel.easypermissions.AfterPermissionGranted;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AvatarModifyActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private static final String TAG = "AvatarModifyActivity ";
    private PermissionsDescriptionDialogFragment mPermissionsDescriptionDialogFragment;
    private ImageView mIvModifyAvatarBack;
    private CircleImageView mIvModifyAvatar;
    private TextView mTvModifyAvatar;
    /**
     * Extra keys of the Intent returned with MODIFY_AVTAR_OK; the caller reads the uploaded URL
     * and id from them.
     */
    public static final String PARAM_AVATAR_URL = "avatar_url";
    public static final String PARAM_AVATAR_FILE_ID = "avatar_file_id";
    /**
     * Set only from the crop result. It is the file that uploadImg sends, and a non-null value
     * marks that a new avatar was produced, which the back paths check.
     */
    private Uri resultUri;
    private String mAvatarUrl;
    /**
     * Starts as the "avatar" extra, which Glide loads and saveAvatar downloads; a successful
     * upload replaces it with the returned bizID.
     */
    private String mAvatarFileId;
    /**
     * Filled by openPhoto just before a request; OpenImageAlbum reads it when EasyPermissions
     * calls it back, so it must be set first.
     */
    private String[] openImageAlbumParams;
    private String[] cameraParams;
    /**
     * Capture target returned by CameraUtils.openCamera; the camera callback ignores the result
     * Intent and crops this URI instead.
     */
    private Uri uri;
    private ActivityResultLauncher openImageAlbum;
    private ActivityResultLauncher takePhoto;
    private AlertDialogHelper alert;
    private TextView mTvDialogModifyPic;
    private RelativeLayout mRlParent;
    private TextView mTvDialogModifyPhoto;
    private TextView mTvDialogModifySave;
    private TextView mTvDialogModifyCancle;
    public static final int MODIFY_AVTAR_OK = 100;

    private String dialog_permission_title;
    private String dialog_permission_details;
    private String dialog_permission_tag;
    /**
     * Read from the launching Intent; chekcStatus uses it to block edits, and it is sent as the
     * analytics value of album and camera taps.
     */
    private String status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        WindowUtils.setStatusBarColor(this, R.color.black);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_modify);
        WindowUtils.setLightStatusBar(getWindow(), false);
        initView();
        // This launcher carries two flows: the album pick (RESULT_OK) and the crop screen, which
        // gotoEditPage starts through this same launcher, so crop results with UCrop.RESULT_CROP and
        // UCrop.RESULT_ERROR also arrive here.
        openImageAlbum = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Read once for every branch; a crop error or cancelled pick can leave it null, so
            // each branch guards it.
            Intent data = result.getData();
            if (result.getResultCode() == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    // Non-image picks stop here with a toast and never reach the crop screen.
                    if (MediaUtils.isImageUri(AvatarModifyActivity.this, uri)) {
                        gotoEditPage(uri);
                    } else {
                        ToastUtils.showToastOnMain(AvatarModifyActivity.this, "请选择图片");
                    }

                }
            } else if (result.getResultCode() == UCrop.RESULT_CROP) {
                // cropped image returned
                if (data != null) {
                    // UCrop.getOutput gives back the destination URI that gotoEditPage chose under
                    // the app's pictures folder.
                    resultUri = UCrop.getOutput(data);
                    if (resultUri != null) {
                        // Shows a quarter-size thumbnail first and caps decoding at 1024x1024 for
                        // the preview, while the full cropped file is what gets uploaded.
                        Glide.with(AvatarModifyActivity.this).load(resultUri).thumbnail(0.25f).override(1024, 1024).into(mIvModifyAvatar);
                    }
                    // Upload starts right after the preview and reads resultUri itself.
                    uploadImg();
                }
            } else if (result.getResultCode() == UCrop.RESULT_ERROR) {
                // image could not be cropped
                ToastUtils.showToastOnMain(AvatarModifyActivity.this, "暂不支持该图片格式");
            }
        });
        // Only RESULT_OK continues; a cancelled capture leaves the previous uri untouched and does
        // nothing.
        takePhoto = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK) {
                if (uri != null) {
                    gotoEditPage(uri);
                }
            }
        });
        Analytics.getInstance().sendPageView("gerenye", "portrait_page");
        // Same exit logic as the back arrow; the callback is enabled from creation, so system back
        // always goes through it.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a successful crop no setResult call is made, so the caller sees the
                // default RESULT_CANCELED.
                if (resultUri != null) {
                    Intent intent = new Intent();
                    intent.putExtra(PARAM_AVATAR_URL, mAvatarUrl);
                    intent.putExtra(PARAM_AVATAR_FILE_ID, mAvatarFileId);
                    setResult(MODIFY_AVTAR_OK, intent);
                }
                finish();
            }
        });
    }

    private void initView() {
        mIvModifyAvatarBack = findViewById(R.id.iv_modify_avatar_back);
        // finish only schedules closing, so the click analytics after it still runs.
        mIvModifyAvatarBack.setOnClickListener(v -> {
            if (resultUri != null) {
                Intent intent = new Intent();
                intent.putExtra(PARAM_AVATAR_URL, mAvatarUrl);
                intent.putExtra(PARAM_AVATAR_FILE_ID, mAvatarFileId);
                setResult(MODIFY_AVTAR_OK, intent);
            }
            finish();
            Analytics.getInstance().sendClick("gerenye", "portrait_page_back");
        });
        mIvModifyAvatar = findViewById(R.id.iv_modify_avatar);
        mTvModifyAvatar = findViewById(R.id.tv_modify_avatar);
        mTvModifyAvatar.setOnClickListener(v -> {
            showBottomDialog();
            Analytics.getInstance().sendClick("gerenye", "portrait_page_edit");
        });
        // The "avatar" extra is used directly as the Glide model; missing or empty skips loading,
        // and a failed load falls back to ic_title_user.
        mAvatarFileId = getIntent().getStringExtra("avatar");
        status = getIntent().getStringExtra("status");
        if (!TextUtils.isEmpty(mAvatarFileId)) {
            Glide.with(this).load(mAvatarFileId).placeholder(R.drawable.ic_title_user).error(R.drawable.ic_title_user).into(mIvModifyAvatar);
        }
    }

    /**
     * EasyPermissions calls this again once request 1000 is fully granted; the hasPermissions
     * check keeps a direct call from opening the album without permission.
     */
    @AfterPermissionGranted(1000)
    public void OpenImageAlbum() {
        if (EasyPermissions.hasPermissions(this, openImageAlbumParams)) {
            CameraUtils.openPhotoAlbum(openImageAlbum);
        }
    }

    private void openPhoto() {
        // With the system photo picker no storage permission is needed, so the album opens at once
        // and no request code is used.
        if (CameraUtils.isPhotoPickerSupported()) {
            CameraUtils.openPhotoAlbum(openImageAlbum);
        } else {
            openImageAlbumParams = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            dialog_permission_title = "媒体权限使用说明";
            dialog_permission_details = "请授权相册权限，以便上传头像图片";
            dialog_permission_tag = "tag_write_storage_permission_info";
            if (EasyPermissions.hasPermissions(this, openImageAlbumParams)) {
                CameraUtils.openPhotoAlbum(openImageAlbum);
            } else {
                // The description dialog appears only while no permission in the set has been
                // denied before; after a denial the request shows the rationale text instead.
                if (!EasyPermissions.somePermissionDenied(this, openImageAlbumParams)) {
                    mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(),
                            dialog_permission_title, dialog_permission_details, dialog_permission_tag);
                }
                // Code 1000 links this request to OpenImageAlbum on grant and to the album branch
                // of onPermissionsDenied on denial.
                EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1000, openImageAlbumParams)
                        .setRationale("请授权相册权限，以便将图片保存至相册")
                        .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
            }
        }
    }

    /**
     * Resolves a file path only to reject GIFs; if no path can be resolved, the check is skipped
     * and cropping proceeds from the URI alone.
     */
    private void gotoEditPage(Uri uri) {
        String bitmapFilePath = UriUtils.getFilePath(this, uri);
        Logger.info(TAG, "gotoEditPage: " + uri + "...." + bitmapFilePath);
        if (!TextUtils.isEmpty(bitmapFilePath)) {
            // The suffix test is case-sensitive, so "pic.gif" is rejected while "pic.GIF" goes on
            // to the crop screen.
            if (bitmapFilePath.endsWith(".gif")) {
                ToastUtils.showToastOnMain(AvatarModifyActivity.this, "不支持该格式文件，请尝试其他格式");
                Map map = new HashMap();
                map.put("ct", "album_toast");
                map.put("ctvl", "格式错误");
                Analytics.getInstance().sendPageViewWithParams("gerenye", map);
                return;
            }
        }
        try {
            // Output goes to the Pictures folder inside the app-specific external files dir; mkdir
            // creates only that last folder.
            File outputDir = new File(getExternalFilesDir(null), Environment.DIRECTORY_PICTURES);
            if (!outputDir.exists()) {
                outputDir.mkdir();
            }
            // A millisecond prefix gives each crop its own name, such as "<millis>avatar.jpg", so
            // a new crop never overwrites an older one.
            Uri mDestinationUri = Uri.fromFile(new File(outputDir, System.currentTimeMillis() + "avatar.jpg"));
            UCrop.Options options = new UCrop.Options();
            options.setHideBottomControls(true);//用来控制底部裁剪工具栏的隐藏和显示
            options.setCircleDimmedLayer(true);//裁剪框有无圆形阴影设置
            options.setShowCropGrid(false);//设置裁剪框是否显示网格    构建九宫格的方式来进行裁剪
            options.setCropFrameColor(Color.TRANSPARENT);//设置裁剪框边框颜色
            options.setStatusBarColor(getResources().getColor(R.color.black));//状态栏颜色
            // A 1:1 ratio forces a square crop, and starting through openImageAlbum sends the crop
            // result back to that launcher's callback.
            UCrop.of(uri, mDestinationUri).
                    withOptions(options).withAspectRatio(1, 1).start(openImageAlbum, this);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToastOnMain(AvatarModifyActivity.this, "图片加载失败");
        }
    }


    @AfterPermissionGranted(1001)
    public void capturePhotoImage() {
        // Resumed by EasyPermissions after request 1001 is granted; it stores the capture URI
        // exactly as takePhoto does.
        if (EasyPermissions.hasPermissions(this, cameraParams)) {
            uri = CameraUtils.openCamera(this, takePhoto);
        }
    }

    /**
     * Left empty because granted requests resume through the annotated methods rather than here.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> permissions) {
        // The storage request from saveAvatar (1002) shares the album's dialog. Nothing is shown
        // unless a permission is permanently denied, and the positive button opens
        // BottomSheetMenu.
        if (requestCode == 1000 || requestCode == 1002) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
                new CustomAlertDialog(this).build().reset().setTitle("相册权限未开启").setMessage("请授权相册权限，以便上传头像图片")
                        .setNegativeButton("取消", R.color.phone_code_resend, null).setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BottomSheetMenu(AvatarModifyActivity.this).open();
                    }
                }).show();
            }
        } else if (requestCode == 1001) {
            // Camera denials get their own title; as with the album, only a permanent denial shows
            // the dialog.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, permissions)) {
                new CustomAlertDialog(this).build().reset().setTitle("相机权限未开启").setMessage("请授权相册权限，以便上传头像图片")
                        .setNegativeButton("取消", R.color.phone_code_resend, null).setPositiveButton("去打开", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BottomSheetMenu(AvatarModifyActivity.this).open();
                    }
                }).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The description dialog is closed before forwarding, so it never stays over what the
        // EasyPermissions callbacks show next; this runs for every request code.
        dismissCameraPermissionInfoDialog();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * On API 29 and later this returns true without checking, so saveAvatar never requests storage
     * there; below 29 both read and write must be granted.
     */
    private boolean hasStoragePermission(Context cxt) {
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (Build.VERSION.SDK_INT >= 29) {
            return true;
        }
        return EasyPermissions.hasPermissions(cxt, perms);
    }

    private void takePhoto() {
        // Stored in the field so capturePhotoImage can recheck the same set when EasyPermissions
        // resumes it.
        cameraParams = new String[]{Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, cameraParams)) {
            // The returned URI must be kept because the camera writes to it and the result
            // callback crops from it.
            uri = CameraUtils.openCamera(this, takePhoto);
        } else {
            String dialog_camera_permission_title = "摄像头权限使用说明";
            String dialog_camera_permission_details = "用于拍照上传图片，方便使用图片解读等功能";
            if (!EasyPermissions.somePermissionDenied(this, cameraParams)) {
                mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(),
                        dialog_camera_permission_title, dialog_camera_permission_details, "tag_camera_permission_info");
            }
            EasyPermissions.requestPermissions(new PermissionRequest
                    .Builder(this, 1001, cameraParams)
                    .setRationale("请授权相机权限，以便拍照上传")
                    .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
        }
    }

    /**
     * The helper is created on the first tap and reused on later ones, keeping the same
     * initDialogView listener.
     */
    public void showBottomDialog() {
        if (alert == null) {
            alert = new AlertDialogHelper(AvatarModifyActivity.this)
                    .setDialogType(AlertDialogHelper.DialogType.CUSTOM_DIALOG, R.layout.custom_modifyavatar_bottom)
                    .setOnViewCreated(this::initDialogView);

        }
        alert.show();
    }


    private void initDialogView(View view, Dialog dialog) {
        mRlParent = view.findViewById(R.id.rl_parent);
        mTvDialogModifyPic = view.findViewById(R.id.tv_dialog_modify_pic);
        mTvDialogModifyPhoto = view.findViewById(R.id.tv_dialog_modify_photo);
        mTvDialogModifySave = view.findViewById(R.id.tv_dialog_modify_save);
        mTvDialogModifyCancle = view.findViewById(R.id.tv_dialog_modify_cancle);
        // Tapping the root layout outside the buttons dismisses the dialog and logs the same
        // cancel event as the cancel button.
        mRlParent.setOnClickListener(v -> {
            dialog.dismiss();
            Analytics.getInstance().sendClick("gerenye", "portrait_page_cancel");
        });
        mTvDialogModifyCancle.setOnClickListener(v -> {
            dialog.dismiss();
            Analytics.getInstance().sendClick("gerenye", "portrait_page_cancel");
        });

        //相册
        mTvDialogModifyPhoto.setOnClickListener(v -> {
            // When the status blocks editing, the dialog stays open and only the toast from
            // chekcStatus shows; the analytics event is sent either way.
            if (chekcStatus()) {
                openPhoto();
                dialog.dismiss();
            }
            Analytics.getInstance().sendClickWithValue("gerenye", "portrait_page_album", status);
        });
        //拍照
        mTvDialogModifyPic.setOnClickListener(v -> {
            if (chekcStatus()) {
                takePhoto();
                dialog.dismiss();
            }
            Analytics.getInstance().sendClickWithValue("gerenye", "portrait_page_photo", status);
        });
        //保存头像
        mTvDialogModifySave.setOnClickListener(v -> {
            // Save does not close the dialog itself; it closes only from the download callback.
            saveAvatar(dialog);
            Analytics.getInstance().sendClick("gerenye", "portrait_page_save");
        });
    }

    /**
     * Blocks three status values, each with its own toast, and allows anything else, including a
     * null status.
     */
    private boolean chekcStatus() {
        if ("uneditable".equals(status)) {
            ToastUtils.showToastOnMain(this, "系统升级中，暂不支持修改");
            return false;
        }
        if ("unaudited".equals(status)) {
            ToastUtils.showToastOnMain(this, "审核中，暂时无法修改");
            return false;
        }
        if ("frequently".equals(status)) {
            ToastUtils.showToastOnMain(this, "修改过于频繁，请晚点再来调整吧~");
            return false;
        }
        return true;
    }

    private void saveAvatar(Dialog dialog) {
        if (hasStoragePermission(this)) {
            // With no avatar id nothing is downloaded and the dialog stays open.
            if (!StringUtils.isEmptyOrNull(mAvatarFileId)) {
                // The dialog closes on the download callback whatever path and URI it reports.
                DownloadUtil.downloadImageToGallery(mAvatarFileId, (path, uri) -> {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
            }
        } else {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (!EasyPermissions.somePermissionDenied(this, perms)) {
                // Shown only before any denial of the storage set, the same first-ask rule the
                // album and camera flows use.
                mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment.showInManager(getSupportFragmentManager(),
                        "存储权限使用说明", "请授权相册权限，以便将图片保存至相册", "tag_write_storage_permission_info");
            }
            // Uses its own request code 1002, and a denial here is handled by the album branch of
            // onPermissionsDenied.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, 1002, perms)
                    .setRationale("请授权相册权限，以便将图片保存至相册")
                    .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
        }
    }


    /**
     * Nulling the field makes later permission results skip the dismiss, since each request result
     * calls this method.
     */
    private void dismissCameraPermissionInfoDialog() {
        if (mPermissionsDescriptionDialogFragment != null) {
            mPermissionsDescriptionDialogFragment.dismiss();
            mPermissionsDescriptionDialogFragment = null;
        }
    }

    /**
     * Shows a loading dialog from the framework fragment manager; both callbacks dismiss it, so it
     * never stays after a result.
     */
    public void uploadImg() {
        LoadingDialogManager.getInstance().show(getFragmentManager(), "图片上传中...");
        // Sends the cropped file as both a File and its path, so resultUri must already be set by
        // the crop result.
        UploadUtil.uploadAvatarImage(this, new UploadUtil.UploadCallback() {
            @Override
            public void onSuccess(String url, String bizID, long fileSize) {
                LoadingDialogManager.getInstance().dismiss();
                // An empty URL counts as a failure even in onSuccess. The fields keep their
                // earlier values, but resultUri is already set, so leaving still reports
                // MODIFY_AVTAR_OK.
                if (!TextUtils.isEmpty(url)) {
                    // The global config is updated too, not only the values handed back to the
                    // caller.
                    AppConfig.getInstance().setAvatar(url);
                    mAvatarUrl = url;
                    mAvatarFileId = bizID;
                } else {
                    ToastUtils.showToastOnMain(AvatarModifyActivity.this, "头像修改失败，请重新尝试");
                }
            }

            @Override
            public void onFailure(String message, int code) {
                // A 401 starts a re-login and then still falls through to the message toast and
                // analytics below.
                if (code == 401) {
                    LoginUtils.reLogin(null);
                }
                if (!TextUtils.isEmpty(message)) {
                    ToastUtils.showToastAsync(message);
                } else {
                    ToastUtils.showToastOnMain(AvatarModifyActivity.this, "遇到小小失误，请重新上传");
                }
                LoadingDialogManager.getInstance().dismiss();
                // Logs an upload failure under the same "album_toast" key that the GIF rejection
                // uses, told apart by its ctvl value.
                Map map = new HashMap();
                map.put("ct", "album_toast");
                map.put("ctvl", "上传失败");
                Analytics.getInstance().sendPageViewWithParams("gerenye", map);
            }
        }, new File(resultUri.getPath()), resultUri.getPath(), "user_config_image", null);

    }
}
