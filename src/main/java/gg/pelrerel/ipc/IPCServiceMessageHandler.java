/*
 * Routes messages for IPCService between three clients, each of which registers by sending its
 * replyTo Messenger: the Antidote app in another package, and a recording activity and a screen
 * recording service in this app. Each registration checks the caller's package from
 * msg.sendingUid. The Antidote app must register first, because it supplies the session id that
 * both local registrations require. handleMessage dispatches on MessageType: it forwards events to
 * the Antidote app and actions to the activity or the recording service, and it tracks the
 * recording status. After the Antidote app registers, ping reposts itself on this handler, drops
 * an app that stops answering, and stops the service once neither the app nor the recording
 * activity is registered.
 */
package gg.pelrerel.ipc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import gg.pelrerel.ipc.IPCCommon.ErrorType;
import gg.pelrerel.ipc.IPCCommon.RecordingStatus;
import gg.pelrerel.ipc.IPCMessageFactory.AntidoteAppRegistrationMessage;
import gg.pelrerel.ipc.IPCMessageFactory.AntidoteAppRegistrationResponseMessage;
import gg.pelrerel.ipc.IPCMessageFactory.ErrorMessage;
import gg.pelrerel.ipc.IPCMessageFactory.MessageType;
import gg.pelrerel.ipc.IPCMessageFactory.RequestFileUriResponseMessage;
import gg.pelrerel.ipc.IPCMessageFactory.ScreenRecordingServiceRegistrationResponseMessage;

import java.io.File;
import java.io.IOException;

public class IPCServiceMessageHandler extends Handler {
    private static final String TAG = "IPCServiceMessageHandler";
    /**
     * Unanswered pings allowed before the Antidote app is dropped. With 2, the first ping sends
     * and the count becomes 1, the second sends and it becomes 2, and the third sees 2 >= 2 and
     * unregisters; any ACTION_PONG in between resets the count to 0.
     */
    private static final int MAX_PENDING_PONGS = 2;
    private final IPCService ipcService;
    /**
     * A single Runnable instance, so every queued ping posts the same object.
     */
    private final Runnable pingRunnable = this::ping;
    private Messenger recordingActivityMessenger;
    private Messenger screenRecordingServiceMessenger;
    private Messenger antidoteAppMessenger;
    /**
     * Set by Antidote registration and cleared on unregister or when pings fail. Local
     * registrations and file URI requests throw while it is null.
     */
    private String sessionId;
    private int pendingPongs = 0;
    /**
     * Moved to IN_PROGRESS or FINISHED by recording events, or to FINISHED by the file check. It
     * is sent to the Antidote app in its registration reply.
     */
    private RecordingStatus recordingStatus = RecordingStatus.NOT_STARTED;

    public IPCServiceMessageHandler(IPCService service) {
        this.ipcService = service;
    }

