/*
 * Robolectric tests of the audio cache service and its map, run against a local StationServer. The
 * server serves a song and an HTML page from a temporary folder and is reached through the HTTP
 * proxy system properties. Each service test sends a cache action through onStartCommand, and
 * awaitHeard then plays the host's part: it drains the main looper and runs any IntentService the
 * cache started until the expected local broadcast arrives. Map tests build AudioCacheMap objects
 * directly, and the last two tests launch the screen through RadioHost to see how it treats its
 * own cache file.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String SONG = "http://files.example.com/files/song.mp3";
    private static final String PAGE = "http://files.example.com/files/page.html";
    private static final String CACHE = "test_cache.dat";
    /**
     * Filled with the byte 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, e.g. an action ending in
            // .broadcast.DOWNLOADED is stored as DOWNLOADED, the form awaitHeard looks for.
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private StationServer server;
    private ServiceController<AudioCacheService> cache;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // A new process: no receivers of an earlier test's services (RadioHost's are left running).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Arrays.fill(AUDIO, (byte) 7);
        File files = Files.createTempDirectory("files").toFile();
        Files.write(new File(files, "song.mp3").toPath(), AUDIO);
        Files.write(new File(files, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        server = new StationServer("bigband.example.com:8000", 128, "", 100, files).start();
        // With the JVM's HTTP proxy pointing at the local server, every plain http URL fetches
        // from it whatever its host. tearDown clears both properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Registers null under the test file name before each test, as the reload test does again
        // to leave nothing of an earlier map in memory.
        AudioCacheService.registerMap(CACHE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("fine.radio.bigband.AudioCache.broadcast." + action);
        }
        // Broadcasts sent with CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = bindNewService();
    }

    @After
    public void tearDown() {
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private ServiceController<AudioCacheService> bindNewService() {
        // The service is created and bound but never started by the system. Commands reach it
        // through direct onStartCommand calls.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controller.get().onBind(new Intent(app, AudioCacheService.class));
        return controller;
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent("fine.radio.bigband.AudioCache.action." + action, null, app, AudioCacheService.class);
        // Each command gets the next start id, so the ids rise as the system's would.
        cache.get().onStartCommand(intent.putExtra(extra, value), 0, ++startId);
    }

    /** Does the host's part until the broadcast is heard: delivers broadcasts, runs started services. */
    @SuppressWarnings("unchecked")
    private void awaitHeard(String action) throws Exception {
        // Sleeps only in rounds where no service was started, so the wait is bounded by 200 rounds
        // before the assertion reports everything heard so far.
        for (int n = 0; n < 200 && !heard.contains(action); n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // The started intent's component names the service class, which is loaded by name
                // and run synchronously through handleIntent.
                Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildIntentService(cls, next).create().handleIntent();
            } else {
                Thread.sleep(10);
            }
        }
        assertTrue(heard + " has " + action, heard.contains(action));
    }

    private void download(String url) throws Exception {
        command("DOWNLOAD", "fine.radio.bigband.extra.FROM_URI", url);
        awaitHeard("DOWNLOADED");
    }

    @Test
    public void downloadKeepsTheFileInTheCache() throws Exception {
        download(SONG);
        CacheItem item = cache.get().getItem(SONG);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.kept);
        File file = new File(cache.get().getPath(SONG));
        // The kept file sits directly in the map's directory.
        assertEquals(cache.get().cacheMap.getDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        download(SONG);
        command("DOWNLOAD", "fine.radio.bigband.extra.FROM_URI", SONG);
        awaitHeard("ALREADY_IN_CACHE");
        // The repeated request starts no downloader, and the service has left the foreground.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        command("DOWNLOAD", "fine.radio.bigband.extra.FROM_URI", PAGE);
        awaitHeard("ERROR");
        assertEquals(CacheItem.Status.ERROR, cache.get().getItem(PAGE).status);
        // The HTML answer leaves no file at the item's path.
        assertFalse(new File(cache.get().getPath(PAGE)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download(SONG);
        File file = new File(cache.get().getPath(SONG));
        command("DELETE", "fine.radio.bigband.extra.FROM_URI", SONG);
        awaitHeard("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(SONG));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        download(SONG);
        command("SAVE_CACHE", "fine.radio.bigband.extra.FILENAME", CACHE);
        awaitHeard("SAVED");
        // Destroying the service and clearing the registered map mean the LOADED state can only
        // come from the saved file.
        cache.destroy();
        // A new process: nothing of the old map is left in memory.
        AudioCacheService.registerMap(CACHE, null);
        cache = bindNewService();
        // Marks the test file as current before loading it; the next test leaves this unset.
        cache.get().currentFilename = CACHE;
        command("LOAD_CACHE", "fine.radio.bigband.extra.FILENAME", CACHE);
        awaitHeard("LOADED");
        assertTrue(cache.get().isCached(SONG));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.get().getItem(SONG).status);
    }

    @Test
    public void aLoadOfAFileThatIsNotCurrentCanBeRepeated() throws Exception {
        download(SONG);
        command("SAVE_CACHE", "fine.radio.bigband.extra.FILENAME", CACHE);
        awaitHeard("SAVED");
        // Each round must start a new AudioCacheLoader, which the loop runs by hand. If the second
        // LOAD_CACHE starts none, getNextStartedService returns null and the test fails.
        for (int n = 0; n < 2; n++) {
            command("LOAD_CACHE", "fine.radio.bigband.extra.FILENAME", CACHE);
            Intent loader = shadowOf(app).getNextStartedService();
            assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
            Robolectric.buildIntentService(AudioCacheLoader.class, loader).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        command("DOWNLOAD", "fine.radio.bigband.extra.FROM_URI", SONG);
        // The downloader is created but its download intent is not yet handled, so the cancel can
        // reach it first.
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
        Intent cancel = new Intent("fine.radio.bigband.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra("fine.radio.bigband.extra.FROM_URI", SONG).putExtra("fine.radio.bigband.extra.TIMESTAMP", System.currentTimeMillis());
        // The cancel passes through onStartCommand before handleIntent runs the download. The
        // download then meets a cancelled request, leaving the item CANCELLED with no file.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.get().getItem(SONG).status);
        assertFalse(new File(cache.get().getPath(SONG)).exists());
    }

    /**
     * Creates an empty file at a new temp path for the uri, records that path as the item's file,
     * marks it kept and returns the file.
     */
    private static File keep(AudioCacheMap map, String uri) throws Exception {
        File file = new File(map.createTempPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.putPath(uri, file.getPath());
        map.setKept(uri, true);
        return file;
    }

    @Test
    public void mergeKeepsKeptFilesAndDeletesReplacedOnes() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each deletion as the uri followed by its ok flag, so the test can
        // see exactly which files merge removed.
        AudioCacheMap mine = new AudioCacheMap((from, path, ok) -> deleted.add(from + " " + ok));
        AudioCacheMap theirs = new AudioCacheMap(null);
        keep(mine, "http://h/a.mp3");
        // The other map knows a.mp3 only as queued, without a file, so mine's kept file must
        // survive the merge.
        theirs.setStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        File replaced = keep(mine, "http://h/b.mp3");
        // Both maps keep a file for b.mp3, and the merge must take theirs and delete mine's.
        File replacing = keep(theirs, "http://h/b.mp3");
        theirs.setStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        mine.merge(theirs);
        assertTrue(mine.hasFile("http://h/a.mp3"));
        assertEquals(replacing.getPath(), mine.getFilePath("http://h/b.mp3"));
        assertFalse(replaced.exists());
        // Only the replaced b.mp3 file is deleted, reported with ok true.
        assertEquals(Arrays.asList("http://h/b.mp3 true"), deleted);
        // c.mp3, known only to the other map, is added with its queued status.
        assertEquals(CacheItem.Status.QUEUED, mine.getStatus("http://h/c.mp3"));
    }

    @Test
    public void newPathDeletesTheOldFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((from, path, ok) -> deleted.add(path));
        File old = keep(map, SONG);
        String path = map.createTempPath(SONG);
        // The new path replaces the kept one, so the old file is deleted through the listener. No
        // file exists at the new path yet, which is why hasFile is false.
        map.putPath(SONG, path);
        assertEquals(Arrays.asList(old.getPath()), deleted);
        assertFalse(map.hasFile(SONG));
        // CacheSyncTask asks by the item's file name.
        assertEquals(path, map.getFilePath(map.getItem(SONG).fileName));
        // An unknown uri gives the empty string rather than null.
        assertEquals("", map.getFilePath(PAGE));
    }

    /**
     * The screen's own cache file, which its launch merges and deletes.
     */
    private static final String MERGED = "Radio252510_cache.dat";
    /**
     * Unhosted after each test by unhost.
     */
    private final RadioHost host = new RadioHost();

    @After
    public void unhost() {
        host.unhost();
    }

    /** Saves a map holding SONG as downloaded to the screen's own cache file. */
    private File saveMerged() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(SONG, CacheItem.Status.DOWNLOADED);
        map.save(app, MERGED);
        return app.getFileStreamPath(MERGED);
    }

    private void launchScreen() throws Exception {
        host.host();
        host.launch();
    }

    @Test
    public void screenMergesItsCacheFileAndDeletesIt() throws Exception {
        File file = saveMerged();
        launchScreen();
        // Polls until the screen has merged the file and deleted it.
        host.await(() -> !file.exists());
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.get().getItem(SONG).status);
        // After the merge the service's current file is audio_cache.dat, not the screen's file.
        assertEquals("audio_cache.dat", host.cache.get().currentFilename);
    }

    @Test
    public void screenMarksAMissingCacheFileAndLoadsItNoMore() throws Exception {
        launchScreen();
        // A launch that finds no file stores notfound_ plus the file name as true in the service's
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_" + MERGED, false));
        File file = saveMerged();
        // The second launch skips the file that now exists, so the file stays and SONG remains at
        // NONE.
        host.launch();
        assertTrue(file.exists());
        assertEquals(CacheItem.Status.NONE, host.cache.get().getItem(SONG).status);
    }
}
