package fine.radio.bigband;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order and a repeat mode. Made by {@link Builder},
 * by {@link Expander} from the four parallel resource arrays, or from a {@link Serializer} that
 * read the playlist file.
 */
public class Playlist {

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC keeps the tracks in the order they were given. */
    public enum Ordering { AUTOMATIC }

    /** MANUAL: the user asked for another track. AUTOMATIC: the current track ended. */
    public enum Advance { MANUAL, AUTOMATIC }

    /** Shared by all playlists to shuffle their play order; made by {@link #prepare()}. */
    private static Random random;

    public String id;
    public String name;
    public String basePath;
    public String artwork;
    public String genre;
    public String source;
    /** Assets are opened relative to this folder when it is set. */
    public String folder;
    public Ordering ordering = Ordering.AUTOMATIC;
    public Mode mode = Mode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the tracks were built; the playlist file keeps it, and the manager judges age by it. */
    public long timestamp;
    public int options;
    public final List<AudioItem> tracks;
    /** The playback state of the service that plays this playlist. */
    public AudioService.State state = AudioService.State.Stopped;

    private int currentIndex = -1;
    /** The play order under SHUFFLE: order[k] is the k-th track to play. Made when first needed. */
    private int[] order;

    private Playlist(final String aId, final String aName, final List<AudioItem> aTracks) {
        id = aId;
        name = aName;
        tracks = (aTracks != null) ? aTracks : new ArrayList<AudioItem>();
    }

    /**
     * A playlist with what the serializer read from the playlist file.
     */
    public Playlist(final Serializer loaded, final Context context) {
        this(loaded.playlist.id, loaded.playlist.name, loaded.playlist.tracks);
        final Playlist p = loaded.playlist;
        basePath = p.basePath;
        artwork = p.artwork;
        genre = p.genre;
        source = p.source;
        folder = p.folder;
        ordering = p.ordering;
        mode = p.mode;
        repeatMode = p.repeatMode;
        timestamp = loaded.timestamp;
        options = p.options;
    }

