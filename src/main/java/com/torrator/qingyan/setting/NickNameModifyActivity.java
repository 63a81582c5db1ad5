/*
 * Lets the user change their nickname. The screen opens with the stored name from AppConfig,
 * focuses the field and calls the keyboard helper, and a TextWatcher enables the confirm button
 * only while the text is non-empty and differs from that stored name. Confirming rejects text made
 * only of spaces with a toast; otherwise upDateNickName sends the trimmed text through AMServer
 * under a loading dialog. On success it returns RESULT_OK and copies the trimmed name back into
 * AppConfig, which the watcher then compares against.
 */
package com.torrator.qingyan.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrator.qingyan.BaseActivity;
import com.torrator.qingyan.R;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.json.JSONObject;

import app.dialog.LoadingDialogManager;
import app.util3.AppConfig;
import app.util3.Analytics;
import app.util3.ToastUtils;
import app.util3.WindowUtils;

public class NickNameModifyActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvModifyBack;
    private TextView mTvModifyOk;
    private EditText mEtModifyName;
    private ImageView mIvModifyDel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickename_modify);
        // initView must run first because initData reads the four view fields it fills in.
        initView();
        initData();
        Analytics.getInstance().sendPageView("gerenye", "nickname_page");
    }


    private void initView() {
        mIvModifyBack = findViewById(R.id.iv_modify_back);
        mTvModifyOk = findViewById(R.id.tv_modify_ok);
        mEtModifyName = findViewById(R.id.et_modify_name);
        mIvModifyDel = findViewById(R.id.iv_modify_del);
    }

    private void initData() {
        WindowUtils.setStatusBarColor(this, R.color.background_gray);
        //将確定按鈕置灰
        mTvModifyOk.setEnabled(false);
        // The watcher is attached only later in this method, so this prefill does not run
        // afterTextChanged: the button stays disabled and the delete icon keeps whatever
        // visibility the layout gives it.
        mEtModifyName.setText(AppConfig.getInstance().getNickName());
        // Puts the cursor after the last character, e.g. at 3 for "Lin".
        mEtModifyName.setSelection(mEtModifyName.getText().toString().length());
        // Runs 100 ms later on the view's queue, then makes the field focusable by touch, focuses
        // it and calls the keyboard helper.
        mEtModifyName.postDelayed(()->{
            mEtModifyName.setFocusableInTouchMode(true);
            mEtModifyName.requestFocus();
            WindowUtils.toggleKeyboard(NickNameModifyActivity.this);
        },100);
        mEtModifyName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Three cases, e.g. with stored name "Lin": "" disables the button and hides the
                // delete icon, "Lin" disables it but leaves the icon as it was, and "Lina" enables
                // it and shows the icon.
                if (s!=null&&s.toString().length()>0){
                    if(AppConfig.getInstance().getNickName().equals(s.toString())){
                        // The 0x80 alpha prefix gives a half-transparent form of the same blue
                        // used for the enabled state.
                        mTvModifyOk.setTextColor(Color.parseColor("#802454FF"));
                        mTvModifyOk.setEnabled(false);
                    }else{
                        mTvModifyOk.setTextColor(Color.parseColor("#2454FF"));
                        mTvModifyOk.setEnabled(true);
                        mIvModifyDel.setVisibility(View.VISIBLE);
                    }

                }else{
                    mTvModifyOk.setTextColor(Color.parseColor("#802454FF"));
                    mTvModifyOk.setEnabled(false);
                    mIvModifyDel.setVisibility(View.GONE);
                }
            }
        });
        mIvModifyDel.setOnClickListener(this);
        mIvModifyBack.setOnClickListener(this);
        mTvModifyOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_modify_del) {
            // Clearing the text fires the watcher's empty branch, which disables the button and
            // hides this icon.
            mEtModifyName.setText("");
        } else if (v.getId()==R.id.iv_modify_back){
            //叉掉页面
            finish();
            // finish() does not stop this method, so the click is still reported after it.
            Analytics.getInstance().sendClick("gerenye", "nickname_page_back");
        }else if (v.getId() == R.id.tv_modify_ok){
            //确定按钮
            Analytics.getInstance().sendClick("gerenye", "nickname_page_done");
            String name = mEtModifyName.getText().toString();
            // Catches input such as "   ", which is non-empty but trims to length 0. Empty text
            // does not reach this point, because the watcher keeps the button disabled for it.
            if( !TextUtils.isEmpty(name)&& name.trim().length()==0){
                //没有输入昵称，全为空格,弹个 toast 让重新输入
                Analytics.getInstance().sendPageView("gerenye", "empty_nickname_toast");
                ToastUtils.showToastOnMain(this,"没有输入昵称，请重新填写");
            }else{
            //走更新昵称逻辑
                upDateNickName();
            }
        }
    }


    public void upDateNickName(){
        LoadingDialogManager.getInstance().show(getFragmentManager(),"审核中...");
        JSONObject object = new JSONObject();
        try {
            // put with a non-null key and a String value does not throw, so the catch is not
            // reached. The value is trimmed, so " Lin " is sent as "Lin".
            object.put("nickname",mEtModifyName.getText().toString().trim());
        } catch (Exception e) {
        }

        AMServer.upDateNickName(object,new AMRetrofitCallback<Object>() {
            @Override
            public void failed(int code, String msg) {
                LoadingDialogManager.getInstance().dismiss();
                Analytics.getInstance().sendPageView("gerenye", "audit_fail_toast");
                // Only code 40001 shows the server's own message; every other failure code gets
                // the fixed retry text.
                if(code == 40001){
                    ToastUtils.showToastOnMain(NickNameModifyActivity.this,msg);
                }else {
                    ToastUtils.showToastOnMain(NickNameModifyActivity.this,"昵称修改失败，请重新尝试");
                }
            }

            @Override
            public void success(Object data) {

                LoadingDialogManager.getInstance().dismiss();
                //成功修改
                setResult(RESULT_OK);
                finish();
                // The field still holds the typed text after finish(), so the same trimmed value
                // that was sent is stored locally.
                AppConfig.getInstance().setNickName(mEtModifyName.getText().toString().trim());
            }
        });
    }
}
