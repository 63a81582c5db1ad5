/*
 * Gives typed access to llj_confirm_reboot: a FrameLayout root holding an ImageView, a plain View
 * and two TextViews. inflate creates the tree and calls bind. bind resolves those four views by id
 * in order and constructs the binding, or throws naming the first id it could not find.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds llj_confirm_reboot.
 */
public final class LljConfirmRebootBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView blurImage;

  @NonNull
  public final View blurMaskLayer;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView restartButton;

  private LljConfirmRebootBinding(@NonNull FrameLayout rootView, @NonNull ImageView blurImage, @NonNull View blurMaskLayer, @NonNull TextView cancelButton, @NonNull TextView restartButton) {
    this.rootView = rootView;
    this.blurImage = blurImage;
    this.blurMaskLayer = blurMaskLayer;
    this.cancelButton = cancelButton;
    this.restartButton = restartButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LljConfirmRebootBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a root that is not attached to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LljConfirmRebootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, and a non-null parent only supplies layout params.
    // The addView below attaches when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.llj_confirm_reboot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static LljConfirmRebootBinding bind(@NonNull View rootView) {
    int id;
    // For example, if blurImage and blurMaskLayer resolve but cancelButton does not, id is
    // R.id.cancelButton when the block breaks, and restartButton is never searched.
    missingId: {
      id = R.id.blurImage;
      ImageView blurImage = ViewBindings.findChildViewById(rootView, id);
      if (blurImage == null) {
        break missingId;
      }

      id = R.id.blurMaskLayer;
      View blurMaskLayer = ViewBindings.findChildViewById(rootView, id);
      if (blurMaskLayer == null) {
        break missingId;
      }

      id = R.id.cancelButton;
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.restartButton;
      TextView restartButton = ViewBindings.findChildViewById(rootView, id);
      if (restartButton == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout here, so a root of another type throws ClassCastException
      // even after all four children were found.
      return new LljConfirmRebootBinding((FrameLayout) rootView, blurImage, blurMaskLayer, cancelButton, restartButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
