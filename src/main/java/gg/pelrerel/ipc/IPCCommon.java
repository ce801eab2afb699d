/*
 * Locates a session's recording file in an antidote folder under the app's private files
 * directory, and shares it through a FileProvider URI with read and write grants for the package
 * named by IPCService.ANTIDOTE_APP_PACKAGE_NAME. getShareableRecordingFileUri goes through
 * getRecordingFilePath, which creates the folder via getFilesDirFile before any path is returned.
 * The enums map error types, orientation and recording status to and from the ints carried in
 * Bundles, and LaunchRecordingActivityBundle packs the token, session id and orientation into one
 * Bundle.
 */
package gg.pelrerel.ipc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains common classes and functions that are used across different IPC classes
 * Eg.
 * - error codes
 * - recording status and screen orientation values
 * - utility builder and parse functions to create and parse bundles
 */
public class IPCCommon {

    /*
     * This will create a File instance that points to the directory where all Antidote SDK files are stored.
     * It will also create the directory if it doesn't already exist.
     */
    private static File getFilesDirFile(Context gameCtx) throws SecurityException, IOException {
        // mkdir creates only this last level, with getFilesDir supplying the parent. A false
        // return becomes an IOException rather than a silently missing folder.
        File antidoteDir = new File(gameCtx.getFilesDir().getAbsolutePath(), "antidote");
        if(!antidoteDir.exists()) {
            // Create the files dir if it doesn't exist
            if (!antidoteDir.mkdir()) {
                throw new IOException("Failed to create antidote sdk files directory.");
            }
        }
        return antidoteDir;
    }

    public static String getRecordingFilePath(Context gameCtx, String sessionId) throws IOException {
        File antidoteDir = getFilesDirFile(gameCtx);
        // Session abc maps to antidote/abc-capture.mp4. A null sessionId would yield
        // null-capture.mp4, which getShareableRecordingFileUri avoids by rejecting null first.
        File recordingFile = new File(antidoteDir, sessionId + "-capture.mp4");
        String antidoteDirPath = antidoteDir.getCanonicalPath();
        // Canonical paths resolve .. segments, so a sessionId such as ../x resolves to
        // filesDir/x-capture.mp4, fails this prefix test and throws. The appended separator stops
        // a sibling such as antidote2 from matching.
        if (!recordingFile.getCanonicalPath().startsWith(antidoteDirPath + File.separator)) {
            throw new IOException("Recording file path is outside the antidote sdk files directory.");
        }
        return recordingFile.getAbsolutePath();
    }

