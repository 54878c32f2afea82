/*
 * Plants an earlier run and starts a server whose crashes folder is a plain file, so every upload
 * gets 10001. All networks are then removed so that init uploads nothing. Adding a connected Wi-Fi
 * network and broadcasting CONNECTIVITY_ACTION should then start the pending scan, whose uploads
 * all fail.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.CrashServer;

/** Pending crashes offline: nothing is sent until the network is back; failed uploads keep their zips. */
@RunWith(RobolectricTestRunner.class)
public class PendingCrashOfflineTest {

    @Test
    public void scanWaitsForTheNetworkAndKeepsZipsThatFail() throws Exception {
        CrashServer server = TestSupport.startServer(false);
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.plantEarlierRun(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network the scan at init must not reach the server, which the zero request count
        // after drainTasks checks.
        shadowOf(cm).clearAllNetworks();
        TestSupport.Events events = new TestSupport.Events();

        Rifle.init(app, "demo", true, new UserStrategy.Builder().crashCallback(events).build());
        TestSupport.drainTasks();
        assertEquals(0, server.crashRequests());

        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so it is idled first; drainTasks
        // then waits for whatever work the receiver queued on the task thread.
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.drainTasks();

        // One REBOOT_FAILED for the authorized folder and two UPLOAD_ZIP_FAILED events are
        // expected, with no success callback at all.
        assertEquals(Arrays.asList("REBOOT_FAILED", "UPLOAD_ZIP_FAILED", "UPLOAD_ZIP_FAILED"), events.list);
        assertEquals(6, server.crashRequests());
        // Two entries remain in zip/ after the failed uploads, where PendingCrashTest expects zip/
        // to end empty after successful ones.
        assertEquals(2, CrashUtils.getZipDir().list().length);
    }
}
