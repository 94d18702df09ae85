/*
 * Plays either live RTSP camera streams or a list of recorded files through native player methods,
 * rendering into two GL surface views with an overlay control menu. onCreate reads the source
 * list, mode and channel from the intent and sets which menu buttons each mode shows. It then
 * posts a pass that sizes the views, opens a progress dialog, initializes audio, GL and the native
 * player, and starts playback. Clip and channel changes store a Runnable in mOnNextVideo and call
 * nativeStop; nativeCbOnStop runs any pending Runnable, or tears everything down when none is
 * pending or the activity is finishing. nativeCbOnPlay dismisses the dialog, sizes the surfaces,
 * starts audio and, outside live mode, starts a 250 ms poll that drives the timeline and advances
 * at clip end.
 */
package com.landavia.winycam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.solvodor.app.SimpleDialog;
import kr.co.obsara.dashcam.R;

public class PlayerActivity extends Activity implements View.OnClickListener, WifiStateReceiver.OnReceiveWifiState
{
    private static final String LOG_TAG = PlayerActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate: EXTRA_SRC carries a String array of sources, EXTRA_MODE
     * and EXTRA_CHANNEL carry ints from the constants below, and EXTRA_NOT_CONNECTED carries an
     * int that is compared with 1.
     */
    public static final String EXTRA_SRC 			= "src";
    public static final String EXTRA_MODE 			= "mode";
    public static final String EXTRA_CHANNEL		= "channel";
    public static final String EXTRA_NOT_CONNECTED	= "notConnected";

    /**
     * Mode decides button visibility in onCreate and which native play call playVideo makes.
     * Channel chooses the label prefix and the channel argument for nativePlayChannel. Missing
     * extras default to VOD and front.
     */
    public static final int EXTRA_MODE_LIVE			= 0;
    public static final int EXTRA_MODE_VOD      	= 1;
    public static final int EXTRA_MODE_DOWNLOAD 	= 2;
    public static final int EXTRA_CHANNEL_FRONT 	= 0;
    public static final int EXTRA_CHANNEL_REAR  	= 1;

    /**
     * Live sources: changeLiveVideo writes one of these into the current slot of mstrSrc before
     * replaying, and nativeCbOnError compares the current slot with the front one.
     */
    public static final String EXTRA_SRC_LIVE_FRONT = "rtsp://192.168.0.1:5555/live.ch0";
    public static final String EXTRA_SRC_LIVE_REAR 	= "rtsp://192.168.0.1:5555/live.ch1";

    /**
     * Milliseconds the menu stays up before startHideMenuBarTimer fades it out.
     */
    private static final long AUTO_HIDE_MENU_DELAY = 5000; // 5 seconds

    /**
     * PlayState picks which of the play and pause buttons is visible. PlayOrder tells playVideo
     * how to move mnPlayIdx: NONE and CURRENT_AND_FORWARD keep it, FORWARD adds one and BACKWARD
     * subtracts one. In the rear-channel skip loop, CURRENT_AND_FORWARD and FORWARD keep stepping
     * ahead, BACKWARD steps back and NONE gives up.
     */
    private enum PlayState { PLAY, PAUSE };
    private enum PlayOrder { NONE, CURRENT_AND_FORWARD, FORWARD, BACKWARD };

    private int mnMode = 0;
    private int mnChannel = 0;
    /**
     * When 1, download mode hides the Live and VOD buttons, and Wi-Fi disconnect events are
     * ignored.
     */
    private int mNotConnected = 0;

    /**
     * Created with the activity. audioInit runs in the layout pass, the track starts in
     * nativeCbOnPlay with the stream's sample rate, is flushed on seek, stopped in nativeCbOnStop
     * and deinitialized on teardown.
     */
    private PlayerAudioTrack mPlayerAudioTrack = new PlayerAudioTrack();

    private WifiConnector	mWifiConnector;
    private WifiStateReceiver mWifiStateReceiver;

    /**
     * The main view is sized from the first video stream and the sub view from the second;
     * setVideoLayout swaps and shows or hides them.
     */
    private PlayerGL2SurfaceView mMainSurfaceView;
    private PlayerGL2SubSurfaceView mSubSurfaceView;

    /**
     * Opening dialog, created in the layout pass and again before each queued clip change. It is
     * set to null after every dismiss, so later null checks skip an already closed dialog.
     */
    private ProgressDialog mProgressDialog;

    private ViewGroup mLyMain;
    private ViewGroup mLyPlayerMenu;
    private ViewGroup mLyPlayerMenuSeekBar;
    private SeekBar mSbTimeLine;

    /**
     * Non-null only while an auto-hide is pending; hideMenuBar, cancelHideMenuBarTimer and the
     * timer's own task all reset it to null.
     */
    private Timer mTimerHidePlayerMenu;

    /**
     * Created for each clip in nativeCbOnPlay and canceled in nativeCbOnStop.
     */
    private Timer mTimerGetCurTime;

    private TextView mTvFilename;
    private TextView mTvRssi;
    private TextView mTvTime;
    private TextView mTvTotalTime;

    private Button mBtnPlay;
    private Button mBtnPause;
    private Button mBtnFF;
    private Button mBtnFR;
    private Button mBtnFront;
    private Button mBtnRear;
    private Button mBtnBack;
    private Button mBtnLive;
    private Button mBtnVOD;
    private Button mBtnDownload;

