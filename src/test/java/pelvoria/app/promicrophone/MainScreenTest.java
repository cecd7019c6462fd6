/*
 * Builds MainActivity once and checks its screen. Each layout id must resolve to the expected
 * widget class, and the three spinners must have the expected item counts and default frame size.
 * The service the activity started is then built from the recorded intent, and its foreground
 * notification is checked.
 */
package pelvoria.app.promicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startShowsEveryControlAndFrameSizesAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Each row gives the expected class for the id at the same index in ids, so the two arrays
        // must stay in step.
        Class<?>[][] controls = {
                {ImageView.class}, {ToggleButton.class}, {Button.class}, {MySpinner.class}, {MySpinner.class},
                {MySpinner.class}, {SeekBar.class}, {TextView.class}, {LinearLayout.class}, {ImageButton.class},
                {ProgressBar.class}, {TextView.class}, {Button.class}, {Button.class}, {ImageButton.class},
                {ImageButton.class}, {CheckBox.class}, {AdView.class}, {AdView.class}, {AdView.class}};
        int[] ids = {R.id.imageview_micro_icon, R.id.toggle_power, R.id.btn_echo, R.id.spinner_effect_chooser,
                R.id.spinner_sample_rate_chooser, R.id.spinner_frame_chooser, R.id.seekbar_volume,
                R.id.tv_headphoneplugin_message, R.id.layout_audio_jack_remind, R.id.btn_menu_more,
                R.id.progressbar_firstlatencycheck_wait, R.id.tv_recording_time, R.id.btn_discard,
                R.id.btn_save_record_file, R.id.btn_record, R.id.btn_open_recordings, R.id.checkbox_wireless_option,
                R.id.adView_microphoneapp_banner, R.id.adView_microphoneapp_large_banner,
                R.id.adView_microphoneapp_medium_rectangle};
        for (int i = 0; i < ids.length; i++) {
            // The id's resource entry name is the failure message, so a mismatch names its view.
            assertTrue(activity.getResources().getResourceEntryName(ids[i]),
                    controls[i][0].isInstance(activity.findViewById(ids[i])));
        }

        SpinnerAdapter frames = activity.frameSpinner.getAdapter();
        // The list holds 17 frame sizes, running from 240 at index 0 to 23040 at index 16. Index
        // 2, which is 960, is selected by default.
        assertEquals(17, frames.getCount());
        assertEquals("240", frames.getItem(0));
        assertEquals("960", frames.getItem(2));
        assertEquals("23040", frames.getItem(16));
        assertEquals(2, activity.frameSpinner.getSelectedItemPosition());
        assertEquals(3, activity.effectSpinner.getAdapter().getCount());
        assertEquals(4, activity.sampleRateSpinner.getAdapter().getCount());

        // Robolectric records started services but does not run them, so the test builds
        // ForegroundService itself from the recorded intent.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), service.getComponent().getClassName());
        // Passes start flags 0 and start id 1.
        ForegroundService running = Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1).get();
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("foreground.service.channel.id", notification.getChannelId());
        // The foreground notification uses id 2 on its own channel, apart from the id 1 recording
        // notification that MainActivityJobsTest checks.
        assertEquals(2, shadowOf(running).getLastForegroundNotificationId());
    }
}
