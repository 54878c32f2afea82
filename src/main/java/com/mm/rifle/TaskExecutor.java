/*
 * Runs background tasks one at a time, in the order they are submitted, on a single daemon thread
 * named rifle-task. A throwable from a task is first offered to the shared error handler, which
 * may absorb it.
 */
package com.mm.rifle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 后台任务执行器, 只有一个线程
 */
class TaskExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "rifle-task");
            // As a daemon, the thread never keeps the JVM from exiting while tasks are pending.
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile ErrorHandler errorHandler;

    public static void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    /**
     * A throwable from the task goes to the error handler; it is rethrown on the task thread when
     * there is no handler or the handler returns false.
     */
    public static void execute(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable throwable) {
                    // Read once into a local, so a concurrent setErrorHandler cannot swap the
                    // handler between the null check and the call.
                    ErrorHandler handler = errorHandler;
                    if (handler == null || !handler.handle(throwable)) {
                        // Rethrowing ends the worker thread; the executor starts a new thread for
                        // later tasks.
                        throw throwable;
                    }
                }
            }
        });
    }

    public interface ErrorHandler {
        /**
         * @return true when the throwable is handled
         */
        boolean handle(Throwable throwable);
    }
}
