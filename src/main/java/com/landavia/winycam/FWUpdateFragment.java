/*
 * Shows the camera's firmware version beside the newest firmware file stored on the phone and,
 * after confirmation, uploads that file to the camera. onCreateView reads the shared FWManager
 * state and the firmware folder, then keeps the chosen file and its parsed version in fields.
 * onClickBtnUpload checks those fields and the version order before asking to proceed.
 * uploadFirmwareAsync then runs the FTP upload on a background thread, reports the result in a
 * toast and leaves the screen.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kr.co.solvodor.app.SimpleDialog;
import kr.co.obsara.dashcam.R;

public class FWUpdateFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG = FWUpdateFragment.class.getSimpleName();

    private FWManager mFWManager = FWManager.getInstance();

    private Button mBtnBack;
    private Button mBtnUpload;
    private TextView mTvBlackboxVersion;
    private TextView mTvNewFWVersion;
    private WifiConnector mWifiConnector;

    /**
     * Newest local file and its parsed version, set in onCreateView and checked by
     * onClickBtnUpload; both are null when no firmware file is stored.
     */
    private File mFileLatestFirmware;
    private FWVersion mFWVerLatest;
    private FWVersion mFWVerBlackbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fwupdate, container, false);
        mTvBlackboxVersion = (TextView) rootView.findViewById(R.id.tv_blackbox_version);
        mTvNewFWVersion = (TextView) rootView.findViewById(R.id.tv_new_fw_version);
        mBtnUpload = (Button) rootView.findViewById(R.id.btn_upload);
        mBtnUpload.setOnClickListener(this);
        mBtnBack = (Button) rootView.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        mFWVerBlackbox = mFWManager.getConnectedFW();
        // A null stored version makes toString throw NullPointerException here.
        mTvBlackboxVersion.setText(mFWVerBlackbox.toString());

        mWifiConnector = new WifiConnector(getActivity());

        String model = WinyCamGlobal.getConnectedModelName();
        int idx = WinyCamGlobal.getIdxByModelname();
        Log.i(LOG_TAG, "connected project = " + model + ", idx = " + idx);
        // Index 0 of the descending list is taken as the newest image.
        File[] filesDownloadedFW = mFWManager.readFWs();
        if (filesDownloadedFW != null && filesDownloadedFW.length > 0) {
            mFileLatestFirmware = filesDownloadedFW[0];
            String fileNameOfDownloadedFirmware = filesDownloadedFW[0].getName();
            Log.d(LOG_TAG, "[downloaded fw] name : " + fileNameOfDownloadedFirmware);
            mFWVerLatest = mFWManager.getFWVersion(fileNameOfDownloadedFirmware);
            Log.d(LOG_TAG, "[downloaded fw] ver : " + mFWVerLatest);
            Log.d(LOG_TAG, "[downloaded fw] check : " + mFWManager.checkFirmware(fileNameOfDownloadedFirmware));
            // A failed parse or a model mismatch only changes the label, and mFileLatestFirmware
            // stays set.
            if (mFWVerLatest == null || false == mFWManager.checkFirmware(fileNameOfDownloadedFirmware)) {
                mTvNewFWVersion.setText(getResources().getString(R.string.fw_not_exist));
            } else {
                // Copies the camera's model name so that toString appends it in parentheses.
                mFWVerLatest.setModel(mFWVerBlackbox.modelName);
                mTvNewFWVersion.setText(mFWVerLatest.toString());
            }
        } else {
            mFileLatestFirmware = null;
            mTvNewFWVersion.setText(getResources().getString(R.string.fw_not_exist));
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.btn_upload:
                onClickBtnUpload();
                break;

            default:
                break;
        }
    }

    private void onClickBtnUpload() {
        Log.d(LOG_TAG, "mFileLatestFirmware = " + mFileLatestFirmware + ", mFWVerLatest = " + mFWVerLatest);

        if (mFileLatestFirmware == null || mFWVerLatest == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.fw_not_exist),
                    Toast.LENGTH_SHORT).show();
        } else {
            // versionCompair gives -1 or 0 when the camera's version is newer or equal. Only a
            // result of 1, for example camera 1.2.010 against file 1.2.015, leads to the
            // confirmation dialog.
            if (0 >= mFWManager.versionCompair(mFWVerBlackbox, mFWVerLatest)) {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.fw_already_last_version),
                        Toast.LENGTH_SHORT).show();
            } else {
                SimpleDialog.showAlertDialog(getActivity(),
                        getResources().getString(R.string.fw_update_title),
                        getResources().getString(R.string.fw_upload_confirm),
                        SimpleDialog.BtnMode.YES_NO,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The SD command is sent before the upload task starts, and only
                                // when WinyCamGlobal reports support for it.
                                if (WinyCamGlobal.isSDCheckSupported()) {
                                    ConfigManager.sendAccessSDCmd();
                                }
                                uploadFirmwareAsync();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }
        }
    }

    /**
     * Uses the thread-pool executor so the upload does not queue behind other AsyncTasks on the
     * default serial executor. The progress dialog cannot be cancelled and stays up until the
     * upload returns.
     */
    private void uploadFirmwareAsync() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.fw_uploading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a background thread because uploadFirmware blocks on network I/O.
                return mFWManager.uploadFirmware(mFileLatestFirmware);
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                // Posted to the view's message queue, so the button is disabled and the dialog
                // dismissed after this callback returns.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mBtnUpload.setEnabled(false);
                        mProgressDialog.dismiss();
                    }
                });

                if (result == false) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.fw_upload_failed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.fw_upload_succeed),
                            Toast.LENGTH_SHORT).show();
                }
                // Each call removes one back-stack entry, which leaves both this screen and the
                // one beneath it. The Wi-Fi disconnect call follows whatever the upload result.
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                mWifiConnector.disConnectValidSSID();
                super.onPostExecute(result);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
