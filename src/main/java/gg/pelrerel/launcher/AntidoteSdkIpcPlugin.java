/*
 * Bridges a Cordova WebView to a PlaytestRecordingService. JavaScript actions arrive through
 * execute, and service events come back through the listener methods as JSON on one kept-open
 * callback. A register call creates the service and stores its callback context, and every later
 * action does nothing until that has happened. Each forwarding listener method builds an object
 * with an eventType key plus any payload, then sends it as an OK result with keepCallback set, so
 * the same JavaScript callback receives every event. onUnregistered clears the service and the
 * callback, and that is what allows a new register.
 */
package gg.pelrerel.launcher;

import android.app.Activity;

import gg.pelrerel.ipc.IPCCommon;
import gg.pelrerel.ipc.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntidoteSdkIpcPlugin extends CordovaPlugin implements PlaytestRecordingServiceListener {
    private static final String TAG = AntidoteSdkIpcPlugin.class.getSimpleName();

    // Action constants
    private static final String ACTION_REGISTER = "register";
    private static final String ACTION_UNREGISTER = "unregister";
    private static final String ACTION_START_RECORDING = "startRecording";
    private static final String ACTION_STOP_RECORDING = "stopRecording";
    private static final String ACTION_START_GAME = "startGame";
    private static final String ACTION_FINISH_GAME = "finishGame";

    // Event type constants
    private static final String EVENT_TYPE_KEY = "eventType";
    private static final String EVENT_TYPE_REGISTER_ANTIDOTE_APP_RESPONSE = "onRegisterAntidoteAppResponse";
    private static final String EVENT_TYPE_RECORDING_STARTED = "onRecordingStarted";
    private static final String EVENT_TYPE_GAME_STARTED = "onGameStarted";
    private static final String EVENT_TYPE_GAME_FINISHED = "onGameFinished";
    private static final String EVENT_TYPE_RECORDING_STOPPED = "onRecordingStopped";
    private static final String EVENT_TYPE_REQUEST_FILE_URI_RESPONSE = "onRequestFileUriResponse";
    private static final String EVENT_TYPE_ERROR = "onError";

    // Event payload constants
    private static final String EVENT_PAYLOAD_RECORDING_STATUS_KEY = "recordingStatus";
    private static final String EVENT_PAYLOAD_FILE_URI_KEY = "fileUri";
    private static final String EVENT_PAYLOAD_ERROR_CODE_KEY = "errorCode";
    private static final String EVENT_PAYLOAD_ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Non-null from a successful register until onUnregistered; whether it is set decides if
     * actions run and blocks a second register.
     */
    private PlaytestRecordingService playtestRecordingService;
    private Activity activity;
    /**
     * Callback from the register call, reused for every event; while it is null, each forwarding
     * listener method returns without sending anything.
     */
    private CallbackContext eventCallbackContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case ACTION_REGISTER:
                // A second register is ignored, and its callback never gets a result, until
                // onUnregistered clears the service.
                if (playtestRecordingService != null) {
                    Logger.d(TAG, "Already registered. Unregister first.");
                    return true;
                }
                try {
                    // Expects args[0] to be an object with appPackageName, launchAuthToken,
                    // sessionId and screenOrientation. All four are read before the service is
                    // built, so a missing key leaves the plugin unregistered and able to retry.
                    JSONObject params = args.getJSONObject(0);
                    String appPackageName = params.getString("appPackageName");
                    String launchAuthToken = params.getString("launchAuthToken");
                    String sessionId = params.getString("sessionId");
                    // Only the exact string "landscape" selects LANDSCAPE; any other value, such
                    // as "Landscape" or "portrait", yields PORTRAIT.
                    IPCCommon.ScreenOrientation screenOrientation = "landscape".equals(params.getString("screenOrientation")) ?
                            IPCCommon.ScreenOrientation.LANDSCAPE : IPCCommon.ScreenOrientation.PORTRAIT;

                    IPCCommon.LaunchRecordingActivityBundle launchRecordingActivityBundle =
                            new IPCCommon.LaunchRecordingActivityBundle(launchAuthToken, sessionId, screenOrientation);
                    playtestRecordingService = new PlaytestRecordingService(activity, appPackageName, launchRecordingActivityBundle, this);
                    playtestRecordingService.checkActiveSession();
                    
                    // Store the callback context for event delivery
                    this.eventCallbackContext = callbackContext;
                    
                    // Keep the callback for future use
                    PluginResult initResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    // NO_RESULT with keepCallback set leaves the JavaScript callback open without
                    // firing it, so later events can be delivered through it.
                    initResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(initResult);
                } catch (JSONException e) {
                    // Reached when args[0] is not an object or a key is missing; the service field
                    // is still null at this point.
                    callbackContext.error("Error processing arguments");
                }
                return true;
            case ACTION_UNREGISTER:
                // This only asks the service to unregister; the fields are cleared later, when the
                // service calls back onUnregistered.
                if (playtestRecordingService != null) {
                    playtestRecordingService.unregisterClient();
                }
                return true;
            // This action and the ones below return true without answering their callback, and
            // they do nothing before register.
            case ACTION_START_RECORDING:
                if (playtestRecordingService != null) {
                    playtestRecordingService.startRecording();
                }
                return true;
            case ACTION_STOP_RECORDING:
                if (playtestRecordingService != null) {
                    playtestRecordingService.stopRecording();
                }
                return true;
            case ACTION_START_GAME:
                if (playtestRecordingService != null) {
                    playtestRecordingService.startGame();
                }
                return true;
            case ACTION_FINISH_GAME:
                if (playtestRecordingService != null) {
                    playtestRecordingService.finishGame();
                }
                return true;
            // Returning false makes Cordova report the action as invalid to the JavaScript caller.
            default:
                // Unknown action
                return false;
        }
    }

    @Override
    public void onRegisterAntidoteAppResponse(IPCCommon.RecordingStatus recordingStatus) {
        // Events that arrive before register, or after onUnregistered, are dropped here.
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_REGISTER_ANTIDOTE_APP_RESPONSE);
            // The status is sent as the string form produced by its toString.
            response.put(EVENT_PAYLOAD_RECORDING_STATUS_KEY, recordingStatus.toString());
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            // Without keepCallback, Cordova would discard the callback after this first event, and
            // later events could not reach JavaScript.
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onRecordingActivityLaunched() {
        // Only logged; no event reaches JavaScript for this notification.
        Logger.d(TAG, "onRecordingActivityLaunched");
    }

    @Override
    public void onRecordingStarted() {
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_RECORDING_STARTED);
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onGameStarted() {
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_GAME_STARTED);
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onGameFinished() {
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_GAME_FINISHED);
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onRecordingStopped(String recordingFileUri) {
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_RECORDING_STOPPED);
            // A null URI is stored as JSONObject.NULL so the fileUri key is present with a JSON
            // null; putting a plain null would remove the key instead.
            response.put(EVENT_PAYLOAD_FILE_URI_KEY, recordingFileUri == null ? JSONObject.NULL : recordingFileUri);
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onRequestFileUriResponse(String recordingFileUri) {
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_REQUEST_FILE_URI_RESPONSE);
            // Uses the same null handling as onRecordingStopped, so JavaScript always sees a
            // fileUri key.
            response.put(EVENT_PAYLOAD_FILE_URI_KEY, recordingFileUri == null ? JSONObject.NULL : recordingFileUri);
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (eventCallbackContext == null) {
            return;
        }
        
        JSONObject response = new JSONObject();
        try {
            response.put(EVENT_TYPE_KEY, EVENT_TYPE_ERROR);
            // The error code is sent as a JSON number and the message as the given string.
            response.put(EVENT_PAYLOAD_ERROR_CODE_KEY, errorCode);
            response.put(EVENT_PAYLOAD_ERROR_MESSAGE_KEY, errorMessage);
            
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            result.setKeepCallback(true);
            eventCallbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            Logger.e(TAG, "Failed to create JSON object", e);
        }
    }

    @Override
    public void onUnregistered() {
        // Clearing both fields lets a later register create a fresh service and bind a new
        // callback.
        playtestRecordingService = null;
        eventCallbackContext = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy()");

        // Asks the service to unregister when the plugin is destroyed; clearing the fields still
        // depends on onUnregistered being called back.
        if (playtestRecordingService != null) {
            playtestRecordingService.unregisterClient();
        }
    }
}
