/*
 * Wraps Wi‑Fi scanning: startScan asks the platform for a scan, and a receiver registered for the
 * scan‑results broadcast reads the results and passes them to one OnScanComplete listener. Callers
 * set the listener and register the receiver before scanning, and unregister once when done.
 */
package com.landavia.winycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiScanner {

    private static final String LOG_TAG = StartFragment.class.getSimpleName();

    public interface OnScanComplete {
        public void onScanComplete(List<ScanResult> results);
    }

    private Context mContext;
    private WifiManager mWifiManager;
    private BroadcastReceiver mWifiScanReceiver;
    private OnScanComplete mOnScanComplete;

    public WifiScanner(Context context) {

        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        mWifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {

                // Stays null when no WifiManager exists, so the listener must accept a null list.
                List<ScanResult> results = null;
                if (mWifiManager != null) {
                    results = mWifiManager.getScanResults();
                    Log.i(LOG_TAG, "WifiScanner received!");
                }
                if (mOnScanComplete != null) {
                    mOnScanComplete.onScanComplete(results);
                }
            }
        };
    }

    /**
     * A single listener; a later call replaces the earlier one.
     */
    public void setOnScanComplete(OnScanComplete onScanComplete) {
        mOnScanComplete = onScanComplete;
    }

    public void registerReceiver() {
        mContext.registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /**
     * Clearing the field makes any later call do nothing, which matters because the dialog's scan
     * thread and its dismiss both call this.
     */
    public void unregisterReceiver() {
        if (mWifiScanReceiver != null) {
            if (mWifiScanReceiver != null) {
                mContext.unregisterReceiver(mWifiScanReceiver);
                mWifiScanReceiver = null;
            }
        }
    }

    /**
     * Only requests a scan; results arrive asynchronously through the receiver registered above.
     */
    public boolean startScan() {
        if (mWifiManager != null) {
            return mWifiManager.startScan();
        }
        return false;
    }

}
