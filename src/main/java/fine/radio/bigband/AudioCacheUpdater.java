package fine.radio.bigband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download, KEY with its file PATH, in the cache file AUDIO_CACHE_FILENAME
 * that was current when the download began. The result carries all the request's extras.
 */
public class AudioCacheUpdater
    extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"fine.radio.bigband.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String
            filename = intent.getStringExtra("fine.radio.bigband.extra.AUDIO_CACHE_FILENAME"),
            key = intent.getStringExtra("fine.radio.bigband.extra.KEY"),
            result = "fine.radio.bigband.AudioCacheUpdater.broadcast.SAVED";

        try {
            // The registered map if there is one, else the file's, else a new one.
            AudioCacheMap
                map = AudioCacheService.findMap(filename);

            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename) : new AudioCacheMap(null);
            }

            map.putPath(key, intent.getStringExtra("fine.radio.bigband.extra.PATH"));
            map.setKept(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        }
        catch (IOException | IllegalArgumentException e) {
            result = "fine.radio.bigband.AudioCacheUpdater.broadcast.ERROR";
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent.getExtras()));
    }
}
