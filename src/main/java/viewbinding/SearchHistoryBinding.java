/*
 * Collects typed references to the sixteen required child views of the search_history layout under
 * a LinearLayout root, including a RecyclerView and the project's TagGroup. Both inflate overloads
 * lead into bind, which can also be used on a root inflated elsewhere. bind checks the ids one by
 * one in field order and builds the holder only when every view exists. The first id that resolves
 * to nothing causes an exception instead of a partly filled binding.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.tag.TagGroup;

/**
 * Binds search_history.
 */
public final class SearchHistoryBinding implements ViewBinding {
  /**
   * Root kept private and handed out by getRoot. bind casts it to LinearLayout only after all the
   * lookups have succeeded.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flSearchInput;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final ImageView ivClear;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final LinearLayout llSearchRecord;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ImageView ivDelete;

  /**
   * Typed as the project's TagGroup. The generic result of findChildViewById is assigned to this
   * type, so a view of another class under the same id fails with ClassCastException.
   */
  @NonNull
  public final TagGroup tagLayout;

  @NonNull
  public final RecyclerView rcvSearch;

  @NonNull
  public final FrameLayout flAbnormal;

  @NonNull
  public final LinearLayout llLoading;

  @NonNull
  public final ImageView ivLoading;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final TextView tvErrorRetry;

  @NonNull
  public final LinearLayout llEmpty;

  @NonNull
  public final TextView tvEmptyTips;

  private SearchHistoryBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flSearchInput, @NonNull EditText etInput, @NonNull ImageView ivClear, @NonNull TextView tvCancel, @NonNull LinearLayout llSearchRecord, @NonNull TextView tvTitle, @NonNull ImageView ivDelete, @NonNull TagGroup tagLayout, @NonNull RecyclerView rcvSearch, @NonNull FrameLayout flAbnormal, @NonNull LinearLayout llLoading, @NonNull ImageView ivLoading, @NonNull LinearLayout llError, @NonNull TextView tvErrorRetry, @NonNull LinearLayout llEmpty, @NonNull TextView tvEmptyTips) {
    this.rootView = rootView;
    this.flSearchInput = flSearchInput;
    this.etInput = etInput;
    this.ivClear = ivClear;
    this.tvCancel = tvCancel;
    this.llSearchRecord = llSearchRecord;
    this.tvTitle = tvTitle;
    this.ivDelete = ivDelete;
    this.tagLayout = tagLayout;
    this.rcvSearch = rcvSearch;
    this.flAbnormal = flAbnormal;
    this.llLoading = llLoading;
    this.ivLoading = ivLoading;
    this.llError = llError;
    this.tvErrorRetry = tvErrorRetry;
    this.llEmpty = llEmpty;
    this.tvEmptyTips = tvEmptyTips;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches. When a parent is given it supplies the root's layout params, and
   * attachToParent true adds the root afterwards, which requires a non-null parent.
   */
  @NonNull
  public static SearchHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static SearchHistoryBinding bind(@NonNull View rootView) {
    // Names the view being searched, so that after a break the throw reports exactly that id.
    int id;
    // The first null lookup breaks out here and skips the rest. For example, if both flAbnormal
    // and tvEmptyTips are absent, only flAbnormal is reported because it is checked earlier.
    missingId: {
      id = R.id.flSearchInput;
      FrameLayout flSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (flSearchInput == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.ivClear;
      ImageView ivClear = ViewBindings.findChildViewById(rootView, id);
      if (ivClear == null) {
        break missingId;
      }

      // The ids mix naming styles. This one is tv_cancel while the field is tvCancel, and the same
      // applies to iv_delete, ll_loading, iv_loading and tv_error_retry, so each lookup must use
      // the resource name exactly.
      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.llSearchRecord;
      LinearLayout llSearchRecord = ViewBindings.findChildViewById(rootView, id);
      if (llSearchRecord == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.iv_delete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.tagLayout;
      TagGroup tagLayout = ViewBindings.findChildViewById(rootView, id);
      if (tagLayout == null) {
        break missingId;
      }

      id = R.id.rcvSearch;
      RecyclerView rcvSearch = ViewBindings.findChildViewById(rootView, id);
      if (rcvSearch == null) {
        break missingId;
      }

      id = R.id.flAbnormal;
      FrameLayout flAbnormal = ViewBindings.findChildViewById(rootView, id);
      if (flAbnormal == null) {
        break missingId;
      }

      id = R.id.ll_loading;
      LinearLayout llLoading = ViewBindings.findChildViewById(rootView, id);
      if (llLoading == null) {
        break missingId;
      }

      id = R.id.iv_loading;
      ImageView ivLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivLoading == null) {
        break missingId;
      }

      id = R.id.llError;
      LinearLayout llError = ViewBindings.findChildViewById(rootView, id);
      if (llError == null) {
        break missingId;
      }

      id = R.id.tv_error_retry;
      TextView tvErrorRetry = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorRetry == null) {
        break missingId;
      }

      id = R.id.llEmpty;
      LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
      if (llEmpty == null) {
        break missingId;
      }

      id = R.id.tvEmptyTips;
      TextView tvEmptyTips = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTips == null) {
        break missingId;
      }

      // All sixteen lookups have succeeded by this point, so every argument is non-null.
      return new SearchHistoryBinding((LinearLayout) rootView, flSearchInput, etInput, ivClear, tvCancel, llSearchRecord, tvTitle, ivDelete, tagLayout, rcvSearch, flAbnormal, llLoading, ivLoading, llError, tvErrorRetry, llEmpty, tvEmptyTips);
    }
    // Converts the failing numeric id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
