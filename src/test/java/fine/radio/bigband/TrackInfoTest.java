/*
 * Robolectric tests of the track info flow, in two parts. UI tests launch Radio252510 through
 * RadioHost, wait for its three station rows, long-press a row, pick "Track info" and wait for the
 * progress dialog to give way to the info dialog. Unit tests call ShoutcastInfoTask.parse directly
 * and run LocalTrackInfoTask and TrackInfoFetchTask against metadata registered on
 * ShadowMediaMetadataRetriever. The run helper and the listener share the loaded field: the task
 * sets it in its callback, and the helper reads it only after the main looper has been idled.
 */
package fine.radio.bigband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;


@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each test gets its own host, and it is unhosted after the test.
     */
    private final RadioHost host = new RadioHost();

    @After
    public void unhost() {
        host.unhost();
    }

    private Radio252510 open() throws Exception {
        host.host();
        Radio252510 screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waiting for three rows makes sure the playlist has loaded before any row is
        // long-pressed.
        host.await(() -> list.getChildCount() == 3);
        return screen;
    }

    /** Long-presses a station row and picks "Track info" from its context menu. */
    private static void trackInfo(Radio252510 screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first menu entry must be "Track info", because the click below picks index 0.
        assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
    }

    /** Waits for the track info dialog to replace the progress dialog. */
    private Dialog infoDialog() throws Exception {
        // The await passes once any dialog other than a progress dialog is the latest, which is
        // when the info dialog has replaced it.
        host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void trackInfoShowsTheStationsStatusPage() throws Exception {
        Radio252510 screen = open();
        trackInfo(screen, 0);
        // Right after the pick, a progress dialog is showing and a task is running.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNotNull(screen.currentTask);

        Dialog info = infoDialog();
        assertEquals("Big Band Radio\n\nIn the Mood", RadioHost.text(info.getWindow().getDecorView(), R.id.title_text));
        // The numbers are those of a freshly started station page: for instance
        // "0,1,0,100,0,128,..." gives 0 listeners, status 1 shown as online, peak 0, max 100, 0
        // unique and 128 kbps.
        assertEquals("Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 100\nBitrate: 128 kbps",
            RadioHost.text(info.getWindow().getDecorView(), R.id.shoutcast_text));
        // A successful status fetch leaves no bad URL recorded.
        assertNull(screen.lastBadStatusUrl);
    }

    @Test
    public void unreadableStationShowsItsEntryAndIsNotFetchedAgain() throws Exception {
        Radio252510 screen = open();
        trackInfo(screen, 1);
        View info = infoDialog().getWindow().getDecorView();
        assertEquals("Swing Street", RadioHost.text(info, R.id.title_text));
        assertEquals("Swing and jump blues", RadioHost.text(info, R.id.description_text));
        // When the status page cannot be read, the dialog falls back to the station's own title
        // and description and hides the status text.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failing status URL is remembered so the next request for it skips the fetch.
        assertEquals("http://swing.example.com:8000/", screen.lastBadStatusUrl);

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Asking again for the same row must not start a task, yet it still shows the entry's
        // dialog.
        trackInfo(screen, 1);
        assertNull(screen.currentTask);
        assertEquals("Swing Street", RadioHost.text(infoDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void anAssetsProgressBeforeThePlaylistLoadsItsInfo() throws Exception {
        host.host();
        // The first launch's expansion is not run yet.
        ActivityController<Radio252510> screen = Robolectric.buildActivity(Radio252510.class).setup();
        host.screens.add(screen);
        AudioItem.Builder asset = new AudioItem.Builder();
        asset.type = AudioItem.Type.ASSET;
        asset.url = "sounds/alarm.mp3";
        // A pending asset item stands in for state a restored activity would carry into the
        // dialog.
        screen.get().pendingTrackItem = asset.build();
        // What restoring a managed progress dialog runs.
        screen.get().showDialog(3);
        // Passing means showing dialog 3 consumed the pending item by loading its info.
        host.await(() -> screen.get().pendingTrackItem == null);
        assertNull(screen.get().pendingTrackItem);
    }

    /**
     * The listener below writes this field and run reads it, so it holds the latest task's result.
     */
    private TrackMetadata loaded;

    private final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            loaded = metadata;
        }
    };

    /** Runs the task's background work, then its onPostExecute on the main looper. */
    @SafeVarargs
    private final <P> TrackMetadata run(TrackInfoTask<P> task, P... params) throws Exception {
        // execute works in the background and get waits up to ten seconds for the result, but
        // onPostExecute is posted to the main looper, so only the idle call sets loaded.
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    @Test
    public void parseTakesFieldsInOrderAndTheRestAsTitle() {
        // The first six comma fields are read in order: current 5, status 1, peak 9, max 100,
        // unique 3, bitrate 64. The remainder "A, B,C" is kept whole as the title, commas and
        // spaces included.
        TrackMetadata metadata = ShoutcastInfoTask.parse(
            "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>5,1,9,100,3,64,A, B,C</BODY></html>");

        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(3, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B,C", metadata.getSongTitle());
    }

    @Test
    public void parseGivesEmptyForMalformedPages() {
        // Each page fails one rule: no body tag, no closing tag, no title field, or a non-numeric
        // status, and each yields the shared empty instance.
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.parse("5,1,9,100,3,64,Song"));
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.parse("<body>5,1,9,100,3,64,Song"));
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.parse("<body>5,1,9,100,3,64</body>"));
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.parse("<body>5,on,9,100,3,64,Song</body>"));
    }

    @Test
    public void localTaskReadsTheAssetsTitleAndBitrate() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        FileOutputStream data = new FileOutputStream(file);
        data.write(new byte[64]);
        data.close();
        // The descriptor covers 32 bytes starting at offset 16 of the 64-byte file. The DataSource
        // is built from the same descriptor, offset and length so the shadow returns this metadata
        // to the task.
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "In the Mood");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");

        TrackMetadata metadata = run(new LocalTrackInfoTask(listener), descriptor);

        assertEquals("In the Mood", metadata.getSongTitle());
        // The stored bitrate of 192000 becomes 192, so the task reports kbps by dividing by 1000.
        assertEquals(192, metadata.bitrate);
        file.delete();
    }

    @Test
    public void fetchTaskReadsTheRemoteFilesTitle() throws Exception {
        String url = "http://bigband.example.com/files/mood.mp3";
        // The key uses the URL plus an empty header map, and it must match the data source the
        // task sets for the metadata to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "In the Mood");

        assertEquals("In the Mood", run(new TrackInfoFetchTask(listener), url).getSongTitle());
    }

    @Test
    public void fetchTaskGivesEmptyWhenTheFileCannotBeRead() throws Exception {
        String url = "http://bigband.example.com/files/missing.mp3";
        // Registering an exception makes the retriever fail on this URL, and the task must then
        // report the empty metadata rather than throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
            new IllegalArgumentException("no such file"));

        assertSame(TrackMetadata.empty(), run(new TrackInfoFetchTask(listener), url));
    }
}
