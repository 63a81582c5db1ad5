/*
 * Opens PointsConsumeModeActivity for a signed-in user, waits for the options loaded from
 * StandInServer, and checks which option is marked as current. It then taps an option the account
 * has not opened and checks that only a toast appears and that no switch request reaches the
 * server.
 */
package com.torrator.qingyan.setting;

import static com.torrator.qingyan.setting.SettingsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrator.qingyan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Points consumption mode (PointsConsumeModeActivity, from the Me tab): the user's mode as the server keeps it. */
@RunWith(RobolectricTestRunner.class)
public class PointsConsumeModeTest {

    @Test
    public void serverModeIsShownAndAnUnavailablePlanIsNotSwitchedTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsTestSupport.signIn(app, "13900009501");
        StandInServer server = StandInServer.shared();
        PointsConsumeModeActivity screen = Robolectric.buildActivity(PointsConsumeModeActivity.class).setup().get();
        TextView notice = screen.findViewById(R.id.noticeText);
        // The notice text is filled only after the mode arrives, so its prefix marks the moment
        // the option rows can be read.
        await(() -> notice.getText().toString().startsWith("选择对话时优先消耗的额度"));
        ViewGroup options = screen.findViewById(R.id.optionsLayout);
        View subscribe = options.getChildAt(0);
        // Rows are picked by position: index 0 is the subscription option checked by name below,
        // and index 2 is the plan this account lacks.
        View codingPlan = options.getChildAt(2);
        assertEquals("清言订阅积分", ((TextView) subscribe.findViewById(R.id.nameText)).getText().toString());
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.checkIcon).getVisibility());
        assertEquals(View.GONE, codingPlan.findViewById(R.id.checkIcon).getVisibility());

        codingPlan.findViewById(R.id.optionLayout).performClick();
        // The condition is never true, so this runs the main looper for the full 10 s, giving any
        // request or toast time to land.
        await(() -> false);
        assertEquals("未开通 GLM Coding Plan，暂不可用", ShadowToast.getTextOfLatestToast());
        // The switch path must be absent from the recorded requests, proving the tap sent nothing.
        assertFalse(server.requests().contains("POST mainchat-api/points/consume_mode/switch"));
    }
}
