package fine.radio.bigband;

public final class ConnectivitySettings {

    /**
     * Downloads are not restricted to any kind of connection in this app.
     */
    public static boolean isDownloadAllowed() {
        return true;
    }
}
