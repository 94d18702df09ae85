package com.landavia.winycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.obsara.dashcam.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.CameraStandIn;

/**
 * The camera stand-in on this machine, and the host's Wi-Fi part: scan results and the join
 * broadcast.
 */
public abstract class CameraTestBase extends AppTestBase {
    protected CameraStandIn camera;

    @Before
    public void startCamera() throws Exception {
        // A new temporary folder for each test, so every test starts with an empty SD folder.
        camera = new CameraStandIn(Files.createTempDirectory("camera").toFile(), "127.0.0.1", 5555, 21, 80);
        camera.start();
    }

    @After
    public void stopCamera() {
        // Stopped after each test, so the next test's camera can take the same ports.
        camera.stop();
    }

    protected File recording(String name, int size) throws Exception {
        File file = new File(camera.sdDir(), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /** Start, with the given networks in the scan results; returns the Wi-Fi selection dialog. */
    protected WifiSelectionDialog start(MainActivity activity, String... ssids) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // Each result gets a distinct BSSID whose last part counts up from 10: 10, 11, 12.
            result.BSSID = "00:11:22:33:44:" + (10 + results.size());
            results.add(result);
        }
        shadowOf(wifiManager()).setScanResults(results);
        click(activity, R.id.btn_start);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the latest dialog after the tap is not a WifiSelectionDialog.
        return dialog instanceof WifiSelectionDialog ? (WifiSelectionDialog) dialog : null;
    }

    /** The host is on the network. */
    protected NetworkInfo onNetwork(String ssid) {
        // Points both the WifiManager's connection info and the ConnectivityManager's active
        // network at one connected Wi-Fi network with this SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager()).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        return network;
    }

    /** The host joins the network and says so. */
    protected void joined(String ssid) {
        NetworkInfo network = onNetwork(ssid);
        // The broadcast carries the connected NetworkInfo. The receiver hands it to its listener
        // with the SSID read from the connection info set above.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        idle();
    }

    protected WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Launch, connect to the camera and wait for the menu screen. */
    protected MainActivity connect() throws Exception {
        return connect(launch());
    }

    /** From the start screen; once joined, the camera's network stays joined. */
    protected MainActivity connect(MainActivity activity) throws Exception {
        // Checked before start: once an earlier connect has joined the network, the wait for a
        // configured network and the join broadcast are skipped.
        boolean joinedAlready = new WifiConnector(app).isValidConnected();
        start(activity, "LGD_5series_0001");
        if (!joinedAlready) {
            // The app adds the network to the configured list first; only then is the join sent.
            waitUntil(() -> wifiManager().getConfiguredNetworks().size() > 0);
            joined("LGD_5series_0001");
        }
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
        return activity;
    }
}
