/*
 * Wraps an inflated file_operate_layout tree in an object that holds its root LinearLayout and
 * five LinearLayout children as fields, so callers don't repeat lookups. The inflate methods build
 * the view tree and pass it to bind. bind resolves each child once and constructs the instance,
 * and it can also be called directly on a tree inflated elsewhere. All fields are final and are
 * set once by the private constructor.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds file_operate_layout.
 */
public final class FileOperateLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llAlbum;

  @NonNull
  public final LinearLayout llPhoto;

  @NonNull
  public final LinearLayout llFile;

  @NonNull
  public final LinearLayout llFileWx;

  @NonNull
  public final LinearLayout llCloudKnowledge;

  private FileOperateLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llAlbum, @NonNull LinearLayout llPhoto, @NonNull LinearLayout llFile, @NonNull LinearLayout llFileWx, @NonNull LinearLayout llCloudKnowledge) {
    this.rootView = rootView;
    this.llAlbum = llAlbum;
    this.llPhoto = llPhoto;
    this.llFile = llFile;
    this.llFileWx = llFileWx;
    this.llCloudKnowledge = llCloudKnowledge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileOperateLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileOperateLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching, so parent only supplies layout
    // params and the addView below does the attaching. When attachToParent is true, parent must be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.file_operate_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static FileOperateLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump past the constructor to the throw below. id
    // always holds the id of the lookup that just ran, so after a break it names the missing view.
    // For example, if llAlbum and ll_photo resolve but llFile does not, id equals R.id.llFile when
    // the block exits.
    missingId: {
      id = R.id.llAlbum;
      LinearLayout llAlbum = ViewBindings.findChildViewById(rootView, id);
      if (llAlbum == null) {
        break missingId;
      }

      id = R.id.ll_photo;
      LinearLayout llPhoto = ViewBindings.findChildViewById(rootView, id);
      if (llPhoto == null) {
        break missingId;
      }

      id = R.id.llFile;
      LinearLayout llFile = ViewBindings.findChildViewById(rootView, id);
      if (llFile == null) {
        break missingId;
      }

      id = R.id.llFileWx;
      LinearLayout llFileWx = ViewBindings.findChildViewById(rootView, id);
      if (llFileWx == null) {
        break missingId;
      }

      id = R.id.llCloudKnowledge;
      LinearLayout llCloudKnowledge = ViewBindings.findChildViewById(rootView, id);
      if (llCloudKnowledge == null) {
        break missingId;
      }

      // Reached only when all five lookups returned non-null.
      return new FileOperateLayoutBinding((LinearLayout) rootView, llAlbum, llPhoto, llFile, llFileWx, llCloudKnowledge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
