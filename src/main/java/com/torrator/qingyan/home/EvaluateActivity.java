/*
 * Lets the user rate an agent with stars and an optional text of at most 100 characters. onCreate
 * reads agent_id from the intent, builds the views, and shows a loading dialog while the earlier
 * feedback is fetched; showFeedbackInfo then fills the stars and text and keeps the result in
 * feedbackInfo. Submitting needs at least one star, skips the request when nothing changed against
 * feedbackInfo, and otherwise sends the score, closing the page 200 ms after success. Each user
 * change of the stars shows a tooltip over the bar that hides itself after 3 seconds.
 */
package com.torrator.qingyan.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatRatingBar;

import app.dialog.LoadingDialogManager;
import app.util3.AppContext;
import app.util3.MainThreadHandler;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.AssistantFeedbackInfo;
import com.torrator.qingyan.bean.agent.AssistantFeedbackInfoWrapper;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.AssistantFeedbackDataSource;

import app.util3.KeyboardUtils;

/**
 * 智能体评分页面
 */
public class EvaluateActivity extends BaseActivity {

    public ImageView cancelButton;
    public TextView descView;
    public EditText evaluateEdit;
    public AppCompatRatingBar ratingBar;
    public AppCompatRatingBar errorRatingBar;
    public TextView submitView;
    /**
     * Tooltip shown over the rating bar after each user change; dismissRunnable hides it.
     */
    public TooltipPopup feedbackPresenter;
    public String agentId;
    public String agentName;
    /**
     * Last saved feedback from the server; it stays null until showFeedbackInfo receives one, and
     * submitEvaluate then compares against score 0 and empty text.
     */
    public AssistantFeedbackInfo feedbackInfo;

    /**
     * Set just before the stars are filled in code, so the change callback this causes is skipped
     * instead of showing the tooltip; that callback clears it again.
     */
    public boolean ratingApplied = false;

