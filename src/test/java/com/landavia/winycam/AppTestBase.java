package com.landavia.winycam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would: permissions granted, the camera address pointed at this
 * machine, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // One external storage for the whole run, as on a phone; the app keeps its folders' paths.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external-storage").getAbsoluteFile().toPath());
        WinyCamGlobal.getInstance().setContext(app);
        // The app folders lie on the shared external storage: each test starts without them.
        deleteTree(new File(WinyCamGlobal.NEW_PATH));
        deleteTree(new File(WinyCamGlobal.OLD_PATH));
        WinyCamGlobal.putStringPreference(WinyCamGlobal.PREF_CAMERA_ADDRESS, "127.0.0.1");
        // The start screen is a process-wide singleton; each test is a new process.
        Field field = StartFragment.class.getDeclaredField("mStartFragment");
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    protected MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
