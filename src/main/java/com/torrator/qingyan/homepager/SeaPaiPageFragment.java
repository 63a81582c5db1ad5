/*
 * Shows the chat home page inside this fragment and can lay a voice-input overlay over it.
 * navigateToQuadeRio asks a service, chosen by the action string, to show an agent page in the
 * child fragment manager, and keeps the HomeFragment it returns. EventBus events are then
 * forwarded to that HomeFragment. An open-voice event lays a VoiceFragment over the home page in
 * the same container. A close event, or onPause, hides it again. voiceActive records whether the
 * overlay is showing, and both the resize and the hide paths check it. Events arrive only between
 * onResume and onPause, while the fragment is registered with EventBus.
 */
package com.torrator.qingyan.homepager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.voice.VoiceFragment;

import app.quaderio.QuadeRioConfiguration;
import app.quaderio.QuadeRioServiceFactory;

import app.voice.SoftKeyboardListener;
import app.voice.VoiceEvent;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util3.AppConfig;
import app.util3.OpenVideoEvent;
import app.util3.WindowUtils;
import app.util3.Analytics;

import event.AiTypeEvent;

import app.logging.Logger;

public class SeaPaiPageFragment extends Fragment {

    public View rootView;
    public FrameLayout contentContainer;
    public boolean voiceActive;
    public HomeFragment homeFragment;
    public VoiceFragment voiceFragment;

    public FragmentManager mFragmentManager;

    public String mLogTag = "SeaPaiPageFragment";

    /**
     * Posts the start-listen event on the default bus. This fragment also receives VoiceEvent, but
     * this name matches neither branch of its handler, so it takes no action here.
     */
    public static void startVoiceListen() {
        EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
    }

    public static SeaPaiPageFragment newInstance() {
        SeaPaiPageFragment fragment = new SeaPaiPageFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for the voice transactions. It is set here, before onResume registers the bus, so
        // the event handlers that use it find it set.
        mFragmentManager = getChildFragmentManager();
    }

    /**
     * Returns whether RECORD_AUDIO is granted. On a grant it also stores true in AppConfig, but a
     * denial leaves the stored value unchanged.
     */
    public boolean hasRecordPermission() {
        int hasVoicePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (hasVoicePermission == PackageManager.PERMISSION_GRANTED) {
            AppConfig.getInstance().setRecordAudioGranted(true);
            return true;
        }
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_page_sea_pai, container, false);

        Logger.debug(mLogTag + "onCreateView: " + this);

        contentContainer = rootView.findViewById(R.id.fl_content_cp);

        // Both keyboard show and hide resize the voice overlay to the home page's current height,
        // so the overlay is resized whenever the keyboard changes.
        SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardHidden(int height) {
                Logger.debug(mLogTag + "keyBoardHide: " + height);
                updateVoiceFragment();
            }

