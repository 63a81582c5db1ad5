/*
 * Opens HaiPaiChatPagerActivity with an education assistant's bot data and waits until its chat
 * fragment, a HaiPaiChatGLMQuadeRioFragment, has a view. The page then shows GradeSelectDialog as
 * a child fragment. Picking 初二 (second year of junior high) in the dialog's grid posts the profile
 * update to edu-api, and the page's gradeText then shows that grade.
 */
package com.torrator.qingyan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.torrator.qingyan.R;
import com.torrator.qingyan.dialog.GradeSelectDialog;
import com.torrator.qingyan.home.quaderio.HaiPaiChatGLMQuadeRioFragment;
import com.torrator.qingyan.homepager.HaiPaiChatPagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** Chat page job: the education agent asks for the school grade and stores the one picked. */
@RunWith(RobolectricTestRunner.class)
public class ChatGradeTest {

    @Test
    public void pickedGradeIsStoredAndShown() throws Exception {
        StandInServer server = ChatTestSupport.signIn("13900000707");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HaiPaiChatPagerActivity.class)
                .putExtra("bot_data", "{\"assistant_id\":\"haipai-707\"}");
        HaiPaiChatPagerActivity activity = Robolectric.buildActivity(HaiPaiChatPagerActivity.class, intent).setup().get();
        // A one-slot array lets the await lambda keep the fragment it finds, since a lambda cannot
        // assign a local variable.
        HomeFragment[] chat = new HomeFragment[1];
        ChatTestSupport.await(() -> (chat[0] = ChatTestSupport.find(activity.getSupportFragmentManager())) != null
                && chat[0].getView() != null);
        HaiPaiChatGLMQuadeRioFragment page = (HaiPaiChatGLMQuadeRioFragment) chat[0];
        ChatTestSupport.await(() -> page.getChildFragmentManager().findFragmentByTag("GradeSelectDialog") != null);
        GradeSelectDialog dialog = (GradeSelectDialog) page.getChildFragmentManager().findFragmentByTag("GradeSelectDialog");
        ChatTestSupport.await(() -> dialog.getView() != null);

        GridView grades = dialog.getView().findViewById(R.id.gv_grade);
        int second = GradeSelectDialog.GRADES.indexOf("初二");
        // performItemClick needs the item's view, its position and its id. The position is looked
        // up in GRADES, so the test does not rely on the grade order, and the id is passed the
        // same value.
        grades.performItemClick(grades.getAdapter().getView(second, null, grades), second, second);
        // The server update and the shown grade are both waited for before asserting.
        ChatTestSupport.await(() -> server.requests().contains("POST edu-api/profile/update"));
        ChatTestSupport.await(() -> "初二".contentEquals(page.gradeText.getText()));
        assertEquals("初二", page.gradeText.getText().toString());
        assertTrue(server.requests().contains("POST edu-api/profile/update"));
    }
}
