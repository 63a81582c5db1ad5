/*
 * Hosts, on a dark screen, the HomeFragment that the QuadeRio service returns for an action, and
 * lays a VoiceFragment over it inside fl_content_cp. While the fragment is resumed it is
 * registered on EventBus. It forwards history, list item and AI type events to homeFragment, and
 * drops them when no homeFragment exists yet. VoiceEvent names open or close the voice overlay,
 * and voiceActive tracks whether the overlay is showing. Keyboard show and hide resize the overlay
 * to homeFragment's height. childFragmentManager is cached in onActivityCreated and must be set
 * before any voice event arrives, because both voice transactions use it.
 */
package com.torrator.qingyan.homepager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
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

import app.quaderio.QuadeRioConfiguration;
import app.quaderio.QuadeRioServiceFactory;
import app.voice.SoftKeyboardListener;
import app.voice.VoiceEvent;
import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.WindowUtils;
import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.voice.VoiceFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.AiTypeEvent;

import app.logging.Logger;

public class ChatPagerDarModeFragment extends Fragment {
    private String logPrefix = "ChatPagerFragment ";

    private View                  rootView;
    private FrameLayout           contentLayout;
    private VoiceFragment         voiceFragment;
    private HomeFragment          homeFragment;
    private FragmentManager       childFragmentManager;
    /**
     * True from the moment the overlay is opened until hideVoiceFragment runs; it gates both
     * hiding and resizing.
     */
    private boolean               voiceActive;

    /**
     * Stores the grant in AppConfig only when it is granted; a denial returns false and leaves the
     * stored flag untouched. Needs a non-null context, so call it while attached, as onCreateView
     * does.
     */
    public boolean checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            AppConfig.getInstance().setRecordAudioGranted(true);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Static, so the deferred post in the open branch needs no fragment reference; it asks
     * VoiceEvent subscribers to start listening.
     */
    private static void postStartVoiceListen() {
        EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
    }

    // 隐藏语音输入界面
    private void hideVoiceFragment() {
        // Guard makes repeated calls, or a call before any open, do nothing, which lets onPause
        // call this unconditionally.
        if (voiceActive && null != voiceFragment) {
            WindowUtils.hideKeyboard(getContext(), getActivity());
            voiceFragment.setTransparentBackground();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            fragmentTransaction.hide(voiceFragment);
            homeFragment.setVoiceMode(false);
            // commitAllowingStateLoss keeps the hide from throwing if the host state has already
            // been saved; in that case the hide may not survive a restore.
            fragmentTransaction.commitAllowingStateLoss();
            voiceActive = false;
            // Puts back the background that the open branch replaced with black.
            contentLayout.setBackgroundResource(R.drawable.chat_background);
        }
    }

