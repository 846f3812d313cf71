package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SystemFunctionTest {

    /**
     * Store page for the test app's own package.
     */
    private static final String STORE_PAGE = "market://details?id=org.robolectric.default";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private SystemFunction sf;

    @Before
    public void setUp() {
        // Later setup calls hand back an existing instance, so clearing it here keeps each test's
        // activity and platform code.
        SystemFunction.mInstance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SystemFunction setup(int platform) {
        return sf = SystemFunction.setup(activity, platform);
    }

    private String nextStartedUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was launched, which the empty-url check relies on.
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void oneInstanceKeepsFirstContextAndPlatform() {
        assertNull(SystemFunction.getInstance());
        setup(33);
        // Asking with a different Context still returns the first instance, which keeps the
        // activity it was created with.
        assertSame(sf, SystemFunction.getInstance(activity.getApplicationContext()));
        assertSame(sf, SystemFunction.getInstance());
        assertSame(activity, sf.mContext);
        assertEquals(33, sf.platformCode);
    }

    @Test
    public void makeToastShowsText() {
        setup(32).makeToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sdCardPathFollowsMountState() {
        setup(32);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage gives the external directory; otherwise the result is the app's private
        // files directory.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), sf.getSdCardPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(activity.getFilesDir().getAbsolutePath(), sf.getSdCardPath());
    }

    @Test
    public void storeLinksFollowPlatform() {
        setup(32).rating();
        assertEquals(STORE_PAGE, nextStartedUrl());
        sf.go2MarketDetail("com.other.game");
        assertEquals("market://details?id=com.other.game", nextStartedUrl());

        // Cleared again so that setup(33) creates a new instance instead of returning the code-32
        // one.
        SystemFunction.mInstance = null;
        setup(33).rating();
        // With code 33 the package id goes into the p query parameter of a web link.
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=org.robolectric.default&showAll=1", nextStartedUrl());
        sf.go2MarketDetail("com.other.game");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.other.game&showAll=1", nextStartedUrl());
    }

    @Test
    public void missingStoreAppShowsToast() {
        // With activity checking on, an intent that no activity can handle fails, and the fallback
        // toast appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        setup(32).rating();
        assertEquals("unable to find market app", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        sf.go2MarketDetail("com.other.game");
        assertEquals("unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openUrlOpensLinkAndIgnoresEmpty() {
        setup(32).openUrl("");
        assertNull(nextStartedUrl());
        sf.openUrl("https://example.com/page");
        assertEquals("https://example.com/page", nextStartedUrl());
        shadowOf(activity.getApplication()).checkActivities(true);
        // A scheme that nothing handles takes the failure-toast path instead of throwing.
        sf.openUrl("nohandler://page");
        assertEquals("unable to open url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkAvailableOnlyWithActiveNetwork() {
        setup(32);
        assertTrue(sf.checkNetworkAvailable());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means unavailable; Robolectric's default provides one.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(sf.checkNetworkAvailable());
    }

    @Test
    public void normalScreenIsNoTablet() {
        assertFalse(setup(32).isTablet());
    }

    @Test
    @Config(qualifiers = "large-land-hdpi")
    public void screenQualities() {
        setup(32);
        assertTrue(sf.isTablet());
        assertEquals(1.5f, sf.densityScale(), 0.001f);
        assertEquals(Surface.ROTATION_90, sf.getScreenRotation());
    }

    @Test
    public void rateUsDialog() {
        setup(32).showRateUs();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        sf.dismissRateUs();
        assertFalse(dialog.isShowing());

        sf.showRateUs();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sf.isRate());
        assertEquals(STORE_PAGE, nextStartedUrl());
        assertFalse(dialog.isShowing());

        // Clearing the latest-dialog record makes the null below prove that, once rated,
        // showRateUs shows nothing.
        ShadowAlertDialog.reset();
        sf.showRateUs();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateUsDialogCanBeTurnedOff() {
        // Turning the dialog off suppresses it even before any rating.
        setup(32).setNeedRateUsDlg(false);
        sf.showRateUs();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshDcimScansFileAndShowsToast() {
        setup(32).refreshDCIM("/sdcard/shot.png");
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
        // The path becomes a file: URI for the media-scanner broadcast, and the toast text is
        // compared exactly.
        assertEquals("file:///sdcard/shot.png", broadcast.getDataString());
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listAssetFilesCountsEntries() throws Exception {
        File zip = tmp.newFile("assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three entries under assets/levels; with the zip added as an asset path, "levels"
            // counts 3 and an absent folder counts 0.
            for (String name : new String[] {"assets/levels/1.json", "assets/levels/2.json", "assets/levels/3.json"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write('x');
                out.closeEntry();
            }
        }
        activity.getAssets().addAssetPath(zip.getAbsolutePath());
        setup(32);
        assertEquals(3, sf.listAssetFiles("levels"));
        assertEquals(0, sf.listAssetFiles("missing"));
    }

    @Test
    public void copySdcardFileCopiesOrFails() throws Exception {
        File from = tmp.newFile("from.bin");
        // 3000 bytes whose values wrap every 256, so a truncated or reordered copy fails the array
        // comparison.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        Files.write(from.toPath(), data);
        File to = new File(tmp.getRoot(), "to.bin");
        setup(32);
        assertEquals(0, sf.copySdcardFile(from.getPath(), to.getPath()));
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));
        // A missing source returns -1, while a successful copy returns 0.
        assertEquals(-1, sf.copySdcardFile(new File(tmp.getRoot(), "none").getPath(), to.getPath()));
    }
}
