/*
 * Hosts the chat screen's child fragments: a HomeFragment produced by QuadeRioServiceFactory when
 * navigateToQuadeRio runs, and a VoiceFragment overlay added into the same container. While
 * resumed it is registered with EventBus and forwards history, ListItemModel, AiTypeEvent and
 * video events to homeFragment, and drops them while homeFragment is null. Voice events open the
 * overlay, replacing any earlier one, or hide it, and keyboard changes resize the visible overlay
 * to match homeFragment. The activity calls navigateToQuadeRio and handleWxMiniFileEvent directly.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.home.HomeFragment;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.voice.VoiceFragment;

import app.quaderio.QuadeRioConfiguration;

import app.voice.VoiceEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.util3.OpenVideoEvent;
import app.util3.AppConfig;
import app.util3.WindowUtils;
import app.util3.Analytics;

import event.AiTypeEvent;

import app.logging.Logger;

import app.quaderio.QuadeRioServiceFactory;

import app.voice.SoftKeyboardListener;

public class HaiPaiChatPagerFragment extends Fragment {
    public View rootView;
    public String TAG = "LLJChatPagerFragment ";
    public HomeFragment homeFragment;

    public FrameLayout contentLayout;

    public VoiceFragment voiceFragment;
    /**
     * True only between opening the overlay and hideVoiceInput; it gates height syncing and
     * hiding.
     */
    public boolean isVoiceVisible = false;
    public FragmentManager childFragmentManager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here before onResume registers with EventBus, so voice events that use it always
        // find it initialised.
        childFragmentManager = getChildFragmentManager();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_chat_pager_llj, container, false);
        Logger.info(TAG + "onCreateView: " + this);
        contentLayout = rootView.findViewById(R.id.fl_content_cp);

        // Both keyboard directions only re-sync the overlay height; the reported height is only
        // logged.
        SoftKeyboardListener.attach(getActivity(), new SoftKeyboardListener.KeyboardChangeListener() {
            @Override
            public void onKeyboardHidden(int height) {

                Logger.info(TAG + "keyBoardHide: " + height);
                syncVoiceLocation();
            }

            @Override
            public void onKeyboardShown(int height) {
                Logger.info(TAG + "keyBoardShow: " + height);
                syncVoiceLocation();
            }
        });

        requestRecordPermission();
        return rootView;
    }

    /**
     * Only checks the permission and does not prompt; when granted it records that in AppConfig,
     * otherwise the flag is left unchanged.
     */
    public boolean requestRecordPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            AppConfig.getInstance().setRecordAudioGranted(true);
            return true;
        }
    }

    public final void syncVoiceLocation() {
        if (homeFragment != null && voiceFragment != null && isVoiceVisible) {
            voiceFragment.setViewHeight(homeFragment.getViewHeight());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        if (homeFragment == null) {
            return;
        }
        // Forwards a clone() of the event instead of the original instance.
        homeFragment.onHistoryEvent(event.clone());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(ListItemModel event) {
        if (TextUtils.isEmpty(event.getTitle())) {
            return;
        }

        if (homeFragment == null) {
            return;
        }
        // Empty titles are dropped before forwarding, as with the clone passed for history events.
        homeFragment.onMoonEvent(event.clone());
    }

    /**
     * 处理语音事件
     */
    @SuppressLint("ResourceType")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(VoiceEvent event) {
        String eventName = event.getEventName();
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        if (eventName.equals("close_voice_input_view")) {
            AppConfig.getInstance().setVoiceInputShowing(false);
            hideVoiceInput();
        } else if (eventName.equals("open_start_voice_input_view")) {
            // Without a home fragment the request is ignored and the showing flag is not set.
            if (homeFragment == null) {
                return;
            }
            AppConfig.getInstance().setVoiceInputShowing(true);
            String payload = event.getPayload();
            isVoiceVisible = true;
            WindowUtils.hideKeyboard(getContext(), getActivity());
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            // The old overlay is removed in the same transaction that adds the new one, so only
            // one fragment tagged voice stays attached.
            if (null != voiceFragment) {
                transaction.remove(voiceFragment); //创建之前先移除已有的语音 Fragment
            }
            voiceFragment = VoiceFragment.newInstance(payload);
            transaction.add(R.id.fl_content_cp, voiceFragment, "voice");
            transaction.show(homeFragment);
            transaction.show(voiceFragment);
            transaction.commit();
            homeFragment.setFlag(true);
            voiceFragment.showVoiceInput();


            //自动开始语音转文字
            new Handler().post(() -> {
                startVoiceListen();
            });

        }
    }

    /**
     * Broadcasts through EventBus, so whichever subscriber handles start_voice_listen, not this
     * fragment, begins listening.
     */
    public static void startVoiceListen() {
        EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
    }

    public final void hideVoiceInput() {
        // The overlay is hidden, not removed; the next open removes the hidden one before adding a
        // new one.
        if (isVoiceVisible && null != voiceFragment) {
            WindowUtils.hideKeyboard(getContext(), getActivity());
            voiceFragment.setTransparentBackground();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation);
            transaction.hide(voiceFragment);
            homeFragment.setFlag(false);
            // Allowing state loss lets this run from onPause without throwing if the state has
            // already been saved.
            transaction.commitAllowingStateLoss();
            isVoiceVisible = false;
        }
    }

    @Override
    public void onPause() {
        // Hides the overlay before unregistering, so a paused screen never keeps it shown.
        hideVoiceInput();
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
        homeFragment.onMoonEvent(event);
    }

    public static HaiPaiChatPagerFragment newInstance() {
        return new HaiPaiChatPagerFragment();
    }

    /**
     * 跳转至 对应的智能体界面
     */
    public void navigateToQuadeRio(QuadeRioConfiguration configuration) {
	if(configuration == null){
	 	return;
	}
        Logger.info(TAG + " navigateToQuadeRio called. action:" + configuration.getMessage() + ", from:" + configuration.getRouterFrom() + ", extras:" + configuration.getExtras());

	String action = configuration.getMessage();
	if(TextUtils.isEmpty(action)){
		Logger.debug(TAG + " failed to enter any bot details page, because action is empty.");
		return;
	}
        // When not added this is only reported, and navigation still goes on if a context is
        // available.
        if (!isAdded()) {
            Analytics.getInstance().sendError("homepage", "chat_pager_fragment_not_attached");
        }
        if (getContext() == null) {
            return;
        }
	
        // Replaces homeFragment with whatever the service shows, so later forwarded events go to
        // the new fragment.
        homeFragment = QuadeRioServiceFactory.createService(action).showAgent(getChildFragmentManager(), action, configuration);
    }

    /**
     * Called directly by the activity, not through EventBus; only the set_wx_mini_file title is
     * forwarded.
     */
    public void handleWxMiniFileEvent(ListItemModel event) {
        String title = event.getTitle();
        if (TextUtils.isEmpty(title)) {
            return;
        }

        if (title.equals("set_wx_mini_file")) {
            if (homeFragment == null) {
                return;
            }
            homeFragment.onMoonEvent(event);
        }

    }

    /**
     * Sticky and never removed here, so the last video event is delivered again each time onResume
     * registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOpenVideoEvent(OpenVideoEvent event) {
        if (homeFragment == null) {
            return;
        }
        homeFragment.onOpenVideoEvent(event);
    }
}
