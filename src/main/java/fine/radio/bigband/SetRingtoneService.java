/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, its asset
 * folder and the sound type from the extras, then opens a stream on the item's source: an asset, a
 * URL or a device file. It inserts a media store row flagged for that type, copies the bytes into
 * the row's output stream and then makes the row the default sound of the type. It ends with one
 * local broadcast: RINGTONE_SET, or ERROR with the message of a caught IOException,
 * SecurityException or IllegalArgumentException.
 */
package fine.radio.bigband;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio, an asset of AUDIO_FOLDER, a file on a web server or a file on the
 * device, to the public folder of the RINGTONE_TYPE (a RingtoneManager.TYPE_* value) and makes it
 * the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService
    extends IntentService {

    public static final String AUDIO_ITEM = "fine.radio.bigband.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "fine.radio.bigband.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "fine.radio.bigband.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "fine.radio.bigband.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "fine.radio.bigband.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem
            item = intent.getParcelableExtra(AUDIO_ITEM);

        String
            folder = intent.getStringExtra(AUDIO_FOLDER);

        // A missing extra means TYPE_RINGTONE. Any value other than TYPE_ALARM or
        // TYPE_NOTIFICATION falls through to the ringtones folder below.
        int
            type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String
            directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;

        // Starts as the success broadcast and is replaced only in the catch block, so the single
        // send at the end covers both outcomes.
        Intent
            result = new Intent(RINGTONE_SET);

        // Assets are opened relative to the playlist folder when one is set.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url) : item.type == AudioItem.Type.REMOTE_FILE ? new URL(item.url).openStream() : new FileInputStream(item.url)) {
            // The target name is the last segment of the item's url, e.g. a url ending in
            // /files/song.mp3 gives song.mp3 inside the type's public folder.
            File
                file = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.url).getName());

            ContentValues
                values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag that matches the type is set true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // From Android Q the media store makes the file in the folder; before, it is told the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else {
                // Before Q the row names the file by its absolute path, so the folder has to exist
                // first.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }

            Uri
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // The inner try closes the output stream before the default is set, so the setting
            // points at a finished copy.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[]
                    buffer = new byte[8192];

                // Copies in 8192-byte chunks until the input stream is exhausted.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | SecurityException | IllegalArgumentException e) {
            // The message goes under the fine.radio.bigband.extra.ERROR_MESSAGE key and replaces
            // the success intent.
            result = new Intent(ERROR).putExtra("fine.radio.bigband.extra.ERROR_MESSAGE", e.getMessage());
        }

        // Because the intent carries CATEGORY_DEFAULT, only receivers whose filter lists that
        // category hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
