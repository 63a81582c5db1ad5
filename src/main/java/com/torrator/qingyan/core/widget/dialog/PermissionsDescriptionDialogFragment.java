/*
 * Shows a permission title and explanation as a full-screen dialog fragment. newInstance packs
 * both strings into the arguments, and onCreate copies them into fields. showInManager replaces
 * any fragment already under the same tag and then shows the new one synchronously, returning null
 * when it cannot show at all. onCreateDialog builds the window, binds the text views and fills
 * them, and it repeats that work only when the owning activity has changed.
 */
package com.torrator.qingyan.core.widget.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.ScreenUtils;

import com.torrator.qingyan.core.widget.R;

/**
 * Full-screen dialog with a permission title and explanation. The instance is retained, so the
 * built Dialog in the field is reused when onCreateDialog runs again for the same activity.
 */
public class PermissionsDescriptionDialogFragment extends DialogFragment {

  /**
   * Cached dialog. It survives because the instance is retained and is compared against the
   * current activity through getOwnerActivity.
   */
  public Dialog dialog;

  public String title;

  public String details;
  public TextView titleView;
  public TextView detailsView;

  /**
   * The arguments Bundle is the only channel for the two strings; onCreate reads them back under
   * the same keys.
   */
  public static PermissionsDescriptionDialogFragment newInstance(String title, String details) {
    final PermissionsDescriptionDialogFragment fragment = new PermissionsDescriptionDialogFragment();
    final Bundle args = new Bundle();
    args.putString("param_permission_info_title", title);
    args.putString("param_permission_info_details", details);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Uses the host's child fragment manager, so the dialog is tied to the host fragment's
   * lifecycle.
   */
  public static PermissionsDescriptionDialogFragment showFromFragment(Fragment hostFragment,
      String title, String details, String tag) {
    return showInManager(hostFragment.getChildFragmentManager(), title, details, tag);
  }

  public static PermissionsDescriptionDialogFragment showInManager(FragmentManager fm, String title,
      String details, String tag) {

    // Returns null without showing when there is no manager.
    if (fm == null) {
      return null;
    }

    // After state is saved, showNow's synchronous commit would throw IllegalStateException, so the
    // method returns null instead.
    if (fm.isStateSaved()) {
      return null;
    }

    // replace a dialog already shown under the same tag
    final DialogFragment oldFragment =
        (PermissionsDescriptionDialogFragment) fm.findFragmentByTag(tag);
    if (oldFragment != null) {
      // The old fragment is dismissed and then removed with commitNow, so it is gone before the
      // new one is added under the same tag.
      oldFragment.dismiss();
      final FragmentTransaction transaction = fm.beginTransaction();
      if (transaction != null) {
        transaction.remove(oldFragment).commitNow();
      }
    }

    final PermissionsDescriptionDialogFragment fragment =
        PermissionsDescriptionDialogFragment.newInstance(title, details);

    // showNow commits synchronously, so the returned fragment is already attached.
    fragment.showNow(fm, tag);

    return fragment;
  }

  /**
   * Requires initView to have run first, otherwise both views are null.
   */
  public final void updateText() {
    titleView.setText(title);
    detailsView.setText(details);
  }

  public final void initView(View view) {
    titleView = view.findViewById(R.id.tv_permission_desc_title);
    detailsView = view.findViewById(R.id.tv_permission_desc_details);
  }

  @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    // Dismisses when there is no host activity, but super is still called in either case.
    if (getActivity() == null) {
      dismiss();
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    title = getArguments().getString("param_permission_info_title");
    details = getArguments().getString("param_permission_info_details");

    setCancelable(true);
    // Retaining the instance keeps title, details and the dialog field across configuration
    // changes.
    setRetainInstance(true);
  }

  @NonNull @Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Views are bound and text is set only when the dialog is built, which happens again for a new
    // activity. A reused dialog keeps its existing text unless updateText is called.
    if (dialog == null || dialog.getOwnerActivity() != getActivity()) {
      dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
      dialog.setOwnerActivity(getActivity());

      // requestWindowFeature must precede setContentView, because the window rejects feature
      // requests once content is set.
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      final View contentView =
          getActivity().getLayoutInflater().inflate(R.layout.fragment_permission_desc, null);
      dialog.setContentView(contentView);

      dialog.setCanceledOnTouchOutside(true);

      // params for dialog
      final Window window = dialog.getWindow();
      final WindowManager.LayoutParams layoutParams = window.getAttributes();
      layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      // The window is sized to the whole screen from the top, with 0.5 dimming behind it.
      layoutParams.width = ScreenUtils.getScreenWidth(getActivity());
      layoutParams.height = ScreenUtils.getScreenHeight(getActivity());
      layoutParams.alpha = 1.0f;
      layoutParams.dimAmount = 0.5f;
      window.setAttributes(layoutParams);

      initView(contentView);

      updateText();
    }

    // Applied on every call, including when the cached dialog is reused, so immersive mode is
    // restored each time.
    dialog.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    return dialog;
  }
}
