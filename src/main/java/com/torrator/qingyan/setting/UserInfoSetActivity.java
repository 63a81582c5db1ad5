/*
 * Shows and edits the user's profile: nickname, avatar, gender, age group and job. On create it
 * fetches the profile from AMServer and fills the views through upDateNickName and upDateAvatar. A
 * single activity-result launcher opens both the nickname and avatar screens, then refetches the
 * profile or uploads the picked avatar when they return. Gender, age and job are picked in
 * InfoSelectDialogFragment, and the field `type`, set in onClick just before the dialog opens,
 * tells upDateProfile which key to send. ageData and jodData map display labels to server codes,
 * and are read in reverse when server data is shown.
 */
package com.torrator.qingyan.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.UserProfile;
import com.torrator.qingyan.core.widget.image.CircleImageView;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.LoadingDialogManager;
import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoSetActivity extends BaseActivity implements View.OnClickListener {
    private String mAvatarUrl;
    private String status;
    private RelativeLayout mAvatarLl;
    private CircleImageView mAvatarModify;
    private TextView mTvNickName;
    private ActivityResultLauncher mModifyNickName;
    private RelativeLayout mTvNickNameLl;
    private TextView mTvGender;
    private TextView mTvAge;
    private TextView mTvjob;
    /**
     * Maps a job's display label (key) to its server code (value), e.g. "在校学生" to "student";
     * ageData follows the same label-to-code layout.
     */
    private HashMap jodData;
    private HashMap ageData;
    /**
     * Which picker is open: 1 gender, 2 age group, 3 job; upDateProfile treats any other value,
     * including the initial 0, as job.
     */
    private int type = 0;

    /**
     * Reverse lookup by a linear scan of the entries, returning the key of the first value equal
     * to `value`, or null when none matches; used to turn a server code such as "18-25" back into
     * the label "18-25岁".
     */
    public <K, V> K getKeyByValue(Map<K, V> map, V value) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        return null; // 如果没有找到匹配的值，返回null
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signout);
        WindowUtils.setStatusBarColor(this, R.color.background_gray);

        ImageView ivSetBack = findViewById(R.id.iv_setting_back);
        mTvNickNameLl = findViewById(R.id.rl_nickname_modify);
        mTvNickNameLl.setOnClickListener(this);
        mTvNickName = findViewById(R.id.tv_nickname);


        mAvatarLl = findViewById(R.id.rl_avatar);
        mAvatarLl.setOnClickListener(this);
        mAvatarModify = findViewById(R.id.iv_modify_avatar);

        ivSetBack.setOnClickListener(this);
        findViewById(R.id.rl_gender).setOnClickListener(this);
        findViewById(R.id.rl_age).setOnClickListener(this);
        findViewById(R.id.rl_job).setOnClickListener(this);
        mTvGender = findViewById(R.id.tv_gender);
        mTvAge = findViewById(R.id.tv_age);
        mTvjob = findViewById(R.id.tv_job);

        // Labels are the keys so a label picked in the dialog can be looked up directly with get
        // in upDateProfile.
        ageData = new HashMap<String, String>();
        ageData.put("18岁以下", "0-18");
        ageData.put("18-25岁", "18-25");
        ageData.put("26-30岁", "26-30");
        ageData.put("31-40岁", "31-40");
        ageData.put("41-50岁", "41-50");
        ageData.put("50岁以上", "50-100");

        jodData = new HashMap<String, String>();
        jodData.put("在校学生", "student");
        jodData.put("企业上班族", "employee");
        jodData.put("体制内公职人员（含医生教师）", "government");
        jodData.put("自媒体从业者", "we_media");
        jodData.put("全职创作者（作家画家摄影师等）", "artist");
        jodData.put("自由职业者", "freelance");
        jodData.put("其他", "other");


        getUserInfo();
        // registerForActivityResult must run before the activity is started, which is why the
        // launcher is created here in onCreate.
        mModifyNickName = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // One launcher serves both the nickname and avatar screens; RESULT_OK means the
            // nickname changed, AvatarModifyActivity.MODIFY_AVTAR_OK means an avatar was picked.
            if (result.getResultCode() == RESULT_OK) {
                getUserInfo();//更新昵称信息
            } else if (result.getResultCode() == AvatarModifyActivity.MODIFY_AVTAR_OK) {
                // Without an "avatar_url" extra nothing is uploaded and no loading dialog is
                // shown.
                Intent data = result.getData();
                String avatarUrl = null;
                String avatarFileId = null;
                if (data != null) {
                    avatarUrl = data.getStringExtra("avatar_url");
                    avatarFileId = data.getStringExtra("avatar_file_id");
                }
                if (avatarUrl != null) {
                    // This loading dialog stays up until upDateAvatarServer's callback dismisses
                    // it, on success or failure alike.
                    LoadingDialogManager.getInstance().show(getFragmentManager(), "审核中...");
                    upDateAvatarServer(avatarUrl, avatarFileId);
                }
            }
        });
    }

    /**
     * Any "info" dialog already present is removed with commitNow so that showNow under the same
     * tag finds no leftover; the view's current text is passed in as the preselected value. When
     * the dialog is dismissed with an empty result or "暂不选择", the view and the server are left
     * unchanged. Otherwise the text is updated before the request, so it shows the new value even
     * if the upload fails.
     */
    private void showDialogFragment(String title, TextView TextView) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        InfoSelectDialogFragment existdialogFragment = (InfoSelectDialogFragment) fragmentManager.findFragmentByTag("info");
        if (existdialogFragment != null) {
            existdialogFragment.dismiss();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (transaction != null) {
                transaction.remove(existdialogFragment).commitNow();
            }
        }
        InfoSelectDialogFragment dialogFragment = InfoSelectDialogFragment.newInstance(title, TextView.getText().toString());
        dialogFragment.showNow(fragmentManager, "info");

        dialogFragment.setOnDismissListener((result) -> {
            if (!TextUtils.isEmpty(result) && !"暂不选择".equals(result)) {
                TextView.setText(result);

                upDateProfile(result);
            }
        });
    }

    /**
     * Does nothing once the activity is finishing. It keeps the avatar URL and status, which
     * onClick later passes to AvatarModifyActivity. thumbnail(0.25f) shows a quarter-size preview
     * first, and override caps the decode at 1024x1024. With no avatar object the default drawable
     * is shown.
     */
    private void upDateAvatar(UserProfile data) {
        if (!isFinishing()) {
            UserProfile.DataInfo profileAvatar = data.avatar;
            if (profileAvatar != null) {
                mAvatarUrl = profileAvatar.show_value;
                status = profileAvatar.status;
                Glide.with(this)
                        .load(mAvatarUrl)
                        .thumbnail(0.25f)
                        .override(1024, 1024)
                        .into(mAvatarModify);
            } else {
                Glide.with(this).load(R.drawable.ic_title_user).into(mAvatarModify);
            }
        }
    }

    /**
     * Builds the request body with "avatar" and "avatar_file_id"; on success the profile is
     * refetched so the new avatar appears. On code 40001 an analytics page view is sent and the
     * server's message is shown; any other failure shows a fixed retry toast.
     */
    private void upDateAvatarServer(String avatarUrl, String avatarFileId) {
        JSONObject object = new JSONObject();
        try {
            object.put("avatar", avatarUrl);
            object.put("avatar_file_id", avatarFileId);
        } catch (Exception e) {
            // ignore
        }

        AMServer.upDateAvatar(object, new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                LoadingDialogManager.getInstance().dismiss();
                getUserInfo();
            }

            @Override
            public void failed(int code, String message) {
                LoadingDialogManager.getInstance().dismiss();
                if (code == 40001) {
                    Map map = new HashMap<>();
                    map.put("ct", "album_toast");
                    map.put("ctvl", "机审不通过");
                    Analytics.getInstance().sendPageViewWithParams("gerenye", map);
                    ToastUtils.showToastOnMain(UserInfoSetActivity.this, message);
                } else {
                    ToastUtils.showToastOnMain(UserInfoSetActivity.this, "头像修改失败，请重新尝试");
                }
            }
        });
    }

    /**
     * Returning early when nickname is null also leaves gender, age and job unshown.
     */
    private void upDateNickName(UserProfile data) {
        if (data.nickname == null) {
            return;
        }
        mTvNickName.setText(data.nickname.show_value);
        int gender = data.gender;
        // 1 shows "男", any other positive value shows "女", and 0 or below leaves the text as it
        // is.
        if (gender > 0) {
            mTvGender.setText(gender == 1 ? "男" : "女");
        }
        // Age and job are shown only when the server code exists in the map, so an unknown code
        // keeps the old text.
        if (!TextUtils.isEmpty(data.age_group) && getKeyByValue(ageData, data.age_group) != null) {
            mTvAge.setText(getKeyByValue(ageData, data.age_group).toString());
        }
        if (!TextUtils.isEmpty(data.job) && getKeyByValue(jodData, data.job) != null) {
            mTvjob.setText(getKeyByValue(jodData, data.job).toString());
        }
        // The nickname status decides what a tap on the nickname row does: "uneditable" and
        // "unaudited" replace the listener with a toast plus a click event. Any other status
        // restores this activity as the listener, which opens the editor, and saves current_value
        // into AppConfig.
        if ("uneditable".equals(data.nickname.status)) {
            mTvNickNameLl.setEnabled(true);
            mTvNickNameLl.setOnClickListener(view -> {
                ToastUtils.showToastOnMain(this, "系统升级中，暂不支持修改");
                HashMap map = new HashMap<String, String>();
                map.put("ct", "edit_nickname");
                map.put("ctvl", data.nickname.status);
                Analytics.getInstance().sendClickWithParams("gerenye", map);

            });
        } else if ("unaudited".equals(data.nickname.status)) {
            mTvNickNameLl.setEnabled(true);
            mTvNickNameLl.setOnClickListener(view -> {
                ToastUtils.showToastOnMain(this, "审核中，暂时无法修改");
                HashMap map = new HashMap<String, String>();
                map.put("ct", "edit_nickname");
                map.put("ctvl", data.nickname.status);
                Analytics.getInstance().sendClickWithParams("gerenye", map);
            });
        } else {
            mTvNickNameLl.setEnabled(true);
            mTvNickNameLl.setOnClickListener(this);
            AppConfig.getInstance().setNickName(data.nickname.current_value);
        }

    }

    /**
     * Failures are ignored, so the views keep whatever was last shown. It is called on create,
     * after the nickname screen returns RESULT_OK, and after an avatar upload succeeds.
     */
    public void getUserInfo() {
        AMServer.getUserProfile(new AMRetrofitCallback<UserProfile>() {
            @Override
            public void failed(int code, String reason) {

            }

            @Override
            public void success(UserProfile data) {
                upDateNickName(data);
                upDateAvatar(data);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // System back returns RESULT_OK with no extras, unlike the back icon in onClick, which
        // adds "nickname".
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_setting_back) {
            Intent resultIntent = new Intent();
            // Hands the caller the nickname as currently displayed.
            resultIntent.putExtra("nickname", mTvNickName.getText().toString());
            setResult(RESULT_OK, resultIntent);
            finish();
        } else if (v.getId() == R.id.rl_nickname_modify) {
            HashMap map = new HashMap<String, String>();
            map.put("ct", "edit_nickname");
            map.put("ctvl", "default");
            Analytics.getInstance().sendClickWithParams("gerenye", map);
            Intent intent = new Intent(this, NickNameModifyActivity.class);
            mModifyNickName.launch(intent);

        } else if (v.getId() == R.id.rl_avatar) {
            Analytics.getInstance().sendClick("gerenye", "portrait");
            Intent intent = new Intent(this, AvatarModifyActivity.class);
            intent.putExtra("avatar", mAvatarUrl);
            intent.putExtra("status", status);
            // Uses the same launcher as the nickname screen; the result code tells the two apart
            // in the callback.
            mModifyNickName.launch(intent);

        } else if (v.getId() == R.id.rl_gender) {
            // Must be set before the dialog opens because its dismiss callback reads it through
            // upDateProfile.
            type = 1;
            showDialogFragment("性别", mTvGender);
        } else if (v.getId() == R.id.rl_age) {
            type = 2;
            showDialogFragment("年龄段", mTvAge);

        } else if (v.getId() == R.id.rl_job) {
            type = 3;
            showDialogFragment("职业", mTvjob);
        }
    }

    /**
     * `value` is the label chosen in the dialog. For gender, "男" becomes 1 and anything else
     * becomes 2; for age and job, the label is mapped to its code, e.g. "26-30岁" to "26-30".
     */
    public void upDateProfile(String value) {

        JSONObject object = new JSONObject();
        try {
            if (type == 1) {
                object.put("gender", TextUtils.equals(value, "男") ? 1 : 2);
            } else if (type == 2) {
                object.put("age_group", ageData.get(value));
            } else {
                object.put("job", jodData.get(value));
            }
        } catch (Exception e) {
            // ignore
        }

        AMServer.upDateUserProfile(object, new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int code, String reason) {
                // Code 40001 shows the server's reason; any other failure shows a fixed toast.
                LoadingDialogManager.getInstance().dismiss();
                Analytics.getInstance().sendPageView("gerenye", "audit_fail_toast");
                if (code == 40001) {
                    ToastUtils.showToastOnMain(UserInfoSetActivity.this, reason);
                } else {
                    ToastUtils.showToastOnMain(UserInfoSetActivity.this, "昵称修改失败，请重新尝试");
                }
            }

            @Override
            public void success(Object data) {
                ToastUtils.showToastOnMain(UserInfoSetActivity.this, "修改成功");
            }
        });
    }

}
