/*
 * View binding for the study-mode password screen. inflate creates the layout without attaching
 * it, adds it to the parent only when asked, and then passes it to bind. bind looks up every
 * required child by id and stores them in final fields. If any child is missing, bind throws a
 * NullPointerException that names that view's resource id. The root view is stored twice, as
 * rootView and as rootFrame.
 */
package studymode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrator.qingyan.core.study.mode.R;
import com.torrator.qingyan.core.widget.inputview.PasswordInputView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class StudyModePasswordBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final LinearLayout findBackPasswordLayout;

  @NonNull
  public final PasswordInputView codeInput;

  /**
   * The same object as rootView, cast from the root inside bind.
   */
  @NonNull
  public final FrameLayout rootFrame;

  @NonNull
  public final TextView descText;

  @NonNull
  public final TextView findBackPasswordText;

  @NonNull
  public final TextView lostTipsText;

  @NonNull
  public final TextView titleText;

  public StudyModePasswordBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout rootFrame,
      @NonNull ImageView backButton, @NonNull LinearLayout findBackPasswordLayout,
      @NonNull PasswordInputView codeInput, @NonNull TextView descText,
      @NonNull TextView findBackPasswordText, @NonNull TextView lostTipsText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.findBackPasswordLayout = findBackPasswordLayout;
    this.codeInput = codeInput;
    this.rootFrame = rootFrame;
    this.descText = descText;
    this.findBackPasswordText = findBackPasswordText;
    this.lostTipsText = lostTipsText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StudyModePasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false and then added by hand when requested; with attachToParent true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_study_mode_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StudyModePasswordBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so after any break, id still names the view that
    // was not found.
    missingId: {
      id = R.id.iv_back;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.layout_find_back_password;
      LinearLayout findBackPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (findBackPasswordLayout == null) {
        break missingId;
      }

      id = R.id.piv_code;
      PasswordInputView codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout, or this cast throws ClassCastException.
      FrameLayout rootFrame = (FrameLayout) rootView;

      id = R.id.tv_desc;
      TextView descText = ViewBindings.findChildViewById(rootView, id);
      if (descText == null) {
        break missingId;
      }

      id = R.id.tv_find_back_password;
      TextView findBackPasswordText = ViewBindings.findChildViewById(rootView, id);
      if (findBackPasswordText == null) {
        break missingId;
      }

      id = R.id.tv_password_lost_tips;
      TextView lostTipsText = ViewBindings.findChildViewById(rootView, id);
      if (lostTipsText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new StudyModePasswordBinding((FrameLayout) rootView, rootFrame, backButton,
          findBackPasswordLayout, codeInput, descText, findBackPasswordText, lostTipsText,
          titleText);
    }
    // Turns the numeric id into its resource name so the exception message shows which view is
    // missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
