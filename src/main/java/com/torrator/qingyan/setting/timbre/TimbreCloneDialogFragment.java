/*
 * Bottom dialog that follows a voice clone: while the clone state is IDLE or STARTED it shows a
 * progress bar and a placeholder, and on SUCCESS it fetches the user's voices and shows the first
 * one. Callers open it with showShareFragment, which keeps a single instance under TAG, and push
 * progress with notifyCloneState. Once a voice is loaded it can be played, renamed through
 * TimbreEditActivity, deleted, or set up on an agent in a web page. Rename and delete outcomes go
 * to the parent fragment manager as fragment results. The instance is retained; onCreateDialog
 * builds the dialog and calls initView once per fragment view, and the player is stopped in
 * onPause and released in onDestroy.
 */
package com.torrator.qingyan.setting.timbre;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.audio.PlaybackListener;
import app.audio.AndroidSoundPlayer;
import app.audio.SoundPlayer;

import com.airbnb.lottie.LottieDrawable;

import app.dialog.CustomAlertDialog;

import app.util.ScreenUtils;

import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.JsonUtils;
import app.util3.ThemeUtils;
import app.util3.ToastUtils;
import app.util3.UrlUtils;
import app.util3.WebUrls;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.bean.tts.TimbreList;
import com.torrator.qingyan.core.widget.image.LottieAnimationCircleView;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.setting.CWebviewActivity;

import androidx.core.app.ActivityOptionsCompat;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultCallback;

import androidx.activity.result.contract.ActivityResultContracts;

import app.logging.Logger;

public class TimbreCloneDialogFragment extends DialogFragment {
    private static final float SHOW_SCALE = 0.88f;
    /**
     * Serves as the fragment tag that showShareFragment and notifyCloneState search for, as well
     * as the log tag.
     */
    private static final String TAG = "AiuRoleInfoDialogFragment";

    private Dialog mDialog;
    private ProgressBar mProgressBar;
    private FrameLayout flplay;
    private LottieAnimationCircleView mIvLogo;
    private TextView mineData;
    /**
     * Stays null until getVoiceData succeeds; play, rename, delete and the agent button do nothing
     * while it is null.
     */
    private TimbreItem currentData;
    private OnDismissListener mOnDismissListener;
    private TextView tvToMyVoice;
    private TextView tvToMyAgent;
    private ImageView ivClose;
    private ImageView ivMore;
    private ActivityResultLauncher mTimbreEditActivityResultLauncher;
    private SoundPlayer mMediaPlayerManager;
    /**
     * Starts at IDLE, so a new dialog shows the in-progress view until notifyCloneState delivers
     * another state.
     */
    private CloneState mCloneState = CloneState.IDLE;

    public static TimbreCloneDialogFragment newInstance() {
        return new TimbreCloneDialogFragment();
    }

    /**
     * Returns null without showing anything if there is no manager or its state is already saved,
     * because committing a transaction after the state is saved throws IllegalStateException. An
     * existing instance is dismissed and removed with commitNow, so that the new one is the only
     * fragment under TAG.
     */
    public static TimbreCloneDialogFragment showShareFragment(FragmentManager childFragmentManager) {
        if (childFragmentManager == null) {
            return null;
        }
        if (childFragmentManager.isStateSaved()) {
            return null;
        }
        TimbreCloneDialogFragment shareDialog = (TimbreCloneDialogFragment) childFragmentManager.findFragmentByTag(TAG);
        if (shareDialog != null) {
            shareDialog.dismiss();
            FragmentTransaction ft;
            ft = childFragmentManager.beginTransaction();
            if (ft != null) {
                ft.remove(shareDialog).commitNow();
            }
        }
        TimbreCloneDialogFragment fragment = TimbreCloneDialogFragment.newInstance();
        fragment.show(childFragmentManager, TAG);
        return fragment;
    }

