package com.landavia.winycam;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import kr.co.obsara.dashcam.R;

import org.junit.Test;

import stubs.CameraStandIn;
import stubs.FirmwareServer;
import stubs.StorePage;

/**
 * The start (README): the stand-ins of stubs/ on this machine, then MainActivity as Android
 * creates it, with the permissions a user grants; prints what the start screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        File state = new File("target/stand-ins");
        CameraStandIn camera = new CameraStandIn(new File(state, "camera"), "127.0.0.1", 5555, 21, 80);
        FirmwareServer firmware = new FirmwareServer(new File(state, "firmware"), "127.0.0.1", 0);
        // The firmware and store servers get port 0, so their URLs below are built from port()
        // after start. -DstoreVersion sets the version the store reports, and one above the app's
        // version shows the update button.
        StorePage store = new StorePage(System.getProperty("storeVersion", "1.0.0"), "127.0.0.1", 0);
        new File(state, "firmware").mkdirs();
        camera.start();
        firmware.start();
        store.start();
        try {
            WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_FW_SERVER_URL, "http://127.0.0.1:" + firmware.port() + "/");
            WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_STORE_URL, "http://127.0.0.1:" + store.port() + "/store?id=");
            MainActivity activity = launch();
            // Gives the lookups started at launch a second to answer before the looper runs their
            // results.
            Thread.sleep(1000);
            idle();
            System.out.println("Start screen of " + activity.getString(R.string.app_name) + ":");
            print(activity.findViewById(R.id.container), "  ");
        } finally {
            // The servers stop in reverse order of starting, even when a step fails.
            store.stop();
            firmware.stop();
            camera.stop();
        }
    }

    /**
     * Prints each visible TextView, buttons included, in tree order and all at the same indent. A
     * hidden view and everything under it are skipped.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
