/*
 * Process-wide dispatch points created once, when the class loads: a two-thread pool for
 * background work, a handler on the main looper, and two dedicated handler threads named cms and
 * report. Runnables posted to one handler thread run one after another in posting order,
 * independent of the other thread.
 */
package com.daldato.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskRunner {

    private static ExecutorService executor = null;
    private static Handler mainHandler = null;

    private static HandlerThread cmsThread = null;
    private static Handler cmsHandler = null;
    private static HandlerThread reportThread = null;
    private static Handler reportHandler = null;

    static {
        executor = Executors.newFixedThreadPool(2);
        // the main thread's handler, whichever thread loads this class first
        mainHandler = new Handler(Looper.getMainLooper());
        cmsThread = new HandlerThread("cms");
        // Each thread must be started before getLooper, which returns null for a thread that was
        // never started.
        cmsThread.start();
        cmsHandler = new Handler(cmsThread.getLooper());
        reportThread = new HandlerThread("report");
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());
    }

    public static Future submit(Runnable r) {
        return executor.submit(r);
    }

    public static void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    public static void postToCms(Runnable r) {
        cmsHandler.post(r);
    }

    public static void postToReport(Runnable r) {
        reportHandler.post(r);
    }

    public static Handler getCmsHandler() {
        return cmsHandler;
    }
}
