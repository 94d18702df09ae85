/*
 * Drives the start screen: its buttons lead to joining the camera over Wi-Fi, checking the newest
 * app and firmware versions, resetting the stored Wi-Fi password and opening the download list.
 * Connecting runs start_connect, then the Wi-Fi selection dialog, then sendTimeCommandAsync, and
 * on success the menu fragment replaces this one. The firmware path runs isNetworkAvailable, which
 * posts to handle_webserver_check, then checkFirmwareAsync, then goDownloadManager and a
 * completion receiver that moves the downloaded file into the firmware folder. The mDownloaing
 * flag is set when a download is accepted and cleared when it ends or cannot start; while it is
 * set, connecting and a new firmware check are blocked.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.solvodor.app.SimpleDialog;
import kr.co.solvodor.widget.ProgressView;
import kr.co.solvodor.widget.SimpleToast;
import kr.co.obsara.dashcam.R;

public class StartFragment extends Fragment implements View.OnClickListener {
	private final static String LOG_TAG = StartFragment.class.getSimpleName();

	/**
	 * Instance handed out by getInstance; created on the first call and kept in a static field, so
	 * later calls return the same fragment even though the constructor stays public.
	 */
	private static StartFragment mStartFragment = null;

	private View mRootView;
	private ProgressView mProgressView;
	private Button mBtnStart;
	private Button mBtnFWDownload;
	private Button mBtnResetPasswd;
	private Button mBtnVersion;
	private Button mBtnNewVersion;
	private Button mBtnDownloadView;
	/**
	 * Created on the first valid SSID and reused for later connections; also handed to the
	 * download list fragment when that list is first built.
	 */
	private MenuFragment mMenuFragment;
	private DownloadListFragment mDownloadListFragment;
	private ProgressDialog mPopupDialog;
	private ProgressDialog mProgressDialog;
	private SimpleToast mToast;
	private FWManager mFWManager;
	/**
	 * Command connection to the camera, created by the first time command and reused afterwards.
	 */
	private CommandSocket mSocket = null;

	private DownloadManager mDownloadManager;

	// ArrayList for a list of queued download{ids}
	private ArrayList<Long> mFWDownloadlist;
	/**
	 * Completion receiver for the current firmware download; it is registered on the application
	 * context, and is unregistered in onDestroy or when a new download replaces it.
	 */
	private BroadcastReceiver mOnCompleteFWDownload;
	private String mNewFWName;
	/**
	 * Final location of the firmware in the firmware folder; the downloaded file is renamed to
	 * this.
	 */
	private File mNewFWFile;
	/**
	 * Where DownloadManager writes the file: the public Downloads folder plus the server's file
	 * name.
	 */
	private File mTempFile;
	
	private LocationManager mLocationManager;

	private String mLocalAppVersion;

	/**
	 * Version string from the store lookup; stays null until that lookup returns a value.
	 */
	private String mLastestAppVersion;

	/**
	 * True from the moment the user accepts a firmware download until it fails to start or
	 * completes; while set, the start and firmware buttons only show a toast.
	 */
	private boolean mDownloaing;

	public StartFragment() {
		mFWManager = FWManager.getInstance();
		mSocket = null;
		mFWDownloadlist = new ArrayList<Long>();
		mNewFWName = null;
		mNewFWFile = null;
		mTempFile = null;
		mDownloaing = false;
		Log.d(LOG_TAG,"StartFragment constructor");
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static StartFragment getInstance() {

		if (mStartFragment== null) {
			mStartFragment= new StartFragment();
		}

		return mStartFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreateView");
		mRootView = inflater.inflate(R.layout.fragment_start, container,false);

		mBtnVersion = (Button) mRootView.findViewById(R.id.btn_version);
		mBtnVersion.setOnClickListener(this);

		mBtnNewVersion = (Button) mRootView.findViewById(R.id.btn_new_version);
		mBtnNewVersion.setOnClickListener(this);
		// Hidden until the store lookup in checkAppVersion reports a newer version.
		mBtnNewVersion.setVisibility(View.GONE);

		mBtnStart = (Button) mRootView.findViewById(R.id.btn_start);
		mBtnStart.setOnClickListener(this);

		mBtnFWDownload = (Button) mRootView.findViewById(R.id.btn_fw_download);
		mBtnFWDownload.setOnClickListener(this);

		mBtnResetPasswd = (Button) mRootView.findViewById(R.id.btn_reset_passwd);
		mBtnResetPasswd.setOnClickListener(this);

		mBtnDownloadView = (Button) mRootView.findViewById(R.id.btn_DownloadView);
		mBtnDownloadView.setOnClickListener(this);

		mToast = SimpleToast.getInstance(getActivity());

		// Both services come from the application-wide context rather than from the activity.
		mDownloadManager = (DownloadManager) WinyCamGlobal.getInstance().getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		mLocationManager = (LocationManager)WinyCamGlobal.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE);
		// Runs each time the view is built, so returning to this screen refreshes the version
		// label and the update button.
		checkAppVersion();

		return mRootView;
	}

	@Override
	public void onResume() {
		// Each time this screen comes back to the front, a live connection to the camera's Wi-Fi
		// is dropped.
		WifiConnector wifiConnector = new WifiConnector(getActivity());
		if(wifiConnector != null && wifiConnector.isValidConnected()){
			wifiConnector.disConnectValidSSID();
		}
		super.onResume();
	}

	/**
	 * Splits a dotted version into three integers, e.g. "2.5.31" gives major 2, minor 5,
	 * build_date 31; fewer than three parts or a non-numeric part throws, and any parts after the
	 * third are ignored.
	 */
	private FWVersion convertVersion(String version){
		String[] version_detail = version.split("\\.");
		FWVersion fwver = new FWVersion();
		fwver.major = Integer.parseInt(version_detail[0]);
		fwver.minor = Integer.parseInt(version_detail[1]);
		fwver.build_date =  Integer.parseInt(version_detail[2]);
		return fwver;
	}

	/**
	 * Shows the installed version on the version button at once, then looks up the store version
	 * on a background thread and shows or hides the update button from the UI thread.
	 */
	private void checkAppVersion(){
		try {			
			// versionName of this package; if the package is not found, the update button is
			// hidden and no lookup starts.
			mLocalAppVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			mBtnVersion.setText(getResources().getString(R.string.version) + " : " + mLocalAppVersion);			
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e(LOG_TAG,"checkAppVersion NameNotFoundException");
			mBtnNewVersion.setVisibility(View.GONE);
			return;
		}

		try {
			// The lookup may end after the user has left the screen, so it keeps its own activity.
			final Activity activity = getActivity();
			Thread thread = new Thread() {
				public void run() {
					mLastestAppVersion = MarketVersionChecker.getMarketVersion(activity.getPackageName());
					Log.d(LOG_TAG, "store_version:" + mLastestAppVersion + " local_version:" + mLocalAppVersion);
					// This file reads a negative versionCompair result as the first argument being
					// newer, so the button appears only when the store version is ahead of the
					// installed one; a null lookup hides it.
					if(mLastestAppVersion!=null && FWManager.getInstance().versionCompair(convertVersion(mLastestAppVersion), convertVersion(mLocalAppVersion)) < 0){
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								mBtnNewVersion.setText(activity.getResources().getString(R.string.update));
								mBtnNewVersion.setVisibility(View.VISIBLE);
							}
						});
					}else{
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								mBtnNewVersion.setVisibility(View.GONE);
							}
						});
					}
				}
			};
			thread.start();
		}catch (Exception e){
			Log.e(LOG_TAG,"checkAppVersionException");
			mBtnNewVersion.setVisibility(View.GONE);
			return;
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		if (mPopupDialog != null) {
			mPopupDialog.dismiss();
			mPopupDialog = null;
		}

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		if (mProgressView != null) {
			mProgressView.dismiss();
			mProgressView = null;
		}

		if (mOnCompleteFWDownload != null) {
			// Unregistered from the same application context it was registered on.
			WinyCamGlobal.getInstance().getContext().unregisterReceiver(mOnCompleteFWDownload);
			mOnCompleteFWDownload = null;
		}

		super.onDestroy();
	}
	
	/**
	 * Checks the conditions for joining the camera's Wi-Fi in order: on Android 6.0 and later
	 * location must be on, then Wi-Fi must be on. A failing check shows a dialog instead of going
	 * on, and only the Wi-Fi dialog continues to the network selection once the user agrees.
	 */
	private void start_connect(){

    	final WifiConnector wifiConnector = new WifiConnector(getActivity());
        // The location dialog takes priority and ends this call; after turning location on in
        // settings the user must press start again.
        boolean enabledGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Log.w(LOG_TAG, "GPS enabled :" + enabledGPS);
		if(WinyCamGlobal.isAfterMarshmallow() && !enabledGPS){
			Resources r = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			AlertDialog adlg = builder.create();
			adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
			adlg.setMessage(r.getString(R.string.wf_gps_on_msg));
			adlg.setButton(Dialog.BUTTON_POSITIVE,r.getString(R.string.yes),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
				}
			});
			adlg.setButton(Dialog.BUTTON_NEGATIVE,r.getString(R.string.no),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			adlg.show();
		}
		else if(!wifiConnector.isWifiEnabled()){
            Resources r = getResources();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            AlertDialog adlg = builder.create();
            adlg.setTitle(r.getString(R.string.wf_dlg_wifi_title));
            adlg.setMessage(r.getString(R.string.wf_dlg_enable_wifi_msg));
            adlg.setButton(Dialog.BUTTON_POSITIVE,r.getString(R.string.yes),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Wi-Fi is switched on and the selection dialog opens in the same tap.
                    wifiConnector.setWifiEnabled(true);
					openWifiSelectDialog();
                }
            });
            adlg.setButton(Dialog.BUTTON_NEGATIVE,r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            adlg.show();
        }else {
			openWifiSelectDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// Each button id maps to one case; unknown ids reach default and do nothing.
		switch (v.getId()) {
		case R.id.btn_start:
			if(mDownloaing) mToast.showToast(getResources().getString(R.string.fw_downloading));
			else start_connect();
			break;
		case R.id.btn_DownloadView:
			Log.i(LOG_TAG, "go Download List");			
			// Built once and reused on later taps, with whatever menu fragment exists at that
			// moment.
			if (mDownloadListFragment == null) mDownloadListFragment = new DownloadListFragment(mMenuFragment, 1);
			// Replaces the container and adds a back-stack entry, so back returns here;
			// commitAllowingStateLoss lets the swap go through even after the state has been
			// saved.
			getFragmentManager().beginTransaction().replace(R.id.container,mDownloadListFragment).addToBackStack(null).commitAllowingStateLoss();
			break;
		case R.id.btn_fw_download:
			if(mDownloaing)  mToast.showToast(getResources().getString(R.string.fw_downloading));
			else{
				mToast.showToast(getResources().getString(R.string.fw_chk_ver));
				// Asks whether the firmware server answers within 2000 ms; the answer arrives as
				// message 1 or 0 on handle_webserver_check.
				isNetworkAvailable(handle_webserver_check, 2000);
			}
			break;
		case R.id.btn_reset_passwd:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.cfg_dlg_pwd_reset));		
			builder.setMessage(getResources().getString(R.string.cfg_dlg_pwd_reset_passwd_msg) + getResources().getString(R.string.cfg_dlg_pwd_reset_passwd_msg_1, "00000000"));
			
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the phone's stored password preference is reset to the fixed default;
					// nothing is sent to the camera here.
					WinyCamGlobal.putStringPreference("WIFI_PASSWORD", "00000000");
					mToast.showToast(getResources().getString(R.string.cfg_dlg_pwd_reset_msg));
				}
			});

			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});		
			builder.show();		
			break;
		case R.id.btn_version:
				
			// A missing store version starts a fresh lookup; that lookup runs on its own thread,
			// so the test below may still see null.
			if(mLastestAppVersion == null) checkAppVersion();
			if(mLastestAppVersion == null){
				
				final WifiConnector wifiConnector = new WifiConnector(getActivity());
				// While the camera's network is connected, the dialog offers to drop it and repeat
				// the lookup one second later; otherwise the failure toast shows.
				if(wifiConnector.isValidConnected()){
				
					Resources r = getResources();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
					AlertDialog adlg = builder2.create();
					adlg.setTitle(r.getString(R.string.check_network));
					adlg.setMessage(r.getString(R.string.connected_dashcam) + "\n" + r.getString(R.string.wf_disconnect_wcbb_wifi));
					adlg.setButton(Dialog.BUTTON_POSITIVE,r.getString(R.string.yes),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							wifiConnector.disConnectValidSSID();
							// The check starts a second later, without holding up the screen.
							mRootView.postDelayed(new Runnable() {
								@Override
								public void run() {
									checkAppVersion();
								}
							}, 1000);
						}						
					});
					adlg.setButton(Dialog.BUTTON_NEGATIVE,r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adlg.show();
						
				}else{
					mToast.showToast(getResources().getString(R.string.new_version_fail));
				}				
			}else{
				// Same comparison as in checkAppVersion: negative means the store version is
				// newer.
				if(mLastestAppVersion!=null && FWManager.getInstance().versionCompair(convertVersion(mLastestAppVersion), convertVersion(mLocalAppVersion)) < 0){
					mToast.showToast(getResources().getString(R.string.new_version));
				}else{
					mToast.showToast(getResources().getString(R.string.latest_version));
				}
			}
			break;
		case R.id.btn_new_version:
			Log.i(LOG_TAG,"go update page" + mBtnNewVersion.getWindowVisibility());
			// Acts only when the button's window is visible, so taps while it is hidden do
			// nothing.
			if(mBtnNewVersion.getWindowVisibility() == View.VISIBLE){
				Log.i(LOG_TAG,"go update page");
				goUpdatePage();
			}
			break;
		default:
			break;
		}


	}

	/**
	 * Opens the store page URI in one fixed browser package; if no activity of that package
	 * resolves, it opens that browser's own store listing instead.
	 */
	public void goChrome(){
		String packageName = "com.android.chrome";
		Uri uri = Uri.parse(MarketVersionChecker.getUri(getActivity().getPackageName()));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "text/html");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setPackage(packageName);
		i.setData(uri);
		Log.i(LOG_TAG, "uri=" + uri);

		List<ResolveInfo> activitiesList = getActivity().getPackageManager().queryIntentActivities(i, -1);
		if (activitiesList.size() > 0) {
			startActivity(i);
		} else {
			Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
			playStoreIntent.setData(Uri.parse("market://details?id=" + packageName));
			playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(playStoreIntent);
		}
	}
	/**
	 * Asks which activities can view the store page as HTML and looks only at the first, because
	 * both branches leave the loop. A class name without "Browser" goes to goChrome; otherwise
	 * that activity is launched directly with the page. An empty list starts nothing.
	 */
	private void goUpdatePage() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		PackageManager packageManager = getActivity().getPackageManager();
		Uri uri = Uri.parse(MarketVersionChecker.getUri(getActivity().getPackageName()));
		browserIntent.setDataAndType(uri, "text/html");
		List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
		for(ResolveInfo ri : list){
			String activityName = ri.activityInfo.name;
			Log.i(LOG_TAG, "activityName=" + activityName);

			if(!activityName.contains("Browser")) {
				goChrome();
				break;
			}else{
				// Starts from the package's launch intent, then sets action, category, component
				// and data so the chosen activity opens the store page.
				browserIntent = packageManager.getLaunchIntentForPackage(ri.activityInfo.packageName);
				ComponentName comp = new ComponentName(ri.activityInfo.packageName,
						ri.activityInfo.name);
				browserIntent.setAction(Intent.ACTION_VIEW);
				browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				browserIntent.setComponent(comp);
				browserIntent.setData(uri);
				Log.i(LOG_TAG, "uri=" + uri);
				startActivityForResult(browserIntent, 0);
				break;
			}

		}
	}

	/**
	 * Shows the Wi-Fi selection dialog; on its next button a valid SSID leads to the time command
	 * and then the menu, while an invalid one closes the dialog with a toast.
	 */
	private void openWifiSelectDialog() {
		WifiSelectionDialog dlg = new WifiSelectionDialog(getActivity());
		dlg.setOnClickBtnNext(new WifiSelectionDialog.OnClickBtnNext() {
			@Override
			public void onClickBtnNext(final WifiSelectionDialog dlg, String ssid) {
				if(WinyCamGlobal.isValidSSID(ssid)) {
					// Created on the first valid connection and kept, so later connections return
					// to the same menu fragment.
					if (mMenuFragment == null) mMenuFragment = new MenuFragment();                						

					dlg.dismiss();
					Log.w(LOG_TAG,"openWifiSelectDialog() ssid=" + ssid);

					try {					
				
						// The menu opens only if the time command succeeds; this Runnable is run
						// from onPostExecute on the UI thread.
						sendTimeCommandAsync(new Runnable() {
							@Override
							public void run() {
								try {
									// Waits 200 ms on the UI thread before swapping fragments.
									Thread.sleep(200);
								} catch (InterruptedException e) {
									Log.e(LOG_TAG,"openWifiSelectDialog InterruptedException");
								}
								getFragmentManager().beginTransaction().replace(R.id.container,mMenuFragment).addToBackStack(null).commitAllowingStateLoss();
							}
						});
					} catch (Exception e) {
						// Catches only failures in starting the task; errors during the command
						// are reported by sendTimeCommandAsync's own dialog.
						Log.e(LOG_TAG, "exception in connecting.");
						mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi)); 
						dlg.dismiss();
					}
				} 
				else{
					Log.e(LOG_TAG, "inValid SSID.");
					mToast.showToast(getResources().getString(R.string.wf_choose_wcbb_wifi));
					dlg.dismiss();
				}
			}
		});
		dlg.show();
	}
	
	/**
	 * Receives the reachability result from isNetworkAvailable: 1 goes straight to the firmware
	 * check, while any other value either offers to leave the camera network and retry one second
	 * later or shows the failure toast.
	 */
	Handler handle_webserver_check = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
				if (msg.what == 1) {
					if (mPopupDialog != null) mPopupDialog.dismiss();
					checkFirmwareAsync();                					
				}
				else{
					// The fragment may have left its activity by the time the message arrives;
					// then nothing is shown.
					if (getActivity() != null){
						final WifiConnector wifiConnector = new WifiConnector(getActivity());
						if(wifiConnector.isValidConnected() ){
							Resources r = getResources();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            AlertDialog adlg = builder.create();
                            adlg.setTitle(r.getString(R.string.check_network));
                            adlg.setMessage(r.getString(R.string.connected_dashcam) + "\n" + r.getString(R.string.wf_disconnect_wcbb_wifi));
                            adlg.setButton(Dialog.BUTTON_POSITIVE,r.getString(R.string.yes),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    wifiConnector.disConnectValidSSID();
                                    // The check starts a second later, without holding up the screen.
                                    mRootView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            checkFirmwareAsync();
                                        }
                                    }, 1000);
                                }
                            });
                            adlg.setButton(Dialog.BUTTON_NEGATIVE,r.getString(R.string.cancel),new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            adlg.show();                																				
						}else {
							Toast.makeText(getActivity(),getResources().getString(R.string.fw_chk_ver_fail), Toast.LENGTH_LONG).show();
						}
						// Dismissed on either outcome; the field keeps its reference until
						// onDestroy.
						if (mPopupDialog != null) {
							mPopupDialog.dismiss();
						}
					}
				}
			}
	};

	/**
	 * Two threads work together: the inner one makes one GET to the firmware info URL and sets
	 * responded on HTTP 200, while the outer one polls that flag every 100 ms until timeout. With
	 * timeout 2000 there are at most 20 sleeps; if the flag is still false afterwards, message 0
	 * is sent, otherwise 1. The connect and read timeouts also use timeout, so the request gives
	 * up on its own as well.
	 */
	public void isNetworkAvailable(final Handler handler, final int timeout) {

		// sends message '0' (not reachable) or '1' (reachable) to 'handler'
		// once the server answers or the 'timeout' (in milliseconds) has passed

		new Thread() {
			// volatile so the polling thread sees the inner thread's write.
			private volatile boolean responded = false;
			@Override
			public void run() {

				// set 'responded' to TRUE if the firmware info server answers with HTTP 200
				new Thread() {
					@Override
					public void run() {
						HttpURLConnection urlc;
						URL url;
						try {
							url = new URL(WinyCamGlobal.getInstance().getServerInfoURL());
							Log.i(LOG_TAG,"fw info url=" + url);
			        		urlc = (HttpURLConnection) url.openConnection();
			        		urlc.setRequestMethod("GET");
			        		urlc.setConnectTimeout(timeout);
			        		urlc.setReadTimeout(timeout);
			        		// Any other status, or an exception, leaves responded false.
			        		if(urlc.getResponseCode()==200)
								responded = true;
			        		urlc.disconnect();
						} catch (MalformedURLException e) {
							Log.e(LOG_TAG,"isNetworkAvailable MalformedURLException");
						} catch (IOException e) {
							Log.e(LOG_TAG,"isNetworkAvailable IOException");
						}
						
					}
				}.start();

				try {
					int waited = 0;
					// waited grows only while no answer has come; an answer ends the loop at the
					// next check, within about 100 ms.
					while(!responded && (waited < timeout)) {
						sleep(100);
						if(!responded ) {
							waited += 100;
						}
					}
				}
				catch(InterruptedException e) {} // do nothing
				finally {
					// finally sends exactly one message, even if the sleep is interrupted.
					if(!responded) { handler.sendEmptyMessage(0); }
					else { handler.sendEmptyMessage(1); }
				}
			}
		}.start();
	}
	
	/**
	 * Fetches the downloaded and the server firmware info in the background and maps them to a
	 * result: 0 for a newer server version to download, 1 when the latest is already here, 2 when
	 * mbCancel is set, -1 when the server info is incomplete. onPostExecute turns 0 into a
	 * confirmation dialog that starts the download.
	 */
	private void checkFirmwareAsync() {
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
			private boolean mbCancel;
			private FWInfo mServerFWInfo;

			@Override			
			protected void onPreExecute() {
				super.onPreExecute();				
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int rtn;
				// The result is shown two seconds after the check starts; the wait runs here, off
				// the UI thread.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG,"checkFirmwareAsync IOException");
				}
				FWInfo my_fw_info = mFWManager.getDownloadedFWInfo();
				mServerFWInfo = mFWManager.getServerFWInfo();
				// Server info needs both a version and a file name; otherwise the result is -1.
				if(mServerFWInfo != null && mServerFWInfo.fw_ver != null &&  mServerFWInfo.fw_filename != null){
					// Without complete local info the download is offered whatever the versions
					// are.
					if(my_fw_info != null && my_fw_info.fw_ver != null &&  my_fw_info.fw_filename != null){
						rtn = mFWManager.versionCompair(my_fw_info.fw_ver, mServerFWInfo.fw_ver);
						// Under the reading used in this file, a result of 0 or below means the
						// local copy is as new as the server's or newer, so no download is
						// offered.
						if(rtn <= 0){
							Log.i(LOG_TAG,"The latest fw has been received already.\nmy ver:" + my_fw_info.fw_ver + ", server ver:" + mServerFWInfo.fw_ver);
							return 1;
						}
					}else Log.i(LOG_TAG,"need to download new fw.");
					return mbCancel ? 2 : 0;
				}
				Log.e(LOG_TAG,"no downloaded fw.");
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (!mbCancel) {
					// Closes a progress dialog if one is showing.
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					if (result == 0) {
						SimpleDialog.showAlertDialog(getActivity(), getResources()
								.getString(R.string.fw_dlg_download_ready_title),
								getResources().getString(R.string.fw_dlg_download_ready_msg, mServerFWInfo.fw_ver.toString()),
								SimpleDialog.BtnMode.YES_NO,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								if(mServerFWInfo != null ){
									// Set before the download starts; goDownloadManager clears it
									// again on any early return.
									mDownloaing = true;
									goDownloadManager(mServerFWInfo);
								}
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
							}
						});
					} else if(result ==1){
						Toast.makeText(getActivity(), getResources().getString(R.string.fw_last_version_exist), Toast.LENGTH_LONG).show();
					} else if (result == 2) {
						// cancelled, nothing to show
					} else if (result < 0) {
						Toast.makeText(getActivity(),getResources().getString(R.string.fw_chk_ver_fail), Toast.LENGTH_LONG).show();
					}
					super.onPostExecute(result);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Prepares the download folder, checks the server file name, removes an earlier copy in
	 * Downloads, then queues the file with DownloadManager and registers the completion receiver.
	 * The file lands in the public Downloads folder and is moved to the firmware folder only when
	 * the completion broadcast arrives.
	 */
	private void goDownloadManager(FWInfo server_fw_info){

		String download_path = server_fw_info.fw_download_uri;
		File destDir = new File(WinyCamGlobal.DOWNLOAD_PATH);
		
		Log.i(LOG_TAG,"Server FW:" + download_path);
		
		// If the folder cannot be made, the flag is cleared and nothing is queued.
		if (destDir != null && !destDir.exists()) {
			destDir.mkdirs();
			if (!destDir.isDirectory()){
				Log.e(LOG_TAG, destDir + " mkdirs failed");                							
				mDownloaing = false;
				return;
			}
			Log.i(LOG_TAG,"mkdirs success");
		}
		
		// The server name becomes part of two file paths, so it must be a bare name: "fw.bin"
		// passes, while "a/fw.bin" or "../fw.bin" fail because File.getName keeps only the last
		// part.
		if (!isPlainFileName(server_fw_info.fw_filename)) {
			Log.e(LOG_TAG, "invalid fw file name: " + server_fw_info.fw_filename);
			mDownloaing = false;
			return;
		}
		mNewFWName = server_fw_info.fw_filename;
		mNewFWFile = new File(WinyCamGlobal.getFirmwarePath(), mNewFWName);
		mTempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + mNewFWName);
		// An earlier file at this path is deleted first; the completion step renames whatever is
		// at mTempFile.
		if (mTempFile.exists()){
			boolean ret = mTempFile.delete();
			Log.e(LOG_TAG, "downloaded aleady! " + mTempFile + ", so deleted ret=" + ret);
		}
		Log.i(LOG_TAG, "start download " + mNewFWName + " from server by DownloadManager.");
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download_path));
		// Allowed over Wi-Fi and mobile data, but not while roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle(getResources().getString(R.string.downloading));
		request.setDescription(mNewFWName);
		request.setVisibleInDownloadsUi(true);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, mNewFWName);
		// The returned id goes into the list that the receiver empties.
		long refid = mDownloadManager.enqueue(request);
		mFWDownloadlist.add(refid);
		
		mToast.showToast(getResources().getString(R.string.fw_download_start));
		
		registerReceiverFWDownload();
	}

	/**
	 * True only for a non-empty name that is not "." or ".." and has no directory part; null gives
	 * false.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.equals(new File(name).getName());
	}

	/**
	 * Registers for DownloadManager's completion broadcast; each broadcast removes its id from the
	 * list, and the firmware handling runs only once that list is empty.
	 */
	private void registerReceiverFWDownload(){
		// The previous download's receiver goes, so that only this one handles the completion.
		if (mOnCompleteFWDownload != null) {
			WinyCamGlobal.getInstance().getContext().unregisterReceiver(mOnCompleteFWDownload);
		}
		mOnCompleteFWDownload = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {

				// -1 when the extra is absent; removing it then changes nothing.
				long referenceId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Fixed id, so each success notice replaces the last one and the cancel below
				// targets the same notice.
				int notiId = 405;

				// The long is boxed, so this removes by value, not by index.
				mFWDownloadlist.remove(referenceId);
				// Handling waits until every queued firmware download has reported; with a single
				// download, that is its own completion.
				if (mFWDownloadlist.isEmpty()) {
					NotificationCompat.Builder mBuilder =
							new NotificationCompat.Builder(WinyCamGlobal.getInstance().getContext())
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getResources().getString(R.string.fw_download_succeed))
					.setContentText(mNewFWName);
					NotificationManager notificationManager =
							(NotificationManager) WinyCamGlobal.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(notiId, mBuilder.build());
					ArrayList<String> scanTargets = new ArrayList<String>();
					
					try {
						/*
						 *  delete all files in the firmware directory and add them to the scan targets
						 */
						File fwDir = new File(WinyCamGlobal.getFirmwarePath());
						// Every file already in the firmware folder is deleted so that only the
						// new firmware remains; the deleted paths go to the media scanner so its
						// index drops them.
						File[] fwlist = fwDir.listFiles();
						for(File f : fwlist){
							f.delete();
							scanTargets.add(f.getAbsolutePath());
						}
						
						Log.i(LOG_TAG, "onReceive tempfile name: " + mTempFile + "\nsize:"+ mTempFile.length() +"B\npath:"+mTempFile.getAbsolutePath());
						// Moves the download into the firmware folder; renameTo returns false, for
						// example, when the source is missing or lies on another storage volume,
						// which leads to the error log.
						boolean checkRename = mTempFile.renameTo(mNewFWFile);
						Thread.sleep(300);
						if(checkRename){
							Log.i(LOG_TAG, "mNewFWName : " + mNewFWName + "(" + mNewFWFile.length() + "B)");
							scanTargets.add(mNewFWFile.getAbsolutePath());
							// The scan covers both the deleted paths and the new file so the media
							// index matches the folder.
							String[] scanPaths = new String[scanTargets.size()];
							scanPaths = scanTargets.toArray(scanPaths);
							Context ctx = getView().getContext();
							MediaScannerConnection.scanFile(ctx, scanPaths, null, new MediaScannerConnection.OnScanCompletedListener(){
								@Override
								public void onScanCompleted(String path, Uri uri) {
									Log.i(LOG_TAG, "MediaScannerConnection onScanComplete : " + path);
								}});
						}else{
							Log.e(LOG_TAG, "Failed " + mTempFile + " rename to " + mNewFWFile + "!!!");
						}
						Log.i(LOG_TAG, "Notification canceled");
					} catch (Exception e) {						
						Log.e(LOG_TAG, "[exception] Failed " + mTempFile + " rename to " + mNewFWFile + "!!!");						
						Log.e(LOG_TAG,"registerReceiverFWDownload Exception");
					}
					// Success is judged by whether the firmware file now exists, not by the rename
					// result.
					if (mNewFWFile.exists()){
						mToast.showToast(getResources().getString(R.string.fw_download_succeed));
					}	else mToast.showToast(getResources().getString(R.string.fw_download_failed));
					// The success notice stays; it is withdrawn only when the file did not arrive.
					if (!mNewFWFile.exists()) notificationManager.cancel(notiId);
					// Cleared only here, after all queued downloads have completed.
					mDownloaing = false;
				}
			}
		};

		WinyCamGlobal.getInstance().getContext().registerReceiver(mOnCompleteFWDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	/**
	 * Shows a connecting view, sends the time command over the command socket in the background,
	 * stores the reported firmware and model details, then runs onOK on success or offers a retry
	 * dialog on failure.
	 */
	private void sendTimeCommandAsync(final Runnable onOK) {
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {

				if (mProgressView!= null) {
					mProgressView.dismiss();
					mProgressView= null;
				}

				// The progress view is placed on this fragment's root layout.
				mProgressView= new ProgressView(getActivity(), (ViewGroup) mRootView);
				mProgressView.setMessage(getResources().getString(R.string.connecting));
				mProgressView.show();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (mSocket == null) {
					mSocket = new CommandSocket();
					if (mSocket== null) {
						Log.e(LOG_TAG,"doInBackground sendTimeCmd mSocket == null");
						return -1;
					}
				}
				FWVersion fwver;
				try {
					// A null result and an IOException both map to -1.
					fwver = mSocket.sendTimeCmd();
				} catch (IOException e) {
					Log.e(LOG_TAG,"doInBackground sendTimeCmd IOException");
					return -1;
				}
				if ( fwver == null) {
					return -1;
				} else {
					// Saves the connected firmware and model type, plus the model and project
					// names when present, before onOK opens the menu.
					mFWManager.setConnectedFW(fwver);
					WinyCamGlobal.putIntPreference("ModelType", fwver.modeltype);
					if(fwver.modelName!=null) WinyCamGlobal.putStringPreference("ModelName", fwver.modelName);
					if(fwver.projectName!=null) WinyCamGlobal.putStringPreference("ProjectName", fwver.projectName);

				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {				
				if (mProgressView!= null) {
					mProgressView.dismiss();
					mProgressView= null;
				}
				
				// 0 runs onOK on the UI thread; a negative result shows a dialog whose yes button
				// restarts start_connect from the GPS and Wi-Fi checks.
				if (result.intValue() == 0) {
					if (onOK!= null) onOK.run();
				} else if (result.intValue() < 0) {
					 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				        AlertDialog adlg = builder.create();
				        try {
				        adlg.setMessage(getResources().getString(R.string.tc_fail));
				        adlg.setButton(Dialog.BUTTON_POSITIVE,getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	start_connect();
				            }
				        });
				        adlg.setButton(Dialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int which) {}
				        });
				         adlg.show();}
				        catch(Exception e ){
			        		Log.d(LOG_TAG,"############ exception");

				        	if(adlg !=null) adlg.dismiss();
							Log.e(LOG_TAG,"sendTimeCommandAsync Exception");
			        	}				
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
