/*
 * Hosts a child area that shows an agent page and an overlay voice-input panel, and relays bus
 * events to whichever agent page is current. navigateToQuadeRio asks a service factory for the
 * agent fragment and keeps it as homeFragment. The VoiceEvent handler adds a new VoiceFragment
 * above it, and hideVoiceInput hides that fragment again. The voiceShown flag guards both hiding
 * and the keyboard-driven height sync. Bus handlers are live only between onResume and onPause,
 * and onPause closes the voice panel first.
 */
package com.torrator.qingyan.llj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.quaderio.QuadeRioConfiguration;
import app.quaderio.QuadeRioServiceFactory;
import event.AiTypeEvent;
import app.logging.Logger;
import app.voice.SoftKeyboardListener;
import app.voice.VoiceEvent;
import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.OpenVideoEvent;
import app.util3.WindowUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.voice.VoiceFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class LLJChatPagerFragment extends Fragment {

    /**
     * Tag under which each new voice fragment is added to the child manager.
     */
    private static final String TAG_VOICE = "voice";
    public FragmentManager fragmentManager;
    public View rootView;
    public HomeFragment homeFragment;
    public VoiceFragment voiceFragment;
    public FrameLayout contentLayout;

    /**
     * Set when the panel opens and cleared by hideVoiceInput; while false, hideVoiceInput and
     * updateVoiceHeight return at once.
     */
    public boolean voiceShown;

    public String logTag = "LLJChatPagerFragment ";

    /**
     * Copied onto each LLJChatGLMQuadeRioFragment that navigateToQuadeRio creates.
     */
    public boolean callControlsVisible = true;

    public static LLJChatPagerFragment newInstance() {
        return new LLJChatPagerFragment();
    }

    /**
     * 判断录音权限, 有返回true, 无返回false
     */
    public boolean checkRecordPermission() {
        // Only a grant is written to AppConfig; a denial leaves the stored flag as it was.
        int permission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            AppConfig.getInstance().setRecordAudioGranted(true);
            return true;
        } else {
            return false;
        }
    }

    public final void hideVoiceInput() {
        // Because of this guard, a second call (for example the close event followed by onPause)
        // does nothing.
        if (!voiceShown || voiceFragment == null) {
            return;
        }

        WindowUtils.hideKeyboard(getContext(), getActivity());
        voiceFragment.setTransparentBackground();

        FragmentTransaction fragmentTransaction =
                fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);

        fragmentTransaction.hide(voiceFragment);

        if (homeFragment != null) {
            homeFragment.setFlag(false);
        }

        // Allowing state loss lets this run from onPause without throwing if the state has already
        // been saved, at the cost of the hide not being restored.
        fragmentTransaction.commitAllowingStateLoss();

        // The voiceFragment reference is kept so that the next open removes it before adding a
        // fresh one.
        voiceShown = false;
    }

    public void navigateToQuadeRio(QuadeRioConfiguration configuration) {
        if (null == configuration) {
            return;
        }
        Logger.d(logTag + " navigateToQuadeRio called. action:" + configuration.getMessage() + ", from:" + configuration.getRouterFrom() + ", extras:" + configuration.getExtras());

        String action = configuration.getMessage();

        if (android.text.TextUtils.isEmpty(action)) {
            Logger.e(logTag + " failed to enter any bot details page, because action is empty.");
            return;
        }

        // Only reported to analytics; it does not stop navigation, and the context check below is
        // what ends it.
        if (!isAdded()) {
            Analytics.getInstance().sendPerf("homepage", "chat_pager_fragment_not_attached");
        }

        if (getContext() == null) {
            return;
        }

        // The service picked by action adds its fragment to the child manager and returns it; it
        // becomes the target of every relayed event, and a null result means later events are
        // dropped.
        homeFragment = QuadeRioServiceFactory.createService(action).showAgent(getChildFragmentManager(), action, configuration);

        // The instanceof test already excludes null.
        if (null != homeFragment && homeFragment instanceof LLJChatGLMQuadeRioFragment) {
            LLJChatGLMQuadeRioFragment fragment = (LLJChatGLMQuadeRioFragment) homeFragment;
            fragment.setCallControlsVisible(this.callControlsVisible);
        }
    }

    /**
     * Static helpers give the anonymous keyboard listener access to this instance.
     */
    public static String getLogTag(LLJChatPagerFragment chatPagerFragment) {
        return chatPagerFragment.logTag;
    }

    public static void onKeyboardChanged(LLJChatPagerFragment chatPagerFragment) {
        chatPagerFragment.updateVoiceHeight();
    }

    public final void updateVoiceHeight() {
        if (homeFragment == null || voiceFragment == null || !voiceShown) {
            return;
        }

        // Matches the panel to the agent page's current height, which shifts as the keyboard opens
        // or closes.
        voiceFragment.setViewHeight(homeFragment.getViewHeight());
    }

    public void showCallControls() {
        // Stored first so fragments created later by navigateToQuadeRio pick it up.
        this.callControlsVisible = true;

        // With no page yet, only the stored flag changes.
        if (homeFragment instanceof LLJChatGLMQuadeRioFragment) {
            LLJChatGLMQuadeRioFragment fragment = (LLJChatGLMQuadeRioFragment) homeFragment;
            fragment.setCallControlsVisible(true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Transactions depend on this manager; bus handlers are registered only in onResume, which
        // comes after this.
        fragmentManager = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_pager_llj, container, false);
        Logger.d(logTag + "onCreateView: " + this);
        contentLayout = rootView.findViewById(R.id.fl_content_cp);
        // Both callbacks just resync the voice panel height; heightPx is only logged.
        SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardHidden(int heightPx) {
                Logger.d(getLogTag(LLJChatPagerFragment.this) + "keyBoardHide: " + heightPx);
                onKeyboardChanged(LLJChatPagerFragment.this);
            }

            @Override
            public void onKeyboardShown(int heightPx) {
                Logger.d(getLogTag(LLJChatPagerFragment.this) + "keyBoardShow: " + heightPx);
                onKeyboardChanged(LLJChatPagerFragment.this);
            }
        });
        // The result is ignored; the call is made to record a grant in AppConfig.
        checkRecordPermission();
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent historyEvent) {
        // With no agent page, events are dropped, not queued.
        if (homeFragment == null) {
            return;
        }

        homeFragment.onHistoryEvent(historyEvent.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(@NonNull ListItemModel chatEvent) {
        // List items with an empty title are ignored even when a page exists.
        if (TextUtils.isEmpty(chatEvent.getTitle())) {
            return;
        }

        if (homeFragment == null) {
            return;
        }

        homeFragment.onMoonEvent(chatEvent.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(@NonNull AiTypeEvent chatEvent) {
        if (homeFragment == null) {
            return;
        }
        homeFragment.onMoonEvent(chatEvent);
        return;
    }

    @SuppressLint("ResourceType")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(@NonNull VoiceEvent voiceEvent) {
        String event = voiceEvent.getEventName();
        if (TextUtils.isEmpty(event)) {
            return;
        }

        // Only these two names are handled; any other name, including the start_voice_listen event
        // this class posts, falls through.
        if (event.equals("close_voice_input_view")) {
            AppConfig.getInstance().setVoiceInputShowing(false);
            hideVoiceInput();
        } else if (event.equals("open_start_voice_input_view")) {
            AppConfig.getInstance().setVoiceInputShowing(true);

            String payload = voiceEvent.getPayload();
            voiceShown = true;

            WindowUtils.hideKeyboard(getContext(), getActivity());

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Any earlier panel is removed in the same transaction, so each open builds a new one
            // with the current payload.
            if (voiceFragment != null) {
                fragmentTransaction.remove(voiceFragment);
            }

            voiceFragment = VoiceFragment.newInstanceWithLight(payload, true);
            fragmentTransaction.add(R.id.fl_content_cp, voiceFragment, TAG_VOICE);
            if (homeFragment != null) {
                fragmentTransaction.show(homeFragment);
            }
            fragmentTransaction.show(voiceFragment);
            // A plain commit, unlike the hide path, so this throws if the state has already been
            // saved.
            fragmentTransaction.commit();

            if (homeFragment != null) {
                homeFragment.setFlag(true);
            }

            // The start-listen event is then posted through a Handler, which queues it behind the
            // transaction just committed.
            voiceFragment.showVoiceInput();

            (new Handler()).post(() -> sendStartVoiceListen());

            return;
        }
    }

    public static void sendStartVoiceListen() {
        EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
    }

    /**
     * Being sticky, the last OpenVideoEvent is delivered again on registration in onResume, even
     * if it was posted while paused.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent videoEvent) {
        if (homeFragment == null) {
            return;
        }
        homeFragment.onOpenVideoEvent(videoEvent);
    }

    @Override
    public void onPause() {
        // The panel is hidden before unregistering, so it is never left open across a pause.
        hideVoiceInput();
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps handlers from touching fragments
        // while not resumed.
        EventBus.getDefault().register(this);
    }
}
