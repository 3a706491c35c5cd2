/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports
 * results to the app by broadcast intents, while a static field holds the playlist last loaded or
 * expanded for other code in the package. LOAD reads a file through Playlist.PlaylistStorage and
 * checks its age. EXPAND rebuilds the current playlist with tracks from four string-array
 * resources through Playlist.PlaylistBuilder and can then save it. SAVE writes the current
 * playlist to a file. Each step writes its status both to a field and to private
 * SharedPreferences, so the static helpers can read it from another context. CANCEL is handled at
 * once in onStartCommand on the main thread, where it flags the storage and builder the worker is
 * using; the worker checks those flags after each step.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio187777_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) and the
	 * worker thread (onHandleIntent) share them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced with a new object on each load and each save, so it always refers to the latest
	 * storage operation; onStartCommand and onDestroy mark it cancelled.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by this same service
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static and shared across service instances; it changes only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;



	public Audio187777_PlaylistManager() {
		super("Audio187777_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The status is written with commit(), which blocks until stored, so readStatus in another
	 * component sees the new value as soon as this returns; the preferences name must match the
	 * one in readStatus.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which step failed; the filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String pathFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.STATUS", this.status.name());
		if (pathFilename != null) {
			intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME", pathFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; the stale, not found, error and
	 * cancelled cases all return null, and the caller reads the reason from the status.
	 */
	private Playlist loadPlaylist(String pathFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.storage = new Playlist.PlaylistStorage();
		if (this.storage != null) {
			try {
				long loadStartMillisecs = System.currentTimeMillis();
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be set.
				this.storage.load(this,pathFilename);
				// On cancel the status stays LOADING and null is returned; the caller tells it
				// apart by the cancel flags. A storage error ends as ERROR_LOADING.
				if (!this.storage.isCancelled() && !this.storage.hasError()) {
					// Example: with the default limit of 86,400,000 ms and a file saved 90,000,000
					// ms before loading began, the age exceeds the limit and the status is STALE.
					// A negative age, meaning a save time later than now, also counts as stale. A
					// limit of zero or less turns the check off.
					long ageMillisecs = loadStartMillisecs -this.storage.savedTimeMillis;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (this.storage != null) {
					// The state is set directly on the storage object the worker is using.
					this.storage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String pathFilename;
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);


				pathFilename = intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved playlist older than one day is treated as stale.
				long maxAgeMillisecs = intent.getLongExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (pathFilename != null && !"".equals(pathFilename)) {
					playlist = loadPlaylist(pathFilename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before CANCEL is discarded and currentPlaylist keeps its old
					// value.
					if (cancelRequested || (this.storage != null && this.storage.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(pathFilename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME", pathFilename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status sent here is whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME", pathFilename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathFilename, null);
				}
			}
			else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.EXPAND".equals(action)) {
				// While EXPANDING, isSaving and isLoading also report true.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current != null) {
					String playlistId = current.id;
					// Missing resource extras default to 0.
					int filesResId = intent.getIntExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String file = intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a missing filename (null) passes
					// this check when the flag is true; savePlaylist then rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(file)
							&& intent.getBooleanExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					playlist = null;
					// A CANCEL that came before this intent was handled stops the expand before
					// any resources are read.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The new builder keeps the current playlist's id and name and copies
							// its folder, description, artist and artwork, so the result differs
							// only in the tracks added from the four arrays.
							this.builder = new Playlist.PlaylistBuilder(current.id, current.name);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.builder.folder = current.folder;
								this.builder.description = current.description;
								this.builder.artist = current.artist;
								this.builder.artwork = current.artwork;
								playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Builder cancellation is checked before the result, so a partly built
					// playlist is never published.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status ends as SAVED
						// or ERROR_SAVING, and receivers get a separate broadcast for the save.
						if (saveAfterExpanding) {
							savePlaylist(playlist, file);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// has neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	private void savePlaylist(Playlist playlist, String pathFilename) {
		// A null playlist and a null or empty filename are rejected before any storage is created.
		if (playlist == null || pathFilename == null || "".equals(pathFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pathFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces any storage left over from a load, so later cancel checks apply to the
		// save.
		this.storage = new Playlist.PlaylistStorage(playlist);
		if (this.storage != null) {
			try {
				this.storage.save(this,pathFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.PlaylistManager.extra.FILENAME", pathFilename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				// An I/O failure does not return here; it falls through to the ERROR_SAVING status
				// and the error broadcast below.
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pathFilename, null);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistManagerStatus.name()));
		}
		return playlistManagerStatus;
	}

	/**
	 * EXPANDING counts as saving, since an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, because the current playlist is replaced when it finishes.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// This method is called when the service is no longer used and stopped .
		// ensure that any state that you started have stopped after the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
			this.storage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
		}
		// A builder still pending or running is cancelled, so the worker sees isCancelled and
		// reports CANCELLED_EXPANDING instead of publishing the playlist.
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
			this.builder.cancel();
		}
		super.onDestroy();
	}
}
