/*
 * Drives MainActivity under Robolectric through every tour step, checking each popup's title
 * against TITLES and its placement against the matching TARGETS view. It also checks that the
 * medium-rectangle banner stays hidden until the last step is tapped. A second start in the same
 * test must show no popup, because the finished tour carries over between starts. Opening the
 * overflow menu and choosing the item with id 6 must then restart the tour at step 0. Each action
 * is followed by idle(), so work posted to the main looper, such as the consent callbacks, runs
 * before the next assertion.
 */
package pelvoria.app.promicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ViewIds;

/**
 * The first-run tour (job 19): shown over the main controls on the first start with the ads held
 * back, walked by taps, not shown on later starts, and shown again from the overflow menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TourTest {

    /**
     * TARGETS[i] and TITLES[i] describe step i, so both arrays must keep the same length and tour
     * order; the icon anchors both the welcome step and the last step.
     */
    private static final int[] TARGETS = {R.id.imageview_micro_icon, R.id.spinner_effect_chooser,
            R.id.spinner_sample_rate_chooser, R.id.spinner_frame_chooser, R.id.checkbox_wireless_option,
            R.id.btn_menu_more, R.id.imageview_micro_icon};
    private static final int[] TITLES = {R.string.tool_tip_welcome_title, R.string.tool_tip_effect_title,
            R.string.tool_tip_samplerate_title, R.string.tool_tip_frame_per_buffer_title,
            R.string.tool_tip_bluetooth_title, R.string.tool_tip_menu_more_title, R.string.tool_tip_happy_title};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The shown step's popup, or null when no step is on the screen. */
    private static View popup(MainActivity activity) {
        // Searches the whole decor view, so the popup is found wherever the tour attaches it; the
        // null result when it is absent is what the assertNull checks rely on.
        return activity.getWindow().getDecorView().findViewById(ViewIds.toolTip_container);
    }

    /** Checks that step i shows its title, below its target (above it for the effect step). */
    private static void assertStep(MainActivity activity, int i) {
        View popup = popup(activity);
        assertEquals(activity.getString(TITLES[i]), ((TextView) popup.findViewById(ViewIds.title)).getText().toString());
        View target = activity.findViewById(TARGETS[i]);
        int[] at = new int[2];
        int[] shown = new int[2];
        target.getLocationInWindow(at);
        popup.getLocationInWindow(shown);
        // Only step 1, the effect chooser, places its popup above the target: a target top of 300
        // with a 120-high popup needs the popup at 180. Every other step needs the popup's top to
        // equal the target's bottom.
        if (i == 1) {
            assertEquals(at[1], shown[1] + popup.getHeight());
        } else {
            assertEquals(at[1] + target.getHeight(), shown[1]);
        }
    }

    /**
     * The click goes to the popup's parent, the layer that holds it, and the idle lets the next
     * step appear.
     */
    private static void tap(MainActivity activity) {
        ((View) popup(activity).getParent()).performClick();
        idle();
    }

    @Test
    public void tourOnFirstStartOnlyAndFromMenu() {
        MainActivity activity = start();
        // The consent form comes up with the tour; the user closes it first.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the dialog makes the consent form store consent as obtained and post its
        // listener, which the idle below runs.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        View banner = activity.findViewById(R.id.adView_microphoneapp_medium_rectangle);

        // The tap on the last step ends the tour, so the popup is gone afterwards.
        for (int i = 0; i < TITLES.length; i++) {
            assertStep(activity, i);
            assertNotEquals(View.VISIBLE, banner.getVisibility());
            tap(activity);
        }
        assertNull(popup(activity));
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A new activity in the same test shares the stored state, so the tour must not come back.
        MainActivity again = start();
        assertNull(popup(again));

        again.findViewById(R.id.btn_menu_more).performClick();
        idle();
        Application app = RuntimeEnvironment.getApplication();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lvOption);
        // Menu order is not assumed; positions are scanned until the item with id 6 turns up.
        int howToUse = 0;
        while (((MenuItem) list.getItemAtPosition(howToUse)).getId() != 6) { // how to use
            howToUse++;
        }
        // performItemClick needs a row view, and a fresh one from the adapter serves, since the
        // listener also gets the position and id.
        list.performItemClick(list.getAdapter().getView(howToUse, null, list), howToUse, howToUse);
        idle();
        // Restarted from the menu, the tour begins again at step 0 and hides the banner.
        assertStep(again, 0);
        assertNotEquals(View.VISIBLE, again.findViewById(R.id.adView_microphoneapp_medium_rectangle).getVisibility());
    }
}
