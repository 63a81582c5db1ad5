/*
 * Bottom dialog that lets the user add a memory or edit an existing one, sends the text to the
 * server and reports the outcome through a listener. newInstance packs a mode string and, for
 * edits, the bean into the arguments. onViewCreated binds the views first and then calls
 * loadArguments, so titles and prefilled text have views to land in. Submitting starts a spinning
 * loader, builds an INSERT or UPDATE request and hands it to sendMemoryRequest. Its callbacks stop
 * the animation, then either dismiss and notify the listener, or restore the button label so the
 * user can retry. A need_confirm failure passes facts from the server to the listener for a second
 * confirmation.
 */
package com.torrator.qingyan.memory;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.ItemMemoryBean;
import com.torrator.qingyan.bean.ReqUpdateMemory;
import com.torrator.qingyan.bean.ResUpdateMemory;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import java.util.List;

import kotlin.Unit;

import app.util3.ViewExtKt;
import app.util3.ToastUtils;
import app.util3.WindowUtils;
import app.util3.JsonUtils;

import app.logging.Logger;

/**
 * 添加记忆/修改记忆
 */
public class InputDialog extends DialogFragment {

    /**
     * Mode values compared against keyType in loadArguments, submit and both callbacks; any other
     * value matches no branch in any of them.
     */
    private static final String KEY_TYPE_MEMORY_UPDATE = "key_type_memory_update";
    private static final String KEY_TYPE_MEMORY_ADD = "key_type_memory_add";

    public ImageView cancelView;
    public TextView submitView;
    public LinearLayout submitLayout;
    public EditText evaluateEdit;
    public ImageView loadingView;
    public TextView titleView;

    /**
     * Filled only in update mode by loadArguments; its id goes into the UPDATE request, and the
     * same object is handed to onMemoryUpdated.
     */
    public ItemMemoryBean memoryBean = null;
    public String keyType;

    /**
     * Optional; every use is null-checked, and notifySecondConfirm returns early when it is
     * absent.
     */
    public InputDialog.OnMemoryChangeListener listener;

