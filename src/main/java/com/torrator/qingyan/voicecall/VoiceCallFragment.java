/*
 * Runs a full-screen voice chat dialog in which speech recognition (asrManager) listens,
 * recognized text is passed to the host's VoiceCallListener, the text-to-speech reply (ttsManager)
 * plays, and listening then starts again for the next turn. The string callStatus is the shared
 * state: every ASR and TTS callback overwrites it, and the click handlers, onPause and both
 * runnables read it back through CallStateHelper predicates. onCreateDialog builds everything
 * once, in the order initView, startCall, bindClickListeners. Delayed work goes through Handler
 * posts: listening starts after 1000 ms, asrToggleTask runs 5000 ms after speech ends, and
 * timeoutTask runs 30000 ms after a reply starts. Dismissal releases both managers and clears the
 * listener.
 */
package com.torrator.qingyan.voicecall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.voicecall.VoiceCallTtsData;

import java.util.HashMap;
import java.util.Map;

import app.view.StatusBarUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.ScreenUtils;

import common.CallStateHelper;
import common.ErrorCodeChecker;
import android.os.Handler;
import app.util3.Analytics;

import tts.VoiceTtsManager;
import app.logging.Logger;

/**
 * Every field is public and set late: views in initView, managers in startCall. Any callback that
 * touches a view therefore needs onCreateDialog to have run first.
 */
public class VoiceCallFragment extends DialogFragment {
    // 视图组件
    public Window window;
    /**
     * These view references are filled from rootView by initView. They stay null until the dialog
     * is created, and the callbacks, releaseResources and onDestroy use them without null checks.
     */
    public LinearLayout mainStatusLayout;
    public View secondStatusLayout;
    public LottieAnimationView mainStatusAnimation;
    public LottieAnimationView secondStatusAnimation;
    public TextView secondStatusText;
    public ImageView pauseButton;
    public ImageView cancelButton;

    // 数据相关对象
    public View rootView;
    /**
     * The initial value is replaced by the first ASR or TTS callback. After that, each listener
     * callback writes the state it has reached, and only CallStateHelper's predicates interpret
     * it.
     */
    public String callStatus = "voice_call_asr_prepare_start_connect";
    /**
     * Created only once. The null guard in onCreateDialog means a later call reuses this Dialog
     * and its view tree without calling startCall again.
     */
    public Dialog dialog;
    /**
     * Both managers are obtained through getInstance in startCall and set to null by
     * releaseResources. That is why nearly every callback checks them for null first.
     */
    public VoiceTtsManager ttsManager;
    public VoiceAsrManager asrManager;
    /**
     * Holds the latest streamed reply from onTtsDataChanged; null means no reply data is held.
     * onPlayFinished reads its isDone to decide whether the turn is over, and timeoutTask reads it
     * to choose between stopping and restarting. It is cleared when a turn ends, by stopCall, by
     * the restart tap and by the timeout restart.
     */
    public VoiceCallTtsData ttsData;
    /**
     * Holds a clone of the latest reply and is handed to onCallClosed. Neither stopCall nor
     * releaseResources clears it, so closing the call passes on the last reply received, or null
     * if none came.
     */
    public VoiceCallTtsData ttsDataCopy;
    public VoiceCallListener listener;
    /**
     * Set true when recognition finished with an empty result and listening was restarted. While
     * it is true and the main animation is still running, onStartSpeech, onConnecting and
     * onSpeaking update only callStatus and leave the animation as it is. Every other restart of
     * listening sets it back to false.
     */
    public boolean asrResultEmpty = false;
    /**
     * Both runnables are posted through this Handler, and removeCallbacks cancels them by
     * identity. It is built at field initialisation, so it uses the looper of the thread that
     * constructs the fragment.
     */
    public Handler handler = new Handler();

    /**
     * Posted 30000 ms (30 * 1000) after onThinking, and removed by onPlaying, by the TTS onFail
     * and by stopCall.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // If the call left its active states before the timer fired, there is nothing to time
            // out. removeCallbacks also drops any other pending post of this same runnable.
            if (!CallStateHelper.INSTANCE.isCallActive(callStatus)) {
                // 当前不是通话活动状态，取消超时任务
                handler.removeCallbacks(timeoutTask);
                return;
            }

            // If no reply data arrived within 30 s, TTS is stopped. If data did arrive but
            // onPlaying never came to cancel the timer, playback is stopped, the data is dropped
            // and TTS is restarted.
            if (ttsData == null) {
                // 超时仍未收到TTS数据，停止TTS
                if (ttsManager != null) {
                    ttsManager.stop();
                }
            } else {
                // 已收到TTS数据，停止当前播放并重新开始
                if (ttsManager != null) {
                    ttsManager.stopPlayback();
                    // ttsData is cleared before restart so that a later onPlayFinished does not
                    // read the abandoned reply's isDone.
                    ttsData = null;
                    ttsManager.restart();
                }
            }
        }
    };

    // 语音结束5秒后执行：正在监听则取消监听，否则切换监听状态
    public Runnable asrToggleTask = new Runnable() {
        @Override
        public void run() {
            // The task does nothing unless callStatus is still an ASR state. So if onFinished or
            // TTS has moved the call on during the 5 s, a late run has no effect.
            if (!CallStateHelper.INSTANCE.isAsrStatus(callStatus)) {
                return;
            }
            if (asrManager == null){
                return;
            }
            // If the session is still listening 5 s after end of speech, it is ended with
            // cancelListening, the same call the hint-text tap uses to finish input. Otherwise
            // toggleListening is called.
            if (asrManager.isListening()) {
                asrManager.cancelListening();
            } else {
                asrManager.toggleListening();
            }
        }
    };

    /**
     * No argument Bundle is set, so nothing has to survive re-creation. The listener has to be
     * attached afterwards with setOnVoiceCallListener.
     */
    public static VoiceCallFragment newInstance() {
        VoiceCallFragment fragment = new VoiceCallFragment();
        return fragment;
    }