    /**
     * Infers a finished recording from disk, and only while the status is still NOT_STARTED. A
     * non-empty file at the session's path counts as finished; a missing file or a 0-byte file
     * leaves the status as it was. An IOException or RuntimeException from the path lookup or file
     * access also leaves the status unchanged.
     */
    private void checkIfRecordingStatusIsFinished(final Context applicationContext) {
        //Check the recording file status
        if (recordingStatus.isNotStarted()) {
            try {
                String recordingFilePath = IPCCommon.getRecordingFilePath(applicationContext, this.sessionId);
                File recordingFile = new File(recordingFilePath);
                if (recordingFile.isFile() && recordingFile.exists() && recordingFile.length() > 0) {
                    recordingStatus = RecordingStatus.FINISHED;
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Accepts only a caller whose uid resolves to ANTIDOTE_APP_PACKAGE_NAME. The first
     * registration wins; later ones are only logged until unregister or a ping failure clears the
     * Messenger.
     */
    private void handleRegisterAntidoteApp(final Message msg) {
        final Context applicationContext = ipcService.getApplicationContext();
        final PackageManager packageManager = applicationContext.getPackageManager();
        String callingPackage = packageManager.getNameForUid(msg.sendingUid);
        boolean isAntidoteApp = IPCService.ANTIDOTE_APP_PACKAGE_NAME.equals(callingPackage);
        if (isAntidoteApp) {
            if (this.antidoteAppMessenger == null) {
                Logger.d(TAG, "Antidote app registered: " + callingPackage);
                this.antidoteAppMessenger = msg.replyTo;
                AntidoteAppRegistrationMessage message = AntidoteAppRegistrationMessage.fromBundle(msg.getData());
                if (message.sessionId == null) {
                    throw new IllegalArgumentException("Session ID cannot be null");
                }
                this.sessionId = message.sessionId;
                // The check runs before the reply, so an app that registers again for a session
                // whose file already exists is told FINISHED.
                checkIfRecordingStatusIsFinished(applicationContext);
                AntidoteAppRegistrationResponseMessage antidoteAppRegistrationResponseMessage = new AntidoteAppRegistrationResponseMessage(this.recordingStatus);
                Bundle bundle = antidoteAppRegistrationResponseMessage.toBundle();
                try {
                    this.antidoteAppMessenger.send(MessageType.EVENT_ANTIDOTE_APP_REGISTERED.buildMessage(bundle));
                } catch (RemoteException e) {
                    // Both fields are cleared so the app can register again. The rethrown
                    // unchecked exception then propagates out of handleMessage.
                    this.antidoteAppMessenger = null;
                    this.sessionId = null;
                    throw new RuntimeException(e);
                }
                // Starts the ping cycle. Each ping decides whether to queue the next one.
                this.queuePing();
            } else {
                Logger.d(TAG, "Antidote app already registered: " + callingPackage);
            }
        } else {
            Logger.d(TAG, "Not from Antidote app: " + callingPackage);
        }
    }

    /**
     * Accepts only a caller from this app's own package, and the first registration is kept. It
     * requires the session id, so it must follow Antidote registration. No reply is sent, unlike
     * for the screen recording service.
     */
    private void handleRegisterRecordingActivity(final Message msg) {
        if (this.recordingActivityMessenger == null) {
            final Context applicationContext = ipcService.getApplicationContext();
            final String packageName = applicationContext.getPackageName();
            final PackageManager packageManager = applicationContext.getPackageManager();
            String callingPackage = packageManager.getNameForUid(msg.sendingUid);
            boolean isThisApp = packageName.equals(callingPackage);
            if (isThisApp) {
                if (this.sessionId == null) {
                    throw new IllegalArgumentException("Session ID cannot be null");
                }
                this.recordingActivityMessenger = msg.replyTo;
            } else {
                Logger.d(TAG, "Not from this app: " + callingPackage);
            }
        } else {
            Logger.d(TAG, "Local client already registered.");
        }
    }

    private void handleRegisterScreenRecordingService(final Message msg) {
        if (this.screenRecordingServiceMessenger == null) {
            final Context applicationContext = ipcService.getApplicationContext();
            final String packageName = applicationContext.getPackageName();
            final PackageManager packageManager = applicationContext.getPackageManager();
            String callingPackage = packageManager.getNameForUid(msg.sendingUid);
            boolean isThisApp = packageName.equals(callingPackage);
            if (isThisApp) {
                if (this.sessionId == null) {
                    throw new IllegalArgumentException("Session ID cannot be null");
                }
                this.screenRecordingServiceMessenger = msg.replyTo;
                // The reply gives the service the current session id.
                ScreenRecordingServiceRegistrationResponseMessage screenRecordingServiceRegistrationResponseMessage = new ScreenRecordingServiceRegistrationResponseMessage(this.sessionId);
                Bundle bundle = screenRecordingServiceRegistrationResponseMessage.toBundle();
                try {
                    this.screenRecordingServiceMessenger.send(MessageType.EVENT_SCREEN_RECORDING_SERVICE_REGISTERED.buildMessage(bundle));
                } catch (RemoteException e) {
                    // Cleared so that a later registration attempt can succeed.
                    this.screenRecordingServiceMessenger = null;
                    throw new RuntimeException(e);
                }
                Logger.d(TAG, "Screen recording service registered.");
            } else {
                Logger.d(TAG, "Not from this app: " + callingPackage);
            }
        } else {
            Logger.d(TAG, "Screen recording service already registered.");
        }
    }

    /**
     * Stopping the pings is left to the ping cycle: the next ping finds no Messenger and stops the
     * service unless the recording activity is registered. The recording status is kept.
     */
    private void handleUnregisterAntidoteApp(final Message msg) {
        final Context applicationContext = ipcService.getApplicationContext();
        final PackageManager packageManager = applicationContext.getPackageManager();
        String callingPackage = packageManager.getNameForUid(msg.sendingUid);
        boolean isAntidoteApp = IPCService.ANTIDOTE_APP_PACKAGE_NAME.equals(callingPackage);
        if (isAntidoteApp) {
            this.antidoteAppMessenger = null;
            this.sessionId = null;
            Logger.d(TAG, "Antidote app unregistered: " + callingPackage);
        } else {
            Logger.d(TAG, "Not from Antidote app: " + callingPackage);
        }
    }

    private void queuePing() {
        // Runs ping on this handler's thread after IPCService.PING_FREQUENCY_MILLISECONDS.
        this.postDelayed(this.pingRunnable, IPCService.PING_FREQUENCY_MILLISECONDS);
    }

    /**
     * If the app is not registered, the message is logged and dropped. A send failure is rethrown
     * unchecked and the Messenger stays set; ping is what clears a dead app.
     */
    private void sendMessageToAntidoteApp(Message msg) {
        if (this.antidoteAppMessenger == null) {
            Logger.d(TAG, "Antidote app is not registered.");
        } else {
            try {
                this.antidoteAppMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.d(TAG, "Error sending message to antidote app.");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same drop-or-rethrow handling as for the Antidote app, applied to the recording activity.
     */
    private void sendMessageToRecordingActivity(Message msg) {
        if (this.recordingActivityMessenger == null) {
            Logger.d(TAG, "Recording activity is not registered.");
        } else {
            try {
                this.recordingActivityMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.d(TAG, "Error sending message to recording activity.");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same drop-or-rethrow handling, applied to the screen recording service.
     */
    private void sendMessageToScreenRecordingService(Message msg) {
        if (this.screenRecordingServiceMessenger == null) {
            Logger.d(TAG, "Screen recording service is not registered.");
        } else {
            try {
                this.screenRecordingServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Logger.d(TAG, "Error sending message to screen recording service.");
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Clears all three Messengers before asking the service to stop. The session id and recording
     * status are kept.
     */
    private void stopSelf() {
        Logger.d(TAG, "Stopping service...");
        this.antidoteAppMessenger = null;
        this.recordingActivityMessenger = null;
        this.screenRecordingServiceMessenger = null;
        this.ipcService.stopSelf();
    }

    @Override
    public void handleMessage(Message msg) {
        // Each incoming type is either handled here or re-created as a new message for another
        // client. Only EVENT_RECORDING_STOPPED, ERROR and the file URI reply carry a data bundle
        // onward.
        MessageType messageType = MessageType.fromWhatId(msg.what);
        switch (messageType) {
            case ACTION_REGISTER_ANTIDOTE_APP:
                this.handleRegisterAntidoteApp(msg);
                break;
            case ACTION_UNREGISTER_ANTIDOTE_APP:
                this.handleUnregisterAntidoteApp(msg);
                break;
            case ACTION_REGISTER_RECORDING_ACTIVITY:
                this.handleRegisterRecordingActivity(msg);
                break;
            case ACTION_REGISTER_SCREEN_RECORDING_SERVICE:
                this.handleRegisterScreenRecordingService(msg);
                break;
            case EVENT_RECORDING_ACTIVITY_LAUNCHED:
                Logger.d(TAG, "Recording activity launched message.");
                this.sendMessageToAntidoteApp(MessageType.EVENT_RECORDING_ACTIVITY_LAUNCHED.buildMessage());
                break;
            case EVENT_RECORDING_STARTED:
                Logger.d(TAG, "Event recording started message.");
                // The status is updated before forwarding, so the Antidote app gets it even if it
                // is not registered right now and registers later.
                this.recordingStatus = RecordingStatus.IN_PROGRESS;
                this.sendMessageToAntidoteApp(MessageType.EVENT_RECORDING_STARTED.buildMessage());
                break;
            case EVENT_RECORDING_STOPPED:
                Logger.d(TAG, "Event recording stopped message.");
                this.recordingStatus = RecordingStatus.FINISHED;
                this.sendMessageToAntidoteApp(MessageType.EVENT_RECORDING_STOPPED.buildMessage(msg.getData()));
                break;
            // Start requests are forwarded to the recording activity.
            case ACTION_START_GAME:
                Logger.d(TAG, "Action startGame message.");
                this.sendMessageToRecordingActivity(MessageType.ACTION_START_GAME.buildMessage());
                break;
            // Sent to the Antidote app as EVENT_GAME_FINISHED, the same message the
            // EVENT_GAME_FINISHED case sends.
            case ACTION_FINISH_GAME:
                Logger.d(TAG, "Action finishGame message.");
                this.sendMessageToAntidoteApp(MessageType.EVENT_GAME_FINISHED.buildMessage());
                break;
            // Stop requests go to the screen recording service. Its EVENT_STOP_RECORDING is then
            // relayed to the recording activity below.
            case ACTION_STOP_RECORDING:
                Logger.d(TAG, "Action stopRecording recording message.");
                this.sendMessageToScreenRecordingService(MessageType.ACTION_STOP_RECORDING.buildMessage());
                break;
            case EVENT_STOP_RECORDING:
                Logger.d(TAG, "Event stopRecording recording message.");
                this.sendMessageToRecordingActivity(MessageType.EVENT_STOP_RECORDING.buildMessage());
                break;
            case EVENT_GAME_STARTED:
                Logger.d(TAG, "Event gameStarted message.");
                this.sendMessageToAntidoteApp(MessageType.EVENT_GAME_STARTED.buildMessage());
                break;
            case EVENT_GAME_FINISHED:
                Logger.d(TAG, "Event gameFinished message.");
                this.sendMessageToAntidoteApp(MessageType.EVENT_GAME_FINISHED.buildMessage());
                break;
            case ACTION_EXIT_APP:
                Logger.d(TAG, "Action exit app.");
                this.sendMessageToRecordingActivity(MessageType.ACTION_EXIT_APP.buildMessage());
                break;
            case ACTION_PONG:
                // Any pong clears every outstanding ping, however many were sent.
                this.pendingPongs = 0;
                Logger.d(TAG, "Pong: received.");
                break;
            case ACTION_REQUEST_FILE_URI:
                Logger.d(TAG, "Action request file URI message.");
                // Without a session there is no recording path to share, so the request fails
                // here.
                if (this.sessionId == null) {
                    throw new IllegalArgumentException("Session ID cannot be null");
                }
                String antidoteFileUri;
                try {
                    antidoteFileUri = IPCCommon.getShareableRecordingFileUri(this.ipcService.getApplicationContext(), this.sessionId);
                } catch (IOException e) {
                    // Failure is reported to the Antidote app as an ERROR carrying
                    // ERROR_FAILED_TO_GET_FILE_INFO and the exception text. The break skips the
                    // URI reply.
                    ErrorMessage errorMessage = new ErrorMessage(ErrorType.ERROR_FAILED_TO_GET_FILE_INFO, e.getMessage());
                    this.sendMessageToAntidoteApp(MessageType.ERROR.buildMessage(errorMessage.toBundle()));
                    break;
                }
                RequestFileUriResponseMessage requestFileUriResponseMessage = new RequestFileUriResponseMessage(antidoteFileUri);
                this.sendMessageToAntidoteApp(MessageType.EVENT_RESPONSE_FILE_URI.buildMessage(requestFileUriResponseMessage.toBundle()));
                break;
            // Errors from local clients are relayed unchanged to the Antidote app.
            case ERROR:
                Logger.d(TAG, "Error message: " + msg.getData());
                this.sendMessageToAntidoteApp(MessageType.ERROR.buildMessage(msg.getData()));
                break;
            default:
                Logger.d(TAG, "Unknown message type received: " + messageType);
                break;
        }
    }

    /**
     * Takes one of three branches: the app is not registered, the app has stopped answering, or a
     * ping is sent. Only the last two may requeue.
     */
    public void ping() {
        if (this.antidoteAppMessenger == null) {
            Logger.d(TAG, "Ping: client not registered.");
            // With no Antidote app, the service stays up only while the recording activity is
            // registered. In either case no ping is queued, so the cycle ends here.
            if (this.recordingActivityMessenger == null) {
                this.stopSelf();
            }
        } else if (pendingPongs >= MAX_PENDING_PONGS) {
            // The app has missed MAX_PENDING_PONGS pongs, so it is unregistered and the counter
            // reset. A later registration starts counting from 0.
            Logger.d(TAG, "Ping: client not responding. Unregistering...");
            this.antidoteAppMessenger = null;
            this.sessionId = null;
            this.pendingPongs = 0;
            if (this.recordingActivityMessenger == null) {
                this.stopSelf();
            } else {
                // Pings keep running while the activity is registered. The next one takes the
                // first branch and stops the service once the activity is also gone.
                this.queuePing();
            }
        } else {
            try {
                Message msg = MessageType.ACTION_PING.buildMessage();
                this.antidoteAppMessenger.send(msg);
                // The count rises only after a successful send, so a failed send never counts as a
                // pending pong.
                pendingPongs++;
                Logger.d(TAG, "Ping: sent.");
            } catch (RemoteException e) {
                if (e instanceof DeadObjectException) {
                    Logger.d(TAG, "Ping: DeadObjectException. Unregistering...");
                } else {
                    Logger.d(TAG, "Ping: Exception. Unregistering...");
                }
                // A failed send unregisters the app at once, without waiting for missed pongs.
                this.antidoteAppMessenger = null;
                this.sessionId = null;
                this.pendingPongs = 0;
            }
            // Queued in both outcomes. After a failure the next ping takes the unregistered branch
            // and may stop the service.
            this.queuePing();
        }
    }
}
