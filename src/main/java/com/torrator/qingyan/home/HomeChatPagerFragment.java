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
import com.torrator.qingyan.MoonMessageEvent;
import com.torrator.qingyan.voice.VoiceFragment;

import common.AppStateManager;
import common.EventTracker;
import app.util3.KeyboardUtils;
import app.util3.OpenVideoEvent;

import chat.HomeFragmentProvider;
import chat.ShowChatEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util3.KeyboardObserver;
import input.VoiceInputEvent;

public class HomeChatPagerFragment extends Fragment {
    public String tag = "ChatPagerFragment ";

    public FrameLayout rootLayout;
    public HomeFragment homeFragment;
    public VoiceFragment voiceFragment;
    public FragmentManager fm;
    public View rootView;
    public boolean isVoiceShow;

    /**
     * Only a granted permission is written to AppStateManager. A denial returns false and leaves
     * the stored flag unchanged.
     */
    public boolean checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        AppStateManager.getInstance().setRecordPermissionGranted(true);
        return true;
    }

    /**
     * Runs only while the voice view is marked shown and a voice fragment exists; otherwise it
     * does nothing.
     */
    public final void closeVoiceFragment() {
        if (isVoiceShow && voiceFragment != null) {
            KeyboardUtils.hideKeyboard(getContext(), getActivity());
            voiceFragment.onClose();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            ft.hide(voiceFragment);
            homeFragment.setVoiceInputShowing(false);
            ft.commitAllowingStateLoss();
            // isVoiceShow is cleared before the close event is built. If that event comes back to
            // this fragment's own VoiceInputEvent handler, the guard above stops a second close.
            isVoiceShow = false;
            EventBus.getDefault().post(new VoiceInputEvent("close_voice_input_view"));
        }
    }

    /**
     * An empty uid is ignored. A detached fragment is only reported; the home fragment is still
     * attached and replaces the current reference.
     */
    public void onShowChatEvent(ShowChatEvent event) {
        String uid = event.getUid();
        if (TextUtils.isEmpty(uid)) return;

        if (!isAdded()) {
            EventTracker.getInstance().report("homepage", "chat_pager_fragment_not_attached");
        }
        homeFragment = HomeFragmentProvider.get(uid).attach(getChildFragmentManager(), "home", event);
    }

    /**
     * Passes the home fragment's bottom height to the voice fragment while it is shown.
     */
    public final void refreshVoiceFragment() {
        if (homeFragment != null && voiceFragment != null && isVoiceShow) {
            voiceFragment.updateBottomHeight(homeFragment.getBottomHeight());
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fm = getChildFragmentManager();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        rootLayout = rootView.findViewById(R.id.fl_content_cp);
        // Both show and hide refresh, because the home fragment's bottom height can change either
        // way. The keyboard height passed in is not used.
        KeyboardObserver.register(getActivity(), new KeyboardObserver.Listener() {
            @Override
            public void onKeyboardShow(int height) {
                refreshVoiceFragment();
            }

            @Override
            public void onKeyboardHide(int height) {
                refreshVoiceFragment();
            }
        });
        // The result is discarded; the call is made so that a granted permission is recorded in
        // AppStateManager.
        checkRecordPermission();
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent updateHistoryEvent) {
        if (homeFragment == null) {
            return;
        }
        // The home fragment receives clone()'s result, not the posted event object.
        homeFragment.onHistoryEvent(updateHistoryEvent.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MoonMessageEvent moonMessageEvent) {
        // The type is logged before the empty check, so ignored events are logged too.
        XLog.e("devuser2024 HomeChatPagerFragment onMoonEvent MessageEvent called. event:" + moonMessageEvent.getType());
        if (TextUtils.isEmpty(moonMessageEvent.getType())) return;

        if (homeFragment == null) {
            return;
        }
        homeFragment.onMoonEvent(moonMessageEvent.clone());
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onMoonEvent(VoiceInputEvent moonEvent) {
        // A VoiceInputEvent with a null or empty action is ignored.
        String event = moonEvent.getAction();
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (event.equals("close_voice_input_view")) {
            AppStateManager.getInstance().setVoiceInputOpen(false);
            closeVoiceFragment();
        } else if (event.equals("open_start_voice_input_view")) {
            AppStateManager.getInstance().setVoiceInputOpen(true);
            String bookId = moonEvent.getExtra();
            isVoiceShow = true;
            KeyboardUtils.hideKeyboard(getContext(), getActivity());
            // fm is assigned only in onActivityCreated, so this branch and closeVoiceFragment need
            // that to have run first.
            FragmentTransaction ft = fm.beginTransaction();
            // A voice fragment left from an earlier open goes into the same transaction before a
            // fresh instance replaces the field.
            if (voiceFragment != null) {
                ft.remove(voiceFragment);
            }

            voiceFragment = VoiceFragment.newInstance(bookId);
            ft.add(R.id.fl_content_cp, voiceFragment, "voice");
            // No null check here: homeFragment must already be set by onShowChatEvent before an
            // open action arrives.
            ft.show(homeFragment);
            ft.show(voiceFragment);
            ft.commit();
            homeFragment.setVoiceInputShowing(true);
            voiceFragment.onOpen();
            rootLayout.setBackgroundColor(Color.WHITE);
            // The handler is created on the main thread, since this subscriber runs in MAIN mode.
            // The start_voice_listen event is therefore built in a later message, after this
            // handler has returned.
            Handler mHandler = new Handler();
            mHandler.post(() -> {
                EventBus.getDefault().post(new VoiceInputEvent("start_voice_listen"));
            });
        }
    }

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
     * homeFragment is used without a null check and must exist by then.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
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
