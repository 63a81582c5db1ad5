/*
 * Tests the native side of an open chat page. Commands from the page are delivered through
 * ChatTestSupport.native_, or on a thread named JavaBridge where threading matters. Results are
 * read from started intents, the clipboard, toasts, the shadowed media player, the server's
 * records and the JavaScript the chat last ran. The wallet and reward tests go from the command to
 * an Alipay intent and back, where pausing and resuming the activity leads to the status check.
 * Other tests cover a file uploaded before a prompt, a gallery screenshot handed to the share
 * panel, the camera, the thumbs-down sheet, and hold-to-talk versus the call event.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.iflytek.cloud.RecognizerResult;
import com.torrator.qingyan.CustomCameraActivity;
import com.torrator.qingyan.ListItemModel;
import com.torrator.qingyan.R;
import com.torrator.qingyan.bean.UpFileBean;
import com.torrator.qingyan.core.widget.badge.RewardSuccessDialog;
import com.torrator.qingyan.setting.CWebviewActivity;
import com.torrator.qingyan.voice.VoiceFragment;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import app.audio.AndroidSoundPlayer;
import app.audio.SoundManager;
import app.util3.AppConfig;
import jsbridge.NativeCallUtil;
import server.ChatApi;
import server.PayApi;
import server.StandInServer;

/** Jobs on an open chat page: native commands from the page (the AI wallet among them), attaching a file, the camera and voice input. */
@RunWith(RobolectricTestRunner.class)
public class ChatNativeTest {

    /** Back from another app: the chat page pauses and resumes. */
    private static void returnTo(Activity activity) {
        // Pause comes before resume, as when the user leaves the app and comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    @Test
    public void theWalletIsSignedOnTheServersAlipayPageAndThePageToldOnReturn() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000708");
        // The account's id, matched below against the server's wallet records.
        String user = server.accounts.userOfPhone("13900000708").id;
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-708\"}");
        Activity activity = chat.getActivity();

