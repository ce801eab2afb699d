/*
 * Drives the Antidote SDK IPC plugin end to end against the game's IPCService. One GamePeer acts
 * as the game's recording activity and another as its screen recording service, and both are bound
 * to the same service instance. Web app calls go through CordovaHost, whose recorded results carry
 * the plugin's events; each OK result is expected to keep its callback and to hold an eventType.
 * Messages sent across Messengers are queued on the main looper, so each step idles it before
 * checking what arrived.
 */
package gg.pelrerel.launcher;

import static gg.pelrerel.ipc.IPCMessageFactory.MessageType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import gg.pelrerel.ipc.GamePeer;
import gg.pelrerel.ipc.IPCCommon;
import gg.pelrerel.ipc.IPCMessageFactory;
import gg.pelrerel.ipc.IPCService;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AntidoteSdkIpcPluginTest {
    /**
     * The game's package; gameIntent uses it to address that game's IPCService.
     */
    private static final String GAME = "com.example.game";
    private Activity activity;
    private CordovaHost host;
    private AntidoteSdkIpcPlugin plugin;
    private IPCService service;
    private GamePeer recordingActivity;
    private GamePeer screenRecordingService;

    @Before
    public void setUp() throws Exception {
        // androidx's FileProvider caches the first test's roots in a static map
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Each test builds a new activity, plugin and service, so no registration carries over
        // from an earlier test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new CordovaHost(activity);
        plugin = host.init(new AntidoteSdkIpcPlugin());
        Intent gameIntent = GamePeer.gameIntent(GAME);
        service = GamePeer.bindableService(gameIntent);
        recordingActivity = new GamePeer(service.onBind(gameIntent));
        // Both peers talk to the same service instance, each through its own reply Messenger.
        screenRecordingService = new GamePeer(service.onBind(gameIntent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers GAME with a token, session s1 and landscape orientation, then idles so the
     * service's answer arrives; returns what the register call returned.
     */
    private boolean register() throws Exception {
        boolean known = host.call(plugin, "register", new JSONObject().put("appPackageName", GAME)
                .put("launchAuthToken", "token-1").put("sessionId", "s1").put("screenOrientation", "landscape"));
        idle();
        return known;
    }

    /**
     * Collects the eventType of each OK result in order and skips NO_RESULT and ERROR answers;
     * each event must keep its callback so that later events can still arrive.
     */
    private List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (PluginResult r : host.results) {
            if (r.getStatus() == PluginResult.Status.OK) {
                assertTrue(r.getKeepCallback());
                events.add(new JSONObject(r.getMessage()).getString("eventType"));
            }
        }
        return events;
    }

    @Test
    public void registerBindsGameAndReportsStatus() throws Exception {
        assertTrue(register());
        PluginResult first = host.results.get(0);
        // The first answer is NO_RESULT with keepCallback set, which holds the callback open for
        // the events that follow.
        assertEquals(PluginResult.Status.NO_RESULT, first.getStatus());
        assertTrue(first.getKeepCallback());
        assertEquals(List.of("onRegisterAntidoteAppResponse"), events());
        assertEquals("NOT_STARTED", host.lastMessage().getString("recordingStatus"));
    }

    @Test
    public void registerAfterFinishedRecordingHandsOverFileUri() throws Exception {
        // A recording file that already exists for session s1 makes the status FINISHED and adds a
        // file URI event.
        File recording = new File(IPCCommon.getRecordingFilePath(RuntimeEnvironment.getApplication(), "s1"));
        Files.write(recording.toPath(), new byte[]{1, 2, 3});
        register();
        assertEquals(List.of("onRegisterAntidoteAppResponse", "onRequestFileUriResponse"), events());
        assertEquals("FINISHED", new JSONObject(host.results.get(1).getMessage()).getString("recordingStatus"));
        String uri = host.lastMessage().getString("fileUri");
        // The URI goes through the ipc FileProvider authority, and querying it reports the
        // recording's display name and its 3-byte size.
        assertTrue(uri, uri.startsWith("content://gg.pelrerel.ipc.fileprovider/"));
        try (Cursor c = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("s1-capture.mp4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void registerRefusesBadArgumentsRepeatsAndOtherCallers() throws Exception {
        // Leaving out the token, session and orientation makes register fail with an argument
        // error.
        host.call(plugin, "register", new JSONObject().put("appPackageName", GAME));
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());
        assertEquals("Error processing arguments", host.last().getMessage());

        register();
        int count = host.results.size();
        // A second register while already registered adds no result at all.
        register();
        assertEquals(count, host.results.size());

        // the recording activity must come from the game's own package
        shadowOf(activity.getPackageManager()).setNameForUid(Process.myUid(), "com.other");
        recordingActivity.send(ACTION_REGISTER_RECORDING_ACTIVITY, null);
        host.call(plugin, "startGame");
        idle();
        // Because the registration was refused, startGame has no recording activity to reach.
        assertTrue(recordingActivity.received.isEmpty());

        // the service ignores an app registration that is not from Antidote
        Intent other = GamePeer.gameIntent("com.example.other");
        // A second, separate service for another game package, with its own peer.
        GamePeer app = new GamePeer(GamePeer.bindableService(other).onBind(other));
        Bundle registration = new IPCMessageFactory.AntidoteAppRegistrationMessage(1, "s2").toBundle();
        app.send(ACTION_REGISTER_ANTIDOTE_APP, registration);
        assertTrue(app.received.isEmpty());
        // Once the caller's uid maps to the Antidote package name, the same registration is
        // accepted.
        shadowOf(activity.getPackageManager()).setNameForUid(Process.myUid(), IPCService.ANTIDOTE_APP_PACKAGE_NAME);
        app.send(ACTION_REGISTER_ANTIDOTE_APP, registration);
        assertEquals(List.of(EVENT_ANTIDOTE_APP_REGISTERED), app.received);
    }

    @Test
    public void startRecordingLaunchesRecordingActivityWithBundle() throws Exception {
        register();
        host.call(plugin, "startRecording");
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(GAME, launch.getComponent().getPackageName());
        assertEquals(IPCService.RECORDING_LAUNCHER_ACTIVITY_PACKAGE_NAME, launch.getComponent().getClassName());
        // The launch must carry exactly these two flags, so that it replaces any existing task of
        // the game.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags());
        IPCCommon.LaunchRecordingActivityBundle bundle =
                IPCCommon.LaunchRecordingActivityBundle.fromBundle(launch.getExtras());
        assertEquals("token-1", bundle.launchAuthToken);
        assertEquals("s1", bundle.sessionId);
        // The landscape orientation given to register arrives here as extra value 1.
        assertEquals(1, launch.getIntExtra("screenOrientation", -1));

        Bundle noToken = new Bundle();
        noToken.putString("sessionId", "s1");
        // fromBundle rejects a bundle that lacks either the token or the session id.
        assertThrows(IllegalArgumentException.class, () -> IPCCommon.LaunchRecordingActivityBundle.fromBundle(noToken));
        assertThrows(IllegalArgumentException.class, () -> IPCCommon.LaunchRecordingActivityBundle.fromBundle(
                new IPCCommon.LaunchRecordingActivityBundle("t", null, IPCCommon.ScreenOrientation.PORTRAIT).toBundle()));
    }

    @Test
    public void gameEventsReachWebApp() throws Exception {
        register();
        recordingActivity.send(ACTION_REGISTER_RECORDING_ACTIVITY, null);
        recordingActivity.send(EVENT_RECORDING_STARTED, null);
        recordingActivity.send(EVENT_GAME_STARTED, null);
        recordingActivity.send(EVENT_GAME_FINISHED, null);
        // The stopped event carries the URI that becomes fileUri in the web app's
        // onRecordingStopped event.
        recordingActivity.send(EVENT_RECORDING_STOPPED,
                new IPCMessageFactory.RecordingStoppedMessage("content://gg.pelrerel.ipc.fileprovider/antidote/s1").toBundle());
        idle();
        assertEquals(List.of("onRegisterAntidoteAppResponse", "onRecordingStarted", "onGameStarted",
                "onGameFinished", "onRecordingStopped"), events());
        assertEquals("content://gg.pelrerel.ipc.fileprovider/antidote/s1", host.lastMessage().getString("fileUri"));
        // The recording activity receives exactly one message back, the request to exit.
        assertEquals(List.of(ACTION_EXIT_APP), recordingActivity.received);
    }

    @Test
    public void gameErrorsReachWebAppAndPermissionErrorsUnregister() throws Exception {
        register();
        recordingActivity.send(ACTION_REGISTER_RECORDING_ACTIVITY, null);
        recordingActivity.send(ERROR, new IPCMessageFactory.ErrorMessage(
                IPCCommon.ErrorType.ERROR_RECORDING_SERVICE, "encoder failed").toBundle());
        idle();
        JSONObject error = host.lastMessage();
        assertEquals("onError", error.getString("eventType"));
        // ERROR_RECORDING_SERVICE reaches the web app as errorCode 1, with the game's message text
        // unchanged.
        assertEquals(1, error.getInt("errorCode"));
        assertEquals("encoder failed", error.getString("errorMessage"));
        assertEquals(List.of(ACTION_EXIT_APP), recordingActivity.received);
        int count = host.results.size();
        // A recording service error leaves the app registered, so a repeated register still adds
        // nothing.
        register();
        assertEquals("still registered", count, host.results.size());

        recordingActivity.send(ERROR, new IPCMessageFactory.ErrorMessage(
                IPCCommon.ErrorType.ERROR_AUDIO_PERMISSION_DENIED, "no mic").toBundle());
        idle();
        // An audio permission error, code 3, unregisters the app, so the next register is answered
        // again.
        assertEquals(3, host.lastMessage().getInt("errorCode"));
        register();
        assertEquals("onRegisterAntidoteAppResponse", host.lastMessage().getString("eventType"));
    }

    @Test
    public void webAppCommandsReachGame() throws Exception {
        register();
        recordingActivity.send(ACTION_REGISTER_RECORDING_ACTIVITY, null);
        screenRecordingService.send(ACTION_REGISTER_SCREEN_RECORDING_SERVICE, null);
        // The service answers the screen recording service's registration with the registered
        // session id, s1.
        assertEquals(List.of(EVENT_SCREEN_RECORDING_SERVICE_REGISTERED), screenRecordingService.received);
        assertEquals("s1", IPCMessageFactory.ScreenRecordingServiceRegistrationResponseMessage
                .fromBundle(screenRecordingService.data.get(0)).sessionId);

        host.call(plugin, "startGame");
        host.call(plugin, "finishGame");
        host.call(plugin, "stopRecording");
        idle();
        // startGame reaches the recording activity and stopRecording reaches the screen recording
        // service. finishGame reaches neither peer and only yields an onGameFinished event for the
        // web app.
        assertEquals(List.of(ACTION_START_GAME), recordingActivity.received);
        assertEquals("onGameFinished", host.lastMessage().getString("eventType"));
        assertEquals(Arrays.asList(EVENT_SCREEN_RECORDING_SERVICE_REGISTERED, ACTION_STOP_RECORDING),
                screenRecordingService.received);

        recordingActivity.send(ACTION_REQUEST_FILE_URI, null);
        idle();
        assertEquals("onRequestFileUriResponse", host.lastMessage().getString("eventType"));
        // No recording file was written in this test, so the file URI request is answered with a
        // null fileUri.
        assertTrue(host.lastMessage().isNull("fileUri"));
    }

    @Test
    public void appAnswersPingsAndStaysRegistered() throws Exception {
        register();
        // Five ping intervals pass while the app stays registered and the service keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5 * IPCService.PING_FREQUENCY_MILLISECONDS));
        host.call(plugin, "finishGame");
        idle();
        assertEquals("onGameFinished", host.lastMessage().getString("eventType"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unregisterLetsAppRegisterAgain() throws Exception {
        register();
        host.call(plugin, "unregister");
        idle();
        // Clearing the recorded results lets events() see only what the second register produces.
        host.results.clear();
        register();
        assertEquals(List.of("onRegisterAntidoteAppResponse"), events());
        assertEquals("NOT_STARTED", host.lastMessage().getString("recordingStatus"));
    }
}
