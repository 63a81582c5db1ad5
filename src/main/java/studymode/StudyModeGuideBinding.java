/*
 * Holds the views of fragment_study_mode_guide: back icon, status icon and title, three text rows
 * (lock, age, knowledge), the main and unbind buttons and the edit link. inflate builds the tree
 * and hands it to bind. bind looks up the nine ids in a fixed order and builds the binding only
 * when all are found; otherwise it throws a NullPointerException reporting the first id that is
 * missing.
 */
package studymode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds fragment_study_mode_guide.
 */
public final class StudyModeGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvLock;

  @NonNull
  public final TextView tvAge;

  @NonNull
  public final TextView tvKnowledge;

  @NonNull
  public final TextView btnMain;

  @NonNull
  public final TextView btnUnbind;

  @NonNull
  public final TextView tvChangePwd;

  private StudyModeGuideBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack, @NonNull ImageView ivIcon, @NonNull TextView tvTitle, @NonNull TextView tvLock, @NonNull TextView tvAge, @NonNull TextView tvKnowledge, @NonNull TextView btnMain, @NonNull TextView btnUnbind, @NonNull TextView tvChangePwd) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.ivIcon = ivIcon;
    this.tvTitle = tvTitle;
    this.tvLock = tvLock;
    this.tvAge = tvAge;
    this.tvKnowledge = tvKnowledge;
    this.btnMain = btnMain;
    this.btnUnbind = btnUnbind;
    this.tvChangePwd = tvChangePwd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StudyModeGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StudyModeGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params to the inflated root; addView below does the attaching and
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_study_mode_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static StudyModeGuideBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so after a break it still holds the id whose view was not
    // found.
    int id;
    missingId: {
      // Several field names differ from their ids: btnBack is iv_back, ivIcon is
      // iv_study_mode_status, tvTitle is tv_study_mode_status, btnMain is tv_submit and
      // tvChangePwd is tv_edit.
      id = R.id.iv_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.iv_study_mode_status;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tv_study_mode_status;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_lock;
      TextView tvLock = ViewBindings.findChildViewById(rootView, id);
      if (tvLock == null) {
        break missingId;
      }

      id = R.id.tv_age;
      TextView tvAge = ViewBindings.findChildViewById(rootView, id);
      if (tvAge == null) {
        break missingId;
      }

      id = R.id.tv_knowledge;
      TextView tvKnowledge = ViewBindings.findChildViewById(rootView, id);
      if (tvKnowledge == null) {
        break missingId;
      }

      id = R.id.tv_submit;
      TextView btnMain = ViewBindings.findChildViewById(rootView, id);
      if (btnMain == null) {
        break missingId;
      }

      id = R.id.tv_unbind;
      TextView btnUnbind = ViewBindings.findChildViewById(rootView, id);
      if (btnUnbind == null) {
        break missingId;
      }

      id = R.id.tv_edit;
      TextView tvChangePwd = ViewBindings.findChildViewById(rootView, id);
      if (tvChangePwd == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root throws
      // ClassCastException rather than the missing-id error.
      return new StudyModeGuideBinding((LinearLayout) rootView, btnBack, ivIcon, tvTitle, tvLock, tvAge, tvKnowledge, btnMain, btnUnbind, tvChangePwd);
    }
    // For a layout lacking tv_lock, the first three lookups succeed, id is left at R.id.tv_lock
    // and the message ends with that id's resource name; a missing tv_edit goes unreported while
    // tv_lock is also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
