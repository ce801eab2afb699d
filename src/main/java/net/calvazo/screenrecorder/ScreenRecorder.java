/*
 * Records the screen and microphone audio into MP4 files using MediaProjection, a VirtualDisplay
 * and MediaRecorder. setResultCode and setResultData must supply the screen-capture grant before
 * initializeDisplay runs. initializeDisplay works out the output path and screen size, picks an
 * encoding size from a fixed table, prepares the recorder and mirrors the screen onto the
 * recorder's surface. startRecording begins capture, and on API 26+ the recorder's info listener
 * rolls output over to numbered chunk files at a byte limit. stopRecording tears the pipeline down
 * under a lock, while checkSpeech and hasSpeechSinceLastCheck poll the peak microphone amplitude.
 */
package net.calvazo.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";

    /**
     * Thrown by getFileInfo when nothing exists at the recording path.
     */
    public static class FileNotSaved extends Exception {
        public FileNotSaved (String message) {
            super(message);
        }
    }

    /**
     * A candidate encoding size, stored in portrait form (width below height), whose bitrate
     * scales linearly with pixel count. getWidth and getHeight swap the two sides when asked for
     * landscape.
     */
    private static class VideoConfig {

        // Baseline of 1920 * 1080 video: 3M bps
        private final int DEFAULT_PIXELS = 1920 * 1080;
        private final int DEFAULT_BITRATE = 3000000;

        private final int mWidth;
        private final int mHeight;
        private final int mBitrate;


        private int mVirtualWidth;
        private int mVirtualHeight;

        public VideoConfig(int width, int height) {
            mWidth = width;
            mHeight = height;
            // Example: 720x1280 is 921600 pixels, 921600 / 2073600 * 3000000 = 1333333.3, rounded
            // up to 1333334.
            mBitrate =  (int) Math.ceil(width * height / (double)DEFAULT_PIXELS * DEFAULT_BITRATE);
        }

        /**
         * Used for a fitted match: the table size is kept as width and height, and the bitrate
         * comes from the fitted virtual size instead.
         */
        public VideoConfig(int width, int height, int virtualWidth, int virtualHeight) {
            mVirtualWidth = virtualWidth;
            mVirtualHeight = virtualHeight;
            mWidth = width;
            mHeight = height;
            mBitrate =  (int) Math.ceil((double)(virtualWidth * virtualHeight) / DEFAULT_PIXELS * DEFAULT_BITRATE);
        }

        public int getRawWidth() {
            return mWidth;
        }
        public int getRawHeight() {
            return mHeight;
        }
        /**
         * Example: the 480x640 entry reports width 640 and height 480 in landscape.
         */
        public int getWidth(boolean landscape) {
            return (landscape) ? mHeight : mWidth;
        }
        public int getHeight(boolean landscape) {
            return (landscape) ? mWidth : mHeight;
        }
        public int getBitrate() {
            return mBitrate;
        }
    }

    private Activity activity;
    private String mFileName;
    private String mOriginalFilename;

    private int mScreenDensity;
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Portrait sizes in ascending height; findBestLowerResolution ranks these against the screen.
     */
    private final List<VideoConfig> RECORDING_CONFIG = Arrays.asList(
            new VideoConfig(480, 640),
            new VideoConfig(480, 720),
            new VideoConfig(480, 800),
            new VideoConfig(480, 854),
            new VideoConfig(540, 960),
            new VideoConfig(600, 1024),
            new VideoConfig(640, 1136),
            new VideoConfig(720, 1280),
            new VideoConfig(800, 1280),
            new VideoConfig(1080, 1920)
    );

    /**
     * Only the keys are read, by getOrientation, to accept an orientation name.
     */
    private static final HashMap<String, Integer> ORIENTATIONS = new HashMap<>();
    static {
        ORIENTATIONS.put("portrait", 0);
        ORIENTATIONS.put("landscape", 90);
    }

    /**
     * Size given to both the encoder and the virtual display; set by createMediaRecorder, so it
     * must run before createVirtualDisplay.
     */
    private int mVirtualWidth;
    private int mVirtualHeight;
    private MediaRecorder mMediaRecorder;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private int mResultCode;
    private Intent mResultData;
    private ScreenRecorderService mScreenRecorderService;
    private final Object mRecordingMutex = new Object(); // lock around recording (virtual display and media recorder)
    private JSONObject opts;
    /**
     * True when a new chunk may be queued: set after prepare and when the recorder reports it
     * switched files, cleared once a next file is queued.
     */
    private Boolean startedNextChunk = false;
    /**
     * True between startRecording and stopRecording; checkSpeech and the projection stop callback
     * test it.
     */
    private Boolean startedRecording = false;
    /**
     * Volatile so a value written by checkSpeech is visible to a reader on another thread.
     */
    private volatile boolean mHasSpeechSinceLastCheck = false;
    private final int SPEECH_AMPLITUDE_THRESHOLD = 3000;
    /**
     * 150 MiB, that is 157286400 bytes.
     */
    private final int CHUNK_SIZE = 150 * 1024 * 1024; // Rollover to a new chunk after this many bytes
    /**
     * Numbers the rolled-over chunk files; reset to zero by startRecording.
     */
    private int chunkCount = 0;

    public ScreenRecorder(Activity activity){
        this.activity = activity;
    }

    /**
     * Result code of the screen-capture request, consumed by createMediaProjection.
     */
    public void setResultCode(int resultCode){
        this.mResultCode = resultCode;
    }

    public void setResultData(Intent resultData){
        this.mResultData = resultData;
    }

    /**
     * getMetrics gives the usable height and getRealMetrics the full height, so their difference
     * is the navigation bar. Example: real 2400 and usable 2274 give 126.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Must run before startRecording. The order is fixed: the recorder sets mVirtualWidth and
     * mVirtualHeight and exposes the surface, and createVirtualDisplay needs both of these plus
     * the projection.
     */
    public void initializeDisplay(JSONObject opts, ScreenRecorderService service) throws Exception {
        this.opts = opts;

        mScreenRecorderService = service;
        // Example: sessionName "abc" gives <filesDir>/abc-capture.mp4. opts.get throws if the key
        // is absent.
        mOriginalFilename = mFileName = activity.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + opts.get("sessionName")  + "-capture.mp4";

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenDensity = metrics.densityDpi;
        mScreenWidth = metrics.widthPixels;
        // Full height including the navigation bar, so the recording covers the whole screen.
        mScreenHeight = metrics.heightPixels + getNavigationBarHeight();

        // if we are recording a landscape app, swap height and width
        // as it's ok to record those in portrait, just artificially rotate
        if (getOrientation().equals("landscape")) {
            mScreenWidth = metrics.heightPixels + getNavigationBarHeight();
            mScreenHeight = metrics.widthPixels;
        }

        try {
            mMediaProjection = createMediaProjection();
            mMediaRecorder = createMediaRecorder(true);
            mVirtualDisplay = createVirtualDisplay();
        } catch (Exception e) {
            // Failures are reported and rethrown, leaving any parts already created in place.
            Log.e(TAG, "InitializeDisplay is not firing");
            Sentry.captureException(e);
            throw e;
        }
    }

    /**
     * requireNonNull throws if the service returns no MediaProjectionManager.
     */
    private MediaProjection createMediaProjection() {
        return Objects.requireNonNull((MediaProjectionManager) mScreenRecorderService
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(mResultCode, mResultData);
    }

    public void stopRecording() {
        // Cleared before taking the lock so checkSpeech and the projection's onStop callback see
        // recording as finished.
        startedRecording = false;
        synchronized(mRecordingMutex) {
            // Each stage has its own try block, so a failure stopping one part still lets the
            // others be stopped.
            try {
                if (null != mMediaRecorder) {
                    // The error listener is detached first so errors raised by stopping are not
                    // reported through it.
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.stop();
                    // reset, not release, so mMediaRecorder stays non-null after this.
                    mMediaRecorder.reset();
                }
            } catch (Exception e){
                e.printStackTrace();
                Sentry.captureException(e);
                Log.e(TAG, "Error stopping media recorder");
            }


            try {
                if (null != mMediaProjection) {
                    // On API 34+ this can fire the onStop callback from createVirtualDisplay.
                    // Because startedRecording is already false, that callback skips stopRecording
                    // and only releases the display and recorder.
                    mMediaProjection.stop();
                    mMediaProjection = null;
                }
            } catch (Exception e){
                e.printStackTrace();
                Sentry.captureException(e);
                Log.e(TAG, "Error stopping media projection");
            }

            try {
                if (null != mVirtualDisplay) {
                    mVirtualDisplay.release();
                    mVirtualDisplay = null;
                }
            } catch (Exception e){
                e.printStackTrace();
                Sentry.captureException(e);
                Log.e(TAG, "Error stopping virtual display");
            }
        }
    }

    /**
     * Reports the size in bytes and the path of the first file only; chunk files are not included.
     * A JSONException is only logged, so the result may be incomplete.
     */
    public JSONObject getFileInfo() throws FileNotSaved {
        Log.v(TAG, "Getting file info");

        File f = new File(mFileName);

        if (f.exists() == false) {
            throw new FileNotSaved("FILE_NOT_SAVED");
        }

        JSONObject fileInfo = new JSONObject();
        try {
            fileInfo.put("size", f.length());
            fileInfo.put("name", mFileName);
        } catch (JSONException e){
            e.printStackTrace();
            Sentry.captureException(e);
            Log.e(TAG, "Error creating json response");
        }

        Log.v(TAG, "Fileinfo " + fileInfo.toString());
        return fileInfo;
    }

    /**
     * Needs a recorder prepared by initializeDisplay. getMaxAmplitude returns the peak since its
     * previous call, so reading it once here makes the first checkSpeech measure only from the
     * start.
     */
    public void startRecording() {
        chunkCount = 0;
        startedRecording = true;
        mMediaRecorder.start();
        mMediaRecorder.getMaxAmplitude(); // reset this.
    }

    /**
     * Needs mMediaRecorder prepared, because a surface-source recorder has no surface before
     * prepare, and needs mMediaProjection set.
     */
    private VirtualDisplay createVirtualDisplay() throws Exception {
        try {
            Surface surf = mMediaRecorder.getSurface();
            // From API 34 a projection callback has to be registered before createVirtualDisplay,
            // or the call fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                mMediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop()
                    {
                        // Reached when the projection ends from outside, such as the system
                        // revoking capture. The file is finalised before the recorder is released.
                        if (startedRecording) {
                            stopRecording(); // finish the file before the recorder is released
                        }
                        if (null != mVirtualDisplay) {
                            mVirtualDisplay.release();
                            mVirtualDisplay = null;
                        }
                        if (null != mMediaRecorder) {
                            mMediaRecorder.release();
                            mMediaRecorder = null;
                        }
                    }
                }, null);
            }

            // AUTO_MIRROR copies the default display onto the recorder surface at the chosen
            // virtual size.
            return mMediaProjection.createVirtualDisplay(TAG,
                    mVirtualWidth, mVirtualHeight, mScreenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surf,
                    null, null);
        } catch (Exception e){
            Log.v(TAG, "createVirtualDisplay " + e.getMessage());
            throw e;
        }
    }

    /**
     * Opens the store listing via the market scheme. NEW_TASK is required because the activity is
     * started from the application context.
     */
    public void launchStore(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Sends the user to the home screen, putting this app in the background.
     */
    public void minimizeApp() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivity(startMain);
    }

    /**
     * Returns the table size that best fits the screen, or null. The width is then fitted to the
     * screen's aspect ratio when it overflows.
     */
    private VideoConfig findBestLowerResolution(int width, int height) {
        boolean landscape = getOrientation().equals("landscape");
        Log.d(TAG, "Find matching for " + width + " x " + height);
        double aspectRatio = (double) width / height;

        double maxRank = 0;
        VideoConfig bestMatch = null;
        for (VideoConfig config : RECORDING_CONFIG) {

            // discard higher match
            if (config.getHeight(landscape) > height) {
                // Only height is filtered here, so an entry wider than the screen can still win.
                continue;
            }

            // find best match, based on similar height or width with similar aspect ratio
            double configRatio = (double) config.getWidth(landscape) / config.getHeight(landscape);

            // Ranges from 0 to 1 and falls as the aspect ratios diverge; a gap of 1 or more scores
            // 0.
            double diffRatio = 1.0 - Math.min(1.0d, Math.abs(configRatio - aspectRatio));
            // prioritize resolution which are higher
            double rank = diffRatio * ((double)config.getHeight(landscape) / (double)height);
            if (rank > maxRank) {
                Log.d(TAG, "Found match " + rank + " > " + maxRank + " ==> " + config.getWidth(landscape) + " x " + config.getHeight(landscape));
                maxRank = rank;
                bestMatch = config;
            }
        }

        if (bestMatch != null) {
            double scale = 1.0;

            int bestHeight = bestMatch.getHeight(landscape);
            int theoreticalWidth = (int) Math.ceil(aspectRatio * bestHeight);
            // Example: a 1200x1920 screen matches 1080x1920 and gives a theoretical width of 1200.
            // The scale becomes 0.9, so the result is 1080 wide and floor(1920 * 0.9) = 1728 high.
            if (theoreticalWidth > bestMatch.getWidth(landscape)) {
                // adjust resolution to fit server
                scale = (double) bestMatch.getWidth(landscape) / theoreticalWidth;
                // resulting size and bitrate differ from the original
                theoreticalWidth = bestMatch.getWidth(landscape);
            }

            // createMediaRecorder encodes at the raw table size, so the fitted virtual size only
            // sets the bitrate. In the 1080x2340 case the fitted size is 887x1920, giving a
            // bitrate of 2463889.
            return new VideoConfig(
                    bestMatch.getWidth(landscape),
                    bestMatch.getHeight(landscape),
                    theoreticalWidth,
                    (int) Math.floor(bestMatch.getHeight(landscape) * scale)
            );
        }
        // Reached when every entry is taller than the screen, for example a portrait screen under
        // 640 pixels tall.
        return null;
    }

    public String getOutputFilename() {
        return mOriginalFilename;
    }

    /**
     * The MediaRecorder state machine requires sources, then output format, then file and
     * encoders, in that order, before prepare. If preparing at the table size fails, it retries
     * once at native size.
     */
    private MediaRecorder createMediaRecorder(boolean tryBestResolution) throws Exception {
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(mFileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 705600 bps, that is 44100 samples per second times 16.
        mediaRecorder.setAudioEncodingBitRate(44100 * 16);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoFrameRate(30);

        VideoConfig bestMatch = null;

        // The fallback is the native screen size at 2 Mbps, used when no entry matches and on the
        // retry.
        mVirtualWidth = mScreenWidth;
        mVirtualHeight = mScreenHeight;

        int bitrateInfo = 2000000;
        if (tryBestResolution) {
            bestMatch = findBestLowerResolution(mScreenWidth, mScreenHeight);
        }

        if (bestMatch != null) {
            mVirtualWidth = bestMatch.getRawWidth();
            mVirtualHeight = bestMatch.getRawHeight();
            bitrateInfo = bestMatch.getBitrate();
        }

        mediaRecorder.setVideoEncodingBitRate(bitrateInfo);
        mediaRecorder.setVideoSize(mVirtualWidth, mVirtualHeight);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 no size limit is set and output stays in a single file.
            mediaRecorder.setMaxFileSize(CHUNK_SIZE);
        }

        // Rollover works like this: an approaching-limit or limit-reached event queues the next
        // file, and the started event re-arms startedNextChunk. Because both size events can
        // arrive for the same chunk, the flag keeps a second file from being queued.
        mediaRecorder.setOnInfoListener((recorder, what, extra) -> {
            if(what == MediaRecorder.MEDIA_RECORDER_INFO_NEXT_OUTPUT_FILE_STARTED) {
                Log.i(TAG, "Switched to next output file");
                startedNextChunk = true;
            }
            else if((what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) {
                if(startedNextChunk == false) {
                    Log.i(TAG, "Chunk not started yet...");
                }
                else {
                    chunkCount += 1;

                    // Example: abc-capture.mp4 becomes abc-capture.1.mp4, then abc-capture.2.mp4.
                    File rolledOverFile = new File(getOutputFilename().replace(".mp4", "." + chunkCount + ".mp4"));
                    Log.i(TAG, "Next chunk: " + getOutputFilename().replace(".mp4", "." + chunkCount + ".mp4"));
                    try {
                        // Cleared before queuing, so later size events for this chunk are ignored
                        // until the switch happens.
                        startedNextChunk = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            recorder.setNextOutputFile(rolledOverFile);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Sentry.captureException(new Exception("Media Recorder Next Output File Error"));
                        Log.e(TAG, "Media Recorder Next Output File Error");
                    }
                }
            }
        });

        // Recorder errors are only reported; recording state is not changed here.
        mediaRecorder.setOnErrorListener((recorder, what, extra) -> {
            String error = "Media Recorder On Error i: " + what + " i1: " + extra;
            Sentry.captureException(new Exception(error));
            Log.e(TAG, error);
        });

        try {
            mediaRecorder.prepare();
            // Allows the first size event to queue chunk 1.
            startedNextChunk = true;
            return mediaRecorder;
        } catch (IllegalStateException | IOException e) {
            if (tryBestResolution) {
                // sometimes the fixed record size doesn't work
                // so retry once with the native screen resolution
                Log.d(TAG, "First call to createMediaRecord failed - retrying and using native resolution.");
                // do not try the adjusted resolution again to avoid an infinite loop
                return createMediaRecorder(false);
            }
            else {
                Sentry.captureException(e);
                Log.e(TAG, "createMediaRecorder: e = "+ e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            Log.e(TAG, "createMediaRecorder: e = "+ e.getMessage());
            throw e;
        }
    }

    /**
     * Reads opts.app.<platform>.orientation: if app.platform is "p", app.p.orientation is used. A
     * missing key or an unrecognised value gives "portrait".
     */
    private String getOrientation() {
        try {
            JSONObject o = opts.getJSONObject("app");
            String platform = o.getString("platform");
            o = o.getJSONObject(platform);
            String orientation = o.getString("orientation");
            if (ORIENTATIONS.get(orientation) == null) {
                return "portrait";
            }
            return orientation;
        } catch (Exception e) {
            Log.d(TAG, "Couldn't parse 'app.platform.orientation'. Using default.");
        }
        return "portrait";
    }

    /**
     * Returns the same path as getOutputFilename, since both fields are assigned together and only
     * once.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * The reading is the peak since the previous getMaxAmplitude call, so the polling interval
     * sets the window that is measured.
     */
    public void checkSpeech() {
        if (this.mMediaRecorder ==  null || !startedRecording) return;
        try {
            // if we throw "java.lang.IllegalStateException: getMaxAmplitude called in invalid state: 0"
            // here it means the media recorder hasn't been initialized yet. we'll just ignore it
            this.mHasSpeechSinceLastCheck = this.mMediaRecorder.getMaxAmplitude() > SPEECH_AMPLITUDE_THRESHOLD;
        } catch (Exception e) {
            // Any failure counts as no speech.
            this.mHasSpeechSinceLastCheck = false;
        }
    }

    /**
     * Returns the last stored result without resetting it; only checkSpeech updates it.
     */
    public boolean hasSpeechSinceLastCheck() {
        return this.mHasSpeechSinceLastCheck;
    }
}
