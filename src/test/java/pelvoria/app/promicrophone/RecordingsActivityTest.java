/*
 * Creates files in the public Music folder under MainActivity.folderName, giving them spaced
 * modification times, then opens RecordingsActivity and reads the file names from its list
 * adapter. The tests cover opening the list from MainActivity's button, ordering newest first with
 * the "top" extra placed first, playback through ShadowMediaPlayer, and the text shown for a
 * missing or empty folder.
 */
package pelvoria.app.promicrophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** RecordingsActivity: the saved files in order, the new one on top, playback, the empty folder. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsActivityTest {

    private static File folder() {
        // This is the same folder the save in MainActivity writes to.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), MainActivity.folderName);
    }

    /** Writes the files in the folder, each one a minute newer than the one before. */
    private static void makeFiles(String... names) throws Exception {
        File dir = folder();
        // Passes when the folder already exists or can be created.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // Each file gets a time 60 000 ms later than the one before. So for a, b, c and d, file a
        // is base+60 000 and file d is base+240 000, and the last name passed is the newest.
        long time = 1_700_000_000_000L;
        for (String name : names) {
            File file = new File(dir, name);
            assertTrue(file.createNewFile());
            file.setLastModified(time += 60_000);
        }
    }

    private static DataSource source(String name) {
        // ShadowMediaPlayer matches media info by data source, so this must be built from the same
        // absolute path the activity plays.
        return DataSource.toDataSource(new File(folder(), name).getAbsolutePath());
    }

    private static ActivityController<RecordingsActivity> open(Intent intent) {
        return Robolectric.buildActivity(RecordingsActivity.class, intent).setup();
    }

    private static List<String> shown(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lv_recordings)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter's items are plain file names.
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void openRecordingsButtonOpensTheListNewestFirst() throws Exception {
        makeFiles("record_20240101_100000.wav", "record_20240102_100000.m4a", "record_20240103_100000.wav");
        // Only storage read and write are granted here. Recording audio is not needed to open the
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_open_recordings).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordingsActivity.class.getName(), started.getComponent().getClassName());

        Activity recordings = open(started).get();
        // The order is the reverse of creation, because each later file is a minute newer.
        assertEquals(Arrays.asList("record_20240103_100000.wav", "record_20240102_100000.m4a", "record_20240101_100000.wav"),
                shown(recordings));
        assertEquals(View.GONE, recordings.findViewById(R.id.tv_recordings_empty).getVisibility());
    }

    @Test
    public void theFileNamedTopStandsFirst() throws Exception {
        makeFiles("a.wav", "b.m4a", "c.wav", "d.wav");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingsActivity.class).putExtra("top", "b.m4a");
        // The file named by "top" leads, and the others follow newest first: d, c, then a.
        assertEquals(Arrays.asList("b.m4a", "d.wav", "c.wav", "a.wav"), shown(open(intent).get()));
    }

    @Test
    public void aTapPlaysTheFileStopsTheOtherAndLeavingReleasesIt() throws Exception {
        makeFiles("old.wav", "new.wav");
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the activity creates, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String name : new String[] {"old.wav", "new.wav"}) {
            // Each source gets a 5000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source(name), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        ActivityController<RecordingsActivity> controller = open(new Intent());
        ListView list = controller.get().findViewById(R.id.lv_recordings);

        // Position 0 is new.wav, the newest file. One player is created and it is playing.
        list.performItemClick(null, 0, 0);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(source("new.wav"), shadowOf(players.get(0)).getDataSource());

        list.performItemClick(null, 1, 1);
        // The second tap releases the first player, leaving it in END, and plays old.wav on a new
        // player.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());
        assertEquals(source("old.wav"), shadowOf(players.get(1)).getDataSource());

        controller.pause().stop();
        // Pausing and stopping the activity releases the current player.
        assertEquals(State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void aMissingOrEmptyFolderShowsTheEmptyText() {
        // Nothing is created first, so the folder does not exist yet.
        Activity activity = open(new Intent()).get();
        assertTrue(shown(activity).isEmpty());
        TextView empty = activity.findViewById(R.id.tv_recordings_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No recordings yet", empty.getText().toString());

        // mkdirs returning true confirms the folder was missing before. An existing but empty
        // folder also lists nothing.
        assertTrue(folder().mkdirs());
        assertTrue(shown(open(new Intent()).get()).isEmpty());
    }
}
