/*
 * Gives typed access to the question_type_popup layout: three frame-and-icon pairs for the OCR
 * picture, solve-question and correct options. inflate builds the tree and bind looks each view up
 * by id, frames before their icons, then stores all six with the LinearLayout root that getRoot
 * returns. A missing id stops bind at once with an exception naming it, so a binding always has
 * all six views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds question_type_popup.
 */
public final class QuestionTypePopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each option has a FrameLayout container and an ImageView inside it as separate fields, so a
   * caller can handle clicks on the frame and change the icon independently.
   */
  @NonNull
  public final FrameLayout flOCRPic;

  @NonNull
  public final ImageView ivOCRPic;

  @NonNull
  public final FrameLayout flSolveQuestion;

  @NonNull
  public final ImageView ivSolveQuestion;

  @NonNull
  public final FrameLayout flCorrect;

  @NonNull
  public final ImageView ivCorrect;

  private QuestionTypePopupBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flOCRPic, @NonNull ImageView ivOCRPic, @NonNull FrameLayout flSolveQuestion, @NonNull ImageView ivSolveQuestion, @NonNull FrameLayout flCorrect, @NonNull ImageView ivCorrect) {
    this.rootView = rootView;
    this.flOCRPic = flOCRPic;
    this.ivOCRPic = ivOCRPic;
    this.flSolveQuestion = flSolveQuestion;
    this.ivSolveQuestion = ivSolveQuestion;
    this.flCorrect = flCorrect;
    this.ivCorrect = ivCorrect;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuestionTypePopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate; the caller attaches getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuestionTypePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach false so the layout's own root comes back rather than the parent.
    View root = inflater.inflate(R.layout.question_type_popup, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static QuestionTypePopupBinding bind(@NonNull View rootView) {
    // Last id tried; a break leaves it on the first missing view for the message below.
    int id;
    missingId: {
      // Lookups run frame, icon, frame, icon, frame, icon and stop at the first one not found.
      id = R.id.flOCRPic;
      FrameLayout flOCRPic = ViewBindings.findChildViewById(rootView, id);
      if (flOCRPic == null) {
        break missingId;
      }

      id = R.id.ivOCRPic;
      ImageView ivOCRPic = ViewBindings.findChildViewById(rootView, id);
      if (ivOCRPic == null) {
        break missingId;
      }

      id = R.id.flSolveQuestion;
      FrameLayout flSolveQuestion = ViewBindings.findChildViewById(rootView, id);
      if (flSolveQuestion == null) {
        break missingId;
      }

      id = R.id.ivSolveQuestion;
      ImageView ivSolveQuestion = ViewBindings.findChildViewById(rootView, id);
      if (ivSolveQuestion == null) {
        break missingId;
      }

      id = R.id.flCorrect;
      FrameLayout flCorrect = ViewBindings.findChildViewById(rootView, id);
      if (flCorrect == null) {
        break missingId;
      }

      id = R.id.ivCorrect;
      ImageView ivCorrect = ViewBindings.findChildViewById(rootView, id);
      if (ivCorrect == null) {
        break missingId;
      }

      // All six were found; the root must be a LinearLayout, or this cast throws.
      return new QuestionTypePopupBinding((LinearLayout) rootView, flOCRPic, ivOCRPic, flSolveQuestion, ivSolveQuestion, flCorrect, ivCorrect);
    }
    // Resource name of the missing id, built only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
