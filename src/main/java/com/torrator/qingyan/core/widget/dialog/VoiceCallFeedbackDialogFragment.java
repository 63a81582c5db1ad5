/*
 * Shows post-call feedback as a full-screen dialog fragment with the call duration and thumbs-up
 * and thumbs-down toggles. showInManager creates it from a duration and a room id, shows it
 * synchronously and logs a page view. One handler and runnable, shared by all the click paths,
 * schedule the automatic close: 5 seconds after the views are built, or 2 seconds after the latest
 * feedback tap. Each tap sends a click event with the room id. onDismiss sends a close event and
 * tears down the timer, except during a configuration change, when the retained instance keeps it.
 */
package com.torrator.qingyan.core.widget.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ScreenUtils;

import com.torrator.qingyan.core.widget.R;

import java.util.HashMap;
import java.util.Map;

import app.util3.MainThreadHandler;
import app.util3.DateTimeUtils;
import app.util3.ToastUtils;
import app.util3.AppContext;
import app.util3.Analytics;

public class VoiceCallFeedbackDialogFragment extends DialogFragment {

  /**
   * Built once in onCreateDialog and cleared in onDestroyView, so a recreated view builds a fresh
   * dialog.
   */
  public Dialog dialog;

  public View emptyView;

  public TextView descView;

  public ImageView praiseButton;

  public ImageView trampleButton;

  /**
   * Duration read from the arguments in onCreate and formatted by updateCostText.
   */
  public long costTime;

  public String roomId;

  public String costText;

  /**
   * praised and trampled are never both true, because setting one clears the other; both may be
   * false.
   */
  public boolean praised = false;

  public boolean trampled = false;

  /**
   * Handler for the delayed close. onDismiss sets both this and dismissRunnable to null once the
   * close is handled.
   */
  public MainThreadHandler delayedHandler = new MainThreadHandler();

  public Runnable dismissRunnable = new Runnable() {
    @Override public void run() {
      // Skips the close when state is saved or the fragment is detached; otherwise it dismisses
      // with state loss allowed, because the timer can fire at any point in the lifecycle.
      if (VoiceCallFeedbackDialogFragment.this.isStateSaved()) {
        return;
      }
      if (!isAdded()) {
        return;
      }
      dismissAllowingStateLoss();
    }
  };

  public static VoiceCallFeedbackDialogFragment newInstance(long costTime, String roomId) {
    final VoiceCallFeedbackDialogFragment fragment = new VoiceCallFeedbackDialogFragment();
    final Bundle args = new Bundle();
    args.putLong("param_voice_call_cost_time", costTime);
    args.putString("param_voice_call_room_id", roomId);
    fragment.setArguments(args);
    return fragment;
  }

  public static VoiceCallFeedbackDialogFragment showFromFragment(Fragment hostFragment,
      long costTime, String roomId, String tag) {
    return showInManager(hostFragment.getChildFragmentManager(), costTime, roomId, tag);
  }

  /**
   * Returns null when there is no manager or state is already saved. The page view is sent only
   * after showNow succeeds, with costTime as a decimal string; for example 65000 becomes "65000".
   */
  public static VoiceCallFeedbackDialogFragment showInManager(FragmentManager fm, long costTime,
      String roomId, String tag) {

    if (fm == null) {
      return null;
    }

    if (fm.isStateSaved()) {
      return null;
    }

    // replace a dialog already shown under the same tag
    final DialogFragment oldFragment =
        (VoiceCallFeedbackDialogFragment) fm.findFragmentByTag(tag);
    if (oldFragment != null) {
      // Dismiss, then remove with commitNow, so the tag is free before the new fragment is shown.
      oldFragment.dismiss();
      final FragmentTransaction transaction = fm.beginTransaction();
      if (transaction != null) {
        transaction.remove(oldFragment).commitNow();
      }
    }

    final VoiceCallFeedbackDialogFragment fragment =
        VoiceCallFeedbackDialogFragment.newInstance(costTime, roomId);

    fragment.showNow(fm, tag);

    Map<String, String> param = new HashMap<>();
    param.put("ct", "voice_call_history");
    param.put("ctvl", roomId);
    param.put("ctnm", "" + costTime);
    Analytics.getInstance().sendPageViewWithParams("voicecall", param);
    return fragment;
  }

