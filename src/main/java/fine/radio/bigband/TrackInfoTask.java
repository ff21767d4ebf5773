package fine.radio.bigband;

import android.os.AsyncTask;

/**
 * Loads a track's metadata in the background and hands it to the listener on the main thread.
 * A cancelled task never reaches onPostExecute, so its listener is not called.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfoLoaded(metadata);
        }
    }
}
