/*
 * Manages the device's saved Wi‑Fi networks and connects to a chosen access point through the
 * platform's WifiManager and ConnectivityManager. tryConnect either reuses the id of the network
 * already connected under the same quoted SSID or adds a new configuration, then prunes other
 * saved entries with that name and enables the chosen one. isValidConnected and
 * getConnectedNetworkId read the live connection, and isValidConnected also overwrites the shared
 * mNetworkId as a side effect. Every public method returns false, null or -1 instead of acting
 * when a system service is unavailable.
 */
package com.landavia.winycam;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiConnector {

    private static final String LOG_TAG = WifiConnector.class.getSimpleName();

    private WifiManager mWifiManager;
    private ConnectivityManager mCm;

    /**
     * Id of the network being used, -1 for none, the same value addNetwork returns on failure;
     * written by tryConnect and also by isValidConnected whenever a Wi‑Fi connection is active.
     */
    private int mNetworkId;

    public interface OnConnectResult {
        public void onConnectResult(boolean isSuccess, WifiInfo wifi_info);
    }

    public WifiConnector(Context context) {
        mNetworkId = -1;
        // Either service may be null, which is why each method below checks before use.
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Returns null for a null WifiInfo; when the SSID starts with a quote, every quote anywhere in
     * it is removed, so a quoted SSID Cam comes back as Cam.
     */
    public String getConnectionSSID(WifiInfo wi) {
        String ssid = null;
        if (wi != null) {
            ssid = wi.getSSID();
            if (ssid.startsWith("\"")) {
                ssid = ssid.replace("\"", "");
            }
        }
        return ssid;
    }

    public boolean isWifiEnabled() {
        boolean ret = true;
        if (mWifiManager != null) {
            ret = mWifiManager.isWifiEnabled();
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean setWifiEnabled(boolean enabled) {
        boolean ret = true;
        if (mWifiManager != null) {
            ret = mWifiManager.setWifiEnabled(enabled);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Toggles Wi‑Fi off then on; the first call's result is overwritten, so the return value
     * reflects only the enable request.
     */
    public boolean resetWifi() {
        boolean ret = true;
        if (mWifiManager != null) {
            ret = mWifiManager.setWifiEnabled(false);
            ret = mWifiManager.setWifiEnabled(true);
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Builds a pre‑shared‑key configuration with both SSID and password wrapped in quotes; a true
     * result means enableNetwork accepted the request, not that the link is up, which callers
     * learn later from state broadcasts.
     */
    public boolean tryConnect(ScanResult scan_result, String password) {
        if (mWifiManager != null) {
            WifiConfiguration wfc = new WifiConfiguration();
            wfc.SSID = "\"" + scan_result.SSID + "\"";
            wfc.preSharedKey = "\"" + password + "\"";

            // While on a valid network of the same name, its id is reused and no new
            // configuration is added. In that case wfc is only used for its quoted SSID.
            if (isValidConnected() && wfc.SSID.equals(mWifiManager.getConnectionInfo().getSSID())) {
                mNetworkId = getConnectedNetworkId();
            } else {
                mNetworkId = mWifiManager.addNetwork(wfc);
            }

            // A -1 id means addNetwork rejected the configuration, so the method falls through to
            // return false.
            if (mNetworkId != -1) {
                Log.w(LOG_TAG, "tryConnect mNetworkId " + mNetworkId);

                // Leaves mNetworkId as the only saved entry under this quoted SSID and persists
                // the list.
                removeNetworkSameNameSSID(wfc.SSID, mNetworkId);

                Log.w(LOG_TAG, "enableNetwork networkId:" + mNetworkId);
                boolean ret = mWifiManager.enableNetwork(mNetworkId, true);

                if (ret == false) {
                    Log.w(LOG_TAG, "enableNetwork false");
                    // The network just added or reused is removed again when it cannot be enabled.
                    mWifiManager.removeNetwork(mNetworkId);
                    return false;
                } else {
                    Log.w(LOG_TAG, "tryConnect end");
                    return true;
                }
            }
        }

        return false;
    }

    public void disConnectValidSSID() {
        disconnect();
    }

    public boolean disconnect() {
        if (mWifiManager != null) {
            return mWifiManager.disconnect();
        }
        return false;
    }

    public boolean printConfiguredValidNetworkInfo(int no) {

        if (mWifiManager != null) {
            List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration config : list) {
                    if (config.SSID != null) {
                        Log.e(LOG_TAG, "[DEBUG]" + no + " Network Info" + " networkId:" + config.networkId + ", ssid:" + config.SSID + ", status:" + config.status);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Matches on exact quoted SSID, skipping the except id, then saves the configuration even when
     * nothing was removed.
     */
    private void removeNetworkSameNameSSID(String ssid, int except) {
        if (mWifiManager != null) {

            Log.w(LOG_TAG, "connecting netId " + except + " " + ssid);

            List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration config : list) {
                    if (config.networkId != except) {//don't remove connecting network id
                        if (config.SSID != null) {
                            if (ssid.equals(config.SSID)) {//remove the same names
                                Log.w(LOG_TAG, "remove same ssid" + " networkId:" + config.networkId + ", ssid:" + config.SSID);
                                mWifiManager.removeNetwork(config.networkId);
                            }
                        }
                    }
                }
            }
            mWifiManager.saveConfiguration();
        }
    }

    /**
     * Prefix is tested against the stored SSID, and entries added by tryConnect are stored with a
     * leading quote, so a prefix meant to match them must include that quote; returns true
     * whenever the manager exists, even if nothing matched.
     */
    public boolean removeNetworkStartsWith(String ssid) {
        if (mWifiManager != null) {
            List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
            if (list != null) {
                for (WifiConfiguration config : list) {
                    if (config.SSID != null) {
                        if (config.SSID.startsWith(ssid)) {
                            Log.w(LOG_TAG, "remove networkId:" + config.networkId + ", ssid:" + config.SSID);
                            mWifiManager.removeNetwork(config.networkId);
                            mWifiManager.disableNetwork(config.networkId);
                        }
                    }
                }
            }
            mWifiManager.saveConfiguration();
            return true;
        }

        return false;
    }

    /**
     * True only when the active network is a connected Wi‑Fi one whose SSID, quotes removed,
     * starts with the fixed prefix checked below; mNetworkId is updated for any connected Wi‑Fi
     * even when the prefix fails.
     */
    public boolean isValidConnected() {

        boolean ret = false;
        if (mCm == null || mWifiManager == null || mCm.getActiveNetworkInfo() == null || mWifiManager.getConnectionInfo() == null) {
            return ret;
        }

        try {
            String ssid = mWifiManager.getConnectionInfo().getSSID();
            NetworkInfo info = mCm.getActiveNetworkInfo();
            if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {//validate ap
                mNetworkId = mWifiManager.getConnectionInfo().getNetworkId();
                Log.i(LOG_TAG, "connected to mNetworkId:" + mNetworkId + " ssid:" + ssid);
                if (ssid.replaceAll("\"", "").startsWith("LGD_5series_")) {
                    ret = true;
                }
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, "isValidConnected NullPointerException");
            return false;
        }

        return ret;
    }

    /**
     * Returns -1 unless the active network is a connected Wi‑Fi one.
     */
    public int getConnectedNetworkId() {
        int ret = -1;
        if (mCm == null || mWifiManager == null || mCm.getActiveNetworkInfo() == null) {
            return ret;
        }
        if (mCm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI && mCm.getActiveNetworkInfo().isConnected()) {//validate ap
            ret = mWifiManager.getConnectionInfo().getNetworkId();
        }
        return ret;
    }
}
