/*
 * Holds typed references to the views of the modify_info layout so callers can use them without
 * doing their own lookups. Both inflate overloads create the layout and pass its root to bind, and
 * a caller can also hand bind a root that was inflated elsewhere. bind looks up the required ids
 * in a fixed order and builds the object only once all nineteen child views are found. After
 * construction the instance does not change, and getRoot returns the ConstraintLayout those fields
 * sit under.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds modify_info.
 */
public final class ModifyInfoBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot. bind casts the
   * root to ConstraintLayout only after every lookup has succeeded, so a root of another type
   * fails there with ClassCastException rather than NullPointerException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView blurImage;

  @NonNull
  public final View blurLayer;

  @NonNull
  public final LinearLayout topContainer;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView saveButton;

  @NonNull
  public final LinearLayout formContainer;

  @NonNull
  public final EditText nicknameInput;

  @NonNull
  public final ImageView clearIcon;

  @NonNull
  public final LinearLayout maleButton;

  @NonNull
  public final ImageView maleIcon;

  @NonNull
  public final TextView maleText;

  @NonNull
  public final LinearLayout femaleButton;

  @NonNull
  public final ImageView femaleIcon;

  @NonNull
  public final TextView femaleText;

  @NonNull
  public final LinearLayout secrecyButton;

  @NonNull
  public final ImageView secrecyIcon;

  @NonNull
  public final TextView secrecyText;

  @NonNull
  public final FrameLayout loadingMask;

  @NonNull
  public final ImageView loadingIcon;

  /**
   * Only bind calls this, and only after every view was found, so no argument is null. All fields
   * are final and set once here.
   */
  private ModifyInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView blurImage, @NonNull View blurLayer, @NonNull LinearLayout topContainer, @NonNull ImageView closeButton, @NonNull TextView saveButton, @NonNull LinearLayout formContainer, @NonNull EditText nicknameInput, @NonNull ImageView clearIcon, @NonNull LinearLayout maleButton, @NonNull ImageView maleIcon, @NonNull TextView maleText, @NonNull LinearLayout femaleButton, @NonNull ImageView femaleIcon, @NonNull TextView femaleText, @NonNull LinearLayout secrecyButton, @NonNull ImageView secrecyIcon, @NonNull TextView secrecyText, @NonNull FrameLayout loadingMask, @NonNull ImageView loadingIcon) {
    this.rootView = rootView;
    this.blurImage = blurImage;
    this.blurLayer = blurLayer;
    this.topContainer = topContainer;
    this.closeButton = closeButton;
    this.saveButton = saveButton;
    this.formContainer = formContainer;
    this.nicknameInput = nicknameInput;
    this.clearIcon = clearIcon;
    this.maleButton = maleButton;
    this.maleIcon = maleIcon;
    this.maleText = maleText;
    this.femaleButton = femaleButton;
    this.femaleIcon = femaleIcon;
    this.femaleText = femaleText;
    this.secrecyButton = secrecyButton;
    this.secrecyIcon = secrecyIcon;
    this.secrecyText = secrecyText;
    this.loadingMask = loadingMask;
    this.loadingIcon = loadingIcon;
  }

  /**
   * Declared with the narrower ConstraintLayout return type, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a parent and is not attached
   * anywhere.
   */
  @NonNull
  public static ModifyInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is never allowed to attach, so parent only supplies the root's layout params.
   * When attachToParent is true, the root is added afterwards with addView, which requires parent
   * to be non-null.
   */
  @NonNull
  public static ModifyInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.modify_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs on the new root in both cases, so a layout that lacks a required id fails here as
    // well.
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ModifyInfoBinding bind(@NonNull View rootView) {
    // Holds the id tried most recently. When a lookup fails, control leaves the block with id
    // still set to that view, and that is the id the message names.
    int id;
    // Labeled block: each break jumps past the return to the throw, so no lookup runs after the
    // first miss. For example, if both blurLayer and loadingIcon are absent, only blurLayer is
    // reported because it is checked second.
    missingId: {
      id = R.id.blurImage;
      ImageView blurImage = ViewBindings.findChildViewById(rootView, id);
      if (blurImage == null) {
        break missingId;
      }

      id = R.id.blurLayer;
      View blurLayer = ViewBindings.findChildViewById(rootView, id);
      if (blurLayer == null) {
        break missingId;
      }

      id = R.id.topContainer;
      LinearLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.saveButton;
      TextView saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.formContainer;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.nicknameInput;
      EditText nicknameInput = ViewBindings.findChildViewById(rootView, id);
      if (nicknameInput == null) {
        break missingId;
      }

      id = R.id.clearIcon;
      ImageView clearIcon = ViewBindings.findChildViewById(rootView, id);
      if (clearIcon == null) {
        break missingId;
      }

      id = R.id.maleButton;
      LinearLayout maleButton = ViewBindings.findChildViewById(rootView, id);
      if (maleButton == null) {
        break missingId;
      }

      id = R.id.maleIcon;
      ImageView maleIcon = ViewBindings.findChildViewById(rootView, id);
      if (maleIcon == null) {
        break missingId;
      }

      id = R.id.maleText;
      TextView maleText = ViewBindings.findChildViewById(rootView, id);
      if (maleText == null) {
        break missingId;
      }

      id = R.id.femaleButton;
      LinearLayout femaleButton = ViewBindings.findChildViewById(rootView, id);
      if (femaleButton == null) {
        break missingId;
      }

      id = R.id.femaleIcon;
      ImageView femaleIcon = ViewBindings.findChildViewById(rootView, id);
      if (femaleIcon == null) {
        break missingId;
      }

      id = R.id.femaleText;
      TextView femaleText = ViewBindings.findChildViewById(rootView, id);
      if (femaleText == null) {
        break missingId;
      }

      id = R.id.secrecyButton;
      LinearLayout secrecyButton = ViewBindings.findChildViewById(rootView, id);
      if (secrecyButton == null) {
        break missingId;
      }

      id = R.id.secrecyIcon;
      ImageView secrecyIcon = ViewBindings.findChildViewById(rootView, id);
      if (secrecyIcon == null) {
        break missingId;
      }

      id = R.id.secrecyText;
      TextView secrecyText = ViewBindings.findChildViewById(rootView, id);
      if (secrecyText == null) {
        break missingId;
      }

      // The resource id here is loading_mask while the field is loadingMask. Renaming either one
      // means updating this lookup.
      id = R.id.loading_mask;
      FrameLayout loadingMask = ViewBindings.findChildViewById(rootView, id);
      if (loadingMask == null) {
        break missingId;
      }

      id = R.id.loadingIcon;
      ImageView loadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (loadingIcon == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned views. The cast assumes the layout's root
      // is a ConstraintLayout.
      return new ModifyInfoBinding((ConstraintLayout) rootView, blurImage, blurLayer, topContainer, closeButton, saveButton, formContainer, nicknameInput, clearIcon, maleButton, maleIcon, maleText, femaleButton, femaleIcon, femaleText, secrecyButton, secrecyIcon, secrecyText, loadingMask, loadingIcon);
    }
    // getResourceName turns the numeric id into its full resource name (package, type and entry),
    // which tells the reader far more in the crash message than the number would.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
