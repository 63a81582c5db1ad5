/*
 * Shows a code snippet and its category label in a full-width bottom dialog with copy and close
 * actions. onCreate reads the text and the label from the arguments, and onCreateDialog builds the
 * view, rendering the text with MarkdownRenderer as a fenced block opened with the label. The
 * built Dialog is kept in a field and reused while its owner activity stays the same. The
 * immersive system-UI flags are applied again on every onCreateDialog call, and onStart sets the
 * window width to match parent afterwards.
 */
package com.torrator.qingyan.home.chatnative.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.R;

import app.util3.ToastUtils;

import app.text.MarkdownRenderer;

import app.util.ClipboardUtils;
import app.util.ScreenUtils;

public class CodeReaderDialogFragment extends DialogFragment {
    /**
     * Reused across onCreateDialog calls; rebuilt only when it is null or owned by a different
     * activity.
     */
    public Dialog dialog;
    /**
     * Copied raw to the clipboard and rendered as Markdown in the dialog.
     */
    public String content;
    public String category;


    public interface DismissListener {

    }

    public final void initView(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no host activity, dismiss is requested before the super call.
        if (getActivity() == null) {
            dismiss();
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present. A null category becomes the text "null" in both the label and
        // the fence, because Java string concatenation turns null into "null".
        Bundle bundle = getArguments();
        content = bundle.getString("key_news_data");
        category = bundle.getString("key_news_data2");
        setCancelable(true);
        // Retained instance, so the dialog field survives recreation; the view below is built
        // once per host activity.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Runs on every start, replacing the screen-width value set in onCreateDialog with
            // MATCH_PARENT.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // After the activity is recreated, getOwnerActivity returns the old activity, which
        // differs from the new one, so a new Dialog and view are built for the new activity.
        if (dialog == null || dialog.getOwnerActivity() != getActivity()) {
            dialog = new Dialog(getActivity(), R.style.BottomDialog);
            dialog.setOwnerActivity(getActivity());
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Android requires this feature request to come before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            View view = null;

            view = getActivity().getLayoutInflater().
                    inflate(R.layout.fragment_codereader_layout, null);
            TextView textView = view.findViewById(R.id.tv_code_category);
            textView.setText(category);
            ImageView closeImageBt = view.findViewById(R.id.iv_close);
            TextView contentTextView = view.findViewById(R.id.tv_code_text);
            // For category "java" and content "int a;", the renderer receives "```java\nint a;".
            MarkdownRenderer.getInstance().render(contentTextView, "```"+category+"\n"+content);
            TextView codeText = view.findViewById(R.id.tv_code_copy);


            // rl_content has its own click listener, so a tap inside the content is consumed there
            // and does not reach rl_parent's dismiss.
            view.findViewById(R.id.rl_parent).setOnClickListener(v -> dismiss());
            view.findViewById(R.id.rl_content).setOnClickListener(v -> CodeReaderDialogFragment.onContentClick(v));
            codeText.setOnClickListener(this::copyCode);
            // The close button dismisses the Dialog from getDialog() directly instead of calling
            // the fragment's dismiss().
            closeImageBt.setOnClickListener(this::dismissDialog);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            // Width is set in pixels from the screen width; onStart later replaces it with
            // MATCH_PARENT.
            lp.width = ScreenUtils.getScreenWidth(getActivity());
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.alpha = 1f;
            // The content behind the dialog is dimmed to half.
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);
            initView(view);
        }
        // This sits outside the rebuild branch, so the navigation-hiding flags are reapplied each
        // time, including when the cached dialog is returned.
        final Window window = dialog.getWindow();
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        return dialog;
    }

    private void dismissDialog(View view) {
        getDialog().dismiss();
    }

    private void copyCode(View view) {
        // Copies the raw argument text, without the fence or the category label added for
        // rendering.
        ClipboardUtils.copyToClipboard(getActivity(), content);
        ToastUtils.show(getActivity(), "复制成功");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void setOnDismissListener(DismissListener listener) {

    }

    public static void onContentClick(View view) {

    }


}
