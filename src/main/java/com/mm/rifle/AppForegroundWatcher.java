/*
 * Counts started activities to tell when the app leaves the foreground and when it comes back.
 * When the count drops to zero, a runnable is posted on the main looper with a 30-second delay. If
 * no activity starts before it runs, it sets a flag, and the next return to the foreground calls
 * CrashUploader.reportCodeStart once and clears that flag. A return within 30 seconds removes the
 * pending runnable, so nothing is reported. All state lives in the anonymous callbacks object and
 * is used only from lifecycle callbacks and the main-looper handler.
 */
package com.mm.rifle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * 监听应用前后台切换，在后台停留超过 30 秒后再回到前台时重新上报启动
 */

public class AppForegroundWatcher {

    public static void registerLifecycleCallbacks(Context context) {
        // The cast needs the application context to be an Application instance, otherwise it
        // throws ClassCastException.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Started minus stopped activities across the whole app; 0 means no activity is
            // visible.
            private int activityCount;
            private Handler handler = new Handler(Looper.getMainLooper());
            private boolean timerPending;
            private boolean rebootDetected;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityCount++;
                if (activityCount == 1) {
                    // enter the app
                    RifleLog.logInfoTagged("enter app");
                    if (timerPending) {
                        // Coming back before the 30 seconds end cancels the check, so a short trip
                        // to the background never triggers a new start report.
                        handler.removeCallbacks(rebootCheckRunnable);
                    }

                    // Set only by rebootCheckRunnable, so a report happens only after a background
                    // stay of at least 30 seconds.
                    if (rebootDetected) {
                        rebootDetected = false;
                        CrashUploader.reportCodeStart();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                if (activityCount == 0) {
                    //exit the app
                    RifleLog.logInfoTagged("exit app");
                    if (timerPending) {
                        // Drops any earlier timer so that at most one check is queued at a time.
                        handler.removeCallbacks(rebootCheckRunnable);
                    }
                    timerPending = true;
                    // 30000 ms is the 30-second background threshold.
                    handler.postDelayed(rebootCheckRunnable, 30000);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            // Initialized when the callbacks object is built, before any lifecycle callback can
            // use it.
            private Runnable rebootCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    RifleLog.logInfoTagged("report code reboot next enter app");
                    timerPending = false;
                    rebootDetected = true;
                }
            };
        });
    }
}
