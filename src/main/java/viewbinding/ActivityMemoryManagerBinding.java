/*
 * Holds typed references to the eight child views of the memory manager layout, found once by bind
 * and then read through the public final fields. Both inflate overloads inflate the layout and
 * hand its root to bind, so a layout lacking any listed id fails at inflation rather than later at
 * use. getRoot returns the ConstraintLayout that bind received.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds activity_memory_manager.
 */
public final class ActivityMemoryManagerBinding implements ViewBinding {
  /**
   * Private, unlike the child fields; callers reach it through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout layoutTitle;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivMemberSearch;

  @NonNull
  public final TextView tvMemoryClear;

  @NonNull
  public final ImageView ivMemorySaveState;

  @NonNull
  public final TextView tvMemoryLearn;

  @NonNull
  public final RecyclerView rvMemory;

  @NonNull
  public final TextView tvMemoryAdd;

  private ActivityMemoryManagerBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout layoutTitle, @NonNull ImageView ivBack, @NonNull ImageView ivMemberSearch, @NonNull TextView tvMemoryClear, @NonNull ImageView ivMemorySaveState, @NonNull TextView tvMemoryLearn, @NonNull RecyclerView rvMemory, @NonNull TextView tvMemoryAdd) {
    this.rootView = rootView;
    this.layoutTitle = layoutTitle;
    this.ivBack = ivBack;
    this.ivMemberSearch = ivMemberSearch;
    this.tvMemoryClear = tvMemoryClear;
    this.ivMemorySaveState = ivMemorySaveState;
    this.tvMemoryLearn = tvMemoryLearn;
    this.rvMemory = rvMemory;
    this.tvMemoryAdd = tvMemoryAdd;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMemoryManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater drops the root attributes that need a container's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemoryManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here: the parent only supplies layout params, and attaching is
    // done by addView below. With attachToParent true, a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_memory_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ActivityMemoryManagerBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any failed lookup jump past the return to the throw below, with id
    // still holding the id that was not found; the label and the later local variable can both be
    // named missingId because Java keeps labels apart from variables.
    missingId: {
      id = R.id.layout_title;
      // Lookups run in this order, so when several ids are missing, the first one here is the one
      // reported.
      ConstraintLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.ivMemberSearch;
      ImageView ivMemberSearch = ViewBindings.findChildViewById(rootView, id);
      if (ivMemberSearch == null) {
        break missingId;
      }

      id = R.id.tvMemoryClear;
      TextView tvMemoryClear = ViewBindings.findChildViewById(rootView, id);
      if (tvMemoryClear == null) {
        break missingId;
      }

      id = R.id.ivMemorySaveState;
      ImageView ivMemorySaveState = ViewBindings.findChildViewById(rootView, id);
      if (ivMemorySaveState == null) {
        break missingId;
      }

      id = R.id.tvMemoryLearn;
      TextView tvMemoryLearn = ViewBindings.findChildViewById(rootView, id);
      if (tvMemoryLearn == null) {
        break missingId;
      }

      id = R.id.rvMemory;
      RecyclerView rvMemory = ViewBindings.findChildViewById(rootView, id);
      if (rvMemory == null) {
        break missingId;
      }

      id = R.id.tvMemoryAdd;
      TextView tvMemoryAdd = ViewBindings.findChildViewById(rootView, id);
      if (tvMemoryAdd == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMemoryManagerBinding((ConstraintLayout) rootView, layoutTitle, ivBack, ivMemberSearch, tvMemoryClear, ivMemorySaveState, tvMemoryLearn, rvMemory, tvMemoryAdd);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
