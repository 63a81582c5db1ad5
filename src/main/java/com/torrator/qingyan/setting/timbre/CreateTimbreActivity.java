/*
 * Drives a bottom-sheet style screen where the user holds a button and reads a prompt aloud to
 * create a cloned timbre. Touch events and permission callbacks turn into integer states that are
 * pushed into TimbreStateViewModel. One LiveData observer turns each state into UI changes and
 * starts or stops listening. When the view model emits the recognized speech, it is checked
 * against the prompt text through the timbre data source. A passing check returns a
 * TimbreCloneItem to the caller and finishes; any other outcome pushes an error state back through
 * the same observer.
 */
package com.torrator.qingyan.setting.timbre;

import app.util3.VibrateUtils;
import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.util.NetworkUtils;
import app.util.ScreenUtils;

import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.tts.TimbreCloneItem;
import com.torrator.qingyan.bean.tts.TimbreCloneText;
import com.torrator.qingyan.bean.tts.TimbrePreCheckInfo;
import com.torrator.qingyan.call.View.VolumeBarsView;
import com.torrator.qingyan.core.widget.dialog.PermissionsDescriptionDialogFragment;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.datasource.OnlineTimbreDataSource;
import com.torrator.qingyan.network.datasource.TimbreDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import app.dialog.CustomAlertDialog;

import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.BottomSheetMenu;
import app.util3.MainThreadHandler;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

import app.logging.Logger;
import pub.devrel.easypermissions.AfterPermissionGranted;

