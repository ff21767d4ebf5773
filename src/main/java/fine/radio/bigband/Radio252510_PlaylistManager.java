/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. Each step
 * records a PlaylistManagerStatus in the status field and in private SharedPreferences, so other
 * components can poll it through getStatus and the is* helpers. Results reach listeners as local
 * broadcasts, and a successful load or expand first replaces the static currentPlaylist. EXPAND
 * works on whatever currentPlaylist holds, so it needs a prior successful load or setPlaylist, and
 * it can chain into a save of its result.
 */
package fine.radio.bigband;

import static fine.radio.bigband.PlaylistManagerStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio252510_PlaylistManager extends IntentService {
    // status keeping
    private volatile PlaylistManagerStatus status = UNKNOWN;
    /**
     * Serializer of the current load or save. It is volatile, like expander and cancelled, because
     * CANCEL and onDestroy touch these fields on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile Playlist.Serializer loader;
	private volatile Playlist.Expander expander;
    /**
     * Set only by a CANCEL intent. LOAD and EXPAND check it after their work and then report a
     * cancelled result instead of publishing one.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it speaks for this process only: true from the start of a LOAD or EXPAND until
     * just before its result or error broadcast is sent. A status stored by a process that has
     * died never sets it.
     */
    private static volatile boolean initializing;

    // singleton
    private static Playlist currentPlaylist;
    /**
     * Process-wide playlist, replaced after a successful LOAD or EXPAND or through setPlaylist.
     * The SAVE action writes whatever this returns.
     */
    static Playlist getPlaylist(){return currentPlaylist;}
    static void setPlaylist(Playlist aCurrentPlaylist){currentPlaylist = aCurrentPlaylist;}

    /**
     * Set in onCreate, before any request is handled; every result in this class goes out through
     * it as a local broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio252510_PlaylistManager() {
        super("Radio252510_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0. loadPlaylist treats an age limit of 0 or less
     * as no limit, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String aFilename) {
        final Intent loadIntent = new Intent("fine.radio.bigband.Radio252510.PlaylistManager.action.LOAD", null, context, Radio252510_PlaylistManager.class);
        loadIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", aFilename);
        loadIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Reads the status last persisted by setStatus, which may have been stored by an earlier
     * process, and returns UNKNOWN when nothing was stored. setStatus stores enum names, so
     * valueOf maps the text back to the constant.
     */
    static PlaylistManagerStatus getStatus(final ContextWrapper context){
        PlaylistManagerStatus result = UNKNOWN;

        final SharedPreferences sharedPrefs = context.getSharedPreferences("fine.radio.bigband.Radio252510.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")){
            result = PlaylistManagerStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True while a LOAD or EXPAND of this process is under way and its broadcast is still to
     * come, so a caller can wait for that broadcast instead of asking again.
     */
    static boolean isInitialized(final ContextWrapper context) {
        return initializing;
    }

    static boolean isSaved(final ContextWrapper context) {
        return getStatus(context) == SAVED;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    /**
     * EXPANDING counts both here and in isSaving, so during an expand both helpers return true.
     */
    static boolean isLoading(final ContextWrapper context){
        final PlaylistManagerStatus actualStatus = getStatus(context);
        return actualStatus == LOADING || actualStatus == EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context){
        final PlaylistManagerStatus actualStatus = getStatus(context);
        return actualStatus == SAVING || actualStatus == EXPANDING;
    }

    /**
     * Matches the start of every action and broadcast name this class uses.
     */
    public static String getPrefix() {
        return "fine.radio.bigband.Radio252510.PlaylistManager.";
    }

    /**
     * Reads aFilename through a new Serializer and returns a Playlist only when the read succeeded
     * and the stored timestamp is fresh enough. Otherwise it returns null with status NOT_FOUND,
     * ERROR_LOADING or STALE, or with the caller's status unchanged when the read was cancelled or
     * ended in the ERROR state.
     */
    private Playlist loadPlaylist(final String aFilename, final long aMaxFreshnessAgeMillis){
        Playlist result = null;
		this.loader = new Playlist.Serializer();

        if(loader != null) {
            try {
                // The clock is read before loading, so the time spent reading does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, aFilename);

                if (!loader.isCancelled() && loader.state != Playlist.Serializer.State.ERROR) {
                    // Example: a limit of 86400000 and a timestamp 3600000 ms before now give an
                    // age of 3600000, which is FRESH. An age of 90000000 would be STALE, and so
                    // would a negative age from a timestamp later than now.
                    final long ageMillis = now - loader.timestamp;
                    if (aMaxFreshnessAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= aMaxFreshnessAgeMillis)) {
						result = new Playlist(loader, this);
						setStatus(FRESH);

                        // AudioService hears about the playlist here, before onHandleIntent
                        // publishes it as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(STALE);
                    }
				}

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before the general IOException, so a missing
                // file is told apart from a failed read.
                setStatus(NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return result;
    }

	/**
	 * Writes aPlaylist to the app-private file aFilename and then sends one broadcast. On success
	 * that is PLAYLIST_SAVED with the filename. It is ERROR with status ERROR_SAVING when an
	 * argument is null or empty, or when the write, flush or close throws an IOException.
	 */
	private void savePlaylist(final Playlist aPlaylist, final String aFilename){
        try {
            if(aPlaylist == null || aFilename == null || "".equals(aFilename)) {
                setStatus(ERROR_SAVING);
                broadcastError(aFilename, null);
                return;
            }

            setStatus(SAVING);
            loader = new Playlist.Serializer(aPlaylist);
            if(loader == null){
                return;
            }

            loader.state = Playlist.Serializer.State.RUNNING;

			DataOutputStream dos = null;
			try {
                // With MODE_PRIVATE, openFileOutput replaces any earlier file of that name.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(aFilename, MODE_PRIVATE)));
                loader.write(dos);
                loader.state = Playlist.Serializer.State.DONE;

            } catch (IOException e) {
                loader.state = Playlist.Serializer.State.ERROR;
                // Rethrown after marking ERROR, so the outer catch reports ERROR_SAVING; the
                // finally block still runs first.
                throw e;

			}finally{
                // The flush has its own try so that close runs even when flush throws. An
                // IOException from either one also reaches the outer catch.
                if(dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            setStatus(SAVED);

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", aFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returning here skips the shared failure path below.
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(ERROR_SAVING);
        broadcastError(aFilename, null);
    }

    /**
     * Updates the in-memory status, which the broadcasts read, and persists its enum name. commit
     * writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistManagerStatus aStatus){
        status = aStatus;

        final SharedPreferences sharedPrefs = getSharedPreferences("fine.radio.bigband.Radio252510.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPrefs != null){
            final SharedPreferences.Editor e = sharedPrefs.edit();
            if(e != null){
                e.putString("STATUS", aStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Sends ERROR carrying the current status, so callers must set the failing status first. The
     * filename and playlist ID are added only when they are non-null. initializing is cleared
     * before sending, so a receiver that calls isInitialized already sees false.
     */
    private void broadcastError(final String aFilename, final String aPlaylistUniqueID){
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.STATUS", status.name());
        if(aFilename != null) {
            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", aFilename);
        }
        if(aPlaylistUniqueID != null) {
            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.PLAYLIST_ID", aPlaylistUniqueID);
        }
        initializing = false;
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A serializer that is still PENDING or RUNNING is marked CANCELLED, except while status is
     * SAVING, which leaves a save in progress with its state. A pending or running expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy(){
        if(status != SAVING) {
            if (loader != null) {
                if (loader.state == Playlist.Serializer.State.PENDING || loader.state == Playlist.Serializer.State.RUNNING) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. Actions other than LOAD, EXPAND and
        // SAVE, including a queued CANCEL, pass through with no effect.
        if (intent != null) {
            final String action = intent.getAction();
            if ("fine.radio.bigband.Radio252510.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);
                // Set after LOADING is stored. Every LOAD branch below clears it just before its
                // broadcast.
                initializing = true;
                final String filename = intent.getStringExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; this limit applies only when the intent has no age
                // extra.
                final long maxFreshnessAgeMillis = intent.getLongExtra("fine.radio.bigband.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxFreshnessAgeMillis);
                    // Cancellation is checked after loading. A CANCEL during the read therefore
                    // reports CANCELLED_LOADING even if a playlist came back, and currentPlaylist
                    // keeps its old value.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else{
                        if(result != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getPlaylist get the new playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            initializing = false;
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }else{
                            // No playlist came back, so the STATUS extra carries the reason:
                            // NOT_FOUND, STALE or ERROR_LOADING as set in loadPlaylist, or LOADING
                            // when the serializer ended in its ERROR state.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", filename);
                            initializing = false;
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }else{
                    // An empty or missing filename fails before any file access.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("fine.radio.bigband.Radio252510.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                initializing = true;

                // The playlist is read once into a local, so the rest of the expand works on that
                // one instance. With no playlist, the expand fails with ERROR_EXPANDING and the
                // error broadcast carries no filename or ID.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each ID names a string-array resource. The default 0 is not a valid resource
                    // ID, so callers must supply all four for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra("fine.radio.bigband.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("fine.radio.bigband.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("fine.radio.bigband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("fine.radio.bigband.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME");
                    // A missing filename still passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename)
                            && intent.getBooleanExtra("fine.radio.bigband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    final Playlist resultPlaylist;
                    if(cancelled){
                        resultPlaylist = null;

                    }else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.Expander(playlist.id, playlist.name);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander takes the source playlist's ID, name, base
                                    // path, artwork, genre and source; only the tracks come from
                                    // the resource arrays.
                                    expander.basePath = playlist.basePath;
                                    expander.artwork = playlist.artwork;
                                    expander.genre = playlist.genre;
                                    expander.source = playlist.source;
                                    resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    resultPlaylist = null;
                                }
                            } else {
                                resultPlaylist = null;
                            }
                        } else {
                            resultPlaylist = null;
                        }
                    }

                    // Checked after building, so a CANCEL before or during expansion wins and
                    // currentPlaylist stays unchanged.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (resultPlaylist != null) {
                            // Listeners see this order: status EXPANDED, then AudioService, then
                            // the new currentPlaylist with its PLAYLIST_EXPANDED broadcast. The
                            // optional save runs last and moves status on to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistManagerStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(resultPlaylist);

                            if(resultPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = resultPlaylist;
                                broadcastIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                                initializing = false;
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfter) {
                                // start saving the just expanded playlist...
                                savePlaylist(resultPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }else{
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("fine.radio.bigband.Radio252510.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME");
                // SAVE writes whatever getPlaylist holds; with no playlist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            }
        }
    }

    /**
     * CANCEL is acted on here on the main thread, because onHandleIntent would reach it only after
     * the current request finished. It sets cancelled, marks the serializer CANCELLED, cancels the
     * expander and asks the service to stop. The intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if ("fine.radio.bigband.Radio252510.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
