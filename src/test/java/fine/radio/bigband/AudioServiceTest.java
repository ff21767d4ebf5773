/*
 * Robolectric tests of AudioService playing the three Radio252510 stations, whose URLs are
 * registered with ShadowMediaPlayer so no real media is opened. Each test hands the service the
 * playlist built from the app's string arrays, starts it with an action and reads the local
 * broadcasts it sends. events() turns those broadcasts into "ACTION detail" strings and clears
 * them, so each assertion sees only what followed the previous call. Playback in the simulated
 * players advances as the main looper's clock is idled forward, which drives positions, track ends
 * and scheduled stream errors. Two tests give another playlist id with a load intent and check
 * that the service runs that intent first, then plays once the playlist manager has loaded or
 * expanded the list.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "fine.radio.bigband.audio.action.";
    private static final String EXTRA = "fine.radio.bigband.extra.";

    private Application app;
    private String[] urls;
    private String[] titles;
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private int startId;
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // The station URLs, whose order gives the track indexes used throughout.
        urls = res.getStringArray(R.array.Radio252510_track_files);
        titles = res.getStringArray(R.array.Radio252510_track_titles);
        // The three stations, built as the playlist manager expands them.
        playlist = new Playlist.Expander(Radio252510.class.getName(), "Radio")
                .addTracks(urls, titles, res.getStringArray(R.array.Radio252510_track_descriptions),
                        res.getStringArray(R.array.Radio252510_track_types))
                .build();
        // Registers every station as a live stream by default. Tests of track ends call media
        // again with a short duration.
        media(Integer.MAX_VALUE);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("fine.radio.bigband.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Created but not started: command starts the service with each intent.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Every station plays for the given time; Integer.MAX_VALUE is a live stream. */
    private void media(int duration) {
        for (String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }

    /** What the screen does: hands over its playlist, then starts the service with the action. */
    private void command(String action, int trackIndex) {
        // The playlist is handed over before every start, as the screen does.
        service.setPlaylist(playlist);
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // The same value is asserted on every STATE_CHANGED broadcast in events().
        intent.putExtra(EXTRA + "PLAYER_TYPE", 3);
        // Each start gets the next start id, and idle then delivers the broadcasts it caused.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, as "ACTION detail". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : sent) {
            // Strips the common prefix, e.g. fine.radio.bigband.broadcast.STATE_CHANGED becomes
            // STATE_CHANGED.
            String action = intent.getAction().substring("fine.radio.bigband.broadcast.".length());
            switch (action) {
                case "STATE_CHANGED":
                    assertEquals(3, intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
                    events.add(action + " " + intent.getStringExtra(EXTRA + "STATE"));
                    break;
                case "NOW_PLAYING_TEXT_CHANGED":
                    events.add(action + " " + intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
                    break;
                case "POSITION_CHANGED":
                    // A missing position extra shows as -1.
                    events.add(action + " " + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                    break;
                case "ERROR":
                    events.add(action + " " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                    break;
                default:
                    events.add(action);
            }
        }
        // Clearing here is what limits the next call to newer broadcasts.
        sent.clear();
        return events;
    }

    private List<String> started(int trackIndex) {
        // The broadcasts of starting a track, in order: the track change, its title as now-playing
        // text, then Preparing and Playing.
        return Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED " + titles[trackIndex],
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing");
    }

    private void assertPlaying(int trackIndex) {
        assertTrue(service.isPlaying());
        assertEquals(titles[trackIndex], service.getNowPlayingText());
        assertEquals(trackIndex, playlist.getCurrentIndex());
        // The playlist's state must follow the service's state.
        assertEquals(AudioService.State.Playing, playlist.state);
    }

    @Test
    public void playStartsTheChosenStation() {
        command("PLAY", 1);

        assertEquals(started(1), events());
        assertPlaying(1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausePlayAndStopChangeTheState() {
        command("PLAY", 1);
        // Discards the start broadcasts so the next assertion sees only the pause.
        events();

        command("PAUSE", 1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), events());
        assertTrue(service.isPaused());

        // The paused station resumes; nothing is prepared again.
        command("PLAY", 1);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events());
        assertPlaying(1);

        command("STOP", 1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.State.Stopped, playlist.state);
    }

    @Test
    public void nextAndPrevChangeTheStation() {
        command("PLAY", 1);
        events();

        command("NEXT", 1);
        assertEquals(started(2), events());
        assertPlaying(2);

        command("PREV", 2);
        assertEquals(started(1), events());
        assertPlaying(1);
    }

    @Test
    public void aStationThatCannotOpenEndsInAnError() {
        // Opening this station's URL throws an IOException in the simulated player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[1]), new IOException());

        command("PLAY", 1);

        // Stopped comes first, as the screen clears its title on Stopped and then shows the message.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_unable_to_play_track)), events());
        assertTrue(service.isStopped());
    }

    @Test
    public void aStreamThatFailsWhilePlayingEndsInAnError() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        // The error is scheduled 5000 ms into playback, and idling 6 seconds reaches it.
        info.scheduleErrorAtOffset(5000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[1]), info);
        command("PLAY", 1);
        events();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR " + app.getString(R.string.error_unable_to_play_track)), events());
    }

    @Test
    public void resetPlaybackTakesTheTrackBackToItsStart() {
        command("PLAY", 1);
        // Five seconds of looper time move the position to at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.getPosition() >= 5000);
        events();

        // resetPlayback must announce position 0 and leave the player there.
        service.resetPlayback();
        idle();

        assertEquals(Arrays.asList("POSITION_CHANGED 0"), events());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // The saved playlist file, as the manager wrote it after expanding.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Radio252510_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(playlist).write(out);
        }
        // The load intent for the saved file, wrapped below in a PendingIntent so the service can
        // start it.
        Intent load = Radio252510_PlaylistManager.createLoadIntent(app, "Radio252510_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        // No playlist is handed to the service in this test, so PLAY carries the id and the intent
        // that loads the list.
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));

        controller.withIntent(play).startCommand(0, ++startId);
        idle();
        // The service stays stopped and starts the load intent instead of playing.
        assertTrue(service.isStopped());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Running the manager's load delivers the list, after which the waiting PLAY plays index
        // 2.
        Robolectric.buildIntentService(Radio252510_PlaylistManager.class, started).create().handleIntent();
        idle();

        assertTrue(service.isPlaying());
        assertEquals(titles[2], service.getNowPlayingText());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playForAPlaylistStillToExpandPlaysTheExpandedList() throws Exception {
        // The descriptor carries only the id and is set as the manager's playlist, so the tracks
        // exist only after EXPAND builds them from the string arrays.
        Playlist.Builder descriptor = new Playlist.Builder(app);
        descriptor.id = Radio252510.class.getName();
        Radio252510_PlaylistManager.setPlaylist(descriptor.build());
        Intent expand = new Intent("fine.radio.bigband.Radio252510.PlaylistManager.action.EXPAND", null, app, Radio252510_PlaylistManager.class);
        expand.putExtra("fine.radio.bigband.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252510_track_files);
        expand.putExtra("fine.radio.bigband.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252510_track_titles);
        expand.putExtra("fine.radio.bigband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252510_track_descriptions);
        expand.putExtra("fine.radio.bigband.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252510_track_types);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", descriptor.id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, expand, PendingIntent.FLAG_IMMUTABLE));

        controller.withIntent(play).startCommand(0, ++startId);
        idle();
        Robolectric.buildIntentService(Radio252510_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        idle();

        assertTrue(service.isPlaying());
        // A literal title shows that the expanded list, not the playlist built in setUp, is
        // playing.
        assertEquals("Swing Street", service.getNowPlayingText());
    }

    @Test
    public void theEndOfATrackStartsTheNext() {
        // Tracks last one second, so idling 1000 ms reaches the end of the first.
        media(1000);
        command("PLAY", 0);
        events();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(started(1), events());
        assertPlaying(1);
    }

    @Test
    public void theEndOfATrackRepeatsItUnderRepeatOne() {
        media(1000);
        command("PLAY", 1);
        // Repeat mode is set after PLAY and governs what the track end does.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(started(1), events());
        assertPlaying(1);
    }

    @Test
    public void theEndOfTheLastTrackStopsWithRepeatOff() {
        media(1000);
        command("PLAY", 2);
        events();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // With repeat off, the end of the last track sends only Stopped, and the index stays on
        // that track.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events());
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
