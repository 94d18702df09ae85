/*
 * Exercises the start screen's four jobs against servers on this machine: the store lookup behind
 * the version and update buttons, the firmware download handed to DownloadManager, the password
 * reset, and the list of downloaded recordings. The store and firmware servers are kept in fields
 * so stopServers can close them after each test. Their URLs reach the app only through
 * WinyCamGlobal preferences, and background work is awaited with waitUntil or a short sleep before
 * any button is clicked.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kr.co.obsara.dashcam.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.FirmwareServer;
import stubs.StorePage;

/** The start screen: app version, firmware download, password reset, downloaded recordings. */
public class StartScreenTest extends AppTestBase {
    private StorePage store;
    private FirmwareServer firmware;

    @After
    public void stopServers() {
        if (store != null) store.stop();
        if (firmware != null) firmware.stop();
    }

    private MainActivity launchWithStore(String version) {
        store = new StorePage(version, "127.0.0.1", 0);
        store.start();
        // The store URL is set before launch because the version lookup starts together with the
        // activity.
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_STORE_URL, "http://127.0.0.1:" + store.port() + "/store?id=");
        return launch();
    }

    @Test
    public void newerStoreVersionShowsUpdateButtonThatOpensStorePage() throws Exception {
        // The store answers 1.0.1 against the app's 1.0.0, so the update button must appear and
        // the version button toasts new_version.
        MainActivity activity = launchWithStore("1.0.1");
        String page = MarketVersionChecker.getUri(activity.getPackageName());
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setDataAndType(Uri.parse(page), "text/html");
        // Registers one browser package for both the view Intent of the page and a launcher Intent
        // for that package, so the update button's Intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.browser"), browser());

        waitUntil(() -> activity.findViewById(R.id.btn_new_version).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.update), text(activity, R.id.btn_new_version));
        click(activity, R.id.btn_version);
        assertEquals(activity.getString(R.string.new_version), toast());

        // The window manager's part: the app's window is shown.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        click(activity, R.id.btn_new_version);
        // The started Intent opens the store page built from the package name.
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "org.example.browser.BrowserActivity";
        return info;
    }

    @Test
    public void versionButtonToastsLatestOrFailure() throws Exception {
        MainActivity activity = launchWithStore("1.0.0");
        // With equal versions, once the lookup has had a second, the version button toasts
        // latest_version and the update button stays hidden.
        Thread.sleep(1000);
        click(activity, R.id.btn_version);
        assertEquals(activity.getString(R.string.latest_version), toast());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_new_version).getVisibility());

        // The next launch finds no store.
        store.stop();
        store = null;
        // Calling setUpApp again resets the folders, the preferences and the start-screen
        // singleton, as for a new run. The store URL then points at a port this test never opens,
        // so the lookup fails and the button toasts new_version_fail.
        setUpApp();
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_STORE_URL, "http://127.0.0.1:9/store?id=");
        MainActivity offline = launch();
        Thread.sleep(1000);
        click(offline, R.id.btn_version);
        assertEquals(offline.getString(R.string.new_version_fail), toast());
    }

    @Test
    public void storeAnswerAfterLeavingTheApp() throws Exception {
        // A raw server socket with a backlog of 1 acts as the store, so the test decides when the
        // answer is sent.
        try (ServerSocket slowStore = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_STORE_URL, "http://127.0.0.1:" + slowStore.getLocalPort() + "/store?id=");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            View update = controller.get().findViewById(R.id.btn_new_version);
            try (Socket lookup = slowStore.accept()) {
                // The activity is paused, stopped and destroyed while the lookup is still waiting
                // for its answer.
                controller.pause().stop().destroy();
                BufferedReader request = new BufferedReader(new InputStreamReader(lookup.getInputStream()));
                // Reads the request headers up to the blank line before replying.
                while (!request.readLine().isEmpty()) {
                }
                // A minimal HTTP reply that carries only the softwareVersion element, set newer
                // than the app.
                lookup.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<div itemprop=\"softwareVersion\">1.0.1</div>".getBytes());
            }
            // The late answer still reaches the update view kept from the destroyed activity, and
            // shows it.
            waitUntil(() -> update.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Serves one 4096-byte file from a new temporary folder. The base URL ends in a slash because
     * names are appended to it directly, such as info, or the firmware file name checked below.
     */
    private File serveFirmware(String name) throws Exception {
        File folder = Files.createTempDirectory("fw").toFile();
        Files.write(new File(folder, name).toPath(), new byte[4096]);
        firmware = new FirmwareServer(folder, "127.0.0.1", 0);
        firmware.start();
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_FW_SERVER_URL, "http://127.0.0.1:" + firmware.port() + "/");
        return folder;
    }

    @Test
    public void firmwareDownloadMovesNewFileIntoFirmwareFolder() throws Exception {
        serveFirmware("bb_WC5_1.0.2.bin");
        MainActivity activity = launch();
        // An older firmware file left in the firmware folder must be removed once 1.0.2 has been
        // fetched.
        File stale = new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC5_1.0.1.bin");
        Files.write(stale.toPath(), new byte[1]);
        File fresh = new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC5_1.0.2.bin");

        downloadFirmware(activity, 1);
        assertEquals(activity.getString(R.string.fw_download_succeed), toast());
        assertFalse(stale.exists());
        // The moved file keeps the 4096 bytes that were served.
        assertEquals(4096, fresh.length());

        // A second download while the screen stays: only its own completion handles it.
        fresh.delete();
        // The shadow DownloadManager keeps the first request, so this download is its second row.
        downloadFirmware(activity, 2);
        assertEquals(activity.getString(R.string.fw_download_succeed), toast());
        assertEquals(4096, fresh.length());
    }

    /**
     * Clicks firmware download, waits for the version check's confirm dialog and accepts it, then
     * acts as DownloadManager. The request count must equal requests, and the last row supplies
     * the id and the URI.
     */
    private void downloadFirmware(MainActivity activity, int requests) throws Exception {
        click(activity, R.id.btn_fw_download);
        assertEquals(activity.getString(R.string.fw_chk_ver), toast());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.fw_dlg_download_ready_title), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.fw_download_start), toast());

        // DownloadManager's part: fetch into the public Downloads folder, then broadcast.
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(requests, shadowOf(manager).getRequestCount());
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        // Steps the cursor to this request's row, row requests - 1 counting from 0.
        for (int row = 1; row < requests; row++) {
            assertTrue(cursor.moveToNext());
        }
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals("http://127.0.0.1:" + firmware.port() + "/bb_WC5_1.0.2.bin", uri.toString());
        // Fetches the file into the public Downloads folder under its own name. The app's
        // completion handling then moves it to the firmware folder, as the assertions check.
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (InputStream in = new URL(uri.toString()).openStream()) {
            Files.copy(in, new File(downloads, "bb_WC5_1.0.2.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The broadcast carries this request's id. Each completion handles only its own download,
        // as the second run checks.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void firmwareAlreadyDownloadedOrServerUnsetToasts() throws Exception {
        serveFirmware("bb_WC5_1.0.2.bin");
        MainActivity activity = launch();
        // The same version is already in the firmware folder, so the check toasts
        // fw_last_version_exist.
        Files.write(new File(WinyCamGlobal.FIRMWARE_PATH, "bb_WC5_1.0.2.bin").toPath(), new byte[1]);
        click(activity, R.id.btn_fw_download);
        waitUntil(() -> activity.getString(R.string.fw_last_version_exist).equals(toast()));

        // With the base URL empty, getServerInfoURL gives just "info", and the version check
        // toasts fw_chk_ver_fail.
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_FW_SERVER_URL, "");
        click(activity, R.id.btn_fw_download);
        waitUntil(() -> activity.getString(R.string.fw_chk_ver_fail).equals(toast()));
    }

    @Test
    public void resetPasswordStoresDefaultOnlyOnOk() {
        MainActivity activity = launch();
        WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "12345678");
        click(activity, R.id.btn_reset_passwd);
        // Cancel leaves the stored password unchanged. OK stores 00000000 and toasts
        // cfg_dlg_pwd_reset_msg.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("12345678", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));

        click(activity, R.id.btn_reset_passwd);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00000000", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));
        assertEquals(activity.getString(R.string.cfg_dlg_pwd_reset_msg), toast());
    }

    @Test
    public void downloadedRecordingsListFilterPlayAndDelete() throws Exception {
        MainActivity activity = launch();
        // Writes five files, of which only the three .avi names are listed; notes.txt and
        // INF1_old.AVI are left out.
        for (String name : new String[] {"EVT1_20261201_100000.avi", "INF1_20261201_110000.avi",
                "PAR0_20261201_120000.avi", "notes.txt", "INF1_old.AVI"}) {
            Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, name).toPath(), new byte[10]);
        }
        click(activity, R.id.btn_DownloadView);
        ListView list = activity.findViewById(R.id.lv_downloadlist);
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // The files are listed newest first by the time in their names, which for these three is
        // also reverse name order.
        assertEquals("PAR0_20261201_120000.avi", name(list, 0));
        assertEquals("INF1_20261201_110000.avi", name(list, 1));
        assertEquals("EVT1_20261201_100000.avi", name(list, 2));

        // Ticking cb_n removes one of the three and leaves EVT1 second; ticking it again brings
        // the full list back.
        click(activity, R.id.cb_n);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("EVT1_20261201_100000.avi", name(list, 1));
        click(activity, R.id.cb_n);
        waitUntil(() -> list.getAdapter().getCount() == 3);

        click(activity, R.id.btn_play);
        // Play with nothing checked only toasts list_not_selected.
        assertEquals(activity.getString(R.string.list_not_selected), toast());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertTrue(item(list, 2).check);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertFalse(item(list, 2).check);
        // A plain click checks the item at its own position, here the INF1 file that is played
        // below.
        list.performItemClick(null, 1, 1);
        assertTrue(item(list, 1).check);

        // Rear picked, then cancelled: the next choice starts again at the front shown first.
        click(activity, R.id.btn_play);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        click(activity, R.id.btn_play);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The downloaded-playback Intent carries mode 2, channel 0, notConnected 1, and the file's
        // absolute path first in src.
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(2, play.getIntExtra("mode", -1));
        assertEquals(0, play.getIntExtra("channel", -1));
        assertEquals(1, play.getIntExtra("notConnected", 0));
        assertEquals(new File(WinyCamGlobal.DOWNLOAD_PATH, "INF1_20261201_110000.avi").getAbsolutePath(),
                play.getStringArrayExtra("src")[0]);

        // Delete removes only the checked file and toasts a count of one.
        click(activity, R.id.btn_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.dl_num_files_deleted, 1), toast());
        assertFalse(new File(WinyCamGlobal.DOWNLOAD_PATH, "INF1_20261201_110000.avi").exists());
        assertTrue(new File(WinyCamGlobal.DOWNLOAD_PATH, "EVT1_20261201_100000.avi").exists());
    }

    /**
     * Shared helpers that read the adapter's FileListAdapter.Item at a position, and that item's
     * name.
     */
    static FileListAdapter.Item item(ListView list, int position) {
        return (FileListAdapter.Item) list.getAdapter().getItem(position);
    }

    static String name(ListView list, int position) {
        return item(list, position).name;
    }
}
