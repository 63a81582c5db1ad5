package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrator.qingyan.home.quaderio.AIUQuadeRioFragment;
import com.torrator.qingyan.home.quaderio.QingYingQuadeRioFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The special agents' chat pages: an AIU role card from the community, the qingying video agent. */
@RunWith(RobolectricTestRunner.class)
public class ChatAgentsTest {

    @Test
    public void aiuCardOpensItsRole() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000811");
        HomeFragment chat = ChatTestSupport.openChat("aiu_community_prompt",
                "{\"assistant_id\":\"aiu-811\",\"title\":\"小艾\",\"avatar\":\"\",\"role_id\":7}");
        assertTrue(chat instanceof AIUQuadeRioFragment);
        ChatTestSupport.await(() -> chat.roleInfo != null);
        assertEquals("角色7", chat.roleInfo.name);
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
        assertTrue(ChatTestSupport.lastJs(chat), ChatTestSupport.lastJs(chat).contains("668d03b2e99d661ed3c32516"));
    }
}