public class CreateTimbreActivity extends FragmentActivity implements
    EasyPermissions.PermissionCallbacks {
    private static final String TAG = "zhangsan";

    /**
     * Request code for the microphone request; the same value filters onPermissionsDenied and tags
     * onRecordAudioPermissionsGranted, so all three must stay equal.
     */
    public static final int OPEN_RECORD_AUDIO = 1000;
    /**
     * Intent extra keys read by parseArguments; callers must use these same constants when
     * starting the activity.
     */
    public static final String PDS = "key_pds";
    public static final String IS_AT_AGENT_SWITCH = "key_is_at_agent_switch";
    /**
     * Fraction of the screen height given to the root layout, for example 2400 px * 0.8 = 1920 px.
     */
    private static final float SHOW_SCALE = 0.8f;

    private View mLayoutRoot;
    private ImageView mIvClose;
    private VolumeBarsView mVideoVolumeView;
    private ProgressBar mPbLoading;
    private TextView mTvRecordOpTips;
    private ImageView mIvErrorTips;
    private TextView mTvTitle;
    private TextView mTvTimbreContent;
    private View mLayoutRecordAudio;
    private TextView mTvRecordAudio;

    /**
     * Keeps this default only when getIntent returns null; otherwise parseArguments overwrites it
     * with the extra's value.
     */
    private String mPds = "index_glm4";
    private boolean mIsAtAgentSwitch = false;
    private TimbreDataSource mTimbreDataSource;
    private String mSourceText;
    /**
     * Time of the last state that passed the debounce in the state observer; it is used together
     * with mLastState.
     */
    private long mLastStateTime;
    private boolean isLongClick;
    private Handler mHandler;
    public PermissionsDescriptionDialogFragment mPermissionsDescriptionDialogFragment;
    private TimbreStateViewModel mTimbreStateViewModel;
    /**
     * -1 means no state has been handled yet, so the first state never matches it; it is also read
     * to suppress errors and speech results that arrive after a cancel.
     */
    private int mLastState = -1;

    // 当前是否是取消录音状态
    private boolean mCurrentMoveUpFlag = false;

    /**
     * The handler is bound to the main looper, so mLongPressed and its view model writes run on
     * the UI thread.
     */
    public CreateTimbreActivity() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posted on ACTION_DOWN and removed on release or cancel; if it runs, it sets state 1 when the
     * microphone permission is held and state 0 otherwise.
     */
    private Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            isLongClick = true;
            if (isLongClick) {
                Analytics.getInstance().sendClick("yuyin", "voice_input");
                if (EasyPermissions.hasPermissions(CreateTimbreActivity.this, params)) {
                    CreateTimbreActivity.this.mTimbreStateViewModel.setStateValue(1);
                } else {
                    CreateTimbreActivity.this.mTimbreStateViewModel.setStateValue(0);
                }
            }
        }
    };

    /**
     * Holds the Y coordinate of the press, despite its name; both the move and release distances
     * are measured from it.
     */
    private float mStartX = 0;
    private boolean mVoiceBtnDown = false;
    /**
     * True while a permission request started from the touch listener is pending; in that time
     * every touch is swallowed. Grant and the denial dialog's buttons clear it.
     */
    private boolean mRequestPermissionsing = false;
    private String[] params = {Manifest.permission.RECORD_AUDIO};

    // 以随机音量刷新音量条，每 50ms 重复一次
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int nextInt = new Random().nextInt(300);
            mVideoVolumeView.setVolume(nextInt);
            new MainThreadHandler().postDelayed(runnable, 50L);
        }
    };

    private void getTimbreDataSourceInstance() {
        mTimbreDataSource = OnlineTimbreDataSource.INSTANCE;
    }

    /**
     * Loads the prompt the user must read and shows it; on failure the text view keeps whatever
     * text it already had.
     */
    private void getRandomStandardText() {
        mTimbreDataSource.getStandardText(new AMRetrofitCallback<TimbreCloneText>() {
            @Override
            public void success(TimbreCloneText t) {
                // A null body leaves mSourceText and the prompt untouched; timbreCheck later
                // treats an empty prompt as an error.
                if (t == null) {
                    return;
                }
                mSourceText = t.getText();
                mTvTimbreContent.setText(mSourceText);
            }

            @Override
            public void failed(int code, String msg) {

            }
        });
    }

    /**
     * Reads the PDS string and the agent-switch flag from the launching intent; the switch
     * defaults to false when absent.
     */
    private void parseArguments() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        mPds = intent.getStringExtra(CreateTimbreActivity.PDS);
        mIsAtAgentSwitch = intent.getBooleanExtra(
            CreateTimbreActivity.IS_AT_AGENT_SWITCH, false);
    }

    /**
     * The transition is applied after super.finish so that every exit path (close button, back,
     * successful result) slides the sheet down.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    /**
     * Sizes the sheet to SHOW_SCALE of the screen height, wires the close button, sets up the
     * volume bars and then the record button.
     */
    private void initView() {
        int windowScreenHeight = ScreenUtils.getScreenHeight(this);
        mLayoutRoot = findViewById(R.id.layout_root_create_timbre);
        ViewGroup.LayoutParams params = mLayoutRoot.getLayoutParams();
        params.height = (int) (windowScreenHeight * SHOW_SCALE);
        mLayoutRoot.setLayoutParams(params);

        mIvClose = findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and back both return RESULT_OK without data; only setResultForCloneTimbre
                // attaches the clone item, so callers must check for the extra.
                setResult(RESULT_OK);
                finish();
            }
        });

        mVideoVolumeView = findViewById(R.id.iv_video_volume_view);
        int[] innerColor = {0xff2454ff, 0xff2454ff, 0xff2454ff, 0xff2454ff, 0xff2454ff, 0xff2454ff};
        int shade = 6;
        int gap = 6;
        int barsNum = 6;
        int initCount = 6;
        // Six bars in one colour, with the shade, gap and count values all set to 6; 32 is passed
        // through to initBars as given.
        mVideoVolumeView.initBars(barsNum, innerColor, shade, gap,
            32, initCount);
        iniVolumeStateView();

        initRecordAudioView();
    }

    /**
     * Puts the bars back to volume level 8, the resting level used after init, cancel and errors.
     */
    private void iniVolumeStateView() {
        // 重置音量级数
        mVideoVolumeView.setVolume(8);
    }

    /**
     * Looks up the status views and installs the touch listener that turns press, move, release
     * and cancel into view model states.
     */
    private void initRecordAudioView() {
        mTvTitle = findViewById(R.id.tv_main_content);
        mIvErrorTips = findViewById(R.id.iv_error_tip);
        mPbLoading = findViewById(R.id.timbre_progress_bar);
        mTvTimbreContent = findViewById(R.id.tv_timbre_content);
        mTvRecordOpTips = findViewById(R.id.tv_record_op_tips);
        mLayoutRecordAudio = findViewById(R.id.btn_record_audio);
        mTvRecordAudio = findViewById(R.id.tv_record_audio);

        mLayoutRecordAudio.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Offline input sets state 6 at once and consumes the event, so no recording
                // starts without a network.
                if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                    CreateTimbreActivity.this.mTimbreStateViewModel.setStateValue(6);
                    return true;
                }
                // 如果显示权限框，不响应按住的操作
                if (!EasyPermissions.hasPermissions(CreateTimbreActivity.this, params)
                    && !mRequestPermissionsing) {
                    // The flag is set before the dialog and request so that later events of the
                    // same gesture reach the pending-request guard below instead of asking again.
                    mRequestPermissionsing = true;
                    // The description dialog is created only if none is showing;
                    // dismissPermissionInfoDialog nulls the field so the next request can show it
                    // again.
                    if (mPermissionsDescriptionDialogFragment == null) {
                        mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment
                            .showInManager(CreateTimbreActivity.this.getSupportFragmentManager(), "麦克风权限使用说明",
                                "请授权麦克风权限，以便使用语音功能",
                                "tag_audio_permission_info");
                    }
                    EasyPermissions.requestPermissions(
                        new PermissionRequest.Builder(CreateTimbreActivity.this,
                            OPEN_RECORD_AUDIO, params)
                            .setRationale("请授权麦克风权限，以便使用语音功能")
                            .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                            .build());
                    Analytics.getInstance().sendPageView("yuyin", "voice_guide");
                    return true;
                }
                // Swallows the whole gesture while the system permission prompt is pending.
                if (mRequestPermissionsing) {
                    return true;
                }
                // Every branch returns true so the view keeps receiving the rest of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (TimbreSettingsActivity.sFromGLMS) {
                        Analytics.getInstance().sendClick("createglms", "voice_record");
                    } else {
                        Analytics.getInstance().sendClick("detail", "voice_record");
                    }
                    VibrateUtils.vibrate(AppContext.getInstance().getContext());
                    mCurrentMoveUpFlag = false;
                    isLongClick = false;
                    // A delay of 0 still runs after this event returns, on the next main-loop
                    // turn; a quick UP handled first removes it in initVoiceRecord.
                    mHandler.postDelayed(mLongPressed, 0);
                    mVoiceBtnDown = true;
                    // The press Y is stored for the cancel-by-sliding-up distance: a move to y=650
                    // after a press at y=900 gives -250.
                    mStartX = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCurrentMoveUpFlag = false;
                    // Release is handled in initVoiceRecord, which checks the distance again and
                    // chooses between send (4) and cancel (5).
                    initVoiceRecord(event);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mCurrentMoveUpFlag = false;
                    // Acts only when a press is being tracked, so a cancel after the release has
                    // been handled does not set state 5 again.
                    if (mVoiceBtnDown) {
                        mVoiceBtnDown = false;
                        mHandler.removeCallbacks(mLongPressed);
                        mTimbreStateViewModel.setStateValue(5);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Negative distance means the finger moved up; past 200 px it sets state 3
                    // with a vibration, otherwise state 2, on every move event.
                    float distance = event.getY() - mStartX;
                    if (!mCurrentMoveUpFlag) {
                        if (distance < -200) {
                            VibrateUtils.vibrate(AppContext.getInstance().getContext());
                            mTimbreStateViewModel.setStateValue(3);
                        } else {
                            mTimbreStateViewModel.setStateValue(2);
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Hides the microphone description dialog if shown and clears the field so a later request
     * creates a fresh one.
     */
    private void dismissPermissionInfoDialog() {
        if (CreateTimbreActivity.this.mPermissionsDescriptionDialogFragment != null) {
            CreateTimbreActivity.this.mPermissionsDescriptionDialogFragment.dismiss();
            CreateTimbreActivity.this.mPermissionsDescriptionDialogFragment = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent before super.onCreate and setContentView, so the
        // window flags are in place before the content is laid out.
        WindowUtils.setTransparentStatusBar(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_timbre);
        getTimbreDataSourceInstance();
        // The view model is scoped to this activity, so state and listening survive configuration
        // changes while the views are rebuilt.
        mTimbreStateViewModel = new ViewModelProvider(this).get(TimbreStateViewModel.class);
        // Observers are attached before initView assigns the views; this works because LiveData
        // only delivers once the activity is at least started, after onCreate returns.
        attachTimbreState();
        attachVoiceResult();
        attachVoiceCircleView();
        parseArguments();
        initView();
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setResult(RESULT_OK);
                finish();
            }
        });
        // Called last because it needs both mTimbreDataSource and mTvTimbreContent to be set.
        getRandomStandardText();
    }

    /**
     * Maps each state to title, tip, button text and volume reset; it starts listening on
     * recording and stops it on stop, cancel and each error branch.
     */
    private void attachTimbreState() {
        mTimbreStateViewModel.getStateValue().observe(CreateTimbreActivity.this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer state) {
                Logger.print(TAG, "onChanged called, state:" + state);
                int intValue = state;
                long currentTimeMillis = System.currentTimeMillis();
                long interval = currentTimeMillis - mLastStateTime;
                // The same value again within 10 s is dropped without touching any view; for
                // example state 2 at t=0 and again at t=3000 gives interval 3000, so it returns.
                if (mLastState == intValue) {
                    Logger.print(TAG, "continue to callback same state:" + intValue);
                    // 相同状态在 10 秒内不重复处理
                    if (interval <= 10000L) {
                        return;
                    }
                    // A repeat after more than 10 s is handled like a new state and restarts the
                    // window.
                    mLastStateTime = currentTimeMillis;
                } else {
                    mLastStateTime = currentTimeMillis;
                }
                // Branch order matters: the first predicate that matches wins, and most recording
                // branches also need isListening(), otherwise control falls to the final else and
                // the idle UI.
                if (mTimbreStateViewModel.isInitState(intValue)) {
                    mTvTitle.setText("请在安静环境下朗读");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    iniVolumeStateView();
                } else if (mTimbreStateViewModel.isRecording(intValue)) {
                    mTvTitle.setText("录音中，请朗读");
                    mTvRecordOpTips.setVisibility(View.VISIBLE);
                    mTvRecordOpTips.setText("松手发送，上滑可取消");
                    mTvRecordOpTips.setTextColor(Color.parseColor("#4F5866"));
                    mTvRecordAudio.setText("录制中...");
                    // Listening starts only from this branch; later branches stop it, so UI and
                    // recorder stay in step.
                    mTimbreStateViewModel.startListening();
                } else if (mTimbreStateViewModel.isRecordingOut(intValue)
                    && mTimbreStateViewModel.isListening()) {
                    // Slid-up hint: red text and, below, the cancel background, shown only while
                    // listening.
                    mTvTitle.setText("录音中，请朗读");
                    mTvRecordOpTips.setVisibility(View.VISIBLE);
                    mTvRecordOpTips.setText("松手取消");
                    mTvRecordOpTips.setTextColor(Color.parseColor("#F94242"));
                    mTvRecordAudio.setText("录制中...");
                } else if (mTimbreStateViewModel.isRestoreRecording(intValue)
                    && mTimbreStateViewModel.isListening()) {
                    mTvTitle.setText("录音中，请朗读");
                    mTvRecordOpTips.setVisibility(View.VISIBLE);
                    mTvRecordOpTips.setText("松手发送，上滑可取消");
                    mTvRecordOpTips.setTextColor(Color.parseColor("#4F5866"));
                    mTvRecordAudio.setText("录制中...");
                } else if (mTimbreStateViewModel.isStopRecordAndChecking(intValue)
                    && mTimbreStateViewModel.isListening()) {
                    // Shows the processing title and stops listening; the progress bar below is
                    // shown only for this state while listening.
                    mTvTitle.setText("录音处理中...");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    mTimbreStateViewModel.stopListening();
                } else if (mTimbreStateViewModel.isCancel(intValue)
                    && mTimbreStateViewModel.isListening()) {
                    // A cancel also sets mLastState, which makes attachVoiceResult drop the speech
                    // result that may arrive afterwards.
                    mTvTitle.setText("请在安静环境下朗读");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    ToastUtils.show("已取消录制");
                    mTimbreStateViewModel.stopListening();
                    iniVolumeStateView();
                } else if (mTimbreStateViewModel.isCheckError(intValue)
                    && !mTimbreStateViewModel.isCancel(mLastState)) {
                    // The error branches below are skipped when the previous state was a cancel,
                    // so a late failure after cancelling only resets the UI through the final
                    // else.
                    Map<String, String> values = new HashMap<>();
                    values.put("ct", "record_fail");
                    values.put("extra", "text");
                    if (TimbreSettingsActivity.sFromGLMS) {
                        Analytics.getInstance().sendPerfWithParams("createglms", values);
                    } else {
                        Analytics.getInstance().sendPerfWithParams("detail", values);
                    }
                    mTvTitle.setText("音频与文本不符，请重试");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    mTimbreStateViewModel.stopListening();
                    iniVolumeStateView();
                } else if (mTimbreStateViewModel.isNetworkError(intValue)
                    && !mTimbreStateViewModel.isCancel(mLastState)) {
                    Map<String, String> values = new HashMap<>();
                    values.put("ct", "record_fail");
                    values.put("extra", "net");
                    if (TimbreSettingsActivity.sFromGLMS) {
                        Analytics.getInstance().sendPerfWithParams("createglms", values);
                    } else {
                        Analytics.getInstance().sendPerfWithParams("detail", values);
                    }
                    mTvTitle.setText("请在安静环境下朗读");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    ToastUtils.show("网络不可用，请稍后重试");
                    mTimbreStateViewModel.stopListening();
                    iniVolumeStateView();
                } else if (mTimbreStateViewModel.isNormalError(intValue)
                    && !mTimbreStateViewModel.isCancel(mLastState)) {
                    Map<String, String> values = new HashMap<>();
                    values.put("ct", "record_fail");
                    values.put("extra", "other");
                    if (TimbreSettingsActivity.sFromGLMS) {
                        Analytics.getInstance().sendPerfWithParams("createglms", values);
                    } else {
                        Analytics.getInstance().sendPerfWithParams("detail", values);
                    }
                    mTvTitle.setText("请在安静环境下朗读");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    ToastUtils.show("遇到小小问题，请重试");
                    mTimbreStateViewModel.stopListening();
                    iniVolumeStateView();
                } else {
                    mTvTitle.setText("请在安静环境下朗读");
                    mTvRecordOpTips.setVisibility(View.GONE);
                    mTvRecordAudio.setText("按住录制");
                    iniVolumeStateView();
                }
                // Visibility is set from the current state on every pass, so a state other than
                // checking always hides the spinner again.
                mPbLoading.setVisibility(mTimbreStateViewModel.isStopRecordAndChecking(intValue)
                    && mTimbreStateViewModel.isListening() ? View.VISIBLE : View.GONE);
                mLayoutRecordAudio.setBackgroundResource(mTimbreStateViewModel.isRecordingOut(intValue)
                    && mTimbreStateViewModel.isListening()
                    ? R.drawable.btn_timbre_create_float_cancel_tips_bg : R.drawable.btn_timbre_create_float_bg);
                // Unlike the error branch above, the error icon follows isCheckError alone, even
                // right after a cancel.
                mIvErrorTips.setVisibility(mTimbreStateViewModel.isCheckError(intValue) ? View.VISIBLE : View.GONE);
                // Stored only for states that passed the debounce; it feeds the next repeat check
                // and the cancel guards.
                mLastState = intValue;
            }
        });
    }

    /**
     * Each recognized text triggers timbreCheck unless the last handled state was a cancel.
     */
    private void attachVoiceResult() {
        mTimbreStateViewModel.getVoiceResult().observe(CreateTimbreActivity.this, new Observer<String>() {
            @Override
            public void onChanged(String asrContent) {
                if (mTimbreStateViewModel.isCancel(mLastState)) {
                    return;
                }
                timbreCheck(asrContent);
            }
        });
    }

    private void attachVoiceCircleView() {
        mTimbreStateViewModel.getVolume().observe(CreateTimbreActivity.this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer volume) {
                // The view model volume is scaled by 100 for the bar view, for example 3 becomes
                // 300.
                mVideoVolumeView.setVolume(volume * 100);
            }
        });
    }

    /**
     * Packs the recorded audio path, prompt text, recognized text and the "assistant" label into
     * the result item, returns it with RESULT_OK and closes.
     */
    private void setResultForCloneTimbre(String asrContent) {
        TimbreCloneItem item = new TimbreCloneItem(mTimbreStateViewModel.getAudioPath(), mSourceText, asrContent,
            "assistant");
        Intent data = new Intent();
        data.putExtra("param_timbre_clone_item", item);
        setResult(RESULT_OK, data);
        finish();
    }

    private void timbreCheck(String asrContent) {
        // Re-reads the prompt from the screen, so the text checked is exactly what the user was
        // shown.
        mSourceText = mTvTimbreContent.getText().toString();
        // An empty prompt or empty recognition never reaches the server: state 6 when offline,
        // otherwise 7.
        if (TextUtils.isEmpty(mSourceText) || TextUtils.isEmpty(asrContent)) {
            if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                mTimbreStateViewModel.setStateValue(6);
            } else {
                mTimbreStateViewModel.setStateValue(7);
            }
            return;
        }
        // Outcomes: request failure gives 6 or 7 by connectivity, a null body gives 7, a
        // non-passing check gives 8, and a pass returns the result and finishes.
        mTimbreDataSource.timbreCheck(mSourceText, asrContent,
            new AMRetrofitCallback<TimbrePreCheckInfo>() {
                @Override public void failed(int code, String msg) {
                    Logger.d(TAG, "failed to timbreCheck, errorCode:" + code + ", errorMsg:" + msg);
                    if (!NetworkUtils.isNetworkAvailable(AppContext.getInstance().getContext())) {
                        mTimbreStateViewModel.setStateValue(6);
                    } else {
                        mTimbreStateViewModel.setStateValue(7);
                    }
                }

                @Override public void success(TimbrePreCheckInfo info) {
                    if (info == null) {
                        mTimbreStateViewModel.setStateValue(7);
                        return;
                    }
                    if (info.is_pass()) {
                        setResultForCloneTimbre(asrContent);
                    } else {
                        mTimbreStateViewModel.setStateValue(8);
                    }
                }
            });
    }

    /**
     * Handles ACTION_UP: it ends the press and, with permission, sends or cancels by release
     * distance; without it, it shows the rationale and requests the microphone.
     */
    public void initVoiceRecord(MotionEvent event) {
        // Runs before the press check, so any release hides the permission description dialog.
        dismissPermissionInfoDialog();
        // Ignores a release with no tracked press, which also makes a second release a no-op.
        if (!mVoiceBtnDown) {
            return;
        }
        // Clears the press and drops a pending long-press run, so a tap shorter than one main-loop
        // turn never sets state 0 or 1.
        mVoiceBtnDown = false;
        mHandler.removeCallbacks(mLongPressed);

        // 按住不松手中的取消情况
        if (EasyPermissions.hasPermissions(this, params)) {
            float distance = event.getY() - mStartX;
            Logger.log(TAG + "mStartX:" + mStartX + ",distance:" + distance);
            // On release the cancel threshold is 200 px, the same as the one used while moving.
            // A release 100 px above the press sets state 4, matching the state 2 hint.
            if (distance < -200) {
                VibrateUtils.vibrate(AppContext.getInstance().getContext());
                mTimbreStateViewModel.setStateValue(5);
            } else {
                mTimbreStateViewModel.setStateValue(4);
            }
        } else {
            // Without permission at release, the dialog and the system request are shown again;
            // the result arrives through onRequestPermissionsResult.
            mPermissionsDescriptionDialogFragment = PermissionsDescriptionDialogFragment
                .showInManager(getSupportFragmentManager(), "麦克风权限使用说明",
                    "请授权麦克风权限，以便使用语音功能",
                    "tag_audio_permission_info");
            EasyPermissions.requestPermissions(
                new PermissionRequest.Builder(CreateTimbreActivity.this,
                    OPEN_RECORD_AUDIO, params)
                    .setRationale("请授权麦克风权限，以便使用语音功能")
                    .setTheme(com.torrator.qingyan.core.widget.R.style.PermissionRationTheme_AlertDialog)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the last-state marker so nothing from this instance counts as a repeat or a
        // cancel.
        mLastState = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Hides the description dialog and clears the pending flag so the next press can start
     * recording.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Logger.d(TAG, "onPermissionsGranted called, requestCode:" + requestCode + ", perms:" + perms);
        dismissPermissionInfoDialog();
        mRequestPermissionsing = false;
    }

    /**
     * Only the microphone request code records the failure and shows the explanation dialog; other
     * codes are just logged.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Logger.d(TAG, "onPermissionsDenied called, requestCode:" + requestCode + ", perms:" + perms);
        if (requestCode == OPEN_RECORD_AUDIO) {
            Map<String, String> values = new HashMap<>();
            values.put("ct", "record_fail");
            values.put("extra", "microphone");
            if (TimbreSettingsActivity.sFromGLMS) {
                Analytics.getInstance().sendPerfWithParams("createglms", values);
            } else {
                Analytics.getInstance().sendPerfWithParams("detail", values);
            }
            CustomAlertDialog mCustomAlertDialog = new CustomAlertDialog(this);
            mCustomAlertDialog.build().reset().setTitle("麦克风权限未开启")
                .setMessage("请授权麦克风权限，以便使用语音功能")
                .setNegativeButton("取消", R.color.phone_code_resend, v -> {
                    // Both buttons clear the pending flag; without that, every later touch on the
                    // record button would be swallowed.
                    CreateTimbreActivity.this.dismissPermissionInfoDialog();
                    CreateTimbreActivity.this.mRequestPermissionsing = false;
                })
                .setPositiveButton("去打开", R.color.phone_code_resend,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CreateTimbreActivity.this.dismissPermissionInfoDialog();
                            // The positive button hides the description and opens a
                            // BottomSheetMenu; what it offers is defined by that class.
                            BottomSheetMenu bottomSheetMenu = new BottomSheetMenu(CreateTimbreActivity.this);
                            bottomSheetMenu.open();
                            CreateTimbreActivity.this.mRequestPermissionsing = false;
                        }
                    })
                .show();
        }
    }

    /**
     * EasyPermissions calls this after the OPEN_RECORD_AUDIO grant is forwarded; it only hides the
     * description dialog, and recording waits for the next press.
     */
    @AfterPermissionGranted(OPEN_RECORD_AUDIO)
    public void onRecordAudioPermissionsGranted() {
        Logger.d(TAG, "onRecordAudioPermissionsGranted called");
        dismissPermissionInfoDialog();
    }
}
