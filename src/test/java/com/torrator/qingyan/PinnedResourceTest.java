package com.torrator.qingyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource numbers of the first commit's R pieces are the numbers the app runs with (public.xml). */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceTest {

    @Test
    public void pinnedNumbersNameTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2131230819, R.drawable.agreen_btn);
        assertNotNull(context.getDrawable(2131230819));
        assertEquals("agreen_btn", context.getResources().getResourceEntryName(2131230819));
        // a sub-package's R names the same resource by the same number
        assertEquals(R.drawable.agreen_btn, com.torrator.qingyan.common.R.drawable.agreen_btn);
    }
}
