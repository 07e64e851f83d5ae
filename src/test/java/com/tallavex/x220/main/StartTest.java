/*
 * Pins the splash delay between two looper advances: nothing may start after 2900 ms, and Login
 * must start after 3100 ms in total.
 */
package com.tallavex.x220.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // The splash shows for 3 s, then opens Login and closes itself
    @Test
    public void splashOpensLoginAfterThreeSeconds() {
        ScreenSplash splash = Robolectric.buildActivity(ScreenSplash.class).setup().get();
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        // getNextStartedActivity removes what it returns, so null here means nothing has been
        // started yet.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals(true, splash.isFinishing());
    }
}