    /**
     * Whether the app builds its list through the playlist manager (load, expand, save) rather
     * than directly from the resource arrays.
     */
    public static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes the random source that shuffled play orders are drawn from, once.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track at index, or null when index is out of range. */
    public AudioItem getTrack(final int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUrl(final int index) {
        final AudioItem item = getTrack(index);
        return (item != null) ? item.url : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public boolean isCurrent(final int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * True when other is the same list: the same id from the same source, whatever its tracks
     * or current track.
     */
    public boolean matches(final Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(source, other.source);
    }

    /**
     * Moves to the next track and returns its index. Returns -1 and leaves the current track as
     * it is when there is no next track: an empty list, or the end of the play order under
     * RepeatMode.OFF (and under ONE_TRACK for a MANUAL advance). ONE_TRACK plays the same track
     * again on an AUTOMATIC advance; ALL_TRACKS goes round from the end to the start. With no
     * current track the first track of the play order is next.
     */
    public int next(final Advance advance) {
        if (tracks.isEmpty()) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && advance == Advance.AUTOMATIC && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index; -1 (current track
     * kept) before the first one unless RepeatMode.ALL_TRACKS, which goes round to the last.
     */
    public int previous() {
        if (tracks.isEmpty()) {
            return -1;
        }
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : -1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = tracks.size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** The place of a track in the play order; -1 for no track. */
    private int positionOf(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (mode != Mode.SHUFFLE) {
            return index;
        }
        final int[] o = shuffledOrder();
        for (int k = 0; k < o.length; k++) {
            if (o[k] == index) {
                return k;
            }
        }
        return -1;
    }

    private int trackAt(final int position) {
        return (mode == Mode.SHUFFLE) ? shuffledOrder()[position] : position;
    }

    private int[] shuffledOrder() {
        if (order == null || order.length != tracks.size()) {
            prepare();
            final List<Integer> indexes = new ArrayList<Integer>(tracks.size());
            for (int n = 0; n < tracks.size(); n++) {
                indexes.add(n);
            }
            Collections.shuffle(indexes, random);
            order = new int[indexes.size()];
            for (int n = 0; n < order.length; n++) {
                order[n] = indexes.get(n);
            }
        }
        return order;
    }

    /**
     * Collects a playlist's fields; the screen uses it for the descriptor it hands the manager
     * and for a list built straight from the resource arrays.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State buildState = State.PENDING;
        public String id;
        public String source;
        public Ordering ordering = Ordering.AUTOMATIC;
        public Mode mode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> tracks;

        public Builder(final Context context) {
        }

        public Playlist build() {
            final Playlist p = new Playlist(id, null, tracks);
            p.source = source;
            p.ordering = ordering;
            p.mode = mode;
            p.repeatMode = repeatMode;
            p.timestamp = timestamp;
            return p;
        }
    }

    /**
     * Builds a playlist from the four parallel arrays (entry n of each describes track n). Can be
     * cancelled from another thread; a cancelled expander builds nothing.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public volatile State state = State.PENDING;
        public String basePath;
        public String artwork;
        public String genre;
        public String source;

        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Expander(final String aId, final String aName) {
            id = aId;
            name = aName;
        }

        /**
         * Adds one track per entry. As in the screen's own build, the tracks are added only when
         * the four arrays have the same length. A type must name an AudioItem.Type constant.
         */
        public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int n = 0; n < files.length && !isCancelled(); n++) {
                    final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.url = files[n];
                    itemBuilder.title = titles[n];
                    itemBuilder.description = descriptions[n];
                    itemBuilder.type = AudioItem.Type.valueOf(types[n]);
                    tracks.add(itemBuilder.build());
                }
            }
            return this;
        }

        /**
         * The playlist, stamped with the current time; null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            final Playlist p = new Playlist(id, name, new ArrayList<AudioItem>(tracks));
            p.basePath = basePath;
            p.folder = basePath;
            p.artwork = artwork;
            p.genre = genre;
            p.source = source;
            p.timestamp = System.currentTimeMillis();
            state = State.DONE;
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to the playlist file as JSON, or reads one back. The file keeps the
     * playlist's timestamp, so a list saved again after loading keeps the age it had.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /** Set from other threads: CANCELLED stops a load between tracks. */
        public volatile State state = State.PENDING;
        /** The timestamp of the playlist written or read. */
        public long timestamp;
        /** The playlist to write, or the one read. */
        Playlist playlist;

        public Serializer() {
        }

        public Serializer(final Playlist aPlaylist) {
            playlist = aPlaylist;
            timestamp = aPlaylist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException; an unreadable
         * or malformed one sets ERROR and throws IOException. Ends DONE, or stays CANCELLED when
         * cancelled meanwhile.
         */
        public void load(final Context context, final String filename) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            final String text;
            try {
                final InputStream in = context.openFileInput(filename);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                if (!isCancelled() && !(e instanceof java.io.FileNotFoundException)) {
                    state = State.ERROR;
                }
                throw e;
            }

            try {
                final JSONObject json = new JSONObject(text);
                final JSONArray jsonTracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>(jsonTracks.length());
                for (int n = 0; n < jsonTracks.length() && !isCancelled(); n++) {
                    final JSONObject t = jsonTracks.getJSONObject(n);
                    final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.url = string(t, "url");
                    itemBuilder.title = string(t, "title");
                    itemBuilder.description = string(t, "description");
                    final String type = string(t, "type");
                    itemBuilder.type = (type != null) ? AudioItem.Type.valueOf(type) : null;
                    itemBuilder.album = string(t, "album");
                    itemBuilder.artist = string(t, "artist");
                    itemBuilder.year = string(t, "year");
                    items.add(itemBuilder.build());
                }
                final Playlist p = new Playlist(string(json, "id"), string(json, "name"), items);
                p.basePath = string(json, "basePath");
                p.artwork = string(json, "artwork");
                p.genre = string(json, "genre");
                p.source = string(json, "source");
                p.folder = string(json, "folder");
                p.ordering = Ordering.valueOf(json.getString("ordering"));
                p.mode = Mode.valueOf(json.getString("mode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.options = json.getInt("options");
                p.timestamp = json.getLong("timestamp");
                playlist = p;
                timestamp = p.timestamp;
            } catch (JSONException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    state = State.ERROR;
                }
                throw new IOException("Malformed playlist file " + filename, e);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON. The caller flushes and closes the stream.
         */
        public void write(final DataOutputStream out) throws IOException {
            final Playlist p = playlist;
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", p.timestamp);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("basePath", p.basePath);
                json.put("artwork", p.artwork);
                json.put("genre", p.genre);
                json.put("source", p.source);
                json.put("folder", p.folder);
                json.put("ordering", p.ordering.name());
                json.put("mode", p.mode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("options", p.options);
                final JSONArray jsonTracks = new JSONArray();
                for (final AudioItem item : p.tracks) {
                    final JSONObject t = new JSONObject();
                    t.put("url", item.url);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("type", (item.type != null) ? item.type.name() : null);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    jsonTracks.put(t);
                }
                json.put("tracks", jsonTracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** A string member, null when absent (JSONObject.put drops null values). */
        private static String string(final JSONObject json, final String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
