/*
 * Gives typed access to the views of the points_consume_mode layout, whose root is a FrameLayout.
 * The inflate overloads create the layout and hand its root to bind, and bind can also be called
 * on a root inflated elsewhere. bind finds the nine child views in a fixed order and fails on the
 * first missing one before any object is built.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds points_consume_mode.
 */
public final class PointsConsumeModeBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot as a FrameLayout. bind casts to that type only after all
   * lookups succeed.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout pageContainer;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView titleIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout noticeContainer;

  @NonNull
  public final ImageView noticeIcon;

  @NonNull
  public final TextView noticeText;

  @NonNull
  public final LinearLayout cardContainer;

  @NonNull
  public final LinearLayout optionsLayout;

  private PointsConsumeModeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout pageContainer, @NonNull ImageView backButton, @NonNull ImageView titleIcon, @NonNull TextView titleText, @NonNull LinearLayout noticeContainer, @NonNull ImageView noticeIcon, @NonNull TextView noticeText, @NonNull LinearLayout cardContainer, @NonNull LinearLayout optionsLayout) {
    this.rootView = rootView;
    this.pageContainer = pageContainer;
    this.backButton = backButton;
    this.titleIcon = titleIcon;
    this.titleText = titleText;
    this.noticeContainer = noticeContainer;
    this.noticeIcon = noticeIcon;
    this.noticeText = noticeText;
    this.cardContainer = cardContainer;
    this.optionsLayout = optionsLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PointsConsumeModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so parent only shapes the root's layout params. If
   * attachToParent is true, the root is added by hand afterwards, so parent must then be non-null.
   */
  @NonNull
  public static PointsConsumeModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.points_consume_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static PointsConsumeModeBinding bind(@NonNull View rootView) {
    // Tracks the id currently being looked up so the throw below can name the one that failed.
    int id;
    // Each null lookup breaks out of this block and skips the constructor call. For example, with
    // pageContainer present but backButton absent, id still holds backButton when control reaches
    // the throw, and the remaining seven ids are never searched.
    missingId: {
      id = R.id.pageContainer;
      LinearLayout pageContainer = ViewBindings.findChildViewById(rootView, id);
      if (pageContainer == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.titleIcon;
      ImageView titleIcon = ViewBindings.findChildViewById(rootView, id);
      if (titleIcon == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.noticeContainer;
      LinearLayout noticeContainer = ViewBindings.findChildViewById(rootView, id);
      if (noticeContainer == null) {
        break missingId;
      }

      id = R.id.noticeIcon;
      ImageView noticeIcon = ViewBindings.findChildViewById(rootView, id);
      if (noticeIcon == null) {
        break missingId;
      }

      id = R.id.noticeText;
      TextView noticeText = ViewBindings.findChildViewById(rootView, id);
      if (noticeText == null) {
        break missingId;
      }

      id = R.id.cardContainer;
      LinearLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.optionsLayout;
      LinearLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view, so no argument is null and the root must
      // be a FrameLayout for the cast to pass.
      return new PointsConsumeModeBinding((FrameLayout) rootView, pageContainer, backButton, titleIcon, titleText, noticeContainer, noticeIcon, noticeText, cardContainer, optionsLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
