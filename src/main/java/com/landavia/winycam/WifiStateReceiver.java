/*
 * Listens for Wi-Fi network state, supplicant state and signal strength broadcasts, and routes
 * each to one of the listener's three overloads by its action. The SSID comes from the
 * WifiManager's current connection info through WifiConnector, not from the broadcast.
 * registerReceiver and unregisterReceiver are guarded by one flag, so repeated calls register once
 * and unregister only what was registered.
 */
package com.landavia.winycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Hands the listener the unquoted SSID with each Wi-Fi network state, error 1 when the password is
 * refused, and each new signal strength.
 */
public class WifiStateReceiver extends BroadcastReceiver {

    public interface OnReceiveWifiState {
        void onReceiveWifiState(String ssid, NetworkInfo network_info);
        void onReceiveWifiState(String ssid, int error_type);
        void onReceiveWifiState(int rssi);
    }

    private Context mContext;
    private WifiConnector mWifiConnector;
    private WifiManager mWifiManager;
    private OnReceiveWifiState mOnReceiveWifiState;
    /**
     * True between registerReceiver and unregisterReceiver. Context.unregisterReceiver throws for
     * a receiver that is not registered, and this flag keeps that call from happening.
     */
    private boolean mbRegistered;

    public WifiStateReceiver(Context context) {
        mContext = context;
        mWifiConnector = new WifiConnector(context);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void setOnReceiveWifiState(OnReceiveWifiState onReceiveWifiState) {
        mOnReceiveWifiState = onReceiveWifiState;
    }

    public void registerReceiver() {
        if (!mbRegistered) {
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            mContext.registerReceiver(this, filter);
            mbRegistered = true;
        }
    }

    public void unregisterReceiver() {
        if (mbRegistered) {
            mContext.unregisterReceiver(this);
            mbRegistered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set are dropped, not queued.
        if (mOnReceiveWifiState == null) {
            return;
        }
        // Read for every action, though the RSSI overload does not take it.
        String ssid = mWifiConnector.getConnectionSSID(mWifiManager.getConnectionInfo());
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            mOnReceiveWifiState.onReceiveWifiState(ssid, info);
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // Only an authentication error is passed on. Other supplicant changes, and a missing
            // extra read as 0, send nothing.
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                mOnReceiveWifiState.onReceiveWifiState(ssid, 1);
            }
        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
            mOnReceiveWifiState.onReceiveWifiState(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
        }
    }
}