    /**
     * The configuration's message is the action key, and it selects the service; the HomeFragment
     * returned by showAgent replaces any earlier homeFragment and becomes the target of all event
     * forwarding.
     */
    public void navigateToQuadeRio(QuadeRioConfiguration conf) {
        Logger.debug(logPrefix + " navigateToQuadeRio called. " +
                "action:" + conf.getMessage() +
                ", from:" + conf.getRouterFrom() +
                ", extras:" + conf.getExtras());
        //enter bot details page according to given action.
        String action = conf.getMessage();
        if (TextUtils.isEmpty(action)) {
            Logger.error(logPrefix + " failed to enter any bot details " +
                    "page, because action is empty.");
            return;
        }
        // Not being added only reports a perf metric and the code goes on; the context check below
        // is what actually stops it.
        if (!this.isAdded()) {
            Analytics.getInstance().sendPerf("homepage", "chat_pager_fragment_not_attached");
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        homeFragment = QuadeRioServiceFactory.createService(action).showAgent(getChildFragmentManager(), action, conf);
    }

    // 刷新语音输入界面
    private void refreshVoiceFragment() {
        // Resizing happens only while the overlay is showing, so keyboard changes at other times
        // are ignored.
        if (homeFragment != null && voiceFragment != null && voiceActive) {
            voiceFragment.setViewHeight(homeFragment.getViewHeight());
        }
    }

    /**
     * Both keyboard callbacks route through here, so show and hide trigger the same height sync.
     */
    private static void onKeyboardChanged(ChatPagerDarModeFragment mFragment) {
        mFragment.refreshVoiceFragment();
    }

    public static ChatPagerDarModeFragment newInstance() {
        return new ChatPagerDarModeFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached for the voice transactions; getChildFragmentManager needs the fragment attached,
        // which holds by this callback.
        childFragmentManager = getChildFragmentManager();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getActivity().getWindow().getDecorView();
        // Clearing the light-status-bar flag makes the system draw light icons over the black bar
        // set below.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getActivity().getWindow().addFlags(Integer.MIN_VALUE);
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.qingying_black));
        getActivity().getWindow().setNavigationBarColor(getActivity().getColor(R.color.qingying_black));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_pager_dark_mode, container, false);
        Logger.debug(logPrefix + "onCreateView: ");
        contentLayout = rootView.findViewById(R.id.fl_content_cp);

        // Attached on each onCreateView; the height argument is only logged and not used for
        // sizing.
        SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardHidden(int height) {
                Logger.debug(logPrefix + "keyBoardHide: " + height);
                onKeyboardChanged(ChatPagerDarModeFragment.this);
            }

            @Override
            public void onKeyboardShown(int height) {
                Logger.debug(logPrefix + "keyBoardShow: " + height);
                onKeyboardChanged(ChatPagerDarModeFragment.this);
            }
        });
        // The result is ignored; the call only serves to record a granted permission in AppConfig.
        checkRecordAudioPermission();
        return rootView;
    }

    /**
     * Subscribers here run on the main thread and only between onResume's register and onPause's
     * unregister; the event's clone is forwarded, not the posted object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        if (homeFragment == null) {
            return;
        }
        homeFragment.onHistoryEvent(event.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        // Events with an empty title are dropped before homeFragment is checked.
        if (TextUtils.isEmpty(event.getTitle())) {
            return;
        }
        if (homeFragment == null) {
            return;
        }
        homeFragment.onMoonEvent(event.clone());
    }

    @Override
    public void onPause() {
        // The overlay is hidden before pausing; unregistering afterwards stops any further events
        // from reaching this fragment while it is paused.
        hideVoiceFragment();
        super.onPause();
        EventBus.getDefault().unregister(this);
        // Reads the activity window, so getActivity must still be non-null at this point.
        Logger.log("StatusBarColor",
                "Current status bar color: " + Integer.toHexString(getActivity().getWindow().getStatusBarColor()) + "\n" +
                "this:"+ this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(AiTypeEvent event) {
        if (homeFragment == null) {
            return;
        }
        // Unlike the other forwarders, this passes the posted event itself rather than a clone.
        homeFragment.onMoonEvent(event);
    }

    @SuppressLint("ResourceType")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent event) {
        // Only the close and open names act here; any other name, start_voice_listen included,
        // falls through unhandled.
        String eventName = event.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (eventName.equals("close_voice_input_view")) {
            // 关闭语音输入界面
            AppConfig.getInstance().setVoiceInputShowing(false);
            hideVoiceFragment();
        } else if (eventName.equals("open_start_voice_input_view")) {
            // 打开语音输入界面
            if (homeFragment == null) {
                // Opening needs a homeFragment; without one it returns before the showing flag or
                // voiceActive changes.
                return;
            }
            AppConfig.getInstance().setVoiceInputShowing(true);
            String question = event.getPayload();
            voiceActive = true;
            WindowUtils.hideKeyboard(getContext(), getActivity());
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            // Any earlier overlay is removed in the same transaction, so at most one fragment
            // tagged "voice" stays in the container.
            if (null != voiceFragment) {
                fragmentTransaction.remove(voiceFragment);
            }
            voiceFragment = VoiceFragment.newInstance(question);
            fragmentTransaction.add(R.id.fl_content_cp, voiceFragment, "voice");
            fragmentTransaction.show(homeFragment);
            fragmentTransaction.show(voiceFragment);
            // commit is asynchronous, so setVoiceMode and showVoiceInput below run on the new
            // instance before the transaction has executed.
            fragmentTransaction.commit();
            homeFragment.setVoiceMode(true);
            voiceFragment.showVoiceInput();
            // The black background stays until hideVoiceFragment restores chat_background.
            contentLayout.setBackgroundColor(Color.BLACK);
            // Deferred to a later main-thread message, so the start event comes after showVoiceInput
            // and after this transaction is queued.
            new Handler().post(() -> postStartVoiceListen());
        }
    }

}