    /**
     * 创建新的InputDialog实例
     * @param keyType 传入的类型
     * @param itemMemoryBean 类型为修改时候传入itemMemoryBean
     */
    public static InputDialog newInstance(String keyType, ItemMemoryBean itemMemoryBean) {
        InputDialog fragment = new InputDialog();
        Bundle args = new Bundle();
        // A blank type or a null bean is left out of the Bundle, so loadArguments later reads null
        // for it.
        if (!TextUtils.isEmpty(keyType)) {
            args.putString("key_type", keyType);
        }
        if (itemMemoryBean != null) {
            args.putParcelable("key_type_memory", itemMemoryBean);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance preserves keyType, memoryBean and the listener across configuration
        // changes; the style must be set here, before the dialog itself is created.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_input_dialog, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard request is posted 100 ms after resume, and the runnable rechecks the
        // activity and the view because the fragment may have been detached by the time it runs.
        evaluateEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || evaluateEdit == null) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(evaluateEdit, 0);
            }
        }, 100);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Outside taps and back are both disabled, so the only dismiss calls are the cancel
            // icon, the success path and need_confirm.
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(false);
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.animate_dialog);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
                // onViewCreated has already assigned evaluateEdit, so it is non-null here; focus
                // plus SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog.
                evaluateEdit.requestFocus();
                // 弹出输入法
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: loadArguments writes into titleView, submitView and evaluateEdit, which
        // only exist after initView.
        initView(view);
        loadArguments();
    }

    public final void initView(View view) {
        loadingView = view.findViewById(R.id.iv_loading);
        titleView = view.findViewById(R.id.tv_title);
        cancelView = view.findViewById(R.id.iv_cancel);
        cancelView.setOnClickListener(v -> dismiss());
        submitView = view.findViewById(R.id.tv_submit);
        submitLayout = view.findViewById(R.id.ll_submit);
        // Starts dimmed; afterTextChanged sets full opacity once any text exists. The alpha is
        // only visual, and submit itself rejects blank input.
        submitLayout.setAlpha(0.4f);
        ViewExtKt.throttleClicks(submitLayout, 1000L, this::onSubmitClick);
        evaluateEdit = view.findViewById(R.id.et_evaluate);
        evaluateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = evaluateEdit.getText().toString();
                // Text over 80 characters is cut to the first 80, with the cursor moved to the
                // end. The setText call fires this watcher again with exactly 80 characters, which
                // passes the check, so it recurses only once. For example, pasting 95 characters
                // leaves 80 and shows the limit toast.
                if (text.length() > 80) {
                    String sub = text.substring(0, 80);
                    evaluateEdit.setText(sub);
                    evaluateEdit.setSelection(evaluateEdit.getText().length());
                    ToastUtils.showToastAsync("字数已达上限");
                }
                // Uses the untrimmed text, so whitespace-only input brightens the button even
                // though submit rejects it after trim().
                if (text.length() > 0) {
                    submitLayout.setAlpha(1.0f);
                } else {
                    submitLayout.setAlpha(0.4f);
                }
            }
        });

    }

    /**
     * Bridges the Java method to the Unit-returning function that throttleClicks takes, returning
     * null in place of Unit.
     */
    private Unit onSubmitClick(View view) {
        submit();
        return null;
    }

    public final void submit() {
        // The keyboard is hidden before validation, so it closes even when the empty-input toast
        // appears.
        WindowUtils.hideKeyboard(getContext(), getActivity());
        String input = evaluateEdit.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            ToastUtils.showToastAsync("请您填写后再进行提交");
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        // Spins the loader one turn per second with no end; the animator is passed into
        // sendMemoryRequest so the success and failure callbacks can cancel it.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0f, 360f);
        objectAnimator.setDuration(1000);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.start();
        submitView.setText("提交中...");
        // An update needs the loaded bean for its id; if the bean is missing, no UPDATE request is
        // built.
        if (TextUtils.equals(KEY_TYPE_MEMORY_UPDATE, keyType) && memoryBean != null) {
            // Only edits collapse runs of two or more line breaks into one newline, so "a\n\n\nb"
            // becomes "a\nb"; new memories keep their blank lines.
            input = input.replaceAll("(\r?\n){2,}", "\n");
            ReqUpdateMemory request = new ReqUpdateMemory("UPDATE", "main_chat",
                    input, memoryBean.getId());
            sendMemoryRequest(request, objectAnimator);
        }
        // keyType can equal at most one constant, so at most one request is sent; an insert
        // carries an empty memory id.
        if (TextUtils.equals(KEY_TYPE_MEMORY_ADD, keyType)) {
            ReqUpdateMemory request = new ReqUpdateMemory("INSERT", "main_chat",
                    input, "");
            sendMemoryRequest(request, objectAnimator);
        }
    }

    public final void sendMemoryRequest(ReqUpdateMemory request, ObjectAnimator objectAnimator) {
        // The anonymous callback closes over request, objectAnimator and this fragment's views,
        // keyType and listener.
        AMServer.addMemory(request, new AMRetrofitCallback<ResUpdateMemory>() {
            @Override
            public void success(ResUpdateMemory resUpdateMemory) {
                handleUpdateSuccess(resUpdateMemory);
            }

            private void handleUpdateSuccess(ResUpdateMemory resUpdateMemory) {
                // Success stops the animation and dismisses without hiding the loader or resetting
                // the label, since the dialog is closing anyway.
                objectAnimator.cancel();
                dismiss();
                if (TextUtils.equals(KEY_TYPE_MEMORY_UPDATE, keyType)) {
                    ToastUtils.showToastAsync("修改成功");
                    if (listener != null) {
                        // Passes the bean exactly as loaded from the arguments; the edited text is
                        // not copied into it here.
                        listener.onMemoryUpdated(memoryBean);
                    }
                } else if (TextUtils.equals(KEY_TYPE_MEMORY_ADD, keyType)) {
                    ToastUtils.showToastAsync("提交成功");
                    if (listener != null) {
                        listener.onMemoryAdded();
                    }
                }
            }

            @Override
            public void failed(int retCode, String errorCode, String errorData) {
                // Each server error code maps to its own toast; codes not listed fall through to
                // the generic busy message.
                if (TextUtils.equals("memory_sensitive", errorCode)) {
                    ToastUtils.showToastAsync("请修改后重新提交");
                } else if (TextUtils.equals("memory_no_sense", errorCode)) {
                    ToastUtils.showToastAsync("清言暂未发现有效信息");
                } else if (TextUtils.equals("memory_duplicated", errorCode)) {
                    ToastUtils.showToastAsync("已有相同记忆");
                } else if (TextUtils.equals("reject", errorCode)) {
                    ToastUtils.showToastAsync("请修改后重新提交");
                } else if (TextUtils.equals("need_confirm", errorCode)) {
                    // need_confirm is the only error that closes the dialog; errorData is parsed
                    // for facts, which go to the listener together with the request's memory id.
                    dismiss();
                    notifySecondConfirm(errorData, request.getMemory_id());
                } else {
                    ToastUtils.showToastAsync("清言繁忙，请稍后重试");
                }
                // Every error path, need_confirm included, hides the loader, stops the animation
                // and restores the mode's button label, leaving the text in place for a retry.
                loadingView.setVisibility(View.GONE);
                objectAnimator.cancel();
                if (TextUtils.equals(KEY_TYPE_MEMORY_UPDATE, keyType)) {
                    submitView.setText("更新记忆");
                } else if (TextUtils.equals(KEY_TYPE_MEMORY_ADD, keyType)) {
                    submitView.setText("添加记忆");
                }
                Logger.log("---> 添加记忆/更新：" + errorCode);
            }

            @Override
            public void failed(int code, String message) {
            }
        });
    }

    /**
     * 加载记忆二次确认
     */
    public final void notifySecondConfirm(String json, String memoryId) {
        // Both a payload and a listener are required; without either, nothing is parsed and only a
        // log line is written.
        if (TextUtils.isEmpty(json) || listener == null) {
            Logger.log("---> 获取记忆 二次确认数据转换 date = null");
            return;
        }
        // Any exception from parsing or from reading the facts is caught and only logged, so a
        // malformed payload ends with the dialog dismissed and no callback.
        try {
            ResUpdateMemory data = JsonUtils.fromJson(json, ResUpdateMemory.class);
            // A null or empty fact list produces no callback.
            if (data.getFacts() != null && data.getFacts().size() > 0) {
                listener.onFactsConfirmed(data.getFacts(), memoryId);
            }
        } catch (Exception errorMsg) {
            Logger.log("---> 获取记忆 二次确认数据转换 errorMsg：" + errorMsg);
        }
    }

    /**
     * 该页面传递参数
     */
    public final void loadArguments() {
        Bundle arguments = getArguments();
        // newInstance always sets a Bundle, so this return is reached only when the fragment was
        // built some other way.
        if (arguments == null) {
            return;
        }
        keyType = arguments.getString("key_type");
        if (TextUtils.equals(KEY_TYPE_MEMORY_UPDATE, keyType)) {
            // The bean is read only in update mode; a bean passed with the add type is ignored.
            memoryBean = arguments.getParcelable("key_type_memory");
            titleView.setText("修改记忆");
            submitView.setText("更新记忆");
            if (memoryBean != null && memoryBean.getMemory() != null) {
                // Prefilling runs the TextWatcher, so an existing memory over 80 characters is cut
                // to 80 with the limit toast, and the submit button becomes fully opaque.
                evaluateEdit.setText(memoryBean.getMemory());
            }
        }
        if (TextUtils.equals(KEY_TYPE_MEMORY_ADD, keyType)) {
            titleView.setText("添加记忆");
            submitView.setText("添加记忆");
        }
    }

    /**
     * Implemented by the host: onMemoryUpdated and onMemoryAdded follow a successful request, and
     * onFactsConfirmed follows a need_confirm response that carries at least one fact.
     */
    public interface OnMemoryChangeListener {
        /**
         * 更新记忆回调
         */
        void onMemoryUpdated(ItemMemoryBean bean);

        /**
         * 成功添加记忆回调
         */
        void onMemoryAdded();

        /**
         * 添加记忆二次确认
         */
        void onFactsConfirmed(List<String> list, String memoryId);
    }

    /**
     * 设置记忆变更回调
     */
    public void setListener(OnMemoryChangeListener onMemoryChangeListener) {
        // The listener is a plain field and is not stored in the arguments Bundle, so it must be
        // set again on any instance the system recreates.
        this.listener = onMemoryChangeListener;
    }
}
