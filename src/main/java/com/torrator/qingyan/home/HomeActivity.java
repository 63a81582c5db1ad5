/*
 * Hosts the home screen, which stacks a home fragment and a voice input fragment in one content
 * frame inside a sliding pane that can open a side page. After creation, behaviour is driven by
 * EventBus messages, received only between onResume and onPause because the activity registers and
 * unregisters there. Sticky update, history and tip events are delivered again on each
 * registration until removed. String messages pick the branch in each handler. Shared flags such
 * as voiceInputShowing, voiceInputActive and started decide which messages take effect, and a
 * visible audit waiting dialog holds back update events and the before-use tip.
 */
package com.torrator.qingyan.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import b3.ActionEvent;
import b3.ActivityHelper;
import b3.VoiceInputFragment;

import org.greenrobot.eventbus.EventBus;
import b4.SlidePanelListener;
import org.greenrobot.eventbus.Subscribe;

import com.elvishew.xlog.XLog;
import com.google.android.material.navigation.h_2;
import com.torrator.qingyan.R;
import com.torrator.qingyan.history.HistoryEvent;
import com.torrator.qingyan.update.UpdateEvent;
import com.torrator.qingyan.update.UpdateUtils;
import com.torrator.qingyan.voice.VoiceInputView;

import org.greenrobot.eventbus.ThreadMode;

import t2.MoonMessageEvent;

import app.util3.AppConfig;
import app.util3.Analytics;

import x2.AuditEvent;
import x2.AuditWaitingDialog;
import x2.DelayedAuditTask;
import x2.HomeFragment;
import x2.ViewOpenTask;

import z2.BeforeUseTipDialog;

public class HomeActivity extends AppCompatActivity {
    public static final int DEFAULT_FLAG = 0;
    public final String logTag = "HomeActivity ";
    /**
     * Set in onCreate before the first audit task is posted; onAuditEvent ignores every message
     * while it is false.
     */
    public boolean started = false;
    public HomeFragment homeFragment;
    public FragmentManager fragmentManager;
    /**
     * Counts session reloads requested through HistoryEvent; a session deletion adds to it only
     * while the count is still zero.
     */
    public int pendingSessionLoads = 0;

    /**
     * Guards against adding the voice panel twice and is the flag the close message checks.
     */
    public boolean voiceInputShowing = false;
    public VoiceInputFragment voiceInputFragment;

    /**
     * The flag that back handling and syncVoiceInputHeight check to see whether the voice panel is
     * up.
     */
    public boolean voiceInputActive = false;
    public FrameLayout contentLayout;
    public AuditWaitingDialog auditWaitingDialog;
    public Handler handler;
    public DelayedAuditTask auditRunnable;
    public BeforeUseTipDialog beforeUseTipDialog;
    /**
     * Set when the before-use tip is held back because the audit waiting dialog is visible.
     */
    public boolean beforeUseTipPending = false;
    public String routeFrom;
    /**
     * Holds this same activity, assigned in onCreate.
     */
    public HomeActivity activeInstance;
    public NoSwipeSlidingPaneLayout slidingPane;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Lets the layout extend under a transparent status bar; LAYOUT_STABLE keeps the insets
        // fixed as system bars show or hide.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flag = window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        window.getDecorView().setSystemUiVisibility(flag);
        window.setStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        v3.UiUtils.setSystemBarColor(this,
                getResources().getColor(R.color.bottom_background));

        activeInstance = this;

        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        // Publishes this display's density into the shared AppConfig singleton.
        AppConfig.getInstance().density = localDisplayMetrics.density;

        handler = new Handler(Looper.getMainLooper());

        // Null when the starting intent carries no such extra; here it is only logged.
        routeFrom = getIntent().getStringExtra("native_scheme_route_from");
        XLog.d(logTag + " parseArguments called, scheme_route_from:" + routeFrom);

        fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the old fragments, so they are
        // found by type rather than adding duplicates into fl_content.
        if (savedInstanceState != null) {
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored instanceof HomeFragment) {
                    homeFragment = (HomeFragment) restored;
                } else if (restored instanceof VoiceInputFragment) {
                    voiceInputFragment = (VoiceInputFragment) restored;
                }
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // A new home fragment is added only when none was restored, and a restored voice fragment
        // is hidden, so the screen comes back showing home alone.
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            fragmentTransaction.add(R.id.fl_content, homeFragment);
        }
        if (voiceInputFragment != null) {
            fragmentTransaction.hide(voiceInputFragment);
        }
        fragmentTransaction.show(homeFragment);
        fragmentTransaction.commit();

        contentLayout = findViewById(R.id.fl_content);

        slidingPane = findViewById(R.id.spl);
        // Child 0 is the view handed to the slide listener.
        View overlappingPane = slidingPane.getChildAt(0);
        View cardPane = slidingPane.getChildAt(1);

        // 设置滑动遮罩的颜色，0x7F000000 为约 50% 透明度的黑色
        int sliderColor = 0x7F000000;
        slidingPane.setSliderFadeColor(sliderColor);

        // 设置滑动监听器
        slidingPane.setPanelSlideListener(new SlidePanelListener(this, overlappingPane));

        ActivityHelper.addListener(this, new h_2(this, 6));

        int recordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (recordAudioPermission == PackageManager.PERMISSION_GRANTED) {
            AppConfig.getInstance();
        }

        // Posted rather than run inline, so it runs on the main looper after onCreate returns; the
        // started guard limits it to one post, and the audit success branch can still cancel it
        // with removeCallbacks.
        auditRunnable = new DelayedAuditTask(this, 0);
        if (!started) {
            started = true;
            handler.post(auditRunnable);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }


    @Override
    public final void onResume() {
        // Registering here makes EventBus redeliver any held sticky events to the sticky
        // subscribers on every resume.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public final void onPause() {
        // Messages posted while the activity is paused are not handled by it, except sticky ones,
        // which arrive on the next resume.
        v3.UiUtils.hideKeyboard(this, this);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public final void onBackPressed() {
        // Back first closes the voice panel through the same event path as other close requests;
        // otherwise the task goes to the background and the activity is not finished.
        if (voiceInputActive) {
            EventBus.getDefault().post(new ActionEvent("close_voice_input_view"));
            return;
        }

        moveTaskToBack(true);
    }

    @Override
    public final void onDestroy() {
        auditWaitingDialog = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(logTag, "onRequestPermissionsResult");
        // 16 matches the request code passed to requestPermissions in the MoonMessageEvent
        // handler.
        if (requestCode == 16) {
            // An empty grantResults array, which Android returns when the request is interrupted,
            // is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Analytics.getInstance().trackAction("yuyin", "allow");
                AppConfig.getInstance();
            } else {
                // 没有权限
                boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO);
                // When no rationale is shown after a denial, typically because the user chose not
                // to be asked again, later record-audio requests skip the prompt and open the
                // voice view directly.
                if (!rationale) {
                    AppConfig.getInstance().shouldRequestAudio = false;
                }
                Analytics.getInstance().trackAction("yuyin", "not_allow");
            }
            // The follow-up audit task runs 100 ms later on the main looper, whichever way the
            // user answered.
            Handler handler1 = new Handler(Looper.getMainLooper());
            handler1.postDelayed(new DelayedAuditTask(this, 1), 100);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on the main thread because it edits fragments and views; the open and close messages
     * toggle the voice panel over the home fragment in fl_content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("ResourceType")
    public void onMoonEvent(ActionEvent event) {
        String msg = event.message;
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (msg.equals("open_voice_input_view")) {
            // A repeat open while the panel is up only refreshes it, so no second fragment is
            // added and no transaction is committed.
            if (voiceInputShowing) {
                voiceInputFragment.refresh();
                XLog.d(logTag + "onViewOpen voice fragment is showing");
                return;
            }

            voiceInputShowing = true;
            v3.UiUtils.hideKeyboard(this, this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The voice fragment is created on first use and reused afterwards, while the home
            // fragment stays shown beneath it.
            if (voiceInputFragment == null) {
                voiceInputFragment = new VoiceInputFragment();
                transaction.add(R.id.fl_content, voiceInputFragment);
            }

            transaction.show(homeFragment);
            transaction.show(voiceInputFragment);
            voiceInputActive = true;
            homeFragment.voiceInputShow = true;
            voiceInputFragment.onOpen();

            // The side pane cannot be slid open while voice input is up; the close branch turns
            // this back on.
            slidingPane.setCanOpenPane(false);
            transaction.commit();
            contentLayout.setBackgroundColor(Color.WHITE);
        } else if (msg.equals("close_voice_input_view")) {
            // A close with no panel showing does nothing, so repeated close messages have no
            // effect.
            if (!voiceInputShowing) {
                return;
            }

            v3.UiUtils.hideKeyboard(this, this);
            v3.UiUtils.setSystemBarColor(this,
                    getResources().getColor(R.color.bottom_background));

            voiceInputFragment.backgroundView.setBackgroundColor(Color.parseColor("#00000000"));
            slidingPane.setCanOpenPane(true);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The same down animation serves as enter and exit for this hide; pop animations are
            // 0, meaning none.
            transaction.setCustomAnimations(R.anim.comment_down_animation, R.anim.comment_down_animation, 0, 0);
            transaction.hide(voiceInputFragment);
            voiceInputActive = false;
            homeFragment.voiceInputShow = false;

            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved, unlike the commit used by the open branches.
            transaction.commitAllowingStateLoss();
            voiceInputShowing = false;
            // Restores the chat background that was replaced by white when the panel opened.
            contentLayout.setBackgroundResource(R.drawable.chat_background);
        } else if (msg.equals("open_start_voice_input_view")) {
            // Unlike open_voice_input_view this branch does not check voiceInputShowing, so it
            // runs even when the panel is already up; an existing fragment starts input at once,
            // while a newly created one is only added and opened.
            voiceInputShowing = true;
            v3.UiUtils.hideKeyboard(this, this);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (voiceInputFragment == null) {
                voiceInputFragment = new VoiceInputFragment();
                transaction.add(R.id.fl_content, voiceInputFragment);
            } else {
                v3.UiUtils.setSystemBarColor(this,
                        Color.parseColor("#FFFFFF"));
                VoiceInputView view = voiceInputFragment.voiceInputView;
                view.hintView.setVisibility(View.INVISIBLE);
                view.statusView.setVisibility(View.INVISIBLE);
                view.startInput();
            }

            transaction.show(homeFragment);
            transaction.show(voiceInputFragment);
            voiceInputActive = true;
            homeFragment.voiceInputShow = true;
            voiceInputFragment.onOpen();

            slidingPane.setCanOpenPane(false);
            transaction.commit();
            contentLayout.setBackgroundColor(Color.WHITE);
            // new Handler() binds to the current thread's looper, the main one here, so the task
            // runs after this event has been handled.
            new Handler().post(new ViewOpenTask(0));
        }
    }

    /**
     * The waiting dialog is created at most once while the field stays non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuditEvent(final AuditEvent event) {
        String msg = event.getMessage();
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        XLog.d(logTag + " onAuditEvent called, msg:" + msg);

        if (!started) {
            return;
        }

        if (TextUtils.equals(msg, "show_audit_waiting_dialog")) {
            if(auditWaitingDialog == null) {
                AuditWaitingDialog f = new AuditWaitingDialog();
                Bundle args = new Bundle();
                args.putString("audit_state_key", "show_audit_waiting_dialog");
                f.setArguments(args);
                auditWaitingDialog = f;
                f.setOnDismissListener(new com.wgw.photo.preview.n_2(this, 1));
                auditWaitingDialog.show(getSupportFragmentManager(), "audit_dialog");
                Analytics.getInstance().trackEvent("examine", "examine_pop");
            }
        } else if (TextUtils.equals(msg, "show_audit_success_dialog")) {
            // Cancels the audit task if it is still queued from onCreate, then dismisses the
            // waiting dialog.
            if (auditRunnable != null) {
                handler.removeCallbacks(auditRunnable);
            }

            if (auditWaitingDialog != null) {
                auditWaitingDialog.dismiss();
                Analytics.getInstance().trackEvent("examine", "examine_pass");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(MoonMessageEvent event) {
        String msg = event.message;
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // If an earlier denial cleared shouldRequestAudio the voice view opens with no prompt;
        // otherwise the system prompt appears and its result arrives in onRequestPermissionsResult
        // with code 16.
        if (msg.equals("request_record_audio")) {
            try {
                if (!AppConfig.getInstance().shouldRequestAudio) {
                    EventBus.getDefault().post(new ActionEvent("open_voice_input_view"));
                } else {
                    Analytics.getInstance().trackEvent("yuyin", "allow_pop");
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.RECORD_AUDIO
                    }, 16);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (msg.equals("open_history_page")) {
            // The status bar turns white while the pane is open and returns to the bottom colour
            // when it closes.
            v3.UiUtils.setSystemBarColor(this, Color.parseColor("#FFFFFF"));
            slidingPane.openPane();
        } else if (msg.equals("close_history_page")) {
            v3.UiUtils.setSystemBarColor(this,
                    getResources().getColor(R.color.bottom_background));
            slidingPane.closePane();
        }
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread or, on registration, on the
     * registering one; the sticky MoonMessageEvent is removed before the tip so it is not
     * delivered again on the next resume.
     */
    @Subscribe(sticky = true)
    public void onMessageEvent(MoonMessageEvent event) {
        String msg = event.message;
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        if (msg.equals("show_before_usertip")) {
            EventBus.getDefault().removeStickyEvent(MoonMessageEvent.class);
            showBeforeUseTip();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onUpdateEvent(final UpdateEvent event) {
        String msg = event.getMessage();
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // While the audit waiting dialog is visible, any update event is dropped rather than kept
        // for later.
        boolean isAdded = auditWaitingDialog != null && auditWaitingDialog.isAdded();
        boolean isVisible = isAdded && this.auditWaitingDialog.isVisible();
        if (isVisible) {
            EventBus.getDefault().removeStickyEvent(event);
            return;
        }

        // show_update_dialog keeps its sticky event, so the dialog is requested again on each
        // resume until the event is removed; update_install removes it first so installing runs
        // once.
        if (msg.equals("show_update_dialog")) {
            UpdateUtils.getInstance().showUpdateDialog(this, this, true);
        } else if (msg.equals("update_install")) {
            EventBus.getDefault().removeStickyEvent(event);
            UpdateUtils.getInstance().installApk(this);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onHistoryEvent(HistoryEvent event) {
        String msg = event.getMessage();
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        // need_load_new_session is consumed and always counted; session_delete stays sticky and
        // counts only at zero, e.g. 0, a delete gives 1, a second delete leaves 1, then a load
        // gives 2.
        if (msg.equals("need_load_new_session")) {
            EventBus.getDefault().removeStickyEvent(event);
            pendingSessionLoads++;
        } else if (msg.equals("session_delete") && pendingSessionLoads == 0) {
            pendingSessionLoads++;
        }
    }

    /**
     * Does nothing once the user has agreed, and only marks the tip pending while the audit
     * waiting dialog is visible.
     */
    public final void showBeforeUseTip() {
        if (AppConfig.getInstance().beforeUseTipAgreed) {
            return;
        }
        boolean isAdded = auditWaitingDialog != null && auditWaitingDialog.isAdded();
        boolean isVisible = isAdded && this.auditWaitingDialog.isVisible();
        if (isVisible) {
            beforeUseTipPending = true;
            return;
        }

        // Created and shown once per activity instance; setCancelable(false) stops back presses
        // and outside touches from closing it.
        if (beforeUseTipDialog == null) {
            beforeUseTipDialog = new BeforeUseTipDialog();
            beforeUseTipDialog.show(getSupportFragmentManager(), "beforeusetip");
            beforeUseTipDialog.setCancelable(false);
        }
    }

    // Matches the voice input panel height to the home fragment's content area
    public static void syncVoiceInputHeight(HomeActivity activity) {
        HomeFragment homeFragment = activity.homeFragment;
        if (homeFragment != null) {
            VoiceInputFragment voiceFragment = activity.voiceInputFragment;
            // Acts only while voice input is active and both fragments exist.
            if (voiceFragment != null && activity.voiceInputActive) {
                XLog.d("HomeFragment getViewHeight: " + homeFragment.rootView.getHeight() + ", "
                        + homeFragment.rootView.findViewById(R.id.ll_homeframent).getHeight());
                int height = homeFragment.rootView.findViewById(R.id.ll_homeframent).getHeight();
                boolean heightChanged = voiceFragment.heightChanged;
                String tag = voiceFragment.tag;
                // heightChanged latches: it turns true the first time the voice content height
                // differs from the home area, and after that every call reapplies the home height;
                // e.g. content 800 px against a home area of 760 px sets the flag and the layout
                // height becomes 760.
                if (!heightChanged) {
                    XLog.d(tag + "setViewHeight: " + voiceFragment.heightChanged + ", "
                            + voiceFragment.contentView.getHeight() + ", new: " + height);
                    if (voiceFragment.contentView.getHeight() != height) {
                        voiceFragment.heightChanged = true;
                    }
                }
                if (voiceFragment.heightChanged) {
                    ViewGroup.LayoutParams layoutParams = voiceFragment.contentView.getLayoutParams();
                    XLog.d(tag + "setViewHeight: " + voiceFragment.contentView.getHeight() + ", new: " + height);
                    layoutParams.height = height;
                    voiceFragment.contentView.setLayoutParams(layoutParams);
                }
            }
        }
    }
}
