/*
 * Drives the app's main screen under Robolectric with a fake microphone that feeds a paced 440 Hz
 * sine to every AudioRecord. Each test launches the launcher activity through launch(), which
 * keeps the controller so tearDown can destroy it and end any recording thread. Clicks are
 * followed by idling the main looper so posted UI work runs. The looper clock drives the recording
 * timer while the microphone thread runs in real time, so tests wait on awaitReads before checking
 * files or the visualiser. The stop test decodes its MP3 with an external mpg123 process and
 * checks its length and loudness.
 */
package com.ay.clifnee.simplerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.ay.clifnee.utils.GUtils;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The visualiser is read back from its bitmap, so the canvas draws for real.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    // The phone's microphone: a 440 Hz tone, paced like a real one, for as many samples as left.
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Fraction of full scale; tests set 0 for silence and 0.5 for the tone.
         */
        volatile double amplitude = 0.5;
        /**
         * Counts down with each read. Once it reaches 0, every read returns 0 samples, which the
         * recorder skips.
         */
        volatile int samplesLeft = Integer.MAX_VALUE;
        volatile int reads;
        /**
         * Carries on across reads, so the sine continues smoothly from one buffer to the next.
         */
        private long position;

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            try {
                // About 20 ms per read keeps the recorder thread from spinning. An interrupt ends
                // the read with 0 samples.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return 0;
            }
            // For example, a request for 1792 samples with 1000 left returns 1000, and every later
            // read returns 0.
            int count = Math.min(size, samplesLeft);
            for (int i = 0; i < count; i++) {
                buffer[offset + i] = (short) (amplitude * 32767
                        * Math.sin(2 * Math.PI * 440 * position++ / 44100));
            }
            samplesLeft -= count;
            reads++;
            return count;
        }

        // Waits (ten seconds at most) until the recorder has read count more buffers.
        void awaitReads(int count) throws InterruptedException {
            // Counts from the reads made so far. 2000 waits of 5 ms give the ten-second limit.
            int target = reads + count;
            for (int waits = 0; reads < target; waits++) {
                assertTrue("the recorder stopped reading", waits < 2000);
                Thread.sleep(5);
            }
        }
    }

    /**
     * All granted in setUp, so the activity starts without asking; a test denies one to see the
     * request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Under test this is TestFRApplication, whose onCreate sets up storage before FRApplication
     * makes the records folder.
     */
    private final FRApplication app = (FRApplication) RuntimeEnvironment.getApplication();
    private final Microphone microphone = new Microphone();
    /**
     * Every controller from launch() is listed here, so tearDown can reach it.
     */
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();

    @Before
    public void setUp() {
        // Every AudioRecord the app creates reads from this one microphone, so a test can change
        // amplitude while recording runs.
        ShadowAudioRecord.setSourceProvider(record -> microphone);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Marked as already exempt, so the activity does not ask for the battery exemption unless
        // a test turns this off.
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    // Leaving the screen stops any recording, so no recorder outlives its test.
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : launched) {
            // Skips controllers a test has already destroyed itself, such as the list-button test.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    // Starts the app's launcher activity from the manifest.
    private ActivityController<? extends Activity> launch() throws Exception {
        // Resolves the launcher activity from the manifest. setup() then takes it through create,
        // start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launched.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup());
        return launched.get(launched.size() - 1);
    }

    // The mic pulses while recording; the pulse is then stopped, since Robolectric's runner of an
    // endless animation moves the clock by itself.
    private static void recordClick(Activity activity) {
        activity.findViewById(R.id.btnStartRec).performClick();
        // The pulse must be present first, or the assert fails.
        assertNotNull(activity.findViewById(R.id.image_mic).getAnimation());
        activity.findViewById(R.id.image_mic).clearAnimation();
        // Runs work already posted on the main looper without moving its clock.
        idleFor(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idleFor(0);
    }

    private static String timer(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvRecTime)).getText().toString();
    }

    private static int imageOf(Activity activity, int id) {
        // Compares drawables by the resource ID they were inflated from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File[] records() {
        // Only .mp3 files in the records folder count.
        return new File(app.getPath()).listFiles((dir, name) -> name.endsWith(".mp3"));
    }

    // Radius of the visualiser's circle, read along the bitmap's middle row.
    private static int circle(Activity activity) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view))
                .getDrawable()).getBitmap();
        // Scans row width/2 from the left edge to the first non-transparent pixel. For a width of
        // 200 with that pixel at x = 60, the radius is 40.
        int middle = bitmap.getWidth() / 2;
        for (int x = 0; x < middle; x++) {
            if (bitmap.getPixel(x, middle) != 0) {
                return middle - x;
            }
        }
        // 0 means nothing was drawn on that row.
        return 0;
    }

    // Decodes the file with Debian's mpg123: 16-bit mono samples.
    private static short[] decode(File file) throws Exception {
        // -q silences output, -m mixes down to mono, and -s writes raw samples to standard output,
        // read here in full before the exit code is checked.
        Process mpg123 = new ProcessBuilder("mpg123", "-q", "-m", "-s", file.getPath()).start();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (InputStream in = mpg123.getInputStream()) {
            in.transferTo(pcm);
        }
        assertEquals(0, mpg123.waitFor());
        byte[] bytes = pcm.toByteArray();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Little-endian: the low byte is masked to 0..255 and the high byte keeps the sign.
            // For example, 0x34, 0x12 gives 0x1234.
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }

    @Test
    public void launchMakesRecordsFolderAndWarnsOnlyWhenStorageIsShort() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(app.getPath().endsWith("/SimpleRecorder"));
        assertTrue(new File(app.getPath()).isDirectory());
        // The application stores the folder path under sr_work_dir on start, before any activity
        // runs.
        assertEquals(app.getPath(), preferences.getString("sr_work_dir", null));

        Activity activity = launch().get();
        assertTrue(activity instanceof MainActivity);
        assertEquals("00:00:00", timer(activity));
        assertEquals(R.drawable.ic_action_record, imageOf(activity, R.id.btnStartRec));
        assertEquals(R.drawable.ic_action_list, imageOf(activity, R.id.btnStopRec));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Cuts available space to 100 blocks, against TestFRApplication's 1 << 18. Only the second
        // launch therefore shows the warning.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
        launch();
        assertEquals(app.getString(R.string.memory_warining),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void resumeRequestsMissingPermissionsThenBatteryExemption() throws Exception {
        // With the microphone denied, the first resume must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), false);
        ActivityController<? extends Activity> controller = launch();
        ShadowActivity activity = shadowOf(controller.get());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                activity.getLastRequestedPermission().requestedPermissions[0]);
        // Discards the one entry recorded at launch. The following null shows the battery request
        // did not come while a permission was still missing.
        activity.getNextStartedActivityForResult();
        assertNull(activity.getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Pause then resume reruns the checks made on resume, now with every permission granted.
        controller.pause().resume();
        Intent battery = activity.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The request names this app's own package as a package: URI.
        assertEquals("package:" + app.getPackageName(), battery.getDataString());
        activity.receiveResult(battery, Activity.RESULT_CANCELED, null);
        // After the user cancels, resuming does not ask again.
        controller.pause().resume();
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void adBannersLoadThroughStandInAndAdTimeIsKeptFromStart() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Both ad preferences are written on start: the flag as false and the time in minutes
        // since the epoch. That time may differ from now by at most 1 minute.
        assertFalse(preferences.getBoolean(HSPreference.SP_ADMOB_VIEW_FLAG, true));
        int adTime = Integer.parseInt(preferences.getString(HSPreference.SP_ADMOB_VIEW_TIME, null));
        assertEquals(Integer.parseInt(GUtils.currentTime()), adTime, 1);

        assertTrue(launch().get().findViewById(R.id.adView) instanceof AdView);
        assertTrue(Robolectric.buildActivity(UIPlayer.class).setup().get()
                .findViewById(R.id.adView1) instanceof AdView);
    }

    @Test
    public void recordWritesMp3CountsSecondsAndDrawsEachBuffer() throws Exception {
        Activity activity = launch().get();
        // Silence first, so the first circle is a baseline for the louder tone.
        microphone.amplitude = 0;
        recordClick(activity);

        // The file is created when recording starts, before any audio is encoded.
        assertEquals(1, records().length);
        assertEquals(R.drawable.ic_action_pause, imageOf(activity, R.id.btnStartRec));
        assertEquals(R.drawable.ic_action_stop, imageOf(activity, R.id.btnStopRec));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("00:00:00", timer(activity));
        // The timer follows the looper clock, one step per 1000 ms.
        idleFor(1000);
        assertEquals("00:00:01", timer(activity));
        idleFor(1000);
        assertEquals("00:00:02", timer(activity));

        // The microphone thread runs in real time. This waits for fresh buffers, then idles so
        // their posted messages redraw the visualiser.
        microphone.awaitReads(2);
        idleFor(0);
        int silent = circle(activity);
        microphone.amplitude = 0.5;
        microphone.awaitReads(2);
        idleFor(0);
        assertTrue(circle(activity) > silent);
        assertTrue(records()[0].length() > 0);
    }

    @Test
    public void pauseHoldsFileAndTimerAndResumeGoesOnInSameFile() throws Exception {
        Activity activity = launch().get();
        recordClick(activity);
        microphone.awaitReads(2);
        idleFor(2000);
        // A second click on the start button pauses.
        click(activity, R.id.btnStartRec);

        assertEquals(R.drawable.ic_action_record, imageOf(activity, R.id.btnStartRec));
        File file = records()[0];
        long paused = file.length();
        // Reads go on while paused, but their buffers are dropped, so the file length and the
        // timer stay where they were.
        microphone.awaitReads(3);
        idleFor(3000);
        assertEquals(paused, file.length());
        assertEquals("00:00:02", timer(activity));

        recordClick(activity);
        microphone.awaitReads(3);
        idleFor(1000);
        assertEquals("00:00:03", timer(activity));
        // Resuming appends to the same file instead of starting a new one.
        assertEquals(1, records().length);
        assertTrue(file.length() > paused);
    }

    @Test
    public void stopCompletesMp3ReleasesLockResetsTimerAndOpensList() throws Exception {
        // 44100 samples is exactly one second of audio at the recorder's rate.
        microphone.samplesLeft = 44100;
        Activity activity = launch().get();
        recordClick(activity);
        idleFor(2000);
        while (microphone.samplesLeft > 0) {
            microphone.awaitReads(1);
        }
        // One more read after the samples run out means the loop has come back around, so the last
        // real buffer is encoded and written.
        microphone.awaitReads(1);
        click(activity, R.id.btnStopRec);

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("00:00:00", timer(activity));
        assertEquals(R.drawable.ic_action_list, imageOf(activity, R.id.btnStopRec));
        assertEquals(UIPlayer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        short[] samples = decode(records()[0]);
        // About one second, with 60 ms allowed for encoder padding and framing.
        assertEquals(1.0, samples.length / 44100.0, 0.06);
        double sum = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
        }
        // The RMS of a sine with peak A is A/√2: 0.5 × 32767 / 1.414 ≈ 11585, with 2000 allowed
        // for encoding loss.
        assertEquals(0.5 * 32767 / Math.sqrt(2), Math.sqrt(sum / samples.length), 2000);

        click(activity, R.id.btnStartRec);
        click(activity, R.id.btnStopRec);
        // A second start and stop makes another file, with a suffix if its name would clash with
        // the first.
        assertEquals(2, records().length);
    }

    @Test
    public void listButtonWhileIdleOpensListOnlyWithRecords() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity activity = controller.get();
        click(activity, R.id.btnStopRec);
        // With no .mp3 in the folder, the list button only shows a toast.
        assertEquals(app.getString(R.string.not_exit_list), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any .mp3 file in the folder counts as a record, even one the app did not make.
        assertTrue(new File(app.getPath(), "memo.mp3").createNewFile());
        click(activity, R.id.btnStopRec);
        assertEquals(UIPlayer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the recorder made for the list button never started: leaving must still be safe
        controller.pause().stop().destroy();
    }
}