    /**
     * Shows the dialog in the given fragment's child FragmentManager under one fixed tag, and
     * returns null when it cannot be shown. Callers attach their listener to the returned
     * instance.
     */
    public static VoiceCallFragment showVoiceCallDialog(Fragment fragment) {
        FragmentManager fm = fragment.getChildFragmentManager();
        if (fm == null) {
            return null;
        }
        // Committing a transaction after onSaveInstanceState throws IllegalStateException, so this
        // case returns null and nothing is shown.
        if (fm.isStateSaved()) {
            return null;
        }
        String DialogTag = "voiceCallDialogFragment";
        VoiceCallFragment preFragment = (VoiceCallFragment) fm.findFragmentByTag(DialogTag);
        if (null != preFragment) {
            // An earlier instance under the same tag is dismissed and removed with commitNow. The
            // removal is finished before showNow adds the new fragment, so only one dialog is
            // registered under the tag.
            preFragment.dismiss();
            FragmentTransaction t = fm.beginTransaction();
            if (t != null) {
                t.remove(preFragment).commitNow();
            }
        }
        VoiceCallFragment voiceCallFragment = newInstance();
        voiceCallFragment.showNow(fm, DialogTag);
        return voiceCallFragment;
    }

    /**
     * 绑定点击事件监听器。
     * 设置用户点击暂停按钮、第二状态布局和取消按钮时的响应操作。
     * 每个点击事件都会上报统计信息，并根据当前通话状态执行相应的逻辑。
     */
    public final void bindClickListeners() {
        // 设置暂停按钮的点击事件监听器
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                CallStateHelper instance = CallStateHelper.INSTANCE;

                // During TTS the button pauses playback, and while ASR is waiting it resumes
                // listening. In any other state it only records the click. The icon is switched
                // between icon_voice_call_play and icon_voice_call_pause by the listeners' onPause
                // and onResume.
                if (instance.isTtsActive(callStatus)) {
                    Logger.debug("VoiceCallStatusListener tts  onclick, ");
                    ttsManager.pausePlayback();
                } else if (instance.isAsrWaiting(callStatus)) {
                    Logger.debug("VoiceCallStatusListener asr  onclick, ");
                    asrManager.resumeListening();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // 设置第二状态布局的点击事件监听器
        secondStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Decides on the hint text that is currently shown (set by the listener callbacks)
                // together with callStatus. The voice_call_restart text appears after both ASR and
                // TTS pause, so callStatus is what tells those two cases apart. A tap that matches
                // no branch is only tracked.
                String currentText = secondStatusText.getText().toString();
                // 根据当前提示文本和通话状态分多种情况处理
                if (TextUtils.equals(currentText, loadString(R.string.voice_call_click_or_stop_speak_text))
                        && CallStateHelper.INSTANCE.isAsrWaiting(callStatus)) {
                    /**
                     * ASR 阶段
                     */
                    // 用户主动点击，代表当前已经输入完毕的情况，直接发送ASR服务识别结果给模型。
                    Analytics.getInstance().sendPerfWithValue("voicecall", "voice_call_tips_click", loadString(R.string.voice_call_click_or_stop_speak_text));
                    Logger.info("VoiceCallStatusListener asr 主动点击发送asr识别内容到模型");
                    // cancelListening ends capture. asrResultEmpty is reset first so that the next
                    // ASR callbacks draw their animations again instead of skipping them.
                    if (null != asrManager) {
                        asrResultEmpty = false;
                        asrManager.cancelListening();
                    }
                } else if (TextUtils.equals(currentText, loadString(R.string.voice_call_restart))
                        && CallStateHelper.INSTANCE.isTtsActive(callStatus)) {
                    /**
                     * TTS 播放阶段
                     */
                    // tts暂停后，点击文本，执行重新开始语音聊天的操作
                    Analytics.getInstance().sendPerfWithValue("voicecall", "voice_call_tips_click", loadString(R.string.voice_call_restart));
                    Logger.info("VoiceCallStatusListener tts 被暂停播放后，点击重新开始对话");
                    // stopCall notifies the listener, drops the paused reply and restarts
                    // listening, so a new turn begins.
                    stopCall();
                } else if (TextUtils.equals(currentText, loadString(R.string.voice_call_restart))
                        && (CallStateHelper.INSTANCE.isAsrWaiting(callStatus)
                        || CallStateHelper.INSTANCE.isAsrPaused(callStatus))) {
                    /**
                     * ASR 被暂停， 重新开始。
                     */
                    Analytics.getInstance().sendPerfWithValue("voicecall", "voice_call_tips_click", loadString(R.string.voice_call_restart));
                    Logger.info("VoiceCallStatusListener asr 被暂停监听语音识别时，点击重新开始对话");
                    if (null != asrManager) {
                        // The pending 5 s toggle is removed so it cannot act on the new session.
                        // Stop followed by start is how listening is restarted throughout this
                        // class.
                        handler.removeCallbacks(asrToggleTask);
                        asrResultEmpty = false;
                        asrManager.stopListening();
                        asrManager.startListening();
                    }
                    ttsData = null;
                } else if (TextUtils.equals(currentText, loadString(R.string.voice_call_tts_break))) {
                    Analytics.getInstance().sendPerfWithValue("voicecall", "voice_call_tips_click", loadString(R.string.voice_call_tts_break));
                    Logger.info("VoiceCallStatusListener tts 语音合成过程中，点击点击打断");
                    stopCall();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        // 设置取消按钮的点击事件监听器
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // 通知监听器通话已关闭
                if (null != VoiceCallFragment.this.listener) {
                    listener.onCallClosed(ttsDataCopy);
                }
                Analytics.getInstance().sendPerf("voicecall", "voice_call_close");
                VoiceCallFragment.this.dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    /**
     * 启动语音通话服务。
     * 初始化 TTS（文本转语音）和 ASR（自动语音识别）服务并绑定状态监听器，
     * 1 秒后开始 ASR 监听。
     */
    public final void startCall() {
        // 获取 TTS 服务
        ttsManager = VoiceTtsManager.getInstance();
        // 绑定 TTS 服务的状态监听器
        bindTtsListener();
        // The TTS listener is bound before init, so any status callback that init raises already
        // has a receiver.
        ttsManager.init();
        // 获取 ASR 服务
        asrManager = VoiceAsrManager.getInstance();
        // 绑定 ASR 服务的状态监听器
        bindAsrListener();
        // Listening is stopped here and started again 1000 ms later. This is the same
        // stop-then-start pair used wherever listening restarts.
        asrManager.stopListening();

        // This post uses a new local Handler, not the field, so the field's removeCallbacks cannot
        // cancel it. The null check covers a dismissal within the 1000 ms, because
        // releaseResources sets asrManager to null.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 启动asr监听语音
                if (null == asrManager) {
                    return;
                }
                asrManager.startListening();
            }
        }, 1000);
    }

