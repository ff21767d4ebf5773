package fine.radio.bigband;

/**
 * One entry of an AudioCacheMap: the state of a URL's cached copy. fileName is the name of the
 * file in the map's directory; kept is true while that file is the URL's finished copy.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String
        fileName = "";

    public Status
        status = Status.NONE;

    public boolean
        kept;

    public int
        progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
