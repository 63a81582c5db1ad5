/*
 * An edit screen for the user's nickname and sex: it loads the current values from the server,
 * lets the user change them, and posts both back. onCreate sets up a transparent fullscreen window
 * and a blurred backdrop, then runs view setup, listener wiring and the initial fetch in that
 * order. The fields sex, userInfo and clearMode are shared by the handlers. sex is set by the
 * three sex buttons and by the fetch, and userInfo keeps the last server copy. updateSaveButton
 * compares both against the input and enables saving only when the trimmed nickname is non-empty
 * and something differs. Saving covers the screen with a spinning loading mask until the update
 * call answers, and on success it closes the screen.
 */
package com.torrator.qingyan.homepager;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.BitmapBlurUtils;
import app.util.DeviceChecks;
import app.util.NetworkUtils;
import app.util.ScreenUtils;
import app.util3.AppContext;
import app.util3.Analytics;
import app.util3.ToastUtils;
import app.util3.ViewExtKt;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.agent.LLJUserInfo;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import viewbinding.ModifyInfoBinding;

import app.logging.Logger;

public class LLJModifyInfoActivity extends BaseActivity {

    private static final String TAG = "LLJModifyInfoActivity";

    private ModifyInfoBinding binding;

    private ObjectAnimator loadingAnimator;

    /**
     * Selected sex code: the male button sets 1, female sets 2 and the secrecy button sets 0. Any
     * other value from the server is drawn as secrecy by updateSexViews. It stays 1 until the
     * fetch replies.
     */
    private int sex = 1;

    /**
     * True while the nickname input has focus; it decides whether a tap on clearIcon empties the
     * text or only focuses the input.
     */
    private boolean clearMode;

    /**
     * Null until getLLJUserInfo succeeds. While it is null, updateSaveButton enables saving for
     * any non-empty nickname, and a successful save never sets RESULT_OK.
     */
    private LLJUserInfo userInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupFullscreen();

        binding = ModifyInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Needs binding, so it must come after inflation.
        setupBlurBackground();

