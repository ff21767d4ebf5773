/*
 * Reads the metadata of the first URL by pointing a MediaMetadataRetriever at it with empty
 * headers and passing it to LocalTrackInfoTask.read. Any runtime failure gives empty(), and the
 * finally block releases the retriever whether reading succeeded or not.
 */
package fine.radio.bigband;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's title and bitrate with MediaMetadataRetriever.
 */
public class TrackInfoFetchTask extends TrackInfoTask<String> {

    public TrackInfoFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return LocalTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
