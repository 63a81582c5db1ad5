/*
 * Gives typed access to the fragment_camera_capture_question_mode tree: bind resolves nine
 * descendant views by id, in a fixed order, into final public fields under a FrameLayout root.
 * Callers either inflate through this class or pass an existing tree to bind. Either way the
 * fields hold the live view instances in that tree, so changes made through them act on what is
 * displayed. Lookup stops at the first missing id and throws, so a partly bound instance is never
 * returned.
 */
package viewbinding;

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
 * Binds fragment_camera_capture_question_mode.
 */
public final class FragmentCameraCaptureQuestionModeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flCameraContainer;

  @NonNull
  public final LinearLayout llTabs;

  @NonNull
  public final TextView tvTabWholePage;

  @NonNull
  public final TextView tvTabMultiPart;

  @NonNull
  public final TextView tvTabOneQuestion;

  /**
   * Declared as plain View, so bind accepts any view type found under R.id.splitLineView.
   */
  @NonNull
  public final View splitLineView;

  @NonNull
  public final FrameLayout flTips;

  @NonNull
  public final TextView tvCaptureProblem;

  @NonNull
  public final TextView tvWholePageTips;

  private FragmentCameraCaptureQuestionModeBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout flCameraContainer, @NonNull LinearLayout llTabs, @NonNull TextView tvTabWholePage, @NonNull TextView tvTabMultiPart, @NonNull TextView tvTabOneQuestion, @NonNull View splitLineView, @NonNull FrameLayout flTips, @NonNull TextView tvCaptureProblem, @NonNull TextView tvWholePageTips) {
    this.rootView = rootView;
    this.flCameraContainer = flCameraContainer;
    this.llTabs = llTabs;
    this.tvTabWholePage = tvTabWholePage;
    this.tvTabMultiPart = tvTabMultiPart;
    this.tvTabOneQuestion = tvTabOneQuestion;
    this.splitLineView = splitLineView;
    this.flTips = flTips;
    this.tvCaptureProblem = tvCaptureProblem;
    this.tvWholePageTips = tvWholePageTips;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraCaptureQuestionModeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from, so the root
    // element's layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraCaptureQuestionModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here. parent, when given, still supplies layout params, and
    // attaching happens below only when requested.
    View root = inflater.inflate(R.layout.fragment_camera_capture_question_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static FragmentCameraCaptureQuestionModeBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id pointing at the view that
    // was not found. The order of the steps therefore decides which id is reported when several
    // are missing. For example, if both tvTabMultiPart and flTips are absent, the block exits at
    // tvTabMultiPart and that name is the one thrown.
    missingId: {
      id = R.id.flCameraContainer;
      FrameLayout flCameraContainer = ViewBindings.findChildViewById(rootView, id);
      if (flCameraContainer == null) {
        break missingId;
      }

      id = R.id.llTabs;
      LinearLayout llTabs = ViewBindings.findChildViewById(rootView, id);
      if (llTabs == null) {
        break missingId;
      }

      id = R.id.tvTabWholePage;
      // findChildViewById is generic, so the cast to TextView happens on this assignment. A view
      // with this id but another type throws ClassCastException instead of breaking out.
      TextView tvTabWholePage = ViewBindings.findChildViewById(rootView, id);
      if (tvTabWholePage == null) {
        break missingId;
      }

      id = R.id.tvTabMultiPart;
      TextView tvTabMultiPart = ViewBindings.findChildViewById(rootView, id);
      if (tvTabMultiPart == null) {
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

      id = R.id.tvCaptureProblem;
      TextView tvCaptureProblem = ViewBindings.findChildViewById(rootView, id);
      if (tvCaptureProblem == null) {
        break missingId;
      }

      id = R.id.tvWholePageTips;
      TextView tvWholePageTips = ViewBindings.findChildViewById(rootView, id);
      if (tvWholePageTips == null) {
        break missingId;
      }

      return new FragmentCameraCaptureQuestionModeBinding((FrameLayout) rootView, flCameraContainer, llTabs, tvTabWholePage, tvTabMultiPart, tvTabOneQuestion, splitLineView, flTips, tvCaptureProblem, tvWholePageTips);
    }
    // getResourceName yields the full package:type/entry name for the id that broke the block, and
    // the message appends it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
