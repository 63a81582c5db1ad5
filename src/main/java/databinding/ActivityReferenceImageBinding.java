/*
 * Gives typed access to the views of the activity_reference_image layout. inflate builds the tree
 * and passes it to bind, which finds the cancel and confirm texts, the placeholder, the image, the
 * recycler list and the crop and replace rows by id. The binding keeps them in final fields beside
 * the ConstraintLayout root that getRoot returns. Any missing id makes bind throw, so a caller
 * never receives a binding with a null view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds activity_reference_image.
 */
public final class ActivityReferenceImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found under the id tv_cancel. Field names are camel case, while ids keep the layout's
   * spelling, as with tv_confirm and recycler_view.
   */
  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvConfirm;

  /**
   * Typed as plain View, so the layout may use any view class for this id.
   */
  @NonNull
  public final View placeholderView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout llCrop;

  @NonNull
  public final LinearLayout llReplace;

  private ActivityReferenceImageBinding(@NonNull ConstraintLayout rootView, @NonNull TextView tvCancel, @NonNull TextView tvConfirm, @NonNull View placeholderView, @NonNull ImageView imageView, @NonNull RecyclerView recyclerView, @NonNull LinearLayout llCrop, @NonNull LinearLayout llReplace) {
    this.rootView = rootView;
    this.tvCancel = tvCancel;
    this.tvConfirm = tvConfirm;
    this.placeholderView = placeholderView;
    this.imageView = imageView;
    this.recyclerView = recyclerView;
    this.llCrop = llCrop;
    this.llReplace = llReplace;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReferenceImageBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller adds getRoot() where it needs it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReferenceImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the layout's own root is returned; the parent, when given, only shapes
    // its layout params.
    View root = inflater.inflate(R.layout.activity_reference_image, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ActivityReferenceImageBinding bind(@NonNull View rootView) {
    // Keeps the last id tried. A break leaves it on the first missing one, which the exception
    // then names.
    int id;
    missingId: {
      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.placeholderView;
      View placeholderView = ViewBindings.findChildViewById(rootView, id);
      if (placeholderView == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.llCrop;
      LinearLayout llCrop = ViewBindings.findChildViewById(rootView, id);
      if (llCrop == null) {
        break missingId;
      }

      id = R.id.llReplace;
      LinearLayout llReplace = ViewBindings.findChildViewById(rootView, id);
      if (llReplace == null) {
        break missingId;
      }

      // Reached only with all seven views found; the root must be a ConstraintLayout, or this cast
      // throws.
      return new ActivityReferenceImageBinding((ConstraintLayout) rootView, tvCancel, tvConfirm, placeholderView, imageView, recyclerView, llCrop, llReplace);
    }
    // Resource name of the missing id, used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
