package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds layout_share (a <merge> layout: inflate attaches it to the parent, which becomes the root).
 */
public final class LayoutShareBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout llShareAll;

  @NonNull
  public final ImageView ivShareCheck;

  @NonNull
  public final LinearLayout llShareMoment;

  @NonNull
  public final LinearLayout llShareWechat;

  @NonNull
  public final LinearLayout llShareImage;

  @NonNull
  public final LinearLayout llShareLink;

  private LayoutShareBinding(@NonNull View rootView, @NonNull LinearLayout llShareAll, @NonNull ImageView ivShareCheck, @NonNull LinearLayout llShareMoment, @NonNull LinearLayout llShareWechat, @NonNull LinearLayout llShareImage, @NonNull LinearLayout llShareLink) {
    this.rootView = rootView;
    this.llShareAll = llShareAll;
    this.ivShareCheck = ivShareCheck;
    this.llShareMoment = llShareMoment;
    this.llShareWechat = llShareWechat;
    this.llShareImage = llShareImage;
    this.llShareLink = llShareLink;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutShareBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.layout_share, parent);
    return bind(parent);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static LayoutShareBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.llShareAll;
      LinearLayout llShareAll = ViewBindings.findChildViewById(rootView, id);
      if (llShareAll == null) {
        break missingId;
      }

      id = R.id.ivShareCheck;
      ImageView ivShareCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivShareCheck == null) {
        break missingId;
      }

      id = R.id.llShareMoment;
      LinearLayout llShareMoment = ViewBindings.findChildViewById(rootView, id);
      if (llShareMoment == null) {
        break missingId;
      }

      id = R.id.llShareWechat;
      LinearLayout llShareWechat = ViewBindings.findChildViewById(rootView, id);
      if (llShareWechat == null) {
        break missingId;
      }

      id = R.id.llShareImage;
      LinearLayout llShareImage = ViewBindings.findChildViewById(rootView, id);
      if (llShareImage == null) {
        break missingId;
      }

      id = R.id.llShareLink;
      LinearLayout llShareLink = ViewBindings.findChildViewById(rootView, id);
      if (llShareLink == null) {
        break missingId;
      }

      return new LayoutShareBinding(rootView, llShareAll, ivShareCheck, llShareMoment, llShareWechat, llShareImage, llShareLink);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
