/*
 * Installs a recording logger before init, logs a 3000-character warning before and after init,
 * and then removes the logger to see where output goes. Each recorded line is the level, the tag
 * and the message, so the assertions compare whole strings.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The library's own messages go to the app's logger, or to android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {

    @Test
    public void messagesFollowPrintConsoleAndTheLogger() throws Exception {
        final List<String> lines = new ArrayList<>();
        Rifle.setLogger(new ICrashLog() {
            public void d(String tag, String msg) {
                lines.add("d " + tag + " " + msg);
            }

            public void i(String tag, String msg) {
                lines.add("i " + tag + " " + msg);
            }

            public void w(String tag, String msg) {
                lines.add("w " + tag + " " + msg);
            }

            public void e(String tag, String msg) {
                lines.add("e " + tag + " " + msg);
            }

            public void printError(String tag, Throwable throwable) {
                lines.add("error " + tag);
            }
        });
        // 3000 characters is long enough that the library adds a "log split" debug line after the
        // message.
        char[] big = new char[3000];
        java.util.Arrays.fill(big, 'x');
        String message = new String(big);

        // until init turns it on, console output is off
        Rifle.setUserId("too-early");
        RifleLog.w("app", message);
        // Nothing was recorded, so neither the early setUserId nor the warning reached the logger.
        assertEquals(0, lines.size());

        TestSupport.startServer(true);
        Rifle.init(RuntimeEnvironment.getApplication(), "demo", true);
        // Lets the tasks queued by init finish, so that their messages are cleared before
        // counting.
        TestSupport.drainTasks();
        lines.clear();
        RifleLog.w("app", message);
        // The full message arrives in one piece, followed by a separate debug line under the tag
        // Rifle.
        assertEquals(java.util.Arrays.asList("w app " + message, "d Rifle log split"), lines);
        // a message without args is written as it is, a literal % too
        RifleLog.d("app", "50% off");
        assertEquals("d app 50% off", lines.get(2));

        Rifle.setLogger(null);
        RifleLog.w("app", message);
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("Rifle");
        // With no logger, the split notice goes to android.util.Log under the tag Rifle, where
        // Robolectric's ShadowLog captures it, and the recording list stays at 3.
        assertEquals("log split", logged.get(logged.size() - 1).msg);
        assertEquals(3, lines.size());
    }
}
