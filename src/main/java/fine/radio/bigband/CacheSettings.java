package fine.radio.bigband;

public final class CacheSettings {

    /**
     * Audio caching is switched on in this app.
     */
    public static boolean isEnabled() {
        return true;
    }
}
