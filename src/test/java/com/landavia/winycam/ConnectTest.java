/*
 * Covers the path from the start button to the menu screen. The Wi-Fi selection dialog lists only
 * camera networks, joining one sends the time command, and failures close the dialog or offer a
 * retry. The failures come from broadcasts sent by hand and from stopping the camera.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;

import kr.co.obsara.dashcam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Wi-Fi checks, the selection dialog and the time command. */
public class ConnectTest extends CameraTestBase {

    @Test
    public void oneCameraNetworkIsJoinedAndTheTimeCommandOpensTheMenu() throws Exception {
        MainActivity activity = connect();
        // The time command's answer leaves the project, model name, model type 1, the default
        // Wi-Fi password and the camera clock stored. The connected firmware reads 1.0.001 with
        // the model name.
        assertEquals("WC5", WinyCamGlobal.getStringPreference("ProjectName"));
        assertEquals(camera.get("model"), WinyCamGlobal.getStringPreference("ModelName"));
        assertEquals(1, app.getSharedPreferences("winycam", Context.MODE_PRIVATE).getInt("ModelType", -1));
        assertEquals("00000000", WinyCamGlobal.getStringPreference("WIFI_PASSWORD"));
        assertNotNull(camera.get("clock"));
        assertEquals("1.0.001(" + camera.get("model") + ")", FWManager.getInstance().getConnectedFW().toString());
        assertTrue(activity.findViewById(R.id.btn_live_view).isShown());
    }

    @Test
    public void severalCameraNetworksAreListedToPickFrom() throws Exception {
        MainActivity activity = launch();
        // The phone is still on another camera's network.
        onNetwork("LGD_5series_0001");
        WifiSelectionDialog dialog = start(activity, "LGD_5series_0001", "Home", "LGD_5series_0002");
        ListView list = dialog.findViewById(R.id.lv_wifi);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Of the three scan results, only the two whose SSIDs start with LGD_5series_ are listed.
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        // Picking the second row marks it authenticating and adds a configured network whose SSID
        // is in quotes.
        assertEquals(activity.getString(R.string.wf_status_Authenticating),
                ((WifiListAdapter.Item) list.getAdapter().getItem(1)).mDescription);
        assertTrue(wifiManager().getConfiguredNetworks().stream().anyMatch(c -> "\"LGD_5series_0002\"".equals(c.SSID)));
        // An unlisted network coming up meanwhile leaves the choice open.
        joined("Home");
        assertTrue(dialog.isShowing());
        joined("LGD_5series_0002");
        waitUntil(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    @Test
    public void noCameraNetworkOrWrongPasswordClosesTheDialog() throws Exception {
        MainActivity activity = launch();
        WifiSelectionDialog dialog = start(activity, "Home");
        // With no camera network in the scan, the dialog closes with the connect-fail toast.
        waitUntil(() -> !dialog.isShowing());
        assertEquals(activity.getString(R.string.wf_connect_fail), toast());

        WifiSelectionDialog second = start(activity, "LGD_5series_0001");
        waitUntil(() -> wifiManager().getConfiguredNetworks().size() > 0);
        // An authentication error, which WifiStateReceiver passes on as error 1, closes the dialog
        // with the incorrect-password toast.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        idle();
        assertFalse(second.isShowing());
        assertEquals(activity.getString(R.string.wf_status_incorrect_password), toast());
    }

    @Test
    public void cameraNotAnsweringOffersRetry() throws Exception {
        // The camera is stopped before launch, so the time command after joining gets no answer. A
        // retry dialog with the tc_fail message appears, and the start screen stays.
        camera.stop();
        MainActivity activity = launch();
        start(activity, "LGD_5series_0001");
        waitUntil(() -> wifiManager().getConfiguredNetworks().size() > 0);
        joined("LGD_5series_0001");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.tc_fail), shadowOf(retry).getMessage().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof StartFragment);
    }
}
