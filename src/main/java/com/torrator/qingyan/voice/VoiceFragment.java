/*
 * Drives a voice input screen that switches between a voice-capture view and a text edit mode with
 * a send button. EventBus events, received only between onResume and onPause, start and stop
 * listening on the VoiceViewModel and move the fragment into edit mode. The view model's LiveData
 * pushes recognized text either into the EditText (edit mode) or into the voice view, and pushes
 * volume into the voice view. Keyboard show/hide reports from KeyboardLayout, EditText focus and
 * the input-type button all set keyboardMode, which updateInputType turns into icon, send-button,
 * voice-view and keyboard visibility. A text watcher caps the edit text at 80000 characters.
 */
package com.torrator.qingyan.voice;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.util.StringUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.ListItemModel;

import app.voice.VoiceEvent;
import app.voice.VoiceViewModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util3.AppContext;
import app.util3.VibrateUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

import app.logging.Logger;

import pub.devrel.easypermissions.EasyPermissions;

public class VoiceFragment extends Fragment {
    public String logTag = "VoiceFragment ";
    public VoiceViewModel viewModel;
    public KeyboardLayout keyboardLayout;
    public VoiceInputView voiceInputView;
    public LinearLayout editLayout;
    public EditText editText;
    public LinearLayout inputTypeLayout;
    public ImageView inputTypeIcon;
    public LinearLayout sendLayout;
    public View editPaddingView;
    public String initialText; // 用于存储初始参数
    public boolean editMode = false;

    /**
     * True when the text keyboard is the selected input; set by the toggle button, by the EditText
     * gaining focus and by the keyboard appearing in edit mode.
     */
    public boolean keyboardMode = false;
    /**
     * Mirrors the keyboard visibility last reported by KeyboardLayout, so a show is handled once
     * and a hide only after a show.
     */
    public boolean keyboardShown = false;

    public View rootView;
    /**
     * Latches true the first time setViewHeight sees a height different from the layout's current
     * one; it is never reset.
     */
    public boolean heightSet = false;
    /**
     * Set just before entering edit mode; the next afterTextChanged sends one keyboard_input click
     * and clears it.
     */
    public boolean keyboardInput = false;
    public boolean forceLight = false; // 表示是否强制使用亮色模式
    /**
     * Time in milliseconds of the last length-limit toast, used to space toasts at least 2000 ms
     * apart.
     */
    public long lastToastTime;
    /**
     * One listener serves the cancel, input-type, send and edit-title views and branches on the
     * clicked view's id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.ll_voice_edit_cancle) {
                WindowUtils.setNavigationBarColor(getActivity(), getResources().getColor(R.color.bottom_background));

                exitEditMode();
            } else if (v.getId() == R.id.ll_voice_input_type) { // 实现切换
                // Flipping the mode and calling updateInputType also shows or hides the keyboard;
                // the analytics label names the mode just switched to.
                keyboardMode = !keyboardMode;
                updateInputType();
                Analytics.getInstance().sendClick("bianji", keyboardMode ? "keyboard_toggle" : "voice_toggle");
            } else if (v.getId() == R.id.ll_voice_edit_send) {
                // The analytics value is the launch argument initialText, not the text being sent.
                Analytics.getInstance().sendClickWithValue("bianji", "voice_send", initialText);
                String input = editText.getText().toString();
                // Sending only posts the edit text on EventBus; the fragment stays in edit mode.
                EventBus.getDefault().post(new ListItemModel("search_from_voice_input", input));
                WindowUtils.setNavigationBarColor(getActivity(), getResources().getColor(R.color.bottom_background));
            }
        }
    };

    /**
     * Only "param1" is stored, so onCreate falls back to forceLight false.
     */
    public static VoiceFragment newInstance(String initialText) {
        VoiceFragment fragment = new VoiceFragment();
        Bundle args = new Bundle();
        args.putString("param1", initialText); // 传递参数
        fragment.setArguments(args);
        return fragment;
    }

