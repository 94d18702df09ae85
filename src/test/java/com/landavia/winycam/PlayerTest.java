/*
 * Drives PlayerActivity in three ways: live view after connecting, playback of files in the
 * download folder, and playback of a recording listed on the camera. Each player is built from the
 * Intent that MainActivity started and is stored in players, so that leavePlayers can pause every
 * one of them. The tests steer each player through its on-screen menu with tap, and feed the
 * result codes it returns back to MainActivity to check which list it shows next.
 */
package com.landavia.winycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.co.obsara.dashcam.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Live view and playback on the player stand-in. */
public class PlayerTest extends CameraTestBase {

    private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

    private PlayerActivity play(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        players.add(controller);
        idle();
        return controller.get();
    }

    /** Leaving the screen stops a player, as when the user leaves it. */
    @After
    public void leavePlayers() {
        for (ActivityController<PlayerActivity> controller : players) {
            controller.pause();
        }
        idle();
    }

    /** A tap on the video shows the menu, then the button. */
    private static void tap(PlayerActivity player, int id) {
        // The buttons sit in the menu, and click asserts that its view is shown, so a hidden menu
        // is first opened with a tap on the video.
        if (player.findViewById(R.id.ly_player_menu).getVisibility() != View.VISIBLE) {
            player.findViewById(R.id.main_surface_view).performClick();
        }
        click(player, id);
    }

    private static int shown(PlayerActivity player, int id) {
        return player.findViewById(id).getVisibility();
    }

    @Test
    public void liveViewQueriesRearCameraSwitchesAndRetries() throws Exception {
        MainActivity activity = connect();
        click(activity, R.id.btn_live_view);
        // Waits until the rear-camera answer is stored as "1" under REARCAM, then takes the Intent
        // of the started player, which carries mode 0 for live view.
        waitUntil(() -> "1".equals(WinyCamGlobal.getStringPreference("REARCAM")));
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, live.getIntExtra("mode", -1));
        PlayerActivity player = play(live);
        assertEquals(player.getString(R.string.pl_front_camera), text(player, R.id.tv_filename));
        // With a rear camera reported, the rear button is offered, and each switch changes the
        // label between the front and rear camera.
        assertEquals(View.VISIBLE, shown(player, R.id.btn_rear));

        tap(player, R.id.btn_rear);
        assertEquals(player.getString(R.string.pl_rear_camera), text(player, R.id.tv_filename));
        assertEquals(View.VISIBLE, shown(player, R.id.btn_front));
        tap(player, R.id.btn_front);
        assertEquals(player.getString(R.string.pl_front_camera), text(player, R.id.tv_filename));

        // nativeCbOnError is private, so the test reaches it through reflection.
        Method error = PlayerActivity.class.getDeclaredMethod("nativeCbOnError", int.class);
        error.setAccessible(true);
        // Eleven errors, for i from 0 to 10, each toast a reconnect attempt and leave the player
        // open; the twelfth error finishes it.
        for (int i = 0; i <= 10; i++) {
            error.invoke(player, -1);
            idle();
            assertEquals(player.getString(R.string.wf_connecting_try), toast());
        }
        assertTrue(!player.isFinishing());
        error.invoke(player, -1);
        idle();
        assertTrue(player.isFinishing());

