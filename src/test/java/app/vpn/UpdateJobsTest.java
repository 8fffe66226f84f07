/*
 * The update job through MainActivity with the stand-in's update server: the check on start
 * refuses the stand-in's manifest (not signed with the app's key), and the footer's branches with
 * and without permission to install; then UpdateVerifier's refusals.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import app.wireguard.util.Utils;

import java.nio.file.Files;

import net.dordeno.R;
import net.dordeno.android.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

/**
 * Tests updating at three levels: the check on start, the footer's flow and direct calls to
 * UpdateVerifier. The footer reads the static fields FileDownloader.latestUpdate and busy, so a
 * test sets latestUpdate and calls render() to show an offer. The verifier gets manifests that
 * differ from the served one in one field at a time, each with its expected refusal, and downloads
 * changed in length, content or signature.
 */
public class UpdateJobsTest extends AppTest {
    /**
     * Parses the served manifest from the test data with the app's own parser.
     */
    private static UpdateManifest served() throws Exception {
        return Utils.parseUpdate(Files.readString(ApiStandIn.DATA.resolve("download/latest-android.json")));
    }

    private static String footer(MainActivity activity) {
        return ((TextView) activity.find(R.id.footer)).getText().toString();
    }

    @Test
    public void checkOnStartRefusesUnsignedManifest() {
        MainActivity activity = launch();
        // The check records update_checked_at even when the manifest is refused, leaving
        // latestUpdate null and the footer showing only the current version.
        assertTrue(prefs().getLong("update_checked_at", 0) > 0);
        assertNull(FileDownloader.latestUpdate);
        assertEquals("northgate 0.7.1", footer(activity));
    }

    @Test
    public void footerAsksForPermissionThenDownloadsAndRefuses() throws Exception {
        MainActivity activity = launch();
        FileDownloader.latestUpdate = served();
        activity.render();
        assertEquals("Update to 2.0.0 · northgate 0.7.1", footer(activity));

        // Without permission to install packages, the tap opens the unknown-sources settings for
        // this package and shows a toast; busy stays false, so no download starts.
        activity.find(R.id.footer).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertEquals("Allow northwind to install updates, then tap Update again.", ShadowToast.getTextOfLatestToast());
        assertFalse(FileDownloader.busy);

        // Once installs are allowed, the tap starts a download and the footer shows progress at
        // once. After settle() the manifest is refused, busy is cleared, no installer starts and
        // the footer offers the update again.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.find(R.id.footer).performClick();
        assertEquals("Downloading northgate 2.0.0…", footer(activity));
        settle();
        assertEquals("The manifest signature does not match.", ShadowToast.getTextOfLatestToast());
        assertFalse(FileDownloader.busy);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Update to 2.0.0 · northgate 0.7.1", footer(activity));
    }

    @Test
    public void verifierRefusals() throws Exception {
        UpdateManifest m = served();
        // Each row holds artifact, version, sha256, size, manifest signature and the expected
        // message. A two-part or five-part version, an upper-case hash or one a character short,
        // size 0 and size 209715201 are malformed, while 209715200 passes the format checks and
        // fails only on the signature.
        String[][] manifests = {
            {"ios-app", m.version, m.sha256, "96", m.manifestSignature, "Not an Android update."},
            {m.artifact, "2", m.sha256, "96", m.manifestSignature, "Malformed update manifest."},
            {m.artifact, "2.0.0.0.1", m.sha256, "96", m.manifestSignature, "Malformed update manifest."},
            {m.artifact, m.version, m.sha256.toUpperCase(), "96", m.manifestSignature, "Malformed update manifest."},
            {m.artifact, m.version, m.sha256.substring(1), "96", m.manifestSignature, "Malformed update manifest."},
            {m.artifact, m.version, m.sha256, "0", m.manifestSignature, "Malformed update manifest."},
            {m.artifact, m.version, m.sha256, "209715201", m.manifestSignature, "Malformed update manifest."},
            {m.artifact, m.version, m.sha256, "96", "not base64!", "Bad signature."},
            {m.artifact, m.version, m.sha256, "209715200", m.manifestSignature, "The manifest signature does not match."},
            {m.artifact, m.version, m.sha256, "96", m.manifestSignature, "The manifest signature does not match."},
        };
        for (String[] f : manifests) {
            // The constructor takes size (f[3]) before sha256 (f[2]); versionCode and the file
            // signature stay as served.
            UpdateManifest changed = new UpdateManifest(f[0], f[1], m.versionCode, Long.parseLong(f[3]), f[2], m.signature, f[4]);
            // The message shows version and size, so a failing row can be found.
            assertEquals(f[1] + " " + f[3], f[5], UpdateVerifier.verifyManifest(changed));
        }

        byte[] apk = Files.readAllBytes(ApiStandIn.DATA.resolve("download/sampleapp-android.apk"));
        byte[] changed = apk.clone();
        // Flipping the low bit of the first byte keeps the length but changes the content.
        changed[0] ^= 1;
        // A 95-byte array is refused as incomplete.
        assertEquals("The download is incomplete.", UpdateVerifier.verifyDownload(new byte[95], m));
        assertEquals("The download does not match the published file.", UpdateVerifier.verifyDownload(changed, m));
        assertEquals("Bad signature.", UpdateVerifier.verifyDownload(apk,
                new UpdateManifest(m.artifact, m.version, m.versionCode, m.size, m.sha256, "not base64!", m.manifestSignature)));
        // The unchanged file gets past every earlier refusal, but its signature does not verify.
        assertEquals("The signature does not match: update refused.", UpdateVerifier.verifyDownload(apk, m));
    }
}
