/*
 * Binds the views of the activity_camera layout to typed final fields. Either inflate inflates the
 * layout and hands the root to bind, which looks up every id below the root in a fixed order and,
 * only when all are found, passes them to the private constructor. The first id not found ends the
 * lookup and is reported by name. Callers reach the root through getRoot and each child through
 * its public field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.torrator.qingyan.R;
import com.torrator.qingyan.ui.CameraZoomDispatchLayout;
import com.torrator.qingyan.ui.CapturedListView;
import com.torrator.qingyan.ui.DraggableTabLayout;

/**
 * Binds activity_camera.
 */
public final class ActivityCameraBinding implements ViewBinding {
  /**
   * The layout's root, returned unchanged by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every view field below is non-null once the binding exists, because bind refuses to build it
   * while any lookup is missing.
   */
  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ImageView ivFlashLight;

  @NonNull
  public final LinearLayout llExample;

  @NonNull
  public final TextView tvCommon;

  @NonNull
  public final TextView tvCaptureQuestion;

  @NonNull
  public final TextView tvCorrectWork;

  @NonNull
  public final CameraZoomDispatchLayout zoomLayout;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Typed only as View, so any view class under focusPoint passes the lookup.
   */
  @NonNull
  public final View focusPoint;

  @NonNull
  public final DraggableTabLayout tabLayout;

  @NonNull
  public final CapturedListView capturedList;

  @NonNull
  public final ImageView ivCapturedPic;

  @NonNull
  public final FrameLayout albumContainer;

  @NonNull
  public final ImageView ivAlbum;

  @NonNull
  public final ImageView ivSmallCapturedPic;

  @NonNull
  public final TextView tvPicNum;

  @NonNull
  public final ImageView ivCapture;

  @NonNull
  public final ImageView ivFlip;

  @NonNull
  public final TextView tvConfirm;

  @NonNull
  public final CardView cardThumbnail;

  /**
   * Last field and last lookup in bind; fields, constructor parameters and lookups all follow the
   * same order.
   */
  @NonNull
  public final ImageView ivThumbnail;

