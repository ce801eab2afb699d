/*
 * Defines one payload class per data-carrying protocol message; each writes itself to a Bundle
 * with toBundle and reads back with a static fromBundle using the same string keys. MessageType
 * assigns each protocol message a Message.what id and builds Message objects with an optional
 * payload attached through setData. A receiver decodes the id with fromWhatId, then the data with
 * the matching payload class. Decoding problems surface as InvalidMessageFormatException in some
 * payloads and as IllegalArgumentException in others.
 */
package gg.pelrerel.ipc;

import android.os.Bundle;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/*
 * This class encapsulates all the actions/events that are part of the IPC protocol between games and antidote.
 */
public class IPCMessageFactory {
    /**
     * Checked exception, so callers of the fromBundle methods that declare it must catch or
     * rethrow it.
     */
    public static class InvalidMessageFormatException extends Exception {
        public InvalidMessageFormatException(String errorMessage) {
            super(errorMessage);
        }
    }

    /*  Registration message sent by games when connecting to Antidote.
    */
    public static class AntidoteAppRegistrationMessage {
        public int version;
        public String sessionId;

        public AntidoteAppRegistrationMessage(int version, String sessionId) {
            this.version = version;
            this.sessionId = sessionId;
        }

        /**
         * Lenient decode: a missing version reads as 0 and a missing sessionId stays null, and
         * neither case is rejected.
         */
        public static AntidoteAppRegistrationMessage fromBundle(Bundle bundle) {
            int version = bundle.getInt("version");
            String sessionId = bundle.getString("sessionId");
            return new AntidoteAppRegistrationMessage(version, sessionId);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("version", this.version);
            // Leaving out a null sessionId keeps the key absent, and fromBundle reads that back as
            // null.
            if(this.sessionId != null) {
                bundle.putString("sessionId", this.sessionId);
            }
            return bundle;
        }

        @Override
        public String toString() {
            return AntidoteAppRegistrationMessage.class.getSimpleName() + "{" +
                    "version='" + version + "'" +
                    ", sessionId=" + sessionId +
                    "}";
        }
    }

    /*
     * Response to an app registration, carrying the current recording status
     */
    public static class AntidoteAppRegistrationResponseMessage {
        public IPCCommon.RecordingStatus recordingStatus;

        public AntidoteAppRegistrationResponseMessage(IPCCommon.RecordingStatus recordingStatus) {
            this.recordingStatus = recordingStatus;
        }

        public static AntidoteAppRegistrationResponseMessage fromBundle(Bundle bundle) throws InvalidMessageFormatException {
            // Because the status is read as a one-element int array, an absent key gives null and
            // is rejected rather than read as 0. Arrays of any other length are rejected too.
            int[] recordingStatusArray = bundle.getIntArray("recordingStatus");
            if(recordingStatusArray == null || recordingStatusArray.length != 1) {
                throw new InvalidMessageFormatException("recordingStatus cannot be null");
            }

            int recordingStatus = recordingStatusArray[0];
            // The explicit 0 to 2 range check turns a bad value such as 3 into
            // InvalidMessageFormatException before fromInteger could throw
            // IllegalArgumentException.
            if(recordingStatus < 0 || recordingStatus > 2) {
                throw new InvalidMessageFormatException("Invalid recordingStatus: " + recordingStatus);
            }

            // fromInteger cannot fail here, because the range was already checked.
            return new AntidoteAppRegistrationResponseMessage(IPCCommon.RecordingStatus.fromInteger(recordingStatus));
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            // Must write the same one-element array shape that fromBundle demands.
            bundle.putIntArray("recordingStatus", new int[]{this.recordingStatus.asInteger()});
            return bundle;
        }

        @Override
        public String toString() {
            return AntidoteAppRegistrationResponseMessage.class.getSimpleName() + "{" +
                    "recordingStatus=" + recordingStatus +
                    "}";
        }
    }

    /*
     * Response to a screen recording service registration, carrying the session id
     */
    public static class ScreenRecordingServiceRegistrationResponseMessage {
        public String sessionId;

        public ScreenRecordingServiceRegistrationResponseMessage(String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * Unlike the app registration message, sessionId is mandatory here, and a missing one
         * raises InvalidMessageFormatException.
         */
        public static ScreenRecordingServiceRegistrationResponseMessage fromBundle(Bundle bundle) throws InvalidMessageFormatException {
            String sessionId = bundle.getString("sessionId");
            if(sessionId == null) {
                throw new InvalidMessageFormatException("sessionId cannot be null");
            }

            return new ScreenRecordingServiceRegistrationResponseMessage(sessionId);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("sessionId", this.sessionId);
            return bundle;
        }

        @Override
        public String toString() {
            return ScreenRecordingServiceRegistrationResponseMessage.class.getSimpleName() + "{" +
                    "sessionId=" + sessionId +
                    "}";
        }
    }

    public static class RecordingStoppedMessage {
        /**
         * Not validated: toBundle stores it as is, and fromBundle returns null when the key is
         * absent.
         */
        public String recordingFileUri;

        public RecordingStoppedMessage(String recordingFileUri) {
            this.recordingFileUri = recordingFileUri;
        }

