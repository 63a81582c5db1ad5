/*
 * Hosts a chat page that holds a home fragment, built from an agent request, and can lay a voice
 * input fragment over it in the same container. The fragment listens on EventBus only while
 * resumed, since it registers in onResume and unregisters in onPause. Each event it gets is passed
 * to the home fragment, or dropped if no home fragment exists yet. Voice commands add a new voice
 * fragment or hide the current one. Keyboard show and hide events copy the home fragment's voice
 * context into the voice fragment as its session id.
 */
package com.torrator.qingyan.homepager;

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

import com.torrator.qingyan.R;
import com.torrator.qingyan.data.MoonStateEvent;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.MoonEvent;
import com.torrator.qingyan.voice.VoiceFragment;

import app.util3.KeyboardUtils;
import app.util3.OpenVideoEvent;
import hk.SettingsManager;
import hk.AnalyticsTracker;

import app.logging.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import app.util3.KeyboardObserver;
import qn.VoiceCommandEvent;

import sm.AgentRequest;
import sm.AgentPageFactory;

public class LLJChatPagerFragment extends Fragment {
    /**
     * The trailing space lets each log message follow the class name directly.
     */
    private String logTag = LLJChatPagerFragment.class.getSimpleName() + " ";
    private View rootView;
    private FragmentManager childFragmentManager;
    private FrameLayout fragmentContainer;
    private HomeFragment homeFragment;
    @Nullable
    private VoiceFragment voiceFragment;
    /**
     * Set to true when voice input opens and back to false only by closeVoiceInput, which does
     * nothing while this is false.
     */
    private boolean voiceInputShown;

    public LLJChatPagerFragment() {
    }

    /**
     * This class's own VoiceCommandEvent handler has no branch for this action, so it takes no
     * step here.
     */
    public static void postStartVoiceListen() {
        EventBus.getDefault().post(new VoiceCommandEvent("start_voice_listen"));
    }

    public static LLJChatPagerFragment newInstance() {
        LLJChatPagerFragment fragment = new LLJChatPagerFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached here because the open and close voice paths use this manager. Fragment lifecycle
        // runs onActivityCreated before onResume, so it is set before any bus event can arrive.
        childFragmentManager = getChildFragmentManager();
    }

