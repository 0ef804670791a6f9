/*
 * Tests the update flow of the main screen: the options panel's update item, the
 * DownloadAskActivity screen, and the APK download that UpdateChecker.checkUpdate starts. A shared
 * BackendServer serves real update info and files for the whole class, while answer starts a
 * per-test loopback server that returns fixed update.json replies for the error and "latest"
 * cases. UpdateChecker keeps its state in static fields, so setUp and tearDown reset them around
 * every test. The waitFor and progressShownUntil helpers poll with a 10-second limit while running
 * main-looper work, because results arrive from background threads.
 */
package com.ixrolia.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.daldato.appupdate.UpdateConfig;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.util.SharedPrefs;
import com.ixrolia.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** The menu's update check, the ask screen, and the download through checkUpdate. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * One backend serves the whole class; it is started once and stopped once.
     */
    static BackendServer backend;
    HttpServer answers;
    Application app;
    NotificationManager nm;

    @BeforeClass
    public static void startBackend() {
        backend = BackendServer.start(0);
        // The backend's base URL is set as a system property for this class and cleared in
        // stopBackend.
        System.setProperty("ixrolia.backend", backend.url(""));
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        System.clearProperty("ixrolia.backend");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every flag that UpdateChecker checks is cleared so no dialog or download is left over
        // from an earlier test.
        UpdateChecker.errorDialogShowing = UpdateChecker.checkingUpdate = UpdateChecker.downloading = false;
        UpdateChecker.downloadAskShowing = false;
        UpdateChecker.newVersionCode = 0;
    }

    @After
    public void tearDown() {
        // answers exists only in tests that called answer.
        if (answers != null) answers.stop(0);
        // The known update is static: leave none for the next test's main screen.
        UpdateChecker.newVersionCode = 0;
        UpdateChecker.downloadAskShowing = UpdateChecker.errorDialogShowing = UpdateChecker.downloading = false;
    }

    /** Points the update library at a loopback server answering update.json with code and body. */
    void answer(final int code, final String body) throws Exception {
        // Port 0 picks a free loopback port; the port is read back for the base URL below.
        answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answers.createContext("/", ex -> {
            // Only paths ending in update.json get the body; anything else, or an empty body, gets
            // 404 with no content.
            byte[] b = ex.getRequestURI().getPath().endsWith("update.json") ? body.getBytes("UTF-8") : new byte[0];
            ex.sendResponseHeaders(b.length > 0 ? code : 404, b.length > 0 ? b.length : -1);
            ex.getResponseBody().write(b);
            ex.close();
        });
        answers.start();
        // The update library now asks this server, so the reply is the code and body given here.
        UpdateConfig.init("http://127.0.0.1:" + answers.getAddress().getPort() + "/");
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // The 10-second limit makes a stuck wait fail with "timed out" rather than hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling between polls runs the callbacks that background work posts to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static View item(View view, int id) {
        // Menu views carry their MenuItem as the tag, which is how the update item is found.
        if (view.getTag() instanceof MenuItem && ((MenuItem) view.getTag()).getItemId() == id) return view;
        // The instanceof check in the condition skips the loop for views with no children; the
        // search is depth-first and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = item(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Presses the menu key; answers the update item of the options panel the window shows, or null. */
    static View menuKey(IxroLiaActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // A full down-and-up key press through the decor view opens the options panel.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        // The panel is a separate window, so every view of the window manager is searched, and id
        // 4 must also be shown on screen.
        for (View window : wm.getViews()) {
            View found = item(window, 4);
            if (found != null && found.isShown()) return found;
        }
        return null;
    }

    /** Starts the main screen and taps the options panel's update item. */
    IxroLiaActivity checkFromMenu() {
        IxroLiaActivity activity = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        // menuKey returns null when no visible update item exists, and this call would then throw.
        menuKey(activity).performClick();
        return activity;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void menuCheckShowsLatestVersionOrNetworkError() throws Exception {
        // Version code 1 is no newer than the app, so the check ends in the "latest" note.
        answer(200, "{\"vc\":1,\"vn\":\"1.0\"}");
        IxroLiaActivity latest = checkFromMenu();
        // The progress dialog is up while the check is still running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !UpdateChecker.checkingUpdate);
        assertEquals(app.getString(R.string.dialog_latest_note), message(ShadowAlertDialog.getLatestAlertDialog()));
        answers.stop(0);
        // The panel shows again on the next menu key; an info no newer than the app stars nothing.
        assertNotNull(menuKey(latest));
        // A fresh main screen after a no-newer reply leaves the #4 flag false.
        Robolectric.buildActivity(IxroLiaActivity.class).setup();
        assertFalse(SharedPrefs.getBoolean(app, "#4", false));

        // A non-empty body keeps the 500 status, so the check fails with the network error.
        answer(500, "oops");
        checkFromMenu();
        waitFor(() -> UpdateChecker.errorDialogShowing);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_network_error), message(error));
        error.dismiss();
        // Idling runs the dismiss handling that clears errorDialogShowing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UpdateChecker.errorDialogShowing);

        // Without a network no request is made and no progress dialog is shown.
        ShadowDialog.reset();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the check stops before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        checkFromMenu();
        assertEquals(app.getString(R.string.update_network_not_found), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void menuCheckFindsUpdateAndAskScreenOpensMarket() throws Exception {
        // The shared backend's update info offers version 200.
        UpdateConfig.init(backend.url(""));
        IxroLiaActivity activity = checkFromMenu();
        waitFor(() -> !UpdateChecker.checkingUpdate);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloadAskActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("activity_start_from_menu", false));
        assertEquals(200, UpdateChecker.newVersionCode);
        // The backend's APK size shows as 0.01M.
        assertEquals("0.01M", UpdateChecker.apkSize);

        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.ixrolia.app"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.market";
        info.activityInfo.name = "Store";
        // Registering a resolver for the market intent lets the screen open the store rather than
        // fall back to the notification.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, info);

        DownloadAskActivity screen = Robolectric.buildActivity(DownloadAskActivity.class, ask).setup().get();
        // Opened from the menu, the screen hides "don't ask again" but shows the no_wifi_btn
        // button.
        assertEquals(View.GONE, screen.findViewById(R.id.no_ask_again_checkbox).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_wifi_btn).getVisibility());
        assertTrue(UpdateChecker.downloadAskShowing);
        screen.findViewById(R.id.ok_btn).performClick();
        // The store is opened with a market: URI.
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
        assertTrue(screen.isFinishing());
    }

    DownloadAskActivity ask(int priority, String extra) {
        // Each call stores version 200 with the given priority, then builds the screen with the
        // extra set to true.
        UpdateChecker.storeUpdateInfo(200, "2.0.0", "news", priority, "1.00M");
        Intent intent = new Intent(app, DownloadAskActivity.class);
        if (extra != null) intent.putExtra(extra, true);
        return Robolectric.buildActivity(DownloadAskActivity.class, intent).setup().get();
    }

    @Test
    public void askScreenBackFollowsPriorityAndOrigin() {
        // Opened from the menu or a notification: back just closes.
        DownloadAskActivity fromMenu = ask(2, "activity_start_from_menu");
        assertEquals(View.GONE, fromMenu.findViewById(R.id.no_wifi_btn).getVisibility());
        fromMenu.onBackPressed();
        assertTrue(fromMenu.isFinishing());

        // Priority 2 from the main screen asks it to finish too; from elsewhere back is refused.
        DownloadAskActivity forced = ask(2, "isFromActivity");
        forced.onBackPressed();
        assertTrue(forced.isFinishing());
        // The result code is RESULT_OK and carries finishActivity, telling the main screen to
        // close as well.
        assertEquals(Activity.RESULT_OK, shadowOf(forced).getResultCode());
        assertTrue(shadowOf(forced).getResultIntent().getBooleanExtra("finishActivity", false));
        DownloadAskActivity stuck = ask(2, null);
        stuck.onBackPressed();
        assertFalse(stuck.isFinishing());

        // With no market app the download button falls back to the update notification.
        DownloadAskActivity noMarket = ask(1, "activity_start_from_notification");
        noMarket.findViewById(R.id.ok_btn).performClick();
        // With no market resolver, the download button posts notification 3.
        assertNotNull(shadowOf(nm).getNotification(3));
        assertTrue(noMarket.isFinishing());

        // Priority 0 can be cancelled, and offers "don't ask again", saved with the version.
        DownloadAskActivity declined = ask(0, null);
        declined.findViewById(R.id.no_wifi_btn).performClick();
        assertTrue(declined.isFinishing());
        // The default read is true, so false here means "don't ask again" was actively stored as
        // false.
        assertFalse(SharedPrefs.getBoolean(app, "update_is_no_ask_again", true));
        DownloadAskActivity optional = ask(0, null);
        CheckBox box = (CheckBox) optional.findViewById(R.id.no_ask_again_checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.setChecked(true);
        optional.onBackPressed();
        assertTrue(optional.isFinishing());
        assertTrue(SharedPrefs.getBoolean(app, "update_is_no_ask_again", false));
        assertEquals(200, SharedPrefs.getInt(app, "update_no_ask_again_version", 0));
    }

    @Test
    public void startAsksOncePerDayForOptionalUpdate() {
        // Priority 0 is optional, so the main screen asks on start once per day.
        UpdateChecker.storeUpdateInfo(200, "2.0.0", "news", 0, "1.00M");
        IxroLiaActivity first = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        Intent ask = shadowOf(first).getNextStartedActivityForResult().intent;
        assertEquals(DownloadAskActivity.class.getName(), ask.getComponent().getClassName());
        // A default of true makes the check fail unless the menu extra is missing or false.
        assertFalse(ask.getBooleanExtra("activity_start_from_menu", true));
        IxroLiaActivity second = Robolectric.buildActivity(IxroLiaActivity.class).setup().get();
        // The second start the same day asks nothing.
        assertNull(shadowOf(second).getNextStartedActivityForResult());
    }

    /** Runs main-looper tasks one by one until done, noting whether the progress notification showed. */
    boolean progressShownUntil(Callable<Boolean> done) throws Exception {
        boolean shown = false;
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Tasks run one at a time so that a progress notification that appears and is
            // cancelled between polls is still seen; the sleep lets worker threads post.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // Id 1 is the progress notification; once it has been seen, shown stays true.
            shown |= shadowOf(nm).getNotification(1) != null;
        }
        return shown;
    }

    @Test
    public void checkUpdateDownloadsWithProgressAndInstalls() throws Exception {
        UpdateConfig.init(backend.url(""));
        IxroLiaActivity activity = checkFromMenu();
        waitFor(() -> !UpdateChecker.checkingUpdate);
        // Old starts are cleared so the first started activity found is the install intent.
        shadowOf(app).clearNextStartedActivities();

        // The progress screen opens before the download so it can receive the progress updates.
        ActivityController<DownloadProgressActivity> screen = Robolectric.buildActivity(DownloadProgressActivity.class).setup();
        UpdateChecker.checkUpdate(activity);
        // The flag is set at once by the call, before any bytes arrive.
        assertTrue(UpdateChecker.downloading);
        // A one-element array lets the lambda hand back the intent it consumed.
        final Intent[] install = new Intent[1];
        assertTrue(progressShownUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        File apk = new File(install[0].getData().getPath());
        // The saved file has the same length as the backend's stub APK.
        assertEquals(new File("stubs/backend/files/app.apk").length(), apk.length());
        assertNull(shadowOf(nm).getNotification(1));
        assertFalse(UpdateChecker.downloading);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling delivers the final progress of 100 before the screen finishes.
        assertEquals(100, screen.get().progressBar.getProgress());
        assertTrue(screen.get().isFinishing());

        // Downloaded already: the next checkUpdate installs at once.
        UpdateChecker.checkUpdate(activity);
        // With the file already on disk, checkUpdate opens the installer for that path without a
        // new download.
        assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void failedDownloadPostsErrorByResultAndCancelClearsProgress() throws Exception {
        // gone.apk does not end in update.json, so the loopback server answers 404, and the
        // download fails with the bad-request error.
        answer(200, "{\"vc\":300,\"vn\":\"3.0\",\"pri\":1,\"url\":\"gone.apk\"}");
        IxroLiaActivity activity = checkFromMenu();
        waitFor(() -> !UpdateChecker.checkingUpdate);
        UpdateChecker.checkUpdate(activity);
        // Id 2 is the error notification, posted from the failing download.
        waitFor(() -> shadowOf(nm).getNotification(2) != null);
        Notification error = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.update_download_error_bad_request),
                shadowOf(error).getContentText().toString());
        assertFalse(UpdateChecker.downloading);

        // With no download running, the progress screen's ok button just closes it.
        DownloadProgressActivity kept = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
        kept.findViewById(R.id.ok_btn).performClick();
        assertTrue(kept.isFinishing());

        // The progress screen's cancel stops the download and clears both notifications.
        UpdateChecker.downloading = true;
        DownloadProgressActivity screen = Robolectric.buildActivity(DownloadProgressActivity.class).setup().get();
        screen.findViewById(R.id.no_wifi_btn).performClick();
        assertNull(shadowOf(nm).getNotification(2));
        assertFalse(UpdateChecker.downloading);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void panelWithEveryItemHiddenBuildsEmpty() {
        // A PopupMenu is used only to get a real Menu; item 4 is added hidden.
        android.view.Menu menu = new android.widget.PopupMenu(app, new View(app)).getMenu();
        menu.add(0, 4, 0, R.string.menu_update).setVisible(false);
        com.ixrolia.app.view.CustomIconMenuView view = new com.ixrolia.app.view.CustomIconMenuView(app);
        view.setMenu(menu);
        view.buildItems();
        // No view tagged with item 4 is built, so item returns null.
        assertNull(item(view, 4));
    }
}