    /**
     * One-channel and two-channel placements for the two surfaces, built once in the layout pass
     * after the main layout has a size; they stay null until then.
     */
    private RelativeLayout.LayoutParams mLp1ChMainVideo;
    private RelativeLayout.LayoutParams mLp1ChSubVideo;
    private RelativeLayout.LayoutParams mLp2ChMainVideo;
    private RelativeLayout.LayoutParams mLp2ChSubVideo;

    /**
     * mbSeek stays set from the end of a drag until the polled time reaches the seek target, so
     * the bar is not pulled back to the old position while the seek takes effect.
     * mbOnDragSbTimeLine stops the poll from moving the thumb while the user drags it.
     */
    private boolean mbSeek;
    private boolean mbIsSubVideoOn;
    private boolean mbVideoSwitched;
    private boolean mbOnDragSbTimeLine;

    /**
     * Times are in whole seconds, matching convertSecToTimeFormat; the timeline's max is
     * mnTotalTime, so progress and seconds are the same scale.
     */
    private int mnSeekPos;
    private int mnTotalTime;
    private int mnCurTime;
    private String filename;
    /**
     * mnPlayIdx indexes mstrSrc; playVideo checks the bounds before every step, so it stays
     * between 0 and length minus one.
     */
    private String[] mstrSrc;
    private int mnPlayIdx;

    /**
     * Counts live reconnect attempts. It is set to zero only in onCreate, so attempts add up over
     * the whole session.
     */
    private int errCount;
    /**
     * Live-mode countdown that finishes the activity; reScheduleTimer replaces it on every live
     * play and retry.
     */
    private Timer mStopTimer;
    private TimerTask mStopTimerTask;
    /**
     * Pending action for nativeCbOnStop. When set, the stop starts the next source; when null, the
     * stop ends in full teardown.
     */
    private Runnable mOnNextVideo;
    private Runnable RetryVideo;

    /**
     * Set when the user cancels the opening dialog, so nativeCbOnError ignores errors raised while
     * the activity finishes.
     */
    private boolean mCanceling = false;

    /**
     * Kept so that a new toast cancels the previous one instead of queueing behind it.
     */
    private Toast live_retry_toast;
    private Toast vod_seek_toast;

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeSbTimeLine = new SeekBar.OnSeekBarChangeListener()
    {
        // Latest progress value, read when the drag ends.
        private int mnProgress;

        // Keeps the menu visible with no auto-hide for as long as the thumb is held.
        public void onStartTrackingTouch(SeekBar seekBar) {
            mbOnDragSbTimeLine = true;
            cancelHideMenuBarTimer();
            showMenuBar(false);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            mbOnDragSbTimeLine = false;
            // Flushes queued audio first, so samples from before the jump are not played after it.
            mPlayerAudioTrack.flush();

            mbSeek = true;
            // Records the target so the 250 ms poll holds the bar until the player catches up.
            mnSeekPos = mnProgress;

            nativeSeek(mnProgress);

            // Restarts the auto-hide that onStartTrackingTouch canceled.
            startHideMenuBarTimer();
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            mnProgress = progress;
        }
    };

