/*
 * Gives typed access to the views of the activity_handle_capture layout. inflate builds the view
 * tree from that layout and hands it to bind, which looks up the frame, image, region selector,
 * cancel, confirm, tips, mode switch and mode text views by id and stores them in final fields.
 * getRoot returns the ConstraintLayout that bind received. Every view is required, so a layout
 * missing any of these ids makes bind throw instead of returning a binding with null fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;
import com.torrator.qingyan.ui.RegionSelectView;

/**
 * Binds activity_handle_capture.
 */
public final class ActivityHandleCaptureBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout; the public fields were all found beneath
   * it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout flCaptureContent;

  @NonNull
  public final ImageView ivImage;

  /**
   * Typed as the app's region selector class, so the view under this id must be that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final RegionSelectView regionView;

  @NonNull
  public final ImageView ivCancel;

  @NonNull
  public final ImageView ivConfirm;

  @NonNull
  public final ImageView ivTips;

  @NonNull
  public final LinearLayout llModeSwitch;

  @NonNull
  public final TextView tvMode;

  private ActivityHandleCaptureBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout flCaptureContent, @NonNull ImageView ivImage, @NonNull RegionSelectView regionView, @NonNull ImageView ivCancel, @NonNull ImageView ivConfirm, @NonNull ImageView ivTips, @NonNull LinearLayout llModeSwitch, @NonNull TextView tvMode) {
    this.rootView = rootView;
    this.flCaptureContent = flCaptureContent;
    this.ivImage = ivImage;
    this.regionView = regionView;
    this.ivCancel = ivCancel;
    this.ivConfirm = ivConfirm;
    this.ivTips = ivTips;
    this.llModeSwitch = llModeSwitch;
    this.tvMode = tvMode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHandleCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree with no parent; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHandleCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when attaching. The parent then only supplies layout params,
    // and the returned view is always the layout's own root, never the parent.
    View root = inflater.inflate(R.layout.activity_handle_capture, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which needs a non-null parent; the one-argument
      // inflate never takes this branch.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ActivityHandleCaptureBinding bind(@NonNull View rootView) {
    // Holds the id looked up last. Leaving the labeled block by break keeps the first id whose
    // view was absent, and the message below names it.
    int id;
    missingId: {
      id = R.id.flCaptureContent;
      // Lookups run in this fixed order and stop at the first miss, so later ids are not checked
      // once one fails.
      FrameLayout flCaptureContent = ViewBindings.findChildViewById(rootView, id);
      if (flCaptureContent == null) {
        break missingId;
      }

      id = R.id.ivImage;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.regionView;
      RegionSelectView regionView = ViewBindings.findChildViewById(rootView, id);
      if (regionView == null) {
        break missingId;
      }

      id = R.id.ivCancel;
      ImageView ivCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivCancel == null) {
        break missingId;
      }

      id = R.id.ivConfirm;
      ImageView ivConfirm = ViewBindings.findChildViewById(rootView, id);
      if (ivConfirm == null) {
        break missingId;
      }

      id = R.id.ivTips;
      ImageView ivTips = ViewBindings.findChildViewById(rootView, id);
      if (ivTips == null) {
        break missingId;
      }

      id = R.id.llModeSwitch;
      LinearLayout llModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (llModeSwitch == null) {
        break missingId;
      }

      id = R.id.tvMode;
      TextView tvMode = ViewBindings.findChildViewById(rootView, id);
      if (tvMode == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; the cast requires the root to be a
      // ConstraintLayout.
      return new ActivityHandleCaptureBinding((ConstraintLayout) rootView, flCaptureContent, ivImage, regionView, ivCancel, ivConfirm, ivTips, llModeSwitch, tvMode);
    }
    // Turns the numeric id into its resource name (package:type/entry) for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
