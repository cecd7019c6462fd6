/*
 * Lists the recordings in the app's folder under the public Music directory and plays a tapped
 * one. onCreate reads the folder once, sorts by last-modified time newest first, skips anything
 * that is not a file and moves the name given in the "top" extra to the head of the list. The
 * names list backs both the adapter and the tap handler, so a list position maps straight to a
 * file. play() and releasePlayer() share the single player field, so at most one recording plays;
 * onStop releases it.
 */
package pelvoria.app.promicrophone;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the recordings in Music/<folderName>/, the file named by the extra "top" first and the
 * others newest first; tapping one plays it.
 */
public class RecordingsActivity extends Activity {
    private File dir;
    private ArrayList<String> names = new ArrayList<>();
    private MediaPlayer player = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings);
        setTitle(R.string.title_recordings);

        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), MainActivity.folderName);
        // listFiles returns null when the folder is missing or unreadable; the list then stays
        // empty and the empty view shows.
        File[] files = dir.listFiles();
        if (files != null) {
            // Comparing b before a puts newer files first: modified times 5 and 9 sort as 9, 5.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            String top = getIntent().getStringExtra("top");
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                if (file.getName().equals(top)) {
                    // Inserting at index 0 keeps the other names in sorted order; a "top" name not
                    // found in the folder moves nothing.
                    names.add(0, top);
                } else {
                    names.add(file.getName());
                }
            }
        }

        ListView listView = findViewById(R.id.lv_recordings);
        listView.setEmptyView(findViewById(R.id.tv_recordings_empty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes names directly because the adapter was built on this same
                // list.
                play(new File(dir, names.get(i)));
            }
        });
    }

    /**
     * Stops and releases the player that plays, then plays the given file.
     */
    private void play(File file) {
        // Releasing first stops any playback in progress, so tapping another item switches to it.
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            // prepare() is synchronous; if it or setDataSource throws, the error is logged and the
            // player released, leaving the field null.
            player.prepare();
            player.start();
        } catch (Exception e) {
            DebugLog.log(e.toString());
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Leaving the screen stops playback.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Releasing here ends playback once the screen is no longer visible; the next tap builds a
        // new player.
        releasePlayer();
    }
}