        // the server's auth string goes to the Alipay SDK (its window shows; no Alipay app here, so it stops)
        ChatTestSupport.native_(chat, "ai_wallet_sign", "{\"assistant_id\":\"agent-708\"}");
        // The dialog is recognised by its class's package, since the test refers to no SDK class.
        ChatTestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().getClass().getName().startsWith("com.alipay.sdk."));
        assertTrue(ShadowDialog.getLatestDialog().getClass().getName().startsWith("com.alipay.sdk."));
        // The server recorded the wallet auth under a target id that belongs to this user, and
        // Alipay sends that key back as target_id. get() fails the test if no auth was recorded
        // for the user.
        String target = PayApi.WALLET_AUTHS.entrySet().stream().filter(e -> e.getValue().equals(user)).findFirst().get().getKey();

        // Alipay's answer when the user agrees, as the app reads it: the server's sign page opens in Alipay
        NativeCallUtil.bindAlipayAccount(activity, new JSONObject().put("auth_code", "code-708").put("target_id", target));
        // peek leaves the intent queued for the getNextStartedActivity call below.
        ChatTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // signOrderNo is the agreement number the app stored. The server's sign record must belong
        // to the same user, and the Alipay URL must carry it as external_agreement_no.
        String sign = AppConfig.getInstance().signOrderNo;
        assertEquals(user, PayApi.WALLET_SIGNS.get(sign).userId);
        Uri alipay = shadowOf(activity).getNextStartedActivity().getData();
        // The alipays scheme hands the URL to the Alipay app.
        assertEquals("alipays", alipay.getScheme());
        assertTrue(alipay.toString(), alipay.getQueryParameter("url").contains("external_agreement_no=" + sign));

        // back in the app: the sign's state is asked and the page told
        returnTo(activity);
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("ai_wallet_bind_notify"));
        assertTrue(server.requests().contains("POST payment-api/ai_wallet/sign_status"));
    }

    @Test
    public void aRewardGoesToAlipaysCashierPageAndStaysUnpaid() throws Exception {
        ChatTestSupport.signIn("13900000709");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-709\"}");
        Activity activity = chat.getActivity();

        ChatTestSupport.native_(chat, "ai_wallet_reward", "{\"assistant_id\":\"agent-709\",\"assistant_name\":\"写作搭子\"}");
        // The reward command shows a confirmation dialog, and btn_pos is its confirm button from
        // the core widget module's resources.
        ShadowDialog.getLatestDialog().findViewById(com.torrator.qingyan.core.widget.R.id.btn_pos).performClick();
        ChatTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent cashier = shadowOf(activity).getNextStartedActivity();
        // tradeOrderNumber links the server's reward record to the out_trade_no in the cashier
        // URL.
        String trade = RewardSuccessDialog.tradeOrderNumber;
        assertEquals("agent-709", PayApi.REWARDS.get(trade).assistantId);
        assertTrue(cashier.getDataString(), cashier.getDataString().contains("out_trade_no=" + trade));

        // back in the app: the reward's state is asked (Alipay has not paid it)
        returnTo(activity);
        // The toast 赞赏进行中 (reward in progress) shows because the server holds no payment for the
        // reward.
        ChatTestSupport.await(() -> "赞赏进行中".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("赞赏进行中", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCommandsAreActedOn() throws Exception {
        ChatTestSupport.signIn("13900000702");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-702\"}");
        Activity activity = chat.getActivity();

        // The clipboard receives value; toastText is only shown to the user.
        ChatTestSupport.native_(chat, "copy_to_clipboard", "{\"value\":\"答案文本\",\"toastText\":\"已复制\"}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("答案文本", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The URL and the title go to CWebviewActivity, but only the URL extra is checked.
        ChatTestSupport.native_(chat, "openWebviewWithTitle", "{\"url\":\"https://example.org/help\",\"title\":\"帮助\"}");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(CWebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/help", page.getStringExtra("url"));
    }

    @Test
    public void aSensitiveMessageReportedOnTheBridgeThreadHidesTheInputBar() throws Exception {
        ChatTestSupport.signIn("13900002401");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-2401\"}");
        // The report names this session, so the current session is set to match it.
        chat.currentSessionId = "session-2401";

        // A null result means the call threw nothing on the bridge thread; the input bar's
        // container must then be gone.
        assertNull(callOnTheBridgeThread(chat, "is_sensitive_msg", "{\"value\":true,\"sessionId\":\"session-2401\"}"));
        assertEquals(View.GONE, chat.agentContainer.getVisibility());
    }

    /** Calls the app the way the page does, on the WebView's bridge thread; returns what that threw. */
    static Throwable callOnTheBridgeThread(HomeFragment chat, String action, String param) throws InterruptedException {
        // Holds whatever the thread threw. It is read after join, which makes the thread's write
        // visible here.
        Throwable[] thrown = new Throwable[1];
        // The thread is named JavaBridge, after the thread on which WebView calls JavaScript
        // interfaces. Because the call runs off the main thread, the app has to post any view
        // change it makes to the main looper.
        Thread bridge = new Thread(() -> {
            try {
                chat.callNative(action, param);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        }, "JavaBridge");
        bridge.start();
        bridge.join();
        // Runs what the call posted to the main looper, so UI changes can be checked right after.
        shadowOf(Looper.getMainLooper()).idle();
        return thrown[0];
    }

    @Test
    public void theMaskThePageShowsAndRemovesOnTheBridgeThreadChangesOnTheUiThread() throws Exception {
        ChatTestSupport.signIn("13900002601");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-2601\"}");

        // show_llj_mask makes maskView visible, and remove_status_bar_mask makes it gone; each
        // comes from the bridge thread.
        for (String action : new String[]{"show_llj_mask", "remove_status_bar_mask"}) {
            assertNull(callOnTheBridgeThread(chat, action, "{}"));
            assertEquals(action.startsWith("show") ? View.VISIBLE : View.GONE, chat.maskView.getVisibility());
        }
    }

    @Test
    public void audioThePageStopsWhileItLoadsDoesNotStart() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000731");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-731\"}");
        String answer = server.baseUrl() + "files/answer-731.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(answer), new ShadowMediaPlayer.MediaInfo(5000, 300)); // loads in 300 ms

        // Stop arrives before the 300 ms preparation ends. After 500 ms of looper time the
        // prepared player still must not be playing.
        ChatTestSupport.native_(chat, "play_online_audio", "{\"url\":\"" + answer + "\"}");
        ChatTestSupport.native_(chat, "stop_online_audio", "{}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(((AndroidSoundPlayer) SoundManager.getSharedManager().player).mediaPlayer.isPlaying());
    }

    @Test
    public void audioThePagePlaysInTurnIsAllStopped() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000732");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-732\"}");
        String first = server.baseUrl() + "files/answer-732a.mp3", second = server.baseUrl() + "files/answer-732b.mp3";
        // Preparation takes 0 ms, so each file starts playing as soon as it is asked for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second), new ShadowMediaPlayer.MediaInfo(5000, 0));

        ChatTestSupport.native_(chat, "play_online_audio", "{\"url\":\"" + first + "\"}");
        // The player that started the first file; after the second play and the stop, it must not
        // be playing.
        AndroidSoundPlayer playing = (AndroidSoundPlayer) SoundManager.getSharedManager().player;
        assertTrue(playing.mediaPlayer.isPlaying());
        ChatTestSupport.native_(chat, "play_online_audio", "{\"url\":\"" + second + "\"}");
        ChatTestSupport.native_(chat, "stop_online_audio", "{}");
        assertFalse(playing.mediaPlayer.isPlaying());
    }

    @Test
    public void thumbsDownSheetSendsTheReasonAndCommentAndThanks() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000720");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-720\"}");

        // detail_trample opens the negative feedback sheet for message msg-720.
        ChatTestSupport.native_(chat, "detail_trample", "{\"id\":\"msg-720\"}");
        View sheet = chat.getChildFragmentManager().findFragmentByTag("NegativeFeedbackDialogNewFragment").getView();
        assertTrue(sheet.isShown());
        // This reason is recorded as 内容有误 (content is wrong), and that value is checked in the
        // server's record below.
        sheet.findViewById(R.id.rb_reason_wrong).performClick();
        ((EditText) sheet.findViewById(R.id.et_feedback_content)).setText("数字算错了");
        sheet.findViewById(R.id.tv_feedback_submit).performClick();
        ChatTestSupport.await(() -> "感谢你的反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("感谢你的反馈", ShadowToast.getTextOfLatestToast());
        // The first feedback entry the server stored for this account.
        Map<String, Object> sent = ChatApi.feedbackOf(server.accounts.userOfPhone("13900000720")).get(0);
        assertEquals("msg-720", sent.get("message_id"));
        assertEquals("内容有误", sent.get("reason"));
        assertEquals("数字算错了", sent.get("content"));
    }

    @Test
    public void pickedFileIsUploadedAndSentWithTheQuestion() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000703");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-703\"}");
        Activity activity = chat.getActivity();
        // A small file with a PDF header in the cache dir. Docs.install gives the URI that the
        // picker's result hands back.
        File pdf = new File(activity.getCacheDir(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4 chat upload".getBytes());
        }

        // llFile starts the system content picker for a result, which the test answers with
        // receiveResult.
        chat.fileOperateLayout.findViewById(R.id.llFile).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(ChatTestSupport.Docs.install(pdf)));
        ChatTestSupport.await(() -> chat.uploadFileManager.hasUploadedFile());
        assertTrue(server.requests().contains("POST productivity-api/file/chat_upload"));
        List<UpFileBean> files = chat.uploadFileManager.getAllData();
        assertEquals("report.pdf", files.get(0).fileName);
        // The URL the server gave the upload, which must appear in the page call.
        String url = files.get(0).onlinePath;

        // The prompt goes to the page together with the uploaded file. The page call is recognised
        // by searchImg and must contain the prompt, the file name and the file's URL.
        chat.sendPrompt("总结这份文件");
        // While polling, an exception from lastJs counts as not ready yet.
        ChatTestSupport.await(() -> {
            try {
                return ChatTestSupport.lastJs(chat).contains("searchImg");
            } catch (Exception e) {
                return false;
            }
        });
        String js = ChatTestSupport.lastJs(chat);
        assertTrue(js, js.contains("总结这份文件") && js.contains("report.pdf") && js.contains(url));
    }

    @Test
    public void screenshotIsSharedWhenThePageAsks() throws Exception {
        ChatTestSupport.signIn("13900000707");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-707\"}");
        Activity activity = chat.getActivity();

        // Share mode shows the agent name and the share title as the keyboard hint. After clicking
        // the name and 300 ms of looper time, both are hidden.
        ChatTestSupport.native_(chat, "current_share_status", "{\"value\":\"1\"}");
        assertEquals(View.VISIBLE, chat.agentNameText.getVisibility());
        assertEquals(activity.getString(R.string.share_title), chat.keyboardHintView.getText().toString());
        chat.agentNameText.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, chat.agentNameText.getVisibility());
        assertEquals(View.GONE, chat.keyboardHintView.getVisibility());

        // A screenshot lands in the gallery; the app hands it to the page, and the page asks to share it.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        ChatTestSupport.Gallery.shot = new File(activity.getCacheDir(), "Screenshot_1.png");
        try (FileOutputStream out = new FileOutputStream(ChatTestSupport.Gallery.shot)) {
            Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatTestSupport.Gallery.install();
        // A change to image 1 under the external images URI is reported. The chat stores that URI
        // in lastScreenshotUri and tells the page about the screenshot.
        activity.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), null);
        ChatTestSupport.await(() -> chat.lastScreenshotUri != null);
        assertTrue(ChatTestSupport.lastJs(chat).contains("screenshot"));

        ChatTestSupport.native_(chat, "share_screenshot", "{\"qrCode\":\"https://example.org/s/1\"}");
        ChatTestSupport.await(() -> chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment") != null);
        AgentManagerDialogFragment panel = (AgentManagerDialogFragment) chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment");
        assertTrue(panel.getDialog().isShowing());
        // The share panel receives the same screenshot URI the chat stored.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), panel.screenshotUri);
    }

    @Test
    public void screenshotShareOpensWhenTheAgentNameComesBackEmpty() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900001904");
        StandInServer.Handler cards = server.handler("POST", "share-api/short/assistant_card");
        server.post("share-api/short/assistant_card", call -> null); // the name request succeeds with no result
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-1904\"}");
        chat.lastScreenshotUri = Uri.fromFile(new File(chat.getActivity().getCacheDir(), "Screenshot_2.png")); // a screenshot was taken

        ChatTestSupport.native_(chat, "share_screenshot", "{\"qrCode\":\"https://example.org/s/2\"}");
        ChatTestSupport.await(() -> server.requests().contains("POST share-api/short/assistant_card"));
        // Nothing signals that the empty answer has been handled, so the test waits one more
        // second of wall time before it restores the handler and checks the panel.
        long answered = System.currentTimeMillis() + 1000;
        ChatTestSupport.await(() -> System.currentTimeMillis() > answered);
        server.post("share-api/short/assistant_card", cards); // answered: the other tests get cards again
        AgentManagerDialogFragment panel = (AgentManagerDialogFragment) chat.getChildFragmentManager().findFragmentByTag("QuadeRioShareDialogFragment");
        assertTrue(panel.getDialog().isShowing());
        // The answer carried no name, so agentName stays null while the panel still opens.
        assertNull(panel.agentName);
    }

    @Test
    public void pageOpensTheCameraForTheAgent() throws Exception {
        ChatTestSupport.signIn("13900001901");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-1901\"}");
        Activity activity = chat.getActivity();
        // With the camera granted, open_custom_camera starts CustomCameraActivity for a result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ChatTestSupport.native_(chat, "open_custom_camera", "{\"edu_source\":\"photo_question\"}");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CustomCameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("agent-1901", camera.getStringExtra("param_agent_id"));
        // edu_source photo_question leads to the permission explanation 拍照解题 (solve by photo).
        assertEquals("拍照解题", camera.getStringExtra("permission_details"));
    }

    @Test
    public void pageScanTypeReachesTheCamerasQuestionSplit() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900001903");
        String[] scanType = new String[1];
        // The handler notes scanType and then answers with an error, so the flow ends after the
        // request.
        server.post("chatglm/live-chat-api/question_split", call -> { // notes the scanType the camera sends
            scanType[0] = call.field("scanType");
            throw new StandInServer.ApiError(10002, "no question found");
        });
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-1903\"}");
        Activity activity = chat.getActivity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");

        ChatTestSupport.native_(chat, "open_custom_camera", "{\"edu_source\":\"english_write_req\",\"scanType\":\"multi\"}");
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        File photo = new File(activity.getCacheDir(), "essay.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ivAlbum picks from the album. The photo file returned as its result makes the camera
        // send the question-split request that carries the page's scanType.
        camera.findViewById(R.id.ivAlbum).performClick();
        Intent album = shadowOf(camera).getNextStartedActivity();
        shadowOf(camera).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ChatTestSupport.await(() -> scanType[0] != null);
        assertEquals("multi", scanType[0]);
    }

    @Test
    public void holdToTalkSendsTheSpokenText() throws Exception {
        ChatTestSupport.signIn("13900001902");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatTestSupport.goOnline();
        AppConfig.getInstance().setInputMode(app, 1); // voice was the last input used
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-1902\"}");

        // The touch is held down for 500 ms of looper time before the voice fragment is awaited.
        chat.layoutPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        VoiceFragment[] voice = new VoiceFragment[1];
        ChatTestSupport.await(() -> (voice[0] = (VoiceFragment) chat.getParentFragment().getChildFragmentManager()
                .findFragmentByTag("voice")) != null && voice[0].viewModel.isListening());
        // The recognizer's result is fed straight to its listener as iFlytek JSON: one segment
        // marked last (ls true) holding the words, with isLast true.
        voice[0].viewModel.recognizerListener.onResult(new RecognizerResult(
                "{\"sn\":1,\"ls\":true,\"pgs\":\"apd\",\"ws\":[{\"cw\":[{\"w\":\"明天天气怎么样\"}]}]}"), true);
        // Releasing the touch ends the hold, and the recognised text then reaches the page's
        // JavaScript.
        chat.layoutPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("明天天气怎么样"));
        assertTrue(ChatTestSupport.lastJs(chat), ChatTestSupport.lastJs(chat).contains("明天天气怎么样"));
    }

    @Test
    public void theCallEventStartsACallAndAMicGrantAfterHoldToTalkDoesNot() throws Exception {
        ChatTestSupport.signIn("13900002901");
        Application app = RuntimeEnvironment.getApplication();
        ChatTestSupport.goOnline();
        AppConfig.getInstance().setInputMode(app, 1);
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-2901\"}");
        Activity activity = chat.getActivity();
        String[] mic = {Manifest.permission.RECORD_AUDIO};

        // hold-to-talk without the microphone, then the grant: no call
        assertTrue(chat.layoutPanel.isShown());
        // Without RECORD_AUDIO the hold asks for it, which Robolectric records as a started
        // activity with the request-permissions action.
        chat.layoutPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        chat.layoutPanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(mic);
        // The grant arrives through the fragment's permission callback, and no activity, a call
        // included, may start from it.
        chat.onRequestPermissionsResult(1002, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the page's call event with the microphone granted: the call starts, no voice input opens
        EventBus.getDefault().post(new ListItemModel("enter_voice_call_panel"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.torrator.qingyan.call.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(chat.getParentFragment().getChildFragmentManager().findFragmentByTag("voice"));
    }
}
