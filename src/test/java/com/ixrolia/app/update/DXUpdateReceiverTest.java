/*
 * Sends NEW_UPDATE broadcasts with fixed extras and checks, through notification id 3, whether the
 * update notice is posted. The receiver stores the version code in both UpdateChecker's static
 * field and the preferences, and decides by priority and by the downloading flag whether to post.
 * The static fields are reset at the end because other tests read them.
 */
package com.ixrolia.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixrolia.app.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The NEW_UPDATE broadcast stores the update and posts the notice by its priority. */
@RunWith(RobolectricTestRunner.class)
public class DXUpdateReceiverTest {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * cancelAll first means getNotification(3) shows only what this broadcast posts.
     */
    Notification broadcast(int priority) {
        nm.cancelAll();
        app.sendBroadcast(new Intent("com.daldato.appupdate.intent.NEW_UPDATE")
                .putExtra("new_vc", 200).putExtra("update-pri", priority).putExtra("update-dspt", "news")
                .putExtra("new-vn", "2.0.0").putExtra("update-file-size", "3145728"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(3);
    }

    @Test
    public void noticeFollowsPriorityAndOncePerDay() {
        UpdateChecker.downloading = false;
        Notification notice = broadcast(0);
        assertNotNull(notice);
        assertTrue(shadowOf(notice).getContentText().toString().contains("2.0.0"));
        assertTrue(shadowOf(notice).getContentText().toString().contains("3.00M"));
        assertEquals(200, UpdateChecker.newVersionCode);
        // Storing the update also sets the #4 preference flag to true.
        assertTrue(SharedPrefs.getBoolean(app, "#4", false));
        assertEquals(200, SharedPrefs.getInt(app, "new_version_code", 0));

        // The notice opens DownloadAskActivity with the from-notification extra set.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(DownloadAskActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("activity_start_from_notification", false));

        // Priority 0 is told once a day; 1 and 2 every time; other values never.
        assertNull(broadcast(0));
        assertNotNull(broadcast(1));
        assertNotNull(broadcast(2));
        assertNull(broadcast(3));

        // Not while the update is downloading.
        UpdateChecker.downloading = true;
        assertNull(broadcast(2));
        // These statics outlive the test, so they are reset here for the tests that follow.
        UpdateChecker.downloading = false;
        UpdateChecker.newVersionCode = 0;
    }
}