        public static RecordingStoppedMessage fromBundle(Bundle bundle) {
            String recordingFileUri = bundle.getString("recordingFileUri");
            return new RecordingStoppedMessage(recordingFileUri);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("recordingFileUri", this.recordingFileUri);
            return bundle;
        }

        @Override
        public String toString() {
            return RecordingStoppedMessage.class.getSimpleName() + "{" +
                    "recordingFileUri='" + recordingFileUri + "'" +
                    "}";
        }
    }

    public static class RequestFileUriResponseMessage {
        /**
         * Same key and null handling as RecordingStoppedMessage.
         */
        public String recordingFileUri;

        public RequestFileUriResponseMessage(String recordingFileUri) {
            this.recordingFileUri = recordingFileUri;
        }

        public static RequestFileUriResponseMessage fromBundle(Bundle bundle) {
            String recordingFileUri = bundle.getString("recordingFileUri");
            return new RequestFileUriResponseMessage(recordingFileUri);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("recordingFileUri", this.recordingFileUri);
            return bundle;
        }

        @Override
        public String toString() {
            return RequestFileUriResponseMessage.class.getSimpleName() + "{" +
                    "recordingFileUri='" + recordingFileUri + "'" +
                    "}";
        }
    }

    public static class ErrorMessage {
        public final IPCCommon.ErrorType errorType;
        public final String message;

        public ErrorMessage(IPCCommon.ErrorType errorType, String message) {
            this.errorType = errorType;
            this.message = message;
        }

        public static ErrorMessage fromBundle(Bundle bundle) {
            // An absent errorCode defaults to code 0, ERROR_UNEXPECTED, so a Bundle holding only a
            // message decodes as an unexpected error.
            int errorCode = bundle.getInt("errorCode", IPCCommon.ErrorType.ERROR_UNEXPECTED.getErrorCode());
            String message = bundle.getString("message");
            // An unknown code such as 42 throws IllegalArgumentException from fromErrorCode, not
            // InvalidMessageFormatException.
            IPCCommon.ErrorType errorType = IPCCommon.ErrorType.fromErrorCode(errorCode);
            return new ErrorMessage(errorType, message);
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", this.errorType.getErrorCode());
            // A null message leaves the key out, and fromBundle then reads null back.
            if(this.message != null) {
                bundle.putString("message", this.message);
            }
            return bundle;
        }

        @Override
        public String toString() {
            return ErrorMessage.class.getSimpleName() + "{" +
                    "errorType=" + errorType +
                    ", message='" + this.message + '\'' +
                    '}';
        }
    }

    /*
     * Message types of the IPC protocol, mapped to Message.what ids
     */
    public enum MessageType {
        /**
         * Each whatId is the wire value of Message.what and must stay unique. Ids run 0 to 20
         * without gaps, and types_map keeps only the last type for a duplicate id.
         */
        ACTION_REGISTER_ANTIDOTE_APP(0),
        ACTION_PING(1),
        ACTION_PONG(2),
        EVENT_ANTIDOTE_APP_REGISTERED(3),
        EVENT_RECORDING_ACTIVITY_LAUNCHED(4),
        EVENT_RECORDING_STARTED(5),
        ACTION_STOP_RECORDING(6),
        EVENT_RECORDING_STOPPED(7),
        EVENT_STOP_RECORDING(8),
        ACTION_REQUEST_FILE_URI(9),
        EVENT_RESPONSE_FILE_URI(10),
        ERROR(11),
        ACTION_EXIT_APP(12),
        ACTION_REGISTER_RECORDING_ACTIVITY(13),
        ACTION_UNREGISTER_ANTIDOTE_APP(14),
        ACTION_START_GAME(15),
        ACTION_FINISH_GAME(16),
        EVENT_GAME_STARTED(17),
        EVENT_GAME_FINISHED(18),
        ACTION_REGISTER_SCREEN_RECORDING_SERVICE(19),
        EVENT_SCREEN_RECORDING_SERVICE_REGISTERED(20),
        ;

        private final int whatId;

        private static final Map<Integer, MessageType> types_map = new HashMap<>();

        static {
            // Filled once at class initialization from values(), so fromWhatId is a single map
            // lookup.
            for (MessageType type : MessageType.values()) {
                types_map.put(type.whatId, type);
            }
        }

        MessageType(int whatId) {
            this.whatId = whatId;
        }

        /**
         * Throws IllegalArgumentException for ids outside the table, such as 21, so receivers must
         * catch it for unknown messages.
         */
        public static MessageType fromWhatId(int whatId) throws IllegalArgumentException {
            MessageType type = types_map.get(whatId);
            if(type == null) throw new IllegalArgumentException("Unknown message type: " + whatId);
            return type;
        }

        public Message buildMessage() {
            return this.buildMessage(null);
        }

        public Message buildMessage(Bundle messageBundle) {
            // Takes a Message from the global pool with no target Handler and with arg1 and arg2
            // set to 0, so what and the optional data Bundle carry all the information.
            Message message = Message.obtain(null, this.whatId, 0, 0);
            // With no Bundle, the message carries only its what id, as with the no-argument
            // buildMessage.
            if(messageBundle != null) {
                message.setData(messageBundle);
            }
            return message;
        }

        public int getWhatId() {
            return this.whatId;
        }
    }
}
