/*
 * Hosts a home fragment and an overlay voice-input fragment in one container and forwards bus
 * events to the home fragment. The fragment is registered on EventBus only between onResume and
 * onPause, so events reach it only while it is resumed, apart from a sticky OpenVideoEvent, which
 * can arrive at registration. A VoiceEvent to open replaces any earlier voice fragment, shows it
 * over home and then posts start_voice_listen. Closing hides it and posts the close event.
 * isVoiceShow gates closing and height refresh. fm is set in onActivityCreated, so voice
 * transactions rely on that having run.
 */
package com.torrator.qingyan.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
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

import com.elvishew.xlog.XLog;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.torrator.qingyan.R;
import event.MessageEvent;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.voice.VoiceFragment;

import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.WindowUtils;
import app.util3.OpenVideoEvent;

import app.quaderio.QuadeRioConfiguration;
import app.quaderio.QuadeRioServiceFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.voice.SoftKeyboardListener;
import app.voice.VoiceEvent;

public class HomeChatPagerFragment extends Fragment {
    public String tag = "ChatPagerFragment ";

    public FrameLayout rootLayout;
    public HomeFragment homeFragment;
    public VoiceFragment voiceFragment;
    public FragmentManager fm;
    public View rootView;
    /**
     * Set true when the voice overlay is opened and false in closeVoiceFragment.
     */
    public boolean isVoiceShow;

    /**
     * Only a granted permission is written to AppConfig. A denial returns false and leaves
     * the stored flag unchanged.
     */
    public boolean checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        AppConfig.getInstance().setRecordAudioGranted(true);
        return true;
    }

    /**
     * Does nothing unless the overlay is marked shown and exists. It hides the overlay, which is
     * not removed, and takes home out of voice mode. commitAllowingStateLoss lets the hide go
     * through even after the host's state has been saved.
     */
    public final void closeVoiceFragment() {
        if (isVoiceShow && voiceFragment != null) {
            WindowUtils.hideKeyboard(getContext(), getActivity());
            voiceFragment.setTransparentBackground();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            ft.hide(voiceFragment);
            homeFragment.setVoiceMode(false);
            ft.commitAllowingStateLoss();
            // isVoiceShow is cleared before the close event is built. If that event comes back to
            // this fragment's own VoiceEvent handler, the guard above stops a second close.
            isVoiceShow = false;
            EventBus.getDefault().post(new VoiceEvent("close_voice_input_view"));
        }
    }

    /**
     * An empty uid is ignored. A detached fragment is only reported and no home fragment is
     * attached; otherwise the new home fragment replaces the current reference.
     */
    public void onShowChatEvent(QuadeRioConfiguration event) {
        String uid = event.getMessage();
        if (TextUtils.isEmpty(uid)) return;

        if (!isAdded()) {
            Analytics.getInstance().sendPerf("homepage", "chat_pager_fragment_not_attached");
            return;
        }
        // The returned fragment replaces homeFragment and receives all later forwarded events.
        homeFragment = QuadeRioServiceFactory.createService(uid).showAgent(getChildFragmentManager(), "home", event);
    }

    /**
     * Passes the home fragment's bottom height to the voice fragment while it is shown.
     */
    public final void refreshVoiceFragment() {
        if (homeFragment != null && voiceFragment != null && isVoiceShow) {
            voiceFragment.setViewHeight(homeFragment.getViewHeight());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // fm is assigned only here, after onCreateView, so the open and close paths depend on this
        // step having run.
        fm = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        rootLayout = rootView.findViewById(R.id.fl_content_cp);
        // Both keyboard show and hide refresh the overlay, so its height follows the home
        // fragment's bottom height as the keyboard changes.
        SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardShown(int height) {
                refreshVoiceFragment();
            }

            @Override
            public void onKeyboardHidden(int height) {
                refreshVoiceFragment();
            }
        });
        // The result is discarded; the call is made so that a granted permission is recorded in
        // AppConfig.
        checkRecordPermission();
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent updateHistoryEvent) {
        if (homeFragment == null) {
            return;
        }
        // Forwards the event's clone() rather than the posted instance.
        homeFragment.onHistoryEvent(updateHistoryEvent.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ChatEvent moonMessageEvent) {
        // Logs every ChatEvent, including those with empty titles, before the title check drops
        // them.
        XLog.e("devuser2024 HomeChatPagerFragment onMoonEvent MessageEvent called. event:" + moonMessageEvent.getTitle());
        if (TextUtils.isEmpty(moonMessageEvent.getTitle())) return;

        if (homeFragment == null) {
            return;
        }
        homeFragment.onMoonEvent(moonMessageEvent.clone());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with register in onResume. EventBus throws if a subscriber is registered twice,
        // and this pairing keeps registration to once per resume.
        EventBus.getDefault().unregister(this);
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MessageEvent messageEvent) {
        if (homeFragment == null) {
            return;
        }
        homeFragment.onMoonEvent(messageEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("ResourceType")
    public void onMoonEvent(VoiceEvent moonEvent) {
        // A VoiceEvent with a null or empty action is ignored.
        String event = moonEvent.getEventName();
        if (TextUtils.isEmpty(event)) {
            return;
        }
        // The stored showing flag is cleared even when the overlay is not shown, because
        // closeVoiceFragment then returns without changes.
        if (event.equals("close_voice_input_view")) {
            AppConfig.getInstance().setVoiceInputShowing(false);
            closeVoiceFragment();
        } else if (event.equals("open_start_voice_input_view")) {
            // Without a home fragment, the open request returns before any flag or fragment
            // changes.
            if (homeFragment == null) {
                return;
            }
            AppConfig.getInstance().setVoiceInputShowing(true);
            String bookId = moonEvent.getPayload();
            isVoiceShow = true;
            WindowUtils.hideKeyboard(getContext(), getActivity());
            FragmentTransaction ft = fm.beginTransaction();
            // The old voice fragment is removed in the same transaction that adds the new one, so
            // only one fragment stays under the "voice" tag.
            if (voiceFragment != null) {
                ft.remove(voiceFragment);
            }

            voiceFragment = VoiceFragment.newInstance(bookId);
            ft.add(R.id.fl_content_cp, voiceFragment, "voice");
            ft.show(homeFragment);
            ft.show(voiceFragment);
            ft.commit();
            // commit() is asynchronous, so these calls run before the transaction has been
            // executed.
            homeFragment.setVoiceMode(true);
            voiceFragment.showVoiceInput();
            rootLayout.setBackgroundColor(Color.WHITE);
            // A Handler built on this main-thread callback posts to the main looper, so
            // start_voice_listen is sent after this handler returns rather than from inside it.
            Handler mHandler = new Handler();
            mHandler.post(() -> {
                EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
            });
        }
    }

    /**
     * No arguments bundle is set.
     */
    public static HomeChatPagerFragment newInstance() {
        HomeChatPagerFragment fragment = new HomeChatPagerFragment();
        return fragment;
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    /**
     * Sticky, so an event posted earlier can arrive as soon as this subscriber is registered.
     * It is dropped if homeFragment does not exist yet.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        if (homeFragment == null) {
            return;
        }
        this.homeFragment.onOpenVideoEvent(event);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
