/*
 * Runs playlist loading, saving and expansion on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding checks can read it from other components. A static field holds the most
 * recently loaded or expanded playlist; SAVE writes it out and EXPAND builds from it, so EXPAND
 * needs a prior LOAD or setLoadedPlaylist. CANCEL is acted on in onStartCommand, before the intent
 * is queued, by flagging the running loader or expander.
 */
package com.telretra.amharicaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio46099_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and by callers of setLoadedPlaylist; replaced by each successful
	 * load or expansion, and read by SAVE and EXPAND.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Holds the reader during a load and the writer during a save; volatile so that onStartCommand
	 * and onDestroy, on the main thread, see the object the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
	 * so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFERENCES = "com.telretra.amharicaudiobible.Audio46099.PlaylistManager";
	private static final String ACTION_PREFIX = "com.telretra.amharicaudiobible.Audio46099.PlaylistManager.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.telretra.amharicaudiobible.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String STATUS_PREF = "STATUS";

	public Audio46099_PlaylistManager() {
		super("Audio46099_PlaylistManager");
	}

	/**
	 * Passes a maximum age of zero, which turns off the staleness check in loadPlaylist; an intent
	 * without that extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio46099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeds and passes the age check, handing it to
	 * AudioService first; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * unchanged after a cancelled read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus errorStatus = null;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long beforeLoadTimestamp = System.currentTimeMillis();
				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with maxAgeMillis of one day (86,400,000) and a file saved two days
					// earlier, ageMillis is 172,800,000, so the status becomes STALE and null is
					// returned.
					long ageMillis = beforeLoadTimestamp
							- loader.timestamp;

					// A positive maximum age rejects saved playlists that are too old or dated in the future
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
				
			}
			catch (FileNotFoundException fnfe) {

				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {

				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// A failed load, thrown or not, changes status here. A cancelled load leaves the status
			// the caller set.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until a status has been written; after that, the last name stored by
	 * writeStatus, which persists across service instances.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
	    return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;		
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise a new loader writes the playlist and success ends as SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set again here because EXPAND also reaches this method, and by then the status is
		// EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {

				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);		
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the field and commits synchronously to preferences, so a static status check made
	 * right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_PREF, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	

	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers learn which stage failed; filename and playlist
	 * id are attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}	

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = Audio46099_PlaylistManager.readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			expanding = true;
		return expanding;
	}	

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so either check reports busy
	 * during an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = Audio46099_PlaylistManager.readStatus(context);
		if ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING))
			loading = true;
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = Audio46099_PlaylistManager.readStatus(context);
		if ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING))
			saving = true;
		return saving;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it; these
		// broadcasts stay within this process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader holds the writer and is left unflagged; otherwise a pending or
		// running load is cancelled, and a pending or running expansion is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, saved playlists older than one day are treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked before the result, so a cancel that arrives after the read still reports
				// CANCELLED_LOADING even when loadPlaylist returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {

					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers can
						// fetch it with getLoadedPlaylist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// The status is usually the one loadPlaylist set, such as STALE or NOT_FOUND,
					// so receivers can tell why nothing was loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}

			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever the static field holds, which is null until a load, expansion or
				// setLoadedPlaylist; a null playlist fails with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			} else if (EXPAND_ACTION.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedInBackground = Audio46099_PlaylistManager.getLoadedPlaylist();

				if (loadedInBackground == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedInBackground.id;
				boolean saveAfterExpanding = false;
				// The four resource ids name string arrays (files, titles, descriptions, track
				// types) that are read from this app's resources and passed to the expander
				// together.
				int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// A null filename still allows saving after expansion; savePlaylist then rejects
				// it with ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!"".equals(filename)) {
					saveAfterExpanding = 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// A cancelled expansion is reported, and goes no further
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedInBackground.id);
					return;
				}
				else if (loadedInBackground != null) {
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the loaded playlist's id, title,
						// description, language, author and version, and takes its tracks from the
						// four arrays.
						expander = new Playlist.PlaylistExpander(loadedInBackground.id, loadedInBackground.title);
						if (expander != null) {
							String[] playlistFiles = res.getStringArray(playlistFilesId);
							String[] playlistTitles = res.getStringArray(playlistTitlesId);
							String[] playlistDescriptions = res.getStringArray(playlistDescriptionsId);
							String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesId);
							expander.description = loadedInBackground.description;
							expander.language = loadedInBackground.language;
							expander.author = loadedInBackground.author;
							expander.version = loadedInBackground.version;
							playlist = expander.addTracks(
									playlistFiles,
									playlistTitles,
									playlistDescriptions, 
									playlistTrackTypes).build();
						}
					}
				}

				// Any playlist already built is discarded when a cancel reached the expander
				// during the build.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {			
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;			 
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// A failed save here turns the status from EXPANDED into ERROR_SAVING,
					// although the expanded broadcast has already gone out.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while onHandleIntent may be busy on the worker, so the
			// volatile flags reach the running job; the super call still queues the cancel intent.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
