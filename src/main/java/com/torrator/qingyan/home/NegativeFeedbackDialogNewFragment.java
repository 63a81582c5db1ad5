/*
 * newInstance stores the FeedbackDialogModel as a Serializable argument. onCreateView wires the
 * submit button, which reads the checked radio button's label and the trimmed comment and passes
 * them to submit. submit rebuilds the request body from the stored model and sends it through
 * AMServer. The sheet closes on success, while a failure only shows a toast and leaves it open, so
 * the user can submit again.
 */
package com.torrator.qingyan.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.FeedbackDialogModel;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.json.JSONObject;

import app.logging.Logger;
import app.util3.ToastUtils;

/**
 * The "not satisfied" sheet of an answer (the page's thumbs-down, or a memory's report): the user
 * picks a reason and may add a comment; submit sends them with the answer id, history id, assistant
 * and source to backend-api/v1/score as a negative score, then closes.
 */
public class NegativeFeedbackDialogNewFragment extends DialogFragment {
    private static final String KEY_MODEL = "feedback_model";

    public static NegativeFeedbackDialogNewFragment newInstance(FeedbackDialogModel model) {
        NegativeFeedbackDialogNewFragment fragment = new NegativeFeedbackDialogNewFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_MODEL, model);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_negative_feedback, container, false);
        RadioGroup reasons = view.findViewById(R.id.rg_feedback_reason);
        EditText content = view.findViewById(R.id.et_feedback_content);
        view.findViewById(R.id.tv_feedback_submit).setOnClickListener(v -> {
            // With no reason checked, getCheckedRadioButtonId returns -1, findViewById finds no
            // view, and the reason is sent as an empty string.
            RadioButton checked = view.findViewById(reasons.getCheckedRadioButtonId());
            submit(checked == null ? "" : checked.getText().toString(), content.getText().toString().trim());
        });
        return view;
    }

    private void submit(String reason, String comment) {
        FeedbackDialogModel model = getArguments() == null ? null : (FeedbackDialogModel) getArguments().getSerializable(KEY_MODEL);
        // Without the model there is nothing to send, so the sheet just closes.
        if (model == null) {
            dismissAllowingStateLoss();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("message_id", model.id);
            // A missing history, assistant or source value goes out as an empty string rather than
            // being left out of the body.
            body.put("history_id", model.historyId == null ? "" : model.historyId);
            body.put("assistant_id", model.assistantId == null ? "" : model.assistantId);
            body.put("from", model.from == null ? "" : model.from);
            // The score is fixed at -1 for every submission from this sheet.
            body.put("score", -1);
            body.put("reason", reason);
            body.put("content", comment);
        } catch (Exception e) {
            Logger.error("NegativeFeedbackDialogNewFragment build body failed", e);
        }
        AMServer.submitNegativeFeedback(body, new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                ToastUtils.showToastAsync("感谢你的反馈");
                // dismissAllowingStateLoss lets the close go through even if the response arrives
                // after the host has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void failed(int errorCode, String errorInfo) {
                // A null error text falls back to a generic failure toast.
                ToastUtils.showToastAsync(errorInfo == null ? "提交失败" : errorInfo);
            }
        });
    }
}