    /**
     * Does nothing when no dialog is attached under TAG. Passing SUCCESS makes the dialog fetch
     * and show the cloned voice.
     */
    public static void notifyCloneState(FragmentManager childFragmentManager, CloneState cloneState) {
        if (childFragmentManager == null) {
            return;
        }
        TimbreCloneDialogFragment fragment = (TimbreCloneDialogFragment) childFragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            return;
        }
        fragment.setCloneState(cloneState);
    }

    private void initActivityResultLauncher() {
        // The callback is raw-typed. The Object overload casts the result and forwards it to the
        // typed overload below.
        mTimbreEditActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object o) {
                onActivityResult((ActivityResult) o);
            }

            public void onActivityResult(ActivityResult result) {
                // Acts only on RESULT_OK with a non-empty "data" extra. The new name replaces the
                // title and is sent to the parent as "timbre_edit_name" under
                // "timbre_edit_result".
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (result.getData() == null) {
                        return;
                    }
                    String data = result.getData().getStringExtra("data");
                    if (!TextUtils.isEmpty(data)) {
                        mineData.setText(data);
                        Bundle newBundle = new Bundle();
                        newBundle.putString("timbre_edit_name", data);
                        getParentFragmentManager().setFragmentResult("timbre_edit_result", newBundle);
                    }
                }
            }
        });
    }

    private void initView(View view) {
        mProgressBar = view.findViewById(R.id.timbre_progress_bar);
        mIvLogo = view.findViewById(R.id.iv_voice_type_logo);
        mineData = view.findViewById(R.id.timbre_mine_data);
        ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvToMyVoice = view.findViewById(R.id.tv_to_myvoice);
        tvToMyVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("detail", "voice_check_click");
                dismiss();
            }
        });
        tvToMyAgent = view.findViewById(R.id.tv_to_agent);
        // The label depends on the static sFromGLMS flag of TimbreSettingsActivity.
        tvToMyAgent.setText(TimbreSettingsActivity.sFromGLMS ? "配置到当前智能体" : "配置到智能体");
        tvToMyAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("detail", "voice_layer_pair_click");
                Intent intent = new Intent(getActivity(), CWebviewActivity.class);
                // Without a loaded voice, tapping does nothing and the dialog stays open. With
                // sFromGLMS set, the tap only closes the dialog. Otherwise it opens the agents
                // config page with voice_id appended as a query parameter, and also passes the id
                // as an extra.
                if (currentData != null) {
                    if (!TimbreSettingsActivity.sFromGLMS) {
                        intent.putExtra("url", UrlUtils.appendQueryParam(WebUrls.agentsConfigUrl(), "voice_id", currentData.getModel_voice_id()));
                        intent.putExtra("voice_id", currentData.getModel_voice_id());
                        intent.putExtra("title", "我的智能体");
                        startActivity(intent);
                    }
                    // Uses the state-loss-tolerant dismiss, so tapping late in the lifecycle does
                    // not throw.
                    dismissAllowingStateLoss();
                }
            }
        });
        ivMore = view.findViewById(R.id.iv_timbre_more);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().sendClick("detail", "voice_edit_click");
                showContextMenuDialog(v);
            }
        });

        flplay = view.findViewById(R.id.fl_voice_play);
        // Both the play area and the title text start playback of the loaded voice.
        flplay.setOnClickListener(v -> {
            play();
        });
        mineData.setOnClickListener(v -> {
            play();
        });
        // Applies the current mCloneState to the views just found. A state set before the views
        // existed was skipped by the null check in updateStateUI.
        updateStateUI();

        // initView runs once per dialog; the player is created only once per instance and kept
        // when the dialog is rebuilt.
        if (mMediaPlayerManager == null) {
        mMediaPlayerManager = AndroidSoundPlayer.create();
        mMediaPlayerManager.setOnCompletionListener(new PlaybackListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Logger.info(TAG, "onCompletion called.");
                // On completion the state is set to SUCCESS. That runs updateStateUI, which
                // fetches the voice list again and puts the static logo image back.
                setCloneState(CloneState.SUCCESS);
            }
        });
        }
    }

    private void deleteUserTimbre(String modelVoiceId) {
        // On success the parent receives "timbre_delete_action" with the id and, if loaded, the
        // item, and then the dialog closes. On failure the error is logged and a toast is shown,
        // and the dialog stays open.
        OnlineTimbreDataSource.INSTANCE.deleteUserTimbre(modelVoiceId, new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                Bundle newBundle = new Bundle();
                newBundle.putString("model_voice_id", modelVoiceId);
                if (currentData != null) {
                    newBundle.putParcelable("timbre_item", currentData);
                }
                getParentFragmentManager().setFragmentResult("timbre_delete_action", newBundle);
                dismissAllowingStateLoss();
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                Logger.error(TAG, "failed to deleteUserTimbre, modelVoiceId:, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                ToastUtils.showToastAsync("删除失败，请重试");
            }
        });
    }

    private void getVoiceData() {
        OnlineTimbreDataSource.INSTANCE.getUserTTSList(new AMRetrofitCallback<TimbreList>() {
            @Override
            public void success(TimbreList data) {
                // A null or empty list leaves the dialog unchanged, including a visible progress
                // bar. Only the first entry of the list is used as currentData.
                if (data == null || data.getList() == null || data.getList().isEmpty()) {
                    return;
                }
                Log.d(TAG, "success: " + JsonUtils.toJson(data));
                // The logo drawable is chosen by the activity's dark-mode setting.
                if (ThemeUtils.isDarkMode(getActivity())) {
                    mIvLogo.setImageResource(com.torrator.qingyan.core.widget.R.drawable.icon_voice_type_logo_dark);
                } else {
                    mIvLogo.setImageResource(com.torrator.qingyan.core.widget.R.drawable.icon_voice_type_logo_normal);
                }
                currentData = data.getList().get(0);
                mineData.setText(currentData.getAudio_title());
                mProgressBar.setVisibility(View.GONE);
                tvToMyAgent.setEnabled(true);
            }

            @Override
            public void failed(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * Starts the audio first, then replaces the logo with the looping play animation. The repeat
     * count is INFINITE, so the loop runs until something else sets the logo.
     */
    public void play() {
        if (currentData != null) {
            mMediaPlayerManager.play(currentData.getAudio_url());
            mIvLogo.cancelAnimation();
            mIvLogo.clearAnimation();
            mIvLogo.setImageAssetsFolder("./");
            mIvLogo.setAnimation("zp_tts_voice_type_play.json");
            mIvLogo.setRepeatMode(LottieDrawable.RESTART);
            mIvLogo.setRepeatCount(LottieDrawable.INFINITE);
            mIvLogo.playAnimation();
        }
    }

    private void showContextMenuDialog(View v) {
        // The menu is sized from its content. Measuring with UNSPECIFIED gives the natural height,
        // while the width is fixed at 140dp.
        View popupView = getLayoutInflater().inflate(R.layout.menu_layout_timbre_more, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 设置透明背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 设置点击外部可消失
        popupWindow.setOutsideTouchable(true);
        popupWindow.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        //设置背景
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.more_popup_window_bg));
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measureWidth = popupView.getMeasuredWidth();
        int measureHeight = popupView.getMeasuredHeight();
        popupWindow.setWidth(ScreenUtils.dp2px(140));

        popupWindow.setHeight(measureHeight);
        popupWindow.setElevation(50);
        // 设置焦点
        popupWindow.setFocusable(true);
        // 设置屏幕外可触摸取消
        popupWindow.setOutsideTouchable(true);

        View tvEdit = popupView.findViewById(R.id.tv_edit);
        View tvDelete = popupView.findViewById(R.id.tv_delete);
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rename click goes to the "createglms" category when sFromGLMS is set, and to
                // "detail" otherwise.
                if (TimbreSettingsActivity.sFromGLMS) {
                    Analytics.getInstance().sendClick("createglms", "voice_rename");
                } else {
                    Analytics.getInstance().sendClick("detail", "voice_rename");
                }
                popupWindow.dismiss();
                showEditDialog();
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showDeleteTipsDialog();
            }
        });
        // Shifts the popup left by 140dp less the anchor width, so its right edge lines up with
        // the anchor's right edge. For example, a 40dp anchor gives an x offset of -100dp,
        // converted to pixels.
        popupWindow.showAsDropDown(v, v.getWidth() - ScreenUtils.dp2px(140), 0);

    }

    /**
     * Cancel only closes the alert. Confirm starts deletion when a voice is loaded, and the dialog
     * closes from the delete callback on success.
     */
    private void showDeleteTipsDialog() {
        CustomAlertDialog dialog = new CustomAlertDialog(getContext()).build();
        dialog.setTitle("删除后，音色将无法恢复。").setNegativeButton("取消", R.color.gray, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton("确认删除", R.color.phone_code_resend, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentData != null) {
                            deleteUserTimbre(currentData.getModel_voice_id());
                        }
                    }
                }).show();
    }

    /**
     * Sends the loaded voice as "param_timbre_item" with slide animations. The result comes back
     * through the launcher registered in onCreate.
     */
    private void showEditDialog() {
        if (currentData != null) {
            Intent intent = new Intent(getActivity(), TimbreEditActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(getActivity(), R.anim.slide_in_up, R.anim.slide_out_down);
            intent.putExtra("param_timbre_item", currentData);
            mTimbreEditActivityResultLauncher.launch(intent, options);
        }
    }

    public void setCloneState(CloneState cloneState) {
        // A null state is treated as IDLE.
        mCloneState = (cloneState == null ? CloneState.IDLE : cloneState);
        updateStateUI();
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    /**
     * Returns early until initView has found the views. IDLE and STARTED show progress, the
     * placeholder icon clipped to a circle, and the in-progress text. SUCCESS fetches the voice
     * and hides the progress bar. FAILED only hides the progress bar.
     */
    private void updateStateUI() {
        if (mProgressBar == null) {
            return;
        }
        switch (mCloneState) {
            case IDLE:
            case STARTED:
                mProgressBar.setVisibility(View.VISIBLE);
                mIvLogo.setImageDrawable(ContextCompat.getDrawable(AppContext.getInstance().getContext(), com.torrator.qingyan.core.widget.R.drawable.ic_timbre_adding_status));
                mIvLogo.setClipToOutline(true);
                mIvLogo.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        // Centres the largest circle that fits in the view. For a 120x80 view, the
                        // diameter is 80 and the oval spans left 20, top 0, right 100, bottom 80.
                        int diameter = Math.min(view.getWidth(), view.getHeight());
                        int radius = diameter / 2;
                        outline.setOval((view.getWidth() - diameter) / 2, (view.getHeight() - diameter) / 2, (view.getWidth() - diameter) / 2 + diameter, (view.getHeight() - diameter) / 2 + diameter);
                    }
                });
                mineData.setText("声音合成中...");
                break;
            case SUCCESS:
                getVoiceData();
                // falls through: the progress bar is hidden as well
            default:
                mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Dismisses when there is no activity, but still lets the superclass run.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // The instance is retained across configuration changes; mDialog is rebuilt with each new view.
        setRetainInstance(true);
        // Registers the launcher during onCreate. With the instance retained, onCreate runs only
        // once, so registration happens once per instance.
        initActivityResultLauncher();
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog, its window settings and its views are built once per fragment view, since
        // onDestroyView clears mDialog. Later calls only re-apply the system UI flags below.
        if (mDialog == null) {
            // Created on the current activity with the BottomDialog style. The layout is inflated
            // without a parent and set as the dialog content.
            mDialog = new Dialog(getActivity(), R.style.BottomDialog);
            mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_timbreclone_layout, null);
            mDialog.setContentView(view);
            mDialog.setCanceledOnTouchOutside(true);
            Window window = mDialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams params = window.getAttributes();

            params.gravity = Gravity.BOTTOM;
            // Anchors the window to the bottom at full screen width with content height, dimming
            // what is behind it by half.
            params.width = ScreenUtils.getScreenWidth(getActivity());
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.alpha = 1.0f;
            params.dimAmount = 0.5f;

            window.setAttributes(params);
            initView(view);
        }
        // Re-applied on every call, including when the existing dialog is returned.
        mDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        return mDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayerManager == null) {
            return;
        }
        mMediaPlayerManager.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes the next onCreateDialog build a fresh dialog on the
        // activity current at that time.
        mDialog = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and is called after the superclass handles the dismissal.
        if (null != mOnDismissListener) {
            mOnDismissListener.onDismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerManager == null) {
            return;
        }
        // Ends any playing sample when the dialog pauses; the player is kept for later use.
        mMediaPlayerManager.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Receives a callback from onDismiss each time the dialog is dismissed, if a listener is set.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Chooses the branch in updateStateUI: IDLE and STARTED show progress, SUCCESS loads the
     * voice, and FAILED only hides the progress bar.
     */
    public enum CloneState {IDLE, STARTED, SUCCESS, FAILED}
}
