/*
 * Hosts the HomeFragment that the QuadeRio service returns for an action, and lays a VoiceFragment
 * over it inside fl_content_cp. While the fragment is resumed it is registered on EventBus. It
 * forwards history, list item, AI type and sticky open-video events to homeFragment, and drops
 * them when no homeFragment exists. VoiceEvent names open or close the overlay, and voiceActive
 * tracks it. The content background follows colors that arrive as "show_status_bar_mask" fragment
 * results. Keyboard show and hide resize the overlay to homeFragment's height, and
 * childFragmentManager, cached in onActivityCreated, serves the voice transactions.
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
import android.util.Log;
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
import app.util3.OpenVideoEvent;
import app.util3.WindowUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.voice.VoiceFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import event.AiTypeEvent;

import app.logging.Logger;

public class ChatPagerFragment extends Fragment {
    private String logPrefix = "ChatPagerFragment ";

    private View          rootView;
    private FrameLayout contentLayout;
    private VoiceFragment        voiceFragment;
    private HomeFragment         homeFragment;
    private FragmentManager      childFragmentManager;
    /**
     * Set when the overlay opens and cleared by hideVoiceFragment; it gates hiding and resizing.
     */
    private boolean              voiceActive;

    /**
     * status_color goes through Color.parseColor; for example "#000000" gives opaque black. A
     * missing or unparsable value throws, and the empty catch leaves the background unchanged.
     */
    private void onStatusBarColorChanged(String key, Bundle result) {
        try {
            String topBarColor = result.getString("status_color");
            Log.d(logPrefix, "show_status_bar_mask: 监听回调" + topBarColor);
            int color = Color.parseColor(topBarColor);
            contentLayout.setBackgroundColor(color);
        } catch (Exception e) {

        }
    }

    /**
     * Records only a grant in AppConfig; a denial returns false without touching the stored flag.
     * Needs a non-null context.
     */
    public boolean hasRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            AppConfig.getInstance().setRecordAudioGranted(true);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Static, so the deferred post needs no fragment reference.
     */
    private static void postStartVoiceListen() {
        EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
    }

    // 隐藏语音输入界面
    private void hideVoiceFragment() {
        // Guard makes extra calls harmless; onPause calls this unconditionally.
        if (voiceActive && null != voiceFragment) {
            WindowUtils.hideKeyboard(getContext(), getActivity());
            voiceFragment.setTransparentBackground();
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            fragmentTransaction.hide(voiceFragment);
            homeFragment.setVoiceMode(false);
            // commitAllowingStateLoss avoids a throw if state has already been saved; the hide may
            // then not survive a restore.
            fragmentTransaction.commitAllowingStateLoss();
            voiceActive = false;
        }
    }

    public void navigateToQuadeRio(QuadeRioConfiguration conf) {
        // A null configuration returns silently, before anything is logged.
        if (null == conf) {
            return;
        }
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
        // Not being added only sends a perf metric; the null-context check below is what stops it.
        if (!this.isAdded()) {
            Analytics.getInstance().sendPerf("homepage", "chat_pager_fragment_not_attached");
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The action picks the service, and the returned HomeFragment replaces any earlier one as
        // the forwarding target.
        homeFragment = QuadeRioServiceFactory.createService(action).showAgent(getChildFragmentManager(), action, conf);
    }

    /**
     * Not an EventBus subscriber, so it runs only when called directly; only the title
     * "set_wx_mini_file" is forwarded, and without cloning.
     */
    public void handleWxMiniFileEvent(ChatEvent event) {
        String eventKey = event.getTitle();
        if (TextUtils.isEmpty(eventKey)) {
            return;
        }
        if (eventKey.equals("set_wx_mini_file")) {
            if (homeFragment == null) {
                return;
            }
            homeFragment.onMoonEvent(event);
        }
    }

    // 刷新语音输入界面
    private void refreshVoiceFragment() {
        // Resizing happens only while the overlay is showing.
        if (homeFragment != null && voiceFragment != null && voiceActive) {
            voiceFragment.setViewHeight(homeFragment.getViewHeight());
        }
    }

    /**
     * Both keyboard callbacks share this, so show and hide do the same height sync.
     */
    private static void onKeyboardChanged(ChatPagerFragment mFragment) {
        mFragment.refreshVoiceFragment();
    }

    public static ChatPagerFragment newInstance() {
        return new ChatPagerFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached for the voice transactions, which need this to be set before any voice event
        // arrives.
        childFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_pager, container, false);
        Logger.debug(logPrefix + "onCreateView: " + this);
        contentLayout = rootView.findViewById(R.id.fl_content_cp);
        // The listener is bound to the view lifecycle, so it is dropped with the view and added
        // again on each onCreateView.
        requireActivity().getSupportFragmentManager().setFragmentResultListener("show_status_bar_mask",
                getViewLifecycleOwner(), (key, result) -> ChatPagerFragment.this.onStatusBarColorChanged(key, result));
        SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardHidden(int height) {
                Logger.debug(logPrefix + "keyBoardHide: " + height);
                onKeyboardChanged(ChatPagerFragment.this);
            }

            @Override
            public void onKeyboardShown(int height) {
                Logger.debug(logPrefix + "keyBoardShow: " + height);
                onKeyboardChanged(ChatPagerFragment.this);
            }
        });
        // Result ignored; the call only records a grant.
        hasRecordAudioPermission();
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        if (homeFragment == null) {
            return;
        }
        // Forwards a clone of the event, not the posted object.
        homeFragment.onHistoryEvent(event.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        // An empty title is dropped before the homeFragment check.
        if (TextUtils.isEmpty(event.getTitle())) {
            return;
        }
        if (homeFragment == null) {
            return;
        }
        homeFragment.onMoonEvent(event.clone());
    }

    /**
     * Being sticky, it can also receive an event posted before this fragment resumed. It is
     * dropped if homeFragment does not exist yet.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        if (homeFragment == null) {
            return;
        }
        // The sticky event is not removed here, so EventBus delivers it again at each later
        // register in onResume.
        homeFragment.onOpenVideoEvent(event);
    }

    @Override
    public void onPause() {
        // The overlay is hidden before pausing, then the fragment unregisters, so no events arrive
        // while paused.
        hideVoiceFragment();
        super.onPause();
        EventBus.getDefault().unregister(this);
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
        // The posted event itself is forwarded, not a clone.
        homeFragment.onMoonEvent(event);
    }

    @SuppressLint("ResourceType")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent event) {
        // Only these two names act here; others, start_voice_listen included, are ignored.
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
                // Without a homeFragment, opening returns before any state changes.
                return;
            }
            AppConfig.getInstance().setVoiceInputShowing(true);
            String question = event.getPayload();
            voiceActive = true;
            WindowUtils.hideKeyboard(getContext(), getActivity());
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            // The old overlay is removed in the same transaction, so at most one fragment tagged
            // "voice" remains.
            if (null != voiceFragment) {
                fragmentTransaction.remove(voiceFragment);
            }
            voiceFragment = VoiceFragment.newInstance(question);
            fragmentTransaction.add(R.id.fl_content_cp, voiceFragment, "voice");
            fragmentTransaction.show(homeFragment);
            fragmentTransaction.show(voiceFragment);
            // The commit is asynchronous; setVoiceMode and showVoiceInput below run before the
            // transaction executes.
            fragmentTransaction.commit();
            homeFragment.setVoiceMode(true);
            voiceFragment.showVoiceInput();
            // Deferred to a later main-thread message, so the start event comes after showVoiceInput
            // and after this transaction is queued.
            new Handler().post(() -> postStartVoiceListen());
        }
    }

}
