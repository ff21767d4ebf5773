/*
 * Checks how Playlist moves between tracks in each mode and repeat mode, that the Serializer file
 * round trip and its error states work, and how AudioItem handles parcels and URLs. Each test
 * builds its playlists with Playlist.Builder, mostly from three SHOUTCAST items, so indices run
 * from 0 to 2 and -1 means there is no track to move to. next takes an Advance value that
 * separates an automatic move at the end of a track from a manual one. In these tests only
 * ONE_TRACK repeat treats the two differently.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The title comes from the url, so two items built with the same url and type compare equal,
     * as the parcel test needs.
     */
    static AudioItem item(String url, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.url = url;
        b.title = "Title " + url;
        b.type = type;
        return b.build();
    }

    Playlist playlist(Playlist.Mode mode, Playlist.RepeatMode repeat) {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "id";
        b.tracks = new ArrayList<>();
        for (String url : new String[]{"a", "b", "c"}) {
            b.tracks.add(item("http://h/" + url, AudioItem.Type.SHOUTCAST));
        }
        b.mode = mode;
        b.repeatMode = repeat;
        return b.build();
    }

    @Test
    public void repeatOffStopsAtBothEnds() {
        Playlist p = playlist(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Trace: with no current track, previous gives -1 and next gives 0; at index 2, next gives
        // -1 and the current index stays 2.
        assertEquals(-1, p.previous());
        assertEquals(0, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, p.next(Playlist.Advance.MANUAL));
        assertEquals(2, p.next(Playlist.Advance.MANUAL));
        assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(-1, p.previous());
    }

    @Test
    public void repeatOneReplaysOnlyOnAutomaticAdvance() {
        Playlist p = playlist(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // From index 1, an automatic advance replays 1, a manual one moves to 2, and a manual one
        // past the end gives -1, just as with OFF.
        assertEquals(1, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.next(Playlist.Advance.MANUAL));
        assertEquals(-1, p.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void repeatAllGoesRound() {
        Playlist p = playlist(Playlist.Mode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // With ALL_TRACKS the list wraps both ways: from 2, next goes to 0, and from 0, previous
        // goes back to 2.
        assertEquals(0, p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, p.previous());
    }

    /** Shuffle plays every track once per round, in one order both ways. */
    @Test
    public void shuffleVisitsEachTrackOncePerRound() {
        Playlist p = playlist(Playlist.Mode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        List<Integer> round = new ArrayList<>();
        for (int n = 0; n < 3; n++) {
            round.add(p.next(Playlist.Advance.AUTOMATIC));
        }
        // Three automatic steps must give three different indices, so no track repeats within a
        // round.
        assertEquals(3, new HashSet<>(round).size());
        // The fourth step starts the next round with the same first track, and previous then goes
        // back to the last track of the first round, so the order is kept both ways.
        assertEquals(round.get(0).intValue(), p.next(Playlist.Advance.AUTOMATIC));
        assertEquals(round.get(2).intValue(), p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off and the last shuffled track current, next gives -1: the end is the end
        // of the shuffled order, whatever that track's index is.
        p.setCurrentIndex(round.get(2));
        assertEquals(-1, p.next(Playlist.Advance.AUTOMATIC));
    }

    @Test
    public void theFileKeepsTracksAndTimestamp() throws Exception {
        Playlist.Builder b = new Playlist.Builder(app);
        b.id = "id";
        b.source = "src";
        // A fixed timestamp, so the loaded playlist can be checked against 1234567 and not against
        // the clock.
        b.timestamp = 1234567L;
        b.tracks = new ArrayList<>();
        b.tracks.add(item("http://h/a", AudioItem.Type.SHOUTCAST));
        AudioItem.Builder full = new AudioItem.Builder();
        full.url = "song.mp3";
        // Quotes in the description must survive writing and reading the file.
        full.description = "Swing \"live\"";
        full.type = AudioItem.Type.ASSET;
        full.album = "Album";
        b.tracks.add(full.build());
        Playlist saved = b.build();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", Context.MODE_PRIVATE))) {
            new Playlist.Serializer(saved).write(out);
        }

        Playlist.Serializer loader = new Playlist.Serializer();
        loader.load(app, "p.json");
        assertEquals(Playlist.Serializer.State.DONE, loader.state);
        // The Playlist is built from the loader only after it has reached DONE; matches must
        // accept the saved playlist.
        Playlist loaded = new Playlist(loader, app);
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals(1234567L, loaded.timestamp);
        assertTrue(loaded.matches(saved));
    }

    @Test
    public void aMissingFileIsNotFoundAndABrokenOneAnError() throws Exception {
        try {
            // A file that does not exist must throw FileNotFoundException, which is told apart
            // from a parse failure.
            new Playlist.Serializer().load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("bad.json", Context.MODE_PRIVATE))) {
            // A truncated file must make load throw an IOException and leave the loader in the
            // ERROR state.
            out.writeBytes("{\"tracks\": [");
        }
        Playlist.Serializer loader = new Playlist.Serializer();
        try {
            loader.load(app, "bad.json");
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.Serializer.State.ERROR, loader.state);
        }
    }

    /** An item travels in an Intent or a saved Bundle. */
    @Test
    public void anItemSurvivesAParcel() {
        AudioItem sent = item("http://h/a", AudioItem.Type.REMOTE_FILE);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The parcel is rewound so that CREATOR reads from the first byte written.
        parcel.setDataPosition(0);
        AudioItem received = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(sent, received);
        // The type counts for equality: the same url with the type STREAM is a different item.
        assertNotEquals(sent, item("http://h/a", AudioItem.Type.STREAM));
    }

    @Test
    public void urlsCompareWithoutTheStreamSuffix() {
        Set<String> urls = new HashSet<>();
        // The three spellings differ by a trailing ";", a trailing "/" and a leading space, and
        // must all normalize to one string.
        for (String url : new String[]{"http://h:8000/;", "http://h:8000/", " http://h:8000"}) {
            urls.add(AudioItem.normalizeUrl(url));
        }
        assertEquals(1, urls.size());
    }
}
