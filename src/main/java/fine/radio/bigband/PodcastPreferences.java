package fine.radio.bigband;

import android.content.Context;

/** Playback preferences of the app's audio screens. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The way the screen plays its tracks. Nothing in this app stores another choice, so it streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
