/*
 * Loads the connected device's configuration, lets the user edit it in a three-column drill-down
 * menu, and writes it back over FTP; the same screen also sends one-shot commands to format the SD
 * card and to set or reset the Wi-Fi password. onCreateView fills the first column and starts a
 * background load into mConfigData. Clicks in column one choose which list column two shows
 * (recorded in mnSLvMenu1), and clicks in column two fill column three from mConfigData. Clicks in
 * column three, or in picker dialogs, write straight into mConfigData, which is only sent when
 * Send is confirmed. The load, the save and the device commands run off the UI thread. Their
 * results come back through getActivity() or getView() checks, since the fragment may already be
 * gone.
 */
package com.landavia.winycam;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.io.IOException;

import com.landavia.winycam.ConfigListAdapter.Item;

import kr.co.solvodor.app.SimpleDialog;
import kr.co.obsara.dashcam.R;

/**
 * Serves as the listener for both buttons and all three list views, and tells them apart by view
 * id in onClick and onItemClick. This means every new clickable view needs its own case there.
 */
public class ConfigFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    // Debugging
    private static final String LOG_TAG = ConfigFragment.class.getSimpleName();

    // on Screen Views
    private ViewGroup mRootView;

    /**
     * Holds the three menu columns side by side. Code scrolls it back to x=0 after creation and
     * animates it to x=800 when a second-column row is picked, so the third column comes into
     * view.
     */
    private HorizontalScrollView mScrollView;

    private Button mBtnSend;
    private Button mBtnCancel;

    /**
     * Each adapter also stores the selected row index. The click handlers read getSelectedIdx()
     * from the first and second adapters to decide which setting a click in a later column
     * changes, so those selections must be kept in step with what is shown.
     */
    private ConfigListAdapter mLvMenu1Adapter;
    private ConfigListAdapter mLvMenu2Adapter;
    private ConfigListAdapter mLvMenu3Adapter;

    private ListView mLvMenu1;
    private ListView mLvMenu2;
    private ListView mLvMenu3;

    /**
     * Shared by the load and save tasks. Each task dismisses any dialog already here before
     * creating its own, and onDestroyView dismisses it, so at most one progress dialog is ever
     * tracked.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Taken from FWManager when the view is created. Its modeltype is passed to both the FTP load
     * and the FTP save.
     */
    private FWVersion mFWVerBlackbox;

    private FWManager mFWManager = FWManager.getInstance();

    /**
     * Records which first-column entry column two currently lists, as set by loadMenu2List.
     * loadMenu3List branches on it: 0 builds the basic settings, 1 builds the system settings, and
     * any other value (such as 4 for Wi-Fi) builds nothing.
     */
    private int mnSLvMenu1;

    /**
     * Null until the background load succeeds, and also null after a failed load. loadMenu3List
     * and the reset-to-defaults dialog check for null. The column-three click handlers write into
     * it directly.
     */
    private ConfigData mConfigData;

    /**
     * Labels for the first column. Positions 0 to 4 have fixed meanings in onItemClickMenu1:
     * basic, system, reset to defaults, format SD card and Wi-Fi.
     */
    private String[] CONFIGS;

    /**
     * Labels for the basic settings. Their positions must match cases 0 to 14 in both
     * onItemClickMenu3 and loadMenu3List, where each index is tied to one field of mConfigData.
     */
    private String[] BASIC_CONFIGS;
    private String[] BCFG_USE_EVENT_MODE;
    /**
     * Front and back quality load the same resource array, as do the three sensitivity fields
     * below. The stored value for each field is the chosen row index in that array.
     */
    private String[] BCFG_FRONT_CAMERA_QUILITY;
    private String[] BCFG_BACK_CAMERA_QUILITY;
    private String[] BCFG_MOTION_SENSITIVE;
    private String[] BCFG_IMPACT_SENSITIVE_PARKING;
    private String[] BCFG_IMPACT_SENSITIVE_DRIVING;
    private String[] BCFG_SPEAKER_VOLUME;
    private String[] BCFG_MIC_VOLUME;
    private String[] BCFG_VOLTAGE;
    private String[] BCFG_TEMP_PROTECT;
    private String[] BCFG_USE_OSD;
    private String[] BCFG_USE_LED;
    private String[] BCFG_SPEED_TYPE;
    private String[] BCFG_USE_DUAL_CHANNEL;
    private String[] BCFG_LANGUAGE;

    private String[] SYSTEM_CONFIGS;

    private String[] WIFI_CONFIGS;

    /**
     * Forty-seven offsets in half-hour steps from +12:00 down to -11:00. The picker index is a
     * position in this array, while mConfigData.timeZone stores half-hours. For example, "+05:30"
     * becomes 11 and "-00:30" becomes -1, so the stored range runs from 24 to -22.
     */
    private String[] SCFG_TIME_ZONE = {"+12:00","+11:30","+11:00","+10:30","+10:00",
            "+09:30","+09:00","+08:30","+08:00","+07:30",
            "+07:00","+06:30","+06:00","+05:30","+05:00",
            "+04:30","+04:00","+03:30","+03:00","+02:30",
            "+02:00","+01:30","+01:00","+00:30","+00:00",
            "-00:30","-01:00","-01:30","-02:00","-02:30",
            "-03:00","-03:30","-04:00","-04:30","-05:00",
            "-05:30","-06:00","-06:30","-07:00","-07:30",
            "-08:00","-08:30","-09:00","-09:30","-10:00","-10:30","-11:00"};

    /**
     * The DST list is an off/on pair whose row index is stored as statusIsDST. The sensor and
     * SD-card labels are used as row captions with live values appended in loadMenu3List.
     */
    private String[] SCFG_IS_DST;
    private String[] SCFG_SENSOR;
    private String[] SCFG_SDCARD;

    /**
     * Used after the SD-card format, the password change, the password reset and a successful save
     * to call disConnectValidSSID once the fragments have been popped.
     */
    private WifiConnector mWifiConnector;

    /**
     * Shared across three steps: set by the password entry dialog, read by the confirm dialog's
     * background thread, and written to preferences on success. The entry dialog clears it to an
     * empty string on cancel or when validation fails.
     */
    protected String inputPassword;

    /**
     * Loads every label array from resources, inflates and wires the views, then fills column one
     * and starts the configuration load. The view is returned before the load finishes, so columns
     * two and three stay empty until onPostExecute calls onItemClickMenu1(0).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Resources res = getResources();

        CONFIGS = res.getStringArray(R.array.cfg_configs);
        BASIC_CONFIGS = res.getStringArray(R.array.cfg_basic_configs_oem);

        BCFG_USE_EVENT_MODE = res.getStringArray(R.array.cfg_bcfg_use_event_mode);

        BCFG_FRONT_CAMERA_QUILITY = res.getStringArray(R.array.cfg_bcfg_camera_quility);
        BCFG_BACK_CAMERA_QUILITY  = res.getStringArray(R.array.cfg_bcfg_camera_quility);

        BCFG_MOTION_SENSITIVE = res.getStringArray(R.array.cfg_bcfg_sensitive);
        BCFG_IMPACT_SENSITIVE_PARKING   = res.getStringArray(R.array.cfg_bcfg_sensitive);
        BCFG_IMPACT_SENSITIVE_DRIVING   = res.getStringArray(R.array.cfg_bcfg_sensitive);

        BCFG_SPEAKER_VOLUME   = res.getStringArray(R.array.cfg_bcfg_volume);
        BCFG_MIC_VOLUME       = res.getStringArray(R.array.cfg_bcfg_mic_volume);
        BCFG_VOLTAGE          = res.getStringArray(R.array.cfg_bcfg_voltage);

        BCFG_TEMP_PROTECT     = res.getStringArray(R.array.cfg_common_off_on);

        BCFG_USE_OSD          = res.getStringArray(R.array.cfg_common_off_on);
        BCFG_USE_LED          = res.getStringArray(R.array.cfg_common_off_on);

        BCFG_SPEED_TYPE       = res.getStringArray(R.array.cfg_speed_type);

        BCFG_USE_DUAL_CHANNEL = res.getStringArray(R.array.cfg_bcfg_use_dual_channel);

        BCFG_LANGUAGE         = res.getStringArray(R.array.cfg_language_list);

        SYSTEM_CONFIGS     = res.getStringArray(R.array.cfg_system_configs_oem);

        WIFI_CONFIGS   = res.getStringArray(R.array.cfg_wifi_setting);

        SCFG_IS_DST   = res.getStringArray(R.array.cfg_common_off_on);
        SCFG_SENSOR   = res.getStringArray(R.array.cfg_scfg_sensor_oem);
        SCFG_SDCARD   = res.getStringArray(R.array.cfg_scfg_sdcard);

        mRootView = (ViewGroup)inflater.inflate(R.layout.fragment_config, container, false);

        mScrollView = (HorizontalScrollView)mRootView.findViewById(R.id.scrollview1);

        mBtnSend   = (Button)mRootView.findViewById(R.id.btn_send);
        mBtnCancel = (Button)mRootView.findViewById(R.id.btn_cancel);

        mBtnSend.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        mLvMenu1 = (ListView)mRootView.findViewById(R.id.lv_menu1);
        mLvMenu2 = (ListView)mRootView.findViewById(R.id.lv_menu2);
        mLvMenu3 = (ListView)mRootView.findViewById(R.id.lv_menu3);

        // The first adapter is built with false and the other two with true. Each list view gets
        // its adapter and this fragment as its click listener, so onItemClick receives clicks from
        // all three.
        mLvMenu1Adapter = new ConfigListAdapter(getActivity(), false);
        mLvMenu2Adapter = new ConfigListAdapter(getActivity(), true);
        mLvMenu3Adapter = new ConfigListAdapter(getActivity(), true);
        mLvMenu1.setAdapter(mLvMenu1Adapter);
        mLvMenu2.setAdapter(mLvMenu2Adapter);
        mLvMenu3.setAdapter(mLvMenu3Adapter);

        mLvMenu1.setOnItemClickListener(this);
        mLvMenu2.setOnItemClickListener(this);
        mLvMenu3.setOnItemClickListener(this);

        mFWVerBlackbox = mFWManager.getConnectedFW();

        mWifiConnector = new WifiConnector(getActivity());

        // scroll back to the first menu column after layout
        mScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator.ofInt(mScrollView, "scrollX", 0).start();
            }
        }, 100);

        // Column one is filled synchronously so the screen is never blank. The load runs
        // afterwards and, when it finishes, selects the first entry to populate the other two
        // columns.
        loadMenu1List();
        loadConfigurationFromFTP();
        return mRootView;
    }

    /**
     * Dismisses the shared progress dialog so it does not outlive the view it was shown over. A
     * load or save task finishing later finds the field null and skips its own dismiss.
     */
    @Override
    public void onDestroyView() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Routes the two buttons by id. Any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                onClickBtnCancel();
                break;

            case R.id.btn_send:
                onClickBtnSend();
                break;

            default:
                break;
        }
    }

    /**
     * Asks for confirmation before sending. Only the yes path does anything: when WinyCamGlobal
     * reports SD check support it first sends the SD access command, then it starts the FTP save
     * of mConfigData. No is a no-op.
     */
    private void onClickBtnSend() {
        SimpleDialog.showAlertDialog(getActivity(), getResources().getString(R.string.cfg_dlg_send_title),
                getResources().getString(R.string.cfg_dlg_send_msg), SimpleDialog.BtnMode.YES_NO,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (WinyCamGlobal.isSDCheckSupported()) {
                            ConfigManager.sendAccessSDCmd();
                        }
                        saveConfigurationToFTP();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Pops a single back-stack entry and discards unsent edits. The success paths of save, format
     * and password commands pop two entries instead.
     */
    private void onClickBtnCancel() {
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Dispatches by the id of the list that was clicked. The position is the row index within that
     * list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lv_menu1:
                onItemClickMenu1(position);
                break;

            case R.id.lv_menu2:
                onItemClickMenu2(position);
                break;

            case R.id.lv_menu3:
                onItemClickMenu3(position);
                break;

            default:
                break;
        }
    }

    /**
     * Handles the first column. Positions 0 and 1 rebuild column two and immediately show column
     * three for its first row. Positions 2 and 3 clear the other columns and open a confirm dialog
     * for reset or SD format. Position 4 shows the Wi-Fi list. Other positions do nothing.
     */
    private void onItemClickMenu1(int position) {
        Log.i(LOG_TAG, "onItemClickMenu1 " + position);

        // loadMenu2List sets mnSLvMenu1 and clears column three. Selecting row 0 afterwards and
        // calling loadMenu3List(0) then shows the first setting's choices without another tap, for
        // example the event-mode options when basic is chosen.
        if (position < 2) {

            mLvMenu1Adapter.select(position);
            loadMenu2List(position);

            mLvMenu2Adapter.select(0);
            loadMenu3List(0);
        } else if (position == 2) {

            mLvMenu1Adapter.select(position);

            // Columns two and three are emptied so nothing can be clicked there while the action
            // dialog is open. Their adapters are only refilled by a later first-column click.
            mLvMenu2Adapter.clear();
            mLvMenu2Adapter.notifyDataSetChanged();

            mLvMenu3Adapter.clear();
            mLvMenu3Adapter.notifyDataSetChanged();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.cfg_dlg_reset_title)).setMessage(
                    getResources().getString(R.string.cfg_dlg_reset_msg));

            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // mConfigData is null when the load has failed or is still running, and there
                    // is nothing to reset then, so an error toast is shown instead.
                    if(mConfigData == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_err),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Overwrites the fields in mConfigData with defaults in memory only.
                        // Calling onItemClickMenu1(0) redraws the basic menu from the new values.
                        // Nothing reaches the device until Send is confirmed.
                        ConfigManager.setConfigurationDefault(mConfigData);
                        onItemClickMenu1(0);
                    }
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.show();
        } else if (position == 3) {

            mLvMenu1Adapter.select(position);

            mLvMenu2Adapter.clear();
            mLvMenu2Adapter.notifyDataSetChanged();

            mLvMenu3Adapter.clear();
            mLvMenu3Adapter.notifyDataSetChanged();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.cfg_dlg_sdfmt_title)).setMessage(
                    getResources().getString(R.string.cfg_dlg_sdfmt_msg));

            builder.setPositiveButton(getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // The toast appears as soon as yes is tapped, before the format command has
                    // been sent. A failure then shows a second toast from the catch block below.
                    Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_sdfmt_complete) + "\n" + getResources().getString(R.string.cfg_dlg_goto_start),
                            Toast.LENGTH_SHORT).show();

                    // The format command goes over a socket, so it runs on a new thread. Every UI
                    // change afterwards is posted back with runOnUiThread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            CommandSocket sock = new CommandSocket();
                            try {
                                sock.sendFormatCmd();

                                if(getActivity() != null) {
                                    // this is async process, you should check getActivity() is NULL.
                                    // Application may be closed.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Pops two back-stack entries and drops the Wi-Fi
                                            // connection, so the user has to reconnect from the
                                            // start screen after the device formats its card.
                                            getFragmentManager().popBackStack();
                                            getFragmentManager().popBackStack();
                                            mWifiConnector.disConnectValidSSID();
                                        }
                                    });
                                }

                            } catch (IOException e) {
                                Log.e(LOG_TAG, "onItemClickMenu1 IOException");

                                if(getActivity() != null) {
                                    // this is async process, you should check getActivity() is NULL.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_sdfmt_fail),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    });

                    t.start();

                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            builder.show();
        } else if (position == 4) {
            // loadMenu2List(4) falls into its else branch and lists the Wi-Fi entries. It also
            // resets column two's selection to -1 and sets mnSLvMenu1 to 4, so loadMenu3List
            // builds nothing for this menu.
            mLvMenu1Adapter.select(position);

            mLvMenu2Adapter.select(0);
            loadMenu2List(position);
        }
    }

    /**
     * When the Wi-Fi menu is active, row 0 starts the password change and row 1 the password
     * reset. Otherwise it selects the row, pre-selects a column-three row and fills column three
     * from mConfigData.
     */
    private void onItemClickMenu2(int position) {
        Log.i(LOG_TAG, "onItemClickMenu2 Idx=" + mLvMenu1Adapter.getSelectedIdx() + ", position=" + position);

        if (mLvMenu1Adapter.getSelectedIdx() == 4) {
            mLvMenu2Adapter.select(position);
            if (position == 0) {
                // Built first but shown only from the entry dialog's yes handler once the typed
                // password passes validation, so its yes button always sees a validated
                // inputPassword.
                final AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());

                confirmBuilder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_set)).setMessage(
                        getResources().getString(R.string.cfg_dlg_send_msg));

                confirmBuilder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                CommandSocket sock = new CommandSocket();
                                try {
                                    // getBytes() encodes with the platform default charset, so the
                                    // bytes sent to the device depend on that charset for any
                                    // non-ASCII character that passes the filter.
                                    byte[] sendPasswd = inputPassword.getBytes();
                                    sock.sendSetPasswordCmd(sendPasswd);

                                    if(getActivity() != null) {
                                        // this is async process, you should check getActivity() is NULL.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_goto_start),
                                                        Toast.LENGTH_SHORT).show();
                                                // The password is stored in preferences only after
                                                // the command succeeds, so a failed send leaves the
                                                // saved password unchanged.
                                                WinyCamGlobal.putStringPreference("WIFI_PASSWORD", inputPassword);

                                                getFragmentManager().popBackStack();
                                                getFragmentManager().popBackStack();
                                                mWifiConnector.disConnectValidSSID();
                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "onItemClickMenu2 IOException 1");

                                    if(getActivity() != null) {
                                        // this is async process, you should check getActivity() is NULL.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_fail),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        t.start();
                    }
                });

                confirmBuilder.setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                // The length filter stops typing past 8 characters. The visible-password input
                // type and the English input hint ask the keyboard for plain characters, and
                // validation below enforces the rest.
                final EditText input = new EditText(getActivity());
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(8);
                input.setFilters(filterArray);
                input.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                input.setPrivateImeOptions("defaultInputmode=english;");
                input.setHint(R.string.cfg_dlg_pwd_hint);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_set)).setMessage(
                        getResources().getString(R.string.cfg_dlg_pwd_set_msg));
                builder.setView(input);
                builder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Strips Unicode separator characters, first at the ends and then
                        // everywhere, then trims. For example, " ab cd 1234 " becomes "abcd1234",
                        // which has length 8, while "ab cd12" becomes "abcd12" and is rejected for
                        // its length.
                        inputPassword = input.getText().toString()
                                 .replaceAll("(^\\p{Z}+|\\p{Z}+$)", "")
                                 .replaceAll("\\p{Z}", "")
                                 .trim();


                        // After stripping, the password must be exactly 8 allowed characters.
                        // Anything else clears inputPassword and asks the user to try again.
                        if (inputPassword.compareTo("") == 0
                                || inputPassword.length() != 8
                                || inputPassword.matches(".*[^\uAC00-\uD7A3xfe0-9a-zA-Z\\s].*")
                                || inputPassword.matches(".*\\s.*")) {
                            inputPassword = "";
                            Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_try_again),
                                    Toast.LENGTH_SHORT).show();
                        } else {

                            confirmBuilder.show();
                        }
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Clears the shared field so a cancelled entry cannot be picked up by a
                        // later confirm.
                        inputPassword = "";
                    }
                });

                builder.show();
            } else if (position == 1) {

                // Asks once and, on yes, sends the reset command on a background thread. The
                // success and failure handling mirrors the set-password path.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_reset)).setMessage(
                        getResources().getString(R.string.cfg_dlg_pwd_reset_dialog));

                builder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                CommandSocket sock = new CommandSocket();
                                try {
                                    sock.sendResetPasswordCmd();

                                    if(getActivity() != null) {
                                        // this is async process, you should check getActivity() is NULL.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_goto_start),
                                                        Toast.LENGTH_SHORT).show();
                                                // After a successful reset, a fixed eight-character
                                                // value is written as the saved Wi-Fi password, then
                                                // the screen backs out twice and disconnects.
                                                WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "00000000");

                                                getFragmentManager().popBackStack();
                                                getFragmentManager().popBackStack();
                                                mWifiConnector.disConnectValidSSID();
                                            }
                                        });
                                    }

                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "onItemClickMenu2 IOException 2");

                                    if(getActivity() != null) {
                                        // this is async process, you should check getActivity() is NULL.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_fail),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                }
                            }
                        });
                        t.start();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.show();
            }
        } else {

            // The 100 ms delay lets the third column fill before the scroll starts. The animation
            // then slides the view to x=800 over 700 ms.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofInt(mScrollView, "scrollX", 800).setDuration(700).start();
                }
            }, 100);

            mLvMenu2Adapter.select(position);
            // The pre-selected row matters only for the system menu, because loadMenu3List reuses
            // column three's current selection there. Index 3 is the SD-card list, whose row 0 is
            // a disabled summary, so row 1 is selected instead. For the basic menu, loadMenu3List
            // replaces this with the stored value.
            if (mLvMenu2Adapter.getSelectedIdx() == 3) {
                mLvMenu3Adapter.select(1);
            } else {
                mLvMenu3Adapter.select(0);
            }
            loadMenu3List(position);
        }
    }

    /**
     * Applies a column-three click to mConfigData according to the selections in columns one and
     * two. Basic settings store the clicked row index directly. System settings either store the
     * index, open a number picker, or reset values. No write happens when column one is on any
     * other entry.
     */
    private void onItemClickMenu3(int position) {
        Log.i(LOG_TAG, "onItemClickMenu3 " + position);

        if (mLvMenu1Adapter.getSelectedIdx() == 0) {

            boolean refresh_menu3_adapter = true;
            switch (mLvMenu2Adapter.getSelectedIdx()) {
                case 0:
                    mConfigData.statusUseEventMode = position;
                    break;

                case 1:
                    mConfigData.statusFrontCameraQuility = position;
                    break;

                case 2:
                    mConfigData.statusBackCameraQuility = position;
                    break;

                case 3:
                    mConfigData.statusMotionSensitive = position;
                    break;

                case 4:
                    mConfigData.statusImpactSensitiveParking = position;
                    break;

                case 5:
                    mConfigData.statusImpactSensitiveDriving = position;
                    break;

                // Row 0 of the speaker list means off. The on/off flag is derived from the row,
                // and the row is also stored as the volume. loadMenu3List reverses this by showing
                // row 0 whenever the flag is 0.
                case 6:
                    if (position == 0) {
                        mConfigData.statusSpeakerOnOff = 0;
                    } else {
                        mConfigData.statusSpeakerOnOff = 1;
                    }
                    mConfigData.statusSpeakerVolume = position;
                    break;

                case 7:
                    if (position == 0) {
                        mConfigData.statusMic = 0;
                    } else {
                        mConfigData.statusMic = 1;
                    }
                    mConfigData.statusMicVolume = position;
                    break;

                case 8:
                    mConfigData.statusVoltage = position;
                    break;

                case 9:
                    mConfigData.tempProtect = position;
                    break;

                case 10:
                    mConfigData.statusUseOSD = position;
                    break;

                case 11:
                    mConfigData.gpsConfigInfo.speed_type = position;
                    break;

                case 12:
                    mConfigData.statusUseLED = position;
                    break;

                case 13:
                    mConfigData.statusUseDualChannel = position;
                    break;

                // Choosing the language also rewrites the LED setting: language row 0 turns the
                // LED field to 1 and any other row turns it to 0. This overrides a choice made
                // earlier under index 12.
                case 14:
                    mConfigData.devInfo.language = position;
                    // LED setting follows the selected language
                    if(mConfigData.devInfo.language == 0) {
                        mConfigData.statusUseLED = 1;
                    } else {
                        mConfigData.statusUseLED = 0;
                    }

                    break;

                // Unknown second-column indexes leave column three's highlight unchanged, because
                // no field was written.
                default:
                    refresh_menu3_adapter = false;
                    break;
            }
            if (refresh_menu3_adapter)
                mLvMenu3Adapter.select(position);
        } else if (mLvMenu1Adapter.getSelectedIdx() == 1) {
            // The labelled switch lets a parse failure inside the time-zone loop abandon the whole
            // case and skip the picker dialog. A plain break would only leave the for loop.
            int numberPickerIndex;
            menuSwitch:
            switch (mLvMenu2Adapter.getSelectedIdx()) {
                // Finds the table row whose half-hour value equals the stored timeZone so the
                // picker opens on it. If no row matches, the picker opens at index 0, which is
                // +12:00.
                case 0:
                    numberPickerIndex = 0;
                    for(int i = 0; i < SCFG_TIME_ZONE.length; i++)
                    {
                        String[] splited = SCFG_TIME_ZONE[i].split(":");

                        if(splited.length > 1) {
                            try {
                                int time;
                                if(splited[0].contains("+")){
                                    splited[0] = splited[0].replace("+","");
                                    // Hours count double and minutes count in half-hours. "+09:30"
                                    // gives 9*2+1=19. For "-03:30", parseInt("-03") is -3, so the
                                    // value is -6-1=-7, and "-00:30" gives 0-1=-1 because "-00"
                                    // parses as 0.
                                    time = Integer.parseInt(splited[0])*2;
                                    time += Integer.parseInt(splited[1])/30;
                                } else {
                                    time = Integer.parseInt(splited[0])*2;
                                    time -= Integer.parseInt(splited[1])/30;
                                }


                                if(time == mConfigData.timeZone) {
                                    numberPickerIndex = i;
                                    // This break leaves only the for loop, because it sits inside
                                    // the try. The matching index is kept in numberPickerIndex.
                                    break;
                                }

                            } catch (NumberFormatException e) {
                                Log.e(LOG_TAG, "NumberFormatException 1");
                                break menuSwitch;
                            }
                        }
                    }
                    Log.d(LOG_TAG, "numberPickerIndex=" + numberPickerIndex);
                    // The picker spans the whole table. Its value is used as an index into
                    // SCFG_TIME_ZONE when the dialog's positive button is handled.
                    NumberPickerDialog.show(getActivity(),
                                            mRootView,
                                            SYSTEM_CONFIGS[0],
                                            0,
                                            SCFG_TIME_ZONE.length - 1,
                                            numberPickerIndex,
                                            SCFG_TIME_ZONE,
                                            new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Converts the chosen row back into half-hours with the same rule as
                            // the lookup loop, then redraws the single time-zone row. On a parse
                            // error it returns early, leaving both timeZone and the display
                            // unchanged.
                            NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                            String[] splited = SCFG_TIME_ZONE[np.getValue()].split(":");
                            if(splited.length > 1) {

                                try {
                                    if(splited[0].contains("+")){
                                        splited[0] = splited[0].replace("+","");
                                        mConfigData.timeZone = Integer.parseInt(splited[0])*2
                                                + Integer.parseInt(splited[1])/30;
                                    } else {
                                        mConfigData.timeZone = Integer.parseInt(splited[0])*2
                                                - Integer.parseInt(splited[1])/30;
                                    }
                                } catch (NumberFormatException e) {
                                    Log.e(LOG_TAG, "NumberFormatException 2");
                                    return;
                                }
                            }

                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                        }
                    } );
                    break;

                case 1:
                    mConfigData.statusIsDST = position;
                    mLvMenu3Adapter.select(position);
                    break;

                case 2:
                    // Eleven labels for picker values 0 to 10. The stored brightness or sharpness
                    // is the picker value times ten, so only multiples of ten can be set from
                    // here.
                    String[] values = { "0", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100" };

                    mLvMenu3Adapter.select(position);

                    switch (position) {
                        case 0:
                            // Integer division picks the starting row. A stored 73 opens at row 7,
                            // and confirming without moving writes back 70.
                            int brightness = mConfigData.cameraInfo[0].brightness/10;
                            NumberPickerDialog.show(getActivity(),
                                                    mRootView,
                                                    SCFG_SENSOR[position],
                                                    0,
                                                    10,
                                                    brightness,
                                                    values,
                                                    new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                    mConfigData.cameraInfo[0].brightness = np.getValue() * 10;

                                    loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                }
                            } );
                            break;

                        case 1:
                            int sharpness = mConfigData.cameraInfo[0].sharpness/10;
                            NumberPickerDialog.show(getActivity(),
                                                    mRootView,
                                                    SCFG_SENSOR[position],
                                                    0,
                                                    10,
                                                    sharpness,
                                                    values,
                                                    new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    NumberPicker np = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                    mConfigData.cameraInfo[0].sharpness = np.getValue() * 10;

                                    loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                }
                            } );
                            break;

                        case 2:
                            // Row 2 resets both sensor values to 50 in mConfigData without a
                            // dialog, then redraws the rows to show the new values.
                            mConfigData.cameraInfo[0].brightness = 50;
                            mConfigData.cameraInfo[0].sharpness = 50;

                            loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                            break;

                        default:
                            break;
                    }
                    break;

                case 3:
                    // Labels for the SD-card split. A picker value v is stored as the ratio v*5+5,
                    // so v=1 gives 10 and v=15 gives 80.
                    String[] values_sd = {"10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80"};

                    mLvMenu3Adapter.select(position);

                    switch (position) {
                        case 1:
                            int min = 1;
                            // Converts the stored ratio back into a picker value. For example,
                            // autoEventRatio 20 gives (20-5)/5=3. The other ratio caps the maximum
                            // so the two ratios together never pass 90.
                            int remain_auto = (int)((mConfigData.autoEventRatio - 5) / 5);
                            int remain_park = (int)((mConfigData.parkEventRatio - 5) / 5);
                            // With parkEventRatio 30, remain_park is 5 and max is 11. The auto
                            // ratio can then reach 11*5+5=60, and the normal share shown in row 0
                            // stays at least 100-60-30=10.
                            int max = 16 - remain_park;

                            Log.d(LOG_TAG, "remain_auto=" + remain_auto + ", remain_park=" + remain_park);

                            NumberPickerDialog.show(getActivity(),
                                                    mRootView,
                                                    SCFG_SDCARD[position],
                                                    min,
                                                    max,
                                                    remain_auto,
                                                    values_sd,
                                                    new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    NumberPicker numberPicker = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                    // Only the ratio being edited is written. The normal share is
                                    // not stored; loadMenu3List recomputes it from the two ratios.
                                    mConfigData.autoEventRatio = numberPicker.getValue() * 5 + 5;

                                    loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                }
                            } );
                            break;

                        case 2:
                            min = 1;
                            remain_auto = (int)((mConfigData.autoEventRatio - 5) / 5);
                            remain_park = (int)((mConfigData.parkEventRatio - 5) / 5);
                            // Mirrors the auto case: the auto ratio caps the park picker, so
                            // raising one ratio lowers the maximum offered for the other.
                            max = 16 - remain_auto;
                            Log.d(LOG_TAG, "remain_auto=" + remain_auto + ", remain_park=" + remain_park);

                            NumberPickerDialog.show(getActivity(),
                                                    mRootView,
                                                    SCFG_SDCARD[position],
                                                    min,
                                                    max,
                                                    remain_park,
                                                    values_sd,
                                                    new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    NumberPicker numberPicker = NumberPickerDialog.getNumberPicker((AlertDialog) dialog);
                                    mConfigData.parkEventRatio = numberPicker.getValue() * 5 + 5;

                                    loadMenu3List(mLvMenu2Adapter.getSelectedIdx());
                                }
                            } );
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills column one from the resource labels. It runs once per view creation, and nothing in
     * this file changes column one afterwards.
     */
    private void loadMenu1List() {

        Log.d(LOG_TAG, "loadMenu1List");

        setStringsToListAdapter(CONFIGS, mLvMenu1Adapter);
        mLvMenu1Adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds column two for a first-column index: 0 gives basic, 1 gives system, and anything
     * else gives the Wi-Fi list. It also empties column three and clears both selections, so a
     * stale third-column row can never be clicked against a new second-column list.
     */
    private void loadMenu2List(int idx) {

        Log.d(LOG_TAG, "loadMenu2List " + idx);
        mnSLvMenu1 = idx;
        if (idx == 0) {
            setStringsToListAdapter(BASIC_CONFIGS, mLvMenu2Adapter);
        } else if (idx == 1) {
            setStringsToListAdapter(SYSTEM_CONFIGS, mLvMenu2Adapter);
        } else {
            setStringsToListAdapter(WIFI_CONFIGS, mLvMenu2Adapter);
        }
        mLvMenu2Adapter.select(-1);
        mLvMenu2Adapter.notifyDataSetChanged();

        mLvMenu3Adapter.clear();
        mLvMenu3Adapter.select(-1);
        mLvMenu3Adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds column three for second-column index idx under the menu recorded in mnSLvMenu1. It
     * does nothing while mConfigData is null or when the menu is neither basic nor system. Basic
     * lists show fixed choices with the stored value highlighted. System lists show live values in
     * their captions.
     */
    private void loadMenu3List(int idx) {

        Log.d(LOG_TAG, "loadMenu3List idx=" + idx + ", mnSLvMenu1=" + mnSLvMenu1);

        if (mConfigData != null)
        {
            if (mnSLvMenu1 == 0)
            {
                String[] menuset = null;
                int select = -1;

                switch (idx) {

                    case 0:
                        menuset = BCFG_USE_EVENT_MODE;
                        select = (int)mConfigData.statusUseEventMode;
                        break;

                    case 1:
                        menuset = BCFG_FRONT_CAMERA_QUILITY;
                        select = (int)mConfigData.statusFrontCameraQuility;
                        break;

                    case 2:
                        menuset = BCFG_BACK_CAMERA_QUILITY;
                        select = (int)mConfigData.statusBackCameraQuility;
                        break;

                    case 3:
                        menuset = BCFG_MOTION_SENSITIVE;
                        select = (int)mConfigData.statusMotionSensitive;
                        break;

                    case 4:
                        menuset = BCFG_IMPACT_SENSITIVE_PARKING;
                        select = (int)mConfigData.statusImpactSensitiveParking;
                        break;

                    case 5:
                        menuset = BCFG_IMPACT_SENSITIVE_DRIVING;
                        select = (int)mConfigData.statusImpactSensitiveDriving;
                        break;

                    case 6:
                        menuset = BCFG_SPEAKER_VOLUME;
                        // When the on/off flag is 0, row 0 is highlighted whatever volume is
                        // stored, matching how onItemClickMenu3 treats row 0 as off.
                        if (mConfigData.statusSpeakerOnOff == 0) {
                            select = 0;
                        } else {
                            select = (int)mConfigData.statusSpeakerVolume;
                        }
                        break;

                    case 7:
                        menuset = BCFG_MIC_VOLUME;
                        if (mConfigData.statusMic == 0) {
                            select = 0;
                        } else {
                            select = (int)mConfigData.statusMicVolume;
                        }
                        break;

                    case 8:
                        menuset = BCFG_VOLTAGE;
                        select = (int)mConfigData.statusVoltage;
                        break;

                    case 9:
                        menuset = BCFG_TEMP_PROTECT;
                        select = (int)mConfigData.tempProtect;
                        break;

                    case 10:
                        menuset = BCFG_USE_OSD;
                        select = (int)mConfigData.statusUseOSD;
                        break;

                    case 11:
                        menuset = BCFG_SPEED_TYPE;
                        select = (int)mConfigData.gpsConfigInfo.speed_type;
                        break;

                    case 12:
                        menuset = BCFG_USE_LED;
                        select = (int)mConfigData.statusUseLED;
                        break;

                    case 13:
                        menuset = BCFG_USE_DUAL_CHANNEL;
                        select = (int)mConfigData.statusUseDualChannel;
                        break;

                    case 14:
                        menuset = BCFG_LANGUAGE;
                        select = (int)mConfigData.devInfo.language;
                    break;

                    default:
                        break;
                }

                // An unknown index leaves column three as it was, including its old rows and
                // highlight.
                if (menuset != null)
                {
                    setStringsToListAdapter(menuset, mLvMenu3Adapter);
                    mLvMenu3Adapter.select(select);
                    mLvMenu3Adapter.notifyDataSetChanged();
                }
            }
            else if (mnSLvMenu1 == 1)
            {
                // Reuses the current column-three selection, which onItemClickMenu2 set just
                // before this call. Only the DST case replaces it with a stored value.
                int select = mLvMenu3Adapter.getSelectedIdx();

                String[] menuset;
                switch (idx) {
                    case 0:
                        mLvMenu3Adapter.clear();

                        StringBuffer sb = new StringBuffer();
                        sb.append(SYSTEM_CONFIGS[0] + " : ");

                        // The sign is chosen separately because Math.abs drops it below. A stored
                        // 0 prints as "+".
                        if (mConfigData.timeZone >= 0) {
                            sb.append("+");
                        } else {
                            sb.append("-");
                        }

                        // Odd half-hour counts get ":30". For -11, Java's -11 % 2 is -1, which is
                        // not 0, so the output is "-" plus 11/2=5 and ":30", giving "-05:30". For
                        // 24 the output is "+12:00".
                        if(mConfigData.timeZone % 2 == 0) {
                            sb.append(String.format("%02d:00", Math.abs(mConfigData.timeZone) / 2));
                        } else {
                            sb.append(String.format("%02d:30", Math.abs(mConfigData.timeZone) / 2));
                        }

                        mLvMenu3Adapter.add(new Item(sb.toString()));
                        break;

                    case 1:
                        menuset = SCFG_IS_DST;
                        select = (int)mConfigData.statusIsDST;
                        setStringsToListAdapter(menuset, mLvMenu3Adapter);
                        break;

                    case 2:
                        menuset = SCFG_SENSOR;
                        mLvMenu3Adapter.clear();

                        // Only the first three sensor labels produce rows. Extra labels in the
                        // array hit the default case and are skipped.
                        String str = null;
                        for(int i = 0 ; i < menuset.length; i++)
                        {
                            switch (i)
                            {
                                case 0:
                                    str = menuset[i] + " : " + mConfigData.cameraInfo[0].brightness;
                                    break;

                                case 1:
                                    str = menuset[i] + " : " + mConfigData.cameraInfo[0].sharpness;
                                    break;

                                case 2:
                                    str = menuset[i];
                                    break;

                                default:
                                    str = null;
                                    break;
                            }

                            if(str != null)
                            {
                                mLvMenu3Adapter.add(new Item(str));
                            }
                        }

                        break;

                    case 3:
                        menuset = SCFG_SDCARD;
                        mLvMenu3Adapter.clear();

                        str = null;
                        for(int i = 0 ; i < menuset.length; i++)
                        {
                            boolean enable = true;
                            switch (i)
                            {
                                case 0:
                                    // Row 0 shows the normal share as what is left after both
                                    // event ratios. For example, auto 20 and park 30 give 50. It
                                    // is computed here and never stored.
                                    str = menuset[i] + " : " + (100 - mConfigData.autoEventRatio - mConfigData.parkEventRatio);
                                    // The summary row is added as disabled, which is why
                                    // onItemClickMenu2 pre-selects row 1 for this list.
                                    enable = false;
                                    break;

                                case 1:
                                    str = menuset[i] + " : " + mConfigData.autoEventRatio;
                                    break;

                                case 2:
                                    str = menuset[i] + " : " + mConfigData.parkEventRatio;
                                    break;

                                default:
                                    str = null;
                                    break;
                            }

                            if(str != null)
                            {
                                mLvMenu3Adapter.add(new Item(str, enable));
                            }
                        }

                        break;

                    default:
                        break;
                }

                // For the time-zone and sensor cases the rows are rebuilt but the selection is
                // carried over, so the highlight stays on the row the user last touched.
                mLvMenu3Adapter.select(select);
                mLvMenu3Adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the adapter's rows with one item per string. A null array leaves the adapter
     * untouched. Callers must call notifyDataSetChanged themselves.
     */
    private void setStringsToListAdapter(String[] arr, ConfigListAdapter adapter) {

        if (arr != null) {
            adapter.clear();

            for (int i = 0; i < arr.length; i++) {
                adapter.add(new Item(arr[i]));
            }
        }
    }

    /**
     * Shows a progress dialog, fetches the configuration on the thread pool, then redraws the
     * menus. On failure it shows an error toast and leaves the screen.
     */
    private void loadConfigurationFromFTP() {

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.cfg_loading));
                mProgressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                Boolean b;
                // Assigned on the background thread. UI code reads mConfigData, and until
                // onPostExecute runs it may see null, which loadMenu3List and the reset dialog
                // check for.
                mConfigData = ConfigManager.loadConfigurationFromFTP(mFWVerBlackbox.modeltype);

                if (mConfigData == null) {
                    b = false;
                } else {

                    // Runs only on a loaded object and is applied before any menu reads the data.
                    ConfigManager.getUnchangeableDefaultValue(mConfigData);
                    b = true;
                }

                return b;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // A cancelled task skips all UI work, including dismissing the dialog, which is
                // then left to onDestroyView.
                if (!isCancelled())
                {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // Called before the failure check, so the menus are redrawn in both cases.
                    // With null data, loadMenu3List draws nothing for column three.
                    onItemClickMenu1(0);

                    if (result == false) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.cfg_dlg_pwd_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // getFragmentManager() is null once the fragment is detached, so leaving
                        // the screen is skipped then.
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack();
                        }
                    } else {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.cfg_loading_completed),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    super.onPostExecute(result);
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a saving dialog, sends mConfigData on the thread pool, then reports the result and
     * leaves the screen. ConfigManager receives mConfigData exactly as it is when the task runs.
     */
    private void saveConfigurationToFTP() {

        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getResources().getString(R.string.cfg_saving));
                mProgressDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {

                // A negative return value means failure. Zero or more counts as success in
                // onPostExecute.
                int errno = ConfigManager.saveConfigurationToFTP(mConfigData, mFWVerBlackbox.modeltype);
                if (errno < 0) {
                    Log.e(LOG_TAG, "saveConfigurationToFTP errno =" + errno);
                }

                return errno;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // The result handling is posted to the fragment's view, so it runs on the UI
                // thread after any pending view work. Once the view is gone nothing is left to
                // update.
                if (getView() != null) getView().post(new Runnable() {

                    @Override
                    public void run() {

                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }

                        // On failure the screen pops once, back to where it was opened from. On
                        // success it pops twice and drops the Wi-Fi connection, like the format
                        // and password paths.
                        if (result < 0) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_err),
                                        Toast.LENGTH_SHORT).show();
                                // Pops only while an activity is attached. The success branch
                                // below pops whatever the activity state.
                                getFragmentManager().popBackStack();
                            }
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.cfg_save_ok),
                                        Toast.LENGTH_SHORT).show();
                            }

                            getFragmentManager().popBackStack();
                            getFragmentManager().popBackStack();

                            mWifiConnector.disConnectValidSSID();
                        }

                    }
                });

                super.onPostExecute(result);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
