/*
 * Robolectric tests that start SetRingtoneService with an audio item, a folder and a ringtone
 * type, catch the single local broadcast it answers with, and then check what the media store
 * holds. setAsSound listens for both the RINGTONE_SET and ERROR actions, runs the service's work
 * synchronously, and drains the main looper so the broadcast is delivered. The success tests then
 * open the default alarm URI and compare its bytes with the source audio. The remote test routes
 * the JVM's HTTP proxy to a local StationServer so the example host name reaches it.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The results list belongs to this test instance, and JUnit 4 makes a new instance for each
     * test, so every test starts with it empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> results = new ArrayList<>();

    /** Sets the item as the given sound the way Radio252510.setItemAsSound starts the service. */
    private Intent setAsSound(AudioItem.Type itemType, String folder, String url, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A broadcast that carries the default category still matches; one with no categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioItem.Builder item = new AudioItem.Builder();
        item.url = url;
        item.title = "Alarm";
        item.type = itemType;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item.build());
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work on the test thread, so it has finished before the
        // next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager hands deliveries to a main-looper handler, so results stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from catching broadcasts sent during later calls.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one reply is required: a missing reply or a duplicate fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void assetBecomesTheDefaultAlarm() throws Exception {
        Intent result = setAsSound(AudioItem.Type.ASSET, "sounds", "alarm.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        // The expected bytes are the asset at folder + "/" + url, read straight from the app's
        // assets.
        byte[] audio = app.getAssets().open("sounds/alarm.mp3").readAllBytes();
        // The media store holds the copy in the public Alarms folder, and it is the default alarm.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (Cursor row = app.getContentResolver().query(alarm, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(Environment.DIRECTORY_ALARMS, row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    @Test
    public void remoteFileBecomesTheDefaultAlarm() throws Exception {
        // Only the served file's name matters, because the /files/ route answers under any host
        // name, here files.example.com.
        File files = Files.createTempDirectory("files").toFile();
        byte[] audio = "bell audio".getBytes("UTF-8");
        Files.write(new File(files, "bell.mp3").toPath(), audio);
        StationServer server = new StationServer("bigband.example.com:8000", 128, "", 100, files).start();
        // HTTP requests that honor these JVM proxy properties go to the local server in proxy
        // form, and it reads the host from the absolute URL.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        try {
            Intent result = setAsSound(AudioItem.Type.REMOTE_FILE, null, "http://files.example.com/files/bell.mp3", RingtoneManager.TYPE_ALARM);
            assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    @Test
    public void missingAssetIsAnError() {
        Intent result = setAsSound(AudioItem.Type.ASSET, "sounds", "missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // A failed copy still sends exactly one broadcast, and that broadcast must explain itself
        // with a message extra.
        assertNotNull(result.getStringExtra("fine.radio.bigband.extra.ERROR_MESSAGE"));
    }
}
