/*
 * Holds the top view and RecyclerView of the captured-list merge layout. Because the layout's
 * views become children of the given parent, inflate requires a parent and binds against that
 * parent, which then serves as root.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds captured_list (a <merge> layout: inflate attaches it to the parent, which becomes the root).
 */
public final class CapturedListBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View topView;

  @NonNull
  public final RecyclerView recyclerView;

  private CapturedListBinding(@NonNull View rootView, @NonNull View topView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.topView = topView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CapturedListBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Explicit null check for Java callers that ignore @NonNull; a merge layout cannot be inflated
    // without a parent to merge into.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.captured_list, parent);
    // Binds against parent rather than an inflated root, since the merged children are added
    // directly to parent and parent is what getRoot returns.
    return bind(parent);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static CapturedListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.topView;
      View topView = ViewBindings.findChildViewById(rootView, id);
      if (topView == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // No cast: the root stays a plain View, so any parent type works.
      return new CapturedListBinding(rootView, topView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
