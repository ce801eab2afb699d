/*
 * Runs a recording session in a separate app for an Activity, over Android Messenger IPC. Binding
 * happens through IPCServiceConnection, and once it reports a connection this object registers
 * itself and passes its own Messenger as the reply channel. Replies from the remote service come
 * back through a PlaytestRecordingMessagesHandler that wraps this object, which then calls the
 * matching listener method here. Most replies are passed on to the
 * PlaytestRecordingServiceListener, and some are also answered with a follow-up command: a file
 * URI request, a pong or an exit. Outgoing commands need the connection's messenger to be
 * non-null, and throw otherwise.
 */
package gg.pelrerel.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import gg.pelrerel.ipc.IPCCommon;
import gg.pelrerel.ipc.IPCMessageFactory;
import gg.pelrerel.ipc.IPCService;
import gg.pelrerel.ipc.IPCServiceConnection;
import gg.pelrerel.ipc.Logger;

public class PlaytestRecordingService implements PlaytestRecordingMessagesListener, IPCServiceConnection.IPCServiceConnectionListener {
    private static final String TAG = PlaytestRecordingService.class.getSimpleName();

    private final Activity activity;
    private final IPCServiceConnection ipcServiceConnection;
    private final String appPackageId;
    private final IPCCommon.LaunchRecordingActivityBundle launchRecordingActivityBundle;
    private final PlaytestRecordingServiceListener playtestRecordingServiceListener;
    /**
     * Handed to the service as replyTo on registration, so every response reaches the handler and
     * then the listener methods below.
     */
    private final Messenger ipcClientMessenger;

    public PlaytestRecordingService(Activity activity, String appPackageId, IPCCommon.LaunchRecordingActivityBundle launchRecordingActivityBundle, PlaytestRecordingServiceListener playtestRecordingServiceListener) {
        this.activity = activity;
        this.appPackageId = appPackageId;
        this.playtestRecordingServiceListener = playtestRecordingServiceListener;
        this.launchRecordingActivityBundle = launchRecordingActivityBundle;
        // The connection gets this object as its listener, so connect and disconnect events come
        // back to the two callbacks below.
        this.ipcServiceConnection = new IPCServiceConnection(this);

        PlaytestRecordingMessagesHandler playtestRecordingMessagesHandler = new PlaytestRecordingMessagesHandler(this);
        this.ipcClientMessenger = new Messenger(playtestRecordingMessagesHandler);
    }

    @Override
    public void onIPCServiceConnected() {
        // Registration is sent only from this callback, because registerClient throws when the
        // connection has no messenger yet.
        registerClient();
    }

    @Override
    public void onIPCServiceDisconnected() {
        Logger.d(TAG, "onServiceDisconnected");
    }

    public void disconnect() {
        Logger.d(TAG, "disconnect");
        // Only unbinds; unlike unregisterClient, it sends no unregister message and does not
        // notify the listener.
        ipcServiceConnection.unbindFromService(activity);
    }

    private void registerClient() {
        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        // An unchecked exception here propagates out of onIPCServiceConnected, so registering
        // without a messenger ends in a crash rather than a silent skip.
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }

        String sessionId = launchRecordingActivityBundle.sessionId;
        // The registration bundle carries the session id from the launch bundle, so the remote
        // side can tie this client to the session it was launched with.
        Bundle registrationBundle = new IPCMessageFactory.AntidoteAppRegistrationMessage(1, sessionId).toBundle();
        Message registerMsg = IPCMessageFactory.MessageType.ACTION_REGISTER_ANTIDOTE_APP.buildMessage(registrationBundle);
        // Without replyTo the service could not address any response to this client, and none of
        // the callbacks below would fire.
        registerMsg.replyTo = ipcClientMessenger;
        try {
            serviceMessenger.send(registerMsg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        Logger.d(TAG, "Register Client. Sent message: " + registerMsg);
    }

    void unregisterClient() {
        // The listener is notified before any check, so it hears onUnregistered even when neither
        // message nor unbind happens.
        playtestRecordingServiceListener.onUnregistered();

        if (ipcServiceConnection == null) {
            Logger.d(TAG, "unregisterClient: service disconnected, ignoring.");
            return;
        }

        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        // With no messenger it returns early and also skips unbinding.
        if (serviceMessenger == null) {
            Logger.d(TAG, "unregisterClient: ipcServiceConnection.getMessenger() == null");
            return;
        }

        Message unregisterMsg = IPCMessageFactory.MessageType.ACTION_UNREGISTER_ANTIDOTE_APP.buildMessage();
        try {
            serviceMessenger.send(unregisterMsg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }

        // Unbinding comes after the send, so the unregister message goes out while the binding
        // still exists.
        ipcServiceConnection.unbindFromService(activity);

        Logger.d(TAG, "unregisterClient > Sent message: " + unregisterMsg);
    }

    public void checkActiveSession() {
        Logger.d(TAG, "checkActiveSession");
        // Only binds; the state of any session is reported later through registration and
        // onRegisterAntidoteAppResponse.
        ipcServiceConnection.bindToService(activity, appPackageId);
    }

    public void startRecording() {
        // Binding and launching are issued back to back, and registration follows only when the
        // connection callback arrives, so it can come after the launch.
        ipcServiceConnection.bindToService(activity, appPackageId);

        Intent launchIntent = new Intent();
        // An explicit component in the recording app's package is targeted, so the intent does not
        // depend on intent filters.
        launchIntent.setClassName(appPackageId, IPCService.RECORDING_LAUNCHER_ACTIVITY_PACKAGE_NAME);
        // NEW_TASK lets the activity start in its own task; CLEAR_TASK clears any task already
        // holding it before the launch.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Logger.d(TAG, "launchRecordingActivityBundle: " + launchRecordingActivityBundle);
        // The launch bundle's fields travel as extras, the same bundle whose sessionId is later
        // sent on registration.
        launchIntent.putExtras(launchRecordingActivityBundle.toBundle());

        activity.startActivity(launchIntent);
    }

    public void startGame() {
        // Like finishGame and stopRecording, this throws unless the connection currently holds a
        // messenger, so it must follow a successful bind.
        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }

        Message startGameMsg = IPCMessageFactory.MessageType.ACTION_START_GAME.buildMessage();
        try {
            serviceMessenger.send(startGameMsg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        Logger.d(TAG, "Start game. Sent message: " + startGameMsg);
    }

    public void finishGame() {
        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }

        Message finishGameMsg = IPCMessageFactory.MessageType.ACTION_FINISH_GAME.buildMessage();
        try {
            serviceMessenger.send(finishGameMsg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        Logger.d(TAG, "Finish game. Sent message: " + finishGameMsg);
    }

    public void stopRecording() {
        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }

        Message stopRecordingMsg = IPCMessageFactory.MessageType.ACTION_STOP_RECORDING.buildMessage();
        try {
            serviceMessenger.send(stopRecordingMsg);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        Logger.d(TAG, "Stop recording. Sent message: " + stopRecordingMsg);
    }


    @Override
    public void onRegisterAntidoteAppResponse(IPCCommon.RecordingStatus recordingStatus) {
        Logger.d(TAG, "onRegisterAntidoteAppResponse");

        playtestRecordingServiceListener.onRegisterAntidoteAppResponse(recordingStatus);

        // If the registration reply says the recording has already finished, the file URI is
        // requested right away, and the answer arrives in onRequestFileUriResponse.
        if (recordingStatus.isFinished()) {
            Messenger serviceMessenger = ipcServiceConnection.getMessenger();
            if (serviceMessenger == null) {
                throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
            }

            try {
                serviceMessenger.send(IPCMessageFactory.MessageType.ACTION_REQUEST_FILE_URI.buildMessage());
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onPing() {
        Logger.d(TAG, "onPing");
        // Pings arriving after unbinding are ignored, so a late ping cannot trip the
        // null-messenger exception.
        if (!ipcServiceConnection.isBoundToService()) {
            return;
        }

        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }

        try {
            serviceMessenger.send(IPCMessageFactory.MessageType.ACTION_PONG.buildMessage());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRecordingActivityLaunched() {
        Logger.d(TAG, "Recording activity launched!");
        playtestRecordingServiceListener.onRecordingActivityLaunched();
    }

    @Override
    public void onRecordingStarted() {
        Logger.d(TAG, "onRecordingStarted");
        playtestRecordingServiceListener.onRecordingStarted();
    }

    @Override
    public void onGameStarted() {
        Logger.d(TAG, "onGameStarted");
        playtestRecordingServiceListener.onGameStarted();
    }

    @Override
    public void onGameFinished() {
        Logger.d(TAG, "onGameFinished");
        playtestRecordingServiceListener.onGameFinished();
    }

    @Override
    public void onRecordingStopped(String recordingFileUri) {
        Logger.d(TAG, "onRecordingStopped: " + recordingFileUri);

        // The listener receives the URI before the remote app is told to exit; the binding itself
        // is left in place.
        playtestRecordingServiceListener.onRecordingStopped(recordingFileUri);

        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }
        try {
            serviceMessenger.send(IPCMessageFactory.MessageType.ACTION_EXIT_APP.buildMessage());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRequestFileUriResponse(String recordingFileUri) {
        Logger.d(TAG, "onRequestFileUriResponse: " + recordingFileUri);

        playtestRecordingServiceListener.onRequestFileUriResponse(recordingFileUri);
    }

    @Override
    public void onError(IPCMessageFactory.ErrorMessage errorMessage) {
        Logger.d(TAG, "onError");

        // The listener gets the numeric code from the error type, not the enum value itself.
        playtestRecordingServiceListener.onError(errorMessage.errorType.getErrorCode(), errorMessage.message);

        Messenger serviceMessenger = ipcServiceConnection.getMessenger();
        if (serviceMessenger == null) {
            throw new RuntimeException("ipcServiceConnection.getMessenger() == null");
        }
        try {
            // Exit is sent for every error type, before the type is checked.
            serviceMessenger.send(IPCMessageFactory.MessageType.ACTION_EXIT_APP.buildMessage());
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }

        // Only these three types lead to unregistering, which notifies the listener, sends the
        // unregister message and unbinds; any other error leaves the binding open.
        if (errorMessage.errorType == IPCCommon.ErrorType.ERROR_AUDIO_PERMISSION_DENIED
                || errorMessage.errorType == IPCCommon.ErrorType.ERROR_SCREEN_CAPTURE_PERMISSION_DENIED
                || errorMessage.errorType == IPCCommon.ErrorType.ERROR_RECORDING_ACTIVITY_CLOSED_BEFORE_STARTING) {
            unregisterClient();
        }
    }
}
