/*
 * Hosts a main chat fragment and an overlaid voice-input fragment in the fl_content_cp frame,
 * switching between them in response to VoiceInputEvent messages. The fragment is registered on
 * the default EventBus only between onResume and onPause, so events raised while paused are not
 * handled here. An open message builds a fresh VoiceFragment above the main fragment and then
 * posts a start_voice_listen event. A close message hides the voice fragment again. Keyboard show
 * and hide callbacks copy the main fragment's content height into the voice fragment and pass -2
 * or -3 to the main fragment. childFragmentManager is set only in onActivityCreated, and
 * mainFragment must already exist through showMainFragment or addMainFragment before an open
 * message arrives.
 */
package com.torrator.qingyan.home;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import input.VoiceInputEvent;

import com.torrator.qingyan.R;
import com.torrator.qingyan.LoginSuccessEvent;
import com.torrator.qingyan.voice.VoiceFragment;

import kn.HomeState;
import app.util3.KeyboardUtils;
import app.util3.AppConfig;

import org.greenrobot.eventbus.ThreadMode;

import app.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主界面的Fragment
 * 初始化一个MainFragment
 * 初始化一个VoiceFragment
 */
public class MainPagerFragment extends Fragment {
    public MainFragment mainFragment;
    /**
     * Recreated on every open message, and any previous instance is removed in the same
     * transaction.
     */
    public VoiceFragment voiceFragment;
    /**
     * Assigned in onActivityCreated; the open branch of onMoonEvent and closeVoiceInputView both
     * depend on it.
     */
    public FragmentManager childFragmentManager;
    /**
     * True from an open message until closeVoiceInputView; it gates both syncVoiceFragment and
     * closeVoiceInputView.
     */
    public boolean voiceInputShown;
    public String tag = "MainPagerFragment";
    public View rootView;
    public FrameLayout contentLayout;

