/*
 * Gives typed access to the capture_example_dialog layout. inflate builds the tree and bind finds
 * the close button, title, example image and capture button by id. The binding holds them in final
 * fields with the LinearLayout root that getRoot returns. A missing id makes bind throw, naming
 * that id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds capture_example_dialog.
 */
public final class CaptureExampleDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed fields are assigned from generic lookups, so a view of another class under this id fails
   * with ClassCastException in bind.
   */
  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvTitle;

  /**
   * Bound from the id iv_image, whose spelling differs from the field name.
   */
  @NonNull
  public final ImageView ivImage;

  @NonNull
  public final ImageView ivCapture;

  private CaptureExampleDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivClose, @NonNull TextView tvTitle, @NonNull ImageView ivImage, @NonNull ImageView ivCapture) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.tvTitle = tvTitle;
    this.ivImage = ivImage;
    this.ivCapture = ivCapture;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptureExampleDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptureExampleDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the result is the layout's root; the parent, if any, only supplies layout
    // params before the explicit addView.
    View root = inflater.inflate(R.layout.capture_example_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static CaptureExampleDialogBinding bind(@NonNull View rootView) {
    // Remembers the last id tried, so after a break it holds the first absent one.
    int id;
    missingId: {
      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.iv_image;
      ImageView ivImage = ViewBindings.findChildViewById(rootView, id);
      if (ivImage == null) {
        break missingId;
      }

      id = R.id.ivCapture;
      ImageView ivCapture = ViewBindings.findChildViewById(rootView, id);
      if (ivCapture == null) {
        break missingId;
      }

      // Only reached when all four views exist; the root must be a LinearLayout, or this cast
      // throws.
      return new CaptureExampleDialogBinding((LinearLayout) rootView, ivClose, tvTitle, ivImage, ivCapture);
    }
    // Converts the id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
