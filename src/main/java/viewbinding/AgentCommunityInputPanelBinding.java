/*
 * Binds the views of view_input_panel_agent_community, a layout inflated straight into an existing
 * parent rather than into a root of its own. inflate attaches the layout's contents to parent and
 * then calls bind on parent. The parent therefore becomes the binding's root, and the lookups
 * search everything under it. bind checks twelve ids in order and throws a NullPointerException
 * naming the first one not found.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.PromptSlotEditText;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AgentCommunityInputPanelBinding implements ViewBinding {
  /**
   * Typed as View because it is whatever parent was given to inflate or bind, not a view created
   * from the layout.
   */
  @NonNull
  public final View rootView;

  @NonNull
  public final PromptSlotEditText etSearch;

  @NonNull
  public final ImageView ivDel;

  @NonNull
  public final ImageView ivImgUpload;

  @NonNull
  public final ImageView ivInputLayout;

  @NonNull
  public final ImageView ivSelectPhoto;

  @NonNull
  public final ImageView ivUnfold;

  @NonNull
  public final ImageView ivUploadDel;

  @NonNull
  public final ProgressBar progressBarUpload;

  /**
   * Held as a LinearLayout, as is rlUploadError, while rlUploadProgress is a RelativeLayout; bind
   * casts each to exactly these classes.
   */
  @NonNull
  public final LinearLayout rlImgUpload;

  @NonNull
  public final LinearLayout rlUploadError;

  @NonNull
  public final RelativeLayout rlUploadProgress;

  /**
   * An ImageView, so bind's cast needs the view with id tv_send_btn to be one.
   */
  @NonNull
  public final ImageView tvSendBtn;

  /**
   * Takes the parent-derived root plus one argument per looked-up view and stores them without
   * checks.
   */
  public AgentCommunityInputPanelBinding(@NonNull View rootView,
      @NonNull PromptSlotEditText etSearch, @NonNull ImageView ivDel, @NonNull ImageView ivImgUpload,
      @NonNull ImageView ivInputLayout, @NonNull ImageView ivSelectPhoto,
      @NonNull ImageView ivUnfold, @NonNull ImageView ivUploadDel,
      @NonNull ProgressBar progressBarUpload, @NonNull LinearLayout rlImgUpload,
      @NonNull LinearLayout rlUploadError, @NonNull RelativeLayout rlUploadProgress,
      @NonNull ImageView tvSendBtn) {
    this.rootView = rootView;
    this.etSearch = etSearch;
    this.ivDel = ivDel;
    this.ivImgUpload = ivImgUpload;
    this.ivInputLayout = ivInputLayout;
    this.ivSelectPhoto = ivSelectPhoto;
    this.ivUnfold = ivUnfold;
    this.ivUploadDel = ivUploadDel;
    this.progressBarUpload = progressBarUpload;
    this.rlImgUpload = rlImgUpload;
    this.rlUploadError = rlUploadError;
    this.rlUploadProgress = rlUploadProgress;
    this.tvSendBtn = tvSendBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Has no attachToParent flag: the layout is always attached, which is why parent must be
   * non-null.
   */
  @NonNull
  public static AgentCommunityInputPanelBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Fails before inflating, with the message parent, so nothing is added to the view tree when
    // parent is null.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate with a non-null root attaches the contents to parent. Calling this
    // twice on one parent adds the contents twice, and bind then takes the first view found for
    // each id.
    inflater.inflate(R.layout.view_input_panel_agent_community, parent);
    // The value returned by inflate is ignored; binding parent makes getRoot return parent.
    return bind(parent);
  }

  /**
   * Usable directly on a parent whose children already came from this layout; the id lookups are
   * all that ties the binding to it.
   */
  @NonNull
  public static AgentCommunityInputPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.et_search;
      PromptSlotEditText etSearch = (PromptSlotEditText) ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.iv_del;
      ImageView ivDel = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivDel == null) {
        break missingId;
      }

      id = R.id.iv_img_upload;
      ImageView ivImgUpload = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivImgUpload == null) {
        break missingId;
      }

      id = R.id.iv_input_layout;
      ImageView ivInputLayout = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivInputLayout == null) {
        break missingId;
      }

      id = R.id.iv_select_photo;
      ImageView ivSelectPhoto = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivSelectPhoto == null) {
        break missingId;
      }

      id = R.id.iv_unfold;
      ImageView ivUnfold = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivUnfold == null) {
        break missingId;
      }

      id = R.id.iv_upload_del;
      ImageView ivUploadDel = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivUploadDel == null) {
        break missingId;
      }

      id = R.id.progress_bar_upload;
      ProgressBar progressBarUpload = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBarUpload == null) {
        break missingId;
      }

      id = R.id.rl_img_upload;
      LinearLayout rlImgUpload = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlImgUpload == null) {
        break missingId;
      }

      id = R.id.rl_upload_error;
      LinearLayout rlUploadError = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlUploadError == null) {
        break missingId;
      }

      id = R.id.rl_upload_progress;
      RelativeLayout rlUploadProgress = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (rlUploadProgress == null) {
        break missingId;
      }

      id = R.id.tv_send_btn;
      ImageView tvSendBtn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (tvSendBtn == null) {
        break missingId;
      }

      // rootView is passed uncast, so any View with the required descendants is accepted as the
      // root.
      return new AgentCommunityInputPanelBinding(rootView, etSearch, ivDel, ivImgUpload,
          ivInputLayout, ivSelectPhoto, ivUnfold, ivUploadDel, progressBarUpload, rlImgUpload,
          rlUploadError, rlUploadProgress, tvSendBtn);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
