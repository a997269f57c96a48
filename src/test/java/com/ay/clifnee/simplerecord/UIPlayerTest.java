/*
 * Exercises the record list and player screen under Robolectric. Each test first writes empty .mp3
 * files of set sizes into the app's records folder and registers a duration for each with
 * ShadowMediaPlayer. open() then builds the activity and waits for its list to load. Helpers click
 * views, long-press rows into the rename/delete/share menu and confirm dialogs. Every action idles
 * the main looper, so playback progress, which follows the looper clock, can be checked against
 * exact times.
 */
package com.ay.clifnee.simplerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UIPlayerTest {
    private final FRApplication app = (FRApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by open(), so each test must call open() before using them.
     */
    private ActivityController<UIPlayer> controller;
    private UIPlayer activity;
    private ListView list;

    // A record file of the given size, whose duration the phone's decoder reports.
    private File record(String name, int bytes, int millis) throws IOException {
        File file = new File(app.getPath(), name + ".mp3");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives a file of exactly this many bytes with no audio, enough for the size
            // column. The fake player supplies the duration.
            out.setLength(bytes);
        }
        // The fake player reports this duration for this exact path; a file without it has no
        // media info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    // Opens the list screen and waits until its worker has read the records folder.
    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(UIPlayer.class).setup();
        activity = controller.get();
        CountDownLatch listed = new CountDownLatch(1);
        // AsyncTask's serial executor runs tasks one at a time in order. This countdown therefore
        // runs only after the list-loading task queued before it, and the idle then delivers its
        // result to the UI.
        AsyncTask.SERIAL_EXECUTOR.execute(listed::countDown);
        listed.await();
        idleFor(0);
        list = activity.findViewById(R.id.player_lv_list);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String rowText(int row, int id) {
        // Builds a fresh row view from the adapter, so the check does not depend on the list
        // having been laid out.
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int progress() {
        return ((SeekBar) activity.findViewById(R.id.playProgressBar)).getProgress();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(0);
    }

    private void play(int row) {
        shadowOf(list).performItemClick(row);
        idleFor(0);
    }

    // Long press on a row, then the menu item (0 rename, 1 delete, 2 share).
    private void menu(int row, int item) {
        // Calls the long-click listener directly with position and ID both set to row, then picks
        // the item from the menu dialog it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
        idleFor(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idleFor(0);
    }

    private static void confirm() {
        // The positive button confirms the rename or delete dialog that is showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    private void rename(int row, String name) {
        menu(row, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.toolEvent_popup_input)).setText(name);
        confirm();
    }

    private void tapIcon(int row) {
        list.getChildAt(row).findViewById(R.id.player_list_item_icon).performClick();
        // The tap is followed by 400 ms of looper clock, so work the tap posts with a delay has
        // run before the test checks.
        idleFor(400);
    }

    @Test
    public void listShowsRecordsSortedByNameWhileNotificationIsUp() throws Exception {
        record("c", 1000, 1000);
        // 1572864 bytes is exactly 1.5 MB, and 3 700 000 ms is 1 h 1 min 40 s. A record of an hour
        // or more therefore shows hours as well.
        record("b", 1572864, 3_700_000);
        // 307200 bytes is 0.29 MB, shown rounded as ".3 MB" with no leading zero, and 2000 ms
        // shows as "00:02".
        record("a", 307200, 2000);
        open();

        assertEquals(3, list.getCount());
        assertEquals("a", rowText(0, R.id.player_list_item_name_label));
        assertEquals("00:02", rowText(0, R.id.player_list_item_time_label));
        assertEquals(".3 MB", rowText(0, R.id.player_list_item_size_label));
        // Date, a word such as AM or PM, then the time.
        assertTrue(rowText(0, R.id.player_list_item_created_time_label)
                .matches("\\d{4}/\\d\\d/\\d\\d \\S+ \\d+:\\d\\d:\\d\\d"));
        assertEquals("b", rowText(1, R.id.player_list_item_name_label));
        assertEquals("01:01:40", rowText(1, R.id.player_list_item_time_label));
        assertEquals("1.5 MB", rowText(1, R.id.player_list_item_size_label));
        assertEquals("c", rowText(2, R.id.player_list_item_name_label));
        // The first row in name order is selected when the list opens.
        assertEquals("a", text(R.id.tvPlayTitle));

        NotificationManager notifications = (NotificationManager) activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        controller.destroy();
        // The notification lives as long as the screen and is removed on destroy.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void playPauseResumeAndStopFollowTheClock() throws Exception {
        record("a", 1000, 10_000);
        open();

        play(0);
        assertEquals(R.drawable.ic_action_pause, imageOf(activity.findViewById(R.id.btnStartPlay)));
        assertEquals("00:10", text(R.id.tvPlayMaxPoint));
        // 2150 ms of clock shows as 00:02, and the bar counts in milliseconds.
        idleFor(2150);
        assertEquals("00:02", text(R.id.tvPlayStartPoint));
        assertTrue(progress() >= 2000);

        click(R.id.btnStartPlay);
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
        int paused = progress();
        // While paused, neither the bar nor the time label moves with the clock.
        idleFor(2000);
        assertEquals(paused, progress());
        assertEquals("00:02", text(R.id.tvPlayStartPoint));

        click(R.id.btnStartPlay);
        idleFor(1050);
        assertTrue(progress() > paused);
        assertEquals("00:03", text(R.id.tvPlayStartPoint));
        // An immediate pause and resume loses no time: 3 s plus 2000 ms gives 00:05.
        click(R.id.btnStartPlay);
        click(R.id.btnStartPlay);
        idleFor(2000);
        assertEquals("00:05", text(R.id.tvPlayStartPoint));

        click(R.id.btnStopPlay);
        // Stop resets the bar and the label to zero and shows the play icon.
        assertEquals(0, progress());
        assertEquals("00:00", text(R.id.tvPlayStartPoint));
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
    }

    @Test
    public void touchSeeksOnlyWhilePlayingAndCompletionResets() throws Exception {
        record("a", 1000, 10_000);
        record("b", 1000, 5000);
        open();
        play(0);
        SeekBar bar = activity.findViewById(R.id.playProgressBar);
        // A touch at 80% of a 10 s record seeks past 7000 ms, and the label shows the new whole
        // seconds.
        touch(bar, 0.8f);
        int sought = progress();
        assertTrue(sought > 7000);
        assertEquals(String.format("00:%02d", sought / 1000), text(R.id.tvPlayStartPoint));
        idleFor(1050);
        assertTrue(progress() > sought);

        click(R.id.btnStartPlay);
        // A touch while paused is ignored, so resuming goes on from the earlier seek, not from
        // 20%.
        touch(bar, 0.2f);
        click(R.id.btnStartPlay);
        idleFor(150);
        assertTrue(progress() > sought);

        play(1);
        assertEquals("b", text(R.id.tvPlayTitle));
        assertEquals("00:05", text(R.id.tvPlayMaxPoint));
        // 6000 ms passes the 5 s record's end. Completion resets the bar and the label and shows
        // the play icon.
        idleFor(6000);
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
        assertEquals(0, progress());
        assertEquals("00:00", text(R.id.tvPlayStartPoint));
    }

    private static void touch(SeekBar bar, float at) {
        // x is a fraction of the bar's width; y = 1 keeps the touch inside the bar.
        float x = bar.getWidth() * at;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        idleFor(0);
    }

    @Test
    public void volumeDialogSetsMusicVolume() throws Exception {
        open();
        click(R.id.btnVolume);
        SeekBar volume = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.SeekBar_Volumn);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        // Moving the dialog's bar sets the music stream volume straight away.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void headsetAndRingingInterruptPlayback() throws Exception {
        record("a", 1000, 60_000);
        open();
        play(0);

        // state 0 (headset unplugged) pauses playback, and state 1 resumes it.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idleFor(0);
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
        int paused = progress();
        idleFor(1000);
        assertEquals(paused, progress());

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idleFor(1000);
        assertEquals(R.drawable.ic_action_pause, imageOf(activity.findViewById(R.id.btnStartPlay)));
        assertTrue(progress() > paused);

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and only the play button resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idleFor(0);
        int ringing = progress();
        idleFor(1000);
        assertEquals(ringing, progress());
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
        click(R.id.btnStartPlay);
        idleFor(1000);
        assertTrue(progress() > ringing);
    }

    @Test
    public void renameTakesNewNameIgnoresEmptyAndRefusesTakenName() throws Exception {
        File a = record("a", 1000, 1000);
        File b = record("b", 1000, 1000);
        open();

        // The rename dialog opens filled with the current name; dismissing it changes nothing.
        menu(0, 0);
        assertEquals("a", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.toolEvent_popup_input)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // An empty name is ignored; a taken name shows a toast and both files stay.
        rename(0, "");
        assertTrue(a.exists());

        rename(0, "b");
        assertEquals(app.getString(R.string.not_exit_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(a.exists() && b.exists());

        // A new name renames the file on disk and the row.
        rename(0, "c");
        assertFalse(a.exists());
        assertTrue(new File(app.getPath(), "c.mp3").exists());
        assertEquals("c", rowText(0, R.id.player_list_item_name_label));
    }

    @Test
    public void deleteAsksThenRemovesRecordAndMovesSelection() throws Exception {
        record("a", 1000, 1000);
        File b = record("b", 1000, 1000);
        open();

        // The confirmation names the record. The file stays until the user confirms, and the
        // selection then moves to the remaining row.
        menu(1, 1);
        assertEquals(app.getString(R.string.delete_noti, "b"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(b.exists());
        confirm();
        assertFalse(b.exists());
        assertEquals(1, list.getCount());
        assertEquals("a", text(R.id.tvPlayTitle));

        menu(0, 1);
        confirm();
        // With no record left, the play button stays on the play icon.
        click(R.id.btnStartPlay);
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
    }

    @Test
    public void shareSendsRecordUriAsMp3() throws Exception {
        File a = record("a", 1000, 1000);
        open();

        // Share wraps an ACTION_SEND with type audio/mp3 and the file's Uri in a chooser.
        menu(0, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        assertEquals(Uri.fromFile(a), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteModeChecksSelectsAllDeletesAndLeavesOnBack() throws Exception {
        record("a", 1000, 1000);
        File b = record("b", 1000, 1000);
        record("c", 1000, 1000);
        open();

        // Tapping a row icon enters delete mode: the row is checked, the buttons become select-all
        // and delete, and the name bar hides.
        tapIcon(1);
        assertEquals(R.drawable.ic_checked, imageOf(list.getChildAt(1).findViewById(R.id.player_list_item_icon)));
        assertEquals(R.drawable.ic_all, imageOf(activity.findViewById(R.id.btnStartPlay)));
        assertEquals(R.drawable.ic_delete, imageOf(activity.findViewById(R.id.btnStopPlay)));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_name).getVisibility());

        click(R.id.btnStopPlay);
        assertEquals(app.getString(R.string.delete_multi_noti),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertFalse(b.exists());
        assertEquals(2, list.getCount());

        // Select-all checks every row that is left.
        click(R.id.btnStartPlay);
        for (int row = 0; row < 2; row++) {
            assertEquals(R.drawable.ic_checked, imageOf(list.getChildAt(row).findViewById(R.id.player_list_item_icon)));
        }
        // Back leaves delete mode without finishing the activity, and the row icons return to
        // normal.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(0);
        assertFalse(activity.isFinishing());
        assertEquals(R.drawable.ic_action_play, imageOf(activity.findViewById(R.id.btnStartPlay)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_name).getVisibility());
        assertEquals(R.drawable.musical_note_not_icon, imageOf(list.getChildAt(1).findViewById(R.id.player_list_item_icon)));

        tapIcon(0);
        click(R.id.btnStartPlay);
        click(R.id.btnStartPlay);
        // After these clicks, deleting empties the list, and the activity finishes once no record
        // is left.
        click(R.id.btnStopPlay);
        confirm();
        assertEquals(0, list.getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void iconTapWhilePlayingOnlyTellsToStop() throws Exception {
        record("a", 1000, 10_000);
        open();
        play(0);

        // While a record plays, tapping an icon only shows a toast and does not enter delete mode.
        tapIcon(0);
        assertEquals(app.getString(R.string.click_icon_noti), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_name).getVisibility());
        assertEquals(R.drawable.musical_note_icon, imageOf(list.getChildAt(0).findViewById(R.id.player_list_item_icon)));
    }
}
