/*
 * Turns incoming android.os.Message objects into listener calls. msg.what is mapped to an
 * IPCMessageFactory.MessageType. For message kinds that carry data, the matching factory message
 * class parses the Bundle first, and its fields are then passed on. Simple events and pings are
 * forwarded without reading any data, and message types not named in the switch are ignored.
 */
package gg.pelrerel.launcher;

import android.os.Handler;
import android.os.Message;

import gg.pelrerel.ipc.IPCMessageFactory;

public class PlaytestRecordingMessagesHandler extends Handler {

    private final PlaytestRecordingMessagesListener playtestRecordingMessagesListener;

    
    /**
     * The implicit super() call is Handler's no-argument constructor, which binds this handler to
     * the Looper of the constructing thread, so messages are handled on that thread.
     */
    public PlaytestRecordingMessagesHandler(PlaytestRecordingMessagesListener playtestRecordingMessagesListener) {
        this.playtestRecordingMessagesListener = playtestRecordingMessagesListener;
    }

    @Override
    public void handleMessage(Message msg) {
        IPCMessageFactory.MessageType msgType = IPCMessageFactory.MessageType.fromWhatId(msg.what);
        switch (msgType) {
            case EVENT_RECORDING_ACTIVITY_LAUNCHED:
                playtestRecordingMessagesListener.onRecordingActivityLaunched();
                break;
            case EVENT_RECORDING_STARTED:
                playtestRecordingMessagesListener.onRecordingStarted();
                break;
            case EVENT_GAME_STARTED:
                playtestRecordingMessagesListener.onGameStarted();
                break;
            case EVENT_GAME_FINISHED:
                playtestRecordingMessagesListener.onGameFinished();
                break;
            case EVENT_ANTIDOTE_APP_REGISTERED:
                IPCMessageFactory.AntidoteAppRegistrationResponseMessage antidoteAppRegisteredMsg;
                try {
                    // A registration bundle that fails to parse is rethrown as an unchecked
                    // RuntimeException, so it propagates out of handleMessage instead of reaching
                    // the listener.
                    antidoteAppRegisteredMsg = IPCMessageFactory.AntidoteAppRegistrationResponseMessage.fromBundle(msg.getData());
                } catch (IPCMessageFactory.InvalidMessageFormatException e) {
                    throw new RuntimeException(e);
                }
                playtestRecordingMessagesListener.onRegisterAntidoteAppResponse(antidoteAppRegisteredMsg.recordingStatus);
                break;
            case EVENT_RECORDING_STOPPED:
                IPCMessageFactory.RecordingStoppedMessage recordingStoppedMsg = IPCMessageFactory.RecordingStoppedMessage.fromBundle(msg.getData());
                playtestRecordingMessagesListener.onRecordingStopped(recordingStoppedMsg.recordingFileUri);
                break;
            case EVENT_RESPONSE_FILE_URI:
                IPCMessageFactory.RequestFileUriResponseMessage responseFileUriMsg = IPCMessageFactory.RequestFileUriResponseMessage.fromBundle(msg.getData());
                playtestRecordingMessagesListener.onRequestFileUriResponse(responseFileUriMsg.recordingFileUri);
                break;
            case ERROR:
                IPCMessageFactory.ErrorMessage errorMsg = IPCMessageFactory.ErrorMessage.fromBundle(msg.getData());
                // The whole ErrorMessage is passed on, leaving it to the listener to extract its
                // fields.
                playtestRecordingMessagesListener.onError(errorMsg);
                break;
            case ACTION_PING:
                playtestRecordingMessagesListener.onPing();
                break;
        }
    }

}
