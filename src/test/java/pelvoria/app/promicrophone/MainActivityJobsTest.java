/*
 * Drives MainActivity under Robolectric the way a user would. Each test calls start, which grants
 * permissions, sends a sticky headset-plug broadcast and accepts the consent dialog. The test then
 * clicks views, sends notification-button broadcasts or answers dialogs, and checks the activity's
 * fields, preferences, files, content-resolver inserts and started intents. Work posted to the
 * main looper runs only when idle() is called, so every helper idles after acting. One latch can
 * block AsyncTask's serial executor so that a save stays in progress. close() releases that latch
 * before tearing the activity down.
 */
package pelvoria.app.promicrophone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own jobs, run through its controls, broadcasts and dialogs as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityJobsTest {
    /**
     * These are the permissions the record button requests, in the order the request array is
     * compared against. start grants all of them when its flag is true.
     */
    private static final String[] ALL = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the default preference store the activity reads. Tests both seed keys in it and
     * check the keys the activity writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Blocks a runnable on the serial executor in the first save test. It is also released in
     * close(), so the executor thread is freed even when that test fails before its own countDown.
     */
    private final CountDownLatch hold = new CountDownLatch(1);

    /**
     * Runs before every test so that launch shows neither the tour nor the automatic latency
     * check. commit is used instead of apply so the values are stored before the activity reads
     * them.
     */
    @Before
    public void skipTourAndLatencyCheck() {
        prefs.edit().putBoolean("is.tourguide.need", false).putBoolean("is.latencycheck.off.20190803", true).commit();
    }

    @After
    public void close() {
        hold.countDown();
        // Tests that never reach start leave controller null, so there is nothing to tear down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app with the given headset state (null: no plug broadcast) and accepts the consent form. */
    private void start(boolean granted, Integer headset) {
        // Without the grant, the record button requests permissions instead of recording, which is
        // the path recordButtonAsksForAllThreePermissionsAndReplaysTheClick follows.
        if (granted) {
            shadowOf(app).grantPermissions(ALL);
        }
        // The broadcast is sent before the activity exists, so only its sticky copy reaches the
        // activity, when the receiver registers. A null headset means no sticky plug intent exists
        // at all.
        if (headset != null) {
            plug(headset);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        // The consent form is the newest dialog after setup. Pressing its positive button gets it
        // out of the way, so latestDialog() later returns the dialogs the test opens.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private void plug(int state) {
        // The state extra of ACTION_HEADSET_PLUG is 1 for plugged and 0 for unplugged. Being
        // sticky, the last state sent is also what a receiver registered later receives.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        idle();
    }

    private void notificationButton(String name) {
        // Builds the action from the fixed prefix plus a name such as RECORD_BUTTON_CLICK and
        // limits delivery to this package. Idling then lets the app's receiver handle it.
        app.sendBroadcast(new Intent("multimediaapps.microphonepro." + name).setPackage(app.getPackageName()));
        idle();
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        // Fails the test if the dialog has already closed. The dialog is returned so callers can
        // check isShowing after the click.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private File writeTemp(byte[] data) throws Exception {
        // Robolectric's MediaRecorder writes nothing: the file goes where the recorder was told.
        File temp = new File(MainActivity.tempDirPath + activity.recordingName + ".m4a");
        // These bytes are the recording. The save test later compares the copied file against
        // them.
        Files.write(temp.toPath(), data);
        return temp;
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        Intent started = null;
        // Polls at most 1000 times at 10 ms each, so about ten seconds. It idles between polls so
        // results the background save posts to the main thread get handled. It returns null if
        // nothing started, which the failed-save test relies on.
        for (int i = 0; i < 1000 && started == null; i++) {
            Thread.sleep(10);
            idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    private ListView menu(int id) {
        activity.moreMenuButton.performClick();
        // The popup is the newest one the application shadow saw, and its list holds MenuItem
        // objects.
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lvOption);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Clicks every item whose id matches. If no id matches, the popup is left open and
            // nothing is clicked.
            if (((MenuItem) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        return list;
    }

    private Intent menuIntent(int id) {
        menu(id);
        // Null if the item started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String itemText(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.getId() == id) {
                return item.getText();
            }
        }
        // Null when no item carries that id.
        return null;
    }

    @Test
    public void engineOffRecordPauseResumeDiscardAndSave() throws Exception {
        // Permissions are granted and a headset is plugged in, with the engine left off.
        start(true, 1);
        activity.recordButton.performClick();
        assertTrue(activity.recording);
        // The save button appears only while a recording exists, and it is hidden again after the
        // discard below.
        assertEquals(View.VISIBLE, activity.saveButton.getVisibility());
        File temp = writeTemp(new byte[]{1});

        // The second click pauses. While paused, the recording-time view carries a blinking
        // animation, and resuming removes it.
        activity.recordButton.performClick();
        assertTrue(activity.paused);
        assertNotNull(activity.recordingTimeView.getAnimation());
        activity.recordButton.performClick();
        assertFalse(activity.paused);
        assertNull(activity.recordingTimeView.getAnimation());

        // Discard goes through the confirm dialog and deletes the temp file.
        activity.discardButton.performClick();
        idle();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.recording);
        assertFalse(temp.exists());
        assertEquals(View.INVISIBLE, activity.saveButton.getVisibility());

        // A fresh recording after the discard, saved below while the executor is blocked.
        activity.recordButton.performClick();
        byte[] audio = {1, 2, 3, 4, 5};
        temp = writeTemp(audio);
        // Holds the serial executor so the save stays in progress while discard and record are tried.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The save task queues behind the blocked runnable, so the saving dialog stays up.
        activity.saveButton.performClick();
        assertTrue(activity.savingDialog.isShowing());
        activity.discardButton.performClick();
        idle();
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        activity.recordButton.performClick();
        // During the save, neither the confirmed discard nor the record click changed anything.
        // Recording is still on, not paused, and the temp file is still there.
        assertTrue(activity.recording);
        assertFalse(activity.paused);
        assertTrue(temp.exists());
        // Unblocks the executor so the queued save runs.
        hold.countDown();

        // A finished save opens RecordingsActivity and passes the saved file's name as the "top"
        // extra.
        Intent opened = awaitStartedActivity();
        String name = activity.recordingName + ".m4a";
        assertEquals(RecordingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(name, opened.getStringExtra("top"));
        // The copy lands under the public Music folder in MicrophonePro, byte for byte equal to
        // the temp file.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "MicrophonePro/" + name);
        assertArrayEquals(audio, Files.readAllBytes(saved.toPath()));
        // The newest insert registers the file with MediaStore audio, giving its display name and
        // absolute path.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Once saved, the recording and saving flags are cleared and the temp file is gone.
        assertFalse(activity.recording || activity.saving || temp.exists());
        assertFalse(activity.savingDialog.isShowing());
    }

    @Test
    public void engineOffSaveThatCannotBeCopiedKeepsTheTempFileAndSaysSo() throws Exception {
        start(true, 1);
        activity.recordButton.performClick();
        File temp = writeTemp(new byte[]{1, 2, 3});
        // A file stands where the recordings folder belongs.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // A plain file named MicrophonePro makes it impossible to create the recordings folder, so
        // the copy fails.
        assertTrue(new File(music, "MicrophonePro").createNewFile());
        activity.saveButton.performClick();
        // On failure no activity opens and a toast reports it. The temp file is kept, nothing is
        // inserted into MediaStore, and both flags are cleared.
        assertNull(awaitStartedActivity());
        assertEquals(activity.getString(R.string.string_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(temp.exists());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertFalse(activity.recording || activity.saving);
    }

    @Test
    public void recordButtonAsksForAllThreePermissionsAndReplaysTheClick() {
        start(false, 1);
        activity.recordButton.performClick();
        // The request uses code 1002 and asks for all three permissions. The medium banner is
        // hidden while the request is pending.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(ALL, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, activity.bannerMedium.getVisibility());

        int g = PackageManager.PERMISSION_GRANTED;
        // One denied result out of three is enough for the denied toast. No recording starts, and
        // the banner comes back.
        activity.onRequestPermissionsResult(1002, ALL, new int[]{g, PackageManager.PERMISSION_DENIED, g});
        assertEquals(activity.getString(R.string.string_permission_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.recording);
        assertEquals(View.VISIBLE, activity.bannerMedium.getVisibility());

        activity.recordButton.performClick();
        shadowOf(app).grantPermissions(ALL);
        // With all three granted, the result replays the earlier record click, so recording starts
        // without another tap.
        activity.onRequestPermissionsResult(1002, ALL, new int[]{g, g, g});
        assertTrue(activity.recording);
        // Discards the recording so the test does not end while recording.
        notificationButton("DISCARD_BUTTON_CLICK");
    }

    @Test
    public void headsetPlugAndWirelessCheckboxDriveWarningVolumeAndReceiver() {
        start(true, 1);
        Intent plugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
        assertTrue(activity.volumeSeekBar.isEnabled());
        assertEquals(View.INVISIBLE, activity.headphoneText.getVisibility());

        // Unplugging disables the volume seek bar, shows the headphone message and animates the
        // audio-jack reminder.
        plug(0);
        assertFalse(activity.volumeSeekBar.isEnabled());
        assertEquals(View.VISIBLE, activity.headphoneText.getVisibility());
        assertNotNull(activity.audioJackLayout.getAnimation());

        // Wireless mode: the headset counts as present and plug events are no longer heard.
        activity.wirelessCheckbox.performClick();
        assertTrue(prefs.getBoolean("key.is.wireless.enabled", false));
        assertTrue(activity.volumeSeekBar.isEnabled());
        assertEquals(View.INVISIBLE, activity.headphoneText.getVisibility());
        // Wireless mode unregisters the headset receiver, so the plug(0) that follows changes
        // nothing.
        assertFalse(shadowOf(app).getReceiversForIntent(plugIntent).contains(activity.headsetReceiver));
        plug(0);
        assertTrue(activity.volumeSeekBar.isEnabled());

        // Back to wired: the receiver is registered again and the sticky state applies.
        activity.wirelessCheckbox.performClick();
        assertFalse(prefs.getBoolean("key.is.wireless.enabled", true));
        assertTrue(shadowOf(app).getReceiversForIntent(plugIntent).contains(activity.headsetReceiver));
        // The sticky intent still holds state 0 from the plug(0) above, so re-registering disables
        // the volume again until plug(1).
        assertFalse(activity.volumeSeekBar.isEnabled());
        plug(1);
        assertTrue(activity.volumeSeekBar.isEnabled());
        assertNull(activity.audioJackLayout.getAnimation());
    }

    @Test
    public void whileTheEngineRecordsModeChangeAndBackOfferTheDiscardDialog() {
        start(true, 1);
        // Turns the engine on before recording, which makes mode changes ask for a discard first.
        activity.powerToggle.performClick();
        assertTrue(activity.engineRunning);
        activity.recordButton.performClick();
        assertTrue(activity.recording);

        activity.wirelessCheckbox.performClick();
        AlertDialog discard = latestDialog();
        assertEquals(activity.getString(R.string.string_discard), discard.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The box stays unchecked and the preference stays false while the discard dialog is open.
        assertFalse(activity.wirelessCheckbox.isChecked());
        assertFalse(prefs.getBoolean("key.is.wireless.enabled", false));
        // The negative button keeps the recording going.
        click(discard, AlertDialog.BUTTON_NEGATIVE);

        // Back also asks for a discard, with a new dialog rather than the one just closed.
        activity.onBackPressed();
        AlertDialog again = latestDialog();
        assertNotSame(discard, again);
        assertEquals(activity.getString(R.string.string_discard), again.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        click(again, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.recording && activity.engineRunning);

        // Discarded from the notification, the box works again.
        notificationButton("DISCARD_BUTTON_CLICK");
        assertFalse(activity.recording);
        // With nothing recording, the box switches to wireless at once and the engine ends up off.
        activity.wirelessCheckbox.performClick();
        assertTrue(prefs.getBoolean("key.is.wireless.enabled", false));
        assertFalse(activity.engineRunning);
    }

    @Test
    public void overflowMenuItemsDoWhatTheyName() {
        start(true, 1);
        // Items 1, 2, 5 and 3 open store or web addresses. Item 4 opens a chooser that wraps an
        // ACTION_SEND intent.
        assertEquals("market://details?id=" + app.getPackageName(), menuIntent(1).getDataString());
        assertEquals("market://search?q=pub:Example Publisher", menuIntent(2).getDataString());
        assertEquals("market://details?id=com.example.promicrophone.pro", menuIntent(5).getDataString());
        assertEquals("https://privacy.example/privacy-policy", menuIntent(3).getDataString());
        Intent share = menuIntent(4);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // The latency-check item flips its pref, and its label names the next action.
        String turnOn = activity.getString(R.string.string_latencycheck_turn_on_auto_measuring).toUpperCase();
        String turnOff = activity.getString(R.string.string_latencycheck_turn_off_auto_measuring).toUpperCase();
        // The preference starts true from the @Before method. The first click sets it to false and
        // relabels the item to offer turning the check off. The second click reverses both.
        ListView list = menu(9);
        assertFalse(prefs.getBoolean("is.latencycheck.off.20190803", true));
        assertEquals(turnOff, itemText(list, 9).toUpperCase());
        list = menu(9);
        assertTrue(prefs.getBoolean("is.latencycheck.off.20190803", false));
        assertEquals(turnOn, itemText(list, 9).toUpperCase());
        // Clicking an item also closes the popup.
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void backShowsHelpOrAsksToDiscardTheRecording() {
        start(true, 1);
        // With nothing recording, back shows a help dialog. Its neutral button opens a chooser
        // wrapping ACTION_SEND.
        activity.onBackPressed();
        AlertDialog help = click(latestDialog(), AlertDialog.BUTTON_NEUTRAL);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        activity.onBackPressed();
        // The negative button only closes the dialog, and the activity keeps running.
        assertFalse(click(latestDialog(), AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertFalse(activity.isFinishing());

        // Engine off and recording: RecordController's confirm dialog.
        activity.recordButton.performClick();
        // With the engine off and a recording in progress, back shows a different confirm dialog
        // instead, and its positive button discards.
        activity.onBackPressed();
        AlertDialog confirm = latestDialog();
        assertNotSame(help, confirm);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.recording);

        activity.onBackPressed();
        // With no recording, the positive button of the back dialog finishes the activity.
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationButtonsActLikeTheScreenButtonsUnlessLatencyCheckRuns() throws Exception {
        start(true, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        notificationButton("RECORD_BUTTON_CLICK");
        assertTrue(activity.recording);
        // Recording posts a notification with id 1.
        assertNotNull(shadowOf(manager).getNotification(1));
        notificationButton("RECORD_BUTTON_CLICK");
        assertTrue(activity.paused);
        File temp = writeTemp(new byte[]{1});

        // While the latency flag is set, the discard broadcast is ignored and the recording
        // continues.
        activity.latencyRunning = true;
        notificationButton("DISCARD_BUTTON_CLICK");
        assertTrue(activity.recording);
        activity.latencyRunning = false;
        notificationButton("DISCARD_BUTTON_CLICK");
        // Discarding deletes the temp file and removes every notification.
        assertFalse(activity.recording || temp.exists());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        notificationButton("RECORD_BUTTON_CLICK");
        notificationButton("SAVE_BUTTON_CLICK");
        // The save broadcast ends the same way as the save button: RecordingsActivity opens with
        // the new file as "top".
        assertEquals(activity.recordingName + ".m4a", awaitStartedActivity().getStringExtra("top"));
        assertFalse(activity.recording);
    }

    @Test
    public void configurationChangeClosesTheMenuAndFitsTheAd() {
        start(true, 1);
        activity.moreMenuButton.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // At width 360 dp, a height of 400 shows only the large banner, 360 only the small one,
        // and 640 only the medium one.
        AdView[] slots = {activity.bannerMedium, activity.bannerLarge, activity.bannerSmall};
        int[] heights = {400, 360, 640};
        AdView[] expected = {activity.bannerLarge, activity.bannerSmall, activity.bannerMedium};
        for (int i = 0; i < heights.length; i++) {
            RuntimeEnvironment.setQualifiers("w360dp-h" + heights[i] + "dp");
            controller.configurationChange();
            idle();
            // Each configuration change also closes the open overflow popup.
            assertFalse(popup.isShowing());
            for (AdView slot : slots) {
                assertEquals(slot == expected[i] ? View.VISIBLE : View.GONE, slot.getVisibility());
            }
            // The visible slot holds exactly one child view.
            assertEquals(1, expected[i].getChildCount());
        }
    }

    @Test
    public void powerOnWithoutHeadsetShowsToastAndAudioJackDialog() {
        // The headset state is 0, so power-on is refused.
        start(true, 0);
        String plugIn = activity.getString(R.string.tv_headphoneplugin_message);
        activity.powerToggle.performClick();
        // The toggle springs back to unchecked, the engine stays off, the plug-in toast shows and
        // the audio-jack dialog opens.
        assertFalse(activity.powerToggle.isChecked() || activity.engineRunning);
        assertEquals(plugIn, ShadowToast.getTextOfLatestToast());
        AlertDialog jack = latestDialog();
        assertTrue(jack.isShowing());

        // "Phone with audio jack": a reminder only.
        ShadowToast.reset();
        // OK with the default choice closes the dialog and shows the same toast again, without
        // switching to wireless.
        jack.findViewById(R.id.btn_audio_jack_check_dialog_ok_button).performClick();
        idle();
        assertFalse(jack.isShowing() || activity.wirelessCheckbox.isChecked());
        assertEquals(plugIn, ShadowToast.getTextOfLatestToast());

        // "Phone without audio jack": wireless mode, and power-on now works.
        activity.powerToggle.performClick();
        assertTrue(jack.isShowing());
        ((RadioButton) jack.findViewById(R.id.radiobutton_phone_without_audio_jack)).setChecked(true);
        jack.findViewById(R.id.btn_audio_jack_check_dialog_ok_button).performClick();
        idle();
        assertTrue(activity.wirelessCheckbox.isChecked());
        assertTrue(prefs.getBoolean("key.is.wireless.enabled", false));
        activity.powerToggle.performClick();
        assertTrue(activity.engineRunning);
        activity.powerToggle.performClick();
        assertFalse(activity.engineRunning);
    }
}
