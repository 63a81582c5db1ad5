/*
 * Wraps the activity_agent_community layout, whose root is itself the AMWebview, so the binding
 * holds only that root and bind performs no child lookups.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;

import androidx.viewbinding.ViewBinding;

public final class AgentCommunityBinding implements ViewBinding {
  @NonNull
  public final AMWebview rootView;

  public AgentCommunityBinding(@NonNull AMWebview rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AMWebview getRoot() {
    return rootView;
  }

  @NonNull
  public static AgentCommunityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AgentCommunityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching is done with addView when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_agent_community, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AgentCommunityBinding bind(@NonNull View rootView) {
    // A null root fails here with the message rootView; a root of another type fails the cast
    // below with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new AgentCommunityBinding((AMWebview) rootView);
  }
}