        // A new player from the same Intent. The test passes result code 2 back to MainActivity
        // and expects VODListFragment in the container.
        tap(play(live), R.id.btn_vod);
        shadowOf(activity).receiveResult(live, 2, null);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof VODListFragment);
    }

    /**
     * Writes each name into the download folder, opens the download list, checks the item at
     * position 0, presses play and picks channel 0 or 1 in the dialog, then returns the Intent
     * that MainActivity starts. For files of 16384 * 3 bytes, the playback test expects a total of
     * 00:00:03.
     */
    private Intent downloaded(MainActivity activity, int channel, String... names) throws Exception {
        for (String name : names) {
            Files.write(new File(WinyCamGlobal.DOWNLOAD_PATH, name).toPath(), new byte[16384 * 3]);
        }
        click(activity, R.id.btn_DownloadView);
        ListView list = activity.findViewById(R.id.lv_downloadlist);
        waitUntil(() -> list.getAdapter().getCount() == names.length);
        // The long click is sent straight to the listener, at the first position in the list's
        // order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        click(activity, R.id.btn_play);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        choose.getListView().performItemClick(null, channel, channel);
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void downloadedPlaybackPausesSeeksAndAdvances() throws Exception {
        MainActivity activity = launch();
        Intent intent = downloaded(activity, 0, "INF1_20261201_110000.avi", "INF1_20261201_120000.avi");
        PlayerActivity player = play(intent);
        String front = player.getString(R.string.pl_channel_front);
        // Playback opens on the checked file, the later of the two by the time in its name, with
        // the front channel's label before the name.
        assertEquals(front + " INF1_20261201_120000.avi", text(player, R.id.tv_filename));
        assertEquals("00:00:03", text(player, R.id.tv_total_time));

        tap(player, R.id.btn_pause);
        assertEquals(View.VISIBLE, shown(player, R.id.btn_play));
        tap(player, R.id.btn_play);
        assertEquals(View.VISIBLE, shown(player, R.id.btn_pause));

        // Rewind on the later file and fast-forward on the earlier one have no file to step to, so
        // each toasts the open error. Seeking to the end, at 3, moves playback on to the earlier
        // file.
        tap(player, R.id.btn_fr);
        assertEquals(player.getString(R.string.pl_open_err), toast());
        seek(player, 3);
        waitUntil(() -> (front + " INF1_20261201_110000.avi").equals(text(player, R.id.tv_filename)));
        tap(player, R.id.btn_ff);
        assertEquals(player.getString(R.string.pl_open_err), toast());
        tap(player, R.id.btn_fr);
        assertEquals(front + " INF1_20261201_120000.avi", text(player, R.id.tv_filename));
        tap(player, R.id.btn_ff);
        // Seek progress is in seconds, so 2 shows 00:00:02. Playing past the end of the last file
        // finishes the player.
        seek(player, 2);
        waitUntil(() -> "00:00:02".equals(text(player, R.id.tv_time)));
        waitUntil(player::isFinishing);

        PlayerActivity again = play(intent);
        // A second player built from the same Intent hides the live button, because that Intent
        // marks the camera as not connected.
        assertEquals(View.GONE, shown(again, R.id.btn_live));
        tap(again, R.id.btn_back);
        assertTrue(again.isFinishing());
    }

    /**
     * Drives the seek bar the way a drag would: start tracking, move, stop tracking. The listener
     * therefore sees a single finished seek to the given second.
     */
    private static void seek(PlayerActivity player, int seconds) {
        SeekBar seek = player.findViewById(R.id.sb_time_line);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seek);
        seek.setProgress(seconds);
        listener.onStopTrackingTouch(seek);
    }

    @Test
    public void rearChannelSkipsFilesWithoutRearAndMissingFileIsAnError() throws Exception {
        MainActivity activity = launch();
        // Channel 1 selects the rear camera. The later file, INF0, cannot be opened on it, so the
        // player toasts and moves on to the EVT1 file.
        Intent intent = downloaded(activity, 1, "INF0_20261201_120000.avi", "EVT1_20261201_110000.avi");
        PlayerActivity player = play(intent);
        assertEquals(player.getString(R.string.pl_open_err), toast());
        assertEquals(player.getString(R.string.pl_channel_back) + " EVT1_20261201_110000.avi", text(player, R.id.tv_filename));

        // Once the only playable file is gone, opening fails with a dialog instead of a toast, and
        // the dialog's OK button finishes the player.
        new File(WinyCamGlobal.DOWNLOAD_PATH, "EVT1_20261201_110000.avi").delete();
        PlayerActivity missing = play(intent);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(missing.getString(R.string.pl_open_err), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void cameraRecordingPlaybackHasNoSeekAndReturnsResults() throws Exception {
        recording("INF1_20261201_110000.avi", 1000);
        MainActivity activity = connect();
        click(activity, R.id.btn_vod_view);
        ListView list = activity.findViewById(R.id.lv_vodlist);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        click(activity, R.id.btn_play);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PlayerActivity player = play(intent);
        assertEquals("00:01:00", text(player, R.id.tv_total_time));

        // Opens the menu so the seek bar is shown. A touch on the bar only toasts
        // vod_timeline_msg, because camera recordings cannot be seeked.
        player.findViewById(R.id.main_surface_view).performClick();
        long now = SystemClock.uptimeMillis();
        player.findViewById(R.id.sb_time_line).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(player.getString(R.string.vod_timeline_msg), toast());

        // The download button sets result code 3, and passing that code back to MainActivity
        // switches it to the download list.
        tap(player, R.id.btn_download);
        assertEquals(3, shadowOf(player).getResultCode());
        shadowOf(activity).receiveResult(intent, 3, null);
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof DownloadListFragment);
    }
}
