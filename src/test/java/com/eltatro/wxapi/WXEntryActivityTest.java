/*
 * Checks that each WeChat callback entry under com.eltatro is declared exported in the manifest
 * and finishes as soon as it is created. The pay entry must also leave RESULT_CANCELED as its
 * result.
 */
package com.eltatro.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Starts the entry as WeChat does: by its name, through the manifest's declaration. */
    private Activity start(String name) throws Exception {
        Intent intent = new Intent().setClassName("com.eltatro", name);
        // resolveActivity gives null for a name the manifest does not declare, so a missing entry
        // fails here with a NullPointerException.
        ActivityInfo declared = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(declared.exported);
        Activity activity = Robolectric.buildActivity(Class.forName(declared.name).asSubclass(Activity.class), intent).setup().get();
        // setup() runs create, start and resume, so the entry must have called finish() by then.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void signInCallbackFinishes() throws Exception {
        start("com.eltatro.wxapi.WXEntryActivity");
    }

    @Test
    public void payCallbackAnswersUnpaidAndFinishes() throws Exception {
        assertEquals(Activity.RESULT_CANCELED, shadowOf(start("com.eltatro.wxapi.WXPayEntryActivity")).getResultCode());
    }
}
