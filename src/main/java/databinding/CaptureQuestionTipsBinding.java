/*
 * Gives typed access to the capture_question_tips layout, whose only bound view is the app's web
 * view under amWebView. inflate builds the tree and bind finds that view, pairing it with the
 * FrameLayout root that getRoot returns. bind throws if the id is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.webview.AMWebview;

/**
 * Binds capture_question_tips.
 */
public final class CaptureQuestionTipsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Must be the app's web view class or a subclass; any other view under this id fails the cast in
   * bind.
   */
  @NonNull
  public final AMWebview amWebView;

  private CaptureQuestionTipsBinding(@NonNull FrameLayout rootView, @NonNull AMWebview amWebView) {
    this.rootView = rootView;
    this.amWebView = amWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptureQuestionTipsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptureQuestionTipsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the returned view is the layout root; attaching happens below, and
    // only when asked.
    View root = inflater.inflate(R.layout.capture_question_tips, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static CaptureQuestionTipsBinding bind(@NonNull View rootView) {
    // The one id looked up; when it is missing, this is the name the exception reports.
    int id;
    missingId: {
      id = R.id.amWebView;
      AMWebview amWebView = ViewBindings.findChildViewById(rootView, id);
      if (amWebView == null) {
        break missingId;
      }

      // Reached only when the web view was found; the root must be a FrameLayout, or this cast
      // throws.
      return new CaptureQuestionTipsBinding((FrameLayout) rootView, amWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
