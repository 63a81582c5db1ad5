/*
 * Gives typed access to llj_call: a ConstraintLayout root with twenty views, including a media3
 * PlayerView, a ListView and two Lottie animation views, each exposed as a final field. The
 * inflate overloads produce the tree and pass it to bind. bind looks the views up one by one in
 * field order and constructs the binding only once every lookup succeeds. The first null lookup
 * aborts with an exception naming that id, so removing or renaming any of these ids in the layout
 * makes every inflate of this binding throw.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.torrator.qingyan.R;

/**
 * Binds llj_call.
 */
public final class LljCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bgView;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final View topGuideView;

  @NonNull
  public final ListView recyclerView;

  @NonNull
  public final ImageView ivQuit;

  @NonNull
  public final ImageView ivMusicSwitch;

  @NonNull
  public final ImageView ivMusicAnim;

  @NonNull
  public final ImageView ivLotteryAnim;

  @NonNull
  public final ImageView ivInitLoading;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvRetry;

  @NonNull
  public final TextView tvToast;

  @NonNull
  public final ImageView ivRecording;

  @NonNull
  public final TextView tvRecording;

  @NonNull
  public final View radioClickRegion;

  @NonNull
  public final View viewVoiceInput;

  @NonNull
  public final FrameLayout voiceButton;

  @NonNull
  public final ImageView voiceStatic;

  @NonNull
  public final LottieAnimationView voiceAnim;

  @NonNull
  public final LottieAnimationView waterAnim;

  private LljCallBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout bgView, @NonNull PlayerView playerView, @NonNull View topGuideView, @NonNull ListView recyclerView, @NonNull ImageView ivQuit, @NonNull ImageView ivMusicSwitch, @NonNull ImageView ivMusicAnim, @NonNull ImageView ivLotteryAnim, @NonNull ImageView ivInitLoading, @NonNull TextView tvError, @NonNull TextView tvRetry, @NonNull TextView tvToast, @NonNull ImageView ivRecording, @NonNull TextView tvRecording, @NonNull View radioClickRegion, @NonNull View viewVoiceInput, @NonNull FrameLayout voiceButton, @NonNull ImageView voiceStatic, @NonNull LottieAnimationView voiceAnim, @NonNull LottieAnimationView waterAnim) {
    this.rootView = rootView;
    this.bgView = bgView;
    this.playerView = playerView;
    this.topGuideView = topGuideView;
    this.recyclerView = recyclerView;
    this.ivQuit = ivQuit;
    this.ivMusicSwitch = ivMusicSwitch;
    this.ivMusicAnim = ivMusicAnim;
    this.ivLotteryAnim = ivLotteryAnim;
    this.ivInitLoading = ivInitLoading;
    this.tvError = tvError;
    this.tvRetry = tvRetry;
    this.tvToast = tvToast;
    this.ivRecording = ivRecording;
    this.tvRecording = tvRecording;
    this.radioClickRegion = radioClickRegion;
    this.viewVoiceInput = viewVoiceInput;
    this.voiceButton = voiceButton;
    this.voiceStatic = voiceStatic;
    this.voiceAnim = voiceAnim;
    this.waterAnim = waterAnim;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LljCallBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root comes back detached with its own layout_ attributes
    // unapplied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LljCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent without
    // attaching. Attaching, if requested, is done by the addView below and needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.llj_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static LljCallBinding bind(@NonNull View rootView) {
    int id;
    // Twenty steps each set id before their lookup, and the block exits at the first null. The
    // constructor at the end is therefore reached only with every local non-null. For example, if
    // only tvToast is absent, eleven lookups succeed, the twelfth breaks, and the exception names
    // R.id.tvToast.
    missingId: {
      id = R.id.bgView;
      FrameLayout bgView = ViewBindings.findChildViewById(rootView, id);
      if (bgView == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.topGuideView;
      View topGuideView = ViewBindings.findChildViewById(rootView, id);
      if (topGuideView == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      // findChildViewById returns the view through generic inference, so the ListView cast happens
      // on this assignment.
      ListView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.ivQuit;
      ImageView ivQuit = ViewBindings.findChildViewById(rootView, id);
      if (ivQuit == null) {
        break missingId;
      }

      id = R.id.ivMusicSwitch;
      ImageView ivMusicSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ivMusicSwitch == null) {
        break missingId;
      }

      id = R.id.ivMusicAnim;
      ImageView ivMusicAnim = ViewBindings.findChildViewById(rootView, id);
      if (ivMusicAnim == null) {
        break missingId;
      }

      id = R.id.ivLotteryAnim;
      ImageView ivLotteryAnim = ViewBindings.findChildViewById(rootView, id);
      if (ivLotteryAnim == null) {
        break missingId;
      }

      id = R.id.ivInitLoading;
      ImageView ivInitLoading = ViewBindings.findChildViewById(rootView, id);
      if (ivInitLoading == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvRetry;
      TextView tvRetry = ViewBindings.findChildViewById(rootView, id);
      if (tvRetry == null) {
        break missingId;
      }

      id = R.id.tvToast;
      TextView tvToast = ViewBindings.findChildViewById(rootView, id);
      if (tvToast == null) {
        break missingId;
      }

      id = R.id.ivRecording;
      ImageView ivRecording = ViewBindings.findChildViewById(rootView, id);
      if (ivRecording == null) {
        break missingId;
      }

      id = R.id.tvRecording;
      TextView tvRecording = ViewBindings.findChildViewById(rootView, id);
      if (tvRecording == null) {
        break missingId;
      }

      id = R.id.radioClickRegion;
      View radioClickRegion = ViewBindings.findChildViewById(rootView, id);
      if (radioClickRegion == null) {
        break missingId;
      }

      id = R.id.viewVoiceInput;
      View viewVoiceInput = ViewBindings.findChildViewById(rootView, id);
      if (viewVoiceInput == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      FrameLayout voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      id = R.id.voiceStatic;
      ImageView voiceStatic = ViewBindings.findChildViewById(rootView, id);
      if (voiceStatic == null) {
        break missingId;
      }

      id = R.id.voiceAnim;
      // The Lottie lookups behave like the rest: null on a missing id, ClassCastException on a
      // mismatched type.
      LottieAnimationView voiceAnim = ViewBindings.findChildViewById(rootView, id);
      if (voiceAnim == null) {
        break missingId;
      }

      id = R.id.waterAnim;
      LottieAnimationView waterAnim = ViewBindings.findChildViewById(rootView, id);
      if (waterAnim == null) {
        break missingId;
      }

      // Arguments follow the constructor's order. Several neighbours share the types ImageView,
      // TextView and View, so a reordering would compile and silently bind views to the wrong
      // fields.
      return new LljCallBinding((ConstraintLayout) rootView, bgView, playerView, topGuideView, recyclerView, ivQuit, ivMusicSwitch, ivMusicAnim, ivLotteryAnim, ivInitLoading, tvError, tvRetry, tvToast, ivRecording, tvRecording, radioClickRegion, viewVoiceInput, voiceButton, voiceStatic, voiceAnim, waterAnim);
    }
    // Builds the message from the resource name of whichever id broke the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