    // 用于在浅色模式下初始化VoiceFragment
    public static VoiceFragment newInstanceWithLight(String initialText, boolean forceLight) {
        VoiceFragment fragment = new VoiceFragment();
        Bundle args = new Bundle();
        args.putString("param1", initialText);
        args.putBoolean("forceLight", forceLight); // 传递是否强制使用亮色模式
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Focusing the EditText fires its focus listener, which switches to keyboard mode through
     * updateInputType if voice mode was active.
     */
    private void focusEditText() {
        editText.setFocusable(true);
        editText.requestFocus();
        editText.findFocus();
        WindowUtils.toggleKeyboard(getActivity());
    }

    /**
     * Keyboard mode hides the voice view, shows the send button and shows the voice icon as the
     * way back; voice mode hides send and shows the keyboard icon. The speak buttons follow
     * whether the edit text is empty, and the keyboard change is posted so it runs after the
     * current callback returns.
     */
    public final void updateInputType() {
        Logger.log(logTag + "onInputTypeChange: " + keyboardMode);
        if (keyboardMode) {
            voiceInputView.setVisibility(View.GONE);
            inputTypeIcon.setImageResource(R.drawable.ic_voice_btn);
            sendLayout.setVisibility(View.VISIBLE);
        } else {
            // While the keyboard is still up the voice view stays hidden; the KEYBOARD_STATE_HIDE
            // branch of the keyboard listener shows it once the keyboard goes away.
            if (!keyboardShown) {
                voiceInputView.setVisibility(View.VISIBLE);
            }
            sendLayout.setVisibility(View.GONE);
            inputTypeIcon.setImageResource(R.drawable.ic_input);
        }

        if (!StringUtils.isEmptyOrNull(editText.getText().toString())) {
            voiceInputView.updateSpeakButtons(true);
        } else {
            voiceInputView.updateSpeakButtons(false);
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (keyboardMode) {
                    // 唤起键盘
                    WindowUtils.toggleKeyboard(getActivity());
                } else {
                    // 隐藏键盘
                    WindowUtils.hideKeyboard(rootView.getContext(), getActivity());

                }
            }
        });
    }

    /**
     * Returns early until onCreateView has inflated the layout, since every view field is still
     * null before then.
     */
    public void exitEditMode() {
        if (rootView == null) {
            return;
        }
        rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.voice_fragement_dark_bg));
        // Read before the box is cleared below, so voiceInputView receives the edited text rather
        // than an empty string.
        String input = editText.getText().toString();
        // 隐藏键盘的逻辑
        WindowUtils.hideKeyboard(rootView.getContext(), getActivity());
        WindowUtils.setNavigationBarColor(getActivity(), Color.parseColor("#FFFFFF"));
        editMode = false;
        voiceInputView.setEditMode(editMode, input);
        editLayout.setVisibility(View.GONE);
        editPaddingView.setVisibility(View.VISIBLE);
        editText.setText("");
        voiceInputView.setVisibility(View.VISIBLE);
        // -1 tells the view model there is no caret position to insert new speech at.
        viewModel.setSelectIndex(-1);
    }

    /**
     * No-op before the view exists; afterwards the root gets a fully transparent background.
     */
    public void setTransparentBackground(){
        if (rootView == null) {
            return;
        }
        rootView.setBackgroundColor(Color.parseColor("#00000000"));
    }

    public void showVoiceInput(){
        // The page view is sent even when the view has not been created yet.
        Analytics.getInstance().sendPageView("yuyin", "voice_tb");
        if (rootView == null) {
            return;
        }
        ViewGroup.LayoutParams params = keyboardLayout.getLayoutParams();
        Logger.log(logTag + "setViewHeight: " + keyboardLayout.getHeight());
        // Undoes any fixed height applied by setViewHeight, so the layout fills its parent again.
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        keyboardLayout.setLayoutParams(params);
        rootView.setBackgroundColor(Color.parseColor("#80000000"));
        // Clearing first means exitEditMode hands an empty string to voiceInputView.setEditMode.
        editText.setText("");
        exitEditMode();
        voiceInputView.setVoiceState(0);
        // Leaves the voice view in state 1 when audio may be recorded, or state 2 when it may not.
        checkAudioPermission();
    }

    /**
     * Calls that carry the current height do nothing until a different height arrives; after that,
     * every call writes the height. Example: current 800 with newHeight 800 does nothing,
     * newHeight 600 latches and sets 600, and a later 800 is applied.
     */
    public void setViewHeight(int newHeight) {
        if (keyboardLayout == null) {
            return;
        }
        if (!heightSet) {
            Logger.log(logTag + "setViewHeight: " + heightSet + ", " + keyboardLayout.getHeight() + ", new: " + newHeight);
            if (keyboardLayout.getHeight() != newHeight) {
                heightSet = true;
            }
        }
        if (heightSet) {
            // 如果需要设置新的高度
            ViewGroup.LayoutParams params = keyboardLayout.getLayoutParams();
            Logger.log(logTag + "setViewHeight: " + keyboardLayout.getHeight() + ", new: " + newHeight);
            params.height = newHeight;
            keyboardLayout.setLayoutParams(params);
        }
    }

    // 重新设置输入方式ICON
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The icon shows the mode the user can switch to: the voice icon while typing, the input
        // icon while speaking.
        if (keyboardMode) {
            inputTypeIcon.setImageResource(R.drawable.ic_voice_btn);
        } else {
            inputTypeIcon.setImageResource(R.drawable.ic_input);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments initialText stays null and forceLight stays false; the "" default
        // applies only when the bundle lacks "param1".
        if (getArguments() != null) {
            initialText = getArguments().getString("param1", ""); // 获取参数
            forceLight = getArguments().getBoolean("forceLight", false); // 获取是否强制使用亮色模式
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_voice, container, false);
        // Consuming every touch on the root keeps touches that no child handles from reaching
        // views behind the fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // 返回true表示事件已被处理
            }
        });
        // 初始化颜色为白色
        WindowUtils.setNavigationBarColor(getActivity(), Color.parseColor("#FFFFFF"));
        rootView.setFitsSystemWindows(true);
        // The view model is scoped to this fragment, so it is kept across configuration changes of
        // the fragment.
        viewModel = new ViewModelProvider(this).get(VoiceViewModel.class);
        keyboardLayout = rootView.findViewById(R.id.kl_voice_input);
        voiceInputView = rootView.findViewById(R.id.vv_voiceinput_view);
        // forceLight only swaps the close icon for its dark variant here.
        if (forceLight) {
            voiceInputView.setDarkCloseIcon();
        }
        voiceInputView.setViewModel(viewModel);
        editLayout = rootView.findViewById(R.id.ll_voice_edit_view);
        editText = rootView.findViewById(R.id.et_voice_edit);
        voiceInputView.setEditView(editText);
        inputTypeIcon = rootView.findViewById(R.id.iv_voice_input_type);
        inputTypeLayout = rootView.findViewById(R.id.ll_voice_input_type);
        inputTypeLayout.setOnClickListener(clickListener);
        rootView.findViewById(R.id.ll_voice_edit_cancle).setOnClickListener(clickListener);
        editPaddingView = rootView.findViewById(R.id.v_vioce_edit_padding);

        View editTitle = rootView.findViewById(R.id.ll_voice_edit_title);
        editTitle.setOnClickListener(clickListener);

        sendLayout = rootView.findViewById(R.id.ll_voice_edit_send);
        sendLayout.setOnClickListener(clickListener);
        // In edit mode a non-empty result replaces the whole edit text, and the caret goes to the
        // view model's new select index if it is non-negative, otherwise to the end. An empty
        // result clears the box and sets voice state 1. Outside edit mode the voice view shows the
        // result. After either path, recognition is finished once the view model marks the last
        // sentence while the view is still recognizing.
        viewModel.getVoiceResult().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String result) {
                Logger.log(logTag + "on voice result change length: " + (TextUtils.isEmpty(result) ? 0 : result.length())
                        + (editMode ? "edit mode: 1" : "edit mode: 0") + result);
                if (editMode) {
                    if (!TextUtils.isEmpty(result)) {

                        editText.setText(result);

                        int pos = viewModel.getNewSelectIndex();
                        if (pos >= 0) {
                            editText.setSelection(pos);
                        } else {
                            // setText can run the watcher, which trims text over 80000 characters
                            // and places the caret itself; for an 80005-character result,
                            // setSelection(80005) would lie past the trimmed end, so it is
                            // skipped.
                            if (result.length() <= 80000) editText.setSelection(result.length());
                        }
                    } else {
                        editText.setText("");
                        voiceInputView.setVoiceState(1);
                    }
                } else {
                    voiceInputView.setVoiceResult(result);
                }
                if (viewModel.isLastSentence() && voiceInputView.isRecognizing()) {
                    voiceInputView.onRecognizeFinished();
                }
            }
        });

        viewModel.getVolume().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer value) {
                // Each volume update is passed straight to the voice view.
                voiceInputView.updateVolume(value);
            }
        });

        keyboardLayout.tag = logTag + keyboardLayout.tag;

        keyboardLayout.setOnkbdStateListener(new KeyboardLayout.OnKbdStateListener() {
            @Override
            public void onKbdStateChanged(int state, int height) { // 定义监听器处理键盘状态变化
                // Keyboard events are acted on only in edit mode. Showing acts once per appearance
                // because of keyboardShown. Hiding restores the voice view only if the user has switched
                // back to voice mode.
                if(editMode) {
                    if (state == KeyboardLayout.KEYBOARD_STATE_SHOW && !keyboardShown) {
                        keyboardShown = true;
                        Logger.log(logTag + "KEYBOARD_STATE_SHOW");
                        if (!keyboardMode) {
                            // Views are updated directly rather than through updateInputType,
                            // which would also post a keyboard toggle while the keyboard is
                            // already showing.
                            keyboardMode = true;
                        }
                        voiceInputView.setVisibility(View.GONE);
                        inputTypeIcon.setImageResource(R.drawable.ic_voice_btn);
                        sendLayout.setVisibility(View.VISIBLE);
                    } else if (state == KeyboardLayout.KEYBOARD_STATE_HIDE) {
                        if (keyboardShown) {
                            keyboardShown = false;
                            Logger.log(logTag + "KEYBOARD_STATE_HIDE");
                            if (!keyboardMode) {
                                voiceInputView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.log(logTag + "mEdit onFocusChange: " + hasFocus);
                if (hasFocus) {
                    if (!keyboardMode) {
                        keyboardMode = true;
                        updateInputType();
                    }
                }
            }
        });

        // Starts in the non-edit voice layout; the watcher is added only after this, so the
        // setText("") inside exitEditMode does not reach it.
        exitEditMode();

        viewModel.resultClean();
        addEditTextWatcher();
        return rootView;
    }

    /**
     * Dispatches on the event name on the main thread; events with an empty name are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent event) {
        String eventName = event.getEventName();
        if (TextUtils.isEmpty(eventName)) return;
        if (eventName.equals("start_voice_listen")) {
            Logger.log(logTag + "START_VOICE_LISTENING");
            if (editMode) {
                // In edit mode the current text and caret are handed to the view model. A caret at
                // or past the end is sent as -1: with text "abc", caret 3 becomes -1 while caret 1
                // stays 1.
                int pos = editText.getSelectionStart();
                Editable editable = editText.getEditableText();
                if (pos >= 0 && pos < editable.length()) {
                    editable.insert(pos, "");
                } else {
                    pos = -1;
                }
                viewModel.setCurResult(editText.getText().toString(), pos);
            }
            viewModel.startListening(getActivity());
        } else if (eventName.equals("voice_listening")) {
            voiceInputView.setVoiceState(3);
        } else if (eventName.equals("stop_voice_listen")) {
            Logger.log(logTag + "STOP_VOICE_LISTENING");
            viewModel.stopListening();
            voiceInputView.setVoiceState(6);
        } else if (eventName.equals("up_glide_and_stop_voice_listen")) {
            Logger.log(logTag + "UP_GLIDE_STOP_VOICE_LISTENING");
            // Ignored unless the view model is listening, so vibration and analytics fire only for
            // an active session.
            if (!viewModel.isListening()) return;
            VibrateUtils.vibrate(AppContext.getInstance().getContext());
            Analytics.getInstance().sendClick("yuyin", "voice_up_input");
            viewModel.stopListening();
            voiceInputView.setVoiceState(7);
        } else if (eventName.equals("voice_error")) {
            voiceInputView.onRecognizeError(event.getCode(), event.getMessage());
        } else if (eventName.equals("enter_edit_mode")) {
            Logger.log(logTag + "ENTER_EDIT_MODE");
            // The flag is set before enterEditMode changes the text, so the next text change
            // reports a keyboard_input click.
            keyboardInput = true;
            enterEditMode(event.getPayload(), event.getValue());
        } else if (eventName.equals("clear_voice_input_result")) {
            viewModel.resultClean();
        } else if (eventName.equals("hide_voice_input_view")) {
        }
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // state.
        EventBus.getDefault().register(this);
        // Each resume puts the voice view back into state 1.
        voiceInputView.setVoiceState(1);
    }

    /**
     * Only checks RECORD_AUDIO; it does not request it, and the guide page view is sent when it is
     * missing.
     */
    public void checkAudioPermission() {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
            voiceInputView.setVoiceState(1);
        } else {
            voiceInputView.setVoiceState(2);
            Analytics.getInstance().sendPageView("yuyin", "voice_guide");
        }
    }

    /**
     * Shows the edit layout and hides the voice view, then loads the text. Focus is posted so it
     * is requested after the current callback, and that focus switches the fragment to keyboard
     * mode.
     */
    public void enterEditMode(String text, int selectionStart) {
        Logger.log(logTag + "enterEditMode");
        Analytics.getInstance().sendPageView("bianji", "voice_edit");
        editMode = true;
        editLayout.setVisibility(View.VISIBLE);
        editPaddingView.setVisibility(View.GONE);
        voiceInputView.setVisibility(View.GONE);

        voiceInputView.setEditMode(editMode, ""); // 处理语音行为
        editText.setText(text);
        // Only positive offsets move the caret and set the view model's select index; 0 leaves the
        // index at the -1 written by exitEditMode.
        if (selectionStart > 0) {
            editText.setSelection(selectionStart);
            viewModel.setSelectIndex(selectionStart);
        }
        rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));

        new Handler(Looper.getMainLooper()).post(() -> focusEditText());
    }

    /**
     * At 80000 characters or more a toast is shown, only in edit mode and at most once per 2000
     * ms. Longer text is cut to its first 80000 characters with the caret at the end, and the
     * nested callback from that setText sees exactly 80000, so it does not trim again. Pasting to
     * 80010 characters therefore leaves 80000.
     */
    public void addEditTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Logger.logWithTag(logTag, "afterTextChanged: " + editText.getText().length());
                if (!TextUtils.isEmpty(s) && s.length() >= 80000) {
                    if (editMode && (System.currentTimeMillis() - lastToastTime) > 2000) {
                        lastToastTime = System.currentTimeMillis();
                        ToastUtils.showToastOnMain(getActivity(), "最多可以输入8万字");
                    }
                    if (s.length() > 80000) {
                        String newStr = s.toString().substring(0, 80000);
                        editText.setText(newStr);
                        editText.setSelection(newStr.length());
                    }
                }
                if (keyboardInput) {
                    keyboardInput = false;
                    Analytics.getInstance().sendClick("bianji", "keyboard_input");
                }
                // The speak buttons track whether any text remains after a possible trim.
                if (!TextUtils.isEmpty(s)) {
                    voiceInputView.updateSpeakButtons(true);
                } else {
                    voiceInputView.updateSpeakButtons(false);
                }
            }
        });
    }
}
