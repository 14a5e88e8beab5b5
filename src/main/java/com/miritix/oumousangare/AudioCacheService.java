/*
 * Coordinates a per-file audio cache for the app: it holds one current AudioCacheMap keyed by
 * server URL and hands the real work to other services, which are FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Requests arrive through onStartCommand actions or
 * through bound calls on the AudioCacheApi methods. Results come back as local broadcasts that the
 * four inner receivers turn into item status changes and the service's own broadcasts. A static
 * registry shared by every instance in the process maps cache file names to maps, which is how the
 * saver and loader reach the map for a file. onCreate must run before anything else, since it sets
 * the broadcast manager, registers the receivers and attaches the status listener;
 * activeDownloads, pendingDownloads, savingFile, loadingFile and the change and save timestamps
 * decide when the service stays in the foreground and when it saves.
 */
package com.miritix.oumousangare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.miritix.oumousangare.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance state is touched from onStartCommand, from the bound API methods and from the
 * receivers' onReceive. The registry in cacheMaps is static, so it outlives any single service
 * instance.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	// Broadcasts
	final public static String BROADCAST_ERROR = "com.miritix.oumousangare.AudioCache.broadcast.ERROR";
	/**
	 * Every action below is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this app process get them.
	 */
	final public static String BROADCAST_DOWNLOADING = "com.miritix.oumousangare.AudioCache.broadcast.DOWNLOADING";
	final public static String BROADCAST_DOWNLOADED = "com.miritix.oumousangare.AudioCache.broadcast.DOWNLOADED";
    final public static String BROADCAST_DELETED = "com.miritix.oumousangare.AudioCache.broadcast.DELETED";
	final public static String BROADCAST_ALREADY_IN_CACHE = "com.miritix.oumousangare.AudioCache.broadcast.ALREADY_IN_CACHE";
	final public static String BROADCAST_STATUS_CHANGE = "com.miritix.oumousangare.AudioCache.broadcast.STATUS_CHANGE";
    final public static String BROADCAST_LOADED = "com.miritix.oumousangare.AudioCache.broadcast.LOADED";
    final public static String BROADCAST_CANCELLED = "com.miritix.oumousangare.AudioCache.broadcast.CANCELLED";
    final public static String BROADCAST_SAVED = "com.miritix.oumousangare.AudioCache.broadcast.SAVED";

    // Broadcast extras
    final public static String EXTRA_FILENAME = "com.miritix.oumousangare.extra.FILENAME";
    /**
     * Carries the item key, which is the server URL, in status-change and error broadcasts;
     * broadcastError sends it as an empty string.
     */
    final public static String EXTRA_FILE = "com.miritix.oumousangare.extra.FILE";
	final public static String EXTRA_FROM_URI = "com.miritix.oumousangare.extra.FROM_URI";
	final public static String EXTRA_TO_PATH = "com.miritix.oumousangare.extra.TO_PATH";
	final public static String EXTRA_ERROR_MESSAGE = "com.miritix.oumousangare.extra.ERROR_MESSAGE";
	final public static String EXTRA_STATUS = "com.miritix.oumousangare.extra.STATUS";
    /**
     * EXTRA_KEY and EXTRA_PATH name the URL and the local file in the intent that hands a finished
     * download to AudioCacheUpdater, and in that service's replies.
     */
    final public static String EXTRA_KEY = "com.miritix.oumousangare.extra.KEY";
    final public static String EXTRA_PATH = "com.miritix.oumousangare.extra.PATH";
    final public static String EXTRA_AUTOPLAY_INTENT = "com.miritix.oumousangare.extra.AUTOPLAY_INTENT";

    // Internal extras
    final public static String EXTRA_AUDIO_CACHE_FILENAME = "com.miritix.oumousangare.extra.AUDIO_CACHE_FILENAME";
	/**
	 * The caller's overwrite flag only decides whether an already-cached copy is reported;
	 * download always passes false here to FileDownloader.
	 */
	final public static String EXTRA_OVERWRITE = "com.miritix.oumousangare.extra.OVERWRITE";
	final public static String EXTRA_AUTOPLAY = "com.miritix.oumousangare.extra.AUTOPLAY";
    final public static String EXTRA_TIMESTAMP = "com.miritix.oumousangare.extra.TIMESTAMP";
    /**
     * SharedPreferences file that holds the not-found flags; each key is
     * NOTFOUND_PREFERENCE_PREFIX plus a cache file name, so "a.cache" gives "notfound_a.cache".
     */
    final private static String PREFERENCES_FILE = "AudioCacheService";
    final private static String NOTFOUND_PREFERENCE_PREFIX = "notfound_";

    // Private variables
    private static Map<String,AudioCacheMap> cacheMaps = null;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Number of downloads keeping the foreground notification up. It goes up in download and on
	 * DOWNLOADING for unseen URLs, and down on finish, cancel or error; it is clamped to zero
	 * before stopForeground.
	 */
	private int activeDownloads;
	/**
	 * URLs of downloads this service started or has seen start. The set is replaced by null
	 * whenever it empties, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile or
     * switchToFile sets it. Downloads are tagged with it, and the receivers compare the tag
     * against it.
     */
    private String currentFile = "";
    /**
     * A cache file whose load waits for the running save to end; the saver receiver starts it
     * after any save result, and loadFile clears it once that load starts.
     */
    private String queuedFile = "";

	// Optional listener that is also told of status changes; no cleanup is performed for it.
    private StatusListener externalListener;
    
    /**
     * Called by an AudioCacheMap after it deletes a file itself; it becomes a DELETED broadcast or
     * an error broadcast that carries the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
    	public void onDeleted(String key, String path, boolean deleted) {
			if ( deleted ) {
				broadcastDeleted(key, path);
			} else {
	        	broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
    	}
    };
    
	/**
	 * Replaced in onCreate if it is null or AudioCacheMap.EMPTY, and set to null in onDestroy,
	 * which is why every public accessor checks for null.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Fires on each item status change; stamping lastChangeTime here is what makes
	 * hasUnsavedChanges true, and external listeners hear of the change after the broadcast.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
    		intent.setAction(BROADCAST_STATUS_CHANGE);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_STATUS, status.name());
    		intent.putExtra(EXTRA_FILE, key);
    		broadcastManager.sendBroadcast(intent);
    		if ( externalListener != null ) {
    			externalListener.onStatusChanged(key, status);
    		}
		}
	};
    
    /**
     * Names of the files with a save or load in flight, or empty when idle. They block a second
     * start for the same name, and the receivers ignore results for any other name.
     */
    private String savingFile;
    private String loadingFile;

    LocalBroadcastManager broadcastManager;
    
    /**
     * Timestamps in milliseconds. A save that started at 1200 sets lastSaveTime to 1200, so a
     * change stamped 1300 while it ran still gives 1300 > 1200, and the cache counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    
    /**
     * A null or empty filename does nothing, and a null cache removes the entry. ConcurrentHashMap
     * is used because other services read the registry through getCache.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ( filename != null && filename.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if ( cacheMaps != null ) {
	            if ( cache != null ) {
	                cacheMaps.put(filename, cache);
	            } else {
	            	cacheMaps.remove(filename);
	            }
            }
        }
    }

    /**
     * Returns null when the name is empty, when the registry was never created or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if ( filename != null && filename.length() > 0 ) {
            if ( cacheMaps != null ) {
                cache = cacheMaps.get(filename);
            }
        }
        return cache;
    }

    /**
     * The flag is written asynchronously through apply(); mergeFile reads it and no longer asks
     * the loader for that file.
     */
    private static void markNotFound(Context context, String filename) {
    	if ( filename != null && filename.length() > 0 ) {
	    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	    	if ( prefs != null ) {
	    		SharedPreferences.Editor preferencesEditor = prefs.edit();
	    		if ( preferencesEditor != null ) {
			        preferencesEditor.putBoolean(NOTFOUND_PREFERENCE_PREFIX + filename, true);
			        preferencesEditor.apply();
	    		}
	    	}
    	}
    }
    
    /**
     * Bound clients get a LocalBinder built around this instance, so they call the public cache
     * methods directly in the same process.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
    	return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The id "audio_cache" must match the one
		// used in getNotificationBuilder, or the foreground notification has no channel to post
		// to.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

        // Both checks are needed: onDestroy leaves cache null, and a map equal to
        // AudioCacheMap.EMPTY is not used as a live cache.
        if ( cache == null || cache == AudioCacheMap.EMPTY ) {
        	cache = new AudioCacheMap(deleteListener);
        }
    	// Without this listener, status changes would neither be broadcast nor mark the cache as
    	// changed.
    	cache.listener = statusListener;
   
        if ( downloaderReceiver == null ) {
            // These action strings must equal the ones FileDownloader broadcasts; an action
            // missing from the filter is never delivered to FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.miritix.oumousangare.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.miritix.oumousangare.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.miritix.oumousangare.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.miritix.oumousangare.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.oumousangare.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if ( saverReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.oumousangare.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh saver receiver starts with no save in flight, so the first startSaving
                // for any name is allowed.
                savingFile = "";
            }
        }

        if ( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.oumousangare.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise clears the load guard so the first loadFile for any name goes ahead.
                loadingFile = "";
            }
        }

        if ( updaterReceiver == null ) {
            // AudioCacheUpdater reports on downloads forwarded to it for cache files that are not
            // current; this receiver settles their counters here.
            IntentFilter intentFilter = new IntentFilter("com.miritix.oumousangare.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.miritix.oumousangare.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late broadcast reaches a map that is about to be
        // detached.
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
    	if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
    		savingFile = "";
    	}
        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null because startSaving needs the map, and it registers the
        // map under currentFile so the saver can still find it after this service is gone.
        saveIfChanged();
        // The map can stay in the static registry, so its listeners are cleared to stop it calling
        // back into a destroyed service.
        if ( cache != null ) {
        	cache.listener = null;
        	cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// Each action is matched by its exact string; an action that matches none of them falls
    	// through to the return and does nothing.
    	final String thisAction = intent.getAction();
    	if ( thisAction.equals("com.miritix.oumousangare.AudioCache.action.START") ) {
            // No need to do anything.  
    	} else if ( thisAction.equals("com.miritix.oumousangare.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to currentFile; if that is empty too,
            // startSaving ignores the request.
            if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ) {
                filename = currentFile;
            }
    		// With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
    		// lastSaveTime; without it the save always goes ahead.
    		if ( !intent.getBooleanExtra("com.miritix.oumousangare.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges() ) {
                saveFile(filename);
            }
    	} else if ( thisAction.equals("com.miritix.oumousangare.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0 ) {
        		filename = currentFile;
            }
            loadFile(filename);
        } else if ( thisAction.equals("com.miritix.oumousangare.AudioCache.action.SET_ITEM") ) {
            // No need to do anything.
        } else if ( thisAction.equals("com.miritix.oumousangare.AudioCache.action.DOWNLOAD") ) {
    		final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
    		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
    		final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The PendingIntent travels with the download and is sent by a receiver once the file
			// arrives, if autoplay was asked for.
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
    		download(fromURI, overwrite, autoplay, autoplayIntent);
    	} else if ( thisAction.equals("com.miritix.oumousangare.AudioCache.action.DELETE") ) {
    		deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
    	}
        // START_NOT_STICKY means that if the process is killed, Android does not restart the
        // service unless start intents are still waiting.
        return START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

    /**
     * Makes the cache registered for filename current. If none is registered, an empty cache is
     * registered and the file is loaded asynchronously; with willSaveCurrentCache the current cache
     * is registered instead, and the loaded file is merged with it. If one exists, the listeners
     * are re-attached, and the previous cache is merged in only when willSaveCurrentCache is true.
     */
    private void switchToFile(String filename, boolean willSaveCurrentCache) {
        AudioCacheMap thisCache = getCache(filename);
        if ( thisCache == null ) {
            // Keeping the current map when willSaveCurrentCache is true means its entries are
            // registered under the new name and stay there after the loaded file merges in.
            if ( !willSaveCurrentCache || cache == null ) {
                cache = new AudioCacheMap(deleteListener);
            }
        	cache.listener = statusListener;
            registerCache(filename, cache);

            // The load is asynchronous; when LOADED arrives for currentFile, the loader receiver
            // calls back into this method, and this time it finds the registered map.
            loadFile(filename);
        } else {
            // A map taken from the registry may have been attached to another instance, so both
            // listeners are set again before it becomes current.
            thisCache.deleteListener = deleteListener;
            thisCache.listener = statusListener;
        	if ( willSaveCurrentCache && cache != null && thisCache != cache ) {
	            thisCache.merge(cache);
	        }
        	cache = thisCache;
        }

        // Set last, so that receivers comparing a download owner against currentFile see the new
        // name only once the map is in place.
        currentFile = filename;
    }

    /**
     * Handles three cases. With the same name nothing happens. With no current file the current
     * map is carried over into the new name. Otherwise, for example going from "a" to "b", the map
     * is registered and saved under "a" and then "b" is opened fresh or from the registry; with a
     * null cache the save is skipped.
     */
    public final void setCurrentFile(final String filename) {
        if ( filename.length() > 0 ) {
	        if ( cache != null ) {
	        	// It's already the current file
	        	if ( filename.equals(currentFile) ) {
	        		return;
	        	}

                if ( currentFile == null || currentFile.length() <= 0 ) {
                    switchToFile(filename, true);
                    return;
                }

                // startSaving registers the map too, but registering it here also keeps "a"
                // reachable through getCache if the save is skipped because one is already
                // running.
                registerCache(currentFile, cache);
                saveFile(currentFile);
	        }
        	switchToFile(filename, false);
        }
    }

    // Loads the given cache file so that it is merged into the current cache and then deleted.
    public final void mergeFile(final String filename) {
        // Files flagged by markNotFound, and the current file itself, are skipped; the loader
        // receiver does the merge, the deletion and the flagging once LOADED arrives with
        // MERGE_AND_DELETE.
        if ( filename.length() > 0 ) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
            if ( prefs != null ) {
                notFound = prefs.getBoolean(NOTFOUND_PREFERENCE_PREFIX + filename, false);
            }
            if ( !notFound && !filename.equals(currentFile) ) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.miritix.oumousangare.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so nothing counts as unsaved until the first status change
        // or merge stamps lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }
    
    private void saveIfChanged() {
        if ( hasUnsavedChanges() ) {
            startSaving(currentFile, cache);
        }
    }
    
    /**
     * Null or empty names and a null map are ignored, and only one save per file name can run at a
     * time, because a repeat call while savingFile matches does nothing.
     */
    private void startSaving(String filename, AudioCacheMap thisCache) {
        if ( filename != null && filename.length() > 0 && thisCache != null ) {
            if ( !filename.equals(savingFile) ) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver service finds the map by name through getCache, so it must be
                // registered before the service starts.
                registerCache(filename, thisCache);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            savingFile = filename;
	            // Taken before the save starts; the saver receiver later copies it into
	            // lastSaveTime, so changes made while the save runs still count as unsaved.
	            saveStartTime = System.currentTimeMillis();
	            // ContextCompat uses startForegroundService from API 26 and plain startService on
	            // older versions.
	            ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A repeat call for the file already loading is ignored. A different name replaces
     * loadingFile, so the receiver then ignores CANCELLED and ERROR results from the earlier load.
     */
    final void loadFile(final String filename) {
        if ( filename != null && filename.length() > 0 ) {
            if ( !filename.equals(loadingFile) ) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
	            intent.putExtra(EXTRA_FILENAME, filename);
	            loadingFile = filename;
	            startService(intent);
	            // It is being loaded now, so it no longer needs to stay queued.
	            if ( filename.equals(queuedFile) ) {
	            	queuedFile = "";
	            }
            }
        }
    }
    
    /**
     * These accessors forward to the current map and return neutral defaults while cache is null,
     * as it is after onDestroy: an empty item, false or "".
     */
    public final CacheItem getItem(final String serverURL) {
    	if ( cache != null ) {
    		return cache.getItem(serverURL);
    	}
    	return CacheItem.empty();
    }

    public final boolean isTracked(final String serverURL) {
        if ( cache != null ) {
            return cache.isTracked(serverURL);
        }
        return false;
    }
    
    public final boolean isCached(final String serverURL) {
    	if ( cache != null ) {
    		return cache.isCached(serverURL);
    	}
        return false;
    }
    
    public final String getPath(final String serverURL) {
    	if ( cache != null ) {
    		return cache.getPath(serverURL);
    	}
        return "";
    }
    
    public final void setStatus(final String serverURL, final CacheStatus status) {
    	if ( cache != null ) {
    		cache.setStatus(serverURL, status);
    	}
    }

    public final void setProgress(final String serverURL, final int progress) {
    	if ( cache != null ) {
    		cache.setProgress(serverURL, progress);
    	}
    }

    public final void setCached(final String serverURL, final boolean cached) {
    	if ( cache != null ) {
    		cache.setCached(serverURL, cached);
    	}
    }
    
    final boolean isDownloadPending(final String serverURL) {
    	// Returns false for a null URL or when no set exists, so callers need no null checks of
    	// their own.
    	return pendingDownloads != null && serverURL != null ? pendingDownloads.contains(serverURL) : false;
    }
    
    private void addPendingDownload(String serverURL) {
    	if ( pendingDownloads == null ) {
    		// The set is created only when needed; adding a URL that is already present leaves it
    		// unchanged.
    		pendingDownloads = new ArraySet<>();
    	}
    	pendingDownloads.add(serverURL);
    }

    // Queues a download of the given URI; the FileDownloader service does the actual downloading.
    public final boolean download(final String fromURI, final boolean overwrite, final boolean autoplay,
						   final PendingIntent autoplayIntent) {
    	if ( isDownloadPending(fromURI) ) {
    		return true;
    	}

        if ( cache != null && fromURI != null && fromURI.length() > 0 ) {
	    	// If the file is already cached, report that instead of downloading it again.
	        if ( !overwrite && cache.isCached(fromURI) ) {
	        	String path = cache.getPath(fromURI);
	        	File file = new File(path);
	            if ( file.exists() ) {
	                cache.setStatus(fromURI, CacheStatus.READY);
	            	Intent intent = new Intent();
	            	intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
	            	intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
	                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
	                broadcastManager.sendBroadcast(intent);
	                return true;
	            }
	        }

	        if ( NetworkChecker.isAvailable() ) {
		    	// The count goes up and the foreground notification is shown before the downloader
		    	// starts; the text stays empty until the first PROGRESS broadcast fills in the
		    	// file name.
		    	final Notification notification = getNotificationBuilder().setContentText("").build();
		    	activeDownloads++;
			    startForeground(R.id.audio_download_notification, notification);
    	        cache.setStatus(fromURI, CacheStatus.QUEUED);

	            // Ensure that the directory exists
	            File directory = new File(cache.getDirectory());
	            // mkdirs() returns false when the directory already exists; that result is not
	            // needed, only that the directory exists afterward.
	            directory.mkdirs();

	            // The target path is stored in the map before the download starts, and the intent
	            // reads it back from the map, so map and downloader agree on the file.
	            final String outputPath = cache.createPath(fromURI);
	            cache.setPath(fromURI, outputPath);
	            Intent intent = new Intent(this, FileDownloader.class);
	            intent.putExtra(EXTRA_FROM_URI, fromURI);
	            intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromURI));
	            intent.putExtra("com.miritix.oumousangare.extra.ACCEPT_HEADER", "audio/*");
	            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
	            // Tags the download with the cache file that owns it. If the user switches files
	            // before it finishes, the receiver sends the result to AudioCacheUpdater for that
	            // file.
	            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
	            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
	            if ( autoplayIntent != null ) {
	            	intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
	            intent.putExtra(EXTRA_OVERWRITE, false);
				// FileDownloader is given text/html as a MIME type it must not accept for this
				// download.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.miritix.oumousangare.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

	            startService(intent);
	    		// Recorded after the start, so a repeat call for the same URL before it finishes
	    		// returns true at the top without starting a second download.
	    		addPendingDownload(fromURI);
	    		return true;
	        }
        }
        return false;
    }

    public final boolean downloadFile(final String fromURI) {
    	// Same as download with no overwrite, no autoplay and no PendingIntent.
    	return download(fromURI, false, false, null);
    }

    public final void cancelDownload(final String fromURI) {
        if ( cache != null && fromURI != null && fromURI.length() > 0 ) {
            CacheStatus status = cache.getStatus(fromURI);
            // Only queued or running downloads are cancelled. The counters are not touched here;
            // they change when FileDownloader answers with CANCELLED.
            if ( status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ) {
                Intent cancelIntent = new Intent("com.miritix.oumousangare.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromURI);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }
    
    /**
     * Returns true once the map says cached, even when the path is empty or the delete is still
     * running. The map is updated only after a successful delete or when the file is already gone,
     * and that second case sends no broadcast. It returns false with no cache, an empty URI, no
     * network or an item that is not cached.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if ( cache != null && fromURI != null && fromURI.length() > 0 ) {
	        if ( NetworkChecker.isAvailable() ) {
	        	if ( cache.isCached(fromURI) ) {
	        		final String path = cache.getPath(fromURI);
	        		if ( path != null && path.length() > 0 ) {
		        		File file = new File(path);
		        		if ( file.exists() ) {
				            // The delete runs as an asynchronous task; the callback, not this
				            // method, updates the map and broadcasts the outcome.
				            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
		                        @Override
		        				public void onResult(boolean result) {
		        					if ( result ) {
		        						cache.setCached(fromURI, false);
		        						cache.setStatus(fromURI, CacheStatus.READY);
		        						broadcastDeleted(fromURI, path);
		        					} else {
		        						broadcastErrorFor(fromURI, getString(R.string.unable_to_delete_file, path));
		        					}
		        				}
		        			}).execute(path);
		        		} else {
	        				cache.setCached(fromURI, false);
	        				cache.setStatus(fromURI, CacheStatus.READY);
	        			}
	        		}
					return true;
	        	}
	        }
        }
        return false;
    }
  
    /**
     * Built once and reused, so each PROGRESS update changes the same builder and the same
     * notification id; the channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            		.setContentTitle(getString(R.string.status_downloading))
            		.setCategory(Notification.CATEGORY_SERVICE)
            		.setSmallIcon(android.R.drawable.stat_sys_download)
            		.setTicker("")
            		.setOnlyAlertOnce(true)
            		.setOngoing(true)
            		.setShowWhen(false);
        }
        return notificationBuilder;
    }
 
    /**
     * Sent after a finished download, whether it came straight from FileDownloader or through
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String fromURI, final String path) {
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromURI);
	    intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String fromURI, final String path) {
        Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FROM_URI, fromURI);
	    intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * For errors not tied to one item: the file is an empty string and there is no message.
     */
    final void broadcastError() {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item URL and a message; listeners can tell it from broadcastError by the
     * non-empty file extra.
     */
    final void broadcastErrorFor(final String fromURI, final String message) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fromURI);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge-and-delete load has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveFile(final String filename) {
        // Always saves the current map, whatever the name, so callers must pass the name that map
        // belongs to.
        startSaving(filename, cache);
    }

    /**
     * A broadcast is applied to the current map when its owner tag equals currentFile or the map
     * already tracks the URL; otherwise the current map is not touched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String owner = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing owner tag counts as a different owner.
            boolean sameOwner = owner != null && owner.equals(currentFile);
			if ( "com.miritix.oumousangare.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if ( fromURI != null && fromURI.length() > 0 ) {
					if ( sameOwner || cache.isTracked(fromURI) ) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cache.setStatus(fromURI, CacheStatus.DOWNLOADING);
						// A download this service did not start is counted once it is seen.
						if ( !isDownloadPending(fromURI) ) {
							activeDownloads++;
						}
						addPendingDownload(fromURI);
		                Intent downloadingIntent = new Intent();
		        		downloadingIntent.setAction(BROADCAST_DOWNLOADING);
		        		downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	    downloadingIntent.putExtra(EXTRA_FROM_URI, fromURI);
		        	    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
		        		broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
            if ( "com.miritix.oumousangare.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromURI != null && fromURI.length() > 0 ) {
	                if ( sameOwner || cache.isTracked(fromURI) ) {
	                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The cached flag is set before the status, so anything reacting to
						// DOWNLOADED already sees the item as cached.
						cache.setCached(fromURI, true);
		            	cache.setStatus(fromURI, CacheStatus.DOWNLOADED);
		            	boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
		            	if ( autoplay ) {
		            		final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					        if ( autoplayIntent != null ) {
					        	try {
					        		// A cancelled PendingIntent is ignored; the download itself is
					        		// still recorded.
					        		autoplayIntent.send();
					        	} catch (PendingIntent.CanceledException e) {
					        	}
		            		}
		            	}
		            	// A download only counts toward activeDownloads if this service started
		            	// it or saw it start: it was queued under the current cache file, or it
		            	// is still in pendingDownloads. Other finished downloads must not lower
		            	// the count.
		            	boolean decrementDownloads = sameOwner || isDownloadPending(fromURI);
		            	if ( pendingDownloads != null ) {
		            		pendingDownloads.remove(fromURI);
		            		if ( pendingDownloads.isEmpty() ) {
		            			pendingDownloads = null;
		            		}
		            	}
		            	broadcastDownloaded(fromURI, toPath);
		            	// Once the last download ends, the changes are saved and
		            	// stopForeground(true) removes the progress notification.
		            	if ( decrementDownloads ) {
				        	activeDownloads--;
	                        if ( activeDownloads <= 0 ) {
	                            activeDownloads = 0;
	                            saveIfChanged();
	                            stopForeground(true);
	                        }
		            	}
	                }
                    // Runs even when the current map also tracks the URL. For example, a download
                    // tagged "a" that finishes while "b" is current updates b's map if it tracks
                    // the URL, and is also forwarded so a's file records it.
                    if ( !sameOwner ) {
	                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
	                    if ( owner != null && owner.length() > 0 &&
                                fromURI != null && fromURI.length() > 0 &&
                                toPath != null && toPath.length() > 0 ) {
    	                    // The download belongs to another cache file, so let AudioCacheUpdater record it there.
    	                    Intent thisIntent = new Intent("com.miritix.oumousangare.AudioCacheUpdater.action.SET_DOWNLOADED",
    	                            null, getApplicationContext(), AudioCacheUpdater.class);
    	                    if ( intent != null ) {
    	                        // Every downloader extra is copied first, autoplay ones included;
    	                        // the three puts below then set the owner, key and path
    	                        // explicitly.
    	                        thisIntent.putExtras(intent.getExtras());
    	                    }
        			        thisIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, owner);
                            thisIntent.putExtra(EXTRA_KEY, fromURI);
        				    thisIntent.putExtra(EXTRA_PATH, toPath);
        				    ContextCompat.startForegroundService(AudioCacheService.this, thisIntent);
                        }
                    }
                }
            } else if ( "com.miritix.oumousangare.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromURI != null && fromURI.length() > 0 ) {
	                if ( sameOwner || cache.isTracked(fromURI) ) {
	                    // Missing byte counts default to 0, so a download of unknown size shows an
	                    // empty bar.
	                    long progressBytes = intent.getLongExtra("com.miritix.oumousangare.extra.PROGRESS_BYTES", 0);
	                    long totalBytes = intent.getLongExtra("com.miritix.oumousangare.extra.TOTAL_BYTES", 0);
	                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
	                    String file = "";
	                    if ( toPath != null ) {
	                        file = toPath;
	                        // Keeps only the file name for the notification text: "/x/y/song.mp3"
	                        // gives "song.mp3". A backslash is tried only when there is no slash.
	                        int index = file.lastIndexOf('/');
	                        if ( index < 0 ) {
	                        	index = file.lastIndexOf('\\');
	                        }
	                        if ( index >= 0 ) {
	                            file = file.substring(index + 1);
	                        }
	                    }
	                    
	                    // setProgress takes ints, so the long byte counts are cast before use.
	                    Notification notification = getNotificationBuilder().setContentText(file).setProgress((int)totalBytes, (int)progressBytes, false).build();
	                	notificationManager.notify(R.id.audio_download_notification, notification);
	                }
                }
            } else if ( "com.miritix.oumousangare.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromURI != null && fromURI.length() > 0 ) {
	                if ( sameOwner || cache.isTracked(fromURI) ) {
	                	// The status is set for any matching download, but the count only drops
	                	// for downloads this service counted.
	                	cache.setStatus(fromURI, CacheStatus.CANCELLED);
	                    boolean decrementDownloads = sameOwner || isDownloadPending(fromURI);
	                    if ( decrementDownloads ) {
	                    	if ( pendingDownloads != null ) {
	                    		pendingDownloads.remove(fromURI);
	                    		if ( pendingDownloads.isEmpty() ) {
	                    			pendingDownloads = null;
	                    		}
	                    	}
	                    	activeDownloads--;
	                    	if ( activeDownloads <= 0 ) {
	                    		activeDownloads = 0;
	                    		saveIfChanged();
	                    		stopForeground(true);
	                    	}
	                    }
	                }
                }
            } else if ( "com.miritix.oumousangare.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
                if ( fromURI != null && fromURI.length() > 0 ) {
	                if ( sameOwner || cache.isTracked(fromURI) ) {
	                    cache.setStatus(fromURI, CacheStatus.ERROR);
	                    // A message from the downloader is passed on with the URL; without one,
	                    // the generic broadcastError is sent instead.
	                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
	                    if ( message != null && message.length() > 0 ) {
	                    	Intent errorIntent = new Intent();
	                    	errorIntent.setAction(BROADCAST_ERROR);
	                    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
	                    	errorIntent.putExtra(EXTRA_FILE, fromURI);
	                    	broadcastManager.sendBroadcast(errorIntent);
                        } else {
                        	broadcastError();
                        }
	                    boolean decrementDownloads = sameOwner || isDownloadPending(fromURI);
	                    if ( decrementDownloads ) {
	                    	if ( pendingDownloads != null ) {
	                    		pendingDownloads.remove(fromURI);
	                    		if ( pendingDownloads.isEmpty() ) {
	                    			pendingDownloads = null;
	                    		}
	                    	}
	                    	activeDownloads--;
	                    	if ( activeDownloads <= 0 ) {
	                    		activeDownloads = 0;
	                    		saveIfChanged();
	                    		stopForeground(true);
	                    	}
	                    }
	                }
                }
            }
        }
    }

    /**
     * Handles replies about downloads forwarded for other cache files. Only URLs still pending
     * here change the counters, and a SAVED reply is always reported as downloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.miritix.oumousangare.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if ( autoplay ) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if ( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
					// Settling a pending entry here mirrors the DOWNLOADED branch: remove the URL,
					// report it and drop the count, then save and leave the foreground when the
					// count reaches zero.
					if ( isDownloadPending(key) ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Not pending here, but the download is still reported.
						broadcastDownloaded(key, path);
					}
                }
            } else if ( "com.miritix.oumousangare.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ( key != null && key.length() > 0 ) {
					if ( isDownloadPending(key) ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
                }
            } else if ( "com.miritix.oumousangare.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ( key != null && key.length() > 0 ) {
					if ( isDownloadPending(key) ) {
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if ( activeDownloads <= 0 ) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Only a result for the name in savingFile is acted on,
     * and every outcome clears savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.miritix.oumousangare.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( filename != null && filename.equals(savingFile) ) {
                    // Recording the time the save started makes hasUnsavedChanges() false until
                    // the next status change; changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    // Listeners learn the file is on disk only after lastSaveTime has been
                    // updated.
                    Intent saveIntent = new Intent();
            		saveIntent.setAction(BROADCAST_SAVED);
            		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    saveIntent.putExtra(EXTRA_FILENAME, filename);
            		broadcastManager.sendBroadcast(saveIntent);
            		// Cleared before the queued load starts, so a later startSaving for the same
            		// name is no longer blocked.
            		savingFile = "";
            		if ( queuedFile != null && queuedFile.length() > 0 ) {
            			loadFile(queuedFile);
            			queuedFile = "";
            		}
                }
            } else if ( "com.miritix.oumousangare.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( filename != null && filename.equals(savingFile) ) {
        			broadcastCancelled(filename);
            		savingFile = "";
            		if ( queuedFile != null && queuedFile.length() > 0 ) {
            			loadFile(queuedFile);
            			queuedFile = "";
            		}
                }
            } else if ( "com.miritix.oumousangare.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( filename != null && filename.equals(savingFile) ) {
                	broadcastError();
            		savingFile = "";
            		if ( queuedFile != null && queuedFile.length() > 0 ) {
            			loadFile(queuedFile);
            			queuedFile = "";
            		}
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. The MERGE_AND_DELETE extra, set by mergeFile,
     * separates merge loads from normal loads of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.miritix.oumousangare.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ( filename != null && filename.length() > 0 ) {
                    final boolean removeFile = intent.getBooleanExtra("com.miritix.oumousangare.extra.MERGE_AND_DELETE", false);
                    if ( removeFile ) {
                        boolean success = false;
						if ( filename != null && filename.length() > 0 ) {
							// Only for a file other than the current one
							if ( !filename.equals(currentFile) ) {
								// Find the cache corresponding to this file
								AudioCacheMap srcCache = getCache(filename);
								// Only proceeds when a map is registered under the loaded name;
								// otherwise success stays false and nothing is broadcast.
								if ( srcCache != null ) {
									if ( srcCache != null ) {
										srcCache.deleteListener = deleteListener;
										srcCache.listener = statusListener;
										// Merge the current cache into srcCache
										if ( srcCache != cache && cache != null ) {
											srcCache.merge(cache);
										}
										// The registered map now holds both sets of entries. It
										// becomes current and is registered under currentFile, so
										// the current name points at the merged map.
										cache = srcCache;
										registerCache(currentFile, cache);
									}
	                                // Delete the file
	                                File file = getFileStreamPath(filename);
	                                final String path = file.getAbsolutePath();
	                                if ( file.exists() ) {
	                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
	                                        @Override
	                                        public void onResult(boolean result) {
	                                            // The result is ignored.
	                                        }
	                                    }).execute(path);
	                                }
	                                // Flagging the file stops later mergeFile calls from asking
	                                // for a file that has just been deleted.
	                                markNotFound(AudioCacheService.this, filename);
                                    // Unregister the cache for this filename
                                    if ( filename != null && filename.length() > 0 ) {
                                        if ( cacheMaps != null ) {
                                            // Only the merged-away name leaves the registry; the
                                            // merged map stays registered under currentFile.
                                            cacheMaps.remove(filename);
                                        }
                                    }
									success = true;
								}
							}
						}
						if ( success ) {
	                		// Stamping a change marks the merged entries as unsaved, so the next
	                		// saveIfChanged writes them to the current file.
	                		lastChangeTime = System.currentTimeMillis();
	                		broadcastLoaded(filename);
	                    }
                    } else if ( filename.equals(currentFile) ) {
                        // Passing true merges the current map into the map registered for the
                        // loaded file, which then becomes current.
                        switchToFile(filename, true);
                        if ( filename.equals(queuedFile) ) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                    	broadcastLoaded(filename);
                        // Clearing the guard lets a later loadFile for the same name start a new
                        // load.
                        loadingFile = "";
                    }
                }
            } else if ( "com.miritix.oumousangare.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for a load that has since been replaced by another is ignored.
                if ( filename != null && filename.equals(loadingFile) ) {
                	broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ( "com.miritix.oumousangare.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean removeFile = intent.getBooleanExtra("com.miritix.oumousangare.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged quietly; only a missing file for the
                // load in flight is reported as an error.
                if ( removeFile ) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ( filename != null && filename.equals(loadingFile) ) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ( "com.miritix.oumousangare.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean removeFile = intent.getBooleanExtra("com.miritix.oumousangare.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; only the load in flight broadcasts an
                // error and clears its guard.
                if ( !removeFile && filename != null && filename.equals(loadingFile) ) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
}
