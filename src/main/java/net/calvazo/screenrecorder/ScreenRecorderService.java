/*
 * Runs screen and audio recording as a foreground service, controlled by intent actions and by a
 * client that binds through LocalBinder and calls its public methods. A start intent sets the
 * shared static running flag and puts the service in the foreground. The bound client then calls
 * startRecording, and may call startSpeechDetection and startHeartbeat, each of which loops on its
 * own HandlerThread while running stays true. A stop intent stops the recorder, sends its file
 * info to the caller's ResultReceiver, shuts both threads and the service down, and clears
 * running.
 */
package net.calvazo.screenrecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.HashMap;

import net.calvazo.antidote.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecorderService extends Service {

    public static final String RECOVER_FOREGROUND_ACTION = "recover";
    public static final String STOP_FOREGROUND_ACTION = "stop";
    public static final String START_FOREGROUND_ACTION = "start";

    public static final String LISTENER = "listener";
    public static final String RESULT_FILE_INFO = "fileInfo";

    /**
     * Static so isRunning answers without a bound instance; it is also the loop condition of the
     * heartbeat and speech threads, so clearing it ends their loops at their next check.
     */
    private static boolean running = false;

    private String TAG = "ScreenRecorderService";

    /**
     * Id of the foreground notification; speech warnings use a separate, time-derived id.
     */
    private static final int ID_SERVICE = 2019;

    private final IBinder mBinder = new LocalBinder();
    private Handler mHandlerSpeechDetection;
    private Handler mHandlerHeartbeat;
    private HandlerThread mHandlerSpeechDetectionThread;
    private HandlerThread mHandlerHeartbeatThread;

    private ScreenRecorder screenRecorder;

    /**
     * 120 * 1000 ms is two minutes: the delay before the first speech check and the spacing
     * between later ones.
     */
    private final int SPEECH_CHUNK_DURATION = 120 * 1000;
    /**
     * 60 * 1000 ms, one minute between heartbeat posts.
     */
    private final int HEARTBEAT_INTERVAL = 60 * 1000;

    public static boolean isRunning() {
        return running;
    }

    /**
     * Returned from onBind; a client in the same process calls getService to reach this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        ScreenRecorderService getService() {
            return ScreenRecorderService.this;
        }
    }

    /**
     * From Q on, the media projection and microphone foreground types are passed through
     * ServiceCompat; older versions call startForeground without types.
     */
    private void toForeground() {
        var notification = getNotification(
            NotificationCompat.PRIORITY_LOW,
            "Recording gameplay and audio. To finish the playtest come back to Antidote."
        );

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            this.startForeground(ID_SERVICE, notification);
        } else {
            ServiceCompat.startForeground(
                this,
                ID_SERVICE,
                notification,
                android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION |
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            );
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system can receive a null intent; returning
        // START_STICKY keeps it scheduled even when there is nothing to act on.
        if (intent == null || intent.getAction() == null) {
            Log.e(TAG, "Intent or intent's action is NULL");
            return START_STICKY;
        }

        if (intent.getAction().equals(START_FOREGROUND_ACTION)) {
            // Set before going foreground and reset if that throws; the exception is reported to
            // Sentry and rethrown to the system.
            running = true;

            try {
                toForeground();
            } catch (Exception e) {
                running = false;
                Sentry.captureException(e);
                Log.e(TAG, "Error while starting the recording");
                throw e;
            }

        } else if (intent.getAction().equals(STOP_FOREGROUND_ACTION)) {
            // The bundle sent here is empty unless a recorder exists and both stopping it and
            // reading its file info succeed.
            var listener = (ResultReceiver) intent.getParcelableExtra(LISTENER);

            var bundle = new Bundle();
            if (screenRecorder != null) {
                try {
                    stopRecording();
                    bundle.putString(RESULT_FILE_INFO, getFileInfo().toString());
                } catch (ScreenRecorder.FileNotSaved e) {
                    Sentry.captureException(e);
                    Log.e(TAG, "Error while stopping the recording", e);
                }
            }

            // The reply goes out before the threads and the service shut down, and running is
            // cleared only after all of them.
            listener.send(Activity.RESULT_OK, bundle);
            stopSpeechDetection();
            stopHeartbeat();
            stopForeground(true);
            stopSelf();
            running = false;

            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Every HEARTBEAT_INTERVAL, posts an empty body to baseUrl with the authorization value in the
     * jwtauthorization header; both callbacks ignore the response. The whole loop is a single
     * posted runnable, so it holds the thread's looper until running turns false.
     */
    public void startHeartbeat(String baseUrl, String authorization) {

        Log.i(TAG, "Starting heartbeat");

        mHandlerHeartbeatThread = new HandlerThread("HeartbeatThread");
        mHandlerHeartbeatThread.start();

        var looper = mHandlerHeartbeatThread.getLooper();
        mHandlerHeartbeat = new Handler(looper);

        var headers = new HashMap<String, String>();
        headers.put("jwtauthorization", authorization);

        final var requestBody = new byte[0];

        Runnable job = () -> {
            while (running) {
                (new HttpPost(baseUrl, requestBody, headers, new HttpCallback() {
                        @Override
                        public void processFailed(int httpCode, String response) {
                        }

                        @Override
                        public void processFinish(String response) {
                        }
                    })
                ).execute();

                // An interrupt only shortens the wait; whether the loop goes on depends solely on
                // running.
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL);
                } catch (InterruptedException e) {}
            }
        };

        mHandlerHeartbeat.post(job);
    }

    public void startSpeechDetection() {

        Log.i(TAG, "Starting speech detection");

        mHandlerSpeechDetectionThread = new HandlerThread("SpeechDetectionThread");
        mHandlerSpeechDetectionThread.start();

        var looper = mHandlerSpeechDetectionThread.getLooper();
        mHandlerSpeechDetection = new Handler(looper);

        var notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time, cut to int, gives each call its own notification slot; reusing that id
        // inside the loop replaces the warning instead of stacking it, and lets it be cancelled.
        var notificationId = (int) System.currentTimeMillis();

        Runnable job = () -> {
            // The first sleep lets one full chunk of audio be recorded before anything is checked.
            try {
                Thread.sleep(SPEECH_CHUNK_DURATION);
            } catch (InterruptedException e) {}

            // Starting at 0 makes the first comparison pass: any current time in ms minus 0 is far
            // above 120000.
            var lastCheckTimeMs = 0L;
            while (running) {
                var nowTimeMs = System.currentTimeMillis();

                // Each pass already sleeps a full chunk, so this normally holds; it keeps two
                // checks from landing inside one chunk.
                if (nowTimeMs - lastCheckTimeMs >= SPEECH_CHUNK_DURATION) {
                    if (!hasSpeechSinceLastCheck()) {
                        Log.d(TAG, "No speech since last check");
                        notificationManager.notify(
                            notificationId,
                            getNotification(
                                NotificationCompat.PRIORITY_HIGH,
                                "We can't detect you speaking. Please speak louder, or your sessions might be invalid."
                            )
                        );
                    } else {
                        Log.d(TAG, "Speech since last check");
                        // Removes an earlier warning once speech is heard again.
                        notificationManager.cancel(notificationId);
                    }

                    lastCheckTimeMs = nowTimeMs;
                }

                try {
                    Thread.sleep(SPEECH_CHUNK_DURATION);
                } catch (InterruptedException e) {
                }
            }
        };

        mHandlerSpeechDetection.post(job);
    }

    public void stopSpeechDetection() {
        Log.i(TAG, "Stopping speech detection");
        if (mHandlerSpeechDetectionThread != null) {
            // quitSafely stops the looper after messages already due; the posted loop itself
            // returns only when running is false.
            mHandlerSpeechDetectionThread.quitSafely();
            mHandlerSpeechDetectionThread = null;
        }
    }

    public void stopHeartbeat() {
        Log.i(TAG, "Stopping heartbeat");
        // Does nothing when startHeartbeat never ran, because the handler is then null.
        if (mHandlerHeartbeat != null) {
            mHandlerHeartbeatThread.quitSafely();
            mHandlerHeartbeat = null;
        }
    }

    public Notification getNotification(int priority, String notificationText) {

        var channelId = "";
        // Notification channels exist only from O on, so only there is one created and its id
        // used; there the channel's importance governs instead of the priority set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        }

        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Antidote")
                .setContentText(notificationText)
                .setPriority(priority)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Runs for every notification built; creating a channel whose id already exists keeps the
     * sound and vibration settings it was first created with.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String CHANNEL_ID = "gg.pelrerel.services.v2";
        String CHANNEL_NAME = "Antidote | Playtest Recorder";

        final NotificationChannel mChannel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );

        mChannel.setShowBadge(true);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();

        mChannel.setSound(alarmSound, audioAttributes);

        // The first value is the delay before vibrating and the second the vibration length, both
        // in ms.
        mChannel.setVibrationPattern(new long[]{500, 500});

        final NotificationManager mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mManager != null) {
            mManager.createNotificationChannel(mChannel);
        }

        return CHANNEL_ID;
    }

    /**
     * Replaces any earlier recorder with one tied to the given activity, hands it the
     * screen-capture result code and data, sets it up from config with this service as context,
     * then starts it. Each catch logs and rethrows the same exception, so callers see its original
     * type.
     */
    public void startRecording(
        JSONObject config,
        Activity activity,
        int resultCode,
        Intent resultData
    ) throws Exception {
        screenRecorder = new ScreenRecorder(activity);

        try {
            screenRecorder.setResultCode(resultCode);
            screenRecorder.setResultData(resultData);
            screenRecorder.initializeDisplay(config, this);
            screenRecorder.startRecording();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * This and the next two methods delegate to the recorder and need startRecording to have
     * created it first.
     */
    public void stopRecording() {
        screenRecorder.stopRecording();
    }

    public JSONObject getFileInfo() throws ScreenRecorder.FileNotSaved {
        return screenRecorder.getFileInfo();
    }

    public String getFileName() {
        return screenRecorder.getFileName();
    }

    public boolean hasSpeechSinceLastCheck() {

        // With no recorder this reports no speech, so a check that runs before startRecording
        // shows the warning.
        if (screenRecorder == null) {
            return false;
        }

        // checkSpeech runs before the flag is read, so the answer covers audio up to this call.
        screenRecorder.checkSpeech();
        return screenRecorder.hasSpeechSinceLastCheck();
    }

}
