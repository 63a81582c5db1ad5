/*
 * Implements a hold-to-talk voice input panel that shows recognized text and hands it to the chat.
 * Holding the voice button for 200 ms posts a start event on EventBus. Releasing it runs
 * onVoiceBtnUp, which checks the network and the RECORD_AUDIO permission and posts a stop event
 * unless the finger slid up. Outside code then drives the panel through setVoiceState,
 * setVoiceResult, onVolumeChanged, onRecognizeFinished and onRecognizeError, and the shared fields
 * mVoiceState, editMode and isPressing decide what each of them shows. Text goes out as a
 * ChatEvent through scheduleSend, which waits on the view model's isLastSentence. setViewModel
 * must be called before any state, click or send that reads mViewModel, and the context must be an
 * Activity because several paths cast it.
 */
package com.torrator.qingyan.voice;

import app.util3.VibrateUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.StringUtils;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torrator.qingyan.ChatEvent;
import com.torrator.qingyan.R;

import app.voice.VoiceEvent;
import app.voice.VoiceGlideHelper;
import app.voice.VoiceViewModel;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.util3.AppConfig;
import app.util3.AppContext;
import app.util3.HttpUtils;
import app.util3.ToastUtils;
import app.util3.Analytics;
import app.util3.WindowUtils;

import app.logging.Logger;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

public class VoiceInputView extends LinearLayout {
    /**
     * Time in milliseconds of the last over-limit toast, used to show that toast at most once
     * every 2 seconds.
     */
    public long lastToastTime;
    public ImageView listenBgView;
    public Context mContext;
    public LottieAnimationView mListeningView;
    public ImageView mListenMask;
    public LinearLayout mTipsLayout7;
    public TextView mTipsText1;
    public TextView mTipsText2;
    public TextView mTipsText3;
    /**
     * Last text shown in tvResult. When it is empty, the next non-empty result also switches
     * tvResult to the text color.
     */
    public String mVoiceResult;
    public VoiceViewModel mViewModel;
    public InputCursorTextView tvResult;
    public String TAG = "VoiceInputView ";
    public RelativeLayout llResult;
    /**
     * When true, sendResult reads the text from mEditView instead of the view model, and tvResult
     * is hidden or left untouched on most paths.
     */
    public boolean editMode = false;
    /**
     * Line count seen by the last scroll adjustment. It is reset to 0 on clean and in setEditMode,
     * so the next result is measured again.
     */
    public int lastLineCount = 0;
    /**
     * Last state passed to setVoiceState. 3 and 4 count as recognizing, and a 6 that arrives while
     * this is already 6 is ignored.
     */
    public int mVoiceState = 0;
    public TextView mTipsText6;
    /**
     * Y of the last ACTION_DOWN on the panel or the result text, shared by onTouchEvent and
     * onResultTouch. 0 means no gesture is being tracked.
     */
    public float startY = 0.0f;
    /**
     * Set once a drag passes its threshold. A click on the result text then does not enter edit
     * mode.
     */
    public boolean moved = false;
    public boolean needClose = false;
    public boolean isCanceled = false;
    /**
     * True from ACTION_DOWN on the voice button until onVoiceBtnUp runs. While it is set, an
     * ACTION_UP on the panel or the result text also ends the press.
     */
    public boolean isPressing = false;
    /**
     * Set by the long-press runnable after 200 ms. If it is still false on release, a "too short"
     * toast is shown.
     */
    public boolean longListen;
    public Handler mHandler;
    /**
     * Y of the ACTION_DOWN on the voice button. The release and move handlers measure the vertical
     * slide from it, and the value is negative when moving up.
     */
    public float mStartY = 0.0f;
    public boolean mFirstInit = false;
    /**
     * mWaitingAnim and mListeningAnim record which Lottie animation is loaded, so updateVolume
     * reloads only when the volume crosses zero.
     */
    public boolean mWaitingAnim;
    public boolean mListeningAnim;
    public LinearLayout close_layout;
    public View v_result_padding;
    public EditText mEditView;
    public TextView cleanText;
    public TextView sendText;
    /**
     * Character offset under the last touch on the result text. It is sent with the
     * enter_edit_mode event.
     */
    public int offsetPosition;
    public Runnable triggerRunnable;
    public Runnable autoSendRunnable;
    /**
     * Height the clean action restores, only when it is positive. setEditMode resets it to 0.
     */
    public int mHeight;
    public int mCurrentHeight;
    public RelativeLayout rl_idel;
    public ImageView mInitImg;
    /**
     * Counts volume callbacks since listening started or stopped. onVolumeChanged acts only on
     * multiples of 4.
     */
    public double volumeChange = 0.0d;
    public RelativeLayout rl_listen_bg_layout;
    /**
     * Set by setDarkCloseIcon so onConfigurationChanged does not put the light-theme icons back.
     */
    public boolean isDarkTheme = false;
    /**
     * Field initializers run after the superclass constructor but before init is called, so this
     * listener exists when init attaches it.
     */
    public View.OnClickListener onClickListener = new ViewClickListener();

