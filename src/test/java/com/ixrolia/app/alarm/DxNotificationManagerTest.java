/*
 * Drives the promo notification manager through its NOTIFY and DELAYED_NOTIFY broadcasts against
 * the test backend and checks what it posts under notification id 136. setHour picks a default
 * time zone so the local hour lands inside or outside the posting window, and tearDown restores
 * the saved zone. The broadcast helper sends an action, idles the main looper so the receiver
 * runs, then waits on the manager's fetchTask future so the fetch has finished before any
 * assertion. The last two tests call handleConfig directly with hand-built JSON from config, so
 * they test the show-count and wake-up rules without any network.
 */
package com.ixrolia.app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixrolia.app.AppTestSupport;
import com.ixrolia.app.activity.IxroLiaNewActivity;
import com.ixrolia.app.util.SharedPrefs;
import com.ixrolia.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The NOTIFY broadcast fetches the promo config from the backend and posts its message by
 * the times/modifiedTime rules inside 10:00-21:59, else delays it; wake-up messages by days.
 */
@RunWith(RobolectricTestRunner.class)
public class DxNotificationManagerTest {
    /**
     * Action of the broadcast counted by iconBroadcasts; the first test expects exactly one after
     * a promo message is posted.
     */
    private static final String ICON = "com.daldato.launcher.ACTION.update_icon_by_content";
    private Application app;
    private BackendServer backend;
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        backend = AppTestSupport.backend();
        // Saved because setHour changes the JVM-wide default zone; tearDown puts it back so later
        // tests see the real zone.
        zone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        // Each test gets the backend from AppTestSupport, so it is stopped here whether the test
        // passed or not.
        backend.stop();
        TimeZone.setDefault(zone);
    }

    // The local hour decides the window; pick a zone where it is now the given hour.
    private static void setHour(int hour) {
        // The current UTC hour is the base; the offset below shifts it to the wanted local hour.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Java's % keeps the sign, so +36 makes the value positive before the second % 24, giving
        // an offset from -12 to +11. For example, hour 12 at UTC 20: (12-20)%24 = -8, +36 = 28,
        // %24 = 4, -12 = -8, and 20 - 8 = 12.
        int offset = ((hour - utc) % 24 + 36) % 24 - 12;
        // %+03d always writes a sign and two digits, so -8 becomes GMT-08:00 and 4 becomes
        // GMT+04:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    private Future broadcast(String action) throws Exception {
        // setPackage keeps delivery inside this app so the manifest receiver gets it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // Idling the main looper runs the receiver and anything it posts before fetchTask is read.
        shadowOf(Looper.getMainLooper()).idle();
        // fetchTask is read from the singleton's private field; it is null when the broadcast
        // started no fetch.
        Future fetch = (Future) AppTestSupport.get(DxNotificationManager.class,
                DxNotificationManager.getInstance(app), "fetchTask");
        if (fetch != null) {
            // Waits up to 10 seconds for the background fetch so prefs and notifications are
            // settled; a timeout throws and fails the test.
            fetch.get(10, TimeUnit.SECONDS);
        }
        // The Future is returned so a caller can tell a new fetch from an old one by identity.
        return fetch;
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 136 is the id the manager posts under; the result is null when nothing is posted or it
        // was cancelled.
        return shadowOf(nm).getNotification(136);
    }

    private int iconBroadcasts() {
        int n = 0;
        // The shadow keeps every broadcast sent during the test, so the count is cumulative rather
        // than per call.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            n += ICON.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void notifyFetchesConfigPostsMessageThenGets304() throws Exception {
        setHour(12);
        Future first = broadcast("com.daldato.dxhot.intent.NOTIFY");
        Notification n = posted();
        assertEquals("New picks are waiting for you", n.tickerText.toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IxroLiaNewActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens the backend's home page with from=promo, built from the same backend base
        // URL.
        assertEquals(backend.url("home/index.html?from=promo"), tap.getStringExtra("url"));
        assertTrue(tap.getBooleanExtra("activity_start_from_notification", false));
        assertEquals(1, iconBroadcasts());
        // The config's modifiedTime is stored so a later config with the same value keeps the show
        // count.
        assertEquals(1765500000000L, SharedPrefs.getLong(app, "content_modified_time", -1));
        assertTrue(SharedPrefs.getLong(app, "last_modified_time", -1) > 0);

        // A day later the alarm fetches again; the config is unchanged, so the backend says 304.
        long notified = SharedPrefs.getLong(app, "notify_time", -1) - DxNotificationManager.INTERVAL;
        SharedPrefs.setLong(app, "notify_time", notified);
        // A different Future shows a second fetch really ran rather than the first result being
        // reused.
        assertTrue(first != broadcast("com.daldato.dxhot.intent.NOTIFY"));
        // notify_time, msg_show_times and the icon broadcast count all stay put, so the 304 answer
        // posted nothing new.
        assertEquals(notified, SharedPrefs.getLong(app, "notify_time", -1));
        assertEquals(1, SharedPrefs.getInt(app, "msg_show_times", 0));
        assertEquals(1, iconBroadcasts());
    }

    @Test
    public void messageOutsideTheWindowIsSavedAndSentByDelayedNotify() throws Exception {
        // Hour 3 lies outside 10:00-21:59, so the message must be held back.
        setHour(3);
        broadcast("com.daldato.dxhot.intent.NOTIFY");
        assertNull(posted());
        // The held message waits in msg_notify until the delayed broadcast sends it.
        assertEquals("New picks are waiting for you", SharedPrefs.getString(app, "msg_notify", ""));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        boolean delayed = false;
        // Any scheduled alarm whose PendingIntent carries the DELAYED_NOTIFY action passes; the
        // others are ignored.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms) {
            delayed |= "com.daldato.dxhome.intent.DELAYED_NOTIFY".equals(
                    shadowOf(a.operation).getSavedIntent().getAction());
        }
        assertTrue(delayed);

        // Hour 10 is the first hour inside the window.
        setHour(10);
        broadcast("com.daldato.dxhome.intent.DELAYED_NOTIFY");
        assertEquals("New picks are waiting for you", posted().tickerText.toString());
        // Clearing msg_notify after posting stops the same message from being sent again by a
        // later delayed broadcast.
        assertEquals("", SharedPrefs.getString(app, "msg_notify", ""));
    }

    /**
     * statusbar is spliced in with its trailing comma, or as an empty string to leave the
     * status-bar message out. The wakeuser list gives day 7 before day 3.
     */
    private static String config(String statusbar) {
        return "{\"responseHeader\":{\"errcode\":200,\"time\":1},\"response\":{\"id\":\"p\",\"title\":\"t\","
                + "\"description\":\"d\",\"icon\":\"i\",\"action\":1,\"type\":1,\"next\":1,\"datas\":[{"
                + statusbar + "\"wakeuser\":[{\"day\":7,\"message\":\"seven\"},{\"day\":3,\"message\":\"three\"}]}]}}";
    }

    @Test
    public void timesAndModifiedTimeDecideHowOftenAMessageShows() throws Exception {
        setHour(12);
        DxNotificationManager m = DxNotificationManager.getInstance(app);
        String v1 = config("\"statusbar\":{\"message\":\"m1\",\"modifiedTime\":5,\"times\":2},");
        // The same config twice with times 2 posts it twice and counts 2 under the unchanged
        // modifiedTime 5.
        m.handleConfig(v1, 1);
        m.handleConfig(v1, 1);
        assertEquals(2, SharedPrefs.getInt(app, "msg_show_times", 0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means the next posted() shows only what the third call does.
        nm.cancelAll();
        m.handleConfig(v1, 1);
        // The third call posts nothing because the count has reached times.
        assertNull(posted());
        // A new modifiedTime starts the count again.
        m.handleConfig(config("\"statusbar\":{\"message\":\"m2\",\"modifiedTime\":6,\"times\":1},"), 1);
        assertEquals("m2", posted().tickerText.toString());
        assertEquals(1, SharedPrefs.getInt(app, "msg_show_times", 0));
        // errcode other than 200 is ignored.
        assertNull(m.parseResponse("{\"responseHeader\":{\"errcode\":500}}", 1));
    }

    @Test
    public void wakeUpMessageFollowsDaysSinceLastActive() throws Exception {
        setHour(12);
        DxNotificationManager m = DxNotificationManager.getInstance(app);
        // One day in milliseconds; the L suffix keeps the product a long.
        long day = 24 * 3600 * 1000L;
        // The extra second puts last_active just past 14 whole days, so the day count is 14 and
        // not 13.
        SharedPrefs.setLong(app, "last_active", System.currentTimeMillis() - 14 * day - 1000);
        // An empty statusbar leaves only the wakeuser list, so any post here comes from a wake-up
        // message.
        m.handleConfig(config(""), 1);
        assertEquals("seven", posted().tickerText.toString()); // 14 is a multiple of 7
        // The shortest day fires only on that exact day: 6 days is no multiple of 7, nor 3 days.
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Six days is a multiple of neither 7 nor 3, and day 3 needs an exact match, so nothing
        // posts.
        SharedPrefs.setLong(app, "last_active", System.currentTimeMillis() - 6 * day - 1000);
        m.handleConfig(config(""), 1);
        assertNull(posted());
    }
}
