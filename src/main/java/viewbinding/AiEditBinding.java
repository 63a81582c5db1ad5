/*
 * Binds the views of the activity_ai_edit layout, including the custom AIEditContainer and
 * AiEditProgressBar, to final fields. The inflate overloads create the layout and pass its root to
 * bind. bind checks eleven ids in a fixed order and throws a NullPointerException naming the first
 * one it cannot find. Only after every lookup succeeds is the root cast to ConstraintLayout and
 * the binding built.
 */
package viewbinding;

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

import com.torrator.qingyan.R;
import com.torrator.qingyan.aiimage.AIEditContainer;
import com.torrator.qingyan.aiimage.AiEditProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AiEditBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView aiDrawLabel;

  @NonNull
  public final AIEditContainer editContainer;

  @NonNull
  public final FrameLayout flEmpty;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ImageView ivEraser;

  @NonNull
  public final ImageView ivPaint;

  @NonNull
  public final LinearLayout llRedo;

  @NonNull
  public final LinearLayout llSwitch;

  /**
   * An AiEditProgressBar, so bind requires the view with id slider to be that custom class.
   */
  @NonNull
  public final AiEditProgressBar slider;

  @NonNull
  public final TextView tvStartClear;

  /**
   * Kept as a plain View: bind does no cast for it, so any view type with this id is accepted.
   */
  @NonNull
  public final View viewMask;

  /**
   * Stores references only; it does no lookups and does not check its arguments for null.
   */
  public AiEditBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView aiDrawLabel,
      @NonNull AIEditContainer editContainer, @NonNull FrameLayout flEmpty,
      @NonNull ImageView ivClose, @NonNull ImageView ivEraser, @NonNull ImageView ivPaint,
      @NonNull LinearLayout llRedo, @NonNull LinearLayout llSwitch,
      @NonNull AiEditProgressBar slider, @NonNull TextView tvStartClear, @NonNull View viewMask) {
    this.rootView = rootView;
    this.aiDrawLabel = aiDrawLabel;
    this.editContainer = editContainer;
    this.flEmpty = flEmpty;
    this.ivClose = ivClose;
    this.ivEraser = ivEraser;
    this.ivPaint = ivPaint;
    this.llRedo = llRedo;
    this.llSwitch = llSwitch;
    this.slider = slider;
    this.tvStartClear = tvStartClear;
    this.viewMask = viewMask;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach, which leaves the caller to place the
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so bind receives the layout's own root rather than
    // parent.
    View root = inflater.inflate(R.layout.activity_ai_edit, parent, false);
    // A true flag with a null parent throws NullPointerException on addView, after inflation has
    // run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With several views missing, the message names only the first in this order; if both flEmpty
   * and slider are absent, it names flEmpty.
   */
  @NonNull
  public static AiEditBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.aiDrawLabel;
      ImageView aiDrawLabel = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (aiDrawLabel == null) {
        break missingId;
      }

      id = R.id.editContainer;
      AIEditContainer editContainer = (AIEditContainer) ViewBindings.findChildViewById(rootView, id);
      if (editContainer == null) {
        break missingId;
      }

      id = R.id.flEmpty;
      FrameLayout flEmpty = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (flEmpty == null) {
        break missingId;
      }

      id = R.id.ivClose;
      ImageView ivClose = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.ivEraser;
      ImageView ivEraser = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivEraser == null) {
        break missingId;
      }

      id = R.id.ivPaint;
      ImageView ivPaint = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivPaint == null) {
        break missingId;
      }

      id = R.id.llRedo;
      LinearLayout llRedo = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llRedo == null) {
        break missingId;
      }

      id = R.id.llSwitch;
      LinearLayout llSwitch = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llSwitch == null) {
        break missingId;
      }

      id = R.id.slider;
      AiEditProgressBar slider = (AiEditProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (slider == null) {
        break missingId;
      }

      id = R.id.tvStartClear;
      TextView tvStartClear = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvStartClear == null) {
        break missingId;
      }

      id = R.id.viewMask;
      // No cast here, so this lookup can fail only by returning null.
      View viewMask = ViewBindings.findChildViewById(rootView, id);
      if (viewMask == null) {
        break missingId;
      }

      // The cast happens here, after all eleven lookups, so a root that is not a ConstraintLayout
      // gives ClassCastException only when no view was missing.
      return new AiEditBinding((ConstraintLayout) rootView, aiDrawLabel, editContainer, flEmpty,
          ivClose, ivEraser, ivPaint, llRedo, llSwitch, slider, tvStartClear, viewMask);
    }
    // getResourceName returns the name in package:type/entry form, which becomes the end of the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