    /**
     * Sets up the window and views and starts the deferred player setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_player);

        mWifiConnector = new WifiConnector(getApplicationContext());
        mWifiStateReceiver = new WifiStateReceiver(this);

        errCount = 0;

        mstrSrc = getIntent().getStringArrayExtra(EXTRA_SRC);
        mnPlayIdx = 0;

        // With no source list, or a null first entry, the activity finishes at once and nothing
        // else is set up or registered.
        if(mstrSrc == null || mstrSrc[mnPlayIdx] == null) {
            finish();
        }
        else
        {
            mTvFilename = (TextView) findViewById(R.id.tv_filename);
            mTvRssi = (TextView) findViewById(R.id.tv_rssi);
            mnMode = getIntent().getIntExtra(EXTRA_MODE, EXTRA_MODE_VOD);
            mnChannel = getIntent().getIntExtra(EXTRA_CHANNEL, EXTRA_CHANNEL_FRONT);
            mNotConnected = getIntent().getIntExtra(EXTRA_NOT_CONNECTED, 0);

            mbIsSubVideoOn = false;
            mbVideoSwitched = false;

            mLyMain = (ViewGroup) findViewById(R.id.ly_main);
            mLyPlayerMenu = (ViewGroup) findViewById(R.id.ly_player_menu);
            // The menu starts hidden; the first tap on a surface shows it.
            mLyPlayerMenu.setVisibility(View.GONE);
            mLyPlayerMenuSeekBar = (ViewGroup) findViewById(R.id.ly_player_menu_seekbar);
            mMainSurfaceView = (PlayerGL2SurfaceView) findViewById(R.id.main_surface_view);
            mSubSurfaceView = (PlayerGL2SubSurfaceView) findViewById(R.id.sub_surface_view);
            // Both surfaces stay invisible until GL is initialized in the posted layout pass.
            mMainSurfaceView.setVisibility(View.INVISIBLE);
            mSubSurfaceView.setVisibility(View.INVISIBLE);

            mBtnPlay = (Button)findViewById(R.id.btn_play);
            mBtnPause = (Button)findViewById(R.id.btn_pause);
            mBtnFF = (Button)findViewById(R.id.btn_ff);
            mBtnFR = (Button)findViewById(R.id.btn_fr);
            mBtnFront = (Button)findViewById(R.id.btn_front);
            mBtnRear = (Button)findViewById(R.id.btn_rear);
            mBtnBack = (Button)findViewById(R.id.btn_back);
            mBtnLive = (Button)findViewById(R.id.btn_live);
            mBtnVOD = (Button)findViewById(R.id.btn_vod);
            mBtnDownload = (Button)findViewById(R.id.btn_download);

            mTvTime = (TextView)findViewById(R.id.tv_time);
            mTvTotalTime = (TextView)findViewById(R.id.tv_total_time);
            mSbTimeLine = (SeekBar)findViewById(R.id.sb_time_line);

            mMainSurfaceView.setOnClickListener(this);
            mSubSurfaceView.setOnClickListener(this);
            mBtnPlay.setOnClickListener(this);
            mBtnPause.setOnClickListener(this);
            mBtnFF.setOnClickListener(this);
            mBtnFR.setOnClickListener(this);
            mBtnFront.setOnClickListener(this);
            mBtnRear.setOnClickListener(this);
            mBtnBack.setOnClickListener(this);
            mBtnLive.setOnClickListener(this);
            mBtnVOD.setOnClickListener(this);
            mBtnDownload.setOnClickListener(this);
            mSbTimeLine.setOnSeekBarChangeListener(mOnSeekBarChangeSbTimeLine);

            // In VOD mode every touch is consumed, so the bar cannot be dragged; the user gets a
            // toast instead and any open menu is hidden. Other modes return false and the SeekBar
            // handles touches normally.
            mSbTimeLine.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(mnMode == EXTRA_MODE_VOD) {
                        if (vod_seek_toast != null) {
                            vod_seek_toast.cancel();
                        }
                        vod_seek_toast = Toast.makeText(PlayerActivity.this, getResources().getString(R.string.vod_timeline_msg), Toast.LENGTH_SHORT);
                        vod_seek_toast.show();
                        if(mLyPlayerMenu.getVisibility() != View.GONE) {
                            hideMenuBar();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // Playback starts right after setup, so the pause button is the one shown.
            setPlayButtonState(PlayState.PLAY);
            // Both channel buttons start hidden. Only live mode may show rear here; front appears
            // only after switching to the rear stream.
            mBtnFront.setVisibility(View.INVISIBLE);
            mBtnRear.setVisibility(View.INVISIBLE);

            switch(mnMode) {
                case EXTRA_MODE_LIVE:
                    // Rear is offered when the device has no rear check, or when the REARCAM
                    // preference is exactly "1".
                    if(WinyCamGlobal.isRearCheckSupported()){
                        Log.i(LOG_TAG, "useRearCam = " + WinyCamGlobal.getStringPreference("REARCAM"));
                        if(WinyCamGlobal.getStringPreference("REARCAM").equals("1")) {
                            mBtnRear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mBtnRear.setVisibility(View.VISIBLE);
                    }
                    // Live streams have no clip list or duration, so skip buttons and the timeline
                    // are removed.
                    mBtnFF.setVisibility(View.GONE);
                    mBtnFR.setVisibility(View.GONE);
                    mLyPlayerMenuSeekBar.setVisibility(View.GONE);
                    mBtnLive.setVisibility(View.GONE);
                    mBtnVOD.setVisibility(View.VISIBLE);
                    mBtnDownload.setVisibility(View.GONE);
                    break;
                case EXTRA_MODE_VOD:
                    mBtnLive.setVisibility(View.VISIBLE);
                    mBtnVOD.setVisibility(View.GONE);
                    mBtnDownload.setVisibility(View.VISIBLE);
                    break;
                case EXTRA_MODE_DOWNLOAD:
                    // With no camera connection, only locally downloaded files can be played, so
                    // the Live and VOD buttons are hidden.
                    if(mNotConnected == 1) {
                        mBtnLive.setVisibility(View.GONE);
                        mBtnVOD.setVisibility(View.GONE);
                    } else {
                        mBtnLive.setVisibility(View.VISIBLE);
                        mBtnVOD.setVisibility(View.VISIBLE);
                    }
                    mBtnDownload.setVisibility(View.GONE);
                    break;
            }

            // post so that the main layout already has its size
            mLyMain.post( new Runnable() {
                @Override
                public void run() {
                    // Example: a 1920x1080 layout gives sub_width 640. One channel: main fills
                    // 1920x1080 and sub is 1x1 at left margin 1919. Two channels: main is
                    // 1280x1080 and sub is 640x1080 at left margin 1280.
                    int main_width = mLyMain.getWidth();
                    int main_height = mLyMain.getHeight();
                    int sub_width = main_width / 3;
                    // Zero, so the videos use the full height and the menu overlays them.
                    int player_menu_height = 0;

                    RelativeLayout.LayoutParams ch1_lp_main = new RelativeLayout.LayoutParams(main_width, main_height - player_menu_height);
                    RelativeLayout.LayoutParams ch1_lp_sub = new RelativeLayout.LayoutParams(1, 1);
                    ch1_lp_sub.leftMargin = main_width - 1;          // hide sub
                    RelativeLayout.LayoutParams ch2_lp_main = new RelativeLayout.LayoutParams(main_width - sub_width, main_height - player_menu_height);
                    RelativeLayout.LayoutParams ch2_lp_sub = new RelativeLayout.LayoutParams(sub_width, main_height - player_menu_height);
                    ch2_lp_sub.leftMargin = main_width - sub_width;  // right align
                    ch2_lp_sub.topMargin = 0;                        // top align

                    mLp1ChMainVideo = ch1_lp_main;
                    mLp1ChSubVideo = ch1_lp_sub;
                    mLp2ChMainVideo = ch2_lp_main;
                    mLp2ChSubVideo = ch2_lp_sub;

                    // Starts as one channel with no swap, so only the main surface is shown.
                    setVideoLayout(false, false);

                    // Cancelable dialog; cancelling sets mCanceling and finishes the activity.
                    mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_canceled), Toast.LENGTH_SHORT).show();
                            mCanceling = true;
                            finish();
                        }
                    });

                    // Audio and both GL surfaces are initialized before nativeInit and playVideo,
                    // because nativeCbOnPlay later sizes the surfaces and starts the audio track.
                    mPlayerAudioTrack.audioInit();

                    mMainSurfaceView.gl2Init();
                    mSubSurfaceView.gl2Init();
                    // Live mode shows only the main surface; the other modes also show the sub
                    // surface.
                    if(mnMode == EXTRA_MODE_LIVE) {
                        mMainSurfaceView.setVisibility(View.VISIBLE);
                    } else {
                        mMainSurfaceView.setVisibility(View.VISIBLE);
                        mSubSurfaceView.setVisibility(View.VISIBLE);
                    }
                    mMainSurfaceView.invalidate();
                    mSubSurfaceView.invalidate();

                    nativeInit();

                    // CURRENT_AND_FORWARD plays index 0, and on the rear channel it lets the skip
                    // loop move forward past unusable entries.
                    playVideo(PlayOrder.CURRENT_AND_FORWARD);
                }
            });

            // Registered only when a source exists; onDestroy unregisters it and clears the
            // listener.
            mWifiStateReceiver.setOnReceiveWifiState(this);
            mWifiStateReceiver.registerReceiver();
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(LOG_TAG, "onPause()");
        // Leaving the foreground stops playback and ends the activity. Because finish runs here, a
        // later nativeCbOnStop sees isFinishing and tears down instead of starting a queued clip.
        nativeStop();
        finish();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        Log.d(LOG_TAG, "onDestroy()");
        // Dismissing here keeps the dialog from outliving its window.
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Cancels the live countdown so its task cannot call finish after destruction.
        if(mStopTimer!=null) {
            Log.d(LOG_TAG, "onDestroy() TIMER EXPIED!!");
            mStopTimer.cancel();
        }
        if(mWifiStateReceiver!=null) {
            mWifiStateReceiver.unregisterReceiver();
            mWifiStateReceiver.setOnReceiveWifiState(null);
        }
        super.onDestroy();
    }

    /**
     * Moves mnPlayIdx according to order, then starts the source. Live mode calls nativePlay;
     * other modes call nativePlayChannel with the current channel. A FORWARD step at the last
     * entry, or a BACKWARD step at the first, returns without starting anything.
     */
    private void playVideo(PlayOrder order) {
        if (order == PlayOrder.FORWARD) {
            if (mnPlayIdx + 1 >= mstrSrc.length) {
                return;
            }
            mnPlayIdx++;
        } else if (order == PlayOrder.BACKWARD) {
            if (mnPlayIdx - 1 < 0) {
                return;
            }
            mnPlayIdx--;
        }

        if (mnMode == EXTRA_MODE_VOD || mnMode == EXTRA_MODE_DOWNLOAD) {
            // Keeps the text after the last slash; with no slash lastIndexOf gives -1, so the
            // whole string is kept. Example: "dir/clip.avi" becomes "clip.avi", then gets the
            // front or back label and a space in front.
            filename = mstrSrc[mnPlayIdx].substring(mstrSrc[mnPlayIdx].lastIndexOf("/") + 1);
            Log.d(LOG_TAG, mnPlayIdx+" "+filename);
            if (mnChannel == EXTRA_CHANNEL_FRONT) {
                filename = getResources().getString(R.string.pl_channel_front) + " " + filename;
            } else {
                filename = getResources().getString(R.string.pl_channel_back) + " " + filename;
            }
            mTvFilename.setText(filename);
            if (mnChannel == EXTRA_CHANNEL_FRONT) {
                Log.d(LOG_TAG,mnPlayIdx+":"+mstrSrc[mnPlayIdx]);
                nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_FRONT);
            } else if(mnChannel == EXTRA_CHANNEL_REAR) {
                // skip files whose fourth name character marks them as having no rear channel
                while(true) {
                    // index defaults to '0'. A name shorter than four characters makes charAt
                    // throw, the exception is caught, and the entry is skipped like a '0'.
                    // Example: "ABC1.avi" exits the loop, while "ABC0.avi" is skipped.
                    char index = '0';
                    try {
                        String file_name = mstrSrc[mnPlayIdx];
                        index = file_name.substring(file_name.lastIndexOf('/') + 1).charAt(3);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "playVideo Exception");
                    }
                    if(index != '0')
                        break;

                    // Each skipped entry closes the dialog and shows an open error.
                    // CURRENT_AND_FORWARD and FORWARD step ahead and finish when no later entry
                    // exists; BACKWARD steps back. At the list start, or with NONE, the method
                    // returns with nothing playing.
                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_open_err), Toast.LENGTH_SHORT).show();
                    Log.d(LOG_TAG, "order "+order+" mnPlayIdx "+mnPlayIdx+" length "+mstrSrc.length);
                    if(order == PlayOrder.FORWARD || order == PlayOrder.CURRENT_AND_FORWARD) {
                        if (mnPlayIdx + 1 >= mstrSrc.length) {
                            finish();
                            return;
                        }
                        mnPlayIdx++;
                    } else if(order == PlayOrder.BACKWARD && mnPlayIdx - 1 >= 0) {
                        mnPlayIdx--;
                    } else {
                        return;
                    }
                }
                filename = getResources().getString(R.string.pl_channel_back) + " " + mstrSrc[mnPlayIdx].substring(mstrSrc[mnPlayIdx].lastIndexOf("/") + 1);
                mTvFilename.setText(filename);
                nativePlayChannel(mstrSrc[mnPlayIdx], EXTRA_CHANNEL_REAR);
            }
        } else {
            // Live playback shows the camera label, plays the URL and restarts the ten-minute stop
            // countdown.
            displayText();
            nativePlay(mstrSrc[mnPlayIdx]);
            Log.d(LOG_TAG, "LIVE TIMER START");
            reScheduleTimer();
        }
    }

    /**
     * Shows the signal text, colored by strength level: 3 or 4 red, 2 yellow, and 1 or any other
     * value white.
     */
    private void displayRssi(String rssi, int strong) {
        mTvRssi.setText(rssi);
        switch(strong) {
            case 4:
            case 3:
                mTvRssi.setTextColor(Color.RED);
                break;
            case 2:
                mTvRssi.setTextColor(Color.YELLOW);
                break;
            case 1:
            default:
                mTvRssi.setTextColor(Color.WHITE);
                break;
        }
        mTvRssi.setTextSize(15.0f);
    }

    /**
     * Replaces the filename label with the front or rear camera name, in yellow at a larger size.
     */
    private void displayText() {
        Log.d(LOG_TAG,"mnChannel = "+mnChannel);
        String display_text;
        if(mnChannel == EXTRA_CHANNEL_FRONT) {
            display_text = getResources().getString(R.string.pl_front_camera);
        }else {
            display_text = getResources().getString(R.string.pl_rear_camera);
        }
        mTvFilename.setText(display_text);
        mTvFilename.setTextColor(Color.YELLOW);
        mTvFilename.setTextSize(18.0f);
    }

    /**
     * Cancels any earlier countdown so only one is ever pending. Timer(true) makes a daemon
     * thread; 10*60*1000 ms is ten minutes, after which finish is called from that timer thread.
     */
    private void reScheduleTimer() {
        if(mStopTimer!=null)
            mStopTimer.cancel();

        mStopTimer = new Timer(true);
        mStopTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "TIMER EXPIED!!");
                finish();
            }
        };
        mStopTimer.schedule(mStopTimerTask, 10*60*1000);
    }

    /**
     * Playback-started callback. UI changes to the play button and total time go through
     * runOnUiThread, which runs at once when already on the UI thread and posts otherwise.
     */
    private void nativeCbOnPlay()
    {
        Log.d(LOG_TAG, "nativeCbOnPlay()");
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The second stream's size goes to the sub surface; setVideoLayout decides whether that
        // surface is visible.
        int video1Width = nativeGetVideoWidth();
        int video1Height = nativeGetVideoHeight();
        int video2Width = nativeGetVideo2Width();
        int video2Height = nativeGetVideo2Height();

        mMainSurfaceView.setSize(video1Width, video1Height);
        mSubSurfaceView.setSize(video2Width, video2Height);

        int audioSampleRate = nativeGetAudioSampleRate();
        // A rate of zero or less starts no audio track, so the clip plays silent.
        if(audioSampleRate > 0) {
            mPlayerAudioTrack.startAudioTrack(audioSampleRate);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlayButtonState(PlayState.PLAY);
            }
        });

        // Only recorded clips have a duration and a timeline; live streams skip the poll.
        if(mnMode != EXTRA_MODE_LIVE) {
            mnTotalTime = nativeGetDuration();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvTotalTime.setText(convertSecToTimeFormat(mnTotalTime));
                }
            } );
            mSbTimeLine.setMax(mnTotalTime);

            mnCurTime = 0;
            // Polls every 250 ms after a 250 ms delay. Each tick hops to the UI thread, so the
            // reads and writes of the time fields and the bar happen there.
            mTimerGetCurTime = new Timer("timer_get_cur_time", false);
            mTimerGetCurTime.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mnCurTime = nativeGetCurTime();
                            // Negative times from the player are ignored for that tick.
                            if(mnCurTime >= 0) {
                                if(mbSeek) {
                                    Log.d(LOG_TAG, "Time:" + mnCurTime + ",Seek:" + mnSeekPos);
                                    // Example: after a seek to 120, a reading of 118 leaves the
                                    // bar at the drag position; once a reading of 120 or more
                                    // arrives, the bar moves and the seek state clears.
                                    if(mnCurTime >= mnSeekPos) {
                                        mSbTimeLine.setProgress(mnCurTime);
                                        mnSeekPos = 0;
                                        mbSeek = false;
                                    }
                                } else if(!mbOnDragSbTimeLine) {
                                    mSbTimeLine.setProgress(mnCurTime);
                                }

                                mTvTime.setText(convertSecToTimeFormat(mnCurTime));
                                // Example: with a total of 300, a reading of 299 gives a
                                // difference of 1, which does not advance; 300 gives 0 and
                                // advances. The last clip finishes the activity instead.
                                if(mnTotalTime - mnCurTime < 1)
                                {
                                    if(mnPlayIdx + 1 < mstrSrc.length) {
                                        mOnNextVideo = new Runnable() {
                                            @Override
                                            public void run() {
                                                playVideo(PlayOrder.FORWARD);
                                            }
                                        };
                                        nativeStop();
                                        mnSeekPos= 0;
                                        mnCurTime = 0;
                                        mTvTime.setText(convertSecToTimeFormat(mnCurTime));
                                        mSbTimeLine.setProgress(mnCurTime);
                                    } else {
                                        finish();
                                    }
                                }
                            }
                        }
                    });
                }
            }, 250, 250);
        }
    }

    /**
     * Stop callback. It always stops audio and the time poll, then either starts the pending
     * source or tears down. Both paths are posted to mLyMain, so they run on the UI thread.
     */
    private void nativeCbOnStop()
    {
        mPlayerAudioTrack.stopAudioTrack();
        if(mTimerGetCurTime != null) {
            mTimerGetCurTime.cancel();
        }

        if(!isFinishing() && mOnNextVideo != null) {
            mLyMain.post(new Runnable() {
                @Override
                public void run() {
                    // A fresh opening dialog covers the switch; nativeCbOnPlay dismisses it.
                    mProgressDialog = ProgressDialog.show(PlayerActivity.this, null, getResources().getString(R.string.pl_opening), true, true);
                    mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_canceled), Toast.LENGTH_SHORT).show();
                            mCanceling = true;
                            finish();
                        }
                    });
                    mOnNextVideo.run();
                    // Cleared after running, so the next stop without a new request tears down.
                    mOnNextVideo = null;
                }
            });
        } else {
            mLyMain.post(new Runnable() {
                @Override
                public void run() {
                    // Teardown order: hide the surfaces, release the native player, release audio,
                    // then release GL for the sub and main surfaces.
                    mMainSurfaceView.setVisibility(View.INVISIBLE);
                    mSubSurfaceView.setVisibility(View.INVISIBLE);
                    nativeDeInit();
                    mPlayerAudioTrack.audioDeInit();
                    mSubSurfaceView.gl2DeInit();
                    mMainSurfaceView.gl2DeInit();
                }
            });
        }
    }

    /**
     * Error callback, handled by mode. Live reconnects a limited number of times. VOD shows a
     * server error and finishes with result 4. Other modes close the dialog and show an alert that
     * finishes on confirm.
     */
    private void nativeCbOnError(final int errCode)
    {
        Log.e(LOG_TAG, "nativeCbOnError() mnMode = "+mnMode+" mnPlayIdx = "+mnPlayIdx + " errCode = " + errCode+" errCount = "+errCount);
        if(mCanceling == true)
            return;
        if(mnMode == EXTRA_MODE_LIVE) {
            // Retries run while errCount is 10 or less. Starting from 0, the count goes up to 11
            // over eleven retries, and the twelfth error finishes the activity.
            if(errCount > 10) {
                if (live_retry_toast != null) {
                    live_retry_toast.cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlayerActivity.this, getResources().getString(R.string.wf_connect_fail), Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            } else {
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted to the main looper with no delay, so the retry's UI and stop calls run on
                // the UI thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        if (live_retry_toast != null) {
                            live_retry_toast.cancel();
                        }
                        live_retry_toast = Toast.makeText(PlayerActivity.this, getResources().getString(R.string.wf_connecting_try), Toast.LENGTH_SHORT);
                        live_retry_toast.show();
                        // Either way the retry goes through changeLiveVideo(false), which queues
                        // the front live source and stops the current stream.
                        if (mstrSrc[mnPlayIdx].equals(EXTRA_SRC_LIVE_FRONT)) {
                            //sendRearCamCmd
                            changeLiveVideo(false);
                        } else {
                            //sendRearCamCmd
                            changeLiveVideo(false);
                        }
                        errCount++;
                        // Restarts the ten-minute countdown after every retry.
                        reScheduleTimer();
                    }
                }, 0);
            }
        } else if(mnMode == EXTRA_MODE_VOD) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlayerActivity.this, getResources().getString(R.string.fw_server_fail), Toast.LENGTH_SHORT).show();
                }
            });
            setResult(4);
            finish();
        } else {
            mLyMain.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    SimpleDialog.showAlertDialog(PlayerActivity.this, null, getResources().getString(R.string.pl_open_err),
                            SimpleDialog.BtnMode.YES, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    finish();
                                }
                            }, null);
                }
            });
        }
    }

    /**
     * Surface taps toggle the menu. Front and rear switch the live stream, or in other modes
     * resume and swap which surface is primary. Back, Live, VOD and Download each finish with
     * their own result code. FR and FF step to the previous or next clip, and Play and Pause
     * control the native player.
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.main_surface_view:
            case R.id.sub_surface_view:
                if(mLyPlayerMenu.getVisibility() == View.GONE) {
                    showMenuBar();
                } else {
                    hideMenuBar();
                }
                break;

            case R.id.btn_front:
                showMenuBar();
                if(mnMode == EXTRA_MODE_LIVE) {
                    //sendRearCamCmd
                    changeLiveVideo(false);
                } else {                         //EXTRA_MODE_VOD/EXTRA_MODE_DOWNLOAD
                    nativeResume();
                    setPlayButtonState(PlayState.PLAY);
                    // The switched flag is false for front and true for rear, and the current
                    // sub-video setting is kept.
                    setVideoLayout(mbIsSubVideoOn, false);
                }
                break;

            case R.id.btn_rear:
                showMenuBar();
                if(mnMode == EXTRA_MODE_LIVE) {
                    //sendRearCamCmd
                    changeLiveVideo(true);
                } else {                         //EXTRA_MODE_VOD/EXTRA_MODE_DOWNLOAD
                    nativeResume();
                    setPlayButtonState(PlayState.PLAY);
                    setVideoLayout(mbIsSubVideoOn, true);
                }
                break;

            case R.id.btn_back:
                setResult(PlayerActivity.RESULT_OK);
                finish();
                break;

            case R.id.btn_live:
                setResult(1);
                finish();
                break;

            case R.id.btn_vod:
                setResult(2);
                finish();
                break;

            case R.id.btn_download:
                setResult(3);
                finish();
                break;

            case R.id.btn_fr:
                showMenuBar();
                goToPrevVideo();
                break;

            case R.id.btn_play:
                showMenuBar();
                nativeResume();
                setPlayButtonState(PlayState.PLAY);
                break;

            case R.id.btn_pause:
                showMenuBar();
                nativePause();
                setPlayButtonState(PlayState.PAUSE);
                break;

            case R.id.btn_ff:
                showMenuBar();
                goToNextVideo();
                break;
        }
    }

    /**
     * Queues a FORWARD play for nativeCbOnStop, stops the current clip and zeroes the time display
     * and bar. At the last clip it only shows an open error.
     */
    private void goToNextVideo() {
        if (mnPlayIdx + 1 < mstrSrc.length) {
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    playVideo(PlayOrder.FORWARD);
                }
            };
            nativeStop();
            mnSeekPos = 0;
            mnCurTime = 0;
            mTvTime.setText(convertSecToTimeFormat(mnCurTime));
            mSbTimeLine.setProgress(mnCurTime);
        } else {
            Toast.makeText(this, getResources().getString(R.string.pl_open_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of goToNextVideo: queues a BACKWARD play, or shows an open error at the first clip.
     */
    private void goToPrevVideo() {
        if (mnPlayIdx - 1 >= 0) {
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    playVideo(PlayOrder.BACKWARD);
                }
            };
            nativeStop();
            mnSeekPos = 0;
            mnCurTime = 0;
            mTvTime.setText(convertSecToTimeFormat(mnCurTime));
            mSbTimeLine.setProgress(mnCurTime);
        } else {
            Toast.makeText(this, getResources().getString(R.string.pl_open_err), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The default path, used by button taps, hides the menu again after AUTO_HIDE_MENU_DELAY.
     */
    private void showMenuBar() {
        showMenuBar(true);
    }

    /**
     * When the menu is already visible nothing happens, so an existing hide countdown is neither
     * restarted nor duplicated.
     */
    private void showMenuBar(boolean bHideMenuAutomatically) {
        if(mLyPlayerMenu.getVisibility() != View.VISIBLE) {
            mLyPlayerMenu.setVisibility(View.VISIBLE);
            if(bHideMenuAutomatically) {
                startHideMenuBarTimer();
            }
        }
    }

    /**
     * Cancels any pending auto-hide and any fade started by it; the fade is found through the tag
     * startHideMenuBarTimer stores on the menu.
     */
    private void hideMenuBar() {
        if(mLyPlayerMenu.getVisibility() != View.GONE) {
            if(mTimerHidePlayerMenu != null) {
                mTimerHidePlayerMenu.cancel();
                mTimerHidePlayerMenu.purge();
                mTimerHidePlayerMenu = null;
            }

            Animation anim = (Animation) mLyPlayerMenu.getTag();
            if(anim != null) {
                anim.cancel();
            }

            mLyPlayerMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Sleeps 100 ms on the calling thread, then schedules a one-shot hide. The timer task clears
     * the field and posts the fade to the UI thread; the animation is stored as the menu's tag so
     * hideMenuBar can cancel it.
     */
    private void startHideMenuBarTimer() {
        try {
            Thread.sleep(100);
        }catch(InterruptedException e) {
            Log.e(LOG_TAG, "startHideMenuBarTimer InterruptedException");
        }

        mTimerHidePlayerMenu = new Timer();
        mTimerHidePlayerMenu.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimerHidePlayerMenu = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(PlayerActivity.this, R.anim.alpha_hide);
                        mLyPlayerMenu.setTag(anim);
                        mLyPlayerMenu.startAnimation(anim);
                        mLyPlayerMenu.setVisibility(View.GONE);
                    }
                });
            }
        }, AUTO_HIDE_MENU_DELAY);
    }

    /**
     * Stops a pending auto-hide without touching the menu's visibility.
     */
    private void cancelHideMenuBarTimer() {
        if(mTimerHidePlayerMenu != null) {
            mTimerHidePlayerMenu.cancel();
            mTimerHidePlayerMenu.purge();
            mTimerHidePlayerMenu = null;
        }
    }

    /**
     * Switches the live stream between front and rear. It queues the matching URL into the current
     * source slot for nativeCbOnStop, stops the stream and updates the channel buttons. On devices
     * with a rear check, it first sends the rear camera command and waits 200 ms.
     */
    private void changeLiveVideo(boolean bRear) {
        if(WinyCamGlobal.isRearCheckSupported()) {
            Log.d(LOG_TAG, "sendRearCamCmd");
            ConfigManager.sendRearCamCmd();

            try {
                Thread.sleep(200);
            }catch(InterruptedException e) {
                Log.e(LOG_TAG, "changeLiveVideo InterruptedException");
            }
        }

        if(bRear == false){
            if(WinyCamGlobal.isRearCheckSupported()) {
                // Re-reads the REARCAM preference on each switch, so the rear button follows its
                // current value.
                if( WinyCamGlobal.getStringPreference("REARCAM").equals("0") )
                    mBtnRear.setVisibility(View.INVISIBLE);
            }

            mnChannel = EXTRA_CHANNEL_FRONT;
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    mstrSrc[mnPlayIdx] = EXTRA_SRC_LIVE_FRONT;
                    playVideo(PlayOrder.NONE);
                }
            };
            nativeStop();
            mBtnFront.setVisibility(View.INVISIBLE);

            if(WinyCamGlobal.isRearCheckSupported())
            {
                if( WinyCamGlobal.getStringPreference("REARCAM").equals("1") )
                    mBtnRear.setVisibility(View.VISIBLE);
            }
        } else {
            if(WinyCamGlobal.isRearCheckSupported())
            {
                // With REARCAM "0", the rear request is refused with a toast and the current
                // stream keeps playing.
                if( WinyCamGlobal.getStringPreference("REARCAM").equals("0")) {
                    mBtnRear.setVisibility(View.INVISIBLE);
                    Toast.makeText(PlayerActivity.this, getResources().getString(R.string.pl_open_rear_err), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            mnChannel = EXTRA_CHANNEL_REAR;
            mOnNextVideo = new Runnable() {
                @Override
                public void run() {
                    mstrSrc[mnPlayIdx] = EXTRA_SRC_LIVE_REAR;
                    playVideo(PlayOrder.NONE);
                }
            };
            nativeStop();
            mBtnFront.setVisibility(View.VISIBLE);
            mBtnRear.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the layout state and places the surfaces. Two channels side by side, or a single
     * full view, with bSwitchVideo swapping which surface takes the main slot. It relies on the
     * params built in the layout pass.
     */
    private void setVideoLayout(boolean bSubVideoOn, boolean bSwitchVideo) {
        mbIsSubVideoOn = bSubVideoOn;
        mbVideoSwitched = bSwitchVideo;

        if(bSubVideoOn) {
            if(!bSwitchVideo) {
                mMainSurfaceView.setLayoutParams(mLp2ChMainVideo);
                mSubSurfaceView.setLayoutParams(mLp2ChSubVideo);
                mMainSurfaceView.setShow(true);
                mSubSurfaceView.setShow(true);
            }else{
                mMainSurfaceView.setLayoutParams(mLp2ChSubVideo);
                mSubSurfaceView.setLayoutParams(mLp2ChMainVideo);
                mMainSurfaceView.setShow(true);
                mSubSurfaceView.setShow(true);
            }
        } else {
            if(!bSwitchVideo) {
                mMainSurfaceView.setLayoutParams(mLp1ChMainVideo);
                mSubSurfaceView.setLayoutParams(mLp1ChSubVideo);
                mMainSurfaceView.setShow(true);
                mSubSurfaceView.setShow(false);
            }else{
                mMainSurfaceView.setLayoutParams(mLp1ChSubVideo);
                mSubSurfaceView.setLayoutParams(mLp1ChMainVideo);
                mMainSurfaceView.setShow(false);
                mSubSurfaceView.setShow(true);
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds. Example: 3725 gives 1 h, leaving 125, then 2
     * m, leaving 5 s, so "01:02:05".
     */
    private String convertSecToTimeFormat(int second) {
        int h = second / 3600;
        second -= h * 3600;
        int m = second / 60;
        second -= m * 60;
        int s = second;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Only one of play and pause is visible at a time, the one offering the opposite action.
     */
    private void setPlayButtonState(PlayState playState) {
        switch (playState) {
            case PLAY:
                mBtnPlay.setVisibility(View.INVISIBLE);
                mBtnPause.setVisibility(View.VISIBLE);
                break;
            case PAUSE:
                mBtnPlay.setVisibility(View.VISIBLE);
                mBtnPause.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Error-type Wi-Fi notifications are ignored.
     */
    @Override
    public void onReceiveWifiState(String ssid, int err_type) {
    }
    /**
     * Acts only when both arguments are non-null and the session uses a camera connection. A
     * DISCONNECTED state shows a connect failure and finishes with result 4; other states are only
     * logged.
     */
    @Override
    public void onReceiveWifiState(String ssid, NetworkInfo networkInfo) {
        if(networkInfo != null && ssid != null) {
            if(mNotConnected != 1) {
                NetworkInfo.State state = networkInfo.getState();

                Log.e(LOG_TAG, "ssid:" + ssid + " state:" + state);
                if (state == NetworkInfo.State.DISCONNECTED) {
                    Log.e(LOG_TAG, "DISCONNECTED!");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlayerActivity.this, getResources().getString(R.string.wf_connect_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                    setResult(4);
                    finish();
                }
            }
        }
    }

    /**
     * Signal strength updates are only logged; displayRssi is not called here.
     */
    @Override
    public void onReceiveWifiState(int rssi) {
        Log.i(LOG_TAG, "onReceiveWifiState rssi=" + rssi);
    }

    // ============================================================================================
    // JNI Interface
    // ============================================================================================
    private native void nativeInit();
    /**
     * Used for live URLs; recorded files go through nativePlayChannel with a channel value.
     */
    private native void nativePlay(String url);
    private native void nativePlayChannel(String url, int channel);
    private native void nativePause();
    private native void nativeResume();
    /**
     * Takes the timeline progress, which the poll treats as seconds.
     */
    private native void nativeSeek(int seekPos);
    private native void nativeStop();
    private native void nativeDeInit();
    private native int nativeGetVideoWidth();
    private native int nativeGetVideoHeight();
    private native int nativeGetVideo2Width();
    private native int nativeGetVideo2Height();
    private native int nativeGetAudioSampleRate();
    private native int nativeGetAudioChannels();
    /**
     * Current position in seconds; the poll ignores negative values.
     */
    private native int nativeGetCurTime();
    /**
     * Clip length in seconds, used as the timeline's maximum.
     */
    private native int nativeGetDuration();
}