        // initView creates loadingAnimator, which showLoading starts directly, so it has to run
        // before any save can be triggered. initData runs last so the fetched values overwrite the
        // defaults already drawn.
        initView();
        initListener();
        initData();
    }

    private void setupBlurBackground() {
        Window window = getWindow();
        if (window == null) {
            Logger.warn(TAG, "failed to setupBlur, window is null.");
            return;
        }

        // Android 12及以上且设备支持时使用窗口背景模糊，否则使用模糊图片背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !DeviceChecks.isHuawei() && !DeviceChecks.isOppoPgfm10()) {
            binding.blurLayer.setVisibility(View.GONE);

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // BlurBehindRadius表示模糊半径为80 px
            layoutParams.setBlurBehindRadius(80);
            window.setAttributes(layoutParams);
            // 开启窗口背景模糊，使得setBlurBehindRadius生效
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        }
        else {
            binding.blurLayer.setVisibility(View.VISIBLE);

            Bitmap originBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_llj);
            // Blurs the decoded drawable with radius 20f and puts the result in blurImage.
            Bitmap blurBitmap = BitmapBlurUtils.blurBitmap(this, originBitmap, 20f);
            binding.blurImage.setImageBitmap(blurBitmap);
        }
    }

    private void setupFullscreen() {
        Window window = getWindow();
        if (window == null) {
            Logger.warn(TAG, "failed to setupFullscreen, window is null.");
        }

        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, which is why
        // initView pushes topContainer down by the status bar height.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Content is laid out behind the bars, and the navigation bar stays hidden; with
        // IMMERSIVE_STICKY it reappears only briefly after a swipe from the edge.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        window.setStatusBarColor(android.graphics.Color.TRANSPARENT); // 设置状态栏颜色为透明
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT); // 设置导航栏颜色为透明
    }

    private void initData() {
        // On success the server nickname fills the input, the cursor is placed at its end, and the
        // server sex is adopted and redrawn.
        AMServer.getLLJUserInfo(new AMRetrofitCallback<LLJUserInfo>() {
            @Override
            public void success(LLJUserInfo userinfo) {
                // Assigned before setText, so the TextWatcher's updateSaveButton call already
                // compares against this copy and keeps saving disabled for unchanged values.
                userInfo = userinfo;
                binding.nicknameInput.setText(userinfo.getNickname());
                binding.nicknameInput.setSelection(userinfo.getNickname().length());
                sex = userinfo.getSex();
                updateSexViews();
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                // On failure the input stays empty, sex stays 1 and userInfo stays null, so saving
                // becomes possible as soon as any nickname is typed.
                Logger.warn(TAG, "getLLJUserInfo error errorCode: " + errorCode + "errorMsg: " + errorMsg);
            }
        });
    }

    /*
     * 监听器
     */
    private void initListener() {
        // 关闭按钮点击事件
        binding.closeButton.setOnClickListener(v -> {
            Analytics.getInstance().sendClick("celebrity", "rename_close_click");
            finish();
        });

        // 设置按钮1000毫秒节流点击
        ViewExtKt.throttleClicks(binding.saveButton, 1000, this::onRenameConfirm);

        // 性别选择
        binding.maleButton.setOnClickListener(this::onMaleClick);
        binding.femaleButton.setOnClickListener(this::onFemaleClick);
        binding.secrecyButton.setOnClickListener(this::onSecrecyClick);

        // 删除图标点击事件
        ViewExtKt.throttleClicks(binding.clearIcon, 1000, this::onClearClick);

        // 昵称输入框内容变化事件
        binding.nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every text change, including the setText in initData and the clear action,
                // rechecks the save button.
                updateSaveButton();
            }
        });
    }

    /*
     * 初始化View
     */
    private void initView() {
        // 初始化时增加关闭按钮和保存按钮的点击范围
        ViewExtKt.expandTouchArea(binding.closeButton, ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 10));
        ViewExtKt.expandTouchArea(binding.saveButton, ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 10));

        // 初始化顶部容器位置，使其位于状态栏下方
        int statusBarHeight = ScreenUtils.getStatusBarHeight(LLJModifyInfoActivity.this);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) binding.topContainer.getLayoutParams();
        // The top margin equals the status bar height because the window is laid out under the
        // status bar.
        layoutParams.setMargins(0, statusBarHeight, 0, 0);

        /*
         * 随着键盘显示与隐藏，调整formContainer的上边距
         */
        final View contentView = findViewById(android.R.id.content);
        // Runs on each layout pass until the keyboard is first detected, then removes itself, so
        // the form is repositioned only once.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getHeight();

                // When the keyboard covers the lower part of the screen, r.bottom shrinks, and the
                // difference from the content height is the covered height.
                int keypadHeight = screenHeight - r.bottom;

                // 键盘显示
                if (keypadHeight > screenHeight * 0.15) {
                    int topMargin = ScreenUtils.dpToPx(AppContext.getInstance().getContext(), 50);
                    // Places the form's top at the middle of the area between the 50dp margin and
                    // the keyboard. For example, 150 px + (1200 - 150) / 2 = 675.
                    int centerOfVisibleScreen = topMargin + (r.bottom - topMargin) / 2;

                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.formContainer.getLayoutParams();
                    params.setMargins(0, centerOfVisibleScreen, 0, 0);
                    // Because the listener is removed here, the margin is not changed back when
                    // the keyboard hides.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Draws the default sex and sets the save button state before any fetch; with an empty
        // input, saving starts disabled.
        updateSexViews();
        // 昵称输入框焦点事件
        binding.nicknameInput.setOnFocusChangeListener((v, hasFocus) -> {
            onNicknameFocusChange(v, hasFocus);
        });
        // The focus listener is attached first so that this focus, when granted, switches
        // clearIcon into clear mode.
        binding.nicknameInput.requestFocus();

        // 设置加载动画
        loadingAnimator = ObjectAnimator.ofFloat(binding.loadingIcon, "rotation", 0f, 360f);
        loadingAnimator.setDuration(1000); // 一秒钟转动一圈
        loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        showLoading(false);
    }

    /**
     * Each sex handler logs the click and drops input focus, which puts clearIcon back into edit
     * mode. It redraws only when the selection actually changes.
     */
    private void onFemaleClick(View view) {
        Analytics.getInstance().sendClick("celebrity", "rename_sex_click");
        binding.nicknameInput.clearFocus();
        if (sex != 2) {
            sex = 2;
            updateSexViews();
        }
    }

    private void onMaleClick(View view) {
        Analytics.getInstance().sendClick("celebrity", "rename_sex_click");
        binding.nicknameInput.clearFocus();
        if (sex != 1) {
            sex = 1;
            updateSexViews();
        }
    }

    private void onSecrecyClick(View view) {
        Analytics.getInstance().sendClick("celebrity", "rename_sex_click");
        binding.nicknameInput.clearFocus();
        if (sex != 0) {
            sex = 0;
            updateSexViews();
        }
    }

    /**
     * In clear mode, emptying the input disables saving through the TextWatcher. Otherwise,
     * focusing the input turns on clear mode through the focus listener.
     */
    private Unit onClearClick(View view) {
        // 清除模式下清空输入，否则让输入框获取焦点
        if (clearMode) {
            // Clear时设置为空字符串
            binding.nicknameInput.setText("");
        } else {
            binding.nicknameInput.requestFocus();
        }
        return null;
    }

    /**
     * The icon and clearMode always change together, so the icon shows what the next tap on it
     * will do.
     */
    private void onNicknameFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            binding.clearIcon.setImageResource(R.drawable.icon_clear);
            clearMode = true;
        } else {
            binding.clearIcon.setImageResource(R.drawable.icon_edit_black);
            clearMode = false;
        }
    }

    private Unit onRenameConfirm(View view) {
        Analytics.getInstance().sendClick("celebrity", "rename_accomplish_click");
        // Clearing focus first returns clearIcon to edit mode before the request starts.
        binding.nicknameInput.clearFocus();
        submitUserInfo();
        return null;
    }

    /**
     * The mask is shown with the spinner while a request runs; hiding them also cancels the
     * animator.
     */
    private void showLoading(Boolean loading) {
        if (loading) {
            binding.loadingIcon.setVisibility(View.VISIBLE);
            loadingAnimator.start();
            binding.loadingMask.setVisibility(View.VISIBLE);
        } else {
            binding.loadingIcon.setVisibility(View.GONE);
            binding.loadingMask.setVisibility(View.GONE);
            if (loadingAnimator != null) {
                loadingAnimator.cancel();
            }
        }
    }

    private void updateSaveButton() {
        // The comparison uses the trimmed text, so " Tom " against a server "Tom" with the same
        // sex counts as unchanged and stays disabled.
        String inputNickname = binding.nicknameInput.getText().toString().trim();
        if (inputNickname.isEmpty()) {
            // 不可编辑
            binding.saveButton.setTextColor(getColor(R.color.white_alpha30));
            binding.saveButton.setEnabled(false);
        } else if (userInfo != null && userInfo.getNickname().equals(inputNickname) && sex == userInfo.getSex()) {
            // 不可编辑
            binding.saveButton.setTextColor(getColor(R.color.white_alpha30));
            binding.saveButton.setEnabled(false);
        }
        else{
            // 可编辑
            binding.saveButton.setTextColor(getColor(R.color.white));
            binding.saveButton.setEnabled(true);
        }
    }

    /**
     * Exactly one of the three buttons is marked selected, with a dark icon and engine_text
     * colour; the other two get white icons and dimmed text. Sex is part of the change check, so
     * the save button is rechecked at the end.
     */
    private void updateSexViews() {
        // 更新性别按钮的选中状态
        if (sex == 1) {
            binding.maleButton.setSelected(true);
            binding.femaleButton.setSelected(false);
            binding.secrecyButton.setSelected(false);
            binding.maleIcon.setImageResource(R.drawable.icon_boy_black);
            binding.femaleIcon.setImageResource(R.drawable.icon_girl_white);
            binding.secrecyIcon.setImageResource(R.drawable.icon_secrecy_white);
            binding.maleText.setTextColor(getColor(R.color.engine_text));
            binding.femaleText.setTextColor(getColor(R.color.white_alpha60));
            binding.secrecyText.setTextColor(getColor(R.color.white_alpha60));
        } else if (sex == 2) {
            binding.maleButton.setSelected(false);
            binding.femaleButton.setSelected(true);
            binding.secrecyButton.setSelected(false);
            binding.maleIcon.setImageResource(R.drawable.icon_boy_white);
            binding.femaleIcon.setImageResource(R.drawable.icon_girl_black);
            binding.secrecyIcon.setImageResource(R.drawable.icon_secrecy_white);
            binding.maleText.setTextColor(getColor(R.color.white_alpha60));
            binding.femaleText.setTextColor(getColor(R.color.engine_text));
            binding.secrecyText.setTextColor(getColor(R.color.white_alpha60));
        } else {
            binding.maleButton.setSelected(false);
            binding.femaleButton.setSelected(false);
            binding.secrecyButton.setSelected(true);
            binding.maleIcon.setImageResource(R.drawable.icon_boy_white);
            binding.femaleIcon.setImageResource(R.drawable.icon_girl_white);
            binding.secrecyIcon.setImageResource(R.drawable.icon_secrecy_black);
            binding.maleText.setTextColor(getColor(R.color.white_alpha60));
            binding.femaleText.setTextColor(getColor(R.color.white_alpha60));
            binding.secrecyText.setTextColor(getColor(R.color.engine_text));
        }
        // 更新保存状态
        updateSaveButton();
    }

    private void submitUserInfo() {
        // When offline, only a toast is shown; no request is made and the loading mask never
        // appears.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToastAsync("网络错误，请检查网络设置");
            return;
        }

        showLoading(true);
        JSONObject data = new JSONObject();
        // The trimmed nickname is sent, and the callback also uses it to detect a name change.
        String nickname = binding.nicknameInput.getText().toString().trim();
        try {
            data.put("nickname", nickname);
            data.put("sex", sex);
        } catch (JSONException e) {
            Logger.error(TAG, "updateLLJUserInfo error construct json", e);
        }
        // The request body is the JSON string holding nickname and sex.
        AMServer.updateLLJUserInfo(data.toString(), new AMRetrofitCallback() {
            @Override
            public void success(Object object) {
                showLoading(false);
                ToastUtils.showToastAsync("修改成功");

                // 昵称修改后返回Activity.RESULT_OK
                if(userInfo != null && !nickname.equals(userInfo.getNickname())){
                    // RESULT_OK is set only when the nickname differs from the fetched one; a
                    // sex-only change closes the screen without it.
                    setResult(Activity.RESULT_OK);
                }
                finish();
            }

            @Override
            public void failed(int errorCode, String errorMsg) {
                showLoading(false);
                // Any error code other than -999 shows the server message; -999 is only logged.
                if (errorCode != -999) {
                    ToastUtils.showToastAsync(errorMsg);
                }
                Logger.warn(TAG, "updateLLJUserInfo error errorCode: " + errorCode + "errorMsg: " + errorMsg);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels the endlessly repeating animator so it stops with the activity.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        super.onDestroy();
    }
}
