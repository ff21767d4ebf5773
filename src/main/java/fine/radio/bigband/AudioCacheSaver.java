package fine.radio.bigband;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file.
 */
public class AudioCacheSaver
    extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For the services started by startForegroundService. They share the id and channel of
     * AudioCacheService's download notification.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String
            filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME"),
            result = "fine.radio.bigband.AudioCacheSaver.broadcast.SAVED";

        AudioCacheMap
            map = AudioCacheService.findMap(filename);

        if (map == null) {
            // Nothing is registered under that name, so there is nothing to save.
            result = "fine.radio.bigband.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            try {
                map.save(this, filename);
            }
            catch (IOException e) {
                result = "fine.radio.bigband.AudioCacheSaver.broadcast.ERROR";
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("fine.radio.bigband.extra.FILENAME", filename));
    }
}
