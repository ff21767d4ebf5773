/*
 * Callback taking a from string and a CacheItem status.
 */
package fine.radio.bigband;

public interface StatusCallback {
    void onStatusChanged(String from, CacheItem.Status status);
}