    public boolean checkRecordAudioPermission() {
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // The granted flag is written only on a grant; a denial returns false without changing
            // the stored setting.
            SettingsManager.getInstance().setVoicePermissionGranted(true);
            return true;
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_pager_llj, container, false);
        Logger.i(logTag + "onCreateView: " + this);
        this.fragmentContainer = rootView.findViewById(R.id.fl_content_cp);
        // Both keyboard callbacks do the same thing: they push the home fragment's current voice
        // context into an open voice fragment.
        KeyboardObserver.register(getActivity(), new KeyboardObserver.Listener() {
            @Override
            public void onKeyboardShow(int keyboardHeightPx) {
                Logger.i(logTag + "keyBoardShow: " + keyboardHeightPx);
                syncVoiceWithHome();
            }

            @Override
            public void onKeyboardHide(int keyboardHeightPx) {
                Logger.i(logTag + "keyBoardHide: " + keyboardHeightPx);
                syncVoiceWithHome();
            }
        });
        checkRecordAudioPermission();
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        // homeFragment stays null until navigateToQuadeRio creates one, so earlier events are
        // dropped.
        if (null == homeFragment) {
            return;
        }
        homeFragment.onHistoryEvent(event.clone());
    }

    //消息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MoonEvent event) {
        // Messages with empty text are dropped even when a home fragment exists.
        if (TextUtils.isEmpty(event.getText())) return;
        if (null == homeFragment) {
            return;
        }
        homeFragment.onMoonEvent(event.clone());
    }

    /**
     * Being sticky, a video event posted while this fragment was not registered is still delivered
     * when onResume registers it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        if (null == homeFragment) {
            return;
        }
        homeFragment.onOpenVideoEvent(event);
    }
    @Override
    public void onPause() {
        // Voice input is hidden on every pause, so the page resumes without the overlay.
        closeVoiceInput();
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Checks run in order: a null request or an empty action returns. A fragment that is not added
     * is only tracked, and the method carries on. It stops only if there is no context.
     */
    public void navigateToQuadeRio(AgentRequest request) {
        if(null == request) return;
        Logger.i(logTag + " navigateToQuadeRio called. action:" + request.getAction() + ", from:" + request.getFrom() + ", extras:" + request.getExtras());
        String action = request.getAction();
        //note: handle the empty action.
        if (TextUtils.isEmpty(action)) {
            Logger.w(logTag + " failed to enter any bot details page, because action is empty.");
            return;
        }
        //note: handle the empty context.
        if (!isAdded()) {
            //when the fragment is not bound to the activity, we track the event.
            AnalyticsTracker.getInstance().trackEvent("homepage",
                    "chat_pager_fragment_not_attached");
        }
        if (null == getContext()) {
            return;
        }
        // The factory is chosen by the action string and builds the page with the child fragment
        // manager. The field is simply overwritten, and this method does nothing to any earlier
        // home fragment.
        homeFragment = AgentPageFactory.forAction(action).create(getChildFragmentManager(), action, request);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MoonStateEvent event) {
        if (null == homeFragment) {
            return;
        }
        homeFragment.onMoonEvent(event);
    }

    private void syncVoiceWithHome() {
        // A session id is synced only when both fragments exist and voice input is shown.
        if (null != homeFragment && null != voiceFragment) {
            if (voiceInputShown) {
                voiceFragment.setSessionId(homeFragment.getVoiceContext());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("ResourceType")
    public void onMoonEvent(VoiceCommandEvent event) {
        String action = event.getAction();
        if (TextUtils.isEmpty(action)) return;
        if (action.equals("close_voice_input_view")) {
            // The stored open flag is cleared before the view is hidden; closeVoiceInput skips the
            // hide if nothing is shown.
            SettingsManager.getInstance().setVoiceInputOpen(false);
            this.closeVoiceInput();
        } else if (action.equals("open_start_voice_input_view")) {
            SettingsManager.getInstance().setVoiceInputOpen(true);
            String sessionId = event.getPayload();
            this.voiceInputShown = true;
            KeyboardUtils.hideKeyboard(getContext(), getActivity());
            final FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // The old voice fragment is removed in the same transaction that adds the new one
            // under tag "voice", so this path leaves at most one.
            if (null != voiceFragment) {
                transaction.remove(voiceFragment);
            }
            this.voiceFragment = VoiceFragment.newInstance(sessionId, true);
            transaction.add(R.id.fl_content_cp, voiceFragment, "voice");
            if (null != homeFragment) {
                transaction.show(homeFragment);
            }
            transaction.show(voiceFragment);
            // commit runs later on the main thread, so startListening below is called on the new
            // instance before the transaction has run.
            transaction.commit();
            if (null != homeFragment) {
                homeFragment.setVoiceMode(true);
            }
            this.voiceFragment.startListening();
            // The start_voice_listen broadcast is posted from a later main-thread message, not
            // from inside this subscriber call.
            new Handler().post(()->postStartVoiceListen());
        }
    }

    private void closeVoiceInput() {
        if (voiceInputShown && null != voiceFragment) {
            KeyboardUtils.hideKeyboard(getContext(), getActivity());
            final VoiceFragment voiceFragment = this.voiceFragment;
            voiceFragment.stopListening();
            final FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // The same animation is used for enter and exit; a hide plays the exit one.
            transaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            // The fragment is hidden, not removed; the next open removes it.
            transaction.hide(voiceFragment);
            if (null != homeFragment) {
                homeFragment.setVoiceMode(false);
            }
            // commitAllowingStateLoss does not throw if the host's state was already saved, where
            // a plain commit would.
            transaction.commitAllowingStateLoss();
            // Resetting the flag makes a second close call do nothing.
            this.voiceInputShown = false;
        }
    }
}