    /**
     * One-shot pre-draw hook that setVoiceResult adds after each new text. It scrolls tvResult so
     * the last line is visible.
     */
    class ResultPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            // Removing itself first makes the listener fire only once per setVoiceResult call.
            VoiceInputView.this.tvResult.getViewTreeObserver().removeOnPreDrawListener(this);
            Layout layout = VoiceInputView.this.tvResult.getLayout();
            // Before the first layout there is nothing to measure. Returning false also cancels
            // this draw pass.
            if (layout == null) {
                return false;
            }
            // The top of the line after the last one is the full text height; the compound
            // paddings are added to it. Example: 4 lines ending at 300 px plus 20 px of padding
            // gives 320.
            int lineTop = layout.getLineTop(VoiceInputView.this.tvResult.getLineCount()) + VoiceInputView.this.tvResult.getCompoundPaddingTop() + VoiceInputView.this.tvResult.getCompoundPaddingBottom();
            Logger.debug(VoiceInputView.this.TAG + "onPreDraw Count: " + VoiceInputView.this.tvResult.getLineCount() + ", tvHeight: " + lineTop + ", " + VoiceInputView.this.tvResult.getHeight());
            // Nothing to do when the text fits and no line was added or removed since the last
            // adjustment.
            if (lineTop <= VoiceInputView.this.tvResult.getHeight() && VoiceInputView.this.lastLineCount == VoiceInputView.this.tvResult.getLineCount()) {
                return false;
            }
            VoiceInputView.this.lastLineCount = VoiceInputView.this.tvResult.getLineCount();
            // Scroll distance is the overflow, kept at zero or above. Example: 320 px of content
            // in a 200 px view scrolls by 120. If the text shrank and now fits, it scrolls to 0.
            final int height = Math.max(0, lineTop - VoiceInputView.this.tvResult.getHeight());
            // Keep the newest recognized line in view.
            VoiceInputView.this.tvResult.post(new Runnable() {
                @Override
                public void run() {
                    VoiceInputView.this.tvResult.scrollTo(0, height);
                    VoiceInputView.this.invalidate();
                    VoiceInputView.this.requestLayout();
                }
            });
            // Returning false cancels this frame's draw. The posted scroll, invalidate and
            // requestLayout start a fresh one.
            return false;
        }
    }

    /**
     * Caps the result text at 80000 characters and shows the send and clean buttons only while
     * there is text.
     */
    class ResultTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            Logger.info(VoiceInputView.this.TAG, "afterTextChanged: " + editable);
            if (!TextUtils.isEmpty(editable) && editable.length() >= 80000) {
                // Example: pasting 80005 characters shows the toast and truncates to 80000.
                // setText re-enters this method with exactly 80000, and the 2-second check stops a
                // second toast.
                if (!VoiceInputView.this.editMode && System.currentTimeMillis() - VoiceInputView.this.lastToastTime > 2000) {
                    VoiceInputView.this.lastToastTime = System.currentTimeMillis();
                    ToastUtils.showToastOnMain(VoiceInputView.this.mContext, "最多可以输入8万字");
                }
                if (editable.length() > 80000) {
                    // setText inside afterTextChanged re-runs this watcher. The second pass is not
                    // over the limit, so it does not truncate again.
                    VoiceInputView.this.tvResult.setText(editable.toString().substring(0, 80000));
                }
            }
            if (!TextUtils.isEmpty(editable)) {
                // The button state follows only the emptiness of the text, whatever path changed
                // it.
                VoiceInputView.this.updateSpeakButtons(true);
            } else {
                VoiceInputView.this.updateSpeakButtons(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Logger.debug(VoiceInputView.this.TAG + "beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Logger.debug(VoiceInputView.this.TAG + "onTextChanged: " + VoiceInputView.this.tvResult.getText().toString() + ",--------------");
        }
    }

    // Runs once the voice button has been held long enough to start listening.
    class LongPressRunnable implements Runnable {

        @Override
        public void run() {
            // Marks the hold as long enough for onVoiceBtnUp and the UP branch, then logs the
            // click and asks the listener to start recognition.
            VoiceInputView.this.longListen = true;
            if (VoiceInputView.this.longListen) {
                Analytics.getInstance().sendClick("yuyin", "voice_input");
                EventBus.getDefault().post(new VoiceEvent("start_voice_listen"));
            }
        }
    }

    /**
     * Re-enters scheduleSend in auto mode, so the 100 ms polling keeps going until the last
     * sentence has arrived.
     */
    class AutoSendRunnable implements Runnable {

        @Override
        public void run() {
            VoiceInputView.this.scheduleSend(2);
        }
    }

    /**
     * Drives the hold-to-talk gesture on the voice button. It always returns true so the button
     * keeps receiving MOVE and UP for the whole gesture.
     */
    class VoiceButtonTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                VibrateUtils.vibrate(AppContext.getInstance().getContext());
                // A new press clears the previous gesture's flags, then arms the 200 ms long-press
                // trigger.
                VoiceInputView.this.isCanceled = false;
                VoiceInputView.this.longListen = false;
                VoiceInputView.this.mHandler.postDelayed(VoiceInputView.this.triggerRunnable, 200L);
                VoiceInputView.this.isPressing = true;
                VoiceInputView.this.mStartY = motionEvent.getY();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                VoiceInputView.this.isCanceled = false;
                if (!VoiceInputView.this.longListen) {
                    // An UP before 200 ms leaves longListen false. onVoiceBtnUp still runs and
                    // removes the pending trigger, so the start event is never posted.
                    ToastUtils.showToastOnMain(VoiceInputView.this.mContext, "长按时间太短");
                }
                VoiceInputView.this.onVoiceBtnUp(motionEvent);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                float distance = motionEvent.getY() - VoiceInputView.this.mStartY;
                // Once VoiceGlideHelper.checkGlideAndStop reports true for the upward slide
                // against -200, the flag stays set until the next DOWN or UP.
                if (!VoiceInputView.this.isCanceled) {
                    VoiceInputView.this.isCanceled = VoiceGlideHelper.checkGlideAndStop(distance, -200);
                }
            }
            return true;
        }
    }

    /**
     * Plays the intro GIF once. When it ends, it marks voiceInitGifShown, which onVolumeChanged
     * needs before it shows the listening animation.
     */
    class InitGifListener implements RequestListener<GifDrawable> {

        @Override
        public boolean onResourceReady(GifDrawable drawable, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
            if (drawable instanceof GifDrawable) {
                // A loop count of 1 makes onAnimationEnd fire after a single play.
                drawable.setLoopCount(1);
                drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable2) {
                        super.onAnimationEnd(drawable2);
                        AppConfig.getInstance().voiceInitGifShown = true;
                        VoiceInputView.this.mInitImg.setVisibility(View.GONE);
                    }
                });
            }
            // Returning false lets Glide put the drawable into mInitImg as usual. On load failure
            // the flag is left as it was.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
            return false;
        }
    }

    /**
     * Dispatches clicks on close, result text, clean, send and open-permission by view id.
     */
    class ViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.ll_voice_view_close) {
                Analytics.getInstance().sendClick("yuyin", "close_voice");
                EventBus.getDefault().post(new VoiceEvent("close_voice_input_view"));
                // The cast requires the view to have been inflated with an Activity context.
                WindowUtils.setNavigationBarColor((Activity) VoiceInputView.this.mContext, VoiceInputView.this.getResources().getColor(R.color.bottom_background));
            } else if (view.getId() != R.id.tv_voice_result && view.getId() != R.id.ll_voice_result) {
                if (view.getId() == R.id.tv_voice_clean) {
                    Analytics.getInstance().sendClick("yuyin", "voice_clear");
                    // Clean empties both the view model and the local copy, then resets the hint
                    // according to the mode.
                    VoiceInputView.this.mViewModel.resultClean();
                    VoiceInputView.this.mVoiceResult = "";
                    VoiceInputView.this.mTipsText1.setVisibility(View.GONE);
                    VoiceInputView.this.mTipsText2.setVisibility(View.GONE);
                    if (!VoiceInputView.this.editMode) {
                        VoiceInputView.this.tvResult.setText("");
                        VoiceInputView.this.tvResult.setHint("请说话...");
                        VoiceInputView.this.tvResult.setVisibility(View.VISIBLE);
                    } else {
                        VoiceInputView.this.tvResult.setText("");
                        VoiceInputView.this.tvResult.setVisibility(View.GONE);
                        VoiceInputView.this.tvResult.setHint("");
                    }
                    VoiceInputView.this.tvResult.setHintTextColor(-8156523);
                    // State 0 matches no case and only records itself. State 1 then redraws the
                    // idle tips for the now-empty result.
                    VoiceInputView.this.setVoiceState(0);
                    VoiceInputView.this.setVoiceState(1);
                    if (VoiceInputView.this.mHeight <= 0) {
                        // With no saved height the method ends here, so mCurrentHeight and
                        // lastLineCount are reset only when a height is restored.
                        return;
                    }
                    final ViewGroup.LayoutParams layoutParams = VoiceInputView.this.getLayoutParams();
                    // The height change is posted to the main looper, so it applies after the
                    // current click handling finishes.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            layoutParams.height = VoiceInputView.this.mHeight;
                            VoiceInputView.this.setLayoutParams(layoutParams);
                            VoiceInputView.this.requestLayout();
                        }
                    });
                    VoiceInputView.this.mCurrentHeight = 0;
                    VoiceInputView.this.lastLineCount = 0;
                } else if (view.getId() == R.id.tv_voice_send) {
                    // Mode 1 is the manual send, which sendResult carries out even for empty text.
                    VoiceInputView.this.scheduleSend(1);
                } else if (view.getId() == R.id.ll_open_permission) {
                    Analytics.getInstance().sendClick("yuyin", "impower");
                    VoiceInputView.this.openAppSettings();
                }
            } else {
                Logger.debug(VoiceInputView.this.TAG + "EditView onClick is move event: " + VoiceInputView.this.moved);
                // A drag over the result text that scrolled it must not also open edit mode.
                if (!VoiceInputView.this.moved) {
                    // Passes the current recognized text and the touched character offset so the
                    // editor can open at that spot.
                    EventBus.getDefault().post(new VoiceEvent("enter_edit_mode", ((String) VoiceInputView.this.mViewModel.getVoiceResult().getValue()).toString(), VoiceInputView.this.offsetPosition));
                }
            }
        }
    }

    /**
     * Every constructor calls init, so each one ends with the same inflated and wired views.
     */
    public VoiceInputView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    /**
     * Clears the pending flag before showing the GIF, so each request plays it only once.
     */
    public void checkInitAnimation() {
        if (AppConfig.getInstance().voiceInitGifPending) {
            AppConfig.getInstance().voiceInitGifPending = false;
            showInitGif();
        }
    }

    /**
     * Only a repeated 6 is reported. This keeps a duplicate stop from running stopVoiceInput and
     * the auto send twice.
     */
    public final boolean isStopState(int state) {
        return this.mVoiceState == 6 && state == 6;
    }

    // Waits until the last sentence has been recognized before sending.
    public final void scheduleSend(int mode) {
        // Removing any pending poll first keeps a single polling chain, even if a manual send and
        // an auto send overlap.
        this.mHandler.removeCallbacks(this.autoSendRunnable);
        if (this.mViewModel.isLastSentence()) {
            sendResult(mode);
        } else {
            // Polls every 100 ms with no upper limit until the view model reports the last
            // sentence.
            this.mHandler.postDelayed(this.autoSendRunnable, 100L);
        }
    }

    /**
     * Mode 2, the auto send after stop, is dropped when the text is empty; mode 1 always posts the
     * ChatEvent.
     */
    public final void sendResult(int mode) {
        String text;
        if (this.editMode) {
            text = this.mEditView.getText().toString();
        } else {
            // Outside edit mode the text comes from the view model's LiveData value, not from
            // tvResult.
            text = (String) this.mViewModel.getVoiceResult().getValue();
        }
        if (mode == 2 && TextUtils.isEmpty(text)) {
            Logger.debug(this.TAG + " failed to auto send， because content is empty.");
            return;
        }
        Analytics.getInstance().sendPageView("shuru", "voice_send");
        EventBus.getDefault().post(new ChatEvent("search_from_voice_input", text));
    }

    public final void showInitGif() {
        this.mInitImg.setVisibility(View.VISIBLE);
        // Glide loads the GIF resource; InitGifListener then limits it to one loop and hides the
        // image at the end.
        Glide.with(this.mContext).asGif().load(Integer.valueOf(R.drawable.voice_init)).listener(new InitGifListener()).into(this.mInitImg);
    }

    /**
     * Switches the panel to its listening look. tvResult uses the hint color while the view
     * model's result is empty and the text color otherwise.
     */
    private void startVoiceInput() {
        this.volumeChange = 0.0d;
        Logger.info(this.TAG, "setVoiceState: 开始语音识别");
        if (!this.editMode) {
            this.mTipsText1.setVisibility(View.GONE);
            this.mTipsText2.setVisibility(View.GONE);
            this.tvResult.setVisibility(View.VISIBLE);
            if (((String) this.mViewModel.getVoiceResult().getValue()).length() == 0) {
                this.tvResult.setTextColor(-8156523);
            } else {
                this.tvResult.setTextColor(-15065047);
            }
        }
        Logger.debug("startVoiceInput ... ");
        this.rl_idel.setVisibility(View.GONE);
        this.rl_listen_bg_layout.setVisibility(View.VISIBLE);
        WindowUtils.setNavigationBarColor((Activity) this.mContext, Color.parseColor("#032454FF"));
        this.listenBgView.setVisibility(View.VISIBLE);
        // This counts as the first volume callback, leaving volumeChange at 1. The animation
        // therefore changes on the third external callback, when the count reaches 4.
        onVolumeChanged(0);
    }

    /**
     * Undoes the visibility and navigation bar changes of startVoiceInput and resets the volume
     * counter.
     */
    public final void stopVoiceInput() {
        this.volumeChange = 0.0d;
        this.rl_idel.setVisibility(View.VISIBLE);
        this.rl_listen_bg_layout.setVisibility(View.GONE);
        WindowUtils.setNavigationBarColor((Activity) this.mContext, Color.parseColor("#FFFFFF"));
        this.listenBgView.setVisibility(View.GONE);
    }

    /**
     * Example: volumes 0, 0, 5, 7 load the waiting animation once and then the listening animation
     * once. Repeated values on the same side of zero change nothing.
     */
    public final void updateVolume(int volume) {
        if (volume <= 0) {
            this.mListeningAnim = false;
            if (!this.mWaitingAnim) {
                Logger.info(this.TAG, "onVolumeChange: zp_waiting_voice" + volume);
                this.mWaitingAnim = true;
                this.mListeningView.clearAnimation();
                this.mListeningView.setAnimation("zp_waiting_voice.json");
                this.mListeningView.setRepeatMode(LottieDrawable.RESTART);
                // Each animation loops until replaced.
                this.mListeningView.setRepeatCount(LottieDrawable.INFINITE);
                this.mListeningView.playAnimation();
            }
            return;
        }
        this.mWaitingAnim = false;
        if (!this.mListeningAnim) {
            Logger.info(this.TAG, "onVolumeChange: zp_listening_voice" + volume);
            this.mListeningAnim = true;
            this.mListeningView.clearAnimation();
            this.mListeningView.setAnimation("zp_listening_voice.json");
            this.mListeningView.setRepeatMode(LottieDrawable.RESTART);
            this.mListeningView.setRepeatCount(LottieDrawable.INFINITE);
            this.mListeningView.playAnimation();
        }
    }

    /**
     * Inflates the layout, binds the child views and attaches the click, touch and text listeners.
     * It also creates the main-looper handler that the press and send runnables use.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_voiceinput, this, true);
        this.mContext = context;
        this.tvResult = (InputCursorTextView) findViewById(R.id.tv_voice_result);
        this.llResult = (RelativeLayout) findViewById(R.id.ll_voice_result);
        this.mTipsText1 = (TextView) findViewById(R.id.tv_voice_tips1);
        this.mTipsText2 = (TextView) findViewById(R.id.tv_voice_tips2);
        this.mTipsText3 = (TextView) findViewById(R.id.tv_voice_tips3);
        this.mTipsText6 = (TextView) findViewById(R.id.tv_voice_tips6);
        this.mTipsLayout7 = (LinearLayout) findViewById(R.id.ll_voice_tips7);
        this.mListenMask = (ImageView) findViewById(R.id.iv_voice_listen_mask);
        this.mListenMask.setVisibility(View.GONE);
        this.close_layout = (LinearLayout) findViewById(R.id.ll_voice_view_close);
        this.mTipsText6.setVisibility(View.GONE);
        this.mTipsLayout7.setVisibility(View.GONE);
        this.mListeningView = (LottieAnimationView) findViewById(R.id.animation_listening);
        // tvResult gets both the click listener and a touch listener. The touch listener returns
        // false, so clicks still reach onClickListener.
        this.tvResult.setOnClickListener(this.onClickListener);
        this.llResult.setOnClickListener(this.onClickListener);
        findViewById(R.id.ll_voice_view_close).setOnClickListener(this.onClickListener);
        this.cleanText = (TextView) findViewById(R.id.tv_voice_clean);
        this.sendText = (TextView) findViewById(R.id.tv_voice_send);
        this.cleanText.setOnClickListener(this.onClickListener);
        this.sendText.setOnClickListener(this.onClickListener);
        findViewById(R.id.ll_open_permission).setOnClickListener(this.onClickListener);
        this.v_result_padding = findViewById(R.id.v_result_padding);
        this.tvResult.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return VoiceInputView.this.onResultTouch(view, motionEvent);
            }
        });
        this.tvResult.addTextChangedListener(new ResultTextWatcher());
        // Created here, before any touch can arrive, because the voice button listener posts to it
        // on the first ACTION_DOWN.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.triggerRunnable = new LongPressRunnable();
        this.autoSendRunnable = new AutoSendRunnable();
        findViewById(R.id.iv_voice_listen).setOnTouchListener(new VoiceButtonTouchListener());
        this.rl_idel = (RelativeLayout) findViewById(R.id.rl_voice_idel);
        this.rl_listen_bg_layout = (RelativeLayout) findViewById(R.id.ll_voice_listen_bg);
        this.listenBgView = (ImageView) findViewById(R.id.iv_voice_listen_bg);
        this.mInitImg = (ImageView) findViewById(R.id.iv_voice_init);
        // Done last, after mInitImg is bound, since showInitGif loads into it.
        checkInitAnimation();
    }

    // Tells drags on the result text apart from clicks and remembers the touched text offset.
    private boolean onResultTouch(View view, MotionEvent motionEvent) {
        // While the voice button is held, an UP arriving here also ends the press.
        if (this.isPressing) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                onVoiceBtnUp(motionEvent);
                return true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Movement of more than 50 px in either direction counts as a drag.
            if (this.startY > 0.0f && Math.abs(motionEvent.getY() - this.startY) > 50.0f) {
                this.moved = true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.moved = false;
            this.startY = motionEvent.getY();
            // Scrolling by drag is enabled only for this gesture and removed again on UP or
            // CANCEL.
            this.tvResult.setMovementMethod(ScrollingMovementMethod.getInstance());
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            // Stored for the enter_edit_mode event the click handler posts.
            this.offsetPosition = this.tvResult.getOffsetForPosition(x, y);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            this.startY = 0.0f;
            this.tvResult.setMovementMethod(null);
        }
        // Returning false lets TextView run its own touch handling, which performs the scroll and
        // the click.
        return false;
    }

    /**
     * States 3 and 4 count as recognizing.
     */
    public boolean isRecognizing() {
        return this.mVoiceState == 4 || this.mVoiceState == 3;
    }

    public void onRecognizeFinished() {
        // Any recognized text returns the panel to state 1. Otherwise the failure hint is shown
        // outside edit mode and the state becomes 5.
        if (((String) this.mViewModel.getVoiceResult().getValue()).length() > 0) {
            setVoiceState(1);
            return;
        }
        if (!this.editMode) {
            this.tvResult.setTextColor(-8156523);
            Analytics.getInstance().sendPageView("shuru", "voice_fail");
            this.tvResult.setHint("没有识别到文字，请重新输入...");
        }
        setVoiceState(5);
    }

    public final void onVoiceBtnUp(MotionEvent motionEvent) {
        Logger.debug(this.TAG + "onVoiceBtnUp VoiceState: " + this.mVoiceState);
        // Several views forward UP here, so the flag lets only the first one act for a press.
        if (!this.isPressing) {
            return;
        }
        this.isPressing = false;
        // Removing the trigger means a release within 200 ms never starts listening.
        this.mHandler.removeCallbacks(this.triggerRunnable);
        // The network is checked before the permission, so offline users get only the network
        // toast.
        if (!HttpUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后重试");
            return;
        }
        String[] perms = {"android.permission.RECORD_AUDIO"};
        if (EasyPermissions.hasPermissions(this.mContext, perms)) {
            float distance = motionEvent.getY() - this.mStartY;
            Logger.debug(this.TAG + "mStartX:" + this.mStartY + ",distance:" + distance);
            // Releasing after sliding up cancels the recognition.
            if (VoiceGlideHelper.checkGlideAndStop(distance, -50)) {
                return;
            }
            EventBus.getDefault().post(new VoiceEvent("stop_voice_listen"));
        } else {
            String[] requestPerms = {"android.permission.RECORD_AUDIO"};
            // Requests the microphone with request code 2000. The permission result is handled by
            // whatever receives that code.
            EasyPermissions.requestPermissions(new PermissionRequest.Builder((Activity) this.mContext, 2000, requestPerms)
                    .setRationale("请授权麦克风权限，以便使用语音功能")
                    .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog).build());
            Analytics.getInstance().sendPageView("yuyin", "voice_guide");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Logger.debug(this.TAG + "onConfigurationChanged");
        // Unless setDarkCloseIcon was called, the default close and microphone icons are put back
        // after a configuration change.
        if (!this.isDarkTheme) {
            ((ImageView) findViewById(R.id.iv_vioce_view_close)).setImageResource(R.drawable.ic_voice_view_close);
            ((ImageView) findViewById(R.id.iv_voice_listen)).setImageResource(R.drawable.ic_voice);
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring is left to LinearLayout; this override only logs the size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        Logger.debug(this.TAG + "onMeasure: " + size + ", layoutParams.height: " + layoutParams.height);
    }

    // A long enough downward swipe on the panel closes the voice input view.
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // While the voice button is held, an UP here also ends the press.
        if (this.isPressing) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                onVoiceBtnUp(motionEvent);
                return true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Only a downward move counts, and it must be longer than
            // AppConfig.closeSwipeThreshold.
            if (this.startY > 0.0f && motionEvent.getY() - this.startY > AppConfig.closeSwipeThreshold) {
                this.moved = true;
                this.needClose = true;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.moved = false;
            this.needClose = false;
            this.startY = motionEvent.getY();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            this.startY = 0.0f;
            if (this.needClose) {
                // The close event is sent on release, not during the move.
                EventBus.getDefault().post(new VoiceEvent("close_voice_input_view"));
            }
            this.needClose = false;
        }
        // Returning true keeps MOVE and UP coming to this view after DOWN.
        return true;
    }

    public void onRecognizeError(int code, String message) {
        Logger.debug(this.TAG + "code" + code + "errindo" + message);
        Analytics.getInstance().sendPageView("shuru", "voice_fail");
        // Code 20001 gets the network toast. Other codes show the given message, or a fallback
        // when it is empty or null.
        if (code == 20001) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络不给力，请稍后再试");
        } else if (!StringUtils.isEmptyOrNull(message)) {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), message);
        } else {
            ToastUtils.showToastOnMain(AppContext.getInstance().getContext(), "网络迷路了，请重新尝试");
        }
    }

    // Only every fourth volume update is shown.
    public void onVolumeChanged(int volume) {
        // Example: after startVoiceInput sets the count to 1, the third external call brings it to
        // 4 and is the first one shown.
        this.volumeChange += 1.0d;
        if (this.volumeChange % 4.0d == 0.0d) {
            Logger.info(this.TAG, "onVolumeChange: " + volume + AppConfig.getInstance().voiceInitGifShown);
            // The listening animation stays hidden until the intro GIF has finished.
            if (AppConfig.getInstance().voiceInitGifShown) {
                this.mListeningView.setVisibility(View.VISIBLE);
                updateVolume(volume);
            }
        }
    }

    public void openAppSettings() {
        PackageManager packageManager = getContext().getPackageManager();
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", AppContext.getInstance().getContext().getPackageName(), null));
        // The settings screen is started only if some activity resolves the intent, which avoids
        // starting an unresolvable intent.
        if (packageManager.resolveActivity(intent, 0) != null) {
            getContext().startActivity(intent);
        }
    }

    public void setDarkCloseIcon() {
        // Recording the flag stops onConfigurationChanged from switching back to the default icon.
        this.isDarkTheme = true;
        ((ImageView) findViewById(R.id.iv_vioce_view_close)).setImageResource(R.drawable.ic_voice_view_close_light);
    }

    public void setEditMode(boolean edit, final String text) {
        Logger.debug(this.TAG + "setEditMode: " + edit + ", str: " + text);
        // The flag changes at once, but the UI work is posted. The posted block reads editMode
        // when it runs, so the latest call decides which branch runs.
        this.editMode = edit;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A mode switch drops the saved height and line count, so the next result is
                // measured again.
                VoiceInputView.this.mHeight = 0;
                VoiceInputView.this.mCurrentHeight = 0;
                VoiceInputView.this.lastLineCount = 0;
                if (VoiceInputView.this.editMode) {
                    VoiceInputView.this.mVoiceResult = "";
                    VoiceInputView.this.tvResult.setHint("请说话...");
                    VoiceInputView.this.tvResult.setTextColor(-8156523);
                    VoiceInputView.this.setBackgroundColor(Color.WHITE);
                    VoiceInputView.this.tvResult.setVisibility(View.GONE);
                    VoiceInputView.this.v_result_padding.setVisibility(View.GONE);
                    VoiceInputView.this.close_layout.setVisibility(View.GONE);
                } else {
                    VoiceInputView.this.mVoiceResult = text;
                    // Outside edit mode the given text becomes the view model's current result, so
                    // later sends and clean act on it.
                    VoiceInputView.this.mViewModel.setCurResult(text, -1);
                    VoiceInputView.this.tvResult.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(text)) {
                        VoiceInputView.this.tvResult.setTextColor(-15065047);
                        VoiceInputView.this.tvResult.setText(VoiceInputView.this.mVoiceResult);
                    } else {
                        VoiceInputView.this.tvResult.setHint("请说话...");
                        VoiceInputView.this.tvResult.setHintTextColor(-8156523);
                    }
                    VoiceInputView.this.v_result_padding.setVisibility(View.VISIBLE);
                    VoiceInputView.this.close_layout.setVisibility(View.VISIBLE);
                    VoiceInputView.this.setBackgroundResource(R.drawable.engine_dlg_style);
                }
                // Re-applies the current state so the tips match the new mode. A current state of
                // 6 is skipped by isStopState.
                VoiceInputView.this.setVoiceState(VoiceInputView.this.mVoiceState);
            }
        });
    }

    public void setEditView(EditText editText) {
        this.mEditView = editText;
    }

    public void setViewModel(VoiceViewModel voiceViewModel) {
        this.mViewModel = voiceViewModel;
    }

    /**
     * A non-empty result replaces the text and adds a fresh one-shot scroll listener. An empty
     * result shows the no-recognition hint, but only outside edit mode.
     */
    public void setVoiceResult(final String result) {
        if (!TextUtils.isEmpty(result)) {
            // Switching color only on the first non-empty result avoids resetting it for each
            // partial update.
            if (TextUtils.isEmpty(this.mVoiceResult)) {
                this.tvResult.setTextColor(-15065047);
            }
            Logger.debug(this.TAG + "setVoiceResult:  old_result:" + this.mVoiceResult + ", new_result:" + result);
            this.mVoiceResult = result;
            this.tvResult.setText(result);
            this.tvResult.getViewTreeObserver().addOnPreDrawListener(new ResultPreDrawListener());
            return;
        }
        if (!this.editMode) {
            this.tvResult.setText("");
            this.tvResult.setHint("没有识别到文字，请重新输入...");
            this.tvResult.setHintTextColor(-8156523);
            Analytics.getInstance().sendPageView("shuru", "no_voice");
        }
    }

    /**
     * Records the state and updates the panel for it. Values that match no case are only recorded.
     */
    public void setVoiceState(int state) {
        Logger.debug(this.TAG + "setVoiceState VoiceState: " + state);
        if (isStopState(state)) {
            Logger.debug(this.TAG + ", repeat receive VOICE_STOP_LISTENING at a short time.");
            return;
        }
        this.mVoiceState = state;
        switch (state) {
            // State 1 is the idle or result-ready view: the empty-result hint, or the text in the
            // text color.
            case 1:
                this.mTipsText6.setVisibility(View.GONE);
                this.mTipsLayout7.setVisibility(View.GONE);
                if (this.mViewModel.resultEmpty()) {
                    this.mVoiceResult = "";
                    if (!this.editMode) {
                        this.mTipsText1.setVisibility(View.GONE);
                        this.mTipsText2.setVisibility(View.GONE);
                        this.tvResult.setHint("请说话...");
                        this.tvResult.setVisibility(View.VISIBLE);
                        this.tvResult.setHintTextColor(-8156523);
                    }
                    Logger.debug(this.TAG + "setVoiceState VoiceState: hide send btn layout");
                } else {
                    if (!this.editMode) {
                        this.tvResult.setVisibility(View.VISIBLE);
                        this.tvResult.setTextColor(-15065047);
                    }
                    this.mTipsText1.setVisibility(View.GONE);
                    this.mTipsText2.setVisibility(View.GONE);
                }
                this.mListenMask.setVisibility(View.GONE);
                return;
            // State 2 hides the result and shows tips 6 and layout 7.
            case 2:
                this.tvResult.setVisibility(View.GONE);
                this.tvResult.setTextColor(-15065047);
                this.mTipsText1.setVisibility(View.GONE);
                this.mTipsText2.setVisibility(View.GONE);
                this.mTipsText6.setVisibility(View.VISIBLE);
                this.mTipsLayout7.setVisibility(View.VISIBLE);
                return;
            // State 3 starts the listening look.
            case 3:
                startVoiceInput();
                return;
            // State 4 restores the idle layout, like stopVoiceInput, but leaves volumeChange
            // unchanged.
            case 4:
                this.mListenMask.setVisibility(View.GONE);
                this.rl_idel.setVisibility(View.VISIBLE);
                this.rl_listen_bg_layout.setVisibility(View.GONE);
                WindowUtils.setNavigationBarColor((Activity) this.mContext, Color.parseColor("#FFFFFF"));
                this.listenBgView.setVisibility(View.GONE);
                return;
            // State 5 follows a recognition that found no text.
            case 5:
                WindowUtils.setNavigationBarColor((Activity) this.mContext, Color.parseColor("#FFFFFF"));
                this.mListenMask.setVisibility(View.GONE);
                return;
            // State 6 stops listening and starts the auto send, which waits for the last sentence.
            case 6:
                Logger.info(this.TAG, "setVoiceState: stop voice recognize");
                stopVoiceInput();
                scheduleSend(2);
                return;
            // State 7 stops listening without sending.
            case 7:
                Logger.info(this.TAG, "setVoiceState: up edit & stop voice recognize");
                stopVoiceInput();
                return;
            default:
                return;
        }
    }

    /**
     * Called from the text watcher with true when the text is non-empty. It switches the tip text
     * and shows or hides the send and clean buttons together.
     */
    public void updateSpeakButtons(boolean show) {
        if (show) {
            this.mTipsText3.setText(R.string.voice_btn_continue_speak_text);
            this.sendText.setVisibility(View.VISIBLE);
            this.cleanText.setVisibility(View.VISIBLE);
            return;
        }
        this.mTipsText3.setText(R.string.voice_btn_speak_text);
        this.sendText.setVisibility(View.GONE);
        this.cleanText.setVisibility(View.GONE);
    }

    /**
     * Inflates and wires the view like the other constructors.
     */
    public VoiceInputView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public VoiceInputView(Context context) {
        super(context);
        init(context);
    }
}