    /**
     * 检查TTS是否在播放或ASR是否在监听。
     *
     * @return TTS播放中或ASR监听中时返回true；否则返回false。
     */
    public final boolean isAsrActive() {
        // Also returns true while TTS is playing, without looking at asrManager. So in onPause, a
        // call paused mid-reply goes through both the TTS branch and pauseListening.
        CallStateHelper voiceCallStatus = CallStateHelper.INSTANCE;
        // 检查TTS是否在播放
        if (voiceCallStatus.isTtsPlaying(callStatus)) {
            return true;
        }
        // 检查ASR是否在监听
        if (asrManager == null) {
            return false;
        } else if (asrManager.isListening()) {
            return true;
        }

        return false;
    }

    /**
     * 处理TTS（文本转语音）数据变化。
     * 当接收到新的TTS数据时，更新内部TTS数据并尝试同步处理播放结果及恢复播放状态。
     *
     * @param voiceCallTtsData 新的TTS数据对象，包含待播放的语音信息等。
     */
    public void onTtsDataChanged(VoiceCallTtsData voiceCallTtsData) {
        Logger.info("VoiceCallFragment onStreamTtsDataChanged called.");
        // The update is ignored when the data is null, after a TTS failure, and after release has
        // set ttsManager to null. In all three cases ttsData keeps its previous value, which
        // timeoutTask and onPlayFinished then see.
        if (null == voiceCallTtsData) {
            return;
        }

        if (CallStateHelper.INSTANCE.isTtsFailed(callStatus)) {
            // 当前的tts服务已经失败
            Logger.debug("VoiceCallFragment current tts service is failed.");
            return;
        }

        if (null == ttsManager) {
            return;
        }

        // The manager receives the play result of every update. If playback was left waiting to
        // resume, it is resumed now that new data has come.
        ttsManager.setPlayResult(voiceCallTtsData.getPlayResult());

        if (ttsManager.resumePending) {
            ttsManager.resumePlayback();
        }

        // ttsData keeps the live object that onPlayFinished checks with isDone. ttsDataCopy keeps
        // a clone that onCallClosed hands to the host.
        ttsData = voiceCallTtsData;
        // 更新ttsDataCopy为voiceCallTtsData的副本
        ttsDataCopy = voiceCallTtsData.clone();
    }


