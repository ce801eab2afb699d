package gg.pelrerel.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.calvazo.antidote.BuildConfig;

/**
 * Bound service that hands out a Messenger whose handler processes incoming IPC messages.
 */
public class IPCService extends Service {
    private final static String TAG = IPCService.class.getSimpleName();

    public static final String SERVICE_CLASS_NAME = "gg.pelrerel.ipc.IPCService";
    public static final String ANTIDOTE_APP_PACKAGE_NAME = "net.calvazo.antidote";

    public static final String RECORDING_LAUNCHER_ACTIVITY_PACKAGE_NAME = "com.calvazo.antidote.sdk.features.screenrecorder.RecordingActivity";

    public static final long PING_FREQUENCY_MILLISECONDS = BuildConfig.PING_FREQUENCY_MS;

    private final Messenger messenger = new Messenger(new IPCServiceMessageHandler(this));

    /**
     * Returns the binder of the messenger that handles incoming messages
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "Binding...");
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "Unbinding...");
        return false;
    }
}
