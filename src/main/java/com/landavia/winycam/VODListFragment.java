/*
 * Lists the recordings a camera reports over HTTP, lets the user check entries, and then plays the
 * checked ones or downloads them over FTP. onCreateView wires the buttons and the three filter
 * boxes, then calls readHttpVodList. That method parses the list on a background task into a
 * separate adapter and copies it into the shown adapter on the UI thread. Play asks for a channel
 * and starts PlayerActivity with the checked paths, and its result code drives navigation in
 * onActivityResult. Download runs a background task that copies each checked file into the
 * download folder, waiting on an overwrite dialog when needed; loading, downloading and onDestroy
 * all share mProgressDialog.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import com.landavia.winycam.FileListAdapter.Item;

import kr.co.solvodor.widget.ImageCheckBox;
import kr.co.obsara.dashcam.R;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class VODListFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	private static final String LOG_TAG = VODListFragment.class.getSimpleName();
	/**
	 * Set only by the second constructor and null after the no-argument one, which is why
	 * onActivityResult checks it before calling back.
	 */
	private MenuFragment mParentFragment;
	private ListView mLvVodList;
	private Button mBtnPlay, mBtnDownload, mBtnBack;
	private FileListAdapter mVodListAdapter;
	/**
	 * One dialog shared by list loading and downloads; whoever finishes dismisses it and sets it
	 * back to null, and onDestroy clears any that are left.
	 */
	private ProgressDialog mProgressDialog;
	private ImageCheckBox mCbN, mCbE, mCbP;
	private FWManager mFWManager = FWManager.getInstance();
	/**
	 * Index of the channel picked in the play dialog; 0 and 1 match the order of the two items
	 * shown there.
	 */
	protected int select_video = 0; 
	public VODListFragment() {
	}
	public VODListFragment(MenuFragment parent){
		mParentFragment = parent;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vod_list, container, false);		
		mBtnPlay		= (Button)rootView.findViewById(R.id.btn_play);
		mBtnDownload	= (Button)rootView.findViewById(R.id.btn_download);
		mBtnPlay.setOnClickListener(this);
		mBtnDownload.setOnClickListener(this);
		
		mBtnBack	= (Button)rootView.findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);
		mCbN		= (ImageCheckBox)rootView.findViewById(R.id.cb_n);
		mCbE		= (ImageCheckBox)rootView.findViewById(R.id.cb_e);
		mCbP		= (ImageCheckBox)rootView.findViewById(R.id.cb_p);
		mCbN.setOnClickListener(this);
		// All three filters start checked, so the first load keeps every item whatever type
		// getType returns.
		mCbN.setCheck(true);
		mCbE.setOnClickListener(this);
		mCbE.setCheck(true);
		mCbP.setOnClickListener(this);
		mCbP.setCheck(true);
		mLvVodList		= (ListView)rootView.findViewById(R.id.lv_vodlist);
		mVodListAdapter = new FileListAdapter(getActivity());
		mLvVodList.setAdapter(mVodListAdapter);
		mLvVodList.setOnItemClickListener(this);
		mLvVodList.setOnItemLongClickListener(this);
		// The first load starts as soon as the adapter exists; readHttpVodList clears that
		// adapter, so it must be created first.
		readHttpVodList();
		return rootView;
	}
	
	
	/**
	 * The switch acts on the result code only. Code 1 leaves this list and opens the parent's live
	 * view. Code 3 leaves it and opens the parent's download view; without a parent both only
	 * leave. Code 4 pops two back-stack entries.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode){
			case 1:
				getFragmentManager().popBackStack();
				if (mParentFragment != null) mParentFragment.onClickBtnLiveView();
				break;
			case 3:
				getFragmentManager().popBackStack();
				if (mParentFragment != null) mParentFragment.onClickBtnDownloadView();
				break;
			case 4:
				getFragmentManager().popBackStack();
				getFragmentManager().popBackStack();
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_play:
				vodPlay();
				break;
			case R.id.btn_download:
				{
					// Counts the checked items only to decide whether to ask; with none checked a
					// toast is shown and no dialog opens.
					int check_count = 0;
					for (int i=0; i<mVodListAdapter.getCount(); ++i){
						Item item = (Item) mVodListAdapter.getItem(i);
						if (item.check){
							++check_count;
						}
					}
					if (check_count <= 0){
						Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
						return;
					} 
					Resources r = getResources();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					AlertDialog adlg = builder.create();
					adlg.setTitle(r.getString(R.string.vod_download_title));
					adlg.setMessage(r.getString(R.string.vod_download_msg));
					adlg.setButton(DialogInterface.BUTTON_POSITIVE, r.getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download task starts only on Yes; No just closes the dialog.
							vodDownload();
						}
					});
					adlg.setButton(DialogInterface.BUTTON_NEGATIVE, r.getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adlg.show();
				}
				break;
			case R.id.btn_back:
				getFragmentManager().popBackStack();
				break;
			case R.id.cb_n:
				// A filter tap does not filter in place but reloads the whole list from the
				// camera, which builds new items, so earlier check marks are dropped.
				mCbN.setCheck(mCbN.isChecked() ? false : true);
				readHttpVodList();
				break;
			case R.id.cb_e:
				mCbE.setCheck(mCbE.isChecked() ? false : true);
				readHttpVodList();
				break;
			case R.id.cb_p:
				mCbP.setCheck(mCbP.isChecked() ? false : true);
				readHttpVodList();
				break;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Item item = (Item)mVodListAdapter.getItem(position);
		// A single tap toggles only this item.
		item.check = !item.check;
		mVodListAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Item select_item = (Item)mVodListAdapter.getItem(position);
		// Every item gets the opposite of the pressed item's state, so a long press on a checked
		// item clears all and on an unchecked item checks all; returning true consumes the press,
		// so onItemClick does not also toggle it.
		boolean check = select_item.check;
		
		for (int i=0; i<mVodListAdapter.getCount(); ++i){
			Item list_item = (Item)mVodListAdapter.getItem(i);
			list_item.check = !check;
		}
		mVodListAdapter.notifyDataSetChanged();
		return true;
	}
	
	public void readHttpVodList(){
		// Clearing before the task runs empties the visible list at once while the camera is
		// queried.
		mVodListAdapter.clear();
		mVodListAdapter.notifyDataSetChanged();
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>(){
			// Filled on the worker thread; the list's own adapter changes only on the UI thread.
			private FileListAdapter mLoaded = new FileListAdapter(getActivity());
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A dialog that is still showing, for example after quick filter taps, is reused
				// instead of stacking a second one.
				if (mProgressDialog == null){
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setMessage(getResources().getString(R.string.loading));
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {				
				return readHttpURLVodList(mLoaded);
			}
			
			@Override
			protected void onPostExecute(Boolean result){
				// Items parsed before a failure are still in mLoaded, so a partial list is shown
				// along with the error toast.
				mVodListAdapter.clear();
				for (int i=0; i<mLoaded.getCount(); ++i){
					mVodListAdapter.add((Item) mLoaded.getItem(i));
				}
				mVodListAdapter.notifyDataSetChanged();
				try {
					if (result == false){
						Toast.makeText(getActivity(), getResources().getString(R.string.vod_load_err), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "readHttpVodList() Exception 1");
				}
				// Dismissal is posted to the view's queue; if the view is already gone the dialog
				// stays until onDestroy clears it.
				if (getView() != null){
					getView().post(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null){
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
						}
					});
				}
				super.onPostExecute(result);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private boolean readHttpURLVodList(FileListAdapter listAdapter){
		String str_url = "http://" + WinyCamGlobal.getInstance().getCameraAddress() + "/filelist.cgi?mmc";
		String play_path = "http://" + WinyCamGlobal.getInstance().getCameraAddress() + "/mmc";
		String ftp_path = "/";
		URL url;
		HttpURLConnection conn;
		InputStream inputStream;
		BufferedReader bufferedReader = null;
        String line = null;
		try{
			url = new URL(str_url);
			conn = (HttpURLConnection)url.openConnection();
			inputStream = conn.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			while((line = bufferedReader.readLine()) != null){
				line = line.trim();
				// Blank lines and lines starting with '<' or '.' are skipped, which drops markup
				// lines and dot entries; any other line counts as one file name.
				if (line.length() > 0 && line.charAt(0) != '<' && line.charAt(0) != '.'){
					line = line.replace("<br>", "");
					Item item = new Item();
					item.name = line;
					
					item.path = play_path + "/" + line;
					item.ftp_path = ftp_path + "/" + line;
					item.type = mFWManager.getType(item.name);
					switch(item.type){
						case N:
							// continue skips the item when the box for its type is unchecked; a
							// type outside these three cases has no filter and is always added.
							if (!mCbN.isChecked()) continue;
							break;
						case E:
							if (!mCbE.isChecked()) continue;
							break;
						case P:
							if (!mCbP.isChecked()) continue;
							break;
					}
					listAdapter.add(item);
				}
			}
			
		} catch (SocketException se){
			Log.e(LOG_TAG, "SocketException 1");
			return false;
		} catch (IOException ioe){
			Log.e(LOG_TAG, "IOException 1");
			return false;
		} finally{
			if (bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "IOException 2");
					// A return inside finally replaces the method's result, so a failed close
					// reports false even after a full read.
					return false;
				}
			}
		}
		// Sorting happens only on success, so a partial list keeps the order the camera sent.
		listAdapter.sortDESC();
		return true;
	}
	
	private void vodPlay(){
		Activity fa = getActivity();
		// Without an activity there is nothing to build the dialog on, so play does nothing.
		if (fa == null) return;
		
		String[] items = new String[] { getResources().getString(R.string.pl_channel_front), getResources().getString(R.string.pl_channel_back) };
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(fa);
		dlgBuilder.setTitle(getResources().getString(R.string.pl_select_channel));
		// The listener fires only when the choice changes, so select_video is set to the
		// preselected index 0 as the dialog opens.
		select_video = 0;
		dlgBuilder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				select_video = which;
			}
		});
		
		dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Collects the paths of checked items in list order and skips null paths; if none
				// are left, a toast replaces the player launch.
				int count = mVodListAdapter.getCount();
				if (count > 0){
					ArrayList<String> arrUrl = new ArrayList<String>();
					for (int i=0; i<count; ++i){
						Item item = (Item)mVodListAdapter.getItem(i);
						if (item.check){
							String url = item.path;
							if (url != null){
								arrUrl.add(url);
							}
						}
					}
					int selected_count = arrUrl.size();
					if (selected_count > 0){
						String[] strarrUrl = new String[selected_count];
						strarrUrl = arrUrl.toArray(strarrUrl);
						Intent intent = new Intent(getActivity(), PlayerActivity.class);
						intent.putExtra(PlayerActivity.EXTRA_SRC, strarrUrl);
						intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_VOD);
						intent.putExtra(PlayerActivity.EXTRA_CHANNEL, select_video);
						// Request code 0; onActivityResult ignores it and switches on the result
						// code PlayerActivity sets.
						startActivityForResult(intent, 0);
						select_video = 0;
					}
					else{
						Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dlgBuilder.show();
	}
	
	private void vodDownload(){
		AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>(){
			// The file being handled now; onProgressUpdate and the overwrite dialog read its name.
			private File mDstFile;
			// Set by the progress dialog's cancel and by the overwrite dialog; it is checked
			// before each file and after each read chunk.
			private boolean mbAbort;
			// Initialized with the task itself, so the overwrite dialog's buttons and the worker's
			// wait share one monitor.
			private Object mAsyncTaskThis = this;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setMessage(getResources().getString(R.string.downloading));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mbAbort = true;
					}
				});
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mbAbort = true;
					}
				});
				mProgressDialog.show();
			}
			@Override
			protected Integer doInBackground(Void... params) {
				// Takes a snapshot of the checked items once, so later taps on the list do not
				// change this batch.
				ArrayList<Item> selectedItemList = new ArrayList<Item>();
				int count = mVodListAdapter.getCount();
				for (int i=0; i<count; ++i){
					Item item = (Item) mVodListAdapter.getItem(i);
					if (item.check){
						selectedItemList.add(item);
					}
				}
				
				int selectedCount = selectedItemList.size();
				for (int i=0; i<selectedCount; ++i){
					Item item = selectedItemList.get(i);
					String ftp_path 	= item.ftp_path;
					String dest_path 	= WinyCamGlobal.DOWNLOAD_PATH + "/" + item.name;
					if (dest_path != null){
						mDstFile = new File(dest_path);
						// A two-value update tells onProgressUpdate to show the file counter in
						// its preparing state before any bytes arrive.
						publishProgress(i+1, selectedCount);
						// Names that resolve outside the download folder, such as "../x.avi", are
						// logged and skipped while the batch goes on.
						if (!isInsideFolder(new File(WinyCamGlobal.DOWNLOAD_PATH + "/"), mDstFile)){
							Log.e(LOG_TAG, "invalid file name skipped");
							continue;
						}
						// An existing file is replaced only after the user confirms; the dialog
						// must be built on the UI thread while this worker waits for its answer.
						if (mDstFile.exists()){
							Activity fa = getActivity();
							if (fa != null){
								fa.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
										builder.setTitle(getResources().getString(R.string.vod_download_title));
										String name = mDstFile.getName();
										builder.setMessage(getResources().getString(R.string.vod_dlg_overwrite_msg, name));
										builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mbAbort = false;
												synchronized(mAsyncTaskThis){
													mAsyncTaskThis.notify();
												}
											}
										});
										builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												mbAbort = true;
												synchronized(mAsyncTaskThis){
													mAsyncTaskThis.notify();
												}
											}
										});
										builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												mbAbort = true;
												synchronized(mAsyncTaskThis){
													mAsyncTaskThis.notify();
												}
											}
										});
										builder.show();
									}
								});
							}
							// block until the overwrite dialog answers
							synchronized (mAsyncTaskThis){
								try {
									// With no activity no dialog was posted, so the batch ends.
									if (fa != null) {
										mAsyncTaskThis.wait();
									} else {
										mbAbort = true;
									}
								} catch (InterruptedException e) {
									Log.e(LOG_TAG, "InterruptedException 1");
								}
							}
						}
						// An abort ends the whole batch with 1, not just the current file.
						if (mbAbort) return 1;
						File parentFile = mDstFile.getParentFile();
						if (parentFile != null && !parentFile.exists()){
							parentFile.mkdirs();
						}
						
						FTPClient ftpclient = new FTPClient();
						BufferedOutputStream filebos = null;
						InputStream ftpbis = null;
						boolean bLogin = false;
						
						try{
							ftpclient.connect(WinyCamGlobal.getInstance().getCameraAddress());
							// Logs in as anonymous with an empty password; the distinct negative
							// codes -11, -12 and -13 all lead to the failure toast.
							if (!ftpclient.login("anonymous", "")){
								Log.e(LOG_TAG, "login failed return -11");
								return -11;
							}
							if (!FTPReply.isPositiveCompletion(ftpclient.getReplyCode())){
								Log.e(LOG_TAG, "isPositiveCompletion return -12");
								return -12;
							}
							bLogin = true;
							ftpclient.enterLocalPassiveMode();
							// The listing must return exactly one regular file; its size becomes
							// the progress bar's maximum.
							FTPFile[] files = ftpclient.listFiles(ftp_path);
							long ftpfileSize = 0;
							if (files.length ==1 && files[0].isFile()){
	                            ftpfileSize = files[0].getSize();
	                        } else {
	                        	Log.e(LOG_TAG, "ftp file not found return -13");
	                            return -13;
	                        }
							filebos = new BufferedOutputStream(new FileOutputStream(mDstFile));
							ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
							ftpbis = ftpclient.retrieveFileStream(ftp_path);
							// Copies in 128 KiB chunks until read returns a negative count.
							byte buf[] = new byte[128*1024];
							int readedLen = 0;
							while(true){
								int len = ftpbis.read(buf);
								if (len < 0) break;
								if (mbAbort){
									Log.e(LOG_TAG, "Abort return 1");
									return 1;
								}
								// Progress is sent before the chunk is added, so for a 1 MiB file
								// the bar shows 0, 128, 256 … KB and lags one chunk behind.
								publishProgress(i+1, selectedCount, readedLen, (int)ftpfileSize);
								filebos.write(buf, 0, len);
								readedLen += len;
								try {
									// Sleeps 10 ms after each chunk; an interrupt stops the batch
									// with -1.
									Thread.sleep(10);
								} catch (InterruptedException e) {
									Log.e(LOG_TAG, "InterruptedException return -1");
									return -1;
								}
							}
						} catch(Exception e){
							Log.e(LOG_TAG, "Exception return -1");
							return -2;
						} finally{
							// commons-net needs the data stream closed and completePendingCommand
							// called to finish a retrieveFileStream transfer before logout.
							if (ftpbis != null){
								try {
									ftpbis.close();
									ftpclient.completePendingCommand();
								} catch (IOException e) {
									Log.e(LOG_TAG, "ftp data stream close Exception");
								}
							}
							if (filebos != null){
								try {
									filebos.close();
								} catch (IOException e) {
									Log.e(LOG_TAG, "Exception return -3");
									// These returns in finally replace any earlier return from the
									// try block, so a close or logout failure turns even a success
									// or an abort into a negative code.
									return -3;
								}
							}
							if (bLogin){
								try {
									ftpclient.logout();
								} catch (Exception e) {
									Log.e(LOG_TAG, "ftp log out Exception return -4");
									return -4;
								}
							}
							try {
								if (ftpclient.isConnected()) {
									ftpclient.disconnect();
								}
							} catch (Exception e) {
								Log.e(LOG_TAG, "Exception return -5");
								return -5;
							}
						}
						if (getActivity() != null){
							// Runs only after a file completes without a return, so the media
							// scanner learns of each downloaded file.
							getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mDstFile.getAbsolutePath())));
						}
					}
				}
				return 0;
			}
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Two values mean a new file is starting and four mean bytes are flowing; a
				// message with no bytes yet shows the preparing text in place of numbers.
				if (values.length <= 2){
					Resources r = getResources();
					mProgressDialog.setMessage(r.getString(R.string.vod_downloding) + " (" + values[0] + " / " + values[1] + ")" + "\n\n" + mDstFile.getName());
					mProgressDialog.setProgressNumberFormat(r.getString(R.string.vod_prepare_downloading));
				}
				else if (values.length >= 4){
					Resources r = getResources();
					mProgressDialog.setMessage(r.getString(R.string.vod_downloding) + " (" + values[0] + " / " + values[1] + ")" + "\n\n" + mDstFile.getName());
					mProgressDialog.setProgressNumberFormat("%1d KB / %2d KB");
					// Sizes are shown in KB; 262144 of 1048576 bytes sets progress 256 with a
					// maximum of 1024.
					mProgressDialog.setMax(values[3] / 1024);
					mProgressDialog.setProgress(values[2] / 1024);
				}
			}
			@Override
			protected void onPostExecute(Integer result) {
				mVodListAdapter.notifyDataSetChanged();
				// Negative codes show the failure toast and 1 shows the canceled toast; 0 finishes
				// without a toast.
				if (result < 0){
					if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
						}
					});
				}
				else if (result == 1){
					if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), getResources().getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
						}
					});
				}
				// The dialog is cleared only if it is still showing, so a dialog already dismissed
				// keeps its reference until onDestroy.
				if (mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				super.onPostExecute(result);

			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private static boolean isInsideFolder(File base, File file){
		try {
			String basePath = base.getCanonicalPath();
			// The trailing separator keeps a sibling folder such as "/dl2" from matching the base
			// "/dl".
			if (!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder, so that file is
			// skipped.
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		// A loading or download dialog that is still open is closed here, so it does not outlive
		// the fragment.
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}
}