    /**
     * 释放与语音通话相关的资源。
     * 此方法会停止并释放文本转语音(TTS)和自动语音识别(ASR)服务，
     * 取消并清除主状态和次状态的动画，最后将TTS数据和监听器置为null。
     */
    public final void releaseResources() {
        // 停止并释放TTS资源
        if (ttsManager != null) {
            // Playback is stopped before release. Setting both managers to null afterwards makes
            // every later callback and tap stop at its null check.
            ttsManager.stopPlayback();
            ttsManager.release();
            ttsManager = null;
        }

        // 停止并释放ASR资源
        if (asrManager != null) {
            asrManager.cancelListening();
            asrManager.release();
            asrManager = null;
        }

        // 如果主状态动画正在播放，取消并清除动画
        if (mainStatusAnimation.isAnimating()) {
            mainStatusAnimation.cancelAnimation();
            mainStatusAnimation.clearAnimation();
        }

        // 如果次状态动画正在播放，取消并清除动画
        if (secondStatusAnimation.isAnimating()) {
            secondStatusAnimation.cancelAnimation();
            secondStatusAnimation.clearAnimation();
        }

        // 将TTS数据和监听器置为null
        ttsData = null;
        // Clearing listener means no further onUserSpeech or onCallStopped reaches the host once
        // the dialog is dismissed. ttsDataCopy is left in place.
        listener = null;
    }


    /**
     * Requires rootView, which onCreateDialog inflates just before calling this method.
     */
    public final void initView() {
        // 初始化主状态布局的引用
        mainStatusLayout = (LinearLayout) rootView.findViewById(R.id.layout_voice_call_main_status);
        // 初始化次状态布局的引用
        secondStatusLayout = rootView.findViewById(R.id.layout_voice_call_second_status);

        // 计算屏幕宽度，以适配不同尺寸的设备
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        // The main status area is made square, with its side equal to the screen width. For
        // example, a screen 1080 px wide gives a 1080 × 1080 layout.
        ViewGroup.LayoutParams layoutParams = mainStatusLayout.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        mainStatusLayout.setLayoutParams(layoutParams);

        // 初始化主状态动画视图的引用
        mainStatusAnimation = (LottieAnimationView) rootView.findViewById(R.id.iv_voice_call_main_status);
        // 初始化次状态布局的引用
        secondStatusLayout = rootView.findViewById(R.id.layout_voice_call_second_status);
        // 初始化次状态动画视图的引用
        secondStatusAnimation = (LottieAnimationView) rootView.findViewById(R.id.iv_voice_call_second_status);
        // 初始化次状态文本视图的引用
        secondStatusText = (TextView) rootView.findViewById(R.id.tv_voice_call_second_status);
        // 初始化暂停按钮的引用
        pauseButton = (ImageView) rootView.findViewById(R.id.iv_voice_call_pause);
        // 初始化取消按钮的引用
        cancelButton = (ImageView) rootView.findViewById(R.id.iv_voice_call_cancel);
    }

