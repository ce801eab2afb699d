/*
 * Tests the screen recorder plugin and its foreground service together. CordovaHost sends the
 * plugin calls, the test plays the user answering the capture prompt with a fake media projection
 * token, and then it hands the plugin's started-service intents to the service itself. A
 * MicMediaRecorder shadow lets tests set the microphone amplitude, fail prepare at one video
 * height and count stop calls. A local HttpServer records each request's method and
 * jwtauthorization header, then answers by path: "hang" gets no answer, "fail" gets 500, and
 * anything else gets 200 with {}.
 */
package net.calvazo.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs on a 1080 x 2400 px screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = ScreenRecorderPluginTest.MicMediaRecorder.class)
public class ScreenRecorderPluginTest {
    /** The device's microphone and encoder: the test sets the amplitude that MediaRecorder hears and a video
     *  height that the encoder can't prepare; stop() is counted, since that is what finishes the file. */
    @Implements(MediaRecorder.class)
    public static class MicMediaRecorder extends ShadowMediaRecorder {
        /**
         * Read on every getMaxAmplitude call, so a test can change it in the middle of a
         * recording.
         */
        static int amplitude;
        /**
         * prepare throws when the recorder's video height equals this; setUp resets it to 0.
         */
        static int unsupportedHeight;
        /**
         * Counts stop calls across the test, so a test can check that the file was finished
         * exactly once.
         */
        static int stops;

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }

        @Implementation
        protected void prepare() {
            // Throws before the shadow's own prepare runs, as an encoder that refuses the size
            // would.
            if (getVideoHeight() == unsupportedHeight) {
                throw new IllegalStateException("unsupported video size");
            }
            super.prepare();
        }

