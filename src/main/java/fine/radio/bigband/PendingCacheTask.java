/*
 * Callbacks for a cache entry's status and progress, keyed by from.
 */
package fine.radio.bigband;

public interface PendingCacheTask {
    void setStatus(String from, CacheItem.Status status);

    void setProgress(String from, int progress);
}
