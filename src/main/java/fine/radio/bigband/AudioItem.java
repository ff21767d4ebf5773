package fine.radio.bigband;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a station stream, a bundled asset or an audio file. Immutable; made
 * by {@link Builder}. Parcelable so it can travel in an Intent or a saved Bundle. Two items are
 * equal when all their fields are equal.
 */
public final class AudioItem implements Parcelable {

    public enum Type {
        /** A Shoutcast station; its server also has a status page. */
        SHOUTCAST,
        /** Any other live stream. */
        STREAM,
        /** A file bundled in the app's assets, relative to the playlist folder. */
        ASSET,
        /** A file on a web server; it can be downloaded to the cache. */
        REMOTE_FILE,
        /** A file on the device. */
        LOCAL_FILE;

        public boolean isStream() {
            return this == SHOUTCAST || this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String url;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String artist;
    public final String year;

    private AudioItem(final Builder b) {
        url = b.url;
        title = b.title;
        description = b.description;
        type = b.type;
        album = b.album;
        artist = b.artist;
        year = b.year;
    }

    /**
     * The item that stands for "no item": every field is null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both are equal by value.
     */
    public static boolean isSame(final AudioItem a, final AudioItem b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Trims the URL and drops a trailing ";" (the Shoutcast "play in a browser" suffix) and a
     * trailing "/", so "http://h/;" , "http://h/" and "http://h" compare equal. Null gives "".
     */
    public static String normalizeUrl(final String aUrl) {
        if (aUrl == null) {
            return "";
        }
        String result = aUrl.trim();
        if (result.endsWith(";")) {
            result = result.substring(0, result.length() - 1);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files are downloaded to the cache; streams never end and the other kinds are
     * already on the device.
     */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * A URL is worth sharing only when others can open it, that is when it is on the network.
     */
    public boolean shouldShareUrl() {
        return type != null && type != Type.ASSET && type != Type.LOCAL_FILE;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return eq(url, other.url) && eq(title, other.title) && eq(description, other.description)
                && type == other.type && eq(album, other.album) && eq(artist, other.artist)
                && eq(year, other.year);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{url, title, description, type, album, artist, year});
    }

    private static boolean eq(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type == null ? null : type.name());
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final Builder b = new Builder();
            b.url = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            final String typeName = in.readString();
            b.type = typeName == null ? null : Type.valueOf(typeName);
            b.album = in.readString();
            b.artist = in.readString();
            b.year = in.readString();
            return b.build();
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    public static final class Builder {
        public String url;
        public String title;
        public String description;
        public Type type;
        public String album;
        public String artist;
        public String year;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
