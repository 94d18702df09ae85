/*
 * Entry screen that loads the native libraries, makes sure location and storage permissions are
 * held, prepares the download and firmware directories, then hosts StartFragment in the container.
 * Setup runs either straight from onCreate or, after the system permission prompt, from
 * onRequestPermissionsResult. On both paths init_Layout runs before start_Fragment, because the
 * fragment is added to a container that only exists once the layout is set. Leaving, by back on
 * the root screen or by destruction, disconnects Wi-Fi through WifiConnector and kills the
 * process.
 */
package com.landavia.winycam;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.io.File;

import kr.co.obsara.dashcam.R;

public class MainActivity extends Activity
{
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so it outlives the instance; start_Fragment reads it to tell a fresh launch from a
     * re-creation with saved state.
     */
    private static Bundle mSavedInstanceState = null;
    private static final int REQUEST_PERMISSION_CODE = 101;
    public static final String EXTRA_NOT_CONNECTED = "notConnected";

    private StartFragment mStartFragment;

    private int mNotConnected = 0;
    private Toast mToast;

    static {
        // Runs once, when the class is first initialized, so the libraries are loaded before any
        // of the activity's code runs.
        System.loadLibrary("avutil-54");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("gplayer");
        System.loadLibrary("configdat");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSavedInstanceState = savedInstanceState;

        // Setup runs at once only if all three permissions are already held; otherwise it waits
        // for the permission callback.
        if (check_Permission() == true) {
            Log.i(LOG_TAG , "permission granted!");
            init_Layout();
            createDefaultPath();
            start_Fragment();
        } else {
            Log.w(LOG_TAG , "request permission!");
            requestPermission();
        }
    }

    private void init_Layout() {
        // Hands this activity to the shared WinyCamGlobal instance before inflating the layout
        // that holds the fragment container.
        WinyCamGlobal.getInstance().setContext(this);
        setContentView(R.layout.activity_main);
    }

    private void start_Fragment() {
        // Intent로부터 Extra 값을 얻어온다.
        mNotConnected = getIntent().getIntExtra(EXTRA_NOT_CONNECTED, 0);
        // An extra of 1 clears the whole back stack, inclusive of the bottom entry. The flag is
        // then reset so it is not acted on again.
        if (mNotConnected == 1) {
            Log.i(LOG_TAG, "disconnected");

            // Wifi 연결 해제로 갱신이 필요하면 갱신한다.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            mNotConnected = 0;
        }

        // Only a fresh launch adds StartFragment; if saved state is present the activity finishes
        // instead. commitAllowingStateLoss lets the add proceed even after state has been saved.
        if (mSavedInstanceState == null) {
            mStartFragment = StartFragment.getInstance();
            getFragmentManager().beginTransaction().add(R.id.container, mStartFragment).commitAllowingStateLoss();
        } else {
            finish();
        }
    }

