/*
 * Opens HomeFragment chat pages through ChatTestSupport, each from a launch key and a JSON extra,
 * and checks how each opens. An AIU card becomes an AIUQuadeRioFragment that fetches its role by
 * id. The qingying agent becomes a QingYingQuadeRioFragment. A history entry opens one
 * conversation at one message. A location request from the page goes through the runtime
 * permission and back to the page as JavaScript. Results are read from fragment fields, the
 * server's request log and the last script sent to the web view.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.torrator.qingyan.home.quaderio.AIUQuadeRioFragment;
import com.torrator.qingyan.home.quaderio.QingYingQuadeRioFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import server.StandInServer;

/** The special agents' chat pages: an AIU role card from the community, the qingying video agent, a conversation opened from the history at a message, the page's location. */
@RunWith(RobolectricTestRunner.class)
public class ChatAgentsTest {

    @Test
    public void aiuCardOpensItsRole() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000811");
        // role_id 7 in the JSON extra is what selects the role fetched below.
        HomeFragment chat = ChatTestSupport.openChat("aiu_community_prompt",
                "{\"assistant_id\":\"aiu-811\",\"title\":\"小艾\",\"avatar\":\"\",\"role_id\":7}");
        assertTrue(chat instanceof AIUQuadeRioFragment);
        // roleInfo is filled after the server answers, so it is awaited rather than read at once.
        ChatTestSupport.await(() -> chat.roleInfo != null);
        assertEquals("角色7", chat.roleInfo.name);
        // The role id from the extra ends up in the request path: role_id 7 gives "GET
        // feed-api/aiu/info/7".
        assertTrue(server.requests().contains("GET feed-api/aiu/info/7"));
    }

    @Test
    public void qingyingAgentOpensItsPage() throws Exception {
        ChatTestSupport.signIn("13900000812");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot",
                "{\"assistant_id\":\"668d03b2e99d661ed3c32516\",\"name\":\"清影\"}");
        assertTrue(chat instanceof QingYingQuadeRioFragment);
        assertEquals("qingying", chat.defaultAgent);
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("668d03b2e99d661ed3c32516"));
        // Passing the script as the assertion message shows what was actually sent if the check
        // fails.
        assertTrue(ChatTestSupport.lastJs(chat), ChatTestSupport.lastJs(chat).contains("668d03b2e99d661ed3c32516"));
    }

    @Test
    public void historyOpensTheConversationUnderTheAgentsTitle() throws Exception {
        ChatTestSupport.signIn("13900000813");
        // as a web page's conversation_detail (a search result) opens it, at one message
        HomeFragment chat = ChatTestSupport.openChat("history_record_to_bot_details",
                "{\"id\":\"s-813\",\"assistant_id\":\"agent-813\",\"log_id\":\"m-813\",\"navigate_from\":\"native\"}");
        // This is the exact JavaScript argument expected. id and log_id come from the extra and
        // isUnRead is false, while assistant_id and navigate_from do not appear in it.
        String open = "'getDetailById', '{\"id\":\"s-813\",\"isUnRead\":false,\"log_id\":\"m-813\"}'";
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains(open));
        assertTrue(ChatTestSupport.lastJs(chat), ChatTestSupport.lastJs(chat).contains(open));
        assertTrue(chat.headerText.isShown());
        // The header title is built from the assistant id, "智能体 " followed by "agent-813".
        assertEquals("智能体 agent-813", chat.headerText.getText().toString());
    }

    @Test
    public void pageGetsTheLocationOnceAllowed() throws Exception {
        ChatTestSupport.signIn("13900000814");
        HomeFragment chat = ChatTestSupport.openChat("from_tool_center_to_bot", "{\"assistant_id\":\"agent-814\"}");
        Activity activity = chat.getActivity();
        // the page's search box asks where the user is
        ChatTestSupport.native_(chat, "hide_toolbar_show_searchbox", "");
        // get_location makes the page ask for a runtime permission. The request recorded by the
        // shadow activity is read back next.
        ChatTestSupport.native_(chat, "get_location", "");
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertTrue(ask != null && Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // the user allows it, and the device finds where it is
        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        // The GPS provider is enabled before the permission result arrives, so the location lookup
        // started by that result finds a provider.
        LocationManager gps = activity.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric does not call back for the granted request, so the result is delivered by
        // hand. 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        // The simulated fix is delivered to the location listeners. Its coordinates must reach the
        // page in a setLocation call.
        shadowOf(gps).simulateLocation(here);
        ChatTestSupport.await(() -> ChatTestSupport.lastJs(chat).contains("setLocation"));
        String js = ChatTestSupport.lastJs(chat);
        // The coordinates are expected in JSON form, for example "latitude":39.9, not as a bare
        // number in the call.
        assertTrue(js, js.contains("setLocation") && js.contains("\"latitude\":39.9") && js.contains("\"longitude\":116.4"));
    }
}