            @Override
            public void onKeyboardShown(int height) {
                Logger.debug(mLogTag + "keyBoardShow: " + height);
                updateVoiceFragment();
            }
        });


        // Called only for its side effect of recording a grant in AppConfig; the result is
        // ignored.
        hasRecordPermission();
        return rootView;
    }

    public final void updateVoiceFragment() {
        // Does nothing unless both fragments exist and the overlay is showing.
        if (null != homeFragment && null != voiceFragment && voiceActive) {
            voiceFragment.setViewHeight(homeFragment.getViewHeight());
        }
    }

    public final void hideVoiceInput() {
        // Runs only while voiceActive, so repeated calls from onPause and close events do nothing.
        // The overlay is hidden rather than removed, and the open path removes it later.
        // commitAllowingStateLoss lets the hide go through even if the host's state has already
        // been saved, where a plain commit would throw.
        if (voiceActive && null != voiceFragment) {
            Context context = getContext();
            WindowUtils.hideKeyboard(context, getActivity());
            voiceFragment.setTransparentBackground();
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            fragmentTransaction.hide(voiceFragment);
            homeFragment.setFlag(false);
            fragmentTransaction.commitAllowingStateLoss();
            voiceActive = false;
        }
    }

    public void navigateToQuadeRio(QuadeRioConfiguration configuration) {
        // A null configuration, or one with an empty message, stops here before anything is shown.
        if (null == configuration) {
            return;
        }
        Logger.debug(mLogTag + " navigateToQuadeRio called. action:" + configuration.getMessage() + ", from:" + configuration.getRouterFrom() + ", extras:" + configuration.getExtras());

        String action = configuration.getMessage();
        if (TextUtils.isEmpty(action)) {
            Logger.error(mLogTag + " failed to enter any bot details page, because action is empty.");
            return;
        }
        // A detached fragment is only reported to analytics. The call goes on, and the
        // null-context check below is what stops it.
        if (!isAdded()) {
            Analytics.getInstance().sendError("homepage", "chat_pager_fragment_not_attached");
        }
        if (null == getContext()) {
            return;
        }
        // The returned HomeFragment replaces any earlier one and becomes the target of every
        // forwarded event.
        homeFragment = QuadeRioServiceFactory.createService(action).showAgent(getChildFragmentManager(), action, configuration);
    }

    /**
     * EventBus dispatches by parameter type, so each overloaded onMoonEvent gets only its own
     * event class. Items with an empty title are dropped, and a clone is forwarded instead of the
     * posted object.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel chatEvent) {
        if (TextUtils.isEmpty(chatEvent.getTitle())) {
            return;
        }
        if (homeFragment == null) return;
        homeFragment.onMoonEvent(chatEvent.clone());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent historyEvent) {
        if (homeFragment == null) return;
        homeFragment.onHistoryEvent(historyEvent.clone());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(AiTypeEvent aiTypeEvent) {
        if (homeFragment == null) return;
        homeFragment.onMoonEvent(aiTypeEvent);
    }



    @SuppressLint("ResourceType")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent voiceEvent) {
        String eventName = voiceEvent.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        // The showing flag is cleared before hiding, so AppConfig reads false even if no overlay
        // was active.
        if (eventName.equals("close_voice_input_view")) {
            AppConfig.getInstance().setVoiceInputShowing(false);
            hideVoiceInput();
        } else if (eventName.equals("open_start_voice_input_view")) {
            // Without a home page the open request is dropped before any state changes. This keeps
            // voiceActive true only while homeFragment is set, and hideVoiceInput depends on that.
            if (homeFragment == null) {
                return;
            }
            AppConfig.getInstance().setVoiceInputShowing(true);
            String botAction = voiceEvent.getPayload();
            voiceActive = true;
            Context context = getContext();
            WindowUtils.hideKeyboard(context, getActivity());
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            // Any earlier overlay is removed in the same transaction. The container then holds one
            // VoiceFragment, tagged voice, built for the payload's bot action.
            if (null != voiceFragment) {
                fragmentTransaction.remove(voiceFragment);
            }
            voiceFragment = VoiceFragment.newInstance(botAction);
            fragmentTransaction.add(R.id.fl_content_cp, voiceFragment, "voice");
            fragmentTransaction.show(homeFragment);
            fragmentTransaction.show(voiceFragment);
            fragmentTransaction.commit();
            // Needs homeFragment to have been set by navigateToQuadeRio.
            homeFragment.setFlag(true);
            voiceFragment.showVoiceInput();
            // Posting defers the start-listen event until this handler returns, after the commit
            // has been scheduled.
            new Handler().post(() -> {
                startVoiceListen();
            });
        }

    }

    @Override
    public void onPause() {
        // Hides any voice overlay before unregistering, so a resumed page starts with voiceActive
        // false.
        hideVoiceInput();
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * The event is sticky, so each register in onResume delivers the last posted OpenVideoEvent
     * again, since nothing here removes it. It is dropped while no home page exists.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        if (homeFragment == null) return;
        homeFragment.onOpenVideoEvent(event);
    }

}
