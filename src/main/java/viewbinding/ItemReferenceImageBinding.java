/*
 * Holds the views of one item_reference_image tree: a FrameLayout root with two ImageViews, a
 * plain View and a TextView. inflate creates the tree, and bind resolves the four children in
 * declaration order before calling the private constructor, so every field is non-null on any
 * returned instance.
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
 * Binds item_reference_image.
 */
public final class ItemReferenceImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final View viewSelected;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final TextView tvLabel;

  private ItemReferenceImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCover, @NonNull View viewSelected, @NonNull ImageView ivCheck, @NonNull TextView tvLabel) {
    this.rootView = rootView;
    this.ivCover = ivCover;
    this.viewSelected = viewSelected;
    this.ivCheck = ivCheck;
    this.tvLabel = tvLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReferenceImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReferenceImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false. parent, when given, only shapes the root's layout
    // params, and the addView below does the attaching.
    View root = inflater.inflate(R.layout.item_reference_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ItemReferenceImageBinding bind(@NonNull View rootView) {
    int id;
    // The four lookups run in a fixed order. The first that returns null breaks out with id still
    // set to its value, so only that one name is reported.
    missingId: {
      id = R.id.iv_cover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

      id = R.id.viewSelected;
      View viewSelected = ViewBindings.findChildViewById(rootView, id);
      if (viewSelected == null) {
        break missingId;
      }

      id = R.id.ivCheck;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.tvLabel;
      TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvLabel == null) {
        break missingId;
      }

      // rootView is cast to FrameLayout here, so a root of any other type throws
      // ClassCastException even after every child was found.
      return new ItemReferenceImageBinding((FrameLayout) rootView, ivCover, viewSelected, ivCheck, tvLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
