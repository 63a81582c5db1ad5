/*
 * Tests two MobPushManager paths under Robolectric with a plain Application. initPush runs from a
 * cleared start flag, and the main looper is drained so its posted work finishes; it must leave a
 * non-empty push id in AppConfig. parseNotificationIntent reads the "pushData" extra of a tapped
 * notification and keeps its action in the payload.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util3.AppConfig;
import app.util3.AppContext;

/** MobPush: registration at start, the notification tap's payload that RouterActivity hands on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobPushManagerTest {

    @Test
    public void initPushSavesTheRegistrationIdSentAtLogin() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // sInitialized is a static field, so clearing it keeps this test from depending on whether
        // another test already ran initPush.
        MobPushManager.sInitialized = false;

        MobPushManager.initPush(app);
        // Drains work that initPush posted to the main looper, so the push id is read only after
        // it has run.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppConfig.getInstance().getPushId(app).isEmpty());
    }

    @Test
    public void notificationTapGivesThePushDataWithAnAction() throws Exception {
        String pushData = new JSONObject().put("action", "open_conversation").put("params", "{\"conversation_id\":\"c1\"}").toString();

        MobPushManager.ParsedPush tap = MobPushManager.parseNotificationIntent(new Intent().putExtra("pushData", pushData));
        // This JSON has params but no action: a ParsedPush still comes back, but with a null
        // payload.
        MobPushManager.ParsedPush noAction = MobPushManager.parseNotificationIntent(new Intent().putExtra("pushData", "{\"params\":\"{}\"}"));

        assertEquals("open_conversation", new JSONObject(tap.payload).getString("action"));
        assertNull(noAction.payload);
        // An intent without a "pushData" extra gives no ParsedPush at all.
        assertNull(MobPushManager.parseNotificationIntent(new Intent(Intent.ACTION_VIEW)));
    }
}
