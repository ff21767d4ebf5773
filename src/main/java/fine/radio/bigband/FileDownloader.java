/*
 * Requests are queued and handled one at a time on the service's worker thread by onHandleIntent.
 * CANCEL requests are also seen at once on the main thread in onStartCommand, which records them
 * in the shared cancelled map. The download loop polls that map. Each download reports its stages
 * as local broadcasts: DOWNLOADING, then PROGRESS updates, then exactly one of DOWNLOADED,
 * CANCELLED or ERROR. A file that already exists without OVERWRITE gets only DOWNLOADED.
 */
package fine.radio.bigband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after another. Every broadcast carries the
 * request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT travel back with it.
 */
public class FileDownloader
    extends IntentService {

    /**
     * URL to the TIMESTAMP of its latest CANCEL. A download requested no later than that stops.
     */
    private final Map<String,Long>
        cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here on the main thread, so a CANCEL reaches the download running on the worker
        // thread. It is queued too, so the service still stops when its work is done.
        if (intent != null && "fine.radio.bigband.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP takes the current time, so it stops every request for
            // that URL that was stamped no later than now.
            cancelled.put(intent.getStringExtra("fine.radio.bigband.extra.FROM_URI"), intent.getLongExtra("fine.radio.bigband.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already recorded in onStartCommand; it reaches the queue only so the
        // service keeps its normal start and stop flow.
        if (intent == null || "fine.radio.bigband.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String
            uri = intent.getStringExtra("fine.radio.bigband.extra.FROM_URI");

        File
            file = new File(intent.getStringExtra("fine.radio.bigband.extra.TO_PATH"));

        // A request without TIMESTAMP gets 0, so any cancel recorded for its URL stops it.
        long
            timestamp = intent.getLongExtra("fine.radio.bigband.extra.TIMESTAMP", 0);

        // Without OVERWRITE, an existing file counts as done, and no connection is made.
        if (!intent.getBooleanExtra("fine.radio.bigband.extra.OVERWRITE", false) && file.exists()) {
            send(result("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADED", intent));
            return;
        }

        send(result("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADING", intent));

        HttpURLConnection
            connection = null;

        boolean
            stopped = false;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            String
                accept = intent.getStringExtra("fine.radio.bigband.extra.ACCEPT_HEADER");

            if (accept != null) {
                // This must come before getContentType below, which opens the connection and fixes
                // the request headers.
                connection.setRequestProperty("Accept", accept);
            }

            String
                type = connection.getContentType();

            ArrayList<String>
                refused = intent.getStringArrayListExtra("fine.radio.bigband.extra.UNACCEPTABLE_MIME_TYPES");

            // The type is compared lowercase and without parameters, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg"; the refused list must hold such bare lowercase types.
            // Returning here writes no file, and finally still disconnects.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                send(result("fine.radio.bigband.FileDownloader.broadcast.ERROR", intent).putExtra("fine.radio.bigband.extra.ERROR_MESSAGE", "Unacceptable content type: " + type));
                return;
            }

            // total is -1 when the server sends no length, and it is broadcast as is.
            long
                total = connection.getContentLength(),
                done = 0,
                lastProgress = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[]
                    buffer = new byte[8192];

                // Cancellation is checked before every read, so a cancel takes effect within one
                // 8192-byte buffer. stopped records whether the loop ended because of a cancel or
                // because the stream ended.
                for (int n; !(stopped = isCancelled(uri, timestamp)) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;

                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        // lastProgress starts at 0, so the first chunk always sends a PROGRESS
                        // broadcast.
                        lastProgress = System.currentTimeMillis();
                        send(result("fine.radio.bigband.FileDownloader.broadcast.PROGRESS", intent)
                            .putExtra("fine.radio.bigband.extra.PROGRESS_BYTES", done)
                            .putExtra("fine.radio.bigband.extra.TOTAL_BYTES", total));
                    }
                }
            }

            if (stopped) {
                // The partial file is deleted only after try-with-resources has closed both
                // streams.
                file.delete();
                send(result("fine.radio.bigband.FileDownloader.broadcast.CANCELLED", intent));
            }
            else {
                send(result("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADED", intent));
            }
        }
        catch (IOException e) {
            // This deletes whatever is at TO_PATH, including an earlier copy that an OVERWRITE
            // request was replacing.
            file.delete();
            send(result("fine.radio.bigband.FileDownloader.broadcast.ERROR", intent).putExtra("fine.radio.bigband.extra.ERROR_MESSAGE", e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long
            time = cancelled.get(uri);

        // Entries are never removed, so a URL stays cancelled for every request whose timestamp is
        // at or before the latest cancel. For example, after a cancel at 1000, a request stamped
        // 900 stops and one stamped 1100 runs.
        return time != null && time >= timestamp;
    }

    private static Intent result(String action, Intent request) {
        Intent
            intent = new Intent(action);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all extras lets a receiver tell downloads apart by FROM_URI or TO_PATH.
        intent.putExtras(request.getExtras());

        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