    /**
     * 当活动创建时调用的方法。
     * 这里，我们确保关联的活动不为null，如果为null，则关闭当前片段。
     * 这样可以防止在活动已经不可用的情况下片段仍然尝试执行操作。
     *
     * @param savedInstanceState 如果片段被重新创建，这里将包含活动最后一次被保存的状态。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // 检查活动是否为null，如果是，则关闭当前片段。
        if (null == getActivity()) {
            dismiss();
        }

        // 调用父类的onActivityCreated方法，处理片段的标准生命周期事件。
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 当Fragment被创建时调用。
     * 这个方法在Fragment生命周期的早期阶段被调用，可以用来初始化一些基本的设置。
     *
     * @param savedInstanceState 之前保存的Fragment状态信息。如果为null，则没有保存的状态。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // window is the host activity's window, not the dialog's. Keep-screen-on is added to it
        // here and cleared in onDestroy, so the screen stays on for the fragment's lifetime. The
        // status bar colour set here is put back to chat_statusbar_color in onDismiss.
        window = getActivity().getWindow();
        StatusBarUtils.setLightStatusBar(getActivity().getWindow(), true);
        // 设置状态栏颜色
        StatusBarUtils.setStatusBarColor(getActivity(), R.color.black);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 创建语音通话的 dialog 对话框。
     *
     * @param savedInstanceState 保存的实例状态，如果活动被重建，则为之前保存的数据。
     * @return 返回初始化后的 dialog 对象，用于显示语音通话界面。
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 如果 dialog 未初始化，则进行 dialog 的初始化
        if (null == dialog) {
            // initView comes before startCall because the ASR and TTS callbacks bound there write
            // to the views. bindClickListeners comes last because the handlers use both the views
            // and the managers.
            dialog = new Dialog(getActivity(), R.style.FullScreenDialog);
            // 设置 window 为全屏模式
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_voice_call, null);

            // 设置 dialog 的内容视图以及触摸外部是否取消
            dialog.setContentView(rootView);
            // A touch outside cancels the dialog. That leads to onDismiss and releases both
            // managers, the same as the cancel button except that onCallClosed is not called.
            dialog.setCanceledOnTouchOutside(true);

            // 获取 window 对象，设置窗口动画、位置、大小和透明度等属性
            Window window = dialog.getWindow();
            window.setWindowAnimations(R.style.animate_dialog);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The window is placed at the top and sized to the full screen width and height that
            // ScreenUtils reports.
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            lp.width = ScreenUtils.getScreenWidth(getActivity());
            lp.height = ScreenUtils.getScreenHeight(getActivity());
            lp.alpha = 1.0f;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            // 初始化视图组件
            initView();

            // 启动通话
            startCall();

            // 为视图组件（如按钮）绑定监听器
            bindClickListeners();
        }

        // These system UI flags are applied on every call, outside the creation guard, so a reused
        // dialog hides navigation again.
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // 返回初始化后的 dialog 对象
        return dialog;
    }


    @Override
    public void onDestroy() {
        // Repeats the animation cleanup from releaseResources, then removes the keep-screen-on
        // flag that onCreate added to the activity window.
        if (mainStatusAnimation.isAnimating()) {
            // 主状态动画正在播放时，取消并清除动画
            mainStatusAnimation.cancelAnimation();
            mainStatusAnimation.clearAnimation();
        }

        if (secondStatusAnimation.isAnimating()) {
            secondStatusAnimation.cancelAnimation();
            secondStatusAnimation.clearAnimation();
        }
        if (null != window) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onDestroy();
    }

    /**
     * 当 dialog 关闭时调用此方法。
     * 主要用于释放资源。
     *
     * @param dialog 被关闭的 dialog 实例。
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // 释放资源
        releaseResources();

        // 调用父类的 onDismiss 方法
        super.onDismiss(dialog);
        // 重置状态栏颜色
        StatusBarUtils.setStatusBarColor(getActivity(), R.color.chat_statusbar_color);
    }

    /**
     * This is the fragment lifecycle pause, not the ASR or TTS callback of the same name. An
     * active reply is paused and its paused state released, then listening is paused if
     * isAsrActive. Each return path still records the fragment pause for analytics.
     */
    @Override
    public void onPause() {
        // 调用父类的onPause方法
        super.onPause();

        // TTS 处于活动状态时暂停播放
        if (CallStateHelper.INSTANCE.isTtsActive(callStatus)) {
            // 检查ttsManager是否为null
            if (null == ttsManager) {
                FragmentTrackHelper.trackFragmentPause(this);
                return;
            }

            ttsManager.pausePlayback();
            ttsManager.releasePausedState();
        }
        if (isAsrActive()) {
            // 检查asrManager是否为null
            if (null == asrManager) {
                FragmentTrackHelper.trackFragmentPause(this);
                return;
            }

            asrManager.pauseListening();
        }

        // 跟踪Fragment的暂停状态
        FragmentTrackHelper.trackFragmentPause(this);
    }


    /**
     * Only analytics tracking happens here; the TTS and ASR pause issued by onPause is not undone
     * in this method.
     */
    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    /**
     * 停止语音通话并重置相关状态。
     * 通知监听器、取消ASR倒计时任务、取消主状态动画、停止TTS播放并重新开始ASR监听。
     */
    public final void stopCall() {
        // 通知监听器通话已停止
        if (null != listener) {
            // The host is told first. Then pending tasks are removed, the reply is dropped and a
            // fresh listening session begins.
            listener.onCallStopped();
        }

        handler.removeCallbacks(asrToggleTask);
        // The 30 s reply timeout belongs to the dropped reply, so it is removed as well.
        handler.removeCallbacks(timeoutTask);

        // 取消主状态动画
        mainStatusAnimation.cancelAnimation();

        // 停止语音合成
        if (null != ttsManager) {
            ttsManager.stopPlayback();
        }

        // 停止语音识别并重新启动监听
        if (null != asrManager) {
            // Restarts listening in the same way as the end of a finished reply, resetting
            // asrResultEmpty so the new session draws its animations.
            asrResultEmpty = false;
            asrManager.stopListening();
            asrManager.startListening();
        }

        ttsData = null;
    }

