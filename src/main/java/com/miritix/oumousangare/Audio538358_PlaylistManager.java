/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and persisting its progress as a status name in private shared
 * preferences, so other components can query it through getStatus without a reference to the
 * service. onHandleIntent dispatches on the intent action: load reads file info and contents
 * through a PlaylistLoader with an optional age check, expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and save writes the current
 * playlist. The static currentPlaylist is shared between these steps: successful loads and
 * expansions replace it, while expand and save read it. Cancel requests are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
 */
package com.miritix.oumousangare;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538358_PlaylistManager extends IntentService {
		
	/**
	 * Points at the loader of the latest load or save; volatile because onStartCommand and
	 * onDestroy mark it interrupted from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader 	storage;	
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * In-memory copy of the last value passed to setStatus; the broadcasts read it to report the
	 * cause of a result.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class clears it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean			cancelled;	// Set when a cancel request arrives, checked during loading and expanding
	
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist let
	 * other classes in the package read or replace it.
	 */
	private static Playlist						currentPlaylist;
	
	public static String getActionPrefix() {
		return "com.miritix.oumousangare.Audio538358.PlaylistManager.";
	}
	
	private static final String actionLoad = "com.miritix.oumousangare.Audio538358.PlaylistManager.action.LOAD";
	private static final String actionExpand = "com.miritix.oumousangare.Audio538358.PlaylistManager.action.EXPAND";
	private static final String actionSave = "com.miritix.oumousangare.Audio538358.PlaylistManager.action.SAVE";	
	private static final String actionCancel = "com.miritix.oumousangare.Audio538358.PlaylistManager.action.CANCEL";

	private static final String broadcastPlaylistLoaded = "com.miritix.oumousangare.Audio538358.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcastPlaylistNotLoaded = "com.miritix.oumousangare.Audio538358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastPlaylistExpanded = "com.miritix.oumousangare.Audio538358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastPlaylistSaved = "com.miritix.oumousangare.Audio538358.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String broadcastError = "com.miritix.oumousangare.Audio538358.PlaylistManager.broadcast.ERROR";

	private static final String extraStatus = "com.miritix.oumousangare.PlaylistManager.extra.STATUS";
	private static final String extraFileName = "com.miritix.oumousangare.PlaylistManager.extra.FILENAME";
	private static final String extraPlaylistId = "com.miritix.oumousangare.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraFilesResId = "com.miritix.oumousangare.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.miritix.oumousangare.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.miritix.oumousangare.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.miritix.oumousangare.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.miritix.oumousangare.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraMaxAgeMillisecs = "com.miritix.oumousangare.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, whereas an intent without this
	 * extra gets a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(actionLoad, null, context, Audio538358_PlaylistManager.class);
		intent.putExtra(extraFileName, fileName);
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return intent;
	}
	
	/**
	 * These helpers read the persisted status rather than the instance field, so they reflect the
	 * last state written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		SharedPreferences	properties = context.getSharedPreferences("com.miritix.oumousangare.Audio538358.PlaylistManager", MODE_PRIVATE);
		if (properties != null) {
			if (properties.contains("STATUS")) {
				result = PlaylistStatus.valueOf(properties.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences	properties = getSharedPreferences("com.miritix.oumousangare.Audio538358.PlaylistManager", MODE_PRIVATE);
		if (properties != null) {
			SharedPreferences.Editor	editor = properties.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	public Audio538358_PlaylistManager() {
		super("Audio538358_PlaylistManager");
	}
	
	@Override public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	@Override public void onDestroy() {
		// If a PlaylistLoader exists AND has already started loading or storing, interrupt it unless it's saving.
		if (this.status != PlaylistStatus.SAVING && this.storage != null) {
			if (this.storage.isLoading() || this.storage.isStoring()) {
				this.storage.state = Playlist.PlaylistLoader.State.INTERRUPTED;
			}
		}
		// If a PlaylistExpander exists AND has already started expanding, interrupt it.
		if (this.expander != null) {
			if (this.expander.hasStarted() || this.expander.isRunning()) {
				// This will abort an ongoing expansion
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the single worker thread, one intent at a time in arrival order; cancel intents also
	 * arrive here after onStartCommand has acted on them, which is why their branch is empty.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Get the action
			String	action = intent.getAction();
			
			if (actionLoad.equals(action)) {
				// Set before the read so that isLoadingOrExpanding reports true during the whole
				// load.
				this.setStatus(PlaylistStatus.LOADING);
				// Get the fields
				String	fileName = intent.getStringExtra(extraFileName);
				long	maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, DateUtils.DAY_IN_MILLIS);
				// Try to load and return it
				Playlist	playlist = null;
				if (fileName != null && ! "".equals(fileName)) {
					playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel that arrived mid-load is caught here through the flag or the
					// loader's interrupted state; the playlist is then discarded and the error
					// broadcast carries CANCELLED_LOADING.
					if (this.cancelled
							|| (this.storage != null && this.storage.isInterrupted())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the loaded playlist
								Intent broadcast = new Intent();
								broadcast.setAction(broadcastPlaylistLoaded);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast is sent, so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(extraFileName, fileName);
								broadcast.putExtra(extraPlaylistId, playlist.id);
								broadcastManager.sendBroadcast(broadcast);	
							}
						}
						// Broadcast a warning if the playlist couldn't be loaded
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(broadcastPlaylistNotLoaded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries the cause left by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(extraStatus, this.status.name());
							broadcast.putExtra(extraFileName, fileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// Reached for a null or empty file name.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			
			else if (actionExpand.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Get the currently loaded playlist
				Playlist	basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					// Create an expanded playlist and store it
					Playlist	expandedPlaylist = null;
					String	playlistId = basePlaylist.id;
					// Each resource id must name a string array; a missing extra leaves the id at
					// 0, and getStringArray then throws Resources.NotFoundException.
					int	filesResId			= intent.getIntExtra(extraFilesResId, 0),
						titlesResId			= intent.getIntExtra(extraTitlesResId, 0);
					int	descriptionsResId	= intent.getIntExtra(extraDescriptionsResId, 0),
						trackTypesResId		= intent.getIntExtra(extraTrackTypesResId, 0);
					String	fileName	= intent.getStringExtra(extraFileName);
					// A null file name passes the empty check; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean	saveAfterwards = ! "".equals(fileName) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
					}
					else if (basePlaylist != null) {
						Resources	res = this.getResources();
						if (res != null) {
							// Create a playlist expander
							this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (this.expander != null) {
								String[]	files = res.getStringArray(filesResId),
	
											titles = res.getStringArray(titlesResId),
											descriptions = res.getStringArray(descriptionsResId),
											trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the base playlist's metadata so that the expanded
								// playlist keeps it.
								this.expander.creator = basePlaylist.creator;
								this.expander.location = basePlaylist.location;
								this.expander.annotation = basePlaylist.annotation;
								this.expander.image = basePlaylist.image;
								expandedPlaylist = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.toPlaylist();
							}
						}
					}
					// Don't process the result if the expansion was cancelled
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist is replaced and the
							// broadcast goes out.
							AudioService.playlistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								// Broadcast the expanded playlist
								Intent broadcast = new Intent();
								broadcast.setAction(broadcastPlaylistExpanded);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(extraPlaylistId, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// If the user selected the save afterwards option, do it now
							if (saveAfterwards) {
								// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so
								// after a save-afterwards the persisted status is the save's
								// outcome, not EXPANDED.
								this.savePlaylist(expandedPlaylist, fileName);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);							
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			
			else if (actionSave.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Get the currently loaded playlist
				Playlist	playlist = currentPlaylist;
				// Get the save location
				String	fileName	= intent.getStringExtra(extraFileName);

				// savePlaylist reports ERROR_SAVING when nothing has been loaded or expanded yet,
				// because currentPlaylist is then null.
				this.savePlaylist(playlist, fileName);
			}
			
			else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING; if the loader is interrupted
	 * without failing, neither branch runs and the status stays LOADING. Example: with a one-day
	 * limit of 86,400,000 ms, a file modified two days ago gives age 172,800,000, which exceeds
	 * the limit, so the result is STALE; a modification time in the future gives a negative age
	 * and is also STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist	result = null;
		// Reset this object
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			// Get the playlist's last modification timestamp and current timestamp and compare them
			try {
				long	now = System.currentTimeMillis();
				this.storage.readInfo(this, fileName);
				if (! this.storage.isInterrupted()
						&& ! this.storage.hasFailed()) {
					long	age = now - this.storage.lastModified;
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							this.setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// Fill the playlist
					result = this.storage.readPlaylist(this);
					// onHandleIntent checks the interrupted state again after this returns and
					// replaces FRESH with CANCELLED_LOADING if needed.
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(result);
				}
				else if (this.storage.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Rejects a null playlist or a null or empty name; every path that does not return early falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Reset this object
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage != null) {
				// Store the playlist
				try {
					if (this.storage != null) {
						this.storage.writePlaylist(this, fileName);
						this.setStatus(PlaylistStatus.SAVED);
						// Broadcast that the playlist was saved
						Intent broadcast = new Intent();
						broadcast.setAction(broadcastPlaylistSaved);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(extraFileName, fileName);
						broadcastManager.sendBroadcast(broadcast);
						// Returning here skips the error tail below.
						return;
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}
	
	/**
	 * The status extra comes from the field, so each caller calls setStatus first; the file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcastError);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio538358_PlaylistManager.extraStatus, this.status.name());
		if (fileName != null) {
			broadcast.putExtra(Audio538358_PlaylistManager.extraFileName, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(Audio538358_PlaylistManager.extraPlaylistId, playlistId);			
		}
		broadcastManager.sendBroadcast(broadcast);	
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent; the super call still queues the cancel intent,
	 * which onHandleIntent then ignores.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String	action = intent.getAction();
			if (Audio538358_PlaylistManager.actionCancel.equals(action)) {
				this.cancelled = true;
				if (this.storage != null) {
					this.storage.state = Playlist.PlaylistLoader.State.INTERRUPTED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again interrupts the loader
				// unless a save is running and cancels an expander that has started.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
