package fine.radio.bigband;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as started intents
 * (START, PLAY, PAUSE, STOP, PREV, NEXT); every change is broadcast locally for the screen.
 */
public class AudioService
	extends Service
	implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	public enum State
	{
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	private static final String ACTION_START = "fine.radio.bigband.audio.action.START";
	private static final String ACTION_PLAY = "fine.radio.bigband.audio.action.PLAY";
	private static final String ACTION_PAUSE = "fine.radio.bigband.audio.action.PAUSE";
	private static final String ACTION_STOP = "fine.radio.bigband.audio.action.STOP";
	private static final String ACTION_PREV = "fine.radio.bigband.audio.action.PREV";
	private static final String ACTION_NEXT = "fine.radio.bigband.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "fine.radio.bigband.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "fine.radio.bigband.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "fine.radio.bigband.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "fine.radio.bigband.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The running service, so the playlist manager's static calls can reach it. Set in onCreate,
	 * cleared in onDestroy; read on the main thread only.
	 */
	private static AudioService runningService;

	public int playerType;

	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private LocalBroadcastManager broadcaster;
	private boolean autoStart;

	/** A PLAY for a playlist the service lacks waits here until that playlist is handed over. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	public static void onPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * The playlist manager calls from its worker thread, so the playlist is passed to the main
	 * thread before the service looks at it.
	 */
	private static void handOver(final Playlist loaded)
	{
		if (loaded == null)
		{
			return;
		}

		new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public final void run()
				{
					AudioService service = runningService;
					if ((service != null) && (service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.id))
					{
						int trackIndex = service.pendingTrackIndex;
						service.pendingPlaylistId = null;
						service.pendingTrackIndex = -1;
						service.setPlaylist(loaded);
						service.play(trackIndex);
					}
				}
			});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (runningService == this)
		{
			runningService = null;
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_START.equals(action))
		{
			// Only with auto start does START begin the playlist's current track.
			if (autoStart && (state == State.Stopped) && (playlist != null))
			{
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PLAY.equals(action))
		{
			onPlayCommand(intent);
		}
		else if (ACTION_PAUSE.equals(action))
		{
			if (state == State.Playing)
			{
				mediaPlayer.pause();
				setState(State.Paused);
			}
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREV.equals(action))
		{
			// At either end of the list (-1) the current track goes on.
			int trackIndex = (playlist != null) ? playlist.previous() : -1;
			if (trackIndex != -1)
			{
				play(trackIndex);
			}
		}
		else if (ACTION_NEXT.equals(action))
		{
			int trackIndex = (playlist != null) ? playlist.next(Playlist.Advance.MANUAL) : -1;
			if (trackIndex != -1)
			{
				play(trackIndex);
			}
		}

		return START_NOT_STICKY;
	}

	private void onPlayCommand(Intent intent)
	{
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// The screen's Play sends the playlist's current index, -1 before any track was chosen:
		// the first track then plays.
		if ((trackIndex == -1) && (playlist != null))
		{
			trackIndex = 0;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		// A PLAY from outside the screen names its playlist. When the service holds another one,
		// the playlist is loaded first and the track plays once it is handed over.
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null)
			{
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
					pendingTrackIndex = -1;
				}
			}

			return;
		}

		// The paused track resumes where it stopped; any other track starts from the beginning.
		if ((state == State.Paused) && (playlist != null) && playlist.isValidIndex(trackIndex)
			&& AudioItem.isSame(playlist.getTrack(trackIndex), currentItem))
		{
			mediaPlayer.start();
			setState(State.Playing);
			return;
		}

		play(trackIndex);
	}

	/**
	 * Starts the playlist's track at trackIndex, or stops when there is none there (-1 at the
	 * end of the list).
	 */
	private void play(int trackIndex)
	{
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
		{
			stop();
			return;
		}

		releasePlayer();
		AudioItem item = playlist.getTrack(trackIndex);
		playlist.setCurrentIndex(trackIndex);
		currentItem = item;

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// An asset is opened from the playlist's folder.
				String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.url : item.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
			{
				// A stream, or a file, by its URL.
				mediaPlayer.setDataSource(item.url);
			}
		}
		catch (IOException e)
		{
			failed();
			return;
		}

		Intent trackIntent = new Intent("fine.radio.bigband.broadcast.TRACK_CHANGED");
		trackIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		send(trackIntent);

		Intent textIntent = new Intent("fine.radio.bigband.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("fine.radio.bigband.extra.NOW_PLAYING_TEXT", getNowPlayingText());
		send(textIntent);

		setState(State.Preparing);
		mediaPlayer.prepareAsync();
	}

	private void stop()
	{
		releasePlayer();
		setState(State.Stopped);
		stopSelf();
	}

	/**
	 * Stopped first, then the message: the screen clears its title on Stopped and shows the
	 * message in its place.
	 */
	private void failed()
	{
		releasePlayer();
		setState(State.Stopped);

		Intent errorIntent = new Intent("fine.radio.bigband.broadcast.ERROR");
		errorIntent.putExtra("fine.radio.bigband.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track));
		send(errorIntent);
	}

	private void releasePlayer()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void setState(State newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.state = newState;
		}

		Intent stateIntent = new Intent("fine.radio.bigband.broadcast.STATE_CHANGED");
		stateIntent.putExtra("fine.radio.bigband.extra.STATE", newState.name());
		stateIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(stateIntent);
	}

	private void send(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(State.Playing);
	}

	/**
	 * The playlist picks the next track by its repeat and shuffle modes; -1 means none, and
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		play((playlist != null) ? playlist.next(Playlist.Advance.AUTOMATIC) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		failed();
		return true;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPrevAction()
	{
		return ACTION_PREV;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public State getState()
	{
		return state;
	}

	/** The position in milliseconds, or -1 when no track is prepared. */
	public int getPosition()
	{
		if ((mediaPlayer != null) && ((state == State.Playing) || (state == State.Paused)))
		{
			return mediaPlayer.getCurrentPosition();
		}

		return -1;
	}

	public boolean isStarted()
	{
		return state != State.Stopped;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isStreaming()
	{
		return (currentItem != null) && currentItem.type.isStream();
	}

	public String getNowPlayingText()
	{
		if ((currentItem != null) && (currentItem.title != null) && (currentItem.title.length() > 0))
		{
			return currentItem.title;
		}

		return getString(R.string.no_track);
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist.Mode getPlaylistMode()
	{
		return (playlist != null) ? playlist.mode : Playlist.Mode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	/** Takes the current track back to its beginning. */
	public void resetPlayback()
	{
		if ((mediaPlayer != null) && ((state == State.Playing) || (state == State.Paused)))
		{
			mediaPlayer.seekTo(0);
			Intent positionIntent = new Intent("fine.radio.bigband.broadcast.POSITION_CHANGED");
			positionIntent.putExtra("fine.radio.bigband.extra.SEEK_POSITION", 0);
			send(positionIntent);
		}
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}
}
