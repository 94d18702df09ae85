/*
 * Lists the .avi files found in WinyCamGlobal.DOWNLOAD_PATH and lets the user check rows, then
 * either play the checked files in PlayerActivity on a chosen channel or delete them.
 * readDownloadList scans the directory on a worker thread, keeps each file whose type from
 * FWManager is allowed by the three image check boxes, and swaps the adapter contents on the UI
 * thread. Deleting removes the checked files, asks the media scanner to rescan their paths, and
 * reloads the list when the shared mScan_count counter reaches zero. Result codes coming back from
 * the player are handed on to the parent MenuFragment.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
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

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kr.co.solvodor.widget.ImageCheckBox;
import kr.co.obsara.dashcam.R;

public class DownloadListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener{
    private static final String LOG_TAG = DownloadListFragment.class.getSimpleName();

    private Button mBtnPlay;
    private Button mBtnDelete;
    private Button mBtnBack;

    private ListView mLvDownloadList;
    /**
     * Holds the rows; selection lives in each Item's check flag, not in the ListView, so every
     * action reads the checks back from here.
     */
    private FileListAdapter mDownloadListAdapter;

    private ImageCheckBox mCbN;
    private ImageCheckBox mCbE;
    private ImageCheckBox mCbP;

    /**
     * Used here only to classify a file name in the worker scan.
     */
    private FWManager mFWManager = FWManager.getInstance();
    /**
     * Channel index from the play dialog: 0 for the first entry, 1 for the second. It is sent to
     * the player as EXTRA_CHANNEL.
     */
    protected int select_video = 0;
    /**
     * Number of media-scan callbacks still pending from the last delete; each onScanCompleted
     * decrements it, and the list reloads when it falls to zero or below.
     */
    private int mScan_count;
    /**
     * Passed unchanged to PlayerActivity as EXTRA_NOT_CONNECTED; it stays 0 unless the
     * two-argument constructor is used.
     */
    private int mNotConnected = 0;
    private MenuFragment mParentFragment;

    public DownloadListFragment(){
    }

    /**
     * Only the constructors that take a parent set mParentFragment; without it onActivityResult
     * only pops this screen for result codes 1 and 2.
     */
    public DownloadListFragment(MenuFragment parent) {
        mParentFragment = parent;
    }

    /**
     * Same as the one-argument constructor, and also stores the flag that is forwarded to the
     * player.
     */
    public DownloadListFragment(MenuFragment parent, int notConnected) {
        mParentFragment = parent;
        mNotConnected = notConnected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_download_list, container, false);

        mBtnPlay = (Button) rootView.findViewById(R.id.btn_play);
        mBtnDelete = (Button) rootView.findViewById(R.id.btn_delete);
        mBtnBack = (Button) rootView.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);

        mCbN = (ImageCheckBox)rootView.findViewById(R.id.cb_n);
        mCbE = (ImageCheckBox)rootView.findViewById(R.id.cb_e);
        mCbP = (ImageCheckBox)rootView.findViewById(R.id.cb_p);

        mCbN.setOnClickListener(this);
        // All three filters start checked, so the first load shows files of every type.
        mCbN.setCheck(true);
        mCbE.setOnClickListener(this);
        mCbE.setCheck(true);
        mCbP.setOnClickListener(this);
        mCbP.setCheck(true);

        mLvDownloadList = (ListView)rootView.findViewById(R.id.lv_downloadlist);
        mDownloadListAdapter = new FileListAdapter(getActivity());
        mLvDownloadList.setAdapter(mDownloadListAdapter);
        mLvDownloadList.setOnItemClickListener(this);
        mLvDownloadList.setOnItemLongClickListener(this);

        // The load is asynchronous, so the view is returned with an empty list that fills in
        // later.
        readDownloadList();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode. Codes 1 and 2 pop this screen before asking the
        // parent to open a view; any other code, including RESULT_OK (-1) and RESULT_CANCELED (0),
        // leaves the list on screen.
        switch (resultCode) {
            case 1:
                //open live view
                getFragmentManager().popBackStack();
                if (mParentFragment != null) mParentFragment.onClickBtnLiveView();
                break;
            case 2:
                //open vod
                getFragmentManager().popBackStack();
                if (mParentFragment != null) mParentFragment.onClickBtnVODView();
                break;
        }
    }

    /**
     * Walks the adapter in display order and collects the path of each checked item, skipping null
     * paths. Each call builds a fresh list, which is empty when nothing is checked.
     */
    private ArrayList<String> getCheckedPaths(){
        String path;
        ArrayList<String> arrUrl = new ArrayList<>();
        for (int i = 0; i < mDownloadListAdapter.getCount(); i++) {
            FileListAdapter.Item item = (FileListAdapter.Item) mDownloadListAdapter.getItem(i);
            if (item.check) {
                if((path = item.path) != null) {
                    arrUrl.add(path);
                }
            }
        }
        return arrUrl;
    }

    @Override
    public void onClick(View v) {
        // The three buttons and the three filter check boxes all share this listener and are told
        // apart by view id.
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_play:
                // Both checks show a toast and stop before any dialog opens, first when the list
                // is empty and then when no row is checked.
                if(mDownloadListAdapter.getCount() <=0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_item), Toast.LENGTH_SHORT).show();
                    break;
                }
                if(getCheckedPaths().size() <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
                    break;
                }

                Activity activity = getActivity();
                // getActivity() is null once the fragment is detached; in that case the click does
                // nothing.
                if (activity != null) {
                    final String item[] = {getResources().getString(R.string.pl_channel_front), getResources().getString(R.string.pl_channel_back)};
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
                    dlgBuilder.setTitle(getResources().getString(R.string.pl_select_channel));
                    // Index 0 is preselected, so select_video is set to 0 as the dialog opens. It
                    // only changes when the user taps a channel.
                    select_video = 0;
                    dlgBuilder.setSingleChoiceItems(item, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whitch) {
                            select_video = whitch;
                        }
                    });
                    dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whitch) {
                                    // The checked paths are recomputed when OK is pressed rather
                                    // than captured when the dialog opened.
                                    if(mDownloadListAdapter.getCount() > 0 && getCheckedPaths().size() > 0) {
                                        String strarrUrl[] = new String[getCheckedPaths().size()];

                                        // toArray fills the presized array in place; its size
                                        // comes from a separate call over the same unchanged
                                        // checks, so it fits exactly.
                                        strarrUrl = getCheckedPaths().toArray(strarrUrl);

                                        Intent intent = new Intent(getActivity(), PlayerActivity.class);
                                        intent.putExtra(PlayerActivity.EXTRA_SRC, strarrUrl);
                                        intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_DOWNLOAD);
                                        intent.putExtra(PlayerActivity.EXTRA_CHANNEL, select_video);

                                        intent.putExtra(PlayerActivity.EXTRA_NOT_CONNECTED, mNotConnected);
                                        // Request code 0 is the only one used; the player's answer
                                        // arrives in onActivityResult, which acts on the result
                                        // code alone.
                                        startActivityForResult(intent, 0);
                                        // Reset so the next dialog starts from the first channel
                                        // even if this one was left on the second.
                                        select_video = 0;
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                    );
                    dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whitch) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    dlgBuilder.show();
                }
                break;
            case R.id.btn_delete:
                if(mDownloadListAdapter.getCount() <=0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_item), Toast.LENGTH_SHORT).show();
                    break;
                }
                if(getCheckedPaths().size() <= 0) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.list_not_selected), Toast.LENGTH_SHORT).show();
                    break;
                }

                Log.i(LOG_TAG, "selected file count = "+getCheckedPaths().size()+" to delete.");

                final Resources resources = this.getResources();
                // The dialog is created first and then given its title, message and buttons
                // directly, instead of through the builder.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                AlertDialog adlg = builder.create();
                adlg.setTitle(resources.getString(R.string.dl_delete_title));
                adlg.setMessage(resources.getString(R.string.dl_delete_msg));
                adlg.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file;
                        String path;

                        // count counts every checked row, while arr_delete_files holds only the
                        // rows whose path was passed to delete, so the toast reports the second
                        // number.
                        int count = 0;
                        ArrayList<String> arr_delete_files = new ArrayList<>();
                        for(int i = 0; i < mDownloadListAdapter.getCount(); i++) {
                            FileListAdapter.Item item = (FileListAdapter.Item)mDownloadListAdapter.getItem(i);
                            if(item.check) {
                                count++;
                                if((path = item.path) != null) {
                                    file = new File(path);
                                    file.delete();

                                    // The absolute path is what gets rescanned, so the media store
                                    // drops its entry for the removed file.
                                    String delete_path = file.getAbsolutePath();
                                    arr_delete_files.add(delete_path);
                                }
                            }
                        }
                        Log.i(LOG_TAG, "deleted file count = "+count);
                        // 삭제된 파일 스케닝
                        int delete_count = arr_delete_files.size();
                        // Set before scanFile so each callback counts down from the number of
                        // paths; with three deleted files the counter goes 3, 2, 1, 0 and the
                        // reload runs on the third callback.
                        mScan_count = delete_count;
                        Toast.makeText(DownloadListFragment.this.getActivity(), getResources().getString(R.string.dl_num_files_deleted, delete_count), Toast.LENGTH_SHORT).show();
                        String[] delete_files = new String[delete_count];
                        delete_files = arr_delete_files.toArray(delete_files);
                        // A null MIME type array lets the scanner infer types from the extensions.
                        // The completion callback can run off the UI thread, which is why the
                        // reload is posted through runOnUiThread.
                        MediaScannerConnection.scanFile(DownloadListFragment.this.getActivity(), delete_files, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                mScan_count--;
                                Log.d(LOG_TAG, "scan_count=" + mScan_count);
                                if (mScan_count <= 0) {
                                    // If the fragment was detached before the scans finished,
                                    // there is no activity and the list is not reloaded.
                                    if(DownloadListFragment.this.getActivity() != null) {
                                        DownloadListFragment.this.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.d(LOG_TAG, "scan completed, load list.");
                                                readDownloadList();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
                // The empty listener still adds the No button; pressing it just dismisses the
                // dialog.
                adlg.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                adlg.show();
                break;
            case R.id.cb_n:
                // Each toggle reloads from disk. The reload builds new Item objects, so check
                // marks on the old rows are not carried over.
                mCbN.setCheck(!mCbN.isChecked());
                readDownloadList();
                break;
            case R.id.cb_e:
                mCbE.setCheck(!mCbE.isChecked());
                readDownloadList();
                break;
            case R.id.cb_p:
                mCbP.setCheck(!mCbP.isChecked());
                readDownloadList();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the tapped row's check, then notifies the adapter so the row redraws with its new
        // state.
        FileListAdapter.Item item = (FileListAdapter.Item)mDownloadListAdapter.getItem(position);

        item.check = !item.check;

        mDownloadListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // set every item to the opposite of the pressed item's check state
        FileListAdapter.Item select_item = (FileListAdapter.Item)mDownloadListAdapter.getItem(position);

        // Captured before the loop so the pressed row flips along with the rest; pressing an
        // unchecked row checks every row, and pressing a checked row unchecks them all.
        boolean check = select_item.check;

        for (int i = 0; i < mDownloadListAdapter.getCount(); i++) {
            FileListAdapter.Item list_item = (FileListAdapter.Item)mDownloadListAdapter.getItem(i);
            list_item.check = !check;
        }
        mDownloadListAdapter.notifyDataSetChanged();

        // Returning true consumes the long press, so onItemClick does not also toggle the pressed
        // row.
        return true;
    }

    /**
     * Each call starts an independent AsyncTask. Overlapping calls, for example fast filter taps,
     * can finish in any order, and whichever finishes last sets the list.
     */
    public void readDownloadList() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            // Filled on the worker thread; the adapter itself changes only on the UI thread.
            private ArrayList<FileListAdapter.Item> mItems;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }


            @Override
            protected Boolean doInBackground(Void... params) {
                // When the directory is missing, mItems stays null and the existing rows are kept.
                File fpath = new File(WinyCamGlobal.DOWNLOAD_PATH);
                if (fpath.exists()) {
                    File[] array_files = readDir(fpath);
                    if(array_files != null) {
                        int cnt_inf = 0;
                        int cnt_evt = 0;
                        int cnt_moe = 0;

                        mItems = new ArrayList<>();
                        for (int i = 0; i < array_files.length; i++) {
                            FileListAdapter.Item item = new FileListAdapter.Item();

                            item.name = array_files[i].getName();
                            item.path = array_files[i].getAbsolutePath();
                            // Only the three matched types are filtered; any other type value
                            // falls out of the switch and is always added.
                            switch (mFWManager.getType(item.name)) {
                                case N:
                                    // The check box state is read from the worker thread; continue
                                    // skips the file without adding it or counting it.
                                    if (!mCbN.isChecked())
                                        continue;
                                    cnt_inf++;
                                    break;
                                case E:
                                    if (!mCbE.isChecked())
                                        continue;
                                    cnt_evt++;
                                    break;
                                case P:
                                    if (!mCbP.isChecked())
                                        continue;
                                    cnt_moe++;
                                    break;
                            }
                            mItems.add(item);
                        }

                        // The first number is every .avi file found; the three in brackets count
                        // only files kept under each filter.
                        Log.i(LOG_TAG, "count : " + array_files.length + " ( " + cnt_inf + " / " + cnt_evt + " / " + cnt_moe + " ) ");
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                Log.i(LOG_TAG, "reload " + result + " list : " + mDownloadListAdapter.getCount());
                if (!this.isCancelled()) {
                    // mItems is null only when the directory is missing or could not be listed;
                    // then the adapter is not cleared and only a redraw is requested.
                    if (mItems != null) {
                        mDownloadListAdapter.clear();
                        for (FileListAdapter.Item item : mItems) {
                            mDownloadListAdapter.add(item);
                        }
                    }
                    mDownloadListAdapter.notifyDataSetChanged();
                    if(!result){
                        Toast.makeText(DownloadListFragment.this.getActivity(), getResources().getString(R.string.dl_load_err), Toast.LENGTH_SHORT).show();
                    }
                    try {
                        // getView() is null once the fragment's view is destroyed; the catch then
                        // returns before super.onPostExecute runs.
                        DownloadListFragment.this.getView().post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } catch (NullPointerException e) {
                        return;
                    }
                    super.onPostExecute(result);
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets this scan run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the regular files whose text after the last dot is exactly "avi", with case kept,
     * sorted in reverse pathname order. It returns null when listFiles fails.
     */
    private File[] readDir(File fpath) {
        final String filter = "avi";
        File arrFiles[] = fpath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.exists()) {
                    String filename = pathname.getName();
                    int pnt = filename.lastIndexOf('.');
                    // pnt >= 0 requires a dot, and pnt != length-1 rejects a trailing dot. So
                    // "a.avi" and ".avi" pass, while "avi", "a." and "a.AVI" are rejected.
                    if ((pnt >= 0 && pnt != filename.length() - 1) && (filename.substring(pnt + 1, filename.length())).equals(filter)) {
                        return true;
                    }
                }
                return false;
            }
        });

        if (arrFiles != null) {
            // reverseOrder uses File's natural pathname comparison, so "b.avi" comes before
            // "a.avi" in the list.
            Arrays.sort(arrFiles, Collections.<File>reverseOrder());
        }

        return arrFiles;
    }
}
