/*
 * Drives a radio-station playlist screen. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and turns button, row and menu actions into intents
 * started on AudioService. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers. onStop saves an expandable playlist if needed, cancels the cache sync
 * task, then unbinds and unregisters, so service broadcasts reach the screen only between those
 * two calls. Playback state comes back through AudioServiceReceiver and a self-reposting progress
 * runnable. Playlist loads and expansions arrive through PlaylistManagerReceiver. The track
 * context menu leads into a permission flow for ringtones, share text, cache downloads and a
 * track-info dialog filled by background tasks.
 */
package fine.radio.bigband;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control bar and as the adapter's track-select and
 * context-menu listener, so taps on rows and buttons end up in playTrack, onClick or
 * onContextItemSelected. The playlist field is this screen's copy. When it matches the service's
 * playlist (isPlaylistActive), the two count as active, and service state drives the play/pause
 * buttons, the title and the time text.
 */
public class Radio252510
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.TrackSelectListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Cache map file name selected in AudioCacheService when the cache connection comes up. If the
	 * service already holds a map under a different non-empty name, that map is registered and
	 * saved under its old name before the switch.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Ids passed to showDialog, built in onCreateDialog and filled in onPrepareDialog. Preparing
	 * PROGRESS_DIALOG starts a metadata task whose result replaces it with TRACK_INFO_DIALOG
	 * through showTrackInfo.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last swatch color from onToolbarSwatchReady; it is used as the background of the inflated
	 * control bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" and compared with the
	 * no_track string, which decides whether Stopped or text-change broadcasts blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from onServiceConnected of the cache connection until onStop unbinds or the service
	 * disconnects; onStart binds only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Started on every cache connection and cancelled in onStop, so its onPostExecute does not
	 * redraw a stopped screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog. showTrackInfo writes these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog draws them. trackInfoScrollY
	 * restores the description's scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before PROGRESS_DIALOG is shown and cleared
	 * once a result or error is shown or the dialog is cancelled. It is saved as
	 * "GettingTrackInfo", so a recreated screen reopens the fetch and loads the playlist with a
	 * zero max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task. The progress dialog's cancel and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask currentTask;
	/**
	 * Stream url whose status lookup last returned no metadata; isNewStatusUrl skips a new lookup
	 * for it. It is declared volatile, so a write from any thread is seen by later reads.
	 */
	volatile String lastBadStatusUrl;

	/**
	 * Result of Playlist.isExpandable, kept across recreation. When true, onCreate loads the saved
	 * JSON, onStop saves the playlist if the manager has not, and onRestart reloads or re-expands
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the service and playlist are both ready. onCreate clears
	 * it, and every path that consumes an auto-play request clears it too.
	 */
	private boolean autoPlayOnLoad;
	private boolean activityRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only while the refresh action is in the menu. progressRunning records
	 * a refresh spinner asked for before that item existed, and onCreateOptionsMenu starts it.
	 * refreshNeeded decides whether the refresh item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressRunning;
	private boolean refreshNeeded;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel clear
	 * it, and onCreate reads it to choose a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PendingCacheTask pendingCacheTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate stores the id from AppInfo.getAppNameResId.
	 */
	int appNameResId = -1;
	/**
	 * Both are -1 when no ringtone flow is pending. Together they carry the chosen sound type (1,
	 * 2 or 3) and track index through the permission and write-settings round trips.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast created lazily by showToast and reused with new text for each message.
	 */
	private Toast toast = null;
	/**
	 * Default tint for the control icons and texts until applyToolbarColor derives one from the
	 * toolbar theme or the swatch title color; accentColor follows it.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
	 * bind still in progress is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	/**
	 * Visibility the blink runnable applies next; it flips on each run.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed,
	 * then reset to -1, by the first of onServiceConnected or refreshTrackList that finds both a
	 * playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. onStart binds it, playTrack binds it again when no connection
	 * exists yet, and onStop unbinds it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
		{
			// Pulls the service out of LocalBinder's reference, refreshes the now-playing area and
			// starts blinking if the service is paused on this playlist. The playlists are then
			// reconciled. A non-empty matching service playlist replaces the local one, so both
			// share one object and the adapter shows it. An empty or missing one is replaced by
			// the local playlist. A non-empty playlist that does not match is left alone. Finally
			// a pending auto-play track, or track 0 for autoPlayOnLoad, is started.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
				serviceBound = true;
				updateNowPlaying();
				if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.State.Paused))
				{
					startBlinking();
				}

				if ((playlist != null) && (audioService != null))
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
					{
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;
							// Every request this screen sends to AudioService uses this same
							// player type value, 3.
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// Returns after the explicit track so autoPlayOnLoad cannot also start track
					// 0.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayOnLoad = false;
						return;
					}

					if (autoPlayOnLoad)
					{
						playTrack(0);
						autoPlayOnLoad = false;
					}
				}
			}

			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it.
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			// Puts this screen's cache map file into the cache service. It may start a loader that
			// merges a second file, then launches CacheSyncTask to reconcile cache records with
			// disk and playback.
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
				cacheBound = true;

				AudioCacheService cacheService = audioCacheService;

				if (AUDIO_CACHE_FILENAME.length() > 0)
				{
					// With a map loaded under another non-empty name, that map is registered and
					// saved under its old name before selectFile switches with false. With no name
					// it switches with true. With no map loaded it selects with false. If the
					// current name already equals this one, nothing changes.
					if (cacheService.cacheMap != null)
					{
						if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename))
						{
							if ((cacheService.currentFilename != null) && (cacheService.currentFilename.length() > 0))
							{
								AudioCacheService.registerMap(cacheService.currentFilename, cacheService.cacheMap);
								cacheService.saveCache(cacheService.currentFilename);
								cacheService.selectFile(AUDIO_CACHE_FILENAME, false);
							}
							else
							{
								cacheService.selectFile(AUDIO_CACHE_FILENAME, true);
							}
						}
					}
					else
					{
						cacheService.selectFile(AUDIO_CACHE_FILENAME, false);
					}
				}

				cacheService = audioCacheService;
				String cacheFilename = "Radio252510_cache.dat";
				if (cacheFilename.length() > 0)
				{
					boolean downloaded = false;
					if (cacheFilename.length() > 0)
					{
						// A stored "notfound_" + name flag that is true in the AudioCacheService
						// preferences skips the loader. Otherwise AudioCacheLoader is started with
						// MERGE_AND_DELETE, unless that file is already the service's current
						// file.
						SharedPreferences sharedPrefs = cacheService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
						if (sharedPrefs != null)
						{
							downloaded = sharedPrefs.getBoolean("notfound_" + cacheFilename, false);
						}
					}

					if (!downloaded)
					{
						if (!cacheFilename.equals(cacheService.currentFilename))
						{
							Intent loadCacheIntent = new Intent(cacheService, AudioCacheLoader.class);
							loadCacheIntent.putExtra("fine.radio.bigband.extra.FILENAME", cacheFilename);
							loadCacheIntent.putExtra("fine.radio.bigband.extra.MERGE_AND_DELETE", true);
							cacheService.startService(loadCacheIntent);
						}
					}
				}

				cacheSyncTask = new CacheSyncTask(Radio252510.this);
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				pendingCacheTask = null;
			}
		};

	/**
	 * Each run flips the time view between visible and invisible. startBlinking posts the runnable
	 * on the controller's handler after its interval, and stopBlinking removes it and leaves the
	 * view visible.
	 */
	private final BlinkController blinkController = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Reads the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself after pause or stop. A position of -1 shows "0:00", and
	 * with a seek bar present the -1 is still passed to setProgress. The repost goes through the
	 * seek bar when it exists, otherwise through timeCurrentView.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				AudioService audioService = Radio252510.this.audioService;
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							seekBar.setProgress(seekPosition);
							setTimeText(TimeFormat.format(seekPosition));
						}
						else
						{
							seekBar.setProgress(seekPosition);
							setTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
					else
					{
						int seekPosition = audioService.getPosition();
						if (seekPosition != -1)
						{
							setTimeText(TimeFormat.format(seekPosition));
						}
						else
						{
							setTimeText("0:00");
						}

						if (audioService.isPlaying())
						{
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Builds the share text. A titled item becomes the title plus the non-empty album, artist and
	 * year in parentheses, joined by ", ". For example, title "Song" with artist "Band" and year
	 * "1950" gives "Song (Band, 1950)", and a title alone stays "Song". The url is appended after
	 * a space when shouldShareUrl says so. An untitled item uses its url. A null item, or one
	 * without title or url, formats listening_to with an empty argument.
	 */
	private String buildTrackLabel(AudioItem trackItem)
	{
		String nowPlayingText = "";
		if (trackItem != null)
		{
			String title = trackItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean displayAlbum = ((album != null) && (album.length() > 0));
				boolean displayArtist = ((artist != null) && (artist.length() > 0));
				boolean displayYear = ((year != null) && (year.length() > 0));

				if (displayAlbum || displayArtist || displayYear)
				{
					title = title + " (";
					if (displayAlbum)
					{
						title = title + album;
						if (displayArtist)
						{
							title = title + ", " + artist;
						}

						if (displayYear)
						{
							title = title + ", " + year;
						}
					}
					else
					{
						if (displayArtist)
						{
							title = title + artist;
							if (displayYear)
							{
								title = title + ", " + year;
							}
						}
						else
						{
							if (displayYear)
							{
								title = title + year;
							}
						}
					}

					title = title + ")";
				}

				nowPlayingText = title;
				if (trackItem.shouldShareUrl())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}

					nowPlayingText = nowPlayingText + trackItem.url;
				}
			}
			else
			{
				String url = trackItem.url;
				if ((url != null) && (url.length() > 0))
				{
					nowPlayingText = trackItem.url;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * code (1 ringtone, 2 notification, 3 alarm) is also the permission request code that
	 * onRequestPermissionsResult switches on. pendingRingtoneTrack holds the track index until the
	 * flow finishes or is abandoned.
	 */
	private void requestRingtoneSave(int code, int trackIndex)
	{
		permissionRequestCode = code;
		pendingRingtoneTrack = trackIndex;

		// If storage permission is already granted, the sound is set at once and the pending state
		// cleared. Otherwise the system request is made directly, or from the rationale dialog
		// when the platform asks for one. The answer then lands in onRequestPermissionsResult
		// under the same code, which clears the state afterwards.
		int resultCode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (resultCode != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// The negative button shares this listener, so declining reaches the
							// default branch and abandons the pending track, just as cancelling
							// the dialog does.
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Radio252510.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
									break;
								}

								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									permissionRequestCode = -1;
									pendingRingtoneTrack = -1;
									break;
								}
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingRingtoneTrack = -1;
						}
					};

				showPermissionDialog(message, positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
			}
		}
		else
		{
			// The three codes map to ringtone, notification and alarm; any other code sets nothing
			// but still clears the pending state.
			switch (code)
			{
				case 1:
				{
					setItemAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setItemAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setItemAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			permissionRequestCode = -1;
			pendingRingtoneTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The
	 * outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("fine.radio.bigband.Radio252510.PlaylistManager.action.LOAD", null, this, Radio252510_PlaylistManager.class);
		loadIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", "Radio252510_playlist.json");
		loadIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Reached from the metadata listeners and from the error paths of onPrepareDialog. The task
	 * fields are cleared at once, while the dialog work is posted to the handler created with the
	 * activity. That work removes the progress dialog, fills the info fields, sets
	 * showingTrackInfo and shows TRACK_INFO_DIALOG. Artist, album and year are set to empty here
	 * whatever the metadata holds.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(PROGRESS_DIALOG);
						// Compared by reference with TrackMetadata.empty(), the value passed when
						// a lookup is skipped or fails. Real metadata puts its song title two line
						// breaks below the item title and builds the status, listener and bitrate
						// block. Otherwise only the item title is shown.
						if ((metadata != null) && (metadata != TrackMetadata.empty()))
						{
							String separator = System.getProperty("line.separator");
							trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + separator + separator + metadata.getSongTitle() : item.title;
							StringBuilder sb = new StringBuilder();
							// A nonzero metadata status is shown as online and zero as offline.
							if (metadata.status != 0)
							{
								sb.append(getString(R.string.metadata_status_online)).append(separator);
							}
							else
							{
								sb.append(getString(R.string.metadata_status_offline)).append(separator);
							}

							sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator);
							sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator);
							sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator);
							sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
							trackInfoShoutcast = sb.toString();
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists, which may be the same object,
	 * and stores its name as PLAYLIST_MODE in the player preferences. toastText is shown only when
	 * non-empty, so the options-menu paths pass null and stay silent.
	 */
	private void setShuffleMode(Playlist.Mode shuffleMode, String toastText)
	{
		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null)
		{
			currentPlaylist.mode = shuffleMode;
		}

		Playlist servicePlaylist = null;
		AudioService audioService = this.audioService;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.mode = shuffleMode;
		}

		SharedPreferences sharedPrefs = getPlayerPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Like setShuffleMode, but the service gets the mode through setRepeatMode and it is stored as
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		AudioService audioService = this.audioService;
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPrefs = getPlayerPrefs();
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * The positive listener also serves the negative button, so it must tell the buttons apart by
	 * the "which" value. The cancel listener covers back-press or outside-touch dismissal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener);
		// Negative button uses the system "Cancel" text and the same listener
		builder.setNegativeButton(android.R.string.cancel, positiveListener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows and play hides only when the service is playing this screen's
	 * playlist; every other case shows play. Missing buttons are looked up again on each call.
	 */
	private void updatePlayControls(boolean playing)
	{
		boolean showPauseButton = playing && isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for null and for the url that last failed to give metadata. A station whose
	 * status page failed once is therefore not queried again until a different station fails.
	 */
	private boolean isNewStatusUrl(final String url)
	{
		return (url != null) && !url.equals(lastBadStatusUrl);
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package with request code 50. onActivityResult then resumes through requestRingtoneSave
	 * if writing is now allowed, or clears the pending state if it is not.
	 */
	private void requestWriteSettings(int code, int trackIndex)
	{
		permissionRequestCode = code;
		pendingRingtoneTrack = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:fine.radio.bigband"));
							startActivityForResult(intent, 50);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							permissionRequestCode = -1;
							pendingRingtoneTrack = -1;
							break;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingRingtoneTrack = -1;
				}
			};

		showPermissionDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place in it. If
	 * the service's playlist differs from the local one (the same object counts as equal,
	 * otherwise ten fields are compared) and does not match the loaded one, the method returns
	 * without changing anything. With no service playlist at all, the loaded one is installed
	 * directly.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		if ((audioService != null) && (loadedPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				Playlist currentPlaylist = playlist;
				boolean samePlaylist = true;
				if (currentPlaylist != servicePlaylist)
				{
					// Compare the playlists field by field
					if (currentPlaylist != null)
					{
						if (!ObjectUtils.equal(servicePlaylist.source, currentPlaylist.source)
							|| !ObjectUtils.equal(servicePlaylist.id, currentPlaylist.id)
							|| !ObjectUtils.equal(servicePlaylist.ordering, currentPlaylist.ordering)
							|| !ObjectUtils.equal(servicePlaylist.folder, currentPlaylist.folder)
							|| !ObjectUtils.equal(servicePlaylist.mode, currentPlaylist.mode)
							|| !ObjectUtils.equal(servicePlaylist.timestamp, currentPlaylist.timestamp)
							|| !ObjectUtils.equal(servicePlaylist.repeatMode, currentPlaylist.repeatMode)
							|| !ObjectUtils.equal(servicePlaylist.options, currentPlaylist.options)
							|| !ObjectUtils.equal(servicePlaylist.tracks, currentPlaylist.tracks)
							|| !ObjectUtils.equal(servicePlaylist.name, currentPlaylist.name))
						{
							samePlaylist = false;
						}
					}
					else
					{
						samePlaylist = false;
					}
				}

				if (!samePlaylist)
				{
					if (!servicePlaylist.matches(loadedPlaylist))
					{
						return;
					}

					// Find the service's current track in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					findIndex:
					{
						if ((index == -1) || !AudioItem.isSame(servicePlaylist.getTrack(index), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								findItem:
								{
									if ((loadedPlaylist.tracks != null) && (currentItem != null))
									{
										int size = loadedPlaylist.tracks.size();
										for (index = 0; index < size; index++)
										{
											if (currentItem.equals(loadedPlaylist.tracks.get(index)))
											{
												break findItem;
											}
										}
									}

									index = -1;
								}

								if (index == -1)
								{
									String url = currentItem.url;
									if ((loadedPlaylist.tracks != null) && (url != null))
									{
										int size = loadedPlaylist.tracks.size();
										for (int n = 0; n < size; n++)
										{
											if (url.equalsIgnoreCase(loadedPlaylist.tracks.get(n).url))
											{
												index = n;
												break findIndex;
											}
										}

										index = -1;
									}
									else
									{
										index = -1;
									}
								}
							}
							else
							{
								index = -1;
							}
						}
					}

					// -1 or an out-of-range index leaves the loaded playlist's own current index
					// untouched.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state onto the loaded playlist before it replaces
				// the service's.
				loadedPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null text shows nothing. The single Toast instance is reused with new text.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no title color was given. The tint is then taken from the toolbar
	 * theme's text color, and if that theme attribute is missing tintColor keeps its earlier value
	 * (initially 0xDFFFFFFF). accentColor comes from the theme with the tint as fallback. The tint
	 * goes onto the play, pause and stop icons with an SRC_IN filter and onto the title and time
	 * texts.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarTheme));
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		accentColor = tintColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, toolbarTheme), tintColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(tintColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order, and each failure shows a long toast and stops: external storage not
	 * mounted, no playlist, an invalid index or null item, a live stream, and, for ringtones only,
	 * a device without telephony. Notification and alarm sounds pass on a device without a phone.
	 * The copy itself is done by SetRingtoneService, which gets the item, the playlist folder and
	 * the sound type.
	 */
	private void setItemAsSound(int trackIndex, int soundType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String typeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		Playlist currentPlaylist = playlist;
		if (currentPlaylist != null)
		{
			AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getTrack(trackIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.type.isStream())
				{
					String typeName = getSoundTypeName(soundType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneCapable())
				{
					if (soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent svcIntent = new Intent(this, SetRingtoneService.class);
				svcIntent.putExtra("fine.radio.bigband.SetRingtoneService.AUDIO_ITEM", audioItem);
				svcIntent.putExtra("fine.radio.bigband.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				svcIntent.putExtra("fine.radio.bigband.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(svcIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily; with no such view the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the local current index, then reads the item through the adapter's playlist. If that
	 * item and the service both exist, it installs the local playlist and starts the play action
	 * with TRACK_INDEX. trackTitleView is nulled so that updateNowPlaying fetches fresh
	 * now-playing text. If no connection exists yet, the same intent is bound and the refresh
	 * waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? ((adapter.playlist != null) ? adapter.playlist.getTrack(trackIndex) : null) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("fine.radio.bigband.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	/**
	 * Records the text in statusText even when no title view exists, so it survives recreation.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the RingtoneManager types 1 to 3 to label strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int type = R.string.ringtone;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				type = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				type = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				type = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(type);
	}

	private static String analyticsEventName()
	{
		return "radio_event";
	}

	/**
	 * Starts a fresh build. A playlist with this screen's source and id, automatic ordering, the
	 * current mode and repeat off is handed to the manager statically, along with the four
	 * string-array resource ids. The manager is asked to expand and then save it to the JSON file.
	 * The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner
	 * runs until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("fine.radio.bigband.Radio252510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio252510_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.source = "Radio252510/" + "radio_playlist_913891_137436_252510";
		playlistBuilder.ordering = Playlist.Ordering.AUTOMATIC;
		playlistBuilder.mode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();

		Radio252510_PlaylistManager.setPlaylist(playlistBuilder.build());

		expandIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILES_RES_ID", R.array.Radio252510_track_files);
		expandIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio252510_track_titles);
		expandIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio252510_track_descriptions);
		expandIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio252510_track_types);
		expandIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", "Radio252510_playlist.json");
		expandIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and later swaps its playlist, then scrolls to the saved
	 * "listIndex". An auto-play request plays only when the service is stopped, or paused on
	 * another playlist, so playback already running is not interrupted. The request is cleared
	 * either way.
	 */
	private void refreshTrackList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean activePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayOnLoad = false;
			}
			else if (autoPlayOnLoad)
			{
				boolean activePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist))
				{
					playTrack(0);
				}

				autoPlayOnLoad = false;
			}
		}
	}

	/**
	 * Private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("fine.radio.bigband.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Mode lookup order: the local playlist, then the service's playlist, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.Mode getPlaylistMode()
	{
		if (playlist != null)
		{
			return playlist.mode;
		}

		if (audioService != null)
		{
			return audioService.getPlaylistMode();
		}

		return Playlist.Mode.SEQUENTIAL;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, for refreshTrackList to scroll back
	 * to. With a playlist present it also writes its state name and current index. It runs on
	 * pause and before a manual refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					Playlist currentPlaylist = playlist;
					if (currentPlaylist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist matches this screen's.
	 */
	private boolean isPlaylistActive()
	{
		Playlist currentPlaylist = playlist;
		return (audioService != null) && (currentPlaylist != null) && currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Without a time view the blink callback is left in place and the running flag is not cleared.
	 */
	private void stopBlinking()
	{
		if ((blinkController != null) && (timeCurrentView != null))
		{
			blinkController.handler.removeCallbacks(blinkController.runnable);
			blinkController.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tMgr == null) || (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * With no refresh item yet, progressRunning is left true, so onCreateOptionsMenu starts the
	 * spinner later. With the item present, its action view becomes the spinner layout and the
	 * flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		boolean activate = true;
		if (refreshMenuItem != null)
		{
			activate = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}

		progressRunning = activate;
	}

	/**
	 * Finds the seek bar again after onStop has nulled it, and zeroes the bar and the time text.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressRunning = false;
	}

	/**
	 * Does nothing unless the service plays this screen's playlist. The title is fetched only when
	 * trackTitleView is null, which is after playTrack, after onStop, or on the first call. A
	 * started, playing service also starts the progress loop, while a service not yet started just
	 * shows "0:00".
	 */
	private void updateNowPlaying()
	{
		if ((audioService != null) && isPlaylistActive())
		{
			if (audioService.isStarted())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					setTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && (timeCurrentView != null))
				{
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager statically and asks it to write the JSON file;
	 * PLAYLIST_SAVED needs no handling.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("fine.radio.bigband.Radio252510.PlaylistManager.action.SAVE", null, this, Radio252510_PlaylistManager.class);
		saveIntent.putExtra("fine.radio.bigband.PlaylistManager.extra.FILENAME", "Radio252510_playlist.json");
		Radio252510_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The running flag keeps repeated calls from scheduling the blink runnable more than once.
	 */
	private void startBlinking()
	{
		if (blinkController != null)
		{
			if (!blinkController.running)
			{
				blinkController.handler.postDelayed(blinkController.runnable, blinkController.interval);
				blinkController.running = true;
			}
		}
	}

	/**
	 * Negative indexes are ignored; any other index plays through playTrack.
	 */
	@Override
	public final void onTrackSelected(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id carries the track index, and
	 * onContextItemSelected decodes both. The info entry appears only for a non-null track, and
	 * the ringtone entry only when enabled on a phone-capable device. An invalid index or a
	 * missing playlist produces an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		Playlist playlist = this.playlist;
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
		{
			return;
		}

		AudioItem item = playlist.getTrack(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundEnabled)
		{
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundEnabled)
		{
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio252510_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. Once writing is allowed, a still-pending
	 * flow goes on to the storage-permission step; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if ((permissionRequestCode != -1) && (pendingRingtoneTrack != -1))
					{
						requestRingtoneSave(permissionRequestCode, pendingRingtoneTrack);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingRingtoneTrack = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play installs the local playlist in the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when this playlist is active; otherwise they only
	 * move the local cursor and redraw the list, without playing. Shuffle toggles: SEQUENTIAL
	 * becomes SHUFFLE, and any other mode becomes SEQUENTIAL. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again. Only the play button sets audioActionPerformed.
	 */
	@Override
	public void onClick(View v)
	{
		boolean audioActionPerformed = false;
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			AudioService audioService = this.audioService;
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playPauseIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}

				playPauseIntent.putExtra("fine.radio.bigband.extra.TRACK_INDEX", trackIndex);
				playPauseIntent.putExtra("fine.radio.bigband.extra.PLAYER_TYPE", 3);
				startService(playPauseIntent);

				audioActionPerformed = true;
			}
		}
		else if (id == R.id.pause)
		{
			AudioService audioService = this.audioService;
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			AudioService audioService = this.audioService;
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistActive())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				Playlist currentPlaylist = playlist;
				if (currentPlaylist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				Playlist currentPlaylist = playlist;
				if (currentPlaylist == null)
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else
				{
					currentPlaylist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			boolean enabled = (getPlaylistMode() == Playlist.Mode.SEQUENTIAL);
			if (enabled)
			{
				setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}

		if (audioActionPerformed)
		{
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The item id is the track index and the group id picks the action, as set by
	 * onCreateTrackContextMenu. Groups 1 to 3 need write-settings access before the storage step.
	 * Group 6 opens the progress dialog that fetches info. Groups 11 to 19 drive the cache and
	 * playback. A case that breaks without acting still consumes the event through the final
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		Playlist playlist = this.playlist;
		switch (item.getGroupId())
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtoneSave(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}

					return true;
				}

				break;
			}

			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtoneSave(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}

					return true;
				}

				break;
			}

			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtoneSave(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}

					return true;
				}

				break;
			}

			case 4:
			{
				if (shareEnabled)
				{
					// The share text comes from buildTrackLabel; an empty result falls back to
					// listening_to with the app name.
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getTrack(trackIndex);
						if (audioItem != null)
						{
							String shareText = buildTrackLabel(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}

				break;
			}

			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null)
					{
						// onPrepareDialog reads pendingTrackItem to choose and start the metadata
						// task.
						pendingTrackItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}

				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(trackIndex);
					// Download-then-play, only for cacheable non-stream items. The play intent
					// carries the track index, player type, playlist id, manager prefix, optional
					// title and a PendingIntent that reloads the playlist file. Each PendingIntent
					// gets its own RequestCodes.next() value. The bound cache service takes the
					// play command directly; otherwise a DOWNLOAD intent with AUTOPLAY true is
					// sent.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("fine.radio.bigband.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("fine.radio.bigband.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("fine.radio.bigband.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("fine.radio.bigband.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("fine.radio.bigband.extra.PLAYLIST_MANAGER_PREFIX", Radio252510_PlaylistManager.getPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("fine.radio.bigband.extra.TITLE", title);
						}

						Intent loadIntent = Radio252510_PlaylistManager.createLoadIntent(this, "Radio252510_playlist.json");
						playIntent.putExtra("fine.radio.bigband.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playIntentCommand = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playIntentCommand != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url, false, true, playIntentCommand);
							}
							else
							{
								Intent downloadIntent = new Intent("fine.radio.bigband.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("fine.radio.bigband.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("fine.radio.bigband.extra.AUTOPLAY", true);
								downloadIntent.putExtra("fine.radio.bigband.extra.AUTOPLAY_INTENT", playIntentCommand);
								startService(downloadIntent);
							}

							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}

				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(trackIndex);
					// Download only, for the same cacheable non-stream items, either through the
					// bound cache service or a DOWNLOAD intent with AUTOPLAY false.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.url);
							return true;
						}
						else
						{
							Intent downloadIntent = new Intent("fine.radio.bigband.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("fine.radio.bigband.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("fine.radio.bigband.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
				}

				break;
			}

			case 13:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null)
					{
						AudioCacheService cacheService = audioCacheService;
						String url = audioItem.url;
						if ((cacheService.cacheMap != null) && (url != null) && (url.length() > 0))
						{
							// Only queued or running downloads can be cancelled
							CacheItem.Status status = cacheService.cacheMap.getStatus(url);
							if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
							{
								// The cancel goes to FileDownloader with the url, the current time
								// and the cache service's current file name.
								Intent cancelIntent = new Intent("fine.radio.bigband.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("fine.radio.bigband.extra.FROM_URI", url);
								cancelIntent.putExtra("fine.radio.bigband.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("fine.radio.bigband.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
								cacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}

				break;
			}

			// Both groups simply play the chosen track.
			case 14:
			case 15:
			{
				playTrack(trackIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case 16:
			{
				AudioService audioService = this.audioService;
				// Pause and stop act only on the track currently playing in the active playlist.
				if ((audioService != null) && (playlist != null) && isPlaylistActive() && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}

				break;
			}

			case 17:
			{
				AudioService audioService = this.audioService;
				if ((audioService != null) && (playlist != null) && isPlaylistActive() && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}

				break;
			}

			case 18:
			{
				AudioService audioService = this.audioService;
				AudioCacheService cacheService = this.audioCacheService;

				// Rewinds a track. For the current track of the active playlist the service resets
				// playback and the cached progress is zeroed. For any other track only the cached
				// progress is zeroed, which needs the cache service. The list redraws if either
				// happened.
				if ((audioService != null) && (playlist != null))
				{
					boolean error = true;
					if (isPlaylistActive() && playlist.isCurrent(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
						}

						error = false;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackUrl(trackIndex), 0);
						error = false;
					}

					if (!error)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			case 19:
			{
				// Deletes the cached file through the bound service or a DELETE intent.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getTrack(trackIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.url);
							return true;
						}
						else
						{
							Intent deleteIntent = new Intent("fine.radio.bigband.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("fine.radio.bigband.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
							return true;
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio252510_activity_title);

		// The control bar is inflated from the ViewStub. View.NO_ID keeps the inflated layout's
		// own id, so R.id.music_controls is still found in onToolbarSwatchReady.
		ViewStub radioControls = (ViewStub)findViewById(R.id.music_controls);
		if (radioControls != null)
		{
			radioControls.setLayoutResource(R.layout.radio_controls);
			radioControls.setInflatedId(View.NO_ID);
			if (radioControls.inflate() == null)
			{
				radioControls.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler is used without a null check here and in many handlers, so the layout must
		// contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			// appNameResId holds the resource id from getAppNameResId. It is later passed to
			// AppInfo.getAppName for the fallback share text.
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean refreshList = false;
		// Restores the dialog, status and menu state saved in onSaveInstanceState. A saved pending
		// item sets refreshList, which later forces a zero max age on the playlist load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				refreshList = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated activity has already played the launch's track.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// The explicit auto-play extra is the only auto-play request after this point.
		autoPlayOnLoad = false;

		// Three start paths. An initialized manager keeps its state, recomputes expandability only
		// on a fresh start, and shows the spinner during an expansion. An expandable list that is
		// not initialized loads the saved JSON. Otherwise the playlist is built right here from
		// four parallel string arrays and shown at once.
		if (Radio252510_PlaylistManager.isInitialized(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}

			if (Radio252510_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				long maxAge = ((showingTrackInfo) || (refreshList)) ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.source = "Radio252510/" + "radio_playlist_913891_137436_252510";
				playlistBuilder.buildState = Playlist.Builder.State.RUNNING;

				Resources res = getResources();
				String[] audio_files = res.getStringArray(R.array.Radio252510_track_files);
				String[] audio_titles = res.getStringArray(R.array.Radio252510_track_titles);
				String[] audio_descs = res.getStringArray(R.array.Radio252510_track_descriptions);
				String[] audio_types = res.getStringArray(R.array.Radio252510_track_types);
				playlistBuilder.tracks = null;
				playlistBuilder.buildState = Playlist.Builder.State.RUNNING;

				// All four arrays must be non-null and of equal length; otherwise tracks stays
				// null while the build is still marked DONE. For example, three files and two
				// titles give no tracks. Each type string goes through AudioItem.Type.valueOf, so
				// it must name a constant. A cancelled build breaks out before the timestamp and
				// DONE are set.
				buildTracks:
				{
					if ((audio_files != null) && (audio_titles != null) && (audio_descs != null) && (audio_types != null))
					{
						if ((audio_files.length == audio_titles.length) && (audio_files.length == audio_descs.length) && (audio_files.length == audio_types.length))
						{
							playlistBuilder.tracks = new ArrayList<AudioItem>(audio_files.length);
							for (int n = 0, m = audio_files.length; n < m; n++)
							{
								// A cancelled build leaves the playlist unfinished
								if (playlistBuilder.buildState == Playlist.Builder.State.CANCELLED)
								{
									break buildTracks;
								}

								String audioFile = audio_files[n];
								AudioItem.Type audioType = AudioItem.Type.valueOf(audio_types[n]);
								AudioItem.Builder itemBuilder = new AudioItem.Builder();
								itemBuilder.url = audioFile;
								itemBuilder.title = audio_titles[n];
								itemBuilder.description = audio_descs[n];
								itemBuilder.type = audioType;
								AudioItem audioItem = itemBuilder.build();
								playlistBuilder.tracks.add(audioItem);
							}
						}
					}

					playlistBuilder.timestamp = System.currentTimeMillis();
					playlistBuilder.buildState = Playlist.Builder.State.DONE;
				}

				playlistBuilder.ordering = Playlist.Ordering.AUTOMATIC;
				playlistBuilder.mode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.id = getClass().getName();
				playlist = playlistBuilder.build();

				refreshTrackList();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
					.create();
				break;
			}

			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							if (currentTask != null)
							{
								currentTask.cancel(true);
								currentTask = null;
								pendingTrackItem = null;
								removeDialog(PROGRESS_DIALOG);
							}
						}
					});
				dialog = progressDialog;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the content ad into the same container that onCreate uses.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = true;
		switch (id)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.repeat_mode_all:
			{
				Playlist currentPlaylist = playlist;
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				Playlist currentPlaylist = playlist;
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				Playlist currentPlaylist = playlist;
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}

				break;
			}

			case R.id.share:
			{
				String shareText = "";
				AudioService audioService = this.audioService;
				if ((audioService != null) && audioService.isStarted())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.shouldShareUrl())
					{
						if (shareText.length() > 0)
						{
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.url;
					}
				}
				else
				{
					Playlist currentPlaylist = playlist;
					if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
					{
						shareText = buildTrackLabel(currentPlaylist.getCurrentTrack());
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.Mode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop:
			{
				AudioService audioService = this.audioService;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case PROGRESS_DIALOG:
			{
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.type.isStream())
					{
						if (isNewStatusUrl(item.url))
						{
							pendingTrackItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
								{
									@Override
									public void onTrackInfoLoaded(TrackMetadata metadata)
									{
										// Remember stations whose status page could not be read
										if ((metadata == null) || (metadata == TrackMetadata.empty()))
										{
											// Records the failing station URL. isNewStatusUrl reads it,
											// and it survives recreation as "LastBad7Html".
											lastBadStatusUrl = item.url;
										}

										showTrackInfo(item, metadata);
									}
								};
							ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
							currentTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[] { item.url });
						}
						else
						{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfoLoaded(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};

						if (item.isAsset())
						{
							LocalTrackInfoTask localTrackInfoTask = new LocalTrackInfoTask(listener);
							currentTask = localTrackInfoTask;

							try
							{
								String assetFile = item.url;
								String assetFolder = (playlist != null) ? playlist.folder : null;
								// A non-empty playlist folder prefixes the asset path; folder
								// "audio" with url "a.mp3" opens "audio/a.mp3".
								if ((assetFolder != null) && !"".equals(assetFolder))
								{
									assetFile = assetFolder + "/" + assetFile;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFile);
								localTrackInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public final void run()
											{
												removeDialog(PROGRESS_DIALOG);
												showTrackInfo(item, TrackMetadata.empty());
											}
										});
								}
							}
						}
						else
						{
							TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
							currentTask = fetchTask;
							fetchTask.execute(new String[] { item.url });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(PROGRESS_DIALOG);
								}
							});
					}
				}

				break;
			}

			case TRACK_INFO_DIALOG:
			{
				// Each of the artist, album, year, status and description sections shows its
				// heading, rule and text only when its field is non-empty; otherwise all three are
				// hidden. An empty title shows track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the description text
								// has been laid out.
								scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		pendingRingtoneTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistManagerStatus status = Radio252510_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			// Bind to the audio service
			serviceBinding = true;
			Intent bindIntent = new Intent("fine.radio.bigband.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("fine.radio.bigband.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fine.radio.bigband.broadcast.STATE_CHANGED");
			filter.addAction("fine.radio.bigband.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("fine.radio.bigband.broadcast.POSITION_CHANGED");
			filter.addAction("fine.radio.bigband.broadcast.TRACK_CHANGED");
			filter.addAction("fine.radio.bigband.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fine.radio.bigband.SetRingtoneService.RINGTONE_SET");
			filter.addAction("fine.radio.bigband.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio252510_PlaylistManager.isSaved(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fine.radio.bigband.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("fine.radio.bigband.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean doPlay = false;
				if (audioService != null)
				{
					// doPlay is decided against the playlist held before replacement; a service
					// with none, or with a match, receives the new one.
					Playlist playlist = audioService.getPlaylist();
					if (playlist == null || playlist.matches(Radio252510.this.playlist))
					{
						doPlay = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Mode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252510_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;

					applyLoadedPlaylist(playlist);
					refreshTrackList();

					savePlaylist();
					if (doPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					if ((audioService != null) && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							startBlinking();
						}
					}
				}

				return;
			}
			else if ("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean doPlay = false;
				if (audioService != null)
				{
					Playlist playlist = audioService.getPlaylist();
					if (playlist == null || playlist.matches(Radio252510.this.playlist))
					{
						doPlay = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.Mode playlistMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio252510_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;

					applyLoadedPlaylist(playlist);
					refreshTrackList();

					if (doPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("fine.radio.bigband.Radio252510.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("fine.radio.bigband.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistManagerStatus statusCode = PlaylistManagerStatus.valueOf(status);
					switch (statusCode)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				return;
			}

			if ("fine.radio.bigband.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("fine.radio.bigband.extra.STATE");
				// The STATE extra must name an AudioService.State constant, or valueOf throws.
				switch (AudioService.State.valueOf(stateName))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayControls(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						resetProgress();
						updatePlayControls(false);
						stopBlinking();

						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}

						break;
					}

					case Playing:
					{
						updateNowPlaying();
						updatePlayControls(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayControls(false);
						startBlinking();
						break;
					}

					default:
					{
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("fine.radio.bigband.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPosition;
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as 0.
					seekPosition = intent.getIntExtra("fine.radio.bigband.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("fine.radio.bigband.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("fine.radio.bigband.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. While the service is stopped, new text
				// is blanked unless the title currently reads no_track or none was set. For
				// example, with "Song A" shown and the service stopped, a text "Song B" arrives
				// and the title becomes empty.
				String nowPlayingText = intent.getStringExtra("fine.radio.bigband.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("fine.radio.bigband.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("fine.radio.bigband.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and walks the playlist until done or cancelled, reconciling each
	 * queued cache record with disk and playback. A kept entry whose file is gone loses the kept
	 * flag. A DOWNLOADED entry becomes kept if its file exists and is reset to NONE if not. Files
	 * are checked only while storage is mounted or read-only; otherwise they count as missing. It
	 * returns whether anything changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Integer, Boolean>
	{
		Radio252510 activity;

		CacheSyncTask(Radio252510 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean updated = false;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				String externalStorageState = Environment.getExternalStorageState();
				boolean externalStorage = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean cachingEnabled = ConnectivitySettings.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean matchesService = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioService audioService = activity.audioService;
					AudioItem currentItem;
					if (matchesService)
					{
						currentItem = audioService.getCurrentItem();
					}
					else
					{
						// With the service on another playlist, matchesService is false, so the
						// current-track marking below never runs.
						currentItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int n = 0; (n < count) && !isCancelled(); n++)
					{
						AudioItem audioItem = activity.playlist.getTrack(n);
						if (audioItem != null)
						{
							boolean cacheMatchCurrent = false;
							String trackUrl = audioItem.url;
							if ((currentItem != null) && (audioItem.url != null) && (currentItem.url != null))
							{
								cacheMatchCurrent = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							}

							if (activity.audioCacheService.isQueued(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
								if (cacheItem.kept)
								{
									boolean exists = false;
									if (externalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										exists = new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									}

									if (!exists)
									{
										activity.audioCacheService.setKept(trackUrl, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean exists = false;
									if (externalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										exists = new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									}

									if (exists)
									{
										activity.audioCacheService.setKept(trackUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
									}

									updated = true;
								}

								CacheItem.Status status = cacheItem.status;

								// QUEUED entries start downloading when downloads are allowed and
								// the item is cacheable and not a stream. PLAYING or STREAMING
								// entries that are not the service's current track become STOPPED.
								if (cachingEnabled && (status == CacheItem.Status.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isStream())
									{
										activity.audioCacheService.download(audioItem.url);
									}
								}
								else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
								{
									if (!matchesService || !cacheMatchCurrent)
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}

							// Marking the current track does not depend on a queued cache record.
							// A playing track is marked STREAMING or PLAYING, and a paused one is
							// marked PAUSED.
							if (matchesService && cacheMatchCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.PLAYING);
									}

									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// With no service bound, only the kept and downloaded checks run; no download
					// is started and no status is set from playback.
					int count = activity.playlist.size();
					for (int n = 0; (n < count) && !isCancelled(); n++)
					{
						AudioItem audioItem = activity.playlist.getTrack(n);
						if (audioItem != null)
						{
							String trackUrl = audioItem.url;
							if (activity.audioCacheService.isQueued(trackUrl))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
								CacheItem.Status status = cacheItem.status;
								if (cacheItem.kept)
								{
									boolean exists = false;
									if (externalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										exists = new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									}

									if (!exists)
									{
										activity.audioCacheService.setKept(trackUrl, false);
										updated = true;
									}
								}
								else if (status == CacheItem.Status.DOWNLOADED)
								{
									boolean exists = false;
									if (externalStorage && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
									{
										exists = new File(activity.audioCacheService.getPath(cacheItem.fileName)).exists();
									}

									if (exists)
									{
										activity.audioCacheService.setKept(trackUrl, true);
									}
									else
									{
										activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.NONE);
									}

									updated = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(updated);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled() && updated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
