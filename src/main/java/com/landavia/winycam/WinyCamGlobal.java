package com.landavia.winycam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;

/**
 * App-wide state: the context, the app folders, the preferences and the settings read from them.
 * The camera's address, the firmware server's base URL and the store page's address are
 * preferences, so a run can point them at another machine.
 */
public class WinyCamGlobal {
    private static final String PREF_NAME = "winycam";
    public static final String PREF_CAMERA_ADDRESS = "CAMERA_ADDRESS";
    public static final String PREF_FW_SERVER_URL = "FW_SERVER_URL";
    public static final String PREF_STORE_URL = "STORE_URL";

    private static final String DEFAULT_CAMERA_ADDRESS = "192.168.0.1";
    private static final String DEFAULT_STORE_URL = "https://play.google.com/store/apps/details?id=";

    public static final String OLD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WCBB";
    public static final String NEW_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DashCam";
    public static final String DOWNLOAD_PATH = NEW_PATH + "/Download";
    public static final String FIRMWARE_PATH = NEW_PATH + "/Firmware";

    // Every model keeps its settings under the same names.
    private static final String CONFIG_NAME = "config.dat";
    private static final String CONFIG_UPDATE_NAME = "config_update.dat";

    private static WinyCamGlobal mInstance = null;
    // Project names in the order first seen; a project's index is its position here.
    private static final ArrayList<String> mProjects = new ArrayList<String>();

    private Context mContext;

    public static WinyCamGlobal getInstance() {
        if (mInstance == null) {
            mInstance = new WinyCamGlobal();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    private static SharedPreferences getPreferences() {
        return getInstance().mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(String key) {
        return getPreferences().getString(key, "");
    }

    public static void putStringPreference(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static void putIntPreference(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static boolean isAfterMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Accepts the camera's SSIDs, the same names WifiConnector.isValidConnected accepts.
     */
    public static boolean isValidSSID(String ssid) {
        return ssid != null && ssid.replaceAll("\"", "").startsWith("LGD_5series_");
    }

    // Every model answers the rear-camera query and the SD access command.
    public static boolean isRearCheckSupported() {
        return true;
    }

    public static boolean isSDCheckSupported() {
        return true;
    }

    /**
     * The connected camera's project, stored after the time command.
     */
    public static String getConnectedModelName() {
        return getStringPreference("ProjectName");
    }

    public static int getIdxByModelname() {
        return indexOfProject(getConnectedModelName());
    }

    /**
     * Takes "PROJECT_M.N.BBB", the part of a firmware name after "bb_", and answers the index of
     * PROJECT.
     */
    public static int getIdxByProject(String project) {
        int end = project.lastIndexOf('_');
        return indexOfProject(end < 0 ? project : project.substring(0, end));
    }

    private static synchronized int indexOfProject(String project) {
        if (!mProjects.contains(project)) {
            mProjects.add(project);
        }
        return mProjects.indexOf(project);
    }

    public static String getFirmwarePath() {
        return FIRMWARE_PATH;
    }

    public String getConfigurationName(int mtype) {
        return CONFIG_NAME;
    }

    public String getDownloadFullPath(int mtype) {
        return DOWNLOAD_PATH + "/" + CONFIG_NAME;
    }

    public String getUpdateFullPath(int mtype) {
        return DOWNLOAD_PATH + "/" + CONFIG_UPDATE_NAME;
    }

    public String getCameraAddress() {
        String address = getStringPreference(PREF_CAMERA_ADDRESS);
        return address.isEmpty() ? DEFAULT_CAMERA_ADDRESS : address;
    }

    /**
     * The firmware server's base URL; the firmware files lie under it. Empty when not set.
     */
    public String getServerURL() {
        return getStringPreference(PREF_FW_SERVER_URL);
    }

    public String getServerInfoURL() {
        return getServerURL() + "info";
    }

    public String getStoreURL() {
        String url = getStringPreference(PREF_STORE_URL);
        return url.isEmpty() ? DEFAULT_STORE_URL : url;
    }
}
