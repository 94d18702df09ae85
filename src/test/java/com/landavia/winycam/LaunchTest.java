/*
 * Launches MainActivity twice: once with every permission AppTestBase grants, to check the folders
 * and the start screen, and once with one permission refused, to check how the activity ends.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.File;

import kr.co.obsara.dashcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void grantedStartMakesFoldersAndShowsStartScreen() {
        File old = new File(WinyCamGlobal.OLD_PATH);
        // A leftover old app folder with content in it. After launch it must be gone, and the new
        // Download and Firmware folders must exist.
        assertTrue(new File(old, "Download").mkdirs());

        MainActivity activity = launch();

        assertFalse(old.exists());
        assertTrue(new File(WinyCamGlobal.DOWNLOAD_PATH).isDirectory());
        assertTrue(new File(WinyCamGlobal.FIRMWARE_PATH).isDirectory());
        assertEquals("Version : 1.0.0", text(activity, R.id.btn_version));
        for (int id : new int[] {R.id.btn_start, R.id.btn_fw_download, R.id.btn_reset_passwd, R.id.btn_DownloadView}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.btn_new_version).getVisibility());

        // Back on the start screen finishes the activity instead of leaving a screen behind.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedPermissionToastsAndFinishes() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With one permission denied, the activity asks for all three in a single request.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // Answers that request as a user would, refusing the second of the three; one refusal is
        // enough to toast retry_after_permission and finish.
        activity.onRequestPermissionsResult(101, new String[3], new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals(activity.getString(R.string.retry_after_permission), toast());
        assertTrue(activity.isFinishing());
    }
}
