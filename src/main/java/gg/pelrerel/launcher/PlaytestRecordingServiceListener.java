/*
 * Receiver interface handed to the PlaytestRecordingService constructor. AntidoteSdkIpcPlugin
 * implements it to forward events to JavaScript, and it treats onUnregistered as the signal to
 * drop its references.
 */
package gg.pelrerel.launcher;

import gg.pelrerel.ipc.IPCCommon;

public interface PlaytestRecordingServiceListener {
        void onRecordingActivityLaunched();
        void onRecordingStarted();
        void onRegisterAntidoteAppResponse(IPCCommon.RecordingStatus recordingStatus);
        void onRecordingStopped(String recordingFileUri);
        void onRequestFileUriResponse(String recordingFileUri);
        void onError(int errorCode, String errorMessage);
        void onGameStarted();
        void onGameFinished();
        void onUnregistered();
}
