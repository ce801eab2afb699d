/*
 * Callback contract for decoded IPC messages, with one method per message kind dispatched by
 * PlaytestRecordingMessagesHandler. Payload fields arrive already extracted, except for errors,
 * which arrive as the whole ErrorMessage.
 */
package gg.pelrerel.launcher;

import gg.pelrerel.ipc.IPCCommon;
import gg.pelrerel.ipc.IPCMessageFactory;

public interface PlaytestRecordingMessagesListener {
    void onRecordingActivityLaunched();
    void onRecordingStarted();
    void onRegisterAntidoteAppResponse(IPCCommon.RecordingStatus recordingStatus);
    void onRecordingStopped(String recordingFileUri);
    void onRequestFileUriResponse(String recordingFileUri);
    void onPing();
    void onError(IPCMessageFactory.ErrorMessage errorMessage);
    void onGameStarted();
    void onGameFinished();
}
