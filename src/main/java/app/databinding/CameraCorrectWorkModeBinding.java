/*
 * Holds typed references to the eight views of the camera work-mode layout under a FrameLayout
 * root: a rotationRoot frame, a tab row with three tab text views (one page, multi page, one
 * question), a split line view, and a tips frame with a multi-question tips text. inflate inflates
 * the layout and passes the root to bind. bind resolves all eight ids and returns a binding only
 * if each one is found, so every field of a returned binding is non-null.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds camera_correct_work_mode.
 */
public final class CameraCorrectWorkModeBinding implements ViewBinding {
  /**
   * Root of the layout, a FrameLayout; bind casts its argument to that type when building the
   * binding.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout rotationRoot;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final TextView tvTabOnePage;

  @NonNull
  public final TextView tvTabMultiPage;

  @NonNull
  public final TextView tvTabOneQuestion;

  /**
   * Typed as plain View, so any view class the layout uses under this id is accepted.
   */
  @NonNull
  public final View splitLineView;

  @NonNull
  public final FrameLayout flTips;

  @NonNull
  public final TextView tvMultiQuestionTips;

  private CameraCorrectWorkModeBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout rotationRoot, @NonNull LinearLayout llTabs, @NonNull TextView tvTabOnePage, @NonNull TextView tvTabMultiPage, @NonNull TextView tvTabOneQuestion, @NonNull View splitLineView, @NonNull FrameLayout flTips, @NonNull TextView tvMultiQuestionTips) {
    this.rootView = rootView;
    this.rotationRoot = rotationRoot;
    this.llTabs = llTabs;
    this.tvTabOnePage = tvTabOnePage;
    this.tvTabMultiPage = tvTabMultiPage;
    this.tvTabOneQuestion = tvTabOneQuestion;
    this.splitLineView = splitLineView;
    this.flTips = flTips;
    this.tvMultiQuestionTips = tvMultiQuestionTips;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraCorrectWorkModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CameraCorrectWorkModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so LayoutParams come from parent when one is given; the addView
    // below does the attaching and needs parent to be non-null.
    View root = inflater.inflate(R.layout.camera_correct_work_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static CameraCorrectWorkModeBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. After a break out of the labelled block, it is the id that was
    // missing, and it is used to build the exception message.
    int id;
    missingId: {
      id = R.id.rotationRoot;
      FrameLayout rotationRoot = ViewBindings.findChildViewById(rootView, id);
      if (rotationRoot == null) {
        break missingId;
      }

      id = R.id.llTabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.tvTabOnePage;
      TextView tvTabOnePage = ViewBindings.findChildViewById(rootView, id);
      if (tvTabOnePage == null) {
        break missingId;
      }

      id = R.id.tvTabMultiPage;
      TextView tvTabMultiPage = ViewBindings.findChildViewById(rootView, id);
      if (tvTabMultiPage == null) {
        break missingId;
      }

      id = R.id.tvTabOneQuestion;
      TextView tvTabOneQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvTabOneQuestion == null) {
        break missingId;
      }

      id = R.id.splitLineView;
      View splitLineView = ViewBindings.findChildViewById(rootView, id);
      if (splitLineView == null) {
        break missingId;
      }

      id = R.id.flTips;
      FrameLayout flTips = ViewBindings.findChildViewById(rootView, id);
      if (flTips == null) {
        break missingId;
      }

      // Each lookup searches the descendants of rootView, not only its direct children, so a view
      // nested inside rotationRoot or flTips is also found from the root.
      id = R.id.tvMultiQuestionTips;
      TextView tvMultiQuestionTips = ViewBindings.findChildViewById(rootView, id);
      if (tvMultiQuestionTips == null) {
        break missingId;
      }

      return new CameraCorrectWorkModeBinding((FrameLayout) rootView, rotationRoot, llTabs, tvTabOnePage, tvTabMultiPage, tvTabOneQuestion, splitLineView, flTips, tvMultiQuestionTips);
    }
    // getResourceName turns the missing id back into its full package:id/entry name for the
    // message; for example, if the tips frame is absent, the name ends in id/flTips.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
