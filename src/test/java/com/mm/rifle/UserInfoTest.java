/*
 * Checks how user facts reach the crash data. An id and a key set before init leave CrashInfo's
 * JSON untouched. Those set after init end up in the basic.json of the uploaded crash.
 * CrashInfo.putUserAttribute cuts keys and values to length, stops at 50 attributes and keeps each
 * key's first type; with console printing on it throws instead of cutting.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CrashServer;

/** The user's facts end up in the crash report. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void userIdAndKeysReachTheUploadedReport() throws Exception {
        CrashServer server = TestSupport.startServer(true);
        Rifle.setUserId("too-early");
        Rifle.putUserKeyValue("early", "x");
        // Calls made before init must not reach Config.crashInfo.json, so neither field exists
        // yet.
        assertFalse(Config.crashInfo.json.has("userId") || Config.crashInfo.json.has("userAttributes"));

        Rifle.init(RuntimeEnvironment.getApplication(), "demo", true);
        TestSupport.drainTasks();
        // A blank id is stored as "unknown" rather than as the spaces given.
        Rifle.setUserId("  ");
        assertEquals("unknown", Config.crashInfo.json.getString("userId"));
        Rifle.setUserId("u-1");
        Rifle.putUserKeyValue("plan", "pro");
        Rifle.putUserKeyValue("level", 3);
        // The crash runs on its own thread, and waitFor then polls until the server holds the zip,
        // because the upload can still be running when that thread ends.
        TestSupport.crashOnThread("crashing-thread");

        TestSupport.waitFor(() -> server.crashes().size() == 1);
        JSONObject basic = TestSupport.basicJson(server.crashes().get(0));
        assertEquals("u-1", basic.getString("userId"));
        JSONObject attributes = basic.getJSONObject("userAttributes");
        // Only plan and level are present, so the "early" key set before init was not carried
        // over.
        assertEquals(2, attributes.length());
        assertEquals("pro", attributes.getString("plan"));
        assertEquals(3, attributes.getInt("level"));
    }

    private static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    public void attributesAreLimitedAndKeepTheirType() throws Exception {
        // With console printing off, limit breaches are cut down instead of thrown, which the last
        // assert contrasts.
        Config.printConsole = false;
        CrashInfo info = new CrashInfo();
        // A 101-char key and a 501-char value are cut to 100 and 500 chars, as the first assert
        // below reads back.
        info.putUserAttribute(repeat('k', 101), repeat('v', 501));
        info.putUserAttribute("n", 1);
        info.putUserAttribute("n", 2);
        // Once n holds a number, a string for it throws; the repeated number is accepted, yet n
        // still reads 1 below, so the first value is kept.
        assertThrows(RuntimeException.class, () -> info.putUserAttribute("n", "text"));
        info.putUserAttribute("s", "a");
        assertThrows(RuntimeException.class, () -> info.putUserAttribute("s", 1));
        // These 60 keys go past the limit: the long key, n and s already take 3 places, so only
        // key0 to key46 fit and the count stays at 50.
        for (int i = 0; i < 60; i++) {
            info.putUserAttribute("key" + i, i);
        }

        JSONObject attributes = info.json.getJSONObject("userAttributes");
        assertEquals(repeat('v', 500), attributes.getString(repeat('k', 100)));
        assertEquals(1, attributes.getInt("n"));
        assertEquals(50, attributes.length());

        // with console output on, a limit breach throws instead of truncating
        Config.printConsole = true;
        // The same 101-char key now throws IllegalArgumentException instead of being cut to 100
        // chars.
        assertThrows(IllegalArgumentException.class, () -> new CrashInfo().putUserAttribute(repeat('k', 101), 1));
    }
}