    public static String getShareableRecordingFileUri(Context gameCtx, String sessionId) throws IOException {
        if(sessionId == null) {
            throw new IllegalArgumentException("Session ID cannot be null");
        }
        // Create a File for the recording
        String recordingFilePath = getRecordingFilePath(gameCtx, sessionId);
        File recordingFile = new File(recordingFilePath);

        // A missing, non-regular or zero-length file yields null instead of a URI, so nothing is
        // granted for an absent or empty recording; callers must handle that null.
        if(!recordingFile.isFile() || !recordingFile.exists() || recordingFile.length() == 0) {
            return null;
        }

        // Get a URI for the recording file
        Uri uri = FileProvider.getUriForFile(
                gameCtx,
                "gg.pelrerel.ipc.fileprovider",
                recordingFile);

        // Grant the Antidote app read and write access to the recording file
        gameCtx.grantUriPermission(
                IPCService.ANTIDOTE_APP_PACKAGE_NAME,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // getUriForFile throws IllegalArgumentException if the file lies outside the paths
        // configured for the provider with this authority. The returned string is readable by the
        // granted package only because of the grant above.
        return uri.toString();
    }

    /*
     * These are error types that are either received by Antidote from games or sent to games by RecordingActivity
     */
    public enum ErrorType {
        /**
         * Codes are the wire values sent in Bundles and must stay unique, since types_map keeps
         * only the last type for a repeated code.
         */
        ERROR_UNEXPECTED(0),
        ERROR_RECORDING_SERVICE(1),
        ERROR_FAILED_TO_GET_FILE_INFO(2),
        ERROR_AUDIO_PERMISSION_DENIED(3),
        ERROR_SCREEN_CAPTURE_PERMISSION_DENIED(4),
        ERROR_STARTING_RECORDING_SERVICE(5),
        ERROR_NO_MEDIA_PROJECTOR_MANAGER(6),
        ERROR_RECORDING_ACTIVITY_CLOSED_BEFORE_STARTING(7),
        ;

        private final int errorCode;

        private static final Map<Integer, ErrorType> types_map = new HashMap<>();

        static {
            for (ErrorType type : ErrorType.values()) {
                types_map.put(type.errorCode, type);
            }
        }

        ErrorType(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return this.errorCode;
        }

        /**
         * Lookup is by wire code: fromErrorCode(4) gives ERROR_SCREEN_CAPTURE_PERMISSION_DENIED,
         * while fromErrorCode(9) throws IllegalArgumentException.
         */
        public static ErrorType fromErrorCode(int errorCode) {
            ErrorType type = types_map.get(errorCode);
            if(type == null) throw new IllegalArgumentException("Unknown error type: " + errorCode);
            return type;
        }
    }

    public enum ScreenOrientation {
        PORTRAIT(0),
        LANDSCAPE(1),
        ;

        private final int value;

        ScreenOrientation(int value) {
            this.value = value;
        }

        public int asInteger() {
            return this.value;
        }

        public boolean isLandscape() {
            return this == LANDSCAPE;
        }

        /**
         * Inverse of asInteger for the two wire values; any other int, such as 2, throws instead
         * of defaulting.
         */
        public static ScreenOrientation fromInteger(int value) {
            switch(value) {
                case 0: return PORTRAIT;
                case 1: return LANDSCAPE;
                default: throw new IllegalArgumentException("Invalid screen orientation value: " + value);
            }
        }
    }

    /*
     * State of the screen recording
     */
    public enum RecordingStatus {
        NOT_STARTED(0),
        IN_PROGRESS(1),
        FINISHED(2),
        ;

        private final int value;

        RecordingStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public boolean isNotStarted() {
            return this == NOT_STARTED;
        }

        public boolean isInProgress() {
            return this == IN_PROGRESS;
        }

        public boolean isFinished() {
            return this == FINISHED;
        }

        public int asInteger() {
            return this.value;
        }

        /**
         * Inverse of asInteger and getValue, which return the same int: 0, 1 and 2 decode, and
         * anything else throws IllegalArgumentException.
         */
        public static RecordingStatus fromInteger(int value){
            switch(value) {
                case 0: return NOT_STARTED;
                case 1: return IN_PROGRESS;
                case 2: return FINISHED;
                default: throw new IllegalArgumentException("Invalid recording status value: " + value);
            }
        }
    }

    /*
     * Wrapper class for the bundle data used to launch the recording activity
     */
    public static class LaunchRecordingActivityBundle {
        /**
         * Only the token key is a shared constant. The sessionId and screenOrientation keys are
         * literals that must match between toBundle and fromBundle.
         */
        static public final String LAUNCH_AUTH_TOKEN_KEY = "LaunchAuthToken";
        public String launchAuthToken;
        public String sessionId;
        public ScreenOrientation screenOrientation;

        public LaunchRecordingActivityBundle(String launchAuthToken, String sessionId, ScreenOrientation screenOrientation) {
            this.launchAuthToken = launchAuthToken;
            this.sessionId = sessionId;
            this.screenOrientation = screenOrientation;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString(LAUNCH_AUTH_TOKEN_KEY, this.launchAuthToken);
            bundle.putString("sessionId", this.sessionId);
            // screenOrientation must be non-null here, or asInteger throws NullPointerException;
            // the two strings are stored even when null.
            bundle.putInt("screenOrientation", this.screenOrientation.asInteger());
            return bundle;
        }

        public static LaunchRecordingActivityBundle fromBundle(Bundle bundle) throws IllegalArgumentException {
            String launchAuthToken = bundle.getString(LAUNCH_AUTH_TOKEN_KEY);
            String sessionId = bundle.getString("sessionId");
            // A missing orientation key reads as 0 and decodes to PORTRAIT. A stored out-of-range
            // value throws before the null checks below run.
            ScreenOrientation screenOrientation = ScreenOrientation.fromInteger(bundle.getInt("screenOrientation", 0));

            // Token and session id are both required, so a Bundle built from an instance with
            // either one null is rejected here on decode.
            if(launchAuthToken == null) {
                throw new IllegalArgumentException("launchAuthToken cannot be null");
            }
            if(sessionId == null) {
                throw new IllegalArgumentException("sessionId cannot be null");
            }
            return new LaunchRecordingActivityBundle(launchAuthToken, sessionId, screenOrientation);
        }

        @Override
        public String toString() {
            return LaunchRecordingActivityBundle.class.getSimpleName() + "{" +
                    "LaunchAuthToken='" + this.launchAuthToken + '\'' +
                    ", sessionId='" + this.sessionId + '\'' +
                    ",screenOrientation='" + this.screenOrientation + '\'' +
                    '}';
        }
    }
}
