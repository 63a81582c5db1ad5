/*
 * Gives typed access to item_search_history: a LinearLayout root with two ImageViews and four
 * TextViews exposed as final fields. The two inflate overloads funnel into bind, which performs
 * six id lookups in sequence and builds the instance only after all of them succeed. Otherwise it
 * throws NullPointerException carrying the resource name of the first id that came back null. bind
 * also works on a tree inflated elsewhere, as long as these ids sit beneath a LinearLayout root.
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
 * Binds item_search_history.
 */
public final class ItemSearchHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivUnread;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvRelativeTips;

  private ItemSearchHistoryBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar, @NonNull ImageView ivUnread, @NonNull TextView tvTitle, @NonNull TextView tvContent, @NonNull TextView tvTime, @NonNull TextView tvRelativeTips) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivUnread = ivUnread;
    this.tvTitle = tvTitle;
    this.tvContent = tvContent;
    this.tvTime = tvTime;
    this.tvRelativeTips = tvRelativeTips;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search_history, parent, false);
    // The inflate call above did not attach the root, so this is the only place it joins parent,
    // and parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ItemSearchHistoryBinding bind(@NonNull View rootView) {
    int id;
    // For example, with ivAvatar, iv_unread and tvTitle present but tvContent absent, the fourth
    // step breaks with id equal to R.id.tvContent. tvTime and tvRelativeTips are then never
    // searched.
    missingId: {
      id = R.id.ivAvatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.iv_unread;
      ImageView ivUnread = ViewBindings.findChildViewById(rootView, id);
      if (ivUnread == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvRelativeTips;
      TextView tvRelativeTips = ViewBindings.findChildViewById(rootView, id);
      if (tvRelativeTips == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. The ImageViews share one type and
      // the TextViews another, so swapped arguments would still compile and bind views to the
      // wrong fields.
      return new ItemSearchHistoryBinding((LinearLayout) rootView, ivAvatar, ivUnread, tvTitle, tvContent, tvTime, tvRelativeTips);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
