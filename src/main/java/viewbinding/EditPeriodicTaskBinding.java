/*
 * Holds typed references to the 25 child views of the periodic task editor layout under a
 * FrameLayout root. Both inflate overloads inflate edit_periodic_task and call bind, which
 * searches for each id in a fixed order from ivClose to viewMask. bind either builds the binding
 * with all views found or throws naming the first absent id. Fields are public final and set only
 * by the private constructor, so a binding is complete once it exists and never changes which
 * views it points at.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torrator.qingyan.R;

/**
 * Binds edit_periodic_task.
 */
public final class EditPeriodicTaskBinding implements ViewBinding {
  /**
   * Private; callers read the root through getRoot, which returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final TextView tvRunMode;

  /**
   * modeList, tagList and secondTagList are three separate RecyclerViews, each bound to its own
   * id.
   */
  @NonNull
  public final RecyclerView modeList;

  @NonNull
  public final RecyclerView tagList;

  @NonNull
  public final RecyclerView secondTagList;

  @NonNull
  public final LinearLayout layoutDate;

  @NonNull
  public final TextView tvExecuteDate;

  @NonNull
  public final LinearLayout layoutTime;

  @NonNull
  public final TextView tvTimeOption;

  @NonNull
  public final LinearLayout layoutRepeat;

  @NonNull
  public final TextView tvRepeatRule;

  @NonNull
  public final ImageView ivSendEmailSwitch;

  @NonNull
  public final TextView tvEmailStatus;

  @NonNull
  public final TextView tvEmailStar;

  @NonNull
  public final EditText etEmail;

  /**
   * Typed as plain View, so any widget class under viewEmailDisable satisfies the lookup.
   */
  @NonNull
  public final View viewEmailDisable;

  @NonNull
  public final TextView tvEmailHint;

  @NonNull
  public final LinearLayout bottomArea;

