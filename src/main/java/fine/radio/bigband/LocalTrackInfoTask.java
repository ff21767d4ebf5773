/*
 * doInBackground reads the first descriptor's byte range into a retriever and reduces it to a
 * TrackMetadata through the static read. Failures never reach the listener as exceptions.
 */
package fine.radio.bigband;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's title and bitrate with MediaMetadataRetriever. The task closes the descriptor.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public LocalTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the offset and length limit the
            // retriever to the asset's own bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or extraction yields empty metadata instead of
            // failing the task.
            return TrackMetadata.empty();
        } finally {
            // The retriever is released before the descriptor is closed; an IOException from close
            // is only logged, and the result is still returned.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Title and bitrate (bits per second, shown in kbps as a Shoutcast server gives it). */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        int kbps = 0;
        if (bitrate != null) {
            try {
                // Integer division truncates: "128000" gives 128, and "96500" gives 96. A
                // non-numeric value leaves 0.
                kbps = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                kbps = 0;
            }
        }
        // Only bitrate and title come from the retriever; every other value passed is 0.
        return new TrackMetadata(0, 0, 0, 0, 0, kbps, title);
    }
}