    private boolean check_Permission() {
        int locationCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int writeCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // All three must be granted; if any one is missing, requestPermission asks for all three
        // again.
        if (locationCheck == PackageManager.PERMISSION_GRANTED && writeCheck == PackageManager.PERMISSION_GRANTED && readCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            },
            REQUEST_PERMISSION_CODE
        );
    }

    /**
     * Creates the directory only when it is absent and then inserts a row for it into the external
     * MediaStore files table; an existing directory is neither touched nor re-registered.
     * DATE_MODIFIED is in seconds, hence the millisecond clock divided by 1000.
     */
    public void createFirmwarePath(String path)
    {
        // MTP 에 보이도록 MediaStore 에 디렉토리를 등록한다.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
            Uri MediaUri = MediaStore.Files.getContentUri("external");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
            // 12289 (0x3001) : MTP association (directory) format
            values.put(MediaStore.Files.FileColumns.FORMAT, 12289);
            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            getContentResolver().insert(MediaUri, values);
        }
    }

    private void renameOldPath()
    {
        File old_path = new File(WinyCamGlobal.OLD_PATH);
        File new_path = new File(WinyCamGlobal.NEW_PATH);
        int count = 5;  // 250msec  : 50msec * 5
        // 최대 5번, 250msec 동안 rename 을 시도한다.
        boolean success = false;
        // At most 5 passes. Each pass that finds the old directory present and the new one absent
        // calls renameTo and then sleeps 50 ms. The loop stops on success, on interruption, or as
        // soon as that condition fails, for instance when there is no old directory at all.
        while (success == false && count-- > 0) {
            if (old_path != null && new_path != null && old_path.exists() == true && new_path.exists() == false) {
                if (old_path.renameTo(new_path) == true) {
                    success = true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "renameOldPath InterruptedException");
                    break;
                }
            } else {
                break;
            }
        }
    }

    private void createDefaultPath()
    {
        // The rename must come before the directories are created, because renameOldPath does
        // nothing once NEW_PATH exists.
        Log.i(LOG_TAG, "createDefaultPath()");

        // 이전 경로가 있으면 새 경로로 이름을 바꾼다.
        renameOldPath();

        // download, firmware 디렉토리를 설정한다.
        createFirmwarePath(WinyCamGlobal.DOWNLOAD_PATH);
        createFirmwarePath(WinyCamGlobal.FIRMWARE_PATH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE: {
                // An empty result array is ignored. Otherwise results are read by position in the
                // order requestPermission listed them: location, write, read.
                if (grantResults.length > 0) {
                    boolean locationGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeGranted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean readGranted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    // The layout is set whether or not permission was granted. The toast is built
                    // in both cases but shown only on denial, and any earlier toast is cancelled
                    // first so they do not stack.
                    init_Layout();
                    if(mToast != null) mToast.cancel();
                    mToast = Toast.makeText(this, getResources().getString(R.string.retry_after_permission), Toast.LENGTH_SHORT);

                    if (locationGranted && writeGranted && readGranted) {
                        Log.i(LOG_TAG , "PERMISSION GRANTED");
                        createDefaultPath();
                        start_Fragment();
                    } else {
                        Log.e(LOG_TAG , "PERMISSION DENIED " + locationGranted + " " + writeGranted + " " + readGranted);
                        mToast.show();
                        // On denial the activity ends, so the user has to launch the app again
                        // after granting.
                        finish();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Closing disconnects Wi-Fi and ends the whole process, so static state such as
     * mSavedInstanceState starts fresh on the next launch.
     */
    @Override
    protected void onDestroy() {
        //앱이 죽을때 wifi 연결을 끊는다.
        WifiConnector wifiConnector = new WifiConnector(this);
        // A WifiConnector is built just for this call and is not kept.
        wifiConnector.disConnectValidSSID();

        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(LOG_TAG, "onConfigurationChanged");
        // 단말기 회전 시 StartFragment/MenuFragment 를 갱신한다.
        refreshFragment();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Detaching and re-attaching the current fragment in one transaction makes it rebuild its view
     * for the new configuration; other fragment types in the container are left untouched.
     */
    private void refreshFragment() {
        Fragment frg = getFragmentManager().findFragmentById(R.id.container);
        if (frg instanceof StartFragment || frg instanceof MenuFragment) {
            Log.i(LOG_TAG, "refreshFragment frg=" + frg);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.detach(frg);
            ft.attach(frg);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed");
        if (getFragmentManager()!=null) {
            // StartFragment 화면에서 뒤로 가기 버튼 클릭 시 앱을 종료한다.
            Log.i(LOG_TAG, "onBackPressed fmt count=" + getFragmentManager().getBackStackEntryCount());

            // With no back-stack entry left to pop, the default handling is skipped and the
            // process is killed after the task is moved to the background.
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                // WiFi 연결을 끊는다.
                WifiConnector wifiConnector = new WifiConnector(this);
                wifiConnector.disConnectValidSSID();

                // 앱을 종료시킨다.
                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
        }
        // Otherwise the default handling pops the top back-stack entry.
        super.onBackPressed();
    }

}
