/*
 * Singleton that keeps a repeating NOTIFY alarm armed, fetches a promo config through
 * ConfigFetchTask, and decides from the parsed PromoConfig whether to show a status-bar message, a
 * wake-user message, or nothing. Persistent state lives in SharedPrefs: the last successful fetch,
 * Last-Modified, the content stamp, last activity, message show counts and a message held back for
 * quiet hours. BootReceiver calls shouldNotify and then fetchConfig. The fetch thread calls back
 * into handleConfig, which calls parseResponse and notifyWithMessage. Messages produced outside
 * 10:00–21:59 are stored, and a DELAYED_NOTIFY alarm later replays them through
 * resendDelayedNotify.
 */
package com.ixrolia.app.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.daldato.base.url.UrlParams;
import com.daldato.util.TaskRunner;
import com.ixrolia.app.R;
import com.ixrolia.app.activity.IxroLiaActivity;
import com.ixrolia.app.activity.IxroLiaNewActivity;
import com.ixrolia.app.config.AppConfig;
import com.ixrolia.app.util.SharedPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DxNotificationManager {

    private static DxNotificationManager instance;

    // Half an hour in debug builds, otherwise once a day
    public static final int INTERVAL = AppConfig.DEBUG ?  30 * 60 * 1000 : 24*60*60*1000;
    
    /**
     * Sorts wake-user messages ascending by day, which handleConfig's matching loop depends on.
     */
    private static final Comparator DAY_COMPARATOR = new WakeUserDayComparator();
    
    /**
     * cancelAlarmTask clears this just before the check in scheduleAlarm, so each scheduleAlarm
     * call registers the alarm again.
     */
    private boolean alarmSet = false;

    /**
     * Stored exactly as passed to the first getInstance call; it is package-private so
     * ConfigFetchTask can read it.
     */
    Context context;

    /**
     * Bound to the looper of the thread that first calls getInstance; ConfigFetchTask posts its
     * ReleaseKillTask here.
     */
    Handler handler;

    private NotificationManager notificationManager;

    // do net stuff in non-UI thread
    private Future fetchTask;

    private DxNotificationManager(Context context) {
        this.context = context;
        handler = new Handler();
        // Any first getInstance call, even one made only to call shouldNotify, arms the repeating
        // alarm.
        init();
    }

    /**
     * Not synchronized; the first caller's context is kept for good.
     */
    public static DxNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new DxNotificationManager(context);
        }
        return instance;
    }

    public boolean shouldNotify() {
        long lastNotify = getNotifyTime();
        long now = System.currentTimeMillis();

        // -1 means no successful fetch yet. saveNotifyTime runs only for errcode 200, so failed
        // fetches are retried on every trigger. With the 24 h interval and a success at 08:00, a
        // trigger at 07:59 the next day is skipped.
        return lastNotify == -1 || (now - lastNotify >= INTERVAL);
    }

    private void saveNotifyTime() {
        long now = System.currentTimeMillis();
        SharedPrefs.setLong(context, "notify_time", now);
    }

    private long getNotifyTime() {
        return SharedPrefs.getLong(context, "notify_time", -1);
    }

    private void saveLastModifiedTime(long time) {
        SharedPrefs.setLong(context, "last_modified_time", time);
    }

    private long getContentModifiedTime() {
        return SharedPrefs.getLong(context, "content_modified_time", -1);
    }
    
    private void saveContentModifiedTime(long time) {
        SharedPrefs.setLong(context, "content_modified_time", time);
    }
    
    /**
     * Package-private for ConfigFetchTask, which sends it as If-Modified-Since when it is
     * positive.
     */
    final long getLastModifiedTime() {
        return SharedPrefs.getLong(context, "last_modified_time", -1);
    }

    /**
     * handleConfig measures idle days from this value and sends no wake-user message while it is
     * unset (-1).
     */
    public static void recordActive(Context context) {
        SharedPrefs.setLong(context, "last_active", System.currentTimeMillis());
    }
    
    private long getLastActive() {
        return SharedPrefs.getLong(context, "last_active", -1); 
    }
    
    /**
     * Defaults to enabled when the preference was never written.
     */
    public static boolean isNotifyEnabled(Context context) {
        return SharedPrefs.getBoolean(context, 
                "pref_notify", true);
    }
    
    public void fetchConfig() {
        // The URL only passes the null check in startFetch; ConfigFetchTask builds its own URL
        // from AppConfig.CONFIG_URL.
        requestConfig(AppConfig.CONFIG_URL);
    }
    
    private void init() {
        scheduleAlarm();
    }

    private void scheduleAlarm() {
        cancelAlarmTask();

        if (!alarmSet) {
            // The first fire comes one INTERVAL from now, not immediately.
            long firstNotifyTime = System.currentTimeMillis() + INTERVAL;
            AlarmScheduler.getInstance(context).setRepeatingAlarm(
                    "com.daldato.dxhot.intent.NOTIFY", firstNotifyTime, INTERVAL);
            alarmSet = true;
        }
    }

    public void cancelAlarmTask() {
        // A RuntimeException from the cancel is swallowed so that alarmSet is still reset.
        try {
            AlarmScheduler.getInstance(context).cancelAlarm(
                    "com.daldato.dxhot.intent.NOTIFY");
        } catch (RuntimeException re) {
            // ignore this exception
        }
        alarmSet = false;
    }

    public String appendNetParams(String urlStr) {
        String netParams = UrlParams.build(context);
        StringBuilder buf = new StringBuilder();
        buf.append(urlStr);
        buf.append(urlStr.indexOf('?') != -1 ? '&' : '?');
        buf.append(netParams);
        return buf.toString();
    }

    public void requestConfig(final String url) {
        // Only one fetch runs at a time; a request made while the Future is still running is
        // dropped, not queued.
        if (fetchTask == null || fetchTask.isDone()) {
            startFetch(url);
        }
    }

    private void startFetch(String url) {
        if (url != null) {
            // Incremented on the calling thread before the task is submitted, so KillCheckTask
            // cannot end the process while the fetch runs; ReleaseKillTask undoes it.
            BootReceiver.refCount++;
            fetchTask = TaskRunner.submit(new ConfigFetchTask(this));

        }
    }

    final void handleConfig(String config, long lastModified) {
        // Runs on the fetch thread, so the preference writes, broadcasts and notification below
        // all happen off the main thread.
        PromoConfig promoConfig = parseResponse(config, lastModified);
        if (promoConfig != null) {
            boolean contentChanged = false;
            long lastContentModifiedTime = getContentModifiedTime();
                    
            // A missing stamp (0) never counts as a change. A new nonzero stamp sends the icon
            // broadcast once and sets contentChanged, so that notifyWithMessage does not send the
            // broadcast a second time.
            if (promoConfig.contentModified > 0 && 
                    promoConfig.contentModified != lastContentModifiedTime) {
                sendUpdateIconBroadcast();
                saveContentModifiedTime(promoConfig.contentModified);
                contentChanged = true;
            }
            
            if (isNotifyEnabled(context) 
                    && promoConfig.message != null 
                    && promoConfig.message.trim().length() > 0) {
                
                boolean show = false;
                long lastMsgModifiedTime = SharedPrefs.getLong(context, 
                        "msg_modified_time", 0l);
                int showTimes = SharedPrefs.getInt(context, "msg_show_times", 0);
                
                // There are three ways to show the message. A new modifiedTime with times > 0
                // shows it and resets the count to 1. The same modifiedTime shows it while the
                // count is below times. On fresh prefs, a config with both modifiedTime and times
                // at 0 shows it every time, because the count never advances. With times=3: the
                // first fetch sets the count to 1, later fetches raise it to 2 and then 3, and the
                // fetch after that is skipped.
                if (promoConfig.modifiedTime != lastMsgModifiedTime 
                        && promoConfig.times > 0) {
                    show = true;
                    SharedPrefs.setLong(context, 
                            "msg_modified_time", 
                            promoConfig.modifiedTime);
                    SharedPrefs.setInt(context, "msg_show_times", 1);
                } else if (promoConfig.modifiedTime == lastMsgModifiedTime 
                        && showTimes < promoConfig.times) {
                    show = true;
                    SharedPrefs.setInt(context, "msg_show_times", 
                            ++showTimes);                
                } else if (lastMsgModifiedTime == 0 && showTimes == 0 
                        && promoConfig.modifiedTime == 0 
                        && promoConfig.times == 0) {
                    show = true;
                }
                
                if (show) {
                    notifyWithMessage(promoConfig.message, promoConfig.channel,
                            !contentChanged);
                    // A shown promo message suppresses the wake-user check for this config.
                    return;
                }
            }
            
            // Wake-user messages are considered only while IxroLiaActivity is not resumed.
            if (!IxroLiaActivity.resumed) {
                long lastActiveTime = getLastActive();
                if (lastActiveTime != -1 && promoConfig.wakeUsers != null) {
                    int nWakeUsers = promoConfig.wakeUsers.length;
                    // Whole idle days, truncated: 47 hours gives 1.
                    int days = (int) ((System.currentTimeMillis() - lastActiveTime)
                            / 24 / 3600 / 1000); 
                    if (days > 0) {
                        for (int i = 0; i < nWakeUsers; i++) {
                            // The list is sorted ascending by day. Entry 0 matches only its exact
                            // day, later entries match every multiple of theirs, and the first
                            // match wins. With days [3,5]: idle 3 gives entry 0, idle 15 gives
                            // entry 1, and idle 6 gives nothing. Entries with day ≤ 0 are skipped.
                            if (promoConfig.wakeUsers[i].day > 0
                                    && ((i > 0 && days % promoConfig.wakeUsers[i].day == 0) 
                                            || (i == 0 && days == promoConfig.wakeUsers[i].day))) {
                                notifyWithMessage(promoConfig.wakeUsers[i].message, null,
                                        !contentChanged);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void sendUpdateIconBroadcast() {
        // Sends the package name, the IxroLiaActivity class name and a fixed string resource to
        // receivers of this launcher action.
        Intent it = new Intent("com.daldato.launcher.ACTION.update_icon_by_content");
        it.putExtra("update_icon_by_content_extra_pkg_name",
                context.getPackageName());
        it.putExtra("update_icon_by_content_extra_class_name",
                IxroLiaActivity.class.getName());
        it.putExtra("update_icon_by_content_extra_msg",
                context.getString(R.string.update_icon_message));
        context.sendBroadcast(it);
    }

    /**
     * Hours until the next 10:00 when outside 10:00–21:59. Hours 10 to 21 give 0, 07 gives 3, and
     * 23 gives 24−23+10 = 11.
     */
    private int hoursUntilActiveWindow() {
        int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (currentHour >= 10 && currentHour <= 21) {
            return 0;
        }
        else if (currentHour < 10 ) {
            return 10 - currentHour;
        }
        else {
            return 24 - currentHour + 10;
        }
    }
    
    private void notifyWithMessage(final String message, final String channel, boolean sendUpdateBroadcast) {
        if (sendUpdateBroadcast) {
            sendUpdateIconBroadcast();
        }
        
        if (message == null || "".equals(message)) {
            return;
        }
        
        int hoursUntilActiveWindow = hoursUntilActiveWindow();
        
        if (hoursUntilActiveWindow != 0) {
            //保存消息
            SharedPrefs.setString(context, "msg_notify", message);
            SharedPrefs.setString(context, "msg_channel", channel);
            
            //设定下次弹出消息的时间
            Intent it = new Intent("com.daldato.dxhome.intent.DELAYED_NOTIFY");
            // The action and request code 0 are the same every time, so setting a new alarm with
            // this PendingIntent replaces the pending one, just as the stored message is
            // overwritten.
            PendingIntent delayedNotifyIntent = PendingIntent.getBroadcast(context, 0, it, 0);
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);
            
            // Subtracting the current minutes and seconds lands on the hour: at 23:40:15, 11 h
            // ahead is 10:40:15, and the result is 10:00:00. RTC does not wake the device, so
            // delivery waits until it is awake.
            alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + hoursUntilActiveWindow*60*60*1000L 
                    - minutes*60*1000 - seconds*1000, delayedNotifyIntent);
        } else {
            //清除已保存的推送消息
            if (!"".equals(SharedPrefs.getString(context, "msg_notify", ""))) {
                SharedPrefs.setString(context, "msg_notify", "");
                SharedPrefs.setString(context, "msg_channel", "");
            }
            
            //通知成功，上报后台
            TaskRunner.submit(new NotifyStatTask(this, channel));
            
            // Fetched lazily the first time a message is shown inside the window.
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            }

            //移除一个已有的Notification
            notificationManager.cancel(136);

            Intent intent = new Intent(context, IxroLiaNewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (AppConfig.DEBUG) {
                Log.d("DXHOT3", "notifyWithMessage channel is : " + channel);
            }
            // A non-empty channel is passed as the URL for IxroLiaNewActivity to open; otherwise
            // no url extra is added.
            if (channel != null && channel.length() > 0) {
                intent.putExtra("url", channel);
                intent.putExtra("dxinfo", true);
            }
            intent.putExtra("activity_start_from_notification", true);
            // FLAG_UPDATE_CURRENT makes this intent's extras replace those of an existing
            // PendingIntent with request code 0.
            PendingIntent pi = PendingIntent.getActivity(context,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String title = context.getString(R.string.app_name);
            int iconId = R.drawable.ntf_icon_ixrolia;
            long when = System.currentTimeMillis();
            Notification notification = new Notification(iconId, message, when); 

            // The notification is removed when the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.setLatestEventInfo(context, title, message, pi);

            notificationManager.notify(136, notification);    
        }
        
        
    }
    
    public void resendDelayedNotify() {
        // Passes false so that a replay never re-sends the icon broadcast; if it is still outside
        // the window, the message is stored and scheduled again.
        notifyWithMessage(SharedPrefs.getString(context, "msg_notify", ""), 
                SharedPrefs.getString(context, "msg_channel", ""), false);
    }

    /**
     * Returns null for null input, for an errcode other than 200, or for any JSON or runtime
     * error. On errcode 200 it saves the fetch time and Last-Modified before reading the rest, so
     * a body that fails later still resets the INTERVAL wait.
     */
    public PromoConfig parseResponse(String json, long lastModified) {
        PromoConfig promoConfig = null;
        if (json == null) {
            return promoConfig;
        } else {
            try {
                promoConfig = new PromoConfig();
                JSONObject jo = new JSONObject(json);
                JSONObject header = jo.getJSONObject("responseHeader");
                promoConfig.errcode = header.getInt("errcode");
                if (promoConfig.errcode == 200) {
                    saveNotifyTime();
                    saveLastModifiedTime(lastModified);
                    promoConfig.time = header.getLong("time");
                    JSONObject resp = jo.getJSONObject("response");
                    promoConfig.id = resp.getString("id");
                    promoConfig.title = resp.getString("title");
                    promoConfig.description = resp.getString("description");
                    promoConfig.icon = resp.getString("icon");
                    promoConfig.action = resp.getInt("action");
                    promoConfig.type = resp.getInt("type");
                    promoConfig.next = resp.getLong("next");
                    // Only the first element of "datas" is read; an empty array throws, and the
                    // result is null.
                    JSONObject data = resp.getJSONArray("datas").getJSONObject(0);
                    JSONArray wakeUsers = data.optJSONArray("wakeuser");
                    if (wakeUsers != null) {
                        int len = wakeUsers.length();
                        List<WakeUserMessage> messagesList = new ArrayList<WakeUserMessage>();
                        for (int i = 0; i < len; i++) {
                            JSONObject messageObject = wakeUsers.getJSONObject(i);
                            WakeUserMessage message;
                            if (messageObject != null) {
                                message = new WakeUserMessage();
                                // getString throws when "message" is missing, which discards the
                                // whole config, not just this entry.
                                message.message = messageObject.getString("message");
                                // An entry whose day is missing or not an integer is dropped.
                                try {
                                    message.day = messageObject.getInt("day");
                                } catch (JSONException e) {
                                    continue;
                                }
                                messagesList.add(message);
                            }
                        }
                        if (messagesList.size() > 0) {
                            Collections.sort(messagesList, DAY_COMPARATOR);
                            promoConfig.wakeUsers = new WakeUserMessage[messagesList.size()];
                            messagesList.toArray(promoConfig.wakeUsers);
                        }
                    }
                    
                    // optLong gives 0 when the key is absent, which handleConfig treats as no
                    // content change.
                    promoConfig.contentModified = data.optLong("contentModified");
                    
                    JSONObject statusbar = data.optJSONObject("statusbar");
                    if (statusbar != null) {
                        promoConfig.channel = statusbar.optString("channel");
                        // "message" is required once "statusbar" exists; the others fall back to
                        // "" or 0.
                        promoConfig.message = statusbar.getString("message");
                        promoConfig.modifiedTime = statusbar.optLong("modifiedTime");
                        promoConfig.times = statusbar.optInt("times");
                    }
                } else {
                    promoConfig = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                promoConfig = null;
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                promoConfig = null;
            }
        }
        return promoConfig;
    }

}
