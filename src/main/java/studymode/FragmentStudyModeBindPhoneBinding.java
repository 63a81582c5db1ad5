/*
 * Holds the views of fragment_study_mode_bind_phone: the back icon, the country-code row and its
 * label, the phone field and the send button. inflate creates the tree and hands it to bind, which
 * finds each view by id under the root and builds the binding only when all five are there.
 */
package studymode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds fragment_study_mode_bind_phone.
 */
public final class FragmentStudyModeBindPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout layoutAreaCode;

  @NonNull
  public final TextView tvAreaCode;

  @NonNull
  public final EditText etPhone;

  @NonNull
  public final TextView tvSendCode;

  private FragmentStudyModeBindPhoneBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull LinearLayout layoutAreaCode, @NonNull TextView tvAreaCode, @NonNull EditText etPhone, @NonNull TextView tvSendCode) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.layoutAreaCode = layoutAreaCode;
    this.tvAreaCode = tvAreaCode;
    this.etPhone = etPhone;
    this.tvSendCode = tvSendCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStudyModeBindPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStudyModeBindPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching lets parent supply layout params; the root is added only by
    // addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_study_mode_bind_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static FragmentStudyModeBindPhoneBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so when a lookup fails and breaks out of the block
    // it still names the view that was missing.
    int id;
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      // The field names do not follow the ids: layoutAreaCode comes from ll_select_country_code,
      // tvAreaCode from tv_select_country_code and tvSendCode from tv_login_btn.
      id = R.id.ll_select_country_code;
      LinearLayout layoutAreaCode = ViewBindings.findChildViewById(rootView, id);
      if (layoutAreaCode == null) {
        break missingId;
      }

      id = R.id.tv_select_country_code;
      TextView tvAreaCode = ViewBindings.findChildViewById(rootView, id);
      if (tvAreaCode == null) {
        break missingId;
      }

      id = R.id.et_login_phone;
      EditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.tv_login_btn;
      TextView tvSendCode = ViewBindings.findChildViewById(rootView, id);
      if (tvSendCode == null) {
        break missingId;
      }

      return new FragmentStudyModeBindPhoneBinding((LinearLayout) rootView, ivBack, layoutAreaCode, tvAreaCode, etPhone, tvSendCode);
    }
    // Lookups stop at the first null, so only that id is reported: with et_login_phone and
    // tv_login_btn both absent, the message names et_login_phone, given as the full resource name
    // from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
