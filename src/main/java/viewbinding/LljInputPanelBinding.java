/*
 * Binds the views of view_input_panel_llj, a layout inflated directly into a caller's parent.
 * inflate attaches the contents to parent and binds parent itself. getRoot therefore returns that
 * parent, and the nine id lookups search everything under it. bind throws a NullPointerException
 * naming the first id it cannot find, and builds the binding only when all nine are present.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.PromptSlotEditText;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LljInputPanelBinding implements ViewBinding {
  /**
   * The parent passed to inflate or bind. The ConstraintLayout from the layout is clRoot, which is
   * found by id and so is a descendant rather than this object.
   */
  @NonNull
  public final View rootView;

  @NonNull
  public final ConstraintLayout clRoot;

  @NonNull
  public final PromptSlotEditText etInput;

  @NonNull
  public final ImageView ivCall;

  @NonNull
  public final ImageView ivKeyboard;

  @NonNull
  public final ImageView ivSend;

  /**
   * A Lottie LottieAnimationView, so bind's cast needs the view with this id to be of that class.
   */
  @NonNull
  public final LottieAnimationView ivSieve;

  @NonNull
  public final ImageView ivVoice;

  @NonNull
  public final TextView tvPressInputArea;

  /**
   * A plain View; bind applies no cast, so only a missing id can make its lookup fail.
   */
  @NonNull
  public final View viewMask;

  public LljInputPanelBinding(@NonNull View rootView, @NonNull ConstraintLayout clRoot,
      @NonNull PromptSlotEditText etInput, @NonNull ImageView ivCall, @NonNull ImageView ivKeyboard,
      @NonNull ImageView ivSend, @NonNull LottieAnimationView ivSieve,
      @NonNull ImageView ivVoice, @NonNull TextView tvPressInputArea, @NonNull View viewMask) {
    this.rootView = rootView;
    this.clRoot = clRoot;
    this.etInput = etInput;
    this.ivCall = ivCall;
    this.ivKeyboard = ivKeyboard;
    this.ivSend = ivSend;
    this.ivSieve = ivSieve;
    this.ivVoice = ivVoice;
    this.tvPressInputArea = tvPressInputArea;
    this.viewMask = viewMask;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * No attach flag: the contents are always added to parent, so parent must be non-null, and each
   * call adds another copy.
   */
  @NonNull
  public static LljInputPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Throws with the message parent before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.view_input_panel_llj, parent);
    // inflate's return value is dropped and parent is bound, since parent now holds the layout's
    // views.
    return bind(parent);
  }

  /**
   * Works on any View whose descendants carry the nine ids, not only one produced by inflate
   * above.
   */
  @NonNull
  public static LljInputPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.clRoot;
      ConstraintLayout clRoot = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (clRoot == null) {
        break missingId;
      }

      id = R.id.etInput;
      PromptSlotEditText etInput = (PromptSlotEditText) ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.ivCall;
      ImageView ivCall = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivCall == null) {
        break missingId;
      }

      id = R.id.ivKeyboard;
      ImageView ivKeyboard = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivKeyboard == null) {
        break missingId;
      }

      id = R.id.ivSend;
      ImageView ivSend = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivSend == null) {
        break missingId;
      }

      id = R.id.ivSieve;
      LottieAnimationView ivSieve = (LottieAnimationView) ViewBindings.findChildViewById(rootView, id);
      if (ivSieve == null) {
        break missingId;
      }

      id = R.id.ivVoice;
      ImageView ivVoice = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivVoice == null) {
        break missingId;
      }

      id = R.id.tvPressInputArea;
      TextView tvPressInputArea = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPressInputArea == null) {
        break missingId;
      }

      id = R.id.viewMask;
      View viewMask = ViewBindings.findChildViewById(rootView, id);
      if (viewMask == null) {
        break missingId;
      }

      // rootView is stored uncast, so the root can be of any View type.
      return new LljInputPanelBinding(rootView, clRoot, etInput, ivCall, ivKeyboard, ivSend, ivSieve,
          ivVoice, tvPressInputArea, viewMask);
    }
    // Reached only via break, with id holding the failed lookup's id; getResourceName turns it
    // into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