  public final void initView(View view) {
    emptyView = view.findViewById(R.id.view_empty);
    descView = view.findViewById(R.id.tv_desc);
    praiseButton = view.findViewById(R.id.iv_praise);
    trampleButton = view.findViewById(R.id.iv_trample);

    // A tap on the empty area closes the dialog, guarded the same way as the timer.
    emptyView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (VoiceCallFeedbackDialogFragment.this.isStateSaved()) {
          return;
        }
        if (!VoiceCallFeedbackDialogFragment.this.isAdded()) {
          return;
        }
        dismiss();
      }
    });
    praiseButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Map<String, String> param = new HashMap<>();
        param.put("ct", "voice_call_thumbs_up");
        param.put("ctvl", roomId);
        Analytics.getInstance().sendClickWithParams("voicecall", param);

        // Cancelling first means only one close is ever pending, and it replaces the 5-second one.
        // For example, a tap at 1 s closes the dialog at 3 s, and a second tap at 2.5 s moves the
        // close to 4.5 s.
        delayedHandler.removeCallbacks(dismissRunnable);
        delayedHandler.postDelayed(dismissRunnable, 2000);
        // A second tap toggles the state back to neutral and shows the cancel toast instead of the
        // success toast.
        praised = !praised;
        if (praised) {
          trampled = false;
        }
        updateIcons();

        if (praised) {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "点赞成功");
        } else {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已取消");
        }
      }
    });
    trampleButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Map<String, String> param = new HashMap<>();
        param.put("ct", "voice_call_thumbs_down");
        param.put("ctvl", roomId);
        Analytics.getInstance().sendClickWithParams("voicecall", param);

        delayedHandler.removeCallbacks(dismissRunnable);
        delayedHandler.postDelayed(dismissRunnable, 2000);
        // Mirrors praise: a thumbs-down clears any thumbs-up, and a repeat tap returns to neutral.
        trampled = !trampled;
        if (trampled) {
          praised = false;
        }
        updateIcons();

        if (trampled) {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "点踩成功");
        } else {
          ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "已取消");
        }
      }
    });

    // close the dialog automatically if there is no feedback
    delayedHandler.postDelayed(dismissRunnable, 5000);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // Dismisses only when the fragment is added but has no activity.
    if (getActivity() == null && isAdded()) {
      dismiss();
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    costTime = getArguments().getLong("param_voice_call_cost_time");
    roomId = getArguments().getString("param_voice_call_room_id");

    setCancelable(true);
    // Retaining the instance keeps the votes, the room id and the timer across configuration
    // changes.
    setRetainInstance(true);
  }

  @NonNull @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // The views, the timer and the texts are set up only when the dialog is built, so a reused
    // dialog keeps its current state.
    if (dialog == null) {
      dialog = new Dialog(getActivity(), R.style.FullScreenDialog);

      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      final View contentView =
          getActivity().getLayoutInflater().inflate(R.layout.fragment_voice_call_feedback, null);
      dialog.setContentView(contentView);

      dialog.setCanceledOnTouchOutside(true);

      // params for dialog
      final Window window = dialog.getWindow();
      final WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      layoutParams.width = ScreenUtils.getScreenWidth(getActivity());
      layoutParams.height = ScreenUtils.getScreenHeight(getActivity());
      layoutParams.alpha = 1.0f;
      layoutParams.dimAmount = 0.5f;
      window.setAttributes(layoutParams);

      // updateCostText and updateIcons must run after this, because they write into the views it
      // binds.
      initView(contentView);

      updateCostText();
      updateIcons();
    }

    dialog.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    return dialog;
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Clearing the field forces onCreateDialog to build again, rather than reuse a dialog whose
    // view is gone.
    dialog = null;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);

    // During a configuration change the close event and teardown are skipped, so the retained
    // instance keeps its timer.
    if (getActivity() != null && getActivity().isChangingConfigurations()) {
      return;
    }

    // These null checks stop the close event from being sent twice, because the first full pass
    // sets both fields to null.
    if (delayedHandler == null) {
      return;
    }

    if (dismissRunnable == null) {
      return;
    }

    Map<String, String> param = new HashMap<>();
    param.put("ct", "voice_call_close");
    Analytics.getInstance().sendClickWithParams("voicecall", param);

    delayedHandler.removeCallbacks(dismissRunnable);
    dismissRunnable = null;
    delayedHandler = null;
  }

  @Override public void onStart() {
    super.onStart();

    final Dialog dialog = getDialog();
    if (dialog != null) {
      Window window = dialog.getWindow();
      if (window != null) {
        // Runs after onCreateDialog, so the transparent background and zero dim here replace the
        // 0.5 dim set there.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.0f;
        window.setAttributes(params);
      }
    }
  }

  /**
   * Picks the filled or outline drawable from each flag, so the icons always match praised and
   * trampled.
   */
  public final void updateIcons() {
    praiseButton.setImageResource(
        praised ? R.drawable.ic_voice_call_feedback_praised : R.drawable.ic_voice_call_feedback_praise_todo);
    trampleButton.setImageResource(
        trampled ? R.drawable.ic_voice_call_feedback_trampled : R.drawable.ic_voice_call_feedback_trample_todo);
  }

  public final void updateCostText() {
    // Prefixes the duration string from DateTimeUtils.formatDuration and keeps the result in
    // costText as well as showing it.
    costText = String.format("通话时长：%s", DateTimeUtils.formatDuration(costTime));
    descView.setText(costText);
  }
}
