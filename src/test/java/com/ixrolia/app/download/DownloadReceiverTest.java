/*
 * Runs the dianxin.DOWNLOAD broadcast end to end against a LoopbackFileServer: the receiver starts
 * the download service, the service shows an ongoing progress notification whose tap opens
 * DownloadProgressActivity, and the file is then offered for install and reported. The server's
 * gate latch is created before each download and counted down by the test to release the transfer,
 * so the screen and the notification can be checked while the download is in flight. The
 * broadcasts are handed to the receiver by deliver, and waitFor polls for results that other
 * threads produce. Separate tests cover cancel, failure, missing storage, and pause then resume.
 */
package com.ixrolia.app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.daldato.downloadmgr.LoopbackFileServer.runStartedService;
import static com.daldato.downloadmgr.LoopbackFileServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.daldato.downloadmgr.DownloadRecords;
import com.daldato.downloadmgr.LoopbackFileServer;
import com.ixrolia.app.R;
import com.ixrolia.backend.DXBackendConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/** The dianxin.DOWNLOAD broadcast downloads with notifications and the progress screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    private LoopbackFileServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackFileServer();
        app = RuntimeEnvironment.getApplication();
        // All backend URLs point at the loopback server, so downloads and stats reports go to it.
        DXBackendConfig.initBackends(server.url("/"));
        // Storage is reported mounted by default; the no-storage test overrides this to check that
        // the download is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Stops the loopback server after each test, even a failing one.
        server.stop();
    }

    /**
     * Robolectric registers the manifest's receivers without their data filters, so a broadcast
     * with a URI (http:, package:) matches none; it is handed to the manifest's receiver here.
     */
    static void deliver(Application app, Intent intent) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Only a DownloadReceiver whose filter has the intent's action gets it; the first such
            // receiver wins.
            if (w.broadcastReceiver instanceof DownloadReceiver && w.intentFilter.hasAction(intent.getAction())) {
                w.broadcastReceiver.onReceive(app, intent);
                return;
            }
        }
        // Failing loudly here shows that no DownloadReceiver in the manifest handles the action.
        throw new AssertionError("no receiver for " + intent);
    }

    private Notification progressNotification(final String url) throws Exception {
        // Polls until a notification with a custom contentView opens the screen for this URL, so
        // other notifications are skipped.
        return waitFor(new Callable<Notification>() {
            public Notification call() {
                for (Notification n : shadowOf((NotificationManager) app
                        .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    Intent screen = shadowOf(n.contentIntent).getSavedIntent();
                    if (n.contentView != null && url.equals(screen.getDataString())) {
                        return n;
                    }
                }
                return null;
            }
        });
    }

    private ActivityController<DownloadProgressActivity> startDownloadAndOpenScreen(String url)
            throws Exception {
        // A fresh latch per download lets the test check progress before counting it down.
        server.gate = new CountDownLatch(1);
        deliver(app, new Intent("android.intent.action.dianxin.DOWNLOAD", Uri.parse(url))
                .setPackage(app.getPackageName()).putExtra("has_permission", true));
        // The receiver only starts the service; runStartedService runs it so the transfer begins.
        runStartedService(app);
        Notification progress = progressNotification(url);
        // The ongoing flag marks the progress notification, as opposed to the auto-cancel one
        // posted when the download completes.
        assertEquals(Notification.FLAG_ONGOING_EVENT, progress.flags & Notification.FLAG_ONGOING_EVENT);
        Intent screen = shadowOf(progress.contentIntent).getSavedIntent();
        assertEquals(DownloadProgressActivity.class.getName(), screen.getComponent().getClassName());
        // The screen is built from the notification's own tap intent, so it gets the same URL as
        // its data.
        return Robolectric.buildActivity(DownloadProgressActivity.class, screen).setup();
    }

    @Test
    public void downloadBroadcastFetchesShowsProgressThenOffersInstallAndReports() throws Exception {
        final String url = server.url("/files/app.apk");
        ActivityController<DownloadProgressActivity> screen = startDownloadAndOpenScreen(url);
        TextView title = (TextView) screen.get().findViewById(R.id.ly_dp_title);
        assertEquals(app.getString(R.string.ixrolia_download_progress_title), title.getText().toString());

        // Releasing the gate lets the transfer finish.
        server.gate.countDown();
        Intent install = waitFor(new Callable<Intent>() {
            public Intent call() {
                Intent i = shadowOf(app).getNextStartedActivity();
                // getNextStartedActivity removes each intent it returns, so non-VIEW starts are
                // dropped and polling goes on.
                return i == null || !Intent.ACTION_VIEW.equals(i.getAction()) ? null : i;
            }
        });
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The saved APK must match the served bytes exactly.
        assertArrayEquals(server.body, Files.readAllBytes(apk.toPath()));
        // The records map the URL to the saved path, used later to find the finished file.
        assertEquals(apk.getPath(), DownloadRecords.getInstance().getFilePathByUrl(url));
        assertTrue(apk.getPath().contains("/.dxhome/cache/apks/"));
        // the finished download closes the progress screen and its notification
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
        // The progress notification is gone once the download has finished.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // Stats reach the server on another thread, so the report is polled for rather than
        // asserted at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.stats.toString().contains("\"downloadSuccess\"");
            }
        });

        // PACKAGE_ADDED has a package: URI, so it also needs deliver; the reported package name
        // shows it was handled.
        deliver(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.stats.toString().contains("com.example.game");
            }
        });
        assertTrue(server.stats.toString().contains("\"installed\""));
    }

    @Test
    public void cancelOnProgressScreenStopsTransferAndDeletesRowAndFile() throws Exception {
        final String url = server.url("/files/cancel.apk");
        ActivityController<DownloadProgressActivity> screen = startDownloadAndOpenScreen(url);
        // While the transfer is held at the gate, the record already knows the target file path.
        final File file = new File(DownloadRecords.getInstance().getFilePathByUrl(url));
        screen.get().findViewById(R.id.ly_dp_cancelBtn).performClick();
        // The screen finishes on the click itself, before the cleanup below completes.
        assertTrue(screen.get().isFinishing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getIdByUrl returns -1 once the row is deleted; both the row and the file must be
                // gone.
                return DownloadRecords.getInstance().getIdByUrl(url) == -1 && !file.exists();
            }
        });
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // Releasing the gate after cancelling and waiting 300 ms checks that the held transfer
        // does not write the file again.
        server.gate.countDown();
        Thread.sleep(300);
        assertFalse(file.exists());
    }

    @Test
    public void failedDownloadPostsTheCompleteNotification() throws Exception {
        // The path /missing.apk is requested with no has_permission extra, and the download ends
        // in the failure notification.
        deliver(app, new Intent("android.intent.action.dianxin.DOWNLOAD",
                Uri.parse(server.url("/missing.apk"))).setPackage(app.getPackageName()));
        runStartedService(app);
        Notification done = waitFor(new Callable<Notification>() {
            public Notification call() {
                for (Notification n : shadowOf((NotificationManager) app
                        .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    // An exact flags match of FLAG_AUTO_CANCEL picks out the completion
                    // notification and skips the ongoing progress one.
                    if (n.flags == Notification.FLAG_AUTO_CANCEL) {
                        return n;
                    }
                }
                return null;
            }
        });
        assertEquals(app.getString(R.string.ixrolia_download_complete), done.tickerText.toString());
    }

    @Test
    public void noExternalStorageRefusesTheDownload() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        deliver(app, new Intent("android.intent.action.dianxin.DOWNLOAD",
                Uri.parse(server.url("/files/app.apk"))).setPackage(app.getPackageName()));
        // The idle and the sleep give any work the receiver started time to run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // No record means the download was refused outright, not started and then dropped.
        assertEquals(-1, DownloadRecords.getInstance().getIdByUrl(server.url("/files/app.apk")));
    }

    @Test
    public void pausedDownloadKeepsItsScreenAndFinishesAfterResume() throws Exception {
        String url = server.url("/files/app.apk");
        final ActivityController<DownloadProgressActivity> screen = startDownloadAndOpenScreen(url);
        // Pausing must not close the progress screen, unlike finishing or cancelling.
        DownloadRecords.getInstance().pauseAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.get().isFinishing());
        // The page resumes it as the bridge does: the record requeued by its id and url.
        com.daldato.downloadmgr.model.ApkInfoEntry again = new com.daldato.downloadmgr.model.ApkInfoEntry();
        again.setId(DownloadRecords.getInstance().getIdByUrl(url));
        again.url = url;
        DownloadRecords.getInstance().restartDownload(again);
        // restartDownload queues the record again, so the started service is run once more.
        runStartedService(app);
        // Opening the gate lets the resumed transfer finish, which then closes the screen.
        server.gate.countDown();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        });
    }
}
