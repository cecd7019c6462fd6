/*
 * Runs a live microphone monitor. A native audio engine, reached through sendCommand and the JNI
 * methods, plays the microphone to headphones through an echo, tremolo or phaser effect and can
 * record to .wav; when the engine is off, a MediaRecorder path records .m4a instead. On-screen
 * buttons, notification buttons (through actionReceiver) and the headset receiver all read and
 * write the same shared flags (engineReady, engineRunning, recording, paused, saving), and those
 * flags decide what each action does. Background AsyncTasks for saving and latency checks poll the
 * native side with commands and get its replies through onMessageReceived and the single static
 * nativeListener; they post UI work back through uiHandler message codes. Effect and engine
 * settings live in SharedPreferences and are resent to the engine on every start, while banner
 * visibility follows a hide counter so overlapping dialogs keep ads hidden until the last one
 * closes.
 */
package pelvoria.app.promicrophone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ui.AnimationComposer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds every control, flag and task reference as a package-visible field; the inner classes read
 * and write these directly, so most fields below are state shared between features rather than
 * owned by one.
 */
public class MainActivity extends Activity {

    static {
        // Loads the native library when the class is first initialised, before any native method
        // below can be called.
        System.loadLibrary("microphoneapp");
    }

    /**
     * Sub-folder of the public Music directory into which both save tasks copy finished
     * recordings.
     */
    public static String folderName = "MicrophonePro";

    /**
     * Stored in onCreate and handed to native code through getPackageNameA.
     */
    static String packageName;

    /**
     * Set in onCreate to the app's external files dir plus Microphone/temp/ with a trailing
     * separator, so callers append a bare file name; both recording paths write here and
     * deleteTempFiles empties it.
     */
    public static String tempDirPath;

    /**
     * Source of the recording clock: reset on start, paused and resumed together with the
     * recording, and read on every timer tick.
     */
    Stopwatch timeTracker;

    ToggleButton powerToggle = null;
    Button echoButton = null;
    SeekBar volumeSeekBar = null;

    TextView headphoneText = null;
    LinearLayout audioJackLayout = null;

    ImageButton moreMenuButton = null;
    /**
     * Built once in onCreate; the label of item 9 is swapped through updateItem whenever the
     * latency check is switched on or off.
     */
    OptionMenuPopup overflowMenu = null;

    ImageView microIcon = null;

    /**
     * These spinners act on a selection only once isHasBeenClicked() is true; the sample-rate and
     * frame spinners also use a suppressed flag to skip the one event caused by their own revert.
     */
    MySpinner effectSpinner = null;
    MySpinner sampleRateSpinner = null;
    MySpinner frameSpinner = null;
    /**
     * Backing list of frameAdapter. populateFrameOptions refills it in place, so the adapter shows
     * new values after notifyDataSetChanged without being rebuilt.
     */
    ArrayList<String> frameOptions = null;
    ArrayAdapter<String> frameAdapter = null;

    TextView recordingTimeView = null;
    Button discardButton = null;
    Button saveButton = null;
    ImageButton recordButton = null;
    ImageButton openRecordingsButton = null;

    /**
     * One RemoteViews reused for every notification; its record icon, time text and save/discard
     * visibility are edited in place and then pushed by updateNotification.
     */
    RemoteViews notificationView = null;
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;

    /**
     * The activity itself, used as the Context by listeners and inner classes.
     */
    Activity hostActivity = null;

    /**
     * Shared progress dialog for both save tasks; its show and dismiss listeners hide and restore
     * the banners.
     */
    ProgressMessageDialog savingDialog = null;
    /**
     * True from the start of a save until its onPostExecute; discard paths, startRecording and the
     * headset handler check it so they leave a running save alone.
     */
    boolean saving = false;
    /**
     * Set when an engine recording is discarded; onStop does not repost the notification while it
     * is set. CancelRecordTask or the next recording start clears it.
     */
    boolean discarded = false;

    /**
     * Required for engine start and engine discards; forced true while the wireless option is on,
     * otherwise set by headsetReceiver.
     */
    boolean headsetPlugged = false;

    /**
     * True from a successful start until a save finishes or a discard resets it; paused only has
     * meaning while this is true.
     */
    boolean recording = false;
    /**
     * While true the clock's Timer is already cancelled and the time text blinks, which is why
     * every stop path cancels the timer only when this is false.
     */
    boolean paused = false;
    /**
     * Base name shared by start and save: "record_" plus a yyyyMMdd_HHmmss timestamp, without
     * extension; the save tasks add .wav or .m4a.
     */
    String recordingName = null;
    /**
     * Timer and task are created anew on every start and resume, because a cancelled
     * java.util.Timer or TimerTask cannot be scheduled again.
     */
    Timer timer = null;
    TimerTask timerTask = null;
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;
    /**
     * Blink used for the paused clock and for the headphone reminder; created in onCreate.
     */
    Animation blinkAnimation = null;

    AdView bannerSmall = null;
    AdView bannerLarge = null;
    AdView bannerMedium = null;
    Configuration configuration = null;
    DialogInterface.OnDismissListener dismissListener = null;
    DialogInterface.OnShowListener showListener = null;
    /**
     * Which banner the last load chose: 0 medium rectangle, 1 large banner, 2 small banner, -1
     * none loaded yet. hideAds and showAds act only on that one view.
     */
    private int adLayoutState = -1;
    /**
     * Count of hideAds calls not yet matched by showAds; banners become visible only while it is
     * 0.
     */
    private int adShowCount = 0;

    CheckBox wirelessCheckbox = null;
    /**
     * Starts true so nothing reacts before onCreate finishes; cleared at the end of onCreate and
     * raised again by showDiscardDialog.
     */
    private boolean ignoreWirelessEvents = true;

    /**
     * Set by markEngineReady in onCreate just before createSLEngine; startEngine, sendVolume and
     * stopEngine require it.
     */
    boolean engineReady = false;
    /**
     * True only between a successful startEngine and stopEngine, i.e. while native player and
     * recorder exist; every send helper returns early while it is false.
     */
    boolean engineRunning = false;

    /**
     * Created on the first record tap with the engine off; holds the MediaRecorder for that path.
     */
    RecordController recordController = null;

    ProgressBar latencyProgress = null;

    /**
     * Bound to the main looper so background tasks can change views by posting the HANDLER_
     * message codes.
     */
    Handler uiHandler = null;
    LatencyFixDialog latencyDialog = null;

    LatencyCheckTask latencyCheckTask = null;
    FirstLatencyCheckTask firstLatencyTask = null;
    LatencyLoopTask latencyLoopTask = null;
    /**
     * Set in FirstLatencyCheckTask's background work and cleared when that check passes or when
     * LatencyLoopTask finishes; while set, notification buttons are ignored and no new first check
     * starts on power-on.
     */
    boolean latencyRunning = false;

    AudioJackCheckDialog audioJackDialog = null;

    /**
     * Registered only while the wireless option is off. It keeps headsetPlugged, the blinking
     * reminder and the volume bar in step with the plug state.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The extra is 0 for unplugged and 1 for plugged; a missing extra gives -1, which
                // falls to default and changes nothing.
                int state = intent.getIntExtra("state", -1);

                switch (state) {
                    case 0:
                        DebugLog.logWithTag("microphone-tag", "headphone unplugged");
                        headsetPlugged = false;

                        headphoneText.setVisibility(View.VISIBLE);
                        audioJackLayout.setVisibility(View.VISIBLE);
                        headphoneText.startAnimation(blinkAnimation);
                        audioJackLayout.startAnimation(blinkAnimation);

                        volumeSeekBar.setEnabled(false);

                        if (engineRunning) {
                            // During a save only the output is muted; sendVolume(0) maps to level
                            // -27, the lowest it forwards, and the save carries on.
                            if (saving) {
                                sendVolume(0);
                            } else if (recording) {
                                // A running engine recording is saved rather than lost: output is
                                // muted, the clock stopped, and SaveRecordTask waits for the
                                // native side to finish the .wav.
                                sendVolume(0);
                                // Not paused means the timer is still running and must be
                                // cancelled; when paused it is already cancelled and only the
                                // blink needs clearing.
                                if (!paused) {
                                    timerTask.cancel();
                                    timer.cancel();
                                } else {
                                    recordingTimeView.clearAnimation();
                                }

                                try {
                                    // The native side must be told to finish the file before
                                    // SaveRecordTask starts polling for SAVING_DONE.
                                    sendCommand("/save_record:");
                                } catch (Exception e) {
                                    DebugLog.logWithTag("microphone-tag", e.toString());
                                }

                                // SaveRecordTask also switches the power off in its onPostExecute,
                                // so unplugging ends the session once the file is saved.
                                new SaveRecordTask(hostActivity).execute();
                            } else {
                                // With no recording, unplugging switches the toggle off, and its
                                // listener runs stopEngine.
                                if (engineRunning) {
                                    powerToggle.setChecked(false);
                                }
                            }
                        }

                        break;
                    case 1:
                        headsetPlugged = true;
                        DebugLog.logWithTag("microphone-tag", "headphone plugged");

                        // Plugging in re-enables the volume bar and record button and removes the
                        // reminder.
                        volumeSeekBar.setEnabled(true);
                        recordButton.setEnabled(true);

                        headphoneText.clearAnimation();
                        headphoneText.setVisibility(View.INVISIBLE);
                        audioJackLayout.clearAnimation();
                        audioJackLayout.setVisibility(View.GONE);

                        if (engineRunning) {
                            if (volumeSeekBar != null) {
                                // Restores the engine level from the bar, e.g. position 12 is sent
                                // as 2×12−27 = −3.
                                sendVolume(volumeSeekBar.getProgress());
                            }
                        }
                        break;
                    default:
                        break;
                }

            }
        }

    };

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An intent without an action is ignored instead of failing on equals.
            if (action == null) {
                return;
            }

            // Notification buttons do nothing while a latency check owns the engine and controls.
            if (latencyRunning) {
                return;
            }

            if (action.equals("multimediaapps.microphonepro.RECORD_BUTTON_CLICK")) {
                // Reuses the on-screen button's click handler, so notification taps pass the same
                // permission and state checks.
                recordButton.callOnClick();
            } else if (action.equals("multimediaapps.microphonepro.SAVE_BUTTON_CLICK")) {
                // The notification is removed first; the save flow posts no new one until the next
                // start.
                notificationManager.cancelAll();
                saveButton.callOnClick();
            } else if (action.equals("multimediaapps.microphonepro.DISCARD_BUTTON_CLICK")) {
                notificationManager.cancelAll();
                // With the engine on, the recording is dropped at once without a dialog; with it
                // off, recordController drops the MediaRecorder recording, and a missing
                // controller ends in the logged exception.
                if (engineRunning) {
                    discardRecording();
                } else {
                    try {
                        recordController.discardRecording();
                    } catch (Exception e) {
                        DebugLog.log(e.toString());
                    }
                }
            }
        }

    };

    /**
     * Maps a frame-spinner index to a buffer size in frames, as a multiple of the frames in 10 ms
     * at the stored sample rate. At 48000 Hz the base is 480, so index 0 gives 240, index 2 gives
     * 960 and index 16 gives 23040; any other index gets the index-2 size. The multipliers match
     * populateFrameOptions position for position, so spinner label and buffer size agree.
     */
    private int getFramesPerBuffer(int choice) {
        int sampleRate = prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT);
        // Integer division: 48000 gives 480 and 8000 gives 80.
        int framesPer10Ms = sampleRate / 100;

