/*
 * Exercises Radio252510 end to end inside a RadioHost. open hosts the services and the station
 * server, listens for the playlist manager's broadcasts, then launches the screen and waits until
 * three station rows show. The tap and click helpers pump after each action, so started service
 * intents and looper work are done before the assertions. broadcasts records only the last segment
 * of each action, in order, so a test can compare sequences such as a first launch's expand and
 * save with a relaunch's load.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The radio screen's jobs, through Radio252510 as the app joins it, with RadioHost as its host. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private final RadioHost host = new RadioHost();
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void unhost() {
        host.unhost();
    }

    private Radio252510 open() throws Exception {
        host.host();
        // listen must come after host, because host drops the LocalBroadcastManager instance; a
        // receiver registered earlier would stay on the discarded one.
        listen();
        return launch().get();
    }

    private ActivityController<Radio252510> launch() throws InterruptedException {
        ActivityController<Radio252510> screen = host.launch();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        // Waits for exactly three rows, the number of stations the tests expect in the list.
        host.await(() -> list.getChildCount() == 3);
        return screen;
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            // ERROR broadcasts are not listened to, so only playlist outcomes are recorded.
            filter.addAction(Radio252510_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last '.', so P + "broadcast.PLAYLIST_SAVED" is stored
                // as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void tap(Radio252510 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        host.pump();
    }

    private void click(Radio252510 screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    private static String title(Radio252510 screen) {
        return RadioHost.text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void firstLaunchExpandsSavesAndShowsTheStations() throws Exception {
        Radio252510 screen = open();
        assertEquals("Big Band Radio", screen.getSupportActionBar().getTitle());
        // A first launch finds no saved file, so it must report NOT_LOADED, then expand the list
        // from resources, then save it, in that order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("Swing Street | Swing and jump blues", RadioHost.rows(screen).get(1));
        assertTrue(RadioHost.shows(screen, R.id.play));
        assertFalse(RadioHost.shows(screen, R.id.pause));
        assertTrue(new File(screen.getFilesDir(), "Radio252510_playlist.json").exists());
        assertEquals(PlaylistManagerStatus.SAVED, Radio252510_PlaylistManager.getStatus(screen));
    }

    @Test
    public void relaunchLoadsTheSavedList() throws Exception {
        open();
        broadcasts.clear();
        // A second launch in the same process finds the file that the first one saved, so its
        // first broadcast must be LOADED.
        ActivityController<Radio252510> second = launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals("Jazz Corner | Small-group jazz and standards", RadioHost.rows(second.get()).get(2));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        Radio252510 screen = open();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinning action view must be there while the refresh runs and gone after pump, with
        // the expand broadcast coming just before the last one.
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2));
    }

    @Test
    public void tappingAStationPlaysItAndTheControlsFollow() throws Exception {
        Radio252510 screen = open();
        tap(screen, 1);
        assertTrue(host.audio.get().isPlaying());
        assertEquals("Swing Street", host.audio.get().getCurrentItem().title);
        assertEquals("Swing Street", title(screen));
        // The tapped row is marked as the current station by being activated.
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
        assertTrue(RadioHost.shows(screen, R.id.pause));
        assertFalse(RadioHost.shows(screen, R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeAndStopResetsIt() throws Exception {
        Radio252510 screen = open();
        click(screen, R.id.play);
        // Play with no station chosen leaves the track title showing the same text as the action
        // bar title.
        assertEquals("Big Band Radio", title(screen));
        click(screen, R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertTrue(RadioHost.shows(screen, R.id.play));
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // While paused the time blinks, so 500 ms of looper time must leave its visibility
        // different from before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());

        click(screen, R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertEquals("0:00", RadioHost.text(screen.getWindow().getDecorView(), R.id.time_current));
        assertTrue(RadioHost.shows(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReachTheServicePlaylist() throws Exception {
        Radio252510 screen = open();
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        Context prefs = screen;
        // Both modes are stored as enum names in the preferences file named here, under
        // PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", prefs.getSharedPreferences("fine.radio.bigband.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getSharedPreferences("fine.radio.bigband.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.Mode.SHUFFLE, host.audio.get().getPlaylist().mode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void theIndicatorsCycleFromTheCurrentModesAndARefreshKeepsShuffle() throws Exception {
        Radio252510 screen = open();
        tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // A detached view carrying only the indicator id is passed straight to onClick, so the
        // screen is expected to act on the id alone.
        View indicator = new View(screen);
        indicator.setId(R.id.indicator_repeat);
        screen.onClick(indicator);
        // One tap on the repeat indicator moves from ALL_TRACKS to OFF.
        assertEquals(Playlist.RepeatMode.OFF, host.audio.get().getPlaylist().repeatMode);
        indicator.setId(R.id.indicator_shuffle);
        screen.onClick(indicator);
        // The refresh replaces the list, and the shuffle chosen before it must still apply; the
        // next tap must then return to SEQUENTIAL.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        host.pump();
        assertEquals(Playlist.Mode.SHUFFLE, host.audio.get().getPlaylist().mode);
        screen.onClick(indicator);
        assertEquals(Playlist.Mode.SEQUENTIAL, host.audio.get().getPlaylist().mode);
    }

    @Test
    public void anAutoplayLaunchPlaysOnceAndNotAgainWhenRecreated() throws Exception {
        host.host();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // AutoPlayTrack 1 must play the second station; after stop and recreate, the same launch
        // intent must not start it again.
        ActivityController<Radio252510> screen = Robolectric.buildActivity(Radio252510.class, launcher.putExtra("AutoPlayTrack", 1)).setup();
        host.screens.add(screen);
        host.await(() -> host.audio.get().isPlaying());
        assertEquals("Swing Street", host.audio.get().getCurrentItem().title);
        click(screen.get(), R.id.stop);
        screen.recreate();
        host.pump();
        assertTrue(host.audio.get().isStopped());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Radio252510 screen = open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // No station has played, so going to the current track must show the no_current_track
        // toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMediaErrorShowsItsMessage() throws Exception {
        Radio252510 screen = open();
        // Makes the third station's stream fail with an IOException when the player opens it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://jazz.example.net:8000/"), new IOException("no route"));
        tap(screen, 2);
        assertFalse(host.audio.get().isPlaying());
        assertNotEquals("Jazz Corner", title(screen));
        // The title must show some message in place of the station's name.
        assertFalse(title(screen).isEmpty());
    }
}