  /**
   * Private: bind is the only way to build a binding, and it passes the views in the order it
   * found them.
   */
  private ActivityCameraBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivClose, @NonNull TextView tvTitle, @NonNull ImageView ivFlashLight, @NonNull LinearLayout llExample, @NonNull TextView tvCommon, @NonNull TextView tvCaptureQuestion, @NonNull TextView tvCorrectWork, @NonNull CameraZoomDispatchLayout zoomLayout, @NonNull PreviewView previewView, @NonNull ViewPager2 viewPager, @NonNull View focusPoint, @NonNull DraggableTabLayout tabLayout, @NonNull CapturedListView capturedList, @NonNull ImageView ivCapturedPic, @NonNull FrameLayout albumContainer, @NonNull ImageView ivAlbum, @NonNull ImageView ivSmallCapturedPic, @NonNull TextView tvPicNum, @NonNull ImageView ivCapture, @NonNull ImageView ivFlip, @NonNull TextView tvConfirm, @NonNull CardView cardThumbnail, @NonNull ImageView ivThumbnail) {
    // Stores each view as given; nothing is looked up or checked here.
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.tvTitle = tvTitle;
    this.ivFlashLight = ivFlashLight;
    this.llExample = llExample;
    this.tvCommon = tvCommon;
    this.tvCaptureQuestion = tvCaptureQuestion;
    this.tvCorrectWork = tvCorrectWork;
    this.zoomLayout = zoomLayout;
    this.previewView = previewView;
    this.viewPager = viewPager;
    this.focusPoint = focusPoint;
    this.tabLayout = tabLayout;
    this.capturedList = capturedList;
    this.ivCapturedPic = ivCapturedPic;
    this.albumContainer = albumContainer;
    this.ivAlbum = ivAlbum;
    this.ivSmallCapturedPic = ivSmallCapturedPic;
    this.tvPicNum = tvPicNum;
    this.ivCapture = ivCapture;
    this.ivFlip = ivFlip;
    this.tvConfirm = tvConfirm;
    this.cardThumbnail = cardThumbnail;
    this.ivThumbnail = ivThumbnail;
  }

  /**
   * Returns the same view bind received, typed as ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout attributes become no LayoutParams and it is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false so the returned view is the layout's root, not the parent;
    // passing parent still lets the root's layout attributes become LayoutParams for that parent.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    // The parent is added to by hand here, so it must be non-null when attachToParent is true, or
    // addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after a break it still names the view that was missing, which
    // the throw below reports.
    int id;
    // Labelled block: each null lookup breaks out of it, skipping the return, so control reaches
    // the throw only when a view is missing.
    missingId: {
      id = R.id.ivClose;
      // findChildViewById searches the root's descendants, not the root itself, and yields null
      // when no view carries the id.
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.ivFlashLight;
      ImageView ivFlashLight = ViewBindings.findChildViewById(rootView, id);
      if (ivFlashLight == null) {
        break missingId;
      }

      id = R.id.llExample;
      LinearLayout llExample = ViewBindings.findChildViewById(rootView, id);
      if (llExample == null) {
        break missingId;
      }

      id = R.id.tvCommon;
      TextView tvCommon = ViewBindings.findChildViewById(rootView, id);
      if (tvCommon == null) {
        break missingId;
      }

      id = R.id.tvCaptureQuestion;
      TextView tvCaptureQuestion = ViewBindings.findChildViewById(rootView, id);
      if (tvCaptureQuestion == null) {
        break missingId;
      }

      id = R.id.tvCorrectWork;
      TextView tvCorrectWork = ViewBindings.findChildViewById(rootView, id);
      if (tvCorrectWork == null) {
        break missingId;
      }

      id = R.id.zoomLayout;
      CameraZoomDispatchLayout zoomLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoomLayout == null) {
        break missingId;
      }

      id = R.id.previewView;
      // Each lookup returns the view typed as its local, so a view under this id that is not a
      // PreviewView fails here with ClassCastException rather than as a missing id.
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.focusPoint;
      View focusPoint = ViewBindings.findChildViewById(rootView, id);
      if (focusPoint == null) {
        break missingId;
      }

      // The resource id keeps its snake-case name while the local and field are tabLayout.
      id = R.id.tab_layout;
      DraggableTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.capturedList;
      CapturedListView capturedList = ViewBindings.findChildViewById(rootView, id);
      if (capturedList == null) {
        break missingId;
      }

      id = R.id.ivCapturedPic;
      ImageView ivCapturedPic = ViewBindings.findChildViewById(rootView, id);
      if (ivCapturedPic == null) {
        break missingId;
      }

      id = R.id.albumContainer;
      FrameLayout albumContainer = ViewBindings.findChildViewById(rootView, id);
      if (albumContainer == null) {
        break missingId;
      }

      id = R.id.ivAlbum;
      ImageView ivAlbum = ViewBindings.findChildViewById(rootView, id);
      if (ivAlbum == null) {
        break missingId;
      }

      id = R.id.ivSmallCapturedPic;
      ImageView ivSmallCapturedPic = ViewBindings.findChildViewById(rootView, id);
      if (ivSmallCapturedPic == null) {
        break missingId;
      }

      id = R.id.tvPicNum;
      TextView tvPicNum = ViewBindings.findChildViewById(rootView, id);
      if (tvPicNum == null) {
        break missingId;
      }

      id = R.id.ivCapture;
      ImageView ivCapture = ViewBindings.findChildViewById(rootView, id);
      if (ivCapture == null) {
        break missingId;
      }

      id = R.id.ivFlip;
      ImageView ivFlip = ViewBindings.findChildViewById(rootView, id);
      if (ivFlip == null) {
        break missingId;
      }

      // Same snake-case id naming as tab_layout.
      id = R.id.tv_confirm;
      TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.cardThumbnail;
      CardView cardThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (cardThumbnail == null) {
        break missingId;
      }

      // The final lookup; getting past it means all twenty-three child views were found.
      id = R.id.ivThumbnail;
      ImageView ivThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (ivThumbnail == null) {
        break missingId;
      }

      // Casting rootView to ConstraintLayout throws ClassCastException when the layout's root is
      // of another class, even after every child was found.
      return new ActivityCameraBinding((ConstraintLayout) rootView, ivClose, tvTitle, ivFlashLight, llExample, tvCommon, tvCaptureQuestion, tvCorrectWork, zoomLayout, previewView, viewPager, focusPoint, tabLayout, capturedList, ivCapturedPic, albumContainer, ivAlbum, ivSmallCapturedPic, tvPicNum, ivCapture, ivFlip, tvConfirm, cardThumbnail, ivThumbnail);
    }
    // getResourceName gives the full name in package:type/entry form, e.g.
    // com.torrator.qingyan:id/ivFlip, which names the missing view in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
