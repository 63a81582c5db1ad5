/*
 * Screen for renaming one timbre. It reads a TimbreItem from the launching intent and prefills the
 * input with that item's title. It then sends the edited title to
 * OnlineTimbreDataSource.changeTimbreTitle, keyed by the item's model voice id. On success it
 * returns RESULT_OK with the sent title under "data" and closes; on failure it shows a toast and
 * stays open. The close icon, the cancel text, the placeholder view and back navigation all go
 * through closeActivity, which hides the soft keyboard before finishing. onCreate must run
 * initView before parseIntentArg, because parseIntentArg writes into mEtNewTag.
 */
package com.torrator.qingyan.setting.timbre;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreItem;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.network.datasource.TimbreDataSource;

import app.util3.ToastUtils;
import app.util3.WindowUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.logging.Logger;

public class TimbreEditActivity extends FragmentActivity {
  /**
   * Intent extra key whose value must be a Parcelable TimbreItem; parseIntentArg reads it.
   */
  public static final String PARAM_TIMBRE_ITEM = "param_timbre_item";

  private static final String TAG = "TimbreEditActivity";

  private static final int USER_CUSTOM_TAG_TYPE = 2;

  /**
   * Upper bound on title length, enforced in afterTextChanged: an 18-character entry is cut back
   * to its first 15 characters.
   */
  private static final int MAX_INPUT_LENGTH = 15;

  private EditText mEtNewTag;

  private ImageView mIvDelete, mIvClose;

  private TextView mTvCancel, mTvConfirm;

  /**
   * Stays null when the intent has no item; submitting then only logs and does not call the
   * server.
   */
  private TimbreItem mTimbreItem;