        switch (choice) {
            case 0:
                // Half the base, truncated toward zero: 480 becomes 240, 80 becomes 40.
                return (int) (0.5f * framesPer10Ms);
            case 1:
                return 1 * framesPer10Ms;
            case 2:
                return 2 * framesPer10Ms;
            case 3:
                return 3 * framesPer10Ms;
            case 4:
                return 4 * framesPer10Ms;
            case 5:
                return 6 * framesPer10Ms;
            case 6:
                return 8 * framesPer10Ms;
            case 7:
                return 12 * framesPer10Ms;
            case 8:
                return 16 * framesPer10Ms;
            case 9:
                return 20 * framesPer10Ms;
            case 10:
                return 24 * framesPer10Ms;
            case 11:
                return 28 * framesPer10Ms;
            case 12:
                return 32 * framesPer10Ms;
            case 13:
                return 36 * framesPer10Ms;
            case 14:
                return 40 * framesPer10Ms;
            case 15:
                return 44 * framesPer10Ms;
            case 16:
                return 48 * framesPer10Ms;

            default:
                return 2 * framesPer10Ms;
        }

    }

    /**
     * Deletes each entry directly inside tempDirPath. When the directory is missing, listFiles
     * returns null and nothing happens.
     */
    private void deleteTempFiles() {
        File dirFile = new File(tempDirPath);
        File[] tempFiles = dirFile.listFiles();
        if (tempFiles == null) {
            return;
        }

        for (File currentTemp : tempFiles) {
            currentTemp.delete();
        }
    }

    /**
     * Counts one more reason to hide the banners and hides the view that adLayoutState names. The
     * count rises even while adLayoutState is -1, so a banner loaded later stays hidden until
     * showAds balances this call. Synchronized on the activity together with showAds so count and
     * visibility change as one step.
     */
    private synchronized void hideAds() {
        ++adShowCount;

        try {

            if (adLayoutState == 0) {
                if (bannerMedium != null) {
                    bannerMedium.setVisibility(ViewGroup.GONE);
                }
            } else if (adLayoutState == 1) {
                if (bannerLarge != null) {
                    bannerLarge.setVisibility(ViewGroup.GONE);
                }
            } else if (adLayoutState == 2) {
                if (bannerSmall != null) {
                    bannerSmall.setVisibility(ViewGroup.GONE);
                }
            } else {
                return;
            }

        } catch (Exception e) {
            // ad views may not be usable yet
        }
    }

    /**
     * Picks the banner size from the screen height minus 280 dp: 640 dp leaves 360 and loads the
     * medium rectangle, 450 dp leaves 170 and loads the large banner, 350 dp leaves 70 and loads
     * the small banner.
     */
    private void loadAdForConfiguration(Configuration conf) {
        int screenHeight = conf.screenHeightDp;
        int remaining = screenHeight - 280;
        if (remaining >= 250) { // show medium rectangle
            loadMediumBanner();
        } else if (remaining >= 100) { // show large banner
            loadLargeBanner();

        } else {
            loadSmallBanner();
        }
    }

    /**
     * Hides the other two sizes, requests a fresh ad for the small banner and shows it only if no
     * hide is outstanding; adLayoutState records the choice so hideAds and showAds target this
     * view.
     */
    private void loadSmallBanner() {
        if (bannerMedium.getVisibility() == ViewGroup.VISIBLE) {
            bannerMedium.setVisibility(ViewGroup.GONE);
        }
        if (bannerLarge.getVisibility() == ViewGroup.VISIBLE) {
            bannerLarge.setVisibility(ViewGroup.GONE);
        }

        AdRequest request = new AdRequest.Builder().build();
        bannerSmall.loadAd(request);

        // With a dialog or dropdown open (adShowCount above 0) the banner stays hidden; the
        // showAds that brings the count back to 0 reveals it.
        if (adShowCount == 0) {
            bannerSmall.setVisibility(ViewGroup.VISIBLE);
        }

        adLayoutState = 2;
    }

    /**
     * Same steps as loadSmallBanner for the large banner, recorded as state 1.
     */
    private void loadLargeBanner() {
        if (bannerMedium.getVisibility() == ViewGroup.VISIBLE) {
            bannerMedium.setVisibility(ViewGroup.GONE);
        }
        if (bannerSmall.getVisibility() == ViewGroup.VISIBLE) {
            bannerSmall.setVisibility(ViewGroup.GONE);
        }

        AdRequest request = new AdRequest.Builder().build();
        bannerLarge.loadAd(request);
        if (adShowCount == 0) {
            bannerLarge.setVisibility(ViewGroup.VISIBLE);
        }
        adLayoutState = 1;
    }

    /**
     * Same steps for the medium rectangle, recorded as state 0.
     */
    private void loadMediumBanner() {
        if (bannerLarge.getVisibility() == ViewGroup.VISIBLE) {
            bannerLarge.setVisibility(ViewGroup.GONE);
        }

        if (bannerSmall.getVisibility() == ViewGroup.VISIBLE) {
            bannerSmall.setVisibility(ViewGroup.GONE);
        }

        AdRequest request = new AdRequest.Builder().build();
        bannerMedium.loadAd(request);

        if (adShowCount == 0) {
            bannerMedium.setVisibility(ViewGroup.VISIBLE);
        }

        adLayoutState = 0;
    }

    /**
     * Called in onCreate before createSLEngine; nothing clears the flag afterwards.
     */
    private void markEngineReady() {
        engineReady = true;
    }

    /**
     * Replaces the single static reply slot. Each task installs its own callback in onPreExecute,
     * so the task started last receives every native reply and earlier ones stop hearing them.
     */
    private static void setNativeListener(StringCallback listener) {
        nativeListener = listener;
    }

    /**
     * Rebuilds the frame-size labels for the stored sample rate with the same 17 multipliers as
     * getFramesPerBuffer; at 16000 Hz the base is 160 and the list runs 80, 160, 320, 480, … up to
     * 7680.
     */
    private void populateFrameOptions() {
        if (frameOptions == null) {
            frameOptions = new ArrayList<String>();
        }

        // Cleared rather than replaced because frameAdapter holds this same list object.
        frameOptions.clear();

        int sampleRate = prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT);
        int framesPer10Ms = sampleRate / 100;

        frameOptions.add("" + (int) (0.5f * framesPer10Ms));
        frameOptions.add("" + (1 * framesPer10Ms));
        frameOptions.add("" + (2 * framesPer10Ms));
        frameOptions.add("" + (3 * framesPer10Ms));
        frameOptions.add("" + (4 * framesPer10Ms));
        frameOptions.add("" + (6 * framesPer10Ms));
        frameOptions.add("" + (8 * framesPer10Ms));
        frameOptions.add("" + (12 * framesPer10Ms));
        frameOptions.add("" + (16 * framesPer10Ms));
        frameOptions.add("" + (20 * framesPer10Ms));
        frameOptions.add("" + (24 * framesPer10Ms));
        frameOptions.add("" + (28 * framesPer10Ms));
        frameOptions.add("" + (32 * framesPer10Ms));
        frameOptions.add("" + (36 * framesPer10Ms));
        frameOptions.add("" + (40 * framesPer10Ms));
        frameOptions.add("" + (44 * framesPer10Ms));
        frameOptions.add("" + (48 * framesPer10Ms));
    }

    /**
     * Passes a text command of the form "/name:value" to the native engine; any reply arrives
     * later through onMessageReceived.
     */
    @Keep
    public native void sendCommand(String command);

    /**
     * Pushes all seven echo values from prefs with the same defaults EchoDialog uses, so a freshly
     * started engine matches what the dialog shows. Skipped while the engine is off; the next
     * start resends everything.
     */
    private void sendEchoParams() {
        if (!engineRunning) {
            return;
        }
        sendCommand("/finaldelay:" + prefs.getInt("echos.main.delay", 0));
        sendCommand("/finalfeedback:" + prefs.getInt("echos.main.feedback", 40));

        sendCommand("/drymix:" + prefs.getInt("echos.main.dry.mix", 40));
        sendCommand("/wetmix:" + prefs.getInt("echos.main.wet.mix", 40));

        sendCommand("/subdelay:" + prefs.getInt("echos.echo.delay", 100));
        sendCommand("/subfeedback:" + prefs.getInt("echos.echo.feedback", 40));

        sendCommand("/subdecay:" + prefs.getInt("echos.echo.decay", 40));
    }

    /**
     * Sends the stored effect index: 0 echoes, 1 tremolo, 2 phaser, the same values the echo
     * button's switch opens dialogs for.
     */
    private void sendEffectType() {
        if (!engineRunning) {
            return;
        }

        sendCommand("/seteffecttype:" + prefs.getInt("effect.type.key", EFFECT_TYPE_ECHOES));
    }

    /**
     * Phaser values are floats, so the commands carry text such as "/phaser_depth:5.0".
     */
    private void sendPhaserParams() {
        if (!engineRunning) {
            return;
        }

        sendCommand("/phaser_drymix:" + prefs.getFloat("phaser.drymix.key", 40));
        sendCommand("/phaser_sweep_gain:" + prefs.getFloat("phaser.sweepgain.key", 10));
        sendCommand("/phaser_center_frequency:" + prefs.getFloat("phaser.center.frequency.key", 10000));
        sendCommand("/phaser_depth:" + prefs.getFloat("phaser.depth.key", 5));
        sendCommand("/phaser_resonance:" + prefs.getFloat("phaser.resonance.key", 7));
        sendCommand("/phaser_sweep_frequency:" + prefs.getFloat("phaser.sweepfrequency.key", 10));
    }

    /**
     * Tremolo values are ints; the depth default is negative (-12) and is sent as "-12".
     */
    private void sendTremoloParams() {
        if (!engineRunning) {
            return;
        }

        sendCommand("/tremolo_wet_mix:" + prefs.getInt("tremolo.wetmix.key", 40));
        sendCommand("/tremolo_dry_mix:" + prefs.getInt("tremolo.drymix.key", 40));
        sendCommand("/tremolo_frequency:" + prefs.getInt("tremolo.frequency.key", 500));
        sendCommand("/tremolo_depth:" + prefs.getInt("tremolo.depth.key", -12));
        sendCommand("/tremolo_waveform:" + prefs.getInt("tremolo.waveform.key", 0));
    }

    /**
     * Converts a bar position 0..15 into the engine level 2×volume−27: 0 gives −27, 12 gives −3,
     * 15 gives 3. Needs both engineReady and engineRunning.
     */
    private void sendVolume(int volume) {
        if (!engineRunning || !engineReady) {
            return;
        }

        int nativeVolume;
        nativeVolume = (volume * 2) - 27;

        // Any position outside 0..15 lands outside −27..3 and is dropped without sending.
        if (nativeVolume < -27 || nativeVolume > 3) {
            return;
        }

        DebugLog.logWithTag("microphone-tag", "sendVolume: volume" + volume + "/ nativeVolume: " + nativeVolume);

        try {
            // Sending command
            sendCommand("/volume:" + nativeVolume);
        } catch (Exception e) {
            DebugLog.logWithTag("microphone-tag", e.toString());
        }
    }

    /**
     * Removes one outstanding hide and, once none remain, reveals the view that adLayoutState
     * names; with -1 nothing is shown. Each call must pair with an earlier hideAds: an extra call
     * takes the count below 0, and the next hide/show pair then ends at −1 and shows nothing.
     */
    private synchronized void showAds() {
        --adShowCount;
        if (adShowCount == 0) {
            try {
                if (adLayoutState == 0) {
                    if (bannerMedium != null) {
                        bannerMedium.setVisibility(ViewGroup.VISIBLE);
                    }
                } else if (adLayoutState == 1) {
                    if (bannerLarge != null) {
                        bannerLarge.setVisibility(ViewGroup.VISIBLE);
                    }
                } else if (adLayoutState == 2) {
                    if (bannerSmall != null) {
                        bannerSmall.setVisibility(ViewGroup.VISIBLE);
                    }
                } else {
                    return;
                }

            } catch (Exception e) {
                // ad views may not be usable yet
            }
        }
    }

    /**
     * Asks before throwing away an engine recording. Discard stops native recording, resets clock,
     * buttons and notification and empties the temp directory; with powerOff it then runs
     * CancelRecordTask, which waits for the native record thread to exit before switching the
     * engine off. Cancel or back sets the power toggle on, which the toggle listener ignores while
     * the engine runs.
     */
    private void showDiscardDialog(final boolean powerOff) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.string_dialog_alert_title));
        builder.setMessage(getResources().getString(R.string.string_dialog_record_inprogress_message));
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.string_discard), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Discard acts only with a headset (or the wireless option) and no save running;
                // otherwise the button just closes the dialog and the recording stays.
                if (headsetPlugged) {
                    if (!saving) {
                        notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                        notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
                        notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
                        notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);
                        notificationManager.cancelAll();

                        try {
                            sendCommand("/discard_record:");
                        } catch (Exception e) {
                            DebugLog.logWithTag("microphone-tag", e.toString());
                            showErrorDialog();
                        }

                        if (!paused) {
                            timerTask.cancel();
                            timer.cancel();
                        } else {
                            recordingTimeView.clearAnimation();
                        }

                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));
                        recordingTimeView.setVisibility(View.INVISIBLE);
                        discardButton.setVisibility(View.INVISIBLE);
                        saveButton.setVisibility(View.INVISIBLE);

                        recording = false;
                        paused = false;
                        // Keeps onStop from reposting the notification until CancelRecordTask or
                        // the next recording start clears it.
                        discarded = true;

                        deleteTempFiles();

                        // powerOff is true for callers that also mean to stop the engine (power
                        // toggle, back key, spinner and wireless changes); the on-screen discard
                        // button passes false, keeps the engine running and just refreshes the
                        // notification.
                        if (powerOff) {
                            new CancelRecordTask(hostActivity).execute();
                        } else {
                            updateNotification();
                        }

                        dialog.dismiss();
                    }
                }
                ignoreWirelessEvents = false;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // In the usual case the toggle is already on, so this changes nothing; if it does
                // fire, the toggle listener returns because the engine is running.
                powerToggle.setChecked(true);
                dialog.dismiss();
                ignoreWirelessEvents = false;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dismissListener);
        dialog.setOnShowListener(showListener);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                powerToggle.setChecked(true);
                ignoreWirelessEvents = false;
            }

        });

        // Set before showing so the wireless checkbox listener ignores the revert it makes right
        // after calling this. Either button and the cancel listener clear it again.
        ignoreWirelessEvents = true;
        dialog.show();
    }

    /**
     * The offset is 130 scaled-density units from the top; at a scaled density of 2.0 that is 260
     * px.
     */
    private void showSaveFailedToast() {
        Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.string_save_failed), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, (int) (130.0f * (getResources().getDisplayMetrics().scaledDensity)));
        toast.show();
    }

    /**
     * Non-cancelable, and its only button finishes the activity, so every engine or recorder
     * failure that reaches it ends the screen.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.string_dialog_alert_title));
        builder.setMessage(getResources().getString(R.string.string_dialog_alert_sapa_error_message));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Non-cancelable, so OK is the only way out and the hide from showListener is always undone.
     */
    private void showPermissionDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.string_dialog_alert_title));
        builder.setMessage(getResources().getString(R.string.string_permission_denied));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.string_ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showAds();
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        // The OK button's showAds balances this.
        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    /**
     * Reached by back with nothing recording: Exit finishes the activity, Cancel closes the dialog
     * and the neutral button opens a share chooser; a failed share launch is only logged.
     */
    private void showHelpDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.string_dialog_alert_title));

        // Setup a view for this dialog
        builder.setView(R.layout.layout_help_view);

        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.string_exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(getResources().getString(R.string.button_shareapp), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.string_share_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.microphone");
                try {
                    MainActivity.this.startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.string_share_chooser_message)));
                } catch (Exception e) {
                    DebugLog.logWithTag("app-tag", "error start share activity " + e.toString());
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dismissListener);
        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    /**
     * Read from native code; returns null until onCreate has stored the package name.
     */
    @Keep
    public static String getPackageNameA() {
        return packageName;
    }

    /**
     * Reattaches notificationView and posts it under id 1, replacing the previous one; callers
     * edit notificationView first and then call this.
     */
    private void updateNotification() {
        notificationBuilder.e(notificationView);
        notificationManager.notify(1, notificationBuilder.a());
    }

    /**
     * Creates the player, then the recorder, then starts playback. If the recorder fails, the
     * player is deleted again, so engineRunning becomes true only when both exist; either failure
     * throws, so the caller shows the error dialog. Requires createSLEngine to have run
     * (engineReady).
     */
    private void startEngine() {
        // A call before createSLEngine has run, or while already running, returns without changes.
        if (!engineReady || engineRunning) {
            return;
        }

        if (!createSLBufferQueueAudioPlayer(Build.VERSION.SDK_INT)) {
            throw new IllegalStateException("audio player not created");
        }

        if (!createAudioRecorder(Build.VERSION.SDK_INT)) {
            deleteSLBufferQueueAudioPlayer();
            throw new IllegalStateException("audio recorder not created");
        }

        // Playback starts only after both native objects exist.
        startPlay();

        engineRunning = true;
    }

    /**
     * Builds the native engine for a sample rate and a buffer size in frames; whenever either
     * spinner changes it is rebuilt with deleteSLEngine followed by createSLEngine.
     */
    @Keep
    public static native void createSLEngine(int rate, int framesPerBuf);

    /**
     * Called before every rebuild and in onDestroy; the engine is switched off first so player and
     * recorder are already deleted.
     */
    @Keep
    public static native void deleteSLEngine();

    @Keep
    public static native boolean createSLBufferQueueAudioPlayer(int sdkVersion);

    @Keep
    public static native void deleteSLBufferQueueAudioPlayer();

    @Keep
    public static native boolean createAudioRecorder(int sdkVersion);

    @Keep
    public static native void deleteAudioRecorder();

    @Keep
    public static native void startPlay();

    @Keep
    public static native void stopPlay();

    /**
     * Same reset as the dialog's Discard button but without asking and without powering off; used
     * by the notification's discard action with the engine on.
     */
    private void discardRecording() {
        if (headsetPlugged) {
            if (!saving) {
                notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
                notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
                notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);
                notificationManager.cancelAll();

                try {
                    sendCommand("/discard_record:");
                } catch (Exception e) {
                    DebugLog.logWithTag("microphone-tag", e.toString());
                    showErrorDialog();
                }

                if (!paused) {
                    timerTask.cancel();
                    timer.cancel();
                } else {
                    recordingTimeView.clearAnimation();
                }

                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));
                recordingTimeView.setVisibility(View.INVISIBLE);
                discardButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);

                recording = false;
                paused = false;

                deleteTempFiles();

                updateNotification();
            }
        }

    }

    /**
     * Runs the tooltip walkthrough only while is.tourguide.need is true; the pref is cleared right
     * after TooltipHelper is created, and the banners stay hidden until the walkthrough's finish
     * callback calls showAds.
     */
    private void showTourGuide() {
        if (prefs.getBoolean("is.tourguide.need", true)) {
            hideAds();

            AnimationComposer.FinishListener tooltipCallback = new AnimationComposer.FinishListener() {

                @Override
                public void onFinish() {
                    DebugLog.log("onTourGuideCompleted");
                    showAds();
                }

            };

            TooltipHelper tooltipHelper = new TooltipHelper(this);

            tooltipHelper.setTooltipCallback(tooltipCallback);

            // Cleared at once, so later calls from the consent callbacks do not start the
            // walkthrough again.
            prefsEditor.putBoolean("is.tourguide.need", false);
            prefsEditor.commit();
        }
    }

    /**
     * Back never closes the screen directly: with an engine recording it asks to discard and power
     * off, with a MediaRecorder recording it asks to discard, and otherwise it opens the help
     * dialog.
     */
    @Override
    public void onBackPressed() {
        if (engineRunning && recording) {
            showDiscardDialog(true);
        } else if (!engineRunning && recording) {
            if (recordController != null) {
                recordController.confirmDiscard();
            }
        } else {
            showHelpDialog();
        }
    }

    /**
     * Runs for configuration changes the activity handles itself; it closes the overflow popup and
     * picks the banner size again for the new height.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Kept so later loads from the power and record handlers use the current height.
        configuration = newConfig;

        // The popup is closed rather than moved, since its position was computed for the old
        // layout.
        if (overflowMenu != null && overflowMenu.isShowing()) {
            overflowMenu.dismiss();
        }

        loadAdForConfiguration(newConfig);

        DebugLog.logWithTag("microphone-tag", "onConfigurationChanged: size for ad " + (newConfig.screenHeightDp - 280));
    }

    /**
     * Order matters: prefs exist before the engine and spinners read them, the layout is set
     * before findViewById, and uiHandler and the listeners are in place before any task can post
     * to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logWithTag("microphone-tag", "onCreated");

        hostActivity = this;

        // cache package name for native code
        packageName = MainActivity.this.getPackageName();

        // init dialogs
        savingDialog = new ProgressMessageDialog(this);
        savingDialog.setCancelable(false);

        // instantiate api for saving settings
        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        // One editor shared by every writer in this class; each group of puts is followed by
        // commit, which writes synchronously.
        prefsEditor = prefs.edit();

        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // intantiate blink animation for text view
        blinkAnimation = new AlphaAnimation(1.0f, 0.2f);
        // Fades between full and 20 % opacity over 500 ms, reversing each time and repeating 8
        // more times: 9 passes, about 4.5 s of blinking.
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(8);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

        MobileAds.initialize(this);

        // for Admob test
        List<String> testDeviceIds = Arrays.asList("F10F064B4E48D2F6F5853AE4793FCCF6", "0DA78C6D9BC2DD2C7047CDC80C189598");

        // Request settings are applied before any banner is loaded below.
        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        bannerSmall = findViewById(R.id.adView_microphoneapp_banner);
        bannerLarge = findViewById(R.id.adView_microphoneapp_large_banner);
        bannerMedium = findViewById(R.id.adView_microphoneapp_medium_rectangle);

        // -1 means no banner loaded; the power and record handlers check for it.
        adLayoutState = -1; // init
        adShowCount = 0;
        configuration = getResources().getConfiguration();

        // Instantiate Firebase Analytics
        FirebaseAnalytics.getInstance(this);

        // For example /…/files/Microphone/temp/, so both recorders write tempDirPath +
        // recordingName + extension.
        tempDirPath = getExternalFilesDir(null) + File.separator + "Microphone" + File.separator + "temp" + File.separator;

        b.a.a.b.a_2.a_3 builder = new b.a.a.b.a_2.a_3(this);
        builder.c(1);
        builder.a("F10F064B4E48D2F6F5853AE4793FCCF6");
        builder.a("0DA78C6D9BC2DD2C7047CDC80C189598");
        b.a.a.b.a_2 debugSettings = builder.b();
        b.a.a.b.d_2.a_2 paramsBuilder = new b.a.a.b.d_2.a_2();
        paramsBuilder.b(debugSettings);
        b.a.a.b.d_2 params = paramsBuilder.a();

        // Both callbacks lead to loadAdForConfiguration and showTourGuide, except when
        // consentInfo.a() is true in the first one, which hands over to loadConsentForm.
        consentInfo = b.a.a.b.f.a(this);
        consentInfo.b(this, params, new b.a.a.b.c_2.b_2() {
            @Override
            public void a() {
                DebugLog.log("OnConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess.isConsentFormAvailable:" + consentInfo.a());
                if (consentInfo.a()) {
                    loadConsentForm();
                } else {
                    loadAdForConfiguration(configuration);
                    showTourGuide();
                }
            }

        }, new b.a.a.b.c_2.a_2() {
            @Override
            public void a(b.a.a.b.e formError) {
                loadAdForConfiguration(configuration);
                showTourGuide();
                DebugLog.log("OnConsentInfoUpdateSuccessListener.onConsentInfoUpdateFailure:" + formError.a() + ":" + formError.b());
            }
        });

        markEngineReady();

        if (engineReady) {
            // Builds the SL engine with the stored rate and frame index. Player and recorder are
            // created later by startEngine.
            createSLEngine(prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT), getFramesPerBuffer(prefs.getInt("key.frame.value.20190803", DEFAULT_FRAMEBUFFER_SIZE_INDEX)));
        }
        // The engine starts stopped; only startEngine, run from the power toggle or the permission
        // result, sets engineRunning.
        engineRunning = false;

        latencyProgress = findViewById(R.id.progressbar_firstlatencycheck_wait);
        headphoneText = findViewById(R.id.tv_headphoneplugin_message);
        audioJackLayout = findViewById(R.id.layout_audio_jack_remind);
        microIcon = findViewById(R.id.imageview_micro_icon);

        powerToggle = findViewById(R.id.toggle_power);
        echoButton = findViewById(R.id.btn_echo);
        effectSpinner = findViewById(R.id.spinner_effect_chooser);

        sampleRateSpinner = findViewById(R.id.spinner_sample_rate_chooser);
        frameSpinner = findViewById(R.id.spinner_frame_chooser);

        volumeSeekBar = findViewById(R.id.seekbar_volume);
        // The maximum 15 matches the 0..15 range sendVolume accepts; the saved position (default
        // 12) is restored before the listener is attached, so restoring it sends nothing.
        volumeSeekBar.setMax(VOLUME_MAX_VALUE);
        volumeSeekBar.setProgress(prefs.getInt(KEY_PREVIOUS_VOLUME, 12));

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, from the user or from code, goes to the engine; sendVolume drops
                // it while the engine is off.
                sendVolume(progress);
            }
        });

        // Shared pair given to every dialog that should hide ads: showListener calls hideAds on
        // show and dismissListener calls showAds on dismiss, keeping adShowCount balanced.
        dismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                showAds();
            }

        };

        // A dialog given only this listener must call showAds itself, as
        // showPermissionDeniedDialog does.
        showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                hideAds();
            }
        };
        savingDialog.setOnShowListener(showListener);
        savingDialog.setOnDismissListener(dismissListener);

        echoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = null;

                // Opens the settings dialog for the stored effect type; an unknown value opens
                // nothing.
                int effectType = prefs.getInt("effect.type.key", EFFECT_TYPE_ECHOES);
                switch (effectType) {
                    case EFFECT_TYPE_ECHOES:
                        dialog = new EchoDialog(hostActivity);
                        break;
                    case 1:
                        dialog = new TremoloDialog(hostActivity);
                        break;
                    case 2:
                        dialog = new PhaserDialog(hostActivity);
                        break;
                    default:
                        return;
                }

                dialog.setOnShowListener(showListener);
                dialog.setOnDismissListener(dismissListener);
                dialog.show();

            }
        });

        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // Starts one pass of LatencyLoopTask. The shown buffer is the next index
                    // (position + 1), because the new LatencyCheckTask first asks
                    // HANDLER_INC_BUFFER_SIZE to move the spinner one step. It runs on
                    // THREAD_POOL_EXECUTOR because LatencyLoopTask, started with execute(),
                    // occupies the serial executor while it waits for this task to finish.
                    case HANDLER_LATENCY_CHECK_PREPARE:
                        String setting = "";
                        setting += prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT) + " Hz / ";
                        setting += getFramesPerBuffer(frameSpinner.getSelectedItemPosition() + 1);

                        latencyDialog.setCurrentValue(setting);

                        latencyCheckTask = new LatencyCheckTask(hostActivity);
                        latencyCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        DebugLog.log("start latancy check async task in handler");
                        break;
                    // Switching through the toggle rather than calling startEngine keeps the
                    // headset, permission and parameter steps of the toggle listener; an already
                    // checked toggle is left alone.
                    case HANDLER_TURN_ON_CLICK:
                        if (!powerToggle.isChecked()) {
                            powerToggle.setChecked(true);
                        }
                        break;
                    case HANDLER_TURN_OFF_CLICK:
                        if (powerToggle.isChecked()) {
                            powerToggle.setChecked(false);
                        }
                        break;
                    // Re-enables the controls that FirstLatencyCheckTask's onPreExecute disabled
                    // and hides the progress bar.
                    case HANDLER_LATENCY_CHECK_DONE:

                        recordButton.setEnabled(true);
                        powerToggle.setEnabled(true);
                        wirelessCheckbox.setEnabled(true);
                        echoButton.setEnabled(true);
                        sampleRateSpinner.setEnabled(true);
                        effectSpinner.setEnabled(true);
                        frameSpinner.setEnabled(true);

                        latencyProgress.setVisibility(View.GONE);
                        break;
                    case HANDLER_RECORD_BUTTON_DISABLE_FORCED:
                        recordButton.setEnabled(false);
                        break;
                    case HANDLER_SHOW_LATENCY_DIALOG:
                        // A new dialog for each failed first check; LatencyLoopTask later updates
                        // or dismisses it through latencyDialog.
                        latencyDialog = new LatencyFixDialog(hostActivity);

                        latencyDialog.show();
                        break;
                    case HANDLER_LOW_LATENCY_RUN:
                        // Posted by FirstLatencyCheckTask after the engine has stopped; the loop
                        // then steps the buffer size up until a pass works, fails or is stopped.
                        latencyLoopTask = new LatencyLoopTask(hostActivity);
                        latencyLoopTask.execute();

                        break;
                    case HANDLER_INC_BUFFER_SIZE:
                        // Moves the frame spinner one index up; its listener saves the index,
                        // switches the engine off and rebuilds the SL engine with the larger
                        // buffer. LatencyLoopTask does not start its loop when index 16 is already
                        // selected.
                        int current = frameSpinner.getSelectedItemPosition() + 1;
                        frameSpinner.setSelection(current);

                        break;
                    case HANDLER_UPDATE_SAVING_PROGRESS:
                        Bundle reply = msg.getData();
                        // progress is a fraction from 0 to 1: 0.25 is shown as 25 %.
                        float progressValue = reply.getFloat("progress");

                        if (savingDialog != null) {
                            savingDialog.setMessage(hostActivity.getResources().getString(R.string.message_saving_record) + " " + ((int) (progressValue * 100)) + " %");
                        }
                        break;
                    case HANDLER_PHONE_WITH_AUDIOJACK:
                        // Falls back to the default frame index after the largest buffer failed.
                        frameSpinner.setSelection(DEFAULT_FRAMEBUFFER_SIZE_INDEX);
                        break;
                    default:
                        break;
                }
            }
        };

        // The switch that starts and stops the engine: unchecking stops it, checking starts it
        // after recording, headset and permission checks. The listener sets the toggle back itself
        // in several places; each of those calls re-enters here and ends at once, because
        // engineRunning already matches the requested state.
        powerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.logWithTag("microphone-tag", "onchecked changed " + isChecked);

                // When loadConsentForm took the branch that shows the form, no banner has been
                // loaded (adLayoutState -1); the first power or record tap loads one.
                if (consentForm != null) {
                    if (adLayoutState == -1) {
                        loadAdForConfiguration(configuration);
                    }
                }

                if (!isChecked) {
                    if (engineRunning) {
                        // Switching off mid-recording becomes a discard question; the toggle is
                        // set back on so it keeps showing the running engine.
                        if (recording && headsetPlugged) {
                            powerToggle.setChecked(true);
                            showDiscardDialog(true);
                            return;
                        }

                        // A failing stop ends in the error dialog, which finishes the activity.
                        try {
                            stopEngine();
                        } catch (Exception e) {
                            showErrorDialog();
                            return;
                        }

                        microIcon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.microphone_icon_state_off));
                        notificationManager.cancelAll();
                    }
                } else {
                    if (engineRunning) {
                        return;
                    }

                    // The engine is off but recording is true, so MediaRecorder is recording;
                    // power-on is refused and the user is offered to discard that recording
                    // instead.
                    if (recording) {
                        if (!saving) {
                            if (recordController != null) {
                                recordController.confirmDiscard();
                            }
                        }

                        powerToggle.setChecked(false);
                        return;
                    }

                    // Without the wireless option a headset is required: the toggle goes back off
                    // and a dialog asks whether the phone has an audio jack; its second option
                    // checks the wireless box, whose listener saves the pref.
                    if (!prefs.getBoolean("key.is.wireless.enabled", false)) {
                        if (!headsetPlugged) {
                            Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.tv_headphoneplugin_message), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, (int) (130.0f * (getResources().getDisplayMetrics().scaledDensity)));
                            toast.show();
                            powerToggle.setChecked(false);

                            if (audioJackDialog == null) {
                                audioJackDialog = new AudioJackCheckDialog(MainActivity.this);
                            }

                            audioJackDialog.show();

                            return;
                        }
                    }

                    // The answer arrives in onRequestPermissionsResult under REQUEST_RECORD_AUDIO,
                    // which starts the engine itself; this hideAds is balanced by the showAds
                    // there. The toggle stays checked meanwhile.
                    if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        hideAds();
                        ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);

                        return;
                    }

                    try {
                        if (engineReady) {
                            startEngine();

                            // A saved position of 0 would start the engine muted, so level −3
                            // (position 12) is sent instead; the bar itself stays at 0.
                            int initVolume = volumeSeekBar.getProgress();
                            if (initVolume == 0) {
                                initVolume = 12;
                            }

                            // Volume and all effect values are sent only after startEngine,
                            // because every send helper returns early while engineRunning is
                            // false.
                            sendVolume(initVolume);
                            sendEffectType();
                            sendEchoParams();
                            sendTremoloParams();
                            sendPhaserParams();

                            // A first latency check runs on each power-on unless switched off in
                            // the menu or one is already running; SERIAL_EXECUTOR queues it behind
                            // other tasks started with execute().
                            if (!latencyRunning && !prefs.getBoolean("is.latencycheck.off.20190803", false)) {
                                firstLatencyTask = new FirstLatencyCheckTask(hostActivity);
                                firstLatencyTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            }
                        }
                    } catch (Exception e) {
                        // startEngine throws before setting engineRunning, so a later switch-off
                        // has nothing to stop.
                        e.printStackTrace();
                        showErrorDialog();
                        return;
                    }

                    // A fresh engine session starts with the idle notification: record icon, 00:00
                    // and no save or discard buttons.
                    microIcon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.microphone_icon_state_on));
                    notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                    notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
                    notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
                    notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);

                    updateNotification();
                }
            }
        });

        OptionMenuPopup.OnOptionSelectedListener listener = new OptionMenuPopup.OnOptionSelectedListener() {

            @Override
            public void onOptionSelected(int id) {
                Intent intent = null;

                switch (id) {
                    // Store links use the market: scheme; a device with no handler makes
                    // startActivity throw, which is caught and logged.
                    case 1: // rate app
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            MainActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            String message = "error launch activiy rate app " + e.toString();
                            DebugLog.logWithTag("app-tag", message);
                        }
                        break;
                    case 2: // More apps
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            MainActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            String message = "error launch activiy rate app " + e.toString();
                            DebugLog.logWithTag("app-tag", message);
                        }
                        break;
                    case 3: // Privacy policy
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/privacy-policy"));
                        try {
                            MainActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            String message = "error start policy activity " + e.toString();
                            DebugLog.logWithTag("app-tag", message);
                        }
                        break;
                    case 4: // Share app
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.string_share_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.promicrophone");
                        try {
                            MainActivity.this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.string_share_chooser_message)));
                        } catch (Exception e) {
                            String message = "error start share activity " + e.toString();
                            DebugLog.logWithTag("app-tag", message);
                        }
                        break;
                    case 5: // Remove ads
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.example.promicrophone.pro"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            MainActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            String message = "error launch activiy rate app " + e.toString();
                            DebugLog.logWithTag("app-tag", message);
                        }
                        break;
                    // Same walkthrough as showTourGuide but regardless of the pref; hideAds here
                    // is balanced by the finish callback's showAds.
                    case 6: // how to use
                        AnimationComposer.FinishListener tooltipCallback = new AnimationComposer.FinishListener() {

                            @Override
                            public void onFinish() {
                                DebugLog.log("onTourGuideCompleted");
                                showAds();
                            }

                        };

                        hideAds();

                        TooltipHelper tooltipHelper = new TooltipHelper(hostActivity);
                        tooltipHelper.setTooltipCallback(tooltipCallback);

                        break;
                    // Acts only after a form has been received once, since consentForm is set only
                    // in loadConsentForm and showConsentForm.
                    case 8:
                        if (consentForm != null) {
                            showConsentForm();
                        }
                        break;
                    // Flips is.latencycheck.off and relabels item 9 with what the next tap will
                    // do: once checks are off, the label offers to turn them on.
                    case 9:
                        MenuItem latencyCheckItem = null;

                        if (prefs.getBoolean("is.latencycheck.off.20190803", false)) {
                            prefsEditor.putBoolean("is.latencycheck.off.20190803", false);
                            prefsEditor.commit();

                            latencyCheckItem = new MenuItem(9, getResources().getString(R.string.string_latencycheck_turn_off_auto_measuring));
                        } else {
                            prefsEditor.putBoolean("is.latencycheck.off.20190803", true);
                            prefsEditor.commit();

                            latencyCheckItem = new MenuItem(9, getResources().getString(R.string.string_latencycheck_turn_on_auto_measuring));
                        }

                        overflowMenu.updateItem(latencyCheckItem);
                        break;
                    default:
                        break;

                }

            }

        };

        // Turn latency check on or off
        MenuItem latencyCheckItem = prefs.getBoolean("is.latencycheck.off.20190803", false)
                ? new MenuItem(9, getResources().getString(R.string.string_latencycheck_turn_on_auto_measuring))
                : new MenuItem(9, getResources().getString(R.string.string_latencycheck_turn_off_auto_measuring));
        // Ids 1 to 9 are the cases handled by the listener above; the addItem order below sets the
        // menu order, not the ids.
        MenuItem removeAdsItem = new MenuItem(5, getResources().getString(R.string.button_remove_ads));
        MenuItem rateAppItem = new MenuItem(1, getResources().getString(R.string.button_rateapp));
        MenuItem moreAppsItem = new MenuItem(2, getResources().getString(R.string.button_moreapps));
        MenuItem shareAppItem = new MenuItem(4, getResources().getString(R.string.button_shareapp));
        MenuItem privacyPolicyItem = new MenuItem(3, getResources().getString(R.string.button_privacy_policy));
        MenuItem howToUseItem = new MenuItem(6, hostActivity.getResources().getString(R.string.menu_how_to_use));
        MenuItem revokeGdprItem = new MenuItem(8, getResources().getString(R.string.button_revoke_gdpr));

        // Built once here; onConfigurationChanged dismisses it when the screen changes.
        overflowMenu = new OptionMenuPopup(this);

        overflowMenu.setOnOptionSelectedListener(listener);
        overflowMenu.addItem(latencyCheckItem);
        overflowMenu.addItem(removeAdsItem);
        overflowMenu.addItem(howToUseItem);
        overflowMenu.addItem(rateAppItem);
        overflowMenu.addItem(shareAppItem);
        overflowMenu.addItem(moreAppsItem);
        overflowMenu.addItem(privacyPolicyItem);
        overflowMenu.addItem(revokeGdprItem);

        moreMenuButton = findViewById(R.id.btn_menu_more);
        // The same button opens and closes the popup, anchored to the button.
        moreMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (overflowMenu.isShowing()) {
                    overflowMenu.dismiss();
                } else {
                    overflowMenu.show(v);
                }
            }
        });

        microIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // The spinner position is stored directly as the effect type, so R.array.effector_list has
        // to list echoes, tremolo and phaser in that order to match the echo button's switch.
        ArrayAdapter<CharSequence> effectAdapter = ArrayAdapter.createFromResource(this, R.array.effector_list, android.R.layout.simple_spinner_item);
        effectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        effectSpinner.setAdapter(effectAdapter);
        int effectType = prefs.getInt("effect.type.key", EFFECT_TYPE_ECHOES);
        effectSpinner.setSelection(effectType);

        // Shared by all three spinners: an open dropdown hides the banners and closing it restores
        // them.
        SpinnerEventsListener spinnerHandler = new SpinnerEventsListener() {

            @Override
            public void onSpinnerOpened() {
                hideAds();
            }

            @Override
            public void onSpinnerClosed() {
                showAds();
            }

        };

        effectSpinner.setSpinnerEventsListener(spinnerHandler);

        effectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Acts only once isHasBeenClicked() reports true; until then selections, including
                // the one restored above, are neither saved nor sent.
                if (!effectSpinner.isHasBeenClicked()) {
                    return;
                }

                DebugLog.logWithTag("microphone-tag", "spinner effector onItemSelected");

                // Saved even with the engine off; the next start sends it with sendEffectType.
                prefsEditor.putInt("effect.type.key", position);
                prefsEditor.commit();
                if (engineRunning) {
                    try {
                        sendEffectType();
                    } catch (Exception e) {
                        DebugLog.logWithTag("microphone-tag", e.toString());
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // init sample rate spinner
        ArrayAdapter<CharSequence> sampleRateAdapter = ArrayAdapter.createFromResource(this, R.array.samplerate_list, android.R.layout.simple_spinner_item);
        sampleRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sampleRateSpinner.setAdapter(sampleRateAdapter);
        // Stored rate to position: 48000 → 0, 32000 → 1, 16000 → 2, 8000 → 3; any other stored
        // value leaves the spinner's first item selected.
        int currentSampleRate = prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT);
        if (currentSampleRate == 48000) {
            sampleRateSpinner.setSelection(0);
        } else if (currentSampleRate == 32000) {
            sampleRateSpinner.setSelection(1);
        } else if (currentSampleRate == 16000) {
            sampleRateSpinner.setSelection(2);
        } else if (currentSampleRate == 8000) {
            sampleRateSpinner.setSelection(3);
        }

        sampleRateSpinner.setSpinnerEventsListener(spinnerHandler);
        sampleRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.log("spinner sample rate : onItemSelected");

                if (!sampleRateSpinner.isHasBeenClicked()) {
                    return;
                }

                // A suppressed event is the one caused by the revert below; it clears the flag and
                // does nothing else.
                if (sampleRateSpinner.isSuppressed()) {
                    sampleRateSpinner.setSuppressed(false);
                    return;
                }

                DebugLog.logWithTag("microphone-tag", "samplerate spinner onItemSelected:");

                // Changing the rate during an engine recording is refused: the discard dialog with
                // power-off opens and the spinner is put back on the stored rate.
                if (engineRunning && recording) {
                    showDiscardDialog(true);

                    sampleRateSpinner.setSuppressed(true);

                    int currentSampleRate = prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT);
                    if (currentSampleRate == 48000) {
                        sampleRateSpinner.setSelection(0);
                    } else if (currentSampleRate == 32000) {
                        sampleRateSpinner.setSelection(1);
                    } else if (currentSampleRate == 16000) {
                        sampleRateSpinner.setSelection(2);
                    } else if (currentSampleRate == 8000) {
                        sampleRateSpinner.setSelection(3);
                    }

                    return;
                }

                // Inverse of the mapping above: position 2, for example, stores 16000.
                int sampleRate = 0;
                if (position == 0) {
                    sampleRate = 48000;
                } else if (position == 1) {
                    sampleRate = 32000;
                } else if (position == 2) {
                    sampleRate = 16000;
                } else if (position == 3) {
                    sampleRate = 8000;
                }

                prefsEditor.putInt("key.samplerate.value.20190803", sampleRate);
                prefsEditor.commit();
                // The engine is switched off first, so stopEngine deletes player and recorder
                // before deleteSLEngine removes the engine itself.
                if (engineRunning && !recording) {
                    powerToggle.setChecked(false);
                }

                // Rebuild order: delete, refill the frame labels for the new rate, then create
                // again.
                deleteSLEngine();
                // sync frame size option
                populateFrameOptions();
                frameAdapter.notifyDataSetChanged();

                // getFramesPerBuffer reads the rate just committed, so position 2 at the new 16000
                // Hz gives 320 frames.
                createSLEngine(sampleRate, getFramesPerBuffer(frameSpinner.getSelectedItemPosition()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // init frame buffer spinner
        populateFrameOptions();
        // frameOptions is filled above before the adapter wraps it, so the spinner starts with
        // labels for the stored rate.
        frameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, frameOptions);
        frameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameSpinner.setAdapter(frameAdapter);
        int currentFrameBuffer = prefs.getInt("key.frame.value.20190803", DEFAULT_FRAMEBUFFER_SIZE_INDEX);
        // The stored index is also the position the frame listener will save back when the user
        // changes it.
        frameSpinner.setSelection(currentFrameBuffer);

        frameSpinner.setSpinnerEventsListener(spinnerHandler);
        frameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!frameSpinner.isHasBeenClicked()) {
                    return;
                }

                if (frameSpinner.isSuppressed()) {
                    frameSpinner.setSuppressed(false);
                    return;
                }

                DebugLog.logWithTag("microphone-tag", "frame spinner onItemSelected:");

                // Same refusal as for the sample rate: during an engine recording the discard
                // dialog opens and the stored index is selected again.
                if (engineRunning && recording) {
                    showDiscardDialog(true);

                    frameSpinner.setSuppressed(true);

                    int currentFrameBuffer = prefs.getInt("key.frame.value.20190803", DEFAULT_FRAMEBUFFER_SIZE_INDEX);
                    frameSpinner.setSelection(currentFrameBuffer);

                    return;
                }

                // The position is saved as the index; getFramesPerBuffer converts it again on
                // every engine build.
                prefsEditor.putInt("key.frame.value.20190803", position);
                prefsEditor.commit();
                if (engineRunning && !recording) {
                    powerToggle.setChecked(false);
                }

                deleteSLEngine();

                // For example position 3 at 48000 Hz rebuilds the engine with 1440 frames.
                createSLEngine(prefs.getInt("key.samplerate.value.20190803", SAMPLE_RATE_DEFAULT), getFramesPerBuffer(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // init recording components
        recording = false; // not recording by default
        paused = false; // pause state
        saving = false;
        discarded = false;

        // One stopwatch shared by both recording paths.
        timeTracker = new Stopwatch();

        recordingTimeView = findViewById(R.id.tv_recording_time);
        discardButton = findViewById(R.id.btn_discard);
        saveButton = findViewById(R.id.btn_save_record_file);
        recordButton = findViewById(R.id.btn_record);
        openRecordingsButton = findViewById(R.id.btn_open_recordings);

        // Inflated from layout_notifications; its buttons are bound to broadcasts below.
        notificationView = new RemoteViews(getPackageName(), R.layout.layout_notifications);

        // create app starter for notification click
        PendingIntent contentIntent = PendingIntent.getActivity(this, 2, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // bind action listener for record button
        Intent recordButtonClickIntent = new Intent("multimediaapps.microphonepro.RECORD_BUTTON_CLICK");
        // Each notification button broadcasts its own action, limited to this package by
        // setPackage, to actionReceiver, which is registered further down as not exported.
        recordButtonClickIntent.setPackage(getPackageName());
        PendingIntent recordButtonClickPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, recordButtonClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_notification_record, recordButtonClickPendingIntent);

        // bind action listener for save button
        Intent saveButtonClickIntent = new Intent("multimediaapps.microphonepro.SAVE_BUTTON_CLICK");
        saveButtonClickIntent.setPackage(getPackageName());
        PendingIntent saveButtonClickPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 3, saveButtonClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_notification_save, saveButtonClickPendingIntent);

        // bind action listener for discard button
        Intent discardButtonClickIntent = new Intent("multimediaapps.microphonepro.DISCARD_BUTTON_CLICK");
        discardButtonClickIntent.setPackage(getPackageName());
        PendingIntent discardButtonClickPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 4, discardButtonClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView.setOnClickPendingIntent(R.id.btn_notification_discard, discardButtonClickPendingIntent);

        // The channel id passed here must match the NotificationChannel created below for Android
        // 8.0 and later, or the notification is not shown there.
        notificationBuilder = new NotificationCompat.Builder(hostActivity.getApplicationContext(), "support.recordings.mic");
        notificationBuilder.e(notificationView);
        notificationBuilder.l(R.drawable.icon_record_button_normal);
        notificationBuilder.f(contentIntent);
        notificationBuilder.d(true);
        notificationBuilder.j(true);
        notificationBuilder.k(Notification.PRIORITY_LOW);

        // Creating a channel with an existing id leaves the channel in place, so this can run on
        // every onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.record_notification_channel_name);
            String description = getResources().getString(R.string.record_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("support.recordings.mic", name, importance);
            channel.setDescription(description);

            // This local is separate from the notificationManager field, which is assigned on the
            // next statement.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("multimediaapps.microphonepro.RECORD_BUTTON_CLICK");
        actionFilter.addAction("multimediaapps.microphonepro.SAVE_BUTTON_CLICK");
        actionFilter.addAction("multimediaapps.microphonepro.DISCARD_BUTTON_CLICK");

        // Receives the three notification button actions for the activity's lifetime; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, actionReceiver, actionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // One button for start, pause and resume. With the engine off it hands over to
        // RecordController's MediaRecorder path; with the engine on it drives native recording
        // into a .wav under tempDirPath.
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (consentForm != null) {
                    if (adLayoutState == -1) {
                        loadAdForConfiguration(configuration);
                    }
                }

                // All three permissions are requested together; REQUEST_ALL_PERMISSIONS repeats
                // this click once all are granted, and this hideAds is balanced there.
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    hideAds();
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_ALL_PERMISSIONS);

                    return;
                }

                // Engine off: the MediaRecorder path is used, and the controller is created only
                // once.
                if (!engineRunning) {
                    if (recordController == null) {
                        recordController = new RecordController();
                        recordController.resetState();
                    }
                    recordController.startRecording();

                    return;
                }

                // Delay before the first clock tick: 0 for a new recording, 1000 ms on resume, so
                // the shown time keeps its one-second steps.
                long delay = 0;

                if (!recording) {
                    // start record
                    // Create a folder for storing temp files while recording
                    File dir = new File(tempDirPath);
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                    }

                    // Leftovers from an earlier session are removed before the new file is
                    // written.
                    deleteTempFiles();

                    // The name becomes "record_" followed by the yyyyMMdd_HHmmss timestamp.
                    recordingName = (String) DateFormat.format("yyyyMMdd_HHmmss", new java.util.Date());
                    recordingName = "record_" + recordingName;

                    try {
                        // The path is sent before start_record so the native side knows where to
                        // write; a failed send is only logged.
                        sendCommand("/set_path_record:" + tempDirPath + recordingName + ".wav");
                    } catch (Exception e) {
                        DebugLog.logWithTag("microphone-tag", e.toString());
                    }

                    try {
                        sendCommand("/start_record:");
                    } catch (Exception e) {
                        DebugLog.logWithTag("microphone-tag", e.toString());
                    }

                    // Clock restarts at 0 for each new recording.
                    timeTracker.reset();

                    recording = true;
                    paused = false;
                    saving = false;
                    discarded = false;

                    recordingTimeView.setText("");

                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button_pause, null));

                    notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_pause_normal);
                    notificationView.setViewVisibility(R.id.btn_notification_save, View.VISIBLE);
                    notificationView.setViewVisibility(R.id.btn_notification_discard, View.VISIBLE);
                    updateNotification();

                    recordingTimeView.setVisibility(View.VISIBLE);
                    discardButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);

                    // Fresh Timer and task; the old ones were cancelled by the previous pause,
                    // save or discard.
                    timer = new Timer();
                    timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            // Timer threads cannot touch views, so each tick moves to the UI
                            // thread and updates both the screen clock and the notification; 75 s
                            // shows as 01:15.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    recordingTimeView.setText(DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));

                                    notificationView.setTextViewText(R.id.tv_notification_recording_time, DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));
                                    updateNotification();
                                }
                            });

                        }

                    };

                    delay = 0;
                } else { // already recording
                    if (!recording) {
                        return;
                    }

                    // Resume: the native side continues the same file, the clock resumes from its
                    // paused value and a new timer is created.
                    if (paused) {
                        // resume record
                        try {
                            sendCommand("/resume_record:");
                        } catch (Exception e) {
                            DebugLog.logWithTag("microphone-tag", e.toString());
                        }

                        timeTracker.resume();

                        paused = false;

                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button_pause, null));

                        notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_pause_normal);
                        updateNotification();

                        recordingTimeView.clearAnimation();

                        timer = new Timer();
                        timerTask = new TimerTask() {

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        recordingTimeView.setText(DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));

                                        notificationView.setTextViewText(R.id.tv_notification_recording_time, DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));
                                        updateNotification();
                                    }
                                });

                            }

                        };

                        // The first tick after resume comes one second later.
                        delay = 1000;

                    } else {
                        // pause record
                        if (!recording) {
                            return;
                        }

                        // Pause stops the timer instead of letting it run and makes the clock
                        // blink; the next tap creates a new timer for the resume.
                        if (!paused) {
                            try {
                                sendCommand("/pause_record:");
                            } catch (Exception e) {
                                DebugLog.logWithTag("microphone-tag", e.toString());
                            }

                            timeTracker.pause();

                            paused = true;

                            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));

                            notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                            updateNotification();

                            // The blink runs 9 passes and then stops, although the recording stays
                            // paused.
                            recordingTimeView.startAnimation(blinkAnimation);

                            timerTask.cancel();
                            timer.cancel();
                        }
                        return;
                    }
                }

                // Reached only for start and resume, because pause returned above; ticks every
                // 1000 ms after the delay.
                timer.scheduleAtFixedRate(timerTask, delay, 1000);
            }
        });

        // Engine off: the MediaRecorder path asks through confirmDiscard. Engine on:
        // showDiscardDialog(false) keeps the engine running after the discard.
        discardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!engineRunning) {
                    if (recordController != null) {
                        recordController.discardIfRecording();

                        return;
                    }
                }

                if (recording) {
                    showDiscardDialog(false);
                }
            }
        });

        // Engine off: RecordController stops MediaRecorder and saves the .m4a. Engine on: the
        // clock stops, the native side is told to finish the .wav, the notification is cleared and
        // SaveRecordTask takes over.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!engineRunning) {
                    if (recordController != null) {
                        recordController.stopRecording();

                        return;
                    }
                }

                if (!recording) {
                    return;
                }

                // Only a running clock has a live timer to cancel; a paused one only blinks.
                if (!paused) {
                    timerTask.cancel();
                    timer.cancel();
                } else {
                    recordingTimeView.clearAnimation();
                }

                try {
                    sendCommand("/save_record:");
                } catch (Exception e) {
                    DebugLog.logWithTag("microphone-tag", e.toString());
                }

                notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
                notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
                notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);
                notificationManager.cancelAll();

                new SaveRecordTask(hostActivity).execute();
            }
        });

        // Opens the recordings list, asking first for both storage permissions;
        // REQUEST_RECORDINGS_ACTIVITY opens it once they are granted.
        openRecordingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    hideAds();
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_RECORDINGS_ACTIVITY);

                    return;
                }

                Intent intent = new Intent(hostActivity, RecordingsActivity.class);
                hostActivity.startActivity(intent);
            }
        });

        // Clears temp files left from an earlier run, only when storage permission is already
        // held.
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File dir = new File(tempDirPath);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files.length > 0) {
                    deleteTempFiles();
                }
            }
        }

        wirelessCheckbox = findViewById(R.id.checkbox_wireless_option);

        // With the wireless option on, a headset is assumed and the plug receiver is not
        // registered; otherwise the reminder blinks and the receiver is registered. Because
        // ACTION_HEADSET_PLUG is a sticky broadcast, registering also delivers the last plug
        // state, which can set headsetPlugged true right away.
        if (prefs.getBoolean("key.is.wireless.enabled", false)) {
            wirelessCheckbox.setChecked(true);

            headsetPlugged = true;
            volumeSeekBar.setEnabled(true);
        } else {
            wirelessCheckbox.setChecked(false);

            volumeSeekBar.setEnabled(false);

            headphoneText.setVisibility(View.VISIBLE);
            audioJackLayout.setVisibility(View.VISIBLE);
            headphoneText.startAnimation(blinkAnimation);
            audioJackLayout.startAnimation(blinkAnimation);

            headsetPlugged = false;

            IntentFilter headsetIntent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, headsetIntent);
        }

        // Cleared after the checkbox has its initial state and before its listener is attached.
        ignoreWirelessEvents = false;

        // Outside an engine recording a change switches the engine off if it runs, saves the pref
        // and unregisters (on) or registers (off) the headset receiver, keeping registration in
        // step with the pref that onDestroy reads.
        wirelessCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugLog.logWithTag("microphone-tag", "onChecked changed wireless " + isChecked);

                if (ignoreWirelessEvents) {
                    DebugLog.logWithTag("microphone-tag", "onChecked changed wireless " + isChecked + " ignored");
                    return;
                }

                if (!engineRunning || !recording) {
                    if (engineRunning && !recording) {
                        powerToggle.setChecked(false);
                    }

                    prefsEditor.putBoolean("key.is.wireless.enabled", isChecked);
                    prefsEditor.commit();

                    if (isChecked) {
                        hostActivity.unregisterReceiver(headsetReceiver);

                        headphoneText.clearAnimation();
                        headphoneText.setVisibility(View.INVISIBLE);
                        audioJackLayout.clearAnimation();
                        audioJackLayout.setVisibility(View.GONE);

                        headsetPlugged = true;

                        volumeSeekBar.setEnabled(true);
                    } else {
                        volumeSeekBar.setEnabled(false);

                        headphoneText.setVisibility(View.VISIBLE);
                        audioJackLayout.setVisibility(View.VISIBLE);
                        headphoneText.startAnimation(blinkAnimation);
                        audioJackLayout.startAnimation(blinkAnimation);

                        headsetPlugged = false;

                        IntentFilter headsetIntent = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

                        hostActivity.registerReceiver(headsetReceiver, headsetIntent);
                    }
                } else {
                    // During an engine recording the change is refused and the
                    // discard-and-power-off dialog is offered instead.
                    showDiscardDialog(true);

                    wirelessCheckbox.setChecked(!isChecked);

                    DebugLog.logWithTag("microphone-tag", "onChecked changed wireless " + isChecked + "recording in progress ignored");
                }

            }
        });

        // Android 8.0 and later need startForegroundService; a failed start is only logged.
        try {
            Intent serviceIntent = new Intent(this, ForegroundService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MainActivity.this.startForegroundService(serviceIntent);
            } else {
                MainActivity.this.startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(e.toString());
        }
    }

    /**
     * Undoes onCreate: receivers are unregistered (the headset one only while it is registered),
     * the notification and clock stopped, a MediaRecorder released, the native engine torn down,
     * latency tasks told to stop and the service stopped.
     */
    @Override
    protected void onDestroy() {

        if (!prefs.getBoolean("key.is.wireless.enabled", false)) {
            unregisterReceiver(headsetReceiver);
        }

        unregisterReceiver(actionReceiver);

        notificationManager.cancelAll();
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(e.toString());
        }

        // A MediaRecorder recording still running would keep the microphone.
        if (recordController != null && recordController.recorder != null) {
            recordController.recorder.release();
        }

        // stopPlay only when the engine was running; deleteSLEngine always, matching
        // createSLEngine in onCreate.
        if (engineReady) {
            if (engineRunning) {
                stopPlay();
            }
            deleteSLEngine();
            engineRunning = false;
        }

        // cancel() here is each task's own flag, which its loops check between sleeps; it does not
        // interrupt a sleep in progress.
        if (firstLatencyTask != null) {
            firstLatencyTask.cancel();
        }

        if (latencyCheckTask != null) {
            latencyCheckTask.cancel();
        }

        if (latencyLoopTask != null) {
            latencyLoopTask.cancel();
        }

        try {
            Intent serviceIntent = new Intent(this, ForegroundService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(e.toString());
        }

        super.onDestroy();
    }

    // Called from native code with replies to commands
    @Keep
    public void onMessageReceived(String reply) {
        // Replies go to the callback installed last; with none installed they are dropped.
        if (nativeListener != null) {
            nativeListener.onResult(reply);
        }
    }

    /**
     * Each case first calls showAds, balancing the hideAds made just before the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_RECORD_AUDIO: {
                showAds();
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // headsetPlugged is also true in wireless mode, so this stops only when
                    // neither a headset nor the wireless option is available.
                    if (!headsetPlugged) {
                        powerToggle.setChecked(false);

                        return;
                    }

                    try {
                        // Same start sequence as the power toggle listener: engine, volume, effect
                        // values, then an optional first latency check.
                        startEngine();

                        int initVolume = volumeSeekBar.getProgress();
                        if (initVolume == 0) {
                            initVolume = 12;
                        }

                        sendVolume(initVolume);
                        sendEffectType();
                        sendEchoParams();
                        sendTremoloParams();
                        sendPhaserParams();

                        if (!latencyRunning && !prefs.getBoolean("is.latencycheck.off.20190803", false)) {
                            firstLatencyTask = new FirstLatencyCheckTask(hostActivity);
                            firstLatencyTask.execute();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorDialog();

                        return;
                    }

                    microIcon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.microphone_icon_state_on));
                    updateNotification();

                    return;
                } else {
                    // Refused: the toggle goes back off and a dialog explains why.
                    powerToggle.setChecked(false);

                    showPermissionDeniedDialog();

                    return;
                }
            }
            case REQUEST_ALL_PERMISSIONS: {
                showAds();
                // All three results must be granted; the length checks cover an interrupted
                // request, where grantResults is empty.
                if (grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    recordButton.callOnClick();
                } else {
                    Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.string_permission_denied), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, (int) (130.0f * (getResources().getDisplayMetrics().scaledDensity)));
                    toast.show();
                }
                return;
            }
            case REQUEST_RECORDINGS_ACTIVITY: {
                showAds();
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(hostActivity, RecordingsActivity.class);
                    hostActivity.startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.string_permission_denied), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, (int) (130.0f * (getResources().getDisplayMetrics().scaledDensity)));
                    toast.show();
                }
                return;
            }
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Keeps a non-zero volume as the default for the next start and reposts the notification while
     * the engine runs and no save or discard is under way.
     */
    @Override
    protected void onStop() {
        super.onStop();

        DebugLog.logWithTag("microphone-tag", "onStop");

        // A bar at 0 is not saved, so the next session restores the last audible level.
        if (engineReady) {
            int volume = volumeSeekBar.getProgress();
            if (volume != 0) {
                prefsEditor.putInt(KEY_PREVIOUS_VOLUME, volume);
                prefsEditor.commit();
            }

            if (engineRunning) {
                if (!saving && !discarded) {
                    updateNotification();
                }
            }
        }
    }

    /**
     * When the window regains focus with a spinner dropdown still open, that dropdown is closed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (effectSpinner != null) {
            if (effectSpinner.isDropdownOpen()) {
                if (hasFocus) {
                    effectSpinner.dismissDropdown();
                }
            }
        }

        if (sampleRateSpinner != null) {
            if (sampleRateSpinner.isDropdownOpen()) {
                if (hasFocus) {
                    sampleRateSpinner.dismissDropdown();
                }
            }
        }

        if (frameSpinner != null) {
            if (frameSpinner.isDropdownOpen()) {
                if (hasFocus) {
                    frameSpinner.dismissDropdown();
                }
            }
        }
    }

    /**
     * MediaRecorder path used while the engine is off. It records AAC into an .m4a under
     * tempDirPath and shares recording, paused, saving, the timer and the notification with the
     * engine path, so the same buttons and flags serve both.
     */
    private class RecordController {
        private MediaRecorder recorder = null;

        public RecordController() {
            recorder = null;
        }

        /**
         * Called by the notification's discard action with the engine off; resets without asking.
         * A failing stop or release shows the error dialog, which finishes the activity.
         */
        public void discardRecording() {
            if (saving) {
                return;
            }

            notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
            notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
            notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
            notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);
            notificationManager.cancelAll();

            try {
                // stop is skipped while paused; release is called in both cases.
                if (!paused) {
                    recorder.stop();
                }
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.logWithTag("microphone-tag", e.toString());
                showErrorDialog();
            }

            if (!paused) {
                timerTask.cancel();
                timer.cancel();
            } else {
                recordingTimeView.clearAnimation();
            }

            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));
            recordingTimeView.setVisibility(View.INVISIBLE);
            discardButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);

            recording = false;
            paused = false;

            deleteTempFiles();
        }

        /**
         * Opens the confirmation only while a recording exists.
         */
        public void discardIfRecording() {
            if (recording) {
                confirmDiscard();
            }
        }

        /**
         * Asks before dropping the MediaRecorder recording. Unlike discardRecording it always
         * calls stop, and a failure is only logged, so the UI reset still runs.
         */
        public void confirmDiscard() {
            AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
            builder.setTitle(getResources().getString(R.string.string_dialog_alert_title));
            builder.setMessage(getResources().getString(R.string.string_dialog_record_inprogress_message));
            builder.setCancelable(true);
            builder.setPositiveButton(getResources().getString(R.string.string_discard), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // While a save runs, Discard does nothing.
                    if (!saving) {
                        notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                        notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
                        notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
                        notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);
                        notificationManager.cancelAll();

                        try {
                            recorder.stop();
                            recorder.release();
                            recorder = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            DebugLog.log(e.toString());
                        }

                        if (!paused) {
                            timerTask.cancel();
                            timer.cancel();
                        } else {
                            recordingTimeView.clearAnimation();
                        }

                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));
                        recordingTimeView.setVisibility(View.INVISIBLE);
                        discardButton.setVisibility(View.INVISIBLE);
                        saveButton.setVisibility(View.INVISIBLE);

                        recording = false;
                        paused = false;

                        deleteTempFiles();

                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.string_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            final AlertDialog confirmDialog = builder.create();
            confirmDialog.setOnDismissListener(dismissListener);
            confirmDialog.setOnShowListener(showListener);
            confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    confirmDialog.dismiss();
                }

            });

            confirmDialog.show();
        }

        /**
         * Flags start clear the first time the controller is created.
         */
        public void resetState() {
            recording = false;
            paused = false;
            saving = false;
        }

        /**
         * Ends the recording and hands over to SaveRecordingTask; a failing stop or release is
         * only logged and the save still starts.
         */
        public void stopRecording() {
            if (!recording) {
                return;
            }

            if (!paused) {
                timerTask.cancel();
                timer.cancel();
            } else {
                recordingTimeView.clearAnimation();
            }

            try {
                recorder.stop();
                recorder.release();
            } catch (Exception e) {
                DebugLog.logWithTag("microphone-tag", e.toString());
            }

            notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
            notificationView.setTextViewText(R.id.tv_notification_recording_time, "00:00");
            notificationView.setViewVisibility(R.id.btn_notification_save, View.GONE);
            notificationView.setViewVisibility(R.id.btn_notification_discard, View.GONE);
            notificationManager.cancelAll();

            // Set before the task starts, so startRecording and the discard paths ignore taps
            // until onPostExecute clears it.
            saving = true;

            new SaveRecordingTask(hostActivity).execute();
        }

        /**
         * Saves a MediaRecorder recording in the background behind savingDialog. It then resets
         * the recording state and opens RecordingsActivity with the new file on top, or says that
         * the copy failed.
         */
        class SaveRecordingTask extends AsyncTask<String, Void, Void> {

            /**
             * Sets cancelled, which the wait loop in doInBackground checks; doInBackground calls
             * it just before that loop, so the loop ends on its first check.
             */
            ActionCallback completionCallback = new ActionCallback() {

                @Override
                public void onAction() {
                    cancelled = true;
                }

            };

            private boolean cancelled = false;
            /**
             * Set in doInBackground and read in onPostExecute, which AsyncTask runs after
             * doInBackground has returned.
             */
            private boolean copyFailed = false;

            /**
             * Streams src into dst 1024 bytes at a time, creating or overwriting dst. Each stream
             * closes in its own finally, so a failure opening dst still closes src.
             */
            public void copyFile(File src, File dst) throws IOException {
                InputStream in = new FileInputStream(src);
                try {
                    OutputStream out = new FileOutputStream(dst);
                    try {
                        // Transfer bytes from in to out
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }

            public SaveRecordingTask(Context context) {

            }

            /**
             * Copies the temp .m4a into Music/<folderName>/ and adds a MediaStore row. Nothing is
             * copied or registered when no temp file exists. A failed copy is removed, and the
             * temp file is kept.
             */
            protected Void doInBackground(String[] params) {
                cancelled = false;

                // copy files from temp dir to music dir
                File srcFile = new File(tempDirPath + recordingName + ".m4a");

                // Without a temp file there is nothing to copy or register, and the temp directory
                // is still emptied.
                if (srcFile.exists()) {
                    File dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator + folderName
                            + File.separator);
                    if (!dstDir.exists()) {
                        dstDir.mkdirs();
                    }

                    File dstFile = new File(dstDir.getAbsolutePath() + File.separator + recordingName + ".m4a");

                    try {
                        copyFile(srcFile, dstFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        dstFile.delete();
                        copyFailed = true;
                        return null;
                    }

                    // register the recording in the media store
                    ContentValues values = new ContentValues();
                    // DATA holds the absolute path, DATE_ADDED is in seconds (milliseconds divided
                    // by 1000) and SIZE is taken from the source, which a finished copy matches.
                    values.put(MediaStore.MediaColumns.DATA, dstDir.getAbsolutePath() + File.separator + recordingName + ".m4a");
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, recordingName + ".m4a");
                    values.put(MediaStore.MediaColumns.DATE_ADDED, new java.util.Date().getTime() / 1000); // seconds
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp4");
                    values.put(MediaStore.MediaColumns.SIZE, srcFile.length()); // bytes
                    MainActivity.this.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }

                // Nothing ever waits here in practice, because cancelled is set just before the
                // loop.
                completionCallback.onAction();
                while (!cancelled) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                deleteTempFiles();

                return null;
            }

            /**
             * The key listener returns true for every key, Back included, so only onPostExecute
             * can close the dialog.
             */
            protected void onPreExecute() {
                savingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }

                        return true;
                    }
                });

                savingDialog.setCancelable(false);
                savingDialog.show();
                savingDialog.getWindow().setGravity(Gravity.TOP);

            }

            /**
             * Resets the recording UI and flags on the UI thread; a failed copy shows a toast
             * instead of opening the list.
             */
            protected void onPostExecute(Void result) {
                savingDialog.dismiss();

                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));
                recordingTimeView.setVisibility(View.INVISIBLE);
                discardButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.INVISIBLE);

                recording = false;
                paused = false;
                saving = false;

                if (copyFailed) {
                    showSaveFailedToast();
                    return;
                }

                Intent intent = new Intent(hostActivity, RecordingsActivity.class);
                // "top" names the new file so RecordingsActivity can place it first.
                intent.putExtra("top", recordingName + ".m4a");
                try {
                    hostActivity.startActivity(intent);
                } catch (Exception e) {
                    DebugLog.logWithTag("microphone-tag", e.toString());
                }

                super.onPostExecute(result);
            }
        }

        /**
         * Start, pause and resume for the MediaRecorder path, mirroring the engine branch of the
         * record button; taps during a save are ignored.
         */
        public void startRecording() {
            if (saving) {
                return;
            }

            long delay = 0;

            if (!recording) {
                // start record

                // Create a folder for storing temp files while recording
                File dir = new File(tempDirPath);
                if (!dir.exists() || !dir.isDirectory()) {
                    dir.mkdirs();
                }

                deleteTempFiles();

                recordingName = (String) DateFormat.format("yyyyMMdd_HHmmss", new java.util.Date());
                recordingName = "record_" + recordingName;

                // MediaRecorder needs the source before the output format, the encoder after it
                // and the output file before prepare; this order follows that. The result is AAC
                // in an MPEG-4 container at 48000 Hz and 128000 bit/s.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioSamplingRate(48000);
                recorder.setAudioEncodingBitRate(128000);

                recorder.setOutputFile(tempDirPath + recordingName + ".m4a");
                DebugLog.logWithTag("microphone-tag", "file: " + tempDirPath + recordingName + ".m4a");

                // If prepare or start fails, the flags stay as they were, no timer is created and
                // the error dialog finishes the activity.
                try {
                    recorder.prepare();
                    recorder.start();
                } catch (Exception e) {
                    e.printStackTrace();

                    DebugLog.log(e.toString());

                    showErrorDialog();

                    return;
                }

                timeTracker.reset();

                recording = true;
                paused = false;
                saving = false;

                recordingTimeView.setText("");

                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button_pause, null));

                notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_pause_normal);
                notificationView.setViewVisibility(R.id.btn_notification_save, View.VISIBLE);
                notificationView.setViewVisibility(R.id.btn_notification_discard, View.VISIBLE);
                updateNotification();

                recordingTimeView.setVisibility(View.VISIBLE);
                discardButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                timer = new Timer();
                timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                recordingTimeView.setText(DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));

                                notificationView.setTextViewText(R.id.tv_notification_recording_time, DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));
                                updateNotification();
                            }
                        });

                    }

                };

                delay = 0;

            } else { // already recording

                if (!recording) {
                    return;
                }

                if (paused) { // paused currently, resume the record
                    // resume record
                    try {
                        // timeTracker resumes only if recorder.resume succeeds; either way the UI
                        // switches to the recording state.
                        recorder.resume();
                        timeTracker.resume();
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.log(e.toString());
                    }

                    paused = false;

                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button_pause, null));

                    notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_pause_normal);
                    updateNotification();

                    recordingTimeView.clearAnimation();

                    timer = new Timer();
                    timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    recordingTimeView.setText(DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));

                                    notificationView.setTextViewText(R.id.tv_notification_recording_time, DateUtils.formatElapsedTime(timeTracker.getElapsedSeconds()));
                                    updateNotification();
                                }
                            });

                        }

                    };

                    delay = 1000;
                } else {
                    // pause record

                    if (!recording) {
                        return;
                    }

                    // A failing recorder.pause is only logged; the clock and UI still switch to
                    // paused.
                    if (!paused) {
                        try {
                            recorder.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                            DebugLog.log(e.toString());
                        }
                        timeTracker.pause();

                        paused = true;

                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));

                        notificationView.setImageViewResource(R.id.btn_notification_record, R.drawable.icon_record_button_normal);
                        updateNotification();

                        recordingTimeView.startAnimation(blinkAnimation);

                        timerTask.cancel();
                        timer.cancel();
                    }
                    return;
                }
            }

            // Reached only for start and resume; pause returned above.
            timer.scheduleAtFixedRate(timerTask, delay, 1000);
        }
    }

    /**
     * Shown when power-on is refused for lack of a headset. With the first option chosen, OK
     * repeats the plug-in hint; with the second, it checks wirelessCheckbox, whose listener saves
     * the pref and stops waiting for a headset.
     */
    class AudioJackCheckDialog {

        Dialog dialog = null;
        Button okButton = null;
        RadioGroup sourceGroup = null;

        public AudioJackCheckDialog(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = LayoutInflater.from(hostActivity);
            View dialogView = inflater.inflate(R.layout.layout_audio_jack_check_dialog, null);

            okButton = dialogView.findViewById(R.id.btn_audio_jack_check_dialog_ok_button);

            sourceGroup = dialogView.findViewById(R.id.radiogroup_audio_jack_check_option);
            // The first option is preselected, so OK without a choice only shows the hint.
            sourceGroup.check(R.id.radiobutton_phone_with_audio_jack);

            builder.setView(dialogView);

            builder.setCancelable(true);

            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Any checked id other than the two options does nothing before the dialog
                    // closes.
                    if (sourceGroup.getCheckedRadioButtonId() == R.id.radiobutton_phone_with_audio_jack) {
                        Toast toast = Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.tv_headphoneplugin_message), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, (int) (130.0f * (getResources().getDisplayMetrics().scaledDensity)));
                        toast.show();
                    } else if (sourceGroup.getCheckedRadioButtonId() == R.id.radiobutton_phone_without_audio_jack) {
                        if (wirelessCheckbox != null) {
                            wirelessCheckbox.setChecked(true);
                        }
                    }

                    dialog.dismiss();
                }
            });

            // Built once; the same instance is shown again on later refused power-ons.
            dialog = builder.create();
        }

        /**
         * Listeners are attached on each show, and each show and dismiss pairs one hideAds with
         * one showAds.
         */
        public void show() {
            dialog.setOnDismissListener(dismissListener);
            dialog.setOnShowListener(showListener);

            dialog.show();
        }
    }

    /**
     * Progress dialog for the repeated latency check that can only be closed through its buttons.
     * Both buttons ask a running LatencyCheckTask to stop and disable themselves, leaving
     * LatencyLoopTask to close the dialog once the pass reports stopRequested; with no check
     * running they close it directly.
     */
    class LatencyFixDialog {
        Dialog dialog = null;

        TextView titleView = null;
        TextView descriptionView = null;
        TextView currentValueView = null;
        TextView linkView = null;
        ProgressBar progressView = null;
        Button cancelButton = null;
        Button disableButton = null;

        public LatencyFixDialog(Context context) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            LayoutInflater inflater = LayoutInflater.from(hostActivity);
            View dialogView = inflater.inflate(R.layout.layout_latencyfix, null);
            builder.setView(dialogView);
            builder.setCancelable(false);

            titleView = dialogView.findViewById(R.id.tv_latency_fix_title);
            descriptionView = dialogView.findViewById(R.id.tv_latency_fix_des);
            currentValueView = dialogView.findViewById(R.id.tv_latency_fix_currentvalue);
            linkView = dialogView.findViewById(R.id.tv_latency_linktolessdelay_version);

            progressView = dialogView.findViewById(R.id.progressbar_latencyfix_wait);

            cancelButton = dialogView.findViewById(R.id.btn_latency_fix_cancel);
            disableButton = dialogView.findViewById(R.id.btn_disable_auto_finding);

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the shared field once; if no check task exists yet, the click does
                    // nothing.
                    LatencyCheckTask checkTask = latencyCheckTask;

                    if (checkTask != null) {
                        if (latencyRunning) {
                            checkTask.requestStop();

                            cancelButton.setEnabled(false);
                            disableButton.setEnabled(false);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }

            });

            disableButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Turns automatic checks off for later power-ons and relabels menu item 9 to
                    // offer turning them back on.
                    prefsEditor.putBoolean("is.latencycheck.off.20190803", true);
                    prefsEditor.commit();

                    MenuItem turnOnLatencyCheckItem = new MenuItem(9, hostActivity.getResources().getString(R.string.string_latencycheck_turn_on_auto_measuring));

                    overflowMenu.updateItem(turnOnLatencyCheckItem);

                    LatencyCheckTask checkTask = latencyCheckTask;

                    if (checkTask != null) {
                        if (latencyRunning) {
                            checkTask.requestStop();

                            cancelButton.setEnabled(false);
                            disableButton.setEnabled(false);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }

            });

            dialog = builder.create();
        }

        public void dismiss() {
            dialog.dismiss();
        }

        public void setCurrentValue(String text) {
            currentValueView.setText(text);
        }

        public void setTitle(String str) {
            titleView.setText(str);
        }

        public void setLinkVisibility(int visibility) {
            linkView.setVisibility(visibility);
        }

        public void setProgressVisibility(int visibility) {
            progressView.setVisibility(visibility);
        }

        public void setDescription(String str) {
            descriptionView.setText(str);
        }

        public void show() {
            dialog.setOnDismissListener(dismissListener);
            dialog.setOnShowListener(showListener);
            dialog.show();
        }

    }

    /**
     * Runs LatencyCheckTask pass after pass, each one frame index larger, until a pass reports a
     * working delay, fails at the largest index, or is stopped from the dialog. It blocks its
     * worker thread while waiting and reaches the UI only through uiHandler messages.
     */
    class LatencyLoopTask extends AsyncTask<String, Void, Void> {
        boolean cancelled;

        Context context;
        boolean done = false;

        /**
         * Set in onPreExecute when index 16 is already selected, so no pass runs.
         */
        boolean skipCheck = false;

        public LatencyLoopTask(Context context) {
            this.context = context;
            done = false;
            cancelled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        protected Void doInBackground(String... params) {

            if (cancelled) {
                return null;
            }

            // Nothing larger to try: the controls are re-enabled at once, and onPostExecute reads
            // the failed holder task made in onPreExecute.
            if (skipCheck) {
                done = true;

                Message doneMsg = uiHandler.obtainMessage(HANDLER_LATENCY_CHECK_DONE);
                uiHandler.sendMessage(doneMsg);

                return null;
            }

            do {
                // Cleared so the wait below notices the new task that
                // HANDLER_LATENCY_CHECK_PREPARE creates on the UI thread.
                latencyCheckTask = null;

                Message msg = uiHandler.obtainMessage(HANDLER_LATENCY_CHECK_PREPARE);
                uiHandler.sendMessage(msg);

                // Polls every 500 ms until the handler has stored the new task; cancelled is
                // checked on both sides of each sleep.
                while (latencyCheckTask == null) {
                    if (cancelled) {
                        return null;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (cancelled) {
                        return null;
                    }
                }

                if (cancelled) {
                    return null;
                }

                // Waits for the pass's onPostExecute to set finished; its result getters are read
                // only after that.
                while (true) {
                    if (latencyCheckTask.isFinished()) {
                        break;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (cancelled) {
                        return null;
                    }
                }

                if (cancelled) {
                    return null;
                }

                // Any other outcome (delay not working and index still below 16) starts another
                // pass with the next larger buffer, e.g. index 3 then 4.
                if (latencyCheckTask.isDelayOk() || latencyCheckTask.isFailed() || latencyCheckTask.isStopRequested()) {
                    done = true;

                    Message doneMsg = uiHandler.obtainMessage(HANDLER_LATENCY_CHECK_DONE);
                    uiHandler.sendMessage(doneMsg);
                }

            } while (!done);

            return null;
        }

        /**
         * Clears latencyRunning and makes the controls clickable, then updates the dialog: a stop
         * request closes it, a working delay below index 4 closes it, a working delay at index 4
         * or above shows the done text and link, and a failure shows the failure text and link.
         */
        protected void onPostExecute(Void res) {
            if (cancelled) {
                return;
            }

            latencyRunning = false;

            recordButton.setClickable(true);
            powerToggle.setClickable(true);
            wirelessCheckbox.setClickable(true);
            echoButton.setClickable(true);

            latencyProgress.setVisibility(View.GONE);

            if (latencyCheckTask.isStopRequested()) {
                latencyDialog.dismiss();
            } else {
                if (latencyDialog != null) {
                    if (latencyDialog.dialog.isShowing()) {
                        if (latencyCheckTask.isDelayOk()) {
                            if (!latencyCheckTask.isLowLatency()) {
                                latencyDialog.dismiss();
                            }
                        }
                    }
                }

                if (latencyDialog != null) {
                    if (latencyDialog.dialog.isShowing()) {
                        if (latencyCheckTask.isDelayOk()) {
                            if (latencyCheckTask.isLowLatency()) {
                                latencyDialog.setTitle(context.getResources().getString(R.string.string_latencycheck_done));
                                latencyDialog.setDescription(context.getResources().getString(R.string.string_latencycheckdes_done));

                                latencyDialog.setProgressVisibility(View.GONE);
                                latencyDialog.setLinkVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                if (latencyDialog != null) {
                    if (latencyDialog.dialog.isShowing()) {
                        if (latencyCheckTask.isFailed()) {
                            latencyDialog.setCurrentValue(context.getResources().getString(R.string.string_latencycheck_unabletofix));

                            latencyDialog.setProgressVisibility(View.GONE);
                            latencyDialog.setLinkVisibility(View.VISIBLE);

                        }
                    }
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground.
         */
        protected void onPreExecute() {
            if (cancelled) {
                return;
            }

            // At index 16 there is no larger buffer, so a LatencyCheckTask is created only to
            // carry failed = true and is never executed.
            if (frameSpinner.getSelectedItemPosition() == 16) { // largest buffer already selected
                skipCheck = true;

                latencyCheckTask = new LatencyCheckTask(hostActivity);
                latencyCheckTask.failed = true;
            }

            // Lets the frame spinner's listener act on the index changes HANDLER_INC_BUFFER_SIZE
            // makes, which it would otherwise ignore.
            frameSpinner.setHasBeenClicked(true);
            super.onPreExecute();
        }
    }

    /**
     * One measurement pass: it enlarges the buffer by one index, waits until the rebuilt engine
     * reports SL_SETUP_FINISHED, powers the engine on, lets it run 5 s and reads the native
     * recording position twice, 2 s apart. onPostExecute judges the pass by whether the position
     * advanced. HANDLER_LATENCY_CHECK_PREPARE creates and starts it on the UI thread, and
     * LatencyLoopTask watches it through isFinished and the result getters.
     */
    class LatencyCheckTask extends AsyncTask<String, Void, Void> {
        boolean cancelled;

        /**
         * responded is set by the reply callback; startPosition holds the last number parsed from
         * a "recpos:<n>" reply, and the two samples are copied from it.
         */
        boolean responded = false;
        long startPosition = 0;

        long firstPosition = 0;
        long secondPosition = 0;

        boolean delayOk = false;
        boolean finished = false;
        boolean lowLatency = false;

        /**
         * Set when index 16 still fails, or directly by LatencyLoopTask for a holder task that
         * never runs.
         */
        boolean failed = false;
        boolean setupFinished = false;
        /**
         * Set from LatencyFixDialog's buttons and read in onPostExecute; the background steps
         * don't check it, so a stop takes effect when the pass ends.
         */
        boolean stopRequested = false;

        public LatencyCheckTask(Context context) {
            DebugLog.log("LatencyCheckAsyncTask constructor");
            cancelled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isDelayOk() {
            return delayOk;
        }

        public boolean isFinished() {
            return finished;
        }

        public boolean isFailed() {
            return failed;
        }

        public void requestStop() {
            stopRequested = true;
        }

        public boolean isStopRequested() {
            return stopRequested;
        }

        public boolean isLowLatency() {
            return lowLatency;
        }

        protected void onPreExecute() {

            if (cancelled) {
                return;
            }

            // Installs this task's own callback (the field below, which hides the static one of
            // the same name) so SL_SETUP_FINISHED and recpos replies reach this task.
            setNativeListener(nativeListener);
        }

        protected Void doInBackground(String... params) {
            DebugLog.log("LatencyCheckAsyncTask doinbackground");
            if (cancelled) {
                return null;
            }

            try {
                // A one-second pause before the buffer increase is requested.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            setupFinished = false;
            // Increase buffer for safety
            Message msg = uiHandler.obtainMessage(HANDLER_INC_BUFFER_SIZE);
            uiHandler.sendMessage(msg);

            // Asks every 500 ms whether the rebuilt engine is set up; the reply callback sets
            // setupFinished.
            while (!setupFinished) {
                if (cancelled) {
                    return null;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (cancelled) {
                    return null;
                }

                sendCommand("/is_slengine_setup_finished:");
            }

            if (cancelled) {
                return null;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (cancelled) {
                return null;
            }

            // Turn the engine on
            Message turnOnMsg = uiHandler.obtainMessage(HANDLER_TURN_ON_CLICK);
            uiHandler.sendMessage(turnOnMsg);

            // Waits in 500 ms steps until the toggle listener's startEngine has set engineRunning.
            while (!engineRunning) {
                if (cancelled) {
                    return null;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (cancelled) {
                return null;
            }

            try {
                // The engine runs 5 s before the first position sample.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (cancelled) {
                return null;
            }

            // Cleared so the loop below waits for a fresh reply to this query.
            responded = false;
            startPosition = 0;
            finished = false;

            // The "recpos:<n>" reply sets responded and startPosition through the callback below.
            sendCommand("/querry_recording_position:");

            while (true) {
                if (cancelled) {
                    return null;
                }

                if (responded) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (cancelled) {
                return null;
            }

            // First sample; responded is cleared again for the second query 2 s later.
            firstPosition = startPosition;

            responded = false;

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (cancelled) {
                return null;
            }

            sendCommand("/querry_recording_position:");

            while (true) {
                if (cancelled) {
                    return null;
                }

                if (responded) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            if (cancelled) {
                return null;
            }

            // Second sample; onPostExecute compares the two.
            secondPosition = startPosition;

            return null;
        }

        /**
         * Judges the pass on the UI thread and always switches the engine off, so the next pass or
         * the user turns it on again.
         */
        protected void onPostExecute(Void res) {
            if (cancelled) {
                return;
            }

            // A stopped pass switches the engine off and reports finished without judging the
            // delay.
            if (stopRequested) {
                if (powerToggle.isChecked()) {
                    powerToggle.setChecked(false);
                }

                finished = true;

                return;
            }

            // For example 96000 then 192000 means the position advanced; equal positions mean it
            // did not.
            if (secondPosition > firstPosition) {
                DebugLog.log("delay ok : " + firstPosition + " / " + secondPosition);

                delayOk = true;

                // Index 4 or above is reported as lowLatency, which makes LatencyLoopTask show the
                // done text; at 48000 Hz index 4 is 1920 frames.
                int bufferSize = frameSpinner.getSelectedItemPosition();
                if (bufferSize >= 4) {
                    lowLatency = true;
                }

                if (powerToggle.isChecked()) {
                    powerToggle.setChecked(false);
                }
            } else {
                DebugLog.log("delay is not ok : " + firstPosition + " / " + secondPosition);
                delayOk = false;

                if (powerToggle.isChecked()) {
                    powerToggle.setChecked(false);
                }

                int bufferSize = frameSpinner.getSelectedItemPosition();
                // Index 16 is the last of the 17 frame options, so there is nothing larger to try.
                // The selection goes back to the default index through HANDLER_PHONE_WITH_AUDIOJACK.
                if (bufferSize >= 16) {
                    // failed ends the loop; the selection then returns to the default index
                    // through the posted message.
                    failed = true;

                    Message msg = uiHandler.obtainMessage(HANDLER_PHONE_WITH_AUDIOJACK);
                    uiHandler.sendMessage(msg);
                }
            }

            // Set after every result flag has been decided.
            finished = true;
            DebugLog.log("LatencyCheckAsyncTask end of onPostExecute");
        }

        // callback for message receiving
        StringCallback nativeListener = new StringCallback() {
            // Handles the two replies this task waits for; any other reply is only logged.
            public void onResult(String reply) {
                DebugLog.log(reply);

                if (reply.startsWith("recpos")) {
                    DebugLog.log("isResponsed = true");
                    responded = true;

                    // parts[1] is the text after the first colon: "recpos:48000" gives 48000. A
                    // value that doesn't parse leaves startPosition unchanged, but responded is
                    // already true.
                    String[] parts = reply.split(":");

                    try {
                        startPosition = Long.parseLong(parts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (reply.equals("SL_SETUP_FINISHED")) {
                    setupFinished = true;
                }
            }
        };
    }

    /**
     * Quick check on each power-on: after 4 s it samples the recording position twice, 2 s apart.
     * If it advanced, the controls are unlocked; if not, it shows LatencyFixDialog, powers off,
     * waits for the engine to stop plus 1 s, then starts LatencyLoopTask. The controls stay
     * disabled until a HANDLER_LATENCY_CHECK_DONE message, sent by this task or by
     * LatencyLoopTask.
     */
    class FirstLatencyCheckTask extends AsyncTask<String, Void, Void> {
        boolean cancelled;

        boolean responded = false;
        long position = 0;
        long firstPosition = 0;
        long secondPosition = 0;

        boolean setupFinished;

        public FirstLatencyCheckTask(Context context) {
            cancelled = false;
            DebugLog.log("first latency check constructor");
        }

        public void cancel() {
            cancelled = true;
        }

        protected void onPreExecute() {
            if (cancelled) {
                return;
            }

            DebugLog.log("first latency check onPreExecute");

            setNativeListener(nativeListener);

            // Controls are locked so no setting changes while positions are sampled.
            recordButton.setEnabled(false);
            powerToggle.setEnabled(false);

            wirelessCheckbox.setEnabled(false);
            echoButton.setEnabled(false);
            sampleRateSpinner.setEnabled(false);
            effectSpinner.setEnabled(false);
            frameSpinner.setEnabled(false);

            latencyProgress.setVisibility(View.VISIBLE);
        }

        protected Void doInBackground(String... params) {
            if (cancelled) {
                return null;
            }

            // Set on the worker thread; when the check fails it stays set through the whole
            // LatencyLoopTask run.
            latencyRunning = true;
            DebugLog.log("first latency check doInBackground");

            try {
                // Gives the newly started engine 4 s before the first sample.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (cancelled) {
                return null;
            }

            responded = false;
            position = 0;

            sendCommand("/querry_recording_position:");

            while (true) {
                if (cancelled) {
                    return null;
                }

                if (responded) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (cancelled) {
                return null;
            }

            firstPosition = position;
            responded = false;

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (cancelled) {
                return null;
            }

            sendCommand("/querry_recording_position:");

            while (true) {
                if (cancelled) {
                    return null;
                }

                if (responded) {
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (cancelled) {
                return null;
            }

            secondPosition = position;

            // An advancing position means recording data is flowing at the current buffer size.
            if (secondPosition > firstPosition) {
                DebugLog.log("first check delay ok : " + firstPosition + " / " + secondPosition);
                Message msg = uiHandler.obtainMessage();
                msg.what = HANDLER_LATENCY_CHECK_DONE;
                uiHandler.sendMessage(msg);

                latencyRunning = false;
            } else {
                DebugLog.log("first check delay is not ok : " + firstPosition + " / " + secondPosition);

                // Dialog first, then power off through the toggle; the loop below waits until the
                // toggle listener has stopped the engine.
                Message dialogMsg = uiHandler.obtainMessage();
                dialogMsg.what = HANDLER_SHOW_LATENCY_DIALOG;
                uiHandler.sendMessage(dialogMsg);

                Message turnOffMsg = uiHandler.obtainMessage();
                turnOffMsg.what = HANDLER_TURN_OFF_CLICK;
                uiHandler.sendMessage(turnOffMsg);

                // Waits in 500 ms steps until stopEngine has cleared engineRunning.
                while (engineRunning) {
                    if (cancelled) {
                        return null;
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (cancelled) {
                        return null;
                    }
                }

                if (cancelled) {
                    return null;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (cancelled) {
                    return null;
                }

                // The loop task is posted from the worker thread; the handler starts it with
                // execute(), so it runs after this task has finished on the serial executor.
                Message loopMsg = uiHandler.obtainMessage(HANDLER_LOW_LATENCY_RUN);
                uiHandler.sendMessage(loopMsg);
            }

            DebugLog.log("end of first check async task doinbackground");
            return null;
        }

        /**
         * Hides the progress bar; the controls are unlocked separately by
         * HANDLER_LATENCY_CHECK_DONE.
         */
        protected void onPostExecute(Void res) {
            if (cancelled) {
                return;
            }

            latencyProgress.setVisibility(View.GONE);
        }

        // callback for message receiving
        StringCallback nativeListener = new StringCallback() {
            // position takes the number after the colon of "recpos:<n>"; a parse error leaves the
            // previous value.
            public void onResult(String reply) {
                DebugLog.log("first check listener: " + reply);

                if (reply.startsWith("recpos")) {
                    DebugLog.log("isResponsed = true first check");
                    responded = true;

                    String[] parts = reply.split(":");

                    try {
                        position = Long.parseLong(parts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (reply.equals("SL_SETUP_FINISHED")) {
                    setupFinished = true;
                }
            }
        };
    }

    /**
     * Runs after an engine recording was discarded with power-off. It shows a blocking progress
     * dialog and asks the native side once a second whether its record thread has exited; on
     * NATIVE_RECORD_THREAD_EXIT it switches the toggle off, which stops the engine through the
     * toggle listener because recording is already false, and clears discarded.
     */
    class CancelRecordTask extends AsyncTask<String, Void, Void> {
        ProgressMessageDialog progressDialog = null;

        private boolean threadExited = false;
        Context context = null;

        public CancelRecordTask(Context context) {
            this.context = context;

            progressDialog = new ProgressMessageDialog(this.context);
            progressDialog.setMessage(this.context.getResources().getString(R.string.message_cancel_record));
        }

        protected Void doInBackground(String[] params) {
            while (true) {
                if (threadExited) {
                    break;
                }

                // Sent every 1000 ms; the callback below sets threadExited.
                sendCommand("/querry_native_thread_file_saving_status:");

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        protected void onPreExecute() {
            // Every key is consumed, Back included, so the dialog stays until onPostExecute.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }

                    return true;
                }
            });

            progressDialog.setCancelable(false);
            progressDialog.show();
            progressDialog.getWindow().setGravity(Gravity.TOP);

            // Cleared before the callback is installed, so only a reply during this task ends the
            // wait.
            threadExited = false;

            setNativeListener(nativeListener);

            super.onPreExecute();
        }

        protected void onPostExecute(Void result) {
            microIcon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.microphone_icon_state_off));
            // Runs stopEngine through the toggle listener, since recording is false by now.
            powerToggle.setChecked(false);

            progressDialog.dismiss();

            // Lets onStop repost the notification again.
            discarded = false;

            super.onPostExecute(result);

        }

        /**
         * Only the thread-exit reply matters here; all replies are logged.
         */
        StringCallback nativeListener = new StringCallback() {
            public void onResult(String reply) {
                DebugLog.log(reply);

                if (reply.equals("NATIVE_RECORD_THREAD_EXIT")) {
                    threadExited = true;
                }
            }
        };
    }

    /**
     * Finishes an engine recording. It polls every 50 ms until the native side reports SAVING_DONE
     * and then NATIVE_RECORD_THREAD_EXIT, so the .wav is complete before the copy. Afterwards it
     * switches the engine off and opens RecordingsActivity with the new file on top, or, when the
     * copy failed, keeps the temp file and says so.
     */
    class SaveRecordTask extends AsyncTask<String, Void, Void> {
        private boolean saveDone = false;
        private boolean threadExited = false;
        private boolean copyFailed = false;

        Context context = null;

        /**
         * Sets the dialog text at construction; progress replies later replace it with a
         * percentage.
         */
        public SaveRecordTask(Context context) {
            this.context = context;

            savingDialog.setMessage(this.context.getResources().getString(R.string.message_saving_record));
        }

        /**
         * Same streaming copy as in SaveRecordingTask: 1024-byte chunks, each stream closed in its
         * own finally.
         */
        public void copyFile(File src, File dst) throws IOException {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }

        /**
         * Waits, polling every 50 ms, first for SAVING_DONE and then for
         * NATIVE_RECORD_THREAD_EXIT; without a temp .wav afterwards, the copy and registration are
         * skipped and the temp directory is still emptied.
         */
        protected Void doInBackground(String[] params) {
            File dstDir = null;

            while (true) {
                if (saveDone) {
                    break;
                }

                // Progress replies may arrive between these queries and are forwarded to uiHandler
                // by the callback.
                sendCommand("/querry_native_file_saving_status:");

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Second phase: the record thread must have exited before the file is read.
            while (true) {
                if (threadExited) {
                    break;
                }

                sendCommand("/querry_native_thread_file_saving_status:");

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // copy files from temp dir to music dir
            File srcFile = new File(tempDirPath + recordingName + ".wav");

            // The native side wrote tempDirPath + recordingName + ".wav", the path sent with
            // /set_path_record.
            if (srcFile.exists()) {
                dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator + folderName
                        + File.separator);
                if (!dstDir.exists()) {
                    dstDir.mkdirs();
                }

                String dstFilePath = dstDir.getAbsolutePath() + File.separator + recordingName + ".wav";
                File dstFile = new File(dstFilePath);

                try {
                    copyFile(srcFile, dstFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partial copy is removed and the temp file kept.
                    dstFile.delete();
                    copyFailed = true;
                    return null;
                }

                // Opened again from the path so exists() and length() describe the finished copy.
                File file = new File(dstFilePath);

                if (file.exists()) {
                    // register the recording in the media store
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, dstFilePath);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, recordingName + ".wav");
                    values.put(MediaStore.MediaColumns.DATE_ADDED, new java.util.Date().getTime() / 1000); // seconds
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/wav");
                    values.put(MediaStore.MediaColumns.SIZE, file.length()); // bytes
                    MainActivity.this.getApplicationContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
            }

            // Reached only after a successful copy or with no temp file.
            deleteTempFiles();

            return null;
        }

        /**
         * saving is set on the UI thread before the dialog shows, so discard paths and the headset
         * handler see it at once.
         */
        protected void onPreExecute() {
            saving = true;

            savingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }

                    return true;
                }
            });

            savingDialog.setCancelable(false);
            savingDialog.show();
            savingDialog.getWindow().setGravity(Gravity.TOP);

            // Flags are cleared before the callback is installed, so only replies for this save
            // end its waits.
            saveDone = false;
            threadExited = false;

            setNativeListener(nativeListener);

            super.onPreExecute();
        }

        /**
         * Closes the dialog and resets the recording UI and flags.
         */
        protected void onPostExecute(Void result) {
            savingDialog.dismiss();

            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.background_record_button, null));
            recordingTimeView.setVisibility(View.INVISIBLE);
            discardButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);

            recording = false;
            paused = false;
            saving = false;

            // recording was cleared just above, so the toggle listener stops the engine instead of
            // asking to discard.
            powerToggle.setChecked(false);

            if (copyFailed) {
                showSaveFailedToast();
                return;
            }

            Intent intent = new Intent(hostActivity, RecordingsActivity.class);
            intent.putExtra("top", recordingName + ".wav");
            try {
                hostActivity.startActivity(intent);
            } catch (Exception e) {
                DebugLog.logWithTag("microphone-tag", e.toString());
            }

            super.onPostExecute(result);

        }

        StringCallback nativeListener = new StringCallback() {
            public void onResult(String reply) {
                if (reply.equals("SAVING_DONE")) {
                    saveDone = true;
                } else if (reply.equals("NATIVE_RECORD_THREAD_EXIT")) {
                    threadExited = true;
                } else if (reply.startsWith("saveprogress:")) {
                    // "saveprogress:<0..1>" while the engine writes the file
                    Message msg = uiHandler.obtainMessage(HANDLER_UPDATE_SAVING_PROGRESS);
                    // substring(13) drops the 13 characters of "saveprogress:", so
                    // "saveprogress:0.5" gives 0.5, shown as 50 %.
                    msg.getData().putFloat("progress", Float.parseFloat(reply.substring(13)));
                    uiHandler.sendMessage(msg);
                }
            }
        };
    }

    /**
     * Edits the six phaser values. Each slider stores its value with an offset in prefs, sends it
     * while the engine runs and refreshes its label. Slider positions are set before the shared
     * listener is attached, so opening the dialog writes nothing.
     */
    class PhaserDialog extends Dialog {
        Resources resources = null;

        Button resetButton = null;

        TextView dryMixText = null;
        TextView sweepGainText = null;
        TextView centerFrequencyText = null;
        TextView depthText = null;
        TextView resonanceText = null;
        TextView sweepFrequencyText = null;

        SeekBar dryMixSeekBar = null;
        SeekBar sweepGainSeekBar = null;
        SeekBar centerFrequencySeekBar = null;
        SeekBar depthSeekBar = null;
        SeekBar resonanceSeekBar = null;
        SeekBar sweepFrequencySeekBar = null;

        public PhaserDialog(Context context) {
            super(context);

            this.setCancelable(true);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            this.setContentView(R.layout.layout_phaser);

            resources = context.getResources();

            resetButton = findViewById(R.id.button_phaser_reset_default);

            dryMixText = findViewById(R.id.tv_phaser_drymix);
            sweepGainText = findViewById(R.id.tv_phaser_sweep_gain);
            centerFrequencyText = findViewById(R.id.tv_phaser_center_frequency);
            depthText = findViewById(R.id.tv_phaser_depth);
            resonanceText = findViewById(R.id.tv_phaser_resonance);
            sweepFrequencyText = findViewById(R.id.tv_phaser_sweep_frequency);

            dryMixSeekBar = findViewById(R.id.seekbar_phaser_dry_mix);
            sweepGainSeekBar = findViewById(R.id.seekbar_phaser_sweep_gain);
            centerFrequencySeekBar = findViewById(R.id.seekbar_phaser_center_frequency);
            depthSeekBar = findViewById(R.id.seekbar_phaser_depth);
            resonanceSeekBar = findViewById(R.id.seekbar_phaser_resonance);
            sweepFrequencySeekBar = findViewById(R.id.seekbar_phaser_sweep_frequency);

            dryMixText.setText(resources.getString(R.string.prefix_phaser_dry_mix) + prefs.getFloat("phaser.drymix.key", 40));
            sweepGainText.setText(resources.getString(R.string.prefix_phaser_sweep_gain) + prefs.getFloat("phaser.sweepgain.key", 10f));
            centerFrequencyText.setText(resources.getString(R.string.prefix_phaser_center_frequency) + prefs.getFloat("phaser.center.frequency.key", 10000f));
            depthText.setText(resources.getString(R.string.prefix_phaser_depth) + prefs.getFloat("phaser.depth.key", 5f));
            resonanceText.setText(resources.getString(R.string.prefix_phaser_resonance) + prefs.getFloat("phaser.resonance.key", 7f));
            sweepFrequencyText.setText(resources.getString(R.string.prefix_phaser_sweep_frequency) + prefs.getFloat("phaser.sweepfrequency.key", 10f));

            // Position is the stored value with the listener's offset undone: sweep gain +30 (10 →
            // 40), center frequency −20 (10000 → 9980), depth −1 (5 → 4), sweep frequency ×10 − 1
            // (10 → 99).
            dryMixSeekBar.setProgress((int) prefs.getFloat("phaser.drymix.key", 40f));
            sweepGainSeekBar.setProgress((int) prefs.getFloat("phaser.sweepgain.key", 10f) + 30);
            centerFrequencySeekBar.setProgress((int) prefs.getFloat("phaser.center.frequency.key", 10000f) - 20);
            depthSeekBar.setProgress((int) prefs.getFloat("phaser.depth.key", 5f) - 1);
            resonanceSeekBar.setProgress((int) prefs.getFloat("phaser.resonance.key", 7f));
            sweepFrequencySeekBar.setProgress((int) (prefs.getFloat("phaser.sweepfrequency.key", 10f) * 10 - 1));

            // Writes the defaults and sends them, then moves the sliders to the matching
            // positions; each move fires the listener, which writes the same value again and
            // refreshes its label.
            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // reset and update to native

                    prefsEditor.putFloat("phaser.drymix.key", 40f);
                    prefsEditor.putFloat("phaser.sweepgain.key", 10f);
                    prefsEditor.putFloat("phaser.center.frequency.key", 10000f);
                    prefsEditor.putFloat("phaser.depth.key", 5f);
                    prefsEditor.putFloat("phaser.resonance.key", 7f);
                    prefsEditor.putFloat("phaser.sweepfrequency.key", 10f);

                    prefsEditor.commit();

                    sendPhaserParams();

                    dryMixSeekBar.setProgress(40);
                    sweepGainSeekBar.setProgress(40);
                    centerFrequencySeekBar.setProgress(9980);
                    depthSeekBar.setProgress(4);
                    resonanceSeekBar.setProgress(7);
                    sweepFrequencySeekBar.setProgress(99);
                }

            });

            // One listener for all six sliders, dispatched by view id.
            SeekBar.OnSeekBarChangeListener sliderHandler = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    switch (seekBar.getId()) {
                        case R.id.seekbar_phaser_dry_mix:
                            prefsEditor.putFloat("phaser.drymix.key", progress);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/phaser_drymix:" + prefs.getFloat("phaser.drymix.key", 40f));
                            }

                            dryMixText.setText(resources.getString(R.string.prefix_phaser_dry_mix) + prefs.getFloat("phaser.drymix.key", 40f));
                            break;
                        case R.id.seekbar_phaser_sweep_gain:
                            // Position 0 gives −30 and 40 gives the default 10.
                            prefsEditor.putFloat("phaser.sweepgain.key", progress - 30);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/phaser_sweep_gain:" + prefs.getFloat("phaser.sweepgain.key", 10f));
                            }

                            sweepGainText.setText(resources.getString(R.string.prefix_phaser_sweep_gain) + prefs.getFloat("phaser.sweepgain.key", 10f));
                            break;
                        case R.id.seekbar_phaser_center_frequency:
                            // Position 0 gives 20 and 9980 gives the default 10000.
                            prefsEditor.putFloat("phaser.center.frequency.key", progress + 20);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/phaser_center_frequency:" + prefs.getFloat("phaser.center.frequency.key", 10000f));
                            }

                            centerFrequencyText.setText(resources.getString(R.string.prefix_phaser_center_frequency) + prefs.getFloat("phaser.center.frequency.key", 10000f));
                            break;
                        case R.id.seekbar_phaser_depth:
                            // Position 0 gives 1 and 4 gives the default 5.
                            prefsEditor.putFloat("phaser.depth.key", progress + 1);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/phaser_depth:" + prefs.getFloat("phaser.depth.key", 5f));
                            }

                            depthText.setText(resources.getString(R.string.prefix_phaser_depth) + prefs.getFloat("phaser.depth.key", 5f));
                            break;
                        case R.id.seekbar_phaser_resonance:
                            prefsEditor.putFloat("phaser.resonance.key", progress);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/phaser_resonance:" + prefs.getFloat("phaser.resonance.key", 7f));
                            }

                            resonanceText.setText(resources.getString(R.string.prefix_phaser_resonance) + prefs.getFloat("phaser.resonance.key", 7f));
                            break;
                        case R.id.seekbar_phaser_sweep_frequency:
                            // Float division: position 0 gives 0.1 and 99 gives 10.0.
                            prefsEditor.putFloat("phaser.sweepfrequency.key", (progress + 1) / 10f);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/phaser_sweep_frequency:" + prefs.getFloat("phaser.sweepfrequency.key", 10f));
                            }

                            sweepFrequencyText.setText(resources.getString(R.string.prefix_phaser_sweep_frequency) + prefs.getFloat("phaser.sweepfrequency.key", 10f));
                            break;
                    }
                }
            };

            dryMixSeekBar.setOnSeekBarChangeListener(sliderHandler);
            sweepGainSeekBar.setOnSeekBarChangeListener(sliderHandler);
            centerFrequencySeekBar.setOnSeekBarChangeListener(sliderHandler);
            depthSeekBar.setOnSeekBarChangeListener(sliderHandler);
            resonanceSeekBar.setOnSeekBarChangeListener(sliderHandler);
            sweepFrequencySeekBar.setOnSeekBarChangeListener(sliderHandler);
        }
    }

    /**
     * Edits the tremolo values with the same pattern as PhaserDialog, using int prefs. Frequency
     * is position + 20 (500 ↔ 480), depth is position − 15 (−12 ↔ 3) and the waveform is 0 for
     * sine or 1 for triangle.
     */
    class TremoloDialog extends Dialog {
        Resources resources = null;

        Button resetButton = null;

        TextView wetMixText = null;
        TextView dryMixText = null;
        TextView frequencyText = null;
        TextView depthText = null;
        TextView waveformText = null;

        SeekBar wetMixSeekBar = null;
        SeekBar dryMixSeekBar = null;
        SeekBar frequencySeekBar = null;
        SeekBar depthSeekBar = null;

        RadioGroup waveformGroup = null;

        public TremoloDialog(Context context) {
            super(context);

            this.setCancelable(true);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            this.setContentView(R.layout.layout_tremolo);

            resources = context.getResources();

            resetButton = findViewById(R.id.button_tremolo_reset_default);

            wetMixText = findViewById(R.id.tv_tremolo_wetmix);
            dryMixText = findViewById(R.id.tv_tremolo_dry_mix);
            frequencyText = findViewById(R.id.tv_tremolo_frequency);
            depthText = findViewById(R.id.tv_tremolo_depth);
            waveformText = findViewById(R.id.tv_tremolo_waveform);

            wetMixSeekBar = findViewById(R.id.seekbar_tremolo_wetmix);
            dryMixSeekBar = findViewById(R.id.seekbar_tremolo_dry_mix);
            frequencySeekBar = findViewById(R.id.seekbar_tremolo_frequency);
            depthSeekBar = findViewById(R.id.seekbar_tremolo_depth);

            waveformGroup = findViewById(R.id.radiogroup_tremolo_waveform);

            wetMixText.setText(resources.getString(R.string.prefix_tremolo_wetmix) + prefs.getInt("tremolo.wetmix.key", 40));
            dryMixText.setText(resources.getString(R.string.prefix_tremolo_drymix) + prefs.getInt("tremolo.drymix.key", 40));
            frequencyText.setText(resources.getString(R.string.prefix_tremolo_frequency) + prefs.getInt("tremolo.frequency.key", 500));
            depthText.setText(resources.getString(R.string.prefix_tremolo_depth) + prefs.getInt("tremolo.depth.key", -12));
            waveformText.setText(resources.getString(R.string.prefix_tremolo_waveform));

            wetMixSeekBar.setProgress(prefs.getInt("tremolo.wetmix.key", 40));
            dryMixSeekBar.setProgress(prefs.getInt("tremolo.drymix.key", 40));
            // Positions are set before listeners are attached, so opening the dialog writes
            // nothing.
            frequencySeekBar.setProgress(prefs.getInt("tremolo.frequency.key", 500) - 20);

            depthSeekBar.setProgress(prefs.getInt("tremolo.depth.key", -12) + 15);

            // Any stored waveform other than 0 or 1 leaves no option checked.
            int waveform = prefs.getInt("tremolo.waveform.key", 0);
            if (waveform == 0) {
                waveformGroup.check(R.id.radiobutton_tremolo_waveform_sinse);
            } else if (waveform == 1) {
                waveformGroup.check(R.id.radiobutton_tremolo_waveform_triangle);
            }

            // check() on the radio group fires radioChangeHandler, which stores and sends waveform
            // 0 once more.
            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // reset and update to native

                    prefsEditor.putInt("tremolo.wetmix.key", 40);
                    prefsEditor.putInt("tremolo.drymix.key", 40);
                    prefsEditor.putInt("tremolo.frequency.key", 500);
                    prefsEditor.putInt("tremolo.depth.key", -12);
                    prefsEditor.putInt("tremolo.waveform.key", 0);

                    prefsEditor.commit();

                    sendTremoloParams();

                    wetMixSeekBar.setProgress(40);
                    dryMixSeekBar.setProgress(40);
                    frequencySeekBar.setProgress(480);
                    depthSeekBar.setProgress(3);
                    waveformGroup.check(R.id.radiobutton_tremolo_waveform_sinse);
                }

            });

            // One listener for the four sliders, dispatched by view id.
            SeekBar.OnSeekBarChangeListener sliderHandler = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    switch (seekBar.getId()) {
                        case R.id.seekbar_tremolo_wetmix:
                            prefsEditor.putInt("tremolo.wetmix.key", progress);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/tremolo_wet_mix:" + prefs.getInt("tremolo.wetmix.key", 40));
                            }

                            wetMixText.setText(resources.getString(R.string.prefix_tremolo_wetmix) + prefs.getInt("tremolo.wetmix.key", 40));
                            break;
                        case R.id.seekbar_tremolo_dry_mix:
                            prefsEditor.putInt("tremolo.drymix.key", progress);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/tremolo_dry_mix:" + prefs.getInt("tremolo.drymix.key", 40));
                            }

                            dryMixText.setText(resources.getString(R.string.prefix_tremolo_drymix) + prefs.getInt("tremolo.drymix.key", 40));
                            break;
                        case R.id.seekbar_tremolo_frequency:
                            // Position 0 gives 20 Hz-units; 480 gives the default 500.
                            prefsEditor.putInt("tremolo.frequency.key", progress + 20);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/tremolo_frequency:" + prefs.getInt("tremolo.frequency.key", 500));
                            }

                            frequencyText.setText(resources.getString(R.string.prefix_tremolo_frequency) + prefs.getInt("tremolo.frequency.key", 500));
                            break;
                        case R.id.seekbar_tremolo_depth:
                            // Position 0 gives −15 and 3 gives the default −12.
                            prefsEditor.putInt("tremolo.depth.key", progress - 15);
                            prefsEditor.commit();

                            if (engineRunning) {
                                sendCommand("/tremolo_depth:" + prefs.getInt("tremolo.depth.key", -12));
                            }

                            depthText.setText(resources.getString(R.string.prefix_tremolo_depth) + prefs.getInt("tremolo.depth.key", -12));
                            break;

                    }
                }
            };

            // An id other than the two options stores and sends 0.
            RadioGroup.OnCheckedChangeListener radioChangeHandler = new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int waveformValue = 0;
                    if (checkedId == R.id.radiobutton_tremolo_waveform_sinse) {
                        waveformValue = 0;
                    } else if (checkedId == R.id.radiobutton_tremolo_waveform_triangle) {
                        waveformValue = 1;
                    }

                    prefsEditor.putInt("tremolo.waveform.key", waveformValue);
                    prefsEditor.commit();

                    if (engineRunning) {
                        sendCommand("/tremolo_waveform:" + prefs.getInt("tremolo.waveform.key", 0));
                    }
                }

            };

            wetMixSeekBar.setOnSeekBarChangeListener(sliderHandler);
            dryMixSeekBar.setOnSeekBarChangeListener(sliderHandler);
            frequencySeekBar.setOnSeekBarChangeListener(sliderHandler);
            depthSeekBar.setOnSeekBarChangeListener(sliderHandler);

            waveformGroup.setOnCheckedChangeListener(radioChangeHandler);
        }
    }

    /**
     * Seven sliders whose positions equal the stored values, with no offsets. Each change is sent
     * first while the engine runs, then stored, and its label rebuilt from prefs with the unit
     * suffix.
     */
    class EchoDialog extends Dialog {
        Resources resources = null;

        Button resetButton = null;

        TextView mainDelayText = null;
        TextView mainFeedbackText = null;
        TextView wetMixText = null;
        TextView dryMixText = null;
        TextView echoDelayText = null;
        TextView echoFeedbackText = null;
        TextView echoDecayText = null;

        SeekBar mainDelaySeekBar = null;
        SeekBar mainFeedbackSeekBar = null;
        SeekBar wetMixSeekBar = null;
        SeekBar dryMixSeekBar = null;
        SeekBar echoDelaySeekBar = null;
        SeekBar echoFeedbackSeekBar = null;
        SeekBar echoDecaySeekBar = null;

        public EchoDialog(Context context) {
            super(context);

            this.setCancelable(true);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);

            this.setContentView(R.layout.layout_echo);

            resources = context.getResources();

            resetButton = findViewById(R.id.button_echo_reset_default_echoes);
            mainDelayText = findViewById(R.id.tv_delay_main);
            mainFeedbackText = findViewById(R.id.tv_feedback_main);
            wetMixText = findViewById(R.id.tv_wetmix);
            dryMixText = findViewById(R.id.tv_dry_mix);
            echoDelayText = findViewById(R.id.tv_echo_delay);
            echoFeedbackText = findViewById(R.id.tv_echo_feedback);
            echoDecayText = findViewById(R.id.tv_echo_decay);

            mainDelaySeekBar = findViewById(R.id.seekbar_delay_main);
            mainFeedbackSeekBar = findViewById(R.id.seekbar_feedback_main);
            wetMixSeekBar = findViewById(R.id.seekbar_wetmix);
            dryMixSeekBar = findViewById(R.id.seekbar_dry_mix);
            echoDelaySeekBar = findViewById(R.id.seekbar_echo_delay);
            echoFeedbackSeekBar = findViewById(R.id.seekbar_echo_feedback);
            echoDecaySeekBar = findViewById(R.id.seekbar_echo_decay);

            // Labels come from prefs with the same defaults sendEchoParams uses, so dialog and
            // engine agree before anything is touched.
            mainDelayText.setText(resources.getString(R.string.echos_main_delay_prefix) + prefs.getInt("echos.main.delay", 0) + " " + resources.getString(R.string.echos_main_delay_sufix));
            mainFeedbackText.setText(resources.getString(R.string.echos_main_feedback_prefix) + prefs.getInt("echos.main.feedback", 40) + " "
                    + resources.getString(R.string.echos_percentage_sufix));
            wetMixText.setText(resources.getString(R.string.echos_main_wetmix_prefix) + prefs.getInt("echos.main.wet.mix", 40) + " "
                    + resources.getString(R.string.echos_percentage_sufix));
            dryMixText.setText(resources.getString(R.string.echos_main_drymix_prefix) + prefs.getInt("echos.main.dry.mix", 40) + " " + resources.getString(R.string.echos_percentage_sufix));
            echoDelayText.setText(resources.getString(R.string.echos_echo_delay_prefix) + prefs.getInt("echos.echo.delay", 100) + " " + resources.getString(R.string.echos_main_delay_sufix));
            echoFeedbackText.setText(resources.getString(R.string.echos_echo_feedback_prefix) + prefs.getInt("echos.echo.feedback", 40) + " "
                    + resources.getString(R.string.echos_percentage_sufix));
            echoDecayText.setText(resources.getString(R.string.echos_echo_decay_prefix) + prefs.getInt("echos.echo.decay", 40) + " " + resources.getString(R.string.echos_percentage_sufix));

            mainDelaySeekBar.setProgress(prefs.getInt("echos.main.delay", 0));
            mainFeedbackSeekBar.setProgress(prefs.getInt("echos.main.feedback", 40));
            dryMixSeekBar.setProgress(prefs.getInt("echos.main.dry.mix", 40));
            wetMixSeekBar.setProgress(prefs.getInt("echos.main.wet.mix", 40));
            echoDelaySeekBar.setProgress(prefs.getInt("echos.echo.delay", 100));
            echoFeedbackSeekBar.setProgress(prefs.getInt("echos.echo.feedback", 40));
            echoDecaySeekBar.setProgress(prefs.getInt("echos.echo.decay", 40));

            // Writes and sends the defaults, then moves the sliders; each move fires the listener,
            // which sends and stores the same value again.
            resetButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // reset and update to native

                    prefsEditor.putInt("echos.main.delay", 0);
                    prefsEditor.putInt("echos.main.feedback", 40);
                    prefsEditor.putInt("echos.main.dry.mix", 40);
                    prefsEditor.putInt("echos.main.wet.mix", 40);
                    prefsEditor.putInt("echos.echo.delay", 100);
                    prefsEditor.putInt("echos.echo.feedback", 40);
                    prefsEditor.putInt("echos.echo.decay", 40);
                    prefsEditor.commit();

                    sendEchoParams();

                    mainDelaySeekBar.setProgress(0);
                    mainFeedbackSeekBar.setProgress(40);
                    dryMixSeekBar.setProgress(40);
                    wetMixSeekBar.setProgress(40);
                    echoDelaySeekBar.setProgress(100);
                    echoFeedbackSeekBar.setProgress(40);
                    echoDecaySeekBar.setProgress(40);
                }

            });

            // One listener for the seven sliders, dispatched by view id.
            SeekBar.OnSeekBarChangeListener sliderHandler = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    switch (seekBar.getId()) {
                        case R.id.seekbar_delay_main:
                            if (engineRunning) {
                                sendCommand("/finaldelay:" + seekBar.getProgress());
                            }
                            prefsEditor.putInt("echos.main.delay", seekBar.getProgress());
                            prefsEditor.commit();
                            mainDelayText.setText(resources.getString(R.string.echos_main_delay_prefix) + prefs.getInt("echos.main.delay", 0) + " "
                                    + resources.getString(R.string.echos_main_delay_sufix));

                            break;
                        case R.id.seekbar_feedback_main:
                            if (engineRunning) {
                                sendCommand("/finalfeedback:" + seekBar.getProgress());
                            }
                            prefsEditor.putInt("echos.main.feedback", seekBar.getProgress());
                            prefsEditor.commit();
                            mainFeedbackText.setText(resources.getString(R.string.echos_main_feedback_prefix) + prefs.getInt("echos.main.feedback", 40) + " "
                                    + resources.getString(R.string.echos_percentage_sufix));

                            break;
                        case R.id.seekbar_wetmix:
                            if (engineRunning) {
                                sendCommand("/wetmix:" + seekBar.getProgress());
                            }

                            prefsEditor.putInt("echos.main.wet.mix", seekBar.getProgress());
                            prefsEditor.commit();
                            wetMixText.setText(resources.getString(R.string.echos_main_wetmix_prefix) + prefs.getInt("echos.main.wet.mix", 40) + " "
                                    + resources.getString(R.string.echos_percentage_sufix));

                            break;
                        case R.id.seekbar_dry_mix:
                            if (engineRunning) {
                                sendCommand("/drymix:" + seekBar.getProgress());
                            }

                            prefsEditor.putInt("echos.main.dry.mix", seekBar.getProgress());
                            prefsEditor.commit();
                            dryMixText.setText(resources.getString(R.string.echos_main_drymix_prefix) + prefs.getInt("echos.main.dry.mix", 40) + " "
                                    + resources.getString(R.string.echos_percentage_sufix));

                            break;
                        case R.id.seekbar_echo_delay:
                            if (engineRunning) {
                                sendCommand("/subdelay:" + seekBar.getProgress());
                            }

                            prefsEditor.putInt("echos.echo.delay", seekBar.getProgress());
                            prefsEditor.commit();
                            echoDelayText.setText(resources.getString(R.string.echos_echo_delay_prefix) + prefs.getInt("echos.echo.delay", 100) + " "
                                    + resources.getString(R.string.echos_main_delay_sufix));

                            break;
                        case R.id.seekbar_echo_feedback:
                            if (engineRunning) {
                                sendCommand("/subfeedback:" + seekBar.getProgress());
                            }
                            prefsEditor.putInt("echos.echo.feedback", seekBar.getProgress());
                            prefsEditor.commit();
                            echoFeedbackText.setText(resources.getString(R.string.echos_echo_feedback_prefix) + prefs.getInt("echos.echo.feedback", 40) + " "
                                    + resources.getString(R.string.echos_percentage_sufix));

                            break;
                        case R.id.seekbar_echo_decay:
                            if (engineRunning) {
                                sendCommand("/subdecay:" + seekBar.getProgress());
                            }
                            prefsEditor.putInt("echos.echo.decay", seekBar.getProgress());
                            prefsEditor.commit();
                            echoDecayText.setText(resources.getString(R.string.echos_echo_decay_prefix) + prefs.getInt("echos.echo.decay", 40) + " "
                                    + resources.getString(R.string.echos_percentage_sufix));

                            break;
                    }
                }
            };

            mainDelaySeekBar.setOnSeekBarChangeListener(sliderHandler);
            mainFeedbackSeekBar.setOnSeekBarChangeListener(sliderHandler);
            wetMixSeekBar.setOnSeekBarChangeListener(sliderHandler);
            dryMixSeekBar.setOnSeekBarChangeListener(sliderHandler);
            echoDelaySeekBar.setOnSeekBarChangeListener(sliderHandler);
            echoFeedbackSeekBar.setOnSeekBarChangeListener(sliderHandler);
            echoDecaySeekBar.setOnSeekBarChangeListener(sliderHandler);
        }
    }

    /**
     * The single slot for native replies; each task's onPreExecute replaces it through
     * setNativeListener and onMessageReceived forwards to it.
     */
    static StringCallback nativeListener;

    /**
     * consentForm stays null until loadConsentForm or showConsentForm receives one; the power and
     * record handlers and menu item 8 test it.
     */
    private b.a.a.b.c_2 consentInfo;
    private b.a.a.b.b_2 consentForm;

    /**
     * Used when no rate is stored; it is also the rate at the sample-rate spinner's first
     * position.
     */
    private static final int SAMPLE_RATE_DEFAULT = 48000;

    /**
     * Top of the volume bar; sendVolume turns it into level 3.
     */
    private static final int VOLUME_MAX_VALUE = 15;
    /**
     * Pref key for the last non-zero volume, written in onStop and read in onCreate.
     */
    private static final String KEY_PREVIOUS_VOLUME = "previousvolume";

    /**
     * Request codes tell onRequestPermissionsResult which action to resume; they only need to be
     * distinct from each other.
     */
    private static final int REQUEST_RECORD_AUDIO = 1000;
    private static final int REQUEST_ALL_PERMISSIONS = 1002;
    private static final int REQUEST_RECORDINGS_ACTIVITY = 1001;

    /**
     * Stored effect type and spinner position for echoes; tremolo and phaser use 1 and 2.
     */
    private static final int EFFECT_TYPE_ECHOES = 0;

    /**
     * Message codes for uiHandler; they must stay distinct, since the handler switches on msg.what
     * alone.
     */
    private static final int HANDLER_LATENCY_CHECK_PREPARE = 1000;
    private static final int HANDLER_TURN_ON_CLICK = 1007;
    private static final int HANDLER_TURN_OFF_CLICK = 1001;
    private static final int HANDLER_LATENCY_CHECK_DONE = 1004;
    private static final int HANDLER_RECORD_BUTTON_DISABLE_FORCED = 1005;
    private static final int HANDLER_SHOW_LATENCY_DIALOG = 1002;

    private static final int HANDLER_LOW_LATENCY_RUN = 1008;
    private static final int HANDLER_INC_BUFFER_SIZE = 1006;

    private static final int HANDLER_UPDATE_SAVING_PROGRESS = 1009;

    private static final int HANDLER_PHONE_WITH_AUDIOJACK = 1010;

    /**
     * Frame index used when none is stored, and after the largest buffer failed.
     */
    private static final int DEFAULT_FRAMEBUFFER_SIZE_INDEX = 2;

    /**
     * Passes two callbacks to b.a.a.b.f.b. When the first receives a form and consentInfo.d() is
     * 2, the tour guide starts and consentForm.a is called with a callback that runs
     * loadConsentForm again when it reports back; banners are then loaded later by the power or
     * record handlers. Any other value, and the error callback, load a banner and start the tour
     * guide at once.
     */
    public void loadConsentForm() {
        b.a.a.b.f.b(this, new b.a.a.b.f.b_2() {
            @Override
            public void a(b.a.a.b.b_2 consentForm) {
                MainActivity.this.consentForm = consentForm;
                DebugLog.log("onConsentFormLoadSuccess:" + consentInfo.c() + ":" + consentInfo.d());
                // showTourGuide runs on every branch but acts only while its pref is set, so
                // repeated loads show the walkthrough once.
                if (consentInfo.d() == 2) {
                    showTourGuide();
                    consentForm.a(MainActivity.this, new b.a.a.b.b_2.a_2() {
                        @Override
                        public void a(b.a.a.b.e formError) {
                            DebugLog.log("OnConsentFormDismissedListener.onConsentFormDismissed:" + formError.a());
                            loadConsentForm();
                        }
                    });
                } else {
                    // adLayoutState stops being -1 here, so the later checks in the power and
                    // record handlers do nothing.
                    loadAdForConfiguration(configuration);
                    showTourGuide();
                }
            }
        }, new b.a.a.b.f.a_2() {
            @Override
            public void b(b.a.a.b.e formError) {
                DebugLog.log("OnConsentFormLoadFailureListener.onConsentFormLoadFailure:" + formError.a());
                loadAdForConfiguration(configuration);
                showTourGuide();
            }
        });

    }

    /**
     * Menu item 8: the same as loadConsentForm's form branch but without checking consentInfo.d();
     * a load error is only logged.
     */
    public void showConsentForm() {
        b.a.a.b.f.b(this, new b.a.a.b.f.b_2() {
            @Override
            public void a(b.a.a.b.b_2 consentForm) {
                MainActivity.this.consentForm = consentForm;
                DebugLog.log("onConsentFormLoadSuccess:" + consentInfo.c() + ":" + consentInfo.d());
                consentForm.a(MainActivity.this, new b.a.a.b.b_2.a_2() {
                    @Override
                    public void a(b.a.a.b.e formError) {
                        DebugLog.log("OnConsentFormDismissedListener.onConsentFormDismissed:" + formError.a());
                        loadConsentForm();
                    }
                });
            }
        }, new b.a.a.b.f.a_2() {
            @Override
            public void b(b.a.a.b.e formError) {
                DebugLog.log("OnConsentFormLoadFailureListener.onConsentFormLoadFailure:" + formError.a());
            }
        });

    }

    /**
     * Reverse of startEngine: playback stops, then the recorder and the player are deleted, while
     * the SL engine stays for the next start. Does nothing when the engine is not running.
     */
    public void stopEngine() {
        if (engineReady && engineRunning) {
            // Stopping playback first means player and recorder are no longer in use when they are
            // deleted.
            stopPlay();

            deleteAudioRecorder();
            deleteSLBufferQueueAudioPlayer();

            engineRunning = false;
        }
    }
}
