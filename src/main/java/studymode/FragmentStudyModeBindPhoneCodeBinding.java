/*
 * Holds the views of fragment_study_mode_bind_code, a code-entry screen with a back icon, title,
 * tip, code input, resend link, description and confirm button. inflate builds the tree and passes
 * it to bind. bind looks up seven ids in order and builds the binding only when every one is
 * found; otherwise it throws, naming the first one that is missing. Of the nine public view
 * fields, two point at the same objects as two others.
 */
package studymode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.input.CodeInputView2;

/**
 * Binds fragment_study_mode_bind_code.
 */
public final class FragmentStudyModeBindPhoneCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvCodeTip;

  @NonNull
  public final TextView tvSendTo;

  @NonNull
  public final CodeInputView2 codeInput;

  @NonNull
  public final TextView tvResend;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView tvConfirm;

  /**
   * The constructor only stores what bind passes in; tvSendTo and tvConfirm receive the same
   * objects as tvCodeTip and btnConfirm, so text or a listener set through one name shows on the
   * other.
   */
  private FragmentStudyModeBindPhoneCodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull TextView tvTitle, @NonNull TextView tvCodeTip, @NonNull TextView tvSendTo, @NonNull CodeInputView2 codeInput, @NonNull TextView tvResend, @NonNull TextView tvTip, @NonNull TextView btnConfirm, @NonNull TextView tvConfirm) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.tvTitle = tvTitle;
    this.tvCodeTip = tvCodeTip;
    this.tvSendTo = tvSendTo;
    this.codeInput = codeInput;
    this.tvResend = tvResend;
    this.tvTip = tvTip;
    this.btnConfirm = btnConfirm;
    this.tvConfirm = tvConfirm;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStudyModeBindPhoneCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStudyModeBindPhoneCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the root is attached by addView below, which needs
    // a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_study_mode_bind_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static FragmentStudyModeBindPhoneCodeBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so a break out of the block leaves it at the id that was not
    // found.
    int id;
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_login_code_tip;
      TextView tvCodeTip = ViewBindings.findChildViewById(rootView, id);
      if (tvCodeTip == null) {
        break missingId;
      }

      // The bind screen calls the tip tvCodeTip, the unbind screen tvSendTo: one view.
      TextView tvSendTo = tvCodeTip;

      id = R.id.ev_code_input_view;
      CodeInputView2 codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.tv_login_code_resend;
      TextView tvResend = ViewBindings.findChildViewById(rootView, id);
      if (tvResend == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      id = R.id.tv_signout_submit;
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // The bind screen calls the button tvConfirm, the unbind screen btnConfirm: one view.
      TextView tvConfirm = btnConfirm;

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException instead of the missing-id error.
      return new FragmentStudyModeBindPhoneCodeBinding((LinearLayout) rootView, ivBack, tvTitle, tvCodeTip, tvSendTo, codeInput, tvResend, tvTip, btnConfirm, tvConfirm);
    }
    // If tv_login_code_resend and tv_desc are both missing, the block breaks at
    // tv_login_code_resend and only that name appears, in getResourceName's package:type/entry
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
