/*
 * Schedules delayed local notifications for a Cordova web app and cancels them later. Script calls
 * reach execute, which sends setAlarm and notify to processAlarm; that method packs the text and a
 * numeric id into a broadcast PendingIntent aimed at NotificationPublisher and registers it with
 * AlarmManager. Ids come from messageMap, so the same text always gets the same id and so the same
 * PendingIntent. Static lists record what was scheduled or shown so clearAlarms and
 * clearNotifications can cancel it, and initialize must run first because every path reads the
 * static activity.
 */
package net.calvazo.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmPlugin extends CordovaPlugin {
    private static final String TAG = "AlarmPlugin";
    /**
     * Intent extra keys written in processAlarm and read back by NotificationPublisher.
     */
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    /**
     * Ids passed through notify, repeats included; emptied by clearNotifications.
     */
    protected static List<Integer> notificationIds = new ArrayList<>();
    /**
     * Filled only by setAlarm, so clearAlarms does not cancel alarms scheduled through notify.
     */
    protected static List<PendingIntent> alarmIntents = new ArrayList<>();
    protected static Activity activity;
    /**
     * NotificationPublisher posts to this same channel id on Android O and later.
     */
    protected static String CHANNEL_ID = "antidote-notifications";
    protected static String CHANNEL_NAME = "Antidote";
    protected static String CHANNEL_DESCRIPTION = "Notifications related to Antidote playtests";
    /**
     * Text-to-id map; being static, it keeps its entries across plugin instances in one process.
     */
    protected static HashMap<String, Integer> messageMap = new HashMap<String,Integer>();
    /**
     * Pre-incremented before use, so the first id handed out is 1.
     */
    private int notificationCount = 0;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        activity = cordova.getActivity();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; older versions take sound, vibration and priority
        // from each notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(CHANNEL_DESCRIPTION);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            // The default notification sound is played with alarm usage attributes.
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);

            // The pattern alternates off and on durations: wait 500 ms, then vibrate 500 ms.
            mChannel.setVibrationPattern(new long[]{500, 500});
            nm.createNotificationChannel(mChannel);
        }
    }

    /**
     * Each handled action reads its object from args index 0; a missing or non-object entry throws
     * JSONException back to Cordova. Unknown actions return false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("setAlarm")) {
            this.setAlarm(args.getJSONObject(0));
            return true;
        }
        if (action.equals("notify")) {
            this.notify(args.getJSONObject(0));
            return true;
        }
        if (action.equals("clearAlarms")) {
            this.clearAlarms();
            return true;
        }
        if (action.equals("clearNotifications")) {
            this.clearNotifications();
            return true;
        }
        return false;
    }

    /**
     * nid serves as both the notification id and the PendingIntent request code. With
     * FLAG_UPDATE_CURRENT, a second call with the same nid updates the existing PendingIntent, and
     * AlarmManager.set with an equal PendingIntent replaces the earlier alarm.
     */
    private PendingIntent processAlarm(int nid, String msg, int delay){
        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(NOTIFICATION_ID, nid);
        notificationIntent.putExtra(NOTIFICATION, msg);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, nid, notificationIntent, flags);
        // The long literal keeps the multiplication out of int range; for example, delay 90
        // schedules the alarm 90,000 ms after now on the clock that counts time asleep.
        long futureInMillis = SystemClock.elapsedRealtime() + (delay * 1000L);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        return pendingIntent;
    }

    /**
     * Expects "message" and "delay" in seconds. If either key is missing or has the wrong type,
     * the error is logged and nothing is scheduled. A negative delay is clamped to 0, so the alarm
     * fires at once.
     */
    public void notify(JSONObject jsonObject){
        try {
            String txt = jsonObject.getString("message");
            int delay = jsonObject.getInt("delay"); // delay in seconds
            if (delay < 0)
                delay = 0;
            // Example: "A" gets 1, then "B" gets 2; a second "A" reuses 1 and replaces A's pending
            // alarm.
            if (!messageMap.containsKey(txt)) {
                this.notificationCount++;
                messageMap.put(txt, this.notificationCount);
            }
            int nID = messageMap.get(txt);
            this.processAlarm(nID, txt, delay);
            notificationIds.add(nID);
        } catch (JSONException e){
            Log.d(TAG, e.getMessage());
        }

    }

    /**
     * Uses fixed text, so every call shares one id and one PendingIntent; each call reschedules
     * that single alarm.
     */
    public void setAlarm(JSONObject jsonObject) {
        try {
            int delay = jsonObject.getInt("expectedLength"); // delay in minutes; convert to secs for processing
            if (delay < 0)
                delay = 0;
            String txt = "Time is up! Come back to Antidote to save your session.";
            if (!messageMap.containsKey(txt)) {
                this.notificationCount++;
                messageMap.put(txt, this.notificationCount);
            }
            int nID = messageMap.get(txt);
            // Minutes to seconds, for example 5 becomes 300 and processAlarm turns that into
            // 300,000 ms.
            PendingIntent pi = this.processAlarm(nID, txt, delay * 60);
            alarmIntents.add(pi);
        } catch (JSONException e){
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Duplicates in the list are the same PendingIntent, so cancelling them again changes nothing.
     */
    public void clearAlarms(){
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        Iterator<PendingIntent> itr = alarmIntents.iterator();
        while(itr.hasNext()){
            PendingIntent pendingIntent = itr.next();
            alarmManager.cancel(pendingIntent);
        }
        alarmIntents.clear();
    }

    /**
     * Removes only notifications already shown; alarms still pending will post again later.
     */
    public void clearNotifications(){
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Iterator<Integer> itr = notificationIds.iterator();
        while (itr.hasNext()){
            int nid = itr.next();
            nm.cancel(nid);
        }
        notificationIds.clear();
    }
}