  private TimbreDataSource mTimbreDataSource;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_timbre_edit);
    // The data source is assigned before any listener exists, so every submit path finds it set.
    getTimbreDataSourceInstance();
    // A tap on the placeholder view closes the screen exactly as cancel does, with no result set.
    findViewById(R.id.view_placeholder).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity(TimbreEditActivity.this);
      }
    });
    initView();
    getOnBackPressedDispatcher()
        .addCallback(
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                // Back hides the keyboard first, then closes through the same path as the other
                // close controls.
                ViewCompat.getWindowInsetsController(mEtNewTag).hide(WindowInsetsCompat.Type.ime());
                closeActivity(TimbreEditActivity.this);
              }
            });
    WindowUtils.setStatusBarColor(this, R.color.transparent);
    // This must follow initView. The setText inside it also fires afterTextChanged, which sets the
    // initial delete-icon visibility and the confirm button's enabled state.
    parseIntentArg();
  }

  @Override
  public void finish() {
    super.finish();
    // Called after super.finish so that the exit uses the slide animations.
    overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
  }

  private void getTimbreDataSourceInstance() {
    mTimbreDataSource = OnlineTimbreDataSource.INSTANCE;
  }

  private void initView() {
    mIvClose = findViewById(R.id.iv_close);
    mIvClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity(TimbreEditActivity.this);
      }
    });
    mTvCancel = findViewById(R.id.tv_cancel);
    mTvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        closeActivity(TimbreEditActivity.this);
      }
    });
    mTvConfirm = findViewById(R.id.tv_confirm);
    mTvConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The raw text is sent; onUpdateTimbreTitle drops empty text with only a log. Confirm is
        // also disabled while the field is empty.
        String updateTitle = getNewTagEditText(TimbreEditActivity.this).getText().toString();
        submitTimbreTitle(TimbreEditActivity.this, updateTitle);
      }
    });
    mIvDelete = findViewById(R.id.iv_delete);
    mIvDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getNewTagEditText(TimbreEditActivity.this).setText("");
      }
    });

    mEtNewTag = findViewById(R.id.et_input);
    mEtNewTag.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // For the Done action, true is returned even for empty text, so the action is consumed
        // without a submit. Other actions return false and keep their default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          String updateTitle = getNewTagEditText(TimbreEditActivity.this).getText().toString();
          if (TextUtils.isEmpty(updateTitle)) {
            return true;
          }
          submitTimbreTitle(TimbreEditActivity.this, updateTitle);
          return true;
        }
        return false;
      }
    });

    mEtNewTag.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        String inputString = getNewTagEditText(TimbreEditActivity.this).getText().toString();
        // The delete icon and confirm button share one rule: hidden and disabled when the field is
        // empty, shown and enabled otherwise.
        if (TextUtils.isEmpty(inputString)) {
          getDeleteImageView(TimbreEditActivity.this).setVisibility(View.GONE);
        } else {
          getDeleteImageView(TimbreEditActivity.this).setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(inputString)) {
          getConfirmTextView(TimbreEditActivity.this).setEnabled(false);
        } else {
          getConfirmTextView(TimbreEditActivity.this).setEnabled(true);
        }
        // The setText call re-enters afterTextChanged. The second pass sees exactly 15 characters
        // and stops, and the cursor is then moved to the end.
        if (inputString.length() > MAX_INPUT_LENGTH) {
          String finalInputMessage = inputString.substring(0, MAX_INPUT_LENGTH);
          getNewTagEditText(TimbreEditActivity.this).setText(finalInputMessage);
          getNewTagEditText(TimbreEditActivity.this)
              .setSelection(
                  getNewTagEditText(TimbreEditActivity.this).getText().length());
        }
      }
    });

    // The field is focused and the keyboard is requested as the screen opens, so typing can start
    // at once.
    mEtNewTag.setFocusableInTouchMode(true);
    mEtNewTag.requestFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.showSoftInput(mEtNewTag, InputMethodManager.SHOW_IMPLICIT);
  }

  private void onUpdateTimbreTitle(String updateTitle) {
    if (TextUtils.isEmpty(updateTitle)) {
      Logger.d(TAG, "failed to onUpdateTimbreTitle, updateTitle is empty.");
      return;
    }
    // With no item there is no model voice id to send, so the request is skipped.
    if (mTimbreItem == null) {
      Logger.d(TAG, "failed to onUpdateTimbreTitle, mTimbreItem is null.");
      return;
    }
    String modelVoiceId = mTimbreItem.getModel_voice_id();
    // The request is asynchronous; the screen stays open until one of the callbacks runs.
    mTimbreDataSource.changeTimbreTitle(modelVoiceId, updateTitle, new AMRetrofitCallback<Object>() {
      @Override
      public void success(Object o) {
        Intent intent = new Intent();
        // The caller receives RESULT_OK with the title under "data", the one sent in the request.
        String newTitle = updateTitle;
        intent.putExtra("data", newTitle);
        setResult(RESULT_OK, intent);
        closeActivity(TimbreEditActivity.this);
      }

      @Override
      public void failed(int code, String type) {
        Logger.d(TAG, "failed to changeTimbreTitle, errorCode:" + code + ", errorMsg:" + type);
        // The screen is not closed, so the user can edit the title and confirm again.
        ToastUtils.showToastAsync("修改名称失败，请重试");
      }
    });
  }

  private void parseIntentArg() {
    Intent data = getIntent();
    // Without an intent the field stays empty and mTimbreItem stays null.
    if (data == null) {
      return;
    }
    mTimbreItem = data.getParcelableExtra(PARAM_TIMBRE_ITEM);
    // A missing item gives an empty field; otherwise the field shows the current title.
    mEtNewTag.setText(mTimbreItem != null ? mTimbreItem.getAudio_title() : "");
    mEtNewTag.setSelection(mEtNewTag.getText().length());
  }

  public static EditText getNewTagEditText(TimbreEditActivity activity) {
    return activity.mEtNewTag;
  }

  public static ImageView getDeleteImageView(TimbreEditActivity activity) {
    return activity.mIvDelete;
  }

  public static TextView getConfirmTextView(TimbreEditActivity activity) {
    return activity.mTvConfirm;
  }

  /**
   * Static entry used by the listeners to reach the instance's finishActivity.
   */
  public static void closeActivity(TimbreEditActivity activity) {
    activity.finishActivity();
  }

  private void finishActivity() {
    // The keyboard is hidden before finish so that it does not linger over the closing screen.
    ViewCompat.getWindowInsetsController(mEtNewTag).hide(WindowInsetsCompat.Type.ime());
    finish();
  }

  /**
   * Static entry from the confirm and Done handlers into onUpdateTimbreTitle.
   */
  public static void submitTimbreTitle(TimbreEditActivity activity, String updateTitle) {
    activity.onUpdateTimbreTitle(updateTitle);
  }
}
