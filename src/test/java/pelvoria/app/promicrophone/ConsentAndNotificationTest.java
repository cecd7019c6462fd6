/*
 * Drives MainActivity with Robolectric on a 360x640 dp screen to check consent, the ad slots and
 * the microphone permission. Before each test the default preferences are written so the tour and
 * latency check stay off and the wireless key is set. start() builds the activity through setup()
 * and drains the main looper, so that work posted at start, such as showing the consent form, has
 * run; dismissShownForm() presses the positive button of the latest alert dialog. The tests cover
 * the form blocking ads until accepted, the menu item that brings it back, and the denied and
 * granted results of the record-audio request.
 */
package pelvoria.app.promicrophone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Consent flow at start, revoke from the menu, and the permission request behind power-on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ConsentAndNotificationTest {
    private final String[] recordAudio = {Manifest.permission.RECORD_AUDIO};

    @Before
    public void skipTourAndLatencyCheck() {
        // commit() writes synchronously, so the values are in place before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("is.tourguide.need", false)
                .putBoolean("is.latencycheck.off.20190803", true)
                .putBoolean("key.is.wireless.enabled", true)
                .commit();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work has taken effect before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static AlertDialog dismissShownForm() {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Asserting it is showing keeps the test from pressing a dialog that was already
        // dismissed.
        assertTrue(form.isShowing());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return form;
    }

    @Test
    public void startShowsConsentFormThenLoadsMediumRectangle() {
        MainActivity activity = start();
        // Consent is required: the form is up and no ad has been loaded.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, activity.bannerMedium.getChildCount());

        dismissShownForm();
        // 640 dp leaves room for the medium rectangle; the other slots stay empty.
        assertEquals(View.VISIBLE, activity.bannerMedium.getVisibility());
        assertEquals(1, activity.bannerMedium.getChildCount());
        assertEquals(0, activity.bannerLarge.getChildCount());
        assertEquals(0, activity.bannerSmall.getChildCount());
    }

    @Test
    public void revokeMenuItemShowsConsentFormAgain() {
        MainActivity activity = start();
        AlertDialog first = dismissShownForm();

        activity.findViewById(R.id.btn_menu_more).performClick();
        // The menu button opens a popup window, and its content view holds the options list.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content.findViewById(R.id.lvOption);
        // The option is found by its item id, not a fixed position; it stays -1 if no item
        // matches.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getId() == 8) {
                position = i;
            }
        }
        // performItemClick accepts a null view, so the list's item click listener runs without a
        // row being drawn.
        list.performItemClick(null, position, position);
        idle();

        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // assertNotSame proves a new dialog was built, not the dismissed one found again.
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        dismissShownForm();
        // After the second consent, the medium slot holds a single child.
        assertEquals(1, activity.bannerMedium.getChildCount());
    }

    @Test
    public void recordAudioRequestResultDeniedThenGranted() {
        MainActivity activity = start();
        dismissShownForm();

        activity.powerToggle.performClick();
        // Robolectric records the request code and permissions passed to requestPermissions
        // without showing a system dialog.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(recordAudio, request.requestedPermissions);

        // Denied: the toggle goes back off and the denial dialog is shown.
        activity.onRequestPermissionsResult(1000, recordAudio, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.powerToggle.isChecked());
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        idle();
        // Its OK leaves the ads to come back after the next dialog too.
        denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back brings up a further dialog; pressing its negative button and idling must leave the
        // medium banner visible.
        activity.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.bannerMedium.getVisibility());

        // Granted: the engine starts and the recording notification is posted.
        activity.powerToggle.performClick();
        // Granting in the application as well keeps later permission checks by the activity in
        // line with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(recordAudio);
        activity.onRequestPermissionsResult(1000, recordAudio, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(activity.engineRunning);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("support.recordings.mic", notification.getChannelId());
        assertTrue(notification.contentView != null);
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        // Masking with both bits checks that each is set while other flags are ignored:
        // FLAG_ONGOING_EVENT 0x2 and FLAG_ONLY_ALERT_ONCE 0x8 give 0xA.
        assertEquals(flags, notification.flags & flags);
    }
}
