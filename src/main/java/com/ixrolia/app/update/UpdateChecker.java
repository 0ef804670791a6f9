/*
 * Checks for a newer app version and drives the prompts around it. startCheck shows a spinner and
 * asks updateManager for a check, while checkUpdate only registers a new instance through
 * registerListener. The callbacks a(), a(...) and b() post codes to UpdateHandler, which calls
 * onNoUpdate, onNetworkError or showDownloadAsk on the handler's thread. Update details live in
 * static fields shared by every instance and are persisted through SharedPrefs, along with the
 * last prompt time and the no-ask-again choice. Static flags for checking, downloading and the
 * error dialog keep checks and prompts from overlapping.
 */
package com.ixrolia.app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.daldato.appupdate.ac;
import com.daldato.appupdate.ag;
import com.daldato.appupdate.ah;
import com.daldato.appupdate.d;
import com.daldato.appupdate.v;
import com.daldato.d.g.ab;
import com.ixrolia.app.R;
import com.ixrolia.app.IxroLiaApplication;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.AppUtils;
import com.ixrolia.app.util.SharedPrefs;

import java.util.Date;
import java.util.Map;

/**
 * 主要用于更新检查
 */
public class UpdateChecker implements ac, d, v {
    /**
     * Owner of dialogs and started activities; release() sets it to null, after which no method
     * that shows UI may run.
     */
    private Context context;
    /**
     * Non-null only while a spinner started by startCheck is up; onNoUpdate and onNetworkError
     * read it to tell whether the user still waits for a result.
     */
    private ProgressDialog progressDialog;
    private AlertDialog errorDialog;
    private AlertDialog confirmDialog;

    /**
     * Update details shared by every instance and written by storeUpdateInfo; they stay set after
     * a check, so later instances reuse them.
     */
    public static String versionName = "";
    public static String description = "";
    public static int priority;
    /**
     * Zero means nothing loaded yet, which makes hasNewVersion pull details from
     * updateManager.l().
     */
    public static int newVersionCode = 0;//新版本号
    /**
     * Size text for the notification; stays "2.00M" when the size can't be parsed.
     */
    public static String apkSize = "2.00M";
    /**
     * Handler() binds to the looper of the constructing thread, so callbacks posted here run their
     * dialog work on that thread; build the checker on the UI thread.
     */
    private Handler handler = new UpdateHandler(this);


    ah updateManager;
    /**
     * Process-wide guards: errorDialogShowing is cleared by ErrorDialogDismissListener,
     * downloading by resetDownloading or CancelProgressClickListener, checkingUpdate when a result
     * or Back arrives.
     */
    static boolean downloadAskShowing = false;
    static boolean errorDialogShowing = false;
    static boolean checkingUpdate = false;
    static boolean downloading = false;


    public UpdateChecker(Context context) {
        this.context = context;
        updateManager = ah.a(context.getApplicationContext());
    }

