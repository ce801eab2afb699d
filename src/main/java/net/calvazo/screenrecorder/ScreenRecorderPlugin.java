/*
 * Bridges Cordova calls to a screen-recording service. A startRecording call keeps its callback,
 * options, heartbeat URL and authorization in fields and asks the system for screen-capture
 * consent. When consent returns, onActivityResult reads those fields, starts the service in the
 * foreground and binds to it; once bound, it starts recording, the heartbeat and speech detection,
 * then reports success. stopRecording sends a stop action with a ResultReceiver that returns the
 * saved file's JSON description, then unbinds. launchStore and minimizeApp hand off to
 * ScreenRecorder.
 */
package net.calvazo.screenrecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecorderPlugin extends CordovaPlugin {
    /**
     * Tags the consent request so onActivityResult can skip results for other requests.
     */
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 2019;

    private CallbackContext startCallbackContext;
    private JSONObject opts;
    private String heartbeatUrl;
    private String authorization;
    private ServiceConnection serviceConnection;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getActivity();
        switch (action) {
            case "startRecording":
                // These fields hold the start request until consent arrives. A second
                // startRecording before then overwrites them, so only the latest caller gets a
                // result.
                startCallbackContext = callbackContext;
                opts = args.getJSONObject(0);
                heartbeatUrl = args.getString(1);
                authorization = args.getString(2);
                MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                cordova.startActivityForResult(this, manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE);
                return true;
            case "stopRecording":
                Intent stopIntent = new Intent(activity, ScreenRecorderService.class);
                stopIntent.setAction(ScreenRecorderService.STOP_FOREGROUND_ACTION);
                // The receiver runs on the main looper. A result bundle with no file info is
                // reported as FILE_NOT_SAVED. File info that is not valid JSON is reported with
                // the parse error's message.
                stopIntent.putExtra(ScreenRecorderService.LISTENER, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        String fileInfo = resultData.getString(ScreenRecorderService.RESULT_FILE_INFO);
                        if (fileInfo == null) {
                            callbackContext.error("FILE_NOT_SAVED");
                            return;
                        }
                        try {
                            callbackContext.success(new JSONObject(fileInfo));
                        } catch (JSONException e) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
                activity.startService(stopIntent);
                // The connection exists only after a start has bound the service. Clearing the
                // field keeps a repeated stop from unbinding again.
                if (serviceConnection != null) {
                    activity.unbindService(serviceConnection);
                    serviceConnection = null;
                }
                return true;
            case "launchStore":
                new ScreenRecorder(activity).launchStore(args.getString(0));
                return true;
            case "minimizeApp":
                new ScreenRecorder(activity).minimizeApp();
                return true;
            default:
                // Returning false tells Cordova that the action is unknown.
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SCREEN_CAPTURE_REQUEST_CODE) {
            return;
        }
        // If the user denies or cancels consent, the start call ends with an error and no service
        // is started.
        if (resultCode != Activity.RESULT_OK) {
            startCallbackContext.error("Screen capture permission denied");
            return;
        }
        Activity activity = cordova.getActivity();
        Intent startIntent = new Intent(activity, ScreenRecorderService.class);
        startIntent.setAction(ScreenRecorderService.START_FOREGROUND_ACTION);
        // The service is started as well as bound, so unbinding alone does not destroy it.
        activity.startForegroundService(startIntent);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ScreenRecorderService service = ((ScreenRecorderService.LocalBinder) binder).getService();
                try {
                    // The consent resultCode and data go to the service for the capture. If any
                    // step throws, the later steps are skipped and the start call gets the
                    // message; String.valueOf turns a null message into "null".
                    service.startRecording(opts, activity, resultCode, data);
                    service.startHeartbeat(heartbeatUrl, authorization);
                    service.startSpeechDetection();
                    startCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                } catch (Exception e) {
                    startCallbackContext.error(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // BIND_AUTO_CREATE creates the service if it is not already running. onServiceConnected
        // runs later, so success is reported asynchronously, after this method has returned.
        activity.bindService(new Intent(activity, ScreenRecorderService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
