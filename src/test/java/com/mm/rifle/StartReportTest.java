/*
 * Checks the start reports Rifle sends to the server. One is sent right after init, and its JSON
 * carries the app id, the strategy's version name, platform 1 and the Secure ANDROID_ID as
 * deviceId. Another is sent only after the app has stayed in the background for more than 30
 * seconds. backgroundFor is shared with NonMainProcessTest.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.CrashServer;

/** A start report at init, and another after more than 30 s in the background. */
@RunWith(RobolectricTestRunner.class)
public class StartReportTest {

    /** Leaves the app for the given time, then comes back. */
    static void backgroundFor(ActivityController<Activity> activity, int seconds) throws Exception {
        // Pausing and stopping the only activity puts the app in the background.
        activity.pause().stop();
        // idleFor moves the main looper's clock ahead by the given time, so the time away is
        // simulated rather than waited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        activity.restart().resume();
        // Waits for the task thread so that a report queued when the app comes back has reached
        // the server before the caller counts.
        TestSupport.drainTasks();
    }

    @Test
    public void startIsReportedAtInitAndAfterThirtySecondsAway() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        Application app = RuntimeEnvironment.getApplication();
        // Setting ANDROID_ID before init makes the deviceId in the report known to the test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        Rifle.init(app, "demo", true, new UserStrategy.Builder().versionName("2.0").build());
        TestSupport.drainTasks();

        assertEquals(1, server.starts().size());
        JSONObject report = new JSONObject(server.starts().get(0));
        assertEquals("demo", report.getString("appid"));
        assertEquals("2.0", report.getString("appVersion"));
        assertEquals(1, report.getInt("platform"));
        assertEquals("device-1", report.getString("deviceId"));

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // 29 seconds away is under the limit and sends nothing; the following 31 seconds go past
        // it and send the second report.
        backgroundFor(activity, 29);
        assertEquals(1, server.starts().size());
        backgroundFor(activity, 31);
        assertEquals(2, server.starts().size());
    }
}