    /**
     * Returns null when building or showing fails, so callers treat a failed spinner like none;
     * Back goes to ProgressKeyListener since the dialog itself can't be cancelled.
     */
    private ProgressDialog showProgressDialog() {
        ProgressDialog dialog = null;
        try {
            dialog = new ProgressDialog(context);
            dialog.setTitle(null);
            dialog.setMessage(context.getString(R.string.update_network_loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new ProgressKeyListener(this));
            dialog.show();
        } catch (Exception e) {
            dialog = null;
        }
        return dialog;
    }

    private void logDebug(String message) {
        if (AppConfig.DEBUG) {
            Log.e("DXUpdateWallpaper", message);
        }
    }

    /**
     * Shows the up-to-date dialog only while the spinner is up; if Back dismissed it or it never
     * showed, only the flag is cleared.
     */
    final void onNoUpdate() {
        checkingUpdate = false;
        if (progressDialog != null) {
            dismissProgressDialog();
            showConfirmDialog();
        }

    }

    final void onNetworkError() {
        checkingUpdate = false;
        // A running download also gets the error dialog, even without a spinner.
        if (progressDialog != null || isDownloading()) {
            dismissProgressDialog();
            String errorMessage = context.getString(R.string.update_network_error);
            showErrorDialog(errorMessage, context.getString(R.string.update_error_title));
        }
    }

    /**
     * Further calls do nothing once the field is null.
     */
    final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 根据版本推荐度判断是否需要提示用户更新
     */
    private static boolean shouldAskForUpdate(Context context) {
        // Priority 2 ignores both the no-ask-again choice and the daily limit.
        if (priority == 2) {
            // Always warn it if an imperative version available
            return true;
        }
        if (priority == 0) {
            // The no-ask-again choice only silences the version it was made for; a different
            // newVersionCode asks again.
            if (isNoAskAgain(context) && newVersionCode == getNoAskAgainVersion(context)) {
                // if newVersionCode == sNoAskAgainVesionCode means ask for the user no
                // more than once
                return false;
            }
            try {
                // Compares local day, month and year of now with the last prompt; a last time of 0
                // falls on a 1970 day, so it asks. Example: last prompt at 09:00 today and a check
                // at 18:00 gives false.
                Date current = new Date(System.currentTimeMillis());
                Date last = new Date(getLastHandleTime(context));
                if ((current.getDate() == last.getDate()) && current.getMonth() == last.getMonth() && current.getYear() == last.getYear()) {
                    // already handled today
                    return false;
                } else {
                    return true;
                }
            } catch (Exception ignore) {
                // Failures lean toward asking.
                return true;
            }
        } else if (priority == 1) {
            // always ask for this priority
            return true;
        }
        // Any other priority value never prompts automatically.
        return false;
    }

    /**
     * get last prompt time
     */
    private static long getLastHandleTime(Context context) {
        Log.d("DXUpdateWallpaper",
                "AppConfig.getLong(DXConfig.KEY_PREF_LAST_HANDLE_AVAILABLE_TIME, 0) is :" + SharedPrefs.getLong(context, "pref_last_handle_available_time", 0L));
        // 0 when no prompt time was ever saved.
        return SharedPrefs.getLong(context, "pref_last_handle_available_time", 0L);
    }

    /**
     * save last prompt time
     */
    private static void saveLastHandleTime(Context context) {
        SharedPrefs.setLong(context, "pref_last_handle_available_time", System.currentTimeMillis());
    }

    /**
     * fromUpdateMenu true skips shouldAskForUpdate, so only the download, ask-screen and
     * error-dialog guards apply; false also needs the priority and daily rules to allow it.
     */
    public void showDownloadAsk(boolean fromUpdateMenu) {
        if (context != null && hasNewVersion()) {
            // The spinner goes away whenever a newer version exists, even if the guards below stop
            // the prompt.
            dismissProgressDialog();
            if (!isDownloading() && !downloadAskShowing && !errorDialogShowing
                    && (fromUpdateMenu || shouldAskForUpdate(context.getApplicationContext()))) {
                // Saved before launching, so a later automatic prompt the same day is suppressed
                // for priority 0.
                saveLastHandleTime(context);
                Intent intent = new Intent(context, DownloadAskActivity.class);
                intent.putExtra("activity_start_from_menu", fromUpdateMenu);
                // An Activity starts the screen for a result with request code 100; any other
                // Context needs FLAG_ACTIVITY_NEW_TASK because it has no task to start into.
                if (context instanceof Activity) {
                    intent.putExtra("isFromActivity", true);
                    ((Activity) context).startActivityForResult(intent, 100);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        }
    }

    /**
     * Builds and shows the up-to-date dialog with one OK button.
     */
    private void showConfirmDialog() {
        ConfirmDialogClickListener listener = new ConfirmDialogClickListener(this);
        confirmDialog = createDialog(context, context.getString(R.string.dialog_is_latest), context.getString(R.string.dialog_latest_note), context.getString(R.string.dialog_ok), listener);
    }

    private void showErrorDialog(String error, String title) {
        ErrorDialogClickListener listener = new ErrorDialogClickListener(this);
        // At most one error dialog at a time; the flag stays true until dismissal and also blocks
        // startCheck through isUpdating.
        if (!errorDialogShowing) {
            errorDialog = createDialog(context, title, error, context.getString(R.string.dialog_ok), listener);
            errorDialog.setOnDismissListener(new ErrorDialogDismissListener(this));
            errorDialogShowing = true;
        }
    }

    /**
     * One-button shortcut for the full overload.
     */
    private static AlertDialog createDialog(Context context, CharSequence title, CharSequence message,
            CharSequence positiveText, DialogInterface.OnClickListener positiveListener) {
        return createDialog(context, title, message, positiveText, positiveListener, null, null, null, null, null);
    }

    /**
     * Each null text leaves that button out; a null cancelListener keeps the builder's default
     * cancel handling.
     */
    private static AlertDialog createDialog(Context context, CharSequence title, CharSequence message,
            CharSequence positiveText, DialogInterface.OnClickListener positiveListener,
            CharSequence negativeText, DialogInterface.OnClickListener negativeListener,
            CharSequence neutralText, DialogInterface.OnClickListener neutralListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        builder.setOnKeyListener(new SearchKeyConsumer());
        // show() creates and displays the dialog, so callers get a visible dialog back.
        return builder.show();
    }

    private static boolean isDownloading() {
        return downloading;
    }

    private static boolean isUpdating() {
        if (AppConfig.DEBUG) {

            Log.e("DXUpdateWallpaper",
                    "isUpdating isDownloading()=" + isDownloading() + ",sCheckingUpdate=" + checkingUpdate + ",sIsShowingDownloadErrorDialog=" + errorDialogShowing);
        }

        // Any of the three flags makes startCheck return early.
        return isDownloading() || checkingUpdate || errorDialogShowing;

    }

    /*
     * 用户是否选择了“不再提示”
     */
    private static boolean isNoAskAgain(Context context) {
        return SharedPrefs.getBoolean(context, "update_is_no_ask_again", false);
    }

    /*
     * 用户选择“不再提示”时的版本号
     */
    private static int getNoAskAgainVersion(Context context) {
        return SharedPrefs.getInt(context, "update_no_ask_again_version", 0);
    }

    /**
     * Example: nothing loaded, l() yields version code 120, installed code 118, so 120 is stored
     * and the result is true; if l() yields null, 0 is compared, false for any installed code of 0
     * or more.
     */
    private boolean hasNewVersion() {
        if (newVersionCode == 0) {
            ag updateInfo = updateManager.l();
            if (updateInfo != null) {
                applyUpdateInfo(updateInfo);
            }
        }
        return newVersionCode > AppUtils.getVersionCode(context);
    }

    private static void applyUpdateInfo(ag updateInfo) {
        if (updateInfo != null) {
            // Passes field d as the description and c as the priority, matching storeUpdateInfo's
            // parameter order, and turns e into a size string.
            storeUpdateInfo(updateInfo.a, updateInfo.b, updateInfo.d, updateInfo.c, parseApkSize(updateInfo.e));
        }
    }

    public ag getLatestAvailableUpdate() {
        // Unlike hasNewVersion, always asks updateManager, and overwrites the shared details when
        // the result is non-null.
        ag retInfo = updateManager.l();
        Log.d("DXUpdateWallpaper", "getLastestAvailableUpdate info is :" + retInfo);
        applyUpdateInfo(retInfo);
        return retInfo;
    }

    /**
     * Overwrites all five shared fields, then sets the update flag and persists the version code
     * under new_version_code.
     */
    public static void storeUpdateInfo(int versionCode, String versionName, String description, int priority, String apkSize) {
        UpdateChecker.newVersionCode = versionCode;
        UpdateChecker.versionName = versionName;
        UpdateChecker.description = description;
        UpdateChecker.priority = priority;
        UpdateChecker.apkSize = apkSize;
        setUpdateFlag();
        saveNewVersionCode(versionCode);
    }

    public static void setUpdateFlag() {
        SharedPrefs.setBoolean(IxroLiaApplication.appContext, "#4", true);
    }

    public static void saveNewVersionCode(int newVersionCode) {
        if (AppConfig.DEBUG) {
            Log.d("DXUpdateWallpaper", "newVersionCode is :" + newVersionCode);
        }
        SharedPrefs.setInt(IxroLiaApplication.appContext, "new_version_code", newVersionCode);
    }

    public static void showUpdateNotification(Context context) {
        // Same priority and daily rules as the dialog path, but ignores the ask-screen and
        // error-dialog flags; nothing is shown during a download.
        if (!isDownloading() && shouldAskForUpdate(context.getApplicationContext())) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence title = context.getResources().getText(R.string.update_available);
            // Fills the format with the installed version name, the new version name and apkSize.
            String text = context.getString(R.string.update_note_fmt, AppUtils.getVersionName(context), UpdateChecker.versionName, apkSize);
            Notification notification = new Notification();
            notification.icon = R.drawable.dx_statusbar_logo_normal;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.when = 0;
            notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            notification.tickerText = title;

            // Tapping opens the ask screen in a new task, marked as coming from the notification.
            Intent intent = new Intent(context, DownloadAskActivity.class);
            intent.putExtra("activity_start_from_notification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier matching
            // PendingIntent rather than making another.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Returning here skips saveLastHandleTime, so the next call may try again the same
            // day.
            if (contentIntent == null) {
                if (AppConfig.DEBUG) {
                    Log.i("DXUpdateWallpaper", "in updateNotification,pi=" + contentIntent);
                }
                return;
            }
            notification.setLatestEventInfo(context, title, text, contentIntent);

            // Fixed id 3, so a repeat replaces the earlier notification.
            notificationManager.notify(3, notification);
            // Counts as today's prompt for the daily rule.
            saveLastHandleTime(context);

            ah.a(context).a("nf");
        }
    }

    @Override
    public void a() {
        logDebug("Network error");

        // Removing first keeps at most one pending error message when the callback fires
        // repeatedly.
        handler.removeMessages(UpdateHandler.MSG_NETWORK_ERROR);
        handler.sendEmptyMessage(UpdateHandler.MSG_NETWORK_ERROR);
    }

    /**
     * Update-available callback: stores the details at once on the calling thread and leaves the
     * UI reaction to UpdateHandler, which clears checkingUpdate and opens the ask screen.
     */
    @Override
    public void a(int newVersionCode, String versionName, String description, int priority, Map otaNodes) {
        String apkSize = parseApkSize(otaNodes);

        logDebug("update available, new version code:" + newVersionCode + ", new version name:" + versionName + ", description:" + description + ", priority:"
                + priority + ",apkSize=" + apkSize);
        storeUpdateInfo(newVersionCode, versionName, description, priority, apkSize);
        handler.removeMessages(UpdateHandler.MSG_HAS_NEW_UPDATE);
        handler.sendEmptyMessage(UpdateHandler.MSG_HAS_NEW_UPDATE);

    }

    private static String parseApkSize(Map otaNodes) {
        String apkSize = "2.00M";
        try {
            // Example: "3145728" bytes / 1048576 gives 3.0, formatted as "3.00M"; a missing key,
            // non-numeric text, a value beyond int range or a null map throws and keeps the
            // default.
            apkSize = String.format("%1.2fM", Integer.parseInt((String) otaNodes.get("update-file-size")) / 1048576f);
        } catch (Exception ignore) {
        }
        return apkSize;
    }

    @Override
    public void b() {
        // no update
        logDebug("no update");

        // Collapses repeated no-update callbacks into one pending message.
        handler.removeMessages(UpdateHandler.MSG_NO_UPDATE);
        handler.sendEmptyMessage(UpdateHandler.MSG_NO_UPDATE);
    }

    /**
     * The only place here that sets downloading to true; it stays true until resetDownloading or
     * CancelProgressClickListener clears it, blocking checks and notifications meanwhile.
     */
    @Override
    public void g() {
        // in the process of download
        downloading = true;
        logDebug("start to download");
    }

    @Override
    public void h() {
        // no update apk
        logDebug("no update available");
    }

    @Override
    public void c() {
        // apk not found
        logDebug("apk not found");
    }

    @Override
    public void d() {
        // invalid apk
        logDebug("invalid apk");
    }

    @Override
    public void e() {
        // version too old
        logDebug("version too old");
    }

    /**
     * Like h, c, d and e, this callback only logs and changes no flag.
     */
    @Override
    public void f() {
        // apk is ready to install
        logDebug("start to install");
    }

    /**
     * Registers a new checker with updateManager instead of running startCheck, so no spinner or
     * result dialog is involved.
     */
    public static void checkUpdate(Activity context) {
        new UpdateChecker(context).registerListener();
    }

    private void registerListener() {
        // When k() is false a null v is passed and this checker isn't registered.
        if (!updateManager.k()) {
            updateManager.a((v) null);
        } else {
            updateManager.a((ac) this);
        }
    }

    public static void resetDownloading() {
        downloading = false;
    }

    public void startCheck() {
        logDebug("in startCheck:isDownloading=" + isDownloading() + ",mActivity=" + context + ",isUpdating()=" + isUpdating());
        // Returns quietly while a check, download or error dialog is active.
        if (isUpdating()) {
            Log.d("DXUpdateWallpaper", "isUpdating");
            return;
        }
        // A false ab.a() ends here with the no-network error dialog and no request.
        boolean available = ab.a();
        if (!available) {
            checkingUpdate = false;
            String errorMessage = context.getString(R.string.update_network_not_found);
            showErrorDialog(errorMessage, context.getString(R.string.update_error_title));
            return;
        }
        // The spinner goes up before the request so onNoUpdate and onNetworkError find it when the
        // result arrives.
        progressDialog = showProgressDialog();
        try {
            // Set before the request so another startCheck meanwhile is turned away by isUpdating.
            checkingUpdate = true;
            updateManager.a((d) this);
        } catch (Exception e) {
            checkingUpdate = false;
            if (AppConfig.DEBUG) {
                Log.e("DXUpdateWallpaper", "Exception in startCheckBackground");
            }
        }
    }

    /**
     * Call last: afterwards methods that touch context or updateManager meet null;
     * ProgressKeyListener checks for the null updateManager.
     */
    public void release() {
        context = null;
        updateManager = null;
    }

}
