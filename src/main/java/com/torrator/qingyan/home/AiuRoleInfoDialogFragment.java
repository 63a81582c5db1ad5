/*
 * Shows a role's avatar, name, summary and background in a bottom-sheet dialog. onCreate reads the
 * role from the fragment arguments. onCreateDialog builds and caches the Dialog, then initView
 * finds the views and bindRoleInfo fills them. Once the dialog is shown, resizeWindow sets the
 * window height from the measured content, clamped between a dimension-based minimum and 88% of
 * the screen height.
 */
package com.torrator.qingyan.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.util.ScreenUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torrator.qingyan.R;
import com.torrator.qingyan.community.AiuRoleInfo;

import app.logging.Logger;

public class AiuRoleInfoDialogFragment extends DialogFragment
{
  /**
   * Non-null from the first onCreateDialog until onDestroyView; the null check in onCreateDialog
   * uses it to decide whether to build the dialog.
   */
  public Dialog dialog;

  /**
   * Null when the arguments carry no role under "key_aiu_role_info"; bindRoleInfo then leaves the
   * views as the layout defines them.
   */
  public AiuRoleInfo roleInfo;
  public ImageView avatarView;
  public TextView nameView;
  public TextView summaryView;
  public TextView backgroundView;

  public void setOnDismissListener(DismissListener dismissListener)
  {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Bundle bundle = getArguments();
    roleInfo = bundle.getParcelable("key_aiu_role_info");
    setCancelable(true);
    // Retaining the instance keeps roleInfo across configuration changes, so the arguments are
    // read only once.
    setRetainInstance(true);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
  {
    // The dialog and its views are built once per view lifecycle. The cached Dialog is released in
    // onDestroyView, so a new activity gets a new Dialog. Only the system UI flags below are applied
    // again on every call.
    if (dialog == null)
    {
      dialog = new Dialog(getActivity(), R.style.BottomDialog);
      // The status bar is hidden while the dialog shows.
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // requestWindowFeature must be called before setContentView, or the framework throws.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View view = inflater.inflate(R.layout.fragment_aiu_role_info, null);
      ImageView ivClose = view.findViewById(R.id.iv_close);
      // Dismissing the fragment's own dialog goes through DialogFragment, so the fragment's
      // onDismiss still runs.
      ivClose.setOnClickListener(v -> getDialog().dismiss());
      dialog.setContentView(view);
      dialog.setCanceledOnTouchOutside(true);
      Window window = dialog.getWindow();
      window.setWindowAnimations(R.style.animate_dialog);
      WindowManager.LayoutParams wlp = window.getAttributes();
      // Anchors the sheet to the bottom edge.
      wlp.gravity = Gravity.BOTTOM;
      // A pixel width equal to the screen, so the sheet spans edge to edge.
      wlp.width = ScreenUtils.getScreenWidth(getActivity());
      wlp.alpha = 1;
      // The activity behind the sheet is dimmed by half.
      wlp.dimAmount = 0.5f;
      window.setAttributes(wlp);

      // Captured here so the show listener can use them later without recomputing.
      final int screenH = ScreenUtils.getScreenHeight(getActivity());
      int minHeight = getContext().getResources().getDimensionPixelSize(R.dimen.dp_375);
      // Resizing waits until the dialog is shown, because the content has only been measured by
      // then; before that its measured height is 0.
      dialog.setOnShowListener(d -> resizeWindow(screenH, window, minHeight, d));
      initView(view);
    }
    // Outside the null check, so the navigation bar is hidden again whenever the dialog is
    // requested.
    dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    return dialog;
  }

  /**
   * init view
   */
  public final void initView(View view)
  {
    avatarView = view.findViewById(R.id.iv_aiu_role_avatar);
    nameView = view.findViewById(R.id.tv_aiu_name);
    summaryView = view.findViewById(R.id.tv_aiu_summary_content);
    backgroundView = view.findViewById(R.id.tv_aiu_role_background_content);
    bindRoleInfo();
  }

  /**
   * bind aiu role info
   */
  public final void bindRoleInfo()
  {
    // With no role, the avatar, name and texts keep their layout content.
    if(roleInfo == null)
    {
      return;
    }
    // The launcher icon shows until the avatar loads, and the image is cropped to a circle.
    Glide.with(avatarView.getContext()).load(roleInfo.avatarLink).placeholder(R.mipmap.ic_launcher).apply(RequestOptions.circleCropTransform()).into(avatarView);
    nameView.setText(roleInfo.name);
    summaryView.setText(roleInfo.summary);
    backgroundView.setText(roleInfo.background);
  }

  /**
   * resize window to the content height, between minHeight and 88% of the screen height
   */
  private void resizeWindow(int screenH, Window window, int minHeight, DialogInterface d)
  {
    // The show callback can arrive after the fragment has lost its activity; the window is then
    // left unchanged.
    if (getActivity() == null)
    {
      Logger.error("AiuRoleInfoDialogFragment failed to onShow, because activity is null.");
      return;
    }
    View view = dialog.findViewById(R.id.layout_aiu_role_info);
    // If the layout is missing, the height counts as 0, so the minimum below applies.
    int height = view != null ? view.getMeasuredHeight() : 0;
    float maxHeight = screenH * 0.88f;
    WindowManager.LayoutParams lp = window.getAttributes();
    // Example: with screenH 2400, the cap is 2112. Content measuring 2500 gives 2112, and content
    // measuring 300 is raised to minHeight. If minHeight is larger than the cap, minHeight wins.
    lp.height = Math.min(height, (int) maxHeight);
    if (lp.height < minHeight)
    {
      lp.height = minHeight;
    }
    window.setAttributes(lp);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState)
  {
    if (getActivity() == null)
    {
      // Dismisses before calling super when no activity is attached.
      dismiss();
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    // The next onCreateDialog then builds a fresh dialog and rebinds the view fields through
    // initView.
    dialog = null;
  }

  @Override
  public void onDismiss(@NonNull DialogInterface dialog)
  {
    super.onDismiss(dialog);
  }

  public interface DismissListener
  {
  }
}
