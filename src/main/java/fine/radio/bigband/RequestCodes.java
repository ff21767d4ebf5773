package fine.radio.bigband;

/** Hands out request codes, so that no two PendingIntents of the app share one. */
public final class RequestCodes {

    private static int lastCode = 0;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
