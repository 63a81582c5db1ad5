/*
 * Gives typed access to full_screen_video, whose FrameLayout root holds a media3 PlayerView, a
 * LinearLayout and two TextViews. inflate builds the tree and hands it to bind. bind finds the
 * four views by id in order and either constructs the binding or throws for the first absent one.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds full_screen_video.
 */
public final class FullScreenVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvReturn;

  @NonNull
  public final LinearLayout llLoading;

  @NonNull
  public final TextView tvRetry;

  private FullScreenVideoBinding(@NonNull FrameLayout rootView, @NonNull PlayerView playerView, @NonNull TextView tvReturn, @NonNull LinearLayout llLoading, @NonNull TextView tvRetry) {
    this.rootView = rootView;
    this.playerView = playerView;
    this.tvReturn = tvReturn;
    this.llLoading = llLoading;
    this.tvRetry = tvRetry;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FullScreenVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent. The returned root is detached, and the caller must add it
    // to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FullScreenVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.full_screen_video, parent, false);
    if (attachToParent) {
      // This branch is the only place the root is attached, and parent must be non-null here.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static FullScreenVideoBinding bind(@NonNull View rootView) {
    int id;
    // When a lookup returns null, the break skips the constructor call and leaves id at the
    // failing id for the message below.
    missingId: {
      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvReturn;
      TextView tvReturn = ViewBindings.findChildViewById(rootView, id);
      if (tvReturn == null) {
        break missingId;
      }

      id = R.id.ll_loading;
      LinearLayout llLoading = ViewBindings.findChildViewById(rootView, id);
      if (llLoading == null) {
        break missingId;
      }

      id = R.id.tvRetry;
      TextView tvRetry = ViewBindings.findChildViewById(rootView, id);
      if (tvRetry == null) {
        break missingId;
      }

      return new FullScreenVideoBinding((FrameLayout) rootView, playerView, tvReturn, llLoading, tvRetry);
    }
    // Runs only after a break, turning the failing id into its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