  /**
   * btnCancel is read from the id btn_cancel and tvConfirm from tv_confirm, while most other
   * fields share their id's spelling.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView tvDelete;

  @NonNull
  public final TextView tvSave;

  @NonNull
  public final TextView tvConfirm;

  @NonNull
  public final View viewMask;

  /**
   * Private, so the only way to get an instance is bind, which passes the views in the same order
   * as the fields are declared.
   */
  private EditPeriodicTaskBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivClose, @NonNull ScrollView scrollView, @NonNull EditText etInput, @NonNull TextView tvRunMode, @NonNull RecyclerView modeList, @NonNull RecyclerView tagList, @NonNull RecyclerView secondTagList, @NonNull LinearLayout layoutDate, @NonNull TextView tvExecuteDate, @NonNull LinearLayout layoutTime, @NonNull TextView tvTimeOption, @NonNull LinearLayout layoutRepeat, @NonNull TextView tvRepeatRule, @NonNull ImageView ivSendEmailSwitch, @NonNull TextView tvEmailStatus, @NonNull TextView tvEmailStar, @NonNull EditText etEmail, @NonNull View viewEmailDisable, @NonNull TextView tvEmailHint, @NonNull LinearLayout bottomArea, @NonNull TextView btnCancel, @NonNull TextView tvDelete, @NonNull TextView tvSave, @NonNull TextView tvConfirm, @NonNull View viewMask) {
    this.rootView = rootView;
    this.ivClose = ivClose;
    this.scrollView = scrollView;
    this.etInput = etInput;
    this.tvRunMode = tvRunMode;
    this.modeList = modeList;
    this.tagList = tagList;
    this.secondTagList = secondTagList;
    this.layoutDate = layoutDate;
    this.tvExecuteDate = tvExecuteDate;
    this.layoutTime = layoutTime;
    this.tvTimeOption = tvTimeOption;
    this.layoutRepeat = layoutRepeat;
    this.tvRepeatRule = tvRepeatRule;
    this.ivSendEmailSwitch = ivSendEmailSwitch;
    this.tvEmailStatus = tvEmailStatus;
    this.tvEmailStar = tvEmailStar;
    this.etEmail = etEmail;
    this.viewEmailDisable = viewEmailDisable;
    this.tvEmailHint = tvEmailHint;
    this.bottomArea = bottomArea;
    this.btnCancel = btnCancel;
    this.tvDelete = tvDelete;
    this.tvSave = tvSave;
    this.tvConfirm = tvConfirm;
    this.viewMask = viewMask;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers get the specific type
   * without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditPeriodicTaskBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout attributes that need a container are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPeriodicTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater, which would then return the parent rather than
    // the root; the root is added by addView below instead, and a null parent with attachToParent
    // true throws there.
    View root = inflater.inflate(R.layout.edit_periodic_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first missing id.
   */
  @NonNull
  public static EditPeriodicTaskBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so breaking out of this labelled block leaves id on
    // the view that was missing, and the code after the block relies on that.
    missingId: {
      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.scrollView;
      // findChildViewById returns whatever view carries this id as the declared type; a view of a
      // different class under the id throws ClassCastException instead of the missing-view
      // exception.
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.tvRunMode;
      TextView tvRunMode = ViewBindings.findChildViewById(rootView, id);
      if (tvRunMode == null) {
        break missingId;
      }

      id = R.id.modeList;
      RecyclerView modeList = ViewBindings.findChildViewById(rootView, id);
      if (modeList == null) {
        break missingId;
      }

      id = R.id.tagList;
      RecyclerView tagList = ViewBindings.findChildViewById(rootView, id);
      if (tagList == null) {
        break missingId;
      }

      id = R.id.secondTagList;
      RecyclerView secondTagList = ViewBindings.findChildViewById(rootView, id);
      if (secondTagList == null) {
        break missingId;
      }

      id = R.id.layoutDate;
      LinearLayout layoutDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutDate == null) {
        break missingId;
      }

      id = R.id.tvExecuteDate;
      TextView tvExecuteDate = ViewBindings.findChildViewById(rootView, id);
      if (tvExecuteDate == null) {
        break missingId;
      }

      id = R.id.layoutTime;
      LinearLayout layoutTime = ViewBindings.findChildViewById(rootView, id);
      if (layoutTime == null) {
        break missingId;
      }

      id = R.id.tvTimeOption;
      TextView tvTimeOption = ViewBindings.findChildViewById(rootView, id);
      if (tvTimeOption == null) {
        break missingId;
      }

      id = R.id.layoutRepeat;
      LinearLayout layoutRepeat = ViewBindings.findChildViewById(rootView, id);
      if (layoutRepeat == null) {
        break missingId;
      }

      id = R.id.tvRepeatRule;
      TextView tvRepeatRule = ViewBindings.findChildViewById(rootView, id);
      if (tvRepeatRule == null) {
        break missingId;
      }

      // Lookups continue in declaration order; adding a field means adding a lookup here, a
      // constructor parameter and an argument to the constructor call, all in the same position.
      id = R.id.ivSendEmailSwitch;
      ImageView ivSendEmailSwitch = ViewBindings.findChildViewById(rootView, id);
      if (ivSendEmailSwitch == null) {
        break missingId;
      }

      id = R.id.tvEmailStatus;
      TextView tvEmailStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailStatus == null) {
        break missingId;
      }

      id = R.id.tvEmailStar;
      TextView tvEmailStar = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailStar == null) {
        break missingId;
      }

      // etEmail is declared as an EditText, so a plain TextView under that id fails the type
      // check.
      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.viewEmailDisable;
      View viewEmailDisable = ViewBindings.findChildViewById(rootView, id);
      if (viewEmailDisable == null) {
        break missingId;
      }

      id = R.id.tvEmailHint;
      TextView tvEmailHint = ViewBindings.findChildViewById(rootView, id);
      if (tvEmailHint == null) {
        break missingId;
      }

      id = R.id.bottomArea;
      LinearLayout bottomArea = ViewBindings.findChildViewById(rootView, id);
      if (bottomArea == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.tvDelete;
      TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      id = R.id.tvSave;
      TextView tvSave = ViewBindings.findChildViewById(rootView, id);
      if (tvSave == null) {
        break missingId;
      }

      id = R.id.tv_confirm;
      TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      // viewMask is the last lookup, so it is reported missing only when every earlier id was
      // found.
      id = R.id.viewMask;
      View viewMask = ViewBindings.findChildViewById(rootView, id);
      if (viewMask == null) {
        break missingId;
      }

      // Reached only when all 25 lookups succeeded; the root must be a FrameLayout, or this cast
      // throws.
      return new EditPeriodicTaskBinding((FrameLayout) rootView, ivClose, scrollView, etInput, tvRunMode, modeList, tagList, secondTagList, layoutDate, tvExecuteDate, layoutTime, tvTimeOption, layoutRepeat, tvRepeatRule, ivSendEmailSwitch, tvEmailStatus, tvEmailStar, etEmail, viewEmailDisable, tvEmailHint, bottomArea, btnCancel, tvDelete, tvSave, tvConfirm, viewMask);
    }
    // getResourceName gives the id's full resource name for the message; an id unknown to the
    // resources would throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // bind therefore never returns with a missing view; the caller gets this exception instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
