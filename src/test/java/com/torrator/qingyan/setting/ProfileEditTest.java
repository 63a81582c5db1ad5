/*
 * Drives UserInfoSetActivity and the screens it starts under Robolectric: the nickname editor, the
 * avatar screen with its picker and crop steps, and the gender bottom sheet. Each child screen is
 * built from the intent the profile started. Its result is handed back with receiveResult against
 * that same intent, as the system would deliver it on return. Changes are then checked on the
 * server's copy of the user, or by opening the profile again.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.core.widget.ucrop.UCrop;
import com.torrator.qingyan.core.widget.ucrop.UCropActivity;
import com.torrator.qingyan.network.AMRetrofitCallback;
import com.torrator.qingyan.network.AMServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.util3.AppConfig;
import server.Accounts;

/** Editing the profile (UserInfoSetActivity, from the Me tab / settings): nickname, avatar, gender. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * Takes the next started activity off the queue and checks its class, then returns the intent
     * so the test can build that screen and later pass its result back against the same intent. If
     * nothing was started, the intent is null and the test fails with an exception.
     */
    private static Intent next(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Searches depth-first for the first TextView whose text equals text exactly; contentEquals
     * compares any CharSequence, styled text included. It returns null when no view matches, so a
     * caller's click then throws.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void nicknameChangeIsStoredOnTheServerAndShown() throws Exception {
        Accounts.User user = SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009301");
        UserInfoSetActivity profile = Robolectric.buildActivity(UserInfoSetActivity.class).setup().get();
        TextView nickname = profile.findViewById(R.id.tv_nickname);
        // The profile loads the nickname from the server, so the test waits until the field shows
        // the account's current one.
        await(() -> user.nickname.contentEquals(nickname.getText()));
        profile.findViewById(R.id.rl_nickname_modify).performClick();

        Intent edit = next(profile, NickNameModifyActivity.class);
        NickNameModifyActivity editor = Robolectric.buildActivity(NickNameModifyActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_modify_name)).setText(" 小明同学 ");
        editor.findViewById(R.id.tv_modify_ok).performClick();
        await(editor::isFinishing);
        assertEquals("小明同学", user.nickname);

        // Passes the editor's result code and intent back to the profile, as happens on return, so
        // the profile can refresh the field.
        shadowOf(profile).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        await(() -> "小明同学".contentEquals(nickname.getText()));
        assertEquals("小明同学", nickname.getText().toString());
    }

    @Test
    public void croppedAvatarIsUploadedAndSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.User user = SettingsTestSupport.signIn(app, "13900009302");
        AppConfig.getInstance().setAvatar("");
        UserInfoSetActivity profile = Robolectric.buildActivity(UserInfoSetActivity.class).setup().get();
        profile.findViewById(R.id.rl_avatar).performClick();
        Intent openAvatar = next(profile, AvatarModifyActivity.class);
        AvatarModifyActivity avatar = Robolectric.buildActivity(AvatarModifyActivity.class, openAvatar).setup().get();

        avatar.findViewById(R.id.tv_modify_avatar).performClick();
        // The avatar button opens a dialog, and its photo entry starts the picker intent that is
        // read next.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_modify_photo).performClick();
        Intent picker = shadowOf(avatar).getNextStartedActivity();
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 300 by 200 solid blue PNG in the cache dir acts as the photo the user picked; its file
        // Uri comes back as the picker's data.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(avatar).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The picked photo must lead to the crop screen, and its intent is kept so the crop result
        // can be returned against it.
        Intent cropIntent = next(avatar, UCropActivity.class);
        Activity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().get();
        // The crop screen's confirm button is found by its label, and clicking it must finish that
        // screen with RESULT_CROP.
        withText(crop.getWindow().getDecorView(), "确定").performClick();
        assertEquals(UCrop.RESULT_CROP, shadowOf(crop).getResultCode());
        shadowOf(avatar).receiveResult(cropIntent, UCrop.RESULT_CROP, shadowOf(crop).getResultIntent());
        // Waits until the upload has stored an avatar URL in AppConfig; the avatar was set empty
        // before the profile opened.
        await(() -> !AppConfig.getInstance().getAvatarUrl().isEmpty());

        avatar.findViewById(R.id.iv_modify_avatar_back).performClick();
        // Leaving the avatar screen reports MODIFY_AVTAR_OK, with the new URL under
        // PARAM_AVATAR_URL.
        assertEquals(AvatarModifyActivity.MODIFY_AVTAR_OK, shadowOf(avatar).getResultCode());
        String url = shadowOf(avatar).getResultIntent().getStringExtra(AvatarModifyActivity.PARAM_AVATAR_URL);
        // The URL must point at an uploaded avatar file, whose path contains files/avatar-.
        assertTrue(url.contains("files/avatar-"));
        shadowOf(profile).receiveResult(openAvatar, AvatarModifyActivity.MODIFY_AVTAR_OK, shadowOf(avatar).getResultIntent());
        // Handing the result to the profile must lead to the server's user record holding the same
        // URL.
        await(() -> url.equals(user.avatar));
        assertEquals(url, user.avatar);
    }

    @Test
    public void genderPickedInTheSheetIsSent() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009303");
        UserInfoSetActivity profile = Robolectric.buildActivity(UserInfoSetActivity.class).setup().get();
        profile.findViewById(R.id.rl_gender).performClick();
        // The sheet is an InfoSelectDialogFragment added under the tag info.
        InfoSelectDialogFragment sheet = (InfoSelectDialogFragment) profile.getSupportFragmentManager().findFragmentByTag("info");
        RecyclerView options = sheet.getDialog().findViewById(R.id.rv_new_data);
        // Measuring and laying out the list by hand creates its rows, so getChildAt(1), the second
        // option, exists to be clicked.
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        options.getChildAt(1).performClick();
        sheet.getDialog().findViewById(R.id.tv_info_submit).performClick();
        // Submitting must show the choice on the profile at once, with no wait.
        assertEquals("女", ((TextView) profile.findViewById(R.id.tv_gender)).getText().toString());

        // A new profile screen reads the gender back from the server, which proves the choice was
        // sent and stored.
        UserInfoSetActivity reopened = Robolectric.buildActivity(UserInfoSetActivity.class).setup().get();
        await(() -> "女".contentEquals(((TextView) reopened.findViewById(R.id.tv_gender)).getText()));
        assertEquals("女", ((TextView) reopened.findViewById(R.id.tv_gender)).getText().toString());
    }

    @Test
    public void theOpenSheetIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009305");
        ActivityController<UserInfoSetActivity> profile = Robolectric.buildActivity(UserInfoSetActivity.class).setup();
        profile.get().findViewById(R.id.rl_gender).performClick();
        // recreate destroys and rebuilds the activity as a configuration change does; the fragment
        // manager must restore the sheet under the same tag, and it must be showing.
        profile.recreate();
        InfoSelectDialogFragment sheet = (InfoSelectDialogFragment) profile.get().getSupportFragmentManager().findFragmentByTag("info");
        assertTrue(sheet.getDialog().isShowing());
    }

    @Test
    public void aJobCodeTheAppDoesNotListLeavesTheProfileShown() throws Exception {
        Accounts.User user = SettingsTestSupport.signIn(RuntimeEnvironment.getApplication(), "13900009304");
        // A one-element array lets the callback set a flag the lambda can read, because captured
        // locals must be effectively final.
        boolean[] stored = {false};
        // Stores a job code the app does not list, straight through AMServer, before any screen
        // opens.
        AMServer.upDateUserProfile(new JSONObject().put("job", "designer"), new AMRetrofitCallback<Object>() {
            @Override
            public void success(Object data) {
                stored[0] = true;
            }

            @Override
            public void failed(int code, String msg) {
            }
        });
        await(() -> stored[0]);
        UserInfoSetActivity profile = Robolectric.buildActivity(UserInfoSetActivity.class).setup().get();
        TextView nickname = profile.findViewById(R.id.tv_nickname);
        // The profile must still load and show the nickname despite the unknown job.
        await(() -> user.nickname.contentEquals(nickname.getText()));
        assertEquals(user.nickname, nickname.getText().toString());
    }
}
