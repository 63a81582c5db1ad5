/*
 * onCreate fills a single EditText from the launching intent. The fold button, the send button and
 * Back all go through finishWith, so each of these exits returns RESULT_OK with the current text,
 * and only the send path adds the success marker.
 */
package com.torrator.qingyan.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.torrator.qingyan.R;

/**
 * Full-screen editing of a prompt (the input's "unfold" button): opens with input_prompt_content at
 * input_prompt_selection, at most input_prompt_length_limit characters. Folding back (or Back) returns
 * the text (RESULT_OK, input_prompt_content); sending returns it with input_prompt_success_key =
 * "input_prompt_success", and the caller sends it.
 */
public class InputPromptActivity extends AppCompatActivity {
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_prompt);
        input = findViewById(R.id.et_input_prompt);
        Intent intent = getIntent();
        // A missing or non-positive limit leaves the field without a length filter.
        int limit = intent.getIntExtra("input_prompt_length_limit", 0);
        if (limit > 0) {
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        }
        String content = intent.getStringExtra("input_prompt_content");
        input.setText(content == null ? "" : content);
        // The cursor defaults to the end of the text, and any passed position is clamped into
        // 0..length, e.g. 50 on a 20-character text lands at 20.
        int selection = intent.getIntExtra("input_prompt_selection", input.length());
        input.setSelection(Math.max(0, Math.min(selection, input.length())));
        input.requestFocus();
        findViewById(R.id.iv_input_prompt_fold).setOnClickListener(v -> finishWith(false));
        findViewById(R.id.tv_input_prompt_send).setOnClickListener(v -> finishWith(true));
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWith(false);
            }
        });
    }

    private void finishWith(boolean send) {
        Intent result = new Intent().putExtra("input_prompt_content", input.getText().toString());
        if (send) {
            result.putExtra("input_prompt_success_key", "input_prompt_success");
        }
        setResult(RESULT_OK, result);
        finish();
        // A zero enter animation and a slide-down exit; it is called right after finish so that it
        // applies to this closing.
        overridePendingTransition(0, R.anim.slide_out_down);
    }
}