    public static MainPagerFragment newInstance() {
        Log.d("HomeChatPagerFragment", "newInstance: ");
        return new MainPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(tag, "onCreateView: 初始化" + this);
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        contentLayout = rootView.findViewById(R.id.fl_content_cp);
        // The listener is registered with the host activity on each onCreateView call, and its
        // callbacks act on this fragment instance.
        KeyboardUtils.registerKeyboardListener(getActivity(), new KeyboardUtils.KeyboardChangeListener() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {
                refreshVoiceLayout(MainPagerFragment.this);
                notifyMainFragment(-2);
            }

            @Override
            public void onKeyboardHide(int keyboardHeight) {
                refreshVoiceLayout(MainPagerFragment.this);
                notifyMainFragment(-3);
            }
        });
        // The result is ignored here; the call only stores a granted state in AppConfig.
        checkRecordPermission();
        return rootView;
    }

    /**
     * Returns true and records the grant in AppConfig only when RECORD_AUDIO is granted; a denied
     * permission returns false and leaves AppConfig untouched, so a previously stored true stays.
     */
    public boolean checkRecordPermission() {
        //已授权RECORD_AUDIO时记录授权状态
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            AppConfig.getInstance().setRecordAudioGranted(true);
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        childFragmentManager = getChildFragmentManager();

    }

    @SuppressLint("ResourceType")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceInputEvent event) {
        String message = event.getMessage();
        // A null or empty message is ignored before any string comparison.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (message.equals("close_voice_input_view")) {
            AppConfig.getInstance().setVoiceInputShowing(false);
            closeVoiceInputView();
        } else if (message.equals("home_open_start_voice_input_view")) {
            Log.d(tag, "onMoonEvent: 收到了语音消息");
            AppConfig.getInstance().setVoiceInputShowing(true);
            String extra = event.getExtra();
            voiceInputShown = true;
            KeyboardUtils.hideKeyboard(getContext(), getActivity());
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // Removing the old instance in the same transaction leaves one voice fragment under
            // the "voice" tag.
            if (voiceFragment != null) {
                transaction.remove(voiceFragment);
            }
            voiceFragment = VoiceFragment.newInstance(extra);
            transaction.c(R.id.fl_content_cp, voiceFragment, "voice");
            // Requires mainFragment to be non-null, so the main fragment must be added before any
            // open message.
            transaction.show(mainFragment);
            transaction.show(voiceFragment);
            transaction.commit();
            mainFragment.setVoiceInputVisible(true);
            voiceFragment.onOpen();
            contentLayout.setBackgroundColor(Color.WHITE);
            // 通知开始语音输入
            new Handler().post(() -> postStartVoiceListen());
        }
    }

    // 实际执行语音录制开始的方法
    public static void postStartVoiceListen() {
        // Static, so it can be called without an instance; it hands a start_voice_listen
        // VoiceInputEvent to the default EventBus's j method.
        EventBus.getDefault()
                .j(new VoiceInputEvent("start_voice_listen"));
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void showMainFragment() {
        addMainFragment(getChildFragmentManager());
    }

    public void notifyMainFragment(int key_code) {
        if (mainFragment != null) {
            mainFragment.onKeyboardStateChange(key_code);
        }
    }

    /**
     * Creates a new MainFragment on every call and overwrites the field.
     * commitNowAllowingStateLoss runs the transaction synchronously, so the fragment is attached
     * when this returns. It does not throw after state has been saved. A null manager returns null
     * with no change.
     */
    public MainFragment addMainFragment(FragmentManager fragmentManager) {
        if (fragmentManager == null) {
            return null;
        }
        mainFragment = new MainFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.s(R.id.fl_content_cp, mainFragment);
        transaction.commitNowAllowingStateLoss();
        return mainFragment;
    }

    public final void syncVoiceFragment() {
        // This is a no-op unless both fragments exist and voice input is open.
        if (mainFragment != null && voiceFragment != null && voiceInputShown) {
            voiceFragment.setContentHeight(mainFragment.getContentHeight());
        }
    }

    public static void refreshVoiceLayout(MainPagerFragment mainPagerFragment) {
        mainPagerFragment.syncVoiceFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(final LoginSuccessEvent event) {
        Logger.log("devtester HomeChatPagerFragment onMoonEvent MessageEvent called. event:" + event.getMessage());
        // Forwarding is handed to HomeState.runDelayed with a 300L delay instead of running
        // inline.
        new HomeState().runDelayed(new Runnable() {
            @Override
            public void run() {
                forwardMessage(event);
            }
        }, 300L);
    }

    /**
     * An empty message or a missing main fragment drops the event; otherwise the main fragment
     * receives event.clone(), not the original object.
     */
    private void forwardMessage(LoginSuccessEvent event) {
        if (TextUtils.isEmpty(event.getMessage())) {
            return;
        }
        if (mainFragment == null) {
            return;
        }
        mainFragment.onMoonEvent(event.clone());
    }

    public final void closeVoiceInputView() {
        // Both guards must pass: voice input must be marked open and a voice fragment must exist.
        if (!voiceInputShown) {
            return;
        }
        if (voiceFragment == null) {
            return;
        }
        KeyboardUtils.hideKeyboard(getContext(), getActivity());
        voiceFragment.onClose();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // The same animation resource is used for both enter and exit.
        transaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
        transaction.hide(voiceFragment);
        mainFragment.setVoiceInputVisible(false);
        // commitAllowingStateLoss lets a close after onSaveInstanceState go through instead of
        // throwing.
        transaction.commitAllowingStateLoss();
        // The flag is cleared before the close event is sent, so if that message reaches
        // onMoonEvent again, the guard above returns early.
        voiceInputShown = false;
        EventBus.getDefault()
                .j(new VoiceInputEvent("close_voice_input_view"));
    }

    public void pauseMainFragmentDelayed() {
        if (mainFragment != null) {
            // mainFragment is null-checked only when posting; pauseMainFragment reads the field
            // again 300 ms later on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                pauseMainFragment();
            }, 300L);
        }
    }

    private void pauseMainFragment() {
        mainFragment.onPause();
    }

    public void resumeMainFragment() {
        if (mainFragment != null) {
            // Calls the child's lifecycle method directly rather than through a transaction.
            mainFragment.onResume();
        }
    }
}
