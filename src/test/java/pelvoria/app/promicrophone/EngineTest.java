/*
 * Runs MainActivity's audio engine in real time under Robolectric and judges the sound it
 * produces. Each test sets system properties naming an input WAV, which writeInput() fills with
 * one second of 16-bit mono 48 kHz audio, and an output WAV, which samples() reads back as what
 * was played; further properties make the microphone busy or make buffers below a frame count
 * stall. start() grants permissions, sends a sticky headset-plug broadcast, builds the activity
 * and accepts the dialog shown at start. run() then lets wall-clock time pass while draining the
 * main looper, so results posted by the engine's threads are handled. The tests cover power,
 * volume, effects, settings reset, sample rate and frame size, recording, saving, discarding,
 * unplugging and the latency-check loop.
 */
package pelvoria.app.promicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The native engine's jobs through MainActivity: the device stand-in's microphone plays a WAV the
 * test writes, and its headphones' WAV is read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EngineTest {
    /**
     * Sample rate of the input the test writes and of the output expected, unless a test chooses
     * another rate.
     */
    private static final int RATE = 48000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file the activity reads; tests write it before start() so the
     * activity sees the values.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Gives each test fresh files that are deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File input;
    private File output;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void device() throws Exception {
        prefs.edit().putBoolean("is.tourguide.need", false).putBoolean("is.latencycheck.off.20190803", true).commit();
        input = folder.newFile("in.wav");
        // Only a path: the output file is not created here, and samples() reads it after the
        // engine has written it.
        output = new File(folder.getRoot(), "out.wav");
        System.setProperty("microphone.input.wav", input.getPath());
        System.setProperty("microphone.output.wav", output.getPath());
        // System properties persist across tests in the same JVM, so those set by earlier tests
        // are cleared.
        System.clearProperty("microphone.stall.below.frames");
        System.clearProperty("microphone.busy");
        // One second of a 1 kHz tone: it loops seamlessly.
        writeInput(t -> 10000 * Math.sin(2 * Math.PI * 1000 * t));
    }

    @After
    public void close() {
        // controller is null when a test failed before start(); otherwise the activity is paused,
        // stopped and destroyed before the next test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void writeInput(java.util.function.DoubleUnaryOperator signal) throws Exception {
        // A 44-byte header plus 2 bytes per sample: 44 + 96000 = 96044 bytes for one second at 48
        // kHz.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * RATE).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM WAV header: RIFF size 36 + 96000 = 96036, a 16-byte fmt chunk, format 1,
        // one channel, the rate, 96000 bytes per second, 2-byte blocks, 16 bits, then a data size
        // of 96000.
        b.put("RIFF".getBytes()).putInt(36 + 2 * RATE).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(RATE).putInt(2 * RATE).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * RATE);
        for (int i = 0; i < RATE; i++) {
            // Sample i is taken at time i/RATE and rounded to a short; the signals used peak at
            // 16000, inside the short range. A 1 kHz tone fits exactly 1000 periods of 48 samples.
            b.putShort((short) Math.round(signal.applyAsDouble(i / (double) RATE)));
        }
        Files.write(input.toPath(), b.array());
    }

    /** Samples of a WAV file as far as its header counts them; rate and size checks on the side. */
    private static short[] samples(File wav, int rate) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 24 holds the sample rate and offset 40 the data size; the RIFF size at offset 4
        // must equal 36 plus the data size, which shows the header was finalised.
        assertEquals(rate, b.getInt(24));
        assertEquals(36 + b.getInt(40), b.getInt(4));
        // The count comes from the header's data size, so bytes written after the header was last
        // updated are not read.
        short[] s = new short[b.getInt(40) / 2];
        b.position(44);
        b.asShortBuffer().get(s);
        return s;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass with the main looper running, until done (if given) or the time is up. */
    private static boolean run(long ms, BooleanSupplier done) throws InterruptedException {
        // Wall-clock time is used because the engine produces audio at real pace on its own
        // threads.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // done is checked before each sleep, so a condition already true returns at once.
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
            idle();
        }
        // With done null the wait ends with true once the time is up; otherwise the condition gets
        // one last check after the deadline.
        return done == null || done.getAsBoolean();
    }

    private void start() {
        // Permissions are granted before the activity is built, so it finds them already granted
        // at start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // State 1 means plugged; as a sticky broadcast it also reaches a receiver registered after
        // it was sent.
        plug(1);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // Accepts the dialog shown at start so that the main screen's controls can be used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void plug(int state) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    private void power() {
        activity.powerToggle.performClick();
        idle();
    }

    private static void choose(MySpinner spinner, int position) {
        // The click opens the dropdown, setSelection picks the item and idle() delivers the
        // selection callback before the dropdown is closed.
        spinner.performClick();
        spinner.setSelection(position);
        idle();
        spinner.dismissDropdown();
    }

    /** Opens the settings dialog of the stored effect and sets sliders: id, progress, id, progress... */
    private void settings(int... slider) {
        // This button opens the settings dialog of whichever effect the spinner has selected.
        activity.echoButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < slider.length; i += 2) {
            ((SeekBar) dialog.findViewById(slider[i])).setProgress(slider[i + 1]);
        }
        dialog.dismiss();
        idle();
    }

    /** Peak level of each block of the given length. */
    private static int[] envelope(short[] s, int from, int block) {
        // Whole blocks only, with leftover samples ignored: 48000 samples in blocks of 480 give
        // 100 levels, one per 10 ms.
        int[] e = new int[(s.length - from) / block];
        for (int i = 0; i < e.length * block; i++) {
            // Math.abs works on the int the short is widened to, so -32768 gives 32768.
            e[i / block] = Math.max(e[i / block], Math.abs(s[from + i]));
        }
        return e;
    }

    private static double rms(short[] s, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) s[i] * s[i];
        }
        // Root mean square over [from, to); an empty range gives 0/0, which is NaN.
        return Math.sqrt(sum / (to - from));
    }

    @Test
    public void powerOnPlaysTheMicrophoneUntilPowerOff() throws Exception {
        start();
        power();
        assertTrue(activity.engineRunning);
        long started = System.currentTimeMillis();
        run(1000, null);
        short[] played = samples(output, RATE);
        // Played at the real pace, the tone at the default volume (-3 dB) with the default echo.
        double seconds = (System.currentTimeMillis() - started) / 1000.0;
        // The played length in seconds must match the elapsed wall time within 0.2 s, so output
        // was written at real pace and not faster.
        assertEquals(seconds, played.length / (double) RATE, 0.2);
        // A 10000-amplitude sine has an rms of about 7071, about 5006 after -3 dB; 2000 leaves
        // room for what the echo adds or cancels.
        assertTrue(rms(played, 0, played.length) > 2000);

        power();
        assertFalse(activity.engineRunning);
        int stopped = samples(output, RATE).length;
        run(300, null);
        // A length unchanged after 300 ms shows nothing more was written once power went off.
        assertEquals(stopped, samples(output, RATE).length);
    }

    @Test
    public void powerOnWithTheMicrophoneHeldElsewhereShowsTheEngineError() {
        // The busy property must be set before start(); the latency check is switched on so the
        // test shows the error path leaves no control waiting on it.
        System.setProperty("microphone.busy", "1");
        prefs.edit().putBoolean("is.latencycheck.off.20190803", false).commit();
        start();
        power();
        assertFalse(activity.engineRunning);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(activity.getString(R.string.string_dialog_alert_sapa_error_message), shadowOf(error).getMessage());
        // No latency check waits for replies.
        assertTrue(activity.recordButton.isEnabled());
    }

    @Test
    public void volumeSeekBarSetsTheOutputGainInDecibels() throws Exception {
        start();
        power();
        run(800, null);
        int before = samples(output, RATE).length;
        // Steps 12 -> 6 are -3 dB -> -15 dB.
        activity.volumeSeekBar.setProgress(6);
        run(800, null);
        short[] played = samples(output, RATE);
        // The last half second after the change is compared with 0.4 s ending 0.1 s before the
        // length taken at the change, so no sample written after the change enters the reference.
        double ratio = rms(played, played.length - RATE / 2, played.length) / rms(played, before - RATE / 2, before - RATE / 10);
        assertEquals(Math.pow(10, -12 / 20.0), ratio, 0.02);
    }

    @Test
    public void effectsShapeTheOutputAsTheirSettingsSay() throws Exception {
        start();
        // Echo: one click a second; a single second echo 250 ms later at feedback 50 % of the wet mix.
        writeInput(t -> Math.abs(t - 0.1) < 0.5 / RATE ? 16000 : 0);
        choose(activity.effectSpinner, 0);
        power();
        settings(R.id.seekbar_echo_delay, 250, R.id.seekbar_echo_feedback, 50, R.id.seekbar_echo_decay, 0);
        run(2500, null);
        power();
        short[] played = samples(output, RATE);
        // The last two seconds are examined, and the click is the largest sample within their
        // first second.
        int from = played.length - 2 * RATE;
        int click = from;
        for (int i = from; i < from + RATE; i++) {
            click = Math.abs(played[i]) > Math.abs(played[click]) ? i : click;
        }
        // 250 ms at 48 kHz is 12000 samples.
        int delay = RATE / 4;
        // dry 40 % + wet 40 % at the click, wet 40 % * 50 % at the echo, nothing in between
        assertEquals(0.25, played[click + delay] / (double) played[click], 0.01);
        // Every sample from the click to 24000 samples after it is zero except the one at the
        // echo, so exactly one echo follows.
        for (int i = click + 1; i < click + 2 * delay; i++) {
            assertTrue(i == click + delay || played[i] == 0);
        }

        // Tremolo: 4 Hz, -12 dB, wet only: the tone's level swings by 12 dB every 0.25 s.
        writeInput(t -> 10000 * Math.sin(2 * Math.PI * 1000 * t));
        choose(activity.effectSpinner, 1);
        // The spinner position itself is what gets stored in the effect-type preference.
        assertEquals(1, prefs.getInt("effect.type.key", 0));
        power();
        settings(R.id.seekbar_tremolo_wetmix, 100, R.id.seekbar_tremolo_dry_mix, 0, R.id.seekbar_tremolo_frequency, 380);
        run(1500, null);
        power();
        played = samples(output, RATE);
        // 10 ms blocks give 100 levels over the last second; each block holds 10 periods of the 1
        // kHz tone, so its peak is the tone's level there.
        int[] level = envelope(played, played.length - RATE, RATE / 100);
        int max = 0;
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < level.length; i++) {
            max = Math.max(max, level[i]);
            min = Math.min(min, level[i]);
            // 25 blocks are 250 ms, so every level must repeat a quarter second later within 3 %
            // of the peak: a 4 Hz swing.
            if (i >= 25) {
                assertEquals(level[i - 25], level[i], 0.03 * max);
            }
        }
        // min/max of 0.25 is 20 log10 0.25, about -12 dB.
        assertEquals(0.25, min / (double) max, 0.04);

        // Phaser: a notch sweeping 2 octaves around 1 kHz once a second, no dry mix: the tone at
        // 1 kHz is cut each time the notch passes, twice a second.
        choose(activity.effectSpinner, 2);
        power();
        settings(R.id.seekbar_phaser_dry_mix, 0, R.id.seekbar_phaser_center_frequency, 980, R.id.seekbar_phaser_depth, 1,
                R.id.seekbar_phaser_sweep_frequency, 9);
        run(1500, null);
        power();
        played = samples(output, RATE);
        // 5 ms blocks give 200 levels over the last second.
        level = envelope(played, played.length - RATE, RATE / 200);
        int dips = 0;
        max = 0;
        for (int i = 0; i < level.length; i++) {
            max = Math.max(max, level[i]);
            // A dip is a level below both neighbours and below 3000; (i + 199) % 200 is i - 1, so
            // the neighbour indices wrap around the second.
            dips += level[i] < level[(i + 199) % 200] && level[i] < level[(i + 1) % 200] && level[i] < 3000 ? 1 : 0;
        }
        assertEquals(2, dips);
        // A peak above 5000 shows the tone passing between the notches.
        assertTrue(max > 5000);
    }

    @Test
    public void effectDialogResetRestoresTheDefaults() {
        start();
        // effect, a slider, its pref, the progress and the stored value of its default, reset button
        Object[][] dialogs = {
                {0, R.id.seekbar_echo_delay, "echos.echo.delay", 100, 100f, R.id.button_echo_reset_default_echoes},
                {1, R.id.seekbar_tremolo_frequency, "tremolo.frequency.key", 480, 500f, R.id.button_tremolo_reset_default},
                {2, R.id.seekbar_phaser_center_frequency, "phaser.center.frequency.key", 9980, 10000f, R.id.button_phaser_reset_default}};
        for (Object[] d : dialogs) {
            choose(activity.effectSpinner, (Integer) d[0]);
            activity.echoButton.performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            SeekBar slider = dialog.findViewById((Integer) d[1]);
            slider.setProgress(7);
            // The stored value is the progress plus the gap between the default's stored value and
            // its progress: tremolo gives 7 + (500 - 480) = 27, echo 7 + 0 = 7. It is read as a
            // Number so an int or a float preference both compare.
            assertEquals(7f + ((Float) d[4] - (Integer) d[3]), ((Number) prefs.getAll().get(d[2])).floatValue(), 0);
            dialog.findViewById((Integer) d[5]).performClick();
            // Reset must put both the slider and the stored preference back to the default.
            assertEquals((Integer) d[3], (Integer) slider.getProgress());
            assertEquals((Float) d[4], ((Number) prefs.getAll().get(d[2])).floatValue(), 0);
            dialog.dismiss();
            idle();
        }
    }

    @Test
    public void sampleRateAndFrameSizeRebuildTheEngine() throws Exception {
        start();
        choose(activity.sampleRateSpinner, 2);
        choose(activity.frameSpinner, 16);
        power();
        run(1500, null);
        power();
        // 16000 Hz, and the headphones got whole buffers of 48 * 160 frames.
        short[] played = samples(output, 16000);
        // The length must be a nonzero multiple of 7680, so only whole buffers reached the output.
        assertTrue(played.length >= 7680 && played.length % 7680 == 0);
    }

    private Intent awaitRecordings() throws InterruptedException {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes what it returns, so the intent is kept in the array to be
        // checked after the wait.
        assertTrue(run(5000, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(RecordingsActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void recordPauseResumeAndSaveWriteTheWav() throws Exception {
        start();
        power();
        activity.recordButton.performClick();
        // The temporary WAV is named from tempDirPath and the activity's recording name and exists
        // as soon as recording starts.
        File temp = new File(MainActivity.tempDirPath + activity.recordingName + ".wav");
        assertTrue(temp.exists());
        run(1000, null);
        activity.recordButton.performClick();
        // A second press pauses, the third resumes.
        assertTrue(activity.paused);
        run(1000, null);
        activity.recordButton.performClick();
        run(1000, null);
        activity.saveButton.performClick();

        String name = activity.recordingName + ".wav";
        // The "top" extra names the saved file, so the recordings list shows it first.
        assertEquals(name, awaitRecordings().getStringExtra("top"));
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MicrophonePro/" + name);
        // Two seconds recorded, the pause left out; what the echo made, before the volume.
        short[] recorded = samples(saved, RATE);
        assertEquals(2.0, recorded.length / (double) RATE, 0.15);
        // The file size is the 44-byte header plus 2 bytes per mono 16-bit sample, with nothing
        // after the data.
        assertEquals(44 + 2 * recorded.length, saved.length());
        assertTrue(rms(recorded, 0, recorded.length) > rms(samples(output, RATE), 0, RATE));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        // The last insert into the media store must point at the saved file.
        assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // After saving, the temporary file is gone and recording and the engine have stopped.
        assertFalse(temp.exists() || activity.recording || activity.engineRunning);
    }

    @Test
    public void saveThatCannotBeCopiedKeepsTheTempFileAndSaysSo() throws Exception {
        start();
        power();
        activity.recordButton.performClick();
        File temp = new File(MainActivity.tempDirPath + activity.recordingName + ".wav");
        run(500, null);
        // A file stands where the recordings folder belongs.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // createNewFile returns true only if nothing stood there; this file occupies the
        // recordings folder's path.
        assertTrue(new File(music, "MicrophonePro").createNewFile());
        activity.saveButton.performClick();
        String failed = activity.getString(R.string.string_save_failed);
        assertTrue(run(5000, () -> failed.equals(ShadowToast.getTextOfLatestToast())));
        // No list of recordings is opened when saving failed.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(temp.exists());
        // No media store row was inserted for the failed save.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(activity.recording || activity.engineRunning);
    }

    @Test
    public void discardDeletesTheRecordingAndPowerOffDiscardWaitsForTheRecordThread() throws Exception {
        start();
        power();
        activity.recordButton.performClick();
        File temp = new File(MainActivity.tempDirPath + activity.recordingName + ".wav");
        run(500, null);
        activity.discardButton.performClick();
        idle();
        // Confirms the discard dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        run(300, null);
        assertFalse(temp.exists() || activity.recording);
        // Discarding leaves the engine running.
        assertTrue(activity.engineRunning);

        // Power off while recording: discard dialog, then CancelRecordTask waits for the thread's end.
        activity.recordButton.performClick();
        temp = new File(MainActivity.tempDirPath + activity.recordingName + ".wav");
        run(300, null);
        power();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Up to 3 s is given for the toggle to go off, after the record thread has ended.
        assertTrue(run(3000, () -> !activity.powerToggle.isChecked()));
        assertFalse(temp.exists() || activity.engineRunning);
    }

    @Test
    public void unplugWhileRecordingSavesTheRecording() throws Exception {
        start();
        power();
        activity.recordButton.performClick();
        run(500, null);
        // State 0 means unplugged.
        plug(0);
        String name = awaitRecordings().getStringExtra("top");
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MicrophonePro/" + name);
        // About half a second was recorded before the unplug.
        assertEquals(0.5, samples(saved, RATE).length / (double) RATE, 0.15);
        assertFalse(activity.engineRunning);
    }

    @Test
    public void firstLatencyCheckPassesAndEnablesTheControls() throws Exception {
        prefs.edit().putBoolean("is.latencycheck.off.20190803", false).commit();
        start();
        power();
        // While the latency check runs, recording and the frame size are locked.
        assertFalse(activity.recordButton.isEnabled() || activity.frameSpinner.isEnabled());
        assertTrue(run(9000, () -> activity.recordButton.isEnabled()));
        assertTrue(activity.powerToggle.isEnabled() && activity.frameSpinner.isEnabled() && activity.engineRunning);
        assertEquals(View.GONE, activity.latencyProgress.getVisibility());
        // The frame spinner is at position 2 after a passing check.
        assertEquals(2, activity.frameSpinner.getSelectedItemPosition());
    }

    /** The device stalls below the given buffer size; the loop ends at the given frame index. */
    private void stallUntil(String frames, int index) throws Exception {
        // The stall threshold is read from this property; the checks fall back on the loop while
        // buffers stall.
        System.setProperty("microphone.stall.below.frames", frames);
        prefs.edit().putBoolean("is.latencycheck.off.20190803", false).commit();
        start();
        power();
        // Waits up to 9 s for the fix dialog to show, then up to 40 s for the loop to end.
        assertTrue(run(9000, () -> activity.latencyDialog != null && activity.latencyDialog.dialog.isShowing()));
        assertTrue(run(40000, () -> !activity.latencyRunning));
        assertEquals(index, activity.frameSpinner.getSelectedItemPosition());
        // The size found is both selected and stored in the frame preference.
        assertEquals(index, prefs.getInt("key.frame.value.20190803", 0));
    }

    @Test
    public void stallBelowIndexFourClosesTheFixDialogOnceTheLoopPasses() throws Exception {
        // 960 frames (index 2) stall, 1440 (index 3) run.
        stallUntil("1000", 3);
        assertFalse(activity.latencyDialog.dialog.isShowing());
        assertTrue(activity.recordButton.isEnabled());
    }

    @Test
    public void stallOpensTheFixDialogAndTheLoopRaisesTheFrameSize() throws Exception {
        // 960 (index 2) and 1440 (index 3) frames stall, 1920 (index 4) runs: the done text stays.
        stallUntil("1500", 4);
        assertTrue(activity.latencyDialog.dialog.isShowing());
        assertEquals(activity.getString(R.string.string_latencycheck_done), activity.latencyDialog.titleView.getText().toString());
        assertTrue(activity.recordButton.isEnabled());
        assertFalse(activity.engineRunning);
    }

    @Test
    public void fixDialogCancelAndDisableAutoFindingStopTheLoop() throws Exception {
        // With this threshold the checks keep stalling, so the loop runs until one of the dialog's
        // buttons stops it.
        System.setProperty("microphone.stall.below.frames", "100000");
        prefs.edit().putBoolean("is.latencycheck.off.20190803", false).commit();
        start();
        for (int button : new int[]{R.id.btn_latency_fix_cancel, R.id.btn_disable_auto_finding}) {
            // The task of the previous round is kept so the wait sees a new task start, not the
            // old one.
            Object before = activity.latencyCheckTask;
            power();
            // The first check stalls; the loop's first check task runs.
            assertTrue(run(15000, () -> activity.latencyCheckTask != null && activity.latencyCheckTask != before));
            View pressed = activity.latencyDialog.dialog.findViewById(button);
            pressed.performClick();
            // The button is disabled as soon as it is pressed, before the loop has ended.
            assertFalse(pressed.isEnabled());
            assertTrue(run(20000, () -> !activity.latencyRunning));
            assertFalse(activity.latencyDialog.dialog.isShowing() || activity.engineRunning);
        }
        // Disabling auto finding leaves the latency-check-off preference set.
        assertTrue(prefs.getBoolean("is.latencycheck.off.20190803", false));
        // With auto finding off, power-on starts no check.
        power();
        assertTrue(activity.engineRunning && activity.recordButton.isEnabled());
    }
}
