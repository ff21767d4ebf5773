/*
 * Reads a saved cache map from the app's private files on the service's worker thread, registers
 * it with AudioCacheService, then sends a local broadcast of LOADED, FILE_NOT_FOUND or ERROR that
 * echoes FILENAME and MERGE_AND_DELETE so the receiver knows which map and request it answers.
 */
package fine.radio.bigband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the map file FILENAME and registers the map under that name
 * (AudioCacheService.registerMap). MERGE_AND_DELETE is passed back with the result.
 */
public class AudioCacheLoader
    extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String
            filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME"),
            result = "fine.radio.bigband.AudioCacheLoader.broadcast.LOADED";

        // A missing file is reported as FILE_NOT_FOUND rather than read.
        if (!getFileStreamPath(filename).exists()) {
            result = "fine.radio.bigband.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            }
            catch (IOException | IllegalArgumentException e) {
                result = "fine.radio.bigband.AudioCacheLoader.broadcast.ERROR";
            }
        }

        // MERGE_AND_DELETE comes back false when the request did not set it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("fine.radio.bigband.extra.FILENAME", filename)
            .putExtra("fine.radio.bigband.extra.MERGE_AND_DELETE", intent.getBooleanExtra("fine.radio.bigband.extra.MERGE_AND_DELETE", false)));
    }
}