    /**
     * 绑定ASR（自动语音识别）监听器，用于处理ASR事件。
     */
    public final void bindAsrListener() {
        // Needs asrManager to be set, which startCall does just before calling this. Each callback
        // writes callStatus first (except onPause and onResume) and then redraws the views.
        asrManager.setOnVoiceCallAsrStatusListener(new VoiceAsrManager.VoiceAsrListener() {
            @Override
            public void onFail(int errorCode, String errorMsg) {
                Logger.info("VoiceCallStatusListener asr onFail called. "
                        + "errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                // A failure leaves the call in the fail state and changes the background and
                // status bar to the failure colour. It reports ct, ctvl "asr" and a JSON extra
                // with the code and message, and hides the pause button. Nothing here restarts
                // listening.
                callStatus = "voice_call_asr_connect_fail";
                rootView.setBackgroundResource(R.color.voice_call_fail_bg_color);
                StatusBarUtils.setStatusBarColor(getActivity(), R.color.voice_call_fail_bg_color);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ct", "voice_call_fail");
                map.put("ctvl", "asr");
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("errorCode", errorCode);
                    jsonObject.put("errorMsg", errorMsg);

                    map.put("extra", jsonObject.toString());
                } catch (JSONException e) {

                }
                Analytics.getInstance().sendPerfWithParams("voicecall", map);
                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("./");
                mainStatusAnimation.setAnimation("zp_voice_call_failed.json");
                mainStatusAnimation.loop(false);
                mainStatusAnimation.setRepeatCount(0);
                // The failure animation plays once. Its end listener removes itself because
                // listeners added to mainStatusAnimation otherwise stay attached and would also
                // fire for later animations on the same view.
                mainStatusAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mainStatusAnimation.removeAnimatorListener(this);
                        mainStatusAnimation.cancelAnimation();
                    }
                });
                mainStatusAnimation.playAnimation();

                secondStatusAnimation.setVisibility(View.GONE);
                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_fail));
                pauseButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFinished(String result) {
                Logger.info("VoiceCallStatusListener asr onFinished called, content= " + result);

                // A result has arrived, so the 5 s fallback toggle is no longer needed and is
                // removed.
                callStatus = "voice_call_asr_finish";
                handler.removeCallbacks(asrToggleTask);

                // An empty result does not end the turn. asrResultEmpty is set and listening
                // restarts, and the next session's state callbacks then keep the current animation
                // running instead of restarting it.
                if (TextUtils.isEmpty(result)) {
                    // 识别结果为空，重新开始监听
                    if (null == asrManager) {
                        return;
                    }
                    asrResultEmpty = true;
                    asrManager.stopListening();
                    asrManager.startListening();
                    return;
                }

                asrResultEmpty = false;
                // 停止asr采集语音
                if (null != asrManager) {
                    // Capture stops and both animations stop. The text goes to the host before TTS
                    // is prepared and started. If the listener or ttsManager is gone, the turn
                    // ends without a reply.
                    asrManager.cancelListening();
                }
                mainStatusAnimation.cancelAnimation();
                secondStatusAnimation.cancelAnimation();
                if (null == listener) {
                    return;
                }
                // 将识别出的内容回调给监听器
                listener.onUserSpeech(result);
                if (null == ttsManager) {
                    return;
                }
                ttsManager.prepareTts();
                ttsManager.startPlayback();
            }

            @Override
            public void onStartSpeech() {
                Logger.info("VoiceCallStatusListener asr onStartSpeech called.");
                Analytics.getInstance().sendPerf("voicecall", "voice_call_start_speech");
                callStatus = "voice_call_asr_start_speech";
                // For example, after an empty result, asrResultEmpty is true and the infinitely
                // looping main animation is still running. This callback then only records
                // callStatus and returns, so the looping animation is not restarted.
                if (asrResultEmpty && mainStatusAnimation.isAnimating()) {
                    // 上次识别结果为空且动画仍在播放时不重新设置动画，避免闪动
                    return;
                }
                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("./");
                mainStatusAnimation.setAnimation("zp_voice_call_asr_collect_success.json");
                mainStatusAnimation.setRepeatMode(ValueAnimator.RESTART);
                mainStatusAnimation.setRepeatCount(ValueAnimator.INFINITE);
                mainStatusAnimation.playAnimation();

                secondStatusAnimation.setVisibility(View.VISIBLE);
                secondStatusAnimation.clearAnimation();
                secondStatusAnimation.setImageAssetsFolder("./");
                secondStatusAnimation.setAnimation("zp_voice_call_speaking.json");
                secondStatusAnimation.setRepeatMode(ValueAnimator.RESTART);
                secondStatusAnimation.setRepeatCount(ValueAnimator.INFINITE);
                secondStatusAnimation.playAnimation();

                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_asr_asr_start_speech));
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.icon_voice_call_play);
            }

            @Override
            public void onConnecting() {
                Logger.info("VoiceCallStatusListener asr onConnecting called.");
                // While connecting, the pause button is hidden and the second animation is
                // removed, so neither the pause nor the resume branch can be tapped.
                callStatus = "voice_call_asr_connecting";
                if (asrResultEmpty && mainStatusAnimation.isAnimating()) {
                    // 上次识别结果为空且动画仍在播放时不重新设置动画，避免闪动
                    return;
                }
                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("./");
                mainStatusAnimation.setAnimation("zp_voice_call_asr_connecting.json");
                mainStatusAnimation.setRepeatMode(ValueAnimator.RESTART);
                mainStatusAnimation.setRepeatCount(ValueAnimator.INFINITE);
                mainStatusAnimation.playAnimation();

                secondStatusAnimation.setVisibility(View.GONE);

                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_asr_connecting));
                pauseButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSpeaking() {
                Logger.info("VoiceCallStatusListener asr onSpeaking called.");
                callStatus = "voice_call_asr_speaking";
                if (asrResultEmpty && mainStatusAnimation.isAnimating()) {
                    // 上次识别结果为空且动画仍在播放时不重新设置动画，避免闪动
                    return;
                }
                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("./");
                mainStatusAnimation.setAnimation("zp_voice_call_asr_speaking.json");
                mainStatusAnimation.setRepeatMode(ValueAnimator.RESTART);
                mainStatusAnimation.setRepeatCount(ValueAnimator.INFINITE);
                mainStatusAnimation.playAnimation();

                secondStatusText.setVisibility(View.VISIBLE);
                // This text is what the hint-tap handler compares against to end input early.
                // Unlike onStartSpeech, this callback does not change the second animation.
                secondStatusText.setText(loadString(R.string.voice_call_click_or_stop_speak_text));
                pauseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndOfSpeech() {
                Logger.info("VoiceCallStatusListener asr onEndOfSpeech called.");
                callStatus = "voice_call_asr_end_of_speech";
                // If neither onFinished, the restart tap nor stopCall removes it within 5000 ms,
                // asrToggleTask ends or toggles listening.
                handler.postDelayed(asrToggleTask, 5000);
            }

            @Override
            public void onPause() {
                // callStatus is not changed here. The restart text means a tap on the hint, while
                // the helper reports ASR waiting or paused, takes the ASR restart branch.
                Logger.info("VoiceCallStatusListener asr onPause called.");
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.icon_voice_call_pause);

                if (mainStatusAnimation.isAnimating()) {
                    mainStatusAnimation.pauseAnimation();
                }
                secondStatusAnimation.setVisibility(View.VISIBLE);
                if (secondStatusAnimation.isAnimating()) {
                    secondStatusAnimation.pauseAnimation();
                }

                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_restart));
            }

            @Override
            public void onResume() {
                Logger.info("VoiceCallStatusListener asr onResume called.");
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.icon_voice_call_play);

                mainStatusAnimation.setVisibility(View.VISIBLE);
                mainStatusAnimation.resumeAnimation();
                secondStatusAnimation.setVisibility(View.VISIBLE);
                secondStatusAnimation.resumeAnimation();
                secondStatusText.setVisibility(View.VISIBLE);
                // The hint text follows the current state: paused shows the start-speech prompt,
                // and waiting shows the tap-to-send prompt. Any other state leaves the restart
                // text in place.
                if (CallStateHelper.INSTANCE.isAsrPaused(callStatus)) {
                    secondStatusText.setText(loadString(R.string.voice_call_asr_asr_start_speech));
                } else if (CallStateHelper.INSTANCE.isAsrWaiting(callStatus)) {
                    secondStatusText.setText(loadString(R.string.voice_call_click_or_stop_speak_text));
                }
            }
        });
    }

    /**
     * 绑定TTS（文本到语音转换）的监听器，用于处理TTS服务的不同事件和状态。
     * 此方法主要配置TTS状态变化的回调，包括失败、思考、播放完成和暂停等状态。
     * 根据不同的状态更新UI显示，确保用户能够及时了解TTS服务的工作状态。
     *
     */
    public final void bindTtsListener() {
        // 设置TTS状态监听器，用于处理不同的状态变化
        ttsManager.setOnVoiceCallTtsStatusListener(new VoiceTtsManager.VoiceTtsListener() {
            @Override
            public void onFail(int errorCode, String errorMessage) {
                Logger.info("VoiceCallStatusListener tts onFail called. " +
                        "errorCode:" + errorCode + ", errorMessage:" + errorMessage);
                // The failure state makes onTtsDataChanged ignore later data. The 30 s timer is
                // removed because no reply will arrive now.
                callStatus = "voice_call_tts_fail";
                handler.removeCallbacks(timeoutTask);
                StatusBarUtils.setStatusBarColor(getActivity(), R.color.voice_call_fail_bg_color);
                rootView.setBackgroundResource(R.color.voice_call_fail_bg_color);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("ct", "voice_call_fail");
                String sub_type = "tts";
                // The analytics subtype is "tts" unless ErrorCodeChecker classifies the code, in
                // which case it becomes "jsb". For example, a code that isJsbError accepts is
                // reported with ctvl "jsb".
                if (ErrorCodeChecker.INSTANCE.isJsbError(errorCode)) {
                    sub_type = "jsb";
                }
                map.put("ctvl", sub_type);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("errorCode", errorCode);
                    jsonObject.put("errorMsg", errorMessage);

                    map.put("extra", jsonObject.toString());
                } catch (JSONException e) {

                }

                Analytics.getInstance().sendPerfWithParams("voicecall", map);

                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("./");
                mainStatusAnimation.setAnimation("zp_voice_call_failed.json");
                mainStatusAnimation.setRepeatCount(0);
                // As in the ASR failure, the one-shot end listener removes itself so it does not
                // fire again on later animations of this view.
                mainStatusAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mainStatusAnimation.removeAnimatorListener(this);
                        mainStatusAnimation.cancelAnimation();
                    }
                });
                mainStatusAnimation.playAnimation();

                secondStatusAnimation.setVisibility(View.GONE);
                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_fail));
                pauseButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onThinking() {
                Logger.info("VoiceCallStatusListener tts onThinking called.");
                callStatus = "voice_call_tts_thinking";
                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("images/");
                mainStatusAnimation.setAnimation("zp_voice_call_tts_thinking.json");
                mainStatusAnimation.setRepeatMode(ValueAnimator.RESTART);
                mainStatusAnimation.setRepeatCount(ValueAnimator.INFINITE);
                mainStatusAnimation.playAnimation();

                secondStatusAnimation.setVisibility(View.GONE);
                secondStatusText.setVisibility(View.VISIBLE);
                // During thinking the hint shows the break text, so a tap here calls stopCall and
                // drops the pending reply.
                secondStatusText.setText(loadString(R.string.voice_call_tts_break));
                pauseButton.setVisibility(View.INVISIBLE);

                // Arms the 30 s timeout, which onPlaying, a TTS failure or stopCall removes.
                handler.postDelayed(timeoutTask, 30 * 1000);
            }

            @Override
            public void onPlayFinished() {
                Logger.info("VoiceCallStatusListener tts onPlayFinished called.");
                // The status is set to finished and then set back to playing if the reply is not
                // complete. For example, a chunk ends while ttsData.isDone() is false: callStatus
                // stays "voice_call_tts_playing" and the method waits for more data.
                callStatus = "voice_call_tts_play_finish";
                if (null == ttsData || !ttsData.isDone()) {
                    Logger.info("VoiceCallStatusListener tts onPlayFinished called, not finished.");
                    // 播放未完毕，等待
                    callStatus = "voice_call_tts_playing";
                    return;
                }
                Logger.info("VoiceCallStatusListener tts onPlayingFinish.");
                // Once the full reply has played, playback stops, the reply is dropped and
                // listening restarts, which begins the next turn.
                if (null != ttsManager) {
                    ttsManager.stopPlayback();
                }

                ttsData = null;

                if (null != asrManager) {
                    asrResultEmpty = false;
                    asrManager.stopListening();
                    asrManager.startListening();
                }
            }

            @Override
            public void onPlaying() {
                Logger.info("VoiceCallStatusListener tts onPlaying called.");

                // Playback has begun, so the reply timeout from onThinking is no longer needed.
                callStatus = "voice_call_tts_playing";

                // 开始播放后取消超时任务
                handler.removeCallbacks(timeoutTask);

                mainStatusAnimation.clearAnimation();
                mainStatusAnimation.setImageAssetsFolder("./");
                mainStatusAnimation.setAnimation("zp_voice_call_start_speaking.json");
                mainStatusAnimation.setRepeatCount(0);
                // The start animation plays once. Its end listener removes itself and then
                // switches to the looping speaking animation, so the switch happens only once per
                // onPlaying.
                mainStatusAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        Logger.info("VoiceCallStatusListener tts onPlaying onAnimationEnd called.");
                        mainStatusAnimation.removeAnimatorListener(this);
                        mainStatusAnimation.clearAnimation();
                        mainStatusAnimation.setImageAssetsFolder("./");
                        mainStatusAnimation.setAnimation("zp_voice_call_speaking.json");
                        mainStatusAnimation.setRepeatMode(ValueAnimator.RESTART);
                        mainStatusAnimation.setRepeatCount(ValueAnimator.INFINITE);
                        mainStatusAnimation.playAnimation();
                    }
                });
                mainStatusAnimation.playAnimation();

                secondStatusAnimation.setVisibility(View.GONE);

                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_tts_break));
                pauseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPause() {
                // The restart text, together with a TTS-active callStatus, sends the next hint tap
                // to stopCall instead of resuming.
                Logger.info("VoiceCallStatusListener tts onPause called.");
                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.icon_voice_call_pause);

                if (mainStatusAnimation.isAnimating()) {
                    mainStatusAnimation.pauseAnimation();
                }
                secondStatusAnimation.setVisibility(View.GONE);

                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_restart));
            }

            @Override
            public void onResume() {
                Logger.info("VoiceCallStatusListener tts onResume called.");
                // The main animation and the break hint come back. The icon returns to
                // icon_voice_call_play, as in the ASR onResume.
                mainStatusAnimation.resumeAnimation();
                secondStatusAnimation.setVisibility(View.GONE);
                secondStatusText.setVisibility(View.VISIBLE);
                secondStatusText.setText(loadString(R.string.voice_call_tts_break));

                pauseButton.setVisibility(View.VISIBLE);
                pauseButton.setImageResource(R.drawable.icon_voice_call_play);
            }
        });
    }

    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    /**
     * releaseResources clears this field, so a listener has to be set on each instance that is
     * shown.
     */
    public void setOnVoiceCallListener(VoiceCallListener listener) {
        this.listener = listener;
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }

    /**
     * Fragment.getResources needs the fragment to be attached to a host and throws
     * IllegalStateException otherwise. Every callback that sets hint text depends on this.
     */
    public final String loadString(int id) {
        return getResources().getString(id);
    }

    /**
     * onUserSpeech receives only non-empty recognised text. onCallClosed receives the last reply
     * clone, which may be null. onCallStopped is called from stopCall.
     */
    public interface VoiceCallListener {
        void onUserSpeech(String content);

        void onCallClosed(VoiceCallTtsData ttsData);

        void onCallStopped();
    }
}
