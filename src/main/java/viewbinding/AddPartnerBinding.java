/*
 * Gives typed, final references to the views of the activity_add_partner layout, so callers need
 * no view lookups of their own. Either inflate overload creates the layout and hands its root to
 * bind. bind can also be called directly on a root inflated elsewhere. It looks up each required
 * id in a fixed order under that root and passes the results to the constructor. A lookup that
 * returns null stops bind and becomes a NullPointerException naming that id, so a finished binding
 * never holds a null view. The root ConstraintLayout is stored twice, as rootView and rootLayout.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.torrator.qingyan.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Every field is final and set once by the constructor, so one instance describes one inflated
 * tree; views inflated again need a new call to bind.
 */
public final class AddPartnerBinding implements ViewBinding {
  @NonNull
  public final LinearLayout bottomBar;

  /**
   * Held as a LinearLayout, so bind's cast requires the view with this id to be exactly that kind
   * of layout.
   */
  @NonNull
  public final LinearLayout btnSubmit;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout costRow;

  @NonNull
  public final LinearLayout failedContent;

  @NonNull
  public final LinearLayout failedLayout;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivCostIcon;

  @NonNull
  public final ImageView ivFailed;

  @NonNull
  public final ImageView ivNetworkError;

  @NonNull
  public final ImageView ivRoleImage;

  @NonNull
  public final LinearLayout networkErrorLayout;

  /**
   * progressBar and progressSubmit are separate ids, each looked up and cast to ProgressBar on its
   * own.
   */
  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressSubmit;

  /**
   * This is android.widget.GridLayout, as imported, so the view with this id must be of that class
   * for bind's cast to pass.
   */
  @NonNull
  public final GridLayout roleChipGrid;

  @NonNull
  public final CardView roleDetailCard;

  /**
   * Root of the layout and the value of getRoot; bind passes the same object here and to
   * rootLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Not found by id: bind casts the root itself, so this is the same reference as rootView.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * androidx NestedScrollView, so a view of another scroll class with this id would fail bind's
   * cast.
   */
  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Held as an ImageView, so bind's cast needs the view with this id to be an ImageView; the same
   * holds for tvEditName and tvRefresh.
   */
  @NonNull
  public final ImageView tvClose;

  @NonNull
  public final TextView tvCost;

  @NonNull
  public final ImageView tvEditName;

  @NonNull
  public final TextView tvFailedText;

  @NonNull
  public final TextView tvIntro;

  @NonNull
  public final TextView tvNetworkErrorText;

  @NonNull
  public final TextView tvNetworkRetry;

  @NonNull
  public final TextView tvPartnerName;

  @NonNull
  public final ImageView tvRefresh;

  @NonNull
  public final TextView tvRetry;

  @NonNull
  public final TextView tvRoleDesc;

  @NonNull
  public final TextView tvRoleTitle;

  @NonNull
  public final TextView tvSubmit;

  @NonNull
  public final TextView tvTitle;

