/*
 * Shows a non-cancelable audit dialog with one of two screens: a looping loading animation or a
 * one-shot success animation. The screen is picked from a state string that onCreate reads from
 * the fragment arguments. onCreateDialog stores the dialog in a field, and both the experience
 * button handler and the delayed close after the success animation dismiss through that field.
 * onCreateView looks up the views, wires the button and picks the screen; onViewCreated then sizes
 * the window. The lifecycle overrides forward visibility, pause and resume events to the Sensors
 * tracking helper.
 */
package com.torrator.qingyan.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.torrator.qingyan.R;

import com.torrator.qingyan.home.AuditController;
import app.util3.Analytics;

public class AuditDialogFragment extends DialogFragment {

    public Dialog dialog;
    public LinearLayout loadingLayout;
    public LinearLayout successLayout;
    public LottieAnimationView loadingAnimation;
    public LottieAnimationView successAnimation;
    public Button experienceButton;
    /**
     * Defaults to the waiting state, so a fragment created without arguments shows the loading
     * screen.
     */
    public String auditState = "show_audit_waiting_dialog";

    public interface DismissListener {
    }

    public void setOnDismissListener(DismissListener listener) {
    }

    /**
     * Used as the dialog key listener. Returning true consumes the back key release, so together
     * with setCancelable(false) pressing back does not close the dialog. The back key press and
     * all other keys return false and pass through.
     */
    public static boolean isBackKeyUp(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    /**
     * Reports the click and hands it to AuditController. It then closes the dialog through the
     * field set in onCreateDialog, and only tracks the click after the dismiss.
     */
    private void onExamineClicked(View view) {
        Analytics.getInstance().sendPerf("examine", "examine_chat");
        AuditController.getInstance().onExperienceClick();
        dialog.dismiss();
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    public final void bindClickListeners() {
        experienceButton.setOnClickListener(this::onExamineClicked);
    }

    public void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        successLayout.setVisibility(View.GONE);

        loadingAnimation.clearAnimation();
        // 设置Lottie动画的重复模式为从头开始
        loadingAnimation.setAnimation("zp_audit_loading.json");
        // RESTART with INFINITE loops the loading animation from its first frame until the success
        // screen replaces it.
        loadingAnimation.setRepeatMode(LottieDrawable.RESTART);
        loadingAnimation.setRepeatCount(LottieDrawable.INFINITE);
        loadingAnimation.playAnimation();
    }

    /**
     * Hides the loading screen and plays the success animation once, since the repeat count is 0.
     * When the animation ends, a dismissal is posted to the main thread 2000 ms later, so the
     * success screen stays up for two seconds after its last frame.
     */
    public void showSuccess() {
        loadingAnimation.clearAnimation();
        loadingLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.VISIBLE);

        successAnimation.clearAnimation();
        successAnimation.setAnimation("zp_audit_success.json");
        successAnimation.setRepeatCount(0);

        successAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                new Handler(Looper.getMainLooper()).postDelayed(this::dismissDialog, 2000);
            }

            private void dismissDialog() {
                dialog.dismiss();
            }
        });

        successAnimation.playAnimation();
    }

    /**
     * Runs from onCreate, so auditState is set before onCreateView reads it. If there are
     * arguments but no "audit_state_key" entry, getString returns null and auditState becomes
     * null.
     */
    public final void readArguments() {

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }
        auditState = bundle.getString("audit_state_key");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        // With both flags off, neither an outside tap nor back cancels the dialog. It closes
        // through explicit dismiss calls, such as those in onExamineClicked and the success
        // animation listener.
        dialog.setCancelable(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_audit, container, false);
        loadingLayout = view.findViewById(R.id.ll_audit_loading);
        loadingAnimation = view.findViewById(R.id.lottie_view_loading);
        successLayout = view.findViewById(R.id.ll_audit_success);
        successAnimation = view.findViewById(R.id.lottie_view);
        experienceButton = view.findViewById(R.id.btn_immediate_experience);
        bindClickListeners();
        // 根据审核状态显示对应界面，未知状态显示加载中
        if (TextUtils.equals(auditState, "show_audit_waiting_dialog")) {
            showLoading();
        } else if (TextUtils.equals(auditState, "show_audit_success_dialog")) {
            showSuccess();
        } else {
            showLoading();
        }

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Installs the back-key filter on the dialog each time the fragment starts.
        getDialog().setOnKeyListener(AuditDialogFragment::isBackKeyUp);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        DisplayMetrics outMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Removes the default dialog window background, so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = getResources().getDimensionPixelSize(R.dimen.dp_295);
        params.height = getResources().getDimensionPixelSize(R.dimen.dp_340);
        // Sets the width and height from dimension resources; setAttributes is what applies the
        // changed values to the window.
        getDialog().getWindow().setAttributes(params);

        super.onViewCreated(view, savedInstanceState);
        // Reports the created view to the Sensors analytics SDK after the base class has handled
        // it.
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are reported to the analytics SDK so it can track how long the fragment
        // is visible.
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Forwards the visibility hint to the analytics SDK after the base class records it.
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
