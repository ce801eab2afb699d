/*
 * Exercises the disk-space plugin's "info" action through a CordovaHost, checking the app size it
 * adds up and the partition figures it reads. setUp writes 100 bytes at the top of the files
 * directory and 20 bytes in a sub folder, so the default report is 120 bytes. Partition figures
 * come from ShadowStatFs stats registered for a path, and each expected value is a block count
 * times the shadow's block size.
 */
package com.pelvevia.cordova.diskSpace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.apache.cordova.CordovaHost;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskSpacePluginTest {
    private static final long BLOCK = ShadowStatFs.BLOCK_SIZE;
    private CordovaHost host;
    private DiskSpacePlugin plugin;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new CordovaHost(activity);
        plugin = host.init(new DiskSpacePlugin());
        Files.write(new File(activity.getFilesDir(), "a.bin").toPath(), new byte[100]);
        File sub = new File(activity.getFilesDir(), "sub");
        sub.mkdir();
        Files.write(new File(sub, "b.bin").toPath(), new byte[20]);
    }

    /**
     * Climbs four parent directories, because the tests register StatFs stats on that ancestor of
     * the folder they ask about.
     */
    private static File fourUp(File f) {
        return f.getParentFile().getParentFile().getParentFile().getParentFile();
    }

    /**
     * Runs "info" with the given arguments, requires that it is handled and answered OK, and
     * returns the answer's JSON message.
     */
    private JSONObject info(Object... args) throws Exception {
        assertTrue(host.call(plugin, "info", args));
        assertEquals(PluginResult.Status.OK, host.last().getStatus());
        return host.lastMessage();
    }

    @Test
    public void infoReportsAppSizeAndDataPartition() throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 250);
        JSONObject info = info();
        assertEquals(120, info.getLong("app"));
        assertEquals(1000 * BLOCK, info.getLong("total"));
        assertEquals(250 * BLOCK, info.getLong("free"));
    }

    @Test
    public void infoForAnotherFolderOrExternalStorage() throws Exception {
        File sub = new File(activity.getFilesDir(), "sub");
        ShadowStatFs.registerStats(fourUp(sub), 500, 100, 90);
        JSONObject info = info(new JSONObject().put("appFilesPath", "file://" + sub.getAbsolutePath() + "/"));
        assertEquals(20, info.getLong("app"));
        assertEquals(500 * BLOCK, info.getLong("total"));
        assertEquals(90 * BLOCK, info.getLong("free"));

        File external = activity.getExternalFilesDir(null);
        Files.write(new File(external, "c.bin").toPath(), new byte[7]);
        ShadowStatFs.registerStats(fourUp(external), 800, 400, 350);
        // Location 1 switches to the external files directory, where the only file this test
        // writes is 7 bytes.
        info = info(new JSONObject().put("location", 1));
        assertEquals(7, info.getLong("app"));
        assertEquals(800 * BLOCK, info.getLong("total"));
        assertEquals(350 * BLOCK, info.getLong("free"));
    }
}
