/*
 * Menu screen whose buttons either launch the player activity for live view or swap the
 * container's content for the VOD list, download list, settings or firmware-update screen. Each
 * swapped-in fragment is created on first use and kept in a field, so later visits reuse the same
 * instance. Every swap is put on the back stack, so back returns to this menu. Results coming back
 * from the player are routed through onActivityResult by result code.
 */
package com.landavia.winycam;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import kr.co.obsara.dashcam.R;

public class MenuFragment extends Fragment implements View.OnClickListener
{
    private final static String LOG_TAG = MenuFragment.class.getSimpleName();
    private View mRootView;
    private Button mBtnLiveView;
    private Button mBtnVODView;
    private Button mBtnDownloadView;
    private Button mBtnConfig;
    private Button mBtnFWUpdate;
    private Button mBtnBack;

    private VODListFragment mVodListFragment;
    private DownloadListFragment mDownloadListFragment;
    private ConfigFragment mConfigFragment;
    private FWUpdateFragment mFWUpdateFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");

        mRootView = inflater.inflate(R.layout.fragment_menu, container, false);
        mBtnLiveView = (Button)mRootView.findViewById(R.id.btn_live_view);
        mBtnVODView = (Button)mRootView.findViewById(R.id.btn_vod_view);
        mBtnDownloadView = (Button)mRootView.findViewById(R.id.btn_download_view);
        mBtnConfig = (Button)mRootView.findViewById(R.id.btn_config_view);
        mBtnFWUpdate = (Button)mRootView.findViewById(R.id.btn_fw_update);
        mBtnBack = (Button)mRootView.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mBtnLiveView.setOnClickListener(this);
        mBtnVODView.setOnClickListener(this);
        mBtnDownloadView.setOnClickListener(this);
        mBtnConfig.setOnClickListener(this);
        mBtnFWUpdate.setOnClickListener(this);

        // The instance is discarded at once; only what its constructor does has any effect here.
        new WifiConnector(getActivity());
        return mRootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult resultCode=" + resultCode);
        // startActivityForResult 로 실행한 Activity 의 결과를 처리한다.
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the result code rather than the request code, since the only launch here
        // uses request code 0. A result of 2 opens the VOD list, and codes other than 2 and 4 are
        // ignored.
        switch (resultCode) {
            case 2:
                onClickBtnVODView();
                break;
            case 4:
                getFragmentManager().popBackStack();	// MenuFragment 종료
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_live_view:
                onClickBtnLiveView();
                break;
            case R.id.btn_vod_view:
                onClickBtnVODView();
                break;
            case R.id.btn_download_view:
                onClickBtnDownloadView();
                break;
            case R.id.btn_config_view:
                onClickBtnConfigView();
                break;
            case R.id.btn_fw_update:
                onClickBtnFWUpdate();
                break;
        }
    }
    public void onClickBtnLiveView() {
        // 후방 카메라 확인을 지원하면 라이브 시작 전 후방 카메라 명령을 보낸다.
        if (WinyCamGlobal.isRearCheckSupported()) {
            Log.d(LOG_TAG, "sendRearCamCmd");
            ConfigManager.sendRearCamCmd();
            // Blocks the calling thread for 200 ms after the command and before the player is
            // launched. An interrupt is logged and the launch still goes ahead.
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "onClickBtnLiveView InterruptedException");
            }
        }

        Intent intent = new Intent(getActivity(), PlayerActivity.class);
        // The source extra is a one-element array holding only the live front source, and the mode
        // extra selects live playback.
        String str[] = { PlayerActivity.EXTRA_SRC_LIVE_FRONT };
        intent.putExtra(PlayerActivity.EXTRA_SRC, str);
        intent.putExtra(PlayerActivity.EXTRA_MODE, PlayerActivity.EXTRA_MODE_LIVE);
        startActivityForResult(intent, 0);
    }

    public void onClickBtnVODView() {
        // Created once with this menu as constructor argument, then reused on later clicks.
        if (mVodListFragment == null) {
            mVodListFragment = new VODListFragment(this);
        }
        // replace swaps the menu out of the container, and addToBackStack lets back undo the swap
        // and show the menu again. commitAllowingStateLoss lets the swap go ahead even after state
        // has been saved.
        getFragmentManager().
         	beginTransaction().
         	replace(R.id.container, mVodListFragment).
         	addToBackStack(null).
         	commitAllowingStateLoss();
    }

    public void onClickBtnDownloadView() {
        if (mDownloadListFragment == null) {
            mDownloadListFragment = new DownloadListFragment(this);
        }
        getFragmentManager().
         	beginTransaction().
         	replace(R.id.container, mDownloadListFragment).
         	addToBackStack(null).
         	commitAllowingStateLoss();
    }

    private void onClickBtnConfigView() {
        // Config 화면 전환 전 500msec 대기
        try {
            // An interrupt is logged, and the switch to the settings screen still happens.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "onClickBtnConfigView InterruptedException");
        }

        if (mConfigFragment == null) {
            // Unlike the two list screens, the settings and firmware screens are built with no
            // argument.
            mConfigFragment = new ConfigFragment();
        }
        getFragmentManager().
         	beginTransaction().
         	replace(R.id.container, mConfigFragment).
         	addToBackStack(null).
         	commitAllowingStateLoss();
    }

    private void onClickBtnFWUpdate()
    {
        if (mFWUpdateFragment == null) {
            mFWUpdateFragment = new FWUpdateFragment();
        }
        getFragmentManager().
                beginTransaction().
                replace(R.id.container, mFWUpdateFragment).
                addToBackStack(null).
                commitAllowingStateLoss();
    }
}
