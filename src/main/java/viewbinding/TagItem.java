/*
 * Holds the two required children of the dialog_agent_community_input layout under a LinearLayout
 * root. inflate creates the layout and passes it to bind, which looks up both views before
 * checking either and throws if one is absent.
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
import com.torrator.qingyan.home.component.FileOperateLayout;
import com.torrator.qingyan.view.input.AgentCommunityInputView;

/**
 * Binds dialog_agent_community_input, the community post sheet (community/AgentCommunityInputDialog):
 * the text/image input and, under it, the photo source panel.
 */
public final class TagItem implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;
  @NonNull
  public final AgentCommunityInputView inputView;
  @NonNull
  public final FileOperateLayout fileOptView;

  private TagItem(@NonNull LinearLayout rootView, @NonNull AgentCommunityInputView inputView,
      @NonNull FileOperateLayout fileOptView) {
    this.rootView = rootView;
    this.inputView = inputView;
    this.fileOptView = fileOptView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TagItem inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches. If attachToParent is true, the root is added to parent
   * afterwards, so parent must be non-null in that case.
   */
  @NonNull
  public static TagItem inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_agent_community_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TagItem bind(@NonNull View rootView) {
    // Both lookups run before the check, rather than stopping at the first miss.
    AgentCommunityInputView inputView = ViewBindings.findChildViewById(rootView, R.id.input_view);
    FileOperateLayout fileOptView = ViewBindings.findChildViewById(rootView, R.id.file_opt_view);
    if (inputView == null || fileOptView == null) {
      // When both views are missing, the ternary picks input_view because it tests inputView
      // first. file_opt_view is named only when inputView exists.
      String missingId = rootView.getResources().getResourceName(inputView == null ? R.id.input_view : R.id.file_opt_view);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast requires the layout root to be a LinearLayout.
    return new TagItem((LinearLayout) rootView, inputView, fileOptView);
  }
}
