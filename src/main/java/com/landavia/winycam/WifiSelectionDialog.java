/*
 * Dialog that scans for camera access points, lists the ones WinyCamGlobal accepts and connects to
 * one. A background thread requests a scan every second until onScanComplete receives results;
 * that callback rebuilds the list, stops the thread and registers the Wi‑Fi state receiver. With
 * one match it connects automatically, with several it shows the list and waits for a tap, and
 * with none it closes. Connection progress comes back through onReceiveWifiState, which updates
 * each row's status and, once a listed SSID is connected, hands that SSID to the OnClickBtnNext
 * listener, which must be set before results arrive.
 */
package com.landavia.winycam;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import kr.co.solvodor.widget.SimpleToast;
import kr.co.obsara.dashcam.R;

public class WifiSelectionDialog extends Dialog implements
WifiScanner.OnScanComplete,
AdapterView.OnItemClickListener,
WifiStateReceiver.OnReceiveWifiState,
View.OnClickListener {

    private static final String LOG_TAG = WifiSelectionDialog.class.getSimpleName();

    public interface OnClickBtnNext {
        void onClickBtnNext(WifiSelectionDialog dialog, String target_ssid);
    }

    private OnClickBtnNext mOnClickBtnNext;

    private Context mContext;
    private Resources mResources;

    private WifiScanStartThread mWifiScanStartThread;
    private WifiScanner mWifiScanner;
    private WifiStateReceiver mWifiStateReceiver;
    private WifiConnector mWifiConnector;
    private SimpleToast mToast;

    private ListView mLvWifi;
    private WifiListAdapter mLvWifiAdapter;
    private Button mBtnNext;
    private ScanResult mScanResult;
    private TextView mTxtTry;

    /**
     * Counts accepted automatic connection attempts across scan rounds; the dialog gives up once
     * it passes its limit.
     */
    private int tryCount;

    /**
     * Repeats startScan every 1000 ms until quit() sets the flag.
     */
    private class WifiScanStartThread extends Thread {

        boolean quit;

        public WifiScanStartThread() {
            super();
            quit = false;
        }

        @Override
        public void run() {
            while (!quit) {
                mWifiScanner.startScan();
                Log.d(LOG_TAG, "startScan");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.i(LOG_TAG, "retry startScan end after 1000ms");
                }
            }
        }

        /**
         * interrupt wakes the sleep so the loop sees the flag without waiting out the second, and
         * unregistering stops further scan results reaching onScanComplete.
         */
        public void quit() {
            quit = true;
            Log.e(LOG_TAG, "startScan quit");
            interrupt();
            mWifiScanner.unregisterReceiver();
        }
    }

    public WifiSelectionDialog(Context context) {
        super(context);

        mContext = context;

        mResources = context.getResources();
        mWifiScanner = new WifiScanner(mContext);
        mWifiConnector = new WifiConnector(mContext);
        mWifiStateReceiver = new WifiStateReceiver(mContext);
        mToast = SimpleToast.getInstance(mContext);

        setTitle(mResources.getString(R.string.wf_dlg_wifi_title));
    }

    public void setOnClickBtnNext(OnClickBtnNext onClickBtnNext) {
        mOnClickBtnNext = onClickBtnNext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dlg_wifi_list);

        // Create ListView
        mLvWifi = (ListView) findViewById(R.id.lv_wifi);
        mLvWifi.setOnItemClickListener(this);
        mLvWifi.setVisibility(View.INVISIBLE);
        mLvWifiAdapter = new WifiListAdapter(mContext);
        mLvWifi.setAdapter(mLvWifiAdapter);

        // Create Button
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);
        mBtnNext.setVisibility(View.INVISIBLE);

        mTxtTry = (TextView) findViewById(R.id.txt_try);

        // Resize Dlg Size
        float density = mContext.getResources().getDisplayMetrics().density;
        // Sizes are in dp converted to pixels; with density 2.0 the window becomes 600 by 500 px.
        getWindow().setLayout((int) (300 * density), (int) (250 * density));

        // Start Wifi Scanner
        mWifiScanner.setOnScanComplete(this);
        mWifiScanner.registerReceiver();
        // Keep restarting the scan until results arrive
        mWifiScanStartThread = new WifiScanStartThread();
        mWifiScanStartThread.start();

        // Set Receiver
        mWifiStateReceiver.setOnReceiveWifiState(this);
        tryCount = 0;
    }

    @Override
    public void dismiss() {
        // quit() already unregisters the scan receiver, so the explicit call below then does
        // nothing.
        if (mWifiScanStartThread != null) {
            if (mWifiScanStartThread.isAlive()) {
                mWifiScanStartThread.quit();
            }
        }

        // Unregister Wifi Scanner Receiver
        if (mWifiScanner != null) {
            mWifiScanner.unregisterReceiver();
        }

        if (mWifiStateReceiver != null) {
            mWifiStateReceiver.unregisterReceiver();
            // The state listener is cleared as well as unregistered when the dialog closes.
            mWifiStateReceiver.setOnReceiveWifiState(null);
        }

        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                dismiss();
                break;
        }
    }

    @Override
    public void onScanComplete(List<ScanResult> results) {

        String ssid = null;

        if (results != null) {

            Log.w(LOG_TAG, "onScanComplete() getCount=" + mLvWifiAdapter.getCount());

            // A list already filled by an earlier round means scanning has served its purpose, so
            // the thread is stopped before rebuilding.
            if (mLvWifiAdapter.getCount() > 0) {
                mWifiScanStartThread.quit();
            }

            // The list is rebuilt from every result set, discarding status text set on earlier
            // rows.
            mLvWifiAdapter.clear();

            for (ScanResult sr : results) {
                // Create Wifi List item and add list
                if (WinyCamGlobal.isValidSSID(sr.SSID) == true) {
                    WifiListAdapter.Item item = new WifiListAdapter.Item(sr.SSID, sr);
                    mLvWifiAdapter.add(item);
                    Log.w(LOG_TAG, "onScanComplete() ssid:" + sr.SSID + ",level:" + sr.level);
                }
            }

            if (mWifiScanStartThread.isAlive()) {
                mWifiScanStartThread.quit();
            }

            mLvWifiAdapter.notifyDataSetChanged();

            // State broadcasts are listened for only after a result list exists, since
            // onReceiveWifiState matches SSIDs against the rows.
            mWifiStateReceiver.registerReceiver();

            // Zero matches closes the dialog with a failure toast; exactly one is picked
            // automatically; with several, mScanResult keeps its earlier value, null on the first
            // round, so the list is shown instead.
            if (mLvWifiAdapter.getCount() == 0) {
                dismiss();
                mToast.showToast(mResources.getString(R.string.wf_connect_fail));
                return;
            } else if (mLvWifiAdapter.getCount() == 1) {
                WifiListAdapter.Item item = mLvWifiAdapter.getItem(0);
                mScanResult = item.mScanResult;
                ssid = item.mSSID;

                Log.w(LOG_TAG, "connecting ssid:" + ssid);
            }

            Log.w(LOG_TAG, "onScanComplete() getCount =" + mLvWifiAdapter.getCount());
            if (mScanResult != null) {

                // try connect device and listen receiver
                if ("".equals(WinyCamGlobal.getStringPreference("WIFI_PASSWORD")) == true) {
                    WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "00000000");
                }

                // ssid is set only in the single‑match branch, so the early hand‑off happens only
                // for an automatic pick while already on a prefix‑matching network.
                if (mWifiConnector.isValidConnected() && ssid != null) {
                    Log.w(LOG_TAG, "networkId:" + mWifiConnector.getConnectedNetworkId() + " ssid:" + ssid + " is connected already.");
                    mOnClickBtnNext.onClickBtnNext(this, ssid);
                    return;
                }

                // trying connect ap
                if (mWifiConnector.tryConnect(mScanResult, WinyCamGlobal.getStringPreference("WIFI_PASSWORD")) == false) {
                    mToast.showToast(mResources.getString(R.string.wf_connect_fail));
                } else {
                    Log.e(LOG_TAG, "tryCount = " + tryCount);
                    // Post‑increment means the check sees 0 through 4 without acting, and on the
                    // sixth accepted attempt, seeing 5, shows the toast, closes and resets the
                    // counter.
                    if (tryCount++ >= 5) {
                        mToast.showToast(mResources.getString(R.string.wf_connect_fail));
                        dismiss();
                        tryCount = 0;
                    }
                }
            } else {
                // Several matches: a current connection that fails isValidConnected is dropped
                // before the user chooses.
                if (mWifiConnector.isValidConnected() == false) {
                    mWifiConnector.disconnect();
                }
                mTxtTry.setVisibility(View.INVISIBLE);
                mLvWifi.setVisibility(View.VISIBLE);
                mBtnNext.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Marks the tapped row as authenticating and starts the connection; success is reported
        // later through onReceiveWifiState, only a rejected request gives an immediate toast.
        WifiListAdapter.Item item = mLvWifiAdapter.getItem(position);

        // try connect device and listen receiver
        if ("".equals(WinyCamGlobal.getStringPreference("WIFI_PASSWORD")) == true) {
            WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "00000000");
        }

        item.mDescription = mResources.getString(R.string.wf_status_Authenticating);
        mLvWifiAdapter.notifyDataSetChanged();
        // trying connect ap
        if (mWifiConnector.tryConnect(item.mScanResult, WinyCamGlobal.getStringPreference("WIFI_PASSWORD")) == false) {
            mToast.showToast(mResources.getString(R.string.wf_connect_fail));
        }
    }

    @Override
    public void onReceiveWifiState(String ssid, NetworkInfo network_info) {

        // Ignores missing data and the placeholder SSID, for which no row could match.
        if (network_info == null || ssid == null || ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
            return;
        }

        NetworkInfo.State state = network_info.getState();
        int count = mLvWifiAdapter.getCount();
        boolean listed = false;

        Log.i(LOG_TAG, "ssid:" + ssid + " state:" + state + " in total list count:" + count);

        for (int i = 0; i < count; i++) {

            WifiListAdapter.Item item = mLvWifiAdapter.getItem(i);

            Log.d(LOG_TAG, "list[" + i + "] ssid:" + item.mScanResult.SSID);

            // Compares against the raw ScanResult SSID, not the quoted form WifiConnector uses for
            // configurations.
            if (item.mScanResult.SSID.equals(ssid)) {
                listed = true;

                switch (state) {
                    case CONNECTED:
                        item.mDescription = mResources.getString(R.string.wf_status_connected);
                        break;
                    case CONNECTING:
                        item.mDescription = mResources.getString(R.string.wf_status_connecting);
                        break;
                    case DISCONNECTED:
                        item.mDescription = mResources.getString(R.string.wf_status_disconnected);
                        break;
                    case DISCONNECTING:
                        item.mDescription = mResources.getString(R.string.wf_status_disconnecting);
                        break;
                    case SUSPENDED:
                        item.mDescription = mResources.getString(R.string.wf_status_suspended);
                        break;
                    case UNKNOWN:
                        item.mDescription = mResources.getString(R.string.wf_status_unknown);
                        break;
                }

            } else if (state == NetworkInfo.State.CONNECTED) {
                item.mDescription = "";
            }
        }

        mLvWifiAdapter.notifyDataSetChanged();

        if (state == NetworkInfo.State.CONNECTED) {
            Log.d(LOG_TAG, "connected ssid:" + ssid);
        }

        switch (state) {
            case CONNECTED:
                Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " CONNECTED");
                // Fires only for a listed SSID.
                if (listed) mOnClickBtnNext.onClickBtnNext(this, ssid);
                break;
            case CONNECTING:
                Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " CONNECTING");
                break;
            case DISCONNECTED:
                Log.d(LOG_TAG, "onReceiveWifiState()" + ssid + " DISCONNECTED");
                break;
            default:
                Log.d(LOG_TAG, "default state:" + state);
                break;
        }
    }

    @Override
    public void onReceiveWifiState(String ssid, int error_type) {

        if (ssid == null) {
            return;
        }

        // 1: wrong password
        if (error_type == 1) {

            int count = mLvWifiAdapter.getCount();

            for (int i = 0; i < count; i++) {

                WifiListAdapter.Item item = mLvWifiAdapter.getItem(i);

                if (item.mScanResult.SSID.equals(ssid)) {
                    item.mDescription = mResources.getString(R.string.wf_status_incorrect_password);
                }
            }
            // With a single row there is nothing else to choose, so the dialog closes with a
            // toast; otherwise the rows are refreshed to show the status.
            if (count == 1) {
                dismiss();
                mToast.showToast(mResources.getString(R.string.wf_status_incorrect_password));
            } else {
                mLvWifiAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Signal strength updates are ignored.
     */
    @Override
    public void onReceiveWifiState(int rssi) {

    }
}
