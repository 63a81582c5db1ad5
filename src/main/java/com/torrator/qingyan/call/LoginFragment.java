/*
 * Login screen that collects a server URL, phone number and call mode, gets a call token from that
 * server and passes the result to the host through LoginCallback. The login button checks and
 * normalises the inputs, saves the URL and phone number in SharedPreferences, checks call
 * permissions and then calls requestRtcToken. requestRtcToken reads both values back from
 * preferences and posts the phone number. The HTTP callbacks move to the main thread and end in
 * applyLoginResult, which either hides the loading mask or starts the call with the room, user and
 * token from the server. Lifecycle and click hooks also report to an analytics tracker.
 */
package com.torrator.qingyan.call;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import callback.LoginCallback;

import app.util3.HttpUtils;
import util.PermissionUtils;
import app.util3.MainThreadHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Separate preference files hold the URL and the phone number, so both can use KEY_CALL_INFO
     * as their key without overwriting each other.
     */
    public static String PREFS_SERVER_FILE = "meeting_server_url2";
    public static String PREFS_PHONE_FILE = "meeting_phone_num";
    public static String KEY_CALL_INFO = "meeting_call_info";

    public EditText roomIdInput;
    public EditText userIdInput;
    public EditText serverUrlInput;
    public EditText phoneNumInput;
    /**
     * Room and user ids taken from a server reply; they stay null until applyLoginResult gets
     * non-empty values, and are kept when a later reply leaves them empty.
     */
    public String roomId;
    public String userId;
    /**
     * Overlay shown from the login press until a request fails, returns no token, or permissions
     * are missing; a successful login does not hide it here.
     */
    public View loadingMask;
    public RadioGroup callModeGroup;

    /**
     * Mode passed to startCall; it starts as Video and the radio group listener keeps it in step
     * with the selection.
     */
    public CallMode callMode = CallMode.Video;

    public LoginCallback callback;

    public String mParam1;
    public String mParam2;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The callback is set only when the host context implements LoginCallback; every use
        // checks for null, so without it logging and call start are skipped.
        if (context instanceof LoginCallback) {
            callback = (LoginCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Returns the saved server URL, or a built-in default endpoint when none has been saved;
     * requireContext throws if the fragment is not attached.
     */
    public final String getServerUrl() {
        return requireContext().getApplicationContext()
                .getSharedPreferences(PREFS_SERVER_FILE, Context.MODE_PRIVATE)
                .getString(KEY_CALL_INFO, "http://203.0.113.10:5001/api/v1/live/start_chat");
    }

    /**
     * Returns the saved phone number, or an empty string before one has been saved.
     */
    public final String getSavedPhoneNum() {
        return requireContext().getApplicationContext()
                .getSharedPreferences(PREFS_PHONE_FILE, Context.MODE_PRIVATE)
                .getString(KEY_CALL_INFO, "");
    }

    /**
     * Null is ignored, so a saved URL can be replaced but not removed. apply updates the in-memory
     * preferences at once, so an immediate getServerUrl sees the new value.
     */
    public final void saveServerUrl(@Nullable String info) {
        if (info == null) return;
        requireContext().getApplicationContext()
                .getSharedPreferences(PREFS_SERVER_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CALL_INFO, info).apply();
    }

    public final void savePhoneNum(@Nullable String info) {
        if (info == null) return;
        requireContext().getApplicationContext()
                .getSharedPreferences(PREFS_PHONE_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CALL_INFO, info).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login_4o, container, false);

        roomIdInput = view.findViewById(R.id.room_id_input);
        userIdInput = view.findViewById(R.id.user_id_input);
        phoneNumInput = view.findViewById(R.id.phone_num_input);
        serverUrlInput = view.findViewById(R.id.server_url_input);
        callModeGroup = view.findViewById(R.id.call_mode);
        // The first selection follows callMode; in the listener, any checked id other than
        // video_call selects Audio.
        callModeGroup.check(callMode == CallMode.Video ? R.id.video_call : R.id.audio_call);
        callModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.video_call) {
                    callMode = CallMode.Video;
                } else {
                    callMode = CallMode.Audio;
                }
                SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
            }
        });

        // Room and user ids are set to a placeholder, disabled, greyed and hidden, so the login
        // check on these fields always passes; their real values come from the server reply.
        roomIdInput.setText("1");
        userIdInput.setText("1");

        roomIdInput.setEnabled(false);
        userIdInput.setEnabled(false);

        roomIdInput.setTextColor(0xFF757575);
        userIdInput.setTextColor(0xFF757575);
        ((TextView)view.findViewById(R.id.room_name_tag)).setTextColor(0xFF757575);
        ((TextView)view.findViewById(R.id.user_name_tag)).setTextColor(0xFF757575);

        serverUrlInput.setText(getServerUrl());

        View roomIdInputBar = view.findViewById(R.id.room_id_input_bar);
        View userIdInputBar = view.findViewById(R.id.user_id_input_bar);
        roomIdInputBar.setVisibility(View.GONE);
        userIdInputBar.setVisibility(View.GONE);

        phoneNumInput.setText(getSavedPhoneNum());

        // Caps these three fields at 15 characters; the server URL field has no length limit.
        roomIdInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        userIdInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        phoneNumInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});

        // 房间号清除按钮监听
        view.findViewById(R.id.room_input_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                roomIdInput.setText("");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // 用户号清除按钮监听
        view.findViewById(R.id.user_input_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                userIdInput.setText("");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // 服务器清除按钮监听
        view.findViewById(R.id.server_input_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                serverUrlInput.setText("");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // 手机号清除按钮监听
        view.findViewById(R.id.phone_num_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                phoneNumInput.setText("");
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        loadingMask = view.findViewById(R.id.loading_mask);

        view.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                // Checking stops at the first empty field. An empty server URL is refilled with
                // the default and the click returns without a request, so the user must press
                // again.
                if ("".equals(roomIdInput.getText().toString().trim())) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                } else if ("".equals(userIdInput.getText().toString().trim())) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                } else if ("".equals(serverUrlInput.getText().toString().trim())) {
                    serverUrlInput.setText("http://203.0.113.10:5001/api/v1/live/start_chat");
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    return;
                }

                if (!serverUrlInput.getText().toString().trim().startsWith("http")) {
                    serverUrlInput.setText("http://" + serverUrlInput.getText().toString().trim());
                }

                // 保存用户输入的服务器地址
                if (getServerUrl().equals(serverUrlInput.getText().toString().trim())) {

                } else {
                    saveServerUrl(serverUrlInput.getText().toString().trim());
                }
                // Both values must be saved before requestRtcToken, which reads the URL and phone
                // number from preferences, not from the fields.
                savePhoneNum(phoneNumInput.getText().toString().trim());

                // The mask is shown first and hidden again if permissions are missing; with false,
                // ensureCallPermission only shows a toast instead of asking the system.
                loadingMask.setVisibility(View.VISIBLE);
                if (ensureCallPermission(false)) {
                    requestRtcToken();
                } else {
                    loadingMask.setVisibility(View.GONE);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        // Asks for call permissions as soon as the view is built, so they can already be granted
        // by the time login is pressed.
        this.ensureCallPermission(true);
        return view;
    }

    /**
     * Returns true only when every call permission is granted. When any is missing it returns
     * false and either shows a retry toast or, with createIfFalse true, asks the system with
     * request code 1000, which onRequestPermissionsResult checks.
     */
    public final boolean ensureCallPermission(boolean createIfFalse) {
        if (!PermissionUtils.hasPermissions(getContext(), PermissionUtils.getCallPermissions())) {
            if (!createIfFalse) {
                Toast.makeText(getContext(), "请开通权限后重试", Toast.LENGTH_SHORT).show();
            } else {
                PermissionUtils.requestPermissions(getActivity(), PermissionUtils.getCallPermissions(), 1000);
            }
            return false;
        }
        return true;
    }

    /**
     * Posts {"phone": savedPhone} to the saved server URL. Both outcomes are posted to the main
     * thread through MainThreadHandler before any view or callback is touched, and both end in
     * applyLoginResult.
     */
    public void requestRtcToken() {
        if (callback != null) {
            callback.log("get rtc token start >>>");
        }
        JSONObject params = new JSONObject();
        try {
            String phone = getSavedPhoneNum();
            params.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
            // An error here hides the mask through showError, but the request below is still sent.
            showError("", "get rtc token param exception");
        }

        HttpUtils.post(getServerUrl(), params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String result = "get rtc token onFailure: " + e.toString();
                Log.i("LoginFragment", "get token onFailure: " + e.toString());
                new MainThreadHandler().post(() -> showFailure(result));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Log.i("LoginFragment", "getChannelToken enqueue: \n" +
                        " onResponse:" + response.toString() + "\n body:" + res);

                // These stay empty unless parsing succeeds; an empty token makes applyLoginResult
                // hide the mask instead of starting a call.
                String token = "";
                String roomId = "";
                String userId = "";
                String msg = "get rtc token, res code: " + response.code();
                // A non-200 status keeps the empty values, so only the status message is logged.
                if (response.code() != 200) {

                } else if (!TextUtils.isEmpty(res)) {
                    try {
                        Log.i("LoginFragment", "getChannelToken res: " + res);
                        JSONObject resObj = new JSONObject(res);
                        Log.d("LoginFragment", " getChannelToken called, resObj:" + resObj);
                        // Fields are read in order and a missing one throws, so the fields after
                        // it stay empty. For example, a reply without room_id keeps the token
                        // empty and the login stops. A reply missing only timestamp still carries
                        // a token and starts the call.
                        userId = resObj.getString("user_id");
                        roomId = resObj.getString("room_id");
                        token = resObj.getString("auth_token");
                        long timestamp = resObj.getLong("timestamp");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        msg = msg + ", JSonException " + res;
                    }
                } else {
                    msg = msg + ", res empty";
                }

                // The lambda below can capture only effectively final variables, so the values are
                // copied.
                String finalToken = token;
                String finalMsg = msg;
                String finalUserId = userId;
                String finalRoomId = roomId;
                new MainThreadHandler().post(() -> showSuccess(finalToken, finalMsg, finalRoomId, finalUserId));
            }

            private void showFailure(String result) {
                showError("", result);
            }

            private void showSuccess(String token1, String msg, String roomId, String userId) {
                applyLoginResult(token1, msg, roomId, userId);
            }
        });
    }

    /**
     * Passes empty ids along with the given token; callers pass an empty token, so this only logs
     * msg and hides the loading mask.
     */
    public void showError(String token, String msg) {
        applyLoginResult(token, msg, "", "");
    }

    /**
     * Runs on the main thread. It logs msg first, then returns with the mask hidden when the token
     * is empty. Otherwise non-empty room and user ids replace the stored ones and are shown in the
     * fields, and startCall gets the stored ids, the token and the selected call mode.
     */
    public void applyLoginResult(String token, String msg, String roomId, String userId) {
        if (callback != null) {
            callback.log(msg);
        }
        if (TextUtils.isEmpty(token)) {
            loadingMask.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(roomId)) {
            this.roomId = roomId;
            roomIdInput.setText(roomId);
        }
        if (!TextUtils.isEmpty(userId)) {
            this.userId = userId;
            userIdInput.setText(userId);
        }
        if (callback != null) {
            callback.startCall(this.roomId, this.userId, token, callMode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 1000, the code ensureCallPermission uses, is checked here; a denial just shows
        // a toast, and the next login press checks permissions again.
        if (requestCode == 1000) {
            if (!PermissionUtils.hasPermissions(getContext(), PermissionUtils.getCallPermissions())) {
                Toast.makeText(getContext(), "权限申请失败，请重试", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * This and the lifecycle overrides below call super and then pass the event to the analytics
     * fragment tracker.
     */
    @Override
    @SensorsDataInstrumented
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    @SensorsDataInstrumented
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    @SensorsDataInstrumented
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