  public AddPartnerBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull LinearLayout btnSubmit, @NonNull LinearLayout contentLayout,
      @NonNull LinearLayout costRow, @NonNull LinearLayout failedContent,
      @NonNull LinearLayout failedLayout, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivCostIcon, @NonNull ImageView ivFailed,
      @NonNull ImageView ivNetworkError, @NonNull ImageView ivRoleImage,
      @NonNull LinearLayout networkErrorLayout, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressSubmit, @NonNull GridLayout roleChipGrid,
      @NonNull CardView roleDetailCard, @NonNull ConstraintLayout rootLayout,
      @NonNull NestedScrollView scrollView,
      @NonNull LinearLayout topBar, @NonNull ImageView tvClose, @NonNull TextView tvCost,
      @NonNull ImageView tvEditName, @NonNull TextView tvFailedText, @NonNull TextView tvIntro,
      @NonNull TextView tvNetworkErrorText, @NonNull TextView tvNetworkRetry,
      @NonNull TextView tvPartnerName, @NonNull ImageView tvRefresh, @NonNull TextView tvRetry,
      @NonNull TextView tvRoleDesc, @NonNull TextView tvRoleTitle, @NonNull TextView tvSubmit,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnSubmit = btnSubmit;
    this.contentLayout = contentLayout;
    this.costRow = costRow;
    this.failedContent = failedContent;
    this.failedLayout = failedLayout;
    this.ivAvatar = ivAvatar;
    this.ivCostIcon = ivCostIcon;
    this.ivFailed = ivFailed;
    this.ivNetworkError = ivNetworkError;
    this.ivRoleImage = ivRoleImage;
    this.networkErrorLayout = networkErrorLayout;
    this.progressBar = progressBar;
    this.progressSubmit = progressSubmit;
    this.roleChipGrid = roleChipGrid;
    this.roleDetailCard = roleDetailCard;
    this.rootLayout = rootLayout;
    this.scrollView = scrollView;
    this.topBar = topBar;
    this.tvClose = tvClose;
    this.tvCost = tvCost;
    this.tvEditName = tvEditName;
    this.tvFailedText = tvFailedText;
    this.tvIntro = tvIntro;
    this.tvNetworkErrorText = tvNetworkErrorText;
    this.tvNetworkRetry = tvNetworkRetry;
    this.tvPartnerName = tvPartnerName;
    this.tvRefresh = tvRefresh;
    this.tvRetry = tvRetry;
    this.tvRoleDesc = tvRoleDesc;
    this.tvRoleTitle = tvRoleTitle;
    this.tvSubmit = tvSubmit;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout root, a narrower type than the View that ViewBinding declares.
    return rootView;
  }

  @NonNull
  public static AddPartnerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout params are not applied and the root is not
    // attached; the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddPartnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attachToParent is true, so parent only supplies
    // layout params here and the attach happens below.
    View root = inflater.inflate(R.layout.activity_add_partner, parent, false);
    // With attachToParent true and a null parent, this fails with NullPointerException on addView,
    // after inflation has already run.
    if (attachToParent) {
      // Adding the root by hand means bind always receives the inflated root, not the parent that
      // a true attach flag in inflate would have returned.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in the order written below, so when several views are missing only the first is
   * reported; with btnSubmit and tvTitle both absent, the message names btnSubmit. Nothing is
   * stored until every lookup succeeds.
   */
  @NonNull
  public static AddPartnerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id whose lookup
      // failed.
      id = R.id.bottomBar;
      // A null result from ViewBindings.a counts as missing. A view of another type fails the cast with
      // ClassCastException instead of reaching the message below.
      LinearLayout bottomBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      // None of these checks is optional, so removing any one of these views from the layout makes
      // every call to bind throw.
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      LinearLayout btnSubmit = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.costRow;
      LinearLayout costRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (costRow == null) {
        break missingId;
      }

      id = R.id.failedContent;
      LinearLayout failedContent = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (failedContent == null) {
        break missingId;
      }

      id = R.id.failedLayout;
      LinearLayout failedLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (failedLayout == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ImageView ivAvatar = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivCostIcon;
      ImageView ivCostIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivCostIcon == null) {
        break missingId;
      }

      id = R.id.ivFailed;
      ImageView ivFailed = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivFailed == null) {
        break missingId;
      }

      id = R.id.ivNetworkError;
      ImageView ivNetworkError = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivNetworkError == null) {
        break missingId;
      }

      id = R.id.ivRoleImage;
      ImageView ivRoleImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivRoleImage == null) {
        break missingId;
      }

      id = R.id.networkErrorLayout;
      LinearLayout networkErrorLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (networkErrorLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressSubmit;
      ProgressBar progressSubmit = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressSubmit == null) {
        break missingId;
      }

      id = R.id.roleChipGrid;
      GridLayout roleChipGrid = (GridLayout) ViewBindings.findChildViewById(rootView, id);
      if (roleChipGrid == null) {
        break missingId;
      }

      id = R.id.roleDetailCard;
      CardView roleDetailCard = (CardView) ViewBindings.findChildViewById(rootView, id);
      if (roleDetailCard == null) {
        break missingId;
      }

      // The root is cast rather than looked up. If it is not a ConstraintLayout, this throws
      // ClassCastException, and only after the sixteen lookups above have all succeeded.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvClose;
      ImageView tvClose = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tvCost;
      TextView tvCost = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvCost == null) {
        break missingId;
      }

      id = R.id.tvEditName;
      ImageView tvEditName = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (tvEditName == null) {
        break missingId;
      }

      id = R.id.tvFailedText;
      TextView tvFailedText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvFailedText == null) {
        break missingId;
      }

      id = R.id.tvIntro;
      TextView tvIntro = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvIntro == null) {
        break missingId;
      }

      id = R.id.tvNetworkErrorText;
      TextView tvNetworkErrorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkErrorText == null) {
        break missingId;
      }

      id = R.id.tvNetworkRetry;
      TextView tvNetworkRetry = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkRetry == null) {
        break missingId;
      }

      id = R.id.tvPartnerName;
      TextView tvPartnerName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvPartnerName == null) {
        break missingId;
      }

      id = R.id.tvRefresh;
      ImageView tvRefresh = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (tvRefresh == null) {
        break missingId;
      }

      id = R.id.tvRetry;
      TextView tvRetry = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvRetry == null) {
        break missingId;
      }

      id = R.id.tvRoleDesc;
      TextView tvRoleDesc = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvRoleDesc == null) {
        break missingId;
      }

      id = R.id.tvRoleTitle;
      TextView tvRoleTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvRoleTitle == null) {
        break missingId;
      }

      id = R.id.tvSubmit;
      TextView tvSubmit = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvSubmit == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // rootLayout is passed twice, once as the rootView argument and once in the rootLayout slot,
      // so both fields refer to the same view.
      return new AddPartnerBinding(rootLayout, bottomBar, btnSubmit, contentLayout,
          costRow, failedContent, failedLayout, ivAvatar, ivCostIcon, ivFailed, ivNetworkError,
          ivRoleImage, networkErrorLayout, progressBar, progressSubmit, roleChipGrid, roleDetailCard,
          rootLayout, scrollView, topBar, tvClose, tvCost, tvEditName, tvFailedText, tvIntro,
          tvNetworkErrorText, tvNetworkRetry, tvPartnerName, tvRefresh, tvRetry, tvRoleDesc,
          tvRoleTitle, tvSubmit, tvTitle);
    }
    // Reached only through a break. getResourceName gives the full name in package:type/entry
    // form, and throws Resources.NotFoundException instead if the id has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, which is the only place the failed id appears.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
