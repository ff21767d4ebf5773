/*
 * Checks which local broadcasts Radio252510_PlaylistManager sends for load, expand and cancel
 * requests, running it as an intent service the way the host does. Before each test, listen
 * registers one receiver for the manager's broadcast actions and clears the static playlist. run
 * then clears the collected broadcasts, handles one intent in a fresh service and idles the main
 * looper so the queued broadcasts arrive. names reduces each broadcast to its action suffix plus
 * its STATUS extra, so a test can compare them as short strings.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager run as the host runs it: one intent handed to a new service instance. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix of every manager action and broadcast; names cuts this prefix plus "broadcast."
     * off each action, so it must match the manager's prefix exactly.
     */
    static final String P = "fine.radio.bigband.Radio252510.PlaylistManager.";
    /**
     * The prefix of every extra key the manager reads or sends, such as FILENAME and STATUS.
     */
    static final String X = "fine.radio.bigband.PlaylistManager.extra.";
    static final String FILE = "Radio252510_playlist.json";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper, and run clears it first, so it holds only the
     * broadcasts of the latest handled intent.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        // Broadcasts that carry the default category still match this filter, because the filter
        // lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The playlist is static, so a playlist set by describe in one test would otherwise still
        // be there in the next.
        Radio252510_PlaylistManager.setPlaylist(null);
    }

    static Intent intent(String action, String filename) {
        // The explicit component lets Robolectric build the manager from this intent; the action
        // is P + "action." + name, for example P + "action.LOAD".
        Intent intent = new Intent(P + "action." + action, null, RuntimeEnvironment.getApplication(), Radio252510_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", filename);
        return intent;
    }

    /** Hands the intent to a new manager and returns the broadcast names it sent, with STATUS when present. */
    List<String> run(Intent intent) {
        broadcasts.clear();
        // handleIntent runs onHandleIntent on the test thread, but LocalBroadcastManager delivers
        // through the main looper, so the idle after it is needed before reading broadcasts.
        Robolectric.buildIntentService(Radio252510_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return names();
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(X + "STATUS");
            // Example: action P + "broadcast.ERROR" with STATUS "ERROR_LOADING" becomes "ERROR
            // ERROR_LOADING"; a broadcast without STATUS keeps only its suffix.
            names.add(b.getAction().substring(P.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /**
     * An EXPAND request that names the four track array resources and asks for the result to be
     * saved to FILE.
     */
    static Intent expandIntent() {
        Intent expand = intent("EXPAND", FILE);
        expand.putExtra(X + "FILES_RES_ID", R.array.Radio252510_track_files);
        expand.putExtra(X + "TITLES_RES_ID", R.array.Radio252510_track_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio252510_track_descriptions);
        expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio252510_track_types);
        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    /**
     * Installs a playlist with only an id and a source as the static playlist that the expand
     * request works on.
     */
    static void describe() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = Radio252510.class.getName();
        builder.source = "Radio252510/stations";
        Radio252510_PlaylistManager.setPlaylist(builder.build());
    }

    @Test
    public void emptyFilenameIsAnErrorLoading() {
        // An empty filename is expected to produce one ERROR broadcast with status ERROR_LOADING
        // and nothing else.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(intent("LOAD", "")));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessTheAgeIsZero() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "old";
        // The timestamp is two days old (2 × 86,400,000 ms); the bare LOAD intent must report
        // STALE, while the intent from createLoadIntent must load the same file.
        builder.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.Serializer(builder.build()).write(out);
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD", FILE)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Radio252510_PlaylistManager.createLoadIntent(app, FILE)));
    }

    /** A CANCEL is taken on the main thread and wins over the work handled after it. */
    @Test
    public void cancelGivesTheCancelledStatus() {
        // The service is built without an intent, so that onStartCommand can deliver CANCEL as the
        // main thread would, before any work is handled.
        Radio252510_PlaylistManager manager = Robolectric.buildIntentService(Radio252510_PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        describe();
        broadcasts.clear();
        // Both requests go to the same instance that took the CANCEL, and each is expected to end
        // in its own CANCELLED status.
        manager.onHandleIntent(expandIntent());
        manager.onHandleIntent(intent("LOAD", FILE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR CANCELLED_LOADING"), names());
        // The cancelled expansion must not have written FILE, even though SAVE_AFTER_EXPANDING was
        // set.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }
}