        @Implementation
        protected void stop() {
            stops++;
            super.stop();
        }
    }

    /**
     * Filled by the server thread and polled with a timeout by the test thread, so it is a
     * blocking queue.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Activity activity;
    private CordovaHost host;
    private ScreenRecorderPlugin plugin;
    private ScreenRecorderService service;
    private IMediaProjectionCallback projection;

    @Before
    public void setUp() throws Exception {
        // ScreenRecorderService keeps a static running flag that would otherwise carry over from
        // the previous test.
        ReflectionHelpers.setStaticField(ScreenRecorderService.class, "running", false);
        MicMediaRecorder.amplitude = 0;
        MicMediaRecorder.unsupportedHeight = 0;
        MicMediaRecorder.stops = 0;
        // Port 0 takes any free port, and url() reads the port that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("jwtauthorization"));
            if (exchange.getRequestURI().getPath().endsWith("hang")) {
                // Returns without sending headers or closing the exchange, so the client waits
                // until its own timeout.
                return;
            }
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new CordovaHost(activity);
        plugin = host.init(new ScreenRecorderPlugin());
        service = Robolectric.buildService(ScreenRecorderService.class).create().get();
        // Binding to ScreenRecorderService returns this service's binder, so the plugin and the
        // test work with one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecorderService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static JSONObject opts(String orientation) throws Exception {
        return new JSONObject().put("sessionName", "s1").put("app", new JSONObject()
                .put("platform", "android").put("android", new JSONObject().put("orientation", orientation)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part: delivers the start commands that the plugin sent (bindService's intents carry no action). */
    private void deliverStartedService() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getAction() != null) {
                // Each start intent goes to onStartCommand with start id 1, in the order it was
                // started; the idle afterwards runs whatever the intents posted.
                service.onStartCommand(started, 0, 1);
            }
        }
        idle();
    }

    /** Cordova asks for screen capture; the user answers with resultCode and a media-projection token. */
    private void start(JSONObject opts, int resultCode) throws Exception {
        // The arguments are the options, the heartbeat URL and the JWT that is sent as the
        // jwtauthorization header.
        host.call(plugin, "startRecording", opts, url("/heartbeat"), "jwt-1");
        Binder token = new Binder();
        // The projection token is a Binder that exposes IMediaProjection, and its start callback
        // is kept so a test can later end the capture as the system would.
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public void start(IMediaProjectionCallback callback) {
                projection = callback;
            }
        }, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // Answers the screen capture request with the request code the plugin used.
        plugin.onActivityResult(host.requestedCode, resultCode, new Intent().putExtras(extras));
        deliverStartedService();
    }

    private JSONObject stop() throws Exception {
        host.call(plugin, "stopRecording");
        deliverStartedService();
        // Returns the stop result's message when it is OK, or null when the plugin answered with
        // an error.
        return host.last().getStatus() == PluginResult.Status.OK ? host.lastMessage() : null;
    }

    private ShadowMediaRecorder recorder() {
        // Reaches the service's screenRecorder and its MediaRecorder by field name, so renaming
        // either field breaks these tests.
        Object screenRecorder = ReflectionHelpers.getField(service, "screenRecorder");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(screenRecorder, "mMediaRecorder"));
    }

    @Test
    public void startRecordsScreenInForeground() throws Exception {
        start(opts("portrait"), Activity.RESULT_OK);
        MediaProjectionManager projections = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The plugin asked for the system's screen capture intent.
        assertEquals(projections.createScreenCaptureIntent().getComponent(), host.requestedIntent.getComponent());
        assertEquals(PluginResult.Status.OK, host.last().getStatus());
        assertTrue(ScreenRecorderService.isRunning());
        // The service runs in the foreground with a notification on this channel.
        assertEquals("gg.pelrerel.services.v2", shadowOf(service).getLastForegroundNotification().getChannelId());

        ShadowMediaRecorder recorder = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(new File(activity.getFilesDir(), "s1-capture.mp4").getAbsolutePath(), recorder.getOutputPath());
        // 1080 x 1920 is the best lower match; its bitrate follows the 864 x 1920 part the screen's ratio fills
        assertEquals(1080, recorder.getVideoWidth());
        assertEquals(1920, recorder.getVideoHeight());
        assertEquals(2_400_000, recorder.getVideoEncodingBitRate());
        DisplayManager displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // Recording creates a virtual display named ScreenRecorder.
        assertTrue(Arrays.stream(displays.getDisplays()).map(Display::getName).anyMatch("ScreenRecorder"::equals));
    }

    @Test
    public void landscapeAppIsRecordedInLandscape() throws Exception {
        start(opts("landscape"), Activity.RESULT_OK);
        ShadowMediaRecorder recorder = recorder();
        // The landscape orientation swaps width and height and keeps the same bitrate.
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(2_400_000, recorder.getVideoEncodingBitRate());
    }

    @Test
    public void stopAnswersFileInfoAndStopsService() throws Exception {
        start(opts("portrait"), Activity.RESULT_OK);
        File output = new File(activity.getFilesDir(), "s1-capture.mp4");
        // Writes the output file that stop reports on, 1234 bytes at the recorder's output path.
        Files.write(output.toPath(), new byte[1234]);
        JSONObject info = stop();
        assertEquals(1234, info.getLong("size"));
        assertEquals(output.getAbsolutePath(), info.getString("name"));
        assertFalse(ScreenRecorderService.isRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void captureStoppedBySystemFinishesFile() throws Exception {
        start(opts("portrait"), Activity.RESULT_OK);
        ShadowMediaRecorder recorder = recorder();
        projection.onStop(); // the user ends the screen sharing from the system's UI
        idle();
        // Ending the projection stops the recorder once and releases it, without any stopRecording
        // call.
        assertEquals(1, MicMediaRecorder.stops);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void unsupportedBestSizeFallsBackToScreenSize() throws Exception {
        // Prepare fails at height 1920, the best lower match in portrait, which forces the
        // fallback.
        MicMediaRecorder.unsupportedHeight = 1920;
        start(opts("portrait"), Activity.RESULT_OK);
        assertEquals(PluginResult.Status.OK, host.last().getStatus());
        ShadowMediaRecorder recorder = recorder();
        assertEquals(1080, recorder.getVideoWidth());
        // The fallback records at the screen's own 1080 x 2400 with a lower bitrate, and the start
        // still answers OK.
        assertEquals(2400, recorder.getVideoHeight());
        assertEquals(2_000_000, recorder.getVideoEncodingBitRate());
    }

    @Test
    public void refusedCaptureMissingSessionAndMissingFileAnswerError() throws Exception {
        // The user cancels the capture prompt, so the plugin answers with an error and the service
        // is not running.
        start(opts("portrait"), Activity.RESULT_CANCELED);
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());
        assertFalse(ScreenRecorderService.isRunning());

        JSONObject noSession = opts("portrait");
        noSession.remove("sessionName");
        // Without sessionName the start fails even though capture was granted.
        start(noSession, Activity.RESULT_OK);
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());

        start(opts("portrait"), Activity.RESULT_OK);
        // No output file was written, so stop answers with an error and the helper returns null.
        assertEquals(null, stop());
        assertEquals(PluginResult.Status.ERROR, host.last().getStatus());
    }

    @Test
    public void heartbeatPostsWithAuthorization() throws Exception {
        start(opts("portrait"), Activity.RESULT_OK);
        // A heartbeat reaches the server after start, carrying the JWT that was passed to
        // startRecording.
        assertEquals("POST jwt-1", posts.poll(10, TimeUnit.SECONDS));

        String[] outcome = new String[2];
        HttpCallback callback = new HttpCallback() {
            @Override
            public void processFinish(String output) {
                outcome[0] = output;
            }

            @Override
            public void processFailed(int responseCode, String output) {
                outcome[1] = String.valueOf(responseCode);
            }
        };
        HashMap<String, String> headers = new HashMap<>();
        // get waits for the background request to finish, and idle then delivers the callback
        // queued on the main looper.
        new HttpPost(url("/ok"), new byte[0], headers, callback).execute().get(10, TimeUnit.SECONDS);
        new HttpPost(url("/fail"), new byte[0], headers, callback).execute().get(10, TimeUnit.SECONDS);
        idle();
        assertEquals("{}", outcome[0]);
        // A 500 response goes to processFailed with its code, and a 200 response goes to
        // processFinish with its body.
        assertEquals("500", outcome[1]);

        // a server that never answers fails the call instead of holding every later heartbeat
        new HttpPost(url("/hang"), new byte[0], headers, callback).execute().get(20, TimeUnit.SECONDS);
        idle();
        // A request that times out reports response code 0 to processFailed.
        assertEquals("0", outcome[1]);
    }

    @Test
    public void speechIsHeardAboveThreshold() throws Exception {
        // Before recording starts, nothing counts as speech.
        assertFalse(service.hasSpeechSinceLastCheck());
        start(opts("portrait"), Activity.RESULT_OK);
        MicMediaRecorder.amplitude = 3000;
        // An amplitude of exactly 3000 counts as silence, and 3001 is the first value that counts
        // as speech.
        assertFalse(service.hasSpeechSinceLastCheck());
        MicMediaRecorder.amplitude = 3001;
        assertTrue(service.hasSpeechSinceLastCheck());
    }

    @Test
    public void launchStoreAndMinimizeAppStartIntents() throws Exception {
        host.call(plugin, "launchStore", "com.example.game");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store opens through a market details link for the given package, in a new task.
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        host.call(plugin, "minimizeApp");
        Intent home = shadowOf(activity).getNextStartedActivity();
        // minimizeApp sends the user to the home screen with a MAIN intent in the HOME category.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