    /**
     * Shared handler so the pending tooltip dismissal can be cancelled, rescheduled, and removed
     * in onDestroy.
     */
    public MainThreadHandler handler = new MainThreadHandler();
    public Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed()) {
                return;
            }
            if (feedbackPresenter == null) {
                return;
            }
            feedbackPresenter.dismiss();
        }
    };

    /**
     * 提交评分
     */
    public final void submitEvaluate() {
        // The cast truncates to whole stars; for example 3.5 becomes 3.
        final int score = (int) ratingBar.getRating();
        final String feedback = evaluateEdit.getText().toString();
        if (score <= 0) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "请您完成评分后再提交！");
            return;
        }
        // With no earlier feedback the baseline is score 0 and empty text, so any first rating of
        // 1 or more counts as a change.
        int lastScore = 0;
        String lastFeedback = "";
        if (feedbackInfo != null) {
            lastScore = feedbackInfo.getScore();
            lastFeedback = feedbackInfo.getContent();
        }
        // TextUtils.equals treats two nulls as equal; when score and text are both unchanged the
        // page closes without a request.
        if (TextUtils.equals(feedback, lastFeedback) && score == lastScore) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "您未对评分和评价进行修改，评分将不会更新");
            closeDelayed();
            return;
        }
        AssistantFeedbackDataSource.INSTANCE.submitAssistantEvaluate(agentId, score, feedback,
                new AMRetrofitCallback() {
                    @Override
                    public void success(Object obj) {
                        Analytics.getInstance().sendClick("glms", "glms_rate_cl");
                        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "感谢您的评分！");
                        closeDelayed();
                    }

                    @Override
                    public void failed(int code, String desc) {
                        // Code 10002 gets its own message about a recent rating and every other
                        // failure a generic retry message; the page stays open in both cases.
                        if (code == 10002) {
                            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "您刚刚进行过评分，请稍后再进行修改~");
                            return;
                        }
                        ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "系统开小差啦，请稍后重试~");
                    }
                });
    }

    /**
     * 关闭评价页面
     */
    public final void closeDelayed() {
        // Both the success path and the no-change path close through here, 200 ms later, on a new
        // main-thread handler.
        MainThreadHandler mainThreadHandler = new MainThreadHandler();
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishActivity();
            }
        }, 200);
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation with a slide-down; it follows super.finish() so it
        // applies to this close.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    public final void finishActivity() {
        // Hides the keyboard first so it is not left open once the page closes.
        KeyboardUtils.hideKeyboard(evaluateEdit);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        parseArguments();
        findViewById(R.id.view_placeholder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        initView();
        getOnBackPressedDispatcher()
                .addCallback(new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        KeyboardUtils.hideKeyboard(evaluateEdit);
                        finishActivity();
                    }
                });
        WindowUtils.setStatusBarColor(this, R.color.transparent);
        // The loading dialog is dismissed by showFeedbackInfo on success or by failed on error.
        LoadingDialogManager.getInstance().show(getFragmentManager(), "加载中...");
        //展示反馈信息
        AssistantFeedbackDataSource.INSTANCE.assistantFeedbackInfo(agentId,
                new AMRetrofitCallback() {
                    @Override
                    public void success(Object obj) {
                        showFeedbackInfo((AssistantFeedbackInfoWrapper) obj);
                    }

                    @Override
                    public void failed(int code, String desc) {
                        LoadingDialogManager.getInstance().dismiss();
                    }
                });
        Analytics.getInstance().sendPageView("glms", "glms_rate_pop");
    }

    /**
     * Dismisses the loading dialog before any check, so it closes even when the response holds no
     * feedback. The stars are set 300 ms later with a destroyed check, while the text and the
     * submit label are set at once; a positive score switches the label to the resubmit text.
     */
    private void showFeedbackInfo(AssistantFeedbackInfoWrapper infoWrapper) {
        LoadingDialogManager.getInstance().dismiss();
        if (infoWrapper == null) {
            return;
        }
        feedbackInfo = infoWrapper.getInfo();
        if (feedbackInfo == null) {
            return;
        }
        final int score = feedbackInfo.getScore();
        final String content = feedbackInfo.getContent();
        MainThreadHandler mainThreadHandler = new MainThreadHandler();
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                // A score of 0 leaves the flag clear, so the next rating change is treated as the
                // user's.
                if (score > 0) {
                    //设置ratingBar，会出发ratingChanged回调，过滤一下
                    ratingApplied = true;
                }
                ratingBar.setRating(score);
            }
        }, 300);
        evaluateEdit.setText(content);
        evaluateEdit.setSelection(evaluateEdit.getText().length());
        if (score > 0) {
            submitView.setText("重新提交");
        } else {
            submitView.setText("提交");
        }
    }

    public final void initView() {
        cancelButton = findViewById(R.id.iv_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });
        descView = findViewById(R.id.tv_desc);
        String desc = "结合您的真实使用体验，请为该智能体打分，分值越高代表您使用体验越好";
        descView.setText(desc);
        ratingBar = findViewById(R.id.ratingBar);
        errorRatingBar = findViewById(R.id.ratingBar_error);
        feedbackPresenter = new TooltipPopup(this);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (ratingApplied) {
                    //过滤 rating 变更回调引起的 ratingChanged回调时间
                    ratingApplied = false;
                    return;
                }
                //处理气泡弹出位置
                int width = ratingBar.getWidth();
                int numberStars = ratingBar.getNumStars();
                int horizontal = (int) (width / numberStars * rating);
                //获取到position
                int position[] = new int[2];
                ratingBar.getLocationOnScreen(position);
                // position[0]   截取左边的值
                int vertical = position[1];
                // The popup is shown only while the activity is alive, but the 3-second dismissal
                // is rescheduled on every change, so quick taps keep the tooltip up until 3
                // seconds after the last one.
                if (!isFinishing() && !isDestroyed()) {
                    feedbackPresenter.showIconTooltip(ratingBar, (int) rating, horizontal, vertical);
                }
                handler.removeCallbacks(dismissRunnable);
                handler.postDelayed(dismissRunnable, 3000);
            }
        });
        errorRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The error bar replaces the normal one after submitting with no stars; a first
                // tap on it hides it, shows the normal bar again and copies the rating across.
                if (rating > 0) {
                    errorRatingBar.setVisibility(View.GONE);
                    EvaluateActivity.this.ratingBar.setVisibility(View.VISIBLE);
                    EvaluateActivity.this.ratingBar.setRating(rating);
                }
            }
        });
        submitView = findViewById(R.id.tv_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float rating = ratingBar.getRating();
                // A zero rating swaps in the error bar with a toast and skips submission.
                if (rating == 0) {
                    errorRatingBar.setRating(rating);
                    errorRatingBar.setVisibility(View.VISIBLE);
                    ratingBar.setVisibility(View.GONE);
                    ToastUtils.showToastOnMain(getApplicationContext(), "请您完成评分后再提交！");
                    return;
                }
                submitEvaluate();
            }
        });
        evaluateEdit = findViewById(R.id.et_evaluate);
        evaluateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = evaluateEdit.getText().toString();
                // Input over 100 characters is cut to the first 100 with the cursor at the end;
                // setText runs this watcher again, which then finds 100 characters and stops.
                if (inputText.length() > 100) {
                    inputText = inputText.substring(0, 100);
                    evaluateEdit.setText(inputText);
                    evaluateEdit.setSelection(evaluateEdit.getText().length());
                }
            }
        });
        //强制获焦展开键盘
        evaluateEdit.setFocusableInTouchMode(true);
        // showSoftInput acts on the focused view, so focus is requested first.
        evaluateEdit.requestFocus();
        //强制bottom展开键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(evaluateEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    public final void parseArguments() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        agentId = intent.getStringExtra("agent_id");
        agentName = intent.getStringExtra("agent_name");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending tooltip dismissal so it cannot run after destruction, then drops the
        // runnable.
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(dismissRunnable);
        dismissRunnable = null;
    }

}
