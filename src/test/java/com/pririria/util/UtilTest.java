/*
 * Checks the manifest and metadata helpers against the test application's manifest, FileCopier
 * against the local server, and Statistics.standardDeviation on one and two values.
 */
package com.pririria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;
import stubserver.StubServerRule;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilTest {
    @Rule public StubServerRule server = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void manifestChecksPassDeclaredEntriesAndRefuseMissingOnes() {
        // Each check returns quietly when the entry is declared; a missing entry throws
        // IllegalStateException, as the CAMERA case shows.
        ManifestChecker.checkPermission(context.getPackageManager(), context.getPackageName(), "android.permission.INTERNET");
        ManifestChecker.checkService(context, "com.pririria.geofence.GeofenceService");
        ManifestChecker.checkReceiver(context, "com.pririria.geofence.GeofenceReceiver");
        assertEquals("YOUR_PRIRIRIA_KEY", PriririaUtil.getMetaData(context, "PRIRIRIA_KEY"));
        assertNull(PriririaUtil.getMetaData(context, "NO_SUCH_KEY"));
        try {
            ManifestChecker.checkPermission(context.getPackageManager(), context.getPackageName(), "android.permission.CAMERA");
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void fileCopierDownloadsIntoDatabaseFile() throws Exception {
        // copy returns true and writes the downloaded body into the database file of that name; a
        // 404 makes it return false.
        assertTrue(FileCopier.copy(context, StubServer.url("/net/echo"), "x_gf.db"));
        String content = new String(Files.readAllBytes(context.getDatabasePath("x_gf.db").toPath()), "UTF-8");
        // The echoed text shows the download was a plain GET with no parameters.
        assertTrue(content, content.startsWith("GET {}"));
        assertFalse(FileCopier.copy(context, StubServer.url("/net/missing"), "y_gf.db"));
    }

    @Test
    public void oneSampleDeviatesZero() {
        assertEquals(0.0, Statistics.standardDeviation(new Double[] {5.0}), 0.0);
        // Worked: for 1 and 3 the mean is 2 and the squared deviations sum to 2; 2/2 under the
        // root gives 1, so the divisor is the count n, not n - 1. With one value this also gives 0
        // rather than a division by zero.
        assertEquals(1.0, Statistics.standardDeviation(new Double[] {1.0, 3.0}), 1e-9);
    }
}
