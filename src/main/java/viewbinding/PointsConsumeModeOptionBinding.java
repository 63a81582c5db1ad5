/*
 * Binds the points_consume_mode_option layout, a LinearLayout root with four required children,
 * into a holder that does not change after construction. inflate creates the views and calls bind,
 * which looks the children up in order and throws for the first one that is absent.
 */
package viewbinding;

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
 * Binds points_consume_mode_option.
 */
public final class PointsConsumeModeOptionBinding implements ViewBinding {
  /**
   * Exposed through getRoot typed as LinearLayout. The cast in bind requires the layout root to be
   * a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout optionLayout;

  @NonNull
  public final ImageView optionIcon;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final ImageView checkIcon;

  private PointsConsumeModeOptionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout optionLayout, @NonNull ImageView optionIcon, @NonNull TextView nameText, @NonNull ImageView checkIcon) {
    this.rootView = rootView;
    this.optionLayout = optionLayout;
    this.optionIcon = optionIcon;
    this.nameText = nameText;
    this.checkIcon = checkIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PointsConsumeModeOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Never attaches during inflation. If attachToParent is true, the root is added to parent
   * afterwards, so parent cannot be null in that case.
   */
  @NonNull
  public static PointsConsumeModeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.points_consume_mode_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static PointsConsumeModeOptionBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup leaves id set to that view and breaks to the throw. For example, if
    // optionIcon is missing, the error names optionIcon, and nameText and checkIcon are never
    // searched.
    missingId: {
      id = R.id.optionLayout;
      LinearLayout optionLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionLayout == null) {
        break missingId;
      }

      id = R.id.optionIcon;
      ImageView optionIcon = ViewBindings.findChildViewById(rootView, id);
      if (optionIcon == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.checkIcon;
      ImageView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      return new PointsConsumeModeOptionBinding((LinearLayout) rootView, optionLayout, optionIcon, nameText, checkIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
