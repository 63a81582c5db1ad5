/*
 * Lets the user type a custom news tag, checks it with AMServer.checkTag, and on acceptance posts
 * a sticky TagEvent that NewsTagListActivity picks up when it resumes. Input is capped at 15
 * characters, and the text watcher enables the confirm button only while the field is non-empty.
 * Every close path (cancel, the transparent area, back and acceptance) goes through closePage,
 * which hides the keyboard before finish plays the slide-down transition.
 */
package com.torrator.qingyan.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.news.CheckResult;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.json.JSONException;
import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import app.util3.ToastUtils;
import app.util3.WindowUtils;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import events.TagEvent;

import app.logging.Logger;

public class NewsTagNewActivity extends BaseActivity {

    public TextView cancelButton;
    public TextView confirmButton;
    public EditText tagInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_tag_new);

        // 透明区域点击关闭
        findViewById(R.id.view_placeholder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });

        // initView focuses the input and asks for the soft keyboard, so the page opens ready for
        // typing.
        initView();

        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ViewCompat.getWindowInsetsController(tagInput).hide(WindowInsetsCompat.Type.ime());
                closePage();
            }
        });
        WindowUtils.setStatusBarColor(this, R.color.transparent);    }

    public final void initView() {
        cancelButton = findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });

        confirmButton = findViewById(R.id.tv_confirm);
        // Sends the text as typed; the text watcher disables this button whenever an edit leaves
        // the field empty.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagName = tagInput.getText().toString();
                checkCustomTag(tagName);
            }
        });

        tagInput = findViewById(R.id.et_new_tag);
        tagInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the keyboard's done action an empty field is consumed without a check, so
                // nothing happens; other actions return false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String tagName = tagInput.getText().toString();
                    if (TextUtils.isEmpty(tagName)) {
                        return true;
                    }
                    checkCustomTag(tagName);
                    return true;
                }
                return false;
            }
        });
        tagInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after every edit, including the setText below. Pasting 18 characters keeps the
            // first 15; that setText triggers this method again with 15 characters, which pass
            // without trimming, and the cursor is then moved to the end.
            @Override
            public void afterTextChanged(Editable s) {
                String input = tagInput.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(Color.parseColor("#802454FF"));
                } else {
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(Color.parseColor("#2454FF"));
                }
                if (input.length() > 15) {
                    String limitedTag = input.substring(0, 15);
                    tagInput.setText(limitedTag);
                    tagInput.setSelection(tagInput.getText().length());
                }
            }
        });
        // The input is focused first because showSoftInput works on the view that has focus.
        tagInput.setFocusableInTouchMode(true);
        tagInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(tagInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard through tagInput's window insets controller, then finishes with the
     * slide-down transition.
     */
    public final void closePage() {
        ViewCompat.getWindowInsetsController(tagInput).hide(WindowInsetsCompat.Type.ime());
        finish();
    }

    /**
     * Overridden so every close path plays the slide-down transition, which must be set right
     * after super.finish().
     */
    @Override
    public void finish() {
        super.finish();
        // 关闭动画：向下滑出
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    /**
     * Sends {"name": tagName, "tag_type": 2} for a server check; type 2 matches the type
     * NewsTagListActivity gives the tag it adds to its picks on acceptance. A JSONException only
     * shows a toast, and the check is still sent.
     */
    public final void checkCustomTag(final String tagName) {
        JSONObject tagObject = new JSONObject();
        try {
            tagObject.put("name", tagName);
            tagObject.put("tag_type", 2);
        } catch (JSONException e) {
            Logger.e("NewsTagNewActivity failed to create a custom tag.");
            ToastUtils.showToastOnMain(NewsTagNewActivity.this, "提交失败，请重试");
        }

        AMServer.checkTag(tagObject, new AMRetrofitCallback() {
            @Override
            public void success(Object result) {
                handleResult((CheckResult) result);
            }

            @Override
            public void failed(int code, String errorMsg) {
                ToastUtils.showToastOnMain(NewsTagNewActivity.this, "提交失败，请重试");
            }

            // A sensitive name leaves the page open with a toast so the user can write a different
            // one. Otherwise the TagEvent is posted sticky, since NewsTagListActivity registers
            // only in its onResume and would miss a plain post.
            public void handleResult(CheckResult checkResult) {
                if (checkResult.isSensitive()) {
                    ToastUtils.showToastOnMain(NewsTagNewActivity.this, "请重写一个标签");
                } else {
                    TagEvent tagEvent = new TagEvent("action_create_new_tag", tagName);
                    EventBus.getDefault().postSticky(tagEvent);

                    closePage();
                }
            }
        });
    }
}
