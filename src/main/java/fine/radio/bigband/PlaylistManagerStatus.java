package fine.radio.bigband;

/**
 * The playlist manager's status. The manager stores the name in its shared preferences and sends
 * it in broadcasts, so names must stay stable.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    /** The file was read and is young enough. */
    FRESH,
    /** The file was read but is older than the max age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
