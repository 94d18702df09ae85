/*
 * Drives MainActivity through the recordings list, the settings screens and the firmware update,
 * against the CameraStandIn that CameraTestBase starts. Each test calls connect() first, then
 * clicks views and waits with waitUntil, because loads, saves and transfers post their results to
 * the main looper. The dialog helpers act on the latest AlertDialog, so each must follow the click
 * that opened it.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.obsara.dashcam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The recordings list, the settings and the firmware update, against the camera stand-in. */
public class CameraJobsTest extends CameraTestBase {

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void cameraRecordingsListFilterPlayAndDownload() throws Exception {
        // Three recordings in the camera's SD folder. The first one's 300000 bytes are checked
        // after the download below.
        recording("EVT1_20261201_100000.avi", 300000);
        recording("INF1_20261201_110000.avi", 1000);
        recording("PAR0_20261201_120000.avi", 1000);
        MainActivity activity = connect();
        click(activity, R.id.btn_vod_view);
        ListView list = activity.findViewById(R.id.lv_vodlist);
        // The list fills in the background; all three files must be listed before the filter is
        // tried.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("PAR0_20261201_120000.avi", StartScreenTest.name(list, 0));
        // Toggling this filter drops the PAR0 file, leaving two rows with INF1 at the top.
        click(activity, R.id.cb_p);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("INF1_20261201_110000.avi", StartScreenTest.name(list, 0));

        click(activity, R.id.btn_download);
        // With no row selected, download stops at a toast.
        assertEquals(activity.getString(R.string.list_not_selected), toast());
        // Selects row 0, the INF1 file, for play and download.
        list.performItemClick(null, 0, 0);
        // Rear picked, then cancelled: the next choice starts again at the front shown first.
        click(activity, R.id.btn_play);
        // Row 1 of the channel choice is picked, then the dialog is cancelled.
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        click(activity, R.id.btn_play);
        yes();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The player gets mode 1, channel 0 and one source URL built from the camera address and
        // the /mmc/ folder.
        assertEquals(1, play.getIntExtra("mode", -1));
        assertEquals(0, play.getIntExtra("channel", -1));
        assertArrayEquals(new String[] {"http://127.0.0.1/mmc/INF1_20261201_110000.avi"}, play.getStringArrayExtra("src"));

        // A long press on row 1 adds the EVT1 file, so the download takes both selected files.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        click(activity, R.id.btn_download);
        yes();
        File evt = new File(WinyCamGlobal.DOWNLOAD_PATH, "EVT1_20261201_100000.avi");
        // Done once the large file has all its bytes and the progress dialog has closed.
        waitUntil(() -> evt.length() == 300000 && !dialog().isShowing());
        assertEquals(1000, new File(WinyCamGlobal.DOWNLOAD_PATH, "INF1_20261201_110000.avi").length());

        click(activity, R.id.btn_download);
        yes();
        // Waits for the progress dialog, known by its title, its cancel button and INF1 in its
        // message, before cancelling it.
        waitUntil(() -> activity.getString(R.string.vod_download_title).equals(shadowOf(dialog()).getTitle().toString())
                && dialog().getButton(AlertDialog.BUTTON_NEGATIVE) != null && dialog().isShowing()
                && shadowOf(dialog()).getMessage().toString().contains("INF1"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        waitUntil(() -> activity.getString(R.string.download_canceled).equals(toast()));

        // Nothing listens on this address, so reloading the list through the filter fails.
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_CAMERA_ADDRESS, "127.0.0.2");
        click(activity, R.id.cb_p);
        waitUntil(() -> activity.getString(R.string.vod_load_err).equals(toast()));
    }

    /**
     * Item click then idle, so the screen's reaction to the pick has run before the next step.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void cameraSettingsEditedSentAndAdopted() throws Exception {
        MainActivity activity = connect();
        click(activity, R.id.btn_config_view);
        ListView menu1 = activity.findViewById(R.id.lv_menu1);
        ListView menu2 = activity.findViewById(R.id.lv_menu2);
        ListView menu3 = activity.findViewById(R.id.lv_menu3);
        // The settings are read from the camera in the background; the third list fills once they
        // arrive.
        waitUntil(() -> menu3.getAdapter().getCount() > 0);
        assertEquals(5, menu1.getAdapter().getCount());
        assertEquals(15, menu2.getAdapter().getCount());

        // Row 1 of the second list opens its options with index 2 marked. Option 0 is picked here,
        // and the statusFrontCameraQuility check below expects 0.
        pick(menu2, 1);
        assertEquals(2, ((ConfigListAdapter) menu3.getAdapter()).getSelectedIdx());
        pick(menu3, 0);

        pick(menu1, 1);
        pick(menu3, 0);
        // The time zone picker opens at 6. The value 31, once confirmed, shows as -03:30 in the
        // list and reaches the camera as timeZone -7.
        NumberPicker zone = NumberPickerDialog.getNumberPicker(dialog());
        assertEquals(6, zone.getValue());
        zone.setValue(31);
        yes();
        assertEquals(activity.getResources().getStringArray(R.array.cfg_system_configs_oem)[0] + " : -03:30",
                ((ConfigListAdapter.Item) menu3.getAdapter().getItem(0)).name);

        pick(menu2, 3);
        pick(menu3, 1);
        // This picker opens at 3 with a maximum of 11 and is set to that maximum. The next entry's
        // picker has a maximum of 5 and is dismissed unchanged.
        NumberPicker auto = NumberPickerDialog.getNumberPicker(dialog());
        assertEquals(3, auto.getValue());
        assertEquals(11, auto.getMaxValue());
        auto.setValue(11);
        yes();
        pick(menu3, 2);
        assertEquals(5, NumberPickerDialog.getNumberPicker(dialog()).getMaxValue());
        dialog().dismiss();

        click(activity, R.id.btn_send);
        yes();
        // Success is a cfg_save_ok toast, and the uploaded config_update.dat must be gone from the
        // SD folder before the values are read back.
        waitUntil(() -> activity.getString(R.string.cfg_save_ok).equals(toast()));
        waitUntil(() -> new File(camera.sdDir(), "config_update.dat").exists() == false);
        // Reads back the camera's configuration; model type 1 is the ModelType the connect step
        // stores.
        ConfigData sent = ConfigManager.loadConfigurationFromFTP(1);
        assertEquals(-7, sent.timeZone);
        assertEquals(0, sent.statusFrontCameraQuility);
        assertEquals(60, sent.autoEventRatio);
        assertEquals(30, sent.parkEventRatio);
        // After a successful save the app returns to the start screen.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);
    }

    @Test
    public void settingsUploadRefusedOrLeftWhileSaving() throws Exception {
        MainActivity activity = openSettings(connect());
        // The camera refuses the file: a folder stands under its name.
        File blocker = new File(camera.sdDir(), "config_update.dat");
        blocker.mkdir();
        click(activity, R.id.btn_send);
        yes();
        waitUntil(() -> activity.getString(R.string.cfg_save_err).equals(toast()));
        assertTrue(blocker.isDirectory());

        openSettings(activity);
        // A camera that takes its time: the upload ends only after the user has left.
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_CAMERA_ADDRESS, "127.0.0.2");
        // Port 21 is bound, but no connection is ever accepted. The upload's connection waits
        // unanswered until this socket closes at the end of the block, after the user has left.
        try (ServerSocket slow = new ServerSocket(21, 1, InetAddress.getByName("127.0.0.2"))) {
            click(activity, R.id.btn_send);
            yes();
            // The saving dialog is cancelled with back, and the screen's cancel button leaves it.
            ShadowDialog.getLatestDialog().cancel();
            click(activity, R.id.btn_cancel);
        }
        // Waits until no AsyncTask worker is busy, so the late upload has ended, then runs what it
        // posted. The user must still be on the menu screen.
        waitUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    @Test
    public void settingsResetFormatAndPassword() throws Exception {
        // A 10-byte recording that the format step at the end must remove.
        recording("INF1_20261201_110000.avi", 10);
        MainActivity activity = openSettings(connect());
        pick(activity, R.id.lv_menu3, 1);
        pick(activity, R.id.lv_menu1, 2);
        yes();
        // After a value is changed, the confirmed reset entry puts the third list back at index 0.
        assertEquals(0, ((ConfigListAdapter) ((ListView) activity.findViewById(R.id.lv_menu3)).getAdapter()).getSelectedIdx());

        pick(activity, R.id.lv_menu1, 4);
        pick(activity, R.id.lv_menu2, 0);
        // The password dialog's view is a single EditText; "abc" is refused with a try-again
        // toast.
        findEdit(dialog()).setText("abc");
        yes();
        assertEquals(activity.getString(R.string.cfg_dlg_pwd_try_again), toast());
        pick(activity, R.id.lv_menu2, 0);
        // Clearing the toasts makes the next assertion prove that a new toast was shown, not the
        // remembered old one.
        ShadowToast.reset();
        findEdit(dialog()).setText("abcd123!");
        yes();
        assertEquals(activity.getString(R.string.cfg_dlg_pwd_try_again), toast());
        pick(activity, R.id.lv_menu2, 0);
        findEdit(dialog()).setText("abcd1234");
        // The accepted password takes two confirmations. It then reaches the camera and the stored
        // WIFI_PASSWORD before the app returns to the start screen.
        yes();
        yes();
        waitUntil(() -> "abcd1234".equals(camera.get("password")));
        waitUntil(() -> "abcd1234".equals(WinyCamGlobal.getStringPreference("WIFI_PASSWORD")));
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);

        // The camera's network is still joined, so connect only taps start and waits for the menu.
        openSettings(connect(activity));
        pick(activity, R.id.lv_menu1, 4);
        pick(activity, R.id.lv_menu2, 1);
        yes();
        // The second password entry sets the camera's password back to 00000000.
        waitUntil(() -> "00000000".equals(camera.get("password")));
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);

        openSettings(connect(activity));
        // Confirming the entry at position 3 of the first list clears the SD folder, which the
        // recording's removal shows.
        pick(activity, R.id.lv_menu1, 3);
        yes();
        File recording = new File(camera.sdDir(), "INF1_20261201_110000.avi");
        waitUntil(() -> !recording.exists());
    }

    private static MainActivity openSettings(MainActivity activity) throws Exception {
        click(activity, R.id.btn_config_view);
        // Returns once the settings have loaded and the third list has rows.
        waitUntil(() -> ((ListView) activity.findViewById(R.id.lv_menu3)).getAdapter().getCount() > 0);
        return activity;
    }

    private static void pick(MainActivity activity, int list, int position) {
        pick((ListView) activity.findViewById(list), position);
    }

    private static EditText findEdit(AlertDialog dialog) {
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void shortConfigurationFileLeavesSettings() throws Exception {
        MainActivity activity = connect();
        // A config.dat of only 16 bytes. Reading it ends in the cfg_dlg_pwd_fail toast and a
        // return to the menu screen.
        Files.write(new File(camera.sdDir(), "config.dat").toPath(), new byte[16]);
        click(activity, R.id.btn_config_view);
        waitUntil(() -> activity.getString(R.string.cfg_dlg_pwd_fail).equals(toast()));
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    @Test
    public void firmwareUpdateUploadsNewestFirmwareForTheProject() throws Exception {
        MainActivity activity = connect();
        // A newer firmware for the connected project. The part after "bb_" is "WC5_1.0.2", and its
        // text before the last '_' is the project "WC5".
        Files.write(new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC5_1.0.2.bin").toPath(), new byte[2048]);
        click(activity, R.id.btn_fw_update);
        String model = camera.get("model");
        assertEquals("1.0.001(" + model + ")", text(activity, R.id.tv_blackbox_version));
        // The camera shows 1.0.001 and the file's 1.0.2 shows as 1.0.002, each followed by the
        // model name.
        assertEquals("1.0.002(" + model + ")", text(activity, R.id.tv_new_fw_version));
        click(activity, R.id.btn_upload);
        yes();
        waitUntil(() -> activity.getString(R.string.fw_upload_succeed).equals(toast()));
        waitUntil(() -> "2".equals(camera.get("build")));
        // Success leaves the camera at build 2 with the uploaded file gone from its SD folder.
        assertFalse(new File(camera.sdDir(), "bb_WC5_1.0.2.bin").exists());
    }

    @Test
    public void firmwareUploadRefusedIsAFailure() throws Exception {
        MainActivity activity = connect();
        Files.write(new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC5_1.0.2.bin").toPath(), new byte[2048]);
        // A folder under the firmware's name makes the camera refuse the upload, so the build
        // stays 1.
        new File(camera.sdDir(), "bb_WC5_1.0.2.bin").mkdir();
        click(activity, R.id.btn_fw_update);
        click(activity, R.id.btn_upload);
        yes();
        waitUntil(() -> activity.getString(R.string.fw_upload_failed).equals(toast()));
        assertEquals("1", camera.get("build"));
    }

    @Test
    public void firmwareUpdateLatestOrNoneDownloaded() throws Exception {
        MainActivity activity = connect();
        File same = new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC5_1.0.1.bin");
        Files.write(same.toPath(), new byte[16]);
        click(activity, R.id.btn_fw_update);
        click(activity, R.id.btn_upload);
        // A file with the camera's own version is not offered; the upload stops at a toast.
        assertEquals(activity.getString(R.string.fw_already_last_version), toast());
        click(activity, R.id.btn_back);

        same.delete();
        Files.write(new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC7_1.0.9.bin").toPath(), new byte[16]);
        click(activity, R.id.btn_fw_update);
        // A firmware for another project, WC7, counts as none for this camera.
        assertEquals(activity.getString(R.string.fw_not_exist), text(activity, R.id.tv_new_fw_version));
    }
}
